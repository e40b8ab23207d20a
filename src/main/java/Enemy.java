/*
 * Runs one enemy actor. While stats[23] is 0 the enemy follows a waypoint path built from
 * ResourceLoader tables; otherwise updateState runs a two-stage AI each frame. The first stage
 * picks an intent, aiState, from the hero's distance and from overlap boxes. Seven countdown
 * timers hold a choice over several frames, and each branch clears the other six, so at most one
 * runs at a time. The second stage switches on the current state in attributes[3] and turns that
 * intent into setState calls, turns, moves and attacks. Hits go out through spawnAttack,
 * attackNearby and notifyNearby, and come in through takeHit, which can lead to the death states
 * handled by onDying.
 */
import javax.microedition.lcdui.Graphics;

public class Enemy extends GameActor {
	// 每个状态对应的动画编号
	private static short[][] frameTable = {{0},{0},{1},{2},{3},{4},{5},{6},{7},{8},{9},{}
	                                            ,{11},{12},{13},{14},{17},{15},{16},{17},{18},{}
	                                            ,{20},{21},{22},{24},{24}};
	/**
	 * Intent written by the first stage of updateState and reset to 0 each frame. Values 1–8 and
	 * 9–16 are two sets of eight directions that lead to states 2 and 3. 17 leads to state 8, 18
	 * to state 4+attackVariant, and 19 to state 24.
	 */
	private int aiState;
	/**
	 * Set when layerNext is the opposite of the current layer attributes[15]; in states 2 and 3 it
	 * sends the enemy back to state 1 instead of moving.
	 */
	private boolean turningBack=false;
	/**
	 * 0 to 2 from randomBelow(3), added to 4 to pick state 4, 5 or 6; setState resets it to 0
	 * whenever state 1 is left.
	 */
	private int attackVariant=0;
	
	/**
	 * -1 means idle. A running timer starts at its branch's value and drops by one each frame that
	 * branch is taken; while it is non-negative, and all others are -1, that branch is taken
	 * again. A start of 15 therefore holds the branch for 17 frames, 15 down to -1, unless an
	 * earlier check in updateState wins.
	 */
	private int cooldownA=-1;
	private int cooldownB=-1;
	private int cooldownC=-1;
	private int cooldownD=-1;
	private int cooldownE=-1;
	private int cooldownF=-1;
	private int cooldownG=-1;
	
	/**
	 * Counted up in updateState and set back to 0 by takeHit.
	 */
	private int framesSinceHit=0;
	
	/**
	 * Static, so shared by every enemy; paint clears it once, for all of them.
	 */
	public static boolean introPending=true;
	
	/**
	 * One row of five per waypoint: [0] pattern index into ResourceLoader.pathSteps, [1] repeats
	 * wanted, [2] repeats done, [3] current dx,dy pair in the pattern, starting at 1, [4]
	 * animation frame.
	 */
	protected short[][] waypoints;
	
	/**
	 * Completed loops, counted only when stats[22] is a loop limit rather than -1.
	 */
	private int patrolCycles=0;


	
	/**
	 * Direction handed to moveInDirection by onScriptedWalk; it is the chosen layer with 0 and 1
	 * swapped.
	 */
	private byte moveDir;


	/**
	 * Reset to 0 when cooldownA starts and counted up on each frame of that branch.
	 */
	private int stepCount=0;
	
	/**
	 * Direction toward the hero captured during the first frames of cooldownC; starts at -1, which
	 * matches no case.
	 */
	private int lastDirection=-1;
	
	/**
	 * True only after spawnAttack's last hit reached the hero; while true updateState does not
	 * advance animCounters[1].
	 */
	private boolean heroHit=false;

	/**
	 * Copies slots of attributes into a fresh stats[28]. stats[1], which takeHit lowers, comes
	 * from attributes[25]. stats[2] and stats[3] end as 600 and 200. Pairs stats[2..13] size the
	 * boxes tested in updateState, stats[14..20] are the chances fed to isChance, and stats[24] is
	 * the state entered when the path ends.
	 */
	public void initialize() {
		stats=new short[28];
		layerNext=attributes[15];facingNext=attributes[16];
		stats[5]=attributes[26];
		stats[1]=stats[2]=attributes[25];
		stats[2]=attributes[29];stats[3]=attributes[30];
		stats[2]=(short)(40*15);
		stats[3]=(short)(40*5);
		stats[4]=attributes[31];stats[5]=attributes[32];
		stats[6]=attributes[33];stats[7]=attributes[34];
		stats[8]=attributes[35];stats[9]=attributes[36];
		stats[10]=attributes[37];stats[11]=attributes[38];
		stats[12]=attributes[39];stats[13]=attributes[40];
		stats[14]=attributes[41];stats[17]=attributes[44];
		stats[18]=attributes[45];stats[15]=attributes[42];
		stats[16]=attributes[43];stats[27]=attributes[27];
		stats[19]=attributes[46];stats[20]=attributes[47];
		stats[24]=attributes[48];stats[25]=attributes[21];
		stats[26]=attributes[22];
		// All timers idle, so the first AI frame holds no earlier choice.
		cooldownA=-1;cooldownB=-1;cooldownC=-1;cooldownD=-1;
		cooldownE=-1;cooldownG=-1;cooldownF=-1;
		addEffect(Game.frameSeed);
	}
	
	/**
	 * initPath writes stats[23], so stats must already exist when this runs.
	 */
	final public void setAttributes(short[] attrs) {
		super.setAttributes(attrs);
		initPath();
	}
	
	public void lateUpdate() {
		if (attributes[3]==100) return;
		try{
			// Row index is the state in attributes[3], and only the row's first entry is used. Any
			// exception from the lookup, such as an empty row, is printed and the frame stays as
			// it was; state 100 keeps its own frame.
			super.setAnimFrame(frameTable[attributes[3]][0]);	
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always returns false. In path mode only advancePath runs. Otherwise the order is: choose
	 * aiState, set facing and turningBack, act on the current state, then update the animation
	 * counter and the tile effect.
	 */
	public boolean updateState() {
		// 0 means path mode, as set by initPath; takeHit and entering state 10 set it to 1 for
		// good.
		if (stats[23]==0) {
			advancePath();
			return false;
		}
		// Flag 16384 is set when stats[1] reaches zero or below; it skips this check so the death
		// states keep running.
		if (!hasFlag(16384) && updateFinished()) return false;
		stateTime++;framesSinceHit++;
		Enemy s;
		s = this;
		s.aiState=0;
		// Straight-line distance to the hero; e.g. dx 12 and dy 5 give isqrt(169)=13, which is
		// within the 16-pixel melee range tested below.
		int distance=GameUtil.isqrt(Math.abs((s.attributes[8]-Game.hero.attributes[8])*(s.attributes[8]-Game.hero.attributes[8])
				+(s.attributes[9]-Game.hero.attributes[9])*(s.attributes[9]-Game.hero.attributes[9])));
		// Vertical gap alone; melee also needs it to be at most 4.
		int walkY=Math.abs(s.attributes[9]-Game.hero.attributes[9]);
		// 不在区域内时直接朝玩家方向行动
		if (!GameUtil.pointInRectShorts(s.attributes[8],s.attributes[9],new short[]{(short)(Game.viewRect[0]-10),Game.viewRect[1],(short)(Game.viewRect[2]+10),Game.viewRect[3]})) {
			// Out of the view rectangle (its first and third entries widened by 10): only
			// cooldownB may run. Assuming rollPercent(n) is true n times in a hundred, the rolls
			// give 80 in a hundred for the direction intents 9–16 (or aiState 2 when blocked 16
			// pixels to either side), 16 for the intents 1–8, and 4 for attack intent 18.
			s.cooldownA=-1;
			s.cooldownC=-1;
			s.cooldownD=-1;
			s.cooldownE=-1;
			s.cooldownF=-1;
			s.cooldownG=-1;
			if (s.cooldownB<0) {
				s.cooldownB=15;
			}else if (s.cooldownB>=0) {
				--s.cooldownB;
			}
			short direction9=s.directionTo((int)Game.hero.attributes[8],(int)Game.hero.attributes[9]);
			if (GameUtil.rollPercent(80)) {
				if (Game.map.isBlocked(s.attributes[8]+16,s.attributes[9]) || Game.map.isBlocked(s.attributes[8]-16,s.attributes[9])) {
					s.aiState=2;
				} else switch (direction9) {
				// Each case picks the aiState that the later switch maps back to layerNext equal
				// to the direction, e.g. direction 5 gives 14, which gives layer 5.
				case 0:s.aiState=12;break;
				case 1:s.aiState=11;break;
				case 2:s.aiState=9;break;
				case 3:s.aiState=10;break;
				case 4:s.aiState=13;break;
				case 5:s.aiState=14;break;
				case 6:s.aiState=15;break;
				case 7:s.aiState=16;break;
				}
			}else if (GameUtil.rollPercent(80)) {
				switch (direction9) {
				case 0:s.aiState=4;break;
				case 1:s.aiState=3;break;
				case 2:s.aiState=1;break;
				case 3:s.aiState=2;break;
				case 4:s.aiState=5;break;
				case 5:s.aiState=6;break;
				case 6:s.aiState=7;break;
				case 7:s.aiState=8;break;
				}
			}else{
				s.aiState=18;
			}
		}else if (s.cooldownB>=0 && s.cooldownA<0 && s.cooldownC<0 && s.cooldownD<0&& s.cooldownE<0&& s.cooldownF<0 && s.cooldownG<0
				|| GameUtil.rectsOverlap(new short[]{(short)(Game.hero.attributes[8]-5),(short)(Game.hero.attributes[9]-20),(short)(Game.hero.attributes[8]+5),Game.hero.attributes[9]},new short[]{(short)(s.attributes[8]-s.stats[2]/2),(short)(s.attributes[9]-s.stats[3]/2),(short)(s.attributes[8]+s.stats[2]/2),(short)(s.attributes[9]+s.stats[3]/2)}) && GameUtil.isChance(s.stats[14])
				&& s.cooldownA<0 && s.cooldownC<0 && s.cooldownD<0 && s.cooldownE<0 && s.cooldownF<0 && s.cooldownG<0) {
			// Reached when cooldownB is held and the others idle, or when the hero's box (x±5,
			// from 20 above y down to y) overlaps a stats[2] by stats[3] box centred on this
			// enemy, isChance(stats[14]) passes and no other timer runs; && binds tighter than ||.
			// Within melee range it drops the chase and starts a short attack hold on cooldownE.
			if (distance<=16 && walkY<=4) {
				s.cooldownB=-1;
				s.cooldownA=-1;
				s.cooldownC=-1;
				s.cooldownD=-1;
				s.cooldownG=-1;
				s.cooldownF=-1;
				if (s.cooldownE<0) {
					s.cooldownE=1;
				}else if (s.cooldownE>=0) {
					--s.cooldownE;
				}
				s.aiState=18;
				// Picks among states 4, 5 and 6 once state 1 or onStep reads intent 18.
				s.attackVariant=GameUtil.randomBelow(3);
			}else{
				s.cooldownA=-1;
				s.cooldownC=-1;
				s.cooldownD=-1;
				s.cooldownE=-1;
				s.cooldownF=-1;
				s.cooldownG=-1;
				if (s.cooldownB<0) {
					s.cooldownB=15;
				}else if (s.cooldownB>=0) {
					--s.cooldownB;
				}
				int direction9=s.directionTo((int)Game.hero.attributes[8],(int)Game.hero.attributes[9]);
				switch (direction9) {
				case 0:s.aiState=4;break;
				case 1:s.aiState=3;break;
				case 2:s.aiState=1;break;
				case 3:s.aiState=2;break;
				case 4:s.aiState=5;break;
				case 5:s.aiState=6;break;
				case 6:s.aiState=7;break;
				case 7:s.aiState=8;break;
				}
			}
		}else if (s.cooldownA>=0 && s.cooldownB<0 && s.cooldownC<0 && s.cooldownD<0&& s.cooldownE<0&& s.cooldownF<0 && s.cooldownG<0
				|| GameUtil.rectsOverlap(new short[]{(short)(Game.hero.attributes[8]-5),(short)(Game.hero.attributes[9]-20),(short)(Game.hero.attributes[8]+5),Game.hero.attributes[9]},new short[]{(short)(s.attributes[8]-s.stats[4]/2),(short)(s.attributes[9]-s.stats[5]/2),(short)(s.attributes[8]+s.stats[4]/2),(short)(s.attributes[9]+s.stats[5]/2)}) && GameUtil.isChance(s.stats[17])
				&& s.cooldownB<0 && s.cooldownC<0 && s.cooldownD<0 && s.cooldownE<0 && s.cooldownF<0 && s.cooldownG<0) {
			// Same shape of test with a stats[4] by stats[5] box and chance stats[17]. The two
			// lookups below turn the hero direction into the opposite layer, by the same pairs
			// turningBack uses: e.g. direction 2 gives attackId 3, then aiState 2, then layerNext
			// 3. Diagonal directions 4–7 give -1 and leave aiState 0.
			s.cooldownB=-1;
			s.cooldownC=-1;
			s.cooldownD=-1;
			s.cooldownE=-1;
			s.cooldownG=-1;
			s.cooldownF=-1;
			if (s.cooldownA<0) {
				s.stepCount=0;
				s.cooldownA=15;
			}else if (s.cooldownA>=0) {
				--s.cooldownA;
			}
			int direction9=s.directionTo((int)Game.hero.attributes[8],(int)Game.hero.attributes[9]);
			int attackId;
			switch (direction9) {
			case 0:attackId=1;break;
			case 1:attackId=0;break;
			case 2:attackId=3;break;
			case 3:attackId=2;break;
			default:attackId=-1;break;
			}
			switch (attackId) {
			case 0:s.aiState=4;break;
			case 1:s.aiState=3;break;
			case 2:s.aiState=1;break;
			case 3:s.aiState=2;break;
			}
			s.stepCount++;
		}else if (s.cooldownE>=0 && s.cooldownA<0 && s.cooldownC<0 && s.cooldownD<0&& s.cooldownB<0&& s.cooldownF<0 && s.cooldownG<0
				|| GameUtil.rectsOverlap(new short[]{(short)(Game.hero.attributes[8]-5),(short)(Game.hero.attributes[9]-20),(short)(Game.hero.attributes[8]+5),Game.hero.attributes[9]},new short[]{(short)(s.attributes[8]-s.stats[6]/2),(short)(s.attributes[9]-s.stats[7]/2),(short)(s.attributes[8]+s.stats[6]/2),(short)(s.attributes[9]+s.stats[7]/2)}) && GameUtil.isChance(s.stats[18])
				&& s.cooldownA<0 && s.cooldownC<0 && s.cooldownD<0 && s.cooldownB<0 && s.cooldownF<0 && s.cooldownG<0) {
			// Test uses a stats[6] by stats[7] box and chance stats[18]. At melee range it hands
			// over to cooldownA, so later frames take the cooldownA branch; otherwise it holds
			// attack intent 18 for six frames.
			if (distance<=16 && walkY<=4) {
				s.cooldownB=-1;
				s.cooldownC=-1;
				s.cooldownD=-1;
				s.cooldownE=-1;
				s.cooldownG=-1;
				s.cooldownF=-1;
				if (s.cooldownA<0) {
					s.stepCount=0;
					s.cooldownA=15;
				}else if (s.cooldownA>=0) {
					--s.cooldownA;
				}
			}else{
				s.cooldownB=-1;
				s.cooldownA=-1;
				s.cooldownC=-1;
				s.cooldownD=-1;
				s.cooldownG=-1;
				s.cooldownF=-1;
				if (s.cooldownE<0) {
					s.cooldownE=5;
				}else if (s.cooldownE>=0) {
					--s.cooldownE;
				}
				s.aiState=18;
				s.attackVariant=GameUtil.randomBelow(3);
			}
		}else if (s.cooldownD>=0 && s.cooldownA<0 && s.cooldownC<0 && s.cooldownE<0&& s.cooldownB<0&& s.cooldownF<0 && s.cooldownG<0
				|| GameUtil.rectsOverlap(new short[]{(short)(Game.hero.attributes[8]-5),(short)(Game.hero.attributes[9]-20),(short)(Game.hero.attributes[8]+5),Game.hero.attributes[9]},new short[]{(short)(s.attributes[8]-s.stats[8]/2),(short)(s.attributes[9]-s.stats[9]/2),(short)(s.attributes[8]+s.stats[8]/2),(short)(s.attributes[9]+s.stats[9]/2)}) && GameUtil.isChance(s.stats[15])
				&& s.cooldownA<0 && s.cooldownC<0 && s.cooldownE<0 && s.cooldownB<0 && s.cooldownF<0 && s.cooldownG<0) {
			// Test uses a stats[8] by stats[9] box and chance stats[15]. The layer toward the hero
			// is fixed only when the hold starts, then intent 17 leads to state 8.
			s.cooldownB=-1;
			s.cooldownA=-1;
			s.cooldownC=-1;
			s.cooldownE=-1;
			s.cooldownG=-1;
			s.cooldownF=-1;
			if (s.cooldownD<0) {
				s.layerNext=s.directionTo((int)Game.hero.attributes[8],(int)Game.hero.attributes[9]);
				s.cooldownD=5;
			}else if (s.cooldownD>=0) {
				--s.cooldownD;
			}
			s.aiState=17;
		}else if (s.cooldownC>=0 && s.cooldownA<0 && s.cooldownD<0 && s.cooldownE<0&& s.cooldownB<0&& s.cooldownF<0 && s.cooldownG<0
				|| GameUtil.rectsOverlap(new short[]{(short)(Game.hero.attributes[8]-5),(short)(Game.hero.attributes[9]-20),(short)(Game.hero.attributes[8]+5),Game.hero.attributes[9]},new short[]{(short)(s.attributes[8]-s.stats[10]/2),(short)(s.attributes[9]-s.stats[11]/2),(short)(s.attributes[8]+s.stats[10]/2),(short)(s.attributes[9]+s.stats[11]/2)}) && GameUtil.isChance(s.stats[16])
				&& s.cooldownA<0 && s.cooldownD<0 && s.cooldownE<0 && s.cooldownB<0 && s.cooldownF<0 && s.cooldownG<0) {
			// Test uses a stats[10] by stats[11] box and chance stats[16]; melee range switches to
			// the short cooldownE attack, otherwise it charges along a direction.
			if (distance<=16 && walkY<=4) {
				s.cooldownB=-1;
				s.cooldownA=-1;
				s.cooldownC=-1;
				s.cooldownD=-1;
				s.cooldownG=-1;
				s.cooldownF=-1;
				if (s.cooldownE<0) {
					s.cooldownE=1;
				}else if (s.cooldownE>=0) {
					--s.cooldownE;
				}
				s.aiState=18;
				s.attackVariant=GameUtil.randomBelow(3);
			}else{
				s.cooldownB=-1;
				s.cooldownA=-1;
				s.cooldownE=-1;
				s.cooldownD=-1;
				s.cooldownG=-1;
				s.cooldownF=-1;
				if (s.cooldownC<0) {
					s.cooldownC=15;
				}else if (s.cooldownC>=0) {
					--s.cooldownC;
				}
				// 只在冷却开始时锁定方向
				if (s.cooldownC>10) {
					// Values 15 to 11 pass the test above, so the direction is refreshed on five
					// frames and then kept for the rest of the hold.
					s.lastDirection=s.directionTo((int)Game.hero.attributes[8],(int)Game.hero.attributes[9]);
				}
				switch (s.lastDirection) {
				case 0:s.aiState=12;break;
				case 1:s.aiState=11;break;
				case 2:s.aiState=9;break;
				case 3:s.aiState=10;break;
				case 4:s.aiState=13;break;
				case 5:s.aiState=14;break;
				case 6:s.aiState=15;break;
				case 7:s.aiState=16;break;
				}
			}
		}else if (s.cooldownF>=0 && s.cooldownA<0 && s.cooldownC<0 && s.cooldownE<0&& s.cooldownB<0&& s.cooldownD<0 && s.cooldownG<0
				|| GameUtil.rectsOverlap(new short[]{(short)(Game.hero.attributes[8]-5),(short)(Game.hero.attributes[9]-20),(short)(Game.hero.attributes[8]+5),Game.hero.attributes[9]},new short[]{(short)(s.attributes[8]-s.stats[12]/2),(short)(s.attributes[9]-s.stats[13]/2),(short)(s.attributes[8]+s.stats[12]/2),(short)(s.attributes[9]+s.stats[13]/2)}) && GameUtil.isChance(s.stats[19])
				&& s.cooldownA<0 && s.cooldownC<0 && s.cooldownE<0 && s.cooldownB<0 && s.cooldownD<0 && s.cooldownG<0) {
			// Test uses a stats[12] by stats[13] box and chance stats[19]; unlike cooldownD, the
			// aim is refreshed every frame of the hold.
			s.cooldownB=-1;
			s.cooldownA=-1;
			s.cooldownC=-1;
			s.cooldownE=-1;
			s.cooldownG=-1;
			s.cooldownD=-1;
			if (s.cooldownF<0) {
				s.cooldownF=5;
			}else if (s.cooldownF>=0) {
				--s.cooldownF;
			}
			s.layerNext=s.directionTo((int)Game.hero.attributes[8],(int)Game.hero.attributes[9]);
			s.aiState=19;
		}else if (distance<=16 && walkY<=4) {
			s.cooldownB=-1;
			s.cooldownC=-1;
			s.cooldownD=-1;
			s.cooldownE=-1;
			s.cooldownG=-1;
			s.cooldownF=-1;
			if (s.cooldownA<0) {
				s.stepCount=0;
				s.cooldownA=15;
			}else if (s.cooldownA>=0) {
				--s.cooldownA;
			}
		}else{
			// Idle fallback. Every overlap test needs cooldownG below 0, so once it starts at 2
			// the next three frames also land here. The out-of-view and melee-range checks do not
			// need it.
			s.cooldownB=-1;
			s.cooldownA=-1;
			s.cooldownC=-1;
			s.cooldownE=-1;
			s.cooldownF=-1;
			s.cooldownD=-1;
			if (s.cooldownG<0) {
				s.cooldownG=2;
			}else if (s.cooldownG>=0) {
				--s.cooldownG;
			}
			s.aiState=0;
		}
		// In these states facing, layer target and turningBack are left as they were.
		switch (s.attributes[3]) {
		case 6:case 15:case 16:case 17:
		case 18:case 22:
			break;
		default:
			s.turningBack=false;
			short direction9=s.directionTo((int)Game.hero.attributes[8],(int)Game.hero.attributes[9]);
			s.facingNext=GameActor.dirSign(direction9);
			// Turns the intent into a target layer; 0, 17, 18 and 19 keep layerNext, which the
			// cooldownD and cooldownF branches may have just set.
			switch (s.aiState) {
			case 1:case 9:
				s.layerNext=2;
				break;
			case 2:case 10:
				s.layerNext=3;
				break;
			case 3:case 11:
				s.layerNext=1;
				break;
			case 4:case 12:
				s.layerNext=0;
				break;
			case 5:case 13:
				s.layerNext=4;
				break;
			case 6:case 14:
				s.layerNext=5;
				break;
			case 7:case 15:
				s.layerNext=6;
				break;
			case 8:case 16:
				s.layerNext=7;
				break;
			}
			// 目标方向与当前朝向相反时标记
			int layerNext=s.layerNext;
			// Opposite pairs are 2/3, 0/1, 4/7 and 5/6.
			if (layerNext==2) {
				if (s.attributes[15]==3) s.turningBack=true;
			}else if (layerNext==3) {
				if (s.attributes[15]==2) s.turningBack=true;
			}else if (layerNext==1) {
				if (s.attributes[15]==0) s.turningBack=true;
			}else if (layerNext==0) {
				if (s.attributes[15]==1) s.turningBack=true;
			}else if (layerNext==4) {
				if (s.attributes[15]==7) s.turningBack=true;
			}else if (layerNext==7) {
				if (s.attributes[15]==4) s.turningBack=true;
			}else if (layerNext==5) {
				if (s.attributes[15]==6) s.turningBack=true;
			}else if (layerNext==6) {
				if (s.attributes[15]==5) s.turningBack=true;
			}
			break;
		}
		if (s.isAnimEnd()) s.moveOnce();
		switch (s.attributes[3]) {
		case 0:
			// Waits 40 frames, then enters state 1; state 23 does the same.
			if (s.stateTime>40) s.setState((short)1);
			break;
		case 1:
			switch (s.aiState) {
			case 0:
				// Idle intent in state 1: after 40 frames, state 2 or state 23, with
				// rollPercent(70) deciding.
				if (s.stateTime>40) {
					if (GameUtil.rollPercent(70)) {
						s.setState((short)2);
					}else{
						s.setState((short)23);
					}
				}
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				// Direction intents wait in state 1 until the layer matches, turning one step per
				// frame.
				if (s.attributes[15]==s.layerNext) {
					s.setState((short)2);
				}else{
					s.applyFacing();
					s.applyLayer();
				}
				break;
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
				s.setState((short)3);
				break;
			case 17:
				s.setState((short)8);
				break;
			case 18:
				s.setState((short)(4+s.attackVariant));
				break;
			case 19:
				s.setState((short)24);
				break;
			}
			break;
		case 2:
			// State 2 is handled by onStep.
			s.onStep();
			break;
		case 3:
			if (s.turningBack) {
				s.setState((short)1);
				break;
			}
			switch (s.aiState) {
			case 0:
				s.setState((short)1);
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				if (s.attributes[15]!=s.layerNext) {
					s.applyFacing();
					s.applyLayer();
				}
				// Moves along the current layer using stats[13], which setState refreshes from
				// getFrameParam.
				s.moveInDirection((int)s.attributes[15],(int)s.stats[13],(int)s.stats[13]);
				break;
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
				if (s.attributes[15]!=s.layerNext) {
					s.applyFacing();
					s.applyLayer();
				}
				s.moveInDirection((int)s.attributes[15],(int)s.stats[13],(int)s.stats[13]);
				break;
			case 17:
				s.setState((short)8);
				break;
			case 18:
				s.setState((short)7);
				break;
			case 19:
				s.setState((short)24);
				break;
			}
			break;
		case 4:
		case 5:
		case 6:
			// Attack states 4–6 keep the layer opposite to the facing in attributes[16], keep
			// moving, and strike the hero at animation end; the idle frame then returns to a state
			// chosen by the current intent.
			s.layerNext=GameActor.oppositeOf(s.attributes[16]);
			s.applyLayer();
			s.moveInDirection((int)s.attributes[15],(int)s.stats[13],(int)s.stats[13]);
			if (s.isAnimEnd()) s.spawnAttack();
			switch (s.aiState) {
			case 0:
				if (s.isIdleFrame()) s.setState((short)1);
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				if (s.isIdleFrame()) s.setState((short)2);
				if (s.attributes[15]!=s.layerNext) {
					s.applyFacing();
					s.applyLayer();
				}
				break;
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
				if (s.isIdleFrame()) s.setState((short)3);
				if (s.attributes[15]!=s.layerNext) {
					s.applyFacing();
					s.applyLayer();
				}
				break;
			case 17:
				s.setState((short)8);
				break;
			case 18:
				if (s.isIdleFrame()) s.setState((short)1);
				break;
			case 19:
				s.setState((short)24);
				break;
			}
			break;
		case 7:
			if (s.isIdleFrame()) {
				s.setState((short)1);
			}
			s.moveInDirection((int)s.attributes[15],(int)s.stats[13],(int)s.stats[13]);
			if (s.isAnimEnd()) {
				s.spawnAttack();
			}
			break;
		case 8:
			if (s.isIdleFrame()) {
				s.setState((short)1);
			}
			s.moveInDirection((int)s.attributes[15],(int)s.stats[13],(int)s.stats[13]);
			if (s.isAnimEnd()) {
				s.spawnAttack();
			}
			break;
		case 9:
			// Layer is 0 or 1 by dirSign of the hero direction. At the idle frame
			// isChance(stats[20]) tries three chained rolls for states 4, 5 or 8, each also
			// needing a non-zero chance stat. If none passes, it stays in state 9.
			s.layerNext=GameActor.dirSign(s.directionTo((int)Game.hero.attributes[8],(int)Game.hero.attributes[9]))==0?(short)0:(short)1;
			s.applyLayer();
			if (s.isIdleFrame()) {
				if (GameUtil.isChance(s.stats[20])) {
					if (GameUtil.rollPercent(30) && s.stats[18]!=0) {
						s.setState((short)4);
					}else if (GameUtil.rollPercent(30) && s.stats[18]!=0) {
						s.setState((short)5);
					}else if (GameUtil.rollPercent(30) && s.stats[15]!=0) {
						s.setState((short)8);
					}
				}else s.setState((short)1);
			}
			s.moveInDirection((int)s.attributes[15],(int)s.stats[13],(int)s.stats[13]);
			s.attackNearby();
			break;
		case 10:
			// Holds for up to 30 frames while the hero's targetIndex is not -1, then frees both:
			// this enemy to state 1 and the hero to state 0.
			if (s.stateTime<=30 && Game.hero.targetIndex!=-1) {
				break;
			}
			s.setState((short)1);
			Game.hero.setState((short)0);
			break;
		// Death states, run by onDying.
		case 12:case 26:
			s.onDying();
			break;
		case 13:
			if (s.isIdleFrame()) s.setState((short)1);
			s.moveInDirection((int)s.attributes[15],(int)s.stats[13],(int)s.stats[13]);
			break;
		case 14:
			if (s.isIdleFrame()) s.setState((short)1);
			s.moveInDirection((int)s.attributes[15],(int)s.stats[13],(int)s.stats[13]);
			break;
		// After these states end, the enemy passes through state 22 back to state 1, hitting other
		// enemies along the way.
		case 15:case 16:
			if (s.isIdleFrame()) s.setState((short)22);
			s.attackNearby();
			s.moveInDirection((int)s.attributes[15],(int)s.stats[13],(int)s.stats[13]);
			break;
		case 17:case 18:
			if (s.isIdleFrame()) s.setState((short)10);
			break;
		case 19:
			if (s.isIdleFrame()) s.setState((short)22);
			s.moveInDirection((int)s.attributes[15],(int)s.stats[13],(int)s.stats[13]);
			if (s.isAnimEnd()) s.attackNearby();
			break;
		// At the idle frame, a stats[1] of zero or below means the final death state 26, with flag
		// 16384; otherwise recovery through state 22.
		case 20:
			if (s.isIdleFrame()) {
				if (s.stats[1]<=0) {
					s.setState((short)26);
					s.setFlag(16384);
				}else{
					s.setState((short)22);
				}
			}
			s.attackNearby();
			s.moveInDirection((int)s.attributes[15],(int)s.stats[13],(int)s.stats[13]);
			break;
		case 22:
			if (s.isIdleFrame()) {
				s.setState((short)1);
			}
			break;
		case 23:
			if (s.stateTime>40) s.setState((short)1);
			break;
		case 24:
			if (s.isAnimEnd()) {
				// A non-negative attributes[24] spawns that entity from the left edge of the hit
				// rect at this enemy's y, with height |top - y|, facing from attributes[16]==1. A
				// negative value falls back to a melee hit.
				if (s.attributes[24]>=0) {
					short left = s.getHitRect()[0];
					short top = s.getHitRect()[1];
					EntityPool.spawn("Enemy "+s.attributes[1]+": bulletID="+s.attributes[24], s.attributes[24], s.attributes[16]==1, left, s.attributes[9], Math.abs(top-s.attributes[9]), s);
				}else s.spawnAttack();
			}
			if (s.isIdleFrame()) {
				s.setState((short)1);
			}
			break;
		case 100:
			// Scripted walk toward walkTargetX and walkTargetY.
			s.onScriptedWalk();
			break;
		}
		
		// Skipped on frames after the hero was struck, so that animation counter waits.
		if (isAnimEnd() && !heroHit) {
			animCounters[1]+=getTickAdjust();
		}
		// The effect with -1 is set only on the frame the enemy enters a tile whose layer-2 value
		// is 3; on any other tile it is set with 0 every frame.
		if (Game.map.getTileValue((byte)2,attributes[8],attributes[9])==3) {
			if (!pendingMove) {
				pendingMove=true;
				setEffect(0,Game.frameSeed,(short)6,attributes[8],attributes[9],(byte)-1);
			}
		}else{
			pendingMove=false;
			setEffect(0,Game.frameSeed,(short)6,attributes[8],attributes[9],(byte)0);
		}
		return false;
	}
	/**
	 * attributes[23] is a pathTable row, or -1 for no path, which starts the AI at once in state
	 * stats[24].
	 */
	public void initPath() {
		if (attributes[23]!=-1) {
			// One waypoint row per pathTable entry; e.g. three entries give a 3 by 5 table, each
			// starting with zero repeats done and pair 1.
			waypoints=new short[ResourceLoader.pathTable[attributes[23]].length][5];
			for (int i = 0; i < waypoints.length; i++) {
				for (int k = 0; k < waypoints[0].length; k++) {
					waypoints[i][0]=ResourceLoader.pathTable[attributes[23]][i][0];
					waypoints[i][1]=ResourceLoader.pathTable[attributes[23]][i][1];
					waypoints[i][2]=(byte)0;
					waypoints[i][3]=(byte)1;
					waypoints[i][4]=ResourceLoader.pathTable[attributes[23]][i][2];
				}
			}
			setAnimFrame(waypoints[0][4]);
			stats[23]=0;
			return;
		}
		stats[23]=1;
		setState(stats[24]);
	}
	/**
	 * Each call moves one step. pathSteps rows are flat dx,dy pairs, and [3] indexes the pair.
	 * After the last pair, the waypoint repeats until [2] reaches [1], then the next waypoint
	 * starts with its own animation frame.
	 */
	public final void advancePath() {
		if (stats[23]==1) return;
		int pixelX,pixelY;
		short[][] pathSteps=ResourceLoader.pathSteps;
		pixelX=this.attributes[8]+pathSteps[waypoints[stats[21]][0]][waypoints[stats[21]][3]*2];
		pixelY=this.attributes[9]+pathSteps[waypoints[stats[21]][0]][waypoints[stats[21]][3]*2+1];
		// Keeps the point inside the map by half a tile; e.g. with 16-pixel tiles, x 0 or below
		// becomes 8.
		if (pixelX<=0) {
			pixelX=Game.map.getTileWidth()>>1;
		}else if (pixelX>=Game.map.getPixelWidth()) {
			pixelX=Game.map.getPixelWidth()-(Game.map.getTileWidth()>>1);
		}
		if (pixelY<=0) {
			pixelY=Game.map.getTileHeight()>>1;
		}else if (pixelY>=Game.map.getPixelHeight()) {
			pixelY=Game.map.getPixelHeight()-(Game.map.getTileHeight()>>1);
		}
		setPosition((short)pixelX,(short)pixelY);
		waypoints[stats[21]][3]++;
		if (waypoints[stats[21]][3]>=pathSteps[waypoints[stats[21]][0]].length/2) {
			waypoints[stats[21]][2]++;
			if (waypoints[stats[21]][2]<waypoints[stats[21]][1]) {
				waypoints[stats[21]][3]=1;
			}else{
				stats[21]++;
				if (stats[21]<waypoints.length) {
					waypoints[stats[21]][2]=0;
					setAnimFrame(waypoints[stats[21]][4]);
				}else if (stats[22]==-1) {
					stats[21]=0;
					for (int x = 0; x < waypoints.length; x++) {
						for (int y = 0; y < waypoints[0].length; y++) {
							waypoints[x][2]=0;
							waypoints[x][3]=1;
						}
					}
				}else if (stats[22]>patrolCycles+1) {
					stats[21]=0;
					for (int x = 0; x < waypoints.length; x++) {
						for (int y = 0; y < waypoints[0].length; y++) {
							waypoints[x][2]=0;
							waypoints[x][3]=1;
						}
					}
					patrolCycles++;
				}else{
					stats[23]=1;
					setState(stats[24]);
				}
			}
		}
	}
	/**
	 * Per-frame logic for state 2. Unlike state 3, direction intents 9–16 move on to state 3 and
	 * intent 18 starts state 4+attackVariant.
	 */
	public final void onStep() {
		if (turningBack) {
			setState((short)1);
			return;
		}
		switch (aiState) {
		case 0:setState((short)1);return;
		case 1:case 2:case 3:case 4:case 5:case 6:case 7:case 8:
			if (attributes[15]!=layerNext) {
				applyFacing();
				applyLayer();
			}
			moveInDirection((int)attributes[15],(int)stats[13],(int)stats[13]);
			return;
		case 9:case 10:case 11:case 12:case 13:case 14:case 15:case 16:
			setState((short)3);
			return;
		case 17:
			setState((short)8);
			return;
		case 18:setState((short)(4+attackVariant));return;
		case 19:setState((short)24);return;
		}
	}
	
	/**
	 * stateTime is 1 only on the first update after setState, because updateState counts it up
	 * first, so rewards and the drop happen once.
	 */
	public void onDying() {
		if (stateTime==1) {
			if (attributes[14]!=-1) {
				int exp=0;
				// Rewards come from GameData tables indexed by attributes[14], a value of -1
				// skipping them. Column 11 goes to the hero's stats[32], and column 2 to the
				// hero's stats[14], shown as text when positive.
				exp+=GameData.enemyRewards[attributes[14]][11];
				Game.hero.stats[32]+=exp;
				int coins=0;
				coins+=GameData.enemyBonus[attributes[14]][2];
				Game.hero.stats[14]+=coins;
				if (coins>0) Game.showText(0,coins+"",16579514,6369797);
			}
			GameActor card;
			// Drop chance is attributes[22]; the actor with index attributes[21] is copied only
			// when it is a Card.
			if (GameUtil.isChance(attributes[22]) && (card=Game.getActor(attributes[21])) instanceof Card) {
				int i;
				// 清除最后一个已移除的位置
				for (i = Game.actors.length-1; i>=0; --i) {
					if (Game.actors[i]!=null && Game.actors[i].hasFlag(8192)) {
						Game.actors[i]=null;
						// Setting i to -1 stops the scan, so only the last flagged slot, counting
						// from the end, is cleared.
						i=-1;continue;
					}
				}
				Card node;
				node=(Card)Game.spawnCopy(card);
				// Types 48 and 47 take attributes[7] from the first column of equipStats or
				// materialStats, indexed by the copy's attributes[14].
				if (node.attributes[0]==48) {
					short abilityId = GameData.equipStats[node.attributes[14]][0];
					node.attributes[7]=abilityId;
				}
				if (node.attributes[0]==47) {
					short abilityId = GameData.materialStats[node.attributes[14]][0];
					node.attributes[7]=abilityId;
				}
				node.setPosition(attributes[8],attributes[9]);
			}
		}
		// At the idle frame flag 8192 is set and flags 16 and 8 are cleared, so isHittable returns
		// false and takeHit ignores further hits.
		if (isIdleFrame()) {
			updateFinished();
			setFlag(8192);
			clearFlag(16);
			clearFlag(8);
		}
		moveInDirection((int)attributes[15],(int)stats[13],(int)stats[13]);
	}
	/**
	 * Chooses a layer by x first, then y: 1 when the target is to the right, 0 when it is to the
	 * left, then 3 below and 2 above.
	 */
	public final void onScriptedWalk() {
		Enemy s;
		s = this;
		byte layer = 0;
		if (s.attributes[8]<s.walkTargetX) {
			layer=1;
		}else if (s.attributes[8]>s.walkTargetX) {
			layer=0;
		}else if (s.attributes[9]<s.walkTargetY) {
			layer=3;
		}else if (s.attributes[9]>s.walkTargetY) {
			layer=2;
		}
		if (layer!=s.attributes[15]) {
			s.setLayer((short)layer);
			s.facingNext=GameActor.dirSign((short)layer);
			s.applyFacing();
		}
		// moveInDirection takes 0 and 1 the other way round from the layer, hence the swap.
		s.moveDir=layer;
		if (layer==0) s.moveDir=1;
		if (layer==1) s.moveDir=0;
		if (!s.moveInDirection((int)s.moveDir,0,0)) s.walkStallCount++;
		// Snaps to the target once mapX or mapY has gone past it, so the equality test below can
		// end the walk.
		switch (s.attributes[15]) {
		case 0:
			if (s.mapX>s.walkTargetX) s.attributes[8]=s.walkTargetX;
			break;
		case 1:
			if (s.mapX<s.walkTargetX) s.attributes[8]=s.walkTargetX;
			break;
		case 2:
			if (s.mapY<s.walkTargetY) s.attributes[9]=s.walkTargetY;
			break;
		case 3:
			if (s.mapY>s.walkTargetY) s.attributes[9]=s.walkTargetY;
			break;
		}
		// The walk also ends after four failed moves. Flag 2048 pairs with the shared walkerCount,
		// which drops by one when it is cleared.
		if (s.walkStallCount>=4 || s.attributes[8]==s.walkTargetX && s.attributes[9]==s.walkTargetY) {
			s.setState((short)1);
			s.setLayer(s.walkEndDir);
			s.facingNext=GameActor.dirSign(s.walkEndDir);
			s.applyFacing();
			if (s.hasFlag(2048)) {
				s.clearFlag(2048);
				--GameActor.walkerCount;
			}
		}
	}
	public void paint(Graphics g, int screenX, int screenY) {
		Animation animation;
		if ((animation=getAnimation())==null) return;
		// Draws frame attributes[7] at counter animCounters[0], with the last argument true when
		// attributes[16] is 0.
		animation.draw(g, attributes[7],animCounters[0], screenX, screenY,attributes[16]==0);
		if (!hasFlag(8192)) {
			drawFloatingHints(g, screenX, screenY);
			if (attributes[3]!=12 && !testFlag(8)) {
				testFlag(16);
			}
			drawPendingIcon(g,screenX,screenY-50);
			drawStatusIcons(g,screenX,screenY-55);
		}
		// The first enemy drawn in one of these states with stats[2] under 2500 clears the shared
		// introPending.
		if (stats[2]<2500) {
			if ((attributes[3]==13 || attributes[3]==14 || attributes[3]==15 ||attributes[3]==16 ||
					attributes[3]==9 || attributes[3]==12 || attributes[3]==17 || attributes[3]==18 ||
					attributes[3]==20) && introPending) {
				introPending=false;
			}
		}
	}

	public byte[][] getFrameData() {
		return null;
	}
	/**
	 * Needs flags 16 and 8 set and 8192 clear. States 12, 20, 22 and 26 are never hittable, and
	 * states 13–16 only while not moving; a stats[1] of exactly -1 also refuses.
	 */
	public boolean isHittable() {
		if (stats!=null) {
			if (stats[1]==-1) return false;
		}
		if (hasFlag(16) && hasFlag(8) && !hasFlag(8192)) {
			switch (attributes[3]) {
			case 12:
				return false;
			case 13:
				if (isMoving()) {
					return false;
				}
				break;
			case 14:
				if (isMoving()) {
					return false;
				}
				break;
			case 15:
				if (isMoving()) {
					return false;
				}
				break;
			case 16:
				if (isMoving()) {
					return false;
				}
				break;
			case 22:
				return false;
			case 26:
				return false;
			}
			switch (attributes[3]) {
			case 20:
				return false;
			}
			return true;
		}
		return false;
	}

	public void setState(short state) {
		// A request for 13, 14 or 15 made while in state 15 keeps state 15.
		if ((state==13 || state==14 || state==15)
				&&attributes[3]==15) state=15;
		savedState=attributes[3];
		attributes[3]=state;
		stateTime=0;
		applyFacing();
		applyLayer();
		// Leaving state 1 resets attackVariant.
		switch (savedState) {
		case 1:attackVariant=0;break;
		}
		switch (attributes[3]) {
		case 10:stats[23]=1;break;
		}
		lateUpdate();
		// Every state change refreshes the move step that moveInDirection uses, replacing the
		// value copied in initialize.
		stats[13]=(short)getFrameParam();
		// While pendingMove is set, states 1 and 2 get effect 6 and all other states effect 7.
		if (pendingMove) {
			byte effect=0;
			switch (attributes[3]) {
			case 1:case 2:
				effect=1;
				break;
			}
			if (effect!=0) {
				setEffect(0,Game.frameSeed,(short)6,attributes[8],attributes[9],(byte)-1);
				return;
			}
			setEffect(0,Game.frameSeed,(short)7,attributes[8],attributes[9],(byte)-1);
		}
	}
	/**
	 * Strikes only at animation end within the frame range. Other enemies whose body overlaps the
	 * hit rect are pushed into state 13+getFrameParam and hit. With Enemy.takeHit receiving, the
	 * loss is stats[5] + (-(stats[5]-5)), so it is always 5; e.g. 12 - 7.
	 */
	public void attackNearby() {
		if (!isAnimEnd() || !isFrameInRange()) return;
		GameActor d;
		for (int i = 0; i < Game.enemyCount; i++) {
			if ((d=Game.actors[Game.enemyIds[i]])!=null && d!=this && isNearY(d) && d.hasActiveFlag() && d.isHittable()) {
				if (!GameUtil.rectsOverlap(getHitRect(),d.getBodyRect())) continue;
				d.layerNext = GameActor.orderFlag(d.attributes[8],attributes[8]);
				d.facingNext = attributes[16];
				d.setState((short)(13+getFrameParam()));
				d.takeHit(this,-(stats[5]-5));
			}
		}
		notifyNearby();
	}
	/**
	 * Objects overlapping the hit rect get takeHit with an extra damage of 0.
	 */
	private void notifyNearby() {
		for (int i = 0; i < Game.objectCount; i++) {
			GameActor d;
			int k = Game.objectIds[i];
			if ((d=Game.actors[k])!=null && isNearY(d)  && d.isHittable()) {
				if (!GameUtil.rectsOverlap(getHitRect(),d.getBodyRect())) continue;
				d.takeHit(this,0);
			}
		}
	}
	
	
	public void spawnAttack() {
		if (!isAnimEnd() || !isFrameInRange()) return;
		// Cleared first, so it stays false when the hero is missed.
		heroHit=false;
		if (Game.hero!=null && (Game.hero).isHittable() && isNearY(Game.hero)) {
			if (!GameUtil.rectsOverlap(getHitRect(),(Game.hero).getBodyRect())) {
				notifyNearby();
				return;
			}
			(Game.hero).layerNext = GameActor.orderFlag(Game.hero.attributes[8],attributes[8]);
			(Game.hero).facingNext = (attributes[16]==0)?(short)1:(short)0;
			(Game.hero).setState((short)(23+getFrameParam()));
			// The animation's frame event gives the hit level; e.g. level 3 adds (3-1)*20=40 and
			// also starts screen effect 1 with 400.
			int hitLevel=0;
			hitLevel=Game.animations[attributes[6]].getFrameEvent(attributes[7],animCounters[0]);
			(Game.hero).takeHit(this,(hitLevel-1)*20);
			if (hitLevel>2) Game.startScreenEffect(1,400);
			heroHit=true;
		}
		notifyNearby();
	}
	
	/**
	 * Returns false only once flag 8192 is set.
	 */
	public boolean takeHit(GameActor d, int damage) {
		if (hasFlag(8192)) return false;
		// Any hit ends path mode.
		if (stats[23]==0) stats[23]=1;
		// Loses the attacker's stats[5] plus the given damage; e.g. 10 + 20 loses 30 and shows
		// "-30".
		stats[1]-=(d.stats[5]+damage); Hero.enemyHit=true; addComment("-"+(d.stats[5]+damage));
		if (stats[1]<=0) {
			Hero.enemyKilled=true;
			++Hero.kills;
			GameActor node;
			if (GameUtil.isChance(stats[26]) && (node=Game.getActor(stats[25])) instanceof Card) {
				node=Game.spawnCopy(node);
				((Card)node).setPosition(attributes[8],attributes[9]);
			}
			// State 20 handles its own death at its idle frame; any other state goes straight to
			// death state 12.
			if (attributes[3]!=20) {
				setState((short)12);setFlag(16384);
			}
		}
		framesSinceHit=0;
		if (stats[1]<=0 && attributes[3]!=12 && attributes[3]!=17&& attributes[3]!=18&& attributes[3]!=20) {
			setState((short)15);
		}
		return true;
	}
	// 将到目标的角度划分为8个方向
	private short directionTo(int targetX, int targetY) {
		// Splits GameUtil.angle into 32-wide bands; e.g. 100 lies in (80,112] and returns 6, while
		// 16 or less and above 240 both return 0.
		int angle;
		angle=GameUtil.angle(targetX-attributes[8],targetY-attributes[9]);
		if (16<angle && angle<=48) return 7;
		if (48<angle && angle<=80) return 3;
		if (80<angle && angle<=112) return 6;
		if (112<angle && angle<=144) return 1;
		if (144<angle && angle<=176) return 4;
		if (176<angle && angle<=208) return 2;
		if (208<angle && angle<=240) return 5;
		return 0;
	}
	
}
