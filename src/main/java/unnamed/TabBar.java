/*
 * Keeps a wrapping selection among count items and draws it. When the layout data has a sprite for
 * the class and id, a cursor rectangle and the sprite frame follow the selection and the sprite
 * draws the bar. Otherwise draw lays out one outlined, labelled box per item across the bounds,
 * which the fallback constructors leave zero-sized. moveSelection needs the cursor, so it applies
 * only to the sprite path.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TabBar extends Widget {
    private int selected;
    private int count;
    private int background;
    private int borderColor;
    private int textColor;
    private int selectedColor;
    private String[] labels;
    private int itemWidth;
    private int cursorWidth;

    /**
     * No range check or wrap here; the sprite's current frame is set directly, and the cursor
     * moves only if one exists.
     */
    public final void setSelected(int selected) {
        this.selected = selected;
        sprite.currentFrame = this.selected;
        if (super.cursor != null) { super.cursor.setLeft(super.bounds.left + this.selected * this.itemWidth); }
    }

    public final int getSelected() { return this.selected; }

    /**
     * Key 4 steps back and key 8 steps forward, wrapping at both ends; with count 3, stepping back
     * from 0 gives 2. Each step updates cursor position, cursor width and sprite frame.
     */
    public final void moveSelection() {
        if (KeyState.isPressed(4)) {
            if (this.selected - 1 < 0) { this.selected = this.count - 1; }
            else { this.selected--; }
            super.cursor.setLeft(super.bounds.left + this.selected * this.itemWidth);
            super.cursor.setWidth(this.cursorWidth);
            sprite.setFrame(this.selected);
        }
        if (KeyState.isPressed(8)) {
            if (this.selected + 1 >= this.count) { this.selected = 0; }
            else { this.selected++; }
            super.cursor.setLeft(super.bounds.left + this.selected * this.itemWidth);
            super.cursor.setWidth(this.cursorWidth);
            sprite.setFrame(this.selected);
        }
    }

    public final void release() { super.release(); if (this.labels != null) { for (int i = 0; i < this.labels.length; i++) { this.labels[i] = null; } this.labels = null; } }

    public final int getKind() { return 5; }

    /**
     * Three paths: cls and id both at most 0 give empty bounds and index -1; a non-negative sprite
     * index from LayoutData builds the sprite setup; otherwise only fallback colours and zero
     * bounds are set. Every path ends initialized.
     */
    public TabBar(int cls, int id, int selected, int count) {
        this.labels = new String[10];
        this.selected = 0;
        if (cls <= 0 && id <= 0) {
            super.bounds = new ViewRect(0, 0, 0, 0); super.bounds.setBounds(0, 0, 0, 0);
            this.background = 0x555555; this.borderColor = 0xFFFFFF; this.selectedColor = 0xFF0000; this.textColor = 255;
            this.count = 0; this.selected = 0; super.index = -1;
        } else if ((super.index = LayoutData.spriteIndex(cls, id)) >= 0) {
            super.frame = LayoutData.frameIndex(cls, id);
            super.subFrame = LayoutData.subFrameIndex(cls, id);
            LayoutData.load(cls, id);
            super.id = id;
            super.sprite = new Sprite(LayoutData.spriteData[super.index]);
            super.bounds = new ViewRect(LayoutData.bounds(cls, id));
            super.anchor = 3;
            super.cursor = new ViewRect(super.bounds);
            // Cursor positions span the bounds so the last item's 38-pixel cursor ends at the
            // right edge: width 152 and count 4 give itemWidth (152 - 38) / 3 = 38, and lefts at
            // 0, 38, 76 and 114 from bounds.left. A count of 1 divides by zero.
            this.cursorWidth = 38; this.itemWidth = (super.bounds.width - this.cursorWidth) / (count - 1);
            super.cursor.setLeft(super.bounds.left + selected * this.itemWidth);
            super.cursor.setWidth(this.cursorWidth);
            if (super.frame >= 0) { super.sprite.setAnimation(super.frame); }
            TileRegistry.parts = LayoutData.parts;
            this.selected = selected; this.count = count;
            super.sprite.setLoopMode(1);
            super.sprite.setFrame(selected);
        } else {
            super.bounds.setBounds(0, 0, 0, 0);
            this.background = 0x555555; this.borderColor = 0xFFFFFF; this.selectedColor = 0xFF0000; this.textColor = 255;
            this.count = 0; this.selected = 0;
        }
        super.initialized = true;
    }

    public final void draw(Graphics g) {
        if (!super.initialized) { return; }
        if (super.index >= 0) {
            // The sprite is placed at the bounds' anchor point on each draw; a non-negative
            // animation index plays and advances it, otherwise a non-negative subFrame is drawn as
            // a still frame.
            short[] point = super.bounds.anchorPoint(super.anchor);
            super.sprite.setPosition(point[0], point[1]);
            if (super.frame >= 0) {
                super.sprite.update();
                super.sprite.draw(g);
                return;
            }
            if (super.subFrame >= 0) {
                super.sprite.drawFrame(g, super.subFrame);
            }
            return;
        }
        // A zero width skips the boxes, which also keeps the division below clear of the count 0
        // that the fallback constructors set.
        if (super.bounds.width > 0) {
            g.setColor(this.background);
            g.fillRect(super.bounds.left, super.bounds.top, super.bounds.width, super.bounds.height);
            // Each item gets an equal share; width 120 and count 3 give 40-pixel boxes, with
            // labels centred at left + 40 * i + 20.
            int tabWidth = super.bounds.width / this.count;
            for (int i = 0; i < this.count; i++) {
                if (i == this.selected) {
                    g.setColor(this.selectedColor);
                    g.drawRect(super.bounds.left + tabWidth * i, super.bounds.top, tabWidth - 1, super.bounds.height - 2);
                    g.setColor(this.textColor);
                    g.drawString(this.labels[i], super.bounds.left + tabWidth * i + (tabWidth >> 1), super.bounds.top + 1, Graphics.HCENTER | Graphics.TOP);
                } else {
                    g.setColor(this.borderColor);
                    g.drawRect(super.bounds.left + tabWidth * i, super.bounds.top, tabWidth - 1, super.bounds.height - 2);
                    g.setColor(this.textColor);
                    g.drawString(this.labels[i], super.bounds.left + tabWidth * i + (tabWidth >> 1), super.bounds.top + 1, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
    }
}
