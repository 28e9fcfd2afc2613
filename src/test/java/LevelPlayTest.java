/*
 * Checks one level's play on a running phone: the map and HUD drawn for level 0, moving, hazards,
 * the beam, pickups and the move to level 1, plus GameScene and Ghost methods called directly.
 * Every test starts a new game with 0 held and ends back at the menu, all on one phone started for
 * the class. The direct calls run alongside the game thread, which keeps ticking the same scene.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class LevelPlayTest {
    /**
     * Shared by all tests; scene is read again after each new game.
     */
    private static MansionCanvas canvas;
    private GameScene scene;

    @BeforeClass
    public static void startPhone() {
        canvas = Phone.start();
    }

    @Before
    public void newGame() {
        Phone.newGame(canvas);
        scene = canvas.scene;
        // 0 held makes the ghosts harmless, so no test here is cut short by being caught.
        Phone.display().keyPressed(Canvas.KEY_NUM0);
    }

    @After
    public void backToMenu() {
        Phone.display().keyReleased(Canvas.KEY_NUM0);
        Phone.toMenu(canvas);
    }

    @Test
    public void levelZeroShowsItsMapObjectsAndHud() {
        assertEquals(0, canvas.level);
        // 3 is the hudState a running level holds, and each of the 30 enemy slots is searched for
        // ghost types 0 to 3.
        assertEquals(3, canvas.hudState);
        assertNotNull(scene.entrances[0]);
        assertNotNull(scene.exits[0]);
        assertNotNull(scene.doors[0]);
        for (int type = 0; type < 4; type++) {
            boolean found = false;
            for (int i = 0; i < 30; i++) {
                found |= scene.enemies[i] != null && scene.enemies[i].type == type;
            }
            assertTrue("ghost type " + type, found);
        }
        // The frame is read again until a whole one is seen, as the game thread draws all the time.
        Ghost entrance = scene.entrances[0];
        // Each check turns map coordinates into screen ones by subtracting viewX and viewY and
        // shifting y down by 11.
        Phone.waitFor(() -> Phone.pixel(canvas, entrance.x + 20 - scene.viewX, entrance.y + 8 - scene.viewY + 11) == 0x4080ff, 2000);
        Phone.waitFor(() -> (Phone.pixel(canvas, scene.getPlayerX() + 8 - scene.viewX, scene.getPlayerY() + 8 - scene.viewY + 11) & 0xff00) >= 0xa000, 2000);
        Phone.waitFor(() -> Phone.pixel(canvas, canvas.screenWidth / 2, 5) == 0xf0c090, 2000);
        // The torch bar, white at the bottom of its slot
        Phone.waitFor(() -> Phone.pixel(canvas, scene.hudBackground.x + 4, scene.hudBackground.y + 27) == 0xffffff, 2000);
    }

    @Test
    public void arrowsAndDiagonalKeysMoveThePlayer() {
        int x = scene.getPlayerX();
        int y = scene.getPlayerY();
        // Holding RIGHT moves along x only; the diagonal keys then carry their own key bits, 9
        // down-right, 3 up-right, 7 down-left and 1 up-left, with y growing downward.
        Phone.hold(Phone.key(Canvas.RIGHT), 300);
        assertTrue(scene.getPlayerX() > x);
        assertEquals(y, scene.getPlayerY());
        int[] keys = {Canvas.KEY_NUM9, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM1};
        int[] signX = {1, 1, -1, -1};
        int[] signY = {1, -1, 1, -1};
        for (int i = 0; i < 4; i++) {
            x = scene.getPlayerX();
            y = scene.getPlayerY();
            Phone.hold(keys[i], 250);
            Phone.sleep(150);
            assertTrue("key " + keys[i], (scene.getPlayerX() - x) * signX[i] > 0);
            assertTrue("key " + keys[i], (scene.getPlayerY() - y) * signY[i] > 0);
        }
    }

    @Test
    public void hazardBlocksThePlayer() {
        // Level 0 has a hazard at (24, 64), right below the start.
        Phone.hold(Phone.key(Canvas.DOWN), 1000);
        // A second of DOWN leaves the player's y 16 above the hazard's, where it stopped.
        assertEquals(64 - 16, scene.getPlayerY());
    }

    @Test
    public void beamMakesAGhostVanishWithAMarkerAndFortyPoints() {
        // The player faces south at the start, so the beam lies below it.
        int score = canvas.score;
        scene.spawnEntity(0, scene.getPlayerX(), scene.getPlayerY() + 24, 0, 1 << 16, 1 << 16, -1, -1, -1, -1);
        Phone.waitFor(() -> canvas.score == score + 40, 2000);
        // The vanishing also leaves a type 16 entry in vanishMarkers.
        boolean marker = false;
        for (int i = 0; i < 30; i++) {
            marker |= scene.vanishMarkers[i] != null && scene.vanishMarkers[i].type == 16;
        }
        assertTrue(marker);
    }

    @Test
    public void pickupIsTakenWhereThePlayerStands() {
        int hearts = canvas.heartCount;
        scene.spawnEntity(12, scene.getPlayerX(), scene.getPlayerY(), 1, 65536, 65536, -1, -1, -1, -1);
        // Type 12 adds a heart.
        Phone.waitFor(() -> canvas.heartCount == hearts + 1, 2000);
    }

    @Test
    public void doorThenExitLeadToLevelOne() {
        Phone.walkThroughDoorAndExit(canvas);
        Phone.waitFor(() -> canvas.level == 1 && scene.nextState == -1, 3000);
        // Level 1 is an open hall: its floor is one zero run of 280 cells, so the bottom wall
        // follows a run count above 127.
        for (int x = 0; x < 20; x++) {
            assertEquals(1, scene.tileMap[15 * 20 + x]);
        }
    }

    @Test
    public void pickupsTakeEffect() {
        // Each pickup type from 10 to 15 sets its own flag; 13 clears freezeActive and 15 clears
        // wideBeamActive, so some effects replace others.
        scene.applyEffect(pickup(10));
        assertTrue(scene.bombArmed);
        scene.applyEffect(pickup(11));
        assertTrue(scene.freezeActive);
        assertNotNull(scene.hudIcon);
        scene.applyEffect(pickup(13));
        assertTrue(scene.instantKill);
        assertFalse(scene.freezeActive);
        scene.applyEffect(pickup(14));
        assertTrue(scene.wideBeamActive);
        scene.applyEffect(pickup(15));
        assertTrue(scene.boostActive);
        assertFalse(scene.wideBeamActive);
        assertTrue(scene.powerUpTimer > 140);
    }

    @Test
    public void mapBitstreamReadsMostSignificantBitFirstWithZeroRuns() {
        // Level 0's map has 16-pixel tiles, 20 columns and 16 rows, stored row by row, so tile (x,
        // row) is tileMap[row * 20 + x].
        assertEquals(16, scene.tileWidth);
        assertEquals(16, scene.tileHeight);
        assertEquals(20, scene.mapColumns);
        assertEquals(16, scene.mapRows);
        for (int x = 0; x < 20; x++) {
            assertEquals(1, scene.tileMap[x]);
            assertEquals(1, scene.tileMap[15 * 20 + x]);
            // Row 1 is a wall, then 18 floor tiles from one run, then a wall.
            assertEquals(x == 0 || x == 19 ? 1 : 0, scene.tileMap[20 + x]);
        }
    }

    @Test
    public void triangleCountsOnlyStrictlyInsideInOneWinding() {
        // The point (10, 10) is inside (0,30), (30,0), (0,0), but not when those corners come in
        // the other order, nor on the x = 0 edge, nor outside at (40, 40).
        assertTrue(scene.insideTriangle(10, 10, 0, 30, 30, 0, 0, 0));
        assertFalse(scene.insideTriangle(10, 10, 0, 0, 30, 0, 0, 30));
        assertFalse(scene.insideTriangle(0, 10, 0, 30, 30, 0, 0, 0));
        assertFalse(scene.insideTriangle(40, 40, 0, 30, 30, 0, 0, 0));
    }

    @Test
    public void beamInEveryDirectionHoldsAGhostAtItsMiddle() {
        // Builds the eight beamSprites before they are placed.
        scene.initTorch(900);
        for (int dir = 0; dir < 8; dir++) {
            SpriteAnimator beam = scene.beamSprites[dir];
            beam.setPosition(40, 40);
            // The ghost is put at the beam frame's middle in map coordinates, less 8 on each axis.
            Ghost ghost = new Ghost(2, 40 + scene.viewX + beam.frameWidth / 2 - 8, 40 + scene.viewY + beam.frameHeight / 2 - 8,
                    0, canvas.loadSprite(113), 1 << 16, 1 << 16, -1, -1, -1, -1, scene, canvas);
            Ghost[] list = {ghost};
            scene.lightEnemiesInBeam(list, 1, null, dir);
            assertTrue("direction " + dir, ghost.slowed);
            // Moving 80 pixels to the right takes it out of the beam, and the same call clears
            // slowed again.
            ghost.setPosition(ghost.x + 80, ghost.y);
            scene.lightEnemiesInBeam(list, 1, null, dir);
            assertFalse("direction " + dir, ghost.slowed);
        }
    }

    @Test
    public void circlingGhostApproachesItsCornerThenCirclesAndReturnsWhenLeftBehind() {
        // Starts at (71, 71); three calls bring it to (74, 74), one pixel per axis per call.
        Ghost ghost = new Ghost(3, 100 - 26 - 3, 100 - 26 - 3, 1, canvas.loadSprite(114), 1 << 16, 1 << 16,
                -1, -1, -1, -1, scene, canvas);
        for (int i = 0; i < 3; i++) {
            ghost.chaseTarget(29, 29, 100, 100);
        }
        assertEquals(74, ghost.x);
        assertEquals(74, ghost.y);
        // A goal of 26 moves it on x alone.
        ghost.chaseTarget(26, 26, 100, 100);
        assertEquals(75, ghost.x);
        assertEquals(74, ghost.y);
        // Far from the goal it goes back to approaching the corner, on both axes.
        ghost.chaseTarget(200, 200, 300, 300);
        ghost.chaseTarget(200, 200, 300, 300);
        assertEquals(76, ghost.x);
        assertEquals(75, ghost.y);
    }

    @Test
    public void ghostsExpireByTypeAndMarkersAfterTheirLastFrame() {
        Ghost ghost = new Ghost(0, 0, 0, 1, canvas.loadSprite(111), 1 << 16, 1 << 16, -1, -1, -1, -1, scene, canvas);
        // A type 0 ghost lasts two calls, while a type 2 one does not expire in ten.
        assertFalse(ghost.isExpired());
        assertTrue(ghost.isExpired());
        Ghost keeper = new Ghost(2, 0, 0, 1, canvas.loadSprite(113), 1 << 16, 1 << 16, -1, -1, -1, -1, scene, canvas);
        for (int i = 0; i < 10; i++) {
            assertFalse(keeper.isExpired());
        }
        // A type 16 marker on sprite 127 has framesOf's four frames; each drawAndExpire shows the
        // next one, and the call after frame 3 empties the slot.
        Ghost[] markers = {new Ghost(16, 0, 0, 1, canvas.loadSprite(127), 1 << 16, 1 << 16, -1, -1, -1, -1, scene, canvas)};
        int frames = markers[0].getFrameLimit();
        assertEquals(4, frames);
        // A small scratch image takes the drawing, keeping the screen out of it.
        javax.microedition.lcdui.Graphics g = Image.createImage(16, 16).getGraphics();
        for (int tick = 1; tick < frames; tick++) {
            scene.drawAndExpire(markers, 1, g);
            assertEquals(tick, markers[0].getFrame());
        }
        scene.drawAndExpire(markers, 1, g);
        assertNull(markers[0]);
    }

    private Ghost pickup(int type) {
        // Sprite 111 + type, so pickups 10 to 15 use images 121 to 126, one frame each.
        return new Ghost(type, 0, 0, 1, canvas.loadSprite(111 + type), 65536, 65536, -1, -1, -1, -1, scene, canvas);
    }
}
