/*
 * Card is a map pickup that also carries catalogue data for equipment, materials and items. create
 * builds a lightweight card from a category and an id in stats2, and the lookup methods read
 * GameData tables through those two slots. A placed card instead gets a 17-slot stats2 from
 * initialize. setPosition then places it, updateState runs its timers and states, attachTo either
 * gives it to a hero or turns it into inventory items, and fire spends its shots. Owner links are
 * kept on both sides: the card's owner field and the hero's master field.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Card extends GameActor {
    /**
     * Per-card record. Cards built by create use slots 0 to 3 of a 5-slot array, where slot 0 is
     * the category, 1 the id, 2 a count and 3 a key. initialize replaces it with 17 slots, where
     * slot 14 is a frame countdown and slot 15 the remaining shots.
     */
    public short[] stats2;
    /**
     * Hero holding this card through its master field. attachTo sets it, and detach or fire's
     * throw clears it.
     */
    private Hero owner;

    static {
        byte[] initialStates = {-1, 29, 1, 2, 100, 28};
    }

    public Card() {
        this.stats2 = new short[5];
    }

    @Override
    public final boolean isHittable() {
        return false;
    }

    @Override
    public final byte[][] getFrameData() {
        return null;
    }

    @Override
    public final void initialize() {
        // Slots 0 to 13 are a fixed reordering of attributes 21 to 34; for example slot 4 takes
        // attribute 29 and slot 6 takes attribute 25. Every other method reads these by slot
        // number, so the order must stay in step with them.
        this.stats2 = new short[17];
        this.stats2[0] = this.attributes[21];
        this.stats2[1] = this.attributes[22];
        this.stats2[2] = this.attributes[23];
        this.stats2[3] = this.attributes[24];
        this.stats2[4] = this.attributes[29];
        this.stats2[5] = this.attributes[30];
        this.stats2[6] = this.attributes[25];
        this.stats2[7] = this.attributes[26];
        this.stats2[8] = this.attributes[28];
        this.stats2[9] = this.attributes[27];
        this.stats2[10] = this.attributes[31];
        this.stats2[11] = this.attributes[33];
        this.stats2[12] = this.attributes[34];
        this.stats2[13] = this.attributes[32];
        // A nonnegative slot 1 is a lifetime in seconds, turned into frames: 10 seconds with
        // frameMillis 100 gives 100 frames. A negative value is stored as -1, so updateState never
        // counts down and paint shows no number.
        if (this.stats2[1] >= 0) {
            this.stats2[14] = (short) ((this.stats2[1] * 1000) / Game.frameMillis);
        } else {
            this.stats2[14] = -1;
        }
        // Shots start full from slot 3, and attachTo refills them the same way.
        this.stats2[15] = this.stats2[3];
        this.attributes[4] = 0;
        addEffect(Game.frameSeed);
    }

    @Override
    public final void setPosition(short x, short y) {
        // Points outside the map are pulled half a tile inside the edge; with a 16-pixel tile, an
        // x of -5 becomes 8.
        if (x < 0) {
            x = (short) (Game.map.getTileWidth() >> 1);
        }
        if (x > Game.map.getPixelWidth()) {
            x = (short) (Game.map.getPixelWidth() - (Game.map.getTileWidth() >> 1));
        }
        if (y < 0) {
            y = (short) (Game.map.getTileHeight() >> 1);
        }
        if (y > Game.map.getPixelHeight()) {
            y = (short) (Game.map.getPixelHeight() - (Game.map.getTileHeight() >> 1));
        }
        int tileW = Game.map.getTileWidth();
        int tileH = Game.map.getTileHeight();
        // Moves the card out of a two-tile band just left of the camera, or just beyond its right
        // edge 176 pixels on, placing it half a tile inside the view. The right band is measured
        // with the tile height.
        if (x <= Game.cameraX && x > Game.cameraX - (tileW << 1)) {
            x = (short) (Game.cameraX + (tileW >> 1));
        } else if (x >= Game.cameraX + 176 && x < Game.cameraX + 176 + (tileH << 1)) {
            x = (short) ((Game.cameraX + 176) - (tileH >> 1));
        }
        if (Game.map.isBlocked(x, y)) {
            // look for a free tile in the 3x3 block around the blocked one
            x = (short) (x + tileW);
            y = (short) (y + tileH);
            boolean moved = false;
            int row = 0;
            while (true) {
                if (row >= 3) {
                    break;
                }
                int col = 0;
                while (true) {
                    if (col >= 3) {
                        break;
                    }
                    // The centre cell is the spot already found blocked, so it only steps left
                    // without a test.
                    if (row == 1 && col == 1) {
                        x = (short) (x - tileW);
                    } else if (!Game.map.isBlocked(x, y)) {
                        moved = true;
                        break;
                    } else {
                        x = (short) (x - tileW);
                    }
                    col++;
                }
                // The break above leaves only the inner loop; the moved flag ends the outer one,
                // so x and y stay on the free tile.
                if (!moved) {
                    row++;
                    y = (short) (y - tileH);
                    x = (short) (x + 3 * tileW);
                } else {
                    break;
                }
            }
        }
        // After placement, detach clears any owner and puts the card in state 1, which updateState
        // resolves on the next idle frame.
        super.setPosition(x, y);
        setFlag(8);
        setFlag(16);
        detach();
    }

    @Override
    public final void lateUpdate() {
        int mappedState;
        // States 0 to 2 pick the animation frame of the same number. State 3 and any other value
        // return without changing the frame.
        switch (this.attributes[3]) {
            case 0:
                mappedState = 0;
                break;
            case 1:
                mappedState = 1;
                break;
            case 2:
                mappedState = 2;
                break;
            default:
                return;
        }
        if (3 != this.attributes[3]) {
            setAnimFrame((short) mappedState);
        }
    }

    @Override
    public final void setState(short state) {
        super.setState(state);
    }

    public final void attachTo(Hero hero) {
        // Slot 2 counts uses: -1 means unlimited, a positive value drops by one per call, and 0
        // makes the call do nothing.
        if (this.stats2[2] == -1 || this.stats2[2] > 0) {
            if (this.stats2[2] > 0) {
                this.stats2[2]--;
            }
            // A category-0 card does not attach. It turns into inventory entries: equipment when
            // attribute 0 is 48, a material when it is 47, chosen by attribute 14. The card is
            // then marked for removal with the same flag steps that updateState uses when state 2
            // ends.
            if (this.stats2[0] == 0) {
                Vector<String> names = new Vector<>();
                Vector<String> counts = new Vector<>();
                if (this.attributes[0] == 48 && this.attributes[14] != -1) {
                    Card item;
                    Hero.addItem(item = create(0, this.attributes[14]));
                    if (item != null) {
                        Game.showText(2, item.getNameText(), 16579514, 6369797);
                    }
                    names.addElement(item.getNameText());
                    counts.addElement(String.valueOf(1));
                }
                if (this.attributes[0] == 47 && this.attributes[14] != -1) {
                    Card item2 = create(1, this.attributes[14]);
                    // Collecting a material with this particular name also raises Game.counters[4]
                    // by one.
                    if ("魔法石".equals(item2.getNameText())) {
                        Game.counters[4] = (short) (Game.counters[4] + 1);
                    }
                    if (item2 != null) {
                        Game.showText(2, item2.getNameText(), 16579514, 6369797);
                    }
                    Hero.collectItem(item2);
                    if (!names.contains(item2.getNameText())) {
                        names.addElement(item2.getNameText());
                        counts.addElement(String.valueOf(1));
                    } else {
                        int index = names.indexOf(item2.getNameText());
                        int count = Integer.parseInt(counts.elementAt(index)) + 1;
                        counts.removeElementAt(index);
                        counts.insertElementAt(String.valueOf(count), index);
                    }
                }
                clearFlag(16);
                clearFlag(8);
                setFlag(8192);
                return;
            }
            // A hero holds one card at a time, so any previous card is detached before this one
            // becomes master. Setting slot 14 to -1 stops the lifetime countdown while the card is
            // held.
            if (hero.master != null) {
                hero.master.detach();
            }
            hero.master = this;
            this.owner = hero;
            this.stats2[14] = -1;
            // If slot 8 is 1 and hero stat 28 is positive, the card zeroes that stat and refills
            // its shots from slot 3.
            if (hero.master != null && hero.master.stats2[8] == 1 && hero.stats[28] > 0) {
                hero.stats[28] = 0;
                hero.master.stats2[15] = hero.master.stats2[3];
            }
            clearFlag(16);
            // In state 3, updateState copies the owner's position onto the card every frame.
            super.setState((short) 3);
        }
    }

    /**
     * Breaks both links and returns the card to state 1. From there updateState later chooses
     * state 2 if no uses remain, or state 0 to lie on the ground again.
     */
    private void detach() {
        if (this.owner != null) {
            this.owner.master = null;
            this.owner = null;
        }
        setFlag(16);
        super.setState((short) 1);
    }

    /**
     * Slot 15 holds the shots: -1 is unlimited, a positive value is a count, and 0 is empty. Other
     * negative values make the call do nothing. Each shot spawns the bullet kind in slot 13 when
     * that slot is nonnegative.
     */
    public final void fire(boolean right, int originX, int originY, int originZ) {
        if (this.stats2[15] <= 0 && this.stats2[15] != -1) {
            // An empty card with slot 9 set to 1 is thrown itself. Slot 10 set to 0 spawns
            // selfBullet moving 10 per step in the facing direction; any other value spawns a
            // grenade with speeds of 7 and 18 and slot 12 passed on. The card is then removed.
            if (this.stats2[15] == 0 && this.stats2[9] == 1) {
                if (this.stats2[10] == 0) {
                    EntityPool.spawnDetailed("selfBullet", right ? 57 : 25, this.attributes[6], 3, -1, originX, originY, originZ, right ? 10 : -10, 0, 0, -1, this.owner, 100);
                } else {
                    EntityPool.spawnDetailed("grenade", right ? 57 : 25, this.attributes[6], 3, -1, originX, originY, originZ, right ? -7 : 7, 0, 18, this.stats2[12], this.owner, 100);
                }
                if (this.owner != null) {
                    this.owner.master = null;
                    this.owner = null;
                }
                clearFlag(16);
                clearFlag(8);
                setFlag(8192);
                return;
            }
            return;
        }
        if (this.stats2[13] >= 0) {
            EntityPool.spawn("bulletName", this.stats2[13], right, originX, originY, originZ, this.owner);
        }
        // When the last counted shot is spent, slot 7 set to 1 zeroes the uses, and slot 6 set to
        // 1 drops the card from its hero. For example, with slots 15, 7 and 6 all at 1, one call
        // spawns a bullet, empties the card and sends it straight to state 2.
        if (this.stats2[15] > 0) {
            this.stats2[15]--;
            if (this.stats2[15] <= 0) {
                if (this.stats2[7] == 1) {
                    this.stats2[2] = 0;
                }
                if (this.stats2[6] == 1) {
                    if (this.stats2[2] == 0) {
                        short[] ownerAttributes = this.owner.attributes;
                        detach();
                        super.setState((short) 2);
                        return;
                    }
                    short[] ownerAttributes = this.owner.attributes;
                    detach();
                }
            }
        }
    }

    /**
     * Slot 4 set to 1 drops the card from its owner. Slot 5 set to 1 zeroes the uses, so the next
     * idle frame in state 1 leads to state 2.
     */
    public final void onExpire() {
        if (this.stats2[4] == 1) {
            short[] ownerAttributes = this.owner.attributes;
            detach();
        }
        if (this.stats2[5] == 1) {
            this.stats2[2] = 0;
        }
    }

    /**
     * Only a card in state 0 can be touched. The test takes the other actor's position and checks
     * it against a 16 by 16 box running from 8 left to 8 right of the card and from its y down 16.
     */
    public final boolean collidesWith(GameActor other) {
        if (this.attributes[3] != 0) {
            return false;
        }
        short tx = other.attributes[8];
        short ty = other.attributes[9];
        // hit box relative to the card, moved to its position
        short[] rect = {-8, 0, 8, 16};
        GameUtil.offsetRect(rect, this.attributes[8], this.attributes[9]);
        return GameUtil.pointInRectShorts(tx, ty, rect[0] == rect[2] && rect[1] == rect[3] ? null : rect);
    }

    public static int getSequenceOffset() {
        return 4;
    }

    @Override
    public final boolean updateState() {
        // Slot 14 counts down once per update while positive, and the card enters state 2 when it
        // reaches 0.
        if (this.stats2[14] > 0) {
            this.stats2[14]--;
            if (this.stats2[14] <= 0) {
                super.setState((short) 2);
            }
        }
        switch (this.attributes[3]) {
            case 1:
                // State 1 waits for an idle frame and then chooses state 2 when no uses remain, or
                // state 0 otherwise.
                if (isIdleFrame()) {
                    if (this.stats2[2] == 0) {
                        super.setState((short) 2);
                    } else {
                        super.setState((short) 0);
                    }
                }
                break;
            case 2:
                // stateTime counts frames in state 2. After more than 10 frames, on an idle frame,
                // the card sets flag 8192 for removal. Meanwhile paint draws it only when
                // stateTime is a multiple of 3, so it blinks.
                if (this.stateTime++ > 10 && isIdleFrame()) {
                    clearFlag(16);
                    clearFlag(8);
                    setFlag(8192);
                    break;
                }
                break;
            case 3:
                // State 3 needs a non-null owner; attachTo sets the owner and the state together.
                this.attributes[8] = this.owner.attributes[8];
                this.attributes[9] = this.owner.attributes[9];
                break;
        }
        // On a tile whose value in layer 2 is 3, effect 0 is set only once, guarded by
        // pendingMove. Leaving such a tile resets the guard and sets the effect again with a last
        // argument of 0. The method returns false on every path.
        if (Game.map.getTileValue((byte) 2, this.attributes[8], this.attributes[9]) == 3) {
            if (!this.pendingMove) {
                this.pendingMove = true;
                setEffect(0, Game.frameSeed, (short) 6, this.attributes[8], this.attributes[9], (byte) -1);
                return false;
            }
            return false;
        }
        this.pendingMove = false;
        setEffect(0, Game.frameSeed, (short) 6, this.attributes[8], this.attributes[9], (byte) 0);
        return false;
    }

    @Override
    public final void paint(Graphics g, int screenX, int screenY) {
        // Before drawing, attribute 7 is refreshed from column 0 of the equipment or material
        // table, using the id in attribute 14.
        if (this.attributes[0] == 48) {
            this.attributes[7] = GameData.equipStats[this.attributes[14]][0];
        }
        if (this.attributes[0] == 47) {
            this.attributes[7] = GameData.materialStats[this.attributes[14]][0];
        }
        switch (this.attributes[3]) {
            case 0:
                super.paint(g, screenX, screenY);
                // A ground card with a running timer shows its seconds left in red above it; 95
                // frames at 100 ms shows 9. Anchor 33 is HCENTER plus BOTTOM.
                if (this.stats2[14] >= 0) {
                    g.setColor(16711680);
                    g.drawString(String.valueOf((this.stats2[14] * Game.frameMillis) / 1000), screenX, screenY - 10, 33);
                    break;
                }
                break;
            case 1:
                super.paint(g, screenX, screenY);
                break;
            case 2:
                if (this.stateTime % 3 == 0) {
                    super.paint(g, screenX, screenY);
                    break;
                }
                break;
        }
        // Effect 0 is drawn in every state, including state 3, which draws no sprite here.
        this.effects[0].paint(g, screenX, screenY);
    }

    /**
     * The category in slot 0 picks the equipment, material or item table, and the id in slot 1
     * picks the row. Columns differ by table: the icon comes from column 3 for equipment and
     * materials but column 1 for items. An unknown category gives -1.
     */
    public final short getIconId() {
        switch (this.stats2[0]) {
            case 0:
                return GameData.equipStats[this.stats2[1]][3];
            case 1:
                return GameData.materialStats[this.stats2[1]][3];
            case 2:
                return GameData.itemStats[this.stats2[1]][1];
            default:
                return -1;
        }
    }

    public final int getCount() {
        return this.stats2[2];
    }

    /**
     * An unknown category returns a fixed default string instead of a table entry.
     */
    public final String getNameText() {
        switch (this.stats2[0]) {
            case 0:
                return GameData.equipTexts[this.stats2[1]][0];
            case 1:
                return GameData.materialTexts[this.stats2[1]][0];
            case 2:
                return GameData.itemTexts[this.stats2[1]][0];
            default:
                return "未命名";
        }
    }

    public final short getAttribute(int index) {
        switch (this.stats2[0]) {
            case 0:
                return GameData.equipStats[this.stats2[1]][index];
            case 1:
                return GameData.materialStats[this.stats2[1]][index];
            case 2:
                return GameData.itemStats[this.stats2[1]][index];
            default:
                return -1;
        }
    }

    public final short[] getSequence() {
        switch (this.stats2[0]) {
            case 0:
                return GameData.equipSequences[this.stats2[1]];
            case 1:
                return GameData.materialSequences[this.stats2[1]];
            case 2:
                return GameData.itemSequences[this.stats2[1]];
            default:
                return null;
        }
    }

    public final String getDescription() {
        switch (this.stats2[0]) {
            case 0:
                return GameData.equipTexts[this.stats2[1]][1];
            case 1:
                return GameData.materialTexts[this.stats2[1]][1];
            case 2:
                return GameData.itemTexts[this.stats2[1]][1];
            default:
                return "无描述";
        }
    }

    public final short getType() {
        switch (this.stats2[0]) {
            case 0:
                return GameData.equipStats[this.stats2[1]][0];
            case 1:
                return GameData.materialStats[this.stats2[1]][0];
            case 2:
                return GameData.itemStats[this.stats2[1]][0];
            default:
                return -1;
        }
    }

    public final int getCategory() {
        return this.stats2[0];
    }

    /**
     * Item prices come from column 6, while equipment and materials use column 1.
     */
    public final short getPrice() {
        switch (this.stats2[0]) {
            case 0:
                return GameData.equipStats[this.stats2[1]][1];
            case 1:
                return GameData.materialStats[this.stats2[1]][1];
            case 2:
                return GameData.itemStats[this.stats2[1]][6];
            default:
                return -1;
        }
    }

    /**
     * The amount is added without bounds; a sum past 32767 wraps when cast to short.
     */
    public final void addCount(int amount) {
        this.stats2[2] = (short) (this.stats2[2] + amount);
    }

    public final String getTip() {
        switch (this.stats2[0]) {
            case 0:
                return GameData.equipTexts[this.stats2[1]][2];
            case 1:
                return GameData.materialTexts[this.stats2[1]][2];
            case 2:
                return GameData.itemTexts[this.stats2[1]][2];
            default:
                return "未命名";
        }
    }

    public final int getKey() {
        return this.stats2[3];
    }

    /**
     * An id of -1 returns null, so callers and createAll can hold null entries. The card gets only
     * the 5-slot stats2; no other card state is set here.
     */
    public static final Card create(int type, int id) {
        if (id == -1) {
            return null;
        }
        Card shifted = new Card();
        shifted.stats2[0] = (short) type;
        shifted.stats2[1] = (short) id;
        shifted.stats2[3] = (short) ((type << 28) | (id << 16));
        return shifted;
    }

    /**
     * ORs the serial into the key slot and returns it widened to int, so a negative short comes
     * back negative.
     */
    public final int addSerial(int serial) {
        this.stats2[3] |= serial;
        return this.stats2[3];
    }

    /**
     * Cards match when their display names are equal, whatever their category or id.
     */
    public static final boolean sameName(Card first, Card second) {
        return first.getNameText().equals(second.getNameText());
    }

    /**
     * Equipment has no slots, and an item returns its sequence row, the same array that
     * getSequence gives.
     */
    public final short[] getSlots() {
        switch (this.stats2[0]) {
            case 0:
                return null;
            case 1:
                return GameData.materialSlots[this.stats2[1]];
            case 2:
                return GameData.itemSequences[this.stats2[1]];
            default:
                return null;
        }
    }

    /**
     * Only equipment can match. A class id at or above the group count returns false; otherwise
     * the class's group is scanned for this card's id.
     */
    public final boolean isUsableBy(int classId) {
        if (this.stats2[0] == 0 && classId < GameData.equipGroups.length) {
            for (int i = 0; i < GameData.equipGroups[classId].length; i++) {
                if (GameData.equipGroups[classId][i] == this.stats2[1]) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public final int getId() {
        return this.stats2[1];
    }

    /**
     * Slot 4 indexes levelTables; for a card built by create it is still 0.
     */
    public final int getLevelCount() {
        short index = this.stats2[4];
        return GameData.levelTables[index].length;
    }

    /**
     * Cards for one set id come out in a fixed order: all equipment, then materials, then items.
     * The array length is the sum of the three set sizes, and any set entry of -1 leaves a null.
     */
    public static final Card[] createAll(int id) {
        int equipCount = GameData.equipSets[id].length;
        int materialCount = GameData.materialSets[id].length;
        int itemCount = GameData.itemSets[id].length;
        int total = equipCount + materialCount + itemCount;
        int index = 0;
        Card[] cards = new Card[total];
        for (int i = 0; i < equipCount; i++) {
            cards[index] = create(0, GameData.equipSets[id][i]);
            index++;
        }
        for (int i2 = 0; i2 < materialCount; i2++) {
            cards[index] = create(1, GameData.materialSets[id][i2]);
            index++;
        }
        for (int i3 = 0; i3 < itemCount; i3++) {
            cards[index] = create(2, GameData.itemSets[id][i3]);
            index++;
        }
        return cards;
    }
}
