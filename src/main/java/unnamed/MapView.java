/*
 * Loads a graph of map nodes grouped into areas from a binary resource, then shows the area
 * holding a selected node inside a viewport. loadMap fills nodes, areas and a table from node id
 * to area index. selectArea uses that table and the viewport to pick the area, size it in pixels
 * and set scroll offsets around the node; scroll shifts those offsets by key input, and draw
 * renders the area. So setViewport and loadMap must run before selectArea, and addFlag calls
 * before loadMap. The static ready flag, shared by all instances, is cleared when the selected
 * node is in no area, and draw then does nothing.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class MapView {
    private static String mapInfoPath = "/bin/SmallMapInfo.bin";
    private MapNode[] nodes;
    private MapArea[] areas;
    private Hashtable indexByTile;
    private short selectedId;
    private ViewRect viewport;
    private boolean visible;
    private boolean centeredX;
    private boolean centeredY;
    private int mapType;
    public static boolean ready = true;
    private int currentArea;
    private int areaWidth;
    private int areaHeight;
    private int mapPixelWidth;
    private int mapPixelHeight;
    private int cellWidth;
    private int cellHeight;
    private int scrollX;
    private int scrollY;
    public boolean showLinks;
    /**
     * Area ids that set flag bits on nodes: slot k maps to bit 1 << k, and -1 marks the end of the
     * list, so at most 32 are usable.
     */
    private short[] flagIds;
    private int flagCount;
    private int frameCounter;

    public final void setVisible(boolean visible) { this.visible = visible; }
    public final boolean isVisible() { return this.visible; }
    public static void doNothing() {}

    public final void setViewport(ViewRect vp) {
        if (this.viewport == null) { this.viewport = new ViewRect(vp); }
        else { this.viewport.copyFrom(vp); }
    }

    /**
     * Only an axis whose map is larger than the viewport scrolls. Key code 8 moves the content
     * left by 5 pixels until the map's right edge reaches the viewport's right edge, then pins it
     * there; key 4 moves it right until the map's left edge meets the viewport's left. Keys 2 and
     * 1 do the same vertically.
     */
    public final void scroll() {
        if (this.centeredX) {
            if (KeyState.isPressed(8) || KeyState.isHeld(8)) {
                // The condition holds while scrollX + mapPixelWidth still lies beyond
                // viewport.left + viewport.width.
                if (this.viewport.left - this.scrollX + this.viewport.width < this.mapPixelWidth) { this.scrollX -= 5; }
                else { this.scrollX = this.viewport.width - this.mapPixelWidth + this.viewport.left; }
            }
            if (KeyState.isPressed(4) || KeyState.isHeld(4)) {
                if (this.viewport.left - this.scrollX > 0) { this.scrollX += 5; }
                else { this.scrollX = this.viewport.left; }
            }
        }
        if (this.centeredY) {
            if (KeyState.isPressed(2) || KeyState.isHeld(2)) {
                if (this.viewport.top - this.scrollY + this.viewport.height < this.mapPixelHeight) { this.scrollY -= 5; }
                else { this.scrollY = this.viewport.height - this.mapPixelHeight + this.viewport.top; }
            }
            if (KeyState.isPressed(1) || KeyState.isHeld(1)) {
                if (this.viewport.top - this.scrollY > 0) { this.scrollY += 5; }
                else { this.scrollY = this.viewport.top; }
            }
        }
    }

    /**
     * The id is stored even when no area holds it, so repeating the same missing id returns early
     * and leaves ready false.
     */
    public final void selectArea(int id) {
        if (this.selectedId == id) { return; }
        this.selectedId = (short) id;
        if (this.indexByTile.containsKey(String.valueOf(id))) {
            ready = true;
            // When a node id appears in several areas, the table holds the last area read by
            // loadMap, because each put overwrites the previous entry.
            this.currentArea = Integer.parseInt((String) this.indexByTile.get(String.valueOf(this.selectedId)));
            this.areaWidth = this.areas[this.currentArea].width;
            this.areaHeight = this.areas[this.currentArea].height;
            // Area sizes are even after loadMap and two grid units share one cell, so width 6 with
            // cellWidth 40 gives (6 + 2) / 2 * 40 = 160 pixels.
            this.mapPixelWidth = (this.areaWidth + 2) / 2 * this.cellWidth;
            this.mapPixelHeight = (this.areaHeight + 2) / 2 * this.cellHeight;
            // A map narrower than the viewport is centred and horizontal scrolling turned off:
            // viewport width 200 and map width 160 give scrollX = left + 20, since the shift binds
            // looser than the minus.
            if (this.viewport.width > this.mapPixelWidth) {
                this.scrollX = this.viewport.left + (this.viewport.width - this.mapPixelWidth >> 1);
                this.centeredX = false;
            } else {
                // px is the node's centre in map pixels, using the same (x + 1) / 2 cell mapping
                // as draw; scrollX first puts that centre at the viewport's centre.
                int px = (this.nodes[this.selectedId].gridX - this.areas[this.currentArea].originX + 1) / 2 * this.cellWidth + (this.cellWidth >> 1);
                this.scrollX = this.viewport.left + (this.viewport.width >> 1) - px;
                int left = px - (this.cellWidth >> 1);
                int right = this.mapPixelWidth - (px - (this.cellWidth >> 1) + this.cellWidth);
                // If centring would leave a gap at the map's left, this adjustment works out to
                // scrollX = viewport.left; the else branch likewise yields viewport.left +
                // viewport.width - mapPixelWidth to close a gap at the right.
                if (this.viewport.width / 2 - (this.cellWidth >> 1) - left > 0) { this.scrollX = this.scrollX - this.viewport.width / 2 + left + (this.cellWidth >> 1); }
                else if (this.viewport.width / 2 - (this.cellWidth >> 1) - right > 0) { this.scrollX += this.viewport.width / 2 - right - (this.cellWidth >> 1); }
                this.centeredX = true;
            }
            if (this.viewport.height > this.mapPixelHeight) {
                this.scrollY = this.viewport.top + (this.viewport.height - this.mapPixelHeight >> 1);
                this.centeredY = false;
            } else {
                // Same computation vertically: centre the node, then pin the map's top or bottom
                // edge to the viewport when centring would leave a gap.
                int py = (this.nodes[this.selectedId].gridY - this.areas[this.currentArea].originY + 1) / 2 * this.cellHeight + (this.cellHeight >> 1);
                this.scrollY = this.viewport.top + (this.viewport.height >> 1) - py;
                int top = py - (this.cellHeight >> 1);
                int bottom = this.mapPixelHeight - (py - (this.cellHeight >> 1) + this.cellHeight);
                if (this.viewport.height / 2 - (this.cellHeight >> 1) - top > 0) { this.scrollY = this.scrollY - this.viewport.height / 2 + top + (this.cellHeight >> 1); }
                if (this.viewport.height / 2 - (this.cellHeight >> 1) - bottom > 0) { this.scrollY += this.viewport.height / 2 - bottom - (this.cellHeight >> 1); }
                this.centeredY = true;
            }
        } else {
            ready = false;
        }
    }

    public final void draw(Graphics g) {
        if (!ready || !this.visible) { return; }
        // Counts draws for the blinking marker, which shows during 5 of every 10 draws.
        this.frameCounter++;
        short originX = this.areas[this.currentArea].originX;
        short originY = this.areas[this.currentArea].originY;
        g.setClip(this.viewport.left, this.viewport.top, this.viewport.width, this.viewport.height);
        // Links are drawn only from the node at their left or top end: a neighbour to the right
        // gets horizontal dashes at each grid column strictly between the two, one below gets
        // vertical dashes at the neighbour's column, and any other neighbour is skipped.
        if (this.showLinks) {
            for (int i = 0; i < this.areas[this.currentArea].nodeIds.length; i++) {
                int x1 = this.nodes[this.areas[this.currentArea].nodeIds[i]].gridX - originX;
                int y1 = this.nodes[this.areas[this.currentArea].nodeIds[i]].gridY - originY;
                for (int k = 0; k < this.nodes[this.areas[this.currentArea].nodeIds[i]].neighbors.length; k++) {
                    int x2 = this.nodes[this.nodes[this.areas[this.currentArea].nodeIds[i]].neighbors[k]].gridX - originX;
                    int y2 = this.nodes[this.nodes[this.areas[this.currentArea].nodeIds[i]].neighbors[k]].gridY - originY;
                    if (x2 > x1) {
                        for (int px = x1 + 1; px < x2; px++) {
                            g.setColor(0xFFFFFF);
                            // Odd grid positions fall on cell boundaries and even ones on cell
                            // centres; with cellWidth 40, column 3 maps to 80 and column 4 to 100,
                            // and each dash runs from 14 pixels left to 13 pixels right of that
                            // point.
                            g.drawLine(this.scrollX + (px + 1) / 2 * this.cellWidth + (px % 2 == 0 ? this.cellWidth >> 1 : 0) - 14, this.scrollY + (y1 + 1) / 2 * this.cellHeight + (y1 % 2 == 0 ? this.cellHeight >> 1 : 0), this.scrollX + (px + 1) / 2 * this.cellWidth + (px % 2 == 0 ? this.cellWidth >> 1 : 0) + 13, this.scrollY + (y1 + 1) / 2 * this.cellHeight + (y1 % 2 == 0 ? this.cellHeight >> 1 : 0));
                        }
                    } else if (y2 > y1) {
                        for (int py = y1 + 1; py < y2; py++) {
                            // Each vertical dash runs from 9 pixels above to 9 pixels below the
                            // computed point.
                            g.drawLine(this.scrollX + (x2 + 1) / 2 * this.cellWidth + (x2 % 2 == 0 ? this.cellWidth >> 1 : 0), this.scrollY + (py + 1) / 2 * this.cellHeight + (py % 2 == 0 ? this.cellHeight >> 1 : 0) - 9, this.scrollX + (x2 + 1) / 2 * this.cellWidth + (x2 % 2 == 0 ? this.cellWidth >> 1 : 0), this.scrollY + (py + 1) / 2 * this.cellHeight + (py % 2 == 0 ? this.cellHeight >> 1 : 0) + 9);
                        }
                    }
                }
            }
        }
        for (int i = 0; i < this.areas[this.currentArea].nodeIds.length; i++) {
            int x = this.nodes[this.areas[this.currentArea].nodeIds[i]].gridX - originX;
            int y = this.nodes[this.areas[this.currentArea].nodeIds[i]].gridY - originY;
            // Node centre in screen pixels; a node 1 grid unit from the area origin lands at
            // scrollX + 1.5 * cellWidth.
            int px = this.scrollX + (x + 1) / 2 * this.cellWidth + (this.cellWidth >> 1);
            int py = this.scrollY + (y + 1) / 2 * this.cellHeight + (this.cellHeight >> 1);
            if (this.mapType == 101 || this.mapType == 102) {
                g.setColor(0x545454);
                // Each node is a 30 by 30 square centred on that point.
                g.fillRect(px - 15, py - 15, 30, 30);
            } else {
                g.setColor(0x545454);
                g.fillRect(px - 15, py - 15, 30, 30);
            }
            // Nodes whose highest level is 2 or 3 get one of two outlined labels, drawn 6 pixels
            // above the centre.
            if (this.nodes[this.areas[this.currentArea].nodeIds[i]].maxLevel == 2) { game.canvas.textRenderer.drawOutlinedString(g, "\u5c0f\u5934\u9886", px, py - 6, 17, 0xFFA200, 0x960014, (byte) 1); }
            if (this.nodes[this.areas[this.currentArea].nodeIds[i]].maxLevel == 3) { game.canvas.textRenderer.drawOutlinedString(g, "\u5934\u9886", px, py - 6, 17, 0xFFA200, 0x960014, (byte) 1); }
            // blinking marker on the selected node
            if (this.areas[this.currentArea].nodeIds[i] == this.selectedId && this.frameCounter % 10 < 5) {
                g.setColor(0xFFFF00);
                g.drawArc(px - 5, py - 5, 10, 10, 0, 360);
            }
        }
        // Resets the clip to the fixed 320 by 240 region at the origin.
        g.setClip(0, 0, 320, 240);
    }

    public MapView() {
        this.visible = false;
        this.centeredX = false;
        this.centeredY = false;
        this.mapType = 0;
        this.currentArea = -1;
        this.areaWidth = -1;
        this.areaHeight = -1;
        this.showLinks = false;
        this.frameCounter = 0;
        // All 32 slots start at -1, the end marker that loadMap stops at.
        this.flagIds = new short[32];
        for (int i = 0; i < this.flagIds.length; i++) { this.flagIds[i] = -1; }
    }

    /**
     * Each call appends id 0 to the next slot; a 33rd call runs past the array. Calls made after
     * loadMap do not change node flags that were already read.
     */
    public final void addFlag() { this.flagIds[this.flagCount++] = 0; }

    public final void loadMap() {
        // Clearing the selection makes the next selectArea recompute even for the previously
        // selected id.
        this.selectedId = -1;
        DataInputStream dis = null;
        try {
            this.indexByTile = new Hashtable();
            // A missing resource or a truncated file raises an exception that the empty catch
            // swallows, leaving whatever was read so far in place.
            dis = new DataInputStream("".getClass().getResourceAsStream(mapInfoPath));
            // Format 100 is the basic layout; 101 and 102 add a cell size header, an optional
            // skipped value per node and extra ids per area, and 102 also adds per-node level
            // lists. Any other value loads no nodes or areas.
            this.mapType = dis.readShort();
            if (this.mapType == 100) {
                int n2 = dis.readInt();
                this.nodes = new MapNode[n2];
                for (int i = 0; i < n2; i++) {
                    this.nodes[i] = new MapNode();
                    // four values per node that are not used
                    dis.readInt();
                    dis.readInt();
                    dis.readInt();
                    dis.readInt();
                    this.nodes[i].gridX = (short) dis.readInt();
                    this.nodes[i].gridY = (short) dis.readInt();
                    int n3 = dis.readInt();
                    this.nodes[i].neighbors = new short[n3];
                    for (int j = 0; j < n3; j++) { this.nodes[i].neighbors[j] = (short) dis.readInt(); }
                    n3 = dis.readInt();
                    this.nodes[i].areaIds = new short[n3];
                    for (int j = 0; j < n3; j++) {
                        this.nodes[i].areaIds[j] = (short) dis.readInt();
                        for (int k = 0; k < this.flagIds.length && this.flagIds[k] != -1; k++) {
                            // An area id equal to flagIds[k] sets bit k; e.g. a match in slot 2
                            // adds 4 to flags.
                            if (this.nodes[i].areaIds[j] == this.flagIds[k]) { this.nodes[i].flags = this.nodes[i].flags | 1 << k; }
                        }
                    }
                }
                n2 = dis.readInt();
                this.areas = new MapArea[n2];
                for (int i = 0; i < n2; i++) {
                    this.areas[i] = new MapArea();
                    this.areas[i].originX = (short) dis.readInt();
                    this.areas[i].originY = (short) dis.readInt();
                    this.areas[i].width = (short) dis.readInt();
                    this.areas[i].height = (short) dis.readInt();
                    // Odd sizes are trimmed to even, e.g. 7 becomes 6, before selectArea halves
                    // them.
                    if (this.areas[i].width % 2 != 0) { this.areas[i].width--; }
                    if (this.areas[i].height % 2 != 0) { this.areas[i].height--; }
                    int n3 = dis.readInt();
                    this.areas[i].nodeIds = new short[n3];
                    for (int j = 0; j < n3; j++) {
                        this.areas[i].nodeIds[j] = (short) dis.readInt();
                        // Keys and values are decimal strings, mapping a node id to its area
                        // index.
                        this.indexByTile.put(String.valueOf(this.areas[i].nodeIds[j]), String.valueOf(i));
                    }
                }
            } else if (this.mapType == 101 || this.mapType == 102) {
                int n4;
                // A zero header value keeps the existing cell size.
                if ((n4 = dis.readInt()) != 0) { this.cellWidth = n4; }
                if ((n4 = dis.readInt()) != 0) { this.cellHeight = n4; }
                dis.readInt();
                int n2 = dis.readInt();
                this.nodes = new MapNode[n2];
                for (int i = 0; i < n2; i++) {
                    this.nodes[i] = new MapNode();
                    // four values per node that are not used
                    dis.readInt();
                    dis.readInt();
                    dis.readInt();
                    dis.readInt();
                    this.nodes[i].gridX = (short) dis.readInt();
                    this.nodes[i].gridY = (short) dis.readInt();
                    int n3 = dis.readInt();
                    this.nodes[i].neighbors = new short[n3];
                    for (int j = 0; j < n3; j++) { this.nodes[i].neighbors[j] = (short) dis.readInt(); }
                    n3 = dis.readInt();
                    this.nodes[i].areaIds = new short[n3];
                    for (int j = 0; j < n3; j++) {
                        this.nodes[i].areaIds[j] = (short) dis.readInt();
                        for (int k = 0; k < this.flagIds.length && this.flagIds[k] != -1; k++) {
                            if (this.nodes[i].areaIds[j] == this.flagIds[k]) { this.nodes[i].flags = this.nodes[i].flags | 1 << k; }
                        }
                    }
                    // optional value, skipped
                    if (dis.readBoolean()) { dis.readInt(); }
                    // A count of -1 leaves levels null; maxLevel starts at 0, so only positive
                    // levels raise it, and the byte cast wraps values above 127.
                    if (this.mapType == 102 && (n4 = dis.readInt()) != -1) {
                        this.nodes[i].levels = new int[n4];
                        for (int j = 0; j < n4; j++) {
                            this.nodes[i].levels[j] = dis.readInt();
                            if (this.nodes[i].levels[j] > this.nodes[i].maxLevel) { this.nodes[i].maxLevel = (byte) this.nodes[i].levels[j]; }
                        }
                    }
                }
                n2 = dis.readInt();
                this.areas = new MapArea[n2];
                for (int i = 0; i < n2; i++) {
                    this.areas[i] = new MapArea();
                    this.areas[i].originX = (short) dis.readInt();
                    this.areas[i].originY = (short) dis.readInt();
                    this.areas[i].width = (short) dis.readInt();
                    this.areas[i].height = (short) dis.readInt();
                    if (this.areas[i].width % 2 != 0) { this.areas[i].width--; }
                    if (this.areas[i].height % 2 != 0) { this.areas[i].height--; }
                    int n3 = dis.readInt();
                    this.areas[i].nodeIds = new short[n3];
                    for (int j = 0; j < n3; j++) {
                        this.areas[i].nodeIds[j] = (short) dis.readInt();
                        this.indexByTile.put(String.valueOf(this.areas[i].nodeIds[j]), String.valueOf(i));
                    }
                    n3 = dis.readInt();
                    this.areas[i].extraIds = new short[n3];
                    for (int j = 0; j < n3; j++) { this.areas[i].extraIds[j] = (short) dis.readInt(); }
                }
            }
            dis.close();
        } catch (Exception e) {}
    }

    public final void resetNodes() {
        if (this.nodes != null) {
            for (int i = 0; i < this.nodes.length; i++) {
            }
        }
    }

    public final void touchNode(int id) {
        if (this.nodes == null || this.nodes[id] == null) { return; }
    }
}
