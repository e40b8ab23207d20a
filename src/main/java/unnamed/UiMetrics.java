/*
 * Holds the shared small system font, its line height, and the screen size and centre that menu
 * screens lay out against.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class UiMetrics {

	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final int lineHeight;
	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	public static int centerY;
	public static Palette palette;
	
	static {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		lineHeight = font.getHeight()-1;
		int w= font.stringWidth("宽");
		int baseline = font.getBaselinePosition();
		int h = lineHeight;
	}
	
	/**
	 * Fixes the screen at 320 by 240, giving a centre of 160, 120; call this before building any
	 * MenuScreen.
	 */
	public static void initScreen()
	{
		screenWidth  = 320;
		screenHeight  = 240;
	    centerX = (screenWidth/2);
	    centerY = (screenHeight/2);
		palette = null;
	}
	
}
