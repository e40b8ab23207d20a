/*
 * Starts the game: makes one Game canvas and its loop thread, shows it on every start, and stops
 * the loop when destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 程序入口：建立游戏画布，全屏显示并启动主循环
 */
public final class CMIDlet extends MIDlet
{
	public static CMIDlet instance;
	Game canvas;

	protected void startApp()
	{
		instance = this;
		// startApp can run again after a pause, so this keeps a single canvas and a single loop
		// thread.
		if(canvas == null)
		{
			canvas = new Game();
			Game.running = true;
			new Thread(canvas).start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		Game.running = false;
	}
}
