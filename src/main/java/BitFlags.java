/**
 * 按键状态位：1 上 2 下 4 左 8 右，数字键 n 为 0x10<<n，* 0x4000，# 0x8000，
 * 左软键 0x10000，右软键 0x20000，确定键 0x40000
 */
public final class BitFlags
{
	/** 按住的键、本帧按下的键、当前按键事件 */
	private static int held, pressed, event;

	public static boolean isPressed(int mask)
	{
		return (pressed & mask) != 0;
	}

	public static boolean isHeld(int mask)
	{
		return (held & mask) != 0;
	}

	public static boolean test(int mask)
	{
		return (event & mask) != 0;
	}

	public static boolean hasInput()
	{
		return pressed != 0;
	}

	public static void clear()
	{
		pressed = 0;
	}

	static void press(int bits)
	{
		held |= bits;
		pressed |= bits;
		event = bits;
	}

	static void release(int bits)
	{
		held &= ~bits;
	}
}
