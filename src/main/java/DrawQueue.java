import javax.microedition.lcdui.Graphics;

public final class DrawQueue {
	/** Sprite / Actor render queue data - short[i][p] */
	/*
	 * i - the queue node index p - the content of the current node -0 - the parent
	 * node id 1 - the node's id -2 - the node's x coordinate -3 - the node's y
	 * coordinate -4 - the node's ordering flag -5 - the child node id
	 */
	private static short[][] nodes = new short[141][6];

	private static byte[] nodeTypes = new byte[141];

	private static int head;

	private static int count;

	public static void clear() {
		for (int i = 0; i < nodes.length; i++) {
			nodeTypes[i] = -1;
			for (int j = 0; j < nodes[i].length; j++) {
				nodes[i][j] = -1;
			}
		}
		resetHead();
	}

	public static void resetHead() {
		DrawQueue.head = -1;
		DrawQueue.count = 0;
	}

	public static boolean enqueue(short id, byte nodeType, short x, short y, short key) {
		if (count < 0 || count >= nodes.length) {
			return false;
		}

		// graphical focus queue is empty
		// fills the required fields of the node and assigns the new node as graphical
		// focus queue head
		if (head < 0) {
			nodes[count][0] = -1;
			nodes[count][1] = id;
			nodes[count][2] = x;
			nodes[count][3] = y;
			nodes[count][4] = key;
			nodes[count][5] = -1;
			nodeTypes[count] = nodeType; // node type is saved in a separate array
			head = count++;
			return true;
		}

		// graphical focus queue is NOT empty
		// iterates the nodes currently present in the graphical focus queue
		for (int currentIndex = head;;) {
			// checks the current node, if it is lower than the one to be inserted
			// insert the new node before it
			if (nodes[currentIndex][4] == -1 ? true
					: (nodes[currentIndex][4] < 0 ? false
							: (nodes[currentIndex][4] > 0 ? true : (y < nodes[currentIndex][3])))) {
				short parentIndex = nodes[currentIndex][0];

				nodes[count][0] = nodes[currentIndex][0];
				nodes[count][1] = id;
				nodes[count][2] = x;
				nodes[count][3] = y;
				nodes[count][4] = key;
				nodes[count][5] = (short) currentIndex;
				nodeTypes[count] = nodeType; // node type is saved in a separate array

				nodes[currentIndex][0] = (short) count; // the parent of the previous node is this one

				// the parent of the new node is the parent of the previous one, if it exists,
				// if not set it as visual focus queue head
				if (nodes[count][0] < 0) {
					head = count;
				} else {
					nodes[parentIndex][5] = (short) count;
				}
				++count;
				return true;
			}

			// if the last node in the visual focus queue is lower than the one to be
			// inserted
			// insert it and set it as the new last node
			if (nodes[currentIndex][5] == -1) {
				nodes[count][0] = (short) currentIndex;
				nodes[count][1] = id;
				nodes[count][2] = x;
				nodes[count][3] = y;
				nodes[count][4] = key;
				nodes[count][5] = -1;
				nodeTypes[count] = nodeType; // node type is saved in a separate array
				nodes[currentIndex][5] = (short) count;// the new node is set as last
				++count;
				return true;
			}

			// fill the next correct child node
			currentIndex = nodes[currentIndex][5];
		}
	}

	public static void drawQueued(Graphics g) {
		if (head < 0) {
			return;
		}

		int currentIndex = head;
		for (boolean breakLoop = false; !breakLoop;) {
			short id = nodes[currentIndex][1];

			switch (nodeTypes[currentIndex]) {
			case 0:
				// actor
				// nodes[currentIndex][1] represents the actor id
				GameActor actor;
				if ((actor = Game.getActor(id)) != null && actor.hasFlag(16)) {
					actor.paint(g, actor.attributes[8] - Game.cameraX + Game.screenOffset[0],
							actor.attributes[9] - Game.cameraY + Game.screenOffset[1]);
				}
				break;
			case 1:
				// map object list
				// nodes[currentIndex][1] represents the object list index
				// nodes[currentIndex][2] represents the x coordinate
				// nodes[currentIndex][3] represents the y coordinate
				int x = nodes[currentIndex][2] - Game.cameraX + Game.screenOffset[0];
				int y = nodes[currentIndex][3] - Game.cameraY + Game.screenOffset[1];
				Game.map.drawObjects(g, x, y, id);

				break;
			case 2:
				EntityPool.draw(g, id, nodes[currentIndex][2] - Game.cameraX + Game.screenOffset[0],
						nodes[currentIndex][3] - Game.cameraY + Game.screenOffset[1]);
				break;
			}

			// stop after the last node in the queue
			currentIndex = nodes[currentIndex][5];
			if (currentIndex < 0) {
				breakLoop = true;
			}
		}
	}
}
