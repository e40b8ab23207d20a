/*
 * Runs a key-driven menu screen whose subclass supplies item text and the confirmation step. A
 * byte state chooses what update handles and paint draws: 1 and 2 show the left or right item
 * list, 3 shows a waiting message, 4 shows wrapped free text, and 0 draws only the frame. select
 * or setRawText enter a state, and key presses in update move between states or call the Callback.
 * reset returns to state 0. UiMetrics.initScreen must run before construction, since the
 * constructor captures the screen bounds once.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class MenuScreen
{	
	boolean 	active 		= true;	
	private byte  		state  		= -1;
	MIDlet 	      midlet 		= null;
	Displayable   displayable   = null;	
	Callback	  navigator	 	= null;
	boolean 	  confirmed		= false;
	boolean 	  cancelled		= false;
	byte 	   selectedIndex 	= -1;
	String 		     title 		= null;
	String 		     subtitle 	= null;
	private String   rawText 	= null;
	String[] leftItems 		= null;
	String[] rightItems 	= null;
	private String[] wrappedLines = null;
	private byte 	 scrollOffset = 0;
	private short 	 visibleRows 	= 0;
	private int[] panelBounds;
	private int[] leftButtonBounds; 
	private int[] rightButtonBounds;
	
	public void attach(MIDlet midlet, Displayable displayable, Callback navigator)
	{
		this.midlet 	 = midlet; 
		this.displayable = displayable;
		this.navigator   = navigator;
	}
	
	public abstract void notifyCallback();
	        
	/**
	 * Handles one key per call. Confirm and back clear pressedKey so the same press is not acted
	 * on twice. Up or '2' and down or '8' scroll by one line, stopping when the visible rows reach
	 * the end of the current list.
	 */
	public void update() 
	{ 
		switch(state)
		{
		case 1:
	  		if(InputState.isKeyPressed(InputState.keyConfirm))
	  		{
	  			setState((byte)3);
	  			openConfirm();
	  			InputState.pressedKey = 0;
	  		}
	  		else if(InputState.isKeyPressed(InputState.keyBack))
			{
	  			// Back from the left list tells the callback to reset and then release, then
	  			// clears this screen.
	  			navigator.onReset();
				navigator.onRelease();
				reset();
				InputState.pressedKey = 0;
			}
	  		else if(InputState.isKeyPressed(InputState.keyUp)||InputState.isKeyPressed('2'))
	  		{
	  			if(scrollOffset>0) scrollOffset--;
	  		}
	  		else if(InputState.isKeyPressed(InputState.keyDown)||InputState.isKeyPressed('8'))
	  		{
	  			if((scrollOffset+visibleRows)<leftItems.length)	scrollOffset++;
	  		}
		break;
		case 2:
			if(InputState.isKeyPressed(InputState.keyConfirm))
			{
				setState((byte)3);
				openConfirm();
				InputState.pressedKey = 0; 
			}
			else if(InputState.isKeyPressed(InputState.keyBack))
			{
				// Back from the right list returns to the left list instead of leaving the screen.
				setState((byte)1); 
				InputState.pressedKey = 0;
			}
			else if(InputState.isKeyPressed(InputState.keyUp)||InputState.isKeyPressed('2'))
			{
				if(scrollOffset>0) scrollOffset--;
			}
			else if(InputState.isKeyPressed(InputState.keyDown)||InputState.isKeyPressed('8'))
			{
				if((scrollOffset+visibleRows)<rightItems.length)  scrollOffset++;
			}
		break;
		case 4: 
			if(InputState.isKeyPressed(InputState.keyBack))
			{
				// From the text view, back releases the callback without calling onReset.
				navigator.onRelease();
				reset();
				InputState.pressedKey = 0;
			}
			else if(InputState.isKeyPressed(InputState.keyUp)||InputState.isKeyPressed('2'))
			{
				if(scrollOffset>0) scrollOffset--;
			}
			else if(InputState.isKeyPressed(InputState.keyDown)||InputState.isKeyPressed('8'))
			{
				if((scrollOffset+visibleRows)<wrappedLines.length) scrollOffset++;
			}
		break;
		}
	}
	
	public void paint(Graphics g) 
	{
		// Fills the screen and draws three nested frames inset 3, 8 and 12 pixels before drawing
		// the state's content.
		g.setColor(0xFFFFDB);     
		g.setClip(0, 0, UiMetrics.screenWidth, UiMetrics.screenHeight);
		g.fillRect(0, 0, UiMetrics.screenWidth, UiMetrics.screenHeight);     
		g.setColor(0x731C00);
		g.drawRect(3, 3, UiMetrics.screenWidth-6, UiMetrics.screenHeight-6);  
		g.setColor(0x56563E);
		g.drawRect(8, 8, UiMetrics.screenWidth-16, UiMetrics.screenHeight-16);
		g.setColor(0xF8AF69);      
		g.drawRect(12, 12, UiMetrics.screenWidth-24, UiMetrics.screenHeight-24);
		
		switch(state) 
		{
		case 1: 
			TextUtil.drawLines(g, leftItems, UiMetrics.centerX, UiMetrics.centerY-80);
				drawButtons(g, "确定", "返回");
		break;
		case 2: 
			TextUtil.drawLines(g, rightItems, UiMetrics.centerX, UiMetrics.centerY-80);
				drawButtons(g, "确定", "返回");
		break;
		case 4:
			TextUtil.drawLines(g, wrappedLines, UiMetrics.centerX, UiMetrics.centerY-80);
				// The text view has no confirm action, so only the right label is drawn.
				drawButtons(g, null, "返回");
		break;
		case 0: break;		
		case 3: 
			TextUtil.drawText(g, "请稍后。。。", UiMetrics.centerX, UiMetrics.centerY, 
				Graphics.HCENTER|Graphics.TOP, 0x792386, 0xFFFFFF);
		break;
		}
	}
	
	public void resetFlags()
	{
		selectedIndex = -1;     
		confirmed	  = false;
		cancelled 	  = false;
	}
	
	public void release() 
	{
		midlet      = null; 
		displayable = null;
		navigator   = null; 
		visibleRows  = 0; 
	}
	
	public byte getSelectedIndex() {
		return selectedIndex;
	}
	
	public void setRawText(String text)
	{
		setState((byte)4);
		
		rawText = text;
		wrappedLines = TextUtil.wrapText(rawText, 
			UiMetrics.font, UiMetrics.screenWidth-30);
	}
	
	/**
	 * When active, shows the item list and has the subclass fill it; otherwise it goes straight to
	 * the subclass's confirmation.
	 */
	public void select(byte i)
	{
		if(active)
		{
			setState((byte)1);
			selectedIndex = i;
			loadItem();
		}
		else openConfirm();
	}
	   
	public abstract void loadItem();
	public abstract void openConfirm();
	
	public MenuScreen()
	{
		state = -1;
		midlet = null; 
		displayable = null;
		navigator   = null; 
		title = null;
		subtitle = null;
		rawText = null;
		leftItems  = null;
		rightItems = null;
		wrappedLines = null;		
		leftButtonBounds = new int[]{ 
			13, UiMetrics.screenHeight-45, 
			32, UiMetrics.screenHeight-13
		};	
        rightButtonBounds = new int[]{
        	UiMetrics.screenWidth-45, 
        	UiMetrics.screenHeight-45,
        	UiMetrics.screenWidth-13, 
        	UiMetrics.screenHeight-13
        };		
		panelBounds = new int[]{
			13, 13, 
        	UiMetrics.screenWidth-26, 
        	UiMetrics.screenHeight-13-50
        };	
        // Rows that fit the panel, minus one: a 240-pixel screen gives a panel height of 177, and
        // a 16-pixel font gives 11 - 1 = 10 rows.
        visibleRows = 
        	(short)(panelBounds[3]/UiMetrics.font.getHeight()-1);
	}
	
	public void reset()
	{
		setState((byte)0);
		title = null;
		subtitle = null;
		rawText = null;
		leftItems  = null;
		wrappedLines = null;
		rightItems = null;
		
		selectedIndex = -1;
		scrollOffset = 0;
	}
	/**
	 * Every state change restarts scrolling at the top.
	 */
	private void setState(byte state){
		this.state = state;
		this.scrollOffset = 0;
	}
	
	private void drawButtons(Graphics g, String left, String right) 
	{
        if(left != null) TextUtil.drawText(
        	g, left, leftButtonBounds[0]+1, 
        	leftButtonBounds[3]-1,
        	Graphics.LEFT|Graphics.BOTTOM, 0xFF0000, 0xFFFFFF 
        );
        // Both labels use the bottom edge from leftButtonBounds, which equals the right button's
        // bottom.
        if(right != null) TextUtil.drawText(
        	g, right, rightButtonBounds[2]-1, leftButtonBounds[3]-1,
        	Graphics.RIGHT|Graphics.BOTTOM, 0xFF0000, 0xFFFFFF 
        );
	}
	
}
