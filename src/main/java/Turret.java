/*
 * A moving, unhittable actor that derives its sprite mirroring from the direction in
 * attributes[15] and, through onIdle, moves by stats[13] in that direction each tick. stats[13]
 * starts as the frame count and is replaced by the frame's move value whenever an animation ends
 * on a non-zero move. States 0..14 map to animation rows 0..8 and 10..15.
 */
import javax.microedition.lcdui.Graphics;

public final class Turret extends GameActor {

    private static short[][] stateRows = { { 0 }, { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 6 }, { 7 }, { 8 }, { 10 },
            { 11 }, { 12 }, { 13 }, { 14 }, { 15 } };

    @Override
	public final void initialize() {
        stats = new short[28];
        stats[13] = (short) getFrameCount();
    }

    @Override
	public final boolean updateState() {
        // Directions 1, 4 and 6 set attributes[16] to 0, and directions 0, 5 and 7 set it to 1;
        // other directions keep it. This runs before the updateFinished check, so facing follows
        // the direction even on finished ticks.
        switch (attributes[15]) {
        case 1:
        case 4:
        case 6:
            attributes[16] = 0;
            break;
        case 0:
        case 5:
        case 7:
            attributes[16] = 1;
            break;
        }
        if (isAnimEnd() && getFrameMove() != 0) {
            stats[13] = (short) getFrameMove();
        }
        if (updateFinished()) {
            return false;
        }
        switch (attributes[3]) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
            onIdle();
            break;
        default:
            break;
        }
        return false;
    }

    @Override
	public final boolean isHittable() {
        return false;
    }

    @Override
	public final void lateUpdate() {
        super.setAnimFrame(stateRows[attributes[3]][0]);
    }

    @Override
	public final boolean takeHit(GameActor other, int dmgOffset) {
        return false;
    }

    @Override
	public final byte[][] getFrameData() {
        return null;
    }

    @Override
	public final void onIdle() {
        stateTime++;
        moveInDirection(attributes[15], stats[13], stats[13]);
    }

    @Override
	public final void paint(Graphics g, int screenX, int screenY) {
        Animation anim = getAnimation();
        if (anim == null) {
            return;
        }
        // With flag 4 set, the draw call takes an extra null argument and mirrors when
        // attributes[16] is 0; otherwise it mirrors when attributes[16] is 1.
        if (testFlag(4)) {
            anim.draw(g, attributes[7], animCounters[0], screenX, screenY, (attributes[16] == 0), null);
        } else {
            anim.draw(g, attributes[7], animCounters[0], screenX, screenY, (attributes[16] == 1));
        }
        if (hasFlag(8192)) {
            return;
        }

        drawFloatingHints(g, screenX, screenY);

        if (attributes[3] != 8 && !testFlag(8)) {
            testFlag(16);
        }

        drawPendingIcon(g, screenX, screenY - 50);
        drawStatusIcons(g, screenX, screenY - 55);
    }
}
