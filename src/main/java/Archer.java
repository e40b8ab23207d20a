/*
 * Drives an attacking actor through numbered states kept in attributes[3]. setState records the
 * previous state, resets stateTime, reapplies facing and layer, picks the animation row through
 * lateUpdate and caches the frame count in stats[13], which the moving states then pass to
 * moveInDirection as their step. updateState runs each tick and dispatches on the state: state 2
 * (onStep) wanders, wraps at the screen edges and randomly switches into attack state 3, whose hit
 * frames call scanForTargets to damage the hero and listed enemies. takeHit lowers stats[1] and
 * picks a startled, hurt, dodge or state-6 response, and isHittable refuses hits during most of
 * those states.
 */
import javax.microedition.lcdui.Graphics;

public final class Archer extends GameActor {

    /**
     * Indexed by state number 0..8, and element 0 of each row is the animation frame lateUpdate
     * selects, so states 1 and 6 share frame 1. lateUpdate may only run in states 0..8 or 100,
     * which it skips.
     */
    private static short[][] stateRows = { { 0 }, { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 1 }, { 6 }, { 7 } };
    /**
     * Set by scanForTargets when the last hit frame struck something; while it is false,
     * updateState adds getTickAdjust() to animCounters[1] after an animation end.
     */
    private boolean attacked = false;

    @Override
	public final void initialize() {
        // stats must exist before the setState call below, because setState writes stats[13].
        stats = new short[28];
        layerNext = attributes[15];
        facingNext = attributes[16];
        stats[5] = attributes[22];
        // stats[1] and stats[2] both start from attributes[21]; takeHit lowers only stats[1], and
        // paint hands both to drawHealthBar. stats[5] is the offset this archer passes to takeHit,
        // and stats[27] is the dodge percentage.
        stats[1] = attributes[21];
        stats[2] = stats[1];
        stats[27] = attributes[23];
        stats[0] = attributes[24];
        // Zero in attributes[24] starts the archer wandering in state 2. Any other value starts it
        // in state 0, which updateState leaves alone until takeHit moves it to state 1.
        if (stats[0] == 0) {
            setState((short) 2);
        } else {
            setState((short) 0);
        }
    }

    @Override
	public final void setAttributes(short[] attrs) {
        super.setAttributes(attrs);
    }

    @Override
	public final void lateUpdate() {
        // State 100 is the scripted walk and has no row in stateRows, so the current animation
        // frame is kept.
        if (attributes[3] == 100) {
            return;
        }
        super.setAnimFrame(stateRows[attributes[3]][0]);
    }

    @Override
	public final boolean updateState() {
        // When updateFinished reports true, nothing else runs this tick, and stateTime does not
        // advance.
        if (updateFinished()) {
            return false;
        }
        // onStep reads stateTime to hold movement back for the first ticks of wandering.
        stateTime++;

        Archer self;
        if (isAnimEnd()) {
            moveOnce();
        }
        switch (attributes[3]) {
        // States 1, 6 and 8 play their animation once and then hand over: 1 and 8 return to
        // wandering, and 6 moves on to 7.
        case 1:
            self = this;
            if (self.isIdleFrame()) {
                self.setState((short) 2);
            }
            break;
        case 2:
            onStep();
            break;
        // Attack state. On a hit frame, a frame event above 1 also starts screen effect 2 with
        // argument 1200. The archer keeps drifting by stats[13] and returns to state 2 when the
        // animation is idle.
        case 3:
            self = this;
            if (self.isAnimEnd() && self.isFrameInRange()) {
                if (Game.animations[self.attributes[6]].getFrameEvent(self.attributes[7], self.animCounters[0]) > 1) {
                    Game.startScreenEffect(2, 1200);
                }
                self.scanForTargets();
            }
            if (self.isIdleFrame()) {
                self.setState((short) 2);
            }
            self.moveInDirection(self.attributes[15], self.stats[13], self.stats[13]);
            break;
        case 4:
            moveOrIdle();
            break;
        case 5:
            moveOrIdle();
            break;
        case 6:
            self = this;
            if (self.isIdleFrame()) {
                self.setState((short) 7);
            }
            break;
        // Faces direction 0 on layer 1 and keeps moving. Once x is more than 40 beyond either edge
        // of Game.viewRect (for example below -40 when viewRect[0] is 0), it sets flag 8192 and
        // clears 16 and 8, after which isHittable returns false and paint skips the icons.
        case 7:
            self = this;
            self.facingNext = 0;
            self.layerNext = 1;
            self.applyFacing();
            self.applyLayer();
            self.moveInDirection(self.attributes[15], self.stats[13], self.stats[13]);
            if (self.attributes[8] < Game.viewRect[0] - 40 || self.attributes[8] > Game.viewRect[2] + 40) {
                self.setFlag(8192);
                self.clearFlag(16);
                self.clearFlag(8);
            }
            break;
        case 8:
            self = this;
            if (self.isIdleFrame()) {
                self.setState((short) 2);
            }
            break;
        case 100:
            onScriptedWalk();
            break;
        default:
            break;
        }
        // attacked still holds the result of the most recent scanForTargets, so a hit frame that
        // struck something stops this adjustment.
        if (isAnimEnd() && !attacked) {
            animCounters[1] += getTickAdjust();
        }
        return false;
    }

    @Override
	public final void onStep() {
        if (isAnimEnd() && isFrameInRange()) {
            scanForTargets();
        }
        if (stateTime > 3) {
            moveInDirection(attributes[15], stats[13], stats[13]);
        }

        // The hero box is 10 wide and 20 tall, resting on the hero's position. The near box is 30
        // by 20 and centred on the archer; for example, an archer at (100,50) gives
        // (85,40,115,60).
        short[] heroBox = { (short) (Game.hero.attributes[8] - 5), (short) (Game.hero.attributes[9] - 20),
                (short) (Game.hero.attributes[8] + 5), Game.hero.attributes[9] };
        short[] nearBox = { (short) (attributes[8] - 15), (short) (attributes[9] - 10), (short) (attributes[8] + 15),
                (short) (attributes[9] + 10) };

        // The first roll is taken only when the boxes overlap, while the second roll is taken on
        // every call. Standing near the hero therefore only adds an extra chance of switching to
        // attack.
        if ((GameUtil.rectsOverlap(heroBox, nearBox) && GameUtil.rollPercent(10))
                || GameUtil.rollPercent(10)) {
            setState((short) 3);
        }
        // With a step of zero or less, the edge wrap below is skipped.
        if (stats[13] <= 0) {
            return;
        }
        // wrap around to the opposite edge of the visible area
        if (attributes[8] < Game.viewRect[0] - 20) {
            // Past the left margin (20 beyond viewRect[0]), the archer turns to direction 1, layer
            // 0, and takes the hero's y. The right margin mirrors this with direction 0, layer 1.
            facingNext = 1;
            layerNext = 0;
            applyFacing();
            applyLayer();
            attributes[9] = Game.hero.attributes[9];
        } else {
            if (attributes[8] > Game.viewRect[2] + 20) {
                facingNext = 0;
                layerNext = 1;
                applyFacing();
                applyLayer();
                attributes[9] = Game.hero.attributes[9];
            }
        }
    }

    /**
     * Shared by hurt states 4 and 5: the archer keeps sliding by stats[13] in its current
     * direction and returns to wandering once the animation is idle.
     */
    private void moveOrIdle() {
        if (isIdleFrame()) {
            setState((short) 2);
        }
        moveInDirection(attributes[15], stats[13], stats[13]);
    }

    @Override
	public final boolean isHittable() {
        // A stats[1] of exactly -1 makes the archer unhittable. The null check covers calls made
        // before initialize allocates stats.
        if (stats != null && stats[1] == -1) {
            return false;
        }
        // In states 4 and 5, hits are accepted only once getStateTicks() minus getTicksPlayed() is
        // below 3; for example, 10 and 8 give 2, so the archer can be hit again.
        return (hasFlag(16) && hasFlag(8) && !hasFlag(8192)
                && attributes[3] != 1
                && attributes[3] != 6
                && attributes[3] != 7
                && ((attributes[3] != 4) || (getStateTicks() - getTicksPlayed() < 3))
                && ((attributes[3] != 5) || (getStateTicks() - getTicksPlayed() < 3))) ? true : false;
    }

    @Override
	public final void onScriptedWalk() {
        Archer self = this;
        int facing = 0;
        if (self.attributes[8] < self.walkTargetX) {
            facing = 0;
        } else if (self.attributes[8] > self.walkTargetX) {
            facing = 1;
        } else if (self.attributes[9] < self.walkTargetY) {
            facing = 3;
        } else if (self.attributes[9] > self.walkTargetY) {
            facing = 2;
        }
        // Turning sets the layer to the direction number and derives the facing through dirSign.
        if (facing != self.attributes[15]) {
            self.setLayer((short) facing);
            self.facingNext = GameActor.dirSign((short) facing);
            self.applyFacing();
        }
        // A false result from moveInDirection counts as a stall. Four stalls end the walk even
        // when the target has not been reached.
        boolean moved = self.moveInDirection(self.attributes[15], 0, 0);
        if (!moved) {
            self.walkStallCount++;
        }
        // Overshoot clamp: if mapX or mapY has passed the target along the current direction, the
        // matching attribute is snapped to the target. For example, heading 0 with target 120 and
        // mapX 123 sets attributes[8] to 120.
        switch (self.attributes[15]) {
        case 0:
            if (self.mapX > self.walkTargetX) {
                self.attributes[8] = self.walkTargetX;
            }
            break;
        case 1:
            if (self.mapX < self.walkTargetX) {
                self.attributes[8] = self.walkTargetX;
            }
            break;
        case 2:
            if (self.mapY < self.walkTargetY) {
                self.attributes[9] = self.walkTargetY;
            }
            break;
        case 3:
            if (self.mapY > self.walkTargetY) {
                self.attributes[9] = self.walkTargetY;
            }
            break;
        }
        // The walk ends in state 0, facing walkEndDir. If flag 2048 is set, it is cleared and
        // GameActor.walkerCount drops by one, so each walker is counted off only once.
        if (self.walkStallCount >= 4 || (self.attributes[8] == self.walkTargetX && self.attributes[9] == self.walkTargetY)) {
            self.setState((short) 0);
            self.setLayer(self.walkEndDir);
            self.facingNext = GameActor.dirSign(self.walkEndDir);
            self.applyFacing();
            if (self.hasFlag(2048)) {
                self.clearFlag(2048);
                GameActor.walkerCount--;
            }
        }
    }

    @Override
	public final void paint(Graphics g, int screenX, int screenY) {
        Animation anim = getAnimation();
        if (anim == null) {
            return;
        }
        anim.draw(g, attributes[7], animCounters[0], screenX, screenY, (attributes[16] == 0));
        if (!hasFlag(8192)) {
            drawFloatingHints(g, screenX, screenY);
            if (attributes[3] != 8 && !testFlag(8)) {
                testFlag(16);
            }
            drawPendingIcon(g, screenX, screenY - 50);
            drawStatusIcons(g, screenX, screenY - 55);
        }
        if (attributes[3] == 4 || attributes[3] == 5 || attributes[3] == 8 || attributes[3] == 7) {
            Game.drawHealthBar(g, attributes[0], stats[1], stats[2], attributes[3] == 7);
        }
    }

    @Override
	public final void setState(short state) {
        savedState = attributes[3];
        attributes[3] = state;
        stateTime = 0;
        applyFacing();
        applyLayer();
        lateUpdate();
        stats[13] = (short) getFrameCount();
    }

    /**
     * Clears attacked, then tests the current hit rect against the hero and each entry of
     * Game.enemyIds. Targets that are null, carry flag 8192, are unhittable or are not near in y
     * are skipped.
     */
    private boolean scanForTargets() {
        attacked = false;
        short[] rect = getHitRect();
        if (Game.hero != null) {
            GameActor hero = Game.hero;
            if (!hero.hasFlag(8192) && hero.isHittable()
                    && isNearY(hero) && GameUtil.rectsOverlap(rect, hero.getBodyRect())) {
                hero = Game.hero;
                // The hero is layered relative to the archer's x, put into state 23 plus the frame
                // parameter, and then handed stats[5] as its takeHit offset.
                hero.layerNext = GameActor.orderFlag(hero.attributes[8], attributes[8]);
                hero = Game.hero;
                hero.setState((short) (23 + getFrameParam()));
                hero = Game.hero;
                hero.takeHit(this, stats[5]);
                attacked = true;
            }
        }
        for (int i = 0; i < Game.enemyCount; i++) {
            GameActor target = Game.getActor(Game.enemyIds[i]);
            if (target == null) {
                continue;
            }
            if (target.hasFlag(8192) || !target.isHittable()) {
                continue;
            }

            if (isNearY(target) && GameUtil.rectsOverlap(rect, target.getBodyRect())) {
                // Enemy targets also get state 13 plus the frame parameter. Hunter targets are
                // only layered and damaged, because Hunter.takeHit sets its own state.
                if (target instanceof Enemy) {
                    target.layerNext = GameActor.orderFlag(target.attributes[8], attributes[8]);
                    target.setState((short) (13 + getFrameParam()));
                    target.takeHit(this, stats[5]);
                    attacked = true;
                }
                if (target instanceof Hunter) {
                    target.layerNext = GameActor.orderFlag(target.attributes[8], attributes[8]);
                    target.takeHit(this, stats[5]);
                    attacked = true;
                }
            }
        }
        return attacked;
    }

    @Override
	public final byte[][] getFrameData() {
        return null;
    }

    @Override
	public final boolean takeHit(GameActor other, int dmgOffset) {
        int dodgeChance = 0;
        if (hasFlag(8192)) {
            return false;
        }
        if (stats[1] >= 0) {

            // Damage is the attacker's stats[5] plus dmgOffset. For example, 4 plus 4 on 10 health
            // leaves 2, shows "-8" and leads to a hurt or dodge state; a result of 0 or below goes
            // to state 6.
            stats[1] -= other.stats[5] + dmgOffset;
            addComment("-" + (other.stats[5] + dmgOffset));
            if (stats[1] <= 0) {
                setState((short) 6);
            } else if (attributes[3] == 0) {
                setState((short) 1);
            } else {

                layerNext = GameActor.orderFlag(attributes[8], other.attributes[8]);
                applyLayer();

                // stats[27] is the percent chance of dodge state 8. Otherwise, an attacker frame
                // parameter below 2 picks hurt state 4, and anything else picks state 5.
                dodgeChance = stats[27];
                if (GameUtil.rollPercent(dodgeChance)) {
                    setState((short) 8);
                } else if (other.getFrameParam() < 2) {
                    setState((short) 4);
                } else {
                    setState((short) 5);
                }

            }
        }
        return true;
    }
}
