import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's binary resources into src/main/resources/bin/. Run from the project root:
 * java tools/DataMaker.java
 *
 * All numbers are big-endian (DataOutputStream). Formats:
 * anim.bin  short packCount; per pack: int lineColour, int fillColour (-1 none), short stateCount;
 *           per state: short frameCount; per frame 14 shorts: duration (ticks), event (1..7 =
 *           attack level of a hit frame), param (victim reaction offset; an Enemy's speed; 9 lets
 *           a hit hurt a Knight), move step, tick adjust, style (0 filled, 1 outline only),
 *           body box x1,y1,x2,y2, hit box x1,y1,x2,y2 (relative to the feet, facing right).
 * map.bin   as read by TileMap.loadLevel; a Sprite record is short frameCount, then per frame
 *           short w, short h, int fill, int line.
 * level.bin byte levelCount; per level: short actorCount, actorCount x {short n; short[n]
 *           attributes}; short linkCount, x {short spawnerId; short memberId}; short trackCount,
 *           x {short n; byte[n] keys} (9-byte timeline keys).
 * flyer.bin ResourceLoader: three empty tables, step patterns (short m; m byte pairs dx,dy), paths
 *           (short m; m x {pattern, repeats, anim state}).
 * unitTest.bin PatchLoader: version 1, no patches.
 * ud, ur    Settings.loadDataTables / loadImages: UI layout and one generated PNG atlas.
 */
public class DataMaker
{
	static final String OUT = "src/main/resources/bin/";

	public static void main(String[] args) throws Exception
	{
		writeAnim();
		writeMap();
		writeLevels();
		writeFlyer();
		write("unitTest.bin", new byte[] { 0, 1, 0, 0, 0, 0 });
		writeUi();
		writeDigits("minus", 8, 10, 2, 0xFFFF5040);
		writeDigits("plus", 12, 15, 3, 0xFF60FF60);
	}

	/** Game.minusDigits / plusDigits: strip of "0123456789-", glyph k at x = k*w (GameUtil.drawDigits). */
	static void writeDigits(String name, int w, int h, int s, int colour) throws IOException
	{
		BufferedImage strip = new BufferedImage(w * 11, h, BufferedImage.TYPE_INT_ARGB);
		for (int k = 0; k < 11; k++)
		{
			String bits = k < 10 ? BITS[k] : "000000111000000";
			for (int p = 0; p < 15; p++)
				if (bits.charAt(p) == '1')
					for (int y = 0; y < s; y++)
						for (int x = 0; x < s; x++)
							strip.setRGB(k * w + 1 + (p % 3) * s + x, (p / 3) * s + y, colour);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(strip, "png", png);
		write(name + ".png", png.toByteArray());
	}

	// ------------------------------------------------------------------ output helpers

	static final class Out extends DataOutputStream
	{
		Out()
		{
			super(new ByteArrayOutputStream());
		}

		byte[] bytes()
		{
			return ((ByteArrayOutputStream) out).toByteArray();
		}

		void shorts(int... v) throws IOException
		{
			for (int x : v)
				writeShort(x);
		}
	}

	static void write(String name, byte[] data) throws IOException
	{
		try (FileOutputStream f = new FileOutputStream(OUT + name))
		{
			f.write(data);
		}
		System.out.println(name + ": " + data.length + " bytes");
	}

	/** A table of int offsets (relative to its end, last = total) followed by the parts. */
	static void offsetTable(Out o, List<byte[]> parts) throws IOException
	{
		int at = 0;
		o.writeInt(0);
		for (byte[] p : parts)
			o.writeInt(at += p.length);
		for (byte[] p : parts)
			o.write(p);
	}

	// ------------------------------------------------------------------ anim.bin

	static final int HERO = 0, ENEMY = 1, KNIGHT = 2, ARCHER = 3, HUNTER = 4, TURRET = 5, CARDS = 6, PROPS = 7, SCROLLER = 8;
	static final int[] NONE = { 0, 0, 0, 0 };

	/** A frame without a hit. */
	static int[] fr(int dur, int param, int move, int[] body)
	{
		return frame(dur, 0, param, move, 0, body, NONE);
	}

	/** A hit frame: event = attack level. */
	static int[] hit(int dur, int level, int param, int move, int[] body, int[] box)
	{
		return frame(dur, level, param, move, 0, body, box);
	}

	/** An outline-only frame (effects, dying). */
	static int[] ghost(int dur, int[] body)
	{
		return frame(dur, 0, 0, 0, 1, body, NONE);
	}

	static int[] frame(int dur, int event, int param, int move, int style, int[] body, int[] box)
	{
		return new int[] { dur, event, param, move, 0, style, body[0], body[1], body[2], body[3], box[0], box[1], box[2], box[3] };
	}

	static int[][] st(int[]... frames)
	{
		return frames;
	}

	static int[][][] pack(int states, int[][] filler)
	{
		int[][][] p = new int[states][][];
		for (int i = 0; i < states; i++)
			p[i] = filler;
		return p;
	}

	static void writeAnim() throws IOException
	{
		int[] b = { -7, -30, 7, 0 }, swing = { 4, -26, 26, -10 }, heavy = { 4, -30, 30, -6 }, area = { -30, -36, 30, 0 };

		// hero: anim index = Hero.spriteFrameMap[state]; 37/38/39 are idle/walk/run when ObjectiveChecker.stage != 0
		int[][][] hero = pack(41, st(fr(6, 0, 0, b)));
		hero[1] = st(fr(3, 0, 0, b), fr(3, 0, 0, b));                       // walk
		hero[2] = st(fr(2, 0, 0, b), fr(2, 0, 10, b));                      // run: the last frame's step adds to the walk speed
		hero[5] = st(fr(3, 0, 0, b), hit(3, 1, 0, 1, b, swing));            // combo 1
		hero[6] = st(fr(3, 0, 0, b), hit(3, 1, 1, 1, b, swing));            // combo 2
		hero[7] = st(fr(3, 0, 0, b), hit(4, 3, 2, 2, b, heavy));            // combo 3, knocks down
		hero[9] = st(fr(2, 0, 3, b), hit(4, 1, 9, 3, b, new int[] { 2, -28, 28, -4 })); // run attack: param 9 hurts Knights
		hero[10] = st(fr(3, 0, 0, b), hit(5, 3, 2, 0, b, area));            // skills
		hero[11] = st(fr(3, 0, 0, b), hit(5, 4, 2, 0, b, area));
		hero[12] = st(fr(3, 0, 0, b), hit(5, 4, 2, 0, b, area));
		hero[13] = st(fr(3, 0, 0, b), hit(5, 4, 2, 0, b, area));
		hero[14] = st(fr(4, 0, 0, b));                                      // hold
		hero[18] = st(fr(3, 0, 0, b), hit(3, 3, 2, 0, b, NONE));            // throw (hits the held target)
		hero[19] = st(fr(4, 0, 0, b));                                      // pick up
		hero[20] = st(fr(3, 0, 0, b), hit(3, 1, 1, 0, b, swing));           // rising attack
		hero[21] = st(fr(6, 0, 0, b), fr(6, 0, 0, b));                      // bored
		hero[22] = st(fr(3, 0, 0, b), hit(3, 1, 0, 0, b, swing));           // get up
		hero[23] = st(fr(4, 0, 0, b));                                      // hurt
		hero[24] = st(fr(5, 0, 0, b));
		hero[27] = st(fr(2, 0, 0, b), fr(2, 0, 0, b));                      // knocked back
		hero[31] = st(fr(3, 0, 0, b), fr(3, 0, 0, b));
		hero[34] = st(ghost(5, b), ghost(5, b));                            // dying
		hero[36] = st(fr(2, 0, 4, b), hit(4, 3, 2, 4, b, swing));           // dash attack
		hero[38] = st(fr(3, 0, 0, b), frame(3, 0, 0, 0, 0, b, new int[] { 4, -24, 12, -12 })); // walk: a grab box
		hero[39] = st(fr(2, 0, 0, b), fr(2, 0, 10, b));
		hero[40] = st(ghost(3, new int[] { -12, -40, 12, 2 }), ghost(3, new int[] { -15, -44, 15, 4 }), ghost(3, new int[] { -18, -48, 18, 6 })); // level up

		int[] e = { -7, -30, 7, 0 };
		// enemy: anim index = Enemy.frameTable[state]; the first frame's param is the speed after setState
		int[][][] enemy = pack(25, st(fr(6, 0, 0, e)));
		enemy[1] = st(fr(3, 2, 0, e), fr(3, 2, 0, e));                      // walk
		enemy[2] = st(fr(2, 3, 0, e), fr(2, 3, 0, e));                      // run
		enemy[3] = st(fr(3, 0, 0, e), hit(3, 1, 0, 0, e, swing));           // attacks
		enemy[4] = st(fr(3, 0, 0, e), hit(3, 1, 1, 0, e, swing));
		enemy[5] = st(fr(4, 0, 0, e), hit(4, 3, 2, 0, e, heavy));
		enemy[6] = st(fr(3, 3, 0, e), hit(3, 1, 0, 0, e, swing));           // lunge
		enemy[7] = st(fr(4, 0, 0, e), hit(4, 1, 1, 0, e, swing));
		enemy[11] = st(ghost(4, e), ghost(4, e));                           // dying
		enemy[12] = st(fr(4, 1, 0, e));                                     // hurt
		enemy[13] = st(fr(5, 1, 0, e));
		enemy[14] = st(fr(4, 2, 0, e), fr(4, 2, 0, e));                     // knocked down
		enemy[17] = st(fr(3, 2, 0, e), fr(3, 2, 0, e));
		enemy[18] = st(fr(4, 3, 0, e), fr(4, 3, 0, e));                     // thrown
		enemy[20] = st(fr(4, 0, 0, e), fr(4, 0, 0, e));                     // getting up
		enemy[22] = st(fr(4, 0, 0, e), hit(4, 1, 0, 0, e, new int[] { 4, -24, 20, -16 })); // shot: the bullet starts at the hit box
		enemy[24] = st(ghost(4, e), ghost(4, e));

		int[] k = { -10, -34, 10, 0 };
		int[][][] knight = pack(7, st(fr(6, 0, 0, k)));                      // 2 riding
		knight[3] = st(fr(3, 0, 0, k), hit(3, 1, 0, 0, k, heavy));          // charge (path anim)
		knight[5] = st(fr(4, 0, 0, k), fr(4, 0, 0, k));
		knight[6] = st(ghost(5, k), ghost(5, k));

		int[] a = { -6, -28, 6, 0 };
		// archer: getFrameCount() is its speed
		int[][][] archer = pack(8, st(fr(6, 0, 0, a)));
		archer[2] = st(fr(3, 0, 0, a), fr(3, 0, 0, a));                     // walk
		archer[3] = st(fr(4, 0, 0, a), hit(4, 1, 0, 0, a, new int[] { 4, -22, 64, -14 })); // shoot
		archer[4] = st(fr(3, 0, 0, a), fr(3, 0, 0, a));
		archer[5] = st(fr(4, 0, 0, a), fr(4, 0, 0, a));
		archer[6] = st(fr(2, 0, 0, a), fr(2, 0, 0, a));                     // flee
		archer[7] = st(fr(4, 0, 0, a));

		int[] h = { -8, -16, 8, 0 };
		int[][][] hunter = { st(fr(8, 0, 0, h)), st(fr(4, 0, 0, h)),
				st(fr(4, 0, 0, h), frame(5, 1, 2, 1, 1, new int[] { -14, -24, 14, 0 }, new int[] { -28, -36, 28, 8 })) }; // explode; move 1 = drop

		int[][][] turret = pack(16, st(fr(4, 0, 1, h), fr(4, 0, 1, h)));

		// cards: 0..3 a card on the ground; 4..44 the hero's states with the weapon (Card.getSequenceOffset() = 4),
		// longer reach. Ground states are GameData equipStats/materialStats [0] = 0..4 and Card.paint
		// swaps them without resetting the counters, so 0..4 have one frame each.
		int[][][] cards = new int[45][][];
		int[] c = { -6, -10, 6, 0 };
		for (int i = 0; i < 4; i++)
			cards[i] = st(fr(5, 0, 0, c));
		for (int i = 0; i < 41; i++)
		{
			cards[i + 4] = new int[hero[i].length][];
			for (int f = 0; f < hero[i].length; f++)
			{
				int[] x = hero[i][f].clone();
				if (x[1] > 0 && x[12] > x[10])
					x[12] += 10;
				cards[i + 4][f] = x;
			}
		}

		int[] v = { -6, -28, 6, 0 };
		int[][][] props = pack(12, st(fr(6, 0, 0, NONE)));                  // 0..8 invisible (the director uses them)
		props[9] = st(fr(8, 0, 0, v));                                      // villager
		props[10] = st(fr(4, 0, 0, v), fr(4, 0, 0, v));
		props[11] = st(fr(8, 0, 0, new int[] { -8, -16, 8, 0 }));

		int[][][] scroller = { st(fr(8, 0, 0, new int[] { 0, -12, 40, 0 })) };

		int[][][][] packs = { hero, enemy, knight, archer, hunter, turret, cards, props, scroller };
		int[][] colours = { { 0x002266, 0x3366DD }, { 0x660000, 0xCC3333 }, { 0x222222, 0x8888AA }, { 0x004400, 0x33AA33 },
				{ 0x663300, 0xFF8800 }, { 0x332211, 0x886644 }, { 0x665500, 0xFFDD33 }, { 0x440044, 0xAA66CC },
				{ 0xFFFFFF, 0xDDDDEE } };
		Out o = new Out();
		o.writeShort(packs.length);
		for (int p = 0; p < packs.length; p++)
		{
			o.writeInt(colours[p][0]);
			o.writeInt(colours[p][1]);
			o.writeShort(packs[p].length);
			for (int[][] state : packs[p])
			{
				o.writeShort(state.length);
				for (int[] f : state)
					o.shorts(f);
			}
		}
		write("anim.bin", o.bytes());
	}

	// ------------------------------------------------------------------ map.bin

	// '#' wall, '^' wall edge, '.' floor, ',' floor (other look), '~' mud (layer2 = 3),
	// 'P' pillar (wall), 'C' crate (object 0, wall), 'L' lamp post (object 1)
	static final String[] LEVEL0 = {
			"########################################",
			"########################################",
			"^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^",
			"...L.......,........L.........,....L....",
			"..........,.........................,...",
			".....,...........P...........,..........",
			"..,.........C....P......................",
			"......................~~~.......C.......",
			".........,...........~~~~~..............",
			"...,.....................,......,.......",
			"..............,.............P...........",
			".....,..................................",
			"....................,...................", };

	static final String[] LEVEL1 = {
			"########################",
			"########################",
			"^^^^^^^^^^^^^^^^^^^^^^^^",
			"......L.........L.......",
			"..,..........,..........",
			"........P...........,...",
			"....,...P.......~~......",
			"...............~~~~.....",
			"..,......,..............",
			"...........C......,.....",
			"......,.................",
			"..............,.........",
			"...,....................", };

	/** Game.spriteCount */
	static final int SPRITES = 3;

	static byte[] level(String[] rows, int tileset) throws IOException
	{
		int cols = rows[0].length(), n = cols * rows.length;
		for (String r : rows)
			if (r.length() != cols)
				throw new IllegalStateException("ragged map row: " + r);
		byte[] l0 = new byte[n], l1 = new byte[n], l2 = new byte[n];
		String tiles = ".,#^~P";
		for (int i = 0; i < n; i++)
		{
			char ch = rows[i / cols].charAt(i % cols);
			int t = tiles.indexOf(ch);
			l0[i] = (byte) (t < 0 ? 0 : t);
			l1[i] = (byte) (ch == 'C' ? 0 : ch == 'L' ? 1 : -1);
			l2[i] = (byte) ("#^PC".indexOf(ch) >= 0 ? 1 : ch == '~' ? 3 : 0);
		}
		Out o = new Out();
		o.write(new byte[] { (byte) cols, (byte) rows.length, 16, 16, (byte) tileset, 0 });
		o.write(l0);
		o.write(l1);
		o.write(l2);
		return o.bytes();
	}

	/** Tileset group: sprite ids, their (unused) lists, tile parts (sprite, frame), tiles (part, flags). */
	static byte[] tileset(int sprite) throws IOException
	{
		Out o = new Out();
		o.writeByte(1);
		o.writeShort(sprite);
		o.writeShort(0);
		o.writeByte(6);
		for (int f = 0; f < 6; f++)
			o.write(new byte[] { (byte) sprite, (byte) f });
		o.writeByte(6);
		for (int p = 0; p < 6; p++)
			o.write(new byte[] { (byte) p, 0 });
		return o.bytes();
	}

	static byte[] sprite(int[]... frames) throws IOException
	{
		Out o = new Out();
		o.writeShort(frames.length);
		for (int[] f : frames)
		{
			o.shorts(f[0], f[1]);
			o.writeInt(f[2]);
			o.writeInt(f[3]);
		}
		return o.bytes();
	}

	static void writeMap() throws IOException
	{
		Out o = new Out();
		o.writeByte(0);
		o.writeInt(0);
		o.writeByte(2);
		offsetTable(o, List.of(level(LEVEL0, 0), level(LEVEL1, 1)));
		o.writeByte(2);
		offsetTable(o, List.of(tileset(0), tileset(2)));

		Out objects = new Out();                   // object group 0: sprite 1
		objects.writeByte(1);
		objects.writeShort(1);
		objects.writeShort(0);
		objects.writeByte(2);
		objects.write(new byte[] { 1, 0, 1, 1 });  // parts: crate, lamp post
		objects.writeByte(2);
		objects.write(new byte[] { 1, 0, 0, 0, 0 });      // list 0: crate on its tile
		objects.write(new byte[] { 1, 1, 0, 5, -24 });    // list 1: lamp post rising above its tile
		o.writeByte(1);
		offsetTable(o, List.of(objects.bytes()));

		offsetTable(o, List.of(
				sprite(new int[] { 16, 16, 0x8A7A5A, 0x7A6A4A }, new int[] { 16, 16, 0x9A8A66, 0x7A6A4A },
						new int[] { 16, 16, 0x555566, 0x444455 }, new int[] { 16, 16, 0x777788, 0x444455 },
						new int[] { 16, 16, 0x3A5A3A, 0x2A4A2A }, new int[] { 16, 16, 0x884422, 0x552211 }),
				sprite(new int[] { 16, 16, 0xAA7733, 0x663300 }, new int[] { 6, 40, 0x333333, 0x111111 }),
				sprite(new int[] { 16, 16, 0x505868, 0x404858 }, new int[] { 16, 16, 0x586070, 0x404858 },
						new int[] { 16, 16, 0x282838, 0x181828 }, new int[] { 16, 16, 0x383850, 0x181828 },
						new int[] { 16, 16, 0x204050, 0x103040 }, new int[] { 16, 16, 0x605040, 0x302010 })));
		write("map.bin", o.bytes());
	}

	// ------------------------------------------------------------------ level.bin

	// class ids (fixed by the lead)
	static final int C_HERO = 0, C_ENEMY = 1, C_KNIGHT = 2, C_ARCHER = 3, C_HUNTER = 4, C_TURRET = 5, C_INERT = 6,
			C_SPAWNER = 7, C_WAYPOINT = 8, C_OBJECTIVE = 9, C_DIRECTOR = 10, C_SCROLLER = 11, C_WEAPON = 46, C_ITEM = 47,
			C_EQUIP = 48;
	// attributes[2] flags: 8 active, 16 visible, 256/512 targetable (512 = counted by a Spawner)
	static final int SHOWN = 8 | 16, FOE = 8 | 16 | 512;

	static short[] actor(int cls, int id, int flags, int pack, int x, int y)
	{
		short[] a = new short[49];
		a[0] = (short) cls;
		a[1] = (short) id;
		a[2] = (short) flags;
		a[5] = -1;
		a[6] = (short) pack;
		a[8] = (short) x;
		a[9] = (short) y;
		a[16] = 1;
		return a;
	}

	static short[] put(short[] a, int at, int... v)
	{
		for (int i = 0; i < v.length; i++)
			a[at + i] = (short) v[i];
		return a;
	}

	/** Faces left, moving -x. */
	static short[] left(short[] a)
	{
		return put(a, 15, 1, 0);
	}

	static short[] hero(int x, int y)
	{
		//                            21 HP=MP, 22 attack, 23 lives, 24
		return put(actor(C_HERO, 0, SHOWN | 256, HERO, x, y), 21, 200, 10, 3, 0);
	}

	static short[] enemy(int id, int flags, int x, int y, int dropTemplate, int path, int bullet)
	{
		short[] a = left(actor(C_ENEMY, id, flags, ENEMY, x, y));
		a[14] = 0;                                          // reward kind
		//      21 drop template, 22 drop %, 23 path, 24 bullet kind, 25 HP, 26, 27 guard %
		put(a, 21, dropTemplate, dropTemplate < 0 ? 0 : 50, path, bullet, 40, 0, 10);
		//      31..40 AI rectangles w,h (32 is also the attack), F (39,40) = shooting range
		put(a, 31, 60, 5, 80, 40, 0, 0, 120, 60, bullet < 0 ? 0 : 200, bullet < 0 ? 0 : 30);
		//      41 chase, 42 special, 43 run, 44 approach, 45 close attack, 46 shoot, 47 guard follow-up; 48 state after the path
		return put(a, 41, 30, 0, 5, 20, 10, bullet < 0 ? 0 : 10, 30, 1);
	}

	/** A Spawner member: hidden until woken; wake = Spawner.refreshMembers mode. */
	static short[] member(int id, int x, int y, int wake, int param, int[] box, int dropTemplate)
	{
		short[] a = enemy(id, 512, x, y, dropTemplate, -1, -1);
		put(a, 10, box[0], box[1], box[2], box[3]);
		return put(a, 17, wake, param, -1);
	}

	static short[] objective(int id)
	{
		// 19/20 time, 21/22 group count (op 0 = equal, 0 left), 23..26 unused; 27..34 failure (unused: hero death fails); 35 stage 1 = combat
		return put(actor(C_OBJECTIVE, id, 8, -1, 0, 0), 19, -1, 0, 0, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, 1);
	}

	/** A 9-byte timeline key: timeline frame, anim state, param (-1 none), x, y, mode (1 face right, 2 hide, 8 end). */
	static byte[] key(int frame, int anim, int param, int x, int y, int mode)
	{
		return new byte[] { (byte) (frame >> 8), (byte) frame, (byte) anim, (byte) param, (byte) (x >> 8), (byte) x,
				(byte) (y >> 8), (byte) y, (byte) mode };
	}

	static byte[] track(byte[]... keys) throws IOException
	{
		Out o = new Out();
		for (byte[] k : keys)
			o.write(k);
		return o.bytes();
	}

	static void writeLevel(Out o, short[][] actors, int[][] links, byte[][] tracks) throws IOException
	{
		o.writeShort(actors.length);
		for (int i = 0; i < actors.length; i++)
		{
			if (actors[i][1] != i)
				throw new IllegalStateException("actor " + i + " has id " + actors[i][1]);
			o.writeShort(actors[i].length);
			o.shorts(toInts(actors[i]));
		}
		o.writeShort(links.length);
		for (int[] l : links)
			o.shorts(l);
		o.writeShort(tracks.length);
		for (byte[] t : tracks)
		{
			o.writeShort(t.length);
			o.write(t);
		}
	}

	static int[] toInts(short[] s)
	{
		int[] r = new int[s.length];
		for (int i = 0; i < s.length; i++)
			r[i] = s[i];
		return r;
	}

	static void writeLevels() throws IOException
	{
		final int ITEM_DROP = 16, EQUIP_DROP = 17;
		int[] arenaBox = { 520, 48, 616, 208 };
		short[][] level0 = {
				hero(40, 150),
				enemy(1, FOE, 250, 120, ITEM_DROP, 0, -1),           // walks in along path 0
				enemy(2, FOE, 300, 170, ITEM_DROP, -1, 1),           // shoots bullet kind 1
				enemy(3, FOE, 420, 110, ITEM_DROP, -1, -1),
				put(left(actor(C_KNIGHT, 4, FOE, KNIGHT, 360, 180)),  // 22 speed, 23 HP, 27..34 (path, chance %)
						22, 2, 40, 0, 0, 0, 1, 30, 2, 30, -1, 0, -1, 0),
				put(left(actor(C_ARCHER, 5, SHOWN, ARCHER, 380, 100)), 21, 30, 2, 10, 0), // HP, attack, dodge %, 0 = walk
				put(actor(C_HUNTER, 6, SHOWN, HUNTER, 150, 90), 21, EQUIP_DROP, 100, 10),  // drop template, %, HP
				// spawner: zone 10..13; 15, 16 own box, 17 keep members, 18/19 timers, 20 bounds actor (itself: its zone),
				// 21 linger s, 22 1 = no scrolling back left, 23..26 camera bounds: only the zone's right edge
				put(put(actor(C_SPAWNER, 7, 0, -1, 528, 128), 10, 440, 48, 616, 208), 15, 0, 0, 0, 0, 0, 7, 1, 1, 0, 1, 0, 0),
				member(8, 480, 120, 0, 0, NONE, ITEM_DROP),           // wakes with the spawner
				member(9, 560, 150, 1, 0, arenaBox, ITEM_DROP),       // wakes when the hero enters its box
				member(10, 600, 100, 3, 3, NONE, ITEM_DROP),          // wakes 3 s after the spawner
				put(actor(C_WAYPOINT, 11, 8, -1, 624, 128), 10, 608, 48, 640, 208),
				put(actor(C_INERT, 12, SHOWN, PROPS, 120, 64), 5, 1, PROPS, 10),         // villager walking track 1
				put(actor(C_DIRECTOR, 13, 8, PROPS, 88, 104), 4, 100, 0),               // director on track 0
				objective(14),
				// weapon: 21 1 = weapon, 22 lifetime -1, 23 uses -1, 24 ammo -1, 32 bullet kind 1
				put(put(actor(C_WEAPON, 15, SHOWN, CARDS, 100, 160), 21, 1, -1, -1, -1), 32, 1),
				// drop templates (hidden): 14 item / equipment id; 21 0 = pickup, 22 lifetime 15 s, 23 one use
				put(put(actor(C_ITEM, 16, 0, CARDS, 16, 200), 14, 0), 21, 0, 15, 1),   // HP potion
				put(put(actor(C_EQUIP, 17, 0, CARDS, 16, 200), 14, 1), 21, 0, 15, 1),  // equipment 1
				left(actor(C_TURRET, 18, SHOWN, TURRET, 600, 80)),
				// scroller layer (not an actor): 9 y, 15 z, 16 follow, 17 layer, 18 step, 19 spacing, 21 follow the camera
				put(actor(C_SCROLLER, 19, 0, SCROLLER, 0, 40), 15, 0, 2, 1, 2, 64, 0, 1), };
		int[][] links0 = { { 7, 8 }, { 7, 9 }, { 7, 10 } };
		byte[][] tracks0 = {
				// The level's first tick is tick 0, so the fade starts on the level's first frame.
				// An InertUnit ignores the show/face bits and is hidden before its first key, so the
				// villager's track starts at frame 0 and its walk state is set in its attributes.
				track(key(0, 5, -1, 88, 104, 2), key(10, 0, -1, 88, 104, 2 | 8)),                // 5: fade in from black
				track(key(0, 10, -1, 120, 64, 1), key(40, 10, -1, 220, 64, 0), key(80, 9, -1, 120, 64, 1),
						key(100, 9, -1, 120, 64, 1 | 8)), };

		short[][] level1 = { hero(40, 150), enemy(1, FOE, 200, 120, -1, -1, -1), enemy(2, FOE, 300, 160, -1, -1, -1), objective(3) };

		Out o = new Out();
		o.writeByte(2);
		writeLevel(o, level0, links0, tracks0);
		writeLevel(o, level1, new int[0][], new byte[0][]);
		write("level.bin", o.bytes());
	}

	// ------------------------------------------------------------------ flyer.bin

	static void writeFlyer() throws IOException
	{
		Out o = new Out();
		o.shorts(0, 0, 0);
		// step patterns: pair 0 is skipped
		byte[][] steps = { { 0, 0, -2, 0 }, { 0, 0, -4, 0 }, { 0, 0, 4, 0 } };
		o.writeShort(steps.length);
		for (byte[] s : steps)
		{
			o.writeShort(s.length / 2);
			o.write(s);
		}
		// paths: rows of {pattern, repeats, anim state}
		int[][][] paths = { { { 0, 30, 1 } },          // 0: Enemy walks in from the right
				{ { 1, 25, 3 }, { 2, 25, 3 } },             // 1: Knight charges left and back
				{ { 2, 20, 3 }, { 1, 20, 3 } } };           // 2: Knight charges right and back
		o.writeShort(paths.length);
		for (int[][] p : paths)
		{
			o.writeShort(p.length);
			for (int[] row : p)
				o.shorts(row);
		}
		write("flyer.bin", o.bytes());
	}

	// ------------------------------------------------------------------ ud / ur

	static final List<int[]> subRows = new ArrayList<>();          // ud sub-image rows
	static final Map<String, Integer> markers = new HashMap<>();
	static final Map<Integer, int[]> frames = new HashMap<>();     // frame key -> triples
	static BufferedImage atlas = new BufferedImage(256, 1024, BufferedImage.TYPE_INT_ARGB);
	static int shelfX, shelfY, shelfH;

	/** Adds a picture to the atlas and returns its sub-image index. */
	static int image(int w, int h, int fill, int border)
	{
		if (shelfX + w > 256)
		{
			shelfX = 0;
			shelfY += shelfH;
			shelfH = 0;
		}
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
				int c = edge ? border : fill;
				if (c != 0)
					atlas.setRGB(shelfX + x, shelfY + y, c);
			}
		subRows.add(new int[] { 0, shelfX, shelfY, w, h, 0 });
		shelfX += w;
		shelfH = Math.max(shelfH, h);
		return subRows.size() - 1;
	}

	static final String GLYPHS = "0123456789:%/+*";
	static final String[] BITS = { "111101101101111", "010110010010111", "111001111100111", "111001111001111",
			"101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111",
			"111101111001111", "000010000010000", "101001010100101", "001001010100100", "000010111010000",
			"000101010101000" };

	/** A 3x5 glyph stretched s times in height (the code steps glyphs 6 pixels apart), with a black outline. */
	static int glyph(char ch, int s, int colour)
	{
		int w = 3 + 2, h = 5 * s + 2;
		int i = image(w, h, 0, 0);
		int ox = subRows.get(i)[1], oy = subRows.get(i)[2];
		String bits = BITS[GLYPHS.indexOf(ch)];
		for (int pass = 0; pass < 2; pass++)
			for (int p = 0; p < 15; p++)
				if (bits.charAt(p) == '1')
					for (int y = 0; y < s; y++)
						for (int x = 0; x < 1; x++)
						{
							int px = ox + 1 + (p % 3) + x, py = oy + 1 + (p / 3) * s + y;
							if (pass == 0)
								for (int d = 0; d < 9; d++)
									atlas.setRGB(px + d % 3 - 1, py + d / 3 - 1, 0xFF000000);
							else
								atlas.setRGB(px, py, colour);
						}
		return i;
	}

	/** A triangle pointing 'L', 'R', 'U' or 'D'. */
	static int arrow(char dir, int w, int h, int colour)
	{
		int i = image(w, h, 0, 0);
		int ox = subRows.get(i)[1], oy = subRows.get(i)[2];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				boolean in = dir == 'R' ? Math.abs(2 * y - (h - 1)) <= (h - 1) * (w - 1 - x) / (w - 1)
						: dir == 'L' ? Math.abs(2 * y - (h - 1)) <= (h - 1) * x / (w - 1)
						: dir == 'D' ? Math.abs(2 * x - (w - 1)) <= (w - 1) * (h - 1 - y) / (h - 1)
						: Math.abs(2 * x - (w - 1)) <= (w - 1) * y / (h - 1);
				if (in)
					atlas.setRGB(ox + x, oy + y, colour);
			}
		return i;
	}

	/** A line of text (labels that are part of a screen's picture), white with a dark outline. */
	static int label(String text)
	{
		java.awt.Font font = new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 12);
		java.awt.Graphics2D g = atlas.createGraphics();
		java.awt.FontMetrics fm = g.getFontMetrics(font);
		int i = image(fm.stringWidth(text) + 2, fm.getAscent() + fm.getDescent() + 2, 0, 0);
		g.setFont(font);
		for (int d = 0; d < 10; d++)
		{
			g.setColor(new java.awt.Color(d < 9 ? 0xFF102040 : 0xFFFFE0A0, true));
			g.drawString(text, subRows.get(i)[1] + (d < 9 ? d % 3 : 1), subRows.get(i)[2] + fm.getAscent() + (d < 9 ? d / 3 : 1));
		}
		g.dispose();
		return i;
	}

	/** Item and skill icon n (Game.drawIcon), 14x14: GameData ids 0..4 equipment, 10..14 bag items, 20..23 skills. */
	static int icon(int n)
	{
		int[] fills = { 0xFFC0C8D0, 0xFF8060A0, 0xFFA07040, 0xFF909098, 0xFFE0C040, 0, 0, 0, 0, 0,
				0xFFE03030, 0xFF3060E0, 0xFFE0C040, 0xFF40B040, 0xFF707078, 0, 0, 0, 0, 0, 0xFF60D0E0, 0xFF60D0E0, 0xFFF08020, 0xFFF08020 };
		int i = image(14, 14, 0, 0);
		java.awt.Graphics2D g = atlas.createGraphics();
		g.translate(subRows.get(i)[1], subRows.get(i)[2]);
		g.setColor(new java.awt.Color(fills[n] == 0 ? 0xFF808080 : fills[n], true));
		int[][] shapes = {
				{ 2, 11, 3, 12, 12, 3, 11, 2 },                    // sword blade
				{ 2, 3, 5, 1, 8, 1, 11, 3, 10, 12, 3, 12 },        // armour
				{ 4, 1, 8, 1, 8, 8, 12, 9, 12, 12, 2, 12, 4, 8 },  // shoe
				{ 1, 9, 2, 4, 7, 1, 12, 4, 13, 9 },                // helmet
				{}, {}, {}, {}, {}, {},
				{ 5, 1, 9, 1, 9, 4, 12, 7, 12, 12, 2, 12, 2, 7, 5, 4 }, // bottles
				{ 5, 1, 9, 1, 9, 4, 12, 7, 12, 12, 2, 12, 2, 7, 5, 4 },
				{ 5, 1, 9, 1, 9, 4, 12, 7, 12, 12, 2, 12, 2, 7, 5, 4 },
				{ 7, 1, 12, 6, 7, 12, 2, 6 },                      // leaf
				{ 3, 4, 8, 2, 12, 6, 10, 11, 4, 12, 1, 8 },        // ore
				{}, {}, {}, {}, {},
				{ 7, 0, 9, 5, 13, 7, 9, 9, 7, 13, 5, 9, 0, 7, 5, 5 }, // whirl
				{ 7, 0, 9, 5, 13, 7, 9, 9, 7, 13, 5, 9, 0, 7, 5, 5 },
				{ 7, 0, 11, 6, 11, 11, 7, 13, 3, 11, 3, 6 },        // flame
				{ 7, 0, 11, 6, 11, 11, 7, 13, 3, 11, 3, 6 } };
		int[] p = shapes[n];
		if (n == 4)
		{
			g.fillOval(2, 2, 10, 10);
			g.setColor(new java.awt.Color(0, true));
			g.setComposite(java.awt.AlphaComposite.Src);
			g.fillOval(5, 5, 4, 4);
		}
		else if (p.length == 0)
			g.fillRect(2, 2, 10, 10);
		else
		{
			java.awt.Polygon poly = new java.awt.Polygon();
			for (int k = 0; k < p.length; k += 2)
				poly.addPoint(p[k], p[k + 1]);
			g.fillPolygon(poly);
			g.setColor(java.awt.Color.BLACK);
			g.drawPolygon(poly);
		}
		if (n == 0)
			g.fillRect(2, 9, 4, 2);                                    // hilt
		if (n == 21 || n == 23)
			g.fillRect(10, 10, 3, 3);                                  // second level: a mark
		g.dispose();
		return i;
	}

	/** A sprite drawn centred on the frame's point, moved by (dx, dy). */
	static int[] S(int sub, int dx, int dy)
	{
		return new int[] { sub, dx, dy };
	}

	static int[] S(int sub)
	{
		return S(sub, 0, 0);
	}

	/** A marker rectangle at (x, y, w, h) on the 176x208 screen. */
	static int[] M(int x, int y, int w, int h)
	{
		Integer m = markers.get(w + "x" + h);
		if (m == null)
		{
			subRows.add(new int[] { -1, 0, 0, 0, w, h });
			markers.put(w + "x" + h, m = subRows.size() - 1);
		}
		return new int[] { m, x + (w >> 1) - 88, y + (h >> 1) - 104 };
	}

	static void frame(int id, int state, int fr, int[]... parts)
	{
		int[] t = new int[parts.length * 3];
		for (int i = 0; i < parts.length; i++)
			System.arraycopy(parts[i], 0, t, i * 3, 3);
		frames.put(id << 16 | state << 8 | fr, t);
	}

	/** The sprite drawn centred on each of the marker rectangles. */
	static int[][] under(int sub, int[][] rects)
	{
		int[][] r = new int[rects.length][];
		for (int i = 0; i < rects.length; i++)
			r[i] = S(sub, rects[i][1], rects[i][2]);
		return r;
	}

	/** n rectangles in rows of 'across', starting at (x, y), stepping (sx, sy). */
	static int[][] grid(int n, int across, int x, int y, int sx, int sy, int w, int h)
	{
		int[][] r = new int[n][];
		for (int i = 0; i < n; i++)
			r[i] = M(x + (i % across) * sx, y + (i / across) * sy, w, h);
		return r;
	}

	static int[][] cat(Object... parts)
	{
		List<int[]> l = new ArrayList<>();
		for (Object p : parts)
			if (p instanceof int[][])
				for (int[] q : (int[][]) p)
					l.add(q);
			else
				l.add((int[]) p);
		return l.toArray(new int[0][]);
	}

	static void writeUi() throws IOException
	{
		final int WHITE = 0xFFFFFFFF, GOLD = 0xFFFFD060, DARK = 0xFF102040, EDGE = 0xFF6080C0;
		int panel = image(168, 200, DARK, EDGE), mid = image(136, 100, DARK, EDGE), dialog = image(140, 72, DARK, EDGE);
		int small = image(84, 66, DARK, EDGE), barOn = image(100, 18, 0xFF806020, GOLD), barOff = image(100, 18, 0xFF203060, EDGE);
		int rowHl = image(136, 18, 0xFF604818, GOLD), hl72 = image(72, 16, 0, GOLD), hl70 = image(70, 18, 0, GOLD);
		int hl52 = image(52, 16, 0, GOLD), hl30 = image(30, 30, 0, GOLD), cell = image(24, 24, 0xFF182848, EDGE);
		int cell28 = image(28, 28, 0xFF182848, EDGE);
		int shopOn = image(40, 36, 0xFF304870, GOLD), shopOff = image(40, 36, 0xFF182848, EDGE), price = image(20, 10, 0xFF000000, GOLD);
		int face = image(28, 28, 0xFFE0B080, 0xFF603010), face2 = image(28, 28, 0xFFB0E080, 0xFF306010);
		int title = image(140, 50, 0xFF802020, GOLD), halfL = image(60, 40, 0xFFA03030, WHITE), halfL2 = image(60, 40, 0xFFE06060, WHITE);
		int halfR = image(60, 40, 0xFF3030A0, WHITE), halfR2 = image(60, 40, 0xFF6060E0, WHITE);
		int logo = image(100, 30, 0xFF202020, GOLD), logo2 = image(100, 30, 0xFF404040, GOLD);
		int[] fin = { image(60, 30, 0xFF400000, GOLD), image(60, 30, 0xFF800000, GOLD), image(60, 30, 0xFFC00000, GOLD) };
		int arrowR = arrow('R', 6, 9, GOLD), arrowL = arrow('L', 6, 9, GOLD), arrowD = arrow('D', 9, 6, GOLD), arrowU = arrow('U', 9, 6, GOLD);

		// id 0: sprites. 0 and 2056 party faces (the hero's id 0 is also its face key)
		frame(0, 0, 0, S(face));
		frame(0, 8, 8, S(face2));
		frame(0, 2, 0, S(halfL));
		frame(0, 2, 1, S(halfL2));
		frame(0, 2, 4, S(arrowD));
		frame(0, 2, 5, S(arrowU));
		frame(0, 2, 6, S(arrowR));   // left of a row, pointing at it
		frame(0, 2, 7, S(arrowL));
		frame(0, 3, 0, S(halfR));
		frame(0, 3, 1, S(halfR2));
		frame(0, 4, 0, S(logo));
		frame(0, 4, 1, S(logo2));
		for (int i = 0; i < 3; i++)
			frame(0, 6, i, S(fin[i]));
		int[] digit = new int[15];
		for (int n = 0; n < 15; n++)
			frame(0, 9, n, S(digit[n] = glyph(GLYPHS.charAt(n), 1, WHITE)));
		String big = "0123456789/*+";
		for (int n = 0; n < 13; n++)
			frame(0, 11, n, S(glyph(big.charAt(n), 2, 0xFFFFFF60)));
		for (int n = 0; n < 24; n++)
			frame(0, 12, n, S(icon(n)));                                                             // Game.drawIcon

		// id 1: screens (markers are listed in the order the code indexes them)
		frame(1, 0, 0, cat(S(panel), grid(3, 1, 38, 70, 0, 24, 100, 18), M(48, 40, 80, 16)));         // 108 system / intro 1
		frame(1, 0, 1, S(barOn));
		frame(1, 0, 2, S(barOff));
		frame(1, 1, 0, cat(S(panel), grid(5, 1, 38, 50, 0, 24, 100, 18), M(88, 200, 0, 0), M(48, 24, 80, 16))); // 101 menu / intro 2
		frame(1, 1, 1, S(barOn));
		frame(1, 1, 2, S(barOff));
		String[] stat = { "等级", "金钱", "经验", "生命", "魔法", "攻击", null, "防御" };                  // the labels are in the picture
		List<int[]> statLabels = new ArrayList<>(List.of(S(label("属  性"), 0, -76)));
		for (int k = 0; k < stat.length; k++)
			if (stat[k] != null)
				statLabels.add(S(label(stat[k]), -32, k == 0 ? -44 : -25 + (k - 1) * 14));
		frame(1, 2, 0, cat(S(panel), statLabels.toArray(new int[0][]), M(48, 20, 80, 16), M(20, 52, 66, 16), M(90, 52, 66, 16),   // 102 status / intro title
				grid(9, 1, 90, 72, 0, 14, 66, 14)));
		// equipment slots where the code's cursor map puts them: 0 above 1, 4 above 3, row 1 2 3
		int[][] slots = { M(24, 36, 28, 28), M(24, 72, 28, 28), M(74, 72, 28, 28), M(124, 72, 28, 28), M(124, 36, 28, 28) }, picks = grid(12, 4, 28, 38, 26, 28, 24, 24), skills = grid(6, 3, 38, 44, 36, 36, 28, 28);
		int[][] slotLabels = { S(label("武器"), -22, -54), S(label("防具"), -50, 4), S(label("鞋子"), 0, 4), S(label("头冠"), 50, 4),
				S(label("戒指"), 22, -54) };
		frame(1, 3, 0, cat(S(panel), under(cell28, slots), slotLabels, M(48, 20, 80, 16), M(38, 89, 100, 30), slots,      // 104 equipment / intro logo
				M(14, 136, 148, 62)));
		frame(1, 3, 1, cat(S(mid, 0, -24), under(cell, picks), picks, M(134, 38, 6, 80)));                   // equipment picker, above the text
		frame(1, 3, 3, S(hl30));
		frame(1, 4, 0, cat(S(panel), M(58, 89, 60, 30), M(96, 142, 64, 12), grid(16, 4, 30, 36, 26, 26, 24, 24), // 103 bag / intro final
				M(134, 36, 6, 102), M(54, 14, 68, 16), M(34, 14, 16, 16), M(126, 14, 16, 16), M(14, 158, 148, 42)));
		frame(1, 4, 1, M(22, 70, 132, 68), M(28, 76, 120, 56));                                            // description box
		frame(1, 4, 2, S(cell));
		frame(1, 4, 4, cat(S(small), M(46, 71, 84, 66), grid(3, 1, 52, 76, 0, 18, 72, 16)));                // item action menu
		frame(1, 4, 5, S(hl72));
		frame(1, 4, 6, S(mid), M(24, 72, 28, 28), M(53, 75, 75, 6), M(53, 110, 75, 6), M(40, 132, 96, 16), // party of 1
				M(53, 84, 75, 5), M(53, 119, 75, 5), M(53, 84, 75, 5), M(53, 119, 75, 5));
		frame(1, 4, 7, party(2, panel));
		frame(1, 4, 8, party(3, panel));
		frame(1, 5, 0, cat(S(panel), under(cell28, skills), M(14, 120, 148, 78), M(48, 20, 80, 16), M(88, 104, 0, 0), // 105 skills
				skills));
		frame(1, 5, 1, S(hl30));
		int[][] quick = grid(4, 4, 44, 178, 24, 0, 17, 11);                                                 // quick slots 1, 3, 7, 9
		int strip = image(112, 24, DARK, EDGE), slotBox = image(17, 15, 0xFF182848, EDGE);
		frame(1, 5, 2, cat(S(strip, 0, 80), under(slotBox, quick), S(digit[1], -49, 79), S(digit[3], -25, 79), S(digit[7], -1, 79),
				S(digit[9], 23, 79), quick));
		frame(1, 6, 0, cat(S(panel), M(48, 16, 80, 16), grid(3, 1, 14, 40, 0, 22, 136, 18), M(154, 40, 6, 62), // 106 quests
				M(14, 112, 148, 86)));
		frame(1, 6, 1, S(rowHl));
		frame(1, 7, 0, cat(S(panel), S(label("开始"), 0, -48), M(14, 24, 70, 18), M(92, 24, 70, 18), M(62, 48, 52, 16), M(14, 70, 80, 14), // 88 crafting
				M(96, 70, 64, 14), grid(4, 1, 14, 90, 0, 18, 132, 16), M(150, 90, 6, 70), M(14, 166, 80, 14),
				M(96, 166, 64, 14), M(96, 186, 64, 12)));
		frame(1, 7, 1, M(38, 80, 100, 48), M(48, 86, 80, 16), M(48, 110, 80, 8));                           // smelting
		frame(1, 7, 2, S(hl70));
		frame(1, 7, 3, S(hl52));
		frame(1, 8, 0, cat(S(panel), M(40, 16, 96, 16), grid(5, 1, 14, 40, 0, 22, 136, 18), M(154, 40, 6, 106))); // 110 recipes
		frame(1, 8, 1, S(mid), M(14, 60, 148, 90), M(20, 66, 136, 78));
		frame(1, 8, 2, S(rowHl));
		frame(1, 9, 0, cat(S(panel), M(48, 10, 80, 16), M(14, 160, 148, 42), grid(9, 3, 22, 30, 42, 38, 40, 36), // 107 shop
				M(152, 30, 6, 110), M(96, 144, 64, 12)));
		frame(1, 9, 1, S(shopOn));
		frame(1, 9, 2, S(shopOff));
		frame(1, 9, 3, S(price, 10, 0));                                   // the code writes the price from the cell's middle on
		frame(2, 1, 3, S(mid), M(20, 54, 136, 100), M(26, 60, 124, 14), M(92, 90, 24, 14), M(26, 112, 124, 12), // buy box
				M(26, 126, 124, 12), M(58, 90, 32, 14), M(26, 140, 124, 12), M(66, 106, 18, 6), M(66, 82, 18, 6));
		frame(3, 0, 2, S(dialog), M(24, 74, 128, 56));                                                       // message box
		frame(8, 0, 0, S(title, 0, -50), S(barOn, 0, 56), M(38, 150, 100, 20));                              // title menu

		// every id/state/frame the code draws; missing ones get one empty marker (an empty frame would crash)
		int[][] counts = { { 1, 1, 8, 2, 2, 1, 3, 1, 9, 15, 1, 13, 24 }, { 3, 3, 1, 4, 9, 3, 2, 4, 3, 4 }, { 1, 4 }, { 3 }, {}, {}, {}, {}, { 1 } };
		int[] nothing = M(88, 104, 0, 0);
		Out o = new Out();
		o.writeShort(subRows.size());
		for (int[] r : subRows)
		{
			o.writeShort(r.length);
			o.shorts(r);
		}
		o.writeShort(counts.length);
		for (int id = 0; id < counts.length; id++)
		{
			o.writeShort(counts[id].length);
			for (int s = 0; s < counts[id].length; s++)
			{
				o.writeShort(counts[id][s]);
				for (int f = 0; f < counts[id][s]; f++)
				{
					int[] t = frames.remove(id << 16 | s << 8 | f);
					if (t == null)
						t = nothing;
					o.writeShort(t.length);
					o.shorts(t);
				}
			}
		}
		if (!frames.isEmpty())
			throw new IllegalStateException("frames outside the table: " + frames.keySet());
		write("ud", o.bytes());

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(atlas.getSubimage(0, 0, 256, shelfY + shelfH), "png", png);
		Out u = new Out();
		u.shorts(1, 1, 0);
		u.writeInt(png.size());
		u.write(png.toByteArray());
		write("ur", u.bytes());
	}

	/** Party list of 2 or 3 members, in the marker order of Settings.drawPartyList. */
	static int[][] party(int n, int panel)
	{
		int[][] faces = new int[n][], backs = new int[2 * n][], labels = new int[n][], info = new int[4 * n][];
		for (int k = 0; k < n; k++)
		{
			int y = (n == 2 ? 50 : 30) + k * (n == 2 ? 60 : 58);
			faces[k] = M(20, y, 28, 28);
			backs[2 * k] = M(56, y + 7, 90, 5);
			backs[2 * k + 1] = M(56, y + 21, 90, 5);
			labels[k] = M(20, y + 32, 136, 14);
			info[4 * k] = M(56, y, 90, 6);          // hp text, hp bar, mp text, mp bar
			info[4 * k + 1] = backs[2 * k];
			info[4 * k + 2] = M(56, y + 14, 90, 6);
			info[4 * k + 3] = backs[2 * k + 1];
		}
		if (n == 3)   // the three-member order: hp text, hp bar, mp bar, then the others, as the code indexes them
			info = new int[][] { info[0], info[1], info[3], info[4], info[2], info[5], info[6], info[7], info[8], info[9], info[10], info[11] };
		return cat(S(panel), faces, backs, labels, info);
	}
}
