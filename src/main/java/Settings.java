/*
 * Runs the game's menu screens and its intro sequence as a stack of integer states. pushState sets
 * up a screen and pushes it, updateCurrentState reads input for the state on top, and render draws
 * every stacked state from the bottom up, so a screen pushed later is painted over the ones below
 * it. Screen layouts come from the binary resource read by loadDataTables: a sub-image table and a
 * frame table, from which marker rectangles are cached per packed frame key. loadImages supplies
 * the images those tables point to. Menus keep their cursors in small shared byte or int arrays,
 * and boolean flags open modal dialogs that take input before the screen beneath them.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every member is static, so all screens share one set of cursors, flags and scroll counters.
 * loadDataTables must run before any getFrameRects lookup, because the static initializer only
 * builds keys and cursor arrays.
 */
public final class Settings
{
	/**
	 * Indexed by the image id read from the resource. Ids the resource does not list keep a null
	 * slot, which drawFrameSprites reports but still passes on to drawRegion.
	 */
	private static Image[] uiImages;
	/**
	 * A row with a non-negative [0] holds the image index in [0], the source x, y, w and h in
	 * [1..4], and an optional transform in [5]. A row with a negative [0] draws nothing. It only
	 * marks a layout region, and loadDataTables reads that row's width and height from [4] and
	 * [5].
	 */
	private static short[][] subImageTable;
	/**
	 * Indexed as [resource id][state][frame]. Each innermost array is a flat list of triples:
	 * sub-image index, x offset and y offset, both relative to the frame centre.
	 */
	private static short[][][][] frameIndexTable;
	/**
	 * Maps the decimal string of a packed frame key to that frame's marker rectangles, in the
	 * order they appear in the frame data. Frames that have no marker sub-images get no entry.
	 */
	private static Hashtable frameRectCache;
	/**
	 * Reused by drawFrameAt on every call, so its contents are only valid until the next call.
	 */
	private static int[] scratchRect;
	/**
	 * Covers the whole 176x208 area, so drawFrameInDefaultRect centres frames at 88,104.
	 */
	private static int[] defaultRect;
	private static int textScrollTick;
	private static String lastText;
	/**
	 * The top of stateStack. It is -1 when the stack is empty or before loadDataTables has run.
	 */
	static int state;
	/**
	 * Holds at most 15 entries. pushState never stores the same state twice, because pushing a
	 * state that is already on the stack cuts the stack back to it.
	 */
	private static int[] stateStack;
	static int stackTop;
	private static Hero player;
	private static int[][] rectTable;
	private static int[] tempRect;
	/**
	 * Intro step, 0 to 15. render advances it, and updateCurrentState sets introDone once it
	 * reaches 15.
	 */
	private static int phase;
	private static int timer;
	private static final int leftFrame;
	private static final int leftFrameAlt;
	private static final int rightFrame;
	private static final int rightFrameAlt;
	private static final int logoFrame;
	private static final int logoFrameAlt;
	private static final int finalFrame;
	private static final int introSceneOne;
	private static final int introSceneTwo;
	private static final int titleScene;
	private static final int logoScene;
	private static final int finalScene;
	/**
	 * Rectangles of the frame drawn last by render, so the intro phases can place text and test
	 * where the bars have reached.
	 */
	private static int[][] currentRects;
	public static boolean introDone;
	private static int rightOffset;
	private static int slideTop;
	private static int leftOffset;
	private static int slideBottom;
	/**
	 * A colour value without alpha. render combines it with fadeAlpha in the top byte for the
	 * intro background.
	 */
	private static int fadeColor;
	private static int fadeCounter;
	private static int fadeAlpha;
	/**
	 * Alpha of the black overlay that render draws over the intro each frame. 0 is clear and 255
	 * is opaque.
	 */
	private static int fadeLevel;
	private static byte fadeMode;
	private static int fadeStep;
	private static String[] mainMenuItems;
	private static int[] currentRect;
	private static int menuIndex;
	private static boolean deleteConfirmOpen;
	private static boolean noArchiveOpen;
	private static boolean helpOpen;
	private static boolean aboutOpen;
	private static boolean quitConfirmOpen;
	private static boolean platformExitOpen;
	/**
	 * Read once from Game.checkSave. The title menu treats the value 1 as an existing save.
	 */
	public static int saveStatus;
	private static int helpScroll;
	private static int aboutScroll;
	/**
	 * A simple-menu triple, as laid out in the comment on initMenuState.
	 */
	private static byte[] attributeMenuState;
	private static String[] attributeLabels;
	private static byte subMenuIndex;
	private static int arrowPhase;
	private static final String[] systemLabels;
	private static byte[] systemMenuState;
	private static boolean systemHelpOpen;
	private static boolean returnToMenuConfirm;
	/**
	 * Public and shared. The status, equipment and skill screens each load it with their own tab
	 * or party count.
	 */
	public static byte[] menuCursor;
	private static String[] slotNames;
	/**
	 * One pager triple per party tab. Only one tab is ever built, and it holds the equipment-slot
	 * cursor.
	 */
	private static byte[][] tabStates;
	private static byte[][][] itemStates;
	/**
	 * Keys into Hero.equipmentBag, indexed as [tab][equipment type 0..4]. In each list, the card
	 * the hero has equipped in that slot comes first.
	 */
	private static Vector[][] itemLists;
	/**
	 * A grid-list state for the equipment picker grid, laid out as described at initGridList.
	 */
	private static int[] listCursor;
	private static int[][] listRects;
	private static short[] itemIcons;
	private static Card selectedItem;
	private static byte[] tabState;
	private static byte[] itemState;
	private static byte tabIndex;
	private static byte itemIndex;
	private static int textScrollX;
	private static int scrollDelay;
	private static boolean detailMode;
	private static boolean equipResultOpen;
	private static boolean messageOpen;
	private static String dialogText;
	private static String dialogLeft;
	private static String dialogRight;
	private static int dialogX;
	private static int dialogY;
	private static int dialogScroll;
	private static boolean itemMenuOpen;
	private static boolean equipPickOpen;
	private static boolean sellConfirmOpen;
	private static boolean levelUpOpen;
	private static byte[] itemMenuState;
	private static String[] itemMenuLabels;
	/**
	 * Action codes parallel to itemMenuLabels: 0 and 2 open the party pick, 1 opens the sell
	 * confirmation, 3 unequips, 4 closes the menu.
	 */
	private static byte[] itemMenuActions;
	private static byte[] useSlotState;
	private static String[] useLabels;
	private static int[][] dialogRects;
	/**
	 * A grid list of 120 cells, 4 rows of 4, for the bag screen. The 16 visible cells match rects
	 * 2 to 17 of its frame.
	 */
	private static int[] itemCursor;
	/**
	 * Icon ids per bag tab, parallel to tabLists and tabCounts. rebuildItemLists rebuilds all
	 * three together.
	 */
	private static short[][] tabIcons;
	private static String[][] tabCounts;
	private static Vector[] tabLists;
	private static int bagIndex;
	private static boolean descOpen;
	private static String descText;
	private static String[] tabTitles;
	private static byte[][] skillPagers;
	public static Vector[] skillLists;
	private static byte[] skillPager;
	private static boolean slotAssignMode;
	private static short quickSlotCursor;
	/**
	 * Four quick-slot entries. Each holds an index into the current skillLists vector, or -1 when
	 * empty. assignQuickSlot keeps any given skill in at most one entry.
	 */
	public static short[] quickSlots;
	private static boolean smeltingActive;
	private static boolean smeltDoneOpen;
	private static boolean smeltFailOpen;
	private static boolean notEnoughMoneyOpen;
	private static boolean ingredientPicking;
	private static boolean ingredientPrompt;
	private static boolean craftExitRequested;
	/**
	 * A nine-byte pager, laid out as described at initPagedState, over the material list on the
	 * crafting screen.
	 */
	private static byte[] craftState;
	private static String[] craftNames;
	private static String[] craftCounts;
	private static int[] craftIds;
	private static int craftCursor;
	/**
	 * The two ingredient slots. Each holds a material index or -1. Filling a slot takes one unit
	 * out of Hero's material counts, and emptying it puts the unit back.
	 */
	private static int[] craftSelected;
	private static int[][] craftResultIds;
	private static String[] craftMessages;
	private static int craftMessageIndex;
	private static int smeltTimer;
	private static int smeltAnimPhase;
	private static int flashPhase;
	/**
	 * Y positions of the eight scrolling bands drawn behind the smelting overlay. startSmelting
	 * allocates them, so they are only valid after a smelt has started.
	 */
	private static int[] barY;
	private static int barHeight;
	private static byte[] questPager;
	private static String[][] questRows;
	private static String[] questNames;
	private static byte[] recipePager;
	/**
	 * One flag per entry of recipeTitles and recipeIngredients, which both have 12 rows.
	 * initRecipeScreen lists only the rows whose flag is positive.
	 */
	private static byte[] recipeKnown;
	private static String[] recipeNames;
	private static String[][] recipeData;
	private static String[][] recipeIngredients;
	private static String[] recipeTitles;
	private static boolean recipeDetailOpen;
	private static int recipeScrollX;
	private static int recipeScrollDelay;
	private static String[][] shopRows;
	private static byte[] shopState;
	private static String[] shopNames;
	private static String[] shopPrices;
	private static String[] shopIcons;
	/**
	 * A grid list of 60 cells, 3 rows of 3, drawn into the nine shop cells.
	 */
	private static int[] shopCursor;
	private static boolean moneyShortOpen;
	private static Card[] shopItems;
	private static boolean shopBuyMode;
	private static Card selectedShopItem;
	/**
	 * Purchase quantity in buy mode, kept between 1 and 99 by updateShopScreen.
	 */
	private static int buyCount;

	static
	{
		int charWidth = Fonts.wideCharWidth;
		scratchRect = new int[5];
		// Slot 0 is left at 0. Slots 1 to 4 give a rectangle at the origin that covers the whole
		// drawing area.
		defaultRect = new int[] { 0, 0, 0, 176, 208 };
		lastText = null;
		stateStack = new int[15];
		// -1 marks an empty stack. pushState increments this before storing, so the first state
		// lands at index 0.
		stackTop = -1;
		tempRect = new int[5];
		// The alt key is the next frame number of the same resource and state. For example,
		// packFrameKey(0, 2) is 512, so leftFrame is 512 and leftFrameAlt is 513.
		leftFrameAlt = (leftFrame = packFrameKey(0, 2)) + 1;
		rightFrameAlt = (rightFrame = packFrameKey(0, 3)) + 1;
		logoFrameAlt = (logoFrame = packFrameKey(0, 4)) + 1;
		finalFrame = packFrameKey(0, 6);
		introSceneOne = packFrameKey(1, 0);
		introSceneTwo = packFrameKey(1, 1);
		titleScene = packFrameKey(1, 2);
		logoScene = packFrameKey(1, 3);
		finalScene = packFrameKey(1, 4);
		introDone = false;
		mainMenuItems = new String[] { "<<\u65b0\u6e38\u620f>>", "<<\u7ee7\u7eed\u6e38\u620f>>", "<<\u5e2e\u52a9>>",
				"<<\u5173\u4e8e>>", "<<\u9000\u51fa>>" };
		currentRect = new int[5];
		deleteConfirmOpen = false;
		noArchiveOpen = false;
		helpOpen = false;
		aboutOpen = false;
		quitConfirmOpen = false;
		platformExitOpen = false;
		saveStatus = Game.checkSave();
		helpScroll = 0;
		aboutScroll = 0;
		attributeLabels = new String[] { "\u5c5e   \u6027", "\u88c5   \u5907", "\u7269   \u54c1", "\u6280   \u80fd",
				"\u4efb   \u52a1" };
		// A vertical menu with one entry per label, five in total. pushState for state 101 later
		// overwrites the cursor with subMenuIndex.
		initMenuState(attributeMenuState = new byte[3], attributeLabels.length, 1);
		subMenuIndex = 0;
		arrowPhase = 3;
		systemLabels = new String[] { "\u7ee7\u7eed\u6e38\u620f", "\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355" };
		systemHelpOpen = false;
		returnToMenuConfirm = false;
		initMenuState(systemMenuState = new byte[3], systemLabels.length, 1);
		menuCursor = new byte[3];
		slotNames = GameData.slotNames;
		byte[] pager;
		initPagedState(pager = new byte[9], 0, 16, (byte) -1, (byte) 2);
		pager[7] = 4;
		initMenuState(itemMenuState = new byte[3], 0, 1);
		initMenuState(useSlotState = new byte[3], 0, 1);
		// 120 cells in a grid 4 rows tall and 4 wide, so 16 are visible and the window scrolls one
		// row of 4 at a time.
		initGridList(itemCursor = new int[8], 120, 4, 4);
		tabTitles = new String[] { "\u5168\u90e8", "\u6b66\u5668", "\u9632\u5177", "\u978b\u5b50", "\u5934\u51a0",
				"\u6212\u6307", "\u9053\u5177", "\u91cd\u8981\u7269\u54c1" };
		slotAssignMode = false;
		quickSlotCursor = 0;
		// -1 marks an empty quick slot. returnToMenuConfirm resets every entry to this value.
		quickSlots = new short[] { -1, -1, -1, -1 };
		// Starts with no entries, 4 rows per page. refreshCraftList resizes it once materials are
		// known.
		initPagedState(craftState = new byte[9], 0, 4, (byte) -1, (byte) 1);
		smeltAnimPhase = 0;
		flashPhase = 0;
		initPagedState(questPager = new byte[9], 0, 3, (byte) -1, (byte) 2);
		// All flags start at zero, so initRecipeScreen finds no titles until some entries become
		// positive.
		recipeKnown = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		// Row i lists the combinations shown under recipeTitles[i]. drawRecipeDetail prints each
		// string on its own 16-pixel line.
		recipeIngredients = new String[][] { { "\u5996\u517d\u76ae+\u7075\u6728\u679d/\u846c\u82b1\u9b42/\u5730\u5996\u9cde=\u56de\u547d\u8349",
				"\u5996\u517d\u76ae+\u4ed9\u517d\u6d8e/\u51dd\u9b42\u6676/\u843d\u76ee=\u6d3b\u8840\u6563",
				"\u7075\u6728\u679d+\u7075\u6728\u679d/\u7cbe\u7532\u6b8b\u7247=\u56de\u6c14\u4e39",
				"\u7075\u6728\u679d+\u4ed9\u517d\u6d8e/\u51dd\u9b42\u6676/\u843d\u76ee=\u884c\u6c14\u6563",
				"\u846c\u82b1\u9b42+\u5996\u517d\u76ae/\u5730\u5996\u9cde=\u89e3\u6bd2\u8349",
				"\u5730\u5996\u9cde+\u5996\u517d\u76ae/\u7cbe\u7532\u6b8b\u7247=\u70bd\u7130\u4e39",
				"\u7cbe\u7532\u6b8b\u7247+\u5996\u517d\u76ae/\u846c\u82b1\u9b42=\u5e7d\u8150\u6c34" },
				{ "\u4ed9\u517d\u6d8e+\u90aa\u5ff5\u77f3/\u5584\u5ff5\u77f3=\u6e05\u5fc3\u4e39",
				"\u5996\u517d\u76ae+\u90aa\u5ff5\u77f3/\u5584\u5ff5\u77f3=\u91d1\u75ae\u836f",
				"\u5730\u5996\u9cde+\u8680\u9b44\u6db2/\u6d4a\u51dd\u8840=\u91d1\u7075\u4e39",
				"\u7075\u6728\u679d+\u82cd\u751f\u77f3/\u90aa\u6676=\u518d\u9020\u4e39",
				"\u7075\u6728\u679d+\u90aa\u5ff5\u77f3/\u5584\u5ff5\u77f3=\u5c0f\u8fd8\u4e39",
				"\u51dd\u9b42\u6676/+\u82cd\u751f\u77f3/\u65e0\u5ff5\u65e0\u60f3=\u5927\u8fd8\u4e39",
				"\u4ed9\u517d\u6d8e+\u82cd\u751f\u77f3=\u7eed\u547d\u4e39" },
				{ "\u846c\u82b1\u9b42+\u7d2b\u5e7d\u91d1/\u5389\u9b42\u77f3=\u9f99\u6d8e\u9999",
				"\u4ed9\u517d\u6d8e+\u7d2b\u5e7d\u91d1/\u5389\u9b42\u77f3/\u90aa\u5239\u7389=\u7075\u8840\u51dd\u96fe",
				"\u843d\u76ee+\u65e0\u5ff5\u65e0\u60f3/\u8d64\u706b\u7409\u7483=\u4e5d\u82b1\u7389\u9732",
				"\u90aa\u5239\u7389+\u8d64\u706b\u7409\u7483=\u771f\u706b\u795e\u4e39",
				"\u82cd\u751f\u77f3+\u7d2b\u5e7d\u91d1/\u5389\u9b42\u77f3/\u90aa\u5239\u7389=\u70c8\u9633\u4e39",
				"\u65e0\u5ff5\u65e0\u60f3+\u8680\u9b44\u6db2/\u6d4a\u51dd\u8840/\u8d64\u706b\u7409\u7483=\u7384\u9634\u4e39",
				"\u5584\u5ff5\u77f3/\u90aa\u5ff5\u77f3+\u6df7\u6c8c\u77f3=\u7075\u547d\u4ed9\u4e39/\u7384\u4ed9\u795e\u9732" },
				{ "\u4e94\u54c1\u9668\u94c1+\u7075\u6728\u679d=\u8fc5\u98ce\u5200",
				"\u56db\u54c1\u9668\u94c1+\u7cbe\u7532\u6b8b\u7247=\u90aa\u5149\u5200",
				"\u4e09\u54c1\u9668\u94c1+\u82cd\u751f\u77f3=\u88c2\u7a7a\u5200",
				"\u4e09\u54c1\u9668\u94c1+\u7d2b\u5e7d\u91d1=\u5e7d\u9b42\u523a",
				"\u4e09\u54c1\u9668\u94c1+\u8680\u9b44\u6db2=\u5e7b\u6708\u97ad" },
				{ "\u4e8c\u54c1\u9668\u94c1+\u90aa\u6676=\u4fee\u7f57\u65a9",
				"\u4e8c\u54c1\u9668\u94c1+\u5389\u9b42\u77f3=\u7384\u7f57\u523a",
				"\u4e8c\u54c1\u9668\u94c1+\u6d4a\u51dd\u8840=\u51e4\u7ffc\u97ad",
				"\u4e00\u54c1\u9668\u94c1+\u65e0\u5ff5\u65e0\u60f3=\u8ba1\u90fd\u7f57\u777a",
				"\u4e00\u54c1\u9668\u94c1+\u90aa\u5239\u7389=\u5e7d\u9f99\u78a7\u543b",
				"\u4e00\u54c1\u9668\u94c1+\u8d64\u706b\u7409\u7483=\u6e21\u52ab\u5e7d\u83b2" },
				{ "\u5929\u5730\u795e\u77f3+\u6df7\u6c8c\u77f3=\u5929\u65a9\u4e00\u65ad",
				"\u5929\u5730\u795e\u77f3+\u5929\u5149\u77f3=\u65ad\u5149\u788e\u5f71",
				"\u5929\u5730\u795e\u77f3+\u5929\u6697\u77f3=\u516b\u8352\u5bc2\u706d",
				"\u56db\u54c1\u9668\u94c1+\u5929\u5149\u77f3=\u5c01\u9b54\u795e\u5370",
				"\u56db\u54c1\u9668\u94c1+\u5929\u6697\u77f3=\u5343\u9b42\u5239\u7389" },
				{ "\u4e00\u54c1\u9668\u94c1+\u5929\u5149\u77f3=\u7834\u519b\u795e\u94e0",
				"\u4e00\u54c1\u9668\u94c1+\u5929\u6697\u77f3=\u4e5d\u7384\u7687\u8863",
				"\u4e8c\u54c1\u9668\u94c1+\u5929\u5149\u77f3=\u5929\u5c0a\u51a0",
				"\u4e8c\u54c1\u9668\u94c1+\u5929\u6697\u77f3=\u8574\u865a\u795e\u7c2a",
				"\u4e09\u54c1\u9668\u94c1+\u5929\u5149\u77f3=\u96f7\u795e\u8fc5\u70c8",
				"\u4e09\u54c1\u9668\u94c1+\u5929\u6697\u77f3=\u7d2b\u8587\u6218\u9774" },
				{ "\u846c\u82b1\u9b42+\u7075\u7b26=\u88c2\u51b0\u7b26",
				"\u5730\u5996\u9cde+\u7075\u7b26=\u77ac\u5149\u7b26",
				"\u7075\u6728\u679d+\u7075\u7b26=\u6b7b\u79fd\u7b26",
				"\u7cbe\u7532\u6b8b\u7247+\u7075\u7b26=\u706d\u9b44\u7b26",
				"\u5996\u517d\u76ae+\u7075\u7b26=\u5316\u9b42\u7b26" },
				{ "\u51dd\u9b42\u6676+\u7075\u7b26=\u5343\u5149\u5e7b\u7b26",
				"\u4ed9\u517d\u6d8e+\u7075\u7b26=\u5e7d\u8840\u7b26",
				"\u843d\u76ee+\u7075\u7b26=\u566c\u706d\u51b0\u7b26",
				"\u90aa\u5ff5\u77f3+\u7075\u7b26=\u8d64\u70bc\u795e\u7b26",
				"\u5584\u5ff5\u77f3+\u7075\u7b26=\u6781\u4e50\u7b26" },
				{ "\u79bb\u571f+\u7075\u7b26=\u5929\u5578\u72c2\u96f7\u7b26",
				"\u51a5\u6c34+\u7075\u7b26=\u98ce\u96ea\u5929\u4e0b\u7b26",
				"\u6597\u98ce+\u7075\u7b26=\u51a5\u72f1\u4e71\u5996\u7b26",
				"\u7384\u706b+\u7075\u7b26=\u4e09\u6627\u771f\u706b\u7b26" },
				{ "\u7075\u6728\u679d+\u846c\u82b1\u9b42=\u82cd\u751f\u77f3",
				"\u5730\u5996\u9cde+\u51dd\u9b42\u6676=\u90aa\u6676",
				"\u90aa\u5ff5\u77f3+\u5584\u5ff5\u77f3=\u65e0\u5ff5\u65e0\u60f3",
				"\u7075\u6728\u679d+\u5730\u5996\u9cde=\u7d2b\u5e7d\u91d1",
				"\u846c\u82b1\u9b42+\u51dd\u9b42\u6676=\u5389\u9b42\u77f3",
				"\u90aa\u5ff5\u77f3+\u51dd\u9b42\u6676=\u90aa\u5239\u7389" },
				{ "\u4ed9\u517d\u6d8e+\u7cbe\u7532\u6b8b\u7247=\u8680\u9b44\u6db2",
				"\u4ed9\u517d\u6d8e+\u843d\u76ee=\u6d4a\u51dd\u8840",
				"\u5584\u5ff5\u77f3+\u7cbe\u7532\u6b8b\u7247=\u8d64\u706b\u7409\u7483",
				"\u5929\u5149\u77f3+\u5929\u6697\u77f3=\u6df7\u6c8c\u77f3",
				"\u6597\u98ce+\u7384\u706b=\u5929\u5149\u77f3", "\u51a5\u6c34+\u79bb\u571f=\u5929\u6697\u77f3" } };
		recipeTitles = new String[] { "\u3010\u8574\u4e39\u7ecf\u00b7\u4e0a\u7bc7\u3011",
				"\u3010\u8574\u4e39\u7ecf\u00b7\u4e2d\u7bc7\u3011", "\u3010\u8574\u4e39\u7ecf\u00b7\u4e0b\u7bc7\u3011",
				"\u3010\u795e\u94f8\u4e66\u00b7\u4e0a\u5377\u3011", "\u3010\u795e\u94f8\u4e66\u00b7\u4e0b\u5377\u3011",
				"\u3010\u795e\u94f8\u4e66\u00b7\u6b66\u5377\u3011", "\u3010\u795e\u94f8\u4e66\u00b7\u62a4\u5377\u3011",
				"\u3010\u5316\u7b26\u5f55\u00b7\u4e0a\u518c\u3011", "\u3010\u5316\u7b26\u5f55\u00b7\u4e2d\u518c\u3011",
				"\u3010\u5316\u7b26\u5f55\u00b7\u4e0b\u518c\u3011", "\u3010\u7145\u795e\u8c31\u00b7\u4e0a\u5377\u3011",
				"\u3010\u7145\u795e\u8c31\u00b7\u4e0b\u5377\u3011" };
		// Twelve bytes, not nine. Only indices 0 to 8 are used by the pager helpers.
		initPagedState(recipePager = new byte[12], 0, 5, (byte) -1, (byte) 2);
		initPagedState(shopState = new byte[9], 0, 6, (byte) -1, (byte) 2);
		// 60 cells in 3 rows of 3. drawShopList fills exactly nine cells, and drawScrollBar counts
		// 60 / 3 = 20 rows.
		initGridList(shopCursor = new int[8], 60, 3, 3);
	}

	// Pager layout: [0] cursor on page, [1] page, [2] page count, [3] rows per page,
	// [4] rows on last page, [8] scroll offset inside the page.
	private static void initPagedState(byte[] pager, int count, int perPage, byte lo, byte hi)
	{
		// Resets the cursor, the page and the in-page scroll, so any earlier position is lost.
		// scrollPagedTo restores it afterwards.
		pager[0] = 0;
		pager[8] = 0;
		pager[1] = 0;
		// Page count is the ceiling of count / perPage. For example, 10 items at 4 per page give 2
		// pages, and the remainder bumps that to 3.
		byte pages = (byte) (count / perPage);
		if(count % perPage != 0)
		{
			pages++;
		}
		pager[2] = pages;
		pager[3] = (byte) perPage;
		byte lastPage = (byte) (count % perPage);
		// A non-zero count that divides evenly has a full last page. For example, 8 items at 4 per
		// page give 2 pages with 4 rows on the last one, not 0. A count of 0 leaves both the pages
		// and the last-page size at 0.
		if(count != 0 && count % perPage == 0)
		{
			lastPage = pager[3];
		}
		pager[4] = lastPage;
		// lo and hi are only stored, so that scrollPagedTo can pass them back in when it rebuilds
		// the pager.
		pager[5] = lo;
		pager[6] = hi;
		pager[7] = 1;
	}

	/**
	 * Returns the total item count: (pages - 1) * perPage + rows on the last
	 * page. For 3 pages of 4 with 2 on the last, that is 2 * 4 + 2 = 10. An empty pager returns 0.
	 */
	private static int getPagedCount(byte[] pager)
	{
		if(pager[2] == 0)
		{
			return 0;
		}
		return (pager[2] - 1) * pager[3] + pager[4];
	}

	/**
	 * Resizes a pager to a new item count while keeping the old absolute position. It rebuilds the
	 * pager at the top, then calls advancePagedIndex once per step until it reaches the old offset
	 * or the new last item. For example, offset 5 with a new count of 3 stops after 2 steps, on
	 * the last item.
	 */
	private static void scrollPagedTo(byte[] pager, int count)
	{
		int offset = getPagedOffset(pager);
		initPagedState(pager, count, pager[3], pager[5], pager[6]);
		for(int i = 0; i < offset && i < getPagedCount(pager) - 1; i++)
		{
			advancePagedIndex(pager);
		}
	}

	/**
	 * Handles one frame of input for a paged list. Mask 2 moves forward through advancePagedIndex,
	 * and mask 1 moves back. Only when neither is pressed does mask 327680 return -1 or mask
	 * 131072 return -2, so a move and a selection never happen in the same frame.
	 */
	private static int handlePagedInput(byte[] pager)
	{
		if(BitFlags.isPressed(2))
		{
			advancePagedIndex(pager);
		}
		else if(BitFlags.isPressed(1))
		{
			// An empty pager ignores the move back, so the cursor cannot go below zero.
			if(pager[2] > 0)
			{
				pager[0]--;
				// Moving back from the first item would give a negative absolute offset, so the
				// pager is pinned to its very top instead.
				if(getPagedOffset(pager) < 0)
				{
					pager[0] = 0;
					pager[1] = 0;
					pager[8] = 0;
				}
				else
				{
					// The cursor tried to leave the top row. It stays on row 0 and the window
					// scrolls back one item. Once the scroll reaches -perPage, the page drops by
					// one and the scroll resets. For example, at 4 per page, page 1, cursor 0,
					// scroll 0, four presses walk the offset 3, 2, 1, 0.
					if(pager[0] < 0)
					{
						pager[0]++;
						pager[8]--;
						if(pager[8] <= -pager[3])
						{
							pager[1]--;
							pager[8] = 0;
						}
					}
					// Restarts the description scroll of the newly selected row after a 10-frame
					// pause.
					scrollDelay = 10;
					textScrollX = 0;
				}
			}
		}
		else
		{
			if(BitFlags.isPressed(327680))
			{
				return -1;
			}
			if(BitFlags.isPressed(131072))
			{
				return -2;
			}
		}
		return 0;
	}

	/**
	 * Moves the cursor one item forward, clamping at the last item instead of wrapping. It always
	 * returns 0, and an empty pager is left untouched.
	 */
	private static final int advancePagedIndex(byte[] pager)
	{
		if(pager[2] <= 0)
		{
			return 0;
		}
		pager[0]++;
		// Past the end, the pager is clamped onto the last item. With one page, the cursor goes to
		// the last row of that page. With more pages, the cursor sits on the bottom row and the
		// scroll is chosen so the offset equals count - 1. For example, 10 items at 4 per page
		// give page 2, cursor 3 and scroll 9 - 8 - 3 = -2, so the offset is 8 + 3 - 2 = 9.
		if(getPagedOffset(pager) > getPagedCount(pager) - 1)
		{
			pager[1] = (byte) (pager[2] - 1);
			if(pager[2] == 1)
			{
				pager[0] = (byte) ((pager[1] == pager[2] - 1 ? pager[4] : pager[3]) - 1);
				pager[8] = 0;
			}
			else
			{
				pager[0] = (byte) (pager[3] - 1);
				pager[8] = (byte) (getPagedCount(pager) - 1 - pager[3] * pager[1] - pager[0]);
			}
		}
		else
		{
			// The cursor went below the bottom row. It stays there while the scroll grows. When
			// the scroll turns positive, the page advances and the scroll becomes -perPage + 1,
			// which keeps the offset continuous. For example, at 4 per page, page 0, cursor 3
			// becomes page 1 with scroll -3, giving offset 4 + 3 - 3 = 4.
			if(pager[0] > pager[3] - 1)
			{
				pager[0] = (byte) (pager[3] - 1);
				pager[8]++;
				if(pager[8] > 0)
				{
					pager[1]++;
					pager[8] = (byte) (-pager[3] + 1);
				}
			}
			scrollDelay = 10;
			textScrollX = 0;
		}
		return 0;
	}

	/**
	 * The absolute item index is page * perPage + cursor row + scroll. The scroll is zero or
	 * negative while the window sits between page boundaries.
	 */
	private static int getPagedOffset(byte[] pager)
	{
		return pager[1] * pager[3] + pager[0] + pager[8];
	}

	/**
	 * Draws a framed track and places a thumb proportionally along the track height. The thumb
	 * centre is at top + index * height / (count - 1). For example, count 5, index 2 and height 80
	 * put it 40 pixels down. A count of 1 keeps it at the top, and a count of 0 or less draws only
	 * the track.
	 */
	private static final void drawScrollBar(Graphics graphics, int count, int index, int[] rect)
	{
		fillRectInArray(graphics, rect, 16435021);
		drawColorFrame(graphics, rect[1], rect[2], rect[3], rect[4], 10936059);
		drawColorFrame(graphics, rect[1] + 1, rect[2] + 1, rect[3] - 2, rect[4] - 2, 10936059);
		if(count <= 0)
		{
			return;
		}
		int cx = rect[1] + rect[3] / 2;
		int cy = rect[2];
		if(count != 1)
		{
			cy += index * rect[4] / (count - 1);
		}
		graphics.setColor(16435021);
		graphics.fillRect(cx - 4, cy - 4, 8, 8);
		graphics.setColor(0);
		graphics.fillRect(cx - 3, cy - 3, 6, 6);
		graphics.setColor(16435021);
		graphics.fillRect(cx - 2, cy - 2, 4, 4);
	}

	// Simple menu state: [0] cursor, [1] entry count, [2] orientation (0 horizontal, 1 vertical).
	private static void initMenuState(byte[] pager, int count, int orientation)
	{
		pager[0] = 0;
		pager[1] = (byte) count;
		pager[2] = (byte) orientation;
	}

	/**
	 * Handles a simple-menu triple. A vertical menu uses masks 1 and 2 and a horizontal one uses
	 * masks 4 and 8, and the cursor wraps at both ends. For example, with count 5, moving back
	 * from 0 lands on 4. Unlike handlePagedInput, the -1 or -2 result is checked even in a frame
	 * that also moved the cursor, and an empty menu still returns it.
	 */
	private static int handleListInput(byte[] pager)
	{
		int result = 0;
		if(pager[1] > 0)
		{
			if(pager[2] == 0 && BitFlags.isPressed(4) || pager[2] == 1 && BitFlags.isPressed(1))
			{
				if(pager[0] <= pager[1] - 6 && pager[2] == 1)
				{
					BitFlags.isPressed(1);
				}
				if(pager[0] == 0 && pager[2] == 1)
				{
					BitFlags.isPressed(1);
				}
				// A shorter pause than in the paged lists, so the text of the newly selected entry
				// starts scrolling sooner.
				scrollDelay = 5;
				textScrollX = 0;
				pager[0] = --pager[0] < 0 ? (byte) (pager[1] - 1) : pager[0];
			}
			if(pager[2] == 0 && BitFlags.isPressed(8) || pager[2] == 1 && BitFlags.isPressed(2))
			{
				if(pager[0] >= pager[1] - 2 && pager[2] == 1)
				{
					BitFlags.isPressed(2);
				}
				if(pager[0] == pager[1] - 1 && pager[2] == 1)
				{
					BitFlags.isPressed(2);
				}
				scrollDelay = 5;
				textScrollX = 0;
				pager[0] = ++pager[0] > pager[1] - 1 ? (byte) 0 : pager[0];
			}
		}
		if(BitFlags.isPressed(327680))
		{
			result = -1;
		}
		else if(BitFlags.isPressed(131072))
		{
			result = -2;
		}
		return result;
	}

	// Grid list: [0] cursor, [1] cell count, [2] visible cells, [3] rows, [4] cells per row, [5] first visible cell.
	private static final void initGridList(int[] list, int count, int rows, int perRow)
	{
		list[0] = 0;
		list[1] = count;
		list[3] = rows;
		list[4] = perRow;
		list[2] = rows * perRow;
		list[5] = 0;
		list[6] = 0;
		list[7] = -1;
	}

	/**
	 * cells are the visible slots. Slot i shows entry list[5] + i, the first visible cell plus i.
	 * The cursor cell gets three nested outlines, with the innermost in a second colour. Entries
	 * past the icon array draw no icon, and labels may be null or shorter than the list.
	 */
	private static final void drawListItems(Graphics graphics, int[] list, int[][] cells, short[] icons, String[] labels)
	{
		int firstRow = list[5];
		int length = cells.length;
		for(int i = 0; i < length; i++)
		{
			if(i + firstRow == list[0])
			{
				int[] cell = cells[i];
				drawColorFrame(graphics, cell[1] + 1, cell[2], cell[3], cell[4], 2854105);
				drawColorFrame(graphics, cell[1] + 2, cell[2] + 1, cell[3] - 2, cell[4] - 2, 2854105);
				drawColorFrame(graphics, cell[1] + 3, cell[2] + 2, cell[3] - 4, cell[4] - 4, 10675500);
			}
			short icon;
			if(i + firstRow >= icons.length)
			{
				icon = -1;
			}
			else
			{
				icon = icons[i + firstRow];
			}
			if(icon >= 0)
			{
				Game.drawIcon(graphics, (byte) 2, icon, cells[i][1] + cells[i][3] / 2, cells[i][2] + cells[i][4] / 2);
			}
			if(labels != null && i + firstRow < labels.length && labels[i + firstRow] != null)
			{
				GameUtil.drawSymbols(graphics, labels[i + firstRow], cells[i], true);
			}
		}
	}

	/**
	 * Moves a grid cursor. Masks 1 and 2 move one row (list[4] cells) and masks 4 and 8 move one
	 * cell. Each move consumes all input through BitFlags.clear, so the -1 or -2 check below can
	 * only fire in a frame without a move.
	 */
	private static final int handleListScroll(int[] list)
	{
		int result = 0;
		int cursor = list[0];
		if(BitFlags.isPressed(1))
		{
			cursor -= list[4];
			scrollDelay = 5;
			textScrollX = 0;
			BitFlags.clear();
		}
		else if(BitFlags.isPressed(2))
		{
			cursor += list[4];
			scrollDelay = 5;
			textScrollX = 0;
			BitFlags.clear();
		}
		else if(BitFlags.isPressed(4))
		{
			scrollDelay = 5;
			textScrollX = 0;
			cursor--;
			BitFlags.clear();
		}
		else if(BitFlags.isPressed(8))
		{
			scrollDelay = 5;
			textScrollX = 0;
			cursor++;
			BitFlags.clear();
		}
		// Moving before the window either cancels, if the target is negative (there is no wrap),
		// or scrolls the window up one row. The window moves one row per step, which is enough
		// because a single move travels at most one row.
		if(cursor < list[5])
		{
			if(cursor < 0)
			{
				cursor = list[0];
			}
			else
			{
				list[5] -= list[4];
			}
		}
		else if(cursor > list[5] + list[2] - 1)
		{
			if(cursor > list[1] - 1)
			{
				cursor = list[0];
			}
			else
			{
				list[5] += list[4];
			}
		}
		list[0] = cursor;
		if(BitFlags.isPressed(327680))
		{
			result = -1;
			BitFlags.clear();
		}
		else if(BitFlags.isPressed(131072))
		{
			result = -2;
			BitFlags.clear();
		}
		return result;
	}

	/**
	 * Reads the resource named "ud". First come a count of sub-image rows, each a length-prefixed
	 * array of shorts. Then comes the four-level frame table, where every level is prefixed with
	 * its length. It then resets the state stack and builds frameRectCache from the marker
	 * sub-images. A read failure only prints a message, and the steps after the try block still
	 * run.
	 */
	public static void loadDataTables()
	{
		String resourceName = "ud";
		try
		{
			DataInputStream stream;
			subImageTable = new short[(stream = Game.openResource(resourceName)).readShort()][];
			for(int i = 0; i < subImageTable.length; i++)
			{
				subImageTable[i] = new short[stream.readShort()];
				for(int j = 0; j < subImageTable[i].length; j++)
				{
					subImageTable[i][j] = stream.readShort();
				}
			}
			int length = (frameIndexTable = new short[stream.readShort()][][][]).length;
			for(int i = 0; i < length; i++)
			{
				frameIndexTable[i] = new short[stream.readShort()][][];
				int length1 = frameIndexTable[i].length;
				for(int j = 0; j < length1; j++)
				{
					frameIndexTable[i][j] = new short[stream.readShort()][];
					int length2 = frameIndexTable[i][j].length;
					for(int k = 0; k < length2; k++)
					{
						frameIndexTable[i][j][k] = new short[stream.readShort()];
						int length3 = frameIndexTable[i][j][k].length;
						for(int n = 0; n < length3; n++)
						{
							frameIndexTable[i][j][k][n] = stream.readShort();
						}
					}
				}
			}
			stream.close();
		}
		catch(Exception ex)
		{
			System.out.println("readDataInfo()");
		}
		// Clears the state machine, so loading data also resets all screens. It must not run while
		// a menu is open.
		state = -1;
		stackTop = -1;
		for(int i = stateStack.length - 1; i >= 0; i--)
		{
			stateStack[i] = -1;
		}
		frameRectCache = new Hashtable();
		Hashtable hashtable = new Hashtable();
		int length = subImageTable.length;
		for(int i = 0; i < length; i++)
		{
			// A negative [0] marks a layout marker rather than a drawable sub-image. Only marker
			// rows are collected, keyed by their index as a string.
			if(subImageTable[i][0] < 0)
			{
				hashtable.put(String.valueOf(i), subImageTable[i]);
			}
		}
		if(hashtable.size() != 0)
		{
			int length1 = frameIndexTable.length;
			for(int i = 0; i < length1; i++)
			{
				int length2 = frameIndexTable[i].length;
				for(int j = 0; j < length2; j++)
				{
					int length3 = frameIndexTable[i][j].length;
					for(int k = 0; k < length3; k++)
					{
						Vector vector = new Vector();
						int count;
						// Each triple in the frame data is one placement. A frame shorter than one
						// triple is still visited once, at index 0.
						int rows = (count = frameIndexTable[i][j][k].length / 3) == 0 ? 1 : count;
						for(int n = 0; n < rows; n++)
						{
							String key = String.valueOf(frameIndexTable[i][j][k][n * 3]);
							if(hashtable.containsKey(key))
							{
								short[] sub;
								short subId = (sub = (short[]) hashtable.get(key))[0];
								short subW = sub[4];
								short subH = sub[5];
								short px = frameIndexTable[i][j][k][n * 3 + 1];
								short py = frameIndexTable[i][j][k][n * 3 + 2];
								// Turns the centre-relative offset into a top-left corner on the
								// 176x208 area by adding the centre, 88,104, and subtracting half
								// the marker size. For example, px -20 with width 40 gives x = -20
								// - 20 + 88 = 48. The first element keeps the marker's own
								// negative [0].
								vector.addElement(new int[] { subId, px - (subW >> 1) + 88, py - (subH >> 1) + 104, subW, subH });
							}
						}
						if(vector.size() != 0)
						{
							int[][] rects;
							int length4 = (rects = new int[vector.size()][5]).length;
							int from = 0;
							int to = 0;
							while(to < length4)
							{
								rects[to] = (int[]) vector.elementAt(from);
								to++;
								from++;
							}
							// The key uses the same bit layout as packFrameKey, with the frame
							// number in the low byte. getFrameRects(packFrameKey(i, j) + k)
							// therefore finds this entry.
							frameRectCache.put(String.valueOf(i << 16 | j << 8 | k), rects);
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the resource named "ur" once. It holds the total number of image slots, then the
	 * number of stored images, then for each image an id, a byte length and the encoded bytes.
	 * Later calls do nothing while uiImages is non-null, and a failure only prints a message.
	 */
	public static void loadImages()
	{
		String resourceName = "ur";
		if(uiImages == null)
		{
			try
			{
				DataInputStream stream;
				uiImages = new Image[(stream = Game.openResource(resourceName)).readShort()];
				short count = stream.readShort();
				for(int i = 0; i < count; i++)
				{
					short id = stream.readShort();
					byte[] data = new byte[stream.readInt()];
					stream.readFully(data);
					uiImages[id] = Image.createImage(data, 0, data.length);
				}
				stream.close();
				return;
			}
			catch(Exception ex)
			{
				System.out.println("readPicInfo()");
				return;
			}
		}
	}

	/**
	 * Returns the marker rectangles of a frame, or null when the frame has none or the key was
	 * never cached. Callers index the result directly, so they depend on the frame containing the
	 * markers they expect.
	 */
	public static int[][] getFrameRects(int key)
	{
		return (int[][]) frameRectCache.get(String.valueOf(key));
	}

	/**
	 * Unpacks the key into resource id, state and frame, then draws each triple's sub-image
	 * centred at (x + dx, y + dy). The top-left anchor (20) is given after half the source size
	 * has been subtracted. Marker sub-images are skipped together with their two offsets. The x++
	 * shifts every sprite one pixel to the right.
	 */
	public static void drawFrameSprites(Graphics graphics, int key, int x, int y)
	{
		int id = key >> 16 & 0xff;
		int frameState = key >> 8 & 0xff;
		int frame = key & 0xff;
		x++;
		short[] frameData = frameIndexTable[id][frameState][frame];
		int length = frameData.length;
		int idx = 0;
		while(idx < length)
		{
			short subId = frameData[idx++];
			short[] sub;
			// Skips the marker's offsets without drawing, because markers only define the layout
			// rectangles returned by getFrameRects.
			if((sub = subImageTable[subId])[0] < 0)
			{
				idx++;
				idx++;
				continue;
			}
			short transform;
			if(sub.length > 5)
			{
				transform = sub[5];
			}
			else
			{
				transform = 0;
			}
			short dx = frameData[idx++];
			short dy = frameData[idx++];
			// A missing image is only logged with the frame coordinates. The drawRegion call below
			// runs anyway.
			if(uiImages[sub[0]] == null)
			{
				System.out.println(new StringBuffer().append("UI image=null! subImgID=").append(subId).toString());
				System.out.println(new StringBuffer().append("\tid=").append(id).append("  state=").append(frameState)
						.append("  frameID=").append(frame).toString());
			}
			Game.drawRegion(graphics, uiImages[sub[0]], sub[1], sub[2], sub[3], sub[4], x + dx - (sub[3] >> 1),
					y + dy - (sub[4] >> 1), 20, transform);
		}
	}

	/**
	 * Wraps a point in a zero-size rectangle so that drawFrameInRect's centre calculation returns
	 * the point itself.
	 */
	private static void drawFrameAt(Graphics graphics, int key, int x, int y)
	{
		scratchRect[1] = x;
		scratchRect[2] = y;
		scratchRect[3] = 0;
		scratchRect[4] = 0;
		drawFrameInRect(graphics, key, scratchRect);
	}

	/**
	 * Centres the frame on the rectangle, using the [1..4] layout of x, y, width and height.
	 */
	public static void drawFrameInRect(Graphics graphics, int key, int[] rect)
	{
		drawFrameSprites(graphics, key, rect[1] + (rect[3] >> 1), rect[2] + (rect[4] >> 1));
	}

	public static void drawFrameInDefaultRect(Graphics graphics, int key)
	{
		drawFrameInRect(graphics, key, defaultRect);
	}

	/**
	 * Maps a Graphics anchor combination to the matching point of a rectangle: HCENTER|VCENTER
	 * (3), LEFT|VCENTER (6), RIGHT|VCENTER (10), the TOP variants (17, 20, 24) and the BOTTOM
	 * variants (33, 36, 40). Any other anchor yields (0, 0).
	 */
	private static int[] getAnchorPoint(int[] rect, int anchor)
	{
		int[] point = new int[2];
		switch(anchor)
		{
		case 3:
			point[0] = rect[1] + (rect[3] >> 1);
			point[1] = rect[2] + (rect[4] >> 1);
			break;
		case 6:
			point[0] = rect[1];
			point[1] = rect[2] + (rect[4] >> 1);
			break;
		case 10:
			point[0] = rect[1] + rect[3];
			point[1] = rect[2] + (rect[4] >> 1);
			break;
		case 17:
			point[0] = rect[1] + (rect[3] >> 1);
			point[1] = rect[2];
			break;
		case 20:
			point[0] = rect[1];
			point[1] = rect[2];
			break;
		case 24:
			point[0] = rect[1] + rect[3];
			point[1] = rect[2];
			break;
		case 33:
			point[0] = rect[1] + (rect[3] >> 1);
			point[1] = rect[2] + rect[4];
			break;
		case 36:
			point[0] = rect[1];
			point[1] = rect[2] + rect[4];
			break;
		case 40:
			point[0] = rect[1] + rect[3];
			point[1] = rect[2] + rect[4];
			break;
		case 65:
			// BASELINE|HCENTER (65) uses the vertical centre plus Fonts.baselineOffset, so that
			// baseline-anchored text lands visually centred.
			point[0] = rect[1] + (rect[3] >> 1);
			point[1] = rect[2] + (rect[4] >> 1) + Fonts.baselineOffset;
			break;
		default:
			break;
		}
		return point;
	}

	/**
	 * Null text draws nothing. The same anchor value picks the point and is then passed to
	 * drawString, so both use one convention.
	 */
	private static void drawAnchoredText(Graphics graphics, String text, int[] rect, int anchor)
	{
		if(text != null)
		{
			int[] point = getAnchorPoint(rect, anchor);
			graphics.drawString(text, point[0], point[1], anchor);
		}
	}

	// Draws text wrapped at the width, '&' forces a line break; returns the drawn height.
	private static int drawWrappedText(Graphics graphics, String text, int dy, int x, int y, int w, int h, int align, int limit)
	{
		String line = null;
		int lineWidth = 0;
		int drawX = x;
		int drawY = y;
		int lineTotal = 0;
		int start = 0;
		// A non-negative limit truncates the text. The intro passes a growing timer here to reveal
		// the text one character at a time.
		if(limit >= 0 && limit < text.length())
		{
			text = text.substring(0, limit);
		}
		int length = text.length();
		for(int i = 0; i < length; i++)
		{
			// The width is accumulated before the '&' test, but the '&' branch resets it, so the
			// marker never counts toward a line.
			lineWidth += graphics.getFont().charWidth(text.charAt(i));
			if(text.charAt(i) == '&')
			{
				line = text.substring(start, i - 1 + 1);
				start = i + 1;
				lineWidth = 0;
			}
			else if(lineWidth > w)
			{
				i--;
				line = text.substring(start, i + 1);
				lineWidth = 0;
				start = i + 1;
			}
			else if(i == text.length() - 1)
			{
				line = text.substring(start, i + 1);
				lineWidth = 0;
			}
			if(line != null)
			{
				graphics.setClip(x, y, w, h);
				// Alignment 17 moves the x position to the box centre and falls through to the
				// shared drawString. 20 draws at the left edge. Any other value draws nothing but
				// still advances the line position.
				switch(align)
				{
				case 17:
					drawX = x + w / 2;
				case 20:
					graphics.drawString(line, drawX, drawY + dy, align);
					break;
				default:
					break;
				}
				// Lines advance by the font height plus one pixel. For example, with a 16-pixel
				// font, three lines return 51.
				lineTotal = drawY += graphics.getFont().getHeight() + 1;
				line = null;
				// The clip is reset to the full 176x208 area after every line, so callers cannot
				// rely on a clip they set before.
				graphics.setClip(0, 0, 176, 208);
			}
		}
		return lineTotal - y;
	}

	/**
	 * dy shifts every line vertically. Callers pass a decreasing value to scroll text upward
	 * inside the rectangle.
	 */
	public static int drawTextInRect(Graphics graphics, String text, int dy, int[] rect, int align)
	{
		int rx = rect[1];
		int ry = rect[2];
		int rw = rect[3];
		int rh = rect[4];
		return drawWrappedText(graphics, text, dy, rx, ry, rw, rh, align, -1);
	}

	private static int drawTextFromRect(Graphics graphics, String text, int[] rect, int limit)
	{
		return drawWrappedText(graphics, text, 0, rect[1], rect[2], rect[3], rect[4], 20, limit);
	}

	public static void bindPlayer()
	{
		player = Game.hero;
	}

	/**
	 * Dispatches one frame of input to the screen on top of the stack. Within a screen, open
	 * dialogs are checked first and return early, so only the topmost dialog sees the keys. State
	 * 0 only watches the phase, because render advances the intro.
	 */
	public static void updateCurrentState()
	{
		int currentState = state;
		switch(currentState)
		{
		case 0:
			if(phase == 15)
			{
				introDone = true;
			}
			return;
		case 1:
			Game.updateTitle();
			// The title dialogs are checked in a fixed order, and each one takes all input while
			// it is open.
			if(deleteConfirmOpen)
			{
				// The delete prompt only responds when a save exists, which matches the only path
				// that opens it.
				if(saveStatus == 1)
				{
					// Accepting wipes the save, then pops the title state before starting the game
					// at level 0 with a 70 ms frame delay.
					if(BitFlags.isPressed(327680))
					{
						BitFlags.clear();
						Game.clearSave();
						Game.currentLevel = 0;
						popState();
						Game.startNewGame(0);
						Game.frameDelay = 70L;
						deleteConfirmOpen = false;
						return;
					}
					if(BitFlags.isPressed(131072))
					{
						BitFlags.clear();
						deleteConfirmOpen = false;
						return;
					}
				}
			}
			else if(noArchiveOpen)
			{
				if(BitFlags.isPressed(131072))
				{
					BitFlags.clear();
					noArchiveOpen = false;
					return;
				}
			}
			else if(helpOpen)
			{
				if(BitFlags.isPressed(131072))
				{
					BitFlags.clear();
					helpOpen = false;
					return;
				}
			}
			else if(aboutOpen)
			{
				if(BitFlags.isPressed(131072))
				{
					BitFlags.clear();
					aboutOpen = false;
					return;
				}
			}
			else if(quitConfirmOpen)
			{
				if(BitFlags.isPressed(327680))
				{
					BitFlags.clear();
					quitConfirmOpen = false;
					popState();
					Game.exitGame();
					return;
				}
				if(BitFlags.isPressed(131072))
				{
					BitFlags.clear();
					quitConfirmOpen = false;
					return;
				}
			}
			else if(platformExitOpen)
			{
				if(BitFlags.isPressed(327680))
				{
					BitFlags.clear();
					platformExitOpen = false;
					// Reads a URL from an application property, falls back to a built-in default,
					// and hands a non-empty result to platformRequest. An exception is only
					// printed, and the game exits in every case.
					MIDlet launcher = CMIDlet.instance;
					try
					{
						String url;
						if((url = CMIDlet.instance.getAppProperty("GameCenterUrl")) == null)
						{
							url = "http://g.3g.qq.com/g/s";
						}
						String target;
						if(!(target = url.trim().equals("") ? "" : url).equals(""))
						{
							launcher.platformRequest(target);
						}
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					popState();
					Game.exitGame();
					return;
				}
				if(BitFlags.isPressed(131072))
				{
					BitFlags.clear();
					platformExitOpen = false;
					// Declining still exits when the quit entry (index 4) was the selection.
					if(menuIndex == 4)
					{
						popState();
						Game.exitGame();
						return;
					}
				}
			}
			else
			{
				// Masks 260 and 1032 move the single visible title entry back and forward,
				// wrapping over the five entries.
				if(BitFlags.isPressed(260))
				{
					BitFlags.clear();
					if(--menuIndex < 0)
					{
						menuIndex = mainMenuItems.length - 1;
					}
				}
				if(BitFlags.isPressed(1032))
				{
					BitFlags.clear();
					if(++menuIndex >= mainMenuItems.length)
					{
						menuIndex = 0;
					}
				}
				if(BitFlags.isPressed(328192))
				{
					BitFlags.clear();
					switch(menuIndex)
					{
					case -2:
						platformExitOpen = true;
						return;
					// When a save exists, new game first asks to delete it. Otherwise it starts at
					// once.
					case 0:
						Game.gameStarted = true;
						Game.initGameData();
						if(saveStatus == 1)
						{
							deleteConfirmOpen = true;
							return;
						}
						Game.currentLevel = 0;
						popState();
						Game.startNewGame(0);
						Game.frameDelay = 70L;
						return;
					// Continue loads the record named "RMS_GAME" and resumes at the level it
					// restores. Without a save, it only opens the no-save notice.
					case 1:
						Game.gameStarted = true;
						if(saveStatus == 1)
						{
							Game.initGameData();
							popState();
							Game.loadRecord("RMS_GAME");
							Game.resumeGame(Game.currentLevel);
							Game.frameDelay = 70L;
							return;
						}
						noArchiveOpen = true;
						return;
					case 2:
						// 104 is half the 208-pixel height, so the help text starts scrolling from
						// mid-screen.
						helpScroll = 104;
						helpOpen = true;
						return;
					case 3:
						aboutScroll = 104;
						aboutOpen = true;
						return;
					case 4:
						quitConfirmOpen = true;
						break;
					default:
						break;
					}
				}
			}
			return;
		case 88:
			updateCraftScreen();
			return;
		case 101:
			// On the attribute menu, -2 returns to game state 5. -1 replaces the menu with the
			// chosen screen and records the choice in subMenuIndex, so that pushing 101 again
			// restores the cursor there.
			switch(handleListInput(attributeMenuState))
			{
			case -2:
				BitFlags.clear();
				popState();
				subMenuIndex = 0;
				Game.setGameState((byte) 5);
				break;
			case -1:
				BitFlags.clear();
				popState();
				switch(attributeMenuState[0])
				{
				case 0:
					subMenuIndex = 0;
					pushState(102);
					return;
				case 1:
					subMenuIndex = 1;
					pushState(104);
					return;
				case 2:
					subMenuIndex = 2;
					pushState(103);
					return;
				case 3:
					subMenuIndex = 3;
					pushState(105);
					return;
				case 4:
					subMenuIndex = 4;
					pushState(106);
					break;
				default:
					break;
				}
				return;
			default:
				break;
			}
			return;
		case 102:
			switch(handleListInput(menuCursor))
			{
			case -2:
				popState();
				subMenuIndex = 0;
				pushState(101);
				break;
			default:
				break;
			}
			// Mask 16 cycles menuCursor with wrap, the same tab cycle used by the equipment and
			// skill screens.
			if(menuCursor[1] > 0 && BitFlags.isPressed(16))
			{
				BitFlags.clear();
				menuCursor[0] = ++menuCursor[0] > menuCursor[1] - 1 ? (byte) 0 : menuCursor[0];
			}
			return;
		case 103:
			handleItemMenuInput();
			return;
		case 104:
		{
			// An open message takes only the 327680 mask. No other input reaches the equipment
			// screen until it closes.
			if(messageOpen)
			{
				if(BitFlags.isPressed(327680))
				{
					messageOpen = false;
				}
				return;
			}
			if(detailMode)
			{
				if(equipResultOpen)
				{
					if(BitFlags.isPressed(327680))
					{
						BitFlags.clear();
						equipResultOpen = false;
						detailMode = false;
					}
					return;
				}
				if(BitFlags.isPressed(131072))
				{
					BitFlags.clear();
					detailMode = false;
				}
				// The details pane follows the grid cursor every frame. Cells past the end of the
				// list show an empty pane.
				int listResult = handleListScroll(listCursor);
				Card card;
				if(listCursor[0] < itemLists[tabIndex][itemIndex].size())
				{
					String name = (String) itemLists[tabIndex][itemIndex].elementAt(listCursor[0]);
					card = (Card) Hero.equippedItems.get(name);
				}
				else
				{
					card = null;
				}
				selectedItem = card;
				if(listResult == -1)
				{
					if(listCursor[0] < itemLists[tabIndex][itemIndex].size())
					{
						// Counts how many party members have this card id equipped. If that is
						// fewer than the copies owned, the press tries to equip a copy. Otherwise
						// it unequips.
						int equippedCount = 0;
						int id = card.getKey();
						short members = Game.partySize;
						for(int i = 0; i < members; i++)
						{
							Hero hero;
							if((hero = Game.hero).equipSlots[0] == id || hero.equipSlots[1] == id || hero.equipSlots[2] == id
									|| hero.equipSlots[3] == id || hero.equipSlots[4] == id)
							{
								equippedCount++;
							}
						}
						if(equippedCount < card.getCount())
						{
							if(Game.hero.equipItem(card))
							{
								equipResultOpen = true;
								showDialog(new StringBuffer().append("\u88c5\u5907").append(card.getNameText()).append("\uff01")
										.toString(), "\u786e\u5b9a", null);
								// equipResultOpen draws and dismisses this dialog, so messageOpen
								// is cleared to keep the top-level message check from taking the
								// next press. The level and unequip messages below keep
								// messageOpen instead.
								messageOpen = false;
								return;
							}
							short reqLevel = card.getAttribute(2);
							showDialog(new StringBuffer().append("\u7b49\u7ea7\u4e0d\u8db3\uff0c").append(reqLevel)
									.append("\u7ea7\u624d\u53ef\u88c5\u5907\uff01").toString(), "\u786e\u5b9a", null);
							return;
						}
						Game.hero.unequipItem(card);
						showDialog(new StringBuffer().append("\u5378\u4e0b").append(card.getNameText()).append("\uff01").toString(),
								"\u786e\u5b9a", null);
						return;
					}
					showDialog("\u6ca1\u6709\u53ef\u7528\u7684\u88c5\u5907\uff01", "\u786e\u5b9a", null);
				}
				return;
			}
			if(menuCursor[1] > 0)
			{
				if(BitFlags.isPressed(16))
				{
					BitFlags.clear();
					menuCursor[0] = ++menuCursor[0] > menuCursor[1] - 1 ? (byte) 0 : menuCursor[0];
				}
				// Switching tabs copies the slot cursor into the new tab's pager and resets that
				// tab's item lists to their first entry.
				tabIndex = menuCursor[0];
				byte keepCursor = tabState[0];
				(tabState = tabStates[tabIndex])[0] = keepCursor;
				int rowCount = itemStates[tabIndex].length;
				for(int i = 0; i < rowCount; i++)
				{
					itemStates[tabIndex][i][0] = 0;
				}
			}
			byte[] pager = tabState;
			// The slot cursor follows a fixed map instead of wrapping. Left goes 4→0, 3→2 and 2→1.
			// Right goes 0→4, 1→2 and 2→3. Up goes 3→4 and 1→0. Down goes 4→3 and 0→1. The ifs run
			// in sequence, and each map is ordered so a slot moved by the first if cannot match
			// the second.
			if(pager[1] > 0)
			{
				if(BitFlags.isPressed(4))
				{
					if(pager[0] == pager[1] - 1)
					{
						pager[0] = 0;
						scrollDelay = 5;
						textScrollX = 0;
					}
					if(pager[0] == 3 || pager[0] == 2)
					{
						pager[0]--;
						scrollDelay = 5;
						textScrollX = 0;
					}
				}
				if(BitFlags.isPressed(8))
				{
					if(pager[0] == 0)
					{
						pager[0] = 4;
						scrollDelay = 5;
						textScrollX = 0;
					}
					if(pager[0] == 1 || pager[0] == 2)
					{
						pager[0]++;
						scrollDelay = 5;
						textScrollX = 0;
					}
				}
				if(BitFlags.isPressed(1))
				{
					if(pager[0] == 3)
					{
						pager[0] = 4;
						scrollDelay = 5;
						textScrollX = 0;
					}
					if(pager[0] == 1)
					{
						pager[0] = 0;
						scrollDelay = 5;
						textScrollX = 0;
					}
				}
				if(BitFlags.isPressed(2))
				{
					if(pager[0] == 4)
					{
						pager[0] = 3;
						scrollDelay = 5;
						textScrollX = 0;
					}
					if(pager[0] == 0)
					{
						pager[0] = 1;
						scrollDelay = 5;
						textScrollX = 0;
					}
				}
			}
			if(!BitFlags.isPressed(327680))
			{
				BitFlags.isPressed(131072);
			}
			// Any direction re-targets itemIndex at the slot under the cursor and puts that slot's
			// list back at its first entry.
			if(BitFlags.isPressed(1) || BitFlags.isPressed(2) || BitFlags.isPressed(4) || BitFlags.isPressed(8))
			{
				BitFlags.clear();
				itemIndex = tabState[0];
				(itemState = itemStates[tabIndex][itemIndex])[0] = 0;
			}
			if(BitFlags.isPressed(327680))
			{
				BitFlags.clear();
				if(itemLists[tabIndex][itemIndex].size() <= 0)
				{
					showDialog("\u6ca1\u6709\u53ef\u7528\u7684\u88c5\u5907\uff01", "\u786e\u5b9a", null);
					return;
				}
				// The grid holds at least 24 cells. Longer lists round up to a multiple of 6 above
				// their size, so 30 items give (30 / 6 + 1) * 6 = 36 cells. The grid shows 3 rows
				// of 4.
				buildEquipmentLists();
				int cellsTotal = itemLists[tabIndex][itemIndex].size() > 24 ? (itemLists[tabIndex][itemIndex].size() / 6 + 1) * 6 : 24;
				initGridList(listCursor, cellsTotal, 3, 4);
				int length = (itemIcons = new short[itemLists[tabIndex][itemIndex].size()]).length;
				for(int i = 0; i < length; i++)
				{
					itemIcons[i] = -1;
				}
				int n = 0;
				Enumeration enumeration = itemLists[tabIndex][itemIndex].elements();
				while(enumeration.hasMoreElements())
				{
					String name = (String) enumeration.nextElement();
					Card card = (Card) Hero.equippedItems.get(name);
					itemIcons[n] = card.getIconId();
					n++;
				}
				detailMode = true;
				// listCursor starts at 0 after initGridList, so the first card of the slot list is
				// selected when detail mode opens.
				String name = (String) itemLists[tabIndex][itemIndex].elementAt(listCursor[0]);
				Card card = (Card) Hero.equippedItems.get(name);
				selectedItem = card;
				return;
			}
			if(BitFlags.isPressed(131072))
			{
				popState();
				subMenuIndex = 1;
				scrollDelay = 5;
				textScrollX = 0;
				pushState(101);
			}
			return;
		}
		case 105:
		{
			// slotAssignMode is the quick-slot assignment step. quickSlotCursor picks one of the four
			// quickSlots entries with wrap, and a press on an unlearned skill (count 0) closes the
			// step instead of assigning.
			if(slotAssignMode)
			{
				if(BitFlags.isPressed(260))
				{
					BitFlags.clear();
					if(--quickSlotCursor < 0)
					{
						quickSlotCursor = 3;
					}
				}
				if(BitFlags.isPressed(1032))
				{
					BitFlags.clear();
					if(++quickSlotCursor > 3)
					{
						quickSlotCursor = 0;
					}
				}
				if(BitFlags.isPressed(327680))
				{
					BitFlags.clear();
					Vector vector = skillLists[menuCursor[0]];
					Card card;
					if((card = Game.hero.skillSlots[Integer.parseInt((String) vector.elementAt(skillPager[0]))]) != null)
					{
						if(card.getCount() == 0)
						{
							slotAssignMode = false;
						}
						else
						{
							assignQuickSlot(skillPager[0], quickSlotCursor);
						}
					}
				}
				if(BitFlags.isPressed(131072))
				{
					BitFlags.clear();
					slotAssignMode = false;
				}
				return;
			}
			if(menuCursor[1] > 0 && BitFlags.isPressed(16))
			{
				BitFlags.clear();
				menuCursor[0] = ++menuCursor[0] > menuCursor[1] - 1 ? (byte) 0 : menuCursor[0];
			}
			byte[] bagPager = skillPager;
			int result = 0;
			if(bagPager[1] > 0)
			{
				// Here mask 4 increments and mask 8 decrements the skill cursor, both with wrap.
				if(BitFlags.isPressed(4))
				{
					bagPager[0] = ++bagPager[0] > bagPager[1] - 1 ? (byte) 0 : bagPager[0];
				}
				if(BitFlags.isPressed(8))
				{
					bagPager[0] = --bagPager[0] < 0 ? (byte) (bagPager[1] - 1) : bagPager[0];
				}
			}
			if(BitFlags.isPressed(327680))
			{
				result = -1;
			}
			else if(BitFlags.isPressed(131072))
			{
				result = -2;
			}
			// The description pause is reset here, after the cursor moved, because this screen
			// does not use handleListInput.
			if(BitFlags.isPressed(4) || BitFlags.isPressed(8))
			{
				scrollDelay = 10;
				textScrollX = 0;
			}
			switch(result)
			{
			case -2:
				popState();
				subMenuIndex = 3;
				pushState(101);
				break;
			case -1:
				slotAssignMode = bagPager[1] > 0;
				return;
			default:
				break;
			}
			return;
		}
		case 106:
		{
			// The quest list reuses the paged helpers. A -1 result has no effect, and only -2
			// leaves, resetting the marquee for the next visit.
			int result = handlePagedInput(questPager);
			if(!BitFlags.isPressed(1))
			{
				BitFlags.isPressed(2);
			}
			switch(result)
			{
			case -2:
				popState();
				subMenuIndex = 4;
				textScrollTick = 0;
				scrollDelay = 10;
				textScrollX = 0;
				pushState(101);
				break;
			default:
				break;
			}
			return;
		}
		case 107:
			updateShopScreen();
			break;
		case 108:
			if(systemHelpOpen)
			{
				if(BitFlags.isPressed(131072))
				{
					systemHelpOpen = false;
				}
				return;
			}
			if(returnToMenuConfirm)
			{
				// Returning to the title sets game state 3 and empties every quick slot.
				if(BitFlags.isPressed(327680))
				{
					popState();
					Game.setGameState((byte) 3);
					returnToMenuConfirm = false;
					for(int i = 0; i < quickSlots.length; i++)
					{
						quickSlots[i] = -1;
					}
					return;
				}
				if(BitFlags.isPressed(131072))
				{
					returnToMenuConfirm = false;
				}
				return;
			}
			switch(handleListInput(systemMenuState))
			{
			case -1:
				switch(systemMenuState[0])
				{
				case 0:
					popState();
					Game.setGameState((byte) 5);
					return;
				case 1:
					helpScroll = 104;
					systemHelpOpen = true;
					return;
				case 2:
					returnToMenuConfirm = true;
					return;
				default:
					return;
				}
			default:
				break;
			}
			return;
		case 110:
		{
			// The pager is updated before the detail check, so arrow presses still move the
			// selection while the detail panel is open. The clear below then drops the remaining
			// input.
			int result = handlePagedInput(recipePager);
			if(BitFlags.isPressed(1) || BitFlags.isPressed(2))
			{
				scrollDelay = 10;
				textScrollX = 0;
			}
			if(recipeDetailOpen)
			{
				if(BitFlags.isPressed(327680))
				{
					BitFlags.clear();
					recipeDetailOpen = false;
				}
				BitFlags.clear();
				return;
			}
			switch(result)
			{
			case -2:
				BitFlags.clear();
				popState();
				pushState(101);
				break;
			case -1:
				recipeDetailOpen = true;
				// 1000 is a sentinel. drawRecipeDetail replaces it with the panel width on the
				// first long line it draws, and the 80-frame delay holds the line still before it
				// scrolls.
				recipeScrollDelay = 80;
				recipeScrollX = 1000;
				return;
			default:
				break;
			}
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Paints every state from the bottom of the stack to the top, so the topmost screen and its
	 * dialogs end up in front. The intro, marquee and scroll animations advance here, once per
	 * painted frame, rather than in updateCurrentState.
	 */
	public static void render(Graphics graphics)
	{
		for(int i = 0; i <= stackTop; i++)
		{
			int current = stateStack[i];
			switch(current)
			{
			case 0:
			{
				// The background colour carries fadeAlpha in its top byte. pushState sets
				// fadeAlpha to 255 for the intro.
				GameUtil.fillQuad(graphics, 0, 0, 176, 208, (fadeAlpha << 24) + fadeColor);
				if(fadeAlpha > 255)
				{
					fadeAlpha = 255;
				}
				switch(phase)
				{
				case 0:
					currentRects = getFrameRects(introSceneOne);
					drawFrameInDefaultRect(graphics, introSceneOne);
					if(isFadeDone())
					{
						phase = 1;
					}
					break;
				case 1:
					currentRects = getFrameRects(introSceneOne);
					drawFrameInDefaultRect(graphics, introSceneOne);
					graphics.setColor(16777215);
					drawTextFromRect(graphics, "\u8fd9\u662f\u4e00\u90e8\u65e0\u804a\u7684\u7535\u5f71...", currentRects[1], timer);
					// The timer doubles as the character limit for drawTextFromRect. The fade-out
					// starts once the timer is more than 10 past the text length, so the full text
					// stays up for about 10 frames.
					if(++timer - "\u8fd9\u662f\u4e00\u90e8\u65e0\u804a\u7684\u7535\u5f71...".length() > 10)
					{
						phase = 2;
						setFadeMode((byte) 0);
						timer = 0;
					}
					break;
				case 2:
					currentRects = getFrameRects(introSceneOne);
					drawFrameInDefaultRect(graphics, introSceneOne);
					graphics.setColor(16777215);
					drawTextFromRect(graphics, "\u8fd9\u662f\u4e00\u90e8\u65e0\u804a\u7684\u7535\u5f71...", currentRects[1], -1);
					if(isFadeDone())
					{
						phase = 3;
						setFadeMode((byte) 1);
					}
					break;
				case 3:
					currentRects = getFrameRects(introSceneTwo);
					drawFrameInDefaultRect(graphics, introSceneTwo);
					if(isFadeDone())
					{
						phase = 4;
					}
					break;
				case 4:
					currentRects = getFrameRects(introSceneTwo);
					drawFrameInDefaultRect(graphics, introSceneTwo);
					graphics.setColor(16777215);
					drawTextFromRect(graphics, "\u8fd9\u662f\u4e00\u90e8\u65e0\u804a\u7684\u7535\u5f71...", currentRects[1], timer);
					if(++timer - "\u8fd9\u662f\u4e00\u90e8\u65e0\u804a\u7684\u7535\u5f71...".length() > 10)
					{
						phase = 5;
						setFadeMode((byte) 0);
						timer = 0;
					}
					break;
				case 5:
					currentRects = getFrameRects(introSceneTwo);
					drawFrameInDefaultRect(graphics, introSceneTwo);
					graphics.setColor(16777215);
					drawTextFromRect(graphics, "\u8fd9\u662f\u4e00\u90e8\u65e0\u804a\u7684\u7535\u5f71...", currentRects[1], -1);
					if(isFadeDone())
					{
						phase = 6;
						setFadeMode((byte) 1);
						// Phase 6 brightens this colour, so the title scene fades up from this
						// shade.
						fadeColor = 15066597;
					}
					break;
				case 6:
					tempRect = (currentRects = getFrameRects(titleScene))[2];
					drawFrameSprites(graphics, rightFrameAlt, tempRect[1] + tempRect[3] / 2 + rightOffset, tempRect[2] + tempRect[4] / 2);
					tempRect = currentRects[1];
					drawFrameAt(graphics, leftFrameAlt, tempRect[1] + tempRect[3] / 2 - leftOffset, tempRect[2] + tempRect[4] / 2);
					// Both halves slide apart by one pixel per frame until they are 40 pixels from
					// their marker positions.
					rightOffset++;
					leftOffset++;
					if(rightOffset > 40)
					{
						rightOffset = 40;
					}
					if(leftOffset > 40)
					{
						leftOffset = 40;
					}
					// 65793 adds one to each of the three 8-bit colour channels, so the background
					// steps toward white. The clamp stops it exactly at white, which ends the
					// phase.
					if((fadeColor += 65793) >= 16777215)
					{
						fadeColor = 16777215;
					}
					if(fadeColor == 16777215)
					{
						phase = 7;
					}
					break;
				case 7:
					tempRect = (currentRects = getFrameRects(titleScene))[2];
					drawFrameSprites(graphics, rightFrame, tempRect[1] + tempRect[3] / 2 + rightOffset, tempRect[2] + tempRect[4] / 2);
					tempRect = currentRects[1];
					drawFrameAt(graphics, leftFrame, tempRect[1] + tempRect[3] / 2 - leftOffset, tempRect[2] + tempRect[4] / 2);
					rightOffset++;
					leftOffset++;
					if(rightOffset > 40)
					{
						rightOffset = 40;
					}
					if(leftOffset > 40)
					{
						leftOffset = 40;
					}
					timer++;
					// After the slide reaches 40 pixels on both sides, the scene holds for about
					// 20 more frames before fading out.
					if(rightOffset == 40 && leftOffset == 40 && timer > 20)
					{
						phase = 8;
						setFadeMode((byte) 0);
						timer = 0;
					}
					break;
				case 8:
					tempRect = (currentRects = getFrameRects(titleScene))[2];
					drawFrameSprites(graphics, rightFrame, tempRect[1] + tempRect[3] / 2 + rightOffset, tempRect[2] + tempRect[4] / 2);
					tempRect = currentRects[1];
					drawFrameAt(graphics, leftFrame, tempRect[1] + tempRect[3] / 2 - leftOffset, tempRect[2] + tempRect[4] / 2);
					if(isFadeDone())
					{
						phase = 9;
						// The bars start at the vertical centre, 104, and open 4 pixels per frame
						// in phase 9 to reveal the logo.
						slideBottom = 104;
						slideTop = 104;
						setFadeMode((byte) 1);
					}
					break;
				case 9:
					tempRect = (currentRects = getFrameRects(logoScene))[1];
					drawFrameInRect(graphics, logoFrameAlt, tempRect);
					fillColorRect(graphics, 0, 0, 176, slideTop, 0);
					fillColorRect(graphics, 0, slideBottom, 176, 208 - slideBottom, 0);
					slideTop -= 4;
					slideBottom += 4;
					// The phase ends only when the fade has finished and the bars have cleared
					// markers 3 and 2 of the logo frame.
					if(isFadeDone() && slideTop <= currentRects[3][2] + currentRects[3][4] && slideBottom >= currentRects[2][2])
					{
						phase = 10;
					}
					break;
				case 10:
					tempRect = (currentRects = getFrameRects(logoScene))[1];
					drawFrameInRect(graphics, logoFrame, tempRect);
					fillColorRect(graphics, 0, 0, 176, slideTop, 0);
					fillColorRect(graphics, 0, slideBottom, 176, 208 - slideBottom, 0);
					if(++timer > 20)
					{
						timer = 0;
						setFadeMode((byte) 0);
						phase = 11;
					}
					break;
				case 11:
					if(isFadeDone())
					{
						phase = 12;
						setFadeMode((byte) 1);
					}
					break;
				case 12:
					tempRect = (currentRects = getFrameRects(finalScene))[0];
					drawFrameInRect(graphics, finalFrame, tempRect);
					if(isFadeDone())
					{
						phase = 13;
					}
					break;
				case 13:
					tempRect = (currentRects = getFrameRects(finalScene))[0];
					// timer / 5 steps through three consecutive frames, 0 to 2, over 15 frames.
					drawFrameInRect(graphics, finalFrame + timer / 5, tempRect);
					if(++timer >= 15)
					{
						phase = 14;
						setFadeMode((byte) 0);
					}
					break;
				case 14:
					if(isFadeDone())
					{
						phase = 15;
					}
					break;
				default:
					break;
				}
				// A black layer whose alpha is fadeLevel covers the whole scene. fadeStep 17
				// divides 255 exactly, so a fade takes 15 frames and lands on the exact values
				// that isFadeDone tests.
				GameUtil.fillQuad(graphics, 0, 0, 176, 208, fadeLevel << 24);
				if(fadeMode == 0)
				{
					if((fadeLevel += fadeStep) > 255)
					{
						fadeLevel = 255;
					}
					break;
				}
				if(fadeMode == 1 && (fadeLevel -= fadeStep) < 0)
				{
					fadeLevel = 0;
				}
				break;
			}
			case 1:
			{
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 176, 208);
				// 524288 is packFrameKey(8, 0). Its marker 0 is where the selected title entry is
				// written.
				drawFrameInDefaultRect(graphics, 524288);
				Game.drawMenuOverlay(graphics);
				rectTable = getFrameRects(524288);
				graphics.setColor(16777215);
				graphics.drawString("\u786e\u8ba4", 1, 204, 36);
				graphics.setColor(16777215);
				currentRect = rectTable[0];
				GameUtil.drawOutlinedText(graphics, mainMenuItems[menuIndex], currentRect[1] + currentRect[3] / 2,
						currentRect[2] + (currentRect[4] - Fonts.lineHeight) / 2 + 1, 17, 16777215, 0);
				if(deleteConfirmOpen)
				{
					fillRectInArray(graphics, Fonts.menuOffsets, 0);
					graphics.setColor(16777215);
					graphics.drawString("\u65b0\u6e38\u620f\u662f\u5426\u5220\u9664\u5b58\u6863\uff1f", 88, 104, 65);
					graphics.drawString("\u662f", 0, 208, 36);
					graphics.drawString("\u5426", 176, 208, 40);
				}
				if(noArchiveOpen)
				{
					fillRectInArray(graphics, Fonts.menuOffsets, 0);
					graphics.setColor(16777215);
					graphics.drawString("\u6ca1\u6709\u5b58\u6863", 88, 104, 65);
					graphics.drawString("\u8fd4\u56de", 176, 208, 40);
				}
				if(helpOpen)
				{
					drawHelpPanel(graphics);
				}
				if(aboutOpen)
				{
					Game.drawPanel(graphics, 0);
					graphics.setColor(16777215);
					int textHeight = GameUtil.drawWrappedText(graphics,
							"\u6e38\u620f\u540d\u79f0:\u6697\u9ed1\u964d\u4e34&\u6e38\u620f\u7c7b\u578b:\u52a8\u4f5c\u7c7b&\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4&\u6e38\u620f\u7248\u672c:1.0&\u514d\u8d23\u58f0\u660e:\u672c\u6e38\u620f\u7684\u7248\u6743\u5f52\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4\u6240\u6709,\u6e38\u620f\u4e2d\u7684\u6587\u5b57.\u56fe\u7247\u7b49\u5185\u5bb9\u5747\u4e3a\u6e38\u620f\u7248\u6743\u6240\u6709\u8005\u7684\u4e2a\u4eba\u6001\u5ea6\u6216\u7acb\u573a.&\u5ba2\u670d\u7535\u8bdd:&000-0000000&\u5ba2\u670d\u90ae\u7bb1:&support@studio.example",
							aboutScroll, new int[] { 0, 5, 5, 166, 183 }, 17);
					// The text rises 2 pixels per frame. Once it has moved 10 pixels past its own
					// height, it restarts from the bottom at 208.
					if((aboutScroll -= 2) < -textHeight - 10)
					{
						aboutScroll = 208;
					}
					graphics.setColor(16777215);
					graphics.drawString("\u8fd4\u56de", 176, 206, 40);
				}
				if(quitConfirmOpen)
				{
					fillRectInArray(graphics, Fonts.menuOffsets, 0);
					graphics.setColor(16777215);
					graphics.drawString("\u9000\u51fa\u6e38\u620f\uff1f", 88, 104, 65);
					graphics.drawString("\u662f", 1, 204, 36);
					graphics.drawString("\u5426", 175, 204, 40);
				}
				if(platformExitOpen)
				{
					Game.drawPanel(graphics, 0);
					if(menuIndex != 4)
					{
						Game.drawPanel(graphics, 0);
						graphics.setColor(16777215);
						GameUtil.drawWrappedText(graphics,
								"\u662f\u5426\u9000\u51fa\u6e38\u620f&\u5e76\u524d\u5f80QQ\u6e38\u620f\u4e2d\u5fc3", 84,
								new int[] { 0, 5, 5, 166, 183 }, 17);
						graphics.setColor(16777215);
						graphics.drawString("\u786e\u5b9a", 0, 206, 36);
						graphics.drawString("\u8fd4\u56de", 176, 206, 40);
					}
				}
				break;
			}
			case 88:
				drawCraftScreen(graphics);
				break;
			case 101:
			{
				rectTable = getFrameRects(65792);
				drawFrameInDefaultRect(graphics, 65792);
				// Only the selected entry decrements arrowPhase, so the arrows bob by one pixel
				// every other frame. arrowPhase % 2 alternates 1, 0, 1, 0 as the phase counts down
				// from 3.
				for(int i2 = 0; i2 < 5; i2++)
				{
					currentRect = rectTable[i2];
					int textColor;
					if(i2 == attributeMenuState[0])
					{
						drawFrameInRect(graphics, 65793, currentRect);
						drawFrameSprites(graphics, 518, currentRect[1] - 7 - arrowPhase % 2, currentRect[2] + currentRect[4] / 2);
						drawFrameSprites(graphics, 519, currentRect[1] + currentRect[3] + 6 + arrowPhase % 2, currentRect[2] + currentRect[4] / 2);
						textColor = 15001352;
						if(--arrowPhase < 0)
						{
							arrowPhase = 3;
						}
					}
					else
					{
						drawFrameInRect(graphics, 65794, currentRect);
						textColor = 11071986;
					}
					GameUtil.drawOutlinedText(graphics, attributeLabels[i2], currentRect[1] + currentRect[3] / 2,
							currentRect[2] + (currentRect[4] - Fonts.lineHeight) / 2 + 2, 17, textColor, 0);
				}
				currentRect = rectTable[6];
				GameUtil.drawOutlinedText(graphics, " \u83dc \u5355 ", currentRect[1] + currentRect[3] / 2,
						currentRect[2] + (currentRect[4] - Fonts.lineHeight) / 2 + 2, 17, 2658262, 997751);
				break;
			}
			case 102:
			{
				rectTable = getFrameRects(66048);
				drawFrameInDefaultRect(graphics, 66048);
				short[] attributeTable = Game.attributeTable;
				short[] heroAttributes = Game.hero.attributes;
				currentRect = rectTable[0];
				GameActor hero = Game.hero;
				currentRect = rectTable[2];
				// Each value goes into its own marker of frame 66048, which is packFrameKey(1, 2).
				// Marker order in the resource decides the layout.
				GameUtil.drawSymbols(graphics, new StringBuffer().append("").append(hero.stats[16]).toString(), currentRect, false);
				currentRect = rectTable[3];
				GameUtil.drawSymbols(graphics, new StringBuffer().append("").append(hero.getLongStat()).toString(), currentRect, false);
				currentRect = rectTable[4];
				GameUtil.drawSymbols(graphics, new StringBuffer().append("").append(hero.stats[32]).append('/').append(hero.stats[11])
						.toString(), currentRect, false);
				currentRect = rectTable[5];
				GameUtil.drawSymbols(graphics, new StringBuffer().append("").append(hero.stats[1]).append('/').append(hero.stats[2])
						.toString(), currentRect, false);
				currentRect = rectTable[6];
				GameUtil.drawSymbols(graphics, new StringBuffer().append("").append(hero.stats[3]).append('/').append(hero.stats[4])
						.toString(), currentRect, false);
				currentRect = rectTable[7];
				GameUtil.drawSymbols(graphics, new StringBuffer().append("").append(hero.stats[5]).toString(), currentRect, false);
				currentRect = rectTable[8];
				GameUtil.drawSymbols(graphics, new StringBuffer().append("").append(hero.stats[6]).toString(), currentRect, false);
				currentRect = rectTable[9];
				GameUtil.drawSymbols(graphics, new StringBuffer().append("").append(hero.stats[0]).toString(), currentRect, false);
				currentRect = rectTable[10];
				GameUtil.drawSymbols(graphics, new StringBuffer().append("").append(hero.stats[10]).toString(), currentRect, false);
				currentRect = rectTable[11];
				GameUtil.drawSymbols(graphics, new StringBuffer().append("").append(hero.stats[9]).toString(), currentRect, false);
				break;
			}
			case 103:
				drawItemScreen(graphics);
				break;
			case 104:
				drawEquipmentScreen(graphics);
				break;
			case 105:
				drawSkillScreen(graphics);
				break;
			case 106:
			{
				rectTable = getFrameRects(67072);
				drawFrameInDefaultRect(graphics, 67072);
				currentRect = rectTable[0];
				graphics.setColor(16777215);
				GameUtil.drawOutlinedText(graphics, "\u4efb\u52a1\u5217\u8868", currentRect[1] + currentRect[3] / 2,
						currentRect[2] + (currentRect[4] - Fonts.lineHeight) / 2 + 1, 17, 2658262, 997751);
				int[][] cols = { rectTable[1], rectTable[2], rectTable[3] };
				drawQuestList(graphics, questPager, questNames, cols, questRows);
				// The scrollbar uses the total item count and the absolute index rather than the
				// page, so the thumb moves one step per item.
				drawScrollBar(graphics, getPagedCount(questPager), getPagedOffset(questPager), rectTable[4]);
				currentRect = rectTable[5];
				if(questRows.length > 0)
				{
					graphics.setColor(16777215);
					int rowOffset = getPagedOffset(questPager);
					int textHeight;
					// The quest description scrolls up one pixel per frame once scrollDelay runs
					// out, but only when it is taller than the panel. After it has scrolled out
					// entirely, it restarts from the panel height.
					if((textHeight = drawTextInRect(graphics, questRows[rowOffset][1], textScrollX, currentRect, 20)) > currentRect[4]
							&& scrollDelay-- < 0)
					{
						textScrollX--;
					}
					if(-textScrollX > textHeight)
					{
						textScrollX = currentRect[4];
					}
					break;
				}
				graphics.setColor(16777215);
				drawAnchoredText(graphics, "\u7a7a", currentRect, 65);
				break;
			}
			case 107:
			{
				int[][] shopRects = getFrameRects(67840);
				drawFrameInDefaultRect(graphics, 67840);
				currentRect = shopRects[0];
				GameUtil.drawOutlinedText(graphics, "\u5546  \u5e97", currentRect[1] + currentRect[3] / 2,
						currentRect[2] + (currentRect[4] - Fonts.lineHeight) / 2 + 3, 17, 2658262, 997751);
				currentRect = shopRects[12];
				GameUtil.drawSymbols(graphics, String.valueOf(player.getLongStat()), currentRect, false);
				int[][] cells = { shopRects[2], shopRects[3], shopRects[4], shopRects[5], shopRects[6], shopRects[7], shopRects[8],
						shopRects[9], shopRects[10] };
				drawShopList(graphics, shopCursor, cells, shopIcons, shopPrices);
				int pageIdx = shopCursor[0] / shopCursor[4];
				// The grid is scrolled by rows, so the bar counts rows. With 60 cells in rows of
				// 3, there are 20 rows, and the index is the cursor row.
				drawScrollBar(graphics, shopCursor[1] / shopCursor[4], pageIdx, shopRects[11]);
				currentRect = shopRects[1];
				graphics.setColor(16777215);
				Card shown = null;
				// The cursor can go beyond the stocked items, because the grid has 60 cells. Cells
				// with no item show the empty label.
				if(shopItems.length > 0 && shopCursor[0] < shopIcons.length)
				{
					shown = shopItems[shopCursor[0]];
				}
				if(shown != null)
				{
					graphics.setColor(16777215);
					int textHeight;
					if((textHeight = drawTextInRect(graphics, new StringBuffer().append(shown.getNameText()).append('&')
							.append(shown.getTip()).toString(), textScrollX, currentRect, 20)) > currentRect[4] && scrollDelay-- < 0)
					{
						textScrollX--;
					}
					else
					{
						textScrollX = 0;
					}
					if(-textScrollX > textHeight)
					{
						textScrollX = currentRect[4];
					}
				}
				else
				{
					graphics.setColor(16777215);
					drawAnchoredText(graphics, "\u7a7a", currentRect, 65);
				}
				if(shopBuyMode)
				{
					int[][] buyRects = getFrameRects(131331);
					drawFrameInDefaultRect(graphics, 131331);
					Card bought = selectedShopItem;
					int[] nameRect = buyRects[1];
					fillDarkRect(graphics, nameRect);
					graphics.setColor(16777215);
					drawAnchoredText(graphics, bought.getNameText(), nameRect, 24);
					int[] unitRect = buyRects[2];
					fillDarkRect(graphics, unitRect);
					graphics.setColor(16777215);
					drawAnchoredText(graphics, "\u4e2a", unitRect, 24);
					int[] totalRect = buyRects[3];
					fillDarkRect(graphics, totalRect);
					graphics.setColor(16777215);
					// The total is recomputed every frame from buyCount and the unit price, so it
					// follows the count changes made in updateShopScreen.
					drawAnchoredText(graphics, new StringBuffer().append("\u603b\u4ef7:").append(buyCount * bought.getPrice()).toString(),
							totalRect, 20);
					int[] ownedRect = buyRects[4];
					fillDarkRect(graphics, ownedRect);
					int owned = 0;
					graphics.setColor(16777215);
					Card held;
					if((held = Hero.findItem(String.valueOf(bought.getKey()))) != null)
					{
						owned = held.getCount();
					}
					drawAnchoredText(graphics, new StringBuffer().append("\u73b0\u6709:").append(owned).toString(), ownedRect, 20);
					int[] countRect = buyRects[5];
					drawAnchoredText(graphics, String.valueOf(buyCount), countRect, 20);
					int[] downRect = buyRects[7];
					// The two arrow sprites are drawn independently. The first shows while the
					// count is above 0, and the second while it is below the 99 cap.
					if(buyCount > 0)
					{
						drawFrameInRect(graphics, 516, downRect);
					}
					int[] upRect = buyRects[8];
					if(buyCount < 99)
					{
						drawFrameInRect(graphics, 517, upRect);
					}
					int[] goldRect = buyRects[6];
					fillDarkRect(graphics, goldRect);
					graphics.setColor(16777215);
					drawAnchoredText(graphics, String.valueOf(Game.heroes[0].getLongStat()), goldRect, 17);
				}
				if(moneyShortOpen)
				{
					showDialogAt(graphics, "\u91d1\u5e01\u4e0d\u8db3\uff01", "\u786e\u5b9a", null, 88, 104);
				}
				if(messageOpen)
				{
					drawDialog(graphics);
				}
				break;
			}
			case 108:
			{
				rectTable = getFrameRects(65536);
				drawFrameInDefaultRect(graphics, 65536);
				int length = systemLabels.length;
				for(int i2 = 0; i2 < length; i2++)
				{
					currentRect = rectTable[i2];
					int textColor;
					if(i2 == systemMenuState[0])
					{
						drawFrameInRect(graphics, 65537, currentRect);
						textColor = 13882888;
						drawFrameSprites(graphics, 518, currentRect[1] - 7 - arrowPhase % 2, currentRect[2] + currentRect[4] / 2);
						drawFrameSprites(graphics, 519, currentRect[1] + currentRect[3] + 6 + arrowPhase % 2, currentRect[2] + currentRect[4] / 2);
						// This menu cycles the shared arrowPhase from 2 instead of 3.
						if(--arrowPhase < 0)
						{
							arrowPhase = 2;
						}
					}
					else
					{
						textColor = 10280928;
						drawFrameInRect(graphics, 65538, currentRect);
					}
					GameUtil.drawOutlinedText(graphics, systemLabels[i2], currentRect[1] + currentRect[3] / 2,
							currentRect[2] + (currentRect[4] - Fonts.lineHeight) / 2 + 2, 17, textColor, 0);
				}
				currentRect = rectTable[3];
				GameUtil.drawOutlinedText(graphics, "\u7cfb \u7edf", currentRect[1] + currentRect[3] / 2,
						currentRect[2] + (currentRect[4] - Fonts.lineHeight) / 2 + 2, 17, 2658262, 997751);
				if(systemHelpOpen)
				{
					drawHelpPanel(graphics);
				}
				if(returnToMenuConfirm)
				{
					fillRectInArray(graphics, Fonts.menuOffsets, 0);
					graphics.setColor(16777215);
					graphics.drawString("\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", 88, 104, 65);
					graphics.drawString("\u662f", 0, 208, 36);
					graphics.drawString("\u5426", 176, 208, 40);
				}
				break;
			}
			case 110:
			{
				rectTable = getFrameRects(67584);
				drawFrameInDefaultRect(graphics, 67584);
				currentRect = rectTable[0];
				graphics.setColor(16777215);
				GameUtil.drawOutlinedText(graphics, "\u70bc \u5316 \u5fc3 \u5f97", currentRect[1] + currentRect[3] / 2,
						currentRect[2] + (currentRect[4] - Fonts.lineHeight) / 2, 17, 2658262, 997751);
				int[][] cols = { rectTable[1], rectTable[2], rectTable[3], rectTable[4], rectTable[5] };
				drawRecipeList(graphics, recipePager, recipeNames, cols);
				drawScrollBar(graphics, getPagedCount(recipePager), getPagedOffset(recipePager), rectTable[6]);
				// The detail panel is drawn over the list. Re-fetching the list frame afterward
				// restores rectTable for code that reads it later.
				if(recipeDetailOpen && getPagedOffset(recipePager) >= 0)
				{
					drawRecipeDetail(graphics, getPagedOffset(recipePager));
					rectTable = getFrameRects(67584);
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Pushes a state and runs its set-up. If the state is already on the stack, everything above
	 * it is dropped instead. For example, with a stack of [1, 101, 104], pushState(101) leaves [1,
	 * 101]. The set-up below runs in both cases, so re-entering a screen always resets it.
	 */
	public static void pushState(int newState)
	{
		int found = 0;
		int idx = 0;
		while(idx <= stackTop)
		{
			if(stateStack[idx] != newState)
			{
				idx++;
				continue;
			}
			found = 1;
			stackTop = idx;
			state = stateStack[stackTop];
			break;
		}
		if(found == 0)
		{
			state = newState;
			stackTop++;
			stateStack[stackTop] = state;
		}
		switch(state)
		{
		case 0:
			phase = 0;
			timer = 0;
			// The intro starts fully black and fades in over the black background.
			setFadeMode((byte) 1);
			fadeAlpha = 255;
			fadeColor = 0;
			introDone = false;
			return;
		case 1:
			menuIndex = 0;
			deleteConfirmOpen = false;
			noArchiveOpen = false;
			helpOpen = false;
			aboutOpen = false;
			quitConfirmOpen = false;
			platformExitOpen = false;
			Game.resetForMenu();
			// Returning to the title clears the quest ids, so the quest list of the next game
			// starts empty.
			Hero.recentIds.removeAllElements();
			return;
		case 88:
			initCraftScreen();
			return;
		case 101:
			attributeMenuState[0] = subMenuIndex;
			return;
		case 102:
			return;
		case 103:
			resetTabs();
			return;
		case 104:
		{
			// 66305 is packFrameKey(1, 3) plus frame 1. Its first 12 markers become the cells of
			// the equipment picker grid. rectTable keeps this frame until render fetches another.
			rectTable = getFrameRects(66305);
			listRects = new int[12][];
			for(int i = 0; i <= 11; i++)
			{
				listRects[i] = rectTable[i];
			}
			textScrollX = 0;
			tabStates = null;
			itemStates = null;
			itemLists = null;
			initMenuState(menuCursor, 1, 0);
			int length = (tabStates = new byte[1][3]).length;
			for(int i = 0; i < length; i++)
			{
				initMenuState(tabStates[i], slotNames.length, 1);
			}
			// One tab with one list per slot name. buildEquipmentLists fills only the first five lists,
			// so any further slot names need matching cases there.
			itemStates = new byte[1][slotNames.length][3];
			itemLists = new Vector[1][slotNames.length];
			listCursor = new int[8];
			buildEquipmentLists();
			int length1 = itemStates.length;
			for(int i = 0; i < length1; i++)
			{
				int length2 = itemStates[i].length;
				for(int j = 0; j < length2; j++)
				{
					initMenuState(itemStates[i][j], itemLists[i][j].size(), 0);
				}
			}
			tabIndex = 0;
			itemIndex = 0;
			player = Game.hero;
			menuCursor[0] = tabIndex;
			(tabState = tabStates[tabIndex])[0] = 0;
			(itemState = itemStates[tabIndex][itemIndex])[0] = 0;
			return;
		}
		case 105:
		{
			textScrollX = 0;
			// One vector per party member, holding the indices (as strings) of non-null entries in
			// hero.skills. drawSkillScreen and assignQuickSlot store these positions rather than the
			// skill indices.
			skillLists = new Vector[Game.partySize];
			skillPagers = new byte[Game.partySize][3];
			short members = Game.partySize;
			for(int i = 0; i < members; i++)
			{
				int count = 0;
				skillLists[i] = new Vector();
				Hero hero;
				int length = (hero = Game.hero).skillSlots.length;
				for(int j = 0; j < length; j++)
				{
					if(hero.skillSlots[j] != null)
					{
						count++;
						skillLists[i].addElement(String.valueOf(j));
					}
				}
				initMenuState(skillPagers[i], count, 1);
			}
			initMenuState(menuCursor, Game.partySize, 0);
			menuCursor[0] = 0;
			// Slot-assignment mode always starts closed, with the first quick slot selected.
			slotAssignMode = false;
			quickSlotCursor = 0;
			skillPager = skillPagers[menuCursor[0]];
			return;
		}
		case 106:
			loadQuestRows();
			return;
		case 107:
			if(player == null)
			{
				player = Game.heroes[0];
			}
			shopCursor[0] = 0;
			textScrollX = 0;
			loadShopItems();
			break;
		case 108:
			systemMenuState[0] = 0;
			systemHelpOpen = false;
			returnToMenuConfirm = false;
			return;
		case 110:
			initRecipeScreen();
			return;
		default:
			break;
		}
	}

	/**
	 * Returns to the state below. Popping the last state leaves state at -1, and stackTop never
	 * drops below -1, so extra pops do nothing.
	 */
	public static void popState()
	{
		if(--stackTop >= 0)
		{
			state = stateStack[stackTop];
			return;
		}
		state = -1;
		if(stackTop < -1)
		{
			stackTop = -1;
		}
	}

	private static void fillRectInArray(Graphics graphics, int[] rect, int color)
	{
		fillColorRect(graphics, rect[1], rect[2], rect[3], rect[4], color);
	}

	/**
	 * Restores the previous colour, so callers can fill without disturbing the colour they set for
	 * text.
	 */
	private static void fillColorRect(Graphics graphics, int x, int y, int w, int h, int color)
	{
		int previous = graphics.getColor();
		graphics.setColor(color);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(previous);
	}

	/**
	 * Style 0 draws light top and left edges with dark right and bottom edges. Style 1 reverses
	 * the colours. Any other style draws nothing.
	 */
	private static void drawBevel(Graphics graphics, int[] rect, int style)
	{
		if(style == 0)
		{
			graphics.setColor(16777215);
			graphics.drawLine(rect[1], rect[2], rect[1], rect[2] + rect[4]);
			graphics.drawLine(rect[1], rect[2], rect[1] + rect[3], rect[2]);
			graphics.setColor(0);
			graphics.drawLine(rect[1] + rect[3], rect[2], rect[1] + rect[3], rect[2] + rect[4]);
			graphics.drawLine(rect[1], rect[2] + rect[4], rect[1] + rect[3], rect[2] + rect[4]);
			return;
		}
		if(style == 1)
		{
			graphics.setColor(0);
			graphics.drawLine(rect[1], rect[2], rect[1], rect[2] + rect[4]);
			graphics.drawLine(rect[1], rect[2], rect[1] + rect[3], rect[2]);
			graphics.setColor(16777215);
			graphics.drawLine(rect[1] + rect[3], rect[2], rect[1] + rect[3], rect[2] + rect[4]);
			graphics.drawLine(rect[1], rect[2] + rect[4], rect[1] + rect[3], rect[2] + rect[4]);
		}
	}

	private static void drawColorFrame(Graphics graphics, int x, int y, int w, int h, int color)
	{
		int previous = graphics.getColor();
		graphics.setColor(color);
		// Graphics.drawRect covers width + 1 by height + 1 pixels, so passing w - 1 and h - 1
		// makes the outline fill exactly w by h.
		graphics.drawRect(x, y, w - 1, h - 1);
		graphics.setColor(previous);
	}

	/**
	 * Copies a vector of string vectors into ragged arrays, then empties the source vector.
	 */
	private static String[][] vectorsToStringArrays(Vector vector)
	{
		String[][] result;
		int length = (result = new String[vector.size()][]).length;
		for(int i = 0; i < length; i++)
		{
			Vector inner;
			String[] row;
			int length1 = (row = new String[(inner = (Vector) vector.elementAt(i)).size()]).length;
			for(int j = 0; j < length1; j++)
			{
				row[j] = (String) inner.elementAt(j);
			}
			result[i] = row;
		}
		vector.removeAllElements();
		return result;
	}

	public static final void drawFrame(Graphics graphics, int key)
	{
		drawFrameInDefaultRect(graphics, key);
	}

	/**
	 * Maps caller indices onto fixed marker positions: 0→2, 1→1, 2→3, 3→0. Any other index returns
	 * null. An uncached key makes the rects lookup null before the switch.
	 */
	public static final int[] getFrameRect(int key, int index)
	{
		int[][] rects = getFrameRects(key);
		switch(index)
		{
		case 0:
			return rects[2];
		case 1:
			return rects[1];
		case 2:
			return rects[3];
		case 3:
			return rects[0];
		default:
			return null;
		}
	}

	// Frame key: resource id in bits 16-23, state in bits 8-15, frame in bits 0-7.
	private static int packFrameKey(int id, int frameState)
	{
		// The frame byte is always left at zero. Callers add the frame number, for example
		// packFrameKey(1, 2) = 66048 for frame 0.
		return id << 16 | frameState << 8;
	}

	/**
	 * Mode 0 starts a fade to black from level 0, and mode 1 starts a fade from black at 255. Any
	 * other mode keeps the current level. The step is always 17 per frame.
	 */
	private static void setFadeMode(byte mode)
	{
		if(mode == 0)
		{
			fadeLevel = 0;
		}
		else if(mode == 1)
		{
			fadeLevel = 255;
		}
		fadeCounter = 0;
		fadeMode = mode;
		fadeStep = 17;
	}

	/**
	 * Equality works only because 17 divides 255 and render clamps at 0 and 255. A step that does
	 * not divide 255 would also land on these values only through the clamps.
	 */
	private static boolean isFadeDone()
	{
		if(fadeMode == 0 && fadeLevel == 255)
		{
			return true;
		}
		if(fadeMode == 1 && fadeLevel == 0)
		{
			return true;
		}
		return false;
	}

	private static void drawHelpPanel(Graphics graphics)
	{
		Game.drawPanel(graphics, 0);
		graphics.setColor(16777215);
		int textHeight = GameUtil.drawWrappedText(graphics,
				"\u83dc\u5355\u64cd\u4f5c\uff1a&\u65b9\u5411\u952e\uff1a\u79fb\u52a8\u9009\u9879&\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a&\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de&&\u6e38\u620f\u64cd\u4f5c\uff1a&\u65b9\u5411\u952e\u62162\u30014\u30016\u30018\u952e\uff1a\u63a7\u5236\u4e3b\u89d2\u79fb\u52a8&\u4e2d\u95f4\u952e\u62165\u952e\uff1a\u653b\u51fb\u53ca\u5bf9\u8bdd&1\u30013\u30017\u30019\u952e\uff1a\u63a7\u5236\u4e3b\u89d2\u91ca\u653e\u5927\u62db&*\u952e\uff1a\u5546\u57ce&\u53f3\u8f6f\u952e\uff1a\u8c03\u51fa\u5c5e\u6027\u83dc\u5355\uff0c\u5de6\u8f6f\u952e\uff1a\u8c03\u51fa\u7cfb\u7edf\u83dc\u5355",
				helpScroll, new int[] { 0, 5, 5, 166, 183 }, 17);
		// Same scroll cycle as the about text: 2 pixels per frame, restarting at 208 once the text
		// has risen 10 pixels past its height.
		if((helpScroll -= 2) < -textHeight - 10)
		{
			helpScroll = 208;
		}
		graphics.setColor(16777215);
		graphics.drawString("\u8fd4\u56de", 176, 206, 40);
	}

	/**
	 * Sorts the equipment bag into five lists per party member, one per equipment type 0 to 4. A
	 * card is listed when hero.stats[33] allows it and it is either unequipped or equipped by this
	 * hero. Only the lists of member 0 are copied into itemLists, which has a single tab.
	 */
	private static final void buildEquipmentLists()
	{
		Vector[] lists0 = new Vector[Game.partySize];
		Vector[] lists1 = new Vector[Game.partySize];
		Vector[] lists2 = new Vector[Game.partySize];
		Vector[] lists3 = new Vector[Game.partySize];
		Vector[] lists4 = new Vector[Game.partySize];
		int length = lists0.length;
		int length1 = lists1.length;
		int length2 = lists2.length;
		int length3 = lists3.length;
		int length4 = lists4.length;
		for(int i = 0; i < length; i++)
		{
			lists0[i] = new Vector();
		}
		for(int i = 0; i < length1; i++)
		{
			lists1[i] = new Vector();
		}
		for(int i = 0; i < length2; i++)
		{
			lists2[i] = new Vector();
		}
		for(int i = 0; i < length3; i++)
		{
			lists3[i] = new Vector();
		}
		for(int i = 0; i < length4; i++)
		{
			lists4[i] = new Vector();
		}
		short members = Game.partySize;
		Enumeration enumeration = Hero.equippedItems.keys();
		while(enumeration.hasMoreElements())
		{
			String key = (String) enumeration.nextElement();
			Card card = (Card) Hero.equippedItems.get(key);
			for(int i = 0; i < members; i++)
			{
				Hero hero = Game.hero;
				if(card.isUsableBy((int) hero.stats[33]) && (!isEquipped(card) || isEquippedBy(hero, card)))
				{
					switch(card.getType())
					{
					case 0:
						if(hero.equipSlots[0] == card.getKey())
						{
							// The card in the matching equip slot is moved to the front, so index
							// 0 of each list is what the hero is wearing there.
							lists0[i].insertElementAt(key, 0);
							break;
						}
						lists0[i].addElement(key);
						break;
					case 1:
						if(hero.equipSlots[1] == card.getKey())
						{
							lists1[i].insertElementAt(key, 0);
							break;
						}
						lists1[i].addElement(key);
						break;
					case 2:
						if(hero.equipSlots[2] == card.getKey())
						{
							lists2[i].insertElementAt(key, 0);
							break;
						}
						lists2[i].addElement(key);
						break;
					case 3:
						if(hero.equipSlots[3] == card.getKey())
						{
							lists3[i].insertElementAt(key, 0);
							break;
						}
						lists3[i].addElement(key);
						break;
					case 4:
						if(hero.equipSlots[4] == card.getKey())
						{
							lists4[i].insertElementAt(key, 0);
							break;
						}
						lists4[i].addElement(key);
						break;
					default:
						break;
					}
				}
			}
		}
		int length5 = itemLists.length;
		for(int i = 0; i < length5; i++)
		{
			int length6 = itemLists[i].length;
			for(int j = 0; j < length6; j++)
			{
				switch(j)
				{
				case 0:
					itemLists[i][j] = lists0[i];
					break;
				case 1:
					itemLists[i][j] = lists1[i];
					break;
				case 2:
					itemLists[i][j] = lists2[i];
					break;
				case 3:
					itemLists[i][j] = lists3[i];
					break;
				case 4:
					itemLists[i][j] = lists4[i];
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Draws the equipment screen. Up to five slot cells show the icon of the card in
	 * hero.equipSlots for that slot. Below them, the detail pane shows the card under the grid
	 * cursor in detail mode, or otherwise the card in the selected slot. The picker grid and its
	 * result dialog are drawn on top in detail mode.
	 */
	private static void drawEquipmentScreen(Graphics graphics)
	{
		rectTable = getFrameRects(66304);
		if(itemLists[tabIndex][itemIndex].size() > 0)
		{
			String key = (String) itemLists[tabIndex][itemIndex].elementAt(itemState[0]);
			Hero.equippedItems.get(key);
		}
		drawFrameInDefaultRect(graphics, 66304);
		byte slotCount = tabState[1];
		for(int i = 0; i < slotCount; i++)
		{
			currentRect = rectTable[i + 2];
			if(i == tabState[0])
			{
				drawFrameInRect(graphics, 66307, currentRect);
			}
			int slot = -1;
			switch(i)
			{
			case 0:
				slot = 0;
				break;
			case 1:
				slot = 1;
				break;
			case 2:
				slot = 2;
				break;
			case 3:
				slot = 3;
				break;
			case 4:
				slot = 4;
				break;
			default:
				break;
			}
			if(slot != -1)
			{
				String key = String.valueOf(Game.hero.equipSlots[slot]);
				Card card;
				if((card = (Card) Hero.equippedItems.get(key)) != null)
				{
					Game.drawIcon(graphics, (byte) 2, card.getIconId(), currentRect[1] + (currentRect[3] >> 1),
							currentRect[2] + (currentRect[4] >> 1));
				}
			}
		}
		currentRect = rectTable[7];
		graphics.setColor(16777215);
		Card shown;
		if(detailMode)
		{
			shown = selectedItem;
		}
		else
		{
			int slotId;
			if((slotId = Game.hero.equipSlots[itemIndex]) >= 0)
			{
				shown = (Card) Hero.equippedItems.get(String.valueOf(slotId));
			}
			else
			{
				shown = null;
			}
		}
		if(shown != null)
		{
			int textHeight;
			// The name and description are joined by '&' so that the name takes its own line. Tall
			// text scrolls 3 pixels per frame once the pause has passed.
			if((textHeight = drawTextInRect(graphics, new StringBuffer().append(shown.getNameText()).append('&')
					.append(shown.getDescription()).toString(), textScrollX, currentRect, 20)) > currentRect[4] && scrollDelay-- < 0)
			{
				textScrollX -= 3;
			}
			else
			{
				textScrollX = 0;
			}
			if(-textScrollX > textHeight)
			{
				textScrollX = currentRect[3];
			}
		}
		else
		{
			graphics.setColor(16777215);
			drawAnchoredText(graphics, "\u7a7a", currentRect, 65);
		}
		if(detailMode)
		{
			rectTable = getFrameRects(66305);
			drawFrameInDefaultRect(graphics, 66305);
			drawListItems(graphics, listCursor, listRects, itemIcons, null);
			int pageIdx = listCursor[0] / listCursor[4];
			drawScrollBar(graphics, listCursor[1] / listCursor[4], pageIdx, rectTable[12]);
			if(equipResultOpen)
			{
				drawDialog(graphics);
			}
		}
		if(messageOpen)
		{
			drawDialog(graphics);
		}
	}

	/**
	 * 88,104 is the dialog's default position. showDialogAt treats those exact coordinates as a
	 * request to draw inside the dialog frame.
	 */
	private static void showDialog(String text, String left, String right)
	{
		dialogText = text;
		dialogLeft = left;
		dialogRight = right;
		messageOpen = true;
		dialogX = 88;
		dialogY = 104;
	}

	private static void drawDialog(Graphics graphics)
	{
		showDialogAt(graphics, dialogText, dialogLeft, dialogRight, dialogX, dialogY);
	}

	private static void showDialogAt(Graphics graphics, String text, String left, String right, int x, int y)
	{
		// Only the exact centre coordinates use the framed dialog built from marker 0 of frame
		// 196610. Any other position draws the text bare, centred on the point.
		if(x == 88 && y == 104)
		{
			drawDialogInRect(graphics, text, left, right, getFrameRects(196610)[0]);
			return;
		}
		graphics.setColor(16777215);
		graphics.drawString(text, x, y + Fonts.baselineOffset, 65);
	}

	private static void drawDialogInRect(Graphics graphics, String text, String left, String right, int[] rect)
	{
		drawFrameInDefaultRect(graphics, 196610);
		graphics.setColor(16777215);
		// Text that fits the width is drawn as one centred line. Longer text is wrapped and, if
		// taller than the box, scrolls 3 pixels per frame. dialogScroll is shared by all dialogs
		// and is only reset when it scrolls out.
		if(Fonts.smallFont.stringWidth(text) < rect[3])
		{
			graphics.drawString(text, rect[1] + (rect[3] >> 1), rect[2] + (rect[4] >> 1) + Fonts.baselineOffset, 65);
		}
		else
		{
			int textHeight;
			if((textHeight = drawTextInRect(graphics, text, dialogScroll, rect, 17)) > rect[4])
			{
				dialogScroll -= 3;
			}
			if(-dialogScroll > textHeight)
			{
				dialogScroll = rect[4];
			}
		}
		// Soft-key labels sit on the bottom corners of the box, the left one bottom-left and the
		// right one bottom-right. A null label is skipped.
		if(left != null)
		{
			graphics.drawString(left, rect[1], rect[2] + rect[4], 36);
		}
		if(right != null)
		{
			graphics.drawString(right, rect[1] + rect[3], rect[2] + rect[4], 40);
		}
	}

	/**
	 * Puts the bag back on tab 0 and rebuilds every tab list, so cursor positions from before can
	 * point past the new lists.
	 */
	private static final void resetTabs()
	{
		bagIndex = 0;
		textScrollX = 0;
		rebuildItemLists();
	}

	/**
	 * Builds the eight bag tabs. Tab 0 holds every piece of equipment and every item.
	 * The next five tabs split the equipment by type 0 to 4. Items of type 0, 2 or 3 go
	 * to the usable tab and type 4 to the last tab. Any other item type appears only in tab 0.
	 */
	private static final void rebuildItemLists()
	{
		Vector weapons = new Vector();
		Vector armors = new Vector();
		Vector shoes = new Vector();
		Vector helmets = new Vector();
		Vector rings = new Vector();
		Vector usables = new Vector();
		Vector keyItems = new Vector();
		Vector all = new Vector();
		Enumeration enumeration = Hero.equippedItems.keys();
		while(enumeration.hasMoreElements())
		{
			String key = (String) enumeration.nextElement();
			Card card;
			short type = (card = (Card) Hero.equippedItems.get(key)).getType();
			// Worn pieces are listed too, so that their action menu can take them off.
			{
				all.addElement(key);
				switch(type)
				{
				case 0:
					weapons.addElement(key);
					continue;
				case 1:
					armors.addElement(key);
					continue;
				case 2:
					shoes.addElement(key);
					continue;
				case 3:
					helmets.addElement(key);
					continue;
				case 4:
					rings.addElement(key);
					continue;
				default:
					continue;
				}
			}
		}
		Enumeration itemKeys = Hero.inventory.keys();
		while(itemKeys.hasMoreElements())
		{
			String key = (String) itemKeys.nextElement();
			all.addElement(key);
			Card card;
			(card = (Card) Hero.inventory.get(key)).getNameText();
			short type;
			if((type = card.getType()) != 0 && type != 3 && type != 2)
			{
				if(type == 4)
				{
					keyItems.addElement(key);
				}
				continue;
			}
			usables.addElement(key);
		}
		tabIcons = new short[(tabLists = new Vector[] { all, weapons, armors, shoes, helmets, rings, usables, keyItems }).length][];
		tabCounts = new String[tabLists.length][];
		int length = tabLists.length;
		for(int i = 0; i < length; i++)
		{
			Vector list = tabLists[i];
			tabIcons[i] = new short[list.size()];
			tabCounts[i] = new String[list.size()];
			int size = list.size();
			for(int j = 0; j < size; j++)
			{
				Card card = Hero.findItem((String) list.elementAt(j));
				tabIcons[i][j] = card.getIconId();
				// Only category-1 cards get a "*count" label. Other categories carry no count.
				if(card.getCategory() == 1)
				{
					tabCounts[i][j] = new StringBuffer().append("*").append(card.getCount()).toString();
				}
				else
				{
					tabCounts[i][j] = null;
				}
			}
		}
	}

	/**
	 * Handles input on the bag screen. The open dialogs are checked first, in this order: message,
	 * level-up, description, sell confirmation, party pick, action menu. Each one returns early,
	 * and only with none open do the tab keys and the grid cursor respond.
	 */
	private static final void handleItemMenuInput()
	{
		if(messageOpen)
		{
			if(BitFlags.isPressed(327680))
			{
				messageOpen = false;
			}
			return;
		}
		if(levelUpOpen)
		{
			if(BitFlags.isPressed(327680))
			{
				levelUpOpen = false;
				BitFlags.clear();
			}
			return;
		}
		if(descOpen)
		{
			if(BitFlags.isPressed(327680))
			{
				BitFlags.clear();
				descOpen = false;
			}
			return;
		}
		if(sellConfirmOpen)
		{
			if(BitFlags.isPressed(327680))
			{
				BitFlags.clear();
				String key = (String) tabLists[bagIndex].elementAt(itemCursor[0]);
				Card card;
				short price = (card = Hero.findItem(key)).getPrice();
				// Selling removes one piece of equipment or calls removeItem for an item, then
				// pays a quarter of the price, rounded down. For example, a price of 100 pays 25.
				if(card.getCategory() == 0)
				{
					Hero.discardItem(card, 1);
				}
				else if(card.getCategory() == 1)
				{
					Hero.removeOne(card);
				}
				Game.heroes[0].addLong(price / 4);
				sellConfirmOpen = false;
				rebuildItemLists();
				return;
			}
			if(BitFlags.isPressed(131072))
			{
				BitFlags.clear();
				sellConfirmOpen = false;
			}
			return;
		}
		if(equipPickOpen)
		{
			String key = (String) tabLists[bagIndex].elementAt(itemCursor[0]);
			Card card = Hero.findItem(key);
			int result;
			if((result = handleListInput(useSlotState)) == -1)
			{
				Hero hero = Game.hero;
				if(card.getCategory() == 0)
				{
					if(hero.equipItem(card))
					{
						showDialog("\u6210\u529f\u7a7f\u4e0a\u88c5\u5907\uff01", "\u786e\u5b9a", null);
					}
					else
					{
						short reqLevel = card.getAttribute(2);
						showDialog(new StringBuffer().append("\u7b49\u7ea7\u4e0d\u591f\uff0c").append(reqLevel)
								.append("\u7b49\u7ea7\u53ef\u7a7f").toString(), "\u786e\u5b9a", null);
					}
				}
				else if(card.getCategory() == 1 && (card.getType() == 0 || card.getType() == 3))
				{
					// The level in stats[16] is read before the item is used, so a level-up from
					// this item can be detected and announced.
					short oldLevel = hero.stats[16];
					hero.consumeItem(card);
					if(hero.checkLevelUp() > oldLevel)
					{
						levelUpOpen = true;
						showDialog(new StringBuffer().append(hero.getName()).append("\u5347\u81f3").append(hero.stats[16])
								.append("\u7ea7").toString(), "\u786e\u5b9a", null);
						// levelUpOpen shows and dismisses this dialog, so messageOpen is cleared
						// so the top-level message check does not also consume the next press.
						messageOpen = false;
					}
					rebuildItemLists();
				}
				equipPickOpen = false;
				rebuildItemLists();
				return;
			}
			if(result == -2)
			{
				equipPickOpen = false;
			}
			return;
		}
		if(itemMenuOpen)
		{
			// A copy of the handleListInput movement for the action menu. Only the 327680 mask
			// produces a result here.
			byte[] menuPager = itemMenuState;
			int result = 0;
			if(menuPager[1] > 0)
			{
				if(menuPager[2] == 0 && BitFlags.isPressed(4) || menuPager[2] == 1 && BitFlags.isPressed(1))
				{
					if(menuPager[0] <= menuPager[1] - 6 && menuPager[2] == 1)
					{
						BitFlags.isPressed(1);
					}
					if(menuPager[0] == 0 && menuPager[2] == 1)
					{
						BitFlags.isPressed(1);
					}
					scrollDelay = 5;
					textScrollX = 0;
					menuPager[0] = --menuPager[0] < 0 ? (byte) (menuPager[1] - 1) : menuPager[0];
				}
				if(menuPager[2] == 0 && BitFlags.isPressed(8) || menuPager[2] == 1 && BitFlags.isPressed(2))
				{
					if(menuPager[0] >= menuPager[1] - 2 && menuPager[2] == 1)
					{
						BitFlags.isPressed(2);
					}
					if(menuPager[0] == menuPager[1] - 1 && menuPager[2] == 1)
					{
						BitFlags.isPressed(2);
					}
					scrollDelay = 5;
					textScrollX = 0;
					menuPager[0] = ++menuPager[0] > menuPager[1] - 1 ? (byte) 0 : menuPager[0];
				}
			}
			if(BitFlags.isPressed(327680))
			{
				result = -1;
			}
			else
			{
				BitFlags.isPressed(131072);
			}
			switch(result)
			{
			case -2:
			case -1:
			{
				String key = (String) tabLists[bagIndex].elementAt(itemCursor[0]);
				Card card = Hero.findItem(key);
				switch(itemMenuActions[itemMenuState[0]])
				{
				case 0:
				case 2:
				{
					equipPickOpen = true;
					itemMenuOpen = false;
					Vector labels = new Vector();
					short members = Game.partySize;
					for(int i = 0; i < members; i++)
					{
						labels.addElement("\u4f7f  \u7528");
					}
					useLabels = new String[labels.size()];
					int size = labels.size();
					for(int i = 0; i < size; i++)
					{
						useLabels[i] = (String) labels.elementAt(i);
					}
					initMenuState(useSlotState, useLabels.length, 1);
					return;
				}
				case 1:
					sellConfirmOpen = true;
					showDialog("\u786e\u5b9a\u5356\u51fa\uff1f", "\u662f", "\u5426");
					messageOpen = false;
				// The sell action falls through to clear itemMenuOpen, handing control to the sell
				// confirmation.
				case 4:
					itemMenuOpen = false;
					break;
				case 3:
				{
					for(int i = 0; i < Game.partySize; i++)
					{
						Hero hero;
						if(isEquippedBy(hero = Game.hero, card))
						{
							hero.unequipItem(card);
							break;
						}
					}
					itemMenuOpen = false;
					return;
				}
				default:
					break;
				}
				return;
			}
			default:
				return;
			}
		}
		if(BitFlags.hasInput())
		{
			textScrollX = 0;
		}
		// Masks 32768 and 16384 cycle through the eight bag tabs, wrapping at both ends.
		if(BitFlags.isPressed(32768))
		{
			BitFlags.clear();
			if(++bagIndex >= tabLists.length)
			{
				bagIndex = 0;
			}
			scrollDelay = 10;
			textScrollX = 0;
		}
		if(BitFlags.isPressed(16384))
		{
			BitFlags.clear();
			if(--bagIndex < 0)
			{
				bagIndex = tabLists.length - 1;
			}
			scrollDelay = 10;
			textScrollX = 0;
		}
		int listResult = handleListScroll(itemCursor);
		switch(listResult)
		{
		case -2:
			popState();
			subMenuIndex = 2;
			pushState(101);
			break;
		case -1:
			if(tabLists[bagIndex].size() > 0)
			{
				Card card = null;
				if(itemCursor[0] < tabLists[bagIndex].size())
				{
					card = Hero.findItem((String) tabLists[bagIndex].elementAt(itemCursor[0]));
				}
				if(card != null)
				{
					if(card.getCategory() == 0 || card.getCategory() == 1)
					{
						Vector labels = new Vector();
						Vector actions = new Vector();
						// Unequipped equipment gets equip, sell and close actions. Equipped gear
						// gets an unequip entry labelled with the wearer's title, plus close.
						if(card.getCategory() == 0)
						{
							if(!isEquipped(card))
							{
								labels.addElement("\u7a7f\u4e0a");
								actions.addElement(new Byte((byte) 2));
								labels.addElement("\u5356\u51fa");
								actions.addElement(new Byte((byte) 1));
								labels.addElement("\u8fd4\u56de");
								actions.addElement(new Byte((byte) 4));
							}
							else
							{
								Hero owner = null;
								short members = Game.partySize;
								for(int i = 0; i < members && !isEquippedBy(owner = Game.hero, card); i++)
								{
								}
								labels.addElement(new StringBuffer().append("\u5378\u4e0b[").append(owner.getName()).append("]")
										.toString());
								actions.addElement(new Byte((byte) 3));
								labels.addElement("\u8fd4\u56de");
								actions.addElement(new Byte((byte) 4));
							}
						}
						else if(card.getCategory() == 1)
						{
							// Items of type 0 or 3 get use, sell and close actions. Type 2 only
							// shows a notice and type 4 opens its description, and neither opens a
							// menu, because both leave the label list empty.
							if(card.getType() != 0 && card.getType() != 3)
							{
								if(card.getType() == 2)
								{
									showDialog("\u6218\u6597\u4e2d\u7269\u54c1\uff0c\u5f53\u524d\u65e0\u6cd5\u4f7f\u7528", "\u786e\u5b9a", null);
								}
								else if(card.getType() == 4)
								{
									descOpen = true;
									card.getNameText();
									descText = card.getDescription();
								}
							}
							else
							{
								labels.addElement("\u4f7f\u7528");
								actions.addElement(new Byte((byte) 0));
								labels.addElement("\u5356\u51fa");
								actions.addElement(new Byte((byte) 1));
								labels.addElement("\u8fd4\u56de");
								actions.addElement(new Byte((byte) 4));
							}
						}
						if(labels.size() > 0)
						{
							itemMenuLabels = new String[labels.size()];
							itemMenuActions = new byte[actions.size()];
							int length = itemMenuLabels.length;
							for(int i = 0; i < length; i++)
							{
								itemMenuLabels[i] = (String) labels.elementAt(i);
								itemMenuActions[i] = ((Byte) actions.elementAt(i)).byteValue();
							}
							initMenuState(itemMenuState, itemMenuLabels.length, 1);
							buildMenuRects(itemMenuLabels);
							itemMenuOpen = true;
						}
						return;
					}
				}
				else
				{
					showDialog("\u6ca1\u6709\u53ef\u7528\u7684\u7269\u54c1\uff01", "\u786e\u5b9a", null);
				}
				return;
			}
			showDialog("\u6ca1\u6709\u53ef\u7528\u7684\u7269\u54c1\uff01", "\u786e\u5b9a", null);
			return;
		default:
			break;
		}
	}

	/**
	 * Rebuilds the bag and scans tab 0 for the first category-1 card of type 0 or 3 whose
	 * effects[1] is positive, then uses it on the hero. Nothing happens if no card qualifies.
	 */
	public static void useFirstHealItem()
	{
		resetTabs();
		int size = tabLists[bagIndex].size();
		for(int i = 0; i < size; i++)
		{
			Card card;
			if((card = Hero.findItem((String) tabLists[bagIndex].elementAt(i))) != null && card.getCategory() == 1
					&& (card.getType() == 0 || card.getType() == 3))
			{
				if(card.getSequence()[1] > 0)
				{
					Game.hero.consumeItem(card);
					return;
				}
			}
		}
	}

	/**
	 * Same scan as useFirstHealItem, but the card qualifies when effects[3] is positive.
	 */
	public static void useFirstManaItem()
	{
		resetTabs();
		for(int i = 0; i < tabLists[bagIndex].size(); i++)
		{
			Card card;
			if((card = Hero.findItem((String) tabLists[bagIndex].elementAt(i))) != null && card.getCategory() == 1
					&& (card.getType() == 0 || card.getType() == 3))
			{
				if(card.getSequence()[3] > 0)
				{
					Game.hero.consumeItem(card);
					return;
				}
			}
		}
	}

	/**
	 * Draws the bag screen: 16 cells in 4 rows of 4, gold, the selected card's name and info, the
	 * tab title, and whichever bag dialogs are open.
	 */
	private static final void drawItemScreen(Graphics graphics)
	{
		Card card = null;
		if(tabLists[bagIndex].size() > 0 && itemCursor[0] < tabLists[bagIndex].size())
		{
			card = Hero.findItem((String) tabLists[bagIndex].elementAt(itemCursor[0]));
		}
		rectTable = getFrameRects(66560);
		drawFrameInDefaultRect(graphics, 66560);
		for(int i = 2; i <= 17; i++)
		{
			currentRect = rectTable[i];
			drawFrameInRect(graphics, 66562, currentRect);
		}
		currentRect = rectTable[1];
		GameUtil.drawSymbols(graphics, String.valueOf(Game.hero.getLongStat()), currentRect, false);
		int[][] cells = { rectTable[2], rectTable[3], rectTable[4], rectTable[5], rectTable[6], rectTable[7], rectTable[8],
				rectTable[9], rectTable[10], rectTable[11], rectTable[12], rectTable[13], rectTable[14], rectTable[15],
				rectTable[16], rectTable[17] };
		currentRect = rectTable[18];
		drawListItems(graphics, itemCursor, cells, tabIcons[bagIndex], tabCounts[bagIndex]);
		int pageIdx = itemCursor[0] / itemCursor[4];
		// The grid has 120 cells in rows of 4, so the bar counts 30 rows and marks the cursor row.
		drawScrollBar(graphics, itemCursor[1] / itemCursor[4], pageIdx, rectTable[18]);
		currentRect = rectTable[22];
		graphics.setColor(16777215);
		if(card != null)
		{
			int textHeight;
			if((textHeight = drawTextInRect(graphics, new StringBuffer().append(card.getNameText()).append('&').append(card.getTip())
					.toString(), textScrollX, currentRect, 20)) > currentRect[4] && scrollDelay-- < 0)
			{
				textScrollX -= 3;
			}
			if(-textScrollX > textHeight)
			{
				textScrollX = currentRect[3];
			}
		}
		else
		{
			graphics.setColor(16777215);
			drawAnchoredText(graphics, "\u7a7a", currentRect, 65);
		}
		currentRect = rectTable[19];
		GameUtil.drawOutlinedText(graphics, tabTitles[bagIndex], currentRect[1] + currentRect[3] / 2,
				currentRect[2] + (currentRect[4] - Fonts.lineHeight) / 2, 17, 16777215, 0);
		currentRect = rectTable[20];
		GameUtil.drawOutlinedText(graphics, "*", currentRect[1] + currentRect[3] / 2,
				currentRect[2] + (currentRect[4] - Fonts.lineHeight) / 2, 17, 16777215, 0);
		currentRect = rectTable[21];
		GameUtil.drawOutlinedText(graphics, "#", currentRect[1] + currentRect[3] / 2,
				currentRect[2] + (currentRect[4] - Fonts.lineHeight) / 2, 17, 16777215, 0);
		if(itemMenuOpen)
		{
			drawItemMenu(graphics, itemMenuState, itemMenuLabels);
		}
		if(equipPickOpen)
		{
			drawPartyList(graphics, useSlotState, useLabels);
		}
		if(messageOpen)
		{
			drawDialog(graphics);
		}
		if(sellConfirmOpen)
		{
			drawDialog(graphics);
		}
		if(descOpen)
		{
			rectTable = getFrameRects(66561);
			drawDialogInRect(graphics, descText, "\u786e\u5b9a", null, rectTable[1]);
		}
		if(levelUpOpen)
		{
			drawDialog(graphics);
		}
	}

	/**
	 * Reports whether any party member has the card id in one of the five equip slots.
	 */
	private static boolean isEquipped(Card card)
	{
		int id = card.getKey();
		short members = Game.partySize;
		for(int i = 0; i < members; i++)
		{
			Hero hero;
			if((hero = Game.hero).equipSlots[0] == id || hero.equipSlots[1] == id || hero.equipSlots[2] == id
					|| hero.equipSlots[3] == id || hero.equipSlots[4] == id)
			{
				return true;
			}
		}
		return false;
	}

	private static boolean isEquippedBy(Hero hero, Card card)
	{
		int id = card.getKey();
		if(hero.equipSlots[0] != id && hero.equipSlots[1] != id && hero.equipSlots[2] != id && hero.equipSlots[3] != id
				&& hero.equipSlots[4] != id)
		{
			return false;
		}
		return true;
	}

	/**
	 * Lays out a centred menu. Each label gets a row one pixel taller than a line, all rows as
	 * wide as the widest label. The final extra entry is the surrounding box, padded by one wide
	 * character on each side and one line above and below. For example, three labels 40 pixels
	 * wide with 14-pixel lines give rows of 15 starting at x 68 and y 104 - 22 = 82.
	 */
	private static void buildMenuRects(String[] labels)
	{
		dialogRects = new int[labels.length + 1][5];
		int maxWidth = -1;
		int length = labels.length;
		for(int i = 0; i < length; i++)
		{
			int width;
			if((width = Fonts.smallFont.stringWidth(labels[i])) > maxWidth)
			{
				maxWidth = width;
			}
		}
		int totalHeight = labels.length * (Fonts.lineHeight + 1);
		int startX = 88 - maxWidth / 2;
		int startY = 104 - totalHeight / 2;
		int length1 = labels.length;
		for(int i = 0; i < length1; i++)
		{
			dialogRects[i][0] = -1;
			dialogRects[i][1] = startX;
			dialogRects[i][2] = startY + (Fonts.lineHeight + 1) * i;
			dialogRects[i][3] = maxWidth;
			dialogRects[i][4] = Fonts.lineHeight + 1;
		}
		int frameX = startX - Fonts.wideCharWidth;
		int frameY = startY - Fonts.lineHeight;
		int frameW = maxWidth + (Fonts.wideCharWidth << 1);
		int frameH = totalHeight + (Fonts.lineHeight << 1);
		dialogRects[dialogRects.length - 1][0] = -1;
		dialogRects[dialogRects.length - 1][1] = frameX;
		dialogRects[dialogRects.length - 1][2] = frameY;
		dialogRects[dialogRects.length - 1][3] = frameW;
		dialogRects[dialogRects.length - 1][4] = frameH;
	}

	private static void drawItemMenu(Graphics graphics, byte[] pager, String[] labels)
	{
		// Labels go into markers 1 onward of frame 66564, so this frame needs at least as many
		// markers as there are labels.
		rectTable = getFrameRects(66564);
		drawFrameInDefaultRect(graphics, 66564);
		int length = labels.length;
		for(int i = 0; i < length; i++)
		{
			currentRect = rectTable[i + 1];
			if(pager[0] == i)
			{
				drawFrameInRect(graphics, 66565, currentRect);
				graphics.setColor(15001352);
			}
			else
			{
				graphics.setColor(11071986);
			}
			GameUtil.drawOutlinedText(graphics, labels[i], currentRect[1] + currentRect[3] / 2,
					currentRect[2] + (currentRect[4] - Fonts.lineHeight) / 2 + 2, 17, graphics.getColor(), 0);
		}
	}

	private static void drawPartyList(Graphics graphics, byte[] pager, String[] labels)
	{
		int[] hpTextRect = new int[5];
		int[] hpBackRect = new int[5];
		int[] hpBarRect = new int[5];
		int[] mpTextRect = new int[5];
		int[] mpBackRect = new int[5];
		int[] mpBarRect = new int[5];
		// The layout is chosen by label count, which is one per party member: 1, 2 or 3. Each
		// count has its own frame and marker numbering, and 0 draws nothing.
		switch(labels.length)
		{
		case 0:
			return;
		case 1:
		{
			rectTable = getFrameRects(66566);
			drawFrameInDefaultRect(graphics, 66566);
			GameActor hero = Game.hero;
			currentRect = rectTable[0];
			drawFrameInRect(graphics, 0, currentRect);
			drawFrameInRect(graphics, 0, currentRect);
			(currentRect = rectTable[1])[1] = 53;
			currentRect[2] = 75;
			currentRect[3] = 75;
			currentRect[4] = 6;
			graphics.setClip(0, 0, 176, 208);
			GameUtil.drawSymbols(graphics, new StringBuffer().append("").append(hero.stats[1]).append('/').append(hero.stats[2])
					.toString(), currentRect, true);
			currentRect = rectTable[4];
			graphics.setColor(16449536);
			graphics.fillRect(currentRect[1], currentRect[2], currentRect[3], currentRect[4]);
			currentRect = rectTable[6];
			// The coloured background is drawn first, then black covers the part beyond the
			// current/max ratio. For example, 30 of 120 on a 60-pixel bar leaves 15 pixels
			// coloured and 45 black.
			int hpFill = hero.stats[1] * currentRect[3] / hero.stats[2];
			graphics.setColor(0);
			graphics.fillRect(currentRect[1] + hpFill, currentRect[2], currentRect[3] - hpFill, currentRect[4]);
			(currentRect = rectTable[2])[1] = 53;
			currentRect[2] = 110;
			currentRect[3] = 75;
			currentRect[4] = 6;
			graphics.setClip(0, 0, 176, 208);
			GameUtil.drawSymbols(graphics, new StringBuffer().append("").append(hero.stats[3]).append('/').append(hero.stats[4])
					.toString(), currentRect, true);
			currentRect = rectTable[5];
			graphics.setColor(255);
			graphics.fillRect(currentRect[1], currentRect[2], currentRect[3], currentRect[4]);
			currentRect = rectTable[7];
			int mpFill = hero.stats[3] * currentRect[3] / hero.stats[4];
			graphics.setColor(0);
			graphics.fillRect(currentRect[1] + mpFill, currentRect[2], currentRect[3] - mpFill, currentRect[4]);
			currentRect = rectTable[3];
			graphics.setColor(15001352);
			GameUtil.drawOutlinedText(graphics, labels[0], currentRect[1] + currentRect[3] / 2,
					currentRect[2] + (currentRect[4] - Fonts.lineHeight) / 2, 17, graphics.getColor(), 0);
			return;
		}
		case 2:
		{
			rectTable = getFrameRects(66567);
			drawFrameInDefaultRect(graphics, 66567);
			for(int i = 0; i < Game.partySize; i++)
			{
				GameActor hero;
				short face = (hero = Game.hero).attributes[1];
				currentRect = rectTable[i];
				if(menuCursor[0] == i)
				{
					drawFrameInRect(graphics, 0, currentRect);
				}
				else
				{
					drawFrameInRect(graphics, 2056, currentRect);
				}
				drawFrameInRect(graphics, face, currentRect);
				switch(i)
				{
				case 0:
					hpTextRect = rectTable[8];
					hpBackRect = rectTable[2];
					hpBarRect = rectTable[9];
					mpTextRect = rectTable[10];
					mpBackRect = rectTable[3];
					mpBarRect = rectTable[11];
					break;
				case 1:
					hpTextRect = rectTable[12];
					hpBackRect = rectTable[4];
					hpBarRect = rectTable[13];
					mpTextRect = rectTable[14];
					mpBackRect = rectTable[5];
					mpBarRect = rectTable[15];
					break;
				default:
					break;
				}
				currentRect = hpTextRect;
				GameUtil.drawSymbols(graphics, new StringBuffer().append("").append(hero.stats[1]).append('/').append(hero.stats[2])
						.toString(), currentRect, true);
				currentRect = hpBackRect;
				graphics.setColor(16449536);
				graphics.fillRect(currentRect[1], currentRect[2], currentRect[3], currentRect[4]);
				currentRect = hpBarRect;
				int hpFill = hero.stats[1] * currentRect[3] / hero.stats[2];
				graphics.setColor(0);
				graphics.fillRect(currentRect[1] + hpFill, currentRect[2], currentRect[3] - hpFill, currentRect[4]);
				currentRect = mpTextRect;
				GameUtil.drawSymbols(graphics, new StringBuffer().append("").append(hero.stats[3]).append('/').append(hero.stats[4])
						.toString(), currentRect, true);
				currentRect = mpBackRect;
				graphics.setColor(255);
				graphics.fillRect(currentRect[1], currentRect[2], currentRect[3], currentRect[4]);
				currentRect = mpBarRect;
				int mpFill = hero.stats[3] * currentRect[3] / hero.stats[4];
				graphics.setColor(0);
				graphics.fillRect(currentRect[1] + mpFill, currentRect[2], currentRect[3] - mpFill, currentRect[4]);
			}
			int length = labels.length;
			for(int i = 0; i < length; i++)
			{
				currentRect = rectTable[i + 6];
				if(pager[0] == i)
				{
					drawFrameInRect(graphics, 66565, currentRect);
					graphics.setColor(15001352);
				}
				else
				{
					graphics.setColor(11071986);
				}
				GameUtil.drawOutlinedText(graphics, labels[i], currentRect[1] + currentRect[3] / 2,
						currentRect[2] + (currentRect[4] - Fonts.lineHeight) / 2, 17, graphics.getColor(), 0);
			}
			return;
		}
		case 3:
		{
			rectTable = getFrameRects(66568);
			drawFrameInDefaultRect(graphics, 66568);
			short members = Game.partySize;
			for(int i = 0; i < members; i++)
			{
				GameActor hero;
				short face = (hero = Game.hero).attributes[1];
				currentRect = rectTable[i];
				if(menuCursor[0] == i)
				{
					drawFrameInRect(graphics, 0, currentRect);
				}
				else
				{
					drawFrameInRect(graphics, 2056, currentRect);
				}
				drawFrameInRect(graphics, face, currentRect);
				switch(i)
				{
				case 0:
					hpTextRect = rectTable[12];
					hpBackRect = rectTable[3];
					hpBarRect = rectTable[13];
					mpTextRect = rectTable[16];
					mpBackRect = rectTable[4];
					mpBarRect = rectTable[14];
					break;
				case 1:
					hpTextRect = rectTable[15];
					hpBackRect = rectTable[5];
					hpBarRect = rectTable[17];
					mpTextRect = rectTable[18];
					mpBackRect = rectTable[6];
					mpBarRect = rectTable[19];
					break;
				case 2:
					hpTextRect = rectTable[20];
					hpBackRect = rectTable[7];
					hpBarRect = rectTable[21];
					mpTextRect = rectTable[22];
					mpBackRect = rectTable[8];
					mpBarRect = rectTable[23];
					break;
				default:
					break;
				}
				currentRect = hpTextRect;
				GameUtil.drawSymbols(graphics, new StringBuffer().append("").append(hero.stats[1]).append('/').append(hero.stats[2])
						.toString(), currentRect, true);
				currentRect = hpBackRect;
				graphics.setColor(16449536);
				graphics.fillRect(currentRect[1], currentRect[2], currentRect[3], currentRect[4]);
				currentRect = hpBarRect;
				int hpFill = hero.stats[1] * currentRect[3] / hero.stats[2];
				graphics.setColor(0);
				graphics.fillRect(currentRect[1] + hpFill, currentRect[2], currentRect[3] - hpFill, currentRect[4]);
				currentRect = mpTextRect;
				GameUtil.drawSymbols(graphics, new StringBuffer().append("").append(hero.stats[3]).append('/').append(hero.stats[4])
						.toString(), currentRect, true);
				currentRect = mpBackRect;
				graphics.setColor(255);
				graphics.fillRect(currentRect[1], currentRect[2], currentRect[3], currentRect[4]);
				currentRect = mpBarRect;
				int mpFill = hero.stats[3] * currentRect[3] / hero.stats[4];
				graphics.setColor(0);
				graphics.fillRect(currentRect[1] + mpFill, currentRect[2], currentRect[3] - mpFill, currentRect[4]);
			}
			int length = labels.length;
			for(int i = 0; i < length; i++)
			{
				currentRect = rectTable[i + 9];
				if(pager[0] == i)
				{
					drawFrameInRect(graphics, 66565, currentRect);
					graphics.setColor(15001352);
				}
				else
				{
					graphics.setColor(11071986);
				}
				GameUtil.drawOutlinedText(graphics, labels[i], currentRect[1] + currentRect[3] / 2,
						currentRect[2] + (currentRect[4] - Fonts.lineHeight) / 2, 17, graphics.getColor(), 0);
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Draws the skill screen. Six cells show the icons of the first six listed skills of the
	 * selected party member, and the pane shows the selected skill with a status line that depends
	 * on whether its count is 0. The quick-slot picker is drawn on top while it is open.
	 */
	private static final void drawSkillScreen(Graphics graphics)
	{
		rectTable = getFrameRects(66816);
		drawFrameInDefaultRect(graphics, 66816);
		Vector vector = skillLists[menuCursor[0]];
		for(int i = 0; i < 6; i++)
		{
			currentRect = rectTable[i + 3];
			if(i < vector.size())
			{
				if(skillPager[0] == i)
				{
					drawFrameInRect(graphics, 66817, currentRect);
				}
				Card skill = Game.hero.skillSlots[Integer.parseInt((String) vector.elementAt(i))];
				int[] point = getAnchorPoint(currentRect, 3);
				Game.drawIcon(graphics, (byte) 2, skill.getIconId(), point[0], point[1]);
			}
		}
		currentRect = rectTable[0];
		graphics.setColor(16777215);
		Card shown = null;
		if(vector.size() > 0)
		{
			shown = Game.hero.skillSlots[Integer.parseInt((String) vector.elementAt(skillPager[0]))];
		}
		if(shown != null)
		{
			String status;
			if(shown.getCount() == 0)
			{
				status = "\u672a\u4e60\u5f97";
			}
			else
			{
				status = "\u5df2\u4e60\u5f97";
			}
			String statusLine = new StringBuffer().append(status).append("&").toString();
			int textHeight;
			if((textHeight = drawTextInRect(graphics, new StringBuffer().append(shown.getNameText()).append('&').append(statusLine)
					.append(shown.getDescription()).toString(), textScrollX, currentRect, 20)) > currentRect[4] && scrollDelay-- < 0)
			{
				textScrollX -= 3;
			}
			if(-textScrollX > textHeight)
			{
				textScrollX = currentRect[4];
			}
		}
		else
		{
			drawAnchoredText(graphics, "\u7a7a", currentRect, 65);
		}
		if(slotAssignMode)
		{
			drawQuickSlots(graphics, quickSlotCursor, vector);
		}
	}

	/**
	 * Puts the skill at skill-list position slot into quick slot index, after removing it from any other
	 * quick slot. It then clears every hotkey whose [4] holds slot + 19, and writes slot + 19 and
	 * the slot index into hotkey row index + 6. For example, slot 2 in quick slot 1 sets
	 * hotkeys[7][4] to 21.
	 */
	private static void assignQuickSlot(byte slot, short index)
	{
		int length = quickSlots.length;
		for(int i = 0; i < length; i++)
		{
			if(quickSlots[i] == slot)
			{
				quickSlots[i] = -1;
			}
		}
		quickSlots[index] = (short) slot;
		int length1 = Game.hero.skillConfigs.length;
		for(int i = 0; i < length1; i++)
		{
			if(Game.hero.skillConfigs[i][4] == slot + 19)
			{
				Game.hero.skillConfigs[i][4] = -1;
			}
		}
		Game.hero.skillConfigs[index + 6][4] = slot + 19;
		Game.hero.skillConfigs[index + 6][6] = index;
	}

	/**
	 * Shows the icon of each filled quick slot and a 19x15 outline around the selected one. The
	 * icons resolve through the same skill vector whose positions assignQuickSlot stored.
	 */
	private static void drawQuickSlots(Graphics graphics, short selected, Vector vector)
	{
		rectTable = getFrameRects(66818);
		drawFrameInDefaultRect(graphics, 66818);
		int length = quickSlots.length;
		for(int i = 0; i < length; i++)
		{
			int cx = rectTable[i][1] + (rectTable[i][3] >> 1);
			int cy = rectTable[i][2] + (rectTable[i][4] >> 1);
			if(quickSlots[i] != -1)
			{
				Game.drawIcon(graphics, (byte) 2, Game.hero.skillSlots[Integer.parseInt((String) vector.elementAt(quickSlots[i]))]
						.getIconId(), cx, cy);
			}
			if(selected == i)
			{
				graphics.setColor(16776960);
				graphics.drawRect(rectTable[i][1] - 1, rectTable[i][2] - 2, 19, 15);
			}
		}
	}

	/**
	 * Opens the crafting screen with both ingredient slots empty and no dialog active. The slot
	 * array is created only once and then reused.
	 */
	private static void initCraftScreen()
	{
		smeltingActive = false;
		ingredientPicking = false;
		ingredientPrompt = false;
		player = Game.heroes[0];
		refreshCraftList();
		if(craftSelected == null)
		{
			craftSelected = new int[2];
		}
		int length = craftSelected.length;
		for(int i = 0; i < length; i++)
		{
			craftSelected[i] = -1;
		}
	}

	/**
	 * Lists each unlocked material the player has at least one of, with a "*count" label and its
	 * material index. The pager is resized while keeping its position, so the cursor stays put
	 * unless the list shrank below it.
	 */
	private static void refreshCraftList()
	{
		Vector names = new Vector();
		Vector counts = new Vector();
		Vector ids = new Vector();
		int length = Hero.itemFlags.length;
		for(int i = 0; i < length; i++)
		{
			if(Hero.itemFlags[i] > 0 && Hero.itemCounts[i] > 0)
			{
				names.addElement(Hero.itemNames[i]);
				counts.addElement(new StringBuffer().append("*").append(Hero.itemCounts[i]).toString());
				ids.addElement(String.valueOf(i));
			}
		}
		craftNames = new String[names.size()];
		craftCounts = new String[counts.size()];
		craftIds = new int[counts.size()];
		int length1 = craftNames.length;
		for(int i = 0; i < length1; i++)
		{
			craftNames[i] = (String) names.elementAt(i);
			craftCounts[i] = (String) counts.elementAt(i);
			craftIds[i] = Integer.parseInt((String) ids.elementAt(i));
		}
		scrollPagedTo(craftState, craftNames.length);
	}

	/**
	 * One frame of crafting input. The branches are checked in this order: no-money notice,
	 * leaving, smelting in progress, result messages, failure notice, ingredient picker, start
	 * prompt, slot selection. Each earlier state blocks the later ones.
	 */
	private static void updateCraftScreen()
	{
		if(notEnoughMoneyOpen)
		{
			if(BitFlags.isPressed(327680) || BitFlags.isPressed(131072))
			{
				notEnoughMoneyOpen = false;
				BitFlags.clear();
			}
			return;
		}
		if(craftExitRequested)
		{
			// On leaving, the ingredients still in the slots are returned to the material counts
			// before the screen closes.
			if(craftSelected[0] >= 0)
			{
				Hero.markItemOwned(craftSelected[0]);
			}
			if(craftSelected[1] >= 0)
			{
				Hero.markItemOwned(craftSelected[1]);
			}
			craftExitRequested = false;
			popState();
			pushState(101);
			return;
		}
		if(smeltingActive)
		{
			// Smelting lasts 50 frames. The cost of both ingredients is charged at the end,
			// whatever the outcome.
			if(++smeltTimer > 50)
			{
				int cost = Hero.zeroTable[craftSelected[0]] + Hero.zeroTable[craftSelected[1]];
				Game.heroes[0].addLong(-cost);
				if((craftResultIds = Hero.findRecipe(craftSelected[0], craftSelected[1])) == null)
				{
					smeltFailOpen = true;
					showDialog("\u597d\u50cf\u4ec0\u4e48\u90fd\u6ca1\u4ea7\u751f\uff01", null, null);
					messageOpen = false;
				}
				else
				{
					smeltDoneOpen = true;
					craftMessageIndex = 0;
					Vector messages;
					(messages = new Vector()).addElement("\u70bc\u5316\u6210\u529f\uff01");
					int length = craftResultIds.length;
					for(int i = 0; i < length; i++)
					{
						int length1 = craftResultIds[i].length;
						for(int j = 0; j < length1; j++)
						{
							int id;
							if((id = craftResultIds[i][j]) != -1)
							{
								// Result group 0 holds material ids, group 1 equipment templates
								// and group 2 item templates. -1 entries are skipped. Each gained
								// entry adds one line to the messages shown after the first line.
								switch(i)
								{
								case 0:
									Hero.markItemOwned(id);
									messages.addElement(new StringBuffer().append("\u83b7\u5f97\u6750\u6599\u201c")
											.append(Hero.itemNames[id]).append("\u201d\u3002").toString());
									break;
								case 1:
								{
									Card card;
									Hero.addItem(card = Card.create(0, id));
									messages.addElement(new StringBuffer().append("\u83b7\u5f97\u88c5\u5907\u201c")
											.append(card.getNameText()).append("\u201d\u3002").toString());
									break;
								}
								case 2:
								{
									Card card;
									Hero.collectItem(card = Card.create(1, id));
									messages.addElement(new StringBuffer().append("\u83b7\u5f97\u7269\u54c1\u201c")
											.append(card.getNameText()).append("\u201d\u3002").toString());
									break;
								}
								default:
									break;
								}
							}
						}
					}
					craftMessages = new String[messages.size()];
					int size = messages.size();
					for(int i = 0; i < size; i++)
					{
						craftMessages[i] = String.valueOf(messages.elementAt(i));
					}
					showDialog(craftMessages[craftMessageIndex], null, null);
				}
				craftSelected[0] = -1;
				craftSelected[1] = -1;
				smeltingActive = false;
				refreshCraftList();
			}
			return;
		}
		if(smeltDoneOpen)
		{
			// Mask 262144 steps through the result messages one at a time, and the dialog closes
			// after the last.
			if(BitFlags.isPressed(262144))
			{
				if(++craftMessageIndex >= craftMessages.length)
				{
					smeltDoneOpen = false;
				}
				else
				{
					showDialog(craftMessages[craftMessageIndex], null, null);
					messageOpen = false;
				}
				BitFlags.clear();
			}
			return;
		}
		if(smeltFailOpen)
		{
			if(BitFlags.isPressed(327680))
			{
				smeltFailOpen = false;
				BitFlags.clear();
			}
			return;
		}
		if(ingredientPicking)
		{
			if(BitFlags.isPressed(131072))
			{
				BitFlags.clear();
				ingredientPicking = false;
			}
			if(BitFlags.isPressed(327680))
			{
				BitFlags.clear();
				if(getPagedCount(craftState) > 0)
				{
					// Moves the material under the picker cursor into the active slot and takes
					// one unit out of its count. The list is then refreshed, so a material whose
					// count reaches 0 drops out.
					Hero.reduceItemCount(craftSelected[craftCursor] = craftIds[getPagedOffset(craftState)]);
					ingredientPicking = false;
					refreshCraftList();
				}
			}
			handlePagedInput(craftState);
			return;
		}
		if(ingredientPrompt)
		{
			if(BitFlags.isPressed(327680))
			{
				// The prompt starts a smelt only when both slots are filled and the player can pay
				// the combined price. Otherwise the confirmation is consumed without effect.
				if(craftSelected[0] != -1 && craftSelected[1] != -1)
				{
					int cost = Hero.zeroTable[craftSelected[0]] + Hero.zeroTable[craftSelected[1]];
					if(player.getLongStat() < cost)
					{
						notEnoughMoneyOpen = true;
						ingredientPrompt = false;
					}
					else
					{
						smeltingActive = true;
						ingredientPrompt = false;
						startSmelting();
						smeltTimer = 0;
					}
				}
				BitFlags.clear();
				return;
			}
			if(BitFlags.isPressed(4))
			{
				ingredientPrompt = false;
				BitFlags.clear();
				return;
			}
			if(BitFlags.isPressed(131072))
			{
				ingredientPrompt = false;
				craftExitRequested = true;
				BitFlags.clear();
			}
			return;
		}
		if(BitFlags.isPressed(8))
		{
			BitFlags.clear();
			ingredientPrompt = true;
			return;
		}
		// Masks 1 and 2 toggle between the two ingredient slots, and mask 8 opens the start
		// prompt.
		if(BitFlags.isPressed(1))
		{
			BitFlags.clear();
			if(--craftCursor < 0)
			{
				craftCursor = 1;
				return;
			}
		}
		else if(BitFlags.isPressed(2))
		{
			BitFlags.clear();
			if(++craftCursor >= 2)
			{
				craftCursor = 0;
				return;
			}
		}
		else if(BitFlags.isPressed(327680))
		{
			BitFlags.clear();
			// Confirming on a filled slot empties it and returns the material. On an empty slot it
			// opens the picker, but only if any material is listed.
			if(craftSelected[craftCursor] >= 0)
			{
				int removed = craftSelected[craftCursor];
				craftSelected[craftCursor] = -1;
				Hero.markItemOwned(removed);
				refreshCraftList();
				return;
			}
			if(getPagedCount(craftState) > 0)
			{
				ingredientPicking = true;
				return;
			}
		}
		else if(BitFlags.isPressed(131072))
		{
			craftExitRequested = true;
			BitFlags.clear();
		}
	}

	private static void drawCraftScreen(Graphics graphics)
	{
		rectTable = getFrameRects(67328);
		drawFrameInDefaultRect(graphics, 67328);
		currentRect = rectTable[12];
		GameUtil.drawSymbols(graphics, new StringBuffer().append(player.getLongStat()).append("").toString(), currentRect, false);
		for(int i = 0; i <= 1; i++)
		{
			currentRect = rectTable[i];
			if(!ingredientPrompt && !ingredientPicking && craftCursor == i)
			{
				drawFrameInRect(graphics, 67330, currentRect);
			}
			if(craftSelected[i] >= 0)
			{
				GameUtil.drawOutlinedText(graphics, Hero.itemNames[craftSelected[i]], currentRect[1] + currentRect[3] / 2,
						currentRect[2] + (currentRect[4] - Fonts.lineHeight) / 2, 17, 16777215, 0);
			}
			else
			{
				GameUtil.drawOutlinedText(graphics, "\u7a7a", currentRect[1] + currentRect[3] / 2,
						currentRect[2] + (currentRect[4] - Fonts.lineHeight) / 2, 17, 16777215, 0);
			}
		}
		currentRect = rectTable[2];
		if(ingredientPrompt)
		{
			drawBevel(graphics, currentRect, 1);
			int[] rect = currentRect;
			// The prompt outline changes colour every two frames, cycling flashPhase 0 to 3.
			switch(flashPhase)
			{
			case 0:
			case 1:
				drawColorFrame(graphics, rect[1] - 2, rect[2] - 1, rect[3] + 2, rect[4] + 4, 15001352);
				break;
			case 2:
			case 3:
				drawColorFrame(graphics, rect[1] - 2, rect[2] - 1, rect[3] + 2, rect[4] + 4, 16711680);
				break;
			default:
				break;
			}
			if(++flashPhase == 4)
			{
				flashPhase = 0;
			}
			drawFrameInRect(graphics, 67331, currentRect);
		}
		else
		{
			drawBevel(graphics, currentRect, 0);
		}
		currentRect = rectTable[3];
		GameUtil.drawOutlinedText(graphics, "\u6240\u9700\u91d1\u94b1:", currentRect[1] + currentRect[3] / 2,
				currentRect[2] + (currentRect[4] - Fonts.lineHeight) / 2, 17, 16777215, 0);
		currentRect = rectTable[4];
		int cost = 0;
		if(craftSelected[0] != -1)
		{
			cost = 0 + Hero.zeroTable[craftSelected[0]];
		}
		if(craftSelected[1] != -1)
		{
			cost += Hero.zeroTable[craftSelected[1]];
		}
		GameUtil.drawSymbols(graphics, new StringBuffer().append(cost).append("").toString(), currentRect, false);
		int[][] cells = { rectTable[5], rectTable[6], rectTable[7], rectTable[8] };
		int picking;
		if(ingredientPicking)
		{
			picking = 1;
		}
		else
		{
			picking = 0;
		}
		// An empty material list draws no rows, but the product, the smelting and its notices
		// below are drawn all the same.
		byte page = craftState[1];
		byte perPage = craftState[3];
		graphics.setFont(Fonts.smallFont);
		byte rows = craftState[3];
		int index;
		// Rows are drawn from the pager's absolute index and stop at the item count, so the last
		// page may show fewer than four rows.
		for(int i = 0; i < rows && (index = perPage * page + craftState[8] + i) < getPagedCount(craftState); i++)
		{
			int textColor;
			if(i == craftState[0] && picking != 0)
			{
				drawFrameInRect(graphics, 67330, cells[i]);
				textColor = 15001352;
			}
			else
			{
				graphics.setColor(11071986);
				textColor = 11071986;
			}
			GameUtil.drawOutlinedText(graphics, craftNames[index], cells[i][1] + 5, cells[i][2] + (cells[i][4] - Fonts.lineHeight) / 2,
					20, textColor, 0);
			GameUtil.drawSymbols(graphics, craftCounts[index],
					new int[] { cells[i][0], cells[i][1] + 40, cells[i][2], cells[i][3], cells[i][4] }, true);
		}
		currentRect = rectTable[9];
		drawScrollBar(graphics, getPagedCount(craftState), getPagedOffset(craftState), currentRect);
		GameUtil.drawOutlinedText(graphics, "\u5408\u6210\u7269:", rectTable[10][1] + rectTable[10][3] / 2,
				rectTable[10][2] + (rectTable[10][4] - Fonts.lineHeight) / 2, 17, 16777215, 0);
		String product = "\u65e0";
		currentRect = rectTable[11];
		if(craftSelected.length >= 2 && craftSelected[0] >= 0 && craftSelected[1] >= 0)
		{
			int recipe = -1;
			// A recipe lists the accepted first ingredients in [0] and the second ones in [1].
			// Slot 0 is matched against [0] and slot 1 against [1]; without a match the roles are
			// swapped, as Hero.findRecipe takes either order. A later matching recipe overrides an
			// earlier one.
			{
				int length = Hero.recipeTable.length;
				for(int i = 0; i < length; i++)
				{
					int length1 = Hero.recipeTable[i][0].length;
					for(int j = 0; j < length1; j++)
					{
						if(Hero.recipeTable[i][0][j] == craftSelected[0])
						{
							int length2 = Hero.recipeTable[i][1].length;
							for(int k = 0; k < length2; k++)
							{
								if(Hero.recipeTable[i][1][k] == craftSelected[1])
								{
									recipe = i;
								}
							}
						}
					}
				}
			}
			if(recipe == -1)
			{
				int length = Hero.recipeTable.length;
				for(int i = 0; i < length; i++)
				{
					int length1 = Hero.recipeTable[i][1].length;
					for(int j = 0; j < length1; j++)
					{
						if(Hero.recipeTable[i][1][j] == craftSelected[0])
						{
							int length2 = Hero.recipeTable[i][0].length;
							for(int k = 0; k < length2; k++)
							{
								if(Hero.recipeTable[i][0][k] == craftSelected[1])
								{
									recipe = i;
								}
							}
						}
					}
				}
			}
			if(recipe != -1)
			{
				// The product name is taken from [2] as a material, [3] as equipment or [4] as an
				// item. A later non-empty column overrides an earlier one.
				if(Hero.recipeTable[recipe][2][0] != -1)
				{
					product = Hero.itemNames[Hero.recipeTable[recipe][2][0]];
				}
				if(Hero.recipeTable[recipe][3][0] != -1)
				{
					Card card = Card.create(0, Hero.recipeTable[recipe][3][0]);
					product = card.getNameText();
				}
				if(Hero.recipeTable[recipe][4][0] != -1)
				{
					Card card = Card.create(1, Hero.recipeTable[recipe][4][0]);
					product = card.getNameText();
				}
			}
		}
		// The product text alternates fonts every two frames, with smeltAnimPhase cycling 0 to 3.
		if(smeltAnimPhase >= 2)
		{
			graphics.setFont(Fonts.normalFont);
		}
		else
		{
			graphics.setFont(Fonts.smallFont);
		}
		GameUtil.drawOutlinedText(graphics, product, currentRect[1] + currentRect[3] / 2,
				currentRect[2] + (currentRect[4] - Fonts.lineHeight) / 2, 17, 16776960, 0);
		if(++smeltAnimPhase == 4)
		{
			smeltAnimPhase = 0;
		}
		graphics.setFont(Fonts.smallFont);
		if(smeltingActive)
		{
			fillRectInArray(graphics, Fonts.menuOffsets, 16580045);
			drawFlowingBars(graphics);
			rectTable = getFrameRects(67329);
			fillRectInArray(graphics, rectTable[0], 7121108);
			drawBevel(graphics, rectTable[0], 0);
			currentRect = rectTable[1];
			GameUtil.drawOutlinedText(graphics, "\u7194\u70bc\u4e2d", currentRect[1] + currentRect[3] / 2,
					currentRect[2] + (currentRect[4] - Fonts.lineHeight) / 2, 17, 16777215, 0);
			currentRect = rectTable[2];
			fillRectInArray(graphics, currentRect, 0);
			// The progress bar grows with smeltTimer over 50 frames. For example, a 100-pixel bar
			// at timer 25 fills 50 pixels.
			int progress = currentRect[3] * smeltTimer / 50;
			fillColorRect(graphics, currentRect[1], currentRect[2], progress, currentRect[4], 16776960);
		}
		if(smeltFailOpen)
		{
			fillRectInArray(graphics, Fonts.menuOffsets, 16580045);
			drawFlowingBars(graphics);
			drawDialog(graphics);
		}
		if(smeltDoneOpen)
		{
			fillRectInArray(graphics, Fonts.menuOffsets, 16580045);
			drawFlowingBars(graphics);
			drawDialog(graphics);
		}
		if(notEnoughMoneyOpen)
		{
			showDialogAt(graphics, "\u6ca1\u6709\u8db3\u591f\u7684\u91d1\u94b1", null, null, 88, 104);
		}
	}

	/**
	 * Creates the eight bands spaced two band-heights apart. The band height is (menuOffsets[4] +
	 * 50) / 16, so the bands and gaps together cover a little more than that height.
	 */
	private static void startSmelting()
	{
		barY = new int[8];
		barHeight = (Fonts.menuOffsets[4] + 50) / 16;
		int length = barY.length;
		for(int i = 0; i < length; i++)
		{
			barY[i] = (i << 1) * barHeight;
		}
	}

	/**
	 * Each band rises 2 pixels per frame. Once it is fully above the top, it restarts at
	 * menuOffsets[4].
	 */
	private static void drawFlowingBars(Graphics graphics)
	{
		int length = barY.length;
		for(int i = 0; i < length; i++)
		{
			graphics.setColor(16744803);
			graphics.fillRect(0, barY[i], 176, barHeight);
			barY[i] -= 2;
			if(barY[i] < -barHeight)
			{
				barY[i] = Fonts.menuOffsets[4];
			}
		}
	}

	/**
	 * Builds the quest list from Hero.questIds, skipping hidden quests. questTexts stores each
	 * quest's title at index 2 * id and its description at 2 * id + 1. Progress 1 to 99 and
	 * progress 100 map to two status labels, and any other value gives an empty status.
	 */
	private static final void loadQuestRows()
	{
		Vector rows = new Vector();
		Vector names = new Vector();
		int size = Hero.recentIds.size();
		for(int i = 0; i < size; i++)
		{
			int questId = Integer.parseInt((String) Hero.recentIds.elementAt(i));
			if(Game.questHidden[questId] == 0)
			{
				names.addElement(Game.questTexts[questId << 1]);
				Vector row;
				(row = new Vector()).addElement(new StringBuffer().append(String.valueOf(i)).append(" ")
						.append(Game.questTexts[questId << 1]).toString());
				String desc = Game.questTexts[(questId << 1) + 1];
				row.addElement(new StringBuffer().append(" ").append(desc).toString());
				String status = "";
				if(Game.questProgress[questId] == 1)
				{
					status = new StringBuffer().append(status).append(" \u672a\u5b8c\u6210").toString();
				}
				else if(Game.questProgress[questId] > 1 && Game.questProgress[questId] <= 99)
				{
					status = new StringBuffer().append(status).append(" \u672a\u5b8c\u6210").toString();
				}
				else if(Game.questProgress[questId] == 100)
				{
					status = new StringBuffer().append(status).append(" \u5df2\u5b8c\u6210").toString();
				}
				row.addElement(status);
				rows.addElement(row);
			}
		}
		questRows = vectorsToStringArrays(rows);
		int length = (questNames = new String[names.size()]).length;
		for(int i = 0; i < length; i++)
		{
			questNames[i] = (String) names.elementAt(i);
		}
		sortQuestRows();
		scrollPagedTo(questPager, questNames.length);
	}

	// Finished quests first, unfinished ones after.
	private static void sortQuestRows()
	{
		// Two passes keep the original order inside each group. Rows whose status differs from the
		// first label, including empty status, come first.
		String[][] sorted = new String[questRows.length][];
		String[] sortedNames = new String[questNames.length];
		int n = 0;
		int length = questRows.length;
		for(int i = 0; i < length; i++)
		{
			if(!questRows[i][2].equals(" \u672a\u5b8c\u6210"))
			{
				sorted[n] = new String[questRows[i].length];
				sortedNames[n] = questNames[i];
				sorted[n++] = questRows[i];
			}
		}
		int length1 = questRows.length;
		for(int i = 0; i < length1; i++)
		{
			if(questRows[i][2].equals(" \u672a\u5b8c\u6210"))
			{
				sorted[n] = new String[questRows[i].length];
				sortedNames[n] = questNames[i];
				sorted[n++] = questRows[i];
			}
		}
		questNames = sortedNames;
		questRows = sorted;
	}

	/**
	 * Draws the visible quest rows. Unselected rows show the name clipped to 67 pixels. The
	 * selected row shows name and status as a marquee that moves left one pixel per frame and
	 * restarts once the tick exceeds eight pixels per character plus the cell width.
	 */
	private static void drawQuestList(Graphics graphics, byte[] pager, String[] names, int[][] cells, String[][] rows)
	{
		if(pager[2] <= 0)
		{
			return;
		}
		byte page = pager[1];
		byte perPage = pager[3];
		graphics.setFont(Fonts.smallFont);
		byte count = pager[3];
		for(int i = 0; i < count; i++)
		{
			int[] cellRect;
			(cellRect = new int[5])[1] = cells[i][1] + 5;
			cellRect[2] = cells[i][2] + (cells[i][4] - Fonts.lineHeight) / 2;
			cellRect[3] = 67;
			cellRect[4] = 15;
			int rowIdx;
			if((rowIdx = perPage * page + pager[8] + i) >= getPagedCount(pager))
			{
				break;
			}
			String line = new StringBuffer().append(names[rowIdx]).append(" ").append(rows[rowIdx][2]).toString();
			if(i == pager[0])
			{
				graphics.setClip(cellRect[1] - 10, cellRect[2] - 5, cellRect[3] + 42, cellRect[4] + 10);
				drawFrameInRect(graphics, 67073, cells[i]);
				int x = cellRect[1];
				int y = cellRect[2];
				int w = cellRect[3];
				int h = cellRect[4];
				int endX = x + w - 5;
				// Restart the marquee when the selected text changes.
				if(line != null && lastText != null && lastText.compareTo(line) != 0)
				{
					textScrollTick = 0;
				}
				lastText = line;
				graphics.setClip(x + 8, y, w, h);
				if(endX == endX - line.length() * 7 - w)
				{
					endX += w;
				}
				// The marquee starts at the right end of the text box and moves left by
				// textScrollTick pixels.
				int drawX = endX - textScrollTick;
				if(textScrollTick > (line.length() << 3) + w)
				{
					textScrollTick = 0;
				}
				textScrollTick++;
				GameUtil.drawOutlinedText(graphics, line, drawX, y, 20, 15001352, 0);
			}
			else
			{
				graphics.setClip(cellRect[1], cellRect[2], 67, 15);
				GameUtil.drawOutlinedText(graphics, names[rowIdx], cells[i][1] + 5,
						cells[i][2] + (cells[i][4] - Fonts.lineHeight) / 2 + 2, 20, 11071986, 0);
			}
		}
	}

	/**
	 * Keeps only the titles and combination lists whose recipeKnown flag is positive, in table
	 * order, so recipeNames[i] and recipeData[i] describe the same entry.
	 */
	private static final void initRecipeScreen()
	{
		recipeScrollDelay = 50;
		recipeScrollX = 1000;
		recipeDetailOpen = false;
		int known = 0;
		for(int i = 0; i < recipeKnown.length; i++)
		{
			if(recipeKnown[i] > 0)
			{
				known++;
			}
		}
		recipeNames = new String[known];
		int n = 0;
		for(int i = 0; i < recipeTitles.length; i++)
		{
			if(recipeKnown[i] > 0)
			{
				recipeNames[n++] = recipeTitles[i];
			}
		}
		recipeData = new String[recipeNames.length][];
		int m = 0;
		for(int i = 0; i < recipeIngredients.length; i++)
		{
			if(recipeKnown[i] > 0)
			{
				recipeData[m] = new String[recipeIngredients[i].length];
				recipeData[m++] = recipeIngredients[i];
			}
		}
		scrollPagedTo(recipePager, recipeNames.length);
	}

	/**
	 * Prints the combinations of one title, one per 16-pixel line. Lines wider than the panel
	 * scroll horizontally. recipeScrollX counts quarter pixels, so after the delay a line moves
	 * one pixel every four frames. Every long line shares the same scroll position.
	 */
	private static void drawRecipeDetail(Graphics graphics, int index)
	{
		rectTable = getFrameRects(67585);
		drawFrameInDefaultRect(graphics, 67585);
		currentRect = rectTable[1];
		int lineY = 0;
		if(recipeData.length > 0 && recipeNames.length > 0 && recipeData[index].length > 0 && recipeData[index] != null)
		{
			int length = recipeData[index].length;
			for(int i = 0; i < length; i++)
			{
				if(recipeData[index][i] != null)
				{
					int textWidth;
					if((textWidth = recipeData[index][i].length() * Fonts.wideCharWidth) > currentRect[3] - currentRect[1])
					{
						if(recipeScrollX == 1000)
						{
							recipeScrollX = currentRect[3];
						}
						graphics.setClip(currentRect[1], currentRect[2], currentRect[3], currentRect[4]);
						drawAnchoredText(graphics, recipeData[index][i],
								new int[] { currentRect[0], recipeScrollX / 4, currentRect[2] + lineY, currentRect[3], currentRect[4] }, 20);
						if(recipeScrollDelay > 0)
						{
							recipeScrollDelay--;
						}
						else
						{
							recipeScrollX--;
						}
						// A long line wraps back to the panel width once it is 20 pixels past
						// fully scrolled out.
						if(recipeScrollX / 4 <= currentRect[1] - textWidth - 20)
						{
							recipeScrollX = currentRect[3];
						}
					}
					else
					{
						drawAnchoredText(graphics, recipeData[index][i],
								new int[] { currentRect[0], currentRect[1], currentRect[2] + lineY, currentRect[3], currentRect[4] }, 17);
					}
					lineY += 16;
				}
			}
		}
		if(lineY == 0)
		{
			drawAnchoredText(graphics, "\u7a7a", currentRect, 65);
		}
	}

	/**
	 * Names are centred in their cells. Rows come from the same pager arithmetic as the quest list
	 * and stop at the item count.
	 */
	private static void drawRecipeList(Graphics graphics, byte[] pager, String[] names, int[][] cells)
	{
		if(pager[2] <= 0)
		{
			return;
		}
		byte page = pager[1];
		byte perPage = pager[3];
		graphics.setFont(Fonts.smallFont);
		byte count = pager[3];
		int rowIdx;
		for(int i = 0; i < count && (rowIdx = perPage * page + pager[8] + i) < getPagedCount(pager); i++)
		{
			int textColor;
			if(i == pager[0])
			{
				drawFrameInRect(graphics, 67586, cells[i]);
				textColor = 15001352;
			}
			else
			{
				graphics.setColor(11071986);
				textColor = 11071986;
			}
			GameUtil.drawOutlinedText(graphics, names[rowIdx], cells[i][1] + cells[i][3] / 2,
					cells[i][2] + (cells[i][4] - Fonts.lineHeight) / 2, 17, textColor, 0);
		}
	}

	/**
	 * Creates the stock of the current shop and builds string rows of "id name", " price", " info"
	 * and " icon". The name, price and icon are then recovered by cutting each string after its
	 * first space. For example, "12 abc" yields "abc". Only the text after the id's space is kept,
	 * so names may themselves contain spaces.
	 */
	private static void loadShopItems()
	{
		Vector vector = new Vector();
		int length = (shopItems = Card.createAll((int) Game.shopId)).length;
		for(int i = 0; i < length; i++)
		{
			Card card = shopItems[i];
			Vector row;
			(row = new Vector()).addElement(new StringBuffer().append(String.valueOf(card.getId())).append(" ").append(card.getNameText())
					.toString());
			row.addElement(new StringBuffer().append(" ").append(String.valueOf(card.getPrice())).toString());
			row.addElement(new StringBuffer().append(" ").append(card.getTip()).toString());
			row.addElement(new StringBuffer().append(" ").append(card.getIconId()).toString());
			vector.addElement(row);
		}
		shopNames = new String[(shopRows = vectorsToStringArrays(vector)).length];
		shopPrices = new String[shopRows.length];
		shopIcons = new String[shopRows.length];
		int length1 = shopNames.length;
		for(int i = 0; i < length1; i++)
		{
			int nameStart = shopRows[i][0].indexOf(" ") + 1;
			int nameEnd = shopRows[i][0].length();
			shopNames[i] = shopRows[i][0].substring(nameStart, nameEnd);
			int priceStart = shopRows[i][1].indexOf(" ") + 1;
			int priceEnd = shopRows[i][1].length();
			shopPrices[i] = shopRows[i][1].substring(priceStart, priceEnd);
			int iconStart = shopRows[i][3].indexOf(" ") + 1;
			int iconEnd = shopRows[i][3].length();
			shopIcons[i] = shopRows[i][3].substring(iconStart, iconEnd);
		}
		scrollPagedTo(shopState, shopRows.length);
	}

	private static final void updateShopScreen()
	{
		if(messageOpen)
		{
			if(BitFlags.isPressed(327680))
			{
				messageOpen = false;
			}
			return;
		}
		if(moneyShortOpen)
		{
			if(BitFlags.isPressed(327680))
			{
				moneyShortOpen = false;
			}
			return;
		}
		// In buy mode, mask 1 raises and mask 2 lowers the count, clamped to 1..99.
		if(shopBuyMode)
		{
			if(BitFlags.isPressed(1))
			{
				if(++buyCount > 99)
				{
					buyCount = 99;
					return;
				}
			}
			else if(BitFlags.isPressed(2))
			{
				if(--buyCount <= 0)
				{
					buyCount = 1;
					return;
				}
			}
			else
			{
				if(BitFlags.isPressed(327680) && buyCount > 0)
				{
					int total;
					// The full price of all units is checked against the gold of Game.heroes[0]
					// and charged once. Equipment gets a fresh card per unit from its template,
					// while category-1 purchases pass the same shop card to addItem once per unit.
					if((total = selectedShopItem.getPrice() * buyCount) <= Game.heroes[0].getLongStat())
					{
						Game.heroes[0].addLong(-total);
						for(int i = 0; i < buyCount; i++)
						{
							if(selectedShopItem.getCategory() == 0)
							{
								Hero.addItem(Card.create(selectedShopItem.getCategory(), selectedShopItem.getId()));
							}
							else if(selectedShopItem.getCategory() == 1)
							{
								Hero.collectItem(selectedShopItem);
							}
						}
						shopBuyMode = false;
						return;
					}
					moneyShortOpen = true;
					return;
				}
				if(BitFlags.isPressed(131072))
				{
					shopBuyMode = false;
				}
			}
			return;
		}
		int pick = handleListScroll(shopCursor);
		if(BitFlags.isPressed(1) || BitFlags.isPressed(2) || BitFlags.isPressed(4) || BitFlags.isPressed(8))
		{
			scrollDelay = 10;
			textScrollX = 0;
		}
		if(BitFlags.hasInput())
		{
			textScrollX = 0;
		}
		switch(pick)
		{
		case -2:
			popState();
			// Leaving the shop returns to game state 10 when Game.returnState is 10, and otherwise
			// to state 5.
			if(Game.returnState == 10)
			{
				Game.setGameState((byte) 10);
				break;
			}
			Game.setGameState((byte) 5);
			break;
		case -1:
			if(shopRows.length > 0)
			{
				// Cells beyond the stocked items show a notice instead of opening buy mode.
				if(shopCursor[0] < shopIcons.length)
				{
					buyCount = 1;
					shopBuyMode = true;
					selectedShopItem = shopItems[shopCursor[0]];
					break;
				}
				showDialog("\u6ca1\u6709\u7269\u54c1\uff01", "\u786e\u5b9a", null);
				return;
			}
			return;
		default:
			return;
		}
		// Only the paths that break out of the switch reach this clear. The paths that return keep
		// the current input.
		BitFlags.clear();
	}

	/**
	 * Every visible cell gets a frame, a different one for the cursor cell. Cells with an item
	 * also get the icon, a price tag sprite and the price. The icon ids are parsed back from the
	 * strings built by loadShopItems.
	 */
	private static final void drawShopList(Graphics graphics, int[] list, int[][] cells, String[] icons, String[] prices)
	{
		int firstRow = list[5];
		int length = cells.length;
		for(int i = 0; i < length; i++)
		{
			if(i + firstRow == list[0])
			{
				drawFrameInRect(graphics, 67841, cells[i]);
			}
			else
			{
				drawFrameInRect(graphics, 67842, cells[i]);
			}
			int iconId;
			if(i + firstRow >= icons.length)
			{
				iconId = -1;
			}
			else
			{
				iconId = Integer.parseInt(icons[i + firstRow]);
			}
			if(iconId >= 0)
			{
				Game.drawIcon(graphics, (byte) 2, iconId, cells[i][1] + cells[i][3] / 2, cells[i][2] + cells[i][4] / 2);
				drawFrameSprites(graphics, 67843, cells[i][1] + cells[i][3] / 2, cells[i][2] + cells[i][4] - 5);
				// The price is centred on the cell width plus eight pixels per character. For
				// example, a 40-pixel cell with a three-digit price starts at x + (40 + 6 + 24) /
				// 2 - 2 = x + 33.
				GameUtil.drawSymbols(graphics, prices[i + firstRow],
						new int[] { cells[i][0], cells[i][1] + (cells[i][3] + 6 + (prices[i + firstRow].length() << 3)) / 2 - 2,
								cells[i][2] + cells[i][4] - 5, 0, 0 }, true);
			}
		}
	}

	/**
	 * Fills the rectangle with a fixed colour and restores the caller's colour, so the text drawn
	 * after it keeps its own colour.
	 */
	private static void fillDarkRect(Graphics graphics, int[] rect)
	{
		int color = graphics.getColor();
		graphics.setColor(10851696);
		graphics.fillRect(rect[1], rect[2], rect[3], rect[4]);
		graphics.setColor(color);
	}
}
