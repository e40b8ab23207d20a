import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	/** Actor count of each blocking group */
	private static byte[] groupCounts = new byte[121];

	/** Actor slots of each blocking group, five per group */
	private static short[] groupSlots = new short[605];

	public static byte mode;

	public static Sprite[] sprites;

	private short columns;

	private short rows;

	private byte tileWidth;

	private byte tileHeight;

	private short pixelWidth;

	private short pixelHeight;

	private byte[] layer0;

	private byte[] layer1;

	private byte[] layer2;

	private byte[] layer3;

	private byte tilesetIndex;

	private short[] tileSpriteIds;

	private short[][] tileSpriteLists;

	private byte[] tileParts;

	private byte[] tileTable;

	private byte tileSpriteCount;

	private byte objectSetIndex;

	private short[] objectSpriteIds;

	private short[][] objectSpriteLists;

	private byte[] objectParts;

	private byte[][] objectLists;

	private byte objectSpriteCount;

	/** The left-most column of the rendered area of the tilemap */
	private static int firstCol;

	/** The top-most row of the rendered area of the tilemap */
	private static int firstRow;

	/** The column after the right-most rendered column of the tilemap */
	private static int lastCol;

	/** The row after the bottom-most rendered row of the tilemap */
	private static int lastRow;

	/** The number of tile columns covering the screen, plus one */
	private static byte spanCols;

	/** The number of tile rows covering the screen, plus one */
	private static byte spanRows;

	/** The width of the auxiliary tilemap cache in pixels */
	private static int bufferWidth;

	/** The height of the auxiliary tilemap cache in pixels */
	private static int bufferHeight;

	/** Auxiliary tilemap cache image */
	private static Image buffer;

	/** The graphics context of the tilemap cache */
	private static Graphics bufferGraphics;

	/** The minimum visible column of the tilemap cache */
	private static int cacheStartCol;

	/** The maximum visible column of the tilemap cache */
	private static int cacheEndCol;

	/** The minimum visible row of the tilemap cache */
	private static int cacheStartRow;

	/** The maximum visible row of the tilemap cache */
	private static int cacheEndRow;

	/**
	 * State boolean, showing if the tilemap cache has to be redrawn completely
	 */
	private static boolean dirty;

	public final void drawObjects(Graphics g, int offsetX, int offsetY, int index) {
		int count = this.objectLists[index].length >> 2;
		for (int i = 0; i < count; ++i) {
			int j = i << 2;

			byte pair = this.objectLists[index][j++];

			byte flags = this.objectLists[index][j++];
			byte x = this.objectLists[index][j++];
			byte y = this.objectLists[index][j];

			int pairIndex = pair << 1;
			byte spriteIndex = this.objectParts[pairIndex++];
			byte frameIndex = this.objectParts[pairIndex];

			sprites[spriteIndex].drawFrame(g, frameIndex, offsetX + x, offsetY + y, flags);
		}
	}

	public static TileMap loadLevel(int index) {
		try {
			long[] usedSprites = new long[Game.spriteCount / 64 + 1];

			DataInputStream stream = Game.openResource("map.bin");

			int[] offsets;
			offsets = new int[stream.readByte() + 1];
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = stream.readInt();
			}

			int[] levelOffsets;
			levelOffsets = new int[stream.readByte() + 1];
			for (int i = 0; i < levelOffsets.length; i++) {
				levelOffsets[i] = stream.readInt();
			}

			stream.skip(levelOffsets[index]);

			TileMap map = new TileMap();
			map.columns = (short) (stream.readByte() & 0xFF);
			map.rows = (short) (stream.readByte() & 0xFF);
			map.tileWidth = stream.readByte();
			map.tileHeight = stream.readByte();
			map.pixelWidth = (short) (map.columns * map.tileWidth);
			map.pixelHeight = (short) (map.rows * map.tileHeight);
			map.tilesetIndex = stream.readByte();
			map.objectSetIndex = stream.readByte();

			map.layer0 = new byte[map.columns * map.rows];
			stream.readFully(map.layer0);

			map.layer1 = new byte[map.columns * map.rows];
			stream.readFully(map.layer1);

			map.layer2 = new byte[map.columns * map.rows];
			stream.readFully(map.layer2);

			map.layer3 = new byte[map.layer2.length];

			// skip the remaining levels
			stream.skip(levelOffsets[levelOffsets.length - 1] - levelOffsets[index + 1]);

			int[] tilesetOffsets = new int[(stream.readByte() & 0xFF) + 1];
			for (int i = 0; i < tilesetOffsets.length; i++) {
				tilesetOffsets[i] = stream.readInt();
			}

			stream.skip(tilesetOffsets[map.tilesetIndex]);

			map.tileSpriteCount = stream.readByte();
			map.tileSpriteIds = new short[map.tileSpriteCount];
			map.tileSpriteLists = new short[map.tileSpriteCount][];
			for (int i = 0; i < map.tileSpriteCount; i++) {
				map.tileSpriteIds[i] = stream.readShort();
				usedSprites[map.tileSpriteIds[i] / 64] |= 1L << (map.tileSpriteIds[i] % 64);
			}
			for (int i = 0; i < map.tileSpriteCount; i++) {
				short size = stream.readShort();
				map.tileSpriteLists[i] = new short[size];
				for (int j = 0; j < size; j++) {
					map.tileSpriteLists[i][j] = stream.readShort();
				}
			}

			map.tileParts = new byte[(stream.readByte() & 0xFF) << 1];
			stream.readFully(map.tileParts);

			map.tileTable = new byte[(stream.readByte() & 0xFF) << 1];
			stream.readFully(map.tileTable);

			stream.skip(tilesetOffsets[tilesetOffsets.length - 1] - tilesetOffsets[map.tilesetIndex + 1]);

			int[] objectSetOffsets;
			objectSetOffsets = new int[stream.readByte() + 1];
			for (int i = 0; i < objectSetOffsets.length; i++) {
				objectSetOffsets[i] = stream.readInt();
			}

			stream.skip(objectSetOffsets[map.objectSetIndex]);

			map.objectSpriteCount = stream.readByte();
			map.objectSpriteIds = new short[map.objectSpriteCount];
			map.objectSpriteLists = new short[map.objectSpriteCount][];
			for (int i = 0; i < map.objectSpriteCount; i++) {
				map.objectSpriteIds[i] = stream.readShort();
				usedSprites[map.objectSpriteIds[i] / 64] |= 1L << (map.objectSpriteIds[i] % 64);
			}
			for (int i = 0; i < map.objectSpriteCount; i++) {
				short size = stream.readShort();
				map.objectSpriteLists[i] = new short[size];
				for (int j = 0; j < size; j++) {
					map.objectSpriteLists[i][j] = stream.readShort();
				}
			}

			map.objectParts = new byte[stream.readByte() << 1];
			stream.readFully(map.objectParts);

			byte size = stream.readByte();

			map.objectLists = new byte[size][];
			for (int i = 0; i < size; i++) {
				byte objSize = stream.readByte();
				map.objectLists[i] = new byte[objSize << 2];
				stream.readFully(map.objectLists[i]);
			}

			stream.skip(objectSetOffsets[objectSetOffsets.length - 1] - objectSetOffsets[map.objectSetIndex + 1]);

			int[] spriteOffsets = new int[Game.spriteCount + 1];
			for (int i = 0; i < spriteOffsets.length; i++) {
				spriteOffsets[i] = stream.readInt();
			}

			// load only the sprites used by this level
			for (int i = 0; i < Game.spriteCount; i++) {
				if ((usedSprites[i / 64] & (1L << (i % 64))) != 0) {
					sprites[i] = Sprite.load(stream);
				} else {
					stream.skip(spriteOffsets[i + 1] - spriteOffsets[i]);
				}
			}

			stream.close();

			spanCols = (byte) (176 / map.tileWidth);
			spanRows = (byte) (208 / map.tileHeight);
			if ((176 % map.tileWidth) != 0) {
				spanCols++;
			}
			if ((208 % map.tileHeight) != 0) {
				spanRows++;
			}
			spanCols++;
			spanRows++;

			dirty = true;

			int width;
			int height;
			if ((176 % map.tileWidth) == 0) {
				width = 176 + map.tileWidth;
			} else {
				width = (176 / map.tileWidth + 2) * map.tileWidth;
			}
			if ((208 % map.tileHeight) == 0) {
				height = 208 + 2 * map.tileHeight;
			} else {
				height = (208 / map.tileHeight + 2) * map.tileHeight;
			}
			if (width != bufferWidth || height != bufferHeight) {
				bufferWidth = width;
				bufferHeight = height;
				buffer = Image.createImage(bufferWidth, bufferHeight);
				bufferGraphics = buffer.getGraphics();
				bufferGraphics.setColor(0);
				bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
			}
			return map;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public final int getTileValue(byte layer, int x, int y) {
		int index = y / this.tileHeight * this.columns + x / this.tileWidth;
		switch (layer) {
		case 0:
			return this.layer0[index] & 0xFF;

		case 1:
			return this.layer1[index];

		case 2:
			return this.layer2[index];

		case 3:
			return this.layer3[index];
		}
		return -1;
	}

	public final short setTileAtPixel(byte index, int x, int y, byte value) {
		int cell = y / this.tileHeight * this.columns + x / this.tileWidth;
		this.setLayerValue(index, value, cell);
		return (short) cell;
	}

	public final short setTileAtCell(byte index, int x, int y, byte value) {
		int cell = y * this.columns + x;
		this.setLayerValue(index, value, cell);
		return (short) cell;
	}

	private void setLayerValue(byte index, byte value, int cell) {
		switch (index) {
		case 0:
			this.layer0[cell] = value;
			return;

		case 1:
			this.layer1[cell] = value;
			return;

		case 2:
			this.layer2[cell] = value;
			return;

		case 3:
			this.layer3[cell] = value;
			return;
		}
	}

	public final boolean isBlocked(int x, int y) {
		int cell = y / this.tileHeight * this.columns + x / this.tileWidth;
		if (cell < 0 || cell >= this.layer0.length) {
			return true;
		}
		if (this.layer2[cell] == 1) {
			return true;
		}
		byte overlay;
		if ((overlay = this.layer1[cell]) == -1) {
			return false;
		}
		// values from -2 to -122 refer to a group of actors
		if (overlay > -2 || -123 >= overlay) {
			return false;
		}
		int group = -overlay - 2;
		if (groupCounts[group] == 5) {
			return true;
		}
		short slot;
		GameActor actor = null;
		for (int i = 0; i < groupCounts[group]; ++i) {
			actor = (slot = groupSlots[group * 5 + i]) < 120 ? Game.actors[Game.actorSlots[slot]]
					: Game.extraActors[slot - 120];
			if (actor == null) {
				return false;
			}
			if (actor.attributes[4] != 0 && actor.attributes[4] != 100) {
				return true;
			}
		}
		return false;
	}

	public final void releaseLayers() {
		this.layer0 = null;
		this.layer1 = null;
		this.layer2 = null;
		this.layer3 = null;
		this.tileSpriteIds = null;
		this.tileSpriteLists = null;
		this.tileParts = null;
		this.tileTable = null;
		this.objectSpriteIds = null;
		this.objectSpriteLists = null;
		this.objectParts = null;
		this.objectLists = null;
	}

	/**
	 * Draws the game tilemap or/and backgrounds
	 * 
	 * @param g
	 *            graphics context
	 * @param cameraX
	 *            horizontal camera offset in pixels
	 * @param cameraY
	 *            vertical camera offset in pixels
	 */
	public final void render(Graphics g, int cameraX, int cameraY) {
		// -- START DETERMINING THE DRAWN TILEMAP AREA --
		firstRow = cameraY / this.tileHeight;
		firstCol = cameraX / this.tileWidth;
		lastRow = firstRow + spanRows;
		lastCol = firstCol + spanCols;

		byte height = this.tileHeight;
		byte width = this.tileWidth;
		int srcX = cameraX % bufferWidth;
		int srcY = cameraY % bufferHeight;
		int endX = (cameraX + 176) % bufferWidth;
		int endY = (cameraY + 208) % bufferHeight;
		// -- END DETERMINING THE DRAWN TILEMAP AREA --

		// update tilemap cache view if needed
		if (dirty) {
			this.updateView(cameraX, cameraY, dirty);
			dirty = !dirty;
		}

		// draw the tilemap - BACKGROUNDS - START
		if (endX > srcX) {
			if (endY > srcY) {
				drawBufferRegion(g, srcX, srcY, 176, 208, 0, 0);
			} else {
				drawBufferRegion(g, srcX, srcY, 176, 208 - endY, 0, 0);
				drawBufferRegion(g, srcX, 0, 176, endY, 0, 208 - endY);
			}
		} else if (endY > srcY) {
			drawBufferRegion(g, srcX, srcY, 176 - endX, 208, 0, 0);
			drawBufferRegion(g, 0, srcY, endX, 208, 176 - endX, 0);
		} else {
			drawBufferRegion(g, srcX, srcY, 176 - endX, 208 - endY, 0, 0);
			drawBufferRegion(g, srcX, 0, 176 - endX, endY, 0, 208 - endY);
			drawBufferRegion(g, 0, srcY, endX, 208 - endY, 176 - endX, 0);
			drawBufferRegion(g, 0, 0, endX, endY, 176 - endX, 208 - endY);
		}
		// draw the tilemap - BACKGROUNDS - END

		// draw the tilemap - FOREGROUNDS - START
		// extend drawn tilemap range - foreground(s) need to be drawn extended
		int savedRow = firstRow;
		int savedCol = firstCol;
		firstRow -= 8;
		lastRow += 8;
		firstCol -= 8;
		lastCol += 8;

		int col;
		int row;

		byte index;

		int base;
		for (row = firstRow; row < lastRow; ++row) {
			if (row < 0) {
				continue;
			}
			if (row >= this.rows) {
				break;
			}

			base = row * this.columns;
			for (col = firstCol; col < lastCol; ++col) {

				if (col < 0) {
					continue;
				}
				if (col >= this.columns) {
					break;
				}

				if ((index = this.layer1[base + col]) != -1 && index >= 0) {
					DrawQueue.enqueue((short) index, (byte) 1, (short) (col * Game.map.tileWidth),
							(short) (row * Game.map.tileHeight), (short) 0);
				}
			}
		}

		// draw the tilemap - FOREGROUNDS - END

		DrawQueue.drawQueued(g);

		if (GameActor.blackout) {
			g.setColor(0);
			g.setClip(0, 0, 176, 208);
			g.fillRect(0, 0, 176, 208);
		}
		if (GameActor.redFlash && Game.frameCount % 2 == 0) {
			g.setColor(0xFF << 16);
			g.setClip(0, 0, 176, 208);
			g.fillRect(0, 0, 176, 208);
		}
		if (GameActor.whiteFlash && Game.frameCount % 2 == 0) {
			g.setColor(0xFF << 16 | 0xFF << 8 | 0xFF);
			g.setClip(0, 0, 176, 208);
			g.fillRect(0, 0, 176, 208);
		}
	}

	public static void resetBuffer() {
		bufferGraphics = buffer.getGraphics();
		bufferGraphics.setColor(0);
		bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
	}

	public static void releaseBuffer() {
		buffer = null;
		bufferGraphics = null;
		bufferWidth = 0;
		bufferHeight = 0;
	}

	/**
	 * Updates tilemap buffer cache, either by redrawing it or only partly
	 * refreshing it.
	 * 
	 * @param left
	 *            - the horizontal offset
	 * @param top
	 *            - vertical offset
	 * @param forceUpdate
	 *            - redraws the whole visible region if true
	 */
	public final void updateView(int left, int top, boolean forceUpdate) {
		int startCol = left / this.tileWidth;
		int endCol = startCol + ((176 + this.tileWidth) - 1) / this.tileWidth;

		int startRow = top / this.tileHeight;
		int endRow = startRow + 208 / this.tileHeight + 1;

		if (forceUpdate) {
			this.redrawRegion(startCol, startRow, endCol, endRow);

			// update cache pointers
			cacheStartCol = startCol;
			cacheStartRow = startRow;
			cacheEndCol = endCol;
			cacheEndRow = endRow;
		}

		// optimised tile map region recalculation
		// save tile map render time by only redrawing the newly exposed edges of the
		// tile cache
		int x;
		int y;

		if (cacheStartCol != startCol || cacheEndCol != endCol) {
			if (cacheStartCol < startCol) {
				x = cacheEndCol + 1;
				y = endCol;
			} else {
				x = startCol;
				y = cacheStartCol - 1;
			}

			// redraw changed column(s)
			this.redrawRegion(x, startRow, y, endRow);

			// update cache pointers
			cacheStartCol = startCol;
			cacheEndCol = endCol;
		}

		if (cacheStartRow != startRow || cacheEndRow != endRow) {
			if (cacheStartRow < startRow) {
				x = cacheEndRow + 1;
				y = endRow;
			} else {
				x = startRow;
				y = cacheStartRow - 1;
			}
			this.redrawRegion(startCol, x, endCol, y);

			cacheStartRow = startRow;
			cacheEndRow = endRow;
		}
	}

	/**
	 * Redraws a map region, based on the given column and row range.
	 */
	private void redrawRegion(int startCol, int startRow, int endCol, int endRow) {
		int col;
		int row;
		// boundary checks - ensure that a non-existent map area will not be re-drawn
		if (startCol < 0) {
			startCol = 0;
		}

		if (startRow < 0) {
			startRow = 0;
		}

		if (endCol >= this.columns) {
			endCol = this.columns - 1;
		}

		if (endRow >= this.rows) {
			endRow = this.rows - 1;
		}

		// iterate throughout all the tiles in the given range
		int drawY = startRow * this.tileHeight % bufferHeight;
		for (row = startRow; row <= endRow; ++row) {
			int drawX = startCol * this.tileWidth % bufferWidth;

			for (col = startCol; col <= endCol; ++col) {
				int tile;
				if ((tile = this.layer0[this.columns * row + col] & 0xFF) != 0xFF) {
					int pairIndex = this.tileTable[tile << 1] & 0xFF;
					int flags = this.tileTable[(tile << 1) + 1] & 0xFF;

					// each pair holds a sprite index and a frame index
					int index = pairIndex << 1;

					int spriteIndex = this.tileParts[index++] & 0xFF;
					int frameIndex = this.tileParts[index] & 0xFF;

					sprites[spriteIndex].drawFrame(bufferGraphics, frameIndex, drawX, drawY, flags);
				}

				drawX += this.tileWidth;
				if (drawX >= bufferWidth) {
					drawX -= bufferWidth;
				}
			}

			drawY += this.tileHeight;
			if (drawY >= bufferHeight) {
				drawY -= bufferHeight;
			}
		}
	}

	private static void drawBufferRegion(Graphics g, int srcX, int srcY, int width, int height, int destX,
			int destY) {
		g.setClip(destX, destY, width, height);
		g.drawImage(buffer, destX - srcX, destY - srcY, 20);
		g.setClip(0, 0, 176, 208);
	}

	public final int getPixelWidth() {
		return this.pixelWidth;
	}

	public final int getPixelHeight() {
		return this.pixelHeight;
	}

	public final int getTileWidth() {
		return this.tileWidth;
	}

	public final int getTileHeight() {
		return this.tileHeight;
	}
}
