/*
 * Runs one side-scrolling chase scene in which the player sprite, carrying a hatch and a jet
 * sprite, faces a planned series of attacks: viruses, a tank or a bomber. enter or load builds the
 * scene geometry with setupScene, then startWaves fills wavePlan and nextAttack steps through it
 * one attack at a time. update runs each tick and drives a small state machine held in the static
 * mode field, and paint draws the sprite engine's layers. All state lives in static fields shared
 * by every instance. Sprites are indices into SpriteEngine's parallel arrays, with -1 meaning
 * none, and positions and speeds are fixed point with 10 fractional bits, so 1024 is one pixel.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class CityChase extends GameScene
{
  /**
   * Kind of the current attack, from the first column of wavePlan: 0 is viruses, 1 the tank and 2
   * the bomber. When nextAttack starts it still holds the finished attack's kind, which tells that
   * method which enemy to remove.
   */
  private static int waveKind = -1;
  /**
   * Set once the current attack's enemies have been spawned in mode 2; nextAttack clears it so the
   * next attack spawns its own.
   */
  private static boolean initObjects = false;
  /**
   * While true, collisions that would hurt the player are skipped; the debug clear sets it and
   * spawning a new attack clears it.
   */
  private static boolean explosion = false;
  /**
   * Per level, a list of attacks as {kind, difficulty} pairs, with kind as in waveKind and
   * difficulty from 0 to 3. WAVE 1, for example, runs a bomber, then a tank, then viruses, all at
   * difficulty 0.
   */
  private static final int[][][] waveData =
  {
    {
      // WAVE 1
      {2, 0},
      {1, 0},
      {0, 0}
    },
    {
      // WAVE 2
      {1, 1},
      {2, 1},
      {0, 1}
    },
    {
      // WAVE 3
      {2, 2},
      {1, 2},
      {0, 2}
    },
    {
      // WAVE 4
      {1, 3},
      {2, 3},
      {0, 3}
    }
  };

  /**
   * Attacks of the current run, copied from waveData: one level's rows, or every level's rows back
   * to back when level is -1.
   */
  private static int[][] wavePlan = null;
  /**
   * Index of the current row in wavePlan; nextAttack increments it before reading, so
   * startWaves(-1) begins at row 0.
   */
  private static int pointer;
  private static int difficulty;
  /**
   * State of update's machine: 0 moving the player to its rest position, 1 flying off after the
   * last attack, 2 fighting, 3 pausing before the next attack, 4 destroyed, 5 finishing the scene.
   */
  private static int mode;
  /**
   * Horizontal scroll step in fixed point, a 32nd of the screen width per update; a 128 pixel wide
   * screen gives 4096, four pixels. Ground objects move by one and a half of this.
   */
  private static final int scrollSpeed = (Engine.screenWidth * 1024) / 32;
  /**
   * Background scroll step, a 12th of the screen width in fixed point, taken from backgroundX on
   * every update.
   */
  private static final int backgroundSpeed = (Engine.screenWidth * 1024) / 12;
  /**
   * Ground line in pixels, set by setupScene.
   */
  private static int groundY;
  // ground enemy sprite type and the lowest difficulty it appears at
  private static final int[][] groundEnemies =
  {
    {51, 0},
    {48, 0},
    {50, 1},
    {49, 1},
    {46, 2},
    {47, 3}
  };
  /**
   * The hatch and jet sprites are copied to the player's position on each update, so the three
   * move as one.
   */
  private static int hatchSprite = -1, jetSprite = -1, player = -1, bomber = -1, tank = -1;
  /**
   * Player X targets in fixed point: where it rests during an attack, where it enters from the
   * left, and where the exit flight stops past the right side.
   */
  private static int playerStartX, playerEntryX, playerExitX;
  /**
   * Player health from 0 to 100; reaching 0 in mode 2 starts the destruction sequence.
   */
  private static int health;
  /**
   * Counts down on each update; while above 0, the player, hatch and jet toggle flag bit 8 on
   * alternate updates.
   */
  private static int blinkTimer;
  private static int playerOffsetX, playerOffsetY, playerWidth, playerHeight;
  private static int playerGroundY;
  /**
   * bombs holds up to three live player bombs. The virus arrays are per-slot state for at most two
   * viruses, and -1 in viruses marks a free slot.
   */
  private static int[] bombs = null, viruses = null, virusHealth = null, virusBlink = null, virusTargetX = null, virusTargetY = null;
  /**
   * Sum of remaining virus health and its starting value; the enemy bar shows them during a virus
   * attack.
   */
  private static int virusHealthTotal, virusHealthMax;
  /**
   * Bounds for virus spawning and wandering; virusSpawnX is in pixels, the others are in fixed
   * point.
   */
  private static int virusSpawnX, virusMinX, virusMaxX, virusMinY, virusMaxY;
  /**
   * Time between ground enemy spawns during a tank attack, set from difficulty.
   */
  private static int tankSpawnDelay;
  /**
   * Bomber start X, exit X and Y, in pixels.
   */
  private static int bomberY, bomberX, bomberExitX;
  /**
   * Bomber tuning set from difficulty when its attack spawns; bomberDrops counts down to the
   * bomber's departure.
   */
  private static int bomberMaxSpeed, bomberAcceleration, bomberDropDelay, bomberDrops;
  /**
   * Tank state: tankHits counts down to its departure, and tankClimb is how far tankTargetY moves
   * per hit.
   */
  private static int tankHits, tankX, tankExitX, tankClimb, tankStartY, tankEndY, tankMinX;
  private static int tankMaxX, tankTargetX, tankTargetY, tankMaxSpeed, tankAcceleration, tankFireDelay;
  /**
   * Play area: the full screen width, and the height below a 22 pixel strip at the top that paint
   * and setupScene leave out.
   */
  private static int viewWidth = Engine.screenWidth;
  private static int viewHeight = (Engine.screenHeight - 22);
  /**
   * Rows of five values copied into inherited display fields. In modeBarStyles, row 0 is for hard
   * mode and row 1 for the other mode; attackBarStyles is indexed by pendingBarStyle.
   */
  private static int[][] attackBarStyles = null, modeBarStyles = null;
  /**
   * Row of attackBarStyles to apply on the next update, or -1 when none is pending. startWaves
   * sets 3 and each attack's set-up sets its own kind.
   */
  private static int pendingBarStyle = -1;

  /**
   * Only the first instance allocates the static arrays, but every construction marks all virus
   * and bomb slots free. The remaining assignments fill inherited display fields, the rank and
   * pilot tables and help page ids.
   */
  public CityChase()
  {
    if (viruses == null)
    {
      viruses = new int[2];
    }
    if (virusHealth == null)
    {
      virusHealth = new int[2];
    }
    if (virusBlink == null)
    {
      virusBlink = new int[2];
    }
    if (virusTargetX == null)
    {
      virusTargetX = new int[2];
    }
    if (virusTargetY == null)
    {
      virusTargetY = new int[2];
    }
    for (int i = (0); i < (2); i++)
    {
      viruses[i] = -1;
      virusHealth[i] = -1;
      virusBlink[i] = -1;
    }
    if (bombs == null)
    {
      bombs = new int[3];
    }
    for (int i = (0); i < 3; i++)
    {
      bombs[i] = -1;
    }

    // offsetX and offsetY hold the soft key label id and its shown flag, the same pair update's
    // soft key block sets.
    offsetX = 51;
    offsetY = 1;
    zoom = 4109;
    autoActivate = true;
    spawnY = -6637;
    animFrame = 2132000;
    animStep = 16772096;
    pageIndex = 16746496;
    pageCount = 16711680;

    if (modeBarStyles == null)
    {
      modeBarStyles =
          new int[][]
          {
            {-256, 2132000, 16772096, -1, 16711680},
            {-254, 2132000, 16772096, -1, 16711680}
          };
    }

    if (attackBarStyles == null)
    {
      attackBarStyles =
          new int[][]
          {
            {-7661, 2132000, 16772096, 16746496, 16711680},
            {-6782, 2132000, 16772096, -1, 16711680},
            {-7806, 2132000, 16772096, -1, 16711680},
            {-256, 2132000, 16772096, -1, 16711680}
          };
    }

    // Display fields start from the hard-mode row and attackBarStyles row 3; enter and load later
    // replace the first five from the row for the chosen mode.
    sliderValue = modeBarStyles[0][0];
    posX = modeBarStyles[0][1];
    posY = modeBarStyles[0][2];
    posZ = modeBarStyles[0][3];
    widthHint = modeBarStyles[0][4];
    heightHint = attackBarStyles[3][0];
    padLeft = attackBarStyles[3][1];
    padTop = attackBarStyles[3][2];
    padRight = attackBarStyles[3][3];
    padBottom = attackBarStyles[3][4];

    titleId = 67;
    firstHelpPage = 42;
    lastHelpPage = 43;

    doneHard = true;
    doneEasy = false;

    rankNames = new String[]
      {"KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS"};
    rankScores = new String[]
      {"20000", "18500", "17000", "15500", "14000", "12500", "11000", "9500", "8000", "6500"};
    pilotNames = new String[]
      {"KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS"};
    pilotScores = new String[]
      {"20000", "18500", "17000", "15500", "14000", "12500", "11000", "9500", "8000", "6500"};
  }

  /**
   * Maps a single mission bit (1, 2, 4 or 8) to title ids 63 to 66. Any other value, including a
   * combination of bits, gives 67.
   */
  public final int getTitle(int mission)
  {
    switch (mission)
    {
      case 1:

        return 63;
      case 2:
        return 64;
      case 4:
        return 65;
      case 8:
        return 66;
      default:
        return 67;
    }
  }

  /**
   * Rebuilds the scene geometry every time, but only a restart resets level and frames and starts
   * the wave plan. The event bit picks the level in the same way as getTitle, and any other event
   * leaves level at -1, so all levels play in one run. frames carries the score: cleared attacks
   * add to it, and outside hard mode it is copied to targetX for display.
   */
  public final boolean enter(boolean restart, boolean hard, int event)
  {
    hardMode = hard;
    pendingEvent = event;

    setupScene();

    if (restart)
    {
      level = -1;
      frames = 0;
      switch (pendingEvent)
      {
        case 1:
          level = 0;
          break;
        case 2:
          level = 1;
          break;
        case 4:
          level = 2;
          break;
        case 8:
          level = 3;
          break;
      }
      startWaves(-1);
    }

    // Copy the row for the chosen mode: row 0 in hard mode, row 1 otherwise.
    sliderValue = modeBarStyles[hardMode ? 0 : 1][0];

    posX = modeBarStyles[hardMode ? 0 : 1][1];

    posY = modeBarStyles[hardMode ? 0 : 1][2];

    posZ = modeBarStyles[hardMode ? 0 : 1][3];

    widthHint = modeBarStyles[hardMode ? 0 : 1][4];

    // cursorX over cursorY gives the health bar as health out of 100.
    cursorX = health;
    cursorY = 100;

    paused = false;

    if (!hardMode)
    {
      targetX = frames;
    }
    // Bits 1, 2 and 4 of timer mark the health, score and enemy displays for refresh, so 7 marks
    // all three; visible makes the next update push every value again.
    timer = 0x7;

    visible = true;

    return true;
  }

  /**
   * Derives all pixel and fixed-point bounds from sprite frame data. In frameData rows, columns 0
   * and 1 are the frame's offsets and 4 and 5 its width and height, as the player values below
   * show. Type 9 is the virus, 11 the bomber, 12 the tank and 43 the player. Must run before
   * startWaves, which places the player from these values.
   */
  private static void setupScene()
  {
    SpriteEngine.resetScene();
    SpriteEngine.setScrolling(true);
    SpriteEngine.parallax = false;
    SpriteEngine.cameraY = 0;
    SpriteEngine.wrap = false;

    // The world is set to exactly one view in size, with the camera at X 0.
    SpriteEngine.setViewport(22, viewWidth, viewHeight);
    SpriteEngine.worldWidth = SpriteEngine.viewWidth;
    SpriteEngine.worldHeight = SpriteEngine.viewHeight;
    SpriteEngine.cameraX = 0;
    SpriteEngine.gravity = -3686;
    // Ground sits half of the ground sprite's visible height above the world bottom. For example,
    // worldHeight 200 with groundSpriteHeight 20 and inset 4 gives 200 - 8 = 192.
    groundY = SpriteEngine.worldHeight - ((SpriteEngine.groundSpriteHeight - SpriteEngine.groundSpriteInset) >> 1);
    // virusSpawnX puts a virus frame's left edge at the view's right edge. virusMinX and virusMaxX
    // keep wander targets with the whole frame on screen.
    virusSpawnX = SpriteEngine.viewWidth - SpriteEngine.frameData[SpriteEngine.typeData[9][2]][0];
    virusMinX = ((virusSpawnX - SpriteEngine.viewWidth) << 10);
    virusMaxX = ((virusSpawnX - SpriteEngine.frameData[SpriteEngine.typeData[9][2]][4]) << 10);

    // The top bound leaves half a virus height of margin; the bottom bound stays a player height
    // plus two virus heights above the ground.
    virusMinY = ((SpriteEngine.frameData[SpriteEngine.typeData[9][2]][5]) >> 1) << 10;

    virusMaxY = groundY - SpriteEngine.frameData[SpriteEngine.typeData[43][2]][5] - (SpriteEngine.
        frameData[SpriteEngine.typeData[9][2]][5] << 1);
    virusMaxY <<= 10;

    // Bomber and tank start with their frame's left edge at the view's right edge. Their exit X is
    // a full view plus one frame width further left, which puts the whole frame past the left
    // edge.
    bomberX = ((SpriteEngine.viewWidth) - SpriteEngine.frameData[SpriteEngine.typeData[11][2]][0]);

    bomberExitX = (bomberX) - (SpriteEngine.viewWidth) - (SpriteEngine.frameData[SpriteEngine.typeData[11][2]][4]);

    // Five pixels plus half the bomber's height from the top, in pixels.
    bomberY = (5 + (SpriteEngine.frameData[SpriteEngine.typeData[11][2]][5] >> 1));

    tankX = ((SpriteEngine.viewWidth) - SpriteEngine.frameData[SpriteEngine.typeData[12][2]][0]);

    tankExitX = (tankX) - (SpriteEngine.viewWidth) - (SpriteEngine.frameData[SpriteEngine.typeData[12][2]][4]);

    // The tank starts with its frame top 5 pixels down. tankEndY, derived from the ground and the
    // player's height, is the lowest target Y the tank's hits can lead to.
    tankStartY = (5 - SpriteEngine.frameData[SpriteEngine.typeData[12][2]][1]) << 10;

    tankEndY = groundY - SpriteEngine.frameData[SpriteEngine.typeData[43][2]][5] +
        SpriteEngine.frameData[SpriteEngine.typeData[12][2]][1];
    tankEndY <<= 10;

    // The tank wanders between two of its widths right of its exit X and one width left of its
    // start X, in fixed point.
    tankMinX = ((tankExitX + (SpriteEngine.frameData[SpriteEngine.typeData[12][2]][4] << 1)) << 10);

    tankMaxX = ((tankX - SpriteEngine.frameData[SpriteEngine.typeData[12][2]][4]) << 10);

    // Addition binds tighter than the shift, so each whole sum is converted to fixed point: the
    // centre of the play area.
    SpriteEngine.centerOn(0 + (viewWidth >> 1) << 10,
                          22 + (viewHeight >> 1) << 10,
                          false);
    playerWidth = SpriteEngine.frameData[SpriteEngine.typeData[43][2]][4];
    playerHeight = SpriteEngine.frameData[SpriteEngine.typeData[43][2]][5];
    playerOffsetX = SpriteEngine.frameData[SpriteEngine.typeData[43][2]][0];
    playerOffsetY = SpriteEngine.frameData[SpriteEngine.typeData[43][2]][1];
    // Y at which the player frame's bottom meets the ground.
    playerGroundY = groundY - (playerHeight + playerOffsetY);
    int left = (0 - playerOffsetX); // left side
    playerStartX = left + (playerWidth >> 1); // player center
    // Entry X puts the frame a full width left of the screen, so the player slides in from off
    // screen.
    playerEntryX = left - playerWidth;
    playerExitX = left + SpriteEngine.viewWidth; // hide from right side
    playerStartX <<= 10; // convert to fixed point
    playerEntryX <<= 10;
    playerExitX <<= 10;
  }

  /**
   * Resets the player, enemies and bombs and rebuilds wavePlan. start is the index just before the
   * first attack to play: nextAttack adds one, so -1 starts at the first row and load passes a
   * saved index to resume. setupScene must have run first.
   */
  private void startWaves(int start)
  {
    pointer = start;

    health = 100;

    blinkTimer = 0;

    // Old indices would otherwise point at sprites that clearSprites removes just below.
    explosion = false; bombs[0] = bombs[1] = bombs[2] = -1; tank = bomber = -1;

    SpriteEngine.clearSprites();

    // The hatch and jet are spawned before the player and then placed on it.
    hatchSprite = SpriteEngine.spawn(55, 0, 0,
                                     SpriteEngine.hatchIdleAnim, 0, 0, 0);
    jetSprite = SpriteEngine.spawn(56, 0, 0,
                                   SpriteEngine.jetIdleAnim, 0, 0, 0);

    player = SpriteEngine.spawn(43, playerEntryX >> 10,
                                playerGroundY, 0, 0, 0, 0);

    SpriteEngine.spriteX[hatchSprite] = SpriteEngine.spriteX[player];
    SpriteEngine.spriteY[hatchSprite] = SpriteEngine.spriteY[player];

    SpriteEngine.spriteX[jetSprite] = SpriteEngine.spriteX[player];
    SpriteEngine.spriteY[jetSprite] = SpriteEngine.spriteY[player];

    if (level > -1) // fill the wavePlan for the selected level
    {
      wavePlan = new int[waveData[level].length][2];
      for (int i = (0); i < (waveData[level].length); i++)
      {
        for (int j = (0); j < (2); j++)
        {
          wavePlan[i][j] = (waveData[level][i][j]);
        }
      }
    }
    else // fill the wavePlan
    {
      // All rows are counted first so the combined plan is allocated once; four levels of three
      // rows give 12.
      int k = 0;
      for (int i = (0); i < (waveData.length); i++)
      {
        k += waveData[i].length;
      }
      wavePlan = new int[k][2];
      int l = 0;
      for (int i = (0); i < (waveData.length); i++)
      {
        for (int j = (0); j < (waveData[i].length); j++)
        {
          for (int i1 = (0); i1 < (2); i1++)
          {
            wavePlan[l][i1] = (waveData[i][j][i1]);
          }
          l++;
        }
      }
    }

    // nextAttack loads the first planned attack and shows its message. Bar style 3 and the cleared
    // soft key take effect on the next update.
    nextAttack();
    pendingBarStyle = 3;
    offsetX = 0;
    offsetY = 0;
    needsInit = true;

    SpriteEngine.scrollPositions[0] = 0;
    SpriteEngine.setState(-1, 2);

  }

  /**
   * Advances pointer. Past the end of the plan, it starts the exit flight in mode 1 and shows the
   * closing message. Otherwise it removes the tank or bomber of the finished attack, loads the
   * next kind and difficulty, and sends the player back toward playerStartX in mode 0. Buffer 3
   * holds the message text, so it is emptied first.
   */
  private void nextAttack()
  {
    Engine.buffers[3].delete(0, Engine.buffers[3].length());
    pointer++;
    if (pointer >= (wavePlan.length))
    {
      mode = 1;
      SpriteEngine.speedX[player] = 0xC00; //fly forward
      if (hardMode)
      {
        Engine.buffers[3].append(LocaleStrings.strings[74]);

        // The unlock bit is set only on finishing the last level in hard mode; the all-levels run
        // has level -1 and never reaches it.
        if ((level >= (waveData.length - 1)) && (MenuState.enabledMask & (1 << unlockBit)) == 0)
        {
          MenuState.enabledMask |= 1 << unlockBit;
        }

        SpriteEngine.saveProgress();
      }
      else
      {
        // Outside hard mode, the message ends with the score.
        Engine.buffers[3].append(LocaleStrings.strings[76]);

        Engine.buffers[3].append(frames);
      }

      SpriteEngine.showMessage(SpriteEngine.viewTop + (SpriteEngine.viewHeight >> 1), 32, Engine.screenHeight, 16, -1, ((hardMode) ? 6 : 3),
                               false);

      return;
    }

    // Flag bit 4 is the bit this file sets on sprites it is done with; the virus attack has no
    // entry here.
    switch (waveKind)
    {
      case 1:

        if (tank > -1)
        {
          SpriteEngine.flags[tank] |= 4;
        }
        tank = -1;
        break;

      case 2:

        if (bomber > -1)
        {
          SpriteEngine.flags[bomber] |= 4;
        }
        bomber = -1;
        break;
    }

    waveKind = wavePlan[pointer][0];
    difficulty = wavePlan[pointer][1];

    mode = 0;
    // The player moves 3 pixels per update toward its rest position, and mode 0 snaps it there
    // once it arrives or passes it.
    if (SpriteEngine.spriteX[player] != playerStartX)
    {
      SpriteEngine.speedX[player] = (SpriteEngine.spriteX[player] < playerStartX) ? 3072 : -3072;
    }
    else
    {
      SpriteEngine.speedX[player] = 0;
    }
    initObjects = false;

    SpriteEngine.setState(2, 3);

    switch (waveKind)
    {
      case 0:
        Engine.buffers[3].append(LocaleStrings.strings[81]);
        break;
      case 1:
        Engine.buffers[3].append(LocaleStrings.strings[82]);
        break;
      case 2:
        Engine.buffers[3].append(LocaleStrings.strings[83]);
        break;
    }

    SpriteEngine.showMessage(SpriteEngine.viewTop + (SpriteEngine.viewHeight >> 1), 32, Engine.screenHeight, 16, -1, 1,
                             true);
  }

  /**
   * Draws background, sprites and then foreground into the play area below the 22 pixel strip, so
   * the foreground covers sprites.
   */
  public final void paint(Graphics graphics)
  {
    SpriteEngine.drawBackground(graphics, 0, 22, viewWidth, viewHeight, false);
    SpriteEngine.drawSprites(graphics, 0, 22, viewWidth, viewHeight);
    SpriteEngine.drawForeground(graphics, 0, 22, viewWidth, viewHeight);
  }

  public final void update()
  {
    // Flags gathered during the tick decide which displays are refreshed at the end.
    boolean healthChanged = false;
    boolean canJump = false;
    boolean canFire = false;
    boolean scoreChanged = false;
    boolean enemyChanged = false;

    // Odd counts set bit 8 and even counts clear it; for example, blinkTimer 16 gives eight on/off
    // cycles over 16 updates.
    if (blinkTimer > 0)
    {
      blinkTimer--;
      if (blinkTimer % 2 == 1)
      {
        if ((SpriteEngine.flags[player] & 8) == 0)
        {
          SpriteEngine.flags[player] |= 8;
          SpriteEngine.flags[hatchSprite] |= 8;
          SpriteEngine.flags[jetSprite] |= 8;
        }
      }
      else if ((SpriteEngine.flags[player] & 8) != 0)
      {
        SpriteEngine.flags[player] &= ~8;
        SpriteEngine.flags[hatchSprite] &= ~8;
        SpriteEngine.flags[jetSprite] &= ~8;
      }
    }

    // Damage applies only while fighting, outside the blink, and unless code entry and infinite
    // lives are both on.
    boolean canLoseHealth = (mode == 2) && (blinkTimer <= 0) &&
        ((!MenuState.codeEntryOn) || (!MenuState.infiniteLives));

    boolean hazardsLeft = false;

    SpriteEngine.setScrolling(false);

    SpriteEngine.backgroundX -= backgroundSpeed;

    if (mode != 4)
    {
      // A falling player that reaches the ground is stopped there. Clearing 0x10000000 lets the
      // jump check accept a new jump, and two smoke puffs appear at a quarter and three quarters
      // of the player's width.
      if ((player > -1) && (SpriteEngine.speedY[player] > 0) &&
          (SpriteEngine.spriteY[player] >= (playerGroundY << 10)))
      {
        SpriteEngine.spriteY[player] = (playerGroundY << 10);
        SpriteEngine.speedY[player] = 0;
        SpriteEngine.flags[player] &= 0xEFFFFFFF;
        SpriteEngine.setAnim(jetSprite, SpriteEngine.jetIdleAnim, 0, false);
        int x = (SpriteEngine.spriteX[player] >> 10) + playerOffsetX;
        spawnObject(5, x + (playerWidth >> 2), groundY);
        spawnObject(5, x + (playerWidth - (playerWidth >> 2)), groundY);
      }
    }

    // Debug shortcut on key 0x8000 ends the current attack: it zeroes all counters and drops each
    // live virus the same way a bomb kill does. The key is cleared so it acts once, and explosion
    // keeps hazards from hurting the player until the next attack spawns.
    if ((MenuState.codeEntryOn) && (MenuState.debugOn) &&
        ((Engine.keys & 0x8000) != 0) &&
        (mode == 2) && (!SpriteEngine.isBusy()))
    {
      explosion = true;
      Engine.clearKeys(1 << 15);
      tankHits = 0;
      bomberDrops = 0;
      virusHealthTotal = 0;
      enemyChanged = true;

      for (int i = (0); i < 2; i++)
      {
        int enemy = viruses[i];
        if (enemy > -1)
        {
          SpriteEngine.flags[enemy] &= ~8;
          SpriteEngine.flags[SpriteEngine.next[enemy]] &=
              ~8;
          // 0x8FFFFFFF clears bits 28 to 30 before 0x10000000 is set, the same change the virus
          // kill branch makes below.
          SpriteEngine.flags[enemy] &= 0x8FFFFFFF;
          SpriteEngine.flags[enemy] |= 0x10000000;
          viruses[i] = -1;
        }
      }

    }

    switch (mode)
    {
      case 0:
        {

          // turn becomes true once the player reaches or passes playerStartX, or when it is not
          // moving at all.
          boolean turn = false;
          if (SpriteEngine.speedX[player] > 0)
          {
            if (SpriteEngine.spriteX[player] > playerStartX)
            {
              turn = true;
            }
          }
          else if (SpriteEngine.speedX[player] < 0)
          {
            if (SpriteEngine.spriteX[player] < playerStartX)
            {
              turn = true;
            }
          }
          else
          {
            turn = true;
          }

          if (turn)
          {
            SpriteEngine.spriteX[player] = playerStartX;
            SpriteEngine.speedX[player] = 0;
            // The player stays at rest in mode 0 until the sprite engine is neither busy nor
            // waiting.
            if ((!SpriteEngine.isBusy()) &&
                (!SpriteEngine.isWaiting()))
            {
              mode = 2;
            }
          }

        }
        break;
      case 1: // moving horizontally
        // The exit flight stops at playerExitX; once the engine is idle, mode 5 finishes the
        // scene.
        if (SpriteEngine.spriteX[player] >= playerExitX)
        {
          SpriteEngine.spriteX[player] = playerExitX;
          if (!SpriteEngine.isBusy())
          {
            mode = 5;
          }
        }
        break;
      case 2: // attack mode
        {

          // Runs once per attack, spawning its enemies and setting their parameters from
          // difficulty.
          if (!initObjects)
          {
            initObjects = true;
            switch (waveKind)
            {
              case 0:

                // Difficulty 0 or 1 gives one virus; difficulty 2 or 3 gives two.
                int count = Math.min((difficulty >> 1) + 1, 2); // 1-2
                for (int i = (0); i < (2); i++)
                {
                  viruses[i] = -1;
                }
                // Viruses are spaced one and a half widths apart. Each gets a linked type 10
                // sprite that follows it, a random target and a drop timer from 4000 to 7000.
                int space = SpriteEngine.frameData[SpriteEngine.typeData[9][2]][4] *
                    3 >> 1;
                for (int i = (0); i < (count); i++)
                {
                  viruses[i] = SpriteEngine.spawn(9, virusSpawnX,
                  Engine.random(virusMinY, virusMaxY) >> 10, 0,
                                                  1, 0, 0);
                  SpriteEngine.spriteX[viruses[i]] += (i * space) << 10;
                  SpriteEngine.link(viruses[i],
                                    SpriteEngine.spawn(10, SpriteEngine.spriteX[viruses[i]] >> 10,
                                                       SpriteEngine.spriteY[viruses[i]] >> 10, SpriteEngine.virusAnim,
                                                       1, 0, 0));
                  virusTargetX[i] = Engine.random(virusMinX, virusMaxX);
                  virusTargetY[i] = Engine.random(virusMinY, virusMaxY);
                  virusHealth[i] = 100;
                  virusBlink[i] = 0;

                  SpriteEngine.setTimer(viruses[i], 1, Engine.random(4000, 7000));
                }
                virusHealthTotal = count * 100; // hp
                virusHealthMax = virusHealthTotal;
                pendingBarStyle = 0;
                break;
              case 1:
                tank = SpriteEngine.spawn(12, tankX,
                                          tankStartY >> 10, 0, 2, 0, 0);
                // For difficulty 0 to 3: top speed 2048 to 4096, fire delay 2000 to 3000, hits 10,
                // 13, 16 and 20, and ground enemy delay 3000 down to 2000. Integer division
                // truncates, so difficulty 1 gives 10 + 10/3 = 13 hits.
                tankMaxSpeed = 0x800 + 0x800 * difficulty / 3;
                tankAcceleration = tankMaxSpeed >> 3;
                tankFireDelay = 2000 + 1000 * difficulty / 3;
                tankHits = 10 + 10 * difficulty / 3;
                tankSpawnDelay = 2000 + 1000 * (3 - difficulty) / 3;
                // tankClimb is the Y step added to tankTargetY per hit. Difficulty 0 gives 0, so
                // the tank keeps its start height; at difficulty 3 all hits together cover nearly
                // the whole distance to tankEndY.
                tankClimb = ((tankEndY - tankStartY) * difficulty / 3) / tankHits;
                if (tank >= 0)
                {
                  SpriteEngine.setTimer(tank, 1, tankFireDelay);
                  SpriteEngine.setTimer(tank, 2, tankSpawnDelay);
                }
                tankTargetX = Engine.random(tankMinX, tankMaxX);
                tankTargetY = tankStartY;
                pendingBarStyle = 1;
                break;
              case 2:
                bomber = SpriteEngine.spawn(11, bomberX,
                                            bomberY, SpriteEngine.bomberAnim, 2, 0, 0);
                // Bomber top speed runs from 2048 to 4096, with an eighth of it as acceleration.
                // Drops are 5, 6, 8 and 10 for difficulty 0 to 3, with delays from 3000 to 4000.
                bomberAcceleration = (bomberMaxSpeed = (0x800 + 0x800 * difficulty / 3)) >> 3;
                bomberDropDelay = 3000 + 1000 * difficulty / 3;
                bomberDrops = 5 + 5 * difficulty / 3;
                if (bomber >= 0)
                {
                  SpriteEngine.setTimer(bomber, 1, bomberDropDelay);
                }
                pendingBarStyle = 2;
                break;
            }

            explosion = false;
          }

          // Any ground enemy, shell or drop still alive holds back the end of tank and bomber
          // attacks.
          for (int ob = SpriteEngine.firstSprite;
               ob > -1;
               ob = SpriteEngine.nextSprite[ob])
          {
            switch (SpriteEngine.types[ob])
            {
              case 46:
              case 47:
              case 48:
              case 49:
              case 50:
              case 51:
              case 52:
              case 54:
                hazardsLeft = true;
                break;
            }
          }

          switch (waveKind)
          {
            case 0:

              // Virus attack: the action key drops bombs, and the attack ends when total virus
              // health reaches 0.
              canFire = true;
              if (virusHealthTotal <= 0)
              {
                // Mode 3 waits on player timer 2 before calling nextAttack; each cleared attack
                // adds 2500 to the score.
                mode = 3;
                SpriteEngine.setTimer(player, 2, 1000);
                frames += 2500;

                scoreChanged = true;

              }
              else
              {
                for (int i = (0); i < (2); i++)
                {
                  int enemy = viruses[i];
                  if (enemy > -1)
                  {

                    int dX = SpriteEngine.spriteX[enemy] - virusTargetX[i];
                    int dY = SpriteEngine.spriteY[enemy] - virusTargetY[i];

                    // A virus within 12 pixels of its target on both axes picks a new one, so it
                    // keeps wandering inside the bounds from setupScene.
                    if (((dX < 0) ? -dX : dX) < 12288 &&
                        ((dY < 0) ? -dY : dY) < 12288)
                    {
                      virusTargetX[i] = Engine.random(virusMinX, virusMaxX);
                      virusTargetY[i] = Engine.random(virusMinY, virusMaxY);
                    }

                    boolean left = (SpriteEngine.spriteX[enemy] > virusTargetX[i]) ? true : false;
                    boolean up = (SpriteEngine.spriteY[enemy] > virusTargetY[i]) ? true : false;

                    // Each update adds 384 toward the target on each axis and caps speed at 3
                    // pixels in that direction.
                    SpriteEngine.speedX[enemy] += (left) ? -384 :
                        384;
                    SpriteEngine.speedY[enemy] += (up) ? -384 :
                        384;

                    if (left)
                    {
                      SpriteEngine.speedX[enemy] = Math.max(-3072,
                          SpriteEngine.speedX[enemy]);
                    }
                    else
                    {
                      SpriteEngine.speedX[enemy] = Math.min(3072,
                          SpriteEngine.speedX[enemy]);
                    }

                    if (up)
                    {
                      SpriteEngine.speedY[enemy] = Math.max(-3072,
                          SpriteEngine.speedY[enemy]);
                    }
                    else
                    {
                      SpriteEngine.speedY[enemy] = Math.min(3072,
                          SpriteEngine.speedY[enemy]);
                    }

                    // When its timer runs out, a virus drops an object from the bottom centre of
                    // its frame and rearms for 4000 to 7000.
                    if (SpriteEngine.getTimer(enemy, 1) <= 0)
                    {

                      SpriteEngine.setTimer(enemy, 1, Engine.random(4000, 7000));

                      short w = SpriteEngine.frameData[SpriteEngine.typeData[9][2]][4];
                      short h = SpriteEngine.frameData[SpriteEngine.typeData[9][2]][5];
                      short oX = SpriteEngine.frameData[SpriteEngine.typeData[9][2]][0];
                      short oY = SpriteEngine.frameData[SpriteEngine.typeData[9][2]][1];
                      spawnObject(1,
                                  (SpriteEngine.spriteX[enemy] >> 10) + oX +
                                  (w >> 1),
                                  (SpriteEngine.spriteY[enemy] >> 10) + oY + h);
                    }

                    // Bit 8 is cleared on every update and set again on odd virusBlink counts, so
                    // a hit virus flickers for eight updates.
                    SpriteEngine.flags[enemy] &= ~8;
                    SpriteEngine.flags[SpriteEngine.next[enemy]] &= ~8;

                    if (virusBlink[i] > 0)
                    {
                      virusBlink[i]--;
                      if ((virusBlink[i] & 1) != 0)
                      {
                        SpriteEngine.flags[enemy] |= 8;
                        SpriteEngine.flags[SpriteEngine.next[enemy]] |= 8;
                      }
                    }

                  }
                }

              }
              break;

            case 1:

              // Tank and bomber attacks use the action key for jumping rather than bombs.
              canJump = true;

              // When its hits run out, the tank speeds left, capped at 4 pixels per update, and
              // leaves.
              if (tankHits <= 0)
              {

                SpriteEngine.speedX[tank] -= tankAcceleration;

                if (SpriteEngine.speedX[tank] < -4096)
                {
                  SpriteEngine.speedX[tank] = -4096;
                }

                // The attack only ends after the tank has left the screen and no ground enemies or
                // projectiles are left, which is what the hazardsLeft flag reports.
                if (((SpriteEngine.spriteX[tank] >> 10) < tankExitX) && (!hazardsLeft))
                {
                  mode = 3;
                  SpriteEngine.setTimer(player, 2, 1000);
                  frames += 2500;

                  scoreChanged = true;

                }

              }
              else
              {

                // Timer 1 fires a shell from the tank's position; timer 2 sends in a ground enemy.
                if (SpriteEngine.getTimer(tank, 1) <= 0)
                {
                  SpriteEngine.setTimer(tank, 1, Engine.random(tankFireDelay << 1,
                      tankFireDelay >> 2));
                  spawnObject(2, SpriteEngine.spriteX[tank] >> 10,
                              SpriteEngine.spriteY[tank] >> 10);
                }

                if (SpriteEngine.getTimer(tank, 2) <= 0)
                {
                  SpriteEngine.setTimer(tank, 2, tankSpawnDelay);
                  spawnObject(4, -1, -1);
                }

                // The tank picks a new random X target once it passes the current one in its
                // direction of travel, then steers toward it with capped speed.
                if (((SpriteEngine.speedX[tank] < 0) && (SpriteEngine.spriteX[
                                                         tank] < tankTargetX)) ||
                    ((SpriteEngine.speedX[tank] > 0) && (SpriteEngine.spriteX[
                    tank] > tankTargetX)))
                {
                  tankTargetX = Engine.random(tankMinX,
                                              tankMaxX);
                }

                boolean right = (SpriteEngine.spriteX[tank] >
                                 tankTargetX) ? true : false;
                SpriteEngine.speedX[tank] += (right) ? -tankAcceleration : tankAcceleration;

                if (right)
                {
                  SpriteEngine.speedX[tank] = Math.max(-tankMaxSpeed,
                      SpriteEngine.speedX[tank]);
                }
                else
                {
                  SpriteEngine.speedX[tank] = Math.min(tankMaxSpeed,
                      SpriteEngine.speedX[tank]);
                }

                // The tank only descends: it moves down at tankAcceleration while above
                // tankTargetY and is snapped to it when below.
                if (SpriteEngine.spriteY[tank] < tankTargetY)
                {
                  SpriteEngine.speedY[tank] = tankAcceleration;
                }
                else if (SpriteEngine.spriteY[tank] > tankTargetY)
                {
                  SpriteEngine.spriteY[tank] = tankTargetY;
                  SpriteEngine.speedY[tank] = 0;
                }

              }

              break;

            case 2:

              canJump = true;

              // When its drops run out, the bomber leaves the same way as the tank.
              if (bomberDrops <= 0)
              {

                SpriteEngine.speedX[bomber] -= bomberAcceleration;

                if (SpriteEngine.speedX[bomber] < -4096)
                {
                  SpriteEngine.speedX[bomber] = -4096;
                }

                if (((SpriteEngine.spriteX[bomber] >> 10) < bomberExitX) && (!hazardsLeft))
                {
                  mode = 3;
                  SpriteEngine.setTimer(player, 2, 1000);
                  frames += 2500;

                  scoreChanged = true;

                }

              }
              else
              {

                // Until then, the bomber chases the player's centre X. On each timer expiry it
                // drops an object from below its frame and counts down bomberDrops, which the
                // enemy bar shows.
                boolean aimRight = (SpriteEngine.spriteX[bomber] >
                                    (SpriteEngine.spriteX[player] +
                                     ((SpriteEngine.width[player] >> 1) << 10))) ? true : false;
                SpriteEngine.speedX[bomber] += (aimRight) ? -bomberAcceleration : bomberAcceleration;

                if (aimRight)
                {
                  SpriteEngine.speedX[bomber] = Math.max( -bomberMaxSpeed,
                                                         SpriteEngine.
                                                         speedX[bomber]);
                }
                else
                {
                  SpriteEngine.speedX[bomber] = Math.min(bomberMaxSpeed,
                      SpriteEngine.speedX[bomber]);
                }

                if (SpriteEngine.getTimer(bomber, 1) <= 0)
                {
                  bomberDrops--;

                  SpriteEngine.setTimer(bomber, 1, bomberDropDelay);

                  short h = SpriteEngine.frameData[SpriteEngine.typeData[11][2]][5];
                  short oY = SpriteEngine.frameData[SpriteEngine.typeData[11][2]][1];

                  spawnObject(1, SpriteEngine.spriteX[bomber] >> 10,
                              (SpriteEngine.spriteY[bomber] >> 10) + oY + h);

                  enemyChanged = true;

                }

              }

              break;

          }

        }
        break;

      case 3:

        // Pause between attacks; the clearing branch set this timer to 1000.
        if (SpriteEngine.getTimer(player, 2) <= 0)
        {
          nextAttack();
        }

        break;
      case 4:
        // After destruction, once the player sprite is gone and the engine is idle, hard mode
        // returns to the menu and the other mode opens an overlay.
        if (!SpriteEngine.isBusy())
        {

          if (player < 0)
          {
            if (hardMode)
            {
              Engine.inGame = false;
              MenuState.leaveMenu(-1, -1);
            }
            else
            {
              MenuState.startOverlay(124, 123,
                                   true, false);
            }
            return;
          }

        }
        break;
      case 5:
        if (!SpriteEngine.isBusy())
        {
          SpriteEngine.finishScene();
          return;
        }
        break;
    }

    // Left and right keys (0x1000, 0x2000) add 2048 per update up to 4 pixels per update. With
    // neither or both held, speed falls by 2048 toward 0 and snaps to 0 below that.
    if ((mode == 2) || (mode == 3))
    {

      boolean left = ((Engine.keys & 0x1000) != 0) ? true : false;
      boolean right = ((Engine.keys & 0x2000) != 0) ? true : false;

      if (left && (!right))
      {
        if (SpriteEngine.speedX[player] > -4096)
        {
          SpriteEngine.speedX[player] -= 2048;
        }
      }
      else if (right && (!left))
      {
        if (SpriteEngine.speedX[player] < 4096)
        {
          SpriteEngine.speedX[player] += 2048;
        }
      }
      else if (Math.abs(SpriteEngine.speedX[player]) < 2048)
      {
        SpriteEngine.speedX[player] = 0;
      }
      else if (SpriteEngine.speedX[player] > 0)
      {
        SpriteEngine.speedX[player] -= 2048;
      }
      else if (SpriteEngine.speedX[player] < 0)
      {
        SpriteEngine.speedX[player] += 2048;
      }

      // X is clamped so the player frame's left edge stays at or right of 0 and its right edge at
      // or left of the screen width.
      if (SpriteEngine.spriteX[player] < (( -playerOffsetX) << 10))
      {
        SpriteEngine.spriteX[player] = ( -playerOffsetX) << 10;
        SpriteEngine.speedX[player] = 0;
      }
      else if (SpriteEngine.spriteX[player] >
               ((Engine.screenWidth -
                 (SpriteEngine.width[player] + playerOffsetX)) << 10))
      {
        SpriteEngine.spriteX[player] = (Engine.screenWidth -
                                        (SpriteEngine.width[player] + playerOffsetX)) << 10;
        SpriteEngine.speedX[player] = 0;
      }

      if (canJump)
      {

        // Action keys 0x24000 trigger a jump only while bit 0x10000000 is clear, that is after
        // landing. The upward speed of -19513 is about 19 pixels per update.
        if (((Engine.keys & 0x24000) != 0) &&
            ((SpriteEngine.flags[player] & 0x10000000) == 0))
        {
          Engine.clearKeys(0x24000); // consume the action keys
          SpriteEngine.setVelocity(player, 0,
                              -19513,
                              0x10000000, -1, -1);
          SpriteEngine.setAnim(jetSprite, SpriteEngine.jetBoostAnim, 0, false);
        }

      }
      else if ((canFire) && ((Engine.keys & 0x24000) != 0))
      {
        // Player timer 1 gives a cooldown of 1500 between bombs, and the loop keeps the highest
        // free slot. With all three slots busy no bomb is spawned, though the cooldown and hatch
        // animation still run.
        if (SpriteEngine.getTimer(player, 1) <= 0)
        {
          Engine.clearKeys(0x24000); // consume the action keys
          SpriteEngine.setTimer(player, 1, 1500);

          SpriteEngine.setAnim(hatchSprite, SpriteEngine.hatchOpenAnim, 6, true);
          int free = -1;
          for (int i = (0); i < 3; i++)
          {
            if (bombs[i] < 0)
            {
              free = i;
            }
          }
          if (free > -1)
          {
            bombs[free] = spawnObject(3,
                SpriteEngine.spriteX[hatchSprite] >> 10,
                SpriteEngine.spriteY[hatchSprite] >> 10);
            if (bombs[free] > -1)
            {
              SpriteEngine.setTimer(bombs[free], 1, 150);
            }
          }

        }
      }
    }

    // Hatch and jet follow the player except once it is destroyed, when they have been flagged for
    // removal.
    if (mode != 4)
    {
      SpriteEngine.spriteX[hatchSprite] = SpriteEngine.spriteX[player];
      SpriteEngine.spriteX[jetSprite] = SpriteEngine.spriteX[player];

      SpriteEngine.spriteY[hatchSprite] = SpriteEngine.spriteY[player];
      SpriteEngine.spriteY[jetSprite] = SpriteEngine.spriteY[player];
    }

    // Second pass over all sprites, applying per-type motion, damage and scoring.
    for (int ob = SpriteEngine.firstSprite; ob >= 0;
         ob = SpriteEngine.nextSprite[ob])
    {
      int damage = 0;

      short frameX = SpriteEngine.frameData[SpriteEngine.typeData[SpriteEngine.types[ob]][2] +
          SpriteEngine.animScripts[SpriteEngine.spriteState[ob]][SpriteEngine.animFrames[ob]]][0];

      switch (SpriteEngine.types[ob])
      {
        // Shells and drops gain 512 of downward speed on each update.
        case 52:
          SpriteEngine.speedY[ob] -= ( -512);
          break;
        case 54:
          SpriteEngine.speedY[ob] -= ( -512);
          break;
      }

      switch (SpriteEngine.types[ob])
      {
        // Explosion types scroll left at one and a half scroll steps. Unless bit 0x40 is set,
        // touching the player costs 1 health per update and extends the blink by 2.
        case 6:
        case 5:

          SpriteEngine.spriteX[ob] -= scrollSpeed +
              (scrollSpeed >> 1);

          if ((!explosion) && (canLoseHealth) &&
              ((SpriteEngine.flags[ob] & 0x40) == 0) &&
              (SpriteEngine.collides(ob, player, 3, 8)))
          {
            health--;
            blinkTimer += 2;
            if (health < 0)
            {
              health = 0;
            }

            healthChanged = true;

          }

          break;

        case 9: // virus

          // The linked sprite is moved with the virus. A virus still in the viruses array takes 20
          // damage per bomb and adds 250 to the score, so five hits end 100 health. A dropped
          // virus falls to the ground, then becomes a harmless type 5 explosion and releases its
          // linked sprite.
          SpriteEngine.spriteX[SpriteEngine.next[ob]] =
              SpriteEngine.spriteX[ob];
          SpriteEngine.spriteY[SpriteEngine.next[ob]] =
              SpriteEngine.spriteY[ob];

          int hit = -1;
          for (int i = (0); i < (2); i++)
          {
            if (viruses[i] == ob)
            {
              hit = i;
            }
          }

          if (hit > -1)
          {

            if ((mode == 2) && (bombHitTarget(ob)))
            {

              if (virusBlink[hit] == 0)
              {
                virusBlink[hit] = 8;
              }

              virusHealth[hit] -= 20;
              virusHealthTotal -= 20;

              frames += 250;

              scoreChanged = true;

              if (virusHealth[hit] <= 0)
              { // destroyed
                virusHealthTotal -= virusHealth[hit];

                SpriteEngine.flags[ob] &= ~8;
                SpriteEngine.flags[SpriteEngine.next[ob]] &= ~8;
                viruses[hit] = -1;
                SpriteEngine.flags[ob] &= 0x8FFFFFFF;
                SpriteEngine.flags[ob] |= 0x10000000;
              }

              enemyChanged = true;

            }
          }
          else
          {

            if (((SpriteEngine.spriteY[ob] >> 10) >= groundY)
                )
            {

              // Type 5 joins the explosion case above, and bit 0x40 keeps it from hurting the
              // player.
              SpriteEngine.types[ob] = 5;

              SpriteEngine.spriteY[ob] = groundY <<
                  10;
              SpriteEngine.speedX[ob] = SpriteEngine.speedY[ob] = 0;
              SpriteEngine.flags[ob] &= 0xEFFFFFFF;
              SpriteEngine.flags[ob] |= 0x00000040;
              SpriteEngine.setAnim(ob, SpriteEngine.explodeAnim, 0, true);

              SpriteEngine.flags[SpriteEngine.next[ob]] |= 4;
              SpriteEngine.detach(ob, SpriteEngine.next[ob]);
            }

          }

          break;
        case 54:
        case 52:

          // Drops (54) and shells (52) end on the ground or on contact. destroy turns them into a
          // type 6 explosion and blow adds 0x40 to make that explosion harmless, so ones that land
          // on the ground stay harmful.
          boolean destroy = false;
          boolean blow = false;

          if ((SpriteEngine.spriteY[ob] >> 10) > groundY)
          {
            destroy = true;
            SpriteEngine.spriteY[ob] = groundY << 10;

            // Each drop that lands during a bomber attack scores 100.
            if ((mode == 2) && (waveKind == 2))
            {
              frames += 100;

              scoreChanged = true;

            }

          }
          else if ((mode != 4))
          {

            // In a virus attack, drops can be bombed for 50 points.
            if (((waveKind == 0) && (SpriteEngine.types[ob] == 54) && (bombHitTarget(ob))
                ))
            {
              destroy = true;
              blow = true;

              if ((mode == 2))
              {
                frames += 50;

                scoreChanged = true;

              }

            }

            // A drop touching the player costs 20 health and starts 16 updates of blinking. A
            // shell touching the player counts as a hit on the tank: the shell is removed, the
            // tank's target Y moves down by tankClimb, debris bursts and 150 points are scored.
            if ((!destroy) && (!explosion) && (mode == 2) &&
                                               (SpriteEngine.collides(ob, player, SpriteEngine.types[ob] == 54 ? 3 : 2, 8)))
            {

              if (SpriteEngine.types[ob] == 54)
              {
                destroy = true;
                blow = true;
                if (canLoseHealth)
                {
                  health -= 20;
                  if (health <= 0)
                  {
                    health = 0;
                  }
                  else
                  {
                    blinkTimer = 16;
                  }

                  healthChanged = true;

                }
              }
              else
              {
                SpriteEngine.flags[ob] |= 0x00000004; //REMOVE TANK AMMO
                tankTargetY += tankClimb;
                spawnObject(8,
                            SpriteEngine.spriteX[ob] >> 10,
                            SpriteEngine.spriteY[ob] >> 10);
                tankHits--;

                enemyChanged = true;

                frames += 150;

                scoreChanged = true;

              }
            }

          }

          if (destroy)
          {
            // The ground is the floor for the explosion's position.
            SpriteEngine.types[ob] = 6;
            if (SpriteEngine.spriteY[ob] > groundY << 10)
            {
              SpriteEngine.spriteY[ob] = groundY << 10;
            }
            SpriteEngine.speedX[ob] = SpriteEngine.speedY[ob] = 0;
            SpriteEngine.flags[ob] &= 0xEFFFFFFF;
            SpriteEngine.flags[ob] |= 0x00000001 |
                ((blow) ? 0x00000040 : 0);
            SpriteEngine.setAnim(ob, SpriteEngine.explodeAnim, 0, true);
          }
          else if (SpriteEngine.types[ob] == 54)
          {
          }

          break;

        // Ground enemies: the cases fall through, so type 51 deals 5 and the others 10, and
        // outside mode 2 none deal damage. Each is removed once its frame is fully past the left
        // edge; otherwise it lands with a bounce set by setKinematics and scrolls left at one and
        // a half scroll steps.
        case 51:

          damage = 5;

        case 46:

          if (damage == 0)
          {
            damage = 10;
          }

        case 47:

          if (damage == 0)
          {
            damage = 10;
          }

        case 48:

          if (damage == 0)
          {
            damage = 10;
          }

        case 49:

          if (damage == 0)
          {
            damage = 10;
          }

        case 50:

          if (damage == 0)
          {
            damage = 10;
          }

          if (mode != 2)
          {
            damage = 0;
          }

          if ((SpriteEngine.spriteX[ob] >> 10) <
              ( -(SpriteEngine.width[ob] + frameX)))
          {
            SpriteEngine.flags[ob] |= 4;
            break;
          }
          else
          {

            if ((SpriteEngine.speedY[ob] > 0) &&
                ((SpriteEngine.spriteY[ob]) > (groundY << 10)))
            {
              SpriteEngine.spriteY[ob] = (groundY << 10);

              SpriteEngine.setKinematics(ob, 176, 15952, 0x10000000,
                                  -1, -1);
            }

            // Contact holds when the enemy's X lies within the player's width and the player's
            // bottom is at or below the enemy frame's top. A hit sets 0x40 so it counts once; type
            // 51 is bounced away and the rest play hitAnim.
            if ((!explosion) && (mode == 2) &&
                ((SpriteEngine.flags[ob] & 0x40) == 0))
            {

              int x = SpriteEngine.spriteX[ob] >> 10;
              int y = (SpriteEngine.spriteY[ob] >>
                       10) +
                  SpriteEngine.frameData
                  [SpriteEngine.typeData[SpriteEngine.types[ob]][2] +
                  SpriteEngine.animScripts[SpriteEngine.spriteState[ob]][SpriteEngine.animFrames[ob]]][1];

              short h2 = SpriteEngine.frameData[SpriteEngine.typeData[43][2]][0];

              int left = (SpriteEngine.spriteX[player] >> 10) + h2;
              int right = left + SpriteEngine.width[player];
              int bottom = (SpriteEngine.spriteY[player] >> 10) +
                  SpriteEngine.height[player] +
                  SpriteEngine.frameData[SpriteEngine.typeData[43][2]][1];

              if ((x >= left) && (x <= right) &&
                  ((bottom >= y)))
              {
                SpriteEngine.flags[ob] |= 0x00000040; // mark as destroyed
                if (SpriteEngine.types[ob] == 51)
                {
                  SpriteEngine.setKinematics(ob, 176,
                                      15952, 0x10000000, -1, -1);
                }
                else
                {
                  SpriteEngine.setAnim(ob, SpriteEngine.hitAnim, 0, true);

                  if (SpriteEngine.types[ob] == 49)
                  {
                    SpriteEngine.flags[ob] |= 2;
                    SpriteEngine.flags[ob] &=
                        ~1;
                  }
                }

                // Damage that reaches 0 clamps health there with no sound; otherwise sound 5 plays
                // and blinking starts.
                if (canLoseHealth)
                {
                  health -= damage;

                  if (health <= 0)
                  { // destroyed
                    health = 0;
                  }
                  else
                  {
                    Engine.sound.playSound((byte) 5, 128, 1);
                    blinkTimer = 16;
                  }

                  healthChanged = true;

                }

              }

            }

            SpriteEngine.spriteX[ob] -= scrollSpeed +
                (scrollSpeed >> 1);

          }

        default:

          break;

      }

    }

    // Bombs accelerate upward by 512 per update and are freed once entirely above the top of the
    // view.
    for (int i = (0); i < (3); i++)
    {
      if (bombs[i] > -1)
      {
        if (((SpriteEngine.spriteY[bombs[i]] >> 10) +
             SpriteEngine.height[bombs[i]]) < 0)
        {
          SpriteEngine.flags[bombs[i]] |= 0x4;
          bombs[i] = -1;
        }
        else
        {
          SpriteEngine.speedY[bombs[i]] -= 512;
        }
      }
    }

    // Health 0 in mode 2 starts the destruction: the player is thrown up and drifts left, an
    // explosion spawns, hatch and jet are removed and mode becomes 4.
    if (health == 0)
    {

      if (mode == 2)
      { // VISUAL EXPLOSION

        if (SpriteEngine.spriteY[player] > groundY << 10)
        {
          SpriteEngine.spriteY[player] = groundY << 10;
        }
        SpriteEngine.setVelocity(player, 0,
                            -19513,
                            0x10000000, -1, -1);

        SpriteEngine.speedX[player] = -scrollSpeed;
        blinkTimer = 0;

        int explode;
        SpriteEngine.setAnim(player, 0, 0, true);
        SpriteEngine.setTimer(player, 1, 250);
        if ((explode = SpriteEngine.spawn(5,
                                          SpriteEngine.spriteX[player] >> 10, SpriteEngine.spriteY[player] >> 10,
                                          SpriteEngine.explodeAnim, 1, 0, 0)) > -1)
        {
          SpriteEngine.speedX[explode] = -scrollSpeed >> 2;
        }
        SpriteEngine.flags[hatchSprite] |= 0x00000004;
        SpriteEngine.flags[jetSprite] |= 0x00000004;

        healthChanged = true;
        mode = 4;

        Engine.sound.playSound((byte) 6, 128, 1);

      }
      else
      {

        // In mode 4 the player bounces on the ground at half its speed and spawns an explosion
        // every 250. Once it is past the left edge it is removed and the end message shows,
        // without the score in hard mode.
        if ((mode == 4) && (player > -1))
        {
          if (((SpriteEngine.spriteX[player] >> 10) +
               SpriteEngine.frameData[SpriteEngine.typeData[43][2]][4]) < 0)
          {

            SpriteEngine.flags[player] |= 0x4;
            player = -1;

            Engine.buffers[3].delete(0, Engine.buffers[3].length());
            if (hardMode)
            {
              Engine.buffers[3].append(LocaleStrings.strings[79]);
            }
            else
            {
              Engine.buffers[3].append(LocaleStrings.strings[80]);

              Engine.buffers[3].append(frames);
            }
            SpriteEngine.showMessage(SpriteEngine.viewTop + (SpriteEngine.viewHeight >> 1), 32, Engine.screenHeight, 16, -1, ((hardMode) ? 2 : 3), false);

          }
          else
          {

            if ((SpriteEngine.speedY[player] > 0) && (SpriteEngine.spriteY[player] >= (playerGroundY << 10)))
            {
              SpriteEngine.spriteY[player] = (playerGroundY << 10);
              SpriteEngine.speedY[player] = -SpriteEngine.speedY[player] >> 1;
            }

            int explode;
            if (SpriteEngine.getTimer(player, 1) <= 0)
            {
              SpriteEngine.setTimer(player, 1, 250);
              if ((explode = SpriteEngine.spawn(6, SpriteEngine.spriteX[player] >> 10,
                                                SpriteEngine.spriteY[player] >> 10, SpriteEngine.explodeAnim, 1, 0, 0)) > -1)
              {
                SpriteEngine.speedX[explode] = -scrollSpeed >> 2;
              }
            }

          }
        }
      }
    }

    // Soft key label id and shown flag for the current state: 51 during a virus attack, 53 during
    // tank or bomber attacks, and 0 otherwise.
    int softKeyText = 0;
    int softKeyShown = 0;

    if (mode == 2)
    {
      switch (waveKind)
      {
        case 0:
          softKeyText = 51;
          softKeyShown = 1;

          break;
        case 1:
        case 2:
          softKeyText = 53;
          softKeyShown = 1;

          break;
      }
    }

    // The soft key label is only switched while the sprite engine is not busy, and needsInit is only
    // raised when the label actually changes.
    if ((!SpriteEngine.isBusy()) &&
        ((offsetX != softKeyText) || (offsetY != softKeyShown)))
    {
      offsetX = softKeyText;
      offsetY = softKeyShown;
      needsInit = true;
    }

    // paused is the low-health flag, true at 20 or below; timer bits mark which displays to
    // redraw.
    if (healthChanged || (visible))
    {
      cursorX = health;
      cursorY = 100;
      paused = (((health * 100) / 100) <= 20) ? true : false;
      timer |= 0x01;
    }

    if (!hardMode)
    {
      if (scoreChanged || (visible))
      {
        targetX = frames;
        timer |= 0x02;
      }
    }

    // Applies the pending bar style once and forces the enemy bar to refresh.
    if (pendingBarStyle > -1)
    {
      heightHint = attackBarStyles[pendingBarStyle][0];
      padLeft = attackBarStyles[pendingBarStyle][1];
      padTop = attackBarStyles[pendingBarStyle][2];
      padRight = attackBarStyles[pendingBarStyle][3];
      padBottom = attackBarStyles[pendingBarStyle][4];
      hasCursor = false;
      SpriteEngine.setState(2, 2);
      enemyChanged = true;
      pendingBarStyle = -1;
    }

    // Enemy bar: remaining virus health over the maximum, with a low flag at 20 percent, or
    // otherwise the tank hits or bomber drops left. For example, two viruses with 60 and 0 left
    // give 60 of 200, which is 30 percent and not low.
    if ((((enemyChanged) || (visible))) && (mode == 2) && (initObjects))
    {
      switch (waveKind)
      {
        case 0:

          anchorX = virusHealthTotal;
          anchorY = virusHealthMax;
          hasCursor = (((virusHealthTotal * 100) / virusHealthMax) <= 20) ? true : false;
          break;
        case 1:

          anchorX = tankHits;
          break;
        case 2:

          anchorX = bomberDrops;
          break;
      }
      timer |= 0x04;
    }

    // visible only forces the first full refresh after enter or load.
    visible = false;
  }

  /**
   * Spawns one effect or enemy by local kind at pixel coordinates and returns the new sprite
   * index, or -1 when spawn fails. For a debris burst it returns the last piece's index, and kind
   * 4 ignores x and y in favour of the right edge and the ground.
   */
  private static int spawnObject(int type, int x, int y)
  {
    int id = -1;
    switch (type)
    {
      case 8: // debris burst
        short size = SpriteEngine.frameData[SpriteEngine.typeData[52][2]][4];
        int range = size >> 1;
        // Debris scatters within half a shell's width of the point and flies left at one to two
        // scroll steps, with a random vertical speed bounded by gravity.
        int grain = Engine.random(5, 10);

        for (int i = (0); i < (grain); i++)
        {
          int depth = SpriteEngine.debrisAnim +
              Engine.random(3);

          if ((id = SpriteEngine.spawn(53, x + Engine.random( -range, range),
                                       y + Engine.random( -range,
                range), depth, 1, 0, 0)) > -1)
          {
            SpriteEngine.speedX[id] = -Engine.random(scrollSpeed << 1,
                                                     scrollSpeed);
            SpriteEngine.speedY[id] = Engine.random( -SpriteEngine.gravity,
                SpriteEngine.gravity);
          }
        }
        break;

      case 1: // falling drop

        if ((id = SpriteEngine.spawn(54, x, y,
                                     SpriteEngine.dropAnim, 0, 0, 0)) > -1)
        {
          SpriteEngine.speedX[id] = ( -512);
        }

        break;

      case 2: // tank shell

        if ((id = SpriteEngine.spawn(52, x, y,
                                     SpriteEngine.shellAnim, 0, 0, 0)) > -1)
        {
          SpriteEngine.speedX[id] = -2048;
        }

        break;

      case 3: // player bomb

        id = SpriteEngine.spawn(57, x, y,
                                SpriteEngine.bombAnim, 0, 0, 0);

        Engine.sound.playSound((byte) 4, 128, 1);

        break;

      case 5: // smoke

        if ((id = SpriteEngine.spawn(8, x, y, SpriteEngine.smokeAnim, 0, 0, 0)) > -1)
        {
          SpriteEngine.speedX[id] = -scrollSpeed;
        }

        break;

      case 4: // ground enemy

        int pick;
        do
        {
          // Rows above the current difficulty are drawn again. Two rows need only difficulty 0, so
          // any difficulty of 0 or more ends the loop; at difficulty 1 the pick is among types 51,
          // 48, 50 and 49.
          pick = Engine.random(6);
        }
        while (groundEnemies[pick][1] > difficulty);

        // The enemy enters with its frame's left edge at the view's right edge, on the ground.
        id = SpriteEngine.spawn(groundEnemies[pick][0],
                                SpriteEngine.viewWidth -
                                SpriteEngine.frameData[SpriteEngine.typeData[groundEnemies[pick][0]][2]][0],
                                groundY, 0, 1, 0, 0);

        break;

    }

    return id;
  }

  /**
   * Tests the live bombs in slot order against target and uses up only the first that collides.
   * That slot is freed, and the bomb becomes a stationary, harmless type 6 explosion. Returns
   * whether any bomb hit.
   */
  private static boolean bombHitTarget(int target)
  {
    for (int i = (0); i < (3); i++)
    {
      int bomb = bombs[i];
      if (bomb > -1)
      {
        if (SpriteEngine.collides(bomb, target, 0, 0))
        {
          bombs[i] = -1;
          SpriteEngine.types[bomb] = 6;
          SpriteEngine.speedX[bomb] = SpriteEngine.speedY[bomb] = 0;
          SpriteEngine.flags[bomb] |= 0x40 | 1;
          SpriteEngine.setAnim(bomb,
                                    SpriteEngine.explodeAnim, 0, true);
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Writes score, level, event, mode and health in the order load reads them. The wave index is
   * stored minus one so that startWaves in load, followed by nextAttack's increment, restarts the
   * attack in progress: pointer 2 is saved as 1 and resumes at 2.
   */
  public final void save(DataOutputStream stream) throws IOException
  {
    if (stream != null)
    {
      stream.writeInt(frames);
      stream.writeInt(level);
      stream.writeInt(pendingEvent);
      stream.writeBoolean(hardMode);
      stream.writeInt(pointer - 1);
      stream.writeInt(health);
    }
  }

  /**
   * With a null stream, the defaults start the plan from the first attack at full health and keep
   * the current level. Health is restored after startWaves, because startWaves resets it to 100.
   */
  public final void load(DataInputStream stream) throws IOException
  {
    int planLevel = -1;
    int hp = 100;
    if (stream != null)
    {
      frames = stream.readInt();
      level = stream.readInt();
      pendingEvent = stream.readInt();
      hardMode = stream.readBoolean();
      planLevel = stream.readInt();
      hp = stream.readInt();
    }

    setupScene();

    startWaves(
        planLevel);

    health = hp;
    needsInit = true;

    sliderValue = modeBarStyles[hardMode ? 0 : 1][0];

    posX = modeBarStyles[hardMode ? 0 : 1][1];

    posY = modeBarStyles[hardMode ? 0 : 1][2];

    posZ = modeBarStyles[hardMode ? 0 : 1][3];

    widthHint = modeBarStyles[hardMode ? 0 : 1][4];

    // The display values start from these placeholders; visible makes the next update overwrite
    // health and score with current values.
    anchorX = 0;
    targetX = 0;
    cursorX = 0;
    anchorY = 1;
    targetY = 1;
    cursorY = 1;
    timer = 0x7;

    visible = true;
  }
}
