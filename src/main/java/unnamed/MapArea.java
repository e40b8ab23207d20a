/*
 * Plain data record for one map area: grid origin, size and node ids.
 */
package unnamed;

public final class MapArea {
    public short originX;
    public short originY;
    public short width;
    public short height;
    public short[] nodeIds;
    public short[] extraIds;
}
