// 应用信息类 - 提供版本信息和标题打印功能
public final class AppInfo
{
    // 版本相关字段
	private static String title = "Engine Of 横版过关";
	private static int version = 1;
	private static final int edition = 0;
	private static final int updateNum = 0;

    // 打印应用版本信息到控制台
	public static final void printInfo()
	{
		// Title is framed in angle brackets.
		System.out.println((new StringBuffer("<<< ")).append(title).append(" >>>").toString());
		// Joins version, edition and update number with dots, giving v1.0.0 for the current
		// values.
		System.out.println((new StringBuffer("\tCurrent Version: v")).append(version).append(".")
				.append(edition).append(".").append(updateNum).toString());
	}
}
