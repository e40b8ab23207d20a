/**
 * A checkpoint that becomes Game.activeWaypoint when the hero's position lies in its hit box or
 * trigger() has been called. Taking over hides the previous active waypoint and records
 * attributes[1] as the checkpoint id and actor. updateState returns true only on the tick it takes
 * over.
 */
public final class Waypoint extends GameActor {

    /**
     * Never cleared, so a triggered waypoint takes over again on any tick when another waypoint is
     * active.
     */
    private boolean triggered;

    @Override
	public final void initialize() {
    }

    @Override
	public final boolean isHittable() {
        return false;
    }

    @Override
	public final void lateUpdate() {
    }

    @Override
	public final byte[][] getFrameData() {
        return (new byte[][] { GameActor.SAVED_ATTRS,
                new byte[0] });
    }


    public final void trigger() {
        triggered = true;
    }

    @Override
	public final boolean updateState() {
        if (Game.activeWaypoint != this) {
            GameActor hero = Game.hero;
            short[] rect = getHitBox();
            if (triggered || GameUtil.pointInRectShorts(hero.attributes[8], hero.attributes[9], rect)) {
                if (Game.activeWaypoint != null && Game.activeWaypoint != this) {
                    // The previous waypoint gets animIndex -1, flag 8192 set, and flags 8 and 16
                    // cleared.
                    Game.activeWaypoint.animIndex = -1;
                    Game.activeWaypoint.setFlag(8192);
                    Game.activeWaypoint.clearFlag(8);
                    Game.activeWaypoint.clearFlag(16);
                }
                Game.checkpointActor = Game.getActor(attributes[1]);
                Game.checkpointId = attributes[1];
                Game.activeWaypoint = this;

                return true;
            }
        }
        return false;
    }
}
