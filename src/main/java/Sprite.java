import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Tile and map-object art of map.bin (TileMap.sprites). A record is short frameCount, then per
 * frame short width, short height, int fill colour, int line colour. There are no images: a
 * frame is drawn as a filled box with an outline.
 */
public final class Sprite
{
	/** width, height per frame */
	private short[] sizes;
	/** fill, line colour per frame */
	private int[] colors;

	public static Sprite load(DataInputStream in) throws IOException
	{
		Sprite s = new Sprite();
		int n = in.readShort();
		s.sizes = new short[n * 2];
		s.colors = new int[n * 2];
		for (int i = 0; i < n * 2; i += 2)
		{
			s.sizes[i] = in.readShort();
			s.sizes[i + 1] = in.readShort();
			s.colors[i] = in.readInt();
			s.colors[i + 1] = in.readInt();
		}
		return s;
	}

	/** Draws the frame with its top-left at (x, y). flags bit 0 mirrors horizontally, bit 1 vertically. */
	public void drawFrame(Graphics g, int frame, int x, int y, int flags)
	{
		int w = sizes[frame * 2];
		int h = sizes[frame * 2 + 1];
		g.setColor(colors[frame * 2]);
		g.fillRect(x, y, w, h);
		g.setColor(colors[frame * 2 + 1]);
		g.drawRect(x, y, w - 1, h - 1);
		// a corner notch that follows the mirroring
		g.fillRect((flags & 1) != 0 ? x + w - 4 : x + 2, (flags & 2) != 0 ? y + h - 4 : y + 2, 2, 2);
	}
}
