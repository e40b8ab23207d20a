/*
 * A chasing enemy. In state 0 it closes on Game.focusX and on the hero's y, and once lined up it
 * picks one of four configured paths by chance and follows it in state 3 through advancePath.
 * Every tick it also drifts by its frame count and runs spawnAttack, which on hit frames strikes
 * the hero and then, through notifyNearby, every hittable object that overlaps its hit rect.
 * setState drops requests for states 1 and 4. takeHit only accepts attacks whose frame parameter
 * is 9, moving to state 5, or to state 6 with the kill counters raised.
 */
import javax.microedition.lcdui.Graphics;

public final class Knight extends Enemy {

    /**
     * Rows for states 0..6; states 0 and 2 both show frame 2.
     */
    private static short[][] stateRows = { { 2 }, { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 6 } };
    /**
     * Four (path id, chance) pairs read from attributes 27..34.
     */
    private int[] pathChances = new int[8];

    @Override
	public final void initialize() {
        stats = new short[33];
        attributes[3] = 0;
        // stats[0] is the chase step. stats[1] serves both as health in takeHit and as a chance in
        // state 1, and stats[3] is the other state-1 chance.
        stats[0] = attributes[22];
        stats[1] = attributes[23];
        stats[2] = attributes[24];
        stats[4] = attributes[26];
        stats[3] = attributes[25];
        // Pair i takes attributes[27+i] as its path id and attributes[28+i] as its chance; for
        // example, i = 2 reads 29 and 30.
        for (int i = 0; i < pathChances.length; i += 2) {
            pathChances[i] = attributes[i + 27];
            pathChances[i + 1] = attributes[i + 27 + 1];
        }
    }

    @Override
	public final void initPath() {
    }

    @Override
	public final boolean updateState() {
        if (updateFinished()) {
            return false;
        }
        stateTime++;
        if (isAnimEnd()) {
            moveOnce();
        }
        // The knight drifts on x by its frame count every tick, before the state logic runs.
        moveInDirection(-1, (short) getFrameCount(), 0);
        spawnAttack();
        switch (attributes[3]) {
        case 0:
            int dx;
            // Steps by stats[0] toward focusX, then toward the hero's y only when more than 5
            // away; for example, a dy of 8 moves by -stats[0] on y.
            if ((dx = (attributes[8] - Game.focusX)) > 0) {
                moveInDirection(-1, -stats[0], 0);
            } else if (dx < 0) {
                moveInDirection(-1, stats[0], 0);
            }

            int dy;
            if (Math.abs((dy = attributes[9] - Game.hero.attributes[9])) > 5) {
                if (dy > 0) {
                    moveInDirection(-1, 0, -stats[0]);
                } else {
                    moveInDirection(-1, 0, stats[0]);
                }
            }

            // Lined up means near in y and within 2 of focusX. Pairs are tried in order and the
            // first chance that passes wins, so earlier pairs take priority.
            if (isNearY(Game.hero) && Math.abs(dx) < 3) {
                // pick one of the configured paths by chance and start following it
                for (int j = 0; j < pathChances.length; j += 2) {
                    if (GameUtil.isChance(pathChances[j + 1])) {
                        short pathId = (short) pathChances[j];
                        // The chosen id goes into attributes[23]. Each row of that pathTable entry
                        // is copied into waypoints as columns 0 and 1, then 0 and 1, then the
                        // frame from column 2.
                        attributes[23] = pathId;

                        if (attributes[23] != -1) {

                            short[][][] paths = ResourceLoader.pathTable;
                            waypoints = new short[paths[attributes[23]].length][5];
                            for (int row = 0; row < waypoints.length; row++) {
                                for (int col = 0; col < waypoints[0].length; col++) {
                                    waypoints[row][0] = paths[attributes[23]][row][0];
                                    waypoints[row][1] = paths[attributes[23]][row][1];
                                    waypoints[row][2] = 0;
                                    waypoints[row][3] = 1;
                                    waypoints[row][4] = paths[attributes[23]][row][2];
                                }
                            }
                            setAnimFrame(waypoints[0][4]);
                            stats[23] = 0;
                        } else {
                            stats[23] = 1;
                            setState(stats[24]);
                        }
                        // Whichever branch ran, stats[21..23] end at 0 and the knight enters state
                        // 3 to walk the path.
                        stats[23] = 0;
                        stats[22] = 0;
                        stats[21] = 0;
                        setState((short) 3);
                        break;
                    }
                }
            }
            break;
        case 1:
            if (isIdleFrame()) {
                if (GameUtil.isChance(stats[1])) {
                    setState((short) 3);
                } else if (GameUtil.isChance(stats[3])) {
                    setState((short) 4);
                }
            }
            break;
        case 2:
            break;

        case 3:
            advancePath();
            break;
        case 4:
        	break;
        case 5:
            if (isIdleFrame()) {
                setState((short) 0);
            }
            break;
        case 6:
            onDying();
            break;
        default:
            // A state with no case makes updateState return true.
            return true;
        }
        return false;
    }

    @Override
	public final void setState(short state) {
        switch (state) {
        case 1:
        case 4:
            return;
        case 0:
        case 2:
        case 3:
        case 5:
        case 6:
            savedState = attributes[3];
            attributes[3] = state;
            stateTime = 0;
            lateUpdate();

            break;
        }
    }

    @Override
	public final void lateUpdate() {
        if (attributes[3] == 100) {
            return;
        }
        // An exception while choosing the row is printed rather than thrown.
        try {
            super.setAnimFrame(stateRows[attributes[3]][0]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
	public final boolean takeHit(GameActor other, int dmgOffset) {
        // Only attacks whose frame parameter is 9 hurt the knight; any other hit returns false.
        if (other.getFrameParam() != 9) {
            return false;
        }
        if (hasFlag(8192)) {
            return false;
        }
        // The first hit sets stats[23] to 1.
        if (stats[23] == 0) {
            stats[23] = 1;
        }
        stats[1] -= other.stats[5] + dmgOffset;
        addComment("-" + (other.stats[5] + dmgOffset));
        Hero.enemyHit = true;
        // Dropping to 0 or below raises Hero.enemyKilled and Hero.kills and sets flag 16384, and
        // the knight then dies in state 6.
        if (stats[1] <= 0) {

            Hero.enemyKilled = true;
            Hero.kills++;
            setState((short) 6);
            setFlag(16384);
        } else {
            setState((short) 5);
        }
        return true;
    }

    @Override
	public final boolean isHittable() {
        return true;
    }

    @Override
	public final byte[][] getFrameData() {
        return null;
    }

    /**
     * On a hit frame, the hero is turned opposite to the knight's facing and put into state 23
     * plus the frame parameter. It is then given offset (hitLevel - 1) * 20 from the frame event:
     * level 1 gives 0, and level 3 gives 40 and also starts screen effect 1 with 400.
     */
    public final void spawnAttack() {
        if (isAnimEnd() && isFrameInRange()) {
            if (Game.hero != null && Game.hero.isHittable() && isNearY(Game.hero)
                    && GameUtil.rectsOverlap(getHitRect(), Game.hero.getBodyRect())) {
                Game.hero.layerNext = GameActor.orderFlag(Game.hero.attributes[8], attributes[8]);
                Game.hero.facingNext = attributes[16] == 0 ? (short) 1 : (short) 0;
                Game.hero.setState((short) (23 + getFrameParam()));
                int hitLevel = Game.animations[attributes[6]].getFrameEvent(attributes[7], animCounters[0]);
                Game.hero.takeHit(this, (hitLevel - 1) * 20);
                if (hitLevel > 2) {
                    Game.startScreenEffect(1, 400);
                }
            }
            notifyNearby();
        }
    }

    /**
     * Walks Game.objectIds and calls takeHit with offset 0 on every near, hittable object that
     * overlaps the hit rect, without changing that object's state.
     */
    private void notifyNearby() {
        int i = 0;
        while (i < Game.objectCount) {
            GameActor actor = Game.actors[Game.objectIds[i]];
            if (actor == null) {
            	i++;
            	continue;
            }
            if (!isNearY(actor) || !actor.isHittable()) {
            	i++;
            	continue;
            }

            if (GameUtil.rectsOverlap(getHitRect(), actor.getBodyRect())) {
                actor.takeHit(this, 0);
            }
        	i++;
        }
    }

    /**
     * Strikes other enemies on hit frames, skipping itself and any that are far, inactive or
     * unhittable. Each struck enemy takes the knight's facing and offset -(stats[5] - 5), so a
     * stats[5] of 8 gives -3. notifyNearby then runs as well.
     */
    public final void attackNearby() {
        if (isAnimEnd() && isFrameInRange()) {
            int i = 0;
            while (i < Game.enemyCount) {
                GameActor actor = Game.actors[Game.enemyIds[i]];
                if (actor == null) {
                	i++;
                	continue;
                }
                if (actor == this) {
                	i++;
                	continue;
                }
                if (!isNearY(actor)) {
                	i++;
                	continue;
                }
                if (!actor.hasActiveFlag()) {
                	i++;
                	continue;
                }
                if (!actor.isHittable()) {
                	i++;
                	continue;
                }

                if (GameUtil.rectsOverlap(getHitRect(), actor.getBodyRect())) {
                    actor.layerNext = GameActor.orderFlag(actor.attributes[8], attributes[8]);
                    actor.facingNext = attributes[16];
                    actor.setState((short) (13 + getFrameParam()));
                    actor.takeHit(this, -(stats[5] - 5));
                }
            	i++;
            }
            notifyNearby();
        }
    }

    @Override
	public final void onDying() {
        stateTime++;
        if (isIdleFrame()) {
            setFlag(8192);
            clearFlag(16);
            clearFlag(8);
        }
        moveInDirection(attributes[15], stats[13], stats[13]);
    }

    /**
     * Draws the base sprite, then a 4 by 4 green square centred on the screen position.
     */
    public final void paint(Graphics g, int screenX, int screenY) {
        super.paint(g, screenX, screenY);
        g.setColor(0xFF00);
        g.fillRect(screenX - 2, screenY - 2, 4, 4);
    }
}
