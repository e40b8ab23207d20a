/*
 * Lets a menu screen report a yes or no result and announce reset and release.
 */
package unnamed;

public interface Callback 
{
	public void onResult(boolean s);
	
	public void onReset();            
	
	public void onRelease();
	
}
