/**
 * Holds a text and outline colour, red on white by default, beside a fixed static table of ints.
 */
public final class ColorPalette
{

	private int textColor;
	private int outlineColor;
	private static final int palette[] = {
		-4456704, -5570799, -6684894, -7798989, -8913084, -10027179, -11141274, -12255369,
		-13369464, -14483559, -15597654, -16711749
	};

	public ColorPalette()
	{
		textColor = 0xff0000;
		outlineColor = 0xffffff;
	}

}
