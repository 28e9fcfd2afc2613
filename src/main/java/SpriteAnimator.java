import javax.microedition.lcdui.Graphics;

public final class SpriteAnimator {
    public SpriteSheet sprit;
    public int width;
    public int height;
    public int position;
    public int frame;
    public int flipFlags;
    public int start;

    public SpriteAnimator(final SpriteSheet sprit) {
        super();
        this.sprit = sprit;
        this.width = this.sprit.frameWidth;
        this.height = this.sprit.frameHeight;
        // The y position is 4096 until setPosition sets it.
        this.start = 4096;
    }

    public final void setPosition(final int position, final int start) {
        this.position = position;
        this.start = start;
    }

    public final void draw(final Graphics graphics) {
        this.sprit.draw(graphics, this.position, this.start, this.frame, this.flipFlags);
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
