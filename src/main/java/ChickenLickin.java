/*
 * A vertical bounce game on a world 1161 units tall. The player steers a slider along the bottom
 * and swings it to knock a falling chicken back upward. The chicken scores by striking the chicks
 * that patrol above it, and it also scores by height while airborne. enter or load sets the
 * viewport and calls setupLevel, which spawns the sprites and leaves state at 0. Each tick, update
 * then runs the state machine, drifts the eggs and moves the camera, while paint draws the grid,
 * the row markers and the overlays. All of these share static sprite indices. Positions and
 * velocities are fixed point with 10 fractional bits.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ChickenLickin extends GameScene {

    private static final int MAX_EGGS = 12;
    private static final int ROWS     = 7;

    /**
     * The screen size is read once, when the class is first loaded, so Engine must know it by
     * then. The top 22 pixels are kept out of the play view, which is why the viewport starts at y
     * 22.
     */
    private static int width   = Engine.screenWidth;
    private static int height  = Engine.screenHeight - 22;


    /**
     * Score needed to clear each hard-mode level, indexed by level, so there are 3 levels in all.
     * For example, level 0 is cleared at 1000 points.
     */
    private static final int[] scoreTargets = {1000, 2500, 5000};


    private static final int centerX = 0 + (width >> 1);


    private static int[] rowY = null;             // Y position of each row marker
    private static int   chickenSprite  = -1;     // chicken Sprite index
    private static int   sliderSprite   = -1;     // slider Sprite index

    /**
     * Transitions run 0 to 1 when a reset finishes, then 1 to 3 when the chicken drops out. From 3
     * the game goes back to 0, or to 4 when no lives remain. In hard mode, 1 goes to 5 or 6 when a
     * score target is reached.
     */
    private static int state = 0;                 // 0=reset, 1=playing, 3=chicken lost, 4=game over, 5=next level, 6=all levels cleared

    /**
     * Largest sideways push, in whole pixels per tick, that an off-center slider hit adds before
     * random jitter is applied.
     */
    private static final int slopeMult = 5;
    /**
     * The chicken's hit box is 24 by 28 pixels, so this is the furthest right its left edge may
     * sit before a right wall bounce happens.
     */
    private static final int chickenMaxX = (width - 24) << 10;


    // x offset, y offset, width and height of the slider's hit area per animation frame
    private static final int[][] hitOffsets = {
            {-1, -1, -1, -1},
            {7168, 12288, 19456, 13312},
            {1024, 15360, 25600, 9216},
            {5120, 2048, 21504, 23552},
            {0, 10240, 24576, 31744},
            {6144, 16384, 28672, 25600},
            {16384, 18432, 25600, 23552},
            {17408, 4096, 24576, 21504}
    };
    /**
     * Chick hit box relative to the chick's position, in fixed point: offset 4 and 3 pixels, size
     * 16 by 20 pixels.
     */
    private static final int[] hitBounds = {4096, 3072, 16384, 5 * 4096};

    // 1 after a reset, 2 after a slider hit; triggers a burst of eggs
    private static int eggBurst;
    /**
     * Turns true the first time the chicken moves upward after a reset. While it is true, height
     * points are awarded and the camera follows the chicken instead of resting at floorY.
     */
    private static boolean falling;

    private static int[] eggSprites = null;       // egg Sprite indices
    private static int[] eggPhases  = null;       // per-egg sine wave phase

    /**
     * Centers the 24-pixel-wide chicken horizontally.
     */
    private static final int startX   = (((width - 24) >> 1) << 10);
    /**
     * Places the chicken 28 pixels, its own height, above the top of the lowest screenful of the
     * world. For example, with a 208-pixel screen, height is 186 and the chicken starts at y 1161
     * - 186 - 28 = 947.
     */
    private static final int startY   = (1161 - height - 28) << 10;

    /**
     * Pixel offset from a chick's position to the bottom center of its frame, where paint draws
     * the sprite-65 overlay. setupLevel computes it.
     */
    private static int       offsetX2, offsetY2;
    /**
     * Centers the 41-pixel slider. The same 41 appears in rightBound, so the slider never leaves
     * the screen.
     */
    private static final int sliderStartX = ((width - 41) >> 1) << 10;
    private static final int rightBound = (width - 41) << 10;
    /**
     * Camera lead while falling: the camera aims a quarter of the view height below the chicken.
     */
    private static final int dropStep = (height >> 2) << 10;
    /**
     * The world bottom minus half the view height. It is the lowest camera target used, and also
     * the resting target before the chicken first rises.
     */
    private static final int floorY = (1161 - (height >> 1)) << 10;

    // HUD row labels
    private static String[] rowLabels = null;

    /**
     * The arrays are static and allocated only on first construction, so later instances share
     * them. The labels are rebuilt each time.
     */
    public ChickenLickin() {

        if (eggSprites == null) {
            eggSprites = new int[MAX_EGGS];
        }
        if (eggPhases == null) {
            eggPhases = new int[MAX_EGGS];
        }
        if (rowLabels == null) {
            rowLabels = new String[ROWS];
        }

        // Row labels: x1 through x7
        for (int i = 0; i < ROWS; i++) {
            // Produces the labels x1 to x7, one per row marker drawn in paint.
            rowLabels[i] = new StringBuffer().append("x").append(i + 1).toString();
        }

        offsetX = 0;
        offsetY = 0;
        zoom = 8192;
        autoActivate = true;
        spawnY = -6399;

        animFrame = 2132000;
        animStep = 16772096;
        pageIndex = 0xFFFFFFFF;
        pageCount = 0xFF0000;
        sliderValue = 0xFFFFFF00;
        posX = 2132000;
        posY = 16772096;
        posZ = 0xFFFFFFFF;
        widthHint = 16711680;
        heightHint = 0xFFFFFF02;

        padLeft = 2132000;
        padTop = 16772096;
        padRight = 0xFFFFFFFF;
        padBottom = 16711680;
        titleId = 72;
        lastHelpPage = 48;
        firstHelpPage = 48;
        doneHard = true;
        doneEasy = false;

        // Default high-score tables. The names and scores are stored as parallel strings, already
        // in descending score order.
        rankNames = new String[]{"KID", "ACE", "ZAP", "FBI", "ORB", "KGB", "SKY", "OWL", "FOX", "GEM"};
        rankScores = new String[]{"25000", "23000", "21000", "19000", "17000", "15000", "13000", "11000", "9000", "7000"};
        pilotNames = new String[]{"KID", "ACE", "ZAP", "FBI", "ORB", "KGB", "SKY", "OWL", "FOX", "GEM"};
        pilotScores = new String[]{"25000", "23000", "21000", "19000", "17000", "15000", "13000", "11000", "9000", "7000"};
    }

    /**
     * Sets up the view on every entry, but resets lives, score and level, and builds a level, only
     * when firstRun is true. It returns false only when setupLevel fails to spawn the chicken or
     * the slider.
     */
    public final boolean enter(boolean firstRun, boolean isHard, int context) {

        GameScene.hardMode = isHard;

        // World width equals the view width, so there is no horizontal scrolling. Only vertical
        // camera movement happens, and it is driven by centerOn in update.
        SpriteEngine.setViewport(22, width, height);
        SpriteEngine.worldWidth    = SpriteEngine.viewWidth;
        SpriteEngine.worldHeight = 1161;
        SpriteEngine.autoScroll     = false;

        if (firstRun) {
            lives    = 3;
            // The inherited frames field holds the score in this scene: hits and height add to it,
            // and it is compared against scoreTargets.
            frames = 0; level = 0;
            if (!setupLevel()) return false;
        }

        return true;
    }

    /**
     * Rebuilds the whole level from an empty sprite list. It spawns the chicks, the chicken and
     * the slider, frees all egg slots, and puts a message up. state is left at 0, so the next
     * update finishes the reset once the engine is no longer busy. It returns false if the chicken
     * or the slider cannot be spawned.
     */
    private boolean setupLevel() {

        SpriteEngine.clearSprites();
        SpriteEngine.gravity   = (-2) << 8;
        state = 1;



        // Random x range for chicks, so that a chick's full frame width stays inside the world.
        int totalWidth = SpriteEngine.worldWidth - SpriteEngine.frameData[SpriteEngine.typeInfo[64][2]][4];
        int layoutType = 64;

        // Index 5 of a frame entry is the frame height, used here as the vertical space that each
        // chick takes inside a 140-unit band.
        int spacing = SpriteEngine.frameData[SpriteEngine.typeInfo[layoutType][2]][5];
        int spriteCount = ROWS;
        int iRow = 0;

        // spriteCount runs 6, 5, 4, 3, 2, which gives five bands with 3, 2, 2, 1 and 1 chicks,
        // nine in total. Band n starts at y 41 + 140n.
        while (--spriteCount > 1) {
            int rowTop = 41;
            rowTop += iRow * 140;
            int colCount = spriteCount >> 1;
            // Splits the band's spare height evenly between the chicks. For example, with a frame
            // height of 20 and 3 chicks, the gap is (140 - 60) / 4 = 20.
            int gap = (140 - colCount * spacing) / (colCount + 1);
            int chickY = rowTop + gap;
            for (int jCol = 0; jCol < colCount; ++jCol) {
                int spriteId = SpriteEngine.spawn(layoutType, Engine.random(totalWidth), chickY, 0, 0, 0, 0);
                // Neighbouring chicks start moving in opposite directions at one pixel per tick.
                SpriteEngine.spriteVelX[spriteId] = (jCol % 2 == 0) ? 1024 : -1024;
                chickY += gap + spacing;
            }
            ++iRow;
        }


        short w = SpriteEngine.frameData[SpriteEngine.typeInfo[64][2]][4];
        short h = SpriteEngine.frameData[SpriteEngine.typeInfo[64][2]][5];
        short x1 = SpriteEngine.frameData[SpriteEngine.typeInfo[64][2]][0];
        short y1 = SpriteEngine.frameData[SpriteEngine.typeInfo[64][2]][1];

        // Index 4 is the frame width and indices 0 and 1 are its drawing offsets, so offsetX2 and
        // offsetY2 point at the bottom center of the chick frame.
        offsetX2 = (w >> 1) + x1;
        offsetY2 = h + y1 - 1;

        chickenSprite = SpriteEngine.spawn(58, startX >> 10, startY >> 10, 0, 268435456, 0, 0);
        if (chickenSprite < 0) { return false; }
        sliderSprite = SpriteEngine.spawn(60, sliderStartX >> 10, 1120, 0, 0, 0, 0);
        if (sliderSprite < 0) { return false; }
        SpriteEngine.spriteVelX[chickenSprite] = 0;
        SpriteEngine.velY[chickenSprite] = 0;

        for (int i = 0; i < MAX_EGGS; i++) {
            eggSprites[i] = -1;
        }

        falling = false;
        SpriteEngine.centerOn(SpriteEngine.spriteX[chickenSprite], floorY, false);

        // Sets flag 0x10 on every sprite. State 0 of update clears it again once the engine is no
        // longer busy, so the sprites carry it only while the opening message is up.
        for (int i = SpriteEngine.firstSprite; i > -1; i = SpriteEngine.nextSprite[i]) {
            SpriteEngine.flags[i] |= 0x10L;
        }

        state = 0;

        // Each HUD source value is paired with a bit in timer: bit 1 for lives, bit 2 for the
        // fixed value 50, and bit 4 for the score. update sets the same bits whenever lives or the
        // score change.
        this.cursorX = lives;
        timer |= 1;
        this.targetX = 50;
        timer |= 2;
        this.anchorX = frames;
        timer |= 4;

        Engine.textBuffers[3].delete(0, Engine.textBuffers[3].length());

        // In hard mode, the message also states the score target for the current level.
        if (GameScene.hardMode) {
            Engine.textBuffers[3].append(LocaleStrings.strings[121])
                          .append(scoreTargets[level])
                          .append(LocaleStrings.strings[122]);
        }
        Engine.textBuffers[3].append(LocaleStrings.strings[120]);

        SpriteEngine.showMessage(42, 16, Engine.screenHeight, 16, -1,
                1, true);

        SpriteEngine.setState(-1, 2);

        return true;
    }

    // PAINT

    public final void paint(Graphics g) {


        // Fills only the play area below the 22-pixel top band, and clips all later drawing to
        // that area.
        g.setColor(0xA6A6D8);
        g.setClip(0, 22, width, height);
        g.fillRect(0, 22, width, height);

        int iLine = 1120;

        int iLineCount = 0;
        // Steps up from world y 1120 in 14-unit spacings until it reaches the bottom of the camera
        // view. It counts the steps so that the markings stay in phase with y 1120 while the
        // camera moves.
        for (; iLine > (SpriteEngine.cameraY + SpriteEngine.viewHeight); iLine -= 14) {
            ++iLineCount;
        }

        for (int line = iLine; line > (iLine - SpriteEngine.viewHeight); line -= 14) {
            int screenLine = line - SpriteEngine.cameraY + SpriteEngine.viewTop;

            // Every tenth step, that is every 140 units (1120, 980, 840 and so on), gets a
            // full-width white bar. This matches the band height used for chicks and scoring.
            // Other steps only get short ticks at both screen edges.
            if (iLineCount % 10 == 0) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, screenLine - 1, width, 2);
            } else {
                g.setColor(0xDDDDDD);
                g.drawLine(0, screenLine, 8, screenLine);
                g.drawLine(width - 8, screenLine, width, screenLine);
            }

            ++iLineCount;
        }


        // rowY is filled on the first update, so update must have run before paint. Rows sit at
        // world y 910, 770, 630, 490, 350, 210 and 70.
        for (int row = 0; row < ROWS; row++) {

            int lineY = rowY[row] - SpriteEngine.cameraY + SpriteEngine.viewTop;



            SpriteEngine.drawSprite(g, 61, 0,
                    centerX, lineY, 0,
                    false, 0, 22, width, height);
        }

        for (int row = 0; row < ROWS; row++) {
            int lineY = rowY[row] - SpriteEngine.cameraY + SpriteEngine.viewTop;
            Engine.drawString(g, null, rowLabels[row], ChickenLickin.centerX, lineY, 3, 3, 22, 22 + height);
        }


        // Chicks without flag 8 get an extra sprite-65 overlay. Its frame is 0 or 1 when the chick
        // moves right, and 2 or 3 when it moves left, picked at random each paint.
        for (int i = SpriteEngine.firstSprite; i > -1; i = SpriteEngine.nextSprite[i]) {
            if (SpriteEngine.spriteType[i] == 64 && (SpriteEngine.flags[i] & 8) == 0)
                SpriteEngine.drawSprite(g, 65, (SpriteEngine.spriteVelX[i] > 0 ? 0 : 2) + Engine.random(2),
                        ( SpriteEngine.spriteX[i] >> 10) + offsetX2 - SpriteEngine.cameraX,
                        ( SpriteEngine.spriteY[i] >> 10) + offsetY2 - SpriteEngine.cameraY + SpriteEngine.viewTop, 0, false,
                        0, 22, width, height);
        }
        SpriteEngine.drawSprites(g, 0, 22, width, height);
        // Draws sprite 63 below the play area at the slider's x whenever the camera is scrolled
        // high enough that the bottom of the world is out of view.
        if (SpriteEngine.cameraY < 1161 - height - 41)
            SpriteEngine.drawSprite(g, 63, 0,
                    (SpriteEngine.spriteX[sliderSprite] >> 10) + 20, 22 + height, 0,
                    false, 0xFFFFFFF, 0xFFFFFFF, 0xFFFFFFF, 0xFFFFFFF);

    }

    // UPDATE
    public final void update() {
        // Set when the slider strikes the chicken this tick. Only then are knocked chicks whose
        // timer has expired restored, further down.
        int paddleHit = 0;
        SpriteEngine.gravity = (-2) << 8;
        if (rowY == null) {
            // Rows are spaced 140 apart, starting at 910, which is 210 above the slider line at
            // 1120.
            int y = 1120 - 210;
            rowY = new int[ROWS];
            for (int i = 0; i < ROWS; i++) {
                rowY[i] = y;
                y -= 140;
            }
        }
        if (SpriteEngine.isBusy()) {
        } else if ((Engine.keys & 0x1000) != 0) {
            // Moves the slider 8 pixels per tick, since 2 << 12 is 8 << 10. Movement stops while
            // the engine is busy.
            SpriteEngine.spriteX[sliderSprite] -= 2 << 12;
        } else if ((Engine.keys & 0x2000) != 0) {
            SpriteEngine.spriteX[sliderSprite] += 2 << 12;
        }

        if (!SpriteEngine.isBusy()) {
            if (SpriteEngine.spriteX[sliderSprite] < 0) {
                SpriteEngine.spriteX[sliderSprite] = 0;
            } else if (SpriteEngine.spriteX[sliderSprite] > rightBound) {
                SpriteEngine.spriteX[sliderSprite] = rightBound;
            }
        }
        switch (state) {
            case 0: // RESET_LEVEL
                // Waits for the message to close before the play begins. Until then, the chicken
                // keeps whatever position setupLevel or the previous fall left it in.
                if (!SpriteEngine.isBusy()) {
                    for (int i = SpriteEngine.firstSprite; i > -1; i = SpriteEngine.nextSprite[i]) {
                        SpriteEngine.flags[i] &= ~0x10L;
                    }
                    SpriteEngine.spriteX[chickenSprite] = startX;
                    SpriteEngine.spriteY[chickenSprite] = startY;
                    SpriteEngine.spriteVelX[chickenSprite] = 0;
                    SpriteEngine.velY[chickenSprite] = 0;
                    // Requests the egg burst level with the chicken (yOffset 0) in the playing
                    // state.
                    eggBurst = 1;
                    falling = false;
                    state = 1;
                }
                break;

            case 1: // PLAYING
                // A swing needs the slider to be in state 0, one of the keys in mask 0x24000 to be
                // held, and the cooldown in timer 2 to have run out. 147456 is 0x24000, so the
                // same keys are cleared, and a held key does not repeat the swing.
                if (SpriteEngine.spriteState[sliderSprite] == 0 &&
                    (Engine.keys & 0x24000) != 0 &&
                        SpriteEngine.getTimer(sliderSprite, 2) <= 0) {
                    Engine.clearKeys(147456);
                    SpriteEngine.setAnim(sliderSprite, SpriteEngine.STATE_ANIM_THROW, 0, true);
                    SpriteEngine.setTimer(sliderSprite, 2, 1000);
                }

                for (int i = SpriteEngine.firstSprite; i > -1; i = SpriteEngine.nextSprite[i]) {
                    // Only chicks in animation state 0 can be hit, so a knocked chick cannot score
                    // again until a later slider hit puts it back in state 0.
                    if (SpriteEngine.spriteType[i] == 64 && SpriteEngine.spriteState[i] == 0 &&
                        SpriteEngine.intersects(
                            hitBounds[0] + SpriteEngine.spriteX[i], hitBounds[1] + SpriteEngine.spriteY[i],
                            hitBounds[2], hitBounds[3],
                            SpriteEngine.spriteX[chickenSprite], SpriteEngine.spriteY[chickenSprite], 24 << 10, 28 << 10)) {

                        SpriteEngine.setAnim(i, SpriteEngine.STATE_ANIM_SHOOT, 0, true);
                        SpriteEngine.setTimer(i, 1, 10000);
                        // Stops the chicken's vertical motion at the moment of impact, so it drops
                        // away from the chick under gravity.
                        SpriteEngine.velY[chickenSprite] = 0;

                        int points = 8;
                        int multiplier = 1000;

                        // Spawns eggs scattered over the chick's frame, all thrown upward with the
                        // same speed. Their sideways speed is bounded by alternating positive and
                        // negative limits.
                        int eggCount = Engine.randomRange(4, 8);
                        for (int j = 0; j < eggCount; j++) {
                            int eggSprite = SpriteEngine.spawn(
                                    62, (SpriteEngine.spriteX[i] >> 10) + Engine.random(SpriteEngine.frameData[SpriteEngine.typeInfo[64][2]][4]),
                                    (SpriteEngine.spriteY[i] >> 10) + Engine.random(SpriteEngine.frameData[SpriteEngine.typeInfo[64][2]][5]),
                                    SpriteEngine.STATE_ANIM_FALL + Engine.random(3),
                                    268435456,
                                    0,
                                    0);
                            SpriteEngine.spriteVelX[eggSprite] = Engine.random(j % 2 == 0 ? 5120 : -5120);
                            SpriteEngine.velY[eggSprite] = -6144;
                        }

                        int y = (SpriteEngine.spriteY[i] >> 10);
                        // Points are (7 - band) * 1000, where the band is y / 140 counted from the
                        // world top. A chick at y 100 gives 7000 and one at y 600 gives 3000, so
                        // chicks nearer the top of the world give more.
                        int relY = y / 140;
                        points -= relY + 1;
                        points *= multiplier;

                        // score for the knocked chick, higher rows give less
                        this.frames += points;
                    }
                }

                // The slider can only strike while its swing animation plays and the chicken is
                // moving down, with y increasing. This stops a chicken that is already rising from
                // being hit twice.
                if (SpriteEngine.spriteState[sliderSprite] == SpriteEngine.STATE_ANIM_THROW && SpriteEngine.velY[chickenSprite] > 0) {
                    // Two animation frames share each hitOffsets row. Row 0 has a width of -1,
                    // which marks a frame with no hit area.
                    int hit = SpriteEngine.animFrames[sliderSprite] >> 1;
                    if (hitOffsets[hit][2] > -1 && 
                        SpriteEngine.intersects(
                        SpriteEngine.spriteX[sliderSprite] + hitOffsets[hit][0], SpriteEngine.spriteY[sliderSprite] + hitOffsets[hit][1],
                        hitOffsets[hit][2], hitOffsets[hit][3],
                        SpriteEngine.spriteX[chickenSprite], SpriteEngine.spriteY[chickenSprite], 24 << 10, 28 << 10)) {
                        eggBurst = 2;
                        
                        // xPart runs from 0, where the chicken touches the slider's left end, to
                        // 65 (24 + 41), where it touches the right end. Dividing by 65 turns this
                        // into a percentage across the whole contact range.
                        int xPart = (SpriteEngine.spriteX[chickenSprite] - SpriteEngine.spriteX[sliderSprite] >> 10) + 24;
                        int percent = 100 * xPart / 65;

                        int slopeAdj = 0;
                        // Hits in the outer 40 percent on either side push the chicken sideways.
                        // The middle 40 to 60 percent adds nothing. Examples: 20 percent gives -5
                        // * (40 - 20) / 40 = -2, and 90 percent gives 5 * 30 / 40 = 3.
                        if (percent < 40) {
                            slopeAdj = (-slopeMult * (40 - percent)) / 40;
                        } else if (percent > 60) {
                            slopeAdj = (slopeMult * (40 - (100 - percent))) / 40;
                        }

                        // Random jitter of -4 plus Engine.random(8) whole pixels is added. The
                        // shift then converts the total to fixed point.
                        slopeAdj +=-4+Engine.random(8);
                        slopeAdj <<= 10;
                        SpriteEngine.spriteVelX[chickenSprite] += slopeAdj;

                        // Reverses the vertical speed and adds 10 percent, so the chicken climbs
                        // higher with each successful hit. For example, 5000 becomes -5500.
                        SpriteEngine.velY[chickenSprite] = -(110 * SpriteEngine.velY[chickenSprite]) / 100;

                        paddleHit = 1;
                        Engine.sound.playSound((byte)9, 128, 1);
                    }
                }

                // The chicken reflects only while it is outside and still moving outward, and each
                // wall bounce halves its sideways speed. For example, -3000 becomes 1500. The
                // position itself is not clamped.
                if (SpriteEngine.spriteX[chickenSprite] < 0 && SpriteEngine.spriteVelX[chickenSprite] < 0 ||
                    SpriteEngine.spriteX[chickenSprite] > chickenMaxX && SpriteEngine.spriteVelX[chickenSprite] > 0) {
                    SpriteEngine.spriteVelX[chickenSprite] = -(50 * SpriteEngine.spriteVelX[chickenSprite]) / 100;
                }

                // The chicken is lost once it falls past the world bottom. Timer 1 on the slider
                // delays the follow-up in state 3 by its count.
                if (SpriteEngine.spriteY[chickenSprite] > 1161 << 10) {

                    state = 3;
                    SpriteEngine.setTimer(sliderSprite, 1, 1000);
                    // A life is kept only when code entry and infinite lives are both on.
                    if (!MenuState.codeEntryOn || !MenuState.infiniteLives) {
                        lives--;
                    }
                } else {
                    if (SpriteEngine.spriteY[chickenSprite] < 0) {
                        SpriteEngine.spriteY[chickenSprite] = 0;
                        SpriteEngine.velY[chickenSprite] = 0;
                    }
                    if (falling) {
                        int y = (SpriteEngine.spriteY[chickenSprite] >> 10);
                        // Height points per tick while airborne, counted in 140-unit bands up from
                        // just above the slider. At y 500 this gives (1161 - 500 - 41) / 140 = 4,
                        // worth 40 points each tick.
                        int relY = (1161-y-41)/140;
                        this.frames += relY*10;
                    }
                }

                // Burst of eggs around the chicken
                if (eggBurst != 0) {
                    // A burst after a slider hit starts one chicken height above it. The reset
                    // burst starts level with it.
                    int yOffset = -28;
                        if (eggBurst == 1) {
                            yOffset = 0;
                        }
                    eggBurst = 0;
                    
                        // Up to 10 eggs are spawned, but only as many as the 12 slots allow. Any
                        // that do not fit are skipped.
                        for (int n = 0; n < 10; n++) {
                            
                            int i;
                            if ((i = findFreeEggSlot()) != -1) {
                                eggSprites[i] = SpriteEngine.spawn(
                                    59, (SpriteEngine.spriteX[chickenSprite] >> 10) + Engine.random(48),
                                    (SpriteEngine.spriteY[chickenSprite] >> 10) + yOffset + Engine.random(56),
                                    SpriteEngine.STATE_ANIM_FLOAT + Engine.random(4),
                                    65,
                                    0,
                                    0);
                                {
                                    SpriteEngine.setTimer(eggSprites[i], 1, Engine.randomRange(1000, 2000));
                                    this.eggPhases[i] = Engine.random(256);
                                }
                            }
                        }
                    

                }

                // The largest x for a chick, in fixed point. Chicks that reach either side get
                // clamped and reversed.
                int maxX = (SpriteEngine.worldWidth - SpriteEngine.frameData[SpriteEngine.typeInfo[64][2]][4]) << 10;
                for (int i = SpriteEngine.firstSprite; i > -1; i = SpriteEngine.nextSprite[i]) {
                    if (SpriteEngine.spriteType[i] == 64) {

                        // Knocked chicks carry flag 8, which also hides their paint overlay. They
                        // come back only on a slider hit after their 10000 timer has expired.
                        if (paddleHit != 0 && (SpriteEngine.flags[i] & 8) != 0) {
                            int duration = SpriteEngine.getTimer(i, 1);
                            if (duration <= 0) {
                                SpriteEngine.setAnim(i, 0, 0, true);
                                SpriteEngine.flags[i] &= ~8;
                            }
                        }
                        if (SpriteEngine.spriteVelX[i] < 0 && SpriteEngine.spriteX[i] < 0) {
                            SpriteEngine.spriteX[i] = 0;
                            SpriteEngine.spriteVelX[i] = -SpriteEngine.spriteVelX[i];
                        } else if (SpriteEngine.spriteVelX[i] > 0 && SpriteEngine.spriteX[i] > maxX) {
                            SpriteEngine.spriteX[i] = maxX;
                            SpriteEngine.spriteVelX[i] = -SpriteEngine.spriteVelX[i];
                        }
                    }
                }
                break;

            case 3: // FALLING / DEATH
                // Waits for the lost-chicken delay. After it, the game moves either to game over
                // or back to a reset with the slider re-centered.
                if (SpriteEngine.getTimer(sliderSprite, 1) <= 0) {
                    Engine.textBuffers[3].delete(0, Engine.textBuffers[3].length());
                    int kind = 0;
                    boolean autoClose = true;
                    // Game over shows string 77 in hard mode, and otherwise string 78 followed by
                    // the score. The message stays until it is closed, because autoClose is false.
                    if (lives <= 0) {
                        state = 4;
                        
                        if (GameScene.hardMode) {
                            Engine.textBuffers[3].append(LocaleStrings.strings[77]);
                        } else {
                            Engine.textBuffers[3].append(LocaleStrings.strings[78]).append(frames);            
                        }

                        
                        kind = 2;
                        
                        if (GameScene.hardMode) {
                            kind = 2;
                        } else {
                            kind = 3;
                        }
                        autoClose = false;
                    } else {
                        state = 0;

                        Engine.textBuffers[3].append(LocaleStrings.strings[120]);
                        
                        kind = 1;
                        SpriteEngine.spriteX[sliderSprite] = sliderStartX;
                    }
                    SpriteEngine.showMessage(42, 16, Engine.screenHeight, 16, -1,
                            kind, autoClose);
                }
                break;

            case 4: // GAME OVER
                // Waits for the game-over message to close. The return skips egg drift, camera and
                // HUD updates for this tick.
                if (SpriteEngine.isBusy()) {
                    break;
                }
                if (GameScene.hardMode) {
                    Engine.inGame = false;
                    MenuState.leaveMenu(-1, -1);
                } else {
                    MenuState.startOverlay(124, 123, true, false);
                }

                return;

            case 5: // proceed to next level
                // Only hard mode enters states 5 and 6. When the message closes, setupLevel starts
                // the next level, already advanced in level, with fresh lives and a zero score.
                if (GameScene.hardMode) {
                    if (!SpriteEngine.isBusy()) {
                        setupLevel();
                        lives = 3;
                        frames = 0;
                        return;
                    }
                }
                break;
            case 6: // all levels cleared
                if (GameScene.hardMode) {
                    if (!SpriteEngine.isBusy()) {
                        SpriteEngine.finishScene();
                        return;
                    }
                }
                break;

        }

        // Timer 3 on the slider paces single eggs dropped from near the chicken's center, every
        // 250 to 500 ticks, in every state except reset.
        if (state != 0) {
            // periodic egg from the chicken
            if (SpriteEngine.getTimer(sliderSprite, 3) <= 0) {
                SpriteEngine.setTimer(sliderSprite, 3, Engine.randomRange(250, 500));
                int i;
                if ((i = findFreeEggSlot()) != -1) {
                    eggSprites[i] = SpriteEngine.spawn(
                            59, (SpriteEngine.spriteX[chickenSprite] >> 10) + 12,
                            (SpriteEngine.spriteY[chickenSprite] >> 10) + 14,
                            SpriteEngine.STATE_ANIM_FLOAT + Engine.random(4),
                            65,
                            0,
                            0);
                    {
                        SpriteEngine.setTimer(eggSprites[i], 1, Engine.randomRange(1000, 2000));
                        this.eggPhases[i] = Engine.random(256);
                    }
                }
            }
        }





        {

            // drifting eggs
            for (int iEgg = 0; iEgg < MAX_EGGS; iEgg++) {
                // -1 marks a free slot. Eggs are freed when their timer 1 runs out.
                if (eggSprites[iEgg] == -1)
                    continue;
                if (SpriteEngine.getTimer(eggSprites[iEgg], 1) > 0) {
                    // Sways each egg sideways along a sine wave while it sinks one pixel per tick.
                    // The phase resets to 0 instead of wrapping, so 250 + 12 becomes 0, not 6.
                    SpriteEngine.spriteX[eggSprites[iEgg]] += (SpriteEngine.sin(eggPhases[iEgg]));
                    eggPhases[iEgg] += 12;
                    if (eggPhases[iEgg] >= 256)
                        eggPhases[iEgg] = 0;
                    SpriteEngine.spriteY[eggSprites[iEgg]] += 1024;
                } else {
                    SpriteEngine.remove(eggSprites[iEgg]);
                    eggSprites[iEgg] = -1;
                }
            }


            if (!falling && SpriteEngine.velY[chickenSprite] < 0) {
                falling = true;
            }
            // While falling, the camera aims dropStep below the chicken, up to floorY. For
            // example, a chicken at the bottom keeps the camera at floorY.
            int iY = falling && SpriteEngine.spriteY[chickenSprite] + dropStep <= floorY ? 
                SpriteEngine.spriteY[chickenSprite] + dropStep: floorY;
            SpriteEngine.centerOn(SpriteEngine.spriteX[chickenSprite], iY, false);

            if (GameScene.hardMode && state == 1) {
                boolean skipLevel = false;
                // Debug shortcut: with code entry and debug both on, key 0x8000 (32768) counts the
                // level as cleared.
                if (MenuState.codeEntryOn && MenuState.debugOn)
                {
                    if ((Engine.keys & 0x8000) != 0)
                    {
                        if (!SpriteEngine.isBusy()) {
                            skipLevel = true;
                            Engine.clearKeys(32768);
                        }
                    }
                }
                // Checked every tick in hard play. level is advanced before the next setupLevel,
                // so that call already uses the next target. For example, reaching 1000 on level 0
                // moves the game to level 1, with a target of 2500.
                if (this.frames >= scoreTargets[level] || skipLevel) {


                    Engine.textBuffers[3].delete(0, Engine.textBuffers[3].length());

                    int kind = 0;
                    boolean autoClose = true;
                    // Clearing the third level sets this scene's bit in enabledMask and saves
                    // progress before the final message.
                    if (++this.level >= 3) {
                        if ((MenuState.enabledMask & (1<<unlockBit))==0){
                            MenuState.enabledMask |= 1<<unlockBit;
                        }
                        SpriteEngine.saveProgress();
                        Engine.textBuffers[3].append(LocaleStrings.strings[74]);
                        state = 6;
                        kind = 6;

                        autoClose = false;
                    } else {
                        Engine.textBuffers[3].append(LocaleStrings.strings[75]);


                        state = 5;
                    }

                    SpriteEngine.showMessage(42, 16, Engine.screenHeight, 16, -1,
                            kind, autoClose
                    );
                }
            }

            // Switches the inherited offsets between 52,1 during play and 0,0 in every other
            // state. needsInit is raised only on an actual change, and only when the engine is not
            // busy.
            if (state == 1) {
                if (!SpriteEngine.isBusy() && (offsetX != 52 || offsetY != 1)) {
                    offsetX = 52;
                    offsetY = 1;
                    needsInit = true;

                }
            } else if (!SpriteEngine.isBusy() && (offsetX != 0 || offsetY != 0)) {
                offsetX = 0;
                offsetY = 0;
                needsInit = true;
            }


            // Keeps the HUD copies in step with lives and score, flagging the changed value with
            // the same timer bits that setupLevel uses.
            if (this.cursorX != lives) {
                this.cursorX = lives;
                timer |= 1;
            }
            if (this.anchorX != frames) {
                this.anchorX = frames;
                timer |= 4;
            }
        }
    }

    /**
     * Returns the lowest free index in eggSprites, or -1 when all 12 slots hold an egg.
     */
    private static final int findFreeEggSlot() {
        for (int i = 0; i < MAX_EGGS; i++) {
            if (eggSprites[i] == -1) return i;
        }
        return -1;
    }

    /**
     * Writes lives, then the score. load must read them back in the same order.
     */
    public final void save(DataOutputStream dos) throws IOException {
        if (dos == null)
            return;
        dos.writeInt(lives);
        dos.writeInt(frames);
    }

    public final void load(DataInputStream dis) throws IOException {
        // The viewport and world size are set before the null check, because setupLevel reads
        // worldWidth to place the chicks.
        SpriteEngine.setViewport(22, width, height);
        SpriteEngine.worldWidth    = SpriteEngine.viewWidth;
        SpriteEngine.worldHeight = 1161;
        SpriteEngine.autoScroll     = false;

        if (dis == null)
            return;
        lives = dis.readInt();
        // The level index is not stored in the stream, so setupLevel uses whatever value level
        // holds at this point. It also puts state back to 0, so play resumes through the reset
        // sequence.
        frames = dis.readInt();

        this.needsInit = true;
        setupLevel();
    }

}
