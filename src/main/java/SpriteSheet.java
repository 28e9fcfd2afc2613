/*
 * Describes one image cut into equal frames and draws a single frame of it. draw clips to the
 * overlap of the frame rectangle and the canvas clip fields. It then draws the whole image shifted
 * so the chosen frame lands at the target point, and restores the canvas clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    public MansionCanvas canvas;
    public int frameWidth;
    public int frameHeight;
    public int x;
    public int y;
    public int frameCount;
    public int flipMode;
    public Image image;

    // The image is split into frameCount columns; flip modes 1 and 2 halve the frame height, mode 3 quarters it.
    public SpriteSheet(MansionCanvas canvas, final int width, final int height, final int frameCount, final int rows, final int flipMode, final Image image, final int offsetX, final int offsetY, final boolean leadFrame) {
        super();
        this.canvas = canvas;
        this.x = offsetX;
        this.y = offsetY;
        this.frameCount = frameCount;
        this.flipMode = flipMode;
        this.frameHeight = height;
        // E.g. a 96x64 image with 4 frames, 2 rows and flip mode 1 gives 24x16 frames; frameCount
        // must be nonzero, and rows 0 leaves the height undivided.
        this.frameWidth = width / this.frameCount;
        if (rows != 0) {
            this.frameHeight /= rows;
        }
        if (this.flipMode == 1 || this.flipMode == 2) {
            this.frameHeight >>= 1;
        } else if (this.flipMode == 3) {
            this.frameHeight >>= 2;
        }
        this.image = image;
    }

    public final void draw(final Graphics graphics, int x, int y, int frame, int row) {
        int left = x;
        int top = y;
        int right = x + this.frameWidth;
        int bottom = y + this.frameHeight;
        if (this.canvas.clipLeft > left) {
            left = this.canvas.clipLeft;
        }
        if (this.canvas.clipTop > top) {
            top = this.canvas.clipTop;
        }
        if (this.canvas.clipRight < right) {
            right = this.canvas.clipRight;
        }
        if (this.canvas.clipBottom < bottom) {
            bottom = this.canvas.clipBottom;
        }
        graphics.setClip(left, top, right - left, bottom - top);
        // In modes 1 and 3, bit 0 of row mirrors the column, e.g. frame 1 of 4 becomes 2, while
        // row still sets the vertical band; mode 2 maps row to 1 if bit 1 is set, else 0.
        if (this.flipMode != 0) {
            if (this.flipMode != 1 && this.flipMode != 3) {
                if (this.flipMode == 2) {
                    row = ((row & 0x2) != 0x0) ? 1 : 0;
                }
            } else if ((row & 0x1) != 0x0) {
                frame = this.frameCount - 1 - frame;
            }
        }
        // With offset 0, frame 2 of width 24 drawn at x 50 places the image at 2, so its columns
        // 48..71 fill the clip at 50..73.
        graphics.drawImage(this.image, x - frame * this.frameWidth - this.x, y - row * this.frameHeight - this.y, 0);
        // Restoring the canvas clip keeps later drawing from being confined to this frame.
        graphics.setClip(this.canvas.clipLeft, this.canvas.clipTop, this.canvas.clipRight - this.canvas.clipLeft, this.canvas.clipBottom - this.canvas.clipTop);
    }
}
