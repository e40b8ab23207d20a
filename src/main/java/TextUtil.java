/*
 * Text helpers on Layout.smallFont: drawOutlinedText draws four one-pixel offset white copies
 * before the coloured text, wrapText splits a string into lines that fit a pixel width, and
 * drawLines stacks lines down from one x and y.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextUtil
{

	static
	{
		new Vector(1);
	}

	public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int textColor, int outlineColor)
	{
		// An x of -1 centres the text across the screen.
		if(x == -1)
		{
			x = (Layout.screenWidth - Layout.smallFont.stringWidth(text)) / 2;
		}
		g.setFont(Layout.smallFont);
		g.setColor(0xffffff);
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
		char c = '\0';
		int len = text.length();
		int i = 0;
		do
		{
			if(i >= len)
			{
				break;
			}
			c = text.charAt(i);
			// '|' forces a break: "ab|c" gives {"ab", "c"}.
			if(c == '|')
			{
				lines.addElement(line.toString());
				line.delete(0, line.length());
			} else
			{
				// Breaks before any character that would overflow maxWidth.
				if(font.stringWidth(line.toString()) + font.charWidth(c) > maxWidth)
				{
					lines.addElement(line.toString());
					line.delete(0, line.length());
				}
				line.append(c);
			}
			i++;
		} while(true);
		if(i == len && line.length() > 0)
		{
			lines.addElement(line.toString());
		}
		int lineCount = lines.size();
		if(lineCount > 0)
		{
			String result[] = new String[lineCount];
			for(int idx = 0; idx < lineCount; idx++)
			{
				result[idx] = (String)lines.elementAt(idx);
			}

			return result;
		} else
		{
			// Empty text gives null, not an empty array.
			return null;
		}
	}

	public static void drawLines(Graphics g, String lines[], int x, int y)
	{
		for(int i = 0; i < lines.length; i++)
		{
			// Anchor 17 is HCENTER | TOP.
			drawOutlinedText(g, lines[i], x, y + i * Layout.lineHeight, 17, 0x792386, 0xffffff);
		}

	}

}
