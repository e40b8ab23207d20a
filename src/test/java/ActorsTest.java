/*
 * Drives the running game through the emulator to check how each level-0 actor kind behaves. Each
 * test starts a new game from the title, trims the level with keepOnly, moves actors with place,
 * sends keys through the canvas and polls Game statics until the expected outcome appears or a
 * timeout fails. Reads and writes of game state happen inside synchronized(Game.class), the lock
 * waitFor polls under. backToTitle runs after every test, releasing held keys, restoring the frame
 * delay and leaving the game, so the next test starts from the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

/**
 * Issue 4: every actor kind of level 0 in the running game (new game from the title, keys through
 * the canvas). Level 0 ids: 0 hero, 1-3 Enemy, 4 Knight, 5 Archer, 6 Hunter, 7 Spawner (8, 9, 10),
 * 11 Waypoint, 12 villager, 13 director, 14 objective, 18 Turret.
 */
public class ActorsTest
{
	/**
	 * Raw key codes passed to Emulator; FIRE both confirms on the title and makes the hero attack
	 * in game.
	 */
	static final int FIRE = -5, LEFT = -3, RIGHT = -4;

	/** From the title, a new game (without a save in the way), level 0 running. */
	static void newGame()
	{
		TitleTest.toTitle();
		Game.clearSave();
		Settings.saveStatus = Game.checkSave();
		TitleTest.select(0);
		TitleTest.press(FIRE);
		// gameState 5 with a hero on level 0 is what counts as a running game; the wait uses
		// Emulator's default timeout.
		Emulator.waitUntil(() -> Game.gameState == 5 && Game.hero != null && Game.currentLevel == 0, "no new game");
	}

	@After
	public void backToTitle()
	{
		// Releasing both walk keys keeps a key held by a failing test from moving the hero in the
		// next one.
		Emulator.keyReleased(RIGHT);
		Emulator.keyReleased(LEFT);
		synchronized(Game.class)
		{
			// Undoes the 20 set by directorFadesInAndTheVillagerWalksItsTrack, so later tests run
			// with a delay of 70 again.
			Game.frameDelay = 70;
			if(Game.gameState != 1 && Game.running)
			{
				// State 3 is the same request objectiveTimeConditionsEndTheLevel uses to leave a
				// game before starting another.
				Game.setGameState((byte) 3);
			}
		}
	}

	static GameActor actor(int id)
	{
		return Game.actors[id];
	}

	/** Takes every actor but the hero and the given ones out of the level (the objective too). */
	static void keepOnly(int... ids)
	{
		// Index 0 is the hero, so the loop starts at 1; null slots are skipped.
		for(int i = 1; i < Game.actors.length; i++)
		{
			GameActor a = Game.actors[i];
			boolean keep = false;
			for(int id : ids)
			{
				keep |= id == i;
			}
			if(a != null && !keep)
			{
				// Flag 8192 plus cleared facing flags is the removal used throughout these tests,
				// later seen as hasFlag(8192).
				a.setFlag(8192);
				a.clearFacingFlags();
			}
		}
	}

	static void place(GameActor a, int x, int y)
	{
		// attributes[8] and [9] are the x and y the tests read back; values are cut to short.
		a.attributes[8] = (short) x;
		a.attributes[9] = (short) y;
	}

	static void frames(int n)
	{
		// The start frame is read now, so n counts frames from this call, not from the test start.
		int f = Game.frameCount;
		Emulator.waitUntil(() -> Game.frameCount >= f + n, "the game loop stopped");
	}

	/** Polls the condition inside the game's lock, so it sees whole frames. */
	static void waitFor(BooleanSupplier condition, String failure, long ms)
	{
		Emulator.waitUntil(() -> {
			synchronized(Game.class)
			{
				return condition.getAsBoolean();
			}
		}, failure, ms);
	}

	static void waitFor(BooleanSupplier condition, String failure)
	{
		// Ten seconds, twice Emulator.TIMEOUT, since actor behaviour can take many frames.
		waitFor(condition, failure, 10000);
	}

	static boolean hasColour(BufferedImage image, int x0, int y0, int x1, int y1, int rgb)
	{
		// Bounds are half-open (x0..x1-1, y0..y1-1) and alpha is masked off, so rgb is compared as
		// 0xRRGGBB.
		for(int y = y0; y < y1; y++)
		{
			for(int x = x0; x < x1; x++)
			{
				if((image.getRGB(x, y) & 0xFFFFFF) == rgb)
				{
					return true;
				}
			}
		}
		return false;
	}

	// ------------------------------------------------------------------ 1. Knight

	@Test
	public void knightKeepsLevelChargesAndIsHurtOnlyByLevel9Hits()
	{
		newGame();
		Knight k = (Knight) actor(4);
		synchronized(Game.class)
		{
			keepOnly(4);
			place(Game.hero, 40, 120);
			place(k, 140, 180);
		}
		// The Knight starts 60 pixels below the hero (180 vs 120) and must close that gap to
		// within 5 before charging.
		waitFor(() -> Math.abs(k.attributes[9] - Game.hero.attributes[9]) <= 5, "the Knight did not come level with the hero");
		waitFor(() -> k.attributes[3] == 3, "the Knight did not charge");
		// span keeps the lowest and highest x seen during the charge; an array lets the lambda
		// update it.
		int[] span = {k.attributes[8], k.attributes[8]};
		Emulator.waitUntil(() -> {
			synchronized(Game.class)
			{
				span[0] = Math.min(span[0], k.attributes[8]);
				span[1] = Math.max(span[1], k.attributes[8]);
				return k.attributes[3] != 3;
			}
		}, "the charge did not end", 10000);
		assertTrue("charged along a path: " + span[0] + ".." + span[1], span[1] - span[0] >= 30);
		assertEquals(0, k.attributes[3]);

		// an ordinary combo hit (hit level 0) reaches it (the hit scores) but does nothing to it;
		// a player waits till the hero is up again after the charge
		waitFor(() -> Game.hero.attributes[3] == 0, "the hero did not get up");
		synchronized(Game.class)
		{
			k.stats[0] = 0;
			place(Game.hero, 100, 150);
			place(k, 115, 150);
		}
		// A rise in Hero.totalGold shows the hit connected, while stats[1] staying 40 shows it did
		// the Knight no harm.
		int score = Hero.totalGold;
		TitleTest.press(FIRE);
		waitFor(() -> Game.hero.attributes[3] == 0, "the hero's attack did not end");
		assertTrue(Hero.totalGold > score);
		assertEquals(40, k.stats[1]);

		// the run attack's hit frame has hit level 9
		synchronized(Game.class)
		{
			place(Game.hero, 40, 150);
		}
		// A tap of RIGHT followed by holding it is the input expected to start a run, checked as
		// attributes[3] 2.
		TitleTest.press(RIGHT);
		Emulator.keyPressed(RIGHT);
		waitFor(() -> Game.hero.attributes[3] == 2, "the hero does not run");
		synchronized(Game.class)
		{
			// The Knight is put 25 pixels ahead of the running hero only now, so it is in reach
			// when FIRE lands.
			place(k, Game.hero.attributes[8] + 25, 150);
		}
		Emulator.press(FIRE);
		waitFor(() -> k.stats[1] < 40, "the run attack did not hurt the Knight");
		assertEquals(5, k.attributes[3]);
	}

	// ------------------------------------------------------------------ 2. Archer

	@Test
	public void archerWandersWrapsShootsFleesAndShowsItsHpBar()
	{
		newGame();
		GameActor a = actor(5);
		GameActor e = actor(1);
		synchronized(Game.class)
		{
			// Enemy 1 stays as a later target for the Archer's shots, parked 90 pixels above the
			// hero for now.
			keepOnly(5, 1);
			place(Game.hero, 300, 150);
			place(e, 300, 60);
			e.clearFacingFlags();
			// walking left out of the view: it comes back on the hero's lane, walking right
			place(a, 300, 130);
		}
		frames(2);
		int x = a.attributes[8];
		waitFor(() -> a.attributes[8] < x - 20, "the Archer does not wander");
		synchronized(Game.class)
		{
			// Ten pixels left of the view's left edge puts the Archer out of view, which should
			// make it wrap.
			place(a, Game.viewRect[0] - 10, 130);
		}
		waitFor(() -> a.attributes[15] == 0 && a.attributes[9] == Game.hero.attributes[9], "the Archer did not wrap");

		// its shots hit the hero standing in front of it
		int hp = Game.hero.stats[1];
		Emulator.waitUntil(() -> {
			synchronized(Game.class)
			{
				// Each poll that finds attributes[3] at 2 puts the Archer 30 pixels left of the
				// hero on its line, so the shot fired then lands.
				if(a.attributes[3] == 2)
				{
					place(a, Game.hero.attributes[8] - 30, Game.hero.attributes[9]);
				}
				return Game.hero.stats[1] < hp;
			}
		}, "the Archer's shot did not hit the hero", 10000);

		// and enemies
		synchronized(Game.class)
		{
			// Hero and enemy swap lanes and the enemy's facing flags are set, making the enemy the
			// target.
			place(Game.hero, 300, 60);
			place(e, 300, 150);
			e.setFacingFlags();
		}
		Emulator.waitUntil(() -> {
			synchronized(Game.class)
			{
				if(a.attributes[3] == 2)
				{
					a.attributes[16] = 1;
					a.attributes[15] = 0;
					place(a, e.attributes[8] - 30, e.attributes[9]);
				}
				return e.stats[1] < 40;
			}
		}, "the Archer's shot did not hit the enemy", 10000);

		// hit by the hero: its HP bar shows; beaten, it flees off the screen and is gone
		synchronized(Game.class)
		{
			e.setFlag(8192);
			e.clearFacingFlags();
			place(Game.hero, 300, 150);
			place(a, 320, 150);
			// HP (stats[1]) is topped up to stats[2], so the bar starts hidden.
			a.stats[1] = a.stats[2];
		}
		// The bar's 0xE0A020 fill must be absent from x 59..118, y 19..22 before the first hit and
		// present after it.
		assertFalse(hasColour(Emulator.screenshot(), 59, 19, 119, 23, 0xE0A020));
		hitArcher(a, a.stats[2]);
		assertTrue("HP bar", hasColour(Emulator.screenshot(), 59, 19, 119, 23, 0xE0A020));
		// Each round hits until HP is below its value at the start of the round, so the loop ends
		// at HP 0 or less.
		while(a.stats[1] > 0)
		{
			hitArcher(a, a.stats[1]);
		}
		waitFor(() -> a.attributes[3] == 7, "the beaten Archer does not flee");
		// The greyed check scans one pixel wider on each side, x 58..119 and y 18..23, for
		// 0x808080.
		assertTrue("greyed HP bar", hasColour(Emulator.screenshot(), 58, 18, 120, 24, 0x808080));
		waitFor(() -> a.hasFlag(8192), "the Archer did not leave");
		// Gone means removed at least 40 pixels left of the view.
		assertTrue(a.attributes[8] < Game.viewRect[0] - 40);
	}

	/** The hero, in front of the Archer, attacks until its HP has gone below hp; returns right after the hit. */
	static void hitArcher(GameActor a, int hp)
	{
		while(a.stats[1] >= hp)
		{
			synchronized(Game.class)
			{
				// The hero is put 15 pixels left of the Archer every round, so a swing still
				// reaches it if it moved.
				place(Game.hero, a.attributes[8] - 15, a.attributes[9]);
				Game.hero.attributes[16] = 1;
			}
			TitleTest.press(FIRE);
			int f = Game.frameCount;
			// Each swing gets at most 8 frames; then the hero is placed again and swings once
			// more.
			Emulator.waitUntil(() -> a.stats[1] < hp || Game.frameCount > f + 8, "the game loop stopped");
		}
	}

	// ------------------------------------------------------------------ 3. Hunter

	@Test
	public void hunterExplodesHurtingHeroAndEnemiesAndDropsAnItem()
	{
		newGame();
		GameActor h = actor(6);
		GameActor e = actor(1);
		synchronized(Game.class)
		{
			keepOnly(6, 1);
			place(Game.hero, 100, 150);
			Game.hero.attributes[16] = 1;
			place(h, 115, 150);
			place(e, 130, 150);
			// 1000 HP and stats[5] 0 let the enemy take at least 200 blast damage and still be
			// measured.
			e.stats[5] = 0;
			e.stats[1] = 1000;
		}
		int hp = Game.hero.stats[1];
		int cards = Game.cardCount;
		// The hero attacks every 8 frames until the Hunter's attributes[3] is 8 or it is already
		// removed.
		while(h.attributes[3] != 8 && !h.hasFlag(8192))
		{
			TitleTest.press(FIRE);
			frames(8);
		}
		waitFor(() -> h.hasFlag(8192), "the Hunter did not explode");
		// The blast must cost the hero at least 100 HP and the enemy at least 200.
		assertTrue(Game.hero.stats[1] <= hp - 100);
		assertTrue(e.stats[1] <= 1000 - 200);
		assertEquals(cards + 1, Game.cardCount);
		// The newest card is the last filled entry of cardIds; the dropped item must have
		// attributes[0] 48 and flag 16.
		GameActor drop = actor(Game.cardIds[Game.cardCount - 1]);
		assertEquals(48, drop.attributes[0]);
		assertTrue(drop.hasFlag(16));
	}

	// ------------------------------------------------------------------ 4. Turret

	@Test
	public void turretMovesOnAndCannotBeHurt()
	{
		newGame();
		GameActor t = actor(18);
		synchronized(Game.class)
		{
			keepOnly(18);
			place(t, 300, 150);
			place(Game.hero, 270, 150);
			Game.hero.attributes[16] = 1;
		}
		int x = t.attributes[8];
		// Three swings 8 frames apart; the turret must end further left, still present and with
		// attributes[3] 0.
		for(int i = 0; i < 3; i++)
		{
			TitleTest.press(FIRE);
			frames(8);
		}
		assertTrue(t.attributes[8] < x);
		assertFalse(t.hasFlag(8192));
		assertEquals(0, t.attributes[3]);
	}

	// ------------------------------------------------------------------ 5. Spawner

	@Test
	public void spawnerLocksTheCameraWakesItsWaveAndFreesTheCamera()
	{
		newGame();
		Spawner s = (Spawner) actor(7);
		synchronized(Game.class)
		{
			keepOnly(7, 8, 9, 10);
			place(Game.hero, 400, 150);
		}
		// Flag 8 is what the tests read as woken; member 8 must not have it before the hero walks
		// in.
		assertFalse(actor(8).hasFlag(8));
		Emulator.keyPressed(RIGHT);
		waitFor(() -> Game.activeSpawner == s, "walking into the zone does not wake the Spawner");
		Emulator.keyReleased(RIGHT);
		assertTrue(actor(8).hasFlag(8));
		assertFalse(actor(9).hasFlag(8));
		assertFalse(actor(10).hasFlag(8));
		// locked: no scrolling back left, nor past the zone's right edge
		frames(2);
		int x = Game.cameraX;
		Emulator.keyPressed(LEFT);
		frames(8);
		Emulator.keyReleased(LEFT);
		// The camera follows hero x - 88, half the 176-pixel view; walking left pushes that below
		// the locked cameraX, which must not move.
		assertTrue(Game.hero.attributes[8] - 88 < x);
		assertEquals(x, Game.cameraX);
		synchronized(Game.class)
		{
			place(Game.hero, 600, 150);
		}
		frames(2);
		// At x 600 the camera stops at 616 - 176 = 440, so 616 is the zone's right edge.
		assertEquals(616 - 176, Game.cameraX);
		// member 9 wakes when the hero enters its box, 10 three seconds after the Spawner woke
		waitFor(() -> actor(9).hasFlag(8), "member 9 did not wake in its box");
		waitFor(() -> actor(10).hasFlag(8), "member 10 did not wake after 3 s");
		// 3000 / 70 is 42 in integer division, the least stateTime at which member 10 may wake.
		assertTrue(s.stateTime >= 3000 / 70);
		assertEquals(616 - 176, Game.cameraX);
		synchronized(Game.class)
		{
			for(int id = 8; id <= 10; id++)
			{
				actor(id).setFlag(8192);
				actor(id).clearFacingFlags();
			}
		}
		waitFor(() -> Game.activeSpawner == null, "the wave did not end");
		assertTrue(s.hasFlag(8192));
		frames(2);
		synchronized(Game.class)
		{
			// Freed, the camera follows hero x - 88 again, capped at 640 - 176 = 464, and must be
			// past the old lock at 440.
			assertEquals(Math.min(Game.hero.attributes[8] - 88, 640 - 176), Game.cameraX);
			assertTrue(Game.cameraX > 616 - 176);
		}
	}

	/** Members woken by another member's removal (2) and HP (4); a timer ends the wave, leftovers die. */
	@Test
	public void spawnerTriggersAndTimerEndTheWave()
	{
		newGame();
		Spawner s = (Spawner) actor(7);
		GameActor m8 = actor(8), m9 = actor(9), m10 = actor(10);
		synchronized(Game.class)
		{
			keepOnly(7, 8, 9, 10);
			// 30000 HP keeps the hero alive for the whole wave.
			Game.hero.stats[1] = 30000;
			// Member setup: attributes[17] is the trigger kind (2 removal, 4 HP), [19] the member
			// watched (10 for 9, 8 for 10) and [18] the HP threshold 30.
			m9.attributes[17] = 2;
			m9.attributes[19] = 10;
			m10.attributes[17] = 4;
			m10.attributes[18] = 30;
			m10.attributes[19] = 8;
			// stats[31] 40 with stats[30] 1 gives the Spawner a timer; the wave must end once
			// stateTime reaches 40.
			s.stats[31] = 40;
			s.stats[30] = 1;
			place(Game.hero, 460, 150);
		}
		waitFor(() -> Game.activeSpawner == s, "the Spawner did not wake");
		frames(3);
		assertTrue(m8.hasFlag(8));
		assertFalse(m9.hasFlag(8) || m10.hasFlag(8));
		synchronized(Game.class)
		{
			// 29 is one below member 10's threshold of 30.
			m8.stats[1] = 29;
		}
		waitFor(() -> m10.hasFlag(8), "member 10 did not wake when 8's HP fell below 30");
		assertFalse(m9.hasFlag(8));
		synchronized(Game.class)
		{
			m10.setFlag(8192);
			m10.clearFacingFlags();
		}
		waitFor(() -> m9.hasFlag(8), "member 9 did not wake when 10 was gone");
		waitFor(() -> s.hasFlag(16384), "the timer did not end the wave");
		assertTrue(s.stateTime >= 40);
		// Members still present when the timer ends are expected at attributes[3] 12.
		assertEquals(12, m8.attributes[3]);
		assertEquals(12, m9.attributes[3]);
		waitFor(() -> Game.activeSpawner == null, "the Spawner did not end");
	}

	// ------------------------------------------------------------------ 6. Waypoint

	@Test
	public void walkingIntoTheWaypointMakesItTheCheckpoint()
	{
		newGame();
		Waypoint w = (Waypoint) actor(11);
		synchronized(Game.class)
		{
			keepOnly(11);
			// The hero starts at x 580 and must have passed x 608 by the time the Waypoint becomes
			// the checkpoint.
			place(Game.hero, 580, 150);
		}
		assertNull(Game.activeWaypoint);
		Emulator.keyPressed(RIGHT);
		waitFor(() -> Game.activeWaypoint == w, "the Waypoint did not become the checkpoint");
		Emulator.keyReleased(RIGHT);
		assertSame(w, Game.checkpointActor);
		assertEquals(11, Game.checkpointId);
		assertTrue(Game.hero.attributes[8] >= 608);
	}

	// ------------------------------------------------------------------ 7. Scripts

	@Test
	public void directorFadesInAndTheVillagerWalksItsTrack()
	{
		newGame();
		GameActor v = actor(12);
		GameActor d = actor(13);
		synchronized(Game.class)
		{
			keepOnly(12, 13);
		}
		// the director's first key fades the level in from black, step by step
		java.util.TreeSet<Integer> seen = new java.util.TreeSet<Integer>();
		// A screenshot per poll until tickCount passes 20 collects every average brightness seen
		// while the level fades in.
		Emulator.waitUntil(() -> {
			seen.add(brightness(Emulator.screenshot()));
			return Game.tickCount > 20;
		}, "no frames");
		assertEquals(5, d.attributes[7]);
		int dark = seen.first(), light = brightness(Emulator.screenshot());
		// The darkest sample must be under a quarter of the final one, and some sample must lie in
		// the middle half between them; dark 10, light 100 needs one in 32..77.
		assertTrue(dark + " / " + light, dark * 4 < light);
		assertTrue("no step between " + seen, seen.subSet(dark + (light - dark) / 4, light - (light - dark) / 4).size() > 0);
		synchronized(Game.class)
		{
			// A delay of 20 speeds up the villager's 300-tick track so it fits the 20 s wait;
			// backToTitle restores 70.
			Game.frameDelay = 20;
		}
		// the villager walks 120 -> 220 (timeline frames 0..40, 3 ticks each), back to 120 (..80), stands (..100)
		waitFor(() -> {
			int t = Game.tickCount - 1;
			// 100 pixels over 120 ticks each way, within 2: tick 60 expects 120 + 100*60/120 =
			// 170, tick 180 expects 220 - 50 = 170, after 240 it stays at 120.
			int expected = t <= 120 ? 120 + 100 * t / 120 : t <= 240 ? 220 - 100 * (t - 120) / 120 : 120;
			assertEquals("tick " + t, expected, v.attributes[8], 2);
			return v.finished;
		}, "the villager's track did not end", 20000);
		assertEquals(9, v.attributes[7]);
		assertTrue(Game.tickCount >= 300);
		assertTrue(d.finished);
	}

	static int brightness(BufferedImage image)
	{
		long sum = 0;
		// A 4-pixel grid over x 0..172 and y 20..176 gives 44 columns by 40 rows; dividing the
		// channel sum by 1760*3 yields a mean of 0..255.
		for(int y = 20; y < 180; y += 4)
		{
			for(int x = 0; x < 176; x += 4)
			{
				int rgb = image.getRGB(x, y);
				sum += (rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255);
			}
		}
		return (int) (sum / (40 * 44 * 3));
	}

	// ------------------------------------------------------------------ 8. Level end

	@Test
	public void meetingTheObjectiveLoadsLevel2AndThenTheTitle()
	{
		newGame();
		// Removing every enemy class actor meets level 0's objective; currentLevel 1 is the second
		// level.
		killGroup();
		waitFor(() -> Game.currentLevel == 1 && Game.gameState == 5, "level 2 was not loaded");
		assertTrue(Game.actors[3] instanceof ObjectiveChecker);
		killGroup();
		waitFor(() -> Game.gameState == 1 && Settings.state == 1, "the last level did not end in the title");
	}

	static void killGroup()
	{
		synchronized(Game.class)
		{
			// Only the first enemyClassCount entries of enemyClassIds are used.
			for(int i = 0; i < Game.enemyClassCount; i++)
			{
				GameActor a = actor(Game.enemyClassIds[i]);
				a.setFlag(8192);
				a.clearFacingFlags();
			}
		}
	}

	@Test
	public void theHerosDeathReturnsToTheTitle()
	{
		newGame();
		GameActor h = actor(6);
		synchronized(Game.class)
		{
			// The Knight is parked far off and the objective kept; at 50 HP the hero cannot
			// survive the Hunter's blast, which costs at least 100.
			keepOnly(6, 4, 14);
			place(actor(4), 600, 60);
			place(Game.hero, 100, 150);
			Game.hero.attributes[16] = 1;
			Game.hero.stats[1] = 50;
			place(h, 115, 150);
		}
		while(h.attributes[3] != 8 && !h.hasFlag(8192))
		{
			TitleTest.press(FIRE);
			frames(8);
		}
		waitFor(() -> Game.gameState == 1 && Settings.state == 1, "the hero's death did not end in the title");
	}

	// ------------------------------------------------------------------ objective operators

	@Test
	public void objectiveOperatorsCompareCountsAndTheLevelTime()
	{
		TitleTest.toTitle();
		synchronized(Game.class)
		{
			// Results for 4, 5 and 6 against 5: op 0 holds only when equal, 1 when not equal, 2
			// greater, 3 at least, 4 less, 5 at most.
			int[] lower = {0, 1, 0, 0, 1, 1}, same = {1, 0, 0, 1, 0, 1}, higher = {0, 1, 1, 1, 0, 0};
			for(int op = 0; op < 6; op++)
			{
				assertEquals("op " + op, lower[op] == 1, Game.meetsRequirement(4, op, 5));
				assertEquals("op " + op, same[op] == 1, Game.meetsRequirement(5, op, 5));
				assertEquals("op " + op, higher[op] == 1, Game.meetsRequirement(6, op, 5));
				// Operators 6..11 apply the same six comparisons to Game.levelTime instead of the
				// first argument, passed here as 0.
				Game.levelTime = 4;
				assertEquals("op " + (op + 6), lower[op] == 1, Game.meetsRequirement(0, op + 6, 5));
				Game.levelTime = 5;
				assertEquals("op " + (op + 6), same[op] == 1, Game.meetsRequirement(0, op + 6, 5));
				Game.levelTime = 6;
				assertEquals("op " + (op + 6), higher[op] == 1, Game.meetsRequirement(0, op + 6, 5));
			}
		}
	}

	/** A time condition ends the level: success after 30 frames, or failure after 20. */
	@Test
	public void objectiveTimeConditionsEndTheLevel()
	{
		newGame();
		GameActor o = actor(14);
		synchronized(Game.class)
		{
			keepOnly(4, 14);
			place(actor(4), 600, 60);
			o.stats[35] = -1;
			// Operator 9 compares levelTime at least the value, so the level ends once levelTime
			// reaches now + 30.
			o.stats[33] = 9;
			o.stats[34] = (short) (Game.levelTime + 30);
		}
		int f = Game.frameCount;
		waitFor(() -> Game.currentLevel == 1, "the time condition did not end the level");
		assertTrue(Game.frameCount - f >= 29);
		synchronized(Game.class)
		{
			// Leaving and starting again reloads level 0 with fresh actors, so actor 14 is fetched
			// anew.
			Game.setGameState((byte) 3);
		}
		newGame();
		synchronized(Game.class)
		{
			o = actor(14);
			// Operator 8 is levelTime greater than the value, a failure time 20 ahead that must
			// end the game in the title.
			o.stats[42] = 8;
			o.stats[43] = (short) (Game.levelTime + 20);
		}
		int g = Game.frameCount;
		waitFor(() -> Game.gameState == 1 && Settings.state == 1, "the failure time did not end in the title");
		assertTrue(Game.frameCount - g >= 20);
	}
}
