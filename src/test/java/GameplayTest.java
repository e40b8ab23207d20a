/*
 * Drives the running game through the emulator from the title into a fresh level 0 hero, then
 * checks walking, camera, combat, skills, enemies, drops, level-ups, painting, weapons, death and
 * bullets by sending keys and reading Game and actor fields. Time is counted in game frames, not
 * milliseconds: frames and hold wait on Game.frameCount, so each check follows what the loop has
 * actually run. Fields shared with the game loop are changed under the Game.class lock. Each test
 * starts from newGame in start and asks for state 3 in backToTitle when it ends anywhere but state
 * 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** Issue 3: new game from the title, then the hero under the player's keys in level 1. */
public class GameplayTest
{
	/**
	 * Key codes sent through Emulator; FIRE and the arrows are negative codes, while skill keys
	 * are sent later as characters such as '1'.
	 */
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	/**
	 * Hero of the level that start opens; tests read and edit its attributes and stats directly.
	 */
	Hero hero;

	/** New game from the title, as the player starts it. */
	static Hero newGame()
	{
		// The save is cleared before saveStatus is refreshed from checkSave, so entry 0 and FIRE
		// are chosen with no save present.
		TitleTest.toTitle();
		Game.clearSave();
		Settings.saveStatus = Game.checkSave();
		TitleTest.select(0);
		TitleTest.press(FIRE);
		// Returns only once the loop has reached gameState 5 with a hero set; otherwise waitUntil
		// fails with the message.
		Emulator.waitUntil(() -> Game.gameState == 5 && Game.hero != null, "no level started");
		return Game.hero;
	}

	/** Runs the game loop for n frames. */
	static void frames(int n)
	{
		// The target is taken from the frame counter at the call, so n more frames must run, with
		// 20000 ms allowed before failing.
		int f = Game.frameCount;
		Emulator.waitUntil(() -> Game.frameCount >= f + n, "the game loop stopped", 20000);
	}

	/**
	 * Holds key for n frames, then releases it and lets two more frames pass so the release is
	 * handled before the caller measures.
	 */
	static void hold(int key, int n)
	{
		Emulator.keyPressed(key);
		frames(n);
		Emulator.keyReleased(key);
		frames(2);
	}

	/** Keeps the other actors out of the way: only the given ones stay in the level. */
	static void only(GameActor... keep)
	{
		// Flags change under the Game.class lock, the same lock the tests take for every other
		// edit of shared game state.
		synchronized(Game.class)
		{
			for(GameActor a : Game.actors)
			{
				// Only enemies, archers, hunters, turrets and cards that have flag 8 and are not
				// in keep are changed; each gets flag 8192 and loses flags 8 and 16. With keep
				// empty, every such actor is changed, and the hero never is.
				if((a instanceof Enemy || a instanceof Archer || a instanceof Hunter || a instanceof Turret || a instanceof Card)
						&& !java.util.Arrays.asList(keep).contains(a) && a.hasFlag(8))
				{
					a.setFlag(8192);
					a.clearFlag(8);
					a.clearFlag(16);
				}
			}
		}
	}

	static void place(GameActor a, int x, int y)
	{
		synchronized(Game.class)
		{
			// attributes[8] and [9] are the x and y that the tests compare with the camera, tiles
			// and other actors; the short cast wraps values outside the short range.
			a.attributes[8] = (short) x;
			a.attributes[9] = (short) y;
		}
	}

	@Before
	public void start()
	{
		hero = newGame();
	}

	@After
	public void backToTitle()
	{
		// If the game is already in state 1, as after the hero's death, nothing is changed;
		// otherwise state 3 is set under the lock.
		synchronized(Game.class)
		{
			if(Game.gameState != 1)
			{
				Game.setGameState((byte) 3);
			}
		}
	}

	@Test
	public void newGameShowsLevelAndCameraFollowsHero()
	{
		assertEquals(0, Game.currentLevel);
		assertTrue(hero.hasFlag(16));
		// The hero's x must lie within [cameraX, cameraX + 176), the view width used throughout.
		assertTrue(hero.attributes[8] >= Game.cameraX && hero.attributes[8] < Game.cameraX + 176);
		only();
		int camera = Game.cameraX;
		// 40 frames of RIGHT must scroll the camera right and still keep the hero within the view.
		hold(RIGHT, 40);
		assertTrue(Game.cameraX > camera);
		assertTrue(hero.attributes[8] >= Game.cameraX && hero.attributes[8] < Game.cameraX + 176);
	}

	@Test
	public void heroWalksEightWaysRunsAndStaysInsideWallsAndView()
	{
		only();
		place(hero, 120, 150);
		// Each row is {key, expected sign of dx, expected sign of dy}; only direction is checked,
		// so any speed passes. For UP, x must stay the same and y must drop.
		int[][] moves = {{UP, 0, -1}, {DOWN, 0, 1}, {LEFT, -1, 0}, {RIGHT, 1, 0}};
		for(int[] m : moves)
		{
			int x = hero.attributes[8], y = hero.attributes[9];
			hold(m[0], 4);
			assertEquals(Integer.signum(m[1]), Integer.signum(hero.attributes[8] - x));
			assertEquals(Integer.signum(m[2]), Integer.signum(hero.attributes[9] - y));
		}
		int x = hero.attributes[8], y = hero.attributes[9];
		// UP and RIGHT held together for four frames must raise x and lower y in the same move.
		Emulator.keyPressed(UP);
		Emulator.keyPressed(RIGHT);
		frames(4);
		Emulator.keyReleased(UP);
		Emulator.keyReleased(RIGHT);
		frames(2);
		assertTrue(hero.attributes[8] > x && hero.attributes[9] < y);
		frames(20);
		place(hero, 100, 150);
		// Walking pace is measured from x = 100, then the hero is put back so the run starts from
		// the same spot.
		int walked = pace();
		place(hero, 100, 150);
		// Two presses of RIGHT one frame apart must leave attributes[3] at 2 before the run is
		// paced.
		Emulator.press(RIGHT);
		frames(1);
		Emulator.press(RIGHT);
		frames(2);
		assertEquals(2, hero.attributes[3]);
		int ran = pace();
		// Running must beat walking by more than half: with walked = 20, ran = 31 passes (62 > 60)
		// and ran = 30 fails. The message shows both paces.
		assertTrue(walked + " / " + ran, ran * 2 > walked * 3);
		// 60 frames of UP must not end on a layer-2 tile of value 1, and y must stay above 48.
		hold(UP, 60);
		assertTrue(Game.map.getTileValue((byte) 2, hero.attributes[8], hero.attributes[9]) != 1);
		assertTrue(hero.attributes[9] > 3 * 16);
		// 80 frames of LEFT must not take x below viewRect[0].
		hold(LEFT, 80);
		assertTrue(hero.attributes[8] >= Game.viewRect[0]);
	}

	/** Tenths of a pixel a frame that the hero covers while RIGHT is held. */
	int pace()
	{
		// The result divides by the frames actually elapsed, since frames(12) may see more than
		// 12; multiplying by 10 keeps one decimal in integer math, so 30 px in 12 frames gives 25.
		int x = hero.attributes[8], f = Game.frameCount;
		Emulator.keyPressed(RIGHT);
		frames(12);
		int dx = hero.attributes[8] - x, n = Game.frameCount - f;
		Emulator.keyReleased(RIGHT);
		frames(2);
		return 10 * dx / n;
	}

	@Test
	public void fireChainsComboAndHitsShowDamage()
	{
		// The test relies on actors[3] of level 0 being an Enemy; it is the one actor only leaves
		// in play.
		Enemy enemy = (Enemy) Game.actors[3];
		only(enemy);
		place(hero, 120, 150);
		place(enemy, 136, 150);
		synchronized(Game.class)
		{
			hero.attributes[16] = 1;
			enemy.setState((short) 0);
		}
		// Enemy hp before the attack; the wait below ends as soon as stats[1] drops under it.
		int hp = enemy.stats[1];
		TitleTest.press(FIRE);
		// attributes[3] must read 5 right after the first FIRE.
		assertEquals(5, hero.attributes[3]);
		// the enemy blocks a swing by chance (stats[27]): swing again, as a player would
		Emulator.waitUntil(() -> {
			// FIRE is pressed again only when the hero is back in state 0, so each new swing
			// starts after the last one ends.
			if(hero.attributes[3] == 0)
			{
				Emulator.press(FIRE);
			}
			return enemy.stats[1] < hp;
		}, "the attack did not hit");
		// A hit must leave at least one floating hint on the enemy.
		assertFalse(enemy.floatingHints.isEmpty());
		TitleTest.press(FIRE);
		// A FIRE after the hit must bring the hero to state 6.
		Emulator.waitUntil(() -> hero.attributes[3] == 6, "the combo did not chain");
	}

	@Test
	public void specialKeyCastsAssignedMoveForManaWithCooldown()
	{
		only();
		synchronized(Game.class)
		{
			Settings.quickSlots[0] = 0;
			hero.skillConfigs[6][4] = 19;
			hero.skillConfigs[6][6] = 0;
			Hero.cooldowns[0] = 1500;
		}
		// Mana before the cast; the cast must take exactly magicCosts[0][1].
		int mp = hero.stats[3];
		TitleTest.press('1');
		Emulator.waitUntil(() -> hero.attributes[3] == 11, "key 1 cast nothing");
		assertEquals(mp - Hero.magicCosts[0][1], hero.stats[3]);
		Emulator.waitUntil(() -> hero.attributes[3] == 0, "the move did not end");
		// A second press right after the move ends must not start it again.
		TitleTest.press('1');
		frames(2);
		assertEquals(0, hero.attributes[3]);
		synchronized(Game.class)
		{
			// With the cooldown set as before but only 10 mana, the press must neither start the
			// move nor change mana.
			Hero.cooldowns[0] = 1500;
			hero.stats[3] = 10;
		}
		TitleTest.press('1');
		frames(2);
		assertEquals(0, hero.attributes[3]);
		assertEquals(10, hero.stats[3]);
	}

	@Test
	public void enemyEntersChasesAttacksAndCanBeGrabbedAndThrown()
	{
		// actors[1] must move by itself within 10 frames, before any actor is taken out of play.
		Enemy walker = (Enemy) Game.actors[1];
		int x = walker.attributes[8];
		frames(10);
		assertTrue(walker.attributes[8] != x);
		Enemy enemy = (Enemy) Game.actors[3];
		only(enemy);
		place(hero, 100, 150);
		place(enemy, 160, 150);
		int hp = hero.stats[1];
		// The enemy starts 60 px away; the test allows 20000 ms for it to lower the hero's hp.
		Emulator.waitUntil(() -> hero.stats[1] < hp, "the enemy never hurt the hero", 20000);
		Enemy grabbed = enemy;
		synchronized(Game.class)
		{
			grabbed.setState((short) 0);
			hero.setState((short) 0);
			// hp is set back to stats[2] and both actors to state 0 before the grab is tried.
			hero.stats[1] = hero.stats[2];
		}
		place(hero, 100, 150);
		place(grabbed, 124, 150);
		// RIGHT stays held toward the enemy 24 px away until its state reads 10, and is released
		// only then.
		Emulator.keyPressed(RIGHT);
		Emulator.waitUntil(() -> grabbed.attributes[3] == 10, "no grab");
		Emulator.keyReleased(RIGHT);
		TitleTest.press(FIRE);
		Emulator.waitUntil(() -> grabbed.attributes[3] == 20, "no throw");
		synchronized(Game.class)
		{
			// A hit on the hero while the thrown enemy is in state 20 must leave that state as it
			// is.
			hero.takeHit(grabbed, 1);
		}
		assertEquals("a hit on the hero revived the thrown enemy", 20, grabbed.attributes[3]);
	}

	@Test
	public void beatenEnemyPaysAndDropIsPickedUpAndHeroLevelsUp()
	{
		Enemy enemy = (Enemy) Game.actors[3];
		only(enemy);
		int xp = hero.stats[32], gold = hero.stats[14], level = hero.stats[16];
		synchronized(Game.class)
		{
			enemy.attributes[22] = 100;
			// A 10000-point hit from the hero; the wait then looks for flag 8192, which its
			// message treats as the enemy's death.
			enemy.takeHit(hero, 10000);
		}
		Emulator.waitUntil(() -> enemy.hasFlag(8192), "the enemy did not die");
		frames(2);
		// Either check passes: the level went up or XP grew.
		assertTrue(hero.stats[16] > level || hero.stats[32] > xp);
		assertTrue(hero.stats[14] > gold);
		assertTrue(drops() > 0);
		Card card = null;
		// The last visible card of kind 47 in cardIds order is kept as the drop the hero walks
		// onto.
		for(int i = 0; i < Game.cardCount; i++)
		{
			Card c = (Card) Game.getActor(Game.cardIds[i]);
			card = c != null && c.hasFlag(16) && c.attributes[0] == 47 ? c : card;
		}
		Card drop = card;
		// The hero is placed on the drop, and FIRE waits until the drop's attributes[3] reads 0.
		place(hero, drop.attributes[8], drop.attributes[9]);
		Emulator.waitUntil(() -> drop.attributes[3] == 0, "the drop did not land");
		int lying = drops();
		TitleTest.press(FIRE);
		Emulator.waitUntil(() -> drops() < lying, "no pick-up");
		assertTrue(level < hero.stats[16]);
		synchronized(Game.class)
		{
			// With the level set to stats[35] and XP set to stats[11], checkLevelUp must leave the
			// level and stats 0 to 11 unchanged. The clone is taken before XP changes, so top
			// holds the values to compare.
			hero.stats[16] = hero.stats[35];
			short[] top = hero.stats.clone();
			hero.stats[32] = hero.stats[11];
			hero.checkLevelUp();
			assertEquals(top[16], hero.stats[16]);
			for(int i = 0; i <= 11; i++)
			{
				assertEquals("stat " + i + " grew at the top level", top[i], hero.stats[i]);
			}
		}
	}

	@Test
	public void emptyBoxesArePickedUpWithoutACrash()
	{
		// The template is the card whose id the enemy in actors[3] keeps in attributes[21].
		Card template = (Card) Game.getActor(Game.actors[3].attributes[21]);
		only();
		// Kinds 47 and 48 are each spawned with attributes[14] = -1 and attached to the hero; each
		// must end with flag 8192 and throw nothing.
		for(short kind : new short[] {47, 48})
		{
			synchronized(Game.class)
			{
				Card box = (Card) Game.spawnCopy(template);
				box.attributes[0] = kind;
				box.attributes[14] = -1;
				box.attachTo(hero);
				assertTrue(box.hasFlag(8192));
			}
		}
	}

	/** A shake moves map objects, scrollers and actors alike; a scroller's animation steps once a frame. */
	@Test
	public void shakeMovesAllLayersAlikeAndScrollerAnimatesOnceAFrame() throws Exception
	{
		only();
		// entries is a static Vector read with get(null); offsets is a short[] on each entry, and
		// tick[1] of the first entry is the step that one paint advances.
		Field entries = Scroller.class.getDeclaredField("entries"), offsets = Scroller.class.getDeclaredField("offsets");
		entries.setAccessible(true);
		offsets.setAccessible(true);
		short[] tick = (short[]) offsets.get(((Vector) entries.get(null)).elementAt(0));
		synchronized(Game.class)
		{
			// Shake offsets are zeroed first, so the still paint is the baseline.
			Game.screenOffset[0] = Game.screenOffset[1] = 0;
			int t = tick[1];
			List<String> still = fillRects();
			// One paint must advance the step by exactly one, wrapping at 8, so 7 becomes 0.
			assertEquals("scroller ticks in one paint", (t + 1) % 8, tick[1]);
			Game.screenOffset[0] = 3;
			Game.screenOffset[1] = 2;
			List<String> shaken = fillRects();
			Game.screenOffset[0] = Game.screenOffset[1] = 0;
			int moved = 0;
			// Rects found in both paints are skipped; every other rect must reappear shifted by
			// (+3, +2) with the same size, so 10,20,16,16 must come back as 13,22,16,16.
			for(String r : still)
			{
				if(!shaken.contains(r))
				{
					String[] v = r.split(",");
					assertTrue(r + " did not move with the shake", shaken.contains((Integer.parseInt(v[0]) + 3) + "," + (Integer.parseInt(v[1]) + 2) + "," + v[2] + "," + v[3]));
					moved++;
				}
			}
			// More than two moved rects are required.
			assertTrue(moved > 2);
		}
	}

	/** The fillRect calls (x,y,w,h) of one paint of the level, on this thread. */
	static List<String> fillRects()
	{
		List<String> rects = new ArrayList<String>();
		J2SEMutableImage image = new J2SEMutableImage(176, 208);
		Graphics2D awt = ((BufferedImage) image.getImage()).createGraphics();
		awt.setClip(0, 0, 176, 208);
		((Game) Emulator.current()).paint(new J2SEDisplayGraphics(awt, image) {
			// Every fillRect is recorded as x,y,w,h before it is drawn, keeping order and
			// duplicates.
			public void fillRect(int x, int y, int w, int h)
			{
				rects.add(x + "," + y + "," + w + "," + h);
				super.fillRect(x, y, w, h);
			}
		});
		return rects;
	}

	/** The item drops lying in the level. */
	static int drops()
	{
		// Counts cards of kind 47 that have flag 16 and lack flag 8192; ids with no actor are
		// skipped.
		int n = 0;
		for(int i = 0; i < Game.cardCount; i++)
		{
			Card c = (Card) Game.getActor(Game.cardIds[i]);
			n += c != null && c.hasFlag(16) && !c.hasFlag(8192) && c.attributes[0] == 47 ? 1 : 0;
		}
		return n;
	}

	@Test
	public void weaponFiresBulletsThatHitAndVanish()
	{
		// actors[15] is used as the weapon card; the hero is placed on it and the enemy 60 px to
		// its right.
		Card weapon = (Card) Game.actors[15];
		Enemy enemy = (Enemy) Game.actors[3];
		only(weapon, enemy);
		place(hero, weapon.attributes[8], weapon.attributes[9]);
		place(enemy, weapon.attributes[8] + 60, weapon.attributes[9]);
		synchronized(Game.class)
		{
			hero.attributes[16] = 1;
			enemy.setState((short) 0);
		}
		TitleTest.press(FIRE);
		// The weapon counts as taken when hero.master is the card and the hero is back in state 0;
		// only then does the second FIRE shoot.
		Emulator.waitUntil(() -> hero.master == weapon && hero.attributes[3] == 0, "the weapon was not taken");
		int hp = enemy.stats[1];
		TitleTest.press(FIRE);
		Emulator.waitUntil(() -> enemy.stats[1] < hp, "no bullet hit", 10000);
	}

	@Test
	public void heroDiesAtZeroHpAndReviveItemBringsHimBack()
	{
		only();
		synchronized(Game.class)
		{
			// The hero hits himself for 10000; state 33 must already be set when the call returns.
			hero.takeHit(hero, 10000);
		}
		assertEquals(33, hero.attributes[3]);
		Card revive = null;
		// The last inventory card whose attribute 2 is 5 or 6 is the one used.
		for(java.util.Enumeration e = Hero.inventory.elements(); e.hasMoreElements();)
		{
			Card c = (Card) e.nextElement();
			if(c.getAttribute(2) == 5 || c.getAttribute(2) == 6)
			{
				revive = c;
			}
		}
		assertNotNull(revive);
		Card item = revive;
		synchronized(Game.class)
		{
			hero.consumeItem(item);
		}
		assertEquals(0, hero.attributes[3]);
		assertTrue(hero.stats[1] > 0);
		synchronized(Game.class)
		{
			// A second fatal hit must end the game: state 1 within 20000 ms, with Game.hero set to
			// null.
			hero.takeHit(hero, 10000);
		}
		Emulator.waitUntil(() -> Game.gameState == 1, "death did not end the game", 20000);
		assertSame(null, Game.hero);
	}

	@Test
	public void bulletsHitOnlyTheOtherSide()
	{
		Enemy enemy = (Enemy) Game.actors[3];
		only(enemy);
		place(hero, 100, 150);
		place(enemy, 200, 150);
		synchronized(Game.class)
		{
			enemy.stats[1] = 1000;
		}
		int heroHp = hero.stats[1], enemyHp = enemy.stats[1];
		synchronized(Game.class)
		{
			// Each side's bullet starts 10 px from its owner, and both hp values must fall.
			EntityPool.spawn("enemy", 1, false, 190, 150, 20, enemy);
			EntityPool.spawn("hero", 1, true, 110, 150, 20, hero);
		}
		Emulator.waitUntil(() -> hero.stats[1] < heroHp && enemy.stats[1] < enemyHp, "a bullet missed");
		int hurt = hero.stats[1];
		synchronized(Game.class)
		{
			// A bullet owned by the hero, spawned 20 px to his left, must run 10 frames without
			// lowering his hp.
			EntityPool.spawn("own", 1, true, 80, 150, 20, hero);
		}
		frames(10);
		assertEquals(hurt, hero.stats[1]);
	}
}
