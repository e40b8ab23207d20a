/*
 * Declares one callback, setPending, through which implementers receive a boolean.
 */
package unnamed;

public interface CommandListener 
{
	public void setPending(boolean b);
}
