/**
 * A stationary target actor using states 0, 6 and 8. takeHit lowers its health through addHp and
 * switches to state 6 unless it is already in 6 or 8. onHit then sends it back to 0, or on to 8
 * once stats[1] is at or below zero. In onDying, hit frames strike the hero and listed enemies,
 * and when the animation ends on frame move 1 with no health left, a copy of the Card actor named
 * by stats[28] may appear at its position, with stats[29] as the chance.
 */
public final class Hunter extends GameActor {

    /**
     * Only rows 0, 6 and 8 hold a frame, so lateUpdate may only run in those states.
     */
    private static short[][] stateRows = { { 0 }, {}, {}, {}, {}, {}, { 1 }, {}, { 2 } };

    @Override
	public final void initialize() {
        stats = new short[30];
        // stats[1] and stats[2] both start at attributes[23]. stats[28] is the id of the actor to
        // drop, and stats[29] is its chance.
        stats[2] = stats[1] = attributes[23];
        stats[28] = attributes[21];
        stats[29] = attributes[22];
        setState((short) 0);
    }

    @Override
	public final boolean updateState() {
        if (updateFinished()) {
            return false;
        }
        super.updateState();

        return false;
    }

    @Override
	public final void lateUpdate() {
        super.setAnimFrame(stateRows[attributes[3]][0]);
    }

    @Override
	public final boolean takeHit(GameActor other, int dmgOffset) {
        // A hunter already in state 6 or 8 ignores further hits and returns false, matching
        // isHittable.
        if (attributes[3] == 6 || attributes[3] == 8) {
            return false;
        }

        // Health falls by the attacker's stats[5] plus dmgOffset.
        addHp(-(other.stats[5] + dmgOffset));
        setState((short) 6);
        return true;
    }

    @Override
	public final boolean isHittable() {
        return (attributes[3] == 6 || attributes[3] == 8 || hasFlag(8192)) ? false : true;
    }

    @Override
	public final void onIdle() {
    }

    public final void onHit() {
        // Waits for the hit animation to go idle before choosing state 8 (no health left) or state
        // 0.
        if (isIdleFrame()) {
            if (stats[1] <= 0) {
                setState((short) 8);
            } else {
                setState((short) 0);
            }
        }
    }

    @Override
	public final void onDying() {
        GameActor other;
        // On a hit frame, the hero gets offset 100, while Enemy and Hunter entries get offset 200.
        if (isAnimEnd() && isFrameInRange()) {
            short[] rect = getHitRect();
            if (Game.hero != null) {
                other = Game.hero;
                if (!other.hasFlag(8192) && other.isHittable()) {
                    if (isNearY(other) && GameUtil.rectsOverlap(rect, other.getBodyRect())) {
                        other = Game.hero;
                        other.layerNext = GameActor.orderFlag(other.attributes[8], attributes[8]);
                        other = Game.hero;
                        other.setState((short) (23 + getFrameParam()));
                        other = Game.hero;
                        other.takeHit(this, 100);
                    }
                }
            }
            for (int i = 0; i < Game.enemyCount; i++) {
                other = Game.getActor(Game.enemyIds[i]);
                if (other == null) {
                    continue;
                }
                if (other.hasFlag(8192) || !other.isHittable()) {
                    continue;
                }

                if (isNearY(other) && GameUtil.rectsOverlap(rect, other.getBodyRect())) {
                    if (other instanceof Enemy) {
                        other.layerNext = GameActor.orderFlag(other.attributes[8], attributes[8]);
                        other.setState((short) (13 + getFrameParam()));
                        other.takeHit(this, 200);
                    }
                    if (other instanceof Hunter) {
                        other.layerNext = GameActor.orderFlag(other.attributes[8], attributes[8]);
                        other.takeHit(this, 200);
                    }
                }
            }
        }

        // a defeated hunter may leave a card behind
        if (isAnimEnd() && getFrameMove() == 1 && stats[1] <= 0 && GameUtil.isChance(stats[29])) {
            // stats[28] names the actor to copy; anything that is not a Card drops nothing.
            other = Game.getActor(stats[28]);
            if (other instanceof Card) {
                Card card = (Card) Game.spawnCopy(other);
                card.setPosition(attributes[8], attributes[9]);
            }
        }
        // Once the animation is idle, flags 16 and 8 are cleared and 8192 is set, after which
        // isHittable returns false.
        if (isIdleFrame()) {
            clearFlag(16);
            clearFlag(8);
            setFlag(8192);
        }
    }

    @Override
	public final byte[][] getFrameData() {
        return null;
    }
}
