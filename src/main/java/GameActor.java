/*
 * Base type for map actors: two short arrays carry the actor's data, attributes (flag bits at [2],
 * state at [3], animation pack and state at [6] and [7], position at [8] and [9], direction or
 * layer at [15], facing at [16]) and stats (hp and mp at [1] to [4], speed at [13]). Each tick,
 * updateState dispatches on the state code to subclass hooks, and playAnimation advances
 * animCounters through Game.animations. paint then draws the frame, floating hints and icons.
 * Movement runs through moveInDirection, which tests tiles and other actors' body boxes. Modifiers
 * and status effects record each delta so it can be undone later, and static flags toggled by
 * frame events are shared by all actors.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class GameActor 
{
	/**
	 * setState fills both: nextState gets the new state and prevState the state being left.
	 */
	public int 					nextState,prevState;
	/**
	 * setAttributes stores the caller's array itself, so both sides see every change.
	 */
	public short[]				attributes;
	/**
	 * Index use in this class: [1]/[2] current/max hp, [3]/[4] current/max mp, [13] move speed,
	 * [14]/[15] low/high halves of one int, [21] name text id, and [0] the value scaled by status
	 * effects.
	 */
	public short[]				stats;
	protected short 			pivotY,pivotX;
	/**
	 * mapX and mapY hold the candidate position inside moveInDirection. stateTime is reset to 0 by
	 * every setState.
	 */
	public short 				mapX,mapY,savedState,stateTime;
	/**
	 * Both counters are handed to Animation.nextFrame, which advances them in place; setAnimFrame
	 * zeroes them.
	 */
	public short[]				animCounters = new short[2];//[0]当前帧，[1]帧内计时
	/**
	 * Set by startScriptedWalk before entering state 100.
	 */
	public short 				walkTargetX,walkTargetY,walkEndDir;
	public int 					walkStallCount;
	/**
	 * Static, so one count is shared by all actors; each startScriptedWalk adds one.
	 */
	public static byte 			walkerCount;
	private short[]				defaultBox = new short[4];//默认碰撞区域（属性10~13）
	/**
	 * Each element is String[]{text, vertical offset}; the offset is kept as a string and parsed
	 * on every draw.
	 */
	Vector 						floatingHints=new Vector();//浮动的标签tab信息
	public int 					pendingIcon=-1;//当前待显示的图标索引值
	/**
	 * blockedByActors replaces this with the array from getBodyRect before shifting it.
	 */
	short[]						moveBox = new short[4];//移动碰撞检测用的Box
	public byte[][] 			frameDataA;
	public byte[][] 			frameDataB;
	public short 				lastMode,spare=0;
	public byte[] 				attackData;
	public boolean 				finished;
	private Vector 				statusIcons=new Vector();
	public short 				facingNext,layerNext;//下一次方向和层
	boolean 					pendingMove = false;
	public final static byte[] 	SAVED_ATTRS= new byte[]{2, 3, 4, 7, 8, 9, 15};
	int animIndex;//当前脚本数据索引，-1表示结束
	/**
	 * Kept between applyTimeline calls, so each search starts from the last matched keyframe.
	 */
	int keyframe=0; //脚本关键帧
	/**
	 * Nine fixed slots; addEffect fills the first null one.
	 */
	public EffectSprite[] effects=new EffectSprite[9];

	static
	{
		short[] ss = {-10, -10, 4, 4};
		String[] ss1 = {"\u5657\u2026\u2026\u5657\u2026\u2026\u5657\u2026\u2026",
				"\u5530\u2026\u2026\u5530\u2026\u2026\u5530\u2026\u2026",
				"\u55f7\u2026\u2026\u55f7\u2026\u2026\u55f7\u2026\u2026",
				"\u545c\u2026\u2026\u545c\u2026\u2026\u545c\u2026\u2026",
				"\u5567\u2026\u2026\u5567\u2026\u2026\u5567\u2026\u2026",
				"\u5431\u2026\u2026\u5431\u2026\u2026\u5431\u2026\u2026",
				"\u547c\u54e7\u2026\u2026\u547c\u54e7\u2026\u2026", "\u55f7\u545c\u2026\u2026\u55f7\u545c\u2026\u2026",
				"\u6211\u95ea\u2026\u2026\u6211\u95ea\u2026\u2026", "\u4e54\u6851\u6258\u6bbf\u4e0b\u4e07\u5c81\uff01",
				"\u5144\u5f1f\u4eec\u90fd\u7ed9\u6211\u51b2\uff0c\u6211\u6bbf\u540e\u3002",
				"\u6253\u4eba\u4e0d\u5e26\u6253\u8138\u7684\uff0c\u72af\u89c4\uff01",
				"\u6211\u662f\u592a\u9633\uff0c\u662f\u6c38\u8fdc\u4e0d\u53ef\u88ab\u51fb\u8d25\u7684\uff01",
				"\u771f\u7684\u88ab\u51fb\u8d25\u7684\u8bdd\u4e5f\u662f\u665a\u4e0a",
				"\u8f93\u4e00\u6b21\u4e24\u6b21\u6ca1\u4ec0\u4e48\uff0c\u518d\u6765\u8fc7\u5c31\u662f\u4e86\uff01",
				"\u4e3a\u4ec0\u4e48\u6bcf\u6b21\u8f93\u7684\u597d\u50cf\u90fd\u662f\u6211\uff01"};
		String[] ss2 = {"\u4f60\u8ba9\u6211\u6eda\uff0c\u6211\u6eda\u4e86\u3002",
				" \u601d\u60f3\u6709\u591a\u8fdc\uff0c\u6211\u5c31\u53ef\u4ee5\u6eda\u591a\u8fdc!"};
	}

	/**
	 * 重置所有的开关标志
	 */
	public static void clearFrameEffects()
	{
		// The frame delay goes back to 70 only if slow motion was on, so a delay set by other code
		// is left alone otherwise.
		if (slowMotion)
		{
			Game.frameDelay = 70L;
		}
		slowMotion=false;
		ignoreLanes = false;
		comboPaused = false;
		blackout = false;
		redFlash=false;
		whiteFlash=false;
	}
	/**
	 * Records a temporary stat delta as short[]{0, type, delta, duration} in modifiers and keeps
	 * at most one entry per stat type. Returns false when nothing was applied.
	 */
	public final boolean addModifier(short type,short value, short duration)
	{
		// A zero value or a non-positive duration is a no-op.
		if ( duration<=0 || value==0) return false;
		if (type == 1 || type == 3) return false; //当前血、气值不走此方式
		// While a status effect of type 2 is active, which zeroes stats[0] in addStatusEffect, no
		// modifier may touch stat 0.
		if (type==0 && statusEffects!=null)
		{
			for (int i = 0; i < statusEffects.length; i++) {
				short[] se;
				if((se=statusEffects[i])[0]==1 
					&& se[4]==2)//已有类型2的状态时不允许再加
					return false;
			}
		}
		// For the hero, a negative value is read as a percent of the stat and becomes a positive
		// amount: -20 on a stat of 150 gives 20*150/100 = 30.
		if (this instanceof Hero && value<0)
		{
			value = (short) ((-value)*stats[type]/100);//按百分比换算
		}
		if (modifiers == null) modifiers = new Vector();
		for (int i = 0; i < modifiers.size(); i++) {
			short[] m = (short[]) modifiers.elementAt(i);
			// An entry for the same stat already exists. It can be replaced only by a value of the
			// opposite sign, because a product >= 0 is rejected.
			if (0==m[0] && type == m[1]) {//统计类
				if (m[2] * value >= 0) return false;
				switch (m[0]) {
				case 0:// Stats
					// Undo the old delta, then apply the combined one: old +10 with new -25
					// restores the base and applies -15.
					stats[type] -= m[2];//恢复旧值
					value+=m[2];
					// When the stat would drop below zero, only the amount really removed is
					// recorded. With a stat of 10 and a value of -15, the delta becomes -10, so
					// undoing it later adds back exactly 10.
					if(stats[type] + value < 0){//不能减到0以下
						value = (short)(-stats[type]);
						stats[type]=0;
					}else{
						stats[type] += value;//更新新值
					}
					// Stats 2 and 4 are the hp and mp maximums; clampStats pulls the current
					// values down under a lowered max.
					if(type==2 || type==4)
					{
						clampStats();
					}
					break;
				case 1:// AS_
					attributes[m[1]] += value;
					break;
				}
				m[2] = value;
				m[3] = duration;
				return true;
			}
		}
		// New entry: the same clamp-at-zero rule applies before the delta is stored.
		if(stats[type] + value < 0){//不能减到0以下
			value = (short)(-stats[type]);
			stats[type]=0;
		}else{
			stats[type] += value;//更新新值
		}
		if(type==2 || type==4)
		{
			clampStats();
		}
		short[] m = new short[4];
		m[0] = 0;
		m[1] = type;//统计位
		m[2] = value;//变动值
		m[3] = duration;//持续时间
		modifiers.addElement(m);
		return true;
	}
	/**
	 *   移除所有modifiers的量值，减去
	 */
	public final boolean removeModifiers()
	{
		if (modifiers == null) return false;
		for (int x = modifiers.size() - 1; x >= 0; x--) {
			short[] m = (short[]) modifiers.elementAt(x);
			short m0=m[0],m1=m[1];
			if (modifiers == null) continue;
			short[] m2 ;
			for (int i = modifiers.size() - 1; i >= 0; i--) {
				if ((m2 = (short[]) modifiers.elementAt(i))[0] == m0 && m2[1] == m1) {
					switch (m2[0]) {
					case 0:// Stats
						stats[m2[1]] -= m2[2];
						if(stats[m2[1]]<0) stats[m2[1]]=0;
						// After a max hp or max mp drops, the current value is clamped to it.
						if(m2[1]==2 || m2[1]==4){
							clampStats();
						}
						break;
					case 1:// AS_
						attributes[m2[1]] -= m2[2];
						break;
					}
					modifiers.removeElementAt(i);
					break;
				}
			}
		}
		return true;

	}
	/**
	 * 回复或扣除hp和mp的值
	 */
	public final void applyStatChange(short m[],boolean opeType, boolean showText,boolean negAttr)
	{
		int hpVal=0,mpVal=0,toHp=0,toMp=0;
		/**
		 * hp
		 */
		boolean isFullHp=false,isFullMp=false ;
		if (m[1] < 0) {
			hpVal = (-stats[2] * m[1] / 100);
		} else if (m[1] == 0x7fff) {//"满血程度"
			hpVal = stats[2];
			isFullHp=true;
		} else if (m[1] > 0){
			hpVal = m[1];
		}
		toHp =  opeType ? hpVal : (-hpVal);
		// addHp clamps the result to [0, max hp].
		addHp(toHp);
		/**
		 * mp
		 */
		if (m[3] < 0) {
			mpVal = (-stats[4] * m[3] / 100);
		} else if (m[3] == 0x7fff) {//"满气程度"
			mpVal = stats[4];
			isFullMp=true;
		} else if (m[3] > 0){
			mpVal = m[3];
		}
		toMp =  opeType ? mpVal : (-mpVal);
		addMp(toMp);
		if(showText)
		{
			String hpExpr="";
			String mpExpr="";
			String t="";
			String plusOrMuius="";
			plusOrMuius= opeType?"加":"减";
			// When both amounts are full, one combined label replaces the two separate parts.
			if(isFullHp && isFullMp){//同时回复Hp和Mp
				t="血气"+(opeType?"补满":"清空");
			}else{
				if(isFullHp){
					hpExpr = "血"+plusOrMuius+"满"; 
				}else{
					hpExpr = "血"+plusOrMuius+hpVal;  
				}
				if(isFullMp){
					mpExpr = "气"+plusOrMuius+"满";
				}else{
					mpExpr = "气"+plusOrMuius+mpVal;
				}
				t = hpExpr + mpExpr;
			}
		// Queued as a floating hint above the actor.
		addFloatTextAlt(t);
		}
	}
	/**
	 * 设置角色的属性
	 * @param s
	 */
	public void setAttributes(short[] s) 
	{
		attributes = s;
		attributes[3] = 0;
		Game.setupActor(this);
		initialize();
	}

	public final void clearStatusIcons() 
	{
		statusIcons.removeAllElements();
	}

	public abstract byte[][] getFrameData();
	/**
	 * attributes[2] is this actor's own bit set; setFlag, clearFlag and hasFlag act only on it.
	 */
	public final void setFlag(int n) 
	{
		attributes[2] |= n;
	}

	//清理attributes的标志位
	public final void clearFlag(int flag) 
	{
		attributes[2] &= ~flag;
	}

	/**
	 * 是否拥有某个状态位
	 * @param flag
	 * @return
	 */
	public final boolean hasFlag(int flag) 
	{
		return ((attributes[2] & flag) != 0);
	}
	/**
	 * 是否满足角色类的某些标志位
	 * @param anInt
	 * @return
	 */
	public final boolean testFlag(int anInt) 
	{
		// Unlike hasFlag, this tests the per-class table Game.classFlags indexed by attributes[0],
		// so every actor of one class gives the same answer.
		boolean b = (hasBits(Game.classFlags[attributes[0]], anInt));
		return b;
	}

	/**
	 * 
	 * @param bits: 位移位运算
	 * @param anInt
	 * @return 是否有某些位的数字
	 */
	public static final boolean hasBits(int bits, int anInt) 
	{
		return ((bits & anInt) != 0);
	}

	/**
	 * Returns null when the pack index at attributes[6] is negative or that animation isn't
	 * loaded. If the lookup throws, the trace is printed and anim, still null then, is returned.
	 */
	public final Animation getAnimation()
	{
		Animation anim = null;
		try{
			short animPackIdx = 0; 
			if ((animPackIdx=attributes[6])<0)
			{
				return null;
			}
			if ((anim=Game.animations[animPackIdx])!=null) 
			{
				return anim;
			}				
			System.out.println(">>ERROR：动画资源没有载入 =null!! getAnimation(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation\n"+"\tactorID=" + attributes[1]+
					"\n\tclassID="+attributes[0]);
			return null;
		}catch(Exception e){
            e.printStackTrace();
            return anim;
		}
	}
	/**
	 * 角色默认的碰撞区域
	 * @return
	 */
	public final short[] getHitBox() 
	{
		defaultBox[0] = attributes[10];
		defaultBox[1] = attributes[11];
		defaultBox[2] = attributes[12];
		defaultBox[3] = attributes[13];
		return defaultBox;
	}
	/**
	 * 平移碰撞框
	 * @param dx x方向偏移
	 * @param dy y方向偏移
	 */
	private void shiftBox(int dx,int dy) 
	{
		moveBox[0] += (dx);
		moveBox[1] += (dy);
		moveBox[2] += (dx);
		moveBox[3] +=(dy);
	}
	/**
	 * 动画是否播放结束
	 * @return
	 */
	public final boolean updateFinished() 
	{
		if (attributes[5]>=0 && !finished) 
		{
			Game.stepActor(this);
			if (finished) 
			{
				return true;
			}
		}
		return false;
	}

	public final void clearFacingFlags() 
	{
		// Bit 16 is what blockedByActors checks before it lets an actor block movement.
		clearFlag(16);
		clearFlag(8);
	}

	public final void setFacingFlags() 
	{
		setFlag(16);
		setFlag(8);
	}

	public boolean updateState() 
	{
		// Dispatches on the state code in attributes[3]; any code other than 0, 1, 6, 8 or 100
		// does nothing. The result is always false.
		switch (attributes[3]) 
		{
			case 0:
				onIdle();
				break;
				
			case 1:
				onStep();
				break;
			
			case 8:
				onDying();
				break;
			case 6:
				onHit();
				break;
			case 100:
				onScriptedWalk();
				break;
		}
		return false;

	}

	public void onIdle() {
	}

	public void onStep() 
	{
	}

	public void onScriptedWalk(){
		
	}
	public void onHit() 
	{
	}

	public void onDying() 
	{
	}

	/**
	 * 按脚本关键帧更新角色的位置、朝向和动画，关键帧之间做插值
	 */
	final void applyTimeline()
	{
		byte[] track;
		int keyCount = (track = Game.timelines[Game.sceneIndex][animIndex]).length / 9;
		int base;
		while (true) {
			base = keyframe * 9;
			byte mode = track[base + 8];
			if (Game.timelineFrame == Game.bytesToShort(track[base], track[base + 1])) {
				// A matched key is applied only on ticks that are multiples of 3, because each
				// timeline frame spans three ticks.
				if (Game.tickCount % 3 == 0) {
					if (!(this instanceof InertUnit)) {
						// Mode bits 2 and 4 both off sets flag 16; otherwise it is cleared, and
						// bit 4 also clears flag 8.
						if ((mode & 2) != 2 && (mode & 4) != 4) {
							setFlag(16);
						} else {
							clearFlag(16);
							if ((mode & 4) == 4) {
								clearFlag(8);
							}
						}
						// Mode bit 1 selects layer 0 with facing 1, otherwise layer 1 with facing
						// 0; lateUpdate then lets the subclass react.
						if ((mode & 1) == 1) {
							layerNext = 0;
							applyLayer();
							facingNext = 1;
							applyFacing();
							lateUpdate();
						} else {
							layerNext = 1;
							applyLayer();
							facingNext = 0;
							applyFacing();
							lateUpdate();
						}
					}
					// animIndex -1 marks the end; a later call with -1 would index the track table
					// out of bounds, so callers must check it first.
					if ((mode & 8) == 8) {//脚本结束
						animIndex = -1;
						return;
					}
					// The frame byte is read as unsigned, and the position snaps to the key's
					// coordinates.
					int frame = track[base + 2] & 0xff;
					attributes[8] = Game.bytesToShort(track[base + 4], track[base + 4 + 1]);
					attributes[9] = Game.bytesToShort(track[base + 6], track[base + 6 + 1]);
					byte param;
					// A negative param byte means no param, and scriptParam then becomes -1.
					int hasParam = (param = track[base + 3]) >= 0 ? 1 : 0;
					// Class type 3 actors drive screen effects from the frame byte minus one.
					// Values 4 to 7 fade out or in with colour 0 or 0xFFFFFF (white).
					if (Game.classTypes[attributes[0]] == 3) {
						switch (frame - 1) {
							case 0:
								Game.startScreenEffect(3, 1000);
								break;
							case 1:
								Game.startScreenEffect(3, 0);
								break;
							case 2:
								Game.setEffectTime(10000);
								break;
							case 3:
								Game.setEffectTime(0);
								break;
							case 4:
								Game.startFade(-1, 1000, 0);
								break;
							case 5:
								Game.startFade(1, 1000, 0);
								break;
							case 6:
								Game.startFade(-1, 1000, 16777215);
								break;
							case 7:
								Game.startFade(1, 1000, 16777215);
								break;
							default:
								break;
						}
						if (hasParam != 0) {
							Game.scriptParam = param;
						} else {
							Game.scriptParam = -1;
						}
					}
					setAnimFrame((short) frame);
				}
				break;
			}
			// The search stops when the timeline frame is past the last key, or strictly between
			// the current key and the next.
			if (Game.timelineFrame > Game.bytesToShort(track[track.length - 9], track[track.length - 9 + 1])
					|| Game.timelineFrame > Game.bytesToShort(track[base], track[base + 1]) && Game.timelineFrame < Game.bytesToShort(track[base + 9], track[base + 9 + 1])) {
				break;
			}
			// Before the current key, step back. Before the first key, flag 16 is cleared and
			// nothing else is updated.
			if (Game.timelineFrame < Game.bytesToShort(track[base], track[base + 1])) {
				keyframe--;
				if (keyframe < 0) {
					clearFlag(16);
					keyframe = 0;
					return;
				}
				continue;
			}
			// At or after the next key, step forward; on an exact hit the next pass takes the
			// match branch.
			if (Game.timelineFrame >= Game.bytesToShort(track[base + 9], track[base + 9 + 1])) {
				keyframe++;
			}
		}
		// Linear interpolation in ticks. Keys at frames 10 and 20 with x 100 and 160 give span 30;
		// at tickCount 45, elapsed is 15 and x = 100 + 60*15/30 = 130. This treats tickCount as
		// three times the timeline frame.
		if (keyframe < keyCount - 1) {//在当前关键帧与下一关键帧之间插值
			short startX = Game.bytesToShort(track[base + 4], track[base + 4 + 1]);
			short startY = Game.bytesToShort(track[base + 6], track[base + 6 + 1]);
			short endX = Game.bytesToShort(track[base + 4 + 9], track[base + 4 + 9 + 1]);
			short endY = Game.bytesToShort(track[base + 6 + 9], track[base + 6 + 9 + 1]);
			int span = (Game.bytesToShort(track[base + 9], track[base + 9 + 1]) - Game.bytesToShort(track[base], track[base + 1])) * 3;
			int elapsed = Game.tickCount - Game.bytesToShort(track[base], track[base + 1]) * 3;
			attributes[8] = (short) (startX + (endX - startX) * elapsed / span);
			attributes[9] = (short) (startY + (endY - startY) * elapsed / span);
		}
	}

	public void paint(Graphics graphics, int x, int y)
	{
		Animation anim;
		if ((anim = getAnimation()) == null) {
			return;
		}
		// Class flag 4 selects the draw overload that takes the extra null argument. Facing 0 in
		// attributes[16] is passed as true.
		if (testFlag(4)) {
			anim.draw(graphics, attributes[7], animCounters[0], x, y, attributes[16] == 0, null);
		} else {
			anim.draw(graphics, attributes[7], animCounters[0], x, y, attributes[16] == 0);
		}
		// Flag 8192 hides the hints and icons and draws only the body.
		if (!hasFlag(8192)) {
			drawFloatingHints(graphics, x, y);
			if (attributes[3] != 8 && !testFlag(8)) {
				testFlag(16);
			}
			drawPendingIcon(graphics, x, y - 50);
			drawStatusIcons(graphics, x, y - 55);
		}
	}

	public final void setPendingIcon(int icon)
	{
		if (pendingIcon != icon) {
			pendingIcon = icon;
		}
	}

	public final void drawPendingIcon(Graphics graphics, int x, int y)
	{
		// The icon stays pending until Game.drawIcon reports true, then it is cleared.
		if (pendingIcon != -1 && Game.drawIcon(graphics, (byte) 0, pendingIcon, x, y)) {
			setPendingIcon(-1);
		}
	}

	/**
	 * Entries are quest ids kept as strings. The scan runs from the end, skips quests at progress
	 * 100 and keeps the highest remaining progress; an icon is drawn only if one was found.
	 */
	public final void drawStatusIcons(Graphics graphics, int x, int y)
	{
		if (statusIcons.size() > 0) {
			short maxProgress = -1;
			int size = statusIcons.size();
			while (--size >= 0) {
				short progress;
				if ((progress = Game.questProgress[Integer.parseInt((String) statusIcons.elementAt(size))]) == 100) {
					statusIcons.removeElement(String.valueOf(size));
					continue;
				}
				if (progress > maxProgress) {
					maxProgress = progress;
				}
			}
			if (maxProgress != -1) {
				if (maxProgress == 0) {
					Game.drawIcon(graphics, (byte) 0, -1, x, y);
					return;
				}
				if (maxProgress > 0 && maxProgress < 99) {
					Game.drawIcon(graphics, (byte) 0, -1, x, y);
					return;
				}
				if (maxProgress == 99) {
					Game.drawIcon(graphics, (byte) 0, -1, x, y);
				}
			}
		}
	}

	/**
	 * Each draw raises a hint: its offset grows by 2 for "-" or "+" numbers and by 1 for plain
	 * text. A hint is dropped once its offset reaches 30.
	 */
	public final void drawFloatingHints(Graphics graphics, int x, int y)
	{
		for (int i = 0; i < floatingHints.size(); i++) {
			String[] hint;
			int offset = Integer.parseInt((hint = (String[]) floatingHints.elementAt(i))[1]);
			if (hint[0].startsWith("-")) {
				offset += 2;
				// Half the width is 4 px per character, so "-25" gives halfWidth 12 and a 24 px
				// box centred on x.
				int halfWidth = String.valueOf(hint[0]).length() << 2;
				GameUtil.drawDigits(graphics, Game.minusDigits, String.valueOf(hint[0]), new int[]{0, x - halfWidth, y - 50 - offset - 8, halfWidth << 1, 8}, 8,
						10);
			} else if (hint[0].startsWith("+")) {
				offset += 2;
				int halfWidth = String.valueOf(hint[0]).length() << 2;
				GameUtil.drawDigits(graphics, Game.plusDigits, String.valueOf(hint[0]), new int[]{0, x - halfWidth, y - 50 - offset - 13, halfWidth << 1, 13},
						12, 15);
			} else if (++offset > 0) {
				GameUtil.drawOutlinedText(graphics, hint[0], x, y - 20 - offset, 33, 15776265, 0);
			}
			// The hint is taken out and put back at the same index with its new offset. When it is
			// finished, i-- keeps the element that slid into slot i from being skipped.
			floatingHints.removeElementAt(i);
			if (offset < 30) {//未飘完的重新放回
				hint[1] = String.valueOf(offset);
				floatingHints.insertElementAt(hint, i);
			} else {
				i--;
			}
		}
	}

	public abstract void initialize();

	public abstract boolean isHittable();

	public boolean takeHit(GameActor attacker, int extraDamage) {
		return true;
	}

	/**
	 * 按方向（direction为-1时按偏移量）移动角色
	 * @param direction 方向，-1表示按偏移量移动
	 * @param baseX x偏移
	 * @param baseY y偏移
	 * @return 是否有移动
	 */
	public final boolean moveInDirection(int direction, int baseX,int baseY) {
      	boolean tabooV=false,tabooH=false;
		short oldX = mapX = attributes[8];
		short oldY = mapY = attributes[9];
		TileMap tm=Game.map;
		int tileType = tm.getTileValue((byte) 1, oldX, oldY);
		tm.setTileAtPixel((byte) 1, oldX, oldY, (byte) -1);//先放开自己所在的格子
		if (direction!=-1)
		{
			short speed = stats[13];
			switch (direction) {
				case 0:
					if(mapX<tm.getPixelWidth()-speed)mapX += speed;
					break;
				case 1:
					if(mapX>speed)mapX -= speed;
					break;
				case 2:
					if(mapY>speed)mapY -= speed;
					break;
				case 3:
					if(mapY<tm.getPixelHeight()-speed)mapY += speed;
					break;
				case 6:
					if(mapY<tm.getPixelHeight()-speed)mapY += speed;
					if(mapX>speed)mapX -= speed;
					break;
				case 7:
					if(mapY<tm.getPixelHeight()-speed)mapY += speed;
					if(mapX<tm.getPixelWidth()-speed)mapX += speed;
					break;
				case 4:
					if(mapY>speed)mapY -= speed;
					if(mapX>speed)mapX -= speed;
					break;
				case 5:
					if(mapY>speed)mapY -= speed;
					if(mapX<tm.getPixelWidth()-speed)mapX += speed;
					break;
			}
		} else {
			mapX += baseX;
			mapY += baseY;
			if (mapX <= 0) 
			{
				mapX = 8;
			}else if (mapX >= tm.getPixelWidth()) 
			{
				mapX = (short) (tm.getPixelWidth() - 8);
			}
			if (mapY <= 0) 
			{
				mapY = 8;
			}else if (mapY >= tm.getPixelHeight()) 
			{
				mapY = (short) (tm.getPixelHeight() - 8);
			}
		}
		// attributes[4] == 100 skips both tile and actor collision.
		if (attributes[4]!=100) {
			if (mapX!=oldX)
			{
				// Each axis is tested with the other axis at its old value, so an actor blocked on
				// x can still slide along y.
				tabooH = (tm.isBlocked(mapX, oldY)==true);
				if(tabooH==false)
				{
					tabooH= this.blockedByActors(true,mapX-oldX);
				}
			}
			if (mapY!=oldY)
			{
				tabooV = (tm.isBlocked(oldX, mapY)==true);
				if(tabooV==false)
					tabooV= this.blockedByActors(false,mapY-oldY);
			}
		}
		if (this instanceof Hero && !GameUtil.pointInRectShorts(mapX, mapY, Game.viewRect)) {//限制主角不能走出显示区域
			tabooV=true;
			tabooH=true;
		}
		// Each axis goes through setPosition on its own, so a blocked axis keeps its old
		// coordinate.
		if(!tabooH)setPosition(mapX,attributes[9]);
		if(!tabooV)setPosition(attributes[8],mapY);
		// The actor's own tile value, freed above, is restored whether or not it moved.
		tm.setTileAtPixel((byte) 1, oldX, oldY, (byte) tileType);
		return (mapX != oldX && !tabooH) || (mapY != oldY && !tabooV);
	}
    /**
     * 平移碰撞框，若与其他角色重叠则还原
     * @param isX 是否水平方向
     * @param xOrY 偏移值
     * @return 是否被阻挡
     */
	private boolean blockedByActors(boolean isX,int xOrY)
	{
		if (!testFlag(2) || (moveBox = getBodyRect()) == null) return false;
		boolean blocked = false;
		shiftBox(isX? xOrY:0,isX? 0:xOrY);
		if (!(blocked) && Game.hero!= null && Game.hero!= this && Game.hero.hasFlag(16) && Game.hero.testFlag(2))
		{
			if (GameUtil.rectsOverlap(moveBox, Game.hero.getBodyRect()))
				blocked = true;
		}
		for (int i = Game.actors.length; --i > 0;) 
		{
			if (blocked)
				break;
			GameActor ai=Game.actors[i];
			if (ai != null && ai != this && ai.hasFlag(16) && ai.testFlag(2)) 
			{
				if (GameUtil.rectsOverlap(moveBox, ai.getBodyRect()))
					blocked = true;
			}
		}
		if (blocked)
		{
			blocked=true;
			shiftBox(isX? -xOrY:0,isX? 0:-xOrY);
		}
		return blocked; 
	}

	/**
	 * 保存Actor对应的地图位置的浮动信息
	 */
	public final void addComment(String eh) {
		// A null text is shown as "0". Each new hint starts one line height below the newest one,
		// so the queue rises as a staggered stack.
		if (eh == null) eh = String.valueOf(0);
		int hintY = 0;
		if (floatingHints.size() > 0) {
			hintY = Integer.parseInt(((String[]) floatingHints.elementAt(floatingHints.size() - 1))[1]) - Fonts.lineHeight;
		}
		floatingHints.addElement(new String[] {eh, String.valueOf(hintY)});
	}
    /**
     * 增加Actor的绘制信息队列
     * @param val
     */
	public final void addFloatTextAlt(String val)
	{
		// Does the same as addComment: null becomes "0", and the start offset is one line height
		// under the last hint.
		if (val== null) val= String.valueOf(0);
		int hintY = 0;
		if (floatingHints.size() > 0) {
			hintY = Integer.parseInt(((String[]) floatingHints.elementAt(floatingHints.size() - 1))[1]) - Fonts.lineHeight;
		}
		floatingHints.addElement(new String[] {val, String.valueOf(hintY)});
	}
	/**
	 * 增加Hp限制检查
	 * @param v
	 */
	public final void addHp(int v) 
	{
		stats[1] += v;
		clampStats();
	}
	/**
	 * 增加Mp限制检查
	 * @param v
	 */
	public final void addMp(int v) 
	{
		stats[3] += v;
		clampStats();
	}
	/**
	 * 伤害、回复量后的最大限制
	 */
	public final void clampStats()
	{
		if (stats[1]<0){
			stats[1] = 0;
		}else if (stats[1]>stats[2]) {
			stats[1] = stats[2];
		}
		if (stats[3]<0){
			stats[3] = 0;
		}else if (stats[3]>stats[4]) {
			stats[3] = stats[4];
		}
	}

	public void setState(short state) 
	{
		nextState = state;
		// prevState and savedState both take the state being left, and stateTime restarts at 0.
		prevState = attributes[3];
		savedState = attributes[3];
		attributes[3] = state;
		stateTime = 0;
		lateUpdate();
	}
	public final void setLayer(short aShort) 
	{
		attributes[15] = aShort;
	    lateUpdate();
	}
	public abstract void lateUpdate();

	public final void setAnimFrame(short animFrame) 
	{
		// Flag 4096 is set by setLastFrame to freeze playback; choosing a new animation state
		// lifts it and restarts at frame 0.
		if(this.hasFlag(4096))
		{
			this.clearFlag(4096);
		}
		attributes[7] = animFrame;
		animCounters[1] = 0;
		animCounters[0] = 0;
	}
	
	/**
	 * 是否处于第一帧的起始时刻
	 * @return
	 */
	public final boolean isIdleFrame() 
	{
		if (animCounters[0] == 0 && animCounters[1] == 0) 
		{
			return true;
		} else {
			return false;
		}
	}

	public void setPosition(short newX, short newY) 
	{
		attributes[8] = newX;
		attributes[9] = newY;

	}

	/**
	 * Parks the counters on the last frame, one tick before its end, and freezes there. For 5
	 * frames where the last lasts 3 ticks, the counters become {4, 2}.
	 */
	public final void setLastFrame() 
	{
		Animation a;
		int i = (a = getAnimation()).getFrameCount(attributes[7]);
		short n =  (short) (a.getFrameTime(attributes[7], i - 1)-1);
		short n2 = (short) (i - 1);
		animCounters[0] = n2;
		animCounters[1] = n;
		setFlag(4096);
	}

    public void playAnimation() {
		// No advance for classes with flag 1, while frozen by flag 4096, or with a negative pack
		// or state index.
		if (testFlag(1)) return;
		if(this.hasFlag(4096)) 	return;
    	short animPackIdx = attributes[6]; // 动画资源id
		short animStateIdx = attributes[7]; // 动画状态
		if ( !(animPackIdx>=0 && animStateIdx >=0)) return;
		Animation anim;
		if ((anim=Game.animations[animPackIdx])==null)
		return;
		anim.nextFrame(animStateIdx, animCounters);
	}

	/**
	 * Box type 2 for the current frame. With facing 0 the x extents are mirrored, so {-5, y1, 20,
	 * y2} becomes {-20, y1, 5, y2}; the box is then moved to the actor's position, and a zero-size
	 * box gives null.
	 */
	public short[] getHitRect() 
	{//获取当前帧下的伤害区域
		short[] r = Game.animations[attributes[6]].getBox((byte) 2,attributes[7], animCounters[0]);
		if ((r[0]!=0 || r[0]!=r[2])  && attributes[16]==0){
			short tmp = r[0];
			r[0] = (short) -r[2];
			r[2] = (short) -tmp;
		}
		GameUtil.offsetRect(r, attributes[8], attributes[9]);
		if (r[0] == r[2] && r[1] == r[3]) return null;
		return r;
	}

	/**
	 * Same as getHitRect but uses box type 1, the body box used for collision.
	 */
	public short[] getBodyRect() {
		short[] r = Game.animations[attributes[6]].getBox((byte) 1,
				attributes[7], animCounters[0]);
		if ((r[0]!=0 || r[0]!=r[2])  && attributes[16]==0){
			short tmp = r[0];
			r[0] = (short) -r[2];
			r[2] = (short) -tmp;
		}
		GameUtil.offsetRect(r, attributes[8], attributes[9]);
		if (r[0] == r[2] && r[1] == r[3])return null;
		return r;
	}

	//动画信息的获取
	
	
	public int getFrameCount() 
	{
		return Game.animations[attributes[6]].getFrameCount(attributes[7]);
	}

	/**
	 * True only on the first tick of the last frame, when the in-frame timer is 0.
	 */
	public boolean isAnimEnd() {
		boolean b = Game.animations[attributes[6]].isLastFrame(attributes[7], animCounters[0]);
		if (animCounters[1] == 0 && b)
			return true;
		else
			return false;
	}

	public int getFrameParam() {
		return Game.animations[attributes[6]].getFrameParam(
				attributes[7], animCounters[0]);
	}
    private static boolean slowMotion;
    public static boolean ignoreLanes;
    public static boolean comboPaused;
    public static boolean blackout;
    public static boolean redFlash;
    public static boolean whiteFlash;
	public final int getTickAdjust() 
	{
		return Game.animations[attributes[6]].getTickAdjust(
				attributes[7], animCounters[0]);
	}

	public int getFrameMove() 
	{
		return Game.animations[attributes[6]].getFrameMove(
				attributes[7], animCounters[0]);
	}

	public final int getStateTicks() 
	{
		return Game.animations[attributes[6]].getStateTicks(
				attributes[7]);
	}
	public final int getTicksPlayed() 
	{
		return Game.animations[attributes[6]].getTicksPlayed(
				(int) attributes[7], animCounters);
	}
	/**
	 * Every call runs handleFrameEvent, so two calls on one frame toggle a static flag twice. The
	 * result is true only on a frame's first tick with an event from 1 to 7.
	 */
	public boolean isFrameInRange() 
	{
		boolean b = false;
		int n = Game.animations[attributes[6]].getFrameEvent(
				attributes[7], animCounters[0]);
		handleFrameEvent(n);
		if (animCounters[1] == 0 && n > 0 && n < 8)
			b = true;

		return b;
	}
	public final boolean isMoving() 
	{
		short[] r = getBodyRect();
		if (r == null) {
			return false;
		} else {
			if (r[0] - r[2] > 0 || r[1] - r[3] > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Swaps in the current frame's move amount as the speed, moves in the direction held in
	 * attributes[15], then restores the speed.
	 */
	public final void moveOnce() {//按当前帧的位移量移动一次
		short steps= (short) getFrameMove();
		if(steps!=0)
		{
			short savedSpeed=stats[13];
			stats[13]=steps;
			moveInDirection(attributes[15], 0, 0);
			stats[13]=savedSpeed;
		}
	}
	/**
	 * State 100 makes updateState call onScriptedWalk; flag 2048 is set alongside it.
	 */
	public final void startScriptedWalk(int x, int y, int endDir) {
		walkTargetX = (short) x;
		walkTargetY = (short) y;
		walkEndDir = (short) endDir;
		walkStallCount = 0;
		setState((short) 100);
		setFlag(2048);
		walkerCount++;
	}
	public final boolean hasActiveFlag() 
	{
		if (hasFlag(256)||
			hasFlag(512))
		 {
				return true;
		}
		return false;
	}
	/**
	 * 1 maps to 0, and every other value maps to 1.
	 */
	public static short oppositeOf(short value)
	{
		if (value == 1) {
			return 0;
		}
		return 1;
	}
	/**
	 * Directions 0, 5 and 7, the ones that move +x in moveInDirection, give 1; every other value
	 * gives 0.
	 */
	public static short dirSign( short dir) 
	{
		short ret=0;
		switch (dir) 
		{
			case 0:
			case 5:
			case 7:
				ret=1;
				break;
			case 1:
			case 4:
			case 6:
				ret = 0;
				break;
		}
		return ret;
	}
	/**
	 *  判断y的差值小于等于12返回true
	 * @param a
	 * @return
	 */
	public final boolean isNearY(GameActor a) 
	{
		// Inclusive: a y gap of exactly 12 counts as near.
		byte distance = 12;
		if (Math.abs(a.attributes[9] - attributes[9]) <=distance) 
		{
			return true;
		} else {
			return false;
		}
	}

	public final void applyFacing() 
	{
		attributes[16] = facingNext;
	}

	public final void applyLayer() 
	{
		attributes[15] = layerNext;
	}

	//x1大于x2返回0，否则返回1
	public static short orderFlag(int x1, int x2) 
	{
		// Equal values return 1.
		if (x1 > x2) {
			return 0;
		} else {
			return 1;
		}
	}

	//新增在施放技能或则移动效果时候用
	public final int addEffect(short type) 
	{
		// Returns the slot index, or -1 when all nine slots are taken; setEffect ignores -1.
		for(int i=0; i<this.effects.length; i++) {
			if(effects[i]==null) {
				effects[i]=new EffectSprite(type,(short)31,146,35,0,0,false,0,100);
				return i;
			}
		}
		return -1;
	}
	public final void setEffect(int effectIdx,short x,short y,int z, int animIdx,byte toHit ) 
	{
		if(effectIdx!=-1
		&& effects[effectIdx]!=null)
		{
			EffectSprite sw_1 = effects[effectIdx];
			sw_1.x=x;sw_1.y=y;
			sw_1.start();//开始执行动画
			sw_1.z = z;
			sw_1.animIndex =  animIdx;
			sw_1.done = false;
			sw_1.mode= toHit;
		}
	}
    /**
     * Events 9 to 14 toggle the shared static flags, and 9 also switches the frame delay between
     * 150 and 70. Event 15 clears them all, event 2 shows the hero's animation info, and event 8
     * starts screen effect 1 for 400.
     */
    public static void handleFrameEvent(int event) 
    {
		switch (event) {
			case 9:
				if( slowMotion= !slowMotion)
				{
					Game.frameDelay = 150L;
				}else{
					Game.frameDelay = 70L;
				}
				break;
			case 10:
				ignoreLanes= !ignoreLanes;
				break;
			case 11:
				comboPaused	= !comboPaused;
				break;
			case 12:
				blackout	= !blackout;
				break;
			case 13:
				redFlash		=!redFlash;
				break;
			case 14:
				whiteFlash		=!whiteFlash;
				break;
			case 15:
				clearFrameEffects();
				break;
			case 2:
				Game.showAnimationInfo(Game.hero.attributes[6]);
				break;
			case 8:
				Game.startScreenEffect(1,400);
				break;
		}
	}

	//*******************************[长int处理区域]*******************************************************************************************
	public final void addLong(int v)
	{
		// The sum is clamped at 0 below, then split into its high and low 16-bit halves.
		v =  getLongStat() + v;
		if(v<0) v=0;
		stats[15] = (short)(v>>16);
		stats[14] = (short)(v);
	}
	//由stats[15]（高16位）和stats[14]（低16位）组成的int值
	public final int getLongStat()
	{
		// The low half is made unsigned: stats[15] = 1 with stats[14] = -1 gives 65536 | 65535 =
		// 131071.
		return stats[15]<<16 | (
				stats[14]<0?
			(65536 + stats[14]):stats[14]);
	}
	/**
	 * 角色的名称显示
	 */
	public String getNameText()
	{
		return Game.getText(stats[21]);
	}
	/**
	 * One row per status index, 7 shorts: [0] active, [1] saved amount, [2] index, [3..6] copied
	 * from GameData.statusTable.
	 */
	private short[][] 		statusEffects;
	public final boolean addStatusEffect(int effectIdx) {
		if (statusEffects == null) {
			statusEffects = new short[GameData.statusCount][7];
		}
		// A new effect is refused when any active effect has the same type (table column 2) or
		// when this index is already active.
		final short type = GameData.statusTable[effectIdx][2];
		for(int i =0;i<statusEffects.length;i++){
			final short[] currType = statusEffects[i]; 
			if (currType[0] == 1 && type == currType[4]) {//禁止叠加相同类型
				return false;
			}
		}
		final short[] data = statusEffects[effectIdx];
		if (data[0] == 0) {
			final short[] dataSource = GameData.statusTable[effectIdx];
			
			data[2]=(short)effectIdx;
			data[3]=dataSource[3];
			data[4]=dataSource[2];
			data[5]=dataSource[1];
			data[6]=dataSource[0];
			data[0] = 1;
			switch (data[4]) {
			// Type 1 keeps (100-p)% of stats[0], with p clamped to 0..100, and saves the amount
			// removed. With stats[0] = 80 and p = 25, toHit is 60 and 20 is saved.
			case 1:
				if (data[5]<0){
					data[5]=0;
				}else if (data[5]>100) {
					data[5] = 100;
				}
				final int modifierValue = 100 - data[5]; //此时是百分比幅度
				final int toHit = modifierValue * stats[0] / 100;
				data[1] = (short) (stats[0] - toHit);
				stats[0] = (short) toHit;
				break;
			// Type 2 saves stats[0] and sets it to zero.
			case 2:
				data[1] = stats[0];// 保存原始值
				stats[0] = 0;
				break;
			}
			return true;
		}
		return false;
	}
	/**
	 * Created lazily by addModifier, and each element is short[4].
	 */
	private Vector 	   modifiers;
	/**
	 * 移除角色所有生效中的状态
	 * @return
	 */
	public final boolean clearStatusEffects() {
		// Returns false only when no status effect was ever added; otherwise every active row is
		// removed.
		if (statusEffects == null) {
			return false;
		}
		for(int i = 0; i < this.statusEffects.length; i++) {
			short data[]=statusEffects[i];
			if (data[0] == 1)
				removeStatusEffect(i);
		}
		return true;
	}

	public final boolean removeStatusEffect(int effectIdx) {
		if (statusEffects == null) {
			return false;
		}
		short data[]=statusEffects[effectIdx];
		// Type 1 adds back the saved amount, and type 2 restores the saved value; other types are
		// only marked inactive.
		if (data[0] == 1) {
			data[0] = 0;
			switch (data[4]) {
				case 1:
					stats[0] += data[1];
					break;
				case 2:
					stats[0] = data[1];
					break;
			}
			return true;
		}
		return false;
	}

}
