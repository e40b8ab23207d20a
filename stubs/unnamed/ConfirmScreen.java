package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the SMS billing screen of the 320x240 version, which the first commit lacks and no
 * registry serves. It sends nothing: it shows the order, and on any key answers its owner unpaid
 * (setPending(false)) and returns to the host's Displayable.
 */
public class ConfirmScreen extends Canvas
{
	private final MIDlet midlet;
	private final Displayable back;
	private final String[] lines;
	private CommandListener owner;

	public ConfirmScreen(MIDlet midlet, Displayable back, String codeHead, String codeMiddle, String codeTail,
			String codeSuffix, int price, String itemName, String itemDesc, String serviceNumber)
	{
		this.midlet = midlet;
		this.back = back;
		lines = new String[] {"Billing stand-in:", "no SMS is sent.", itemName, price + " yuan", "Any key: back, unpaid"};
	}

	public void setListener(CommandListener owner)
	{
		this.owner = owner;
	}

	protected void paint(Graphics g)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0x000000);
		for(int i = 0; i < lines.length; i++)
		{
			g.drawString(lines[i], 4, 4 + i * g.getFont().getHeight(), Graphics.LEFT | Graphics.TOP);
		}
	}

	protected void keyPressed(int keyCode)
	{
		owner.setPending(false);
		Display.getDisplay(midlet).setCurrent(back);
	}
}
