/**
 * An actor that never accepts hits, has no per-tick behaviour beyond calling updateFinished, and
 * always reports false from updateState.
 */
public final class InertUnit extends GameActor {

    @Override
	public final void initialize() {
    }

    @Override
	public final boolean isHittable() {
        return false;
    }

    @Override
	public final boolean updateState() {
        
        updateFinished();

        return false;
    }

    @Override
	public final void lateUpdate() {
    }

    @Override
	public final byte[][] getFrameData() {
        return null;
    }
}
