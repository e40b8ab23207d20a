/*
 * Draws a bar filled in proportion to progress over max, either left to right when mode is 0 or
 * upward from the bottom for any other mode. The fill comes from a single image, a cycling array
 * of frame images, or a solid colour, chosen by which of image and frames is set. Images are
 * clipped to the filled part. Frame animation advances inside draw, so its speed follows the draw
 * rate.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedBar extends Widget {
    private Image image;
    private Image[] frames;
    private int frameDelay;
    private int frameIndex;
    /**
     * Counts draws of the current frame; the frame advances once this exceeds frameDelay, so a
     * delay of 1 shows each frame for 2 draws.
     */
    private int frameTick;
    private int progress;
    private int max;
    private int color;
    private int mode;

    public final void setValues(int progress, int max) { this.progress = progress; this.max = max; }
    public final int getProgress() { return this.progress; }
    public final void setProgress(int progress) { this.progress = progress; }
    public final int getMax() { return this.max; }
    public final void setMax(int max) { this.max = max; }
    /**
     * Only values above 1 are clamped; draw treats any non-zero mode, negatives included, as
     * vertical.
     */
    public final void setMode(int mode) { this.mode = mode; if (this.mode > 1) { this.mode = 1; } }

    public final void release() { super.release(); this.image = null; }
    public final void setColor(int color) { this.color = color; }

    public AnimatedBar(int cls, int id, int progress, int max, Image image) {
        this.frameDelay = 1; this.frameIndex = 0; this.frameTick = 0; this.mode = 0;
        super.bounds = new ViewRect(LayoutData.bounds(cls, id));
        this.progress = progress; this.max = max; this.color = 0;
        this.image = image;
    }

    /**
     * Frame-animated variant that always uses layout class 15; progress and max start at 1, so the
     * bar shows full until setValues is called.
     */
    public AnimatedBar(int id, Image[] frames) {
        this.frameDelay = 1; this.frameIndex = 0; this.frameTick = 0; this.mode = 0;
        super.bounds = new ViewRect(LayoutData.bounds(15, id));
        this.progress = 1; this.max = 1; this.color = 0;
        this.frames = frames; this.frameDelay = 1;
    }

    public final void draw(Graphics g) {
        if (!super.initialized) { return; }
        // A max of zero or less draws nothing, which also keeps the divisions below from dividing
        // by zero.
        if (this.max <= 0) { return; }
        int oldColor = g.getColor();
        if (this.mode == 0) {
            if (this.image != null) {
                // Clip width is progress * width / max, multiplied before dividing to keep
                // precision; e.g. progress 30, max 120 and width 80 give 20 pixels.
                g.setClip(super.bounds.left, super.bounds.top, this.progress * super.bounds.width / this.max, super.bounds.height);
                g.drawImage(this.image, super.bounds.left, super.bounds.top, 0);
                // Resets the clip to the fixed 320 by 240 region at the origin rather than
                // restoring the caller's clip.
                g.setClip(0, 0, 320, 240);
            } else if (this.frames == null) {
                g.setColor(this.color);
                g.fillRect(super.bounds.left, super.bounds.top, this.progress * super.bounds.width / this.max, super.bounds.height);
                g.setColor(oldColor);
            } else {
                g.setClip(super.bounds.left, super.bounds.top, this.progress * super.bounds.width / this.max, super.bounds.height);
                g.drawImage(this.frames[this.frameIndex], super.bounds.left, super.bounds.top, 0);
                g.setClip(0, 0, 320, 240);
                this.frameTick++;
                if (this.frameTick > this.frameDelay) {
                    this.frameTick = 0;
                    this.frameIndex++;
                    if (this.frameIndex >= this.frames.length) { this.frameIndex = 0; }
                }
            }
        } else if (this.image != null) {
            // Vertical fill starts height * progress / max rows above the bottom; e.g. height 50,
            // progress 1 and max 4 give top + 38, and because the image is still drawn at top,
            // only its lower rows show.
            g.setClip(super.bounds.left, super.bounds.top + (super.bounds.height - super.bounds.height * this.progress / this.max), super.bounds.width, super.bounds.height);
            g.drawImage(this.image, super.bounds.left, super.bounds.top, 0);
            g.setClip(0, 0, 320, 240);
        } else if (this.frames != null) {
            g.setClip(super.bounds.left, super.bounds.top + (super.bounds.height - super.bounds.height * this.progress / this.max), super.bounds.width, super.bounds.height);
            g.drawImage(this.frames[this.frameIndex], super.bounds.left, super.bounds.top, 0);
            g.setClip(0, 0, 320, 240);
            this.frameTick++;
            if (this.frameTick > this.frameDelay) {
                this.frameTick = 0;
                this.frameIndex++;
                if (this.frameIndex >= this.frames.length) { this.frameIndex = 0; }
            }
        } else {
            g.setColor(this.color);
            g.fillRect(super.bounds.left, super.bounds.top + (super.bounds.height - super.bounds.height * this.progress / this.max), super.bounds.width, super.bounds.height);
            g.setColor(oldColor);
        }
    }

    public final int getKind() { return 3; }
}
