import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator without a window and presses keys through the emulator's
 * display, as the phone's keypad does.
 */
final class Phone {
    /** The splash screen the MIDlet showed first. */
    static SplashCanvas splash;

    private Phone() {
    }

    /** Starts the MIDlet, skips the logos with a key and waits for the menu. */
    static MansionCanvas start() {
        Headless.main(new String[] {"--appclassloader", "system", "HauntedMansionMIDlet"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && display().getCurrent() instanceof SplashCanvas, 5000);
        splash = (SplashCanvas) display().getCurrent();
        press(Canvas.KEY_NUM5);
        waitFor(() -> MansionCanvas.instance != null && MansionCanvas.instance.isShown(), 10000);
        return MansionCanvas.instance;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    static void press(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
    }

    static void hold(int keyCode, long millis) {
        display().keyPressed(keyCode);
        sleep(millis);
        display().keyReleased(keyCode);
    }

    /** The key code of a game action on this phone. */
    static int key(int gameAction) {
        return MansionCanvas.instance.getKeyCode(gameAction);
    }

    /** Picks the menu row with this item (0 new game, 1 continue, 2 to 5 the modes, 6 exit). */
    static void choose(MansionCanvas canvas, int item) {
        while (canvas.menuRow != (item > 0 && !canvas.scene.skipInit ? item - 1 : item)) {
            int row = canvas.menuRow;
            press(key(Canvas.DOWN));
            waitFor(() -> canvas.menuRow != row, 2000);
        }
        press(key(Canvas.FIRE));
    }

    static MansionCanvas newGame(MansionCanvas canvas) {
        choose(canvas, 0);
        waitFor(() -> !canvas.inMenu && canvas.scene.nextState == -1, 3000);
        // The opening lit phase lasts 5 ticks and the player stays put for the first ticks.
        waitFor(() -> canvas.scene.frameCounter > 6, 3000);
        return canvas;
    }

    /** Leaves a level for the menu by the left soft key. */
    static void toMenu(MansionCanvas canvas) {
        if (!canvas.inMenu) {
            hold(-6, 250);
            waitFor(() -> canvas.inMenu, 2000);
        }
    }

    /** From level 0's start: east along the top to the door, up, east to the exit, up. */
    static void walkThroughDoorAndExit(MansionCanvas canvas) {
        GameScene scene = canvas.scene;
        // The door's tile is 9 of the top row: the player's centre must be in tile 9 of row 1.
        walkRightTo(scene, 138);
        hold(key(Canvas.UP), 250);
        waitFor(scene::isLit, 2000);
        // The exit's opening is x 267 to 289, for the player's left edge or centre.
        walkRightTo(scene, 262);
        hold(key(Canvas.UP), 250);
    }

    static void walkRightTo(GameScene scene, int x) {
        display().keyPressed(key(Canvas.RIGHT));
        waitFor(() -> scene.getPlayerX() >= x, 5000);
        display().keyReleased(key(Canvas.RIGHT));
    }

    /** The thread that runs the game loop, or null when it has ended. */
    static Thread gameThread() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals("MansionCanvas") && frame.getMethodName().equals("run")) {
                    return thread.getKey();
                }
            }
        }
        return null;
    }

    /** A pixel of what the canvas shows, as 0xRRGGBB. */
    static int pixel(MansionCanvas canvas, int x, int y) {
        Image image = Image.createImage(canvas.screenWidth, canvas.screenHeight);
        canvas.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }
}
