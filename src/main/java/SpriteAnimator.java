/*
 * Holds a screen position, current frame and flip flags for one SpriteSheet and draws through it.
 * flipFlags is passed as SpriteSheet.draw's row argument: bit 0 mirrors the frame in flip modes 1
 * and 3, and bit 1 picks row 1 in mode 2.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteAnimator {
    public SpriteSheet sprite;
    public int frameWidth;
    public int frameHeight;
    public int x;
    public int frame;
    public int flipFlags;
    public int y;

    public SpriteAnimator(final SpriteSheet sprite) {
        super();
        this.sprite = sprite;
        this.frameWidth = this.sprite.frameWidth;
        this.frameHeight = this.sprite.frameHeight;
        this.y = 4096;
    }

    public final void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    public final void draw(final Graphics graphics) {
        this.sprite.draw(graphics, this.x, this.y, this.frame, this.flipFlags);
    }

    /**
     * Wraps to 0 after the sheet's last frame.
     */
    public final void nextFrame() {
        ++this.frame;
        if (this.frame == this.sprite.frameCount) {
            this.frame = 0;
        }
    }

    public final void setFrameIndex(final int frame) {
        this.frame = frame;
    }
}
