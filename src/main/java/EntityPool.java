/**
 * Manages a fixed pool of 40 projectiles, each a 17-int state record, with freeIndex tracking the
 * lowest free slot. spawn derives flags from the owner's kind and a template row, then
 * spawnDetailed claims a slot. updateAll moves live projectiles each frame and frees them on
 * timeout, map edge, wall tile or hit, and drawAll queues them for drawing. A live projectile
 * keeps its slot marker in collision layer 3 of Game.map at its pixel, cleared before every move
 * or removal.
 */
public final class EntityPool
{

	/**
	 * Record: 0 slot index or -1 if free, 1 age, 2 flags, 6-8 x, y, z, 9 x speed, 14 power.
	 */
	private int state[] = new int[17];
	private GameActor owner;
	private static byte templates[][] = {
		{
			0, 1, 12, 0, 0, -1, Byte.MAX_VALUE, 2
		}, {
			2, 3, 12, 0, 0, -1, 100, 0
		}, {
			4, 5, 12, 0, 0, -1, 0, 0
		}, {
			6, 7, 12, 0, 4, 0, 20, 6
		}, {
			8, 9, 12, 0, 0, -1, 0, 2
		}, {
			10, 11, 12, 0, 0, -1, 0, 0
		}
	};
	private static EntityPool pool[] = new EntityPool[40];
	private static int freeIndex;
	private static int activeCount;

	static 
	{
		freeIndex = 0;
		activeCount = 0;
		for(int idx = 0; idx < 40; idx++)
		{
			pool[idx] = new EntityPool();
			pool[idx].state[0] = -1;
		}

	}

	public static void destroyAll()
	{
		for(int idx = 0; idx < 40; idx++)
		{
			if(pool[idx].state[0] >= 0)
			{
				EntityPool entry = pool[idx];
				// Freed slots below freeIndex lower it, keeping it the lowest free slot.
				if(entry.state[0] < freeIndex)
				{
					freeIndex = entry.state[0];
					if(entry.state[0] < 0)
					{
						System.out.println("destroy(): error!");
					}
				}
				entry.state[0] = -1;
				activeCount--;
				TileMap collision = Game.map;
				collision.setTileAtPixel((byte)3, entry.state[6], entry.state[7], (byte)0);
			}
		}

	}

	public static EntityPool spawn(String tag, int type, boolean flipped, int x, int y, int z, GameActor owner)
	{
		// Flag sets: enemies 21 (bit 4), hero 25 (bit 8), others 29 (both); hit lets bit 4 strike
		// the hero and bit 8 strike enemies. Flipped adds 0x20 and moves at +speed, otherwise at
		// -speed.
		int baseFlags = 0;
		if(owner instanceof Enemy)
		{
			baseFlags = 21;
		} else
		if(owner instanceof Hero)
		{
			baseFlags = 25;
		} else
		{
			baseFlags = 29;
		}
		return spawnDetailed(tag, flipped ? baseFlags | 0x20 : baseFlags, Game.currentSubtype, templates[type][0], templates[type][1], x, y, z, flipped ? templates[type][2] : -templates[type][2], templates[type][3], templates[type][4], templates[type][5], owner, templates[type][6]);
	}

	public static EntityPool spawnDetailed(String tag, int flags, int subtype, int imageA, int imageB, int x, int y, int z, int speedX, int width, int height, int damage, GameActor owner, int power)
	{
		EntityPool entry = null;
		int nextIdx = 0;
		do
		{
			// Runs once; a break returns null when the pool is full or, with flag bit 2, when the
			// layer 1 tile is non-negative; spawn's flag sets never include bit 2.
			if(freeIndex == 40)
			{
				break;
			}
			if((flags & 2) == 2)
			{
				TileMap collision = Game.map;
				if(collision.getTileValue((byte)1, x, y) >= 0)
				{
					break;
				}
			}
			entry = pool[freeIndex];
			entry.state[0] = freeIndex;
			entry.state[1] = 0;
			entry.state[2] = flags;
			entry.state[3] = subtype;
			entry.state[4] = imageA;
			entry.state[5] = imageB;
			entry.state[6] = x;
			entry.state[7] = y;
			entry.state[8] = z;
			entry.state[9] = speedX;
			entry.state[10] = width;
			entry.state[11] = height;
			entry.state[16] = damage;
			entry.owner = owner;
			TileMap collision = Game.map;
			// Marker is slot index minus 127: slot 0 writes -127, slot 39 writes -88.
			collision.setTileAtPixel((byte)3, entry.state[6], entry.state[7], (byte)(entry.state[0] - 127));
			// Finds the next free slot; occupied slots advance freeIndex too, so a full pool
			// leaves it at 40.
			for(nextIdx = ++freeIndex; nextIdx < 40; nextIdx++)
			{
				if(pool[nextIdx].state[0] < 0)
				{
					freeIndex = nextIdx;
					break;
				}
				freeIndex++;
			}

			activeCount++;
		} while(false);
		if(entry != null)
		{
			entry.state[14] = power;
			entry.state[15] = 1;
			tag.equals("grenade");
		}
		return entry;
	}

	public static void drawAll()
	{
		for(int idx = 39; idx >= 0; idx--)
		{
			if(pool[idx].state[0] >= 0)
			{
				EntityPool entry = pool[idx];
				DrawQueue.enqueue((short)idx, (byte)2, (short)entry.state[6], (short)entry.state[7], (short)0);
			}
		}

	}

	/** 每帧：飞行、命中（4 可伤主角，8 可伤敌人）、撞墙或飞出地图后消失 */
	public static void updateAll()
	{
		for(int idx = 0; idx < 40; idx++)
		{
			EntityPool entry = pool[idx];
			if(entry.state[0] < 0)
			{
				continue;
			}
			TileMap collision = Game.map;
			collision.setTileAtPixel((byte)3, entry.state[6], entry.state[7], (byte)0);
			entry.state[1]++;
			entry.state[6] += entry.state[9];
			// Age passes 40 on the 41st update, ending the shot.
			if(entry.state[1] > 40 || entry.state[6] < 0 || entry.state[6] >= collision.getPixelWidth()
					|| collision.getTileValue((byte)2, entry.state[6], entry.state[7]) == 1 || entry.hit())
			{
				if(entry.state[0] < freeIndex)
				{
					freeIndex = entry.state[0];
				}
				entry.state[0] = -1;
				activeCount--;
				continue;
			}
			collision.setTileAtPixel((byte)3, entry.state[6], entry.state[7], (byte)(entry.state[0] - 127));
		}
	}

	private boolean hit()
	{
		// i = -1 stands for the hero; only the first target struck counts.
		for(int i = -1; i < Game.enemyCount; i++)
		{
			GameActor target = i < 0 ? (GameActor)Game.hero : Game.getActor(Game.enemyIds[i]);
			if(target == null || target == owner || owner == null || (state[2] & (i < 0 ? 4 : 8)) == 0
					|| target.hasFlag(8192) || !target.hasFlag(16) || !target.isHittable() || i >= 0 && !target.hasActiveFlag()
					|| Math.abs(target.attributes[9] - state[7]) > 12)
			{
				continue;
			}
			short[] body = target.getBodyRect();
			// Body rect widened 4 pixels each side; state[6] - state[9] is the x before this
			// frame's move.
			if(state[6] >= body[0] - 4 && state[6] <= body[2] + 4)
			{
				target.layerNext = GameActor.orderFlag(target.attributes[8], state[6] - state[9]);
				target.setState((short)(i < 0 ? 24 : 14));
				target.takeHit(owner, state[14]);
				return true;
			}
		}
		return false;
	}

	/** 子弹的占位图形 */
	static void draw(javax.microedition.lcdui.Graphics g, int idx, int x, int y)
	{
		int[] s = pool[idx].state;
		g.setColor((s[2] & 8) != 0 ? 0xFFD040 : 0xFF4020);
		g.fillRect(x - 3, y - s[8] - 2, 6, 4);
	}
}
