/*
 * The world half of the engine: the sprite pool and its lists, motion, animation scripts, the
 * type/frame/script tables, camera and view, drawing, the message box, the HUD and the flow of
 * scenes in and out of the menus. Everything is static; Engine (the canvas) extends this class.
 * Units: positions and velocities are fixed point << 10, timers are milliseconds, one tick is
 * 67 ms, angles have 256 steps and sin/cos are scaled by 1024. The art is a placeholder: every
 * frame is drawn as a filled rectangle of its size.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class SpriteEngine extends Canvas {
    // ---- sprite pool ----
    public static final int MAX_SPRITES = 96;
    public static final int[] spriteX = new int[MAX_SPRITES], spriteY = new int[MAX_SPRITES];
    public static final int[] velX = new int[MAX_SPRITES], velY = new int[MAX_SPRITES];
    public static final int[] flags = new int[MAX_SPRITES], spriteType = new int[MAX_SPRITES];
    public static final int[] spriteState = new int[MAX_SPRITES], animFrames = new int[MAX_SPRITES];
    public static final int[] width = new int[MAX_SPRITES], height = new int[MAX_SPRITES];
    public static final int[] next = new int[MAX_SPRITES], lastY = new int[MAX_SPRITES], state = new int[MAX_SPRITES];
    public static final int[] nextSprite = new int[MAX_SPRITES];
    public static int firstSprite = -1;
    // other names of the same arrays
    public static final int[] xFixed = spriteX, posX = spriteX, yFixed = spriteY, posY = spriteY;
    public static final int[] speedX = velX, spriteVelX = velX, spriteVx = velX, speedY = velY, spriteVy = velY;
    public static final int[] entityFlags = flags, spriteFlags = flags;
    public static final int[] entityType = spriteType, types = spriteType, type = spriteType;

    // slot 0 is the animation clock, 1..3 the scene timers
    private static final int[][] timers = new int[MAX_SPRITES][4];
    private static final boolean[] used = new boolean[MAX_SPRITES];
    private static final boolean[] moving = new boolean[MAX_SPRITES];
    private static final int[] moveDX = new int[MAX_SPRITES], moveDY = new int[MAX_SPRITES];
    public static int gravity = -3584;

    // ---- math ----
    public static int hitX, hitY;
    private static final short[] SIN = new short[65];

    static {
        for (int i = 0; i <= 64; i++) {
            SIN[i] = (short) (Math.sin(i * Math.PI / 128) * 1024 + 0.5);
        }
    }

    // ---- sprite tables: each sprite type's frames and their placeholder geometry ----
    // typeInfo row: {variants, frameCount, firstFrameIndex}
    public static final short[][] typeInfo = {
        {1, 1, 0}, // 0 unused
        {1, 1, 1}, // 1 unused
        {1, 4, 2}, // 2 MenuState arrows: up, down, left, right
        {1, 10, 6}, // 3 engine HUD icons
        {1, 2, 16}, // 4 MenuState top-bar decorations
        {1, 2, 18}, // 5 explosion / wreck
        {1, 2, 20}, // 6 small explosion
        {1, 2, 22}, // 7 puff / trail
        {1, 2, 24}, // 8 dust / smoke / chatter puff
        {1, 2, 26}, // 9 CannonBall floater, CityChase virus body
        {1, 2, 28}, // 10 partner / virus overlay
        {1, 2, 30}, // 11 CityChase bomber, StackEmUp floater
        {1, 2, 32}, // 12 CityChase tank
        {1, 2, 34}, // 13 StackEmUp glider: 0 left, 1 right
        {1, 8, 36}, // 14 StackEmUp player node
        {1, 8, 44}, // 15 StackEmUp bad node
        {1, 1, 52}, // 16 StackEmUp UFO
        {2, 2, 53}, // 17 StackEmUp flock A
        {2, 2, 55}, // 18 StackEmUp flock B
        {1, 2, 57}, // 19 StackEmUp flyer
        {1, 2, 59}, // 20 StackEmUp drifter
        {1, 1, 61}, // 21 CannonBall cannon body
        {1, 1, 62}, // 22 CannonBall barrel
        {1, 7, 63}, // 23 CannonBall power flag
        {2, 2, 70}, // 24 CannonBall springboard
        {1, 2, 72}, // 25 CannonBall breakable
        {1, 2, 74}, // 26 CannonBall drifter
        {1, 2, 76}, // 27 CannonBall drifter
        {1, 3, 78}, // 28 CannonBall ball
        {1, 2, 81}, // 29 CannonBall target
        {1, 1, 83}, // 30 CannonBall column
        {1, 2, 84}, // 31 CannonBall obstacle (explodes)
        {1, 2, 86}, // 32 CannonBall obstacle (block)
        {1, 2, 88}, // 33 CannonBall carrier
        {1, 2, 90}, // 34 CannonBall obstacle (pushed)
        {1, 2, 92}, // 35 CannonBall boost trail
        {1, 3, 94}, // 36 PDA row tiles: solid, crumbling, hazard
        {1, 10, 97}, // 37 PDA player and ghost
        {1, 4, 107}, // 38 PDA effect icon
        {1, 1, 111}, // 39 PDA pickup
        {1, 2, 112}, // 40 PDA background bands
        {1, 1, 114}, // 41 PDA target
        {1, 2, 115}, // 42 PDA rescue
        {1, 1, 117}, // 43 CityChase player
        {1, 1, 118}, // 44 unused
        {1, 1, 119}, // 45 unused
        {1, 2, 120}, // 46 CityChase ground enemy: normal, hit
        {1, 2, 122}, // 47 CityChase ground enemy: normal, hit
        {1, 2, 124}, // 48 CityChase ground enemy: normal, hit
        {1, 2, 126}, // 49 CityChase ground enemy: normal, hit
        {1, 2, 128}, // 50 CityChase ground enemy: normal, hit
        {1, 2, 130}, // 51 CityChase ground enemy: normal, hit
        {1, 1, 132}, // 52 CityChase shell
        {1, 3, 133}, // 53 CityChase debris
        {1, 1, 136}, // 54 CityChase drop
        {1, 2, 137}, // 55 CityChase hatch
        {1, 2, 139}, // 56 CityChase jet
        {1, 1, 141}, // 57 CityChase bomb
        {1, 2, 142}, // 58 ChickenLickin chicken
        {1, 4, 144}, // 59 ChickenLickin feather
        {1, 6, 148}, // 60 ChickenLickin slider
        {1, 1, 154}, // 61 ChickenLickin row marker
        {1, 3, 155}, // 62 ChickenLickin debris
        {1, 1, 158}, // 63 ChickenLickin slider-below marker
        {1, 2, 159}, // 64 ChickenLickin chick
        {1, 4, 161}, // 65 ChickenLickin chick overlay
        {1, 10, 165}, // 66 MissileMastar digits
        {1, 2, 175}, // 67 MissileMastar HUD labels
        {1, 2, 177}, // 68 MissileMastar result banner
        {1, 2, 179}, // 69 MissileMastar explosion
        {1, 2, 181}, // 70 MissileMastar ship
        {1, 2, 183}, // 71 MissileMastar straight enemy
        {1, 2, 185}, // 72 MissileMastar diagonal enemy
        {1, 2, 187}, // 73 MissileMastar bouncing enemy
        {1, 2, 189}, // 74 MissileMastar boss
        {1, 1, 191}, // 75 MissileMastar gauge end
        {1, 3, 192}, // 76 MissileMastar decoration
        {1, 1, 195}, // 77 MissileMastar HUD strip tile
        {1, 2, 196}, // 78 MissileMastar gauge marker
        {1, 1, 198}, // 79 MissileMastar turret
        {1, 2, 199}, // 80 MissileMastar bonus
        {1, 1, 201}, // 81 MissileMastar life icon
        {1, 1, 202}, // 82 MissileMastar prompt marker
    };
    public static final short[][] typeData = typeInfo, animTable = typeInfo;

    // frameData row: {xOff, yOff, srcX, srcY, w, h}, 203 frames in type order
    public static final short[][] frameData = {
        {0, 0, 0, 0, 1, 1}, // type 0 frame 0
        {0, 0, 0, 0, 1, 1}, // type 1 frame 0
        {0, 0, 0, 0, 7, 7}, // type 2 frame 0
        {0, 0, 0, 0, 7, 7}, // type 2 frame 1
        {0, 0, 0, 0, 7, 7}, // type 2 frame 2
        {0, 0, 0, 0, 7, 7}, // type 2 frame 3
        {0, 0, 0, 0, 10, 10}, // type 3 frame 0
        {0, 0, 0, 0, 10, 10}, // type 3 frame 1
        {0, 0, 0, 0, 10, 10}, // type 3 frame 2
        {0, 0, 0, 0, 10, 10}, // type 3 frame 3
        {0, 0, 0, 0, 10, 10}, // type 3 frame 4
        {0, 0, 0, 0, 10, 10}, // type 3 frame 5
        {0, 0, 0, 0, 10, 10}, // type 3 frame 6
        {0, 0, 0, 0, 10, 10}, // type 3 frame 7
        {0, 0, 0, 0, 10, 10}, // type 3 frame 8
        {0, 0, 0, 0, 10, 10}, // type 3 frame 9
        {0, 0, 0, 0, 40, 6}, // type 4 frame 0
        {0, 0, 0, 0, 12, 12}, // type 4 frame 1
        {-8, -16, 0, 0, 16, 16}, // type 5 frame 0
        {-8, -16, 0, 0, 16, 16}, // type 5 frame 1
        {-5, -10, 0, 0, 10, 10}, // type 6 frame 0
        {-5, -10, 0, 0, 10, 10}, // type 6 frame 1
        {-3, -3, 0, 0, 6, 6}, // type 7 frame 0
        {-3, -3, 0, 0, 6, 6}, // type 7 frame 1
        {-4, -4, 0, 0, 8, 8}, // type 8 frame 0
        {-4, -4, 0, 0, 8, 8}, // type 8 frame 1
        {-10, -10, 0, 0, 20, 20}, // type 9 frame 0
        {-10, -10, 0, 0, 20, 20}, // type 9 frame 1
        {-10, -10, 0, 0, 20, 20}, // type 10 frame 0
        {-10, -10, 0, 0, 20, 20}, // type 10 frame 1
        {-16, -7, 0, 0, 32, 14}, // type 11 frame 0
        {-16, -7, 0, 0, 32, 14}, // type 11 frame 1
        {-16, -8, 0, 0, 32, 16}, // type 12 frame 0
        {-16, -8, 0, 0, 32, 16}, // type 12 frame 1
        {-16, -10, 0, 0, 32, 10}, // type 13 frame 0
        {-16, -10, 0, 0, 32, 10}, // type 13 frame 1
        {-12, -28, 0, 0, 24, 28}, // type 14 frame 0
        {-12, -28, 0, 0, 24, 28}, // type 14 frame 1
        {-12, -28, 0, 0, 24, 28}, // type 14 frame 2
        {-12, -28, 0, 0, 24, 28}, // type 14 frame 3
        {-12, -28, 0, 0, 24, 28}, // type 14 frame 4
        {-12, -28, 0, 0, 24, 28}, // type 14 frame 5
        {-12, -28, 0, 0, 24, 28}, // type 14 frame 6
        {-12, -28, 0, 0, 24, 28}, // type 14 frame 7
        {-12, -28, 0, 0, 24, 28}, // type 15 frame 0
        {-12, -28, 0, 0, 24, 28}, // type 15 frame 1
        {-12, -28, 0, 0, 24, 28}, // type 15 frame 2
        {-12, -28, 0, 0, 24, 28}, // type 15 frame 3
        {-12, -28, 0, 0, 24, 28}, // type 15 frame 4
        {-12, -28, 0, 0, 24, 28}, // type 15 frame 5
        {-12, -28, 0, 0, 24, 28}, // type 15 frame 6
        {-12, -28, 0, 0, 24, 28}, // type 15 frame 7
        {-16, -16, 0, 0, 32, 16}, // type 16 frame 0
        {-6, -4, 0, 0, 12, 8}, // type 17 frame 0
        {-6, -4, 0, 0, 12, 8}, // type 17 frame 1
        {-6, -4, 0, 0, 12, 8}, // type 18 frame 0
        {-6, -4, 0, 0, 12, 8}, // type 18 frame 1
        {-8, -4, 0, 0, 16, 8}, // type 19 frame 0
        {-8, -4, 0, 0, 16, 8}, // type 19 frame 1
        {-8, -4, 0, 0, 16, 8}, // type 20 frame 0
        {-8, -4, 0, 0, 16, 8}, // type 20 frame 1
        {-12, -8, 0, 0, 24, 20}, // type 21 frame 0: anchor (the ball's start) 12 px above the box bottom
        {21, 3, 0, 0, 20, 8}, // type 22 frame 0: spawned at the anchor - (21, 11), drawn from the anchor right
        {0, -12, 0, 0, 8, 12}, // type 23 frame 0
        {0, -12, 0, 0, 8, 12}, // type 23 frame 1
        {0, -12, 0, 0, 8, 12}, // type 23 frame 2
        {0, -12, 0, 0, 8, 12}, // type 23 frame 3
        {0, -12, 0, 0, 8, 12}, // type 23 frame 4
        {0, -12, 0, 0, 8, 12}, // type 23 frame 5
        {0, -12, 0, 0, 8, 12}, // type 23 frame 6
        {-12, -8, 0, 0, 24, 8}, // type 24 frame 0
        {-12, -8, 0, 0, 24, 8}, // type 24 frame 1
        {-8, -16, 0, 0, 16, 16}, // type 25 frame 0
        {-8, -16, 0, 0, 16, 16}, // type 25 frame 1
        {-8, -16, 0, 0, 16, 16}, // type 26 frame 0
        {-8, -16, 0, 0, 16, 16}, // type 26 frame 1
        {-8, -16, 0, 0, 16, 16}, // type 27 frame 0
        {-8, -16, 0, 0, 16, 16}, // type 27 frame 1
        {-13, -13, 0, 0, 26, 26}, // type 28 frame 0
        {-13, -13, 0, 0, 26, 26}, // type 28 frame 1
        {-13, -13, 0, 0, 26, 26}, // type 28 frame 2
        {-8, -16, 0, 0, 16, 16}, // type 29 frame 0
        {-8, -16, 0, 0, 16, 16}, // type 29 frame 1
        {0, -24, 0, 0, 16, 24}, // type 30 frame 0
        {-8, -16, 0, 0, 16, 16}, // type 31 frame 0
        {-8, -16, 0, 0, 16, 16}, // type 31 frame 1
        {-10, -20, 0, 0, 20, 20}, // type 32 frame 0
        {-10, -20, 0, 0, 20, 20}, // type 32 frame 1
        {-12, -12, 0, 0, 24, 12}, // type 33 frame 0
        {-12, -12, 0, 0, 24, 12}, // type 33 frame 1
        {-8, -16, 0, 0, 16, 16}, // type 34 frame 0
        {-8, -16, 0, 0, 16, 16}, // type 34 frame 1
        {-10, -3, 0, 0, 20, 6}, // type 35 frame 0
        {-10, -3, 0, 0, 20, 6}, // type 35 frame 1
        {0, 0, 0, 0, 24, 24}, // type 36 frame 0
        {0, 0, 0, 0, 24, 24}, // type 36 frame 1
        {0, 0, 0, 0, 24, 24}, // type 36 frame 2
        {-8, -24, 0, 0, 16, 24}, // type 37 frame 0
        {-8, -24, 0, 0, 16, 24}, // type 37 frame 1
        {-8, -24, 0, 0, 16, 24}, // type 37 frame 2
        {-8, -24, 0, 0, 16, 24}, // type 37 frame 3
        {-8, -24, 0, 0, 16, 24}, // type 37 frame 4
        {-8, -24, 0, 0, 16, 24}, // type 37 frame 5
        {-8, -24, 0, 0, 16, 24}, // type 37 frame 6
        {-8, -24, 0, 0, 16, 24}, // type 37 frame 7
        {-8, -24, 0, 0, 16, 24}, // type 37 frame 8
        {-8, -24, 0, 0, 16, 24}, // type 37 frame 9
        {-6, -12, 0, 0, 12, 12}, // type 38 frame 0
        {-6, -12, 0, 0, 12, 12}, // type 38 frame 1
        {-6, -12, 0, 0, 12, 12}, // type 38 frame 2
        {-6, -12, 0, 0, 12, 12}, // type 38 frame 3
        {-6, -12, 0, 0, 12, 12}, // type 39 frame 0
        {0, 0, 0, 0, 96, 24}, // type 40 frame 0
        {0, 0, 0, 0, 96, 24}, // type 40 frame 1
        {-7, -14, 0, 0, 14, 14}, // type 41 frame 0
        {-8, -20, 0, 0, 16, 20}, // type 42 frame 0
        {-8, -20, 0, 0, 16, 20}, // type 42 frame 1
        {0, -32, 0, 0, 32, 32}, // type 43 frame 0 (tall enough that a falling shell meets its hit box)
        {0, 0, 0, 0, 1, 1}, // type 44 frame 0
        {0, 0, 0, 0, 1, 1}, // type 45 frame 0
        {-8, -16, 0, 0, 16, 16}, // type 46 frame 0
        {-8, -16, 0, 0, 16, 16}, // type 46 frame 1
        {-8, -16, 0, 0, 16, 16}, // type 47 frame 0
        {-8, -16, 0, 0, 16, 16}, // type 47 frame 1
        {-8, -16, 0, 0, 16, 16}, // type 48 frame 0
        {-8, -16, 0, 0, 16, 16}, // type 48 frame 1
        {-8, -16, 0, 0, 16, 16}, // type 49 frame 0
        {-8, -16, 0, 0, 16, 16}, // type 49 frame 1
        {-8, -16, 0, 0, 16, 16}, // type 50 frame 0
        {-8, -16, 0, 0, 16, 16}, // type 50 frame 1
        {-8, -16, 0, 0, 16, 16}, // type 51 frame 0
        {-8, -16, 0, 0, 16, 16}, // type 51 frame 1
        {-3, -3, 0, 0, 6, 6}, // type 52 frame 0
        {-2, -2, 0, 0, 4, 4}, // type 53 frame 0
        {-2, -2, 0, 0, 4, 4}, // type 53 frame 1
        {-2, -2, 0, 0, 4, 4}, // type 53 frame 2
        {-3, -4, 0, 0, 6, 8}, // type 54 frame 0
        {0, -26, 0, 0, 12, 6}, // type 55 frame 0
        {0, -26, 0, 0, 12, 6}, // type 55 frame 1
        {-8, -12, 0, 0, 10, 8}, // type 56 frame 0
        {-8, -12, 0, 0, 10, 8}, // type 56 frame 1
        {-2, -3, 0, 0, 4, 6}, // type 57 frame 0
        {0, 0, 0, 0, 24, 28}, // type 58 frame 0
        {0, 0, 0, 0, 24, 28}, // type 58 frame 1
        {0, 0, 0, 0, 6, 6}, // type 59 frame 0
        {0, 0, 0, 0, 6, 6}, // type 59 frame 1
        {0, 0, 0, 0, 6, 6}, // type 59 frame 2
        {0, 0, 0, 0, 6, 6}, // type 59 frame 3
        {0, 0, 0, 0, 41, 41}, // type 60 frame 0
        {0, 0, 0, 0, 41, 41}, // type 60 frame 1
        {0, 0, 0, 0, 41, 41}, // type 60 frame 2
        {0, 0, 0, 0, 41, 41}, // type 60 frame 3
        {0, 0, 0, 0, 41, 41}, // type 60 frame 4
        {0, 0, 0, 0, 41, 41}, // type 60 frame 5
        {-10, -2, 0, 0, 20, 4}, // type 61 frame 0
        {0, 0, 0, 0, 6, 6}, // type 62 frame 0
        {0, 0, 0, 0, 6, 6}, // type 62 frame 1
        {0, 0, 0, 0, 6, 6}, // type 62 frame 2
        {-4, -6, 0, 0, 9, 6}, // type 63 frame 0
        {0, 0, 0, 0, 24, 26}, // type 64 frame 0
        {0, 0, 0, 0, 24, 26}, // type 64 frame 1
        {-5, -2, 0, 0, 10, 4}, // type 65 frame 0
        {-5, -2, 0, 0, 10, 4}, // type 65 frame 1
        {-5, -2, 0, 0, 10, 4}, // type 65 frame 2
        {-5, -2, 0, 0, 10, 4}, // type 65 frame 3
        {0, -4, 0, 0, 6, 8}, // type 66 frame 0
        {0, -4, 0, 0, 6, 8}, // type 66 frame 1
        {0, -4, 0, 0, 6, 8}, // type 66 frame 2
        {0, -4, 0, 0, 6, 8}, // type 66 frame 3
        {0, -4, 0, 0, 6, 8}, // type 66 frame 4
        {0, -4, 0, 0, 6, 8}, // type 66 frame 5
        {0, -4, 0, 0, 6, 8}, // type 66 frame 6
        {0, -4, 0, 0, 6, 8}, // type 66 frame 7
        {0, -4, 0, 0, 6, 8}, // type 66 frame 8
        {0, -4, 0, 0, 6, 8}, // type 66 frame 9
        {0, -4, 0, 0, 12, 8}, // type 67 frame 0
        {0, -4, 0, 0, 12, 8}, // type 67 frame 1
        {-40, -10, 0, 0, 80, 20}, // type 68 frame 0
        {-40, -10, 0, 0, 80, 20}, // type 68 frame 1
        {-12, -12, 0, 0, 24, 24}, // type 69 frame 0
        {-12, -12, 0, 0, 24, 24}, // type 69 frame 1
        {-28, -6, 0, 0, 28, 12}, // type 70 frame 0
        {-28, -6, 0, 0, 28, 12}, // type 70 frame 1
        {-28, -4, 0, 0, 16, 8}, // type 71 frame 0
        {-28, -4, 0, 0, 16, 8}, // type 71 frame 1
        {-17, -6, 0, 0, 16, 12}, // type 72 frame 0
        {-17, -6, 0, 0, 16, 12}, // type 72 frame 1
        {-13, -4, 0, 0, 12, 8}, // type 73 frame 0
        {-13, -4, 0, 0, 12, 8}, // type 73 frame 1
        {20, -24, 0, 0, 20, 48}, // type 74 frame 0
        {20, -24, 0, 0, 20, 48}, // type 74 frame 1
        {0, -3, 0, 0, 4, 6}, // type 75 frame 0
        {0, -2, 0, 0, 12, 4}, // type 76 frame 0
        {0, -2, 0, 0, 12, 4}, // type 76 frame 1
        {0, -2, 0, 0, 12, 4}, // type 76 frame 2
        {0, 0, 0, 0, 16, 16}, // type 77 frame 0
        {0, -4, 0, 0, 6, 8}, // type 78 frame 0
        {0, -4, 0, 0, 6, 8}, // type 78 frame 1
        {0, -5, 0, 0, 10, 10}, // type 79 frame 0
        {-16, -6, 0, 0, 32, 12}, // type 80 frame 0
        {-16, -6, 0, 0, 32, 12}, // type 80 frame 1
        {-5, -5, 0, 0, 10, 10}, // type 81 frame 0
        {-4, -4, 0, 0, 8, 8}, // type 82 frame 0
    };
    public static final short[][] spriteSizes = frameData, frameRects = frameData;

    // ---- animation commands: the third cell of each triple ----
    public static final int NEXT = 0, LOOP = 65537, REMOVE = 65538, HOLD = 65539, HIDE = 65540, GOTO = 0x20000;

    // ---- animation ids: rows of animScripts; 0 = frame 0 held ----
    public static final int flagAnim = 1;
    public static final int cannonIdleAnim = 2;
    public static final int shadowAnim = 3;
    public static final int flashAnim = 4;
    public static final int crashAnim = 5;
    public static final int landedAnim = 6;
    public static final int dustAnimA = 7;
    public static final int dustAnimB = 8;
    public static final int targetAnim = 9;
    public static final int wreckAnim = 10;
    public static final int partnerAnim = 11;
    public static final int columnAnim = 12;
    public static final int drifterAnim = 13;
    public static final int targetIdleAnim = 14;
    public static final int springAnim = 15;
    public static final int STATE_ANIM_THROW = 16;
    public static final int STATE_ANIM_SHOOT = 17;
    public static final int STATE_ANIM_FALL = 18;
    public static final int STATE_ANIM_FLOAT = 21;
    public static final int hatchIdleAnim = 25;
    public static final int hatchOpenAnim = 26;
    public static final int jetIdleAnim = 27;
    public static final int jetBoostAnim = 28;
    public static final int virusAnim = 29;
    public static final int bomberAnim = 30;
    public static final int explodeAnim = 31;
    public static final int hitAnim = 32;
    public static final int debrisAnim = 33;
    public static final int dropAnim = 36;
    public static final int shellAnim = 37;
    public static final int bombAnim = 38;
    public static final int smokeAnim = 39;
    public static final int playerAnim = 40;
    public static final int gaugeAnim = 41;
    public static final int gaugeFullAnim = 42;
    public static final int missileAnim = 43;
    public static final int straightEnemyAnim = 46;
    public static final int diagonalEnemyAnim = 47;
    public static final int bouncingEnemyAnim = 48;
    public static final int explosionAnim = 49;
    public static final int failAnim = 50;
    public static final int successAnim = 51;
    public static final int bonusAnim = 52;
    public static final int idleState = 53;
    public static final int fallenState = 54;
    public static final int rescueState = 55;
    public static final int dropState = 56;
    public static final int walkState = 57;
    public static final int dirLeft = 58;
    public static final int dirRight = 59;
    public static final int leftAnim = 60;
    public static final int rightAnim = 61;
    public static final int launchAnim = 62;
    public static final int walkAnim = 63;
    public static final int fallAnim = 64;
    public static final int turnAnim = 65;
    public static final int animIdle = 66;
    public static final int animWatch = 67;
    public static final int animCalm = 68;
    public static final int animWobble = 69;
    public static final int animFallLeft = 70;
    public static final int animFallRight = 71;
    public static final int animHoldLeft = 72;
    public static final int animHoldRight = 73;
    public static final int animLandLeft = 74;
    public static final int animLandRight = 75;
    public static final int animBadFallLeft = 76;
    public static final int animBadFallRight = 77;
    public static final int animBadHoldLeft = 78;
    public static final int animBadHoldRight = 79;
    public static final int animBadLandLeft = 80;
    public static final int animBadLandRight = 81;
    public static final int animBadBounceLeft = 82;
    public static final int animBadBounceRight = 83;
    public static final int animGliderRight = 84;
    public static final int animBurst = 85;
    public static final int animTrail = 86;
    public static final int animChatter = 87;
    public static final int animChirp = 88;
    public static final int animFloater = 89;
    public static final int animFlock = 90;
    public static final int animFlyer = 91;
    public static final int animDrifter = 92;
    public static final int ANIM_COUNT = 93;

    // ---- animation scripts: one row per animation id, of triples {frame, durationMs, command} ----
    // frame is relative to the sprite type's first frame; [types] = the types each row is used with.
    public static final int[][] animScripts = {
        {0, 0, HOLD}, // 0 static [any]
        {0, 0, HOLD, 1, 0, HOLD, 2, 0, HOLD, 3, 0, HOLD, 4, 0, HOLD, 5, 0, HOLD, 6, 0, HOLD}, // 1 flagAnim [23] power step k at 3k
        {0, 100, NEXT, 1, 100, NEXT, 2, 100, NEXT}, // 2 cannonIdleAnim [28]
        {0, 100, NEXT, 1, 100, NEXT}, // 3 shadowAnim [35]
        {0, 67, NEXT, 1, 133, NEXT, 1, 67, REMOVE}, // 4 flashAnim [7]
        {2, 133, NEXT, 1, 133, NEXT}, // 5 crashAnim [28]
        {0, 0, HOLD}, // 6 landedAnim [28]
        {0, 133, NEXT, 1, 133, NEXT, 1, 67, REMOVE}, // 7 dustAnimA [8]
        {1, 100, NEXT, 0, 133, NEXT, 1, 133, REMOVE}, // 8 dustAnimB [8]
        {1, 0, HOLD}, // 9 targetAnim [29]
        {0, 133, NEXT, 1, 0, HOLD}, // 10 wreckAnim [5]
        {0, 200, NEXT, 1, 200, NEXT}, // 11 partnerAnim [10]
        {0, 200, LOOP}, // 12 columnAnim [30] (1 frame)
        {0, 200, NEXT, 1, 200, NEXT}, // 13 drifterAnim [26, 27]
        {0, 200, LOOP}, // 14 targetIdleAnim [29]
        {0, 0, HOLD, 1, 0, HOLD}, // 15 springAnim [24, 25] positions 0 and 3
        {0, 67, NEXT, 1, 100, NEXT, 2, 100, NEXT, 3, 100, NEXT, 4, 100, NEXT, 5, 100, GOTO + 0}, // 16 STATE_ANIM_THROW [60] positions <= 15
        {1, 200, NEXT, 1, 0, HIDE}, // 17 STATE_ANIM_SHOOT [64]
        {0, 133, NEXT, 1, 133, NEXT, 2, 133, NEXT, 0, 133, NEXT, 1, 133, REMOVE}, // 18 STATE_ANIM_FALL + 0 [62]
        {1, 133, NEXT, 2, 133, NEXT, 0, 133, NEXT, 1, 133, NEXT, 2, 133, REMOVE}, // 19 STATE_ANIM_FALL + 1 [62]
        {2, 133, NEXT, 0, 133, NEXT, 1, 133, NEXT, 2, 133, NEXT, 0, 133, REMOVE}, // 20 STATE_ANIM_FALL + 2 [62]
        {0, 133, NEXT, 1, 133, NEXT, 2, 133, NEXT, 3, 133, NEXT}, // 21 STATE_ANIM_FLOAT + 0 [59]
        {1, 133, NEXT, 2, 133, NEXT, 3, 133, NEXT, 0, 133, NEXT}, // 22 STATE_ANIM_FLOAT + 1 [59]
        {2, 200, NEXT, 3, 200, NEXT, 0, 200, NEXT, 1, 200, NEXT}, // 23 STATE_ANIM_FLOAT + 2 [59]
        {3, 200, NEXT, 2, 200, NEXT, 1, 200, NEXT, 0, 200, NEXT}, // 24 STATE_ANIM_FLOAT + 3 [59]
        {0, 200, LOOP}, // 25 hatchIdleAnim [55]
        {0, 67, NEXT, 1, 67, NEXT, 1, 200, NEXT, 1, 133, GOTO + hatchIdleAnim}, // 26 hatchOpenAnim [55] started at position 6
        {0, 200, LOOP}, // 27 jetIdleAnim [56]
        {1, 67, NEXT, 0, 67, NEXT}, // 28 jetBoostAnim [56]
        {0, 133, NEXT, 1, 133, NEXT}, // 29 virusAnim [10]
        {0, 200, NEXT, 1, 200, NEXT}, // 30 bomberAnim [11]
        {0, 133, NEXT, 1, 133, NEXT, 0, 133, NEXT, 1, 133, NEXT, 1, 67, REMOVE}, // 31 explodeAnim [5, 6]
        {1, 0, HOLD}, // 32 hitAnim [46..50]
        {0, 133, NEXT, 1, 133, NEXT, 2, 133, REMOVE}, // 33 debrisAnim + 0 [53]
        {1, 133, NEXT, 2, 133, NEXT, 0, 200, REMOVE}, // 34 debrisAnim + 1 [53]
        {2, 200, NEXT, 0, 200, NEXT, 1, 200, REMOVE}, // 35 debrisAnim + 2 [53]
        {0, 200, LOOP}, // 36 dropAnim [54] (1 frame)
        {0, 200, LOOP}, // 37 shellAnim [52] (1 frame)
        {0, 200, LOOP}, // 38 bombAnim [57] (1 frame)
        {0, 133, NEXT, 1, 133, NEXT, 1, 133, REMOVE}, // 39 smokeAnim [8]
        {0, 133, NEXT, 1, 133, NEXT}, // 40 playerAnim [70]
        {0, 200, LOOP}, // 41 gaugeAnim [78]
        {1, 133, NEXT, 0, 133, NEXT}, // 42 gaugeFullAnim [78]
        {0, 200, LOOP}, // 43 missileAnim + 0 [76]
        {1, 200, LOOP}, // 44 missileAnim + 1 [76]
        {2, 200, LOOP}, // 45 missileAnim + 2 [76]
        {0, 133, NEXT, 1, 133, NEXT}, // 46 straightEnemyAnim [71]
        {0, 133, NEXT, 1, 133, NEXT}, // 47 diagonalEnemyAnim [72]
        {0, 100, NEXT, 1, 100, NEXT}, // 48 bouncingEnemyAnim [73]
        {0, 133, NEXT, 1, 133, NEXT, 0, 133, NEXT, 1, 0, HOLD}, // 49 explosionAnim [69] ends HOLD
        {0, 200, NEXT, 1, 200, NEXT, 0, 200, NEXT, 0, 0, HOLD}, // 50 failAnim [68] ends HOLD
        {1, 200, NEXT, 0, 200, NEXT, 1, 200, NEXT, 1, 0, HOLD}, // 51 successAnim [68] ends HOLD
        {0, 133, NEXT, 1, 133, NEXT}, // 52 bonusAnim [80]
        {0, 200, NEXT, 9, 200, NEXT, 0, 200, NEXT, 9, 200, NEXT, 0, 200, GOTO + 0}, // 53 idleState [37] ends GOTO 0
        {0, 200, LOOP}, // 54 fallenState [42]
        {1, 133, NEXT, 0, 133, NEXT}, // 55 rescueState [42]
        {6, 133, NEXT, 7, 133, NEXT}, // 56 dropState [37] (ghost)
        {7, 200, NEXT, 8, 200, NEXT, 7, 200, NEXT, 8, 200, NEXT, 7, 200, NEXT, 8, 0, HOLD}, // 57 walkState [37] rescue celebration, ends HOLD
        {1, 200, LOOP}, // 58 dirLeft [37]
        {2, 200, LOOP}, // 59 dirRight [37]
        {1, 133, NEXT, 0, 133, NEXT}, // 60 leftAnim [37]
        {2, 133, NEXT, 0, 133, NEXT}, // 61 rightAnim [37]
        {3, 200, LOOP}, // 62 launchAnim [37]
        {4, 100, NEXT, 0, 100, NEXT}, // 63 walkAnim [37] (stun)
        {4, 133, NEXT, 5, 0, HOLD}, // 64 fallAnim [37] ends HOLD
        {0, 0, HOLD, 1, 0, HOLD, 2, 0, HOLD, 3, 0, HOLD}, // 65 turnAnim [38] icon dir at 3*dir
        {0, 200, LOOP}, // 66 animIdle [14, 15]
        {1, 0, HOLD, 0, 0, HOLD, 2, 0, HOLD}, // 67 animWatch [14, 15] positions 0, 3, 6
        {3, 133, NEXT, 0, 133, GOTO + animIdle}, // 68 animCalm [14, 15]
        {3, 133, NEXT, 0, 133, NEXT}, // 69 animWobble [14, 15]
        {4, 200, LOOP}, // 70 animFallLeft [14]
        {5, 200, LOOP}, // 71 animFallRight [14]
        {4, 200, LOOP}, // 72 animHoldLeft [14]
        {5, 200, LOOP}, // 73 animHoldRight [14]
        {6, 200, LOOP}, // 74 animLandLeft [14]
        {7, 200, LOOP}, // 75 animLandRight [14]
        {0, 200, LOOP}, // 76 animBadFallLeft [15]
        {1, 200, LOOP}, // 77 animBadFallRight [15]
        {2, 200, LOOP}, // 78 animBadHoldLeft [15]
        {3, 200, LOOP}, // 79 animBadHoldRight [15]
        {4, 200, LOOP}, // 80 animBadLandLeft [15]
        {5, 200, LOOP}, // 81 animBadLandRight [15]
        {6, 133, NEXT, 4, 133, NEXT}, // 82 animBadBounceLeft [15]
        {7, 133, NEXT, 5, 133, NEXT}, // 83 animBadBounceRight [15]
        {1, 0, HOLD}, // 84 animGliderRight [13] frame 1 = right
        {0, 133, NEXT, 1, 133, NEXT, 1, 67, REMOVE}, // 85 animBurst [5]
        {0, 67, NEXT, 1, 133, REMOVE}, // 86 animTrail [7]
        {0, 200, NEXT, 1, 200, REMOVE}, // 87 animChatter [8]
        {1, 200, NEXT, 0, 200, REMOVE}, // 88 animChirp [8]
        {0, 200, NEXT, 1, 200, NEXT}, // 89 animFloater [11]
        {0, 133, NEXT, 1, 133, NEXT}, // 90 animFlock [17, 18] 2 triples
        {0, 133, NEXT, 1, 133, NEXT}, // 91 animFlyer [19]
        {0, 200, NEXT, 1, 200, NEXT}, // 92 animDrifter [20]
    };

    // ---- camera, view, world ----
    public static int viewTop, viewWidth, viewHeight, worldWidth, worldHeight, cameraX, cameraY, scrollTargetY;
    public static boolean cameraMoving, cameraLocked, autoScroll, parallax, wrap, drawHud = true;
    public static int layerMode, tick, groundSpriteHeight = 16, groundSpriteInset = 0, layerHeight = 80, backgroundX;
    public static final int[] scrollPositions = new int[4];
    private static boolean hasTarget;
    private static int targetX;

    // ---- drawing ----
    public static int lineHeight;
    public static boolean fullRedraw;
    private static final int[] PALETTE = { 0xE04040, 0x40A040, 0x4060E0, 0xE0C020, 0xC040C0, 0x20C0C0, 0xF08020, 0xA0A0A0 };

    // ---- message box and HUD slots ----
    private static String[] boxLines;
    private static int boxPhase, boxTop, boxFrom, boxTo, boxHeight, boxShown, boxColor;
    private static boolean boxAutoClose;
    private static final int[] slotOffset = new int[3], slotTarget = new int[3];

    // ---- scene flow ----
    public static GameScene[] levels;
    public static int[][] stageList, challengeList;
    public static int stage, challengeLevel, challengeStage, levelIndex = -1, scoreLevel, lastScore;
    public static boolean practice, canResume, returning, unlocked;
    public static final int[] progress = new int[3];
    static GameScene scene;
    static boolean sceneRunning, sceneUpdated;
    static int sceneLevel;
    static byte[] sceneBytes;

    // ======================================================================= pool

    public static int spawn(int type, int x, int y, int anim, int flags, int unused, int state) {
        if (type < 0 || type >= typeInfo.length) {
            return -1;
        }
        int s = 0;
        while (s < MAX_SPRITES && used[s]) {
            s++;
        }
        if (s == MAX_SPRITES) {
            return -1;
        }
        used[s] = true;
        nextSprite[s] = firstSprite;
        firstSprite = s;
        spriteX[s] = x << 10;
        spriteY[s] = lastY[s] = y << 10;
        velX[s] = velY[s] = 0;
        SpriteEngine.flags[s] = flags;
        spriteType[s] = type;
        next[s] = -1;
        SpriteEngine.state[s] = state;
        moving[s] = false;
        timers[s][1] = timers[s][2] = timers[s][3] = 0;
        setAnim(s, anim < 0 ? 0 : anim, 0, true);
        return s;
    }

    public static int spawnEntity(int t, int x, int y, int a, int f, int u, int s) {
        return spawn(t, x, y, a, f, u, s);
    }

    public static int addSprite(int t, int x, int y, int a, int f, int u, int s) {
        return spawn(t, x, y, a, f, u, s);
    }

    public static void remove(int s) {
        if (s < 0 || !used[s]) {
            return;
        }
        if (firstSprite == s) {
            firstSprite = nextSprite[s];
        } else {
            for (int p = firstSprite; p >= 0; p = nextSprite[p]) {
                if (nextSprite[p] == s) {
                    nextSprite[p] = nextSprite[s];
                    break;
                }
            }
        }
        used[s] = false;
        next[s] = -1;
        flags[s] = 0;
        nextSprite[s] = -1;
    }

    public static void clearSprites() {
        for (int s = 0; s < MAX_SPRITES; s++) {
            used[s] = false;
            next[s] = nextSprite[s] = -1;
            flags[s] = 0;
        }
        firstSprite = -1;
    }

    public static int link(int head, int node) {
        if (node < 0) {
            return head;
        }
        if (head < 0) {
            next[node] = -1;
            return node;
        }
        int t = head;
        for (int n = 0; n < MAX_SPRITES && next[t] >= 0; n++) {
            if (t == node) {
                return head;
            }
            t = next[t];
        }
        if (t != node) {
            next[t] = node;
            next[node] = -1;
        }
        return head;
    }

    public static int unlink(int head, int node) {
        if (node < 0 || head < 0) {
            return head;
        }
        if (head == node) {
            head = next[node];
        } else {
            int t = head;
            for (int n = 0; n < MAX_SPRITES && next[t] >= 0; n++) {
                if (next[t] == node) {
                    next[t] = next[node];
                    break;
                }
                t = next[t];
            }
        }
        next[node] = -1;
        return head;
    }

    public static void attach(int child, int parent) {
        if (parent >= 0) {
            next[parent] = child;
        }
    }

    public static void detach(int a, int b) {
        if (b >= 0 && next[b] == a) {
            next[b] = -1;
        }
        if (a >= 0 && next[a] == b) {
            next[a] = -1;
        }
    }

    public static void linkPartner(int a, int b) {
        if (b >= 0) {
            next[a] = b;
            next[b] = a;
        }
    }

    public static int getTimer(int s, int slot) {
        return timers[s][slot];
    }

    public static void setTimer(int s, int slot, int ms) {
        timers[s][slot] = ms;
    }

    public static int getCounter(int s, int slot) {
        return getTimer(s, slot);
    }

    public static void setCounter(int s, int slot, int ms) {
        setTimer(s, slot, ms);
    }

    public static void setKinematics(int s, int angle, int speed, int orFlags, int anim, int unused) {
        setVelocity(s, speed * cos(angle) >> 10, speed * sin(angle) >> 10, orFlags, anim, unused);
    }

    public static void setVelocity(int s, int vx, int vy, int orFlags, int anim, int unused) {
        velX[s] = vx;
        velY[s] = vy;
        flags[s] |= orFlags;
        moving[s] = false;
        if (anim >= 0) {
            setAnim(s, anim, 0, false);
        }
    }

    public static void moveTo(int s, int x, int y, int speed, int anim, int unused) {
        int dx = x - spriteX[s], dy = y - spriteY[s];
        long dist = (long) Math.sqrt((double) dx * dx + (double) dy * dy);
        moveDX[s] = dx;
        moveDY[s] = dy;
        moving[s] = true;
        velX[s] = dist == 0 ? 0 : (int) (dx * (long) speed / dist);
        velY[s] = dist == 0 ? 0 : (int) (dy * (long) speed / dist);
        if (anim >= 0) {
            setAnim(s, anim, 0, false);
        }
    }

    // ======================================================================= math

    public static int sin(int a) {
        a &= 255;
        if (a < 64) {
            return SIN[a];
        } else if (a < 128) {
            return SIN[128 - a];
        } else if (a < 192) {
            return -SIN[a - 128];
        }
        return -SIN[256 - a];
    }

    public static int cos(int a) {
        return sin(a + 64);
    }

    public static int angleOf(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        double r = Math.sqrt((double) dx * dx + (double) dy * dy);
        // the angle step whose cos is closest to dx / r on the side of dy
        int best = 0;
        double bestErr = Double.MAX_VALUE;
        for (int a = 0; a < 256; a++) {
            double e = Math.abs(cos(a) - dx * 1024 / r) + Math.abs(sin(a) - dy * 1024 / r);
            if (e < bestErr) {
                bestErr = e;
                best = a;
            }
        }
        return best;
    }

    public static boolean intersects(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return ax < bx + bw && bx < ax + aw && ay < by + bh && by < ay + ah;
    }

    public static boolean collides(int a, int b, int marginA, int marginB) {
        short[] fa = frameData[frameOf(a)], fb = frameData[frameOf(b)];
        return intersects((spriteX[a] >> 10) + fa[0] + marginA, (spriteY[a] >> 10) + fa[1] + marginA,
                fa[4] - 2 * marginA, fa[5] - 2 * marginA,
                (spriteX[b] >> 10) + fb[0] + marginB, (spriteY[b] >> 10) + fb[1] + marginB,
                fb[4] - 2 * marginB, fb[5] - 2 * marginB);
    }

    public static boolean segmentHit(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        long d = (long) (x2 - x1) * (y4 - y3) - (long) (y2 - y1) * (x4 - x3);
        if (d == 0) {
            return false;
        }
        long t = (long) (x3 - x1) * (y4 - y3) - (long) (y3 - y1) * (x4 - x3);
        long u = (long) (x3 - x1) * (y2 - y1) - (long) (y3 - y1) * (x2 - x1);
        if (d < 0) {
            d = -d;
            t = -t;
            u = -u;
        }
        if (t < 0 || t > d || u < 0 || u > d) {
            return false;
        }
        hitX = x1 + (int) ((x2 - x1) * t / d);
        hitY = y1 + (int) ((y2 - y1) * t / d);
        return true;
    }

    // ======================================================================= animation

    public static void setAnim(int s, int anim, int pos, boolean force) {
        if (anim < 0 || (!force && anim == spriteState[s])) {
            return;
        }
        spriteState[s] = anim;
        animFrames[s] = pos;
        timers[s][0] = animScripts[anim][pos + 1];
        updateSize(s);
    }

    public static int frameIndex(int type, int anim, int pos) {
        return typeInfo[type][2] + (anim < 0 ? 0 : animScripts[anim][pos]);
    }

    /** The art is a placeholder drawn from the tables, so no sprite group needs loading. */
    public static void loadResources(int groups) {
    }

    /** The frameData row a sprite shows now. */
    private static int frameOf(int s) {
        short[] t = typeInfo[spriteType[s]];
        int a = spriteState[s];
        return t[2] + (a < 0 ? 0 : animScripts[a][animFrames[s]] % t[1]);
    }

    private static void updateSize(int s) {
        short[] f = frameData[frameOf(s)];
        width[s] = f[4];
        height[s] = f[5];
    }

    private static void animate(int s) {
        int[] script = animScripts[spriteState[s]];
        int p = animFrames[s];
        if ((timers[s][0] -= Engine.frameTime) > 0) {
            return;
        }
        int cmd = script[p + 2];
        if (cmd == HOLD) {
            return;
        } else if (cmd == HIDE) {
            flags[s] |= 8;
            return;
        } else if (cmd == REMOVE) {
            flags[s] |= 4;
            return;
        } else if (cmd >= GOTO && cmd < GOTO + ANIM_COUNT) {
            setAnim(s, cmd - GOTO, 0, true);
            return;
        }
        p = cmd == LOOP || p + 3 >= script.length ? 0 : p + 3;
        animFrames[s] = p;
        timers[s][0] = script[p + 1];
        updateSize(s);
    }

    /** One game tick of every active sprite: motion, gravity, animation and timers. */
    static void stepSprites() {
        for (int s = firstSprite; s >= 0; s = nextSprite[s]) {
            lastY[s] = spriteY[s];
            if ((flags[s] & 0x10) == 0) {
                if (moving[s]) {
                    // an axis is done when this step reaches or passes its rest (a zero step leaves a rounding rest)
                    if ((long) moveDX[s] * velX[s] <= (long) velX[s] * velX[s] && (long) moveDY[s] * velY[s] <= (long) velY[s] * velY[s]) {
                        spriteX[s] += moveDX[s];
                        spriteY[s] += moveDY[s];
                        velX[s] = velY[s] = 0;
                        moving[s] = false;
                    } else {
                        spriteX[s] += velX[s];
                        spriteY[s] += velY[s];
                        moveDX[s] -= velX[s];
                        moveDY[s] -= velY[s];
                    }
                } else {
                    spriteX[s] += velX[s];
                    spriteY[s] += velY[s];
                }
                if ((flags[s] & 0x10000000) != 0) {
                    velY[s] -= gravity;
                }
                animate(s);
            }
            timers[s][1] -= Engine.frameTime;
            timers[s][2] -= Engine.frameTime;
            timers[s][3] -= Engine.frameTime;
        }
    }

    /** Frees every sprite flagged 4; runs after the scene's update. */
    static void removeFlagged() {
        for (int s = firstSprite; s >= 0;) {
            int n = nextSprite[s];
            if ((flags[s] & 4) != 0) {
                remove(s);
            }
            s = n;
        }
    }

    // ======================================================================= camera

    public static void setViewport(int top, int w, int h) {
        viewTop = top;
        viewWidth = w;
        viewHeight = h;
    }

    public static void centerOn(int x, int y, boolean smooth) {
        int tx = clamp((x >> 10) - viewWidth / 2, worldWidth - viewWidth);
        int ty = clamp((y >> 10) - viewHeight / 2, worldHeight - viewHeight);
        scrollTargetY = ty << 10;
        targetX = tx;
        hasTarget = smooth;
        if (!smooth) {
            cameraX = tx;
            cameraY = ty;
        }
        cameraMoving = smooth && (cameraX != tx || cameraY != ty);
    }

    private static int clamp(int v, int max) {
        return v > max ? (max > 0 ? max : 0) : (v < 0 ? 0 : v);
    }

    /** Eases the camera half the way to a smooth target each tick. */
    static void stepCamera() {
        backgroundX %= 96 << 10; // the city background repeats every 96 px
        if (!hasTarget) {
            cameraMoving = false;
            return;
        }
        int ty = scrollTargetY >> 10;
        cameraX = clamp(cameraX + half(targetX - cameraX), worldWidth - viewWidth);
        cameraY = clamp(cameraY + half(ty - cameraY), worldHeight - viewHeight);
        cameraMoving = cameraX != targetX || cameraY != ty;
    }

    private static int half(int d) {
        return d == 0 ? 0 : (Math.abs(d) < 2 ? d : d / 2);
    }

    public static void resetScene() {
        gravity = -3584;
        worldWidth = worldHeight = 0;
        cameraX = cameraY = scrollTargetY = targetX = 0;
        hasTarget = cameraMoving = cameraLocked = autoScroll = parallax = wrap = false;
        layerMode = tick = backgroundX = 0;
        drawHud = true;
        for (int i = 0; i < 4; i++) {
            scrollPositions[i] = 0;
        }
        for (int i = 0; i < 3; i++) {
            slotOffset[i] = slotTarget[i] = 0;
        }
    }

    public static void setScrolling(boolean reset) {
        if (reset) {
            for (int i = 0; i < 4; i++) {
                scrollPositions[i] = 0;
            }
            fullRedraw = true;
        }
    }

    // ======================================================================= drawing

    public static void drawSprites(Graphics g, int x, int y, int w, int h) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        for (int layer = 0; layer < 3; layer++) {
            for (int s = firstSprite; s >= 0; s = nextSprite[s]) {
                int f = flags[s];
                if ((f & 8) != 0 || (layer == 0) != ((f & 2) != 0 && (f & 1) == 0)
                        || (layer == 2) != ((f & 1) != 0)) {
                    continue;
                }
                short[] fr = frameData[frameOf(s)];
                fillFrame(g, spriteType[s], (spriteX[s] >> 10) + fr[0] - cameraX,
                        (spriteY[s] >> 10) + fr[1] - cameraY + viewTop, fr[4], fr[5]);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    private static void fillFrame(Graphics g, int type, int x, int y, int w, int h) {
        g.setColor(PALETTE[type & 7]);
        g.fillRect(x, y, w, h);
        if (w > 2 && h > 2) {
            g.setColor(0);
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    public static void drawSprite(Graphics g, int type, int frame, int x, int y, int anchor, boolean raw, int cx, int cy, int cw, int ch) {
        short[] f = frameData[typeInfo[type][2] + frame];
        int w = f[4], h = f[5];
        if (anchor == 0 && !raw) {
            x += f[0];
            y += f[1];
        } else {
            x -= (anchor & Graphics.HCENTER) != 0 ? w / 2 : (anchor & Graphics.RIGHT) != 0 ? w : 0;
            y -= (anchor & Graphics.VCENTER) != 0 ? h / 2 : (anchor & Graphics.BOTTOM) != 0 ? h : 0;
        }
        int ox = g.getClipX(), oy = g.getClipY(), ow = g.getClipWidth(), oh = g.getClipHeight();
        if (cx != 0x0FFFFFFF && cw != 0x0FFFFFFF) {
            g.clipRect(cx, oy, cw, oh);
        }
        if (cy != 0x0FFFFFFF && ch != 0x0FFFFFFF) {
            g.clipRect(ox, cy, ow, ch);
        }
        fillFrame(g, type, x, y, w, h);
        g.setClip(ox, oy, ow, oh);
    }

    public static void drawFrame(Graphics g, int x, int y, int w, int h, int style) {
        if (style == 2) {
            g.setColor(0x98CA00);
            g.fillRect(x, y, w, h);
            g.setColor(0);
            g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        } else if (style == 12) {
            g.setColor(0xE8F0F8);
            g.fillRect(x, y, w, h);
            g.setColor(0);
            g.drawRect(x, y, w - 1, h - 1);
        } else {
            g.setColor(0);
            g.fillRect(x, y, w, h);
            g.setColor(0xFFFFFF);
            g.fillRect(x + 2, y + 2, w - 4, h - 4);
        }
    }

    public static void drawBackground(Graphics g, int x, int y, int w, int h, boolean menu) {
        if (menu) {
            return;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.setColor(0x6699CC);
        g.fillRect(x, y, w, h);
        g.setColor(0x557733);
        g.fillRect(x, worldHeight - groundSpriteHeight - cameraY + viewTop, w, groundSpriteHeight);
        g.setClip(cx, cy, cw, ch);
    }

    public static void drawForeground(Graphics g, int x, int y, int w, int h) {
    }

    public static String replace(String s, String key, String value) {
        StringBuffer b = new StringBuffer();
        int from = 0;
        for (int i; (i = s.indexOf(key, from)) >= 0; from = i + key.length()) {
            b.append(s.substring(from, i)).append(value);
        }
        return b.append(s.substring(from)).toString();
    }

    // ======================================================================= message box, HUD

    public static void showMessage(int y, int anchor, int fromY, int fromAnchor, int color, int kind, boolean autoClose) {
        String text = Engine.textBuffers[3].toString();
        int n = 0;
        String[] wrapped = new String[32];
        int maxW = Engine.screenWidth - 28;
        for (int start = 0; start < text.length() && n < wrapped.length;) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            int cut = end;
            while (cut > start && Engine.stringWidth(text.substring(start, cut), 3) > maxW) {
                int sp = text.lastIndexOf(' ', cut - 1);
                cut = sp > start ? sp : cut - 1;
            }
            wrapped[n++] = text.substring(start, cut);
            start = cut < end && text.charAt(cut) == ' ' ? cut + 1 : (cut == end ? end + 1 : cut);
        }
        boxLines = new String[n];
        System.arraycopy(wrapped, 0, boxLines, 0, n);
        boxHeight = n * lineHeight + 12;
        boxTo = boxY(y, anchor);
        boxFrom = boxY(fromY, fromAnchor);
        boxTop = boxFrom;
        boxColor = color == -1 ? 0xF9EC4D : color;
        boxAutoClose = autoClose;
        boxShown = 0;
        boxPhase = 1;
    }

    private static int boxY(int y, int anchor) {
        return anchor == Graphics.BOTTOM ? y - boxHeight : anchor == Graphics.VCENTER ? y - boxHeight / 2 : y;
    }

    public static boolean isBusy() {
        return boxPhase != 0;
    }

    public static boolean isWaiting() {
        for (int i = 0; i < 3; i++) {
            if (slotOffset[i] != slotTarget[i]) {
                return true;
            }
        }
        return false;
    }

    public static void closeDialog() {
        boxPhase = 0;
    }

    public static void setState(int slot, int mode) {
        for (int i = 0; i < 3; i++) {
            if (slot == i || slot == -1) {
                slotTarget[i] = mode == 3 ? 22 : 0;
            }
        }
    }

    /** Slides the message box and HUD slots; the box closes on 0x24000 once shown for 200 ms. */
    static void stepDialogs() {
        if (boxPhase == 1 || boxPhase == 3) {
            int to = boxPhase == 1 ? boxTo : boxFrom;
            int d = (to - boxTop) / 2;
            boxTop += Math.abs(d) >= 2 ? d : (Math.abs(to - boxTop) <= 2 ? to - boxTop : (to > boxTop ? 2 : -2));
            if (boxTop == to) {
                boxPhase = boxPhase == 1 ? 2 : 0;
            }
        } else if (boxPhase == 2) {
            boxShown += Engine.frameTime;
            if (boxShown > 200 && (Engine.keys & 0x24000) != 0) {
                Engine.clearKeys(0x24000);
                boxPhase = 3;
            } else if (boxAutoClose && boxShown >= 2500) {
                boxPhase = 3;
            }
            if (boxPhase == 3 && boxFrom == boxTo) {
                boxPhase = 0;
            }
        }
        for (int i = 0; i < 3; i++) {
            int d = slotTarget[i] - slotOffset[i];
            slotOffset[i] += d > 6 ? 6 : (d < -6 ? -6 : d);
        }
    }

    static void paintMessage(Graphics g) {
        if (boxPhase == 0) {
            return;
        }
        int x = 8, w = Engine.screenWidth - 16;
        g.setColor(boxColor);
        g.fillRect(x, boxTop, w, boxHeight);
        g.setColor(0);
        g.drawRect(x, boxTop, w - 1, boxHeight - 1);
        for (int i = 0; i < boxLines.length; i++) {
            Engine.drawString(g, null, boxLines[i], x + w / 2, boxTop + 6 + i * lineHeight, Graphics.TOP | Graphics.HCENTER, 3, -1, -1);
        }
    }

    /** The HUD strip: three slots described by the scene's fields. */
    static void paintHud(Graphics g, GameScene sc) {
        int w = Engine.screenWidth / 3;
        g.setColor(0x202020);
        g.fillRect(0, 0, Engine.screenWidth, 22);
        g.setClip(0, 0, Engine.screenWidth, 22);
        paintSlot(g, 0, sc.spawnY, sc.cursorX, sc.cursorY, sc.paused, sc.animFrame, sc.animStep, sc.pageIndex, sc.pageCount);
        paintSlot(g, w, sc.sliderValue, sc.targetX, sc.targetY, false, sc.posX, sc.posY, sc.posZ, sc.widthHint);
        paintSlot(g, 2 * w, sc.heightHint, sc.anchorX, sc.anchorY, sc.hasCursor, sc.padLeft, sc.padTop, sc.padRight, sc.padBottom);
        g.setClip(0, 0, Engine.screenWidth, Engine.fullHeight);
    }

    private static void paintSlot(Graphics g, int x, int style, int value, int max, boolean alarm, int c1, int c2, int c3, int c4) {
        int kind = style & 3;
        if (kind == 0 || value == 0x20000000 || (alarm && (Engine.frameCounter & 4) != 0)) {
            return;
        }
        int y = 6 - slotOffset[x / (Engine.screenWidth / 3)];
        int icon = (style >> 8) & 0xFF;
        x += 2;
        if (icon >= 0xE0 && icon <= 0xE9) {
            int n = kind == 1 && value <= 5 ? value : 1;
            for (int i = 0; i < n; i++, x += 12) {
                drawSprite(g, 3, icon & 0x0F, x, y, Graphics.TOP | Graphics.LEFT, true, 0x0FFFFFFF, 0x0FFFFFFF, 0x0FFFFFFF, 0x0FFFFFFF);
            }
            if (kind == 1 && value <= 5) {
                return;
            }
        }
        if (kind == 3) {
            int fill = max <= 0 ? 0 : (value >= max ? 40 : (value <= 0 ? 0 : value * 40 / max));
            int c = fill >= 30 ? c1 : fill >= 20 ? c2 : fill >= 10 ? c3 : c4;
            g.setColor(0x808080);
            g.drawRect(x, y + 2, 41, 6);
            g.setColor(c == -1 ? 0xFFFFFF : c);
            g.fillRect(x + 1, y + 3, fill, 5);
            return;
        }
        String text = (value & 0xF0000000) == 0x10000000 ? LocaleStrings.strings[value & 0xFFFF]
                : (kind == 1 ? "x" : "") + value;
        g.setColor(0xFFFFFF);
        Engine.drawString(g, null, text, x, y - 2, Graphics.TOP | Graphics.LEFT, 0, -1, -1);
    }

    // ======================================================================= scene flow

    public static int levelMode(int level) {
        return 4 + level;
    }

    public static void startGame() {
        levelIndex = stageList[stage][0];
        Engine.changeMode(1, levelMode(levelIndex), 3);
    }

    /** Starts a level from the top; false when its scene refuses to start. */
    static boolean startScene(int level, boolean hard, int param) {
        levelIndex = level;
        GameScene.hardMode = hard;
        clearSprites();
        closeDialog();
        resetScene();
        scene = levels[level];
        if (!scene.enter(true, hard, param)) {
            MenuState.leaveMenu(-1, -1);
            return false;
        }
        setScene(scene);
        scene.activate();
        sceneRunning = true;
        Engine.inGame = true;
        canResume = true;
        sceneUpdated = false;
        Engine.displayMode = 3;
        MenuState.inMenu = false;
        fullRedraw = true;
        SoundPlayer.stopCurrent();
        if (scene.lastCommand > -1) {
            Engine.sound.playSound(scene.lastCommand, 64, 0);
        }
        return true;
    }

    /** Continue: the running scene, else the one kept in the record. */
    static void continueGame() {
        if (isRunning() && scene == levels[levelIndex]) {
            resume();
            return;
        }
        byte[] data = sceneBytes;
        int lvl = sceneLevel;
        if (startScene(levelIndex, practice, practice ? stageList[stage][1] : 0) && data != null) {
            scene.level = lvl;
            try {
                scene.load(new DataInputStream(new ByteArrayInputStream(data)));
            } catch (Exception e) {
            }
            scene.activate();
        }
    }

    public static void endGame(int level) {
        endScene();
        progress[1]++;
        if (MenuState.isNewHighScore(level)) {
            scoreLevel = level;
            lastScore = levels[level].frames;
            MenuState.nameEntered = true;
            Engine.instance.saveRecord(4);
            Engine.changeMode(1, 3, 5);
        } else {
            Engine.instance.saveRecord(2);
            Engine.changeMode(1, 3, 6);
        }
    }

    private static void endScene() {
        Engine.inGame = false;
        canResume = false;
        sceneRunning = false;
        sceneBytes = null;
    }

    public static void resume() {
        if (isRunning()) {
            Engine.displayMode = 3;
            fullRedraw = true;
        }
    }

    public static boolean isRunning() {
        return sceneRunning;
    }

    public static void setScene(GameScene s) {
        scene = s;
    }

    public static void finishScene() {
        if (!sceneRunning) {
            return;
        }
        if (!GameScene.hardMode) {
            endGame(levelIndex);
            return;
        }
        endScene();
        int type = 2;
        if (practice && stageList[stage][0] == levelIndex) {
            progress[0]++;
            if (stage + 1 < stageList.length) {
                MenuState.visibleMask |= 1 << stage + 1;
                stage++;
                type = 6;
            } else {
                unlocked = true;
            }
        }
        Engine.instance.saveRecord(type);
        MenuState.leaveMenu(-1, -1);
    }

    public static void saveProgress() {
        Engine.instance.saveRecord(2);
    }
}
