/*
 * Starts PurchaseExample in the emulator and drives its Host with confirm, back, arrow and digit
 * keys. Each test checks what is drawn, the host's result log and its reward. start keeps the host
 * in a field for the later checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Issue 7, jobs 1 and 2 and the paid branch, through PurchaseExample in the emulator. */
public class PurchaseScreenTest
{
	static final int CONFIRM = -6, BACK = -7, UP = -1, DOWN = -2;

	PurchaseExample.Host host;

	PurchaseExample.Host start()
	{
		Emulator.start("PurchaseExample");
		return host = Emulator.waitFor(PurchaseExample.Host.class);
	}

	@Test
	public void confirmOpensBillingThatAnswersUnpaid()
	{
		start();
		List<String> product = Emulator.drawnTexts();
		assertTrue(product.containsAll(Arrays.asList(host.screen.descLines)));
		// Arrow and digit keys must leave the drawn texts exactly as they were.
		for(int key : new int[] {DOWN, '8', UP, '2'})
		{
			Emulator.press(key);
			assertEquals(product, Emulator.drawnTexts());
		}
		Emulator.press(CONFIRM);
		Emulator.waitFor(OrderScreen.class);
		assertTrue(Emulator.drawnTexts(host.screen::paint).contains("\u8BF7\u7A0D\u540E\u3002\u3002\u3002"));
		// '5' answers the OrderScreen; the host must log no reward, keep reward at -1 and draw the
		// text checked below.
		Emulator.press('5');
		Emulator.waitFor(PurchaseExample.Host.class);
		assertEquals("setSoundEnabled(false):|no reward|", host.result);
		assertEquals(-1, host.reward);
		assertTrue(Emulator.drawnTexts().contains("\u8D2D\u4E70\u5931\u8D25"));
	}

	@Test
	public void backTellsTheHostTheUserLeft()
	{
		start();
		List<String> product = Arrays.asList(host.screen.descLines);
		Emulator.press(BACK);
		assertEquals("loadItem: the user left|openConfirm: screen closed|", host.result);
		// After back, the pending state is -1 and the description lines are no longer all drawn.
		assertEquals(-1, host.screen.getPendingState());
		assertFalse(Emulator.drawnTexts().containsAll(product));
	}

	@Test
	public void paidAnswerReachesTheHost()
	{
		start();
		Emulator.press(CONFIRM);
		Emulator.waitFor(OrderScreen.class);
		// The test plays a billing service that answers paid, where the stand-in always answers unpaid.
		Emulator.onEventThread(() -> {
			// On the event thread, sound is enabled and the host made current again; the host must
			// then log the paid branch with product 0 and a reward of 0.
			host.screen.setSoundEnabled(true);
			Display.getDisplay(Emulator.midlet()).setCurrent(host);
		});
		Emulator.waitFor(PurchaseExample.Host.class);
		assertEquals("setSoundEnabled(true):|reward product 0|", host.result);
		assertEquals(0, host.reward);
	}
}
