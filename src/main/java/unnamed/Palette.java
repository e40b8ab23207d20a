/*
 * Holds a title colour and a text colour per instance, and a twelve-entry colour table shared by
 * all instances.
 */
package unnamed;

public final class Palette
{ 
	private int   titleColor = 0xFF0000;
	private int    textColor = 0xFFFFFF;	
	private static final int gradientColors[] = {
        -4456704, -5570799, -6684894, -7798989,
        -8913084, -10027179, -11141274, -12255369,
        -13369464, -14483559, -15597654, -16711749
    };
}
