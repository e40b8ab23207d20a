/*
 * Drives the game's title menu in the emulator by pressing keys and checking which texts were
 * drawn. Before each test, toTitle launches CMIDlet only when no CMIDlet is running, then waits
 * through the intro (Settings.state 0) to the title (state 1). The tests run in name order and
 * share the one running game. Test e starts a level and then switches the game state away from it,
 * and test f comes last because it ends the MIDlet. press waits for frames to pass before syncing,
 * so shows() sees what was drawn after the key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 2: the game starts in the emulator, plays the intro and runs its title menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest
{
	static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, LEFT = -3, RIGHT = -4;
	static final String[] ENTRIES = {"<<新游戏>>", "<<继续游戏>>", "<<帮助>>", "<<关于>>", "<<退出>>"};

	/** Starts the game once per JVM and waits through the intro to the title menu. */
	static void toTitle()
	{
		// One launch serves every test; a new start happens only once the MIDlet has changed or
		// its loop has stopped.
		if(!(Emulator.midlet() instanceof CMIDlet) || !Game.running)
		{
			Emulator.start("CMIDlet");
			Emulator.waitUntil(() -> Settings.state == 0, "intro not shown");
			Emulator.waitUntil(() -> Settings.state == 1, "intro did not end in the title", 60000);
		}
		Emulator.waitUntil(() -> Settings.state == 1, "not on the title");
	}

	static boolean shows(String text)
	{
		return Emulator.drawnTexts().contains(text);
	}

	static void press(int key)
	{
		Emulator.press(key);
		int frame = Game.frameCount;
		// The count must pass frame + 1, so at least one whole frame runs after the press.
		Emulator.waitUntil(() -> Game.frameCount > frame + 1, "the game loop stopped");
		Emulator.sync();
	}

	/** Moves the title cursor to the entry with the given index. */
	static void select(int index)
	{
		// At most five RIGHT presses, one per entry, reach any index because the menu wraps; from
		// entry 3 to entry 1 it takes 3 → 4 → 0 → 1.
		for(int i = 0; i < ENTRIES.length && !shows(ENTRIES[index]); i++)
		{
			press(RIGHT);
		}
		assertTrue(shows(ENTRIES[index]));
	}

	@Before
	public void title()
	{
		toTitle();
	}

	@Test
	public void a_introEndsInTitleMenu()
	{
		assertEquals(1, Game.gameState);
		assertTrue(shows(ENTRIES[0]) || shows(ENTRIES[1]) || shows(ENTRIES[2]) || shows(ENTRIES[3]) || shows(ENTRIES[4]));
	}

	@Test
	public void b_leftAndRightWrapOverTheEntries()
	{
		select(0);
		press(LEFT);
		assertTrue(shows(ENTRIES[4]));
		press(RIGHT);
		assertTrue(shows(ENTRIES[0]));
		// '6' and '4' step like RIGHT and LEFT: from entry 1, two '4' presses give 0 and then 4.
		press('6');
		assertTrue(shows(ENTRIES[1]));
		press('4');
		press('4');
		assertTrue(shows(ENTRIES[4]));
	}

	@Test
	public void c_helpAndAboutOpenScrollAndClose()
	{
		for(int entry = 2; entry <= 3; entry++)
		{
			select(entry);
			press(FIRE);
			assertTrue(shows("返回"));
			java.awt.image.BufferedImage first = Emulator.screenshot();
			// Help and About scroll on their own, so any changed pixel shows the text moving.
			Emulator.waitUntil(() -> !sameImage(first, Emulator.screenshot()), "text does not scroll");
			press(RIGHT_SOFT);
			assertFalse(shows("返回"));
		}
	}

	static boolean sameImage(java.awt.image.BufferedImage a, java.awt.image.BufferedImage b)
	{
		for(int y = 0; y < a.getHeight(); y++)
		{
			for(int x = 0; x < a.getWidth(); x++)
			{
				if(a.getRGB(x, y) != b.getRGB(x, y))
				{
					return false;
				}
			}
		}
		return true;
	}

	@Test
	public void d_continueWithoutSaveShowsNotice()
	{
		Game.clearSave();
		// saveStatus is read again after clearing the save, so Continue finds nothing to load.
		Settings.saveStatus = Game.checkSave();
		select(1);
		press(FIRE);
		assertTrue(shows("没有存档"));
		press(RIGHT_SOFT);
		assertFalse(shows("没有存档"));
	}

	@Test
	public void e_newGameLeavesTheTitleForLevelOne()
	{
		Game.clearSave();
		Settings.saveStatus = Game.checkSave();
		select(0);
		press(FIRE);
		Emulator.waitUntil(() -> Game.gameState == 5, "no level started");
		assertEquals(0, Game.currentLevel);
		assertNotNull(Game.map);
		assertNotNull(Game.hero);
		// Changed under the Game class lock, as the other tests change game state.
		synchronized(Game.class)
		{
			Game.setGameState((byte) 3);
		}
	}

	@Test
	public void f_exitAsksThenEndsTheMidlet()
	{
		select(4);
		press(FIRE);
		assertTrue(shows("退出游戏？"));
		press(RIGHT_SOFT);
		assertFalse(shows("退出游戏？"));
		assertTrue(Game.running);
		press(FIRE);
		// Called directly because the ended MIDlet stops frameCount, which press() would wait on.
		Emulator.press(LEFT_SOFT);
		Emulator.waitUntil(() -> !(Emulator.midlet() instanceof CMIDlet) || !Game.running, "the MIDlet did not end");
		assertFalse(Game.running);
	}
}
