/*
 * Models one moving game object: world position, animation frame, lifetime and steering state. The
 * constructor takes frame size and frame count from a SpriteSheet, except for type 36, which gets
 * a fixed box and is never drawn. It also sets a starting life by type, at random for some types.
 * Callers drive it each tick with the move methods, advanceFrame, isExpired and draw. chaseTarget
 * keeps direction, radius and steps between calls to steer the ghost in a square spiral around a
 * goal.
 */
import javax.microedition.lcdui.Graphics;

public final class Ghost {
    public int x;
    public int y;
    /**
     * Previous position, copied from x and y by saveLastPosition; it starts equal to the spawn
     * point, so no movement is seen before the first save.
     */
    public int lastX;
    public int lastY;
    public int width;
    public int frameHeight;
    public int boundLeft;
    public int boundRight;
    public int boundTop;
    public int boundBottom;
    public int type;
    private int life;
    private SpriteSheet sprite;
    /**
     * Per-move step sizes; only the upper 16 bits count, so a positive value below 0x10000 leaves
     * the ghost still.
     */
    private int velX;
    private int velY;
    public int active;
    public int frame;
    private int frameLimit;
    private int maxLife;
    public int targetX;
    public int targetY;
    /**
     * Steering state for chaseTarget: -1 means approaching the goal, and 0 to 3 mean moving right,
     * down, left or up along the current side.
     */
    private int direction;
    private int radius;
    private GameScene scene;
    private MansionCanvas canvas;

    public Ghost(final int type, final int x, final int y, final int active, final SpriteSheet sprite, final int velX, final int velY, final int boundLeft, final int boundRight, final int boundTop, final int boundBottom, final GameScene scene, final MansionCanvas canvas) {
        this.frame = 0;
        this.frameLimit = 0;
        this.life = 0;
        this.maxLife = 0;
        this.targetX = 0;
        this.targetY = 0;
        this.direction = 0;
        this.radius = 0;
        this.steps = 0;
        this.slowed = false;
        this.speedFactor = 1;
        this.visible = true;
        this.scene = scene;
        this.canvas = canvas;
        this.type = type;
        // sprite is not read for type 36, here or in draw, so it may be null for that type.
        this.sprite = sprite;
        // Type 36 has no sprite and uses a fixed 16x16 box.
        if (this.type == 36) {
            this.width = 16;
            this.frameHeight = 16;
            this.frameLimit = 1;
        } else {
            // width and frameHeight hold the frame's pixel width and height.
            this.width = this.sprite.frameWidth;
            this.frameHeight = this.sprite.frameHeight;
            this.frameLimit = this.sprite.frameCount;
        }
        this.x = x;
        this.y = y;
        this.velX = velX;
        this.velY = velY;
        this.boundLeft = boundLeft;
        this.boundRight = boundRight;
        this.boundTop = boundTop;
        this.boundBottom = boundBottom;
        this.active = active;
        // Starting life by type; types not listed, such as 8, keep life 0.
        switch (this.type) {
            case 0: {
                this.life = 4;
                break;
            }
            case 1: {
                this.life = 4;
                break;
            }
            case 2: {
                this.life = -1100;
                break;
            }
            case 3: {
                this.radius = 26;
                this.steps = 0;
                this.direction = -1;
                this.life = 4;
                break;
            }
            case 4:
            case 5:
            case 6:
            case 7: {
                // Java's % keeps the sign of nextInt, so abs gives 0..14 and life falls in 15..29.
                this.life = 15 + Math.abs(this.canvas.random.nextInt() % 15);
                break;
            }
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15: {
                // abs gives 0..6, so life is one of 90, 120, ..., 270.
                this.life = 90 + Math.abs(this.canvas.random.nextInt() % 7) * 30;
                break;
            }
            case 36: {
                this.life = -1;
                break;
            }
        }
        // Taken after the switch, so it records the actual starting life, including the random
        // ones.
        this.maxLife = this.life;
        this.lastX = this.x;
        this.lastY = this.y;
        // Fast mode doubles the life countdown for types 0, 1, 3 and 4 to 7; it does not change
        // movement speed.
        if (MansionCanvas.fastMode) {
            this.speedFactor = 2;
        }
    }

    public final void setTarget(final int targetX, final int targetY) {
        this.targetX = targetX;
        this.targetY = targetY;
    }

    public final void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Screen position is world position minus the scene's view origin; frame picks the column, and
     * row 0 is always used.
     */
    public final void draw(final Graphics graphics) {
        if (!this.visible) {
            return;
        }
        if (this.type != 36) {
            this.sprite.draw(graphics, this.x - this.scene.viewX, this.y - this.scene.viewY, this.frame, 0);
        }
    }

    /**
     * Cycles 0 to frameLimit-1, e.g. with 4 frames 0,1,2,3,0; type 36 has frameLimit 1 and stays
     * at 0.
     */
    public final void advanceFrame() {
        ++this.frame;
        if (this.frame == this.frameLimit) {
            this.frame = 0;
        }
    }

    public final void setFrame(final int frame) {
        this.frame = frame;
    }

    // Velocities are 16.16 fixed point; a slowed ghost moves at half speed.
    public final void moveRight() {
        if (!this.slowed) {
            this.x += this.velX >> 16;
        } else {
            // Slowed, a step of 0x38000 gives 3 pixels, halved to 1; integer division drops the
            // remainder.
            this.x += (this.velX >> 16) / 2;
        }
    }

    public final void moveDown() {
        if (!this.slowed) {
            this.y += this.velY >> 16;
        } else {
            this.y += (this.velY >> 16) / 2;
        }
    }

    public final void moveRightBy(final int n) {
        if (!this.slowed) {
            this.x += n >> 16;
        } else {
            this.x += (n >> 16) / 2;
        }
    }

    public final void moveLeftBy(final int n) {
        if (!this.slowed) {
            this.x -= n >> 16;
        } else {
            this.x -= n >> 16 >> 1;
        }
    }

    public final void moveLeft() {
        if (!this.slowed) {
            this.x -= this.velX >> 16;
        } else {
            this.x -= this.velX >> 16 >> 1;
        }
    }

    public final void moveUp() {
        if (!this.slowed) {
            this.y -= this.velY >> 16;
        } else {
            this.y -= this.velY >> 16 >> 1;
        }
    }

    /**
     * Decrements life as a side effect, so call it once per tick. With speedFactor 1, a type 0
     * ghost goes 4, 2, 0 and is expired on the second call, and a life of 15 needs eight calls.
     * Type 2 stays at -1100. Type 36 and unlisted types are never decremented and start at or
     * below zero, so they report expired at once.
     */
    public final boolean isExpired() {
        switch (this.type) {
            case 0: {
                this.life -= 2 * this.speedFactor;
                break;
            }
            case 1: {
                this.life -= 2 * this.speedFactor;
                break;
            }
            case 3: {
                this.life -= 2 * this.speedFactor;
                break;
            }
            case 4:
            case 5:
            case 6:
            case 7: {
                this.life -= 2 * this.speedFactor;
                break;
            }
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15: {
                --this.life;
                break;
            }
        }
        // -1100 marks a ghost that never expires.
        return this.life <= 0 && this.life != -1100;
    }

    public final int getMaxLife() {
        return this.maxLife;
    }

    public final int getFrameLimit() {
        return this.frameLimit;
    }

    public final int getFrame() {
        return this.frame;
    }

    public final void saveLastPosition() {
        this.lastX = this.x;
        this.lastY = this.y;
    }

    // Approaches the goal, then circles it along a shrinking square.
    public final void chaseTarget(final int distX, final int distY, final int goalX, int goalY) {
        // Approach phase: each call moves one step on each axis, toward the goal itself when
        // radius is under 16, otherwise toward the corner radius pixels above and left of it.
        if (this.direction == -1) {
            if (this.radius < 16) {
                if (this.x < goalX) {
                    this.moveRight();
                } else {
                    this.moveLeft();
                }
                if (this.y < goalY) {
                    this.moveDown();
                } else {
                    this.moveUp();
                }
            } else {
                if (this.x < goalX - this.radius) {
                    this.moveRight();
                } else {
                    this.moveLeft();
                }
                if (this.y < goalY - this.radius) {
                    this.moveDown();
                } else {
                    this.moveUp();
                }
            }
            // Circling starts only when both coordinates hit that corner exactly.
            if (this.x == goalX - this.radius && this.y == goalY - this.radius) {
                this.direction = 0;
            }
        } else if (distX <= this.radius << 1 && distY <= this.radius << 1) {
            switch (this.direction) {
                case 0: {
                    this.moveRight();
                    ++this.steps;
                    break;
                }
                case 1: {
                    this.moveDown();
                    ++this.steps;
                    break;
                }
                case 2: {
                    this.moveLeft();
                    ++this.steps;
                    break;
                }
                case 3: {
                    this.moveUp();
                    ++this.steps;
                    break;
                }
            }
            // Each side takes 2*radius calls, then the heading turns clockwise and the radius
            // shrinks; with radius 26 the first side is 52 calls and the next is 50.
            if (this.steps == this.radius << 1) {
                this.steps = 0;
                ++this.direction;
                if (this.direction == 4) {
                    this.direction = 0;
                }
                if (this.radius != 0) {
                    --this.radius;
                }
            }
        } else {
            this.direction = -1;
        }
    }

    private boolean visible;
    /**
     * Read by every move method to halve the step.
     */
    public boolean slowed;
    private int speedFactor;
    /**
     * Calls made along the current side of the circling square.
     */
    private int steps;
}
