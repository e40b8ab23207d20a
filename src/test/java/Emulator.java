import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: MicroEmulator's headless device (176x220 default device, RMS in memory) inside the
 * test JVM. The MIDlet is loaded by the system class loader, so tests share its classes and statics.
 * Keys go through the emulator's display, i.e. the same event thread as paint and callSerially.
 */
public final class Emulator
{
	public static final long TIMEOUT = 5000;

	private Emulator()
	{
	}

	/** Starts the MIDlet (destroying the one before) and returns it once it runs. */
	public static MIDlet start(String midletClass)
	{
		System.setProperty("java.awt.headless", "true");
		MIDlet before = midlet();
		Headless.main(new String[] {"--usesystemclassloader", midletClass});
		waitUntil(() -> {
			MIDlet m = midlet();
			return m != null && m != before && m.getClass().getName().equals(midletClass);
		}, midletClass + " did not start");
		return midlet();
	}

	public static MIDlet midlet()
	{
		return MIDletBridge.getCurrentMIDlet();
	}

	public static Displayable current()
	{
		return display().getCurrent();
	}

	/** Waits until the current Displayable is of the given type and returns it. */
	public static <T> T waitFor(Class<T> type)
	{
		waitUntil(() -> type.isInstance(current()), type.getName() + " is not shown");
		sync();
		return type.cast(current());
	}

	/** Key press and release on the current Displayable, then waits until both are handled. */
	public static void press(int keyCode)
	{
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		sync();
	}

	public static void keyPressed(int keyCode)
	{
		display().keyPressed(keyCode);
	}

	public static void keyReleased(int keyCode)
	{
		display().keyReleased(keyCode);
	}

	/** Runs r on the event thread after the events queued before it, and waits for it. */
	public static void onEventThread(Runnable r)
	{
		CountDownLatch done = new CountDownLatch(1);
		Throwable[] failure = new Throwable[1];
		Display.getDisplay(midlet()).callSerially(() -> {
			try
			{
				r.run();
			} catch(Throwable t)
			{
				failure[0] = t;
			}
			done.countDown();
		});
		try
		{
			if(!done.await(TIMEOUT, TimeUnit.MILLISECONDS))
			{
				throw new AssertionError("event thread busy");
			}
		} catch(InterruptedException e)
		{
			throw new AssertionError(e);
		}
		if(failure[0] != null)
		{
			throw new AssertionError("on the event thread", failure[0]);
		}
	}

	/** Waits until the events queued so far are handled. */
	public static void sync()
	{
		onEventThread(() -> {});
	}

	/** Polls (on the test thread) until the condition holds, or fails after TIMEOUT ms. */
	public static void waitUntil(BooleanSupplier condition, String failure)
	{
		waitUntil(condition, failure, TIMEOUT);
	}

	public static void waitUntil(BooleanSupplier condition, String failure, long timeout)
	{
		long end = System.currentTimeMillis() + timeout;
		while(!condition.getAsBoolean())
		{
			if(System.currentTimeMillis() > end)
			{
				throw new AssertionError(failure);
			}
			try
			{
				Thread.sleep(10);
			} catch(InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	/** The strings the current Displayable draws with drawString, in order. */
	public static List<String> drawnTexts()
	{
		return drawnTexts(g -> display().paint(g));
	}

	/** The strings the painter (e.g. a screen's paint(Graphics)) draws with drawString, in order. */
	public static List<String> drawnTexts(Consumer<Graphics> painter)
	{
		List<String> texts = new ArrayList<String>();
		paint(painter, texts);
		return texts;
	}

	/** The current Displayable painted off screen. */
	public static BufferedImage screenshot()
	{
		return paint(g -> display().paint(g), new ArrayList<String>());
	}

	private static BufferedImage paint(Consumer<Graphics> painter, List<String> texts)
	{
		Displayable d = current();
		J2SEMutableImage image = new J2SEMutableImage(d.getWidth(), d.getHeight());
		BufferedImage pixels = (BufferedImage)image.getImage();
		java.awt.Graphics2D awt = pixels.createGraphics();
		awt.setClip(0, 0, d.getWidth(), d.getHeight());
		onEventThread(() -> painter.accept(new J2SEDisplayGraphics(awt, image) {
			public void drawString(String s, int x, int y, int anchor)
			{
				texts.add(s);
				super.drawString(s, x, y, anchor);
			}
		}));
		return pixels;
	}

	private static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
	}
}
