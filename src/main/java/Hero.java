/*
 * Runs the player actor. Each updateState tick turns held key masks and completed skill input
 * sequences into actionId, derives facing and layer from it, then dispatches on the state code
 * attributes[3] for movement, melee chains, grabs, skills and the selection menu. setState is the
 * single entry point for state changes; it resets per-state fields before lateUpdate picks the
 * frame. Animation and box queries read externalMap in external mode, the master card's animation
 * shifted by Card.getSequenceOffset() when a card is attached, and GameActor's otherwise. Static
 * tables hold equipment, inventory stacks, gold, item counters and crafting recipes shared by
 * every instance.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Of the static fields, initialize resets only totalGold and flashTimer; kills, the item counters
 * and the two item hashtables keep their contents across calls and are added to rather than
 * cleared.
 */
public final class Hero extends GameActor {

    // 动画状态到帧数据索引的映射
    private static short[][] spriteFrameMap = {
        {0},
        {1},
        {2},
        {3},
        {4},
        {5},
        {6},
        {7},
        {8},
        {9},
        {10},
        {11},
        {13},
        {12},
        {14},
        {15},
        {16},
        {17},
        {18},
        {19},
        {20},
        {21},
        {22},
        {23},
        {24},
        {27},
        {},
        {},
        {},
        {31},
        {},
        {},
        {},
        {34},
        {34},
        {},
        {20},
        {36},
        {37},
        {38},
        {39},
        {40}
    };

    /**
     * Recomputed from zero at the start of every updateState: 0 means no input, 1 to 8 come from
     * held key masks, and other values come from the action column of a triggered skillConfigs
     * row.
     */
    private int actionId;           // 当前动作指令
    /**
     * Slot column of the skillConfigs row that last supplied actionId; the skill cases of state 0
     * use it as the index into cooldowns.
     */
    private int cooldownSlot;       // 当前冷却槽位索引
    /**
     * Set by updateState when layerNext is the opposite of the current direction attributes[15],
     * using the pairs 0/1, 2/3, 4/7 and 5/6; running and state 2 then fall back to state 0 instead
     * of moving on.
     */
    private boolean turningBack = false; // 目标方向是否与当前方向相反
    /**
     * Position in the melee chain; state 5 + comboCount is the next swing. setState rewrites it to
     * 0, 1 or 2 on entering states 5, 6 or 7, and clears it when leaving state 0.
     */
    private int comboCount = 0;     // 连击计数
    /**
     * When non-null, animation queries, hit and body boxes and painting use this card's animation,
     * and finished swings in states 5 to 7 may go through master.fire instead of attackNearby.
     */
    public Card master;             // 关联的附属卡牌
    /**
     * Ticks up once per update; each landed hit adds 20 and rounds down to a multiple of 20, so
     * comboTimer / 20 is the length of the current hit chain.
     */
    public int comboTimer = 0;      // 连击计时器
    public static int kills = 0;
    /**
     * Raised only through addGold, which attackNearby calls for hits and chain milestones;
     * initialize sets it back to 0.
     */
    public static int totalGold = 0; // 金币总额
    /**
     * Blink countdown set to 40 on entering states 20, 33 or 34 and lowered once per updateState
     * while it is 0 or more. paint skips frames on odd values and on 0, and isHittable refuses
     * hits while it is positive.
     */
    private static int flashTimer = -1; // 闪烁计时器
    /**
     * While true, updateState handles only menu navigation and skips the state switch; every
     * setState call clears it.
     */
    public static boolean menuOpen = false; // 菜单是否打开

    /**
     * Cleared on entering states 8 and 10 and at the start of each attackNearby sweep that reaches
     * an active frame, then set when that sweep damages something. It gates combo advancement and
     * the getTickAdjust step at the end of updateState.
     */
    private boolean attackHit = false; // 本次攻击是否命中
    /**
     * Attack presses buffered during states 5 to 7; one is consumed on an idle frame to advance
     * comboCount, and only if the previous swing hit.
     */
    private int chargeCount = 0;    // 连击输入计数
    /**
     * Direction passed to moveInDirection by onScriptedWalk: the chosen dir with 0 and 1 swapped.
     */
    private byte facingDir;         // 当前移动方向
    /**
     * Frame counters for sequence 40, which paint plays while showEffect is true; paint stops the
     * effect once both counters read 0 again.
     */
    private short[] effectInfo = new short[2]; // 升级特效的动画计数
    /**
     * Set by checkLevelUp for every requirement step consumed, and cleared by paint when the
     * effect sequence wraps.
     */
    private static boolean showEffect = false; // 是否正在播放特效
    static boolean enemyKilled;
    static boolean enemyHit = false;

    // 每行列含义：(状态, 优先级, 计数, 需求, 动作, 周期, 冷却槽位)
    // 状态: -2=不可用, -1=已触发, >=0=已满足的输入条件数
    public int[][] skillConfigs = {
        {-2, -1, 0, 1, 0, 1, -1},
        {0, 1, 0, 0, 9, 6, -1},
        {0, 1, 0, 0, 10, 6, -1},
        {0, 1, 0, 0, 11, 6, -1},
        {0, 1, 0, 0, 12, 6, -1},
        {0, 2, 0, 0, 18, 1, -1},
        {0, 5, 0, 0, -1, 5, -1},
        {0, 5, 0, 0, -1, 5, -1},
        {0, 5, 0, 0, -1, 5, -1},
        {0, 5, 0, 0, -1, 5, -1}
    };

    // 技能冷却与魔法消耗表
    public static short[][] magicCosts = {
        {5, 150}, {5, 250}, {5, 50}, {5, 100}
    };

    /**
     * Indexed by cooldownSlot. A skill is usable only while its entry exceeds magicCosts[k][0] *
     * 30 (5 * 30 = 150 for all four rows) and stats[3] exceeds magicCosts[k][1]; casting zeroes
     * the entry, and this class never raises it again.
     */
    public static int[] cooldowns = {1500, 1500, 1500, 1500}; // 冷却时间
    // 各技能依次需要的按键输入
    private int[][] skillRequirements = {
        {},
        {0x41, 0x41},
        {0x1002, 0x1002},
        {0x104, 0x104},
        {0x408, 0x408},
        {0x40200},
        {0x20},
        {0x80},
        {0x800},
        {0x2000}
    };
    /**
     * Column indexes into each skillConfigs row; column 0 is the progress value.
     * checkSkillRequirements walks column 0 through skillRequirements[i] and marks the row -1 when
     * the sequence is complete; updateState then lets a -1 row replace actionId with its action
     * column if its priority beats the row already chosen.
     */
    private static int priorityIdx = 1;
    private static int counterIdx = 2;
    private static int requireIdx = 3;
    private static int actionIdx = 4;
    /**
     * A row that is only partly entered is reset once its counter, raised once per updateState,
     * reaches a multiple of this period.
     */
    private static int periodIdx = 5;
    private static int slotIdx = 6;
    /**
     * Last state passed through setState, starting at -1. While ObjectiveChecker.stage is 0, any
     * request other than 0, 1, 2 or 21 is replaced by it, so the hero stays in the state it
     * already has.
     */
    private static short pendingAction = -1;

    /**
     * Actor index of the enemy held by a grab, or -1. onStep fills it, state 18 releases it into
     * state 20 with damage, and takeHit releases it into state 1 when the hero is struck.
     */
    int targetIndex = -1;

    /**
     * Per-level lists indexed by Game.currentLevel. The menu cycles selectedIndex over
     * skillOrder[level] and writes the confirmed entry into attributes[6]; itemOrder supplies the
     * entry used by the actionId 28 toggle.
     */
    private short[][] skillOrder = {};
    private short[][] itemOrder = {};
    /**
     * setState copies lastSelected back into selectedIndex, so leaving the menu without confirming
     * throws away the browsed position.
     */
    private int selectedIndex = 0;
    private int lastSelected = 0;
    /**
     * True from the first actionId 28 press (state 40) until a second press ends state 41 or a
     * menu confirm clears it; state 41 puts the skillOrder entry back into attributes[6] when it
     * finishes.
     */
    private boolean waitingUse = false;
    /**
     * When true, every animation query, box and paint uses externalMap. setExternalMap sets both
     * fields; clearExternalMap only clears this flag.
     */
    private static boolean externalView; // 是否使用外部动画
    private static Animation externalMap;

    /**
     * Key of the card equipped in each slot 0 to 4, where the slot number equals the card type, or
     * -1 when the slot is empty. equipItem and removeById keep stats in step with it.
     */
    public int[] equipSlots = new int[5]; // 各装备槽的物品编号
    /**
     * Serial counter passed to Card.addSerial; addItem advances it by two per call, and
     * collectItem by one per new stack.
     */
    public static short nextId;

    /**
     * Both tables are keyed by the decimal string of a card's serial. equippedItems holds every
     * card added through addItem, equipped or not; inventory holds stacks whose size is in
     * stats2[2], merged by collectItem when Card.sameName matches.
     */
    public static Hashtable equippedItems = new Hashtable();
    public static Hashtable inventory = new Hashtable();

    /**
     * Six entries filled by initialize from (skill id, starting count) pairs in GameData.skillIds.
     * Each card keeps its count in stats2[2] and its levelTables row in stats2[4].
     */
    public Card[] skillSlots;

    /**
     * Decimal strings, each stored once because recordId checks for duplicates first.
     */
    public static Vector recentIds = new Vector();

    // 合成物品名称表
    public static final String[] itemNames = {
        "紫芯花", "青彬叶", "罗萨根", "魔法石", "精甲残片", "凝魂晶", "落目",
        "斗风", "冥水", "玄火", "离土", "邪念石", "善念石", "灵符",
        "五品陨铁", "四品陨铁", "三品陨铁", "二品陨铁", "一品陨铁",
        "仙兽涎", "苍生石", "邪晶", "无念无想", "天地神石",
        "紫幽金", "厉魂石", "邪刹玉", "蚀魄液", "浊凝血",
        "赤火琉璃", "天光石", "天暗石", "混沌石"
    };

    public static final int[] zeroTable = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    // 合成配方表
    public static final int[][][] recipeTable = {
        {{1}, {2}, {20}, {-1}, {-1}},
        {{3}, {5}, {21}, {-1}, {-1}},
        {{11}, {12}, {22}, {-1}, {-1}},
        {{1}, {3}, {24}, {-1}, {-1}},
        {{2}, {5}, {25}, {-1}, {-1}},
        {{11}, {5}, {26}, {-1}, {-1}},
        {{19}, {4}, {27}, {-1}, {-1}},
        {{19}, {6}, {28}, {-1}, {-1}},
        {{12}, {4}, {29}, {-1}, {-1}},
        {{7}, {9}, {30}, {-1}, {-1}},
        {{8}, {10}, {31}, {-1}, {-1}},
        {{30}, {31}, {32}, {-1}, {-1}},
        {{14},{1},{-1},{1},{-1}},
        {{15},{4},{-1},{2},{-1}},
        {{16},{20},{-1},{3},{-1}},
        {{17},{21},{-1},{4},{-1}},
        {{18},{22},{-1},{5},{-1}},
        {{23},{32},{-1},{6},{-1}},
        {{14},{2},{-1},{8},{-1}},
        {{15},{0},{-1},{9},{-1}},
        {{16},{24},{-1},{10},{-1}},
        {{17},{25},{-1},{11},{-1}},
        {{18},{26},{-1},{12},{-1}},
        {{23},{30},{-1},{13},{-1}},
        {{16},{27},{-1},{17},{-1}},
        {{17},{28},{-1},{18},{-1}},
        {{18},{29},{-1},{19},{-1}},
        {{23},{31},{-1},{20},{-1}},
        {{18},{30},{-1},{26},{-1}},
        {{18},{31},{-1},{50},{-1}},
        {{17},{30},{-1},{32},{-1}},
        {{17},{31},{-1},{56},{-1}},
        {{16},{30},{-1},{38},{-1}},
        {{16},{31},{-1},{62},{-1}},
        {{15},{30},{-1},{44},{-1}},
        {{15},{31},{-1},{68},{-1}},
        {{13},{2},{-1},{-1},{24}},
        {{13},{3},{-1},{-1},{25}},
        {{13},{1},{-1},{-1},{19}},
        {{13},{4},{-1},{-1},{23}},
        {{13},{0},{-1},{-1},{22}},
        {{13},{11},{-1},{-1},{28}},
        {{13},{12},{-1},{-1},{34}},
        {{13},{5},{-1},{-1},{30}},
        {{13},{19},{-1},{-1},{33}},
        {{13},{6},{-1},{-1},{31}},
        {{13},{10},{-1},{-1},{36}},
        {{13},{8},{-1},{-1},{37}},
        {{13},{7},{-1},{-1},{29}},
        {{13},{9},{-1},{-1},{38}},
        {{0},{1,2,3,4},{-1},{-1},{0}},
        {{0},{5,6,19},{-1},{-1},{54}},
        {{0},{11,12},{-1},{-1},{55}},
        {{1},{1,4},{-1},{-1},{4}},
        {{1},{5,6,19},{-1},{-1},{5}},
        {{1},{11,12},{-1},{-1},{6}},
        {{2},{0,3},{-1},{-1},{7}},
        {{3},{0,4},{-1},{-1},{9}},
        {{4},{0,2},{-1},{-1},{8}},
        {{19},{11,12},{-1},{-1},{20}},
        {{1},{20,21},{-1},{-1},{11}},
        {{2},{24,25},{-1},{-1},{12}},
        {{3},{27,28},{-1},{-1},{2}},
        {{5},{20,22},{-1},{-1},{21}},
        {{19},{24,25,26},{-1},{-1},{13}},
        {{6},{22,29},{-1},{-1},{27}},
        {{20},{24,25,26},{-1},{-1},{52}},
        {{22},{27,28,29},{-1},{-1},{51}},
        {{12},{32},{-1},{-1},{70}},
        {{11},{32},{-1},{-1},{69}},
        {{19},{20},{-1},{-1},{26}},
        {{26},{29},{-1},{-1},{39}}
    };

    /**
     * One counter and one flag per itemNames entry, at the same index. markItemOwned raises the
     * count and sets the flag to 1; reduceItemCount lowers the count but never below 0, and it
     * leaves the flag alone.
     */
    public static short[] itemCounts = new short[itemNames.length];
    public static byte[] itemFlags  = new byte[itemNames.length];

    // 返回动画是否结束
    public final boolean isAnimEnd() {
        // The sequence counts as finished only when animCounters[1] is 0 and animCounters[0] is on
        // the last frame of sequence attributes[7]. With a master card, the sequence is looked up
        // in Game.animations[master.attributes[6]] at attributes[7] + Card.getSequenceOffset().
        if (externalView) {
            boolean ended = externalMap.isLastFrame(attributes[7], animCounters[0]);
            return (animCounters[1] == 0 && ended);
        }
        if (master != null) {
            Animation anim = Game.animations[master.attributes[6]];
            short state = attributes[7];
            boolean ended = anim.isLastFrame(state + Card.getSequenceOffset(), animCounters[0]);
            return (animCounters[1] == 0 && ended);
        }
        return super.isAnimEnd();
    }

    // 判断当前帧是否在攻击有效区间
    public final boolean isFrameInRange() {
        // The frame's event code goes to handleFrameEvent before it is tested, so event side
        // effects fire on every call. Codes 1 to 7 mark an active frame, and attackNearby turns
        // the same code into extra damage of (code - 1) * 20.
        if (externalView) {
            int index = externalMap.getFrameEvent(attributes[7], animCounters[0]);
            handleFrameEvent(index);
            return (animCounters[1] == 0 && index > 0 && index < 8);
        }
        if (master != null) {
            Animation anim = Game.animations[master.attributes[6]];
            short state = attributes[7];
            int index = anim.getFrameEvent(state + Card.getSequenceOffset(), animCounters[0]);
            handleFrameEvent(index);
            return (animCounters[1] == 0 && index > 0 && index < 8);
        }
        return super.isFrameInRange();
    }

    /**
     * Per-frame movement offset, read from the same animation source isAnimEnd uses.
     */
    public final int getFrameMove() {
        if (externalView)
            return externalMap.getFrameMove(attributes[7], animCounters[0]);
        if (master != null) {
            Animation anim = Game.animations[master.attributes[6]];
            short state = attributes[7];
            return anim.getFrameMove(state + Card.getSequenceOffset(), animCounters[0]);
        }
        return super.getFrameMove();
    }

    public final short[] getHitRect() {
        short[] box;
        if (externalView) {
            box = externalMap.getBox((byte)2, attributes[7], animCounters[0]);
            // When attributes[16] is 0 the box is mirrored about the origin by swapping indices 0
            // and 2 and negating both, e.g. 4 and 20 become -20 and -4; a box with 0 at both
            // indices is left as it is. The box is then shifted to the actor's position
            // attributes[8], attributes[9].
            if ((box[0] != 0 || box[0] != box[2]) && attributes[16] == 0) {
                short tmp = box[0];
                box[0] = (short)(-box[2]);
                box[2] = (short)(-tmp);
            }
            GameUtil.offsetRect(box, attributes[8], attributes[9]);
            return box;
        }
        if (master != null) {
            Animation anim = Game.animations[master.attributes[6]];
            short state = attributes[7];
            box = anim.getBox((byte)2, state + Card.getSequenceOffset(), animCounters[0]);
            if ((box[0] != 0 || box[0] != box[2]) && attributes[16] == 0) {
                short tmp = box[0];
                box[0] = (short)(-box[2]);
                box[2] = (short)(-tmp);
            }
            GameUtil.offsetRect(box, attributes[8], attributes[9]);
            return box;
        }
        return super.getHitRect();
    }

    /**
     * Box type 1, mirrored and shifted the same way as the hit box. Attackers test it against
     * their own hit box.
     */
    public final short[] getBodyRect() {
        short[] box;
        if (externalView) {
            box = externalMap.getBox((byte)1, attributes[7], animCounters[0]);
            if ((box[0] != 0 || box[0] != box[2]) && attributes[16] == 0) {
                short tmp = box[0];
                box[0] = (short)(-box[2]);
                box[2] = (short)(-tmp);
            }
            GameUtil.offsetRect(box, attributes[8], attributes[9]);
            return box;
        }
        if (master != null) {
            Animation anim = Game.animations[master.attributes[6]];
            short state = attributes[7];
            box = anim.getBox((byte)1, state + Card.getSequenceOffset(), animCounters[0]);
            if ((box[0] != 0 || box[0] != box[2]) && attributes[16] == 0) {
                short tmp = box[0];
                box[0] = (short)(-box[2]);
                box[2] = (short)(-tmp);
            }
            GameUtil.offsetRect(box, attributes[8], attributes[9]);
            return box;
        }
        return super.getBodyRect();
    }

    /**
     * Advances animCounters by one step. With a master card it advances only when
     * master.attributes[6] is positive and the shifted sequence is not negative, and it does
     * nothing if that animation slot is null.
     */
    public final void playAnimation() {
        if (externalView) {
            externalMap.nextFrame(attributes[7], animCounters);
            return;
        }
        if (master != null) {
            short masterState = master.attributes[6];
            short state = attributes[7];
            short shifted = (short)(state + Card.getSequenceOffset());
            if (masterState > 0 && shifted >= 0) {
                Animation anim = Game.animations[masterState];
                if (anim == null) return;
                anim.nextFrame(shifted, animCounters);
            }
            return;
        }
        super.playAnimation();
    }

    public final int getFrameCount() {
        if (externalView)
            return externalMap.getFrameCount(attributes[7]);
        if (master != null) {
            Animation anim = Game.animations[master.attributes[6]];
            short state = attributes[7];
            return anim.getFrameCount(state + Card.getSequenceOffset());
        }
        return super.getFrameCount();
    }

    /**
     * Unlike the other queries, the fallback reads Game.animations[attributes[6]] directly rather
     * than calling GameActor. attackNearby adds the result to 13 to choose the victim's hit state.
     */
    public final int getFrameParam() {
        if (externalView) {
            return externalMap.getFrameParam(attributes[7], animCounters[0]);
        }
        if (master != null) {
            Animation anim = Game.animations[master.attributes[6]];
            short state = attributes[7];
            return anim.getFrameParam(state + Card.getSequenceOffset(), animCounters[0]);
        }
        return Game.animations[attributes[6]].getFrameParam(attributes[7], animCounters[0]);
    }

    // 初始化英雄，从 GameData 加载属性
    public final void initialize() {
        // attributes[14] selects this hero's row in every GameData table read here and later
        // (equipIds, itemPairs, skillIds, statTables, nameTable).
        short state = attributes[14];
        // stats is rebuilt with 37 entries, which discards all earlier values. The hero starts at
        // level stats[16] = 0 with stats[11] = 1 and the cap stats[35] = 50 that checkLevelUp
        // checks.
        stats = new short[37];
        stats[35] = 50;        // 最大等级
        stats[11] = 1;         // 经验需求
        stats[16] = 0;         // 等级
        stats[14] = 1000;
        layerNext = attributes[15];
        facingNext = attributes[16];
        stats[5] = attributes[22];
        // stats[1] with stats[2], and stats[3] with stats[4], start out equal. setLevel later
        // refills 1 from 2 and 3 from 4, and the menu opens only when stats[3] is not below
        // stats[4].
        stats[1] = stats[2] = attributes[21];
        stats[3] = stats[4] = attributes[21];
        stats[29] = attributes[23];
        stats[30] = attributes[24];
        totalGold = 0;
        flashTimer = -1;
        selectedIndex = 0;
        lastSelected = 0;
        waitingUse = false;

        addEffect(Game.frameSeed);
        addEffect(Game.frameSeed);
        addEffect(Game.frameSeed);
        addEffect(Game.frameSeed);
        addEffect(Game.frameSeed);
        addEffect(Game.frameSeed);
        addEffect(Game.frameSeed);
        addEffect(Game.frameSeed);
        addEffect(Game.frameSeed);

        // 装备
        equipSlots[0] = -1;
        equipSlots[1] = -1;
        equipSlots[2] = -1;
        equipSlots[3] = -1;
        equipSlots[4] = -1;
        // Type 0 cards for the five equipment ids; a null result is skipped. Each card goes
        // through addItem before equipItem because equipItem looks the card up in equippedItems by
        // its key.
        Card card = Card.create(0, GameData.equipIds[state][0]);
        Card card1 = Card.create(0, GameData.equipIds[state][1]);
        Card card2 = Card.create(0, GameData.equipIds[state][2]);
        Card card3 = Card.create(0, GameData.equipIds[state][3]);
        Card card4 = Card.create(0, GameData.equipIds[state][4]);
        if (card != null) {
            addItem(card);
            equipItem(card);
        }
        if (card1 != null) {
            addItem(card1);
            equipItem(card1);
        }
        if (card2 != null) {
            addItem(card2);
            equipItem(card2);
        }
        if (card3 != null) {
            addItem(card3);
            equipItem(card3);
        }
        if (card4 != null) {
            addItem(card4);
            equipItem(card4);
        }

        // 物品
        for (int i = 0; i < GameData.itemPairs[state].length; i += 2) {
            // itemPairs[state] alternates an item id with a quantity. The same Card object is
            // passed to collectItem once per unit.
            Card card5 = Card.create(1, GameData.itemPairs[state][i]);
            for (int j = 0; j < GameData.itemPairs[state][i + 1]; j++)
                collectItem(card5);
        }

        // 技能
        skillSlots = new Card[6];
        int slot = 0;
        int k = 3;
        while (k <= 13) {
            if (GameData.skillIds[state][k] != -1) {
                short skillId = GameData.skillIds[state][k];
                int m = 0;
                boolean found;
                while (true) {
                    // A skill is installed only if some levelTables row starts with its id;
                    // otherwise its slot stays null.
                    if (m < GameData.levelTables.length) {
                        if (GameData.levelTables[m][0] != skillId) {
                            m++;
                            continue;
                        }
                        found = true;
                    } else {
                        found = false;
                    }
                    if (found) {
                        short skillKey = GameData.skillIds[state][k];
                        int row = 0;
                        int col = -1;
                        // Stores the index of the first levelTables row that contains the id in
                        // any column, which may be earlier than the row found above. refillSlot
                        // reads per-count values from that row. col cannot remain -1 here, because
                        // a matching row is known to exist.
                        while (row < GameData.levelTables.length) {
                            int c = 0;
                            while (c < GameData.levelTables[row].length) {
                                if (GameData.levelTables[row][c] == skillKey) {
                                    col = row;
                                    break;
                                }
                                c++;
                            }
                            if (col != -1) break;
                            row++;
                        }
                        int slot_index = col;
                        skillSlots[slot] = Card.create(2, GameData.skillIds[state][k]);
                        skillSlots[slot].stats2[4] = (short)slot_index;
                        // Calls refillSlot once per unit of the starting count; each call raises
                        // stats2[2] by one until getLevelCount() is reached.
                        for (int rep = 0; rep < GameData.skillIds[state][k + 1]; rep++)
                            refillSlot(slot);
                    }
                    break;
                }
            }
            k += 2;
            slot++;
        }

        if (externalView)
            setState((short)2);
    }

    // 根据动作编码更新动画帧
    public final void lateUpdate() {
        // In external mode only states 0, 2, 6 and 9 change the frame, to 1, 1, 3 and 2; every
        // other state keeps the current frame.
        if (externalView) {
            switch (attributes[3]) {
                case 0: setAnimFrame((short)1); return;
                case 2: setAnimFrame((short)1); return;
                case 6: setAnimFrame((short)3); break;
                case 9: setAnimFrame((short)2); return;
                default: break;
            }
            return;
        }
        // State 100, the scripted walk, keeps whatever frame is already set.
        if (attributes[3] == 100) return;
        // While ObjectiveChecker.stage is non-zero, states 0, 1 and 2 take their frame from
        // spriteFrameMap rows 38, 39 and 40. Otherwise, and for every other state, the row indexed
        // by the state itself supplies the frame, so state 12 shows frame 13 and state 13 shows
        // frame 12.
        if (attributes[3] == 1) {
            if (ObjectiveChecker.stage != 0) {
                super.setAnimFrame(spriteFrameMap[39][0]);
                return;
            }
        } else if (attributes[3] == 2) {
            if (ObjectiveChecker.stage != 0) {
                super.setAnimFrame(spriteFrameMap[40][0]);
                return;
            }
        } else if (attributes[3] == 0) {
            if (ObjectiveChecker.stage != 0) {
                super.setAnimFrame(spriteFrameMap[38][0]);
                return;
            }
        }
        super.setAnimFrame(spriteFrameMap[attributes[3]][0]);
    }

    public final boolean updateState() {
        // One tick of hero logic, in a fixed order: decode input, let skill rows override it,
        // derive facing and layer, run the timers, handle the menu, then dispatch on
        // attributes[3]. Every path returns false.
        Hero hero = this;
        int i = 0;
        hero.actionId = 0;

        // Pairs of held masks give the diagonal actions 5 to 8 and are tested before the single
        // masks 1 to 4, so a diagonal is never reported as a straight move.
        if (BitFlags.isHeld(0x41) && BitFlags.isHeld(0x104)) {
            hero.actionId = 5;
        } else if (BitFlags.isHeld(0x41) && BitFlags.isHeld(0x408)) {
            hero.actionId = 6;
        } else if (BitFlags.isHeld(0x1002) && BitFlags.isHeld(0x104)) {
            hero.actionId = 7;
        } else if (BitFlags.isHeld(0x1002) && BitFlags.isHeld(0x408)) {
            hero.actionId = 8;
        } else if (BitFlags.isHeld(0x41)) {
            hero.actionId = 1;
        } else if (BitFlags.isHeld(0x1002)) {
            hero.actionId = 2;
        } else if (BitFlags.isHeld(0x104)) {
            hero.actionId = 3;
        } else if (BitFlags.isHeld(0x408)) {
            hero.actionId = 4;
        }

        // Among rows at -1 (fully entered), the highest priority wins and the row it displaces is
        // reset. i starts at row 0, whose priority is -1, so when keys already set actionId the
        // first triggered row always beats it. A winning row is reset at once unless its require
        // column is 1 and its last mask is still held, which keeps a held row active across ticks.
        for (int s = 0; s < hero.skillConfigs.length; s++) {
            if (hero.skillConfigs[s][0] == -1) {
                if (hero.actionId == 0) {
                    hero.actionId = hero.skillConfigs[s][actionIdx];
                    hero.cooldownSlot = hero.skillConfigs[s][slotIdx];
                    i = s;
                    if (hero.skillConfigs[s][requireIdx] != 1 ||
                        !BitFlags.isHeld(hero.skillRequirements[s][hero.skillRequirements[s].length - 1])) {
                        hero.resetSkillCooldowns(s);
                    }
                } else if (hero.skillConfigs[s][priorityIdx] > hero.skillConfigs[i][priorityIdx]) {
                    hero.resetSkillCooldowns(i);
                    hero.actionId = hero.skillConfigs[s][actionIdx];
                    hero.cooldownSlot = hero.skillConfigs[s][slotIdx];
                    i = s;
                    if (hero.skillConfigs[s][requireIdx] != 1 ||
                        !BitFlags.isHeld(hero.skillRequirements[s][hero.skillRequirements[s].length - 1])) {
                        hero.resetSkillCooldowns(s);
                    }
                }
            } else if (hero.skillConfigs[s][0] >= 0) {
                // Rows still collecting input age by one tick each. Reaching a multiple of the
                // period column resets them, e.g. with period 6 a partly entered row is cleared on
                // the sixth tick.
                hero.skillConfigs[s][counterIdx]++;
                if (hero.skillConfigs[s][counterIdx] % hero.skillConfigs[s][periodIdx] == 0) {
                    hero.resetSkillCooldowns(s);
                }
            }
        }

        turningBack = false;

        // 根据动作设置朝向
        switch (actionId) {
            // Actions 3, 5 and 7 and their skill versions 11, 13 and 15 set facingNext to 0; 4, 6,
            // 8 and 12, 14, 16 set it to 1; every other action keeps the previous facing.
            case 3: case 5: case 7: case 11: case 13: case 15:
                facingNext = 0; break;
            case 4: case 6: case 8: case 12: case 14: case 16:
                facingNext = 1; break;
        }

        // 根据动作设置层级
        switch (actionId) {
            // Each movement action n from 1 to 8 and its skill version n + 8 map to the same
            // direction code, e.g. 1 and 9 to 2, and 5 and 13 to 4.
            case 1: case 9:  layerNext = 2; break;
            case 2: case 10: layerNext = 3; break;
            case 3: case 11: layerNext = 1; break;
            case 4: case 12: layerNext = 0; break;
            case 5: case 13: layerNext = 4; break;
            case 6: case 14: layerNext = 5; break;
            case 7: case 15: layerNext = 6; break;
            case 8: case 16: layerNext = 7; break;
        }

        // 判断目标方向是否与当前方向相反
        if (layerNext == 2 && attributes[15] == 3) {
            turningBack = true;
        } else if (layerNext == 3 && attributes[15] == 2) {
            turningBack = true;
        } else if (layerNext == 1 && attributes[15] == 0) {
            turningBack = true;
        } else if (layerNext == 0 && attributes[15] == 1) {
            turningBack = true;
        } else if (layerNext == 4 && attributes[15] == 7) {
            turningBack = true;
        } else if (layerNext == 7 && attributes[15] == 4) {
            turningBack = true;
        } else if (layerNext == 5 && attributes[15] == 6) {
            turningBack = true;
        } else if (layerNext == 6 && attributes[15] == 5) {
            turningBack = true;
        }

        // 连击计时
        if (attributes[3] != 20 && !GameActor.comboPaused) {
            comboTimer++;
        }
        // When the timer reaches 19 past a multiple of 20 with no new hit, the chain ends: its
        // length comboTimer / 20 replaces Game.bestRecord if larger, and the timer restarts. E.g.
        // after three hits comboTimer is 60; with no further hit it reaches 79, records 3 and
        // drops to 0.
        if (comboTimer % 20 == 19) {
            if (comboTimer / 20 > Game.bestRecord) {
                Game.bestRecord = comboTimer / 20;
            }
            comboTimer = 0;
        }

        // 动画结束处理
        if (isAnimEnd()) {
            moveOnce();
        }

        // 闪烁计时递减
        if (flashTimer >= 0) flashTimer--;

        // actionId 27 opens the menu only if this level's skillOrder has more than one entry and
        // stats[3] has reached stats[4]; otherwise text 6 or text 8 is shown. Opening also moves
        // selectedIndex one step forward, with wrap.
        if (actionId == 27) {
            boolean hasSkills = skillOrder[Game.currentLevel].length > 1;
            if (!hasSkills) {
                Game.showText(6, "", 0xFCFBBA, 0x613205);
            } else if (stats[3] < stats[4]) {
                Game.showText(8, "", 0xFCFBBA, 0x613205);
            } else {
                menuOpen = true;
                cycleItemIndex();
            }
        }

        // actionId 28 toggles this level's itemOrder entry. The first press puts it into
        // attributes[6] and enters state 40; a second press while waitingUse is set enters state
        // 41, which restores the skillOrder entry when it ends.
        if (!menuOpen && actionId == 28) {
            boolean hasItems = itemOrder[Game.currentLevel].length != 0;
            if (hasItems) {
                if (waitingUse) {
                    setState((short)41);
                    return false;
                }
                attributes[6] = itemOrder[Game.currentLevel][selectedIndex];
                waitingUse = true;
                setState((short)40);
                return false;
            }
        }

        // 菜单操作
        if (menuOpen) {
            // With the menu open the state switch does not run. Actions 3 and 11 step
            // selectedIndex back, wrapping to the last entry; 4 and 12 step it forward.
            if (actionId == 3 || actionId == 11) {
                if (selectedIndex > 0)
                    selectedIndex--;
                else
                    selectedIndex = skillOrder[Game.currentLevel].length - 1;
            }
            if (actionId == 4 || actionId == 12) {
                cycleItemIndex();
            }
            // Confirming a changed selection writes the chosen entry into attributes[6], sets
            // stats[3] to 0 and plays state 39. Confirming the unchanged entry just closes the
            // menu.
            if (actionId == 18) {
                boolean changed = (lastSelected != selectedIndex);
                if (changed) {
                    lastSelected = selectedIndex;
                    attributes[6] = skillOrder[Game.currentLevel][selectedIndex];
                }
                if (changed) {
                    stats[3] = 0;
                    setState((short)39);
                    waitingUse = false;
                    return false;
                }
                menuOpen = false;
            }
            return false;
        }

        // 主行为
        stateSwitch:
        switch (attributes[3]) {
            // Idle. In external mode only actions 1 and 2 move, in directions 2 and 3. Otherwise,
            // no input counts stateTime up and enters state 21 after 41 idle ticks; movement
            // actions turn and enter state 1, skill-move actions 9 to 16 enter state 2, and action
            // 17 enters state 3.
            case 0: {
                Hero hero2 = this;
                if (externalView) {
                    switch (hero2.actionId) {
                        case 1: hero2.moveInDirection(2, 0, 1); break;
                        case 2: hero2.moveInDirection(3, 0, 1); break;
                    }
                    break;
                }
                switch (hero2.actionId) {
                    case 0:
                        hero2.stateTime++;
                        if (hero2.stateTime > 40)
                            hero2.setState((short)21);
                        break;
                    case 1: case 2: case 3: case 4:
                    case 5: case 6: case 7: case 8:
                        if (hero2.attributes[15] != hero2.layerNext) {
                            hero2.applyFacing();
                            hero2.applyLayer();
                        }
                        hero2.setState((short)1);
                        break;
                    case 9: case 10: case 11: case 12:
                    case 13: case 14: case 15: case 16:
                        hero2.setState((short)2);
                        break;
                    case 17:
                        hero2.setState((short)3);
                        break;
                    // Picks up the first card in Game.cardIds that collides with the hero,
                    // attaches it and enters state 19; with no such card the attack chain starts
                    // at state 5.
                    case 18: {
                        boolean found = false;
                        for (int i3 = 0; i3 < Game.cardCount; i3++) {
                            Card card;
                            if ((card = (Card)Game.getActor(Game.cardIds[i3])) != null &&
                                card.collidesWith(hero2)) {
                                card.attachTo(hero2);
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            hero2.setState((short)5);
                            break;
                        }
                        hero2.setState((short)19);
                        break;
                    }
                    // Actions 19 to 22 cast only while ObjectiveChecker.stage is non-zero. Row 0,
                    // for instance, needs cooldowns[cooldownSlot] above 150 and stats[3] of at
                    // least 151; casting takes 150 from stats[3], enters state 11 and zeroes the
                    // cooldown. Failing either test shows a floating text instead.
                    case 19:
                        if (ObjectiveChecker.stage != 0) {
                            if (cooldowns[hero2.cooldownSlot] > magicCosts[0][0] * 30) {
                                if (hero2.stats[3] > magicCosts[0][1]) {
                                    hero2.stats[3] = (short)(hero2.stats[3] - magicCosts[0][1]);
                                    hero2.setState((short)11);
                                    cooldowns[hero2.cooldownSlot] = 0;
                                } else {
                                    hero2.addFloatTextAlt("魔法不够");
                                }
                            } else {
                                hero2.addFloatTextAlt("冷却时间不够");
                            }
                        }
                        break;
                    case 20:
                        // Action 20 also requires Settings.quickSlots[1] to be something other
                        // than -1.
                        if (ObjectiveChecker.stage != 0 && Settings.quickSlots[1] != -1) {
                            if (cooldowns[hero2.cooldownSlot] > magicCosts[1][0] * 30) {
                                if (hero2.stats[3] > magicCosts[1][1]) {
                                    hero2.stats[3] = (short)(hero2.stats[3] - magicCosts[1][1]);
                                    hero2.setState((short)12);
                                    cooldowns[hero2.cooldownSlot] = 0;
                                } else {
                                    hero2.addFloatTextAlt("魔法不够");
                                }
                            } else {
                                hero2.addFloatTextAlt("冷却时间不够");
                            }
                        }
                        break;
                    case 21:
                        if (ObjectiveChecker.stage != 0) {
                            if (cooldowns[hero2.cooldownSlot] > magicCosts[2][0] * 30) {
                                if (hero2.stats[3] > magicCosts[2][1]) {
                                    hero2.stats[3] = (short)(hero2.stats[3] - magicCosts[2][1]);
                                    hero2.setState((short)13);
                                    cooldowns[hero2.cooldownSlot] = 0;
                                } else {
                                    hero2.addFloatTextAlt("魔法不够");
                                }
                            } else {
                                hero2.addFloatTextAlt("冷却时间不够");
                            }
                        }
                        break;
                    // Row 3 leads to state 10, while rows 0 to 2 lead to states 11, 12 and 13.
                    case 22:
                        if (ObjectiveChecker.stage != 0) {
                            if (cooldowns[hero2.cooldownSlot] > magicCosts[3][0] * 30) {
                                if (hero2.stats[3] > magicCosts[3][1]) {
                                    hero2.stats[3] = (short)(hero2.stats[3] - magicCosts[3][1]);
                                    hero2.setState((short)10);
                                    cooldowns[hero2.cooldownSlot] = 0;
                                } else {
                                    hero2.addFloatTextAlt("魔法不够");
                                }
                            } else {
                                hero2.addFloatTextAlt("冷却时间不够");
                            }
                        }
                        break;
                }
                break;
            }
            // Running is handled by onStep, which can start a grab.
            case 1:
                onStep();
                break;
            // State 2 calls attackNearby on every tick. In external mode, actions 1 to 8 first add
            // a half-speed step (stats[13] / 2) along the matching axes through
            // moveInDirection(-1, …), then a full-speed move in direction 0 follows.
            case 2: {
                Hero hero2 = this;
                attackNearby();
                if (externalView) {
                    switch (hero2.actionId) {
                        case 1: hero2.moveInDirection(-1, 0, -hero2.stats[13] / 2); break;
                        case 2: hero2.moveInDirection(-1, 0, hero2.stats[13] / 2); break;
                        case 3: hero2.moveInDirection(-1, -hero2.stats[13] / 2, 0); break;
                        case 4: hero2.moveInDirection(-1, hero2.stats[13] / 2, 0); break;
                        case 5: hero2.moveInDirection(-1, -hero2.stats[13] / 2, -hero2.stats[13] / 2); break;
                        case 6: hero2.moveInDirection(-1, hero2.stats[13] / 2, -hero2.stats[13] / 2); break;
                        case 7: hero2.moveInDirection(-1, -hero2.stats[13] / 2, hero2.stats[13] / 2); break;
                        case 8: hero2.moveInDirection(-1, hero2.stats[13] / 2, hero2.stats[13] / 2); break;
                    }
                    hero2.moveInDirection(0, hero2.stats[13], hero2.stats[13]);
                    break;
                }
                if (hero2.turningBack) {
                    hero2.setState((short)0);
                    break;
                }
                switch (hero2.actionId) {
                    // With no input, stateTime is forced to -1 and then counts down while the hero
                    // keeps moving. On the sixth input-free tick it reaches -6 and the hero
                    // returns to state 0.
                    case 0:
                        if (hero2.stateTime > 0) {
                            hero2.stateTime = -1;
                        } else {
                            hero2.stateTime--;
                        }
                        if (hero2.stateTime < -5)
                            hero2.setState((short)0);
                        hero2.moveInDirection((int)hero2.attributes[15], (int)hero2.stats[13], (int)hero2.stats[13]);
                        break;
                    case 1: case 2: case 3: case 4:
                    case 5: case 6: case 7: case 8:
                        if (hero2.attributes[15] != hero2.layerNext) {
                            hero2.applyFacing();
                            hero2.applyLayer();
                        }
                        hero2.moveInDirection((int)hero2.attributes[15], (int)hero2.stats[13], (int)hero2.stats[13]);
                        break;
                    case 9: case 10: case 11: case 12:
                    case 13: case 14: case 15: case 16:
                        if (hero2.attributes[15] != hero2.layerNext) {
                            hero2.applyFacing();
                            hero2.applyLayer();
                        }
                        hero2.moveInDirection((int)hero2.attributes[15], (int)hero2.stats[13], (int)hero2.stats[13]);
                        break;
                    // Action 17 leads to state 4 and action 18 to state 9 from this state.
                    case 17:
                        hero2.setState((short)4);
                        break;
                    case 18:
                        hero2.setState((short)9);
                        break;
                }
                break;
            }
            // Melee chain states 5, 6 and 7. When the swing animation ends, a master card with
            // stats2[13] >= 0 fires on active frames, given hit box values 0 and 1; without such a
            // card attackNearby resolves the hit. Either way the layer is then set to the opposite
            // of the facing.
            case 5: case 6: case 7: { // 攻击
                Hero hero2 = this;
                if (isAnimEnd()) {
                    if (hero2.master != null && hero2.master.stats2[13] >= 0) {
                        if (hero2.master != null && hero2.isFrameInRange()) {
                            short x1 = hero2.getHitRect()[0];
                            short x2 = hero2.getHitRect()[1];
                            hero2.master.fire(hero2.attributes[16] == 1,
                                x1, hero2.attributes[9],
                                Math.abs(x2 - hero2.attributes[9]));
                        }
                    } else {
                        hero2.attackNearby();
                    }
                    hero2.layerNext = GameActor.oppositeOf(hero2.attributes[16]);
                    hero2.applyLayer();
                }
                switch (hero2.actionId) {
                    // With no input, on the idle frame a buffered press after a hit advances
                    // comboCount. Values 3 and 4 branch to states 12 and 13, and above 4 it is
                    // reset with no state change, while 1 or 2 fall through to setState(5 +
                    // comboCount). Without a buffered hit the chain ends in state 0.
                    case 0:
                        if (hero2.isIdleFrame()) {
                            if (hero2.attackHit && hero2.chargeCount > 0) {
                                hero2.chargeCount--;
                                hero2.comboCount++;
                                if (hero2.comboCount > 2) {
                                    if (hero2.comboCount == 3) hero2.setState((short)12);
                                    if (hero2.comboCount == 4) hero2.setState((short)13);
                                    if (hero2.comboCount > 4) hero2.comboCount = 0;
                                    break stateSwitch;
                                }
                                break;
                            }
                            hero2.setState((short)0);
                        }
                        break stateSwitch;
                    case 1: case 2: case 3: case 4:
                    case 5: case 6: case 7: case 8:
                        if (hero2.isIdleFrame())
                            hero2.setState((short)1);
                        if (hero2.attributes[15] != hero2.layerNext) {
                            hero2.applyFacing();
                            hero2.applyLayer();
                        }
                        break stateSwitch;
                    case 9: case 10: case 11: case 12:
                    case 13: case 14: case 15: case 16:
                        if (hero2.isIdleFrame())
                            hero2.setState((short)2);
                        if (hero2.attributes[15] != hero2.layerNext) {
                            hero2.applyFacing();
                            hero2.applyLayer();
                        }
                        break stateSwitch;
                    case 17:
                        hero2.setState((short)3);
                        break stateSwitch;
                    // An attack press buffers one charge. On the idle frame, a hit consumes it and
                    // moves to the next chain state, a miss restarts at state 5, and a count past
                    // 2 wraps to 0. E.g. in state 6 with a hit, comboCount goes from 1 to 2 and
                    // setState(7) follows.
                    case 18:
                        hero2.chargeCount++;
                        if (hero2.isIdleFrame()) {
                            if (hero2.attackHit && hero2.chargeCount > 0) {
                                hero2.chargeCount--;
                                hero2.comboCount++;
                            } else {
                                hero2.comboCount = 0;
                            }
                            if (hero2.comboCount > 2)
                                hero2.comboCount = 0;
                            break;
                        }
                        break stateSwitch;
                    default:
                        break stateSwitch;
                }
                hero2.setState((short)(5 + hero2.comboCount));
                break;
            }
            // State 9 keeps hitting and moving. Its idle frame returns to state 0 for no input or
            // actions 17 to 22, and to state 2 for any movement action.
            case 9: {
                Hero hero2 = this;
                attackNearby();
                hero2.isAnimEnd();
                switch (hero2.actionId) {
                    case 0:
                        if (hero2.isIdleFrame())
                            hero2.setState((short)0);
                        hero2.moveInDirection((int)hero2.attributes[15], (int)hero2.stats[13], (int)hero2.stats[13]);
                        break;
                    case 1: case 2: case 3: case 4:
                    case 5: case 6: case 7: case 8:
                        if (hero2.isIdleFrame())
                            hero2.setState((short)2);
                        if (hero2.attributes[15] != hero2.layerNext) {
                            hero2.applyFacing();
                            hero2.applyLayer();
                        }
                        hero2.moveInDirection((int)hero2.attributes[15], (int)hero2.stats[13], (int)hero2.stats[13]);
                        break;
                    case 9: case 10: case 11: case 12:
                    case 13: case 14: case 15: case 16:
                        if (hero2.isIdleFrame())
                            hero2.setState((short)2);
                        if (hero2.attributes[15] != hero2.layerNext) {
                            hero2.applyFacing();
                            hero2.applyLayer();
                        }
                        hero2.moveInDirection((int)hero2.attributes[15], (int)hero2.stats[13], (int)hero2.stats[13]);
                        break;
                    case 17:
                        if (hero2.isIdleFrame())
                            hero2.setState((short)0);
                        break;
                    case 18:
                        if (hero2.isIdleFrame())
                            hero2.setState((short)0);
                        break;
                    case 19:
                        if (hero2.isIdleFrame())
                            hero2.setState((short)0);
                        break;
                    case 20:
                        if (hero2.isIdleFrame())
                            hero2.setState((short)0);
                        break;
                    case 21:
                        if (hero2.isIdleFrame())
                            hero2.setState((short)0);
                        break;
                    case 22:
                        if (hero2.isIdleFrame())
                            hero2.setState((short)0);
                        break;
                }
                break;
            }
            // Like state 9 but without movement or turning.
            case 10: {
                Hero hero2 = this;
                attackNearby();
                switch (hero2.actionId) {
                    case 0:
                        if (hero2.isIdleFrame())
                            hero2.setState((short)0);
                        break;
                    case 1: case 2: case 3: case 4:
                    case 5: case 6: case 7: case 8:
                        if (hero2.isIdleFrame())
                            hero2.setState((short)2);
                        break;
                    case 9: case 10: case 11: case 12:
                    case 13: case 14: case 15: case 16:
                        if (hero2.isIdleFrame())
                            hero2.setState((short)2);
                        break;
                    case 17:
                        if (hero2.isIdleFrame())
                            hero2.setState((short)0);
                        break;
                    case 18:
                        if (hero2.isIdleFrame())
                            hero2.setState((short)0);
                        break;
                    case 19:
                        if (hero2.isIdleFrame())
                            hero2.setState((short)0);
                        break;
                    case 20:
                        if (hero2.isIdleFrame())
                            hero2.setState((short)0);
                        break;
                    case 21:
                        if (hero2.isIdleFrame())
                            hero2.setState((short)0);
                        break;
                    case 22:
                        if (hero2.isIdleFrame())
                            hero2.setState((short)0);
                        break;
                }
                break;
            }
            // Skill states 11, 12 and 13 allow turning but no movement; hits are resolved every
            // tick and the state ends on its idle frame.
            case 11: {
                Hero hero2 = this;
                stateTime++;
                switch (hero2.actionId) {
                    case 1: case 2: case 3: case 4:
                    case 5: case 6: case 7: case 8:
                        if (hero2.attributes[15] != hero2.layerNext) {
                            hero2.applyFacing();
                            hero2.applyLayer();
                        }
                        break;
                }
                hero2.attackNearby();
                if (hero2.isIdleFrame())
                    hero2.setState((short)0);
                break;
            }
            case 12: {
                Hero hero2 = this;
                stateTime++;
                switch (hero2.actionId) {
                    case 1: case 2: case 3: case 4:
                    case 5: case 6: case 7: case 8:
                        if (hero2.attributes[15] != hero2.layerNext) {
                            hero2.applyFacing();
                            hero2.applyLayer();
                        }
                        break;
                }
                hero2.attackNearby();
                if (hero2.isIdleFrame())
                    hero2.setState((short)0);
                break;
            }
            case 13: {
                Hero hero2 = this;
                stateTime++;
                switch (hero2.actionId) {
                    case 1: case 2: case 3: case 4:
                    case 5: case 6: case 7: case 8:
                        if (hero2.attributes[15] != hero2.layerNext) {
                            hero2.applyFacing();
                            hero2.applyLayer();
                        }
                        break;
                }
                hero2.attackNearby();
                if (hero2.isIdleFrame())
                    hero2.setState((short)0);
                break;
            }
            // Holding a grabbed enemy. Actions 3 and 11 after more than 3 ticks, or 25 at once,
            // turn to facing 0 and layer 1; actions 4 and 12 after more than 3 ticks, or 26, turn
            // to facing 1 and layer 0; action 18 keeps the current facing. Each of these paths
            // enters state 18.
            case 14: {
                Hero hero2 = this;
                stateTime++;
                switch (hero2.actionId) {
                    case 3: case 11:
                        if (hero2.stateTime > 3) {
                            hero2.facingNext = 0;
                            hero2.layerNext = 1;
                            hero2.applyFacing();
                            hero2.applyLayer();
                            hero2.setState((short)18);
                        }
                        break stateSwitch;
                    case 4: case 12:
                        if (hero2.stateTime > 3) break;
                        break stateSwitch;
                    case 18:
                        hero2.setState((short)18);
                        break stateSwitch;
                    case 25:
                        hero2.facingNext = 0;
                        hero2.layerNext = 1;
                        hero2.applyFacing();
                        hero2.applyLayer();
                        hero2.setState((short)18);
                        break stateSwitch;
                    case 26:
                        break;
                    default:
                        break stateSwitch;
                }
                hero2.facingNext = 1;
                hero2.layerNext = 0;
                hero2.applyFacing();
                hero2.applyLayer();
                hero2.setState((short)18);
                break;
            }
            // When the animation ends with a target held, the target is placed one unit ahead of
            // the hero on attributes[8] and one less on attributes[9], set to state 20 and passed
            // to its takeHit with (frame event - 1) * 20. The hold then ends.
            case 18: {
                Hero hero2 = this;
                if (isAnimEnd() && hero2.targetIndex != -1) {
                    Game.actors[hero2.targetIndex].layerNext = GameActor.oppositeOf(hero2.attributes[16]);
                    Game.actors[hero2.targetIndex].facingNext = hero2.attributes[16];
                    if (hero2.attributes[16] == 0) {
                        Game.actors[hero2.targetIndex].attributes[8] = (short)(hero2.attributes[8] - 1);
                    } else {
                        Game.actors[hero2.targetIndex].attributes[8] = (short)(hero2.attributes[8] + 1);
                    }
                    Game.actors[hero2.targetIndex].attributes[9] = (short)(hero2.attributes[9] - 1);
                    Game.actors[hero2.targetIndex].setState((short)20);
                    int frames;
                    if (hero2.master == null) {
                        frames = Game.animations[hero2.attributes[6]].getFrameEvent(hero2.attributes[7], hero2.animCounters[0]);
                    } else {
                        Animation anim = Game.animations[hero2.master.attributes[6]];
                        short state = hero2.attributes[7];
                        frames = anim.getFrameEvent(state + Card.getSequenceOffset(), hero2.animCounters[0]);
                    }
                    Game.actors[hero2.targetIndex].takeHit(hero2, (frames - 1) * 20);
                    hero2.targetIndex = -1;
                }
                if (hero2.isIdleFrame())
                    hero2.setState((short)0);
                // Action 20 during state 18 switches to state 12, overriding the idle-frame return
                // to state 0 made just above.
                switch (hero2.actionId) {
                    case 20:
                        hero2.setState((short)12);
                        break;
                }
                break;
            }
            case 19: {
                if (isIdleFrame())
                    setState((short)0);
                break;
            }
            case 20: {
                attackNearby();
                if (isIdleFrame())
                    setState((short)0);
                break;
            }
            // State 21, reached after 41 idle ticks, ends on its idle frame or at once on any
            // positive actionId.
            case 21: {
                if (isIdleFrame())
                    setState((short)0);
                if (actionId > 0)
                    setState((short)0);
                break;
            }
            case 22: {
                if (isIdleFrame())
                    setState((short)0);
                attackNearby();
                moveInDirection((int)attributes[15], (int)stats[13], (int)stats[13]);
                break;
            }
            case 23: {
                if (isIdleFrame())
                    setState((short)0);
                break;
            }
            case 24: {
                if (isIdleFrame())
                    setState((short)0);
                break;
            }
            case 25: {
                if (isIdleFrame())
                    setState((short)22);
                moveInDirection((int)attributes[15], (int)stats[13], (int)stats[13]);
                break;
            }
            case 29: {
                if (isIdleFrame())
                    setState((short)22);
                moveInDirection((int)attributes[15], (int)stats[13], (int)stats[13]);
                break;
            }
            // States 33 and 34, entered on a fatal hit or instantKill, run onDying on every tick.
            case 33: case 34:
                onDying();
                break;
            // State 36 writes stats[5] = attributes[22] + 5000 and stats[29] = 10 on every tick
            // while hitting whatever is in reach; initialize set stats[5] from attributes[22]
            // alone.
            case 36: {
                stats[5] = (short)(attributes[22] + 5000);
                stats[29] = 10;
                attackNearby();
                if (isIdleFrame())
                    setState((short)0);
                break;
            }
            // Forces speed stats[13] to 12, where setState had put 5, and picks layer 0, 5 or 7
            // from the input: 0 for no input and actions 3, 4, 11 and 12, 5 for 1, 5, 6, 9, 13 and
            // 14, and 7 for the rest. It then hits and moves every tick.
            case 37: {
                Hero hero2 = this;
                switch (actionId) {
                    case 0:
                        hero2.stats[13] = 12;
                        hero2.layerNext = 0;
                        hero2.applyLayer();
                        break;
                    case 1: case 6: case 9: case 14:
                        hero2.stats[13] = 12;
                        hero2.layerNext = 5;
                        hero2.applyLayer();
                        break;
                    case 2: case 8: case 10: case 16:
                        hero2.stats[13] = 12;
                        hero2.layerNext = 7;
                        hero2.applyLayer();
                        break;
                    case 3: case 11:
                        hero2.stats[13] = 12;
                        hero2.layerNext = 0;
                        hero2.applyLayer();
                        break;
                    case 4: case 12:
                        hero2.stats[13] = 12;
                        hero2.layerNext = 0;
                        hero2.applyLayer();
                        break;
                    case 5: case 13:
                        hero2.stats[13] = 12;
                        hero2.layerNext = 5;
                        hero2.applyLayer();
                        break;
                    case 7: case 15:
                        hero2.stats[13] = 12;
                        hero2.layerNext = 7;
                        hero2.applyLayer();
                        break;
                }
                hero2.attackNearby();
                hero2.moveInDirection((int)hero2.attributes[15], (int)hero2.stats[13], (int)hero2.stats[13]);
                break;
            }
            // Refills stats[3] to stats[4] on every tick and moves the hero to x = Game.cameraX +
            // 0x58 unless the layer-2 tile there reads 1.
            case 38: {
                Hero hero2 = this;
                stats[3] = hero2.stats[4];
                TileMap map = Game.map;
                if (map.getTileValue((byte)2, Game.cameraX + 0x58, hero2.attributes[9]) != 1)
                    hero2.attributes[8] = (short)(Game.cameraX + 0x58);
                if (hero2.isIdleFrame())
                    hero2.setState((short)0);
                hero2.attackNearby();
                break;
            }
            case 39: {
                if (isIdleFrame())
                    setState((short)0);
                break;
            }
            case 40: {
                if (isIdleFrame())
                    setState((short)0);
                break;
            }
            // Restores the skillOrder entry into attributes[6] and ends the item toggle when the
            // animation reaches its idle frame.
            case 41: {
                if (isIdleFrame()) {
                    setState((short)0);
                    attributes[6] = skillOrder[Game.currentLevel][selectedIndex];
                    waitingUse = false;
                }
                break;
            }
            case 100:
                onScriptedWalk();
                break;
        }

        // After a finished animation with no hit, getTickAdjust() is added to animCounters[1];
        // isAnimEnd() reports true only while that counter is 0.
        if (isAnimEnd() && !attackHit) {
            animCounters[1] += getTickAdjust();
        }

        // 脚下地块检测
        TileMap map = Game.map;
        // pendingMove latches standing on a layer-2 tile of value 3: the -1 variant of effect 8
        // fires once on entry, while the 0 variant is sent on every tick off such tiles. setState
        // sends the -1 variant again, with 6 or 7 chosen by state, while the latch is set.
        if (map.getTileValue((byte)2, attributes[8], attributes[9]) == 3) {
            if (!pendingMove) {
                pendingMove = true;
                setEffect(8, Game.frameSeed, (short)6, attributes[8], attributes[9], (byte)-1);
            }
        } else {
            pendingMove = false;
            setEffect(8, Game.frameSeed, (short)6, attributes[8], attributes[9], (byte)0);
        }
        return false;
    }

    // 跑动碰撞检测
    public final void onStep() {
        // The grab check runs only when the run animation has ended and nothing is held. The first
        // enemy that is in the same lane, active, hittable and overlapping the hero's hit box
        // becomes the target; it is turned to face the hero, set to state 10 one unit ahead on x
        // and one less on y, and the hero enters state 14.
        if (isAnimEnd() && targetIndex == -1) {
            Hero hero = this;
            targetIndex = -1;
            int i = 0;
            while (true) {
                boolean found;
                if (i < Game.enemyCount) {
                    if (Game.actors[Game.enemyIds[i]] == null ||
                        !hero.isNearY(Game.actors[Game.enemyIds[i]]) ||
                        !Game.actors[Game.enemyIds[i]].hasActiveFlag() ||
                        !Game.actors[Game.enemyIds[i]].isHittable() ||
                        !GameUtil.rectsOverlap(hero.getHitRect(), Game.actors[Game.enemyIds[i]].getBodyRect())) {
                        i++;
                        continue;
                    }
                    hero.targetIndex = Game.enemyIds[i];
                    found = true;
                } else {
                    found = false;
                }
                if (found) {
                    Game.actors[targetIndex].facingNext = attributes[16] == 0 ? (short)1 : (short)0;
                    Game.actors[targetIndex].setState((short)10);
                    if (attributes[16] == 0) {
                        Game.actors[targetIndex].attributes[8] = (short)(attributes[8] - 1);
                    } else {
                        Game.actors[targetIndex].attributes[8] = (short)(attributes[8] + 1);
                    }
                    Game.actors[targetIndex].attributes[9] = (short)(attributes[9] - 1);
                    setState((short)14);
                    return;
                }
                break;
            }
        }
        // Without a grab, a reversal stops the run. Otherwise movement actions steer and move at
        // speed stats[13], skill-move actions keep the run without a move here, 17 enters state 3,
        // and 18 picks up a card or starts the attack chain as state 0 does.
        if (turningBack) {
            setState((short)0);
            return;
        }
        switch (actionId) {
            case 0:
                setState((short)0);
                break;
            case 1: case 2: case 3: case 4:
            case 5: case 6: case 7: case 8:
                if (attributes[15] != layerNext) {
                    applyFacing();
                    applyLayer();
                }
                moveInDirection((int)attributes[15], (int)stats[13], (int)stats[13]);
                break;
            case 9: case 10: case 11: case 12:
            case 13: case 14: case 15: case 16:
                break;
            case 17:
                setState((short)3);
                break;
            case 18: {
                boolean found = false;
                for (int i = 0; i < Game.cardCount; i++) {
                    Card card;
                    if ((card = (Card)Game.getActor(Game.cardIds[i])) != null && card.collidesWith(this)) {
                        card.attachTo(this);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    setState((short)5);
                    break;
                }
                setState((short)19);
                break;
            }
        }
    }

    /**
     * On each idle frame of the dying animation, stats[29] drops by one, flag 8192 is set and
     * flags 16 and 8 are cleared; takeHit and isHittable both test these flags. Movement continues
     * on every tick.
     */
    public final void onDying() {
        if (isIdleFrame()) {
            stats[29]--;
            setFlag(8192);
            clearFlag(16);
            clearFlag(8);
        }
        moveInDirection((int)attributes[15], (int)stats[13], (int)stats[13]);
    }

    /**
     * Walks toward walkTargetX first, then walkTargetY, one axis at a time: dir is 1 when the
     * target lies further along x, 0 when behind, and 3 or 2 for y.
     */
    public final void onScriptedWalk() {
        int dir = 0;

        if (attributes[8] < walkTargetX) dir = 1;
        else if (attributes[8] > walkTargetX) dir = 0;
        else if (attributes[9] < walkTargetY) dir = 3;
        else if (attributes[9] > walkTargetY) dir = 2;

        if (dir != attributes[15])
            setLayer((short)dir);
        facingNext = GameActor.dirSign((short)dir);
        applyFacing();

        // moveInDirection expects 0 and 1 swapped relative to dir, so facingDir exchanges them.
        // Each failed move counts toward walkStallCount.
        facingDir = (byte)dir;
        if (dir == 0) facingDir = 1;
        if (dir == 1) facingDir = 0;
        if (!moveInDirection(facingDir, 0, 0))
            walkStallCount++;

        // Overshoot along the current direction is clamped back to the target using mapX and mapY.
        switch (attributes[15]) {
            case 0: if (mapX > walkTargetX) attributes[8] = walkTargetX; break;
            case 1: if (mapX < walkTargetX) attributes[8] = walkTargetX; break;
            case 2: if (mapY < walkTargetY)   attributes[9] = walkTargetY;   break;
            case 3: if (mapY > walkTargetY)   attributes[9] = walkTargetY;   break;
        }

        // The walk ends after 4 failed moves or on arrival. The hero enters state 0 and turns to
        // walkEndDir, and if flag 2048 was set it is cleared and GameActor.walkerCount is lowered.
        if (walkStallCount >= 4 ||
            (attributes[8] == walkTargetX && attributes[9] == walkTargetY)) {
            setState((short)0);
            setLayer(walkEndDir);
            facingNext = GameActor.dirSign(walkEndDir);
            applyFacing();
            if (hasFlag(2048)) {
                clearFlag(2048);
                GameActor.walkerCount--;
            }
        }
    }

    // 渲染英雄主角动画以及装备动画
    public final void paint(Graphics g, int screenX, int screenY) {
        // Without a master card, the hero's own animation (or externalMap) is drawn, mirrored when
        // attributes[16] is 0; flag 4 selects the draw overload with an extra null argument.
        // Frames are drawn when flashTimer is negative or a positive even value, so after it is
        // set to 40 the odd values and 0 are skipped.
        if (master == null) {
            Animation anim = getAnimation();
            if (externalView) anim = externalMap;
            if (anim == null) return;
            if (testFlag(4)) {
                if (flashTimer < 0 || (flashTimer > 0 && flashTimer % 2 == 0)) {
                    anim.draw(g, attributes[7], animCounters[0], screenX, screenY,
                              attributes[16] == 0, null);
                }
            } else if (flashTimer < 0 || (flashTimer > 0 && flashTimer % 2 == 0)) {
                anim.draw(g, attributes[7], animCounters[0], screenX, screenY,
                          attributes[16] == 0);
            }
        }
        // With a master card, the card's animation is drawn at the shifted sequence under the same
        // blink rule, then the card paints itself on top.
        if (master != null) {
            if (flashTimer < 0 || (flashTimer > 0 && flashTimer % 2 == 0)) {
                Animation anim = master.getAnimation();
                anim.draw(g, attributes[7] + Card.getSequenceOffset(), animCounters[0],
                          screenX, screenY, attributes[16] == 0);
            }
            master.paint(g, screenX, screenY);
        }
        // Hints and status icons are drawn only while flag 8192 is clear.
        if (!hasFlag(8192)) {
            drawFloatingHints(g, screenX, screenY);
            if (attributes[3] != 8 && !testFlag(8)) {
                testFlag(16);
            }
            drawStatusIcons(g, screenX, screenY - 50);
            drawPendingIcon(g, screenX, screenY - 55);
        }
        // The effect from checkLevelUp plays sequence 40 of the hero's animation on its own
        // counters, advanced inside paint, and stops when both counters come back to 0.
        if (showEffect) {
            Animation anim = getAnimation();
            anim.nextFrame((short)40, effectInfo);
            if (effectInfo[0] == 0 && effectInfo[1] == 0) {
                showEffect = false;
                return;
            }
            anim.draw(g, 40, effectInfo[0], screenX, screenY, false);
        }
    }

    public final byte[][] getFrameData() {
        return null;
    }

    public final boolean isHittable() {
        // A stats[1] of exactly -1 makes the hero unhittable. Otherwise flags 16 and 8 must be
        // set, 8192 must be clear, the state must be outside the listed grab, skill and special
        // states, and flashTimer must not be positive, so the blink after states 20, 33 or 34 also
        // protects the hero.
        if (stats != null && stats[1] == -1)
            return false;
        if (hasFlag(16) && hasFlag(8) && !hasFlag(8192)) {
            if (attributes[3] != 33 && attributes[3] != 20 && attributes[3] != 34
                && attributes[3] != 23 && attributes[3] != 25 && attributes[3] != 11
                && attributes[3] != 22 && attributes[3] != 37 && attributes[3] != 39
                && attributes[3] != 40 && attributes[3] != 41 && attributes[3] != 38
                && flashTimer <= 0) {
                return true;
            }
        }
        return false;
    }

    public final void resetSkillCooldowns(int group) {
        // Resets the progress and counter of one skillConfigs row, or of every row when group is
        // -1; rows marked -2 stay as they are. The cooldowns array is not touched.
        if (group == -1) {
            for (int i = 0; i < skillConfigs.length; i++) {
                if (skillConfigs[i][0] != -2) {
                    skillConfigs[i][0] = 0;
                    skillConfigs[i][counterIdx] = 0;
                }
            }
            return;
        }
        if (skillConfigs[group][0] != -2) {
            skillConfigs[group][0] = 0;
            skillConfigs[group][counterIdx] = 0;
        }
    }

    public final void checkSkillRequirements() {
        // Advances each row in progress by one step when BitFlags.test matches the mask for its
        // current step, restarting its counter; finishing the last step marks the row -1 for
        // updateState. Any call that does not match resets the row. E.g. row 1 goes 0 → 1 → -1 on
        // two matching calls.
        for (int i = 0; i < skillConfigs.length; i++) {
            int row = skillConfigs[i][0];
            if (row >= 0) {
                if (BitFlags.test(skillRequirements[i][row])) {
                    skillConfigs[i][0]++;
                    skillConfigs[i][counterIdx] = 0;
                    if (skillConfigs[i][0] >= skillRequirements[i].length)
                        skillConfigs[i][0] = -1;
                } else {
                    resetSkillCooldowns(i);
                }
            }
        }
    }

    // 设置状态，处理动画过渡
    public final void setState(short newState) {
        // While ObjectiveChecker.stage is 0, only states 0, 1, 2 and 21 are accepted; any other
        // request re-enters the state stored in pendingAction.
        if (ObjectiveChecker.stage == 0) {
            switch (newState) {
                case 0: case 1: case 2: case 21: break;
                default: newState = pendingAction; break;
            }
        }
        pendingAction = newState;
        // Every state change closes the menu, restores the confirmed selection, keeps the old
        // state in savedState and restarts stateTime before the pending facing and layer are
        // applied.
        GameActor.clearFrameEffects();
        menuOpen = false;
        selectedIndex = lastSelected;
        savedState = attributes[3];
        attributes[3] = newState;
        stateTime = 0;
        applyFacing();
        applyLayer();

        switch (savedState) {
            case 0: comboCount = 0; break;
            default: break;
        }

        // Entry resets per state: 1 and 5 to 7 drop the grab target, 5 to 7 fix comboCount at 0 to
        // 2 and clear buffered presses, 9 and 11 to 13 set the layer opposite to the facing, 20,
        // 33 and 34 start the 40-tick blink, and 25 expires the master card.
        switch (attributes[3]) {
            case 1: targetIndex = -1; break;
            case 5: chargeCount = 0; comboCount = 0; targetIndex = -1; break;
            case 6: chargeCount = 0; comboCount = 1; targetIndex = -1; break;
            case 7: chargeCount = 0; comboCount = 2; targetIndex = -1; break;
            case 8: case 10: attackHit = false; break;
            case 9: case 11: case 12: case 13:
                layerNext = GameActor.oppositeOf(attributes[16]);
                applyLayer();
                break;
            case 20: flashTimer = 40; break;
            case 25:
                if (master != null) master.onExpire();
                break;
            case 33: flashTimer = 40; break;
            case 34: flashTimer = 40; break;
        }

        // lateUpdate must run after attributes[3] changes because it picks the frame from the new
        // state. Speed stats[13] returns to 5 on every change, and state 37 raises it again.
        lateUpdate();
        stats[13] = 5;

        if (pendingMove) {
            boolean moving = false;
            switch (attributes[3]) {
                case 0: case 1: moving = true; break;
            }
            if (moving) {
                setEffect(8, Game.frameSeed, (short)6, attributes[8], attributes[9], (byte)-1);
            } else {
                setEffect(8, Game.frameSeed, (short)7, attributes[8], attributes[9], (byte)-1);
            }
        }
    }

    // 攻击附近敌对目标
    private void attackNearby() {
        // Hits are resolved only on a tick where the animation has ended and the frame event is
        // active. Enemies must share the hero's lane unless GameActor.ignoreLanes is set, and must
        // be active, hittable and overlapping the hero's hit box.
        if (isAnimEnd() && isFrameInRange()) {
            attackHit = false;
            for (int i = 0; i < Game.enemyCount; i++) {
                GameActor actor;
                if ((actor = Game.actors[Game.enemyIds[i]]) != null &&
                    (isNearY(actor) && !GameActor.ignoreLanes || GameActor.ignoreLanes) &&
                    actor.hasActiveFlag() && actor.isHittable() &&
                    GameUtil.rectsOverlap(getHitRect(), actor.getBodyRect())) {

                    // The victim's stats[27] is a percent chance of going to state 9 instead of
                    // taking damage; enemies in states 4 to 8 get a third of it. E.g. with
                    // stats[27] at 30 the chance is 10% in states 4 to 8 and 30% otherwise. A
                    // damaged enemy is knocked into state 13 + getFrameParam().
                    if ((actor.attributes[3] == 4 || actor.attributes[3] == 5 ||
                         actor.attributes[3] == 6 || actor.attributes[3] == 7 ||
                         actor.attributes[3] == 8) &&
                        GameUtil.rollPercent(actor.stats[27] / 3)) {
                        actor.setState((short)9);
                    } else if (actor.attributes[3] == 4 || actor.attributes[3] == 5 ||
                               actor.attributes[3] == 6 || actor.attributes[3] == 7 ||
                               actor.attributes[3] == 8 ||
                               !GameUtil.rollPercent(actor.stats[27])) {
                        actor.layerNext = GameActor.orderFlag(actor.attributes[8], attributes[8]);
                        actor.setState((short)(13 + getFrameParam()));
                        // Extra damage is (frame event - 1) * 20, e.g. event 4 adds 60, and events
                        // above 3 also start screen effect 1 with 400.
                        int frames;
                        if (master == null) {
                            frames = Game.animations[attributes[6]]
                                .getFrameEvent(attributes[7], animCounters[0]);
                        } else {
                            Animation anim = Game.animations[master.attributes[6]];
                            short state = attributes[7];
                            frames = anim.getFrameEvent(state + Card.getSequenceOffset(), animCounters[0]);
                        }
                        actor.takeHit(this, (frames - 1) * 20);
                        if (frames > 3) {
                            Game.startScreenEffect(1, 400);
                        }
                        // Each hit adds 20 to comboTimer and rounds down to a multiple of 20, so
                        // comboTimer / 20 counts hits. Every tenth hit pays (hits / 10)² * 100
                        // gold, e.g. 100 at 10 hits and 400 at 20; the % 10 test always holds
                        // after the rounding.
                        attackHit = true;
                        comboTimer += 20;
                        comboTimer = comboTimer / 20 * 20;
                        if (comboTimer / 20 / 10 > 0 && comboTimer / 20 % 10 == 0 &&
                            comboTimer % 10 == 0) {
                            addGold(comboTimer / 20 / 10 * (comboTimer / 20 / 10) * 100);
                        }

                        // Attack states 5 to 13 also pay 2 + 2 * hits, e.g. 22 gold at 10 hits,
                        // and state 37 pays 500 per hit.
                        switch (attributes[3]) {
                            case 5: addGold(2 + (comboTimer / 20 << 1)); break;
                            case 6: addGold(2 + (comboTimer / 20 << 1)); break;
                            case 7: addGold(2 + (comboTimer / 20 << 1)); break;
                            case 8: addGold(2 + (comboTimer / 20 << 1)); break;
                            case 9: addGold(2 + (comboTimer / 20 << 1)); break;
                            case 10: addGold(2 + (comboTimer / 20 << 1)); break;
                            case 11: addGold(2 + (comboTimer / 20 << 1)); break;
                            case 12: addGold(2 + (comboTimer / 20 << 1)); break;
                            case 13: addGold(2 + (comboTimer / 20 << 1)); break;
                            case 37: addGold(500); break;
                        }
                    } else {
                        actor.setState((short)9);
                    }
                }
            }

            // 检查其他可受击对象
            Hero hero = this;
            // Objects in Game.objectIds are hit by the same lane, hittable and overlap tests, but
            // with no state-9 roll, no gold and no change to comboTimer.
            for (int i = 0; i < Game.objectCount; i++) {
                GameActor actor;
                if ((actor = Game.actors[Game.objectIds[i]]) != null &&
                    hero.isNearY(actor) && actor.isHittable() &&
                    GameUtil.rectsOverlap(hero.getHitRect(), actor.getBodyRect())) {

                    int frames;
                    if (hero.master == null) {
                        frames = Game.animations[hero.attributes[6]]
                            .getFrameEvent(hero.attributes[7], hero.animCounters[0]);
                    } else {
                        Animation anim = Game.animations[hero.master.attributes[6]];
                        short state = hero.attributes[7];
                        frames = anim.getFrameEvent(state + Card.getSequenceOffset(), hero.animCounters[0]);
                    }
                    actor.takeHit(hero, (frames - 1) * 20);
                    hero.attackHit = true;
                }
            }

            GameUtil.randomBelow(2);
        }
    }

    // 被攻击，扣除生命
    public final boolean takeHit(GameActor other, int amount) {
        // Ignored once flag 8192 is set. Damage is the attacker's stats[5] plus amount, e.g. 30 +
        // (3 - 1) * 20 = 70, shown as the text "-70". Reaching 0 or less enters state 33 and sets
        // flag 16384. A held target is released into state 1 even when the hit is not fatal.
        if (hasFlag(8192)) return false;
        stats[1] -= other.stats[5] + amount;
        addComment("-" + (other.stats[5] + amount));
        if (stats[1] <= 0) {
            setState((short)33);
            setFlag(16384);
        }
        if (targetIndex != -1) {
            Game.actors[targetIndex].setState((short)1);
            targetIndex = -1;
        }
        return true;
    }

    public final void instantKill() {
        // Skipped once flag 8192 is set. Otherwise any master card expires first, then 50000 is
        // taken from stats[1], and state 33 and flag 16384 follow if the result is 0 or less.
        if (hasFlag(8192)) return;
        if (master != null) master.onExpire();
        stats[1] -= 50000;
        if (stats[1] <= 0) {
            setState((short)33);
            setFlag(16384);
        }
    }

    public static void addGold(int amount) {
        totalGold += amount;
    }

    private void cycleItemIndex() {
        // Steps selectedIndex forward through this level's skillOrder and wraps to 0 past the end;
        // an empty list leaves it at 0.
        if (selectedIndex < skillOrder[Game.currentLevel].length) {
            selectedIndex++;
        }
        if (selectedIndex >= skillOrder[Game.currentLevel].length) {
            selectedIndex = 0;
        }
    }

    public static void setExternalMap(Animation map) {
        // External mode stays on until clearExternalMap is called; getMode reports 2 while it is
        // on.
        externalView = true;
        externalMap = map;
    }

    public static void clearExternalMap() {
        externalView = false;
    }

    public static short getMode() {
        if (externalView) return 2;
        return 0;
    }

    // 检查升级
    public final int checkLevelUp() {
        // Consumes stats[32] in steps of stats[11] while it covers the requirement, raising
        // stats[16] by one per step up to the cap stats[35]; at the cap the remainder is still
        // consumed. Each new level calls setLevel, which can change stats[11] for the next round.
        // Returns the level read in the last step, or -1 when nothing was consumed.
        short level = -1;
        while (stats[32] >= stats[11]) {
            showEffect = true;
            stats[32] -= stats[11];
            if ((level = stats[16]) < stats[35]) {
                level++;
                stats[16] = level;
                stats[36]++;
                addFloatTextAlt("升级");
                setLevel(level, false);
            }
        }
        return level;
    }

    // 设置英雄等级，更新各项属性
    public final void setLevel(int level, boolean fromLoad) {
        // For each of stats 0 to 11 whose four coefficients are not all 0, adds computeStat(level)
        // - computeStat(level - 1), or the full computeStat(level) when fromLoad is true. E.g.
        // coefficients {0,0,100,0} add 1 per level, and loading at level 3 adds 3. stats[1] and
        // stats[3] are then refilled, and each skill slot gets one refillSlot call when level > 0.
        stats[16] = (short)level;
        for (int i = 0; i <= 11; i++) {
            short[] table = GameData.statTables[attributes[14]][i];
            if (table[0] != 0 || table[1] != 0 || table[2] != 0 || table[3] != 0) {
                stats[i] += (short)(computeStat(level, table) -
                    (fromLoad ? (short)0 : computeStat(level - 1, table)));
            }
        }
        stats[1] = stats[2];
        stats[3] = stats[4];
        if (level > 0) {
            Hero hero = this;
            for (int i = 0; i < hero.skillSlots.length; i++) {
                if (hero.skillSlots[i] != null) {
                    hero.refillSlot(i);
                }
            }
        }
    }

    private static final short computeStat(int level, short[] table) {
        // Cubic in level with coefficients scaled by 100, truncated by integer division; e.g.
        // {1,0,0,0} at level 10 gives 1000 / 100 = 10.
        return (short)((table[0] * level * level * level +
                        table[1] * level * level +
                        table[2] * level +
                        table[3]) / 100);
    }

    public final String getName() {
        short state = attributes[14];
        return GameData.nameTable[state][0];
    }

    public static final void recordId(int id) {
        // Ids are stored as decimal strings, so recordId(7) twice leaves a single "7".
        if (!recentIds.contains(String.valueOf(id))) {
            recentIds.addElement(String.valueOf(id));
        }
    }

    public static Card findItem(String name) {
        Card card;
        // Looks up a serial key in equippedItems first, then in inventory; returns null when
        // neither table holds it.
        if ((card = (Card)equippedItems.get(name)) == null) {
            card = (Card)inventory.get(name);
        }
        return card;
    }

    private static int countItems() {
        // Capacity measure: one per card in equippedItems plus the stack counts stats2[2] of
        // inventory cards that are not type 4 and have a count of 0 or more. addItem and
        // collectItem test it before adding, so the total can end one step above 500.
        int size = equippedItems.size();
        short total = 0;
        Enumeration enumeration = inventory.keys();
        while (enumeration.hasMoreElements()) {
            String key = (String)enumeration.nextElement();
            Card card;
            short count;
            if ((card = (Card)inventory.get(key)).getType() != 4 &&
                (count = card.stats2[2]) >= 0) {
                total += count;
            }
        }
        return size + total;
    }

    public static boolean addItem(Card card) {
        // Raises the card's count, registers it under the serial returned by addSerial, and
        // advances nextId once more, so consecutive addItem calls use serials two apart.
        if (countItems() > 500) return false;
        card.addCount(1);
        equippedItems.put(String.valueOf(card.addSerial((int)(nextId++))), card);
        nextId++;
        return true;
    }

    public final boolean equipItem(Card card) {
        // Refuses when the level stats[16] is below the card's attribute 2. The slot equals the
        // card type 0 to 4; the current occupant is removed first, with its bonuses subtracted,
        // then the new card's getSequence() values are added to stats index by index and clamped.
        int id = card.getKey();
        Hero hero = this;
        Card card1 = (Card)equippedItems.get(String.valueOf(id));
        if (hero.stats[16] < card1.getAttribute(2))
            return false;

        int slot = -1;
        switch (card1.getType()) {
            case 0: slot = 0; break;
            case 1: slot = 1; break;
            case 2: slot = 2; break;
            case 3: slot = 3; break;
            case 4: slot = 4; break;
        }
        if (hero.equipSlots[slot] != -1)
            hero.removeById(hero.equipSlots[slot]);
        hero.equipSlots[slot] = id;
        short[] box = card1.getSequence();
        for (int i = 0; i < box.length; i++) {
            if (box[i] != 0) {
                hero.stats[i] += box[i];
            }
        }
        hero.clampStats();
        return true;
    }

    private boolean removeById(int id) {
        // Undoes equipItem for one card: empties its type slot and subtracts its bonuses, while
        // the card stays in equippedItems.
        Card card = (Card)equippedItems.get(String.valueOf(id));
        int slot = -1;
        switch (card.getType()) {
            case 0: slot = 0; break;
            case 1: slot = 1; break;
            case 2: slot = 2; break;
            case 3: slot = 3; break;
            case 4: slot = 4; break;
        }
        equipSlots[slot] = -1;
        short[] box = card.getSequence();
        for (int i = 0; i < box.length; i++) {
            if (box[i] != 0) {
                stats[i] -= box[i];
            }
        }
        clampStats();
        return true;
    }

    public final boolean unequipItem(Card card) {
        return removeById(card.getKey());
    }

    // 拾取物品
    public static boolean collectItem(Card card) {
        // Type 1 cards whose name matches an itemNames entry are counted in itemCounts and
        // itemFlags and announced with text 1. The card then joins an existing inventory stack
        // that Card.sameName matches, or becomes a new stack under a fresh serial; either way the
        // stack count stats2[2] rises by one.
        if (countItems() > 500) return false;
        if (card != null && card.getType() == 1) {
            String name = card.getNameText();
            for (int i = 0; i < itemNames.length; i++) {
                if (name.equals(itemNames[i])) {
                    markItemOwned(i);
                }
            }
            Game.showText(1, card.getNameText(), 0xFCFBBA, 0x613205);
        }

        Enumeration enumeration = inventory.keys();
        while (enumeration.hasMoreElements()) {
            String name = (String)enumeration.nextElement();
            Card card1;
            if (Card.sameName(card1 = (Card)inventory.get(name), card)) {
                card1.stats2[2]++;
                return true;
            }
        }
        card.stats2[2]++;
        inventory.put(String.valueOf(card.addSerial((int)(nextId++))), card);
        return true;
    }

    public static void discardItem(Card card, int count) {
        // Lowers the count by one; once it reaches 0, the card is removed from equippedItems for
        // category 0 or from inventory for category 1.
        card.addCount(-1);
        if (card.getCount() <= 0) {
            if (card.getCategory() == 0) {
                equippedItems.remove(String.valueOf(card.getKey()));
                return;
            }
            if (card.getCategory() == 1) {
                inventory.remove(String.valueOf(card.getKey()));
            }
        }
    }

    public final boolean consumeItem(Card card) {
        // Returns false when the inventory card's count is 0 or less. Attribute 6 chooses the
        // mode: 0 or less adds only index 11 of getSequence() to stats[32], the value checkLevelUp
        // consumes, while a positive value is passed to addModifier for each of stats 0 to 11.
        int id = card.getKey();
        GameActor actor = this;
        Card card1;
        if ((card1 = (Card)inventory.get(String.valueOf(id))).getCount() > 0) {
            short[] box = card1.getSequence();
            short amount = card1.getAttribute(6);
            short[] box1 = box;
            short amt = amount;
            GameActor actor1 = actor;
            if (amt <= 0) {
                for (short s = 0; s <= 11; s++) {
                    if (s == 11 && actor1 instanceof Hero) {
                        actor1.stats[32] += box1[s];
                    }
                }
            } else {
                for (short s = 0; s <= 11; s++) {
                    actor1.addModifier(s, box1[s], (short)amt);
                }
            }
            // getSlots() holds (effect id, flag) pairs. Flag 1 adds the status effect and
            // announces it with a 30% chance; any other flag removes it and announces the removal.
            short[] ids = card1.getSlots();
            for (int i = 0; i < ids.length; i += 2) {
                if (ids[i + 1] == 1) {
                    if (actor.addStatusEffect(ids[i]) &&
                        GameUtil.isChance(30)) {
                        actor.addFloatTextAlt("" + GameData.effectNames[ids[i]]);
                    }
                } else {
                    if (actor.removeStatusEffect(ids[i])) {
                        actor.addFloatTextAlt("减" + GameData.effectNames[ids[i]]);
                    }
                }
            }
            // Attribute 2 of 5 or 6 revives the actor: flags 8 and 16 are set, 16384, 8192 and
            // 4096 cleared, stats[1] and stats[3] set to 1, and effects, modifiers and hints
            // cleared. State 0 is entered before the stat change is applied.
            if (card1.getAttribute(2) == 5 || card1.getAttribute(2) == 6) {
                // 复活道具：恢复存活标志并清除死亡状态
                GameActor actor2 = actor;
                actor.setFlag(8);
                actor2.setFlag(16);
                actor2.clearFlag(16384);
                actor2.clearFlag(8192);
                actor2.clearFlag(4096);
                actor2.stats[1] = 1;
                actor2.stats[3] = 1;
                actor2.clearStatusEffects();
                actor2.removeModifiers();
                actor2.floatingHints.removeAllElements();
                actor2.setState((short)0);
                actor.applyStatChange(box, true, false, true);
                actor.addFloatTextAlt("复活");
            } else {
                // For other cards the second argument is true only when attribute 2 is 0, 1 or 4.
                // One unit is discarded afterwards in either case.
                actor.applyStatChange(box,
                    card1.getAttribute(2) == 0 || card1.getAttribute(2) == 1 ||
                    card1.getAttribute(2) == 4,
                    true, true);
            }
            discardItem(card1, 1);
            card1.getId();
            return true;
        }
        return false;
    }

    public static boolean removeOne(Card card) {
        int id = card.getKey();
        Card card1;
        int count;
        // Lowers the stack count by one and deletes the entry when it would reach 0.
        if ((count = (card1 = (Card)inventory.get(String.valueOf(id))).stats2[2] - 1) > 0) {
            card1.stats2[2] = (short)count;
        } else {
            inventory.remove(String.valueOf(id));
        }
        return true;
    }

    // 补充技能槽位
    private int refillSlot(int slot) {
        // While getCount() is below getLevelCount(), raises stats2[2] by one and loads stats2[1]
        // from levelTables[stats2[4]] at the new count minus one; e.g. moving to count 2 reads
        // column 1. Returns the new count, or -1 for an empty slot or a full one.
        Card card;
        if ((card = skillSlots[slot]) == null) return -1;
        if (card.getCount() < card.getLevelCount()) {
            card.stats2[2]++;
            short[] box = GameData.levelTables[card.stats2[4]];
            card.stats2[1] = box[card.stats2[2] - 1];
            return card.getCount();
        }
        return -1;
    }

    public static void markItemOwned(int index) {
        itemCounts[index]++;
        itemFlags[index] = 1;
    }

    public static void reduceItemCount(int index) {
        if (itemCounts[index] > 0) {
            itemCounts[index]--;
        }
    }

    // 搜索合成配方，返回合成结果
    public static int[][] findRecipe(int first, int second) {
        // Each recipeTable row holds five int lists: the first two are accepted ids, and the last
        // three are returned as they are, -1 entries included. A row matches when first is in list
        // 0 and second in list 1, or the other way round, and the first matching row wins. E.g.
        // findRecipe(2, 1) fails the direct test on row {1},{2} but passes the swapped one and
        // returns {{20},{-1},{-1}}; findRecipe(0, 3) returns {{-1},{-1},{0}}. Returns null when no
        // row matches.
        for (int i = 0; i < recipeTable.length; i++) {
            int firstHit = 0;
            int secondHit = 0;
            for (int j = 0; j < recipeTable[i][0].length; j++) {
                if (first == recipeTable[i][0][j]) {
                    firstHit = 1;
                    break;
                }
            }
            for (int j = 0; j < recipeTable[i][1].length; j++) {
                if (second == recipeTable[i][1][j]) {
                    secondHit = 1;
                    break;
                }
            }
            if (firstHit == 0 || secondHit == 0) {
                firstHit = 0;
                secondHit = 0;
                for (int j = 0; j < recipeTable[i][0].length; j++) {
                    if (second == recipeTable[i][0][j]) {
                        secondHit = 1;
                        break;
                    }
                }
                for (int j = 0; j < recipeTable[i][1].length; j++) {
                    if (first == recipeTable[i][1][j]) {
                        firstHit = 1;
                        break;
                    }
                }
            }
            if (firstHit != 0 && secondHit != 0) {
                // The results pass through Vectors of decimal strings and back to ints, so the
                // returned arrays are new and changing them leaves recipeTable untouched.
                Vector vector = new Vector();
                Vector vector1 = new Vector();
                Vector vector2 = new Vector();
                Vector vector3 = new Vector();
                for (int j = 0; j < recipeTable[i][2].length; j++) {
                    vector1.addElement(String.valueOf(recipeTable[i][2][j]));
                }
                vector.addElement(vector1);
                for (int j = 0; j < recipeTable[i][3].length; j++) {
                    vector2.addElement(String.valueOf(recipeTable[i][3][j]));
                }
                vector.addElement(vector2);
                for (int j = 0; j < recipeTable[i][4].length; j++) {
                    vector3.addElement(String.valueOf(recipeTable[i][4][j]));
                }
                vector.addElement(vector3);
                int[][] result = new int[vector.size()][];
                for (int j = 0; j < result.length; j++) {
                    Vector vector4 = (Vector)vector.elementAt(j);
                    result[j] = new int[vector4.size()];
                    for (int k = 0; k < result[j].length; k++) {
                        result[j][k] = Integer.parseInt((String)vector4.elementAt(k));
                    }
                }
                return result;
            }
        }
        return null;
    }
}
