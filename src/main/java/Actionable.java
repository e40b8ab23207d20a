/**
 * Lets an implementer switch its sound on or off with one call.
 */
public interface Actionable {

    public abstract void setSoundEnabled(boolean b);
}
