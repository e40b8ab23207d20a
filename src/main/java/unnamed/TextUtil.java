/*
 * Draws outlined text and breaks strings into lines that fit a pixel width; drawLines paints each
 * line from wrapText with drawText, one UiMetrics.lineHeight apart, centred on x.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextUtil
{
	public static void drawText(Graphics g, String text, int x, int y, int anchor, int textColor, int outlineColor)
	{
		if(x == -1) x = (UiMetrics.screenWidth - UiMetrics.font.stringWidth(text)) / 2;
		g.setFont(UiMetrics.font);
		// The outline is four copies shifted one pixel left, right, down and up, drawn under the
		// text.
		g.setColor(outlineColor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.setColor(textColor);
		g.drawString(text, x, y, anchor);
	}

	public static String[] wrapText(String text, Font font, int maxWidth)
	{
		Vector lines = new Vector(10, 5);
		StringBuffer line = new StringBuffer();
		for(int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			// A '|' forces a break and is dropped, so "ab||c" gives "ab", "" and "c"; otherwise a
			// line breaks before the character that would pass maxWidth.
			if(c == '|' || font.stringWidth(line.toString()) + font.charWidth(c) > maxWidth)
			{
				lines.addElement(line.toString());
				line.delete(0, line.length());
			}
			if(c != '|') line.append(c);
		}
		if(line.length() > 0) lines.addElement(line.toString());
		// Only empty text leaves no lines, and then null is returned, not an empty array.
		if(lines.size() == 0) return null;
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static void drawLines(Graphics g, String[] lines, int x, int y)
	{
		for(int i = 0; i < lines.length; i++)
		{
			drawText(g, lines[i], x, y + i * UiMetrics.lineHeight, Graphics.HCENTER | Graphics.TOP, 0x792386, 0xFFFFFF);
		}
	}
}
