/*
 * Runs one climbing level as a GameScene. buildLevel turns the level number into parameters from
 * columnRules, stacks horizontally sliding, wrapping tile rows 72 pixels apart, and spawns the
 * player, a rescue sprite, targets and type-39 pickups. Each update moves the rows and a
 * decorative background stripe, then drives the player through a phase state machine, using
 * claimRow, rowAt and columnAt to find the cell under the player; that lookup can also start drop
 * tiles or arm hazards. Taking every target pans the camera to the rescue sprite, and touching it
 * afterwards ends the level, while lost lives lead to a bouncing death and game over. paint draws
 * the same static grid below a 22-pixel top strip; save and load keep only difficulty, lives,
 * level and points, and a level must be built by enter or load before update uses playerIndex.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Every field is static, so the grid, row motion, phase and counters are shared by all instances
 * and survive a new instance; the constructor only allocates arrays that are still null.
 */
public final class PDA extends GameScene
{
    //--------------------------------------------------------------------------------------------------------------------------------

    static final int LEVEL_COUNT = 5;

    //--------------------------------------------------------------------------------------------------------------------------------

    private static final int[] levelOffsets = new int[] { 0, 2, 4, 6, 7 };

    //--------------------------------------------------------------------------------------------------------------------------------

    // start values, step per increase, levels per increase, limits
    private static final int[][] columnRules = new int[][]
    {
/*1*/	{  1,  0, 4,  1,  0, 1536, 1536 },
/*2*/	{  2,  1, 1,  1,  1,  153,  153 },
/*3*/	{  1,  1, 1,  1,  2,    1,    1 },
/*4*/	{ 25,  7, 14, 15, 5, 1536, 3072 }
    };
                            
    //--------------------------------------------------------------------------------------------------------------------------------

    private static int[] rowParams = null;

    //--------------------------------------------------------------------------------------------------------------------------------

    private static final int MAX_ROWS = 27;

    //--------------------------------------------------------------------------------------------------------------------------------

    private static final int T_DELETED = -1;

    /**
     * Cell codes in cellGrid: 0 is a gap, 1 a plain tile, 2 a hazard tile, 3 a drop tile nobody
     * has stepped on, and 4 to 32 a drop tile counting down to a gap, read by update, paint and
     * claimRow alike; T_DELETED (-1) also serves as the 'no row', 'no column' and 'place used'
     * marker.
     */
    private static final int T_EMPTY = 0;
    private static final int T_FREE  = 1;
    private static final int T_HAZARD = 2;
    private static final int T_DROP  = 3;

    //--------------------------------------------------------------------------------------------------------------------------------

    // { percentage of cells to place, placement flags }
    private static final int[][] tileKinds = new int[][]
    { 
/* 0*/	{  0, 0 },
/* 1*/	{  4, 1 },
/* 2*/	{  8, 1 },
/* 3*/	{ 12, 2 },
/* 4*/	{ 16, 3 },
/* 5*/	{ 20, 3 },
/* 6*/	{ 24, 3 },
/* 7*/	{ 28, 4 },
/* 8*/	{ 32, 5 },
/* 9*/	{ 36, 5 },
/*10*/	{ 40, 7 },
/*11*/	{ 44, 3 },
/*12*/	{ 48, 5 },
/*13*/	{ 52, 7 },
/*14*/	{ 56, 7 }
    };

    //--------------------------------------------------------------------------------------------------------------------------------

    private static int targetsLeft;
    
    //--------------------------------------------------------------------------------------------------------------------------------

    private static int targetExitX;
    /**
     * Both are in fixed point with 10 fractional bits, derived in buildLevel from entry 4 of
     * sprite type 41's size record; a collected target moves by targetSlideStep per frame until it
     * reaches targetExitX and then climbs off the top.
     */
    private static int targetSlideStep;

    //--------------------------------------------------------------------------------------------------------------------------------
    
    private static final int PS_GROUNDED = 0;
    /**
     * Phases 1 and 2 are airborne and measure the drop on landing; phases 3 to 5 end the game, the
     * last hard level or the current level.
     */
    private static final int PS_JUMPING  = 1;
    private static final int PS_FALLING  = 2;
    private static final int PS_GAME_OVER = 3;
    private static final int PS_DONE     = 4;
    private static final int PS_LEVEL_END = 5;
    private static final int PS_DYING    = 6;
    /**
     * Phases 7 and 8 freeze row motion and collisions while the camera pans to the rescue sprite
     * and back to the player.
     */
    private static final int PS_SHOW_RESCUE = 7;
    private static final int PS_PAN_BACK = 8;

    //--------------------------------------------------------------------------------------------------------------------------------

    private static int phase = PS_GROUNDED;
    /**
     * The phase that was running when the last target was taken, restored by PS_PAN_BACK once the
     * camera is back on the player.
     */
    private static int savedPhase = PS_GROUNDED;

    //--------------------------------------------------------------------------------------------------------------------------------

    private static int playerIndex    = -1;
    /**
     * Engine sprite slots; buildLevel fails when the player's spawn returns a negative slot, and
     * update indexes the engine arrays with playerIndex without further checks.
     */
    private static int rescueIndex    = -1;

    //--------------------------------------------------------------------------------------------------------------------------------
    
    private static int viewWidth   = Engine.screenWidth;
    /**
     * The playfield begins 22 pixels below the screen top, so paint clips to that band and update
     * treats 22 + viewHeight as the bottom edge for the stripe.
     */
    private static int viewHeight  = Engine.screenHeight - 22;
    
    //--------------------------------------------------------------------------------------------------------------------------------
    
    private static int currentRow;

    /**
     * Set by a head bump while protection counter 2 is not running, or by landing more than one
     * row lower; loseLife runs when the stun ends and clears the flag.
     */
    private static boolean lifeLossPending;
    /**
     * Flipped by a type-39 pickup effect; while set, every inner row moves by the negated
     * rowSpeed, both in update and when a dying player rides a row.
     */
    private static boolean reversed;
    
    //--------------------------------------------------------------------------------------------------------------------------------
    
    private static final int[] maxLateral   = new int[] { 0x00c00, 0x01000, 0x01400 };
    /**
     * Acceleration per frame and speed cap for the three lateral grades, in 1/1024 pixel: grade 0
     * adds 1 pixel per frame up to 3, grade 1 adds 2 up to 4, grade 2 adds 3 up to 5.
     */
    private static final int[] lateralStep  = new int[] { 0x00400, 0x00800, 0x00c00 };
    
    /**
     * Current grade into maxLateral and lateralStep, reset to 0 per level and moved only within 0
     * to 2 by pickup effects.
     */
    private static int lateralIndex;
    
    //--------------------------------------------------------------------------------------------------------------------------------

    private static final int columnCount = (viewWidth / 24) + 2;
    
    /**
     * Scratch list for placeCells: indices of the columns in the row being filled that are still
     * plain tiles.
     */
    private static int[] freeColumns = null;
     
    /**
     * Per-row state with row 0 at the bottom: speed and offset are fixed point, rowBaseY is the
     * world y of the tile tops, which is also where a standing player's feet are pinned.
     */
    private static int[] rowSpeed  = null;
    private static int[] rowOffset = null;
    private static int[] rowBaseY = null;
    
    /**
     * Sized for MAX_ROWS so the largest level fits; only the first rowParams[0] rows are filled
     * and read.
     */
    private static int[][] cellGrid = null;
    
    //--------------------------------------------------------------------------------------------------------------------------------
    
    private static final int leftBound  = -(((columnCount * 24) - viewWidth) >> 1) << 10;
    /**
     * leftBound is minus half the strip's overhang past the view, in fixed point: a 240-pixel view
     * gives 12 columns, a 288-pixel strip, leftBound -24 pixels and rightBound 264 pixels; the
     * player's x wraps by one strip width when it leaves this span.
     */
    private static final int rightBound = (viewWidth << 10) - leftBound;

    //--------------------------------------------------------------------------------------------------------------------------------

    private static int[] scratchA = null;
    private static int[] scratchB = null;

    //--------------------------------------------------------------------------------------------------------------------------------

    private static int targetRow;
    
    /**
     * While set, the player is held on its landing row and input is ignored until counter 1 runs
     * out.
     */
    private static boolean stunned;
    /**
     * Armed by claimRow when the player stands on a hazard cell while counter 2 is not running; it
     * causes a short hop and a lost life at the next grounded frame.
     */
    private static boolean onHazard;

    /**
     * Fixed-point strength of each death bounce in PS_DYING, started by loseLife and cut by a
     * quarter after every bounce.
     */
    private static int bounceSpeed;

    //--------------------------------------------------------------------------------------------------------------------------------

    private static int scrollOffset;
    /**
     * Background stripe position and speed in 1/1024 pixel; they only affect paint, never
     * gameplay.
     */
    private static int scrollSpeed;

    //--------------------------------------------------------------------------------------------------------------------------------
    
    private static int bestRow = 0;

    //--------------------------------------------------------------------------------------------------------------------------------
    
    public PDA()
    {
        // Arrays are allocated only when still null, so a later instance reuses the shared buffers
        // and whatever the previous level left in them.
        if (freeColumns == null) { freeColumns = new int[columnCount]; }
        
        if (rowSpeed  == null) { rowSpeed  = new int[MAX_ROWS]; }
        if (rowOffset == null) { rowOffset = new int[MAX_ROWS]; }
        if (rowBaseY  == null) { rowBaseY  = new int[MAX_ROWS]; }
        
        if (cellGrid == null) { cellGrid  = new int[MAX_ROWS][columnCount]; }

        if (scratchA == null) { scratchA  = new int[4]; }
        if (scratchB == null) { scratchB  = new int[4]; }

        if (rowParams == null) { rowParams = new int[7]; }
        
        //------------------------------------------------------------------------------------------------------------------------
        
        playerIndex = -1;
        
        offsetX       = 53;
        offsetY       = Engine.originY;
        zoom          = 3072;
        autoActivate  = true;

        spawnY = -6399;
        animFrame = 2132000;
        animStep  = 16772096;
        pageIndex  = -1;
        pageCount  = 16711680;

        sliderValue = -254;
        posX = 2132000;
        posY  = 16772096;
        posZ  = -1;
        widthHint  = 16711680;

        heightHint = -7038;
        padLeft = 2132000;
        padTop  = 16772096;
        padRight  = -1;
        padBottom  = 16711680;

        titleId = 70;
        lastHelpPage = 46;
        firstHelpPage = 46;

        doneHard     = true;
        doneEasy     = true;

        // Default name and score tables of ten entries each, the names identical in both pairs and
        // the scores falling by 3000 from 36000 to 9000.
        pilotNames = new String[]
        {
            "KID",
            "RVO",
            "PYX",
            "FBI",
            "WUQ",
            "KGB",
            "ZOV",
            "HIB",
            "YAF",
            "OQU"
        };
        pilotScores = new String[]
        {
            "36000",
            "33000",
            "30000",
            "27000",
            "24000",
            "21000",
            "18000",
            "15000",
            "12000",
             "9000"
        };
        rankNames = new String[]
        {
            "KID",
            "RVO",
            "PYX",
            "FBI",
            "WUQ",
            "KGB",
            "ZOV",
            "HIB",
            "YAF",
            "OQU"
        };
        rankScores = new String[]
        {
           "36000",
           "33000",
           "30000",
           "27000",
           "24000",
           "21000",
           "18000",
           "15000",
           "12000",
            "9000"
        };
    }

    //--------------------------------------------------------------------------------------------------------------------------------
    
    public final boolean enter(boolean isNew, boolean hard, int arg)
    {
        // The difficulty goes into the shared static flag that buildLevel reads to choose between
        // level and levelOffsets.
        GameScene.hardMode = hard;
        
        // The world is made exactly as wide as the view; horizontal travel is handled by wrapping
        // the rows and the player instead of widening the world.
        Engine.setViewport(22, viewWidth, viewHeight);
        Engine.worldWidth = Engine.viewWidth;
        Engine.cameraLocked = false;

        // Only a new game resets lives, level and points and builds a level; otherwise the state
        // left by load or an earlier session stays as it is. false comes only from buildLevel
        // failing to spawn the player.
        if (isNew)
        {
            lives = 2;
            level = 0;
            frames = 0;
            
            // The background stripe restarts at the engine's start position, converted to fixed
            // point.
            scrollOffset = Engine.scrollStart << 10;
   
            if (!buildLevel()) { return false; }
        }

        return true;
    }
    
    //--------------------------------------------------------------------------------------------------------------------------------

    private boolean buildLevel()
    {
        // Collected targets exit two sprite sizes inside the world's right edge and step half a
        // size per frame; both values use entry 4 of the size record of sprite type 41 and are
        // shifted into fixed point.
        targetExitX = Engine.worldWidth - (Engine.spriteSizes[Engine.typeInfo[41][2]][4] << 1);
        targetExitX <<= 10;
        targetSlideStep = Engine.spriteSizes[Engine.typeInfo[41][2]][4] >> 1;
        targetSlideStep <<= 10;
        
        //------------------------------------------------------------------------------------------------------------------------

        Engine.clearSprites();
        
        //------------------------------------------------------------------------------------------------------------------------

        int curLevel = hardMode ? levelOffsets[level] : level;
        
        // Hard mode maps levels 0 to 4 onto the easy progression through levelOffsets, so only
        // those five level values may reach it; easy mode uses level directly without bound, and
        // the limits in columnRules keep every parameter inside the arrays.
        for (int i = 0; i < rowParams.length; i++) { rowParams[i] = columnRules[0][i]; }
        if (curLevel > 0)
        {
            // Each parameter starts from columnRules row 0 and grows by its step at every level up
            // to curLevel that its interval divides. Level 4 traced: rows 1+8 = 9, tile kinds 4 to
            // 8, 5 targets, 2 pickups (at levels 2 and 4), speeds 1536 and 1536+4*153 = 2148, the
            // first speed being clamped back to its limit 1536.
            for (int l = 1; l <= curLevel; l++)
            {
                for (int i = 0; i < rowParams.length; i++)
                {
                    // A zero step or a non-positive interval leaves the parameter at its start
                    // value; the clamp direction follows the step's sign.
                    if ((columnRules[1][i] != 0) && (columnRules[2][i] > 0) && ((l % columnRules[2][i]) == 0))
                    {
                        rowParams[i] += columnRules[1][i];

                        if (columnRules[1][i] > 0)       { rowParams[i] = Math.min(rowParams[i], columnRules[3][i]); }
                        else if (columnRules[1][i] < 0)  { rowParams[i] = Math.max(rowParams[i], columnRules[3][i]); }
                    }
                }
            }
        }
        
        // Adds the still bottom and top rows, which carry no random cells: the row count runs 3,
        // 5, 7 and so on and stops at 25+2 = 27, exactly MAX_ROWS.
        rowParams[0] += 2;

        //--------------------------------------------------------------------------------------------------------------------------------

        if (lives < 2) { lives = 2; }

        // Every level begins grounded, unreversed and unstunned at speed grade 0, with best row 0
        // and at least two lives.
        phase = PS_GROUNDED;
        reversed = false;

        currentRow = 0;
        lifeLossPending = stunned = onHazard = false;

        lateralIndex = 0;
        bestRow = 0;
        
        //--------------------------------------------------------------------------------------------------------------------------------

        int y = 72 * (rowParams[0] - 1);
        
        // Row 0 sits at y = 72*(rows-1) and each higher row 72 pixels less, so the top row's tiles
        // start at y 0 and the world ends at the bottom of row 0's 24-pixel tiles.
        Engine.worldHeight = y + 24;

        // Player and rescue sprites both start on row 0, the rescue 24 pixels to the player's
        // left; the rescue stays in its fallen state until the last target has been taken.
        playerIndex = Engine.spawn(37, 60, y, Engine.idleState, 0, 0, 0);
        rescueIndex = Engine.spawn(42, 36, y, Engine.fallenState, 0, 0, 0);
        
        //--------------------------------------------------------------------------------------------------------------------------------

        if (playerIndex < 0) { return false; }

        //--------------------------------------------------------------------------------------------------------------------------------

        for (int row = 0; row < rowParams[0]; row++)
        {
            // Every row is first filled with plain tiles; the bottom and top rows keep that, with
            // speed 0 and offset 0, so they never move.
            rowOffset[row] = 0;
            rowBaseY[row]  = y;
                
            for (int col = 0; col < columnCount; col++) { cellGrid[row][col] = T_FREE; }
                
            if ((row != 0) && (row != (rowParams[0] - 1)))
            {
                // Inner rows interpolate linearly between the two tile-kind indices and the two
                // speeds. With 11 rows and kinds 4 to 8 the divisor is 9: row 1 gets kind 4, row 5
                // gets 4 + 16/9 = 5, and row 9 gets 4 + 32/9 = 7.
                int step = (rowParams[2] - rowParams[1]);
                int probability = rowParams[1] + ((step * (row - 1)) / (rowParams[0] - 2));
                
                // count is the kind's percentage of the columns past the first three; with 12
                // columns, kind 8 (32 percent) gives 9*32/100 = 2 cells.
                int count = ((columnCount - 3) * tileKinds[probability][0]) / 100;

                int speed  = rowParams[5] + (((rowParams[6] - rowParams[5]) * (row - 1)) / (rowParams[0] - 2));
                
                int wall = 0;
                int hazards = 0;
                int fill  = 0;
                
                // Flag 2 enables drop and empty cells, flag 4 enables hazard cells; each draw takes
                // its share from what remains so the three never exceed count.
                if (((tileKinds[probability][1] & 2) != 0) && (count > 0)) { wall = Engine.random(count + 1); count -= wall; }
                if (((tileKinds[probability][1] & 4) != 0) && (count > 0)) { hazards = Engine.random(count + 1); count -= hazards; }
                if (((tileKinds[probability][1] & 2) != 0) && (count > 0)) { fill = Engine.random(count + 1); }

                // Even rows get a positive speed and odd rows a negative one, so neighbouring rows
                // slide in opposite directions.
                if ((row & 1) == 0) { rowSpeed[row]  = speed; }
                else                { rowSpeed[row]  = -speed; }

                // Every inner row therefore keeps at least this one gap, whatever the random
                // placement does.
                cellGrid[row][1] = T_EMPTY;

                // Each kind is capped separately: at most 4 drops, 4 gaps and 3 hazard cells per
                // row.
                placeCells(row, T_DROP, Math.min(wall, 4));
                // Drops are placed before gaps and hazards, and each later call only sees cells
                // still plain, so no kind overwrites another.
                placeCells(row, T_EMPTY, Math.min(fill, 4));
                placeCells(row, T_HAZARD, Math.min(hazards, 3));
                
                // Start offsets are random pixels from -24 up to the screen width, the same span
                // update wraps them into, then shifted into fixed point.
                rowOffset[row] = Engine.randomRange(-24, Engine.screenWidth);
                rowOffset[row] <<= 10;
            }
            else { rowSpeed[row]  = 0; }
                
            y -= 72;
        }

        //--------------------------------------------------------------------------------------------------------------------------------
                
        int[][] places = new int[rowParams[0]][5];
        // Five candidate x positions per row spread evenly from 24 to the view width minus 24; a
        // 240-pixel view gives offset 48 and positions 24, 72, 120, 168 and 216. A used position
        // becomes T_DELETED, so pickups and targets never share a spot.
        int offset = (Engine.viewWidth - 48) / 4;
            
        for (int i = 0; i < places.length; i++)
        {
            for (int j = 0; j < 5; j++) { places[i][j] = 24 + (offset * j); }
        }

        //--------------------------------------------------------------------------------------------------------------------------------

        if (rowParams[4] > 0)
        {
            // Pickups go on every offs-th row downward from row rows-3; 11 rows and 2 pickups give
            // offs 4, hence rows 8 and 4. With the growth rates in columnRules the lowest row
            // chosen stays at 1 or above.
            int offs = (rowParams[0] - 3) / rowParams[4];
            if (offs < 1) { offs = 1; }

            int curRow = rowParams[0] - 3;

            for (int di = 0; di < rowParams[4]; di++)
            {
                int curPlace = 0;

                // Each pickup row is distinct and has five places, so this retry finds an unused
                // one at once or after a few draws.
                do { curPlace = Engine.random(5); } while (places[curRow][curPlace] == T_DELETED);

                Engine.spawn(39, places[curRow][curPlace], rowBaseY[curRow] - 12, 0, 0, 0, 0);
                places[curRow][curPlace] = T_DELETED;

                curRow -= offs;
            }            
        }
        
        //--------------------------------------------------------------------------------------------------------------------------------
        
        targetsLeft = rowParams[3];

        // The first target goes on the top inner row and the second on row 1; any further target
        // picks random inner rows until one still has an unused place.
        if (rowParams[3] > 0)
        {
            for (int ti = 0; ti < rowParams[3]; ti++)
            {
                int curRow = 0;
                int curPlace = 0;

                // draws a row number that is not used
                if (ti >= 2) { Engine.random(rowParams[0] - 2); }

                if (ti < 2) { curRow = ti == 0 ? rowParams[0] - 2 : 1; }
                else
                {
                    do
                    {
                        curRow = 1 + Engine.random(rowParams[0] - 2);

                        int count = 0;
                        // A row counts only its unused places; a row with none is drawn again.
                        for (int i = 0; i < 5; i++) { if (places[curRow][i] > -1) { count++; } }

                        if (count != 0) { break; }

                    } while (true);
                }

                do { curPlace = Engine.random(5); } while (places[curRow][curPlace] == T_DELETED);

                // Targets are drawn 6 pixels higher than pickups on the same tile top.
                Engine.spawn(41, places[curRow][curPlace], rowBaseY[curRow] - 12 - 6, 0, 0, 0, 0);

                places[curRow][curPlace] = T_DELETED;
            }
        }

        //--------------------------------------------------------------------------------------------------------------------------------

        Engine.textBuffers[3].delete(0, Engine.textBuffers[3].length());
        // The level banner is string 73 followed by the 1-based level number.
        Engine.textBuffers[3].append(LocaleStrings.strings[73]);
        Engine.textBuffers[3].append(level + 1);
        
        Engine.showMessage(42, 16, Engine.screenHeight, 16, -1, 1, true);
        
        //--------------------------------------------------------------------------------------------------------------------------------

        if (Engine.worldHeight < Engine.viewHeight) { Engine.centerOn(((Engine.viewWidth >> 1) << 10), ((Engine.viewHeight >> 1) << 10), false); }
        else                                     { Engine.centerOn(Engine.spriteX[playerIndex], Engine.spriteY[playerIndex], false); }

        //--------------------------------------------------------------------------------------------------------------------------------
        
        cursorX = lives;

        // cursorX mirrors lives, targetX the points kept in frames or a fixed constant in hard
        // mode, anchorX targetsLeft or a constant once none remain; timer 7 sets all three bits
        // that update later sets one at a time: 1 after lives change, 2 after points change, 4
        // after a target is taken.
        if (hardMode) { targetX = 536870912; }
        else          { targetX = frames; }

        anchorX = (targetsLeft <= 0) ? 268435466 : targetsLeft;
        
        timer = 7;
        
        return true;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public final void paint(Graphics g)
    {
        // Fills the playfield below the 22-pixel top strip, then draws the background stripe, the
        // row tiles and finally the engine's sprites on top of them.
        g.setColor(8421504);

        g.setClip(0, 22, viewWidth, viewHeight);
        g.fillRect(0, 22, viewWidth, viewHeight);

        //--------------------------------------------------------------------------------------------------------------------------------

        int animChance = Engine.random(1000);
        // When random(1000) exceeds 980 the stripe is shifted by a random amount for this paint
        // only; the saved offset is put back afterwards, so the jitter never reaches update.
        int savedOffset = scrollOffset;
        
        if (animChance > 980) { scrollOffset += (Engine.random((animChance & 1) == 0 ? 24 : -24) << 10); }

        //--------------------------------------------------------------------------------------------------------------------------------
        
        for (int y = (scrollOffset >> 10) - 24; y > -24; y -= 24)
        {
            for (int x = 0; x < Engine.screenWidth; x += 96)
            {
                Engine.drawSprite(g, 40, 0, x, y, 20, true, 0, 22, viewWidth, viewHeight);
            }
        }

        // Frame 1 of sprite 40 draws the stripe itself; frame 0 tiles fill every 24-pixel band
        // above and below it, each tile 96 pixels wide across the screen.
        int stripeY = scrollOffset >> 10;
        for (int x = 0; x < Engine.screenWidth; x += 96)
        {
            Engine.drawSprite(g, 40, 1, x, stripeY, 20, true, 0, 22, viewWidth, viewHeight);
        }

        for (int y = (scrollOffset >> 10) + 24; y < 22 + viewHeight; y += 24)
        {
            for (int x = 0; x < Engine.screenWidth; x += 96)
            {
                Engine.drawSprite(g, 40, 0, x, y, 20, true, 0, 22, viewWidth, viewHeight);
            }
        }

        if (animChance > 980) { scrollOffset = savedOffset; }

        //--------------------------------------------------------------------------------------------------------------------------------

        for (int row = 0; row < rowParams[0]; row++)
        {
            // Screen position comes from the fixed-point row offset minus the camera, with viewTop
            // added so rows line up with the playfield.
            int x = (rowOffset[row] >> 10) - Engine.cameraX;
            int y = rowBaseY[row] - Engine.cameraY + Engine.viewTop;

            for (int col = 0; col < columnCount; col++)
            {
                int cell = cellGrid[row][col];
                   
                // Gaps draw nothing; codes 3 and up are drop tiles, 1 uses frame 0 and 2 (hazard)
                // frame 2.
                if (cell != T_EMPTY)
                {
                    if (cell >= T_DROP)
                    {
                        // a dropping tile is cut off from below while its counter runs
                        int offset = 24 - (cell - T_DROP) + 1;
                        // offset is 28 minus the code: 25 for an untouched drop (3), 24 at 4 and
                        // -4 at 32, so the visible part loses one pixel per frame and ends at
                        // screen y + offset through the clip height.
                        int cutHeight = y + offset;
                        boolean visible = true;

                        // Nothing shows once that edge is above the playfield top; below the
                        // playfield the clip is simply its full height.
                        if (cutHeight <= 22) { visible = false; }
                        else if (cutHeight > 22 + viewHeight) { cutHeight = viewHeight; }
                        else { cutHeight = y + offset - 22; }

                        if (visible) { Engine.drawSprite(g, 36, 1, x, y, 20, true, 0, 22, viewWidth, cutHeight); }
                    }
                    else
                    {
                        Engine.drawSprite(g, 36, cell == T_FREE ? 0 : 2, x, y, 20, true, 0, 22, viewWidth, viewHeight);
                    }
                }

                // A column pushed past the view's right edge is drawn one strip width to the left,
                // so each row appears as an endless band.
                x += 24;
                if (x > viewWidth) { x -= (24 * columnCount); }
            }
        }

        //--------------------------------------------------------------------------------------------------------------------------------

        Engine.drawSprites(g, 0, 22, viewWidth, viewHeight);
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public final void update()
    {
        //--------------------------------------------------------------------------------------------------------------------------------

        if (((scrollOffset >> 10) >= (22 + viewHeight)) && (Engine.random(1000) > 960))
        { 
            // After the stripe leaves the bottom it restarts 2 pixels above the top at 0.75 pixel
            // per frame when random(1000) exceeds 960; otherwise it keeps moving and, when
            // random(1000) exceeds 980, takes a new speed of 192 to 768 (0.19 to 0.75 pixel per
            // frame).
            scrollOffset = -2048;
            scrollSpeed = 768;
        }
        else
        {
            if (Engine.random(1000) > 980) { scrollSpeed = Engine.randomRange(192, 768); }
            scrollOffset += scrollSpeed;
        }
        
        //--------------------------------------------------------------------------------------------------------------------------------
  
        if ((phase != PS_SHOW_RESCUE) && (phase != PS_PAN_BACK))
        {
            // Row motion and drop countdowns run before the busy and idle check below, so rows
            // move even before the player becomes active; only the rescue pan stops them.
            for (int row = 1; row < rowParams[0] - 1; row++)
            {
                if (!reversed) { rowOffset[row] += rowSpeed[row]; }
                else           { rowOffset[row] -= rowSpeed[row]; }
                
                // Offsets wrap by one strip width to stay between -24 pixels and the screen width,
                // the range they started in.
                if (rowOffset[row] < -24576)                                  { rowOffset[row] += (24 * columnCount) << 10; }
                else if (rowOffset[row] > (Engine.screenWidth << 10))     { rowOffset[row] -= (24 * columnCount) << 10; }
            }
        
            for (int row = 1; row < rowParams[0] - 1; row++)
            {
                for (int col = 0; col < columnCount; col++)
                {
                    // Only triggered drops (codes above 3) count down; an untouched drop stays 3
                    // until claimRow runs on it. From 4, a cell takes 29 frames to pass 32 and
                    // become a gap.
                    if (cellGrid[row][col] > T_DROP)
                    {
                        cellGrid[row][col]++;
                    
                        if (cellGrid[row][col] > 32) { cellGrid[row][col] = T_EMPTY; }
                    }
                }
            }
            
            //--------------------------------------------------------------------------------------------------------------------------------

            int scrollWidth = (columnCount * 24) << 10;

            // The player wraps by the same strip width, keeping its x between leftBound and
            // rightBound.
            if (Engine.spriteX[playerIndex] > rightBound) { Engine.spriteX[playerIndex] -= scrollWidth; }
            else if (Engine.spriteX[playerIndex] < leftBound) { Engine.spriteX[playerIndex] += scrollWidth; }
        }
        
        //--------------------------------------------------------------------------------------------------------------------------------

        if (!Engine.isBusy() && (Engine.spriteState[playerIndex] != Engine.idleState))
        {
            //--------------------------------------------------------------------------------------------------------------------------------
            
            // the flag toggles every frame while the counter runs
            if ((Engine.getCounter(playerIndex, 2) > 0) && ((Engine.spriteFlags[playerIndex] & 8) == 0)) { Engine.spriteFlags[playerIndex] |= 8; }
            else { Engine.spriteFlags[playerIndex] &= ~8; }
            
            //--------------------------------------------------------------------------------------------------------------------------------

            if ((MenuState.codeEntryOn && MenuState.debugOn) && ((Engine.keys & 0x8000) != 0) && !Engine.isBusy()) { phase = PS_LEVEL_END; }
            
            //--------------------------------------------------------------------------------------------------------------------------------
            
            switch (phase)
            {
                // The phases below run only while the engine is not busy and the player has left
                // its spawn idle state. Grounded: claimRow re-checks the cell under the feet each
                // frame, which may start a drop or arm onHazard; losing the cell turns into a
                // fall.
                case PS_GROUNDED:
                {
                    //--------------------------------------------------------------------------------------------------------------------------------
        
                    int attr = claimRow(playerIndex);
                    if (attr != T_DELETED)
                    {
                        currentRow = attr;

                        // Pins the feet to the row's tile top and cancels any vertical speed while
                        // standing.
                        Engine.spriteY[playerIndex] = rowBaseY[currentRow] << 10;
                        Engine.spriteVy[playerIndex] = 0;
           
                        //------------------------------------------------------------------------------------------------------------------------
                        
                        if (onHazard && !stunned)
                        {
                            // A hazard launches a hop with half the vertical value of a normal
                            // jump (-12288 against -24576); onHazard stays set, so the life is
                            // taken at the next grounded frame by the check after this switch.
                            Engine.setVelocity(playerIndex, 0, -12288, 268435456, Engine.launchAnim, -1);
                            phase = PS_JUMPING;

                            // The row left is the starting row, so landing back on it measures
                            // zero rows and causes no stun.
                            targetRow = attr;
                            break;
                        }
                        
                        if (!stunned)
                        {        
                            //------------------------------------------------------------------------------------------------------------------------
        
                            if ((Engine.keys & 0x1000) != 0)
                            {
                                // Keys 0x1000 and 0x2000 accelerate by the current grade up to its
                                // cap; with neither held the speed drops by 2 pixels per frame and
                                // snaps to zero below that, so 3 pixels per frame becomes 1 and
                                // then 0.
                                Engine.spriteVx[playerIndex] -= lateralStep[lateralIndex];
                                if (Engine.spriteVx[playerIndex] < -maxLateral[lateralIndex]) { Engine.spriteVx[playerIndex] = -maxLateral[lateralIndex]; }
                    
                                Engine.setAnim(playerIndex, Engine.dirLeft, 0, false);
                            }
                            else if ((Engine.keys & 0x2000) != 0)
                            {
                                Engine.spriteVx[playerIndex] += lateralStep[lateralIndex];
                                if (Engine.spriteVx[playerIndex] > maxLateral[lateralIndex]) { Engine.spriteVx[playerIndex] = maxLateral[lateralIndex]; }
                    
                                Engine.setAnim(playerIndex, Engine.dirRight, 0, false);
                            }
                            else
                            {
                                if (Math.abs(Engine.spriteVx[playerIndex]) < 0x00800) { Engine.spriteVx[playerIndex] = 0; Engine.setAnim(playerIndex, 0, 0, false); }
                                else if (Engine.spriteVx[playerIndex] > 0)            { Engine.spriteVx[playerIndex] -= 0x00800; }
                                else if (Engine.spriteVx[playerIndex] < 0)            { Engine.spriteVx[playerIndex] += 0x00800; }
                            }
                        
                            // Either bit of 0x24000 starts a jump; clearKeys is given the same
                            // mask (147456 is 0x24000).
                            if ((Engine.keys & 0x24000) != 0)
                            {
                                Engine.clearKeys(147456);

                                Engine.setVelocity(playerIndex, 0, -24576, 268435456, Engine.launchAnim, -1);
                                phase = PS_JUMPING;

                                Engine.sound.playSound((byte) 3, 128, 1);
                            }
                        }
        
                        break;
                    }
                    else
                    {    
                        //------------------------------------------------------------------------------------------------------------------------

                        phase = PS_FALLING;
                        // A fall that starts from a row records that row, so dropping to the row
                        // just below measures one row (stun only), while any farther drop also
                        // arms lifeLossPending.
                        targetRow = rowAt((Engine.spriteY[playerIndex] >> 10), true);
                        
                        //------------------------------------------------------------------------------------------------------------------------

                        int anim = Engine.rightAnim;
                        // Keeps the facing of the lateral motion while falling.
                        if (Engine.spriteVx[playerIndex] < 0) { anim = Engine.leftAnim; }

                        Engine.setAnim(playerIndex, anim, 0, false);

                        break;
                    }
                }

                //--------------------------------------------------------------------------------------------------------------------------------

                case PS_JUMPING:
                {
                    // Once vertical speed turns positive the apex is passed; without overlap rowAt
                    // accepts feet up to 47 pixels above a tile top, so an apex that clears a row
                    // records that row and landing on it measures zero rows.
                    if (Engine.spriteVy[playerIndex] > 0)
                    {
                        targetRow = rowAt((Engine.spriteY[playerIndex] >> 10), false);
                        phase = PS_FALLING;
                        
                        break;
                    }
                    
                    // Head check at the sprite's top edge: any non-gap cell there, plain, hazard
                    // or drop, stops the jump.
                    int row = rowAt((Engine.spriteY[playerIndex] >> 10) - Engine.height[playerIndex], true);
                    
                    int attr = row == T_DELETED ? T_DELETED : cellGrid[row][columnAt(row, Engine.spriteX[playerIndex] >> 10)];
                    
                    if (attr > 0)
                    {
                        Engine.spriteVy[playerIndex] = 0;
                        
                        phase = PS_FALLING;
                        targetRow = row;
                        
                        // Recording the bumped row makes the landing below measure at least one
                        // row, so the player is stunned; if counter 2 is not running the bump also
                        // costs a life when the stun ends.
                        Engine.setCounter(playerIndex, 1, 500);
                        
                        if (Engine.getCounter(playerIndex, 2) <= 0) { lifeLossPending = true; }
                    }
                    
                    break;
                }
                
                //--------------------------------------------------------------------------------------------------------------------------------

                case PS_FALLING:
                {
                    // Falling speed is capped at 10 pixels per frame.
                    if (Engine.spriteVy[playerIndex] > 10240) { Engine.spriteVy[playerIndex] = 10240; }
                
                    int attr = claimRow(playerIndex);
                    if (attr != T_DELETED)
                    {
                        currentRow = attr;
                        
                        Engine.spriteVx[playerIndex] = 0;
                        Engine.spriteVy[playerIndex] = 0;
                                    
                        // Rows dropped are the start row minus the landing row, zero when no start
                        // row was found; start row 5 landing on row 4 gives 1, a stun of counter 1
                        // (500) only.
                        int row = targetRow != T_DELETED ? targetRow - attr : 0;
                    
                        phase = PS_GROUNDED;
                    
                        if (row > 0)
                        {   
                            stunned = true;

                            Engine.setCounter(playerIndex, 1, 500);
                            
                            // Landing more than one row lower without a pending hazard arms
                            // lifeLossPending, which costs a life when the stun ends.
                            if ((row > 1) && !onHazard) { lifeLossPending = true; }
                        }
                    }
                    
                    break;
                }
                
                //--------------------------------------------------------------------------------------------------------------------------------
                
                case PS_GAME_OVER:
                {
                    // Waits until the engine is no longer busy, then hard mode leaves to the menu
                    // and easy mode opens overlay 124/123; returning skips the rest of update.
                    if (!Engine.isBusy())
                    {
                        if (hardMode) { Engine.inGame = false; MenuState.leaveMenu(-1, -1); }
                        else          { MenuState.startOverlay(124, 123, true, false); }
                        
                        return; 
                    }
                    
                    break;
                }

                //--------------------------------------------------------------------------------------------------------------------------------

                case PS_DONE:
                {
                    // Only the last hard level leads here; the scene finishes once the engine is
                    // no longer busy.
                    if (hardMode && !Engine.isBusy()) { Engine.finishScene(); return; }
                    
                    break;
                }
                
                //--------------------------------------------------------------------------------------------------------------------------------
                
                case PS_LEVEL_END:
                {        
                    // With code entry, debug mode and key 0x8000 together the walk-off wait is
                    // skipped and the level ends at once.
                    boolean active = (MenuState.codeEntryOn && MenuState.debugOn) && ((Engine.keys & 0x8000) != 0);
                    
                    int state = Engine.spriteState[playerIndex], frame = Engine.animFrames[playerIndex] + 2;

                    // HOLD marks the animation frame that ends the walk
                    if (active || ((state == Engine.walkState) && (Engine.animScripts[state][frame] == Engine.HOLD) && !Engine.isBusy()))
                    {
                        // Clearing the debug key makes one press skip one level. Easy mode keeps
                        // counting levels past LEVEL_COUNT and builds each directly from the level
                        // number.
                        if (active) { Engine.clearKeys(32768); }
                        
                        //--------------------------------------------------------------------------------------------------------------------------------

                        level++;

                        // Finishing hard mode unlocks this game's bit in MenuState.enabledMask and
                        // shows the end message.
                        if (hardMode && (level >= LEVEL_COUNT))
                        {
                            if ((MenuState.enabledMask & (1 << unlockBit)) == 0) { MenuState.enabledMask |= 1 << unlockBit; }
                            
                            Engine.closeDialog();
                            
                            Engine.textBuffers[3].delete(0, Engine.textBuffers[3].length());
                            Engine.textBuffers[3].append(LocaleStrings.strings[74]);

                            Engine.showMessage(42, 16, Engine.screenHeight, 16, -1, 6, false);

                            phase = PS_DONE;
                            
                            break;
                        }
                        
                        //--------------------------------------------------------------------------------------------------------------------------------        
                
                        buildLevel();
                    }
                
                    break;
                }

                //--------------------------------------------------------------------------------------------------------------------------------
   
                case PS_DYING:
                {
                    //--------------------------------------------------------------------------------------------------------------------------------

                    int attr = claimRow(playerIndex);
                    // Dying: while a cell is under the player it is pinned to that row and given
                    // the row's speed, so the body rides the strip between bounces.
                    if (attr != T_DELETED)
                    {
                        currentRow = attr;

                        Engine.spriteY[playerIndex] = rowBaseY[currentRow] << 10;
                        Engine.spriteVy[playerIndex] = 0;
                    
                        if (!reversed) { Engine.spriteVx[playerIndex] = rowSpeed[attr]; }
                        else           { Engine.spriteVx[playerIndex] = -rowSpeed[attr]; }
                    }

                    // Falling is capped at 20 pixels per frame; zero vertical speed, as set just
                    // above on a row, lets the next bounce or the game over happen.
                    if (Engine.spriteVy[playerIndex] > 20480) { Engine.spriteVy[playerIndex] = 20480; break; }
                    else if (Engine.spriteVy[playerIndex] == 0)
                    {
                        //--------------------------------------------------------------------------------------------------------------------------------

                        if ((bounceSpeed >> 10) == 0)
                        {   
                            // Bounces go on until bounceSpeed's whole part is zero: 12288 loses a
                            // quarter each time (9216, 6912, 5184 and so on) and after nine
                            // bounces is 924, which ends the game.
                            phase = PS_GAME_OVER;
                            Engine.spriteFlags[playerIndex] &= 0xefffffff;

                            Engine.textBuffers[3].delete(0, Engine.textBuffers[3].length());
                            // Easy mode appends the points total to string 78; hard mode shows
                            // string 77 alone.
                            if (hardMode) { Engine.textBuffers[3].append(LocaleStrings.strings[77]); }
                            else          { Engine.textBuffers[3].append(LocaleStrings.strings[78]); Engine.textBuffers[3].append(frames); }
                            
                            Engine.showMessage(42, 16, Engine.screenHeight, 16, -1, hardMode ? 2 : 3, false);
                            
                            break;
                        }
                        
                        //--------------------------------------------------------------------------------------------------------------------------------

                        if (Engine.animScripts[Engine.spriteState[playerIndex]][Engine.animFrames[playerIndex] + 2] == Engine.HOLD)
                        {
                            // Each bounce waits for the current animation's HOLD frame, then
                            // relaunches with 192 plus a random horizontal offset and the current
                            // bounceSpeed.
                            Engine.setKinematics(playerIndex, 192 + Engine.random(20) - 10, bounceSpeed, 268435456, -1, -1);
                            
                            bounceSpeed -= (bounceSpeed >> 2);
                        }
                    }

                    break;
                }

                //--------------------------------------------------------------------------------------------------------------------------------

                case PS_SHOW_RESCUE:
                { 
                    // Rows are frozen while the camera moves to the rescue sprite; every path of
                    // this phase returns, so no collisions, scoring or player camera run.
                    if (Engine.worldHeight < Engine.viewHeight) { Engine.centerOn(((Engine.viewWidth >> 1) << 10), ((Engine.viewHeight >> 1) << 10), false); }
                    else                                     { Engine.centerOn(Engine.spriteX[rescueIndex], Engine.spriteY[rescueIndex], true); }
                    
                    if (Engine.cameraMoving) { return; }
                    
                    // The first settled frame switches the rescue to its rescue animation with
                    // counter 1 at 1000; later frames wait for that counter to run out before
                    // panning back.
                    if (Engine.spriteState[rescueIndex] != Engine.fallenState)
                    {
                        if (Engine.getCounter(rescueIndex, 1) <= 0) { phase = PS_PAN_BACK; }
                        return; 
                    }
                    
                    Engine.setAnim(rescueIndex, Engine.rescueState, 0, true);
                    Engine.setCounter(rescueIndex, 1, 1000);
                    
                    return;
                }

                //--------------------------------------------------------------------------------------------------------------------------------
                
                case PS_PAN_BACK:
                {
                    // Pans back to the player, then resumes the saved phase and clears the
                    // player's flag 0x10 set when the last target was taken.
                    if (Engine.worldHeight < Engine.viewHeight) { Engine.centerOn(((Engine.viewWidth >> 1) << 10), ((Engine.viewHeight >> 1) << 10), false); }
                    else                                     { Engine.centerOn(Engine.spriteX[playerIndex], Engine.spriteY[playerIndex], true); }

                    if (Engine.cameraMoving) { return; }
                    
                    phase = savedPhase;
                    Engine.spriteFlags[playerIndex] &= ~0x10;
                    
                    return;
                }
                
                default:
                    break;
            }
            
            //--------------------------------------------------------------------------------------------------------------------------------
            
            if (onHazard && (phase == PS_GROUNDED))
            {
                //--------------------------------------------------------------------------------------------------------------------------------
        
                int attr = claimRow(playerIndex);
                // A hazard armed while grounded costs a life once the player is on a row again;
                // counter 2 is set to 3000 here and again by loseLife, unless the lives have run
                // out.
                if (attr != T_DELETED)
                {
                    currentRow = attr;
                        
                    Engine.spriteY[playerIndex] = rowBaseY[currentRow] << 10;
                    Engine.spriteVx[playerIndex] = 0;
                    Engine.spriteVy[playerIndex] = 0;

                    Engine.setCounter(playerIndex, 2, 3000);

                    onHazard = false;        
                    loseLife();
                }
            }
            else if (stunned)
            {
                // A stunned player on the ground plays the walk animation; airborne phases keep
                // their own.
                if ((phase != PS_FALLING) && (phase != PS_JUMPING)) { Engine.setAnim(playerIndex, Engine.walkAnim, 0, false); }
                
                int attr = claimRow(playerIndex);
                if (attr != T_DELETED)
                {
                    // The stunned player is held on the row with no speed; a pending life loss is
                    // applied only when control returns.
                    currentRow = attr;
                        
                    Engine.spriteY[playerIndex] = rowBaseY[currentRow] << 10;
                    Engine.spriteVx[playerIndex] = 0;
                    Engine.spriteVy[playerIndex] = 0;

                    // The stun lasts until counter 1 (set to 500 on landing) runs out.
                    if (Engine.getCounter(playerIndex, 1) <= 0)
                    {
                        stunned = false;
                        phase = PS_GROUNDED;
                        
                        if (lifeLossPending) { loseLife(); }
                    }
                }
            }
            
            //--------------------------------------------------------------------------------------------------------------------------------

            if (Engine.worldHeight < Engine.viewHeight) { Engine.centerOn(((Engine.viewWidth >> 1) << 10), ((Engine.viewHeight >> 1) << 10), false); }
            else                                     { Engine.centerOn(Engine.spriteX[playerIndex], Engine.spriteY[playerIndex] + 12288, true); }
            
            //--------------------------------------------------------------------------------------------------------------------------------

            if ((phase != PS_DYING) && (phase != PS_GAME_OVER) && (phase != PS_DONE))
            {
                //--------------------------------------------------------------------------------------------------------------------------------

                int rx = Engine.spriteX[playerIndex] - ((Engine.width[playerIndex] >> 1) << 10);
                // Boxes are anchored at the bottom centre: x minus half the width, y minus the
                // height, all in fixed point.
                int ry = Engine.spriteY[playerIndex] - (Engine.height[playerIndex] << 10);
                
                int rw = Engine.width[playerIndex] << 10;
                int rh = Engine.height[playerIndex] << 10;

                //--------------------------------------------------------------------------------------------------------------------------------
                
                for (int i = Engine.firstSprite; i > -1; i = Engine.nextSprite[i])
                {
                    boolean hit;

                    // Only sprite types 39, 41 and 42 are tested; every other sprite counts as no
                    // hit.
                    switch (Engine.spriteType[i])
                    {
                        case 39:
                        case 41:
                        case 42:
                        {                          
                            hit = Engine.intersects(rx,
                                                  ry, 
                                                  rw, 
                                                  rh, 
                                                  Engine.spriteX[i] - ((Engine.width[i] >> 1) << 10),
                                                  Engine.spriteY[i] - (Engine.height[i] << 10),
                                                  Engine.width[i] << 10,
                                                  Engine.height[i] << 10);
                        
                            break;
                        }
                        
                        default:
                        {
                            hit = false;

                            break;
                        }
                    }
                    
                    //--------------------------------------------------------------------------------------------------------------------------------
                    
                    if (hit)
                    {
                        switch (Engine.spriteType[i])
                        {
                            case 39:
                            {
                                // Type 39 is removed through flag 4, the same flag the erase pass
                                // sets, and adds 250 points.
                                Engine.spriteFlags[i] |= 4;
                                
                                frames += 250;
                                timer |= 2;
                                
                                // picks a random effect that can still be applied
                                int dir = -1;
                                
                                // Draws again until an effect applies; case 3 always applies, so
                                // the loop ends. The effects raise or lower the lateral grade
                                // within 0 to 2, add a life up to 4, or flip the row direction.
                                while (dir < 0)
                                {
                                    switch (Engine.random(4))
                                    {
                                        case 0:
                                        {
                                            if (lateralIndex < 2) 
                                            { 
                                                lateralIndex++; 
                                                
                                                dir = 0;
                                            }
                                            
                                            break;
                                        }
                                        
                                        case 1:
                                        {
                                            if (lateralIndex > 0) 
                                            { 
                                                lateralIndex--; 
                                                
                                                dir = 1;
                                            }
                                            
                                            break;
                                        }
                                        
                                        case 2:
                                        {
                                            if (lives < 4) 
                                            { 
                                                lives++; 
                                                
                                                dir = 2; 
                                                timer |= 1;
                                            }
                                            
                                            break;
                                        }
                                        
                                        case 3:
                                        {
                                            reversed = !reversed; 
                                            
                                            dir = 3;
                                            
                                            break;
                                        }
                                        
                                        default:
                                            break;
                                    }
                                }
                            
                                // A type-38 sprite at the pickup shows the chosen effect as
                                // animation frame dir*3; the erase pass blinks it and removes it
                                // when counter 1 (2000) runs out.
                                int bonus = Engine.spawn(38, Engine.spriteX[i] >> 10, Engine.spriteY[i] >> 10, Engine.turnAnim, 1, 0, 0);
                                if (bonus >= 0)
                                {
                                    Engine.setAnim(bonus, Engine.turnAnim, dir * 3, true);
                                    Engine.setCounter(bonus, 1, 2000);
                                }
                        
                                break;
                            }

                            //--------------------------------------------------------------------------------------------------------------------------------

                            case 41:
                            {
                                // Flag 0x40 marks a target as taken, so overlapping it over
                                // several frames scores only once; the erase pass then slides it
                                // away.
                                if ((Engine.spriteFlags[i] & 0x40) == 0)
                                {
                                    Engine.spriteFlags[i] |= 0x40;
                                    
                                    targetsLeft--;
                                    frames += 500;
                                    
                                    timer |= 2;
                                    timer |= 4;
                                    
                                    // Taking the last target saves the phase, flags the player
                                    // with 0x10 and starts the camera pan to the rescue sprite.
                                    if (targetsLeft <= 0) 
                                    { 
                                        savedPhase = phase;
                                        phase = PS_SHOW_RESCUE;
                                        
                                        Engine.spriteFlags[playerIndex] |= 0x10;
                                    }
                                }
                                
                                break;
                            }

                            //--------------------------------------------------------------------------------------------------------------------------------
                        
                            case 42:
                            {
                                // The rescue ends the level only once it is in the rescue state
                                // and the player is grounded in state 0, dirLeft or dirRight.
                                if ((Engine.spriteState[i] == Engine.rescueState) && (phase == PS_GROUNDED)
                                        && ((Engine.spriteState[playerIndex] == 0) || (Engine.spriteState[playerIndex] == Engine.dirLeft) || (Engine.spriteState[playerIndex] == Engine.dirRight)))
                                {
                                    // Awards 5000 points, stops the player and starts the walk
                                    // that PS_LEVEL_END waits on; counter 2 is zeroed, so flag 8
                                    // is cleared on the next frame.
                                    frames += 5000;
                                    timer |= 2;
                                    
                                    //--------------------------------------------------------------------------------------------------------------------------------
                                    
                                    claimRow(playerIndex);
                                    
                                    //--------------------------------------------------------------------------------------------------------------------------------

                                    Engine.spriteFlags[playerIndex] &= 0xefffffff;
                                    
                                    Engine.setAnim(playerIndex, Engine.walkState, 0, true);
                                    Engine.spriteVx[playerIndex] = Engine.spriteVy[playerIndex] = 0;
                                    
                                    phase = PS_LEVEL_END;
                                    
                                    Engine.setCounter(playerIndex, 2, 0);
                                }

                                break;
                            }
                            
                            default:
                                break;
                        }
                    }
                }

                //--------------------------------------------------------------------------------------------------------------------------------

                int row = 0;
                
                // Climbing scores 100 per row above the best row reached on this level: best 2 and
                // standing on row 5 adds 300 and makes 5 the new best, while going back down
                // scores nothing.
                if ((phase == PS_GROUNDED) && ((row = claimRow(playerIndex)) != T_DELETED) && (row > bestRow))
                {
                    frames += 100 * (row - bestRow);
                    bestRow = row;
                    
                    timer |= 2;
                }
            }

            //--------------------------------------------------------------------------------------------------------------------------------
            
            for (int i = Engine.firstSprite; i >= 0; i = Engine.nextSprite[i])
            {
                // A second pass over all sprites marks removals through flag 4 and moves collected
                // targets.
                boolean erase = false;

                switch (Engine.spriteType[i])
                {
                    case 37:
                    {
                        // A type-37 sprite in dropState, such as the copy loseLife spawns, is
                        // removed once its y plus its height is above the camera's top edge.
                        erase = (Engine.spriteState[i] == Engine.dropState) && (((Engine.spriteY[i] >> 10) + Engine.height[i] - Engine.cameraY) < 0);
                        
                        break;
                    }
                    
                    case 38:
                    {
                        if (Engine.getCounter(i, 1) > 0)
                        {
                            // Flag 8 follows bit 4 of the engine's frame counter, so it flips
                            // every 4 frames until counter 1 runs out.
                            if ((Engine.frameCounter & 4) == 0) { Engine.spriteFlags[i] &= ~8; }
                            else { Engine.spriteFlags[i] |= 8; }
                        }
                        else { erase = true; }
                        
                        break;
                    }
                    
                    case 41:
                    {
                        // Collected targets hold still during the rescue pan and move again once
                        // it is over.
                        if (((Engine.spriteFlags[i] & 0x40) != 0) && (phase != PS_SHOW_RESCUE) && (phase != PS_PAN_BACK))
                        {
                            // A collected target first slides right to targetExitX, then rises off
                            // the top, then is erased.
                            if      (Engine.spriteX[i] < targetExitX) { Engine.spriteX[i] = Math.min(targetExitX, Engine.spriteX[i] + targetSlideStep); }
                            else if (Engine.spriteY[i] > -(Engine.height[i] << 10)) { Engine.spriteY[i] -= targetSlideStep; }
                            else { erase = true; }
                        }

                        break;
                    }

                    default:
                        break;
                }

                if (erase) { Engine.spriteFlags[i] |= 4; }
            }
            
            //--------------------------------------------------------------------------------------------------------------------------------
            
            cursorX = lives;

            // Refreshes the values that mirror lives, points and targets every active frame;
            // buildLevel describes them.
            if (hardMode) { targetX = 536870912; }
            else          { targetX = frames; }

            anchorX = (targetsLeft <= 0) ? 268435574 : targetsLeft;

            return;
        }
    }
    
    //--------------------------------------------------------------------------------------------------------------------------------

    private final void loseLife()
    {
        // Leaves a type-37 copy of the player in dropState at its position, launched with 3072 and
        // removed by update's erase pass once above the view.
        int shadow = Engine.spawn(37, Engine.spriteX[playerIndex] >> 10, Engine.spriteY[playerIndex] >> 10, Engine.dropState, 1, 0, 0);
        if (shadow >= 0) { Engine.setKinematics(shadow, 192 + Engine.random(20) - 10, 3072, 0, -1, -1); }

        //--------------------------------------------------------------------------------------------------------------------------------

        if (!MenuState.codeEntryOn || !MenuState.infiniteLives) { lives--; }

        // Falling below zero starts the game-over phase with bounce speed 12 in fixed point.
        if (lives < 0)
        {
            phase = PS_DYING;
            
            bounceSpeed = 12288;
            
            Engine.setAnim(playerIndex, Engine.fallAnim, 0, true);
        
            // Zeroing counter 2 leaves no protection while dying; a surviving player gets 3000 of
            // it, during which hazards and head bumps cost nothing, though long falls still do.
            Engine.setCounter(playerIndex, 2, 0);
        }
        else { Engine.setCounter(playerIndex, 2, 3000); }

        //--------------------------------------------------------------------------------------------------------------------------------

        lifeLossPending = false;

        // Plays sound 2 and sets the lives-changed bit.
        Engine.sound.playSound((byte) 2, 128, 1);

        timer |= 1;
    }
    
    //--------------------------------------------------------------------------------------------------------------------------------
    
    private static final int claimRow(int actor)
    { 
        // Finds the row whose 24-pixel tile band holds the feet, then the column under x; no row,
        // or a gap or cleared cell there, gives T_DELETED.
        int row = rowAt(Engine.spriteY[actor] >> 10, true);
        if (row == T_DELETED) { return T_DELETED; }
        
        int col = columnAt(row, Engine.spriteX[actor] >> 10);

        if (cellGrid[row][col] <= 0) { return T_DELETED; }
        
        // An untouched drop starts its countdown at 4 here; hazards are armed only while
        // protection counter 2 is not running.
        if (cellGrid[row][col] == T_DROP) { cellGrid[row][col]++; }
        else if ((cellGrid[row][col] == T_HAZARD) && (Engine.getCounter(playerIndex, 2) <= 0)) { onHazard = true; }
        
        // Calling this has side effects on the grid and onHazard, so each call per frame may
        // advance a drop or arm a hazard.
        return row;
    }
    
    //--------------------------------------------------------------------------------------------------------------------------------
    
    private static final int rowAt(int y, boolean overlap)
    {
        // Searches from the top row down and returns the first row whose band contains y: with
        // overlap the band is the tile itself, without it the band reaches 47 pixels above the
        // top. Bands are narrower than the 72-pixel row spacing, so at most one row matches.
        int row = T_DELETED;
        int offset = 0;

        if (!overlap) { offset = 47; }
     
        for (int i = rowParams[0] - 1; i >= 0; i--)
        {
            if ((y >= (rowBaseY[i] - offset)) && (y < (rowBaseY[i] + 24)))
            {
                row = i;
            }
            
            if (row != T_DELETED) { return row; }
        }
        
        return T_DELETED;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    private static final int columnAt(int row, int x)
    {
        // Each column's 24-pixel span is tested at the row's offset, both ends inclusive, so a
        // shared boundary pixel goes to the lower index; T_DELETED comes back when no span holds
        // x.
        int rb = (rightBound >> 10) - 24;
        int lb = (leftBound >> 10) + 24;
            
        for (int i = 0; i < columnCount; i++)
        {
            int colX = (rowOffset[row] >> 10) + (i * 24);
        
            if ((x >= colX) && (x <= (colX + 24))) { return i; }
           
            // columns near an edge are also tested at their wrapped position
            if (colX >= rb)
            {
                int colX2 = colX - (24 * columnCount);
                
                if ((x >= colX2) && (x <= (colX2 + 24))) { return i; }
            }
            else if (colX <= lb)
            {
                int colX2 = colX + (24 * columnCount);

                if ((x >= colX2) && (x <= (colX2 + 24))) { return i; }
            }
        }
        
        return T_DELETED;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    private static final void placeCells(int row, int type, int count)
    {
        if (count <= 0) { return; }

        // Columns 0 to 2 are never chosen, which keeps column 1 (cleared to T_EMPTY in buildLevel)
        // and its neighbours out of the random placement; hazard tiles also skip column 3 and the
        // last column.
        int offset = 3;
        int roof = columnCount;

        if (type == T_HAZARD) { offset++; roof--; }
        
        // Collects the columns in range that are still plain tiles, then makes count random picks
        // from that list; a column can be picked twice, so count is only an upper bound on the
        // cells changed.
        int free = 0;
        for (int i = offset; i < roof; i++) { if (cellGrid[row][i] == T_FREE) { freeColumns[free++] = i; } }

        // Capping at free means an empty list skips the picking loop, so Engine.random is never
        // asked to choose among zero columns.
        if (count > free) { count = free; }

        for (int i = count; i > 0; i--)
        {
            int col = T_DELETED;
            while (col == T_DELETED) { col = freeColumns[Engine.random(free)]; }

            cellGrid[row][col] = type;
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public final void save(DataOutputStream dos) throws IOException
    {
        // Writes difficulty, lives, level and points in the order load reads them; grid, sprites
        // and targets are not written, so a loaded game restarts its level.
        if (dos == null) { return; }
            
        dos.writeBoolean(hardMode);
        dos.writeInt(lives);
        dos.writeInt(level);
        dos.writeInt(frames);
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public final void load(DataInputStream dis) throws IOException
    {
        // The viewport and stripe are set up even without a stream; with one, the four saved
        // values are read and the saved level is built from scratch.
        Engine.setViewport(22, viewWidth, viewHeight);
        Engine.worldWidth = Engine.viewWidth; Engine.cameraLocked = false;
            
        scrollOffset = Engine.scrollStart << 10;
            
        //--------------------------------------------------------------------------------------------------------------------------------

        if (dis == null) { return; }
            
        //--------------------------------------------------------------------------------------------------------------------------------
    
        hardMode = dis.readBoolean();
        lives    = dis.readInt();
        level    = dis.readInt();
        frames   = dis.readInt();

        needsInit = true;
        // buildLevel raises a saved lives count below 2 to 2 before cursorX copies it.
        buildLevel();
        
        //--------------------------------------------------------------------------------------------------------------------------------
        
        cursorX = lives;
        cursorY = 0;

        if (hardMode) { targetX = 536870912; }
        else          { targetX = frames; }

        anchorX = (targetsLeft <= 0) ? 268435466 : targetsLeft;

        timer = 7;
    }
    
    //--------------------------------------------------------------------------------------------------------------------------------

}
