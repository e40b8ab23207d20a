/**
 * 游戏数据表（写死在代码里）：装备、物品、技能、角色成长、敌人奖励、状态、商店
 */
public final class GameData
{

	// 装备 equip*（Card 类别 0），每行一件，id 0..4 各占一个部位
	// equipStats: {部位 0武器 1防具 2鞋子 3头冠 4戒指（也是掉落在地上的动画状态）, 价格, 需要等级, 图标}
	public static final short equipStats[][] = {
		{0, 100, 0, 0},
		{1, 80, 0, 1},
		{2, 60, 1, 2},
		{3, 150, 2, 3},
		{4, 300, 5, 4}
	};
	// 穿上后各属性的增减（下标同角色 stats：0防御 2生命上限 4魔法上限 5攻击）
	public static final short equipSequences[][] = {
		{0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0},
		{0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 10, 0, 0, 2, 0, 0, 0, 0, 0, 0}
	};
	// {名称, 描述, 提示}
	public static final String equipTexts[][] = {
		{"青锋剑", "普通的铁剑，攻击+5", "铁匠铺打造的长剑"},
		{"布衣", "粗布缝制的衣服，生命+20", "行走江湖的常服"},
		{"草鞋", "轻便的草鞋，防御+3", "1级可穿"},
		{"铁盔", "精铁打造的头冠，魔法+10", "2级可穿"},
		{"玉戒", "温润的玉戒指，攻击+2，生命+10", "5级可穿"}
	};
	// 各角色职业可用的装备
	public static final short equipGroups[][] = {
		{0, 1, 2, 3, 4}
	};
	// 各商店出售的装备
	public static final short equipSets[][] = {
		{0, 1, 2, 3, 4}
	};
	// 各角色开始时穿戴的装备（按部位，-1 为无）
	public static final short equipIds[][] = {
		{0, 1, -1, -1, -1}
	};

	// 背包物品 material*（Card 类别 1）
	// materialStats: {类型 0可用 1材料 2战斗中用 3可用 4任务物品（也是掉落动画状态）, 价格,
	//                 效果 0/1/4回复 5/6复活 其它扣除, 图标, 0, 0, 持续时间（<=0 立即生效）}
	public static final short materialStats[][] = {
		{0, 20, 0, 10, 0, 0, 0},
		{0, 30, 0, 11, 0, 0, 0},
		{3, 200, 5, 12, 0, 0, 0},
		{1, 10, 0, 13, 0, 0, 0},
		{1, 30, 0, 14, 0, 0, 0}
	};
	// 效果：[1]生命 [3]魔法（负数为按上限的百分比，0x7fff 为补满）
	public static final short materialSequences[][] = {
		{0, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 30, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, -50, 0, -50, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
	};
	// 附加/解除的状态：{状态id, 1加上 0解除, ...}
	public static final short materialSlots[][] = {
		{0, 0},
		{},
		{},
		{},
		{}
	};
	// {名称, 描述, 提示}；名称与 Hero.itemNames 相同的是合成材料
	public static final String materialTexts[][] = {
		{"金创药", "恢复50点生命，并解除虚弱", "行走江湖必备的伤药"},
		{"回气丹", "恢复30点魔法", "调息回气的丹药"},
		{"还魂丹", "复活，并恢复一半生命和魔法", "起死回生的灵药"},
		{"青彬叶", "合成材料", "可用于合成"},
		{"五品陨铁", "合成材料", "可用于打造装备"}
	};
	// 各商店出售的物品
	public static final short materialSets[][] = {
		{0, 1, 2, 3, 4}
	};
	// 各角色开始时携带的物品：{物品id, 数量, ...}
	public static final short itemPairs[][] = {
		{0, 3, 1, 2, 2, 1}
	};

	// 技能 item*（Card 类别 2）
	// itemStats: {数值, 图标, 0, 0, 0, 0, 范围}
	public static final short itemStats[][] = {
		{0, 20, 0, 0, 0, 0, 0},
		{0, 21, 0, 0, 0, 0, 0},
		{0, 22, 0, 0, 0, 0, 0},
		{0, 23, 0, 0, 0, 0, 0}
	};
	public static final short itemSequences[][] = {
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
	};
	public static final String itemTexts[][] = {
		{"旋风斩", "挥刀旋转，攻击身边的敌人", "一重"},
		{"旋风斩", "挥刀旋转，攻击身边的敌人，威力更大", "二重"},
		{"烈焰掌", "掌出烈焰，灼伤前方的敌人", "一重"},
		{"烈焰掌", "掌出烈焰，灼伤前方的敌人，威力更大", "二重"}
	};
	// 各商店出售的技能
	public static final short itemSets[][] = {
		{}
	};
	// 每行一种技能：第1级、第2级……对应的技能id
	public static final short levelTables[][] = {
		{0, 1},
		{2, 3}
	};
	// 各角色的技能：[3,4] [5,6] …… [13,14] 为6个技能栏的 {第1级技能id, 开始等级}，-1 为空
	public static final short skillIds[][] = {
		{0, 0, 0, 0, 1, 2, 0, -1, 0, -1, 0, -1, 0, -1, 0}
	};

	// 角色
	public static final String nameTable[][] = {
		{"主角"}
	};
	// 各角色 stats[0..11] 的成长：(a*L*L*L + b*L*L + c*L + d) / 100，[11] 为升到下一级所需经验
	public static final short statTables[][][] = {
		{
			{0, 0, 100, 0},
			{0, 0, 0, 0},
			{0, 0, 1000, 0},
			{0, 0, 0, 0},
			{0, 0, 500, 0},
			{0, 0, 200, 0},
			{0, 0, 0, 0},
			{0, 0, 0, 0},
			{0, 0, 0, 0},
			{0, 0, 0, 0},
			{0, 0, 0, 0},
			{0, 1000, 1000, 0}
		}
	};
	// 装备部位名称
	public static final String slotNames[] = {
		"武器", "防具", "鞋子", "头冠", "戒指"
	};

	// 任务：questTexts[2*id] 标题，[2*id+1] 描述；questProgress 1~99 未完成，100 已完成；questHidden 非0不列出
	public static final String questTexts[] = {
		"清剿山贼", "打败村外的山贼，还村子一个安宁。",
		"寻找药草", "为村里的郎中采回三株青彬叶。",
		"铁匠的委托", "把五品陨铁交给铁匠，换一把好剑。",
		"隐秘的传闻", "（尚未听说）"
	};
	public static final short questProgress[] = {
		50, 100, 1, 0
	};
	public static final byte questHidden[] = {
		0, 0, 0, 1
	};

	// 状态：{参数, 百分比, 类型 1按百分比减 stats[0] 2清零 stats[0], 持续时间}
	public static final short statusTable[][] = {
		{0, 50, 1, 100},
		{0, 0, 2, 100}
	};
	public static final int statusCount = 2;
	public static final String effectNames[] = {
		"虚弱", "破甲"
	};

	// 敌人（按 attributes[14]）：[11] 经验
	public static final short enemyRewards[][] = {
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10},
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 30}
	};
	// [2] 金币
	public static final short enemyBonus[][] = {
		{0, 0, 5},
		{0, 0, 20}
	};

}
