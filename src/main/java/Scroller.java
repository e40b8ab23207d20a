import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Auxiliary class representing a repeating moving image
 */
public final class Scroller {
	/** The list of scrolling entries */
	private static Vector entries = new Vector();

	/** The target index (camera/player) for depth calculation */
	private int targetIndex;
	/** The speed, step size (in pixels) */
	private int stepSize;
	/** The gap between matrix (tiling) tiles, if tiling is used (in pixels) */
	private int tileSpacing;
	/** The vertical offset of the sprite image */
	private int y;
	/** The frame set index */
	private int frameSet;
	/** The starting frame set frame index */
	private int frame;
	/** The layer index */
	private int zOrder;
	/**
	 * The movement type:
	 * 1 - absolute movement (using a speed)
	 * 2 - relative movement (follows the horizontal movement of the camera or an actor)
	 */
	private int moveType;
	private int layer;
	/** The starting horizontal offset of the group */
	private int offsetX;
	private int tileCount;

	/** The animation state of the image */
	private short[] offsets = new short[2];
	/** The last position, relative movement */
	private int lastPos = -1;
	/** The remainder step, relative movement */
	private int remainder;

	private Scroller() {
	}

	public static void add(short[] data) {
		Scroller scroller = new Scroller();

		scroller.stepSize = data[18];
		scroller.tileSpacing = data[19];
		scroller.y = data[9];
		scroller.frameSet = data[6];
		scroller.frame = data[7];
		scroller.moveType = data[16];
		scroller.layer = data[17];
		// assign zOrder beforehand for insert
		scroller.zOrder = data[15];
		scroller.targetIndex = data[21];

		int position = 0;

		boolean inserted = false;
		Enumeration elements = entries.elements();
		while (elements.hasMoreElements()) {
			Scroller other = (Scroller) elements.nextElement();
			if (scroller.zOrder < other.zOrder) {
				entries.insertElementAt(scroller, position);
				inserted = true;
				break;
			}
			++position;
		}
		if (!inserted)
			entries.addElement(scroller);
	}

	public static void clearAll() {
		entries.removeAllElements();
	}

	public static void drawLayer(Graphics g, int layerIndex) {
		Scroller scroller = null;
		int i;
		Enumeration enumeration = entries.elements();
		while (enumeration.hasMoreElements()) {
			scroller = (Scroller) enumeration.nextElement();
			if (scroller.layer == layerIndex && scroller.frameSet >= 0) {
				Animation spriteAnim = Game.animations[scroller.frameSet];
				scroller.tileCount = 176 / scroller.tileSpacing + ((176
						% scroller.tileSpacing > 0) ? 1 : 0) + 1;
				for (i = 0; i < scroller.tileCount; ++i) {
					spriteAnim.draw(g, scroller.frame,
							scroller.offsets[0],
							0 + scroller.tileSpacing *
									i + scroller.offsetX + Game.screenOffset[0],
							scroller.y + Game.screenOffset[1] - Game.cameraY, false);
				}
				spriteAnim.nextFrame((short) scroller.frame,
						scroller.offsets);
				boolean followCamera = false;
				int pos;
				int delta;
				switch (scroller.moveType) {
					case 1:
						scroller.scroll(scroller.stepSize);
						break;
					case 2:
						GameActor target = null;
						if (scroller.targetIndex == 0) {
							target = Game.hero;
						}
						if (scroller.targetIndex == 1) {
							followCamera = true;
						} else if (scroller.targetIndex > 1) {
							target = Game.actors[scroller.targetIndex];
						}
						if (target != null || followCamera) {
							if (scroller.lastPos < 0) {
								scroller.lastPos = followCamera ? Game.cameraX : (int) target.attributes[8];
								break;
							}
							pos = followCamera ? Game.cameraX : (int) target.attributes[8];
							delta = pos - scroller.lastPos;
							scroller.lastPos = pos;
							scroller.remainder += delta;
							if (Math.abs(scroller.remainder) >= scroller.stepSize) {
								scroller.scroll(-scroller.remainder / scroller.stepSize);
								scroller.remainder %= scroller.stepSize;
							}
						}
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Moves the treadmill by the given number of pixels.
	 * 
	 * @param step the number of pixels to move the treadmill
	 */
	private void scroll(int step) {
		offsetX += step;
		if (step >= 0) {
			if (offsetX > 0) {
				offsetX = offsetX % tileSpacing - tileSpacing;
			}
			return;
		}
		int end;
		if ((end = offsetX + tileCount * tileSpacing) < 176) {
			offsetX = 176 - (176 - end) % tileSpacing + tileSpacing - tileCount * tileSpacing;
		}
	}
}
