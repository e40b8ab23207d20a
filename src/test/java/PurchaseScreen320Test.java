/*
 * Runs PurchaseScreen from package unnamed in the emulator, inside a small MIDlet whose Canvas
 * host passes keys and paints on to the screen. The host logs each callback into a string. The
 * test presses confirm, answers the ConfirmScreen with '5', then presses back twice. It checks the
 * exact order of the callbacks and that the selection ends at -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import unnamed.Callback;
import unnamed.ConfirmScreen;
import unnamed.InputState;
import unnamed.UiMetrics;

/** Issue 7, job 3: the 320x240 copy (package unnamed), joined as PurchaseExample joins the 176x208 one. */
public class PurchaseScreen320Test
{
	/**
	 * startApp sets the InputState key codes before creating the screen, passes the host twice to
	 * attach, selects item 1 and shows the host.
	 */
	public static class Example320 extends MIDlet
	{
		final Host host = new Host();

		protected void startApp()
		{
			UiMetrics.initScreen();
			InputState.keyConfirm = -6;
			InputState.keyBack = -7;
			InputState.keyUp = -1;
			InputState.keyDown = -2;
			host.screen = new unnamed.PurchaseScreen();
			host.screen.attach(this, host, host);
			host.screen.select((byte)1);
			Display.getDisplay(this).setCurrent(host);
		}

		protected void pauseApp()
		{
		}

		protected void destroyApp(boolean unconditional)
		{
		}
	}

	static class Host extends Canvas implements Callback
	{
		unnamed.PurchaseScreen screen;
		String result = "";

		protected void showNotify()
		{
			screen.notifyCallback();
		}

		protected void keyPressed(int keyCode)
		{
			// update runs with the key already stored in InputState.pressedKey; a release sets it
			// back to 0.
			InputState.pressedKey = keyCode;
			screen.update();
		}

		protected void keyReleased(int keyCode)
		{
			InputState.pressedKey = 0;
		}

		protected void paint(Graphics g)
		{
			screen.paint(g);
		}

		/**
		 * Each callback appends its name and a bar to result, so the test compares the full call
		 * order as one string; onResult also resets the screen's flags and sets its text.
		 */
		public void onResult(boolean paid)
		{
			result += "onResult(" + paid + ")|";
			screen.resetFlags();
			screen.setRawText("\u8D2D\u4E70\u5931\u8D25");
		}

		public void onReset()
		{
			result += "onReset|";
		}

		public void onRelease()
		{
			result += "onRelease|";
		}
	}

	@Test
	public void confirmAnswersUnpaidAndBackLeaves()
	{
		Host host = ((Example320)Emulator.start(Example320.class.getName())).host;
		Emulator.waitFor(Host.class);
		// Item 1's description is wrapped at 290 px with UiMetrics.font; every wrapped line must
		// be among the drawn texts.
		assertTrue(Emulator.drawnTexts().containsAll(Arrays.asList(unnamed.TextUtil.wrapText(unnamed.ShopData.itemDescriptions[1], UiMetrics.font, 290))));
		Emulator.press(-6);
		Emulator.waitFor(ConfirmScreen.class);
		// The texts come from a paint of the purchase screen itself, since the ConfirmScreen is
		// current.
		assertTrue(Emulator.drawnTexts(host.screen::paint).contains("\u8BF7\u7A0D\u540E\u3002\u3002\u3002"));
		Emulator.press('5');
		Emulator.waitFor(Host.class);
		assertEquals("onResult(false)|", host.result);
		Emulator.press(-7);
		assertEquals("onResult(false)|onRelease|", host.result);
		// select(2) runs on the event thread; back then logs onReset before onRelease and leaves
		// the selection at -1.
		Emulator.onEventThread(() -> host.screen.select((byte)2));
		Emulator.press(-7);
		assertEquals("onResult(false)|onRelease|onReset|onRelease|", host.result);
		assertEquals(-1, host.screen.getSelectedIndex());
	}
}
