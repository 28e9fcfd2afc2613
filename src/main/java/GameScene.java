/*
 * Runs one level of a top-down maze game. enter builds the level from two bitstreams, a tile map
 * and then an object list, into fixed-size Ghost pools. tick is called once per frame: it draws
 * the whole scene, then updates it. leave releases the per-level data. The level alternates
 * between two phases. In the dark phase enemies move, the torch beam damages them, and touching an
 * enemy or projectile sets nextState. In the lit phase, which lasts litTimer ticks and starts at
 * the door, the exit can be used. The player box, the view rectangle, the pools and a set of
 * timers counted down by updateTimers are shared by all these steps.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {

    /**
     * Pixels the map area is shifted right when the map is narrower than the screen, 0 otherwise.
     * enter sets it and leave zeroes it.
     */
    public int offsetX = 0;

    /**
     * The vertical counterpart of offsetX, measured in the space below the OSD strip.
     */
    public int offsetY = 0;

    /**
     * Map size in pixels: columns times tile width, and rows times tile height for mapHeight.
     */
    public int mapWidth;

    public int mapHeight;

    /**
     * Map coordinates of the view's top-left corner. Drawing subtracts viewX and viewY to turn map
     * positions into screen positions.
     */
    public int viewX;

    public int viewY;

    /**
     * While true, tick only shows the pause text and waits for fire, a straight direction key or
     * the right soft key.
     */
    public boolean paused;

    public boolean wasPaused;

    public boolean pauseLatch;

    /**
     * Set when tick returns 12. The next leave and enter then keep the pools, map and player
     * instead of rebuilding them, and enter clears the flag again.
     */
    public boolean skipInit = false;

    /**
     * Sprite sheets indexed by image index minus 111, with 41 slots. loadTile fills them on
     * demand, and they are kept across levels.
     */
    public SpriteSheet tileSets[];

    /**
     * Each pool uses null to mark a free slot. Sizes: enemies (types 0–3) 30, pickups (9–15) 15,
     * hazards (32–35) 7, turrets (4–7) 7, vanishMarkers (16) 30, projectiles (17–19) 4, barriers
     * (8) 3, spawners (36) 4, and exits, entrances and doors one each.
     */
    public Ghost enemies[];

    public Ghost pickups[];

    public Ghost hazards[];

    public Ghost turrets[];

    public Ghost doors[];

    public Ghost vanishMarkers[];

    public Ghost exits[];

    public Ghost entrances[];

    public Ghost projectiles[];

    public Ghost barriers[];

    public Ghost spawners[];

    /**
     * True once a type-10 pickup has been spawned since enter. dropItem reads it so that it does
     * not drop a second bomb.
     */
    public boolean bombPlaced = false;

    private MansionCanvas canvas;

    /**
     * Drawn once per life in the OSD.
     */
    public Image headImage;

    public int headWidth;

    /**
     * -1 while nothing is pending. tick returns any other value to its caller.
     */
    public int nextState = 0;

    /**
     * Counts the unpaused ticks since the level began. It paces the every-2nd, 3rd, 8th, 20th and
     * 73rd frame schedules.
     */
    public int frameCounter;

    /**
     * Ticks left in the opening lit phase. It drops to -1 once it has forced the dark phase.
     */
    public int startDelay;

    /**
     * Ticks left of the bomb flash; a detonation sets it to 7.
     */
    public int flashTimer = 0;

    /**
     * Ticks left of the current timed power-up.
     */
    public int powerUpTimer = 0;

    /**
     * Player top-left in whole map pixels. Only moveSpeed is in fixed point.
     */
    private int playerX = 0;

    private int playerY = 0;

    /**
     * Step size in 16.16 fixed point. Only the whole part, moveSpeed >> 16, moves the player.
     */
    private int moveSpeed;

    /**
     * Player position at the end of the previous tick.
     */
    private int prevPlayerX = 0;

    private int prevPlayerY = 0;

    private int playerWidth;

    private int playerHeight;

    /**
     * Facing, 0–7 clockwise from north (0 N, 2 E, 4 S, 6 W). It indexes the beam sprites and every
     * per-direction offset table.
     */
    private int playerDir;

    /**
     * The three walk sheets; frameIndexMap sets the order they are cycled in.
     */
    private SpriteAnimator playerFrames[];

    // 16.16 fixed-point walking speeds
    private final int speedBase = 65536 * 2;
    private final int speedMax = 65536 * 6;

    /**
     * Walk animation counter, advanced only on ticks where the player moved.
     */
    private int animTick = 0;

    /**
     * Width of the wall margin. It bounds the player, ends projectile flights and makes spawners
     * wrap.
     */
    private final int borderX = 16;

    private final int borderY = 16;

    private int frameIndexMap[];

    private SpriteAnimator shadow;

    /**
     * Kill-effect centre for each direction, stored as x,y pairs relative to the player's
     * top-left.
     */
    private int directionOffsets[];

    private int shadowOffsets[];

    public final int litDuration = 100;

    /**
     * Records whether the lit tile image is loaded. The phase itself is tracked by litTimer.
     */
    private boolean lit;

    public final int initialDelay = 0;

    public final int defaultStep = 1;

    /**
     * Ticks left of the lit phase; 0 means dark.
     */
    public int litTimer = 0;

    /**
     * Set by a bomb pickup. Cleared by detonation or by a new level.
     */
    public boolean bombArmed = false;

    /**
     * The four timed effects. At most one is true, because each start method clears the other
     * three.
     */
    public boolean boostActive = false;

    public boolean freezeActive = false;

    public boolean instantKill = false;

    public boolean wideBeamActive = false;

    /**
     * Base duration of boost and freeze. effectLongTicks is the duration for instant kill and wide
     * beam.
     */
    public final int effectShortTicks = 150;

    public final int effectLongTicks = 240;

    public final int effectShortBase = 150;

    public final int effectLongCap = 240;

    public final int effectLongBase = 240;

    /**
     * Multiplies power-up durations: 1 normally, 2 in hard mode.
     */
    private int difficulty = 1;

    /**
     * State of the fire key as of the last readKeys.
     */
    private boolean fireHeld;

    private boolean movingNorthEast;

    private boolean movingEast;

    private boolean movingSouthEast;

    private boolean movingSouth;

    private boolean movingSouthWest;

    private boolean movingWest;

    private boolean movingNorthWest;

    private boolean movingNorth;

    /**
     * State of the level-skip key. It is acted on only together with canvas.actionHeld.
     */
    private boolean levelSkipHeld;

    /**
     * View size in pixels: the smaller of screen and map. viewHeight also counts the OSD strip.
     */
    public int viewWidth = 0;

    public int viewHeight = 0;

    /**
     * Full torch energy. One unit drains per dark frame.
     */
    public final int maxEnergy = 900;

    /**
     * Current torch energy, 0 to 900. At 0 the beam is drawn and tested only every third frame.
     */
    private int torchEnergy = 0;

    /**
     * The beam direction that lightEnemies tests. syncDirection keeps it following playerDir.
     */
    private int direction = 0;

    public final int firstLevel = 0;

    public final int loopMode = 1;

    /**
     * One beam sprite per direction. The sprite's last position also defines the beam's hit area.
     */
    public SpriteAnimator beamSprites[];

    /**
     * Effect drawn at the beam tip while instant kill is on.
     */
    private SpriteAnimator killEffect;

    /**
     * Main-beam offsets per direction as x,y pairs. frameOffsetsB and frameOffsetsC hold the
     * offsets for the two neighbouring beams of the wide beam.
     */
    private int frameOffsetsA[];

    private int frameOffsetsB[];

    private int frameOffsetsC[];

    public final int maxMonsters = 6;

    private final int monsterCap = 6;

    private final int dirCount = 8;

    private final int levelIndex = 0;

    /**
     * Map size in tiles, read from the map header.
     */
    public int mapColumns;

    public int mapRows;

    public int tileWidth;

    public int tileHeight;

    /**
     * Tile image for the current phase: image 0 outside a lit phase, image 1 during one.
     */
    public SpriteSheet tileSet;

    /**
     * Tile codes stored row by row, mapColumns times mapRows bytes, each code 0 to 63.
     */
    public byte tileMap[];

    public final int checkpointIndex = 0;

    public final int levelStep = 1;

    /**
     * Height of the status strip at the top of the screen. The map is drawn below it.
     */
    public final int osdHeight = 11;

    /**
     * Energy meter background, placed in the bottom-right corner of the screen.
     */
    public SpriteAnimator hudBackground;

    /**
     * Icon of the timed power-up that is running, or null when there is none.
     */
    public SpriteAnimator hudIcon;

    public SpriteAnimator bombIcon;

    /**
     * Pickup type that arms the bomb.
     */
    private final int bombPickup = 10;

    /**
     * Height of the energy bar in pixels when the torch is full.
     */
    private final int energyBarMax = 19;

    /**
     * Only stores the canvas and loads the life-counter head image. The level itself is built
     * later by enter.
     */
    public GameScene(MansionCanvas canvas) {
        System.out.println("In game start..");
        this.canvas = canvas;
        try {
            headImage = Image.createImage("/head.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        headWidth = headImage.getWidth();
        System.out.println("In game end..");
    }

    /**
     * Returns the first null index below limit, or -1 when every slot is taken; in that case
     * spawnEntity drops the new entity without notice. limit has to stay within the array length
     * that enter allocates for that pool.
     */
    private int findFreeSlot(Ghost[] slots, int limit) {
        for (int index = 0; index < limit; index++) {
            if (slots[index] == null) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Routes a new Ghost into the pool for its type range. The four bounds are the wake-up area
     * that activateNearPlayer tests. When all four are -1, the area is the single point (-1, -1),
     * which the clamped player position does not reach.
     */
    public void spawnEntity(int type, int x, int y, int flags, int speedX,
            int speedY, int boundLeft, int boundRight, int boundTop,
            int boundBottom) {
        // bombPlaced is set even if the pickups pool turns out to be full.
        if (type == bombPickup) {
            bombPlaced = true;
        }
        // imageIndexFor has no case for 36, so spawners skip the image load and are built with
        // tileSets[0] instead.
        int tileIndex = 0;
        if (type != 36) {
            loadTile(type);
            tileIndex = tileIndex(type);
        }
        int checkIndex = 0;
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
                checkIndex = findFreeSlot(enemies, 30);
                if (checkIndex != -1) {
                    enemies[checkIndex] = new Ghost(type, x, y, flags,
                            tileSets[tileIndex], speedX, speedY,
                            boundLeft, boundRight, boundTop, boundBottom, this, canvas);
                }
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                checkIndex = findFreeSlot(turrets, 7);
                if (checkIndex != -1) {
                    turrets[checkIndex] = new Ghost(type, x, y, flags,
                            tileSets[tileIndex], speedX, speedY,
                            boundLeft, boundRight, boundTop, boundBottom, this, canvas);
                }
                break;
            case 8:
                checkIndex = findFreeSlot(barriers, 3);
                if (checkIndex != -1) {
                    barriers[checkIndex] = new Ghost(type, x, y, flags,
                            tileSets[tileIndex], speedX, speedY,
                            boundLeft, boundRight, boundTop, boundBottom, this, canvas);
                }
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                checkIndex = findFreeSlot(pickups, 15);
                if (checkIndex != -1) {
                    pickups[checkIndex] = new Ghost(type, x, y, flags,
                            tileSets[tileIndex], speedX, speedY,
                            boundLeft, boundRight, boundTop, boundBottom, this, canvas);
                }
                break;
            case 16:
                checkIndex = findFreeSlot(vanishMarkers, 30);
                if (checkIndex != -1) {
                    vanishMarkers[checkIndex] = new Ghost(type, x, y, flags,
                            tileSets[tileIndex], speedX, speedY,
                            boundLeft, boundRight, boundTop, boundBottom, this, canvas);
                }
                break;
            case 17:
            case 18:
            case 19:
                checkIndex = findFreeSlot(projectiles, 4);
                if (checkIndex != -1) {
                    // Step of 3, 6 or 9 pixels per tick. It is negated when the player stands at
                    // or left of x, so the projectile heads toward the player's side. Example:
                    // mapWidth 320 with a negative step makes the projectile start at x 304.
                    int targetDx = (1 + Math.abs(canvas.random.nextInt()) % 3)
                            * 3;
                    int targetSpawnX = 0;
                    if (getPlayerX() <= x) {
                        targetDx = -targetDx;
                    }
                    // projectiles enter from the map edge opposite their heading
                    if (targetDx > 0) {
                        targetSpawnX = borderX;
                    } else {
                        targetSpawnX = (mapWidth - borderX);
                    }
                    projectiles[checkIndex] = new Ghost(type, targetSpawnX, y,
                            flags, tileSets[tileIndex], speedX, speedY,
                            boundLeft, boundRight, boundTop, boundBottom, this, canvas);
                    // updateProjectiles adds targetX and targetY to the position every tick, so
                    // the projectile stays on the row it was spawned on.
                    projectiles[checkIndex].setTarget(targetDx, 0);
                }
                break;
            case 20:
            case 21:
            case 22:
            case 23:
                // Doors, entrances and exits have a single slot, so only the first of each group
                // in the level data is kept. tick and the door and exit tests read slot 0
                // directly, so each level needs one of each.
                checkIndex = findFreeSlot(doors, 1);
                if (checkIndex != -1) {
                    doors[checkIndex] = new Ghost(type, x, y,
                            flags, tileSets[tileIndex], speedX, speedY,
                            boundLeft, boundRight, boundTop, boundBottom, this, canvas);
                }
                break;
            case 24:
            case 25:
            case 26:
            case 27:
                checkIndex = findFreeSlot(entrances, 1);
                if (checkIndex != -1) {
                    entrances[checkIndex]
                            = new Ghost(type, x, y, flags, tileSets[tileIndex],
                                    speedX, speedY, boundLeft, boundRight,
                                    boundTop, boundBottom, this, canvas);
                }
                break;
            case 28:
            case 29:
            case 30:
            case 31:
                checkIndex = findFreeSlot(exits, 1);
                if (checkIndex != -1) {
                    exits[checkIndex]
                            = new Ghost(type, x, y, flags, tileSets[tileIndex],
                                    speedX, speedY, boundLeft, boundRight,
                                    boundTop, boundBottom, this, canvas);
                }
                break;
            case 32:
            case 33:
            case 34:
            case 35:
                checkIndex = findFreeSlot(hazards, 7);
                if (checkIndex != -1) {
                    hazards[checkIndex]
                            = new Ghost(type, x, y, flags, tileSets[tileIndex],
                                    speedX, speedY, boundLeft, boundRight,
                                    boundTop, boundBottom, this, canvas);
                }
                break;
            case 36:
                checkIndex = findFreeSlot(spawners, 4);
                if (checkIndex != -1) {
                    spawners[checkIndex]
                            = new Ghost(type, x, y, flags, tileSets[0],
                                    speedX, speedY, boundLeft, boundRight,
                                    boundTop, boundBottom, this, canvas);
                }
                break;
        }
    }

    /**
     * active 1 marks an entity as awake; movement code moves only those. Only the player's
     * top-left corner is tested, and nothing here sets it back.
     */
    public void activateNearPlayer(Ghost[] list, int count) {
        // The test is inclusive on all four sides. Example: with bounds x 100..200 and y 50..90, a
        // player at (100, 90) wakes the entity.
        int targetX = getPlayerX();
        int targetY = getPlayerY();

        for (int index = 0; index < count; index++) {
            if (list[index] != null) {
                int left = list[index].boundLeft;
                int right = list[index].boundRight;
                int top = list[index].boundTop;
                int bottom = list[index].boundBottom;

                // wake up once the player walks into the entity's area
                if (targetX >= left && targetX <= right && targetY >= top
                        && targetY <= bottom) {
                    list[index].active = 1;
                }
            }
        }
    }

    /**
     * Moves projectiles every tick in both phases and frees each one when it reaches the far
     * margin. Then, only in the dark, it moves the active spawners down, wraps them from the
     * bottom margin to the top one, and lets them fire.
     */
    public void updateProjectiles() {
        for (int i = 0; i < 4; i++) {
            if (projectiles[i] != null) {
                projectiles[i].setPosition(
                        projectiles[i].x + projectiles[i].targetX,
                        projectiles[i].y + projectiles[i].targetY);
                // Removal depends on heading. A projectile moving right goes at x ≥ mapWidth − 16;
                // any other goes at x ≤ 16, including one with targetX 0.
                if (projectiles[i].targetX > 0) {
                    if (projectiles[i].x >= (mapWidth - borderX)) {
                        projectiles[i] = null;
                    }
                } else if (projectiles[i].x <= borderX) {
                    projectiles[i] = null;
                }
            }
        }
        if (isLit()) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            if (spawners[i] != null
                    && spawners[i].active == 1
                    && !isLit()) {
                spawners[i].moveDown();
                if (spawners[i].y >= (mapHeight - borderY)) {
                    spawners[i].setPosition(spawners[i].x, borderY);
                }
                // Fires every 20th frame while the spawner's y lies within the player's vertical
                // span. Example: a player at y 100 with height 24 and a spawner at y 110 gives
                // shots on frames 20, 40 and so on.
                if ((frameCounter % 20) == 0
                        && spawners[i].y >= getPlayerY()
                        && spawners[i].y <= getPlayerY() + playerHeight) {
                    // Picks type 17 or 18. spawnEntity then moves the spawn x to the margin the
                    // projectile enters from.
                    spawnEntity(17 + Math.abs(canvas.random.nextInt()) % 2,
                            spawners[i].x, spawners[i].y, 0, 65536, 65536,
                            -1, -1, -1, -1);
                }
            }
        }
    }

    /**
     * Steers each awake enemy toward the player's top-left corner. Types 0 and 2 take one Ghost
     * step per axis. Type 1 does the same and adds a sideways sway. Type 3 passes the distances to
     * chaseTarget. Ties move left and up, because only a strict greater-than picks right or down.
     */
    public void moveEnemies() {
        int targetX = getPlayerX();
        int targetY = getPlayerY();
        for (int i = 0; i < 30; i++) {
            if (enemies[i] != null && enemies[i].active == 1) {
                switch (enemies[i].type) {
                    case 0:
                        if (targetX > enemies[i].x) {
                            enemies[i].moveRight();
                        } else {
                            enemies[i].moveLeft();
                        }
                        if (targetY > enemies[i].y) {
                            enemies[i].moveDown();
                        } else {
                            enemies[i].moveUp();
                        }
                        break;
                    case 1:
                        if (targetX > enemies[i].x) {
                            enemies[i].moveRight();
                        } else {
                            enemies[i].moveLeft();
                        }
                        if (targetY > enemies[i].y) {
                            enemies[i].moveDown();
                        } else {
                            enemies[i].moveUp();
                        }
                        // The sway cycles with frameCounter % 8. Frames 0–3 push right by 4, 8, 12
                        // and 16 (16.16 fixed point), and frames 4–7 push left by the same
                        // amounts, so each 8-frame cycle moves 40 each way and nets to zero.
                        switch (frameCounter % 8) {
                            case 0:
                                enemies[i].moveRightBy(65536 * 4);
                                break;
                            case 1:
                                enemies[i].moveRightBy(65536 * 8);
                                break;
                            case 2:
                                enemies[i].moveRightBy(65536 * 12);
                                break;
                            case 3:
                                enemies[i].moveRightBy(65536 * 16);
                                break;

                            case 4:
                                enemies[i].moveLeftBy(65536 * 4);
                                break;
                            case 5:
                                enemies[i].moveLeftBy(65536 * 8);
                                break;
                            case 6:
                                enemies[i].moveLeftBy(65536 * 12);
                                break;
                            case 7:
                                enemies[i].moveLeftBy(65536 * 16);
                                break;
                        }
                        break;
                    case 2:
                        if (targetX > enemies[i].x) {
                            enemies[i].moveRight();
                        } else {
                            enemies[i].moveLeft();
                        }
                        if (targetY > enemies[i].y) {
                            enemies[i].moveDown();
                        } else {
                            enemies[i].moveUp();
                        }
                        break;
                    case 3:
                        // Distances are absolute values. Case 3 is the last case, so it needs no
                        // break.
                        int dx = Math.abs(targetX - enemies[i].x);
                        int dy = Math.abs(targetY - enemies[i].y);
                        enemies[i].chaseTarget(dx, dy, targetX, targetY);
                }
            }
        }
    }

    /**
     * Runs at the end of tick. The stored lastX/lastY let blockByBarrier tell, next tick, which
     * side of a barrier an enemy came from.
     */
    public void saveEnemyPositions() {
        for (int i = 0; i < 30; i++) {
            if (enemies[i] != null) {
                enemies[i].saveLastPosition();
            }
        }
    }

    /**
     * Used for vanish markers. Starting from frame 0, a marker with 4 frames is drawn 4 times; on
     * the fourth draw it is on its last frame and is freed.
     */
    public void drawAndExpire(Ghost list[], int count, Graphics g) {
        for (int i = 0; i < count; i++) {
            if (list[i] != null) {
                list[i].draw(g);
                // one-shot animation: removed after its last frame
                if (list[i].getFrame() != list[i].getFrameLimit() - 1) {
                    list[i].advanceFrame();
                } else {
                    list[i] = null;
                }
            }
        }
    }

    /**
     * Draws each live entity and advances its frame on every call, so animations loop; nothing is
     * removed.
     */
    public void drawList(Ghost list[], int count, Graphics g) {
        for (int i = 0; i < count; i++) {
            if (list[i] != null) {
                list[i].draw(g);
                list[i].advanceFrame();
            }
        }
    }

    public void releaseTile(int id) {
        tileIndex(id);
    }

    /**
     * Loads a type's sprite sheet into its tileSets slot the first time it is needed. Later calls
     * reuse it, including in later levels, because leave keeps tileSets.
     */
    public void loadTile(int id) {
        int index = tileIndex(id);
        if (tileSets[index] == null) {
            tileSets[index] = canvas.loadSprite(imageIndexFor(id));
        }
    }

    /**
     * Example: type 5 maps to image 116, which is slot 5. Types 20–23 map to image 131, which is
     * slot 20.
     */
    private int tileIndex(int id) {
        return imageIndexFor(id) - 111;
    }

    /**
     * Types 0–19 each get their own image. The door types share one image. Each entrance type
     * shares its image with the exit type four higher (24 and 28, 25 and 29, and so on). Hazards
     * depend on the level. Any other type gives -1.
     */
    private int imageIndexFor(int id) {
        int imageIndex = -1;
        switch (id) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                imageIndex = 111 + id;
                break;

            case 20:
            case 21:
            case 22:
            case 23:
                imageIndex = 131;
                break;

            case 24:
            case 28:
                imageIndex = 132;
                break;

            case 25:
            case 29:
                imageIndex = 133;
                break;

            case 26:
            case 30:
                imageIndex = 134;
                break;

            case 27:
            case 31:
                imageIndex = 135;
                break;

            case 32:
            case 33:
            case 34:
            case 35:
                imageIndex = lightIndex(id);
                break;
        }
        return imageIndex;
    }

    /**
     * Hazard images come in groups of four for each block of ten levels. Example: level 12, type
     * 33 gives 136 + 1·4 + 1 = 141, which is tileSets slot 30.
     */
    private int lightIndex(int id) {
        return (136 + (canvas.level / 10) * 4 + (id - 32));
    }

    /**
     * Prepares the scene each time it becomes current. Beams and the HUD are loaded on every call,
     * and their loaders skip whatever is already loaded. The level itself is rebuilt only when
     * skipInit is false; otherwise the call just clears skipInit and play resumes where it
     * stopped.
     */
    public void enter() {
        // In hard mode every power-up lasts twice as long, through difficulty.
        if (MansionCanvas.hardMode) {
            difficulty = 2;
        } else {
            difficulty = 1;
        }
        paused = false;
        loadBeams();
        if (tileSets == null) {
            tileSets = new SpriteSheet[41];
        }
        loadHud();
        if (!skipInit) {
            bombPlaced = false;
            // Has to come before loadMap. It sets litTimer, so loadMap also picks the lit tile
            // image. Together with resetTimers, this makes the level open lit until startDelay
            // runs out.
            setLit(1);
            resetTimers();
            // readKeys right after clearKeys makes the movement and fire flags start from the
            // cleared key state.
            canvas.clearKeys();
            readKeys();
            // These sizes have to match the limits in spawnEntity and the loop counts used
            // throughout the class.
            enemies = new Ghost[30];
            pickups = new Ghost[15];
            hazards = new Ghost[7];
            turrets = new Ghost[7];
            vanishMarkers = new Ghost[30];
            projectiles = new Ghost[4];
            spawners = new Ghost[4];
            barriers = new Ghost[3];
            exits = new Ghost[1];
            entrances = new Ghost[1];
            doors = new Ghost[1];

            loadMap();
            mapWidth = (mapColumns * tileWidth);
            mapHeight = (mapRows * tileHeight);
            viewX = 0;
            viewY = 0;
            if (mapWidth < canvas.screenWidth) {
                viewX = (mapWidth - canvas.screenWidth) >> 1;
            }
            if (mapHeight < canvas.screenHeight) {
                viewY = (mapHeight - canvas.screenWidth) >> 1;
            }
            // Centres a narrow map. Example: a 176-wide screen with a 160-wide map gives offsetX
            // 8. Vertically, the 11-pixel OSD is subtracted first: a 208-high screen with a
            // 160-high map gives (208 − 11 − 160) / 2 = 18.
            if (mapWidth < canvas.screenWidth) {
                offsetX = (canvas.screenWidth - mapWidth) / 2;
            } else {
                offsetX = 0;
            }
            if (mapHeight < canvas.screenHeight) {
                offsetY = (canvas.screenHeight - osdHeight - mapHeight) / 2;
            } else {
                offsetY = 0;
            }
            // Needs the pools allocated above. placePlayer reads the entrance from entrances[0],
            // which loadObjects fills.
            loadObjects();
            placePlayer(entrances);
            resetPowerUps();
            nextState = -1;
            // setupView needs the player already placed, because it ends by centring the view on
            // the player.
            setupView();
            // Fills the torch to 900 and builds the beam offset tables that drawTorch reads.
            initTorch(maxEnergy);
        } else {
            skipInit = false;
        }
    }

    /**
     * Always clears the screen offsets, the torch and the HUD icon. The pools, offset tables and
     * map are released only when skipInit is false, so a trip to the menu (tick returning 12)
     * keeps the level for the next enter.
     */
    public void leave() {
        offsetX = 0;
        offsetY = 0;
        freeTorch();
        freeHud();
        if (!skipInit) {
            enemies = null;
            pickups = null;
            hazards = null;
            turrets = null;
            doors = null;
            vanishMarkers = null;
            exits = null;
            entrances = null;
            projectiles = null;
            barriers = null;
            spawners = null;
            frameOffsetsA = null;
            frameOffsetsB = null;
            frameOffsetsC = null;
            directionOffsets = null;
            freeMap();
        }
    }

    /**
     * Runs one frame, and the order matters. The whole scene is drawn before anything moves. A
     * nextState set during the previous frame is returned right after the OSD is drawn. Positions
     * are saved last, so the next frame's blockPlayer and blockByBarrier compare against where
     * things stood before they moved.
     */
    public int tick(Graphics g) {
        // Clears the whole screen to black, then restores the caller's colour.
        int oldColor = g.getColor();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
        g.setColor(oldColor);
        readKeys();
        int clipX;
        int clipY;
        if (paused) {
            canvas.drawText(g, "暂停",
                    (canvas.screenWidth - canvas.textWidth(-1, "暂停")) >> 1,
                    (canvas.screenHeight - canvas.textHeight(-1)) >> 1,
                    Graphics.TOP | Graphics.LEFT, -1);
            g.drawString("继续", canvas.screenWidth, canvas.screenHeight,
                    Graphics.BOTTOM | Graphics.RIGHT);
            // fire, a direction key or the right soft key resumes
            if (fireHeld
                    || movingWest || movingEast || movingNorth || movingSouth
                    || canvas.lastKey == -7) {
                paused = false;
            }
        }
        if (!paused) {
            updateTimers();
            // left soft key leaves to the menu, keeping the level state
            if (canvas.lastKey == -6) {
                skipInit = true;
                return 12;
            }
            if (canvas.lastKey == -6) {
                paused = !paused;
                wasPaused = !paused;
                pauseLatch = false;
            } else {
                canvas.saveKeys();
                if (frameCounter < 4) {
                    canvas.clearScreen(g);
                }
                // Uses the canvas clip rectangle, except when the map is centred. Then the clip is
                // the view itself, in the map-area coordinates set by the translate below.
                clipX = canvas.clipLeft;
                int clipW = canvas.clipWidth;
                clipY = canvas.clipTop;
                int clipH = canvas.clipHeight;
                if (offsetX != 0) {
                    clipX = 0;
                    clipW = viewWidth;
                }
                if (offsetY != 0) {
                    clipY = 0;
                    clipH = viewHeight - osdHeight;
                }
                // Sets an absolute translation of (offsetX, 11 + offsetY), whatever translation g
                // already had, so map drawing starts below the OSD strip.
                g.translate(offsetX - g.getTranslateX(), osdHeight + offsetY - g.getTranslateY());
                canvas.setClipRect(g, clipX, clipY, clipW, clipH);
                // During a bomb flash the map is drawn with the lit tiles and all eight beams are
                // shown. The setLit(0) that follows also zeroes litTimer, so the scene is dark
                // after each flash frame, even one drawn during a lit phase.
                if (flashTimer != 0) {
                    setLit(1);
                    drawMap(g);
                    setLit(0);
                    drawAllBeams(g);
                } else {
                    drawMap(g);
                }
                // Drawn back to front: entrance, hazards, then enemies and turrets (dark phase
                // only), exit and door, pickups, vanish markers, projectiles, barriers and finally
                // the player. The torch beams come after the player.
                entrances[0].draw(g);
                drawList(hazards, 7, g);
                // The exit and door frames swap with the phase. Lit shows exit frame 0 and door
                // frame 1; dark shows the reverse.
                if (isLit()) {
                    exits[0].setFrame(0);
                    doors[0].setFrame(1);
                } else {
                    doors[0].setFrame(0);
                    drawList(enemies, 30, g);
                    drawList(turrets, 7, g);
                    exits[0].setFrame(1);
                }
                exits[0].draw(g);
                doors[0].draw(g);
                drawList(pickups, 15, g);
                drawAndExpire(vanishMarkers, 30, g);
                drawList(projectiles, 4, g);
                drawList(barriers, 3, g);
                // the player blinks while the freeze effect runs
                if (freezeActive) {
                    if ((frameCounter & 1) == 0) {
                        drawPlayer(g);
                    }
                } else {
                    drawPlayer(g);
                }
                // The torch is drawn and drained only in the dark outside a flash. With an empty
                // torch the beam shows only every third frame, and lightEnemies below follows the
                // same cadence.
                if (!isLit() && flashTimer == 0) {
                    if (torchEnergy == 0) {
                        if ((frameCounter % 3) == 0) {
                            drawTorch(g);
                        }
                    } else {
                        drawTorch(g);
                    }
                    if (!MansionCanvas.unlimitedTorch) {
                        System.out.println("dec_torch_energy . . .");
                        drainTorch();
                    }
                }
                // Returns to untranslated, full-screen drawing for the OSD.
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                canvas.setClipRect(g, 0, 0, canvas.screenWidth,
                        canvas.screenHeight);
                drawOsd(g);
                // nextState is set in the update part of a frame, so the change it asks for is
                // returned one frame later, after that frame has been drawn.
                if (nextState != -1) {
                    return nextState;
                }
                // Enemies move and are pushed out of barriers only in the dark. With slowEnemies
                // they move on even frames only.
                if (!isLit()) {
                    if (MansionCanvas.slowEnemies) {
                        if ((frameCounter & 1) == 0) {
                            moveEnemies();
                        }
                    } else {
                        moveEnemies();
                    }
                    blockEnemies();
                }
                updateProjectiles();
                // frameCounter is already 1 on the first tick, so the player stays still for
                // frames 1 to 4.
                if (frameCounter > 4) {
                    movePlayer();
                }
                // Brings the beam direction used by lightEnemies up to the direction movePlayer
                // just chose.
                syncDirection();
                if (!isLit()) {
                    activateNearPlayer(enemies, 30);
                    activateNearPlayer(turrets, 7);
                    activateNearPlayer(spawners, 4);
                    removeExpiredPickups();
                }
                // Dark phase. Reaching the door starts a lit phase, and the beam hurts enemies and
                // turrets. Contact with an enemy or a projectile plays sound 64 and sets nextState
                // 13, except during the freeze effect or while the canvas reports pauseHeld.
                if (!isLit()) {
                    if (isAtDoor()) {
                        setLit(1);
                    }
                    if (torchEnergy == 0) {
                        if ((frameCounter % 3) == 0) {
                            lightEnemies(enemies, 30, g);
                            lightEnemies(turrets, 7, g);
                        }
                    } else {
                        lightEnemies(enemies, 30, g);
                        lightEnemies(turrets, 7, g);
                    }
                    if (!freezeActive && !canvas.pauseHeld) {
                        if (touchesPlayer(enemies, 30)) {
                            canvas.playSound(64);
                            nextState = 13;
                        }
                        if (touchesPlayer(projectiles, 4)) {
                            canvas.playSound(64);
                            nextState = 13;
                        }
                    }
                    blockPlayer(hazards, 7);
                    fireTurrets();
                } else {
                    // Lit phase. Only the exit is tested. Levels below 29 set nextState 14; any
                    // other level sets 16.
                    blockPlayer(hazards, 7);
                    if (isAtExit()) {
                        canvas.playSound(66);
                        if (canvas.level < 30 - 1) {
                            nextState = 14;
                        } else {
                            nextState = 16;
                        }
                    }
                }
                updateView();
                // Pickups are collected in both phases, after the view has followed the player.
                collectPickups();
            }
            savePlayerPosition();
            saveEnemyPositions();
        }
        // Returning 1 keeps the scene running; it is also what tick returns while paused.
        return 1;
    }

    /**
     * With startDelay 5, the opening lit phase lasts five ticks. On the sixth tick updateTimers
     * forces the scene dark.
     */
    public void resetTimers() {
        flashTimer = 0;
        frameCounter = 0;
        startDelay = 5;
        powerUpTimer = 0;
    }

    public void updateTimers() {
        if (flashTimer != 0) {
            flashTimer--;
        }
        // While powerUpTimer is 0 the power-ups and icon are cleared every tick, so a timed effect
        // ends on the tick its counter runs out.
        if (powerUpTimer != 0) {
            powerUpTimer--;
        } else {
            clearPowerUps();
            clearHudIcon();
        }
        frameCounter++;
        updateLitTimer();
        // On the tick where startDelay reaches 0, it forces the dark phase and switches the
        // entrance to frame 1. After that it stays at -1, and neither branch runs again.
        if (startDelay > 0) {
            startDelay--;
        } else if (startDelay == 0) {
            setLit(0);
            startDelay--;
            entrances[0].setFrame(1);
        }
    }

    /**
     * Reads object stream 34 + level. First comes the exit (type 28 plus a 3-bit offset, then
     * 10-bit x and y), then the entrance (24 plus 3 bits), then an 8-bit record count. Each record
     * is 74 bits: a 6-bit type, 10-bit x and y, a 10-bit wake-up area read as left, top, right,
     * bottom, and 4-bit whole-pixel x and y speeds.
     */
    public void loadObjects() {
        canvas.beginBitstream(34 + canvas.level);

        int kind = 28 + canvas.readBits(3);
        int x = (canvas.readBits(10));
        int y = (canvas.readBits(10));
        // The exit and entrance get flags 1, a speed of -1.0 on both axes, and bounds of -1 on all
        // four sides.
        spawnEntity(kind, x, y, 1, (-1) << 16, (-1) << 16, -1, -1, -1, -1);

        kind = 24 + canvas.readBits(3);
        x = (canvas.readBits(10));
        y = (canvas.readBits(10));
        spawnEntity(kind, x, y, 1, (-1) << 16, (-1) << 16, -1, -1, -1, -1);

        int count = (canvas.readBits(8));
        for (int index = 0; index < count; index++) {
            int type = (canvas.readBits(6));
            x = (canvas.readBits(10));
            y = (canvas.readBits(10));
            int areaLeft = (canvas.readBits(10));
            int areaTop = (canvas.readBits(10));
            int areaRight = (canvas.readBits(10));
            int areaBottom = (canvas.readBits(10));
            int xSpeed = (canvas.readBits(4));
            int ySpeed = (canvas.readBits(4));
            // Gives flags 1 only when the area is exactly the 320 by 256 rectangle at the origin,
            // and 0 otherwise.
            boolean fullMovement = (areaLeft == 0 && areaRight == 320
                    && areaTop == 0 && areaBottom == 256);
            spawnEntity(type, x, y, fullMovement ? 1 : 0, xSpeed << 16, ySpeed << 16,
                    areaLeft, areaRight, areaTop, areaBottom);
        }

        canvas.endBitstream();
    }

    /**
     * Builds the per-direction offset tables and loads the three walk sheets and the shadow once.
     * It then puts the player just outside the entrance. Example for type 24: an entrance at (100,
     * 16), 24 wide and 16 high, with a 16-wide player, puts the player at (104, 32) facing south.
     */
    public void placePlayer(Ghost entrance[]) {
        // Stored as x,y pairs per direction: entry 2d is x and entry 2d + 1 is y. beamX and beamY
        // read this table.
        directionOffsets = new int[16];
        directionOffsets[0] = 13;
        directionOffsets[1] = 0;
        directionOffsets[2] = 15;
        directionOffsets[3] = 9;
        directionOffsets[4] = 15;
        directionOffsets[5] = 13;
        directionOffsets[6] = 6;
        directionOffsets[7] = 15;
        directionOffsets[8] = 2;
        directionOffsets[9] = 15;
        directionOffsets[10] = 0;
        directionOffsets[11] = 6;
        directionOffsets[12] = 0;
        directionOffsets[13] = 2;
        directionOffsets[14] = 9;
        directionOffsets[15] = 0;
        // Walk cycle through the three sheets: 0, 1, 2, 1.
        frameIndexMap = new int[4];
        frameIndexMap[0] = 0;
        frameIndexMap[1] = 1;
        frameIndexMap[2] = 2;
        frameIndexMap[3] = 1;
        // Each level starts at the slowest speed, 2 pixels per tick.
        moveSpeed = speedBase;
        if (playerFrames == null) {
            playerFrames = new SpriteAnimator[3];
            playerFrames[0] = new SpriteAnimator(canvas.loadSprite(156));
            playerFrames[1] = new SpriteAnimator(canvas.loadSprite(157));
            playerFrames[2] = new SpriteAnimator(canvas.loadSprite(158));
        }
        playerWidth = playerFrames[0].frameWidth;
        playerHeight = playerFrames[0].frameHeight;
        switch (entrance[0].type) {
            case 24:
                playerX = entrance[0].x + ((entrance[0].width - playerWidth) / 2);
                playerY = entrance[0].y + entrance[0].frameHeight;
                playerDir = 4;
                break;

            case 25:
                playerX = entrance[0].x + ((entrance[0].width - playerWidth) / 2);
                playerY = entrance[0].y - playerHeight;
                playerDir = 0;
                break;

            case 26:
                playerX = entrance[0].x + entrance[0].width;
                playerY = entrance[0].y
                        + ((entrance[0].frameHeight - playerHeight) / 2);
                playerDir = 2;
                break;

            case 27:
                playerX = entrance[0].x - playerWidth;
                playerY = entrance[0].y
                        + ((entrance[0].frameHeight - playerHeight) / 2);
                playerDir = 6;
        }
        if (shadow == null) {
            shadow = new SpriteAnimator(canvas.loadSprite(159));
        }
        // Shadow offset from the player's top-left, in the same x,y pair layout. Direction 0 puts
        // the shadow 4 pixels lower.
        shadowOffsets = new int[16];
        shadowOffsets[0] = 0;
        shadowOffsets[1] = 4;
        shadowOffsets[2] = -4;
        shadowOffsets[3] = 4;
        shadowOffsets[4] = -4;
        shadowOffsets[5] = 0;
        shadowOffsets[6] = -4;
        shadowOffsets[7] = -4;
        shadowOffsets[8] = 0;
        shadowOffsets[9] = -4;
        shadowOffsets[10] = 4;
        shadowOffsets[11] = -4;
        shadowOffsets[12] = 4;
        shadowOffsets[13] = 0;
        shadowOffsets[14] = 4;
        shadowOffsets[15] = 4;
    }

    /**
     * Screen x of the kill-effect centre. Example: direction 2 uses directionOffsets[4] = 15,
     * which is 15 pixels right of the player's left edge; beamY uses entry 5, which is 13.
     */
    public int beamX(int direction) {
        return (directionOffsets[direction << 1] + playerX - viewX);
    }

    public int beamY(int direction) {
        return (directionOffsets[(direction << 1) + 1] + playerY - viewY);
    }

    /**
     * Runs at the end of tick. The saved position is what blockPlayer and movePlayer compare
     * against in the next tick.
     */
    public void savePlayerPosition() {
        prevPlayerX = playerX;
        prevPlayerY = playerY;
    }

    /**
     * The walk animation steps only on ticks where the player actually moved.
     */
    private void advanceAnimation() {
        animTick++;
    }

    /**
     * Called after the step is taken, so a new speed applies from the next tick. Turning drops the
     * speed back to 2; holding one direction adds 1 per tick up to 6, giving steps of 2, 2, 3, 4,
     * 5, 6, 6. Boost adds 1 per tick without the cap, and the first tick without boost cuts
     * anything above 6 back to 6. Releasing the keys leaves the speed unchanged.
     */
    private void updateSpeed(int direction, int currentDirection) {
        if (direction != currentDirection) {
            moveSpeed = speedBase;
            return;
        }
        if (boostActive) {
            moveSpeed = moveSpeed + 65536;
            return;
        }
        if (moveSpeed > speedMax) {
            moveSpeed = speedMax;
        }
        if (moveSpeed < speedMax) {
            moveSpeed = moveSpeed + 65536;
        }
    }

    /**
     * Applies every direction flag that is set, each moving moveSpeed >> 16 whole pixels, then
     * clamps to the walls. readKeys clears the straight flags whenever a diagonal is set, so two
     * held keys move the player once, diagonally.
     */
    public void movePlayer() {
        // Holding action together with level skip requests nextState 14, the same value the exit
        // uses.
        if (canvas.actionHeld && levelSkipHeld) {
            nextState = 14;
        }
        // While a bomb is armed, pressing fire sets it off, and detonateBomb disarms it.
        if (fireHeld && bombArmed) {
            detonateBomb();
        }
        if (movingNorth) {
            playerY = playerY - (moveSpeed >> 16);
            updateSpeed(0, playerDir);
            playerDir = 0;
        }
        if (movingNorthEast) {
            playerY = playerY - (moveSpeed >> 16);
            playerX = playerX + (moveSpeed >> 16);
            updateSpeed(1, playerDir);
            playerDir = 1;
        }
        if (movingEast) {
            playerX = playerX + (moveSpeed >> 16);
            updateSpeed(2, playerDir);
            playerDir = 2;
        }
        if (movingSouthEast) {
            playerY = playerY + (moveSpeed >> 16);
            playerX = playerX + (moveSpeed >> 16);
            updateSpeed(3, playerDir);
            playerDir = 3;
        }
        if (movingSouth) {
            playerY = playerY + (moveSpeed >> 16);
            updateSpeed(4, playerDir);
            playerDir = 4;
        }
        if (movingSouthWest) {
            playerY = playerY + (moveSpeed >> 16);
            playerX = playerX - (moveSpeed >> 16);
            updateSpeed(5, playerDir);
            playerDir = 5;
        }
        if (movingWest) {
            playerX = playerX - (moveSpeed >> 16);
            updateSpeed(6, playerDir);
            playerDir = 6;
        }
        if (movingNorthWest) {
            playerY = playerY - (moveSpeed >> 16);
            playerX = playerX - (moveSpeed >> 16);
            updateSpeed(7, playerDir);
            playerDir = 7;
        }
        clampPlayer();
        // Any net change since the end of the previous tick advances the walk animation, including
        // a change left by clamping.
        if (prevPlayerX != playerX || prevPlayerY != playerY) {
            advanceAnimation();
        }
    }

    /**
     * Keeps the player box inside the 16-pixel wall margin. Example: on a 320-wide map a 16-wide
     * player is held between x 16 and x 288, so its right edge stops at 304. isAtDoor and isAtExit
     * test for exactly these clamped values.
     */
    private void clampPlayer() {
        if (playerX + playerWidth >= (mapWidth - borderX)) {
            playerX = (mapWidth - playerWidth - borderX);
        }
        if (playerX < borderX) {
            playerX = borderX;
        }
        if (playerY + playerHeight >= (mapHeight - borderY)) {
            playerY = (mapHeight - playerHeight - borderY);
        }
        if (playerY < borderY) {
            playerY = borderY;
        }
    }

    public int getPlayerX() {
        return playerX;
    }

    public int getPlayerY() {
        return playerY;
    }

    /**
     * Draws the shadow first. It then picks a walk sheet through animTick & 3 and frameIndexMap,
     * and inside that sheet uses playerDir as the frame index.
     */
    public void drawPlayer(Graphics g) {
        shadow.setPosition(playerX - viewX + shadowOffsets[playerDir << 1],
                playerY - viewY + shadowOffsets[(playerDir << 1) + 1]);
        shadow.draw(g);
        int frameIndex = animTick & 3;
        playerFrames[frameIndexMap[frameIndex]].setPosition(
                playerX - viewX, playerY - viewY);
        playerFrames[frameIndexMap[frameIndex]].setFrameIndex(playerDir);
        playerFrames[frameIndexMap[frameIndex]].draw(g);
    }

    public void updateLitTimer() {
        // The lit phase lasts 100 ticks. At 0, setLit(0) runs every tick but reloads the
        // tiles only on the first.
        if (litTimer != 0) {
            litTimer--;
        } else {
            setLit(0);
        }
    }

    /**
     * Tile images are reloaded only on a real change. isLit reads litTimer, not lit, so
     * both are changed together here.
     */
    public void setLit(int state) {
        if (state == 1) {
            if (!lit) {
                loadTileSet(1);
            }
            lit = true;
            // Calling setLit(1) while already lit restarts the 100-tick count.
            litTimer = litDuration;
        } else {
            if (lit) {
                loadTileSet(0);
            }
            litTimer = 0;
            lit = false;
        }
    }

    public boolean isLit() {
        if (litTimer == 0) {
            return false;
        }
        return true;
    }

    /**
     * True when three things hold. The player's centre is in the tile next to the door; the player
     * faces the door; and the player is pinned against a wall margin. The door type chooses the
     * tile and facing: 20 is one tile below facing north, 21 above facing south, 22 right facing
     * west, 23 left facing east. Example: a type 20 door at (64, 0) with 16-pixel tiles needs the
     * centre in tile (4, 1).
     */
    public boolean isAtDoor() {
        int doorTileX = doors[0].x / tileWidth;
        int doorTileY = doors[0].y / tileHeight;
        int playerCenterX = getPlayerX() + (playerWidth / 2);
        int playerCenterY = getPlayerY() + (playerHeight / 2);
        int requiredDir = 0;
        switch (doors[0].type) {
            case 20:
                requiredDir = 0;
                doorTileY++;
                break;

            case 21:
                requiredDir = 4;
                doorTileY--;
                break;

            case 22:
                doorTileX++;
                requiredDir = 6;
                break;

            case 23:
                doorTileX--;
                requiredDir = 2;
                break;
        }
        if (playerCenterX / tileWidth != doorTileX
                || playerCenterY / tileHeight != doorTileY
                || playerDir != requiredDir) {
            return false;
        }
        // Any of the four margins counts. Exact equality works because clampPlayer pins the player
        // to exactly these values.
        if (getPlayerY() == borderY) {
            return true;
        }
        if (getPlayerY() + playerHeight == mapHeight - borderY) {
            return true;
        }
        if (getPlayerX() == borderX) {
            return true;
        }
        if (getPlayerX() + playerWidth == mapWidth - borderX) {
            return true;
        }
        return false;
    }

    /**
     * Exit types 28–31 sit on the top, bottom, left and right walls. The opening is 22 pixels wide
     * and starts 11 pixels into the exit sprite along the wall. The player has to face that wall
     * with its edge on that side exactly at the margin. Example: a type 28 exit at x 100 opens
     * from 111 to 133. A 16-wide player at x 105 has its centre at 113, so at y 16 facing north it
     * is at the exit.
     */
    public boolean isAtExit() {
        int exitX = exits[0].x;
        int exitY = exits[0].y;
        int leftEdge = getPlayerX();
        int centerX = getPlayerX() + (playerWidth >> 1);
        int topEdge = getPlayerY();
        int requiredDir = 0;
        switch (exits[0].type) {
            case 28:
                exitX = (exitX + 11);
                exitY = borderY;
                requiredDir = 0;
                break;

            case 29:
                exitX = (exitX + 11);
                exitY = (mapHeight - borderY);
                topEdge = topEdge + playerHeight;
                requiredDir = 4;
                break;

            case 30:
                exitY = (exitY + 11);
                exitX = borderX;
                requiredDir = 6;
                break;

            case 31:
                exitY = (exitY + 11);
                exitX = (mapWidth - borderX);
                requiredDir = 2;
                leftEdge = leftEdge + playerWidth;
                break;
        }
        if ((exits[0].type == 28 || exits[0].type == 29)
                && playerDir == requiredDir && topEdge == exitY) {
            if (leftEdge >= exitX && leftEdge <= exitX + 22) {
                return true;
            }
            if (centerX >= exitX && centerX <= exitX + 22) {
                return true;
            }
        }
        // Side exits check the player's top, and the top plus half its height, against the
        // 22-pixel opening. They also need the player's wall-side edge exactly at the margin.
        if ((exits[0].type == 30 || exits[0].type == 31)
                && playerDir == requiredDir && topEdge >= exitY
                && (topEdge + (playerHeight / 2)) <= (exitY + 22)
                && leftEdge == exitX) {
            return true;
        }
        return false;
    }

    /**
     * Inclusive on all edges, so boxes that only share a border line count as overlapping.
     * Example: a box ending at x 20 overlaps one starting at x 20.
     */
    public static boolean overlaps(int left1, int top1, int right1, int bottom1,
            int left2, int top2, int right2, int bottom2) {
        return (top1 <= bottom2) && (bottom1 >= top2) && (left1 <= right2) && (right1 >= left2);
    }

    /**
     * Returns true at the first live entity whose box, built from its width and frame height,
     * overlaps the player box.
     */
    public boolean touchesPlayer(Ghost list[], int count) {
        int left = getPlayerX();
        int right = getPlayerX() + playerWidth;
        int top = getPlayerY();
        int bottom = getPlayerY() + playerHeight;
        for (int index = 0; index < count; index++) {
            if (list[index] != null) {
                if (overlaps(left, top, right, bottom, list[index].x, list[index].y,
                        list[index].x + list[index].width,
                        list[index].y + list[index].frameHeight)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For each overlapping entity, each axis is settled separately using the position from before
     * this tick. If the old box lay wholly to one side, the player is snapped against that side;
     * if it already overlapped on that axis, the axis is left alone. Example: old x 40, width 16,
     * hazard at x 56, new x 60: since 40 + 16 ≤ 56, x becomes 40.
     */
    public void blockPlayer(Ghost list[], int count) {
        int left = getPlayerX();
        int right = getPlayerX() + playerWidth;
        int top = getPlayerY();
        int bottom = getPlayerY() + playerHeight;

        for (int index = 0; index < count; index++) {
            if (list[index] != null) {
                if (overlaps(left, top, right, bottom, list[index].x, list[index].y,
                        list[index].x + list[index].width,
                        list[index].y + list[index].frameHeight)) {
                    // push the player back to the side it came from
                    if (prevPlayerX + playerWidth <= list[index].x) {
                        playerX = list[index].x - playerWidth;
                    } else if (prevPlayerX >= list[index].x
                            + list[index].width) {
                        playerX = list[index].x + list[index].width;
                    }
                    if (prevPlayerY + playerHeight <= list[index].y) {
                        playerY = list[index].y - playerHeight;
                    } else if (prevPlayerY >= list[index].y
                            + list[index].frameHeight) {
                        playerY = list[index].y + list[index].frameHeight;
                    }
                }
            }
        }
    }

    /**
     * Each barrier pushes enemies out of its wake-up bounds rectangle, not out of its sprite box.
     */
    public void blockEnemies() {
        for (int i = 0; i < 3; i++) {
            if (barriers[i] != null) {
                blockByBarrier(enemies, 30, barriers, i);
            }
        }
    }

    /**
     * The side is judged from the enemy's lastX/lastY alone. lastX at or left of the left bound
     * puts the enemy's right edge on that bound; lastX at or right of the right bound puts its
     * left edge on it; otherwise x is kept. y works the same way, using frameHeight.
     */
    private void blockByBarrier(Ghost list[], int count, Ghost barrierList[], int barrierIndex) {
        int left = barrierList[barrierIndex].boundLeft;
        int right = barrierList[barrierIndex].boundRight;
        int top = barrierList[barrierIndex].boundTop;
        int bottom = barrierList[barrierIndex].boundBottom;
        if (barrierList[barrierIndex] != null) {
            for (int index = 0; index < count; index++) {
                if (list[index] != null) {
                    if (overlaps(left, top, right, bottom, list[index].x, list[index].y,
                            list[index].x + list[index].width,
                            list[index].y + list[index].frameHeight)) {
                        if (list[index].lastX <= left) {
                            list[index].setPosition(left - list[index].width,
                                    list[index].y);
                        } else if (list[index].lastX >= right) {
                            list[index].setPosition(right, list[index].y);
                        }
                        if (list[index].lastY <= top) {
                            list[index].setPosition(list[index].x,
                                    top - list[index].frameHeight);
                        } else if (list[index].lastY >= bottom) {
                            list[index].setPosition(list[index].x, bottom);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each overlapping pickup is applied, freed and plays sound 67, so several can be taken in one
     * tick.
     */
    public void collectPickups() {
        int left = getPlayerX();
        int right = getPlayerX() + playerWidth;
        int top = getPlayerY();
        int bottom = getPlayerY() + playerHeight;
        for (int index = 0; index < 15; index++) {
            if (pickups[index] != null) {
                if (overlaps(left, top, right, bottom, pickups[index].x,
                        pickups[index].y,
                        pickups[index].x + pickups[index].width,
                        pickups[index].y + pickups[index].frameHeight)) {
                    applyEffect(pickups[index]);
                    pickups[index] = null;
                    canvas.playSound(67);
                }
            }
        }
    }

    /**
     * Starting any timed effect clears the other three and restarts powerUpTimer. Boost and freeze
     * last 150 ticks; instant kill and wide beam last 240. Hard mode doubles these to 300 and 480.
     */
    public void startBoost() {
        powerUpTimer = effectShortTicks * difficulty;
        boostActive = true;
        freezeActive = false;
        instantKill = false;
        wideBeamActive = false;
    }

    public void startFreeze() {
        powerUpTimer = effectShortTicks * difficulty;
        freezeActive = true;
        boostActive = false;
        instantKill = false;
        wideBeamActive = false;
    }

    public void startInstantKill() {
        powerUpTimer = effectLongTicks * difficulty;
        instantKill = true;
        freezeActive = false;
        boostActive = false;
        wideBeamActive = false;
    }

    public void startWideBeam() {
        powerUpTimer = effectLongTicks * difficulty;
        wideBeamActive = true;
        instantKill = false;
        freezeActive = false;
        boostActive = false;
    }

    /**
     * updateTimers calls this on every tick where powerUpTimer is 0. The bomb is not touched here.
     */
    public void clearPowerUps() {
        boostActive = false;
        freezeActive = false;
        instantKill = false;
        wideBeamActive = false;
    }

    /**
     * Same as clearPowerUps, but also disarms the bomb. Used when a level is built.
     */
    public void resetPowerUps() {
        bombArmed = false;
        boostActive = false;
        freezeActive = false;
        instantKill = false;
        wideBeamActive = false;
    }

    /**
     * Type 9 refills the torch, 10 arms the bomb and 12 adds one to heartCount. Types 11, 13, 14
     * and 15 start freeze, instant kill, wide beam and boost.
     */
    public void applyEffect(Ghost effect) {
        switch (effect.type) {
            case 9:
                refillTorch();
                break;

            case 10:
                bombArmed = true;
                break;

            case 11:
                startFreeze();
                break;

            case 12:
                canvas.heartCount++;
                break;

            case 13:
                startInstantKill();
                break;

            case 14:
                startWideBeam();
                break;

            case 15:
                startBoost();
                break;
        }
        // Only the timed effects get a HUD icon; updateTimers clears it when powerUpTimer reaches
        // 0.
        switch (effect.type) {
            case 11:
            case 13:
            case 14:
            case 15:
                showHudIcon(effect.type);
                break;
        }
    }

    /**
     * Runs only in the dark. isExpired decides when a pickup lapses.
     */
    public void removeExpiredPickups() {
        for (int index = 0; index < 15; index++) {
            if (pickups[index] != null) {
                if (pickups[index].isExpired()) {
                    pickups[index] = null;
                }
            }
        }
    }

    /**
     * Starts a 7-tick flash and disarms the bomb. Enemies it kills are scored and may drop items
     * through killEnemy. killEnemy leaves type 2 untouched, so those survive the blast.
     */
    public void detonateBomb() {
        canvas.playSound(68);
        flashTimer = 7;
        Ghost list[] = enemies;
        // kills every enemy that is on screen
        for (int index = 0; index < 30; index++) {
            if (list[index] != null) {
                if (list[index].x + list[index].width >= viewX
                        && list[index].x <= viewX + canvas.screenWidth) {
                    if (list[index].y + list[index].frameHeight >= viewY
                            && list[index].y <= viewY + canvas.screenHeight) {
                        killEnemy(list, index);
                    }
                }
            }
        }
        bombArmed = false;
    }

    /**
     * Turns canvas.flags into movement flags. 0x1000 is north, 0x4000 east, 0x8000 south and
     * 0x2000 west. 0x100000, 0x400000, 0x800000 and 0x200000 are NE, SE, SW and NW. 0x10000 is
     * fire and 0x200 is level skip. Example: 0x1000 | 0x4000 sets movingNorthEast and clears all
     * four straight flags.
     */
    public void readKeys() {
        // a diagonal key, or two neighbouring direction keys held together
        if ((canvas.flags & 0x100000) != 0
                || ((canvas.flags & 0x1000) != 0
                && (canvas.flags & 0x4000) != 0)) {
            movingNorthEast = true;
        } else {
            movingNorthEast = false;
        }
        if ((canvas.flags & 0x400000) != 0
                || ((canvas.flags & 0x8000) != 0
                && (canvas.flags & 0x4000) != 0)) {
            movingSouthEast = true;
        } else {
            movingSouthEast = false;
        }
        if ((canvas.flags & 0x800000) != 0
                || ((canvas.flags & 0x8000) != 0
                && (canvas.flags & 0x2000) != 0)) {
            movingSouthWest = true;
        } else {
            movingSouthWest = false;
        }
        if ((canvas.flags & 0x200000) != 0
                || ((canvas.flags & 0x1000) != 0
                && (canvas.flags & 0x2000) != 0)) {
            movingNorthWest = true;
        } else {
            movingNorthWest = false;
        }
        if (movingNorthEast || movingSouthEast || movingSouthWest || movingNorthWest) {
            movingWest = false;
            movingEast = false;
            movingSouth = false;
            movingNorth = false;
        } else {
            movingNorth = (canvas.flags & 0x1000) != 0;
            movingEast = (canvas.flags & 0x4000) != 0;
            movingSouth = (canvas.flags & 0x8000) != 0;
            movingWest = (canvas.flags & 0x2000) != 0;
        }
        fireHeld = (canvas.flags & 0x10000) != 0;
        levelSkipHeld = (canvas.flags & 0x200) != 0;
    }

    /**
     * The view is the smaller of screen and map, and its height includes the 11-pixel OSD.
     * Example: a 176 by 208 screen with a 320 by 160 map gives a 176 by 171 view.
     */
    public void setupView() {
        if (canvas.screenWidth > mapWidth) {
            viewWidth = mapWidth;
        } else {
            viewWidth = canvas.screenWidth;
        }
        if (canvas.screenHeight > mapHeight + osdHeight) {
            viewHeight = mapHeight + osdHeight;
        } else {
            viewHeight = canvas.screenHeight;
        }
        updateView();
    }

    /**
     * Centres the player, then clamps the view to the map. Example: a 176-wide view and a 16-wide
     * player at x 200 give 200 − 80 = 120; a 320-wide map allows up to 144, so 120 stands. The
     * vertical limit is raised by the 11-pixel OSD height.
     */
    public void updateView() {
        int centerX = (playerX - ((viewWidth - playerWidth) >> 1));
        int centerY = (playerY - ((viewHeight - playerHeight) >> 1));
        viewX = centerX;
        viewY = centerY;
        if (viewX < 0) {
            viewX = 0;
        }
        if (viewX >= mapWidth - viewWidth) {
            viewX = (mapWidth - viewWidth);
        }
        if (viewY < 0) {
            viewY = 0;
        }
        if (viewY >= mapHeight - viewHeight + osdHeight) {
            viewY = (mapHeight - viewHeight + osdHeight);
        }
    }

    /**
     * Sets the torch energy and fills three offset tables in the same x,y pair layout as
     * directionOffsets, all indexed by playerDir. Table A places the main beam. Tables B and C
     * place the beams one step anticlockwise and one step clockwise when the wide beam is on.
     */
    public void initTorch(int energy) {
        torchEnergy = energy;
        frameOffsetsA = new int[16];
        frameOffsetsB = new int[16];
        frameOffsetsC = new int[16];
        frameOffsetsB[0] = (-23);
        frameOffsetsA[0] = 1;
        frameOffsetsC[0] = 13;
        frameOffsetsB[1] = (-36);
        frameOffsetsA[1] = (-39);
        frameOffsetsC[1] = (-35);
        frameOffsetsB[2] = 3;
        frameOffsetsA[2] = 15;
        frameOffsetsC[2] = 15;
        frameOffsetsB[3] = (-30);
        frameOffsetsA[3] = (-26);
        frameOffsetsC[3] = (-7);
        frameOffsetsB[4] = 15;
        frameOffsetsA[4] = 15;
        frameOffsetsC[4] = 15;
        frameOffsetsB[5] = (-22);
        frameOffsetsA[5] = (-3);
        frameOffsetsC[5] = 13;
        frameOffsetsB[6] = 6;
        frameOffsetsA[6] = 6;
        frameOffsetsC[6] = (-10);
        frameOffsetsB[7] = (-1);
        frameOffsetsA[7] = 15;
        frameOffsetsC[7] = 15;
        frameOffsetsB[8] = 2;
        frameOffsetsA[8] = (-14);
        frameOffsetsC[8] = (-35);
        frameOffsetsB[9] = 15;
        frameOffsetsA[9] = 15;
        frameOffsetsC[9] = 15;
        frameOffsetsB[10] = (-16);
        frameOffsetsA[10] = (-37);
        frameOffsetsC[10] = (-41);
        frameOffsetsB[11] = 6;
        frameOffsetsA[11] = 6;
        frameOffsetsC[11] = (-8);
        frameOffsetsB[12] = (-37);
        frameOffsetsA[12] = (-41);
        frameOffsetsC[12] = (-36);
        frameOffsetsB[13] = 2;
        frameOffsetsA[13] = (-12);
        frameOffsetsC[13] = (-34);
        frameOffsetsB[14] = (-32);
        frameOffsetsA[14] = (-27);
        frameOffsetsC[14] = (-3);
        frameOffsetsB[15] = (-14);
        frameOffsetsA[15] = (-36);
        frameOffsetsC[15] = (-39);
        if (killEffect == null) {
            killEffect = new SpriteAnimator(canvas.loadSprite(160));
        }
        loadBeams();
    }

    public void freeTorch() {
    }

    /**
     * Loads eight beam sprites, images 148–155, in playerDir order. They are loaded once and kept
     * for the life of the scene.
     */
    public void loadBeams() {
        if (beamSprites == null) {
            beamSprites = new SpriteAnimator[8];
            for (int i = 0; i < 8; i++) {
                beamSprites[i]
                        = new SpriteAnimator(canvas.loadSprite(148 + i));
            }
        }
    }

    /**
     * drawAllBeams moves direction through 0–7, and syncDirection sets it back to playerDir.
     */
    public void setDirection(int newDirection) {
        direction = newDirection;
    }

    public void syncDirection() {
        if (direction != playerDir) {
            setDirection(playerDir);
        }
    }

    /**
     * Places beam sprites in screen coordinates. lightEnemiesInBeam reads these positions back, so
     * drawing has to come before lighting in the same tick.
     */
    public void drawTorch(Graphics g) {
        if (wideBeamActive) {
            // wide beam: the neighbouring directions are lit as well
            int leftBeam = playerDir - 1;
            int centerBeam = playerDir;
            int rightBeam = playerDir + 1;
            // The neighbours wrap around: direction 0 lights 7 and 1, and direction 7 lights 6 and
            // 0.
            if (leftBeam == -1) {
                leftBeam = 7;
            }
            if (rightBeam == 8) {
                rightBeam = 0;
            }
            beamSprites[leftBeam].setPosition(
                    playerX - viewX + frameOffsetsB[(playerDir << 1) + 0],
                    playerY - viewY + frameOffsetsB[(playerDir << 1) + 1]);
            beamSprites[leftBeam].draw(g);
            beamSprites[centerBeam].setPosition(
                    playerX - viewX + frameOffsetsA[(playerDir << 1) + 0],
                    playerY - viewY + frameOffsetsA[(playerDir << 1) + 1]);
            beamSprites[centerBeam].draw(g);
            beamSprites[rightBeam].setPosition(
                    playerX - viewX + frameOffsetsC[(playerDir << 1) + 0],
                    playerY - viewY + frameOffsetsC[(playerDir << 1) + 1]);
            beamSprites[rightBeam].draw(g);
        } else {
            beamSprites[playerDir].setPosition(
                    playerX - viewX + frameOffsetsA[(this.playerDir << 1) + 0],
                    playerY - viewY + frameOffsetsA[(this.playerDir << 1) + 1]);
            beamSprites[playerDir].draw(g);
        }
        // With instant kill on, the kill effect is centred on the beamX/beamY point and advances
        // one frame each time it is drawn.
        if (instantKill) {
            int effectX = beamX(playerDir);
            int effectY = beamY(playerDir);
            killEffect.setPosition(effectX - (killEffect.frameWidth >> 1),
                    effectY - (killEffect.frameHeight >> 1));
            killEffect.draw(g);
            killEffect.nextFrame();
        }
    }

    /**
     * Drains one unit per dark frame drawn outside a flash, so a full 900 lasts 900 such frames;
     * it stops at 0.
     */
    public void drainTorch() {
        if (torchEnergy > 0) {
            System.out.println("torch_power=" + torchEnergy);
            torchEnergy--;
        }
    }

    /**
     * Flash frames show every beam at its main-beam offset. direction is left at 7 until
     * syncDirection runs later in tick.
     */
    public void drawAllBeams(Graphics g) {
        for (int i = 0; i < 8; i++) {
            setDirection(i);
            beamSprites[i].setPosition(
                    playerX - viewX + frameOffsetsA[(i << 1) + 0],
                    playerY - viewY + frameOffsetsA[(i << 1) + 1]);
            beamSprites[i].draw(g);
        }
    }

    /**
     * Adds 315 and caps the total at 900. Example: 700 becomes 900, not 1015.
     */
    public void refillTorch() {
        torchEnergy += 315;
        if (torchEnergy > maxEnergy) {
            torchEnergy = maxEnergy;
        }
    }

    /**
     * The wide beam tests three beams, with direction − 1 and direction + 1 wrapping between 0 and
     * 7. An enemy killed in one pass is null in the later passes and is skipped.
     */
    public void lightEnemies(Ghost list[], int count, Graphics g) {
        if (!wideBeamActive) {
            lightEnemiesInBeam(list, count, g, direction);
        } else {
            lightEnemiesInBeam(list, count, g,
                    (direction > 0 ? direction - 1 : 7));
            lightEnemiesInBeam(list, count, g, direction);
            lightEnemiesInBeam(list, count, g,
                    (direction < 7 ? direction + 1 : 0));
        }
    }

    /**
     * Builds a triangle from the beam sprite's last screen position plus the view, with most
     * corners pushed out by 8 pixels. It then tests three points on each enemy's middle row: the
     * centre, and points a third of the width to either side. If any of them is inside, the enemy
     * is hurt or killed.
     */
    public void lightEnemiesInBeam(Ghost list[], int count, Graphics g, int direction) {
        // corners of the beam triangle for this direction, in map coordinates
        int coneX1 = 0;
        int coneY1 = 0;
        int coneX2 = 0;
        int coneY2 = 0;
        int coneX3 = 0;
        int coneY3 = 0;
        int baseX = beamSprites[direction].x + viewX;
        int baseY = beamSprites[direction].y + viewY;
        switch (direction) {
            case 0:
                coneX1 = baseX + 12;
                coneY1 = baseY + 39 + 8;
                coneX2 = baseX + 27 + 8;
                coneY2 = baseY + 1 - 8;
                coneX3 = baseX + 0 - 8;
                coneY3 = baseY + 1 - 8;
                break;

            case 1:
                coneX1 = baseX + 0 - 8;
                coneY1 = baseY + 35 + 8;
                coneX2 = baseX + 35 + 8;
                coneY2 = baseY + 14 + 8;
                coneX3 = baseX + 18 - 8;
                coneY3 = baseY + 0 - 8;
                break;

            case 2:
                coneX1 = baseX + 0 - 8;
                coneY1 = baseY + 16;
                coneX2 = baseX + 38;
                coneY2 = baseY + 30 + 8;
                coneX3 = baseX + 38;
                coneY3 = baseY + 0 - 8;
                break;

            case 3:
                coneX1 = baseX + 0 - 8;
                coneY1 = baseY + 0 - 8;
                coneX2 = baseX + 18 - 8;
                coneY2 = baseY + 38 + 8;
                coneX3 = baseX + 38 + 8;
                coneY3 = baseY + 17 - 8;
                break;

            case 4:
                coneX1 = baseX + 16;
                coneY1 = baseY + 0 - 8;
                coneX2 = baseX + 0 - 8;
                coneY2 = baseY + 44 + 8;
                coneX3 = baseX + 31 + 8;
                coneY3 = baseY + 44 + 8;
                break;

            case 5:
                coneX1 = baseX + 37 + 8;
                coneY1 = baseY + 0 - 8;
                coneX2 = baseX + 0 - 8;
                coneY2 = baseY + 19 - 8;
                coneX3 = baseX + 16 + 8;
                coneY3 = baseY + 39 + 8;
                break;

            case 6:
                coneX1 = baseX + 41 + 8;
                coneY1 = baseY + 14;
                coneX2 = baseX + 0 - 8;
                coneY2 = baseY + 0 - 8;
                coneX3 = baseX + 0 - 8;
                coneY3 = baseY + 29 + 8;
                break;

            case 7:
                coneX1 = baseX + 35 + 8;
                coneY1 = baseY + 36 + 8;
                coneX2 = baseX + 20 + 8;
                coneY2 = baseY + 0 - 8;
                coneX3 = baseX + 0 - 8;
                coneY3 = baseY + 15 + 8;
                break;
        }
        for (int index = 0; index < count; index++) {
            if (list[index] != null) {
                int centerX = list[index].x + (list[index].width >> 1);
                int centerY = list[index].y + (list[index].frameHeight >> 1);
                int width = list[index].width;
                boolean insideLeft = insideTriangle(centerX - width / 3, centerY,
                        coneX1, coneY1, coneX2, coneY2, coneX3, coneY3);
                boolean insideCenter = insideTriangle(centerX, centerY,
                        coneX1, coneY1, coneX2, coneY2, coneX3, coneY3);
                boolean insideRight = insideTriangle(centerX + width / 3, centerY,
                        coneX1, coneY1, coneX2, coneY2, coneX3, coneY3);
                // slowed stays true only while the enemy is in a beam; fireTurrets skips turrets
                // that are slowed.
                if (!insideLeft && !insideCenter && !insideRight) {
                    list[index].slowed = false;
                } else if (instantKill) {
                    killEnemy(list, index);
                } else {
                    // Damage itself is left to hitEnemy, which removes the enemy once isExpired
                    // says so.
                    list[index].slowed = true;
                    hitEnemy(list, index);
                }
            }
        }
    }

    /**
     * Turrets (types 4–7) drop nothing. For other enemies, an empty torch forces a torch pickup
     * (type 9). Otherwise there is a 1 in 6 chance of a drop, chosen evenly among types 9–15. A
     * bomb (type 10) is refused once one has been spawned since the level began.
     */
    public void dropItem(Ghost list[], int index) {
        switch (list[index].type) {
            case 4:
            case 5:
            case 6:
            case 7:
                return;

            default:
                // an empty torch always gets a refill
                if (torchEnergy == 0) {
                    spawnEntity(9, list[index].x, list[index].y, 1,
                            65536, 65536, -1, -1, -1, -1);
                    return;
                }
                if ((Math.abs(canvas.random.nextInt()) % 6) != 0) {
                    return;
                }
                int drop = (Math.abs(canvas.random.nextInt()) % 7) + 9;
                if (drop == bombPickup) {
                    if (bombPlaced) {
                        return;
                    }
                }
                spawnEntity(drop, list[index].x, list[index].y, 1, 65536, 65536,
                        -1, -1, -1, -1);
                return;
        }
    }

    /**
     * Runs on every tick an enemy is in a beam. Only when isExpired is true is the enemy scored at
     * 10 × getMaxLife (max life 3 gives 30), replaced by a vanish marker, given a drop chance and
     * freed. The sound is skipped during a flash.
     */
    public void hitEnemy(Ghost list[], int index) {
        if (list[index].isExpired()) {
            if (flashTimer == 0) {
                canvas.playSound(65);
            }
            spawnEntity(16, list[index].x, list[index].y, 1, 65536, 65536, -1, -1, -1,
                    -1);
            canvas.score += (list[index].getMaxLife() * 10);
            dropItem(list, index);
            list[index] = null;
        }
    }

    /**
     * Works like hitEnemy but without the isExpired test; used by instant kill and by the bomb.
     * Type 2 enemies are left as they are.
     */
    public void killEnemy(Ghost list[], int index) {
        if (list[index].type == 2) {
            return;
        }
        if (flashTimer == 0) {
            canvas.playSound(65);
        }
        spawnEntity(16, list[index].x, list[index].y, 1, 65536, 65536, -1, -1, -1, -1);
        canvas.score += list[index].getMaxLife() * 10;
        dropItem(list, index);
        list[index] = null;
    }

    /**
     * Returns true only when all three cross products are negative, which matches the corner order
     * used in lightEnemiesInBeam with y growing downward. Points on an edge give 0 and count as
     * outside. Example: direction 0 with base (0, 0) has corners (12, 47), (35, −7) and (−8, −7);
     * the point (12, 10) gives −851, −731 and −740, so it is inside.
     */
    public boolean insideTriangle(int px, int py, int ax, int ay, int bx, int by, int cx,
            int cy) {
        int signAB = 0;
        int signBC = 0;
        int signCA = 0;
        signAB = cross(bx - ax, by - ay, px - ax, py - ay);
        signBC = cross(cx - bx, cy - by, px - bx, py - by);
        signCA = cross(ax - cx, ay - cy, px - cx, py - cy);
        if (signAB < 0 && signBC < 0 && signCA < 0) {
            return true;
        }
        return false;
    }

    /**
     * The z part of the 2D cross product. Its sign tells which side of the first vector the second
     * one lies on.
     */
    public int cross(int x1, int y1, int x2, int y2) {
        return x1 * y2 - x2 * y1;
    }

    /**
     * Every 73rd frame, each turret not currently in a beam spawns a type 0 enemy with x and y
     * speeds of 1 to 3 pixels in 16.16 fixed point. Type 4 drops it just below itself, at a random
     * x from half a width left of the turret to under one and a half widths right. Type 5 places
     * it up to 6 pixels above. Types 6 and 7 place it at the turret's own position.
     */
    public void fireTurrets() {
        for (int i = 0; i < 7; i++) {
            if (turrets[i] != null && !turrets[i].slowed && (frameCounter % 73) == 0) {
                switch (turrets[i].type) {
                    case 4:
                        spawnEntity(0, turrets[i].x - (turrets[i].width >> 1)
                                + Math.abs(canvas.random.nextInt() % (turrets[i].width << 1)),
                                turrets[i].y + turrets[i].frameHeight, 1,
                                (Math.abs(canvas.random.nextInt()) % 3) + 1 << 16,
                                (Math.abs(canvas.random.nextInt()) % 3) + 1 << 16, -1, -1,
                                -1, -1);
                        break;

                    case 5:
                        spawnEntity(0, turrets[i].x,
                                turrets[i].y - Math.abs(canvas.random.nextInt()) % 7, 1,
                                (Math.abs(canvas.random.nextInt()) % 3) + 1 << 16,
                                (Math.abs(canvas.random.nextInt()) % 3) + 1 << 16, -1, -1,
                                -1, -1);
                        break;

                    case 6:
                        spawnEntity(0, turrets[i].x, turrets[i].y, 1,
                                (Math.abs(canvas.random.nextInt()) % 3) + 1 << 16,
                                (Math.abs(canvas.random.nextInt()) % 3) + 1 << 16, -1, -1,
                                -1, -1);
                        break;

                    case 7:
                        spawnEntity(0, turrets[i].x, turrets[i].y, 1,
                                (Math.abs(canvas.random.nextInt()) % 3) + 1 << 16,
                                (Math.abs(canvas.random.nextInt()) % 3) + 1 << 16, -1, -1,
                                -1, -1);
                        break;
                }
            }
        }
    }

    /**
     * Reads map stream 4 + level. It starts with four 8-bit header fields (tile width, tile
     * height, columns, rows), followed by 6-bit tile codes row by row.
     */
    public void loadMap() {
        if (!isLit()) {
            // enter has just started a lit phase, so on a fresh level this loads image 1.
            loadTileSet(0);
        } else {
            loadTileSet(1);
        }
        canvas.beginBitstream(4 + canvas.level);
        tileWidth = (canvas.readBits(8));
        tileHeight = (canvas.readBits(8));
        mapColumns = (canvas.readBits(8));
        mapRows = canvas.readBits(8);
        tileMap = new byte[mapColumns * mapRows];

        int mapIndex = 0;

        int runLength = 0;

        byte currentTile = 0;
        // tile 0 is run-length encoded: it is followed by a repeat count
        for (int y = 0; y < mapRows; y++) {
            for (int x = 0; x < mapColumns; x++) {
                if (y >= 0) {
                    if (runLength != 0) {
                        runLength--;
                    } else {
                        currentTile = (byte) (canvas.readBits(6));
                        if (currentTile == 0) {
                            // A count of n gives n + 1 zero cells, and a run can carry on into the
                            // next row. Example: codes 5, then 0 with count 3, then 7 give 5, 0,
                            // 0, 0, 0, 7.
                            runLength = canvas.readBits(8);
                        }
                    }
                } else {
                    currentTile = 0;
                }
                tileMap[mapIndex] = currentTile;
                mapIndex++;
            }
        }
        canvas.endBitstream();
    }

    public void freeMap() {
        tileSet = null;
        tileMap = null;
    }

    /**
     * Loads image 0 when state is 0 and image 1 otherwise. setLit swaps between them when the
     * phase changes.
     */
    public void loadTileSet(int state) {
        tileSet = null;
        if (state == 0) {
            tileSet = canvas.loadSprite(0);
        } else {
            tileSet = canvas.loadSprite(1);
        }
    }

    /**
     * Draws only the tiles the screen can show. The visible range is found by shifting by 4, in
     * 16-pixel steps, while tiles are placed using tileWidth and tileHeight. Example: viewX 40 on
     * a 176-wide screen covers columns 2 to 13; with 16-pixel tiles the first is drawn at x −8.
     */
    public void drawMap(Graphics g) {
        int firstTileX = viewX >> 4;
        int firstTileY = viewY >> 4;
        int lastTileX = (viewX + canvas.screenWidth - 1) >> 4;
        int lastTileY = (viewY + canvas.screenHeight - 1) >> 4;

        if (firstTileX < 0) {
            firstTileX = 0;
        }
        if (firstTileY < 0) {
            firstTileY = 0;
        }
        if (lastTileX >= mapColumns) {
            lastTileX = mapColumns - 1;
        }
        if (lastTileY >= mapRows) {
            lastTileY = mapRows - 1;
        }

        int drawY = firstTileY * tileHeight - viewY;
        for (int y = firstTileY; y <= lastTileY; y++) {
            int mapIndex = y * mapColumns + firstTileX;
            int drawX = firstTileX * tileWidth - viewX;
            for (int x = firstTileX; x <= lastTileX; x++) {
                byte tile = tileMap[mapIndex];
                tileSet.draw(g, drawX, drawY,
                        tile,
                        0);
                mapIndex++;
                drawX += tileWidth;
            }
            drawY += tileHeight;
        }
    }

    /**
     * Loads the HUD background and the bomb icon once, and places the background in the
     * bottom-right corner. It also makes sure pickup images 9–15 are in tileSets, because
     * showHudIcon builds its icon from them.
     */
    public void loadHud() {
        canvas.setHudState(3);
        if (hudBackground == null) {
            hudBackground = new SpriteAnimator(canvas.loadSprite(161));
        }
        hudBackground.setPosition(canvas.screenWidth - hudBackground.frameWidth,
                canvas.screenHeight - hudBackground.frameHeight);
        loadTile(9);
        loadTile(10);
        loadTile(15);
        loadTile(11);
        loadTile(12);
        loadTile(13);
        loadTile(14);
        if (bombIcon == null) {
            bombIcon = new SpriteAnimator(canvas.loadSprite(121));
        }
        // The bomb icon sits 3 pixels from the right edge, vertically centred in the 11-pixel
        // strip.
        bombIcon.setPosition(canvas.screenWidth - (bombIcon.frameWidth + 3),
                (osdHeight - bombIcon.frameHeight) >> 1);
    }

    public void clearHudIcon() {
        hudIcon = null;
    }

    /**
     * Needs loadHud first, for bombIcon and the pickup image.
     */
    public void showHudIcon(int id) {
        hudIcon = new SpriteAnimator(tileSets[tileIndex(id)]);
        // The icon's x is 16 pixels left of the bomb icon's x, which sits at screenWidth − (width
        // + 3).
        hudIcon.setPosition(
                canvas.screenWidth - (bombIcon.frameWidth + 19),
                (osdHeight - hudIcon.frameHeight) >> 1);
    }

    /**
     * Drops the power-up icon and clears the canvas HUD state that loadHud set.
     */
    public void freeHud() {
        releaseTile(9);
        releaseTile(10);
        releaseTile(15);
        releaseTile(11);
        releaseTile(12);
        releaseTile(13);
        releaseTile(14);
        hudIcon = null;
        canvas.clearHudState(3);
    }

    /**
     * Draws the 11-pixel top strip in black, with the score on the left, one head per life, the
     * power-up icon and the bomb icon. It also draws the bottom-right meter background and its
     * energy bar.
     */
    public void drawOsd(Graphics g) {
        System.out.println("osd_disp . . .");
        g.setColor(0);
        g.fillRect(0, 0, canvas.screenWidth, osdHeight);
        hudBackground.draw(g);
        // That is 19 * torchEnergy / 900; 450 gives a 9-pixel bar. The bar grows upward
        // from the bottom of a 19-pixel slot.
        int barHeight = (energyBarMax * torchEnergy)
                / maxEnergy;
        int remainingHeight = energyBarMax - barHeight;
        // The bar is white while it is 9 pixels or taller (remaining height under 11) and red
        // below that. Example: 400 energy gives an 8-pixel bar, which is red.
        if (remainingHeight < osdHeight) {
            g.setColor(255, 255, 255);
        } else {
            g.setColor(255, 0, 0);
        }
        System.out.println("bar_height=" + barHeight);
        g.fillRect(hudBackground.x + 3, hudBackground.y + 9
                + remainingHeight, 10, barHeight);

        StringBuffer scoreText = new StringBuffer();
        scoreText.append(canvas.score);
        int scoreY = (osdHeight - canvas.textHeight(3)) / 2;
        canvas.drawText(g, scoreText.toString(), 0, scoreY,
                Graphics.TOP | Graphics.LEFT, 3);
        int imgWidth = headImage.getWidth();

        // one head per remaining life, centred on the screen
        int startX = (canvas.screenWidth >> 1) - (imgWidth >> 1) * (canvas.heartCount - 1);
        // Example: 3 lives, 10-pixel heads and a 176-wide screen give startX 78, with heads
        // centred at 78, 88 and 98.
        for (int i = 0; i < canvas.heartCount; i++) {
            g.drawImage(headImage, startX + imgWidth * i, 1,
                    Graphics.TOP | Graphics.HCENTER);
        }

        if (hudIcon != null) {
            // In the last 30 ticks of a power-up the icon blinks, drawn only on even counts.
            if (powerUpTimer < 30) {
                if (powerUpTimer % 2 == 0) {
                    hudIcon.draw(g);
                }
            } else {
                hudIcon.draw(g);
            }
        }
        if (bombArmed) {
            bombIcon.draw(g);
        }
    }
}
