import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.InputState;

/**
 * Example host of the purchase screen (PurchaseScreen, 176x208): its canvas implements Listener,
 * paints the screen, passes it the keys and shows what came back. Soft key 1 confirms, soft key 2
 * goes back, up/down (or 2/8) scroll; when the screen is closed, confirm asks for the next product.
 */
public class PurchaseExample extends MIDlet
{
	Host host;

	protected void startApp()
	{
		if(host == null)
		{
			Layout.initLayout();
			host = new Host(this);
		}
		Display.getDisplay(this).setCurrent(host);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	static class Host extends Canvas implements Listener
	{
		final PurchaseScreen screen = new PurchaseScreen();
		byte product;
		byte reward = -1;
		boolean closed;
		String result = "";

		Host(MIDlet midlet)
		{
			setFullScreenMode(true);
			InputState.keyConfirm = -6;
			InputState.keyBack = -7;
			InputState.keyUp = -1;
			InputState.keyDown = -2;
			screen.attach(midlet, this, this);
			screen.requestState(product);
		}

		protected void showNotify()
		{
			screen.applySound();
		}

		protected void keyPressed(int keyCode)
		{
			InputState.pressedKey = keyCode;
			if(closed && keyCode == InputState.keyConfirm)
			{
				closed = false;
				result = "";
				product = (byte)((product + 1) % ShopData.itemNames.length);
				screen.requestState(product);
			} else
			{
				screen.handleKeys();
			}
			repaint();
		}

		protected void keyReleased(int keyCode)
		{
			InputState.pressedKey = 0;
		}

		protected void paint(Graphics g)
		{
			screen.paint(g);
			if(closed)
			{
				TextUtil.drawLines(g, TextUtil.wrapText(result + "|Confirm: next product", Layout.smallFont,
						Layout.screenWidth - 30), Layout.centerX, Layout.centerY - 80);
			}
		}

		public void loadItem()
		{
			result += "loadItem: the user left|";
		}

		public void openConfirm()
		{
			closed = true;
			result += "openConfirm: screen closed|";
		}

		public void setSoundEnabled(boolean paid)
		{
			if(paid)
			{
				reward = screen.getPendingState();
			}
			result += "setSoundEnabled(" + paid + "):|" + (paid ? "reward product " + reward : "no reward") + "|";
			screen.clearPending();
			screen.setMessage(paid ? "\u8D2D\u4E70\u6210\u529F" : "\u8D2D\u4E70\u5931\u8D25");
			repaint();
		}
	}
}
