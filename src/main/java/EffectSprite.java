import javax.microedition.lcdui.Graphics;

/**
 * A short effect played over an actor (GameActor.effects), such as the footstep effect on
 * special ground. This version has no effect art: it keeps its state and draws nothing.
 */
public final class EffectSprite
{
	public short x, y;
	public int z;
	public int animIndex;
	public boolean done;
	public byte mode;

	public EffectSprite(short type, short width, int height, int life, int dx, int dy, boolean loop, int delay, int scale)
	{
		this.done = true;
	}

	public void start()
	{
		done = false;
	}

	public void paint(Graphics g, int screenX, int screenY)
	{
	}
}
