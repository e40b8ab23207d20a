/*
 * Runs the whole game on one canvas thread: run loads the data, then every frame update drains the
 * key queue into BitFlags, advances the current state, and paint draws it. During play,
 * updateLevel steps the actors, acts on what Spawner, Waypoint and ObjectiveChecker report, then
 * moves the camera and ticks shake, fade and notices. loadLevel reads level.bin and builds the
 * actors; setupActor files each one into the id lists. saveGame writes one record; loadRecord
 * reads it back and resumeGame applies it, so loadRecord must come first. Key events arrive from
 * the UI thread, and update, paint and queueKey all lock Game.class.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.RecordStorage;

/**
 * 游戏引擎：画布、主循环、按键、关卡与角色表（静态状态）
 */
public final class Game extends Canvas implements Runnable
{
	/** 游戏状态：1 开场与主菜单，3 回主菜单，5 游戏中，6 游戏中打开菜单，10 商店返回的场景状态 */
	public static int gameState, returnState;
	/**
	 * running is set by CMIDlet and read by the run loop; clearing it ends the loop after the
	 * current frame.
	 */
	public static boolean gameStarted, running;
	/**
	 * frameDelay sets the loop period, while frameMillis turns effect lengths in ms into frames,
	 * e.g. 700 ms gives 10 frames.
	 */
	public static long frameDelay = 70L;
	public static final int frameMillis = 70;
	public static int frameCount, tickCount, timelineFrame, sceneIndex, scriptParam = -1;
	public static int currentLevel, levelCount, levelTime;

	// 角色
	public static GameActor[] actors = new GameActor[0];
	public static Hero hero;
	public static Hero[] heroes = new Hero[1];
	public static final short partySize = 1;
	public static short[] enemyIds, objectIds, cardIds, enemyClassIds, hunterIds, archerIds;
	public static int enemyCount, objectCount, cardCount, enemyClassCount, hunterCount, archerCount;
	public static short[] actorSlots = new short[120];
	public static GameActor[] extraActors = new GameActor[8];
	public static Spawner activeSpawner;
	public static Waypoint activeWaypoint;
	public static GameActor checkpointActor;
	public static int checkpointId = -1;

	// 地图与镜头
	public static TileMap map;
	public static int spriteCount = 3;
	public static int cameraX, cameraY, focusX;
	public static short[] viewRect = new short[4];
	public static short[] playerRect = new short[4];
	public static int[] screenOffset = new int[2];
	private static short[] scrollBounds;
	/**
	 * Bit 1 lets the camera move left, 2 right, 4 up and 8 down; 15 allows every direction.
	 */
	private static int scrollFlags, scrollMask = 15;

	// 数据表
	public static Animation[] animations;
	public static byte[][][] timelines = new byte[1][0][];
	/** 角色类型号：0 主角 1 敌人 2 骑士 3 弓手 4 爆炸物 5 移动布景 6 脚本角色 7 刷怪区 8 存档点 9 关卡目标 10 导演 11 卷轴层 46 武器 47 道具 48 装备 */
	public static int[] classFlags = new int[49];
	public static byte[] classTypes = new byte[49];
	public static short[] attributeTable = new short[64];
	public static short[] counters = new short[8];
	public static int bestRecord, currentSubtype;
	public static short shopId;
	public static short frameSeed = 0;
	public static String[] questTexts = GameData.questTexts;
	public static short[] questProgress = GameData.questProgress;
	public static byte[] questHidden = GameData.questHidden;
	public static Image minusDigits, plusDigits;

	// 屏幕效果与提示
	private static int shakeFrames, fadeDir, fadeFrames, fadeColor, fadeStep;
	private static Vector notices = new Vector();
	private static int noticeTimer;

	/** 按键事件队列，由游戏线程逐个处理 */
	private static final int[] keyQueue = new int[32];
	/**
	 * The queue is empty when keyHead equals keyTail, and one slot always stays free, so at most
	 * 31 keys wait at once.
	 */
	private static int keyHead, keyTail;

	static
	{
		classTypes[10] = 3;
	}

	public Game()
	{
		setFullScreenMode(true);
	}

	public void run()
	{
		AppInfo.printInfo();
		try
		{
			Settings.loadDataTables();
			Settings.loadImages();
			ResourceLoader.load();
			minusDigits = GameUtil.loadImage("minus");
			plusDigits = GameUtil.loadImage("plus");
			gameState = 1;
			Settings.pushState(0);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// The loop also ends when the MIDlet holds a different canvas, so a stale thread cannot
		// keep running.
		while(running && CMIDlet.instance.canvas == this)
		{
			long start = System.currentTimeMillis();
			try
			{
				update();
				repaint();
				serviceRepaints();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			// A frame that took 30 ms sleeps 40 ms to keep the 70 ms period; a slow frame still
			// sleeps 1 ms to yield.
			long wait = frameDelay - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(wait > 1 ? wait : 1);
			}
			catch(InterruptedException e)
			{
			}
		}
	}

	/** 一帧逻辑 */
	static synchronized void update()
	{
		frameCount++;
		// Only the pressed bits are cleared each frame, so held keys stay set until their release
		// event arrives.
		BitFlags.clear();
		while(keyHead != keyTail)
		{
			int k = keyQueue[keyHead];
			keyHead = (keyHead + 1) % keyQueue.length;
			// keyReleased queues the bitwise complement, which is always negative, so ~k gives
			// back the released bits.
			if(k < 0)
			{
				BitFlags.release(~k);
				continue;
			}
			BitFlags.press(k);
			if(gameState == 5 && hero != null)
			{
				hero.checkSkillRequirements();
			}
		}
		switch(gameState)
		{
		case 1:
		case 6:
			Settings.updateCurrentState();
			if(Settings.state == 0 && Settings.introDone)
			{
				Settings.popState();
				Settings.pushState(1);
			}
			break;
		case 5:
		case 10:
			// Menu keys are checked in a fixed order and only one opens per frame; the level
			// itself is not updated on that frame.
			if(BitFlags.isPressed(0x20000))
			{
				openMenu(101);
			}
			else if(BitFlags.isPressed(0x10000))
			{
				openMenu(108);
			}
			else if(BitFlags.isPressed(0x4000))
			{
				shopId = 0;
				returnState = 5;
				openMenu(107);
			}
			else if(BitFlags.isPressed(0x10))
			{
				openMenu(88);
			}
			else if(BitFlags.isPressed(0x8000))
			{
				openMenu(110);
			}
			else
			{
				updateLevel();
			}
			break;
		}
	}

	private static void openMenu(int menu)
	{
		// Clears the pressed bits so the menu does not act on the key that opened it.
		BitFlags.clear();
		gameState = 6;
		Settings.pushState(menu);
	}

	/** 游戏中的一帧：角色、镜头、关卡目标 */
	private static void updateLevel()
	{
		// The timeline advances once every three level ticks, e.g. tickCount 10 gives frame 3.
		timelineFrame = tickCount / 3;
		levelTime++;
		for(int i = 0; i < Hero.cooldowns.length; i++)
		{
			Hero.cooldowns[i]++;
		}
		// The loop stops as soon as an actor moves the game out of state 5.
		for(int i = 0; i < actors.length && gameState == 5; i++)
		{
			GameActor a = actors[i];
			if(a == null || a.hasFlag(8192))
			{
				continue;
			}
			// A Spawner starts once the player box overlaps its hit box, unless it is already the
			// active one.
			if(a instanceof Spawner && a != activeSpawner && GameUtil.rectsOverlap(playerRect, a.getHitBox()))
			{
				((Spawner) a).activate();
			}
			// Only actors with flag 8 are animated and updated, except the three controller
			// classes, which always are.
			if(!a.hasFlag(8) && !(a instanceof Spawner || a instanceof Waypoint || a instanceof ObjectiveChecker))
			{
				continue;
			}
			a.playAnimation();
			// A true result means the actor has finished: a Spawner frees the camera, a Waypoint
			// saves the game, and an ObjectiveChecker ends the level.
			if(!a.updateState())
			{
				continue;
			}
			if(a instanceof Spawner)
			{
				activeSpawner = null;
				scrollBounds = null;
				scrollMask = 15;
			}
			else if(a instanceof Waypoint)
			{
				saveGame();
			}
			else if(a instanceof ObjectiveChecker)
			{
				endLevel(ObjectiveChecker.outcome == 1);
				// endLevel may have loaded a new level and replaced actors, so the rest of this
				// frame is skipped.
				return;
			}
		}
		tickCount++;
		EntityPool.updateAll();
		hero.checkLevelUp();
		updateCamera();
		if(shakeFrames > 0)
		{
			shakeFrames--;
			// Both offsets flip between -2 and +2 as frameCount changes, and they go back to 0 on
			// the last shake frame.
			screenOffset[0] = shakeFrames == 0 ? 0 : (frameCount & 1) * 4 - 2;
			screenOffset[1] = shakeFrames == 0 ? 0 : (frameCount & 2) * 2 - 2;
		}
		if(fadeFrames > 0)
		{
			fadeFrames--;
		}
		// Each notice shows for 30 frames; when one runs out, the next one starts its own 30
		// frames.
		if(noticeTimer > 0 && --noticeTimer == 0 && notices.size() > 0)
		{
			notices.removeElementAt(0);
			noticeTimer = notices.size() > 0 ? 30 : 0;
		}
	}

	/** 镜头跟随主角，受地图、刷怪区锁定范围和方向限制 */
	static void updateCamera()
	{
		// Places the hero 88 px from the left of the 176 px wide view and 120 px down the 208 px
		// high view.
		int x = hero.attributes[8] - 88;
		int y = hero.attributes[9] - 120;
		// A move in a direction whose mask bit is clear keeps the old camera coordinate.
		if((scrollMask & 1) == 0 && x < cameraX || (scrollMask & 2) == 0 && x > cameraX)
		{
			x = cameraX;
		}
		if((scrollMask & 4) == 0 && y < cameraY || (scrollMask & 8) == 0 && y > cameraY)
		{
			y = cameraY;
		}
		if(scrollBounds != null)
		{
			// Flags 8 and 4 apply the left and right edges of the lock rectangle, and flags 1 and
			// 2 the top and bottom; a side whose flag is clear stays open.
			x = clamp(x, (scrollFlags & 8) != 0 ? scrollBounds[0] : 0, (scrollFlags & 4) != 0 ? scrollBounds[2] - 176 : x);
			y = clamp(y, (scrollFlags & 1) != 0 ? scrollBounds[1] : 0, (scrollFlags & 2) != 0 ? scrollBounds[3] - 208 : y);
		}
		// Keeps the view inside the map, e.g. a 500 px wide map limits cameraX to 0..324.
		cameraX = clamp(x, 0, map.getPixelWidth() - 176);
		cameraY = clamp(y, 0, map.getPixelHeight() - 208);
		focusX = cameraX + 88;
		viewRect[0] = (short) cameraX;
		viewRect[1] = (short) cameraY;
		viewRect[2] = (short) (cameraX + 176);
		viewRect[3] = (short) (cameraY + 208);
		// A 16 px wide box whose bottom edge is at the hero's y position, used for Spawner overlap
		// tests.
		playerRect[0] = (short) (hero.attributes[8] - 8);
		playerRect[1] = (short) (hero.attributes[9] - 8);
		playerRect[2] = (short) (hero.attributes[8] + 8);
		playerRect[3] = hero.attributes[9];
	}

	private static int clamp(int v, int min, int max)
	{
		// When max is below min the result is min, e.g. clamp(5, 10, 3) gives 10, so a map smaller
		// than the screen pins the camera at 0.
		return v > max ? (max > min ? max : min) : (v < min ? min : v);
	}

	public static void setScrollBounds(short[] rect, int flags)
	{
		scrollBounds = rect;
		scrollFlags = flags;
	}

	public static void setScrollMask(int dirs)
	{
		scrollMask = dirs;
	}

	/** 关卡结束：成功进入下一关，最后一关之后或失败回主菜单 */
	static void endLevel(boolean success)
	{
		// A win with levels remaining loads the next level, keeps the hero and saves; a loss or a
		// win on the last level returns to the main menu.
		if(success && currentLevel + 1 < levelCount)
		{
			currentLevel++;
			loadLevel(currentLevel, true);
			saveGame();
			return;
		}
		setGameState((byte) 3);
	}

	public static void setGameState(byte state)
	{
		gameState = state;
		// State 3 is only a passing step: it tears the level down and leaves the game in state 1
		// with menu 1 pushed.
		if(state == 3)
		{
			leaveLevel();
			gameState = 1;
			Settings.saveStatus = checkSave();
			Settings.pushState(1);
		}
	}

	private static void leaveLevel()
	{
		Settings.stackTop = -1;
		Settings.state = -1;
		if(map != null)
		{
			EntityPool.destroyAll();
			map.releaseLayers();
		}
		TileMap.releaseBuffer();
		Scroller.clearAll();
		DrawQueue.clear();
		map = null;
		hero = null;
		actors = new GameActor[0];
	}

	public static void resetForMenu()
	{
		gameStarted = false;
		activeSpawner = null;
		activeWaypoint = null;
		checkpointActor = null;
		checkpointId = -1;
		notices.removeAllElements();
	}

	public static void updateTitle()
	{
		tickCount++;
	}

	public static void initGameData()
	{
		// The animation packs are read only once; PatchLoader runs on every call.
		if(animations == null)
		{
			try
			{
				animations = Animation.loadAll(openResource("anim.bin"));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		PatchLoader.load();
	}

	public static void startNewGame(int level)
	{
		// Clearing hero makes loadLevel build a fresh Hero instead of keeping the old one.
		hero = null;
		Hero.equippedItems.clear();
		Hero.inventory.clear();
		Hero.itemCounts = new short[Hero.itemNames.length];
		Hero.itemFlags = new byte[Hero.itemNames.length];
		Settings.quickSlots = new short[] { -1, -1, -1, -1 };
		loadLevel(level, false);
	}

	/** 继续游戏：载入存档的关卡，把 loadRecord 读出的主角和存档点放进新建的主角 */
	public static void resumeGame(int level)
	{
		// Reads savedHero in exactly the order saveGame wrote it, so the two methods must change
		// together.
		loadLevel(level, false);
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(savedHero));
			hero.stats = GameUtil.readShorts(in);
			Hero.totalGold = in.readInt();
			Hero.nextId = in.readShort();
			hero.equipSlots = GameUtil.readInts(in);
			readBag(Hero.equippedItems, in);
			readBag(Hero.inventory, in);
			hero.skillSlots = new Card[in.readShort()];
			for(int i = 0; i < hero.skillSlots.length; i++)
			{
				if(in.readBoolean())
				{
					hero.skillSlots[i] = new Card();
					hero.skillSlots[i].stats2 = GameUtil.readShorts(in);
				}
			}
			Settings.quickSlots = GameUtil.readShorts(in);
			int[][] quick = GameUtil.readIntMatrix(in);
			for(int i = 0; i < quick.length; i++)
			{
				// The four saved pairs go back into skillConfigs rows 6 to 9, fields 4 and 6.
				hero.skillConfigs[i + 6][4] = quick[i][0];
				hero.skillConfigs[i + 6][6] = quick[i][1];
			}
			Hero.itemCounts = GameUtil.readShorts(in);
			in.readFully(Hero.itemFlags);
			counters = GameUtil.readShorts(in);
			// saveGame writes -1 when there is no checkpoint; getActor then returns null and the
			// checkpoint is not restored.
			int id = in.readShort();
			GameActor w = getActor(id);
			if(w != null)
			{
				// getFrameData lists which attribute indices (row 0) and stats indices (row 1)
				// were saved for this actor.
				byte[][] saved = w.getFrameData();
				for(int i = 0; i < saved[0].length; i++)
				{
					w.attributes[saved[0][i]] = in.readShort();
				}
				for(int i = 0; i < saved[1].length; i++)
				{
					w.stats[saved[1][i]] = in.readShort();
				}
				checkpointId = id;
				checkpointActor = w;
				activeWaypoint = (Waypoint) w;
				// The hero restarts at the checkpoint, and the camera is moved to it at once.
				hero.attributes[8] = w.attributes[8];
				hero.attributes[9] = w.attributes[9];
				updateCamera();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		notices.removeAllElements();
		noticeTimer = 0;
	}

	/**
	 * 载入关卡：地图、角色、刷怪区成员、脚本轨道。keepHero 时沿用当前主角，只取关卡里的位置
	 */
	static void loadLevel(int level, boolean keepHero)
	{
		// The hero is taken before the teardown, because createActors puts it back into the new
		// level.
		Hero kept = keepHero ? hero : null;
		if(map != null)
		{
			EntityPool.destroyAll();
			map.releaseLayers();
		}
		Scroller.clearAll();
		DrawQueue.clear();
		TileMap.sprites = new Sprite[spriteCount];
		map = TileMap.loadLevel(level);
		currentLevel = level;
		sceneIndex = level;
		tickCount = 0;
		timelineFrame = 0;
		levelTime = 0;
		scrollBounds = null;
		scrollMask = 15;
		activeSpawner = null;
		activeWaypoint = null;
		enemyCount = objectCount = cardCount = enemyClassCount = hunterCount = archerCount = 0;
		try
		{
			DataInputStream in = openResource("level.bin");
			// level.bin holds a level count, then for each level its actor rows, its spawner links
			// and its timeline tracks; every level is parsed to reach the next, but actors are
			// built only for the one asked for.
			levelCount = in.readByte();
			timelines = new byte[levelCount][][];
			for(int l = 0; l < levelCount; l++)
			{
				int n = in.readShort();
				short[][] data = new short[n][];
				for(int i = 0; i < n; i++)
				{
					data[i] = GameUtil.readShorts(in);
				}
				short[] links = new short[in.readShort() * 2];
				for(int i = 0; i < links.length; i++)
				{
					links[i] = in.readShort();
				}
				timelines[l] = new byte[in.readShort()][];
				for(int t = 0; t < timelines[l].length; t++)
				{
					in.readFully(timelines[l][t] = new byte[in.readShort()]);
				}
				if(l == level)
				{
					createActors(data, links, kept);
				}
			}
			in.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		Settings.bindPlayer();
		updateCamera();
		gameState = 5;
	}

	private static void createActors(short[][] data, short[] links, Hero kept)
	{
		// Makes the actor table one larger than the highest id, plus 16 free slots for spawnCopy.
		int size = 0;
		for(int i = 0; i < data.length; i++)
		{
			size = Math.max(size, data[i][1] + 1);
		}
		actors = new GameActor[size + 16];
		enemyIds = new short[actors.length];
		objectIds = new short[actors.length];
		cardIds = new short[actors.length];
		enemyClassIds = new short[actors.length];
		hunterIds = new short[actors.length];
		archerIds = new short[actors.length];
		for(int i = 0; i < data.length; i++)
		{
			short[] attrs = data[i];
			// Class 11 rows are scroll layers, so they go to Scroller and take no actor slot.
			if(attrs[0] == 11)
			{
				Scroller.add(attrs);
				continue;
			}
			// A kept hero only takes the level's start position and always sits in slot 0, which
			// the cast below expects.
			if(attrs[0] == 0 && kept != null)
			{
				kept.attributes[8] = attrs[8];
				kept.attributes[9] = attrs[9];
				actors[0] = kept;
				continue;
			}
			GameActor a = newActor(attrs[0]);
			actors[attrs[1]] = a;
			a.setAttributes(attrs);
		}
		// Links come in pairs, a spawner id followed by a member id.
		for(int i = 0; i < links.length; i += 2)
		{
			((Spawner) actors[links[i]]).addMember(actors[links[i + 1]]);
		}
		heroes[0] = hero = (Hero) actors[0];
	}

	private static GameActor newActor(int classId)
	{
		switch(classId)
		{
		// Classes 6 and 10 become InertUnit, and any id not listed becomes a Card.
		case 0: return new Hero();
		case 1: return new Enemy();
		case 2: return new Knight();
		case 3: return new Archer();
		case 4: return new Hunter();
		case 5: return new Turret();
		case 7: return new Spawner();
		case 8: return new Waypoint();
		case 9: return new ObjectiveChecker();
		case 6:
		case 10: return new InertUnit();
		default: return new Card();
		}
	}

	/** setAttributes 调用：登记到各个列表，设置脚本轨道 */
	public static void setupActor(GameActor a)
	{
		// One actor can be in several lists: a Hunter goes into enemyIds, objectIds and hunterIds.
		// The counts are reset by loadLevel.
		short id = a.attributes[1];
		a.animIndex = a.attributes[5];
		a.keyframe = 0;
		a.finished = false;
		if(a instanceof Enemy || a instanceof Hunter)
		{
			enemyIds[enemyCount++] = id;
		}
		if(a instanceof Hunter || a instanceof Archer)
		{
			objectIds[objectCount++] = id;
		}
		if(a instanceof Card)
		{
			cardIds[cardCount++] = id;
		}
		if(a instanceof Enemy)
		{
			enemyClassIds[enemyClassCount++] = id;
		}
		else if(a instanceof Hunter)
		{
			hunterIds[hunterCount++] = id;
		}
		else if(a instanceof Archer)
		{
			archerIds[archerCount++] = id;
		}
	}

	/** 脚本角色每帧推进时间轴，轨道结束时置 finished */
	public static void stepActor(GameActor a)
	{
		// The actor's track index must fall within the current scene's timelines; a negative index
		// marks its track as finished.
		if(a.animIndex >= 0 && a.animIndex < timelines[sceneIndex].length)
		{
			a.applyTimeline();
		}
		if(a.animIndex < 0)
		{
			a.finished = true;
		}
	}

	public static GameActor getActor(int id)
	{
		return id >= 0 && id < actors.length ? actors[id] : null;
	}

	/** 复制掉落模板到空位，登记为可拾取物 */
	public static GameActor spawnCopy(GameActor template)
	{
		// Searches from the end for an empty slot or one with flag 8192; slot 0, the hero's, is
		// never taken, and null comes back when no slot is free.
		int slot = actors.length - 1;
		while(slot > 0 && actors[slot] != null && !actors[slot].hasFlag(8192))
		{
			slot--;
		}
		if(slot <= 0)
		{
			return null;
		}
		short[] attrs = new short[template.attributes.length];
		System.arraycopy(template.attributes, 0, attrs, 0, attrs.length);
		attrs[1] = (short) slot;
		// Drops any old card id for the reused slot, because setAttributes registers the copy
		// again through setupActor.
		for(int i = 0; i < cardCount; i++)
		{
			if(cardIds[i] == slot)
			{
				cardIds[i] = cardIds[--cardCount];
			}
		}
		GameActor copy = newActor(attrs[0]);
		actors[slot] = copy;
		copy.setAttributes(attrs);
		return copy;
	}

	public static short bytesToShort(byte hi, byte lo)
	{
		// The low byte is masked so it is not sign-extended, e.g. hi 0x01 and lo 0xFF give 511.
		return (short) ((hi << 8) | (lo & 0xff));
	}

	/** 比较 value 与 target：0 等于 1 不等于 2 大于 3 大于等于 4 小于 5 小于等于；6~11 同样比较关卡已用帧数 */
	public static boolean meetsRequirement(int value, int op, int target)
	{
		// For ops 6 to 11 value is replaced by levelTime, e.g. op 8 with target 100 is true once
		// more than 100 level frames have passed.
		if(op >= 6)
		{
			value = levelTime;
		}
		switch(op % 6)
		{
		case 0: return value == target;
		case 1: return value != target;
		case 2: return value > target;
		case 3: return value >= target;
		case 4: return value < target;
		default: return value <= target;
		}
	}

	public static String getText(int id)
	{
		return "";
	}

	// 屏幕效果
	public static void startScreenEffect(int type, int ms)
	{
		// The type is ignored; 700 ms gives 10 shake frames, and 0 frames resets the offsets at
		// once.
		shakeFrames = ms / frameMillis;
		if(shakeFrames == 0)
		{
			screenOffset[0] = screenOffset[1] = 0;
		}
	}

	public static void setEffectTime(int ms)
	{
		startScreenEffect(3, ms);
	}

	/** dir>0 渐隐到颜色，dir<0 从颜色渐显 */
	public static void startFade(int dir, int ms, int rgb)
	{
		fadeDir = dir;
		fadeStep = fadeFrames = ms / frameMillis;
		fadeColor = rgb;
	}

	public static void showText(int type, String text, int color, int outline)
	{
		String prefix = type == 0 ? "+$" : (type == 1 || type == 2 ? "+ " : "");
		notices.addElement(new Object[] {prefix + text, new int[] {color, outline}});
		// Only an idle queue starts the timer, so a queued notice waits for the ones before it.
		if(noticeTimer == 0)
		{
			noticeTimer = 30;
		}
	}

	public static void showAnimationInfo(int pack)
	{
		System.out.println("animation pack " + pack);
	}

	// 绘制
	protected void paint(Graphics g)
	{
		synchronized(Game.class)
		{
			g.setClip(0, 0, 176, 208);
			// The level is also drawn in states 6 and 10, so menus and the shop appear over it.
			if(map != null && hero != null && (gameState == 5 || gameState == 6 || gameState == 10))
			{
				drawLevel(g);
			}
			else
			{
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
			if(Settings.stackTop >= 0)
			{
				Settings.render(g);
			}
		}
	}

	private static void drawLevel(Graphics g)
	{
		DrawQueue.clear();
		for(int i = 0; i < actors.length; i++)
		{
			GameActor a = actors[i];
			// Queues visible actors with flag 16 whose x lies from 64 px left of the screen to 64
			// px beyond its right edge.
			if(a != null && a.hasFlag(16) && !a.hasFlag(8192) && a.attributes[8] > cameraX - 64
					&& a.attributes[8] < cameraX + 240)
			{
				DrawQueue.enqueue(a.attributes[1], (byte) 0, a.attributes[8], a.attributes[9], (short) 0);
			}
		}
		EntityPool.drawAll();
		map.render(g, cameraX, cameraY);
		Scroller.drawLayer(g, 0);
		Scroller.drawLayer(g, 1);
		drawHud(g);
		if(fadeFrames > 0 || fadeDir > 0)
		{
			// fadeFrames out of fadeStep scales the alpha, e.g. 5 of 10 gives 127; a fade to
			// colour keeps the full colour drawn after it ends.
			int alpha = 255 * fadeFrames / (fadeStep == 0 ? 1 : fadeStep);
			GameUtil.fillQuad(g, 0, 0, 176, 208, ((fadeDir > 0 ? 255 - alpha : alpha) << 24) | fadeColor);
		}
	}

	/** 状态栏：生命、魔法、等级、金钱、快捷技能、提示文字 */
	private static void drawHud(Graphics g)
	{
		short[] s = hero.stats;
		g.setColor(0x202020);
		g.fillRect(2, 2, 62, 12);
		g.setColor(0xE02020);
		// The bar is 60 px at full, e.g. 30 of 100 HP gives 18 px; the max calls keep negative HP
		// and a zero maximum from breaking the width.
		g.fillRect(3, 3, 60 * Math.max(0, s[1]) / Math.max(1, s[2]), 5);
		g.setColor(0x2060E0);
		g.fillRect(3, 8, 60 * Math.max(0, s[3]) / Math.max(1, s[4]), 5);
		GameUtil.drawOutlinedText(g, "Lv" + s[16] + " $" + hero.getLongStat(), 174, 2, 24, 0xFFFFFF, 0);
		for(int i = 0; i < Settings.quickSlots.length; i++)
		{
			g.setColor(0x404040);
			g.drawRect(4 + i * 18, 190, 16, 16);
			int slot = Settings.quickSlots[i];
			if(slot >= 0 && slot < hero.skillSlots.length && hero.skillSlots[slot] != null)
			{
				drawIcon(g, (byte) 2, hero.skillSlots[slot].getIconId(), 12 + i * 18, 198);
			}
		}
		if(notices.size() > 0)
		{
			Object[] n = (Object[]) notices.elementAt(0);
			int[] c = (int[]) n[1];
			GameUtil.drawOutlinedText(g, (String) n[0], 88, 40, 17, c[0], c[1]);
		}
	}

	public static void drawHealthBar(Graphics g, int classId, int hp, int maxHp, boolean fleeing)
	{
		g.setColor(fleeing ? 0x808080 : 0x202020);
		g.fillRect(58, 18, 62, 6);
		g.setColor(0xE0A020);
		g.fillRect(59, 19, 60 * Math.max(0, hp) / Math.max(1, maxHp), 4);
	}

	/** 图标：0 角色头顶标记，2 物品与技能图标 */
	public static boolean drawIcon(Graphics g, byte set, int icon, int cx, int cy)
	{
		// Icons 0 to 23 of set 2 come from sprite frames; any other icon is drawn as a coloured
		// square, and set 0 squares are raised 40 px above the actor.
		if(set == 2 && icon >= 0 && icon < 24)
		{
			// ur 里 0 号图 12 号状态的第 icon 帧（tools/DataMaker 画的图标）
			Settings.drawFrameSprites(g, 0xC00 + icon, cx - 1, cy);
			return true;
		}
		g.setColor(set == 0 ? 0xFFE000 : 0x40A040 + (icon * 0x2310 & 0xFFFF));
		g.fillRect(cx - 6, cy - 6 - (set == 0 ? 40 : 0), 12, 12);
		if(set == 2)
		{
			GameUtil.drawOutlinedText(g, String.valueOf(icon), cx, cy - 6, 17, 0xFFFFFF, 0);
		}
		return true;
	}

	public static void drawPanel(Graphics g, int style)
	{
		g.setColor(0x101830);
		g.fillRect(0, 0, 176, 208);
		g.setColor(0x8090C0);
		g.drawRect(2, 2, 171, 203);
	}

	public static void drawMenuOverlay(Graphics g)
	{
		g.setColor(0x304070);
		int x = tickCount * 2 % 208;
		g.drawLine(0, x, 176, x);
	}

	public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int anchor, int transform)
	{
		if(img != null)
		{
			// 只裁到图块本身：菜单里有用 0 宽高的框画价格、6 像素高的框画大数字
			int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
			g.setClip(0, 0, 176, 208);
			g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
			g.setClip(cx, cy, cw, ch);
		}
	}

	// 资源
	public static DataInputStream openResource(String name)
	{
		try
		{
			// Reads the whole resource into memory and returns null if anything fails, so callers
			// get either a complete stream or null.
			InputStream in = Game.class.getResourceAsStream("/bin/" + name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for(int n; (n = in.read(buf)) > 0;)
			{
				out.write(buf, 0, n);
			}
			in.close();
			return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
		}
		catch(Exception e)
		{
			System.out.println("resource " + name + ": " + e);
			return null;
		}
	}

	// 存档
	/** loadRecord 读出的主角与存档点部分，resumeGame 建好关卡后再放进主角 */
	private static byte[] savedHero;

	public static int checkSave()
	{
		return RecordStorage.exists("RMS_GAME") ? 1 : 0;
	}

	public static void clearSave()
	{
		RecordStorage.delete("RMS_GAME");
		Settings.saveStatus = checkSave();
	}

	/** 读存档：关卡号放进 currentLevel，其余留给 resumeGame */
	public static void loadRecord(String name)
	{
		// The first int is the level number; the remaining bytes stay in savedHero until
		// resumeGame.
		RecordStorage rs = RecordStorage.getInstance();
		rs.beginRead(name);
		DataInputStream in = rs.getInput();
		savedHero = null;
		try
		{
			currentLevel = in.readInt();
			in.readFully(savedHero = new byte[in.available()]);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		rs.endRead();
	}

	/**
	 * 存档（存档点触发、过关时）：关卡号，主角数值、金钱、物品与装备、技能、快捷键、材料计数，
	 * 当前存档点的编号和 getFrameData 指定的属性
	 */
	static void saveGame()
	{
		// The write order here is the read order of resumeGame, field by field.
		RecordStorage rs = RecordStorage.getInstance();
		rs.beginWrite("RMS_GAME");
		DataOutputStream out = rs.getOutput();
		try
		{
			out.writeInt(currentLevel);
			GameUtil.writeShorts(hero.stats, out);
			out.writeInt(Hero.totalGold);
			out.writeShort(Hero.nextId);
			GameUtil.writeInts(hero.equipSlots, out);
			writeBag(Hero.equippedItems, out);
			writeBag(Hero.inventory, out);
			out.writeShort(hero.skillSlots.length);
			for(int i = 0; i < hero.skillSlots.length; i++)
			{
				out.writeBoolean(hero.skillSlots[i] != null);
				if(hero.skillSlots[i] != null)
				{
					GameUtil.writeShorts(hero.skillSlots[i].stats2, out);
				}
			}
			GameUtil.writeShorts(Settings.quickSlots, out);
			int[][] quick = new int[4][];
			for(int i = 0; i < quick.length; i++)
			{
				quick[i] = new int[] {hero.skillConfigs[i + 6][4], hero.skillConfigs[i + 6][6]};
			}
			GameUtil.writeIntMatrix(quick, out);
			GameUtil.writeShorts(Hero.itemCounts, out);
			out.write(Hero.itemFlags);
			GameUtil.writeShorts(counters, out);
			GameActor w = activeWaypoint;
			out.writeShort(w == null ? -1 : checkpointId);
			if(w != null)
			{
				byte[][] saved = w.getFrameData();
				for(int i = 0; i < saved[0].length; i++)
				{
					out.writeShort(w.attributes[saved[0][i]]);
				}
				for(int i = 0; i < saved[1].length; i++)
				{
					out.writeShort(w.stats[saved[1][i]]);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		rs.commitWrite();
		Settings.saveStatus = checkSave();
	}

	/** 背包：件数，每件的键和卡片数据 stats2（类别、编号、数量、键、技能等级表行） */
	private static void writeBag(Hashtable bag, DataOutputStream out) throws Exception
	{
		// Each bag entry is its key string followed by the card's stats2 array; readBag clears the
		// bag before filling it.
		out.writeShort(bag.size());
		for(Enumeration e = bag.keys(); e.hasMoreElements();)
		{
			String key = (String) e.nextElement();
			out.writeUTF(key);
			GameUtil.writeShorts(((Card) bag.get(key)).stats2, out);
		}
	}

	private static void readBag(Hashtable bag, DataInputStream in) throws Exception
	{
		bag.clear();
		for(int n = in.readShort(); n > 0; n--)
		{
			String key = in.readUTF();
			Card card = new Card();
			card.stats2 = GameUtil.readShorts(in);
			bag.put(key, card);
		}
	}

	public static void exitGame()
	{
		running = false;
		CMIDlet.instance.notifyDestroyed();
	}

	// 按键
	protected void keyPressed(int keyCode)
	{
		queueKey(toBits(keyCode));
	}

	protected void keyReleased(int keyCode)
	{
		queueKey(~toBits(keyCode));
	}

	private static synchronized void queueKey(int bits)
	{
		// 0 comes from an unmapped key and -1 from its release, so both are dropped; a full queue
		// also drops the key.
		if(bits != 0 && bits != -1 && (keyTail + 1) % keyQueue.length != keyHead)
		{
			keyQueue[keyTail] = bits;
			keyTail = (keyTail + 1) % keyQueue.length;
		}
	}

	/** 键码转按键位：方向 1/2/4/8，数字 n 为 0x10<<n，* 0x4000，# 0x8000，左软键 0x10000，右软键 0x20000，确定 0x40000 */
	private int toBits(int keyCode)
	{
		// Digit keys come first because they also have game actions, and the soft keys -6 and -7
		// are mapped before any game-action lookup.
		if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
		{
			return 0x10 << (keyCode - KEY_NUM0);
		}
		switch(keyCode)
		{
		case KEY_STAR: return 0x4000;
		case KEY_POUND: return 0x8000;
		case -6: return 0x10000;
		case -7: return 0x20000;
		}
		try
		{
			// getGameAction can throw for an invalid key code, so that case gives 0, which
			// queueKey ignores.
			switch(getGameAction(keyCode))
			{
			case UP: return 1;
			case DOWN: return 2;
			case LEFT: return 4;
			case RIGHT: return 8;
			case FIRE: return 0x40000;
			}
		}
		catch(Exception e)
		{
		}
		return 0;
	}
}
