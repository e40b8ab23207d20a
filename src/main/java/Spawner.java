/*
 * Groups other actors by id and runs a timed encounter over them. activate sets the game's scroll
 * bounds and scroll mask, calls setFacingFlags on members with trigger type 0 and on itself, and
 * registers as Game.activeSpawner. While flag 8 is set, updateState advances stateTime, lets
 * refreshMembers fire the other members' triggers, runs two countdowns and picks an endReason;
 * after one is chosen it sets flag 16384, waits out an end delay, then clears its facing flags and
 * sets flag 8192. initialize must run after the attributes are set. It paints nothing and cannot
 * be hit.
 */
import javax.microedition.lcdui.Graphics;

public final class Spawner extends GameActor
{
    private short count;
    /**
     * Member ids, looked up through Game.getActor on every use, so actors that are gone come back
     * as null and are skipped.
     */
    private short[] members;
    /**
     * -1 while running, 0 when every member is cleared, 1 when the first countdown ran out and 2
     * when the second did; set on each updateState that is not in the end delay.
     */
    public byte endReason;
    
    public Spawner() {
        this.members = new short[127];
    }
    
    public final void setAttributes(final short[] attributes) {
        super.setAttributes(attributes);
    }
    
    /**
     * Stores the actor's id from attributes[1]; members past 127 are dropped without notice.
     */
    public final void addMember(final GameActor gameActor) {
        final short n = gameActor.attributes[1];
        if (this.count < 127) {
            this.members[this.count++] = n;
        }
    }
    
    /**
     * Does nothing once flag 8 or 8192 is set; otherwise both countdowns restart from their full
     * lengths.
     */
    public final void activate() {
        if (this.hasFlag(8) || this.hasFlag(8192)) {
            return;
        }
        this.stateTime = 0;
        this.stats[34] = this.stats[31];
        this.stats[35] = this.stats[32];
        int flags = 0;
        // attributes 23 to 26 each add one bit when equal to 1; values 1, 0, 1, 1 give 8 | 1 | 2 =
        // 11.
        if (this.attributes[23] == 1) {
            flags = 8;
        }
        if (this.attributes[24] == 1) {
            flags |= 4;
        }
        if (this.attributes[25] == 1) {
            flags |= 0x1;
        }
        if (this.attributes[26] == 1) {
            flags |= 0x2;
        }
        // stats[33] holds an actor id. If no such actor is found, the bounds run from attributes
        // 10 and 11, or from the origin when stats[29] is 1, out to the map's pixel size;
        // otherwise this spawner's own hit box is used.
        final GameActor d = Game.getActor(this.stats[33]);
        if (d == null) {
            final short[] bounds = new short[4];
            if (this.stats[29] != 1) {
                bounds[0] = this.attributes[10];
                bounds[1] = this.attributes[11];
            }
            else {
                bounds[0] = 0;
                bounds[1] = 0;
            }
            bounds[2] = (short)Game.map.getPixelWidth();
            bounds[3] = (short)Game.map.getPixelHeight();
            Game.setScrollBounds(bounds, flags);
        }
        else {
            Game.setScrollBounds(this.getHitBox(), flags);
        }
        // All four bits stay set when stats[29] is 1; otherwise attributes[22] values 0 to 3 clear
        // bit 2, 1, 4 or 8 in turn, and any other value keeps 15.
        int directions = 15;
        if (this.stats[29] != 1) {
            switch (this.attributes[22]) {
                case 0: {
                    directions = 13;
                    break;
                }
                case 1: {
                    directions = 14;
                    break;
                }
                case 2: {
                    directions = 11;
                    break;
                }
                case 3: {
                    directions = 7;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        Game.setScrollMask(directions);
        for (int i = 0; i < this.count; ++i) {
            final GameActor d2;
            if ((d2 = Game.getActor(this.members[i])) != null && !d2.hasFlag(8192)) {
                // Only trigger type 0 fires here; the other types wait for refreshMembers.
                if (d2.attributes[17] == 0) {
                    d2.setFacingFlags();
                }
            }
        }
        this.setFacingFlags();
        Game.activeSpawner = this;
    }
    
    /**
     * Reads attributes, so they must already be set. Durations become update counts through * 1000
     * / Game.frameMillis with truncation: attributes[18] = 5 with frameMillis = 50 gives 100.
     */
    public final void initialize() {
        this.stats = new short[38];
        this.stats[28] = this.attributes[15];
        this.stats[29] = this.attributes[16];
        this.stats[30] = this.attributes[17];
        this.stats[31] = (short)(this.attributes[18] * 1000 / Game.frameMillis);
        this.stats[32] = (short)(this.attributes[19] * 1000 / Game.frameMillis);
        this.stats[33] = this.attributes[20];
        this.stats[36] = (short)(this.attributes[21] * 1000 / Game.frameMillis);
    }
    
    public final void lateUpdate() {
    }
    
    public final boolean isHittable() {
        return false;
    }
    
    /**
     * Returns true only on the call where the end delay reaches 0.
     */
    public final boolean updateState() {
        if (this.hasFlag(8)) {
            if (this.updateFinished()) {
                return false;
            }
            ++this.stateTime;
            this.refreshMembers(false);
            // While the end delay runs, the countdowns and the end check are frozen, so endReason
            // keeps its value.
            if (this.stats[37] > 0) {
                --this.stats[37];
                if (this.stats[37] == 0) {
                    this.clearFacingFlags();
                    this.setFlag(8192);
                    return true;
                }
                return false;
            }
            // A countdown stops at 0, and it only ends the encounter if its full length in
            // stats[31] or stats[32] is positive.
            if (this.stats[34] > 0) {
                --this.stats[34];
            }
            if (this.stats[35] > 0) {
                --this.stats[35];
            }
            this.endReason = -1;
            // all members cleared when none is still alive with flag 512
            boolean allCleared;
            if (this.count != 0) {
                allCleared = true;
                for (int i = 0; i < this.count; ++i) {
                    final GameActor d = Game.getActor(this.members[i]);
                    if (d != null && !d.hasFlag(8192) && d.hasFlag(512)) {
                        allCleared = false;
                        break;
                    }
                }
            }
            else {
                // With no members nothing can be cleared, so an empty spawner ends only through a
                // countdown.
                allCleared = false;
            }
            // The checks run in priority order: clearing all members beats the first countdown,
            // which beats the second.
            if (allCleared) {
                this.endReason = 0;
            }
            else if (this.stats[31] > 0 && this.stats[34] == 0) {
                this.endReason = 1;
            }
            else if (this.stats[32] > 0 && this.stats[35] == 0) {
                this.endReason = 2;
            }
            if (this.endReason != -1) {
                // When stats[30] is 1, members still present are sent to state 12 if they are an
                // Enemy or state 7 if they are an Archer.
                if (this.stats[30] == 1) {
                    for (int j = 0; j < this.count; ++j) {
                        final GameActor d2 = Game.getActor(this.members[j]);
                        if (d2 != null && !d2.hasFlag(8192)) {
                            if (d2 instanceof Enemy) {
                                d2.setState((short)12);
                            }
                            if (d2 instanceof Archer) {
                                d2.setState((short)7);
                            }
                        }
                    }
                }
                // The delay is at least 1, so flag 8192 is set on a later call: stats[36] = 0
                // becomes 1, and the next call counts it down to 0.
                if (this.stats[36] <= 0) {
                    this.stats[37] = 1;
                }
                else {
                    this.stats[37] = this.stats[36];
                }
                this.setFlag(16384);
            }
        }
        return false;
    }
    
    /**
     * Live members without flag 8 or 8192 fire by trigger type: type 1 when their hit box overlaps
     * Game.playerRect, type 2 when actor attributes[19] has flag 8192, type 3 once stateTime
     * reaches attributes[18] converted to updates, and type 4 when that actor's stats[1] falls
     * below attributes[18]. With areaTriggersOnly set, only type 1 is checked.
     */
    public final void refreshMembers(final boolean areaTriggersOnly) {
        for (int i = 0; i < this.count; ++i) {
            final GameActor d;
            if ((d = Game.getActor(this.members[i])) != null && !d.hasFlag(8192) && !d.hasFlag(8)) {
                if (!areaTriggersOnly || d.attributes[17] == 1) {
                    switch (d.attributes[17]) {
                        case 1: {
                            if (GameUtil.rectsOverlap(Game.playerRect, d.getHitBox())) {
                                d.setFacingFlags();
                                break;
                            }
                            break;
                        }
                        case 2: {
                            final GameActor d2;
                            if ((d2 = Game.getActor(d.attributes[19])) != null && d2.hasFlag(8192)) {
                                d.setFacingFlags();
                                break;
                            }
                            break;
                        }
                        case 3: {
                            // attributes[18] = 2 with frameMillis = 100 fires from stateTime 20
                            // onward.
                            if (this.stateTime >= d.attributes[18] * 1000 / Game.frameMillis) {
                                d.setFacingFlags();
                                break;
                            }
                            break;
                        }
                        case 4: {
                            final GameActor d3;
                            if ((d3 = Game.getActor(d.attributes[19])) != null && d3.stats[1] < d.attributes[18]) {
                                d.setFacingFlags();
                                break;
                            }
                            break;
                        }
                    }
                }
            }
        }
    }
    
    public final byte[][] getFrameData() {
        return null;
    }
    
    public final void paint(final Graphics g, final int screenX, final int screenY) {
    }
}
