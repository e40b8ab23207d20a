/*
 * Shared bold fonts plus measurements taken from the small one when the class loads.
 */
import javax.microedition.lcdui.Font;

public final class Fonts {

    public static final Font smallFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
    public static final Font normalFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
    public static final Font largeFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_LARGE);

    public static final int lineHeight=smallFont.getHeight()-1;
    public static final int wideCharWidth=smallFont.stringWidth("宽");
    /**
     * Distance from mid-line to the baseline, e.g. baseline 13 with lineHeight 14 gives 13 - 7 =
     * 6.
     */
    public static final int baselineOffset=smallFont.getBaselinePosition()-(lineHeight>>1);

    public static final int[] menuOffsets;

    static {
        String[] menuTitles=new String[]{"初入江湖","再征沙场","关于","帮助","卸甲归田"};
        menuOffsets=new int[]{0,0,0,176,208};
    }
}
