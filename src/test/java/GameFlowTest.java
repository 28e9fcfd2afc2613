/*
 * Drives the real game through menu choices, lives and level changes in the emulator. One phone
 * serves the whole class, so the after-method releases 0, returns to the menu and switches the
 * four static modes off, which would otherwise carry into later tests. Every check polls with
 * waitFor, because a key acts only on the game thread's next frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class GameFlowTest {
    private static MansionCanvas canvas;

    @BeforeClass
    public static void startPhone() {
        canvas = Phone.start();
    }

    @After
    public void backToMenu() {
        Phone.display().keyReleased(Canvas.KEY_NUM0);
        Phone.toMenu(canvas);
        MansionCanvas.hardMode = false;
        MansionCanvas.fastMode = false;
        MansionCanvas.unlimitedTorch = false;
        MansionCanvas.slowEnemies = false;
    }

    @Test
    public void newGameStartsLevelZeroWithThreeLivesAndNoScore() {
        // Nonzero values first, so the reset made by the menu's new-game choice is what the
        // asserts see.
        canvas.level = 7;
        canvas.score = 500;
        Phone.newGame(canvas);
        assertFalse(canvas.inMenu);
        assertEquals(0, canvas.level);
        assertEquals(0, canvas.score);
        assertEquals(3, canvas.heartCount);
    }

    @Test
    public void leftSoftKeyKeepsTheLevelForContinue() {
        GameScene scene = Phone.newGame(canvas).scene;
        Phone.hold(Phone.key(Canvas.RIGHT), 300);
        Phone.sleep(200);
        int x = scene.getPlayerX();
        Ghost[] enemies = scene.enemies;
        Phone.toMenu(canvas);
        // The left soft key keeps the level: skipInit gives the menu seven rows with Continue at
        // row 1, and hudState falls to 0.
        assertTrue(scene.skipInit);
        assertEquals(0, canvas.hudState);
        Phone.choose(canvas, 1);
        Phone.waitFor(() -> !canvas.inMenu, 2000);
        // Resuming must not rebuild the level: the same player x and the very same enemy array
        // come back.
        assertFalse(scene.skipInit);
        assertEquals(x, scene.getPlayerX());
        assertSame(enemies, scene.enemies);
    }

    @Test
    public void caughtRestartsTheLevelUntilNoLifeIsLeft() {
        GameScene scene = Phone.newGame(canvas).scene;
        for (int lives = 3; lives > 0; lives--) {
            // Declared each pass so the lambdas can capture it.
            int left = lives - 1;
            Phone.hold(Phone.key(Canvas.RIGHT), 300);
            // Type 2 is a ghost that the beam cannot make vanish.
            scene.spawnEntity(2, scene.getPlayerX(), scene.getPlayerY(), 0, 1 << 16, 1 << 16, -1, -1, -1, -1);
            Phone.waitFor(() -> canvas.heartCount == left, 2000);
            if (left > 0) {
                // With lives left, play calls enter instead of opening the menu, so the level
                // restarts with the player back at x 30.
                Phone.waitFor(() -> !canvas.inMenu && scene.nextState == -1 && scene.getPlayerX() == 30, 2000);
                Phone.waitFor(() -> scene.frameCounter > 6, 2000);
            }
        }
        // The third catch brings heartCount to 0, so play opens the menu, and Continue is not
        // offered.
        Phone.waitFor(() -> canvas.inMenu, 2000);
        assertFalse(scene.skipInit);
    }

    @Test
    public void levelSkipKeysClearTheLevelKeepingScoreAndLives() {
        GameScene scene = Phone.newGame(canvas).scene;
        scene.spawnEntity(0, scene.getPlayerX(), scene.getPlayerY() + 24, 0, 1 << 16, 1 << 16, -1, -1, -1, -1);
        Phone.waitFor(() -> canvas.score == 40, 2000);
        // Star held with # sets actionHeld and the 0x200 flag together; the asserts expect the
        // skip to change the level only, leaving score and hearts.
        Phone.display().keyPressed(Canvas.KEY_STAR);
        Phone.hold(Canvas.KEY_POUND, 250);
        Phone.display().keyReleased(Canvas.KEY_STAR);
        Phone.waitFor(() -> canvas.level == 1 && scene.nextState == -1, 2000);
        assertEquals(40, canvas.score);
        assertEquals(3, canvas.heartCount);
    }

    @Test
    public void exitOfTheLastLevelWinsAndLeavesNothingToContinue() {
        Phone.newGame(canvas);
        Phone.display().keyPressed(Canvas.KEY_NUM0);
        // Set after level 0 is entered, so the walk clears level 29; the menu must then open with
        // skipInit false, hiding Continue.
        canvas.level = 29;
        Phone.walkThroughDoorAndExit(canvas);
        Phone.waitFor(() -> canvas.inMenu, 3000);
        assertFalse(canvas.scene.skipInit);
    }

    @Test
    public void hardModeDoublesPowerUpTimes() {
        // FIRE toggles the flag on the game thread's next frame, hence the wait.
        Phone.choose(canvas, 2);
        Phone.waitFor(() -> MansionCanvas.hardMode, 2000);
        GameScene scene = Phone.newGame(canvas).scene;
        // Type 11 is the pickup that sets freezeActive; a timer above 150 is taken as the doubled
        // time.
        scene.spawnEntity(11, scene.getPlayerX(), scene.getPlayerY(), 1, 65536, 65536, -1, -1, -1, -1);
        Phone.waitFor(() -> scene.freezeActive, 2000);
        assertTrue(scene.powerUpTimer > 150);
    }

    @Test
    public void fastModeMakesGhostsVanishInHalfTheTime() {
        Phone.choose(canvas, 3);
        Phone.waitFor(() -> MansionCanvas.fastMode, 2000);
        GameScene scene = Phone.newGame(canvas).scene;
        for (Ghost ghost : scene.enemies) {
            if (ghost != null && ghost.type == 0) {
                // Life 4 lasts one tick in the beam instead of two.
                assertTrue(ghost.isExpired());
                return;
            }
        }
        throw new AssertionError("no ghost of type 0");
    }

    @Test
    public void unlimitedTorchKeepsTheBarFull() {
        Phone.choose(canvas, 4);
        Phone.waitFor(() -> MansionCanvas.unlimitedTorch, 2000);
        GameScene scene = Phone.newGame(canvas).scene;
        // Draining one unit a tick would take the top pixel of the bar within 10 ticks.
        Phone.sleep(2000);
        Phone.waitFor(() -> Phone.pixel(canvas, scene.hudBackground.x + 4, scene.hudBackground.y + 9) == 0xffffff, 2000);
    }

    @Test
    public void slowGhostsMoveEveryOtherFrame() {
        Phone.choose(canvas, 5);
        Phone.waitFor(() -> MansionCanvas.slowEnemies, 2000);
        GameScene scene = Phone.newGame(canvas).scene;
        scene.spawnEntity(0, 250, 150, 1, 1 << 16, 1 << 16, -1, -1, -1, -1);
        // The new ghost is taken as the last filled slot before the first null in enemies.
        Ghost ghost = scene.enemies[java.util.Arrays.asList(scene.enemies).indexOf(null) - 1];
        int x = ghost.x;
        int frame = scene.frameCounter;
        Phone.sleep(2000);
        int frames = scene.frameCounter - frame;
        int moved = x - ghost.x;
        assertTrue(moved > 0);
        // Half the frames plus one: in 20 frames the ghost may move at most 11 pixels, the extra
        // one allowing for a frame boundary.
        assertTrue(moved + " in " + frames, moved <= frames / 2 + 1);
    }

    @Test
    public void phonePauseStopsTheLoopAndShowsPauseUntilFire() throws Exception {
        GameScene scene = Phone.newGame(canvas).scene;
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        // pauseApp should leave the game thread in midlet.wait, which shows as WAITING; the sleep
        // between frames would show TIMED_WAITING instead.
        midlet.pauseApp();
        Phone.waitFor(() -> Phone.gameThread().getState() == Thread.State.WAITING, 2000);
        assertTrue(scene.paused);
        midlet.startApp();
        Phone.waitFor(() -> Phone.gameThread().getState() != Thread.State.WAITING, 2000);
        int frame = scene.frameCounter;
        Phone.sleep(500);
        assertTrue(scene.paused);
        assertEquals(frame, scene.frameCounter);
        Phone.hold(Phone.key(Canvas.FIRE), 250);
        Phone.waitFor(() -> !scene.paused && scene.frameCounter > frame, 2000);
    }
}
