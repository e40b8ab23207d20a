/*
 * Runs a small modal text screen as a byte state machine: 0 draws only the frame, 1 a wrapped
 * description, 2 a confirmation text, 3 a waiting notice and 4 a message with just a back button.
 * A caller attaches the MIDlet, display and Listener, then calls requestState, which records the
 * index and lets the subclass's loadItem fill the texts. Each frame handleKeys scrolls, confirms
 * or backs out using InputState, and paint draws the current state. Confirming moves to state 3
 * and calls openConfirm, while backing out notifies the Listener and resets.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import unnamed.InputState;

public abstract class BaseScreen
{

	/**
	 * Changed only through changeState, which also resets scrollOffset.
	 */
	private byte state;
	MIDlet midlet;
	Displayable displayable;
	Listener listener;
	boolean active;
	boolean musicOn;
	boolean sfxOn;
	/**
	 * Index passed to requestState for the subclass's loadItem; -1 means none.
	 */
	byte pendingState;
	String description;
	String confirmText;
	private String message;
	String descLines[];
	String confirmLines[];
	private String messageLines[];
	private byte scrollOffset;
	private short visibleRows;
	private int panelBounds[];
	private int leftButtonBounds[];
	private int rightButtonBounds[];

	public BaseScreen()
	{
		active = true;
		state = -1;
		midlet = null;
		displayable = null;
		listener = null;
		musicOn = false;
		pendingState = -1;
		description = null;
		confirmText = null;
		message = null;
		descLines = null;
		confirmLines = null;
		messageLines = null;
		scrollOffset = 0;
		panelBounds = null;
		leftButtonBounds = null;
		rightButtonBounds = null;
		// Buttons are {left, top, right, bottom} and are computed from Layout's size here, so
		// Layout.initLayout must run first; at 176x208 the right button spans 131,163 to 163,195.
		rightButtonBounds = (new int[] {
			Layout.screenWidth - 45, Layout.screenHeight - 45, Layout.screenWidth - 13, Layout.screenHeight - 13
		});
		leftButtonBounds = (new int[] {
			13, Layout.screenHeight - 45, 32, Layout.screenHeight - 13
		});
		// Panel is {x, y, width, height}; on a 208-pixel-high screen it is 145 tall, leaving the
		// bottom strip for the buttons.
		panelBounds = (new int[] {
			13, 13, Layout.screenWidth - 26, (Layout.screenHeight - 13) - 50
		});
		// One row is held back: a 145-pixel panel with a 16-pixel font gives 145 / 16 - 1 = 8
		// rows.
		visibleRows = (short)(panelBounds[3] / Layout.smallFont.getHeight() - 1);
	}

	public void attach(MIDlet midlet, Displayable displayable, Listener listener)
	{
		this.midlet = midlet;
		this.displayable = displayable;
		this.listener = listener;
	}

	public abstract void applySound();

	public abstract void loadItem();

	public abstract void openConfirm();

	public void handleKeys()
	{
		switch(state)
		{
		case 1:
			if(InputState.isKeyPressed(InputState.keyConfirm))
			{
				changeState((byte)3);
				openConfirm();
				// Zeroing pressedKey keeps this press from being acted on again.
				InputState.pressedKey = 0;
			} else
			if(InputState.isKeyPressed(InputState.keyBack))
			{
				// Back notifies the Listener (loadItem, then openConfirm) before clearing this
				// screen.
				listener.loadItem();
				listener.openConfirm();
				reset();
				InputState.pressedKey = 0;
			} else
			if(InputState.isKeyPressed(InputState.keyUp) || InputState.isKeyPressed(Canvas.KEY_NUM2))
			{
				if(scrollOffset > 0)
				{
					scrollOffset--;
				}
			} else
			if((InputState.isKeyPressed(InputState.keyDown) || InputState.isKeyPressed(Canvas.KEY_NUM8)) && scrollOffset + visibleRows < descLines.length)
			{
				scrollOffset++;
			}
			break;

		case 2:
			if(InputState.isKeyPressed(InputState.keyConfirm))
			{
				changeState((byte)3);
				openConfirm();
				InputState.pressedKey = 0;
			} else
			if(InputState.isKeyPressed(InputState.keyBack))
			{
				// Back from the confirmation returns to the description instead of leaving the
				// screen.
				changeState((byte)1);
				InputState.pressedKey = 0;
			} else
			if(InputState.isKeyPressed(InputState.keyUp) || InputState.isKeyPressed(Canvas.KEY_NUM2))
			{
				if(scrollOffset > 0)
				{
					scrollOffset--;
				}
			} else
			if((InputState.isKeyPressed(InputState.keyDown) || InputState.isKeyPressed(Canvas.KEY_NUM8)) && scrollOffset + visibleRows < confirmLines.length)
			{
				scrollOffset++;
			}
			break;

		case 4:
			if(InputState.isKeyPressed(InputState.keyBack))
			{
				listener.openConfirm();
				reset();
				InputState.pressedKey = 0;
			} else
			if(InputState.isKeyPressed(InputState.keyUp) || InputState.isKeyPressed(Canvas.KEY_NUM2))
			{
				if(scrollOffset > 0)
				{
					scrollOffset--;
				}
			} else
			if((InputState.isKeyPressed(InputState.keyDown) || InputState.isKeyPressed(Canvas.KEY_NUM8)) && scrollOffset + visibleRows < messageLines.length)
			{
				scrollOffset++;
			}
			break;
		}
	}

	public void paint(Graphics g)
	{
		// Background and three frames inset 3, 8 and 12 pixels are drawn in every state, including
		// 0.
		g.setColor(0xffffdb);
		g.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
		g.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);
		g.setColor(0x731c00);
		g.drawRect(3, 3, Layout.screenWidth - 6, Layout.screenHeight - 6);
		g.setColor(0x56563e);
		g.drawRect(8, 8, Layout.screenWidth - 16, Layout.screenHeight - 16);
		g.setColor(0xf8af69);
		g.drawRect(12, 12, Layout.screenWidth - 24, Layout.screenHeight - 24);
		switch(state)
		{
		case 1:
			TextUtil.drawLines(g, descLines, Layout.centerX, Layout.centerY - 80);
			drawButtons(g, "\u786E\u5B9A", "\u8FD4\u56DE");
			break;

		case 2:
			TextUtil.drawLines(g, confirmLines, Layout.centerX, Layout.centerY - 80);
			drawButtons(g, "\u786E\u5B9A", "\u8FD4\u56DE");
			break;

		case 3:
			TextUtil.drawOutlinedText(g, "\u8BF7\u7A0D\u540E\u3002\u3002\u3002", Layout.centerX, Layout.centerY, Graphics.HCENTER | Graphics.TOP, 0x792386, 0xffffff);
			break;

		case 4:
			TextUtil.drawLines(g, messageLines, Layout.centerX, Layout.centerY - 80);
			drawButtons(g, null, "\u8FD4\u56DE");
			break;

		case 0:
		default:
			return;
		}
	}

	public void clearPending()
	{
		pendingState = -1;
		musicOn = false;
		sfxOn = false;
	}

	public void reset()
	{
		changeState((byte)0);
		description = null;
		confirmText = null;
		message = null;
		descLines = null;
		messageLines = null;
		confirmLines = null;
		pendingState = -1;
		scrollOffset = 0;
	}

	public byte getPendingState()
	{
		return pendingState;
	}

	public void setMessage(String s)
	{
		changeState((byte)4);
		message = s;
		messageLines = TextUtil.wrapText(message, Layout.smallFont, Layout.screenWidth - 30);
	}

	public void requestState(byte newState)
	{
		// An inactive screen skips the description and goes straight to openConfirm.
		if(active)
		{
			changeState((byte)1);
			// Must be set before loadItem, which reads it as the item index.
			pendingState = newState;
			loadItem();
		} else
		{
			openConfirm();
		}
	}

	public void release()
	{
		midlet = null;
		displayable = null;
		listener = null;
		visibleRows = 0;
	}

	private void changeState(byte newState)
	{
		state = newState;
		// Every new state starts scrolled to the first line.
		scrollOffset = 0;
	}

	private void drawButtons(Graphics g, String leftText, String rightText)
	{
		// Labels sit just inside the button corners, anchored bottom-left and bottom-right; a null
		// label, as in state 4, is skipped.
		if(leftText != null)
		{
			TextUtil.drawOutlinedText(g, leftText, leftButtonBounds[0] + 1, leftButtonBounds[3] - 1, Graphics.LEFT | Graphics.BOTTOM, 0xff0000, 0xffffff);
		}
		if(rightText != null)
		{
			TextUtil.drawOutlinedText(g, rightText, rightButtonBounds[2] - 1, leftButtonBounds[3] - 1, Graphics.RIGHT | Graphics.BOTTOM, 0xff0000, 0xffffff);
		}
	}
}
