import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's main canvas. Its thread draws the menu or one frame of the GameScene into an
 * offscreen image about ten times a second, and paint shows that image. Resources are named by
 * id: /id.png for sprites, /id.bin for the level bitstreams and /id.wav for sounds.
 */
public class MansionCanvas extends FullCanvas implements Runnable {
    public static boolean hardMode;
    public static boolean fastMode;
    public static boolean unlimitedTorch;
    public static boolean slowEnemies;

    /**
     * The one canvas, made by startGame.
     */
    public static MansionCanvas instance;

    private static volatile boolean running = true;

    private static volatile boolean stopRequested;

    // The menu rows; 继续 shows only while a level is kept, and rows 2 to 5 are the modes.
    private static final String[] MENU = {"新游戏", "继续", "困难模式", "快速模式", "无限手电", "慢速幽灵", "退出"};

    public HauntedMansionMIDlet midlet;
    public GameScene scene;
    public Random random = new Random();
    public int level;
    public int score;
    public int heartCount;
    public int screenWidth;
    public int screenHeight;

    /**
     * Held keys as bits: 0x1000 up, 0x2000 left, 0x4000 right, 0x8000 down, 0x10000 fire, 0x100000
     * to 0x800000 the diagonals and 0x200 the # key.
     */
    public int flags;

    public int lastKey;
    public boolean actionHeld;
    public boolean pauseHeld;
    public int clipLeft;
    public int clipTop;
    public int clipWidth;
    public int clipHeight;
    public int clipRight;
    public int clipBottom;

    /**
     * Bits set and cleared by GameScene; it holds 3 while a level is up.
     */
    public int hudState;

    public boolean inMenu = true;
    public int menuRow;
    private Image images[] = new Image[162];
    private Image buffer;
    private byte bits[];
    private int bitPosition;
    private Player player;

    public MansionCanvas(HauntedMansionMIDlet midlet) {
        this.midlet = midlet;
        screenWidth = getWidth();
        screenHeight = getHeight();
        buffer = Image.createImage(screenWidth, screenHeight);
        scene = new GameScene(this);
    }

    /**
     * Loads the sprite images, each moving the splash's loading bar on.
     */
    public static void startGame(HauntedMansionMIDlet midlet, SplashCanvas splash) throws IOException {
        instance = new MansionCanvas(midlet);
        for (int id = 0; id < 162; id++) {
            // Sprite ids are 0 and 1 for the tiles and 111 to 161 for the rest.
            if (id < 2 || id >= 111) {
                instance.images[id] = Image.createImage("/" + id + ".png");
                SplashCanvas.progressFill = Math.min(SplashCanvas.progressFill + SplashCanvas.steps, SplashCanvas.maxFill);
                splash.repaint();
                splash.serviceRepaints();
            }
        }
        SplashCanvas.progressFill = SplashCanvas.maxFill;
        splash.repaint();
        splash.serviceRepaints();
    }

    public static void show(HauntedMansionMIDlet midlet) {
        Display.getDisplay(midlet).setCurrent(instance);
        new Thread(instance).start();
    }

    /**
     * The game thread waits on the MIDlet while not running; startApp's notify wakes it. A level
     * that is up when the phone pauses shows the pause screen on return.
     */
    public static void setRunning(boolean run) {
        running = run;
        if (!run && instance != null && (instance.hudState & 3) != 0) {
            instance.scene.paused = true;
        }
    }

    public static void setStopRequested(boolean stop) {
        stopRequested = stop;
        if (instance != null) {
            synchronized (instance.midlet) {
                instance.midlet.notify();
            }
        }
    }

    public void run() {
        Graphics g = buffer.getGraphics();
        try {
            while (!stopRequested) {
                synchronized (midlet) {
                    if (!running) {
                        midlet.wait();
                        continue;
                    }
                }
                long start = System.currentTimeMillis();
                if (inMenu) {
                    menu(g);
                } else {
                    play(g);
                }
                // After the exit the display is gone, and serviceRepaints would wait for ever.
                if (stopRequested) {
                    break;
                }
                repaint();
                serviceRepaints();
                long rest = 100 - (System.currentTimeMillis() - start);
                if (rest > 0) {
                    Thread.sleep(rest);
                }
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * One frame of the level, then what tick asks for: 12 the menu with the level kept, 13 a life
     * lost, 14 the next level, 16 the last level cleared.
     */
    private void play(Graphics g) {
        int state = scene.tick(g);
        if (state == 1) {
            return;
        }
        scene.leave();
        if (state == 13) {
            heartCount--;
        } else if (state == 14) {
            level++;
        }
        if (state == 12 || state == 16 || heartCount == 0) {
            openMenu();
        } else {
            scene.enter();
        }
    }

    private void openMenu() {
        clearKeys();
        menuRow = 0;
        inMenu = true;
    }

    private void menu(Graphics g) {
        int rows = scene.skipInit ? 7 : 6;
        int action = lastKey == 0 ? 0 : getGameAction(lastKey);
        saveKeys();
        if (action == UP) {
            menuRow = (menuRow + rows - 1) % rows;
        } else if (action == DOWN) {
            menuRow = (menuRow + 1) % rows;
        } else if (action == FIRE) {
            choose(menuItem(menuRow));
            return;
        }
        clearScreen(g);
        int lineHeight = textHeight(-1) + 4;
        int top = (screenHeight - rows * lineHeight) >> 1;
        for (int row = 0; row < rows; row++) {
            int item = menuItem(row);
            String text = MENU[item];
            if (item >= 2 && item <= 5) {
                text += isModeOn(item) ? " 开" : " 关";
            }
            if (row == menuRow) {
                g.setColor(160, 0, 0);
                g.fillRect(0, top + row * lineHeight, screenWidth, lineHeight);
            }
            drawText(g, text, (screenWidth - textWidth(-1, text)) >> 1, top + row * lineHeight + 2,
                    Graphics.TOP | Graphics.LEFT, -1);
        }
    }

    private int menuItem(int row) {
        return (row > 0 && !scene.skipInit) ? row + 1 : row;
    }

    private boolean isModeOn(int item) {
        switch (item) {
            case 2:
                return hardMode;
            case 3:
                return fastMode;
            case 4:
                return unlimitedTorch;
            default:
                return slowEnemies;
        }
    }

    private void choose(int item) {
        switch (item) {
            case 0:
                level = 0;
                score = 0;
                heartCount = 3;
                scene.skipInit = false;
                scene.enter();
                inMenu = false;
                break;
            case 1:
                // enter sees skipInit and resumes the kept level.
                scene.enter();
                inMenu = false;
                break;
            case 2:
                hardMode = !hardMode;
                break;
            case 3:
                fastMode = !fastMode;
                break;
            case 4:
                unlimitedTorch = !unlimitedTorch;
                break;
            case 5:
                slowEnemies = !slowEnemies;
                break;
            case 6:
                midlet.quit();
                break;
        }
    }

    public void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void keyPressed(int keyCode) {
        lastKey = keyCode;
        flags |= keyBit(keyCode);
        if (keyCode == KEY_STAR) {
            actionHeld = true;
        } else if (keyCode == KEY_NUM0) {
            pauseHeld = true;
        }
    }

    public void keyReleased(int keyCode) {
        flags &= ~keyBit(keyCode);
        if (keyCode == KEY_STAR) {
            actionHeld = false;
        } else if (keyCode == KEY_NUM0) {
            pauseHeld = false;
        }
    }

    /**
     * 1, 3, 7 and 9 are the diagonals and # the level-skip's second key; the rest go by game action.
     */
    private int keyBit(int keyCode) {
        switch (keyCode) {
            case KEY_NUM1:
                return 0x200000;
            case KEY_NUM3:
                return 0x100000;
            case KEY_NUM7:
                return 0x800000;
            case KEY_NUM9:
                return 0x400000;
            case KEY_POUND:
                return 0x200;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 0x1000;
            case LEFT:
                return 0x2000;
            case RIGHT:
                return 0x4000;
            case DOWN:
                return 0x8000;
            case FIRE:
                return 0x10000;
        }
        return 0;
    }

    /**
     * Ends the last press, so a key that acts on lastKey acts once.
     */
    public void saveKeys() {
        lastKey = 0;
    }

    public void clearKeys() {
        flags = 0;
        lastKey = 0;
        actionHeld = false;
        pauseHeld = false;
    }

    /**
     * Frames across each sprite image; the ids not listed have one.
     */
    private static int framesOf(int id) {
        switch (id) {
            case 0:
            case 1:
                // a frame per tile number: 0 floor, 1 wall
                return 2;
            case 156:
            case 157:
            case 158:
                // a frame per direction
                return 8;
            case 111:
            case 112:
            case 113:
            case 114:
            case 131:
            case 132:
            case 133:
            case 134:
            case 135:
            case 160:
                return 2;
            case 127:
                return 4;
        }
        return 1;
    }

    public SpriteSheet loadSprite(int id) {
        Image image = images[id];
        return new SpriteSheet(this, image.getWidth(), image.getHeight(), framesOf(id), 0, 0, image, 0, 0, false);
    }

    public void beginBitstream(int id) {
        try {
            InputStream in = getClass().getResourceAsStream("/" + id + ".bin");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read()) {
                out.write(b);
            }
            in.close();
            bits = out.toByteArray();
            bitPosition = 0;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The next n bits, most significant first.
     */
    public int readBits(int n) {
        int value = 0;
        for (int i = 0; i < n; i++) {
            value = (value << 1) | ((bits[bitPosition >> 3] >> (7 - (bitPosition & 7))) & 1);
            bitPosition++;
        }
        return value;
    }

    public void endBitstream() {
        bits = null;
    }

    public void playSound(int id) {
        try {
            if (player != null) {
                player.close();
            }
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + id + ".wav"), "audio/x-wav");
            player.start();
        } catch (Exception ex) {
            // A phone without audio plays nothing, and the game goes on.
        }
    }

    private static Font fontOf(int font) {
        // 3 is the small font; -1 the phone's default
        return font == 3 ? Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL) : Font.getDefaultFont();
    }

    public void drawText(Graphics g, String text, int x, int y, int anchor, int font) {
        g.setColor(255, 255, 255);
        g.setFont(fontOf(font));
        g.drawString(text, x, y, anchor);
    }

    public int textWidth(int font, String text) {
        return fontOf(font).stringWidth(text);
    }

    public int textHeight(int font) {
        return fontOf(font).getHeight();
    }

    public void setClipRect(Graphics g, int x, int y, int width, int height) {
        clipLeft = x;
        clipTop = y;
        clipWidth = width;
        clipHeight = height;
        clipRight = x + width;
        clipBottom = y + height;
        g.setClip(x, y, width, height);
    }

    public void clearScreen(Graphics g) {
        setClipRect(g, 0, 0, screenWidth, screenHeight);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public void setHudState(int state) {
        hudState |= state;
    }

    public void clearHudState(int state) {
        hudState &= ~state;
    }
}
