/*
 * Holds global screen geometry, set to 176 by 208 with its centre by initLayout, which must run
 * before other code reads these values, plus a small plain system font and its line height.
 */
import javax.microedition.lcdui.Font;

public final class Layout
{

	public static final Font smallFont = Font.getFont(0, 0, 8);
	public static final int lineHeight;
	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	public static int centerY;
	public static ColorPalette theme;

	public static void initLayout()
	{
		screenWidth = 176;
		screenHeight = 208;
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;
		theme = null;
	}

	static 
	{
		Font.getFont(0, 0, 0);
		Font.getFont(0, 0, 16);
		lineHeight = smallFont.getHeight() - 1;
		smallFont.stringWidth("\u5BBD");
		smallFont.getBaselinePosition();
	}
}
