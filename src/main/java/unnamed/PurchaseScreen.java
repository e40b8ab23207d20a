/*
 * Shows a ShopData item, passes the choice to a ConfirmScreen, and reports the outcome through the
 * Callback. The base select calls loadItem and a confirm key calls openConfirm. setPending records
 * the outcome, and notifyCallback turns it into onResult.
 */
package unnamed;

import javax.microedition.lcdui.Display;

public final class PurchaseScreen extends MenuScreen implements CommandListener	
{
	private String   productCode;
	private String   channelCode;
	private String	 payCode;
	private String   regionCode;
	private int    	 itemIndex;
	private String   itemName;
	private String	 itemTitle;
	private String   servicePhone;
	private PurchaseScreen selfRef;	
	
	public PurchaseScreen()
	{
		this.active = true; 
		this.selfRef = this;
		productCode = "191";
		channelCode = "014";
		payCode     = "00";
		regionCode  = "000";
		servicePhone = "0000-0000000";	
	}

	/**
	 * Fills both lists from the same ShopData index: the left list from the item description, and
	 * the right list from that text behind a fixed prefix.
	 */
	public final void loadItem() 
	{
		itemIndex = ShopData.itemLimits[selectedIndex];  
		itemName  = ShopData.itemNames[selectedIndex];
		subtitle =  new StringBuffer()
				  .append("再次确认：") 
				  .append( (itemTitle = title = ShopData.itemDescriptions[selectedIndex]) )
				  .toString();
		leftItems  = TextUtil.wrapText(title, UiMetrics.font, UiMetrics.screenWidth-30);
		rightItems = TextUtil.wrapText(subtitle, UiMetrics.font, UiMetrics.screenWidth-30);
	}
	
	public final void openConfirm()
	{
		ConfirmScreen confirm = null;
		confirm = new ConfirmScreen(midlet, displayable, 
					productCode, channelCode, payCode, regionCode, itemIndex,
					itemName, itemTitle, servicePhone); 
		confirm.setListener(selfRef);
		Display.getDisplay(midlet).setCurrent(confirm);	
	}
	
	/**
	 * Sends onResult(true) or onResult(false); if neither flag is set, nothing is sent.
	 */
	public final void notifyCallback()
	{
		if(confirmed) {
			navigator.onResult(true);
		}
		if(cancelled) {	
			navigator.onResult(false);	
		}
	}
	
	public final void reset()
	{
		super.reset();	
	    itemIndex = 0;
	    itemName  = null;
	    itemTitle = null;
	}
	
	public final void release()
	{
		productCode = null;
		channelCode = null;
		payCode  	= null;
		regionCode  = null;
		servicePhone = null;	
		super.release();
	}
	
	public final void setPending(boolean b)
	{
		// Sets exactly one of the two flags, so notifyCallback reports a single outcome.
		if(b) {
			confirmed = true;
			cancelled = false;
		} else {
			cancelled = true;
			confirmed = false;
		}
	}
	
}
