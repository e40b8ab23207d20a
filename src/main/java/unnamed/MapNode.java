/*
 * Plain data record for one map node: grid position, links, areas, flag bits, levels.
 */
package unnamed;

public final class MapNode {
    public short gridX;
    public short gridY;
    public short[] neighbors;
    public short[] areaIds;
    public int flags;
    public int[] levels;
    public byte maxLevel;
}
