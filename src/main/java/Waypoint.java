public final class Waypoint extends GameActor {

    private boolean triggered;

    @Override
	public final void tick() {
    }

    @Override
	public final boolean isDead() {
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
        if (World.activeWaypoint != this) {
            GameActor hero = World.hero;
            short[] rect = getHitBox();
            if (triggered || GameUtil.pointInRectShorts(hero.attributes[8], hero.attributes[9], rect)) {
                if (World.activeWaypoint != null && World.activeWaypoint != this) {
                    World.activeWaypoint.animIndex = -1;
                    World.activeWaypoint.setFlag(8192);
                    World.activeWaypoint.clearFlag(8);
                    World.activeWaypoint.clearFlag(16);
                }
                World.selectedItem = World.findById(attributes[1]);
                World.selectedId = attributes[1];
                World.activeWaypoint = this;

                return true;
            }
        }
        return false;
    }
}
