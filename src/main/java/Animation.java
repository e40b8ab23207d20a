import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One animation pack (Game.animations[attributes[6]]): a list of states, each a list of frames.
 * A frame holds its duration in ticks, its event (1..7 = attack level of a hit frame, 8..15 =
 * debug commands, 0 = none), a parameter (hit reaction offset, enemy speed; 9 hurts a Knight),
 * a move step in pixels, a tick adjustment, a draw style and two boxes relative to the anchor,
 * facing right: the body box and the hit box. There are no images: a frame is drawn as a
 * coloured box of its body, with the hit box outlined in red on attack frames.
 * Counters are short[2]: [0] frame, [1] tick inside the frame.
 */
public final class Animation
{
	private static final int DURATION = 0, EVENT = 1, PARAM = 2, MOVE = 3, TICK_ADJUST = 4, STYLE = 5, BODY = 6, HIT = 10;

	/** [state][frame][14] as laid out by the constants above */
	private short[][][] frames;
	private int lineColor;
	/** -1 = outline only */
	private int fillColor;

	/**
	 * Reads every pack of anim.bin: short packCount, then per pack int line colour, int fill
	 * colour, short stateCount, per state short frameCount and 14 shorts per frame.
	 */
	public static Animation[] loadAll(DataInputStream in) throws IOException
	{
		Animation[] packs = new Animation[in.readShort()];
		for (int p = 0; p < packs.length; p++)
		{
			Animation a = packs[p] = new Animation();
			a.lineColor = in.readInt();
			a.fillColor = in.readInt();
			a.frames = new short[in.readShort()][][];
			for (int s = 0; s < a.frames.length; s++)
			{
				a.frames[s] = new short[in.readShort()][14];
				for (int f = 0; f < a.frames[s].length; f++)
				{
					for (int k = 0; k < 14; k++)
					{
						a.frames[s][f][k] = in.readShort();
					}
				}
			}
		}
		return packs;
	}

	/** Draws the frame anchored at (x, y); flip mirrors it (the actor faces left). */
	public void draw(Graphics g, int state, int frame, int x, int y, boolean flip)
	{
		short[] f = frames[state][frame];
		if (f[BODY] == f[BODY + 2] && f[BODY + 1] == f[BODY + 3])
		{
			return;
		}
		int left = x + (flip ? -f[BODY + 2] : f[BODY]);
		int top = y + f[BODY + 1];
		int w = f[BODY + 2] - f[BODY];
		int h = f[BODY + 3] - f[BODY + 1];
		if (fillColor >= 0 && f[STYLE] == 0)
		{
			g.setColor(fillColor);
			g.fillRect(left, top, w, h);
		}
		g.setColor(lineColor);
		g.drawRect(left, top, w - 1, h - 1);
		// a small mark on the side the actor faces
		g.fillRect(flip ? left + 1 : left + w - 4, top + 2, 3, 3);
		if (f[EVENT] > 0 && f[EVENT] < 8 && (f[HIT] != f[HIT + 2] || f[HIT + 1] != f[HIT + 3]))
		{
			g.setColor(0xFF0000);
			g.drawRect(x + (flip ? -f[HIT + 2] : f[HIT]), y + f[HIT + 1], f[HIT + 2] - f[HIT] - 1, f[HIT + 3] - f[HIT + 1] - 1);
		}
	}

	/** The variant called for classes drawn with a transform; the transform is always null. */
	public void draw(Graphics g, int state, int frame, int x, int y, boolean flip, Object transform)
	{
		draw(g, state, frame, x, y, flip);
	}

	/** Advances the counters one tick; after the last frame they wrap to {0,0}. */
	public void nextFrame(int state, short[] c)
	{
		short[][] f = frames[state];
		if (++c[1] >= f[c[0]][DURATION])
		{
			c[1] = 0;
			if (++c[0] >= f.length)
			{
				c[0] = 0;
			}
		}
	}

	public int getFrameCount(int state)
	{
		return frames[state].length;
	}

	public int getFrameTime(int state, int frame)
	{
		return frames[state][frame][DURATION];
	}

	public boolean isLastFrame(int state, int frame)
	{
		return frame == frames[state].length - 1;
	}

	/** The frame's event: attack level 1..7 on hit frames. */
	public int getFrameEvent(int state, int frame)
	{
		return frames[state][frame][EVENT];
	}

	/** A new {x1,y1,x2,y2} relative to the anchor, facing right: kind 1 body box, 2 hit box. */
	public short[] getBox(byte kind, int state, int frame)
	{
		short[] f = frames[state][frame];
		int o = kind == 1 ? BODY : HIT;
		return new short[] { f[o], f[o + 1], f[o + 2], f[o + 3] };
	}

	/** The frame's parameter (how a victim reacts; an Enemy's speed). */
	public int getFrameParam(int state, int frame)
	{
		return frames[state][frame][PARAM];
	}

	/** The frame's move step in pixels. */
	public int getFrameMove(int state, int frame)
	{
		return frames[state][frame][MOVE];
	}

	/** Ticks added to the frame counter when the frame starts without a hit. */
	public int getTickAdjust(int state, int frame)
	{
		return frames[state][frame][TICK_ADJUST];
	}

	/** Total ticks of the state. */
	public int getStateTicks(int state)
	{
		int n = 0;
		for (int i = 0; i < frames[state].length; i++)
		{
			n += frames[state][i][DURATION];
		}
		return n;
	}

	/** Ticks of the state already played at counters c. */
	public int getTicksPlayed(int state, short[] c)
	{
		int n = c[1];
		for (int i = 0; i < c[0]; i++)
		{
			n += frames[state][i][DURATION];
		}
		return n;
	}
}
