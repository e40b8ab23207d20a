/*
 * Purchase version of BaseScreen: loadItem looks up the requested item in ShopData by pendingState
 * and wraps its description and a confirmation line. openConfirm hands the item and fixed code
 * fields to a new OrderScreen and makes it current. setSoundEnabled records one of two mutually
 * exclusive flags, which applySound later passes on to the Listener.
 */
import javax.microedition.lcdui.Display;

public final class PurchaseScreen extends BaseScreen implements Actionable{
    private String codeHead;
    private String codeMiddle;
    private String codeTail;
    private String serviceNumber;
    private String itemName ;
    private String itemDesc ;
    private String codeSuffix ;
    private int quantity ;
    private PurchaseScreen owner;

    public PurchaseScreen()
    {
        active=true;
        owner=this;
        codeHead="191";
        codeMiddle="014";
        codeTail="00";
        codeSuffix="000";
        serviceNumber="0000-0000000";
    }

    public void loadItem()
    {

        // pendingState must already hold a valid ShopData index, as requestState arranges.
        quantity=ShopData.itemPrices[pendingState];
        itemName=ShopData.itemNames[pendingState];
        itemDesc=description=ShopData.itemDescriptions[pendingState];
        confirmText="再次确认："+description;

        descLines=TextUtil.wrapText(description,Layout.smallFont,Layout.screenWidth-30);
        confirmLines=TextUtil.wrapText(confirmText,Layout.smallFont,Layout.screenWidth-30);
    }


    public void openConfirm()
    {
        OrderScreen orderScreen=new OrderScreen(midlet,
    		displayable,codeHead,codeMiddle,codeTail,codeSuffix,
    		quantity,itemName,itemDesc,serviceNumber);

    	orderScreen.setOwner(owner);
        Display.getDisplay(midlet).setCurrent(orderScreen);
    }


    public void applySound()
    {
        // musicOn forwards true and sfxOn forwards false; setSoundEnabled keeps at most one of
        // them set.
        if(musicOn)
        {
            listener.setSoundEnabled(true);
        }

        if(sfxOn)
        {
            listener.setSoundEnabled(false);
        }
    }

    public void reset()
    {

        // Base reset first, then the item fields filled by loadItem.
        super.reset();

        quantity=0;

        itemName = null;
        itemDesc = null;
    }

    public void release()
    {
        codeHead=null;
        codeMiddle=null;
        codeTail=null;
        codeSuffix=null;
        serviceNumber=null;
        super.release();
    }

    public void setSoundEnabled(boolean flag)
    {
        if(flag)
        {
            musicOn=true;
            sfxOn = false;
            return ;
        }
        else
        {
            sfxOn = true;
            musicOn = false;
            return ;
        }
    }
}
