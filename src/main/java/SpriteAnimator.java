import javax.microedition.lcdui.Graphics;

public final class SpriteAnimator {
    public SpriteSheet sprit;
    public int frameWidth;
    public int frameHeight;
    public int x;
    public int frame;
    public int flipFlags;
    public int frameDelay;

    public SpriteAnimator(final SpriteSheet sprit) {
        super();
        this.sprit = sprit;
        this.frameWidth = this.sprit.frameWidth;
        this.frameHeight = this.sprit.frameHeight;
        // The y position is 4096 until setPosition sets it.
        this.frameDelay = 4096;
    }

    public final void setPosition(final int position, final int start) {
        this.x = position;
        this.frameDelay = start;
    }

    public final void draw(final Graphics graphics) {
        this.sprit.draw(graphics, this.x, this.frameDelay, this.frame, this.flipFlags);
    }

    /**
     * The frame wraps to 0 after the last frame. A frame set past frameCount by setFrameIndex
     * never wraps.
     */
    public final void nextFrame() {
        ++this.frame;
        if (this.frame == this.sprit.frameCount) {
            this.frame = 0;
        }
    }

    public final void setFrameIndex(final int frame) {
        this.frame = frame;
    }
}
