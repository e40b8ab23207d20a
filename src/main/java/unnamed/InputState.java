/*
 * Holds the key codes for four actions and the last pressed key, matched by exact equality.
 */
package unnamed;

public final class InputState 
{
	public static int keyConfirm;
	public static int keyBack;
	public static int keyUp;
	public static int keyDown;		
	public static int pressedKey;
	
	public static boolean isKeyPressed(int keyCode)
	{
		if(pressedKey == keyCode) return true;
		return false;
	}
	
}
