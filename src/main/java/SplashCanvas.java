/*
 * Runs the start-up screen on its own thread: two logo images, a third image on black, then a
 * loading bar, before handing control to MansionCanvas. The constructor sizes the bar from the
 * screen and starts the thread. run advances phase and state between sleeps and repaints, and
 * paint draws the logo for state 0 or the bar otherwise. A key press sets skipRequested, which run
 * checks once, after the first logo.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas implements Runnable {
    public HauntedMansionMIDlet midlet;
    public int W;
    public int H;
    public int centerX;
    public int centerY;
    public static int progressFill;
    public boolean skipRequested;
    public int phase;
    public int state;
    public int barWidth;
    public int barHeight;
    public static int maxFill;
    public int fillHeight;
    public int textSize;
    public static int steps;
    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public SplashCanvas(final HauntedMansionMIDlet midlet) {
        this.skipRequested = false;
        this.textSize = 12;
        System.out.println("logo start");
        this.midlet = midlet;
        this.W = this.getWidth();
        this.H = this.getHeight();
        System.out.println("=======sH=" + this.H);
        this.centerX = this.W / 2;
        this.centerY = this.H / 2;
        // On a 176-pixel-wide screen the bar is 88 wide, maxFill is 85 and steps is 85/30 = 2.
        this.barWidth = this.W / 2;
        this.barHeight = 10;
        SplashCanvas.maxFill = this.barWidth - 3;
        this.fillHeight = this.barHeight - 3;
        SplashCanvas.steps = SplashCanvas.maxFill / 30;
        this.repaint();
        new Thread(this).start();
        System.out.println("logo end");
    }

    public void run() {
        this.state = 0;
        this.phase = 0;
        this.repaint();
        // serviceRepaints returns only after the pending paint is done, so each image is on screen
        // before the sleep starts.
        this.serviceRepaints();
        try {
            while (this.state == 0) {
                Thread.sleep(1500L);
                // The skip flag is read only here, so a key pressed during the later logos does
                // not shorten them.
                if (this.skipRequested) {
                    this.state = 1;
                    this.repaint();
                    this.serviceRepaints();
                    break;
                }
                ++this.phase;
                this.repaint();
                this.serviceRepaints();
                Thread.sleep(1000L);
                ++this.phase;
                this.repaint();
                this.serviceRepaints();
                Thread.sleep(1000L);
                this.state = 1;
                this.repaint();
                this.serviceRepaints();
            }
            // startGame runs while the loading bar is showing; the 500 ms pause keeps the bar up
            // before the game screen is shown.
            MansionCanvas.startGame(this.midlet, this);
            Thread.sleep(500L);
            MansionCanvas.show(this.midlet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void keyPressed(final int keyCode) {
        if (!this.skipRequested) {
            this.skipRequested = true;
        }
    }

    public void drawLogo(final Graphics graphics) {
        try {
            // Images are loaded from resources on every paint; phases 0 and 1 draw over whatever
            // is on screen, and only phase 2 clears to black.
            if (this.phase == 0) {
                graphics.drawImage(Image.createImage("/cmcc.png"), this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
            } else if (this.phase == 1) {
                graphics.drawImage(Image.createImage("/cp.png"), this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, this.W, this.H);
                graphics.drawImage(Image.createImage("/r004.png"), this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void drawProgress(final Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, this.W, this.H);
        graphics.setColor(255, 255, 255);
        // The outline spans barWidth+1 pixels; the fill starts 2 pixels inside it, is barHeight-3
        // high and is progressFill wide, so the bar shows empty while progressFill is 0.
        graphics.drawRect(this.centerX - (this.barWidth >> 1), this.centerY - (this.barHeight >> 1), this.barWidth, this.barHeight);
        graphics.setColor(255, 0, 0);
        graphics.fillRect(this.centerX - (this.barWidth >> 1) + 2, this.centerY - (this.barHeight >> 1) + 2, SplashCanvas.progressFill, this.barHeight - 3);
        graphics.setColor(255, 255, 255);
        graphics.setFont(this.font);
        graphics.drawString("加载中 . . .", this.centerX, this.centerY - (this.barHeight >> 1) - 1, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public void paint(final Graphics graphics) {
        if (this.state == 0) {
            this.drawLogo(graphics);
        } else {
            this.drawProgress(graphics);
        }
    }
}
