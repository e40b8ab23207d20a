import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * Issue 6, save and continue, through CMIDlet in the emulator. Each start gets a new RMS in memory,
 * so "the next run" gets the record the run before left, as a phone's storage would keep it.
 */
public class SaveTest
{
	static final int SOFT1 = -6, SOFT2 = -7, UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5;

	/** The hero (and the whole record's content) in the frame the game saved or resumed in. */
	static String heroThen, wholeThen;

	/** Job 1: the hero reaching a checkpoint saves, and so does clearing the level. */
	@Test
	public void checkpointAndLevelClearSave() throws Exception
	{
		boot(null);
		newGame();
		assertEquals(0, Game.checkSave());
		Waypoint w = reachCheckpoint();
		assertEquals(1, Settings.saveStatus);
		assertEquals(0, record().readInt());
		assertSame(w, Game.activeWaypoint);
		clearLevel();
		assertEquals(1, Game.currentLevel);
		assertEquals(1, record().readInt());
	}

	/** Job 2: after the game is closed and started again, Continue brings back the saved hero. */
	@Test
	public void continueAfterRestartResumesTheSavedHero() throws Exception
	{
		boot(null);
		newGame();
		Card boots;
		synchronized(Game.class)
		{
			Hero h = Game.hero;
			h.addLong(1234);
			h.stats[32] = h.stats[11];
			h.checkLevelUp();
			h.checkLevelUp();
			boots = Card.create(0, 2);
			Hero.addItem(boots);
			assertTrue(h.equipItem(boots));
			for(int i = 0; i < 3; i++)
			{
				Hero.collectItem(Card.create(1, 3));
			}
			equipToSlot(1, 2);
		}
		reachCheckpoint();
		String saved = heroThen;
		int level, gold, skill;
		synchronized(Game.class)
		{
			level = Game.hero.stats[16];
			gold = Game.hero.getLongStat();
			skill = Game.hero.skillSlots[1].getCount();
		}
		byte[] record = bytes();

		boot(record);
		continueGame();
		assertEquals(saved, heroThen);
		Hero h = Game.hero;
		assertTrue(level > 0);
		assertEquals(level, h.stats[16]);
		assertEquals(gold, h.getLongStat());
		assertEquals(boots.getKey(), h.equipSlots[2]);
		assertEquals(boots.getId(), ((Card) Hero.equippedItems.get(String.valueOf(h.equipSlots[2]))).getId());
		assertEquals(3, bagCount(1, 3));
		assertEquals(skill, h.skillSlots[1].getCount());
		assertEquals(1, Settings.quickSlots[2]);
		assertEquals(20, h.skillConfigs[8][4]);
		assertArrayEquals(new short[] {Game.activeWaypoint.attributes[8], Game.activeWaypoint.attributes[9]},
				new short[] {h.attributes[8], h.attributes[9]});
	}

	/** Job 3: New game over a save asks first; no keeps the save, yes deletes it and starts level 1. */
	@Test
	public void newGameOverASaveAsksFirst() throws Exception
	{
		boot(null);
		newGame();
		reachCheckpoint();
		byte[] record = bytes();
		backToTitle();
		key(FIRE);
		assertEquals(1, Game.gameState);
		key(SOFT2);
		assertEquals(1, Game.gameState);
		assertArrayEquals(record, bytes());
		key(FIRE);
		key(SOFT1);
		waitUntil(() -> Game.gameState == 5 && Game.hero != null, "new game");
		assertEquals(0, Game.checkSave());
		assertEquals(0, Settings.saveStatus);
		assertEquals(0, Game.currentLevel);
		assertEquals(null, Game.activeWaypoint);
	}

	/** Job 4: back to the title from the system menu, then Continue, within one run. */
	@Test
	public void backToTitleThenContinue() throws Exception
	{
		boot(null);
		newGame();
		Waypoint w = reachCheckpoint();
		String saved = heroThen;
		synchronized(Game.class)
		{
			Game.hero.addLong(500);
			Game.hero.attributes[8] += 100;
		}
		backToTitle();
		continueGame();
		assertEquals(saved, heroThen);
		assertEquals(w.attributes[1], Game.activeWaypoint.attributes[1]);
		assertEquals(Game.activeWaypoint.attributes[8], Game.hero.attributes[8]);
	}

	/** A record written by one run is read back whole by the next. */
	@Test
	public void recordIsReadBackWhole() throws Exception
	{
		boot(null);
		newGame();
		synchronized(Game.class)
		{
			Game.hero.addLong(77);
			Hero.collectItem(Card.create(1, 0));
			Hero.markItemOwned(4);
			Game.counters[4] = 9;
			equipToSlot(0, 1);
		}
		reachCheckpoint();
		String saved = wholeThen;
		byte[] record = bytes();

		boot(record);
		continueGame();
		assertEquals(saved, wholeThen);
	}

	/** Leaves the game on the title for the tests that run after these in the same JVM. */
	@After
	public void toTitle() throws Exception
	{
		if(Game.gameState == 5)
		{
			backToTitle();
		}
	}

	// --- the running game

	/** Starts CMIDlet on an RMS holding record (or none) and waits for the title. */
	static void boot(byte[] record) throws Exception
	{
		Emulator.start("CMIDlet");
		if(record != null)
		{
			RecordStore rs = RecordStore.openRecordStore("RMS_GAME", true);
			rs.addRecord(record, 0, record.length);
			rs.closeRecordStore();
		}
		waitUntil(() -> Settings.state == 0, "intro");
		waitUntil(() -> Settings.state == 1 && Game.gameState == 1, 60000, "title");
		// Settings reads checkSave() once in its static initializer: on a phone at every start,
		// here once for the whole test JVM.
		Settings.saveStatus = Game.checkSave();
	}

	static void newGame() throws Exception
	{
		key(FIRE);
		if(Settings.saveStatus == 1)
		{
			key(SOFT1);
		}
		waitUntil(() -> Game.gameState == 5 && Game.hero != null, "new game");
	}

	static void continueGame() throws Exception
	{
		key(RIGHT);
		key(FIRE);
		inFrame(() -> Game.gameState == 5 && Game.hero != null, "continue");
	}

	/** System menu (left soft key), third entry "回主菜单", confirm. */
	static void backToTitle() throws Exception
	{
		key(SOFT1);
		waitUntil(() -> Settings.state == 108, "system menu");
		key(DOWN);
		key(DOWN);
		key(FIRE);
		key(SOFT1);
		waitUntil(() -> Settings.state == 1 && Game.gameState == 1, "title");
	}

	/** Puts the hero on the level's first checkpoint and waits until the game has saved there. */
	static Waypoint reachCheckpoint() throws Exception
	{
		Waypoint w = null;
		synchronized(Game.class)
		{
			for(int i = 0; i < Game.actors.length && w == null; i++)
			{
				if(Game.actors[i] instanceof Waypoint)
				{
					w = (Waypoint) Game.actors[i];
				}
			}
			assertNotNull("no checkpoint in the level", w);
			short[] box = w.getHitBox();
			Game.hero.attributes[8] = (short) ((box[0] + box[2]) / 2);
			Game.hero.attributes[9] = (short) ((box[1] + box[3]) / 2);
		}
		inFrame(() -> Settings.saveStatus == 1, "checkpoint saved");
		return w;
	}

	/** Defeats the level's goal enemies and waits for the next level. */
	static void clearLevel() throws Exception
	{
		int level = Game.currentLevel;
		synchronized(Game.class)
		{
			for(int i = 1; i < Game.actors.length; i++)
			{
				GameActor a = Game.actors[i];
				if(a instanceof Enemy || a instanceof Archer || a instanceof Hunter)
				{
					a.setFlag(8192);
				}
			}
		}
		waitUntil(() -> Game.currentLevel == level + 1 && Game.gameState == 5, "level cleared");
	}

	/** Settings' own quick-slot assignment (a skill into a quick slot), as the skill screen does. */
	static void equipToSlot(int skill, int slot) throws Exception
	{
		Method m = Settings.class.getDeclaredMethod("assignQuickSlot", byte.class, short.class);
		m.setAccessible(true);
		m.invoke(null, (byte) skill, (short) slot);
	}

	/** Presses a key and gives the game loop time for the frame that reads it. */
	static void key(int code) throws Exception
	{
		Emulator.press(code);
		Thread.sleep(300);
	}

	/** Waits for condition between two frames of the game loop and takes the snapshots there. */
	static void inFrame(BooleanSupplier condition, String failure) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while(true)
		{
			synchronized(Game.class)
			{
				if(condition.getAsBoolean())
				{
					heroThen = hero();
					wholeThen = Game.activeWaypoint == null ? null : whole(Game.activeWaypoint);
					return;
				}
			}
			assertTrue(failure, System.currentTimeMillis() < end);
			Thread.sleep(2);
		}
	}

	static void waitUntil(BooleanSupplier condition, String failure) throws Exception
	{
		waitUntil(condition, 10000, failure);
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

	// --- the record and the hero

	static byte[] bytes() throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore("RMS_GAME", false);
		byte[] b = rs.getRecord(1);
		rs.closeRecordStore();
		return b;
	}

	static java.io.DataInputStream record() throws Exception
	{
		return new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes()));
	}

	static int bagCount(int type, int id)
	{
		for(Enumeration e = Hero.inventory.elements(); e.hasMoreElements();)
		{
			Card c = (Card) e.nextElement();
			if(c.getCategory() == type && c.getId() == id)
			{
				return c.getCount();
			}
		}
		return 0;
	}

	/** Level, stats (gold, experience, level included), bag, equipment, skills and quick slots. */
	static String hero()
	{
		synchronized(Game.class)
		{
			Hero h = Game.hero;
			StringBuilder s = new StringBuilder();
			s.append("level ").append(Game.currentLevel).append("\nstats ").append(Arrays.toString(h.stats));
			s.append("\nworn ").append(Arrays.toString(h.equipSlots));
			s.append("\nequipment ").append(bag(Hero.equippedItems)).append("\nbag ").append(bag(Hero.inventory));
			s.append("\nskills");
			for(int i = 0; i < h.skillSlots.length; i++)
			{
				s.append(' ').append(h.skillSlots[i] == null ? "-" : Arrays.toString(h.skillSlots[i].stats2));
			}
			s.append("\nquick ").append(Arrays.toString(Settings.quickSlots));
			for(int i = 6; i < 10; i++)
			{
				s.append(' ').append(h.skillConfigs[i][4]).append('/').append(h.skillConfigs[i][6]);
			}
			return s.toString();
		}
	}

	/** Everything the record holds. */
	static String whole(Waypoint w)
	{
		synchronized(Game.class)
		{
			StringBuilder s = new StringBuilder(hero());
			s.append("\ngold ").append(Hero.totalGold).append(" next ").append(Hero.nextId);
			s.append("\nmaterials ").append(Arrays.toString(Hero.itemCounts)).append(Arrays.toString(Hero.itemFlags));
			s.append("\ncounters ").append(Arrays.toString(Game.counters));
			s.append("\ncheckpoint ").append(Game.checkpointId);
			byte[][] saved = w.getFrameData();
			for(int i = 0; i < saved[0].length; i++)
			{
				s.append(' ').append(w.attributes[saved[0][i]]);
			}
			return s.toString();
		}
	}

	static String bag(Hashtable bag)
	{
		TreeMap<String, String> sorted = new TreeMap<String, String>();
		for(Enumeration e = bag.keys(); e.hasMoreElements();)
		{
			String key = (String) e.nextElement();
			sorted.put(key, Arrays.toString(((Card) bag.get(key)).stats2));
		}
		return sorted.toString();
	}
}
