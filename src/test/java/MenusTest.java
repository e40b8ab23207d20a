import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 5, the in-game menus, the shop and crafting: each test starts level 0 from the title of the
 * running game (CMIDlet in the emulator) and works the screens with a player's keys.
 */
public class MenusTest
{
	static final int SOFT1 = -6, SOFT2 = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42, POUND = 35;

	/** Starts the game. The loop of a game that another test class started ends before. */
	@BeforeClass
	public static void startGame() throws Exception
	{
		Game.running = false;
		Thread.sleep(300);
		// The new game's loop sets state 1 once it has loaded the screens.
		Game.gameState = 0;
		// The intro moves one step a frame: quick frames until the title (a new game sets 70 ms).
		Game.frameDelay = 5;
		Emulator.start("CMIDlet");
		waitUntil(() -> Settings.state == 1 && Game.gameState == 1, 60000, "title");
	}

	/** Ends the loop, so that the next test class starts its own game alone. */
	@AfterClass
	public static void stopGame() throws Exception
	{
		Game.running = false;
		Thread.sleep(300);
		Game.frameDelay = 70;
	}

	/** A new game on level 0 from the title (the game goes back to the title first, as leaving a level does). */
	@Before
	public void newGame() throws Exception
	{
		if(Game.gameState != 1)
		{
			synchronized(Game.class)
			{
				Game.setGameState((byte) 3);
			}
		}
		waitUntil(() -> Settings.state == 1 && Game.gameState == 1, 60000, "title");
		Settings.saveStatus = Game.checkSave();
		key(FIRE);
		if(Settings.saveStatus == 1)
		{
			key(SOFT1);
		}
		waitUntil(() -> Game.gameState == 5 && Game.hero != null, 5000, "level 0");
		// quicker frames keep the tests short; everything in the game counts frames
		Game.frameDelay = 20;
	}

	/** Job 1: the attribute menu opens each of its screens; back goes to the menu and then to play. */
	@Test
	public void attributeMenuOpensItsScreens() throws Exception
	{
		key(SOFT2);
		assertEquals(101, Settings.state);
		assertEquals(6, Game.gameState);
		int[] screens = { 102, 104, 103, 105, 106 };
		for(int i = 0; i < screens.length; i++)
		{
			toEntry(i);
			key(FIRE);
			assertEquals(screens[i], Settings.state);
			key(SOFT2);
			assertEquals(101, Settings.state);
		}
		key(SOFT2);
		assertEquals(5, Game.gameState);
		assertEquals(-1, Settings.stackTop);
	}

	/** Job 2: status shows level, gold, XP, HP, MP and stats, and follows a level-up and new gear. */
	@Test
	public void statusFollowsLevelUpAndGear() throws Exception
	{
		open(0);
		assertEquals(102, Settings.state);
		BufferedImage before = Emulator.screenshot();
		key(SOFT2);
		key(SOFT2);
		synchronized(Game.class)
		{
			Game.hero.stats[32] = Game.hero.stats[11];
		}
		waitUntil(() -> Game.hero.stats[16] == 1, 2000, "level-up in play");
		open(0);
		BufferedImage levelled = Emulator.screenshot();
		int[][] r = Settings.getFrameRects(66048);
		for(int i = 2; i <= 11; i++)
		{
			assertTrue("a value in marker " + i, white(levelled, r[i]));
		}
		// 2 level, 3 gold, 4 XP, 5 HP, 6 MP, 7 attack, 9 defence
		for(int i : new int[] { 2, 4, 5, 6, 7, 9 })
		{
			assertFalse("marker " + i + " after the level-up", same(before, levelled, r[i]));
		}
		assertTrue(same(before, levelled, r[3]));
		synchronized(Game.class)
		{
			Card shoes = Card.create(0, 2);
			Hero.addItem(shoes);
			assertTrue(Game.hero.equipItem(shoes));
		}
		key(SOFT2);
		open(0);
		assertFalse("defence after new shoes", same(levelled, Emulator.screenshot(), r[9]));
	}

	/** Job 3: bag tabs, an entry's text, a potion, equipping and taking off, selling for a quarter. */
	@Test
	public void bagUsesEquipsAndSells() throws Exception
	{
		Card sword;
		synchronized(Game.class)
		{
			Hero.addItem(sword = Card.create(0, 0));
			Game.hero.stats[1] = 100;
		}
		open(2);
		assertEquals(103, Settings.state);
		assertTrue(shows("全部"));
		key(POUND);
		assertTrue(shows("武器"));
		key(STAR);
		assertTrue(shows("全部"));

		Card potion = find(Hero.inventory, 1, 0);
		select(potion);
		assertTrue(shows("行走江湖必备的伤药"));
		key(FIRE);
		assertTrue(shows("使用"));
		key(FIRE);
		key(FIRE);
		assertEquals(150, Game.hero.stats[1]);
		assertEquals(2, potion.getCount());

		int attack = Game.hero.stats[5];
		Card worn = (Card) Hero.equippedItems.get(String.valueOf(Game.hero.equipSlots[0]));
		select(sword);
		key(FIRE);
		assertTrue(shows("穿上"));
		key(FIRE);
		key(FIRE);
		assertTrue(shows("成功穿上装备！"));
		key(FIRE);
		assertEquals(sword.getKey(), Game.hero.equipSlots[0]);
		select(sword);
		key(FIRE);
		assertTrue(shows("卸下[主角]"));
		key(FIRE);
		assertEquals(-1, Game.hero.equipSlots[0]);
		assertEquals(attack - 5, Game.hero.stats[5]);

		int gold = Game.hero.getLongStat();
		select(worn);
		key(FIRE);
		key(DOWN);
		key(FIRE);
		assertTrue(shows("确定卖出？"));
		assertEquals(gold, Game.hero.getLongStat());
		key(SOFT1);
		assertEquals(gold + 100 / 4, Game.hero.getLongStat());
		assertNull(Hero.findItem(String.valueOf(worn.getKey())));
		Card ether = find(Hero.inventory, 1, 1);
		select(ether);
		key(FIRE);
		key(DOWN);
		key(FIRE);
		key(SOFT1);
		assertEquals("a quarter of 30, rounded down", gold + 25 + 7, Game.hero.getLongStat());
		assertEquals(1, ether.getCount());
	}

	/** Job 4: each slot's picker lists its gear; gear above the hero's level is refused; gear changes stats. */
	@Test
	public void equipmentPickerLevelAndStats() throws Exception
	{
		Card ring, shoes;
		synchronized(Game.class)
		{
			Hero.addItem(Card.create(0, 0));
			Hero.addItem(shoes = Card.create(0, 2));
			Hero.addItem(ring = Card.create(0, 4));
		}
		open(1);
		assertEquals(104, Settings.state);
		// slots 0 weapon, 1 armour, 2 shoes, 3 helmet, 4 ring, in the code's cursor map
		int[][] moves = { {}, { DOWN }, { RIGHT }, { RIGHT }, { UP } };
		int[] sizes = { 2, 1, 1, 0, 1 };
		for(int slot = 0; slot < 5; slot++)
		{
			for(int k : moves[slot])
			{
				key(k);
			}
			key(FIRE);
			Vector list = ((Vector[][]) field("itemLists"))[0][slot];
			assertEquals("slot " + slot, sizes[slot], list.size());
			for(int i = 0; i < list.size(); i++)
			{
				assertEquals(slot, ((Card) Hero.equippedItems.get(list.elementAt(i))).getType());
			}
			if(sizes[slot] == 0)
			{
				assertTrue(shows("没有可用的装备！"));
				key(FIRE);
				continue;
			}
			assertTrue(shows(((Card) Hero.equippedItems.get(list.elementAt(0))).getNameText()));
			if(slot != 4)
			{
				key(SOFT2);
			}
		}
		int attack = Game.hero.stats[5];
		key(FIRE);
		assertTrue(shows("等级不足，5级才可装备！"));
		assertEquals(-1, Game.hero.equipSlots[4]);
		assertEquals(attack, Game.hero.stats[5]);
		key(FIRE);
		key(SOFT2);

		// the level is enough when it equals the requirement: shoes need level 1
		key(DOWN);
		key(LEFT);
		key(FIRE);
		key(FIRE);
		assertTrue(shows("等级不足，1级才可装备！"));
		key(FIRE);
		key(SOFT2);
		synchronized(Game.class)
		{
			Game.hero.stats[32] = Game.hero.stats[11];
			Game.hero.checkLevelUp();
		}
		int defence = Game.hero.stats[0];
		key(FIRE);
		key(FIRE);
		assertTrue(shows("装备草鞋！"));
		assertEquals(shoes.getKey(), Game.hero.equipSlots[2]);
		assertEquals(defence + 3, Game.hero.stats[0]);
		assertFalse(ring.getKey() == Game.hero.equipSlots[4]);
	}

	/** Job 5: a skill's text shows; putting it on key 3 makes 3 cast it in play, also in a new game after a game over. */
	@Test
	public void skillOnQuickKeyCasts() throws Exception
	{
		for(int game = 0; game < 2; game++)
		{
			open(3);
			assertEquals(105, Settings.state);
			assertTrue(shows("旋风斩"));
			assertTrue(shows("挥刀旋转，攻击身边的敌人"));
			key(FIRE);
			key(RIGHT);
			key(FIRE);
			assertEquals(0, Settings.quickSlots[1]);
			assertEquals(19, Game.hero.skillConfigs[7][4]);
			key(SOFT2);
			key(SOFT2);
			key(SOFT2);
			assertEquals(5, Game.gameState);
			synchronized(Game.class)
			{
				Hero.cooldowns[1] = 1500;
			}
			int mp = Game.hero.stats[3];
			key('1');
			assertEquals("key 1 has no skill", mp, Game.hero.stats[3]);
			key('3');
			waitUntil(() -> Game.hero.stats[3] == mp - Hero.magicCosts[0][1], 2000, "skill cast with key 3");
			if(game == 0)
			{
				synchronized(Game.class)
				{
					Game.hero.takeHit(Game.hero, 10000);
				}
				waitUntil(() -> Game.gameState == 1, 20000, "game over");
				newGame();
				assertArrayEquals("quick slots of the last game", new short[] { -1, -1, -1, -1 }, Settings.quickSlots);
			}
		}
		synchronized(Game.class)
		{
			java.util.Arrays.fill(Game.hero.skillSlots, null);
			java.util.Arrays.fill(Settings.quickSlots, (short) -1);
		}
		open(3);
		key(FIRE);
		key(FIRE);
		assertEquals(105, Settings.state);
		assertFalse("slot step with no skills", (Boolean) field("slotAssignMode"));
	}

	/** Job 6: the quest list shows titles and descriptions, finished quests first, hidden ones not. */
	@Test
	public void questListFinishedFirst() throws Exception
	{
		for(int id = 0; id < 4; id++)
		{
			Hero.recordId(id);
		}
		open(4);
		assertEquals(106, Settings.state);
		List<String> texts = Emulator.drawnTexts();
		int done = indexOf(texts, "寻找药草"), first = indexOf(texts, "清剿山贼"), third = indexOf(texts, "铁匠的委托");
		assertTrue(texts.toString(), done >= 0 && done < first && first < third);
		assertTrue(texts.get(done).contains("已完成"));
		assertEquals(-1, indexOf(texts, "隐秘的传闻"));
		assertTrue(shows("为村里的郎中采回三株青彬叶。"));
		key(DOWN);
		assertTrue(shows("清剿山贼  未完成"));
		assertTrue(shows("打败村外的山贼，还村子一个安宁。"));
		key(SOFT2);
		assertEquals(101, Settings.state);
	}

	/** Job 7: the system menu continues, shows the help and goes back to the title after asking. */
	@Test
	public void systemMenuContinueHelpTitle() throws Exception
	{
		key(SOFT1);
		assertEquals(108, Settings.state);
		key(FIRE);
		assertEquals(5, Game.gameState);
		assertEquals(-1, Settings.stackTop);
		key(SOFT1);
		key(DOWN);
		key(FIRE);
		assertTrue(shows("*键：商城"));
		key(SOFT2);
		assertFalse(shows("*键：商城"));
		key(DOWN);
		key(FIRE);
		assertTrue(shows("返回主菜单？"));
		assertEquals(108, Settings.state);
		key(SOFT1);
		assertEquals(1, Settings.state);
		assertEquals(1, Game.gameState);
		assertNull(Game.hero);
	}

	/** Job 8: the shop sells 1-99 pieces for enough gold, shows a notice without it, and returns to play. */
	@Test
	public void shopBuysWithGold() throws Exception
	{
		key(STAR);
		assertEquals(107, Settings.state);
		assertEquals(0, Game.shopId);
		assertTrue(shows("青锋剑"));
		int swords = count(0, 0);
		key(FIRE);
		key(DOWN);
		assertTrue(shows("总价:100"));
		key(UP);
		key(UP);
		assertTrue(shows("总价:300"));
		key(FIRE);
		assertEquals(1000 - 300, Game.hero.getLongStat());
		assertEquals(swords + 3, count(0, 0));

		synchronized(Game.class)
		{
			Game.hero.addLong(99 - Game.hero.getLongStat());
		}
		key(FIRE);
		key(FIRE);
		assertTrue(shows("金币不足！"));
		assertEquals(99, Game.hero.getLongStat());
		assertEquals(swords + 3, count(0, 0));
		key(FIRE);
		synchronized(Game.class)
		{
			Game.hero.addLong(1);
		}
		key(FIRE);
		assertEquals("exactly the gold owned is enough", 0, Game.hero.getLongStat());
		assertEquals(swords + 4, count(0, 0));
		key(SOFT2);
		assertEquals(5, Game.gameState);
		assertEquals(-1, Settings.stackTop);
	}

	/** Job 9: crafting makes the recipe's product, or nothing; the recipe book opens and goes back. */
	@Test
	public void craftingAndRecipeBook() throws Exception
	{
		// buy one 青彬叶 (stock 8) and three 五品陨铁 (stock 9) in the shop
		key(STAR);
		key(DOWN);
		key(DOWN);
		key(RIGHT);
		key(RIGHT);
		key(FIRE);
		key(FIRE);
		key(RIGHT);
		key(FIRE);
		key(UP);
		key(UP);
		key(FIRE);
		key(SOFT2);
		assertEquals(1, Hero.itemCounts[1]);
		assertEquals(3, Hero.itemCounts[14]);
		int gold = Game.hero.getLongStat();
		int cloth = count(0, 1);

		key('0');
		assertEquals(88, Settings.state);
		key(FIRE);
		key(FIRE);
		key(DOWN);
		key(FIRE);
		key(FIRE);
		assertTrue(shows("布衣"));
		key(RIGHT);
		key(FIRE);
		waitUntil(() -> shows("炼化成功！"), 6000, "smelting");
		key(FIRE);
		assertTrue(shows("获得装备“布衣”。"));
		key(FIRE);
		assertEquals(cloth + 1, count(0, 1));
		assertEquals(0, Hero.itemCounts[1]);
		assertEquals(2, Hero.itemCounts[14]);
		assertEquals(gold, Game.hero.getLongStat());

		key(FIRE);
		key(FIRE);
		key(DOWN);
		key(FIRE);
		key(FIRE);
		key(RIGHT);
		key(FIRE);
		waitUntil(() -> shows("好像什么都没产生！"), 6000, "smelting");
		key(FIRE);
		assertEquals(0, Hero.itemCounts[14]);
		key(SOFT2);
		assertEquals(101, Settings.state);
		key(SOFT2);
		assertEquals(5, Game.gameState);

		key(POUND);
		assertEquals(110, Settings.state);
		assertTrue(shows("炼 化 心 得"));
		key(SOFT2);
		assertEquals(101, Settings.state);
		key(SOFT2);
		assertEquals(5, Game.gameState);
	}

	/** Rule: a recipe is found with its two materials in either order; other pairs give nothing. */
	@Test
	public void recipeLookup()
	{
		int[][] cloth = { { -1 }, { 1 }, { -1 } };
		assertArrayEquals(cloth, Hero.findRecipe(14, 1));
		assertArrayEquals(cloth, Hero.findRecipe(1, 14));
		assertArrayEquals("a row with several second materials", new int[][] { { -1 }, { -1 }, { 0 } }, Hero.findRecipe(3, 0));
		assertNull(Hero.findRecipe(14, 14));
	}

	// --- keys, screens and the bag

	/** Presses a key and waits until the game loop has run a frame after it. */
	static void key(int code) throws Exception
	{
		Emulator.press(code);
		int frame = Game.frameCount;
		waitUntil(() -> Game.frameCount >= frame + 3, 2000, "game loop");
	}

	/** Right soft key, then the attribute menu's entry (its cursor starts where it was left). */
	static void open(int entry) throws Exception
	{
		key(SOFT2);
		toEntry(entry);
		key(FIRE);
	}

	static void toEntry(int entry) throws Exception
	{
		for(int i = ((byte[]) field("attributeMenuState"))[0]; i != entry; i += i < entry ? 1 : -1)
		{
			key(i < entry ? DOWN : UP);
		}
	}

	static boolean shows(String text)
	{
		return indexOf(Emulator.drawnTexts(), text) >= 0;
	}

	static int indexOf(List<String> texts, String text)
	{
		for(int i = 0; i < texts.size(); i++)
		{
			if(texts.get(i).contains(text))
			{
				return i;
			}
		}
		return -1;
	}

	/** Moves the bag cursor onto the card (on the current tab). */
	static void select(Card card) throws Exception
	{
		Vector list = ((Vector[]) field("tabLists"))[((Number) field("bagIndex")).intValue()];
		int target = list.indexOf(String.valueOf(card.getKey()));
		assertTrue(target >= 0);
		int cursor = ((int[]) field("itemCursor"))[0];
		for(; cursor < target; cursor++)
		{
			key(RIGHT);
		}
		for(; cursor > target; cursor--)
		{
			key(LEFT);
		}
		assertEquals(target, ((int[]) field("itemCursor"))[0]);
	}

	static Card find(Hashtable bag, int category, int id)
	{
		for(Enumeration e = bag.elements(); e.hasMoreElements();)
		{
			Card c = (Card) e.nextElement();
			if(c.getCategory() == category && c.getId() == id)
			{
				return c;
			}
		}
		return null;
	}

	/** Pieces of equipment id in the bag. */
	static int count(int category, int id)
	{
		int n = 0;
		for(Enumeration e = Hero.equippedItems.elements(); e.hasMoreElements();)
		{
			Card c = (Card) e.nextElement();
			n += c.getCategory() == category && c.getId() == id ? c.getCount() : 0;
		}
		return n;
	}

	static Object field(String name) throws Exception
	{
		Field f = Settings.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static boolean white(BufferedImage a, int[] rect)
	{
		for(int y = rect[2]; y < rect[2] + rect[4]; y++)
		{
			for(int x = rect[1]; x < rect[1] + rect[3]; x++)
			{
				if((a.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF)
				{
					return true;
				}
			}
		}
		return false;
	}

	static boolean same(BufferedImage a, BufferedImage b, int[] rect)
	{
		for(int y = rect[2]; y < rect[2] + rect[4]; y++)
		{
			for(int x = rect[1]; x < rect[1] + rect[3]; x++)
			{
				if(a.getRGB(x, y) != b.getRGB(x, y))
				{
					return false;
				}
			}
		}
		return true;
	}

	static void waitUntil(BooleanSupplier condition, long ms, String failure) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while(!condition.getAsBoolean())
		{
			assertTrue(failure, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}
}
