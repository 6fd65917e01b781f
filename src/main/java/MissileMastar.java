/*
 * Runs a side-scrolling dodge round. The player's ship slides in to x 63 and then moves only up
 * and down, avoiding missiles and three enemy types that drift left, until the boss sprite (type
 * 74) is released and the ship touches it. Play is a static state machine shared by all instances:
 * 0 shows lives, 1 slides the ship in, 2 is live play, 3 a lost round, 4 a won round, 5 the
 * ending. update advances the state, paint draws it, and startRound rebuilds the sprites and sets
 * difficulty from the level. Sprite coordinates use 10 fraction bits, so 63<<10 is 63 pixels.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MissileMastar extends GameScene {
	private static int playerSprite = -1;

	private static int hitEffectSprite = -1;

	private static int turretSprite = -1;

	private static int gaugeSprite = -1;

	private static int bossSprite = -1;

	private static int dialogSprite = -1;

	private static int startPromptSprite = -1;

	private static int state = 0;

	private static int frameCount;

	private static int distance;

	private static boolean bossDefeated = false;

	private static boolean dialogShown = false;

	private static int stripHeight;

	private static int scrollStep;

	/**
	 * Columns are difficulty values: 0 is the frames before the boss is released, 1 is how many
	 * enemy types may spawn, and 2 and 3 are the lower and upper enemy spawn delay. startRound
	 * adds row 1 on each step that is a multiple of row 2, clamped to row 3; easy level 2 gives
	 * {300, 2, 2600, 4600}.
	 */
	private final static int[][] upgradeTable = {
		{200, 1, 3000, 5000},
		{50, 1, -200, -200},
		{1, 2, 1, 1},
		{10000, 3, 1000, 3000}
	};

	/* rows:
		0: start values
		1: change per level, 0 == none
		2: level interval, 0 == none
		3: limit
	*/

	private static int[] upgradeLevels = new int[4];

	/**
	 * Upgrade step count for hard levels 0, 1 and 2, so each hard level counts as two easy steps.
	 */
	private static final int[] hardModeSteps = {0, 2, 4};

	private static final int turretX = Engine.screenWidth - 19 - 4;

	private static final int floorY = Engine.screenHeight - 9 - 4;

	private static final int lowerY = floorY;

	private static final int barY = lowerY - 1;

	private static final int barWidth = turretX - 17 - 8;

	/**
	 * Lowest y of the play band in fixed point, 24 pixels above floorY; 44<<10 is the matching top
	 * limit used throughout.
	 */
	private static final int rightBound = (floorY - 24) << 10;

	/**
	 * Starting y of the ship, halfway between 44<<10 and rightBound.
	 */
	private static final int startY = (44 << 10) + ((rightBound - (44 << 10)) >> 1) ;

	private static int maxMissiles = 6;

	/**
	 * The screen width in fixed point divided by 89 and by 59 (89<<10 and 59<<10 after the extra
	 * shift), so a missile's velX covers one screen width in 59 to 89 velocity steps.
	 */
	private final static int missileSpeedMin = (((Engine.screenWidth << 10) << 10) / 91136);
	private final static int missileSpeedMax = (((Engine.screenWidth << 10) << 10) / 60416);

	private final static int bossVelocity = (((Engine.screenWidth << 10) << 10) / 60416);

	/**
	 * Vertical move of the ship per update: the band from 44 to rightBound divided by 29, so
	 * holding a key crosses it in about 29 updates.
	 */
	private final static int shipStep = ((rightBound - (44 << 10))  << 10) / 29696;

	private final static int shipRow = Engine.screenHeight >> 1;

	private final static int shipRowAlt = Engine.screenHeight - 4;

	/**
	 * Each row is {x offset, y offset, width, height} from the sprite position, in fixed point;
	 * rows 0-3 serve sprite types 71, 72, 73 and 74.
	 */
	private final static int[][] hitBoxes = {
		{-28 << 10, -4 << 10, 16 << 10, 8 << 10},
		{-17 << 10, -6 << 10, 16 << 10, 12 << 10},
		{-13 << 10, -4 << 10, 12 << 10, 8 << 10},
		{20 << 10, -24 << 10, 20 << 10, 48 << 10},
		{-27 << 10, -5 << 10 , 25 << 10, 10 << 10} // player
	};

	private static int maxTargetY = rightBound >> 10;
	/**
	 * Type 72 enemies spawn at an x in the right third of the screen.
	 */
	private static int laneMinX = Engine.screenWidth - (Engine.screenWidth / 3);
	private static int laneMaxX = Engine.screenWidth;
	private static int laneMaxY = rightBound >> 10;

	/**
	 * Type 71 crosses the width in 37 velocity steps, type 72 and the drop speed in 59; the
	 * vertical speeds divide the screen height by 59 and 89.
	 */
	private static int bombSpeedA = (((Engine.screenWidth << 10) << 10) / 37888);
	private static int bombSpeedB = (((Engine.screenWidth << 10) << 10) / 60416);
	private static int sideSpeed = (((Engine.screenHeight << 10) << 10) / 60416);
	private static int dropSpeed = (((Engine.screenWidth << 10) << 10) / 60416);
	private static int sideSpeedAlt = (((Engine.screenHeight << 10) << 10) / 91136);

	private static int screenWidth = Engine.screenWidth;
	private static int screenHeight = Engine.screenHeight;

	/**
	 * With autoActivate false, GameScene.activate does not install this scene through
	 * SpriteEngine.setScene. Each score table holds ten default entries, falling by 750 from 7750
	 * to 1000.
	 */
	public MissileMastar() {
		super.offsetX = 0;
		super.offsetY = 0;
		super.zoom = 16384;
		super.autoActivate = false;
		super.titleId = 71;
		super.lastHelpPage = 47;
		super.firstHelpPage = 47;
		super.doneHard = true;
		super.doneEasy = true;
		super.pilotNames = new String[] {"KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS"};
		super.pilotScores = new String[] {"7750", "7000", "6250", "5500", "4750", "4000", "3250", "2500", "1750", "1000"};
		super.rankNames = new String[]{"KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS"};
		super.rankScores = new String[]{"7750", "7000", "6250", "5500", "4750", "4000", "3250", "2500", "1750", "1000"};
	}

	/**
	 * Sets the shared static hardMode and rebuilds the viewport on every entry. Only a first entry
	 * resets to three lives, level 0 and state 0; otherwise play goes on from the current or
	 * loaded values.
	 */
	public final boolean enter(boolean firstEntry, boolean enteringHardMode, int param) {
		hardMode = enteringHardMode;
		resetWorld();
		if(firstEntry) {
			frameCount = 0;
			distance = 0;
			lives = 3;
			level = state = 0;
		}
		return true;
	}

	public final void paint(Graphics g) {
		g.setColor(0xAA0000);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);
		SpriteEngine.drawSprites(g, 0, 0 + stripHeight, screenWidth, screenHeight - stripHeight);
		switch(state) {
			case 0:
			case 3:
			case 4:
				final short spriteWidth = SpriteEngine.frameData[SpriteEngine.animTable[81][2]][4];
				// The shift binds after the subtraction, so the row is centred: with width 240,
				// icon width 12 and 3 lives, startX = (240 - 16*2)>>1 = 104.
				final int startX = Engine.screenWidth - ((spriteWidth+4)*(lives-1))>>1;
				int x = startX;
				final int y = (state == 0 ? shipRow : shipRowAlt );
				for(int a = 0; a < lives; a++) {
					SpriteEngine.drawSprite(g, 81, 0, x, y, 0, false, 0x0FFFFFFF, 0x0FFFFFFF, 0x0FFFFFFF, 0x0FFFFFFF);
					x += spriteWidth + 4;
				}
				// Sprite 82 is drawn left of the lives unless none remain or a hard-mode win past
				// level 1 is shown. Its offset shrinks from 16 to 0 as the 2000 timer runs down (8
				// at 1000), so it slides right toward the row.
				if(lives > 0 && !(hardMode && state == 4 && this.level > 1)) {
					x = startX - SpriteEngine.frameData[SpriteEngine.animTable[82][2]][4];
					if(state == 0) {
						if(startPromptSprite > -1) {
							x -= (16*SpriteEngine.getTimer(startPromptSprite, 1)/2000);
						} else {
							x -= 16;
						}
					} else if(dialogShown) {
							x -= (16*SpriteEngine.getTimer(dialogSprite, 1)/2000);
					} else {
						x -= 16;
					}
					SpriteEngine.drawSprite(g, 82, 0, x, y, 0, false, 0x0FFFFFFF, 0x0FFFFFFF, 0x0FFFFFFF, 0x0FFFFFFF);
				}

				return;
			case 1:
			case 2:
				int y2 =  stripHeight >> 1;
				// Tiles sprite 77 across the top strip every scrollStep pixels.
				for(int a = 0; a < Engine.screenWidth; a += scrollStep) {
					SpriteEngine.drawSprite(g, 77, 0, a, 0, 0, true, 0x0FFFFFFF, 0x0FFFFFFF, 0x0FFFFFFF, 0x0FFFFFFF);
				}
				SpriteEngine.drawSprite(g, 67, 1,  4 + (4 + drawNumber(g, frameCount, 4, y2, false)), y2, 0, false, 0x0FFFFFFF, 0x0FFFFFFF, 0x0FFFFFFF, 0x0FFFFFFF);
				final int rightX = Engine.screenWidth-4;
				SpriteEngine.drawSprite(g, 67, 1,  rightX, y2, 8, false, 0x0FFFFFFF, 0x0FFFFFFF, 0x0FFFFFFF, 0x0FFFFFFF);

				// x becomes the right edge minus frame 1's width and 4; the distance is drawn
				// right-aligned before x, and frame 0 of sprite 67 is drawn 4 pixels left of its
				// digits.
				SpriteEngine.drawSprite(g, 67, 0, (x=rightX - (SpriteEngine.frameData[SpriteEngine.animTable[67][2]+1][4] + 4)) - (4 + drawNumber(g, distance, x, y2, true)), y2, 8, false, 0x0FFFFFFF, 0x0FFFFFFF, 0x0FFFFFFF, 0x0FFFFFFF);
				g.setColor(0xFFFFFF);
				// White 2-pixel progress bar from x 21; update moves the gauge sprite along it.
				g.setClip(21, barY, barWidth, 2);
				g.fillRect(21, barY, barWidth, 2);
				break;
			case 5:
				break;
		}
	}

	/**
	 * Draws digits with sprite 66, 7 pixels each, least significant first from the right, and
	 * returns the total width. num 305 at x 4 draws 3, 0, 5 at x 4, 11, 18 and returns 21.
	 * rightAlign shifts every digit 7*count left, so they end before x.
	 */
	private static int drawNumber(Graphics g, int num, int x, int y, boolean rightAlign ) {
		int numCount = 0, temp = num;
		do {
			++numCount;
		} while((temp=temp/10) != 0);
		temp = num;
		int x2 = x + ((numCount-1)*7);
		if(rightAlign) {
			x2 -= numCount*7;
		}
		do {
			SpriteEngine.drawSprite(g, 66, temp%10, x2, y, 0, false, 0x0FFFFFFF, 0x0FFFFFFF, 0x0FFFFFFF, 0x0FFFFFFF);
			x2 -= 7;
		} while((temp=temp/10) != 0);
		return numCount*7;
	}

	/**
	 * Sets the viewport and world to the full screen. It reads the top strip size from the first
	 * frame of sprite 77: column 4 is the tile step and column 5 the strip height, which paint and
	 * message placement use.
	 */
	private static void resetWorld() {
		SpriteEngine.setViewport(0, screenWidth, screenHeight);
		SpriteEngine.layerMode = 0;
		SpriteEngine.autoScroll = false;
		SpriteEngine.drawHud = false;
		SpriteEngine.worldWidth = SpriteEngine.viewWidth;
		SpriteEngine.worldHeight = SpriteEngine.viewHeight;
		SpriteEngine.tick = 0;
		scrollStep = SpriteEngine.frameData[SpriteEngine.animTable[77][2]][4];
		stripHeight = SpriteEngine.frameData[SpriteEngine.animTable[77][2]][5];
		SpriteEngine.centerOn(((screenWidth >> 1) << 10), ((screenHeight >> 1) << 10), false );
	}

	/**
	 * Rebuilds all sprites for a new round. It uses viewWidth, viewTop and stripHeight, so
	 * resetWorld must have run first. Resetting dialogSprite and dialogShown here lets states 3
	 * and 4 start again at their first phase.
	 */
	private void startRound() {
		int a;
		SpriteEngine.clearSprites();
		playerSprite = SpriteEngine.addSprite(70, 0, 0, SpriteEngine.playerAnim, 0, 0, 0);
		SpriteEngine.posX[playerSprite] = 0;
		SpriteEngine.posY[playerSprite] = startY;
		turretSprite = SpriteEngine.addSprite(79, turretX, floorY, 0, 1, 0, 0);
		SpriteEngine.addSprite(75, 17, lowerY, 0, 1, 0, 0);
		gaugeSprite = SpriteEngine.addSprite(78, 21, floorY, SpriteEngine.gaugeAnim, 1, 0, 0);
		SpriteEngine.setAnim(gaugeSprite, SpriteEngine.gaugeAnim, 0, true);
		bossSprite = SpriteEngine.addSprite(74, 0, 0, 0, 25, 0, 0);
		// The boss starts at the right edge moving left; update clears its bits 8 and 16 once
		// frameCount reaches upgradeLevels[0].
		SpriteEngine.velX[bossSprite] = -bossVelocity;
		SpriteEngine.posX[bossSprite] = ((0 + SpriteEngine.viewWidth) << 10);
		SpriteEngine.posY[bossSprite] = ((SpriteEngine.viewTop + (SpriteEngine.viewHeight>>1)) << 10);

		startPromptSprite = -1;
		dialogSprite = -1;
		hitEffectSprite = -1;
		// The first missiles are spread over two screen widths, so some enter later.
		for(a = 0; a < maxMissiles; ++a) {
			int missileSprite;
			missileSprite = SpriteEngine.addSprite(76, 0, 0, SpriteEngine.missileAnim + Engine.random(3), 0, 0, 0);
			SpriteEngine.posX[missileSprite] = Engine.random(Engine.screenWidth << 1) << 10;
			SpriteEngine.posY[missileSprite] = Engine.randomRange(44<<10, rightBound);
			SpriteEngine.velX[missileSprite] = -Engine.randomRange(missileSpeedMin, missileSpeedMax);
		}
		// Difficulty is recomputed from row 0 each round, not carried over from the last round.
		for(a = 0; a < 4; ++a) {
			this.upgradeLevels[a] = this.upgradeTable[0][a];
		}
		// Hard mode jumps two upgrade steps per level through hardModeSteps, so level may only be
		// 0-2 there or the index overflows.
		a = GameScene.hardMode ?  this.hardModeSteps[this.level] : this.level ;
		if(this.level > 0) {
			for(int b = 1; b <= a; ++b) {
				for(int c = 0; c < 4; ++c) {
					// A column changes only on steps divisible by its interval; the sign of the
					// change decides whether the limit clamps from above or below.
					if(this.upgradeTable[1][c] != 0 && this.upgradeTable[2][c] > 0 && ((b % this.upgradeTable[2][c]) == 0) ) {
						this.upgradeLevels[c] += this.upgradeTable[1][c];
						if(this.upgradeTable[1][c] > 0) {
							this.upgradeLevels[c] = Math.min(this.upgradeLevels[c], this.upgradeTable[3][c]);
						} else if(this.upgradeTable[1][c] < 0 ) {
							this.upgradeLevels[c] = Math.max(this.upgradeLevels[c], this.upgradeTable[3][c]);
						}
					}
				}
			}
		}
		frameCount = 0;
		bossDefeated = dialogShown  = false;
		// Player timers are reused: timer 1 paces missile spawns and timer 2 enemy spawns; the
		// 1000 delays the first enemy.
		SpriteEngine.setTimer(playerSprite, 1, 0);
		SpriteEngine.setTimer(playerSprite, 2, 1000);
		state = 1;
		// Round banner: string 73 followed by the 1-based level.
		Engine.textBuffers[3].delete(0, Engine.textBuffers[3].length());
		Engine.textBuffers[3].append(LocaleStrings.strings[73]);
		Engine.textBuffers[3].append(this.level+1);
		SpriteEngine.showMessage(stripHeight + (stripHeight >> 1), 16,  stripHeight + (stripHeight >> 1), 16, -1 , 1, true);
	}

	public final void update() {
		long flags;
		boolean spawnEnemies;
		// Debug shortcut: with both code-entry flags on, key bit 0x8000 during live play ends the
		// round as won.
		if(MenuState.codeEntryOn && MenuState.debugOn && (Engine.keys & 0x8000) != 0 && state==2 && !SpriteEngine.isBusy() ) {
			state = 4;
			Engine.clearKeys(0x8000);
		}
		if(state == 1|| state == 2) {
			// Enemies spawn only in live play while the boss still has bit 8, that is, before it
			// is released.
			spawnEnemies = (state==2 && ((SpriteEngine.spriteFlags[bossSprite] & 8) != 0));
			int missileCount = 0, spriteId = -1;
			boolean newMissile = false;
			if(!bossDefeated) {
				if(SpriteEngine.getTimer(playerSprite, 1) <= 0) {
					newMissile = true;
					SpriteEngine.setTimer(playerSprite, 1, 1000);
				}
			}
			if(spawnEnemies && !bossDefeated && SpriteEngine.getTimer(playerSprite, 2) <= 0) {
				// delayFromRange first holds the next spawn delay, drawn between columns 2 and 3,
				// and is then reused for the enemy animation. upgradeLevels[1] limits the choice:
				// 1 gives only type 71, 2 adds 72, and 3 allows the default type 73.
				int delayFromRange = Engine.randomRange(upgradeLevels[2], upgradeLevels[3]), selection, sprite;
				SpriteEngine.setTimer(playerSprite, 2, delayFromRange);
				selection = Engine.random(upgradeLevels[1]);
				switch(selection) {
					case 0: {
						spriteId = 71;
						delayFromRange = SpriteEngine.straightEnemyAnim;
						int jitter = SpriteEngine.frameData[SpriteEngine.animTable[70][2]][5] << 2, x, y;
						x = Engine.screenWidth + SpriteEngine.frameData[SpriteEngine.animTable[spriteId][2]][4];
						// The enemy enters just past the right edge near the ship's y, within four
						// ship frame heights, clamped to 44 through maxTargetY.
						y = (SpriteEngine.posY[playerSprite] >> 10) + Engine.randomRange(-jitter, jitter);
						y = Math.min(maxTargetY, Math.max(y, 44));
						sprite = SpriteEngine.addSprite(spriteId, x, y, delayFromRange, 0, 0, 0);
						SpriteEngine.velX[sprite] = - bombSpeedA;
						SpriteEngine.velY[sprite] = 0;
						break;
					}
					case 1: {
						spriteId = 72;
						delayFromRange = SpriteEngine.diagonalEnemyAnim;
						int x, y, side;
						x = Engine.randomRange(laneMinX, laneMaxX);
						// Type 72 enters above the bottom of the strip moving down, or below the
						// screen moving up.
						if(Engine.random(2) == 0) {
							side = sideSpeed;
							y = stripHeight - SpriteEngine.frameData[SpriteEngine.animTable[72][2]][5];
						} else {
							side = -sideSpeed;
							y = Engine.screenHeight + SpriteEngine.frameData[SpriteEngine.animTable[72][2]][5];
						}
						sprite = SpriteEngine.addSprite(spriteId, x, y, delayFromRange, 0, 0, 0);
						SpriteEngine.velX[sprite] = -bombSpeedB;
						SpriteEngine.velY[sprite] = side;
						break;
					}
					default: {
						spriteId = 73;
						delayFromRange = SpriteEngine.bouncingEnemyAnim;
						int x, y, side = 0, velocity = -dropSpeed;
						x = Engine.screenWidth + SpriteEngine.frameData[SpriteEngine.animTable[spriteId][2]][4];
						y = Engine.randomRange(44, laneMaxY);
						if(Engine.random(2) == 0) {
							side = -sideSpeedAlt;
						} else {
							side = sideSpeedAlt;
						}
						sprite = SpriteEngine.addSprite(spriteId, x, y, delayFromRange, 0, 0, 0);
						SpriteEngine.velX[sprite] = velocity;
						SpriteEngine.velY[sprite] = side;
						break;
					}
				}
			}
			// Enemies and missiles past the left edge get bit 4. Type 73 reverses velY only while
			// moving outward beyond 44 or rightBound, so it cannot flip back while still outside.
			for(int a = SpriteEngine.firstSprite; a > -1; a = SpriteEngine.nextSprite[a]) {
				switch(SpriteEngine.spriteType[a]) {
					case 71: case 72: case 73: {
						if(SpriteEngine.posX[a] < 0) {
							SpriteEngine.spriteFlags[a] |= 4;
						} else {
							if(SpriteEngine.spriteType[a]  == 73 && ((SpriteEngine.posY[a] < (44<<10) && SpriteEngine.velY[a] < 0)|| (SpriteEngine.posY[a] > rightBound  && SpriteEngine.velY[a] > 0))) {
								SpriteEngine.velY[a] = -SpriteEngine.velY[a];
							}
						}
						break;
					}
					case 76: {
						++missileCount;
						if(SpriteEngine.posX[a] < 0) {
							SpriteEngine.spriteFlags[a] |= 4;
						} else {
							// Once the boss is released, missiles speed up leftward each update.
							if( (SpriteEngine.spriteFlags[bossSprite] & 8) == 0 ) {
								SpriteEngine.velX[a] -= (missileSpeedMin >> 4);
							}
						}
						break;
					}
				}
			}
			// missileCount is this update's tally, so a spawn never takes the count above
			// maxMissiles.
			if(newMissile && missileCount < this.maxMissiles) {
				spriteId = SpriteEngine.addSprite(76, 0, 0, SpriteEngine.missileAnim + Engine.random(3), 0, 0, 0);
				SpriteEngine.posX[spriteId] = (Engine.screenWidth + (SpriteEngine.frameData[SpriteEngine.animTable[76][2]][4])) << 10;
				SpriteEngine.posY[spriteId] = Engine.randomRange(44<<10, rightBound);
				SpriteEngine.velX[spriteId] = -Engine.randomRange(missileSpeedMin, missileSpeedMax);
			}
		}
		switch(state) {
			case 0: {
				// On the first pass, creates the prompt sprite with a 2000 timer; the round starts
				// when the timer runs out.
				if(startPromptSprite < 0) {
					startPromptSprite = SpriteEngine.addSprite(82, 0, 0, 0, 8, 0, 0);
					SpriteEngine.setTimer(startPromptSprite, 1, 2000);
				} else {
					if(SpriteEngine.getTimer(startPromptSprite, 1) <= 0) {
						startRound();
					}
				}
				break;
			}

			case 1: {
				// At 2224 per update the ship reaches 63 pixels (64512) in 29 updates; state 2
				// then waits until isBusy is false, after the round banner.
				SpriteEngine.posX[playerSprite] += 2224;
				if(SpriteEngine.posX[playerSprite] >= (63<<10)) {
					SpriteEngine.posX[playerSprite] = (63<<10);
					if(!SpriteEngine.isBusy()) {
						state = 2;
					}
				}
				break;
			}

			case 2: {
				flags = SpriteEngine.spriteFlags[playerSprite];
				// Bit 8 on the player marks a hit; play goes on only while it is clear.
				if( (flags & 8) == 0 ) {
					++frameCount;
					++distance;
					// distance keeps growing across rounds and is copied into frames; frameCount
					// resets each round.
					super.frames = distance;
					// The up and down keys move the ship vertically.
					final boolean up = (Engine.keys & 0x400) != 0, down = (Engine.keys & 0x800) != 0;
					if(up && !down) {
						SpriteEngine.posY[playerSprite] -= shipStep;
						if(SpriteEngine.posY[playerSprite] < (44<<10)) {
							SpriteEngine.posY[playerSprite] = 44<<10;
						}
					} else if(down && !up) {
						SpriteEngine.posY[playerSprite] += shipStep;
						if(SpriteEngine.posY[playerSprite] > rightBound) {
							SpriteEngine.posY[playerSprite] = rightBound;
						}
					}
					final int x, y, width, height;
					x = hitBoxes[4][0] + SpriteEngine.posX[playerSprite];
					y = hitBoxes[4][1] + SpriteEngine.posY[playerSprite];
					width = hitBoxes[4][2];
					height =  hitBoxes[4][3];

					// The first enemy or boss whose box overlaps the player's box is taken;
					// missiles (type 76) have no box here.
					boolean collision = false;
					int x2, y2, spriteId,a, hitBoxId, hitSprite;
					hitSprite = 4;
					for(spriteId = SpriteEngine.firstSprite;spriteId > -1;spriteId = SpriteEngine.nextSprite[spriteId]) {
						hitBoxId = -1;
						switch(SpriteEngine.spriteType[ spriteId]) {
							case 71: hitBoxId = 0; break;
							case 72: hitBoxId = 1; break;
							case 73: hitBoxId = 2; break;
							case 74: hitBoxId = 3; break;
						}
						if(hitBoxId > -1) {
							x2 = hitBoxes[hitBoxId][0] + SpriteEngine.posX[spriteId];
							y2 = hitBoxes[hitBoxId][1] + SpriteEngine.posY[spriteId];
							if(SpriteEngine.intersects(x, y, width, height, x2, y2, hitBoxes[hitBoxId][2], hitBoxes[hitBoxId][3]) ) {
								collision = true;
								hitSprite = spriteId;
								break;
							}
						}

					}
					if(collision) {
						SpriteEngine.spriteFlags[playerSprite] |= 8;
						// The explosion goes at x 63 minus half the ship frame width, since the
						// ship stays at x 63 in this state.
						hitEffectSprite = SpriteEngine.addSprite(69, 63 - (SpriteEngine.frameData[SpriteEngine.animTable[70][2]][4]>>1), SpriteEngine.posY[playerSprite]>>10, SpriteEngine.explosionAnim, 1, 0, 0);
						// Reaching the boss wins, and the boss and every missile stop. Any other
						// hit costs a life unless the infinite-lives code is on, and the enemy
						// gets bits 8 and 16.
						if(hitSprite == bossSprite) {
							bossDefeated  = true;
							SpriteEngine.velX[bossSprite] = 0;
							for(a = SpriteEngine.firstSprite;a>-1;a = SpriteEngine.nextSprite[a]) {
								if(SpriteEngine.spriteType[a] == 76) {
									SpriteEngine.velX[a] = 0;
								}
							}
						} else {
							if(MenuState.codeEntryOn && MenuState.infiniteLives) {
								;
							} else {
								--this.lives;
							}
							SpriteEngine.spriteFlags[hitSprite] |= 8|16;
						}
					}
					// At the threshold, the first pass clears the boss's bits 8 and 16 and parks
					// the gauge at the turret with its full animation. Later passes lose a life
					// and the round if the boss's right edge passes x 0. Below the threshold the
					// gauge moves along the bar: frameCount 150 of 300 with barWidth 200 gives x
					// 121.
					if(frameCount >= this.upgradeLevels[0]) {
						if( (SpriteEngine.spriteFlags[bossSprite ] & (8|16)) != 0) {
							SpriteEngine.spriteFlags[bossSprite] &= ~(8|16);
							SpriteEngine.posX[gaugeSprite] = SpriteEngine.posX[turretSprite] + (6<<10);
							SpriteEngine.posY[gaugeSprite] = SpriteEngine.posY[turretSprite] + (4<<10);
							SpriteEngine.setAnim(gaugeSprite, SpriteEngine.gaugeFullAnim, 0, true);
						} else if(SpriteEngine.posX[bossSprite] + (SpriteEngine.frameData[SpriteEngine.animTable[74][2]][4]<<10) < 0) {
							if(MenuState.codeEntryOn && MenuState.infiniteLives) {
								;
							} else {
								--this.lives;
							}
							state = 3;
						}
					} else {
						SpriteEngine.posX[gaugeSprite] = ( (((frameCount*barWidth)/this.upgradeLevels[0])+ 21) << 10);
					}
					break;
				}
				else if(SpriteEngine.animScripts[SpriteEngine.spriteState[hitEffectSprite]][2 + SpriteEngine.animFrames[hitEffectSprite]] == SpriteEngine.HOLD) {
					state = (bossDefeated ? 4 : 3 );
				}
				break;
			}

			case 3:
			case 4: {
				// States 3 and 4 have two phases: the result dialog plays until its animation
				// holds, then its 2000 timer runs before moving on.
				if(this.dialogShown) {
					if(SpriteEngine.getTimer(dialogSprite, 1) <= 0) {
						// With no lives left and SpriteEngine idle, hard mode returns to the menu
						// and easy mode opens an overlay.
						if(this.lives <= 0) {
							if(!SpriteEngine.isBusy()) {
								if(hardMode) {
									Engine.inGame =  false;
									MenuState.leaveMenu(-1, -1);
								} else {
									MenuState.startOverlay(124, 123, true, false);
								}
							}
						} else {
							if(state == 4) {
								++this.level;
							}
							// Three hard-mode wins set this scene's unlock bit and show string 74;
							// state 5 then finishes the scene.
							if(hardMode && this.level >= 3) {
								if( (MenuState.enabledMask & (1<<unlockBit)) == 0) {
									MenuState.enabledMask |= (1<<unlockBit);
								}
								SpriteEngine.closeDialog();
								Engine.textBuffers[3].delete(0, Engine.textBuffers[3].length());
								Engine.textBuffers[3].append(LocaleStrings.strings[74]);
								SpriteEngine.showMessage(stripHeight + (stripHeight >> 1), 16,  stripHeight + (stripHeight >> 1), 16, -1, 6, false );
								state = 5;
							} else {
								startRound();
							}
						}
					}
				} else {
					if(this.dialogSprite < 0) {
						SpriteEngine.clearSprites();
						for(int a = SpriteEngine.firstSprite; a > -1; a = SpriteEngine.nextSprite[a] ) {
							SpriteEngine.spriteFlags[a] |= 8|16;
						}
						// Dialog sprite 68 is centred in the view with the fail or success
						// animation, and sound 10 or 11 plays to match.
						dialogSprite = SpriteEngine.addSprite(68, 0 + (SpriteEngine.viewWidth >> 1), SpriteEngine.viewTop + (SpriteEngine.viewHeight >> 1), state == 3 ? SpriteEngine.failAnim : SpriteEngine.successAnim, state == 0 ? 8 : 0, 0, 0);
						Engine.sound.playSound((byte) (state == 3 ? 10 : 11), 128, 1);
					} else {
						final int anim = SpriteEngine.spriteState[dialogSprite];
						final int ptr = SpriteEngine.animFrames[dialogSprite];
						final int animCommand = SpriteEngine.animScripts[anim][ptr+2];
						// On HOLD, a win adds bonus sprite 80 at the dialog. A game over zeroes
						// the timer and shows a final message, which in easy mode puts the
						// distance between strings 78 and 119.
						if(animCommand == SpriteEngine.HOLD) {
							SpriteEngine.setTimer(dialogSprite, 1, 2000);
							if(state == 4) {
								int spriteId;
								spriteId = SpriteEngine.addSprite(80, 0, 0, SpriteEngine.bonusAnim, 1, 0, 0);
								SpriteEngine.posX[spriteId] = SpriteEngine.posX[dialogSprite];
								SpriteEngine.posY[spriteId] = SpriteEngine.posY[dialogSprite];
							} else if(this.lives <= 0) {
								SpriteEngine.setTimer(dialogSprite, 1, 0);
								Engine.textBuffers[3].delete(0, Engine.textBuffers[3].length());
								if(hardMode) {
									Engine.textBuffers[3].append(LocaleStrings.strings[77]);
								} else {
									Engine.textBuffers[3].append(LocaleStrings.strings[78]);
									Engine.textBuffers[3].append(distance);
									Engine.textBuffers[3].append(LocaleStrings.strings[119]);
								}
								SpriteEngine.showMessage(screenHeight, 32,  screenHeight, 32, -1, ( hardMode ? 2 : 3), false);
							}
							dialogShown = true;
						}
					}
				}
				break;
			}
			case 5: {
				// Waits for the final message to finish before finishing the scene.
				if(!SpriteEngine.isBusy()) {
					SpriteEngine.finishScene();
				}
				break;
			}
		}
	}

	/**
	 * Writes level, lives and distance in that order, the order load reads them.
	 */
	public final void save(DataOutputStream out) throws IOException {
		if(out != null) {
			out.writeInt(level); out.writeInt(lives); out.writeInt(distance);
		}
	}

	/**
	 * resetWorld runs even when in is null. A loaded game sets needsInit, so the next activate
	 * asks Engine for stage-2 setup, and sets state 0, so play resumes at the lives screen.
	 */
	public final void load(DataInputStream in) throws IOException {
		resetWorld();
		if(in != null) {
			level = in.readInt(); lives = in.readInt(); distance = in.readInt();
			needsInit = true;
			state = 0;
		}
	}
}
