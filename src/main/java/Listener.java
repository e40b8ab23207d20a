/**
 * Callbacks BaseScreen invokes when backing out, plus an on/off sound setting.
 */
public interface Listener {

    public abstract void loadItem();

    public abstract void openConfirm();

    public abstract void setSoundEnabled(boolean b);
}
