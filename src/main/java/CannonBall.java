/*
 * Runs a cannon-launch distance game on top of SpriteEngine. The player aims with an oscillating
 * power value, fires the projectile at cannonIndex, may boost it while a key is held, and watches
 * it bounce off, ride or stop on obstacles built from shapes in the "/cb" resource until it
 * settles on the ground. prepareScreen sets up the world and loads the shapes, initShots picks the
 * shot list and lives, and placeEntities respawns the cannon and resets the per-attempt state.
 * update then drives a phase number through aim (0), flight (1), carrier ride (3), landing wait
 * (4), reset (2), game over (5) and level complete (6). Most of this state is in static fields
 * shared by all the methods. hardMode plays three levels with fixed shapes and distance targets,
 * while the other mode repeats eight random shapes and keeps a running score in frames.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class CannonBall extends GameScene {
	/**
	 * The play area is the full screen minus a 22-pixel strip at the top; the viewport and every
	 * draw in paint start at y 22.
	 */
	private static int areaWidth = Engine.screenWidth, areaHeight = Engine.screenHeight - 22;
	/**
	 * State of update's phase machine, with the values 0 to 6 handled in its switch.
	 */
	private static int phase = 0;
	/**
	 * shotOrder holds shape ids in spawn order; shotIndex is the last one spawned, and -1 before
	 * the first, so the first spawn uses entry 0.
	 */
	private static int[] shotOrder = null;
	private static int shotIndex = -1;
	private static int targetScore;
	/**
	 * Per-level shape lists and distance targets for hardMode, indexed by level 0..2; a target is
	 * compared with lastDistance / 24.
	 */
	private static final int[][] levelShots = {{0, 1}, {2, 3, 4}, {1, 2, 3}};
	private static final int[] levelTargets = {50, 65, 80};
	private static int shapeCount;
	/**
	 * shapeData[shape][part] is {part type, x offset, y offset}, with the offsets already scaled
	 * by 24 in loadShapes.
	 */
	private static int[][][] shapeData = null;
	private static int[] shapeFrameCounts = null;
	/**
	 * World x where the next shape is placed; it advances by each spawned shape's largest x
	 * offset.
	 */
	private static int scrollOffset = 220;
	/**
	 * Frames left in which a flash sprite is spawned at the projectile during flight.
	 */
	private static int flashTimer;
	/**
	 * Aim value that bounces between 10 and 58 in steps of powerStep; the launch angle is 256 -
	 * power.
	 */
	private static int power;
	private static int powerStep;
	private static int groundY;
	/**
	 * Horizontal distance in whole units from the cannon body to the projectile, updated in
	 * flight; hardMode scores it as lastDistance / 24.
	 */
	private static int lastDistance;
	/**
	 * Thrust reserve of up to 45 frames of held-key thrust per attempt, refilled in phase 2.
	 */
	private static int boost = 45;
	private static int cannonIndex, cannonBodyIndex, cannonBarrelIndex;
	private static int flagIndex, carrierIndex, shadowIndex;
	/**
	 * Head of a chain, linked through SpriteEngine.next, of the type 30 column sprites that paint
	 * extends down to the ground.
	 */
	private static int hitListHead;
	/**
	 * Two rows of five values that enter and load copy into GameScene fields; row 0 is for
	 * hardMode, row 1 for the other mode.
	 */
	private static int[][] cannonStats = null;
	/**
	 * shotScore is the current attempt's distance and bonusScore its hit bonuses; both are folded
	 * into frames and zeroed when an attempt ends or the layout is rebuilt.
	 */
	private static int shotScore = 0, bonusScore = 0;
	/**
	 * These drive the bobbing of obstacles: each frame only the change in the sine since the
	 * previous frame is applied.
	 */
	private static int lastSin;
	private static int frameCounter;

	/**
	 * Fills the inherited GameScene fields with this scene's fixed settings and default name and
	 * score tables; cannonStats is static, so it is built only on the first construction.
	 */
	public CannonBall() {
		offsetX = 0;
		offsetY = 0;
		zoom = 909;
		autoActivate = true;
		spawnY = -8189;
		animFrame = 2132000;
		animStep = 16772096;
		pageIndex = -1;
		pageCount = 16711680;
		if (cannonStats == null)
			cannonStats
					= new int[][]{{-1107303534, 2132000, 16772096, -1, 16711680}, {-254, 2132000, 16772096, -1, 16711680}};
		heightHint = -6141;
		padLeft = 2132000;
		padTop = 16772096;
		padRight = -1;
		padBottom = 16711680;
		titleId = 68;
		lastHelpPage = 44;
		firstHelpPage = 44;
		doneHard = true;
		doneEasy = false;
		pilotNames = new String[]{"KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS"};
		pilotScores = new String[]{"30000", "27000", "24000", "21000", "18000", "15000", "12000", "9000", "6000", "3000"};
		rankNames = new String[]{"KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS"};
		rankScores = new String[]{"30000", "27000", "24000", "21000", "18000", "15000", "12000", "9000", "6000", "3000"};
	}

	/**
	 * Prepares the world and, when resetAll is set, also clears the scores, level and camera and
	 * starts a fresh shot list with three lives. Returns false if the shapes or a required sprite
	 * could not be set up. On success it copies the cannonStats row for the mode and sets visible,
	 * so the next update redraws every HUD gauge.
	 */
	public final boolean enter(boolean resetAll, boolean hardMode, int startIndex) {
		GameScene.hardMode = hardMode;
		if (!prepareScreen()) return false;
		if (resetAll) {
			frames = 0;
			shotScore = 0;
			bonusScore = 0;
			level = 0;
			lives = 3;
			lastDistance = 0;
			SpriteEngine.cameraX = 0;
			SpriteEngine.cameraMoving = false;
			// initShots also places the entities, so a failure there stops entry before the stats
			// are copied.
			if (!initShots(-1)) return false;
		}
		sliderValue = cannonStats[GameScene.hardMode ? 0 : 1][0];
		posX = cannonStats[GameScene.hardMode ? 0 : 1][1];
		posY = cannonStats[GameScene.hardMode ? 0 : 1][2];
		posZ = cannonStats[GameScene.hardMode ? 0 : 1][3];
		widthHint = cannonStats[GameScene.hardMode ? 0 : 1][4];
		visible = true;
		return true;
	}

	/**
	 * Reads the "/cb" resource: a byte with the shape count, then for each shape a byte stored in
	 * shapeFrameCounts, a byte with the part count and, for each part, a type byte and two signed
	 * 16-bit offsets. Offsets are multiplied by 24 and y is negated, so a positive stored y lies
	 * above the ground. Example: stored (2, -3) becomes x 48, y 72. Any exception, including a
	 * missing resource, returns false, and the stream is closed either way.
	 */
	private static boolean loadShapes() {
		DataInputStream stream = null;
		try {
			shapeCount = (shapeData = new int[(stream
					= new DataInputStream(Engine.midlet.getClass().getResourceAsStream("/cb")))
					.readUnsignedByte()][][]).length;
			shapeFrameCounts = new int[shapeCount];
			for (int shape = 0; shape < shapeCount; shape++) {
				shapeFrameCounts[shape] = stream.readUnsignedByte();
				int partCount = stream.readUnsignedByte();
				shapeData[shape] = new int[partCount][];
				for (int part = 0; part < partCount; part++) {
					shapeData[shape][part] = new int[3];
					shapeData[shape][part][0] = stream.readUnsignedByte();
					shapeData[shape][part][1] = 24 * stream.readShort();
					shapeData[shape][part][2] = -(24 * stream.readShort());
				}
			}
		} catch (Exception ex) {
			return false;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception ignored) {
				}
			}
		}
		return true;
	}

	/**
	 * Resets SpriteEngine for this scene: the world is 432 units high, the viewport starts 22
	 * pixels down and the camera sits at the bottom of the world. groundY lies half of
	 * (groundSpriteHeight - groundSpriteInset) above the world bottom. It then loads the shapes
	 * and centres on the middle of the bottom screen; centerOn takes fixed point with 10 fraction
	 * bits, hence the << 10.
	 */
	private static boolean prepareScreen() {
		SpriteEngine.resetScene();
		SpriteEngine.setScrolling(true);
		SpriteEngine.gravity = -1536;
		SpriteEngine.cameraLocked = false;
		SpriteEngine.worldHeight = 432;
		SpriteEngine.setViewport(22, areaWidth, areaHeight);
		SpriteEngine.cameraY = SpriteEngine.worldHeight - SpriteEngine.viewHeight;
		groundY = SpriteEngine.worldHeight - (SpriteEngine.groundSpriteHeight - SpriteEngine.groundSpriteInset >> 1);
		if (!loadShapes()) return false;
		int centerY = SpriteEngine.worldHeight - (SpriteEngine.viewHeight >> 1);
		SpriteEngine.centerOn(SpriteEngine.viewWidth >> 1 << 10, centerY << 10, false);
		return true;
	}

	/**
	 * Picks the shapes for the attempt: a copy of levelShots[level] plus its target in hardMode,
	 * otherwise eight random shape ids. A negative startLives means a new start with three lives;
	 * load passes the saved count instead. It ends by placing the entities and returns that
	 * result.
	 */
	private boolean initShots(int startLives) {
		shotOrder = null;
		if (GameScene.hardMode) {
			shotOrder = new int[levelShots[level].length];
			for (int index = 0; index < levelShots[level].length; index++) {
				shotOrder[index] = levelShots[level][index];
			}
			targetScore = levelTargets[level];
		} else {
			shotOrder = new int[8];
			for (int index = 0; index < shotOrder.length; index++) {
				shotOrder[index] = Engine.random(shapeCount);
			}
		}
		lives = startLives < 0 ? 3 : startLives;
		return placeEntities();
	}

	/**
	 * Rebuilds the attempt. It clears the sprites, spawns the cannon body, barrel, flag,
	 * projectile, shadow and an offscreen carrier, resets aim, boost, spawn position and world
	 * width, and writes the intro text to the HUD. Returns false when the body, barrel, projectile
	 * or carrier spawn gives a negative index. It spawns no obstacles itself; with shotIndex at
	 * -1, update spawns shotOrder[0] on the next frame.
	 */
	private boolean placeEntities() {
		SpriteEngine.clearSprites();
		// Sets the cannon's x from its sprite's horizontal offset so it sits near x 24, and its y
		// so that its base rests on groundY.
		int x = 24 - SpriteEngine.spriteSizes[SpriteEngine.typeInfo[21][2]][0];
		int y = groundY - (SpriteEngine.spriteSizes[SpriteEngine.typeInfo[21][2]][5]
				+ SpriteEngine.spriteSizes[SpriteEngine.typeInfo[21][2]][1]);
		cannonBodyIndex = SpriteEngine.spawnEntity(21, x, y, 0, 0, 0, 0);
		cannonBarrelIndex = SpriteEngine.spawnEntity(22, x - 21, y - 11, 0, 0, 0, 0);
		flagIndex = SpriteEngine.spawnEntity(23, x, y, SpriteEngine.flagAnim, 0, 0, 0);
		cannonIndex = SpriteEngine.spawnEntity(28, x, y, SpriteEngine.cannonIdleAnim, 9, 0, 0);
		shadowIndex = SpriteEngine.spawnEntity(35, x, y, SpriteEngine.shadowAnim, 9, 0, 0);
		carrierIndex = SpriteEngine.spawnEntity(33, -1000, -1000, 0, 2, 0, 0);
		if (cannonBodyIndex < 0 || cannonBarrelIndex < 0 || cannonIndex < 0 || carrierIndex < 0) return false;
		hitListHead = -1;
		lastSin = 0;
		frameCounter = 0;
		flashTimer = 0;
		// The world starts 16 view widths wide and grows as shapes are appended.
		SpriteEngine.worldWidth = SpriteEngine.viewWidth << 4;
		shotIndex = -1;
		scrollOffset = 220;
		int[] flags = SpriteEngine.entityFlags;
		int cannon = cannonIndex;
		// Clears 0x40 and 0x10000000 on the projectile; a set 0x40 keeps the flight sweep from
		// running, and landing sets it again.
		flags[cannon] = (int) (flags[cannon] & ~0x10000040L);
		phase = 0;
		power = 10;
		powerStep = 3;
		updateFlag();
		lastDistance = 0;
		boost = 45;
		SpriteEngine.centerOn(SpriteEngine.xFixed[cannonIndex], SpriteEngine.yFixed[cannonIndex], false);
		Engine.hudText[3].delete(0, Engine.hudText[3].length());
		if (GameScene.hardMode) {
			Engine.hudText[3].append(LocaleStrings.strings[73]);
			Engine.hudText[3].append(level + 1);
			Engine.hudText[3].append("\n");
			Engine.hudText[3].append(LocaleStrings.strings[95]);
			// Attempt number out of 3: lives 3 gives attempt 1, lives 1 gives attempt 3.
			Engine.hudText[3].append(3 - lives + 1);
			Engine.hudText[3].append(LocaleStrings.strings[96]);
			Engine.hudText[3].append(3);
			Engine.hudText[3].append("\n");
			Engine.hudText[3].append(LocaleStrings.strings[97]);
			Engine.hudText[3].append(levelTargets[level]);
			Engine.hudText[3].append(LocaleStrings.strings[94]);
		} else {
			Engine.hudText[3].append(LocaleStrings.strings[95]);
			Engine.hudText[3].append(3 - lives + 1);
			Engine.hudText[3].append(LocaleStrings.strings[96]);
			Engine.hudText[3].append(3);
		}
		SpriteEngine.showMessage(SpriteEngine.viewTop + (SpriteEngine.viewHeight >> 1), 2, Engine.screenHeight, 16, -1, 1,
				true);
		visible = true;
		// Any score left from the last attempt is folded into frames, which the other mode shows
		// as its running total.
		frames += shotScore + bonusScore;
		shotScore = 0;
		bonusScore = 0;
		return true;
	}

	/**
	 * Draws in layers: background, then sprites, then for each column on the hit list whose screen
	 * x is within halfWidth of the screen, a stack of type 30 sprites, then foreground. Every draw
	 * is clipped to the area below the 22-pixel strip.
	 */
	public final void paint(Graphics graphics) {
		SpriteEngine.drawBackground(graphics, 0, 22, areaWidth, areaHeight, false);
		SpriteEngine.drawSprites(graphics, 0, 22, areaWidth, areaHeight);
		int hitIndex = hitListHead;
		short stepY = SpriteEngine.spriteSizes[SpriteEngine.typeInfo[30][2]][5];
		short halfWidth = SpriteEngine.spriteSizes[SpriteEngine.typeInfo[30][2]][4];
		while (hitIndex >= 0) {
			int screenX;
			if ((screenX = (SpriteEngine.xFixed[hitIndex] >> 10) - SpriteEngine.cameraX) > -halfWidth
					&& screenX < Engine.screenWidth + halfWidth) {
				// y starts at the ground's screen position and steps up by stepY while it stays
				// below viewTop. Example: ground 300 pixels below viewTop with stepY 40 draws 8
				// sprites, at offsets 300, 260 and so on down to 20.
				for (int y = groundY - SpriteEngine.cameraY + SpriteEngine.viewTop; y > SpriteEngine.viewTop; y -= stepY) {
					SpriteEngine.drawSprite(graphics, 30, 0, screenX, y, 20, false, 0, 22, areaWidth, areaHeight);
				}
			}
			hitIndex = SpriteEngine.next[hitIndex];
		}
		SpriteEngine.drawForeground(graphics, 0, 22, areaWidth, areaHeight);
	}

	/**
	 * Maps power 10..58 to flag steps 0..6 with (power - 6) / 8, which rounds (power - 10) / 8 to
	 * the nearest step. Example: power 34 gives 28 / 8 = 3, which is animation frame 9 because
	 * each step is multiplied by 3.
	 */
	private static void updateFlag() {
		int frame = (power - 10 + 4) / 8;
		SpriteEngine.spriteState[flagIndex] = -1;
		SpriteEngine.setAnim(flagIndex, SpriteEngine.flagAnim, frame * 3, true);
	}

	/**
	 * Runs one frame in order: shape spawning ahead of the camera, a debug skip, the phase
	 * machine, obstacle bobbing and culling, camera placement, and recording in timer which HUD
	 * gauges changed. Phase 4 returns early on game over, which skips the later steps for that
	 * frame.
	 */
	public final void update() {
		// World height, gravity and scrolling are applied again every frame, not only in
		// prepareScreen.
		SpriteEngine.worldHeight = 432;
		frameCounter++;
		SpriteEngine.gravity = -1536;
		SpriteEngine.setScrolling(false);
		boolean fired = false;
		int[] flags = SpriteEngine.entityFlags;
		int shadow = shadowIndex;
		// Bit 8 is set on the shadow each frame and cleared only on flight frames with thrust, the
		// frames in which the shadow is moved to the projectile.
		flags[shadow] = (int) (flags[shadow] | 8L);
		// During flight and the carrier ride, the distance from body to projectile is tracked in
		// whole units (fixed point >> 10); fired makes the score gauge refresh.
		if (phase == 1 || phase == 3) {
			shotScore = SpriteEngine.xFixed[cannonIndex] - SpriteEngine.xFixed[cannonBodyIndex] >> 10;
			lastDistance = SpriteEngine.xFixed[cannonIndex] - SpriteEngine.xFixed[cannonBodyIndex] >> 10;
			fired = true;
		}
		// Spawns the next shape once the camera is within two view widths of scrollOffset, at most
		// one shape per frame.
		spawn: if (SpriteEngine.cameraX >= scrollOffset - (SpriteEngine.viewWidth << 1)) {
			if (++shotIndex >= shotOrder.length) {
				// In hardMode the shots end with the list, so no more obstacles appear after the
				// last one.
				if (GameScene.hardMode) break spawn;
				// endless mode cycles through the random shape list
				shotIndex = 0;
			}
			int shapeId = shotOrder[shotIndex];
			int maxRight = 0;
			for (int part = 0; part < shapeData[shapeId].length; part++) {
				int partType = shapeData[shapeId][part][0];
				int offsetX = shapeData[shapeId][part][1];
				int offsetY = shapeData[shapeId][part][2];
				// Part positions are relative to scrollOffset and groundY, using offsets that
				// loadShapes has already scaled.
				int partPosX = scrollOffset + offsetX;
				int partPosY = groundY + offsetY;
				// maxRight starts at 0, so the advance is the largest x offset of the shape, or 0.
				maxRight = Math.max(offsetX, maxRight);
				int spriteType;
				// Part types 0..8 map to sprite types. Type 5 picks 26 or 27 by the low bit of a
				// random number, and any other value gives -1.
				switch (partType) {
				case 0:
					spriteType = 30;
					break;
				case 1:
					spriteType = 31;
					break;
				case 2:
					spriteType = 24;
					break;
				case 3:
					spriteType = 9;
					break;
				case 4:
					spriteType = 25;
					break;
				case 5:
					spriteType = (Engine.random(1000) & 1) == 0 ? 26 : 27;
					break;
				case 6:
					spriteType = 29;
					break;
				case 7:
					spriteType = 32;
					break;
				case 8:
					spriteType = 34;
					break;
				default:
					spriteType = -1;
				}
				int spriteAnim;
				// Animation for each part type, 0 where nothing is set here.
				switch (partType) {
				case 0:
					spriteAnim = SpriteEngine.columnAnim;
					break;
				case 1:
					spriteAnim = 0;
					break;
				case 2:
					spriteAnim = SpriteEngine.springAnim;
					break;
				case 3:
					spriteAnim = 0;
					break;
				case 4:
					spriteAnim = SpriteEngine.springAnim;
					break;
				case 5:
					spriteAnim = SpriteEngine.drifterAnim;
					break;
				case 6:
					spriteAnim = SpriteEngine.targetIdleAnim;
					break;
				case 7:
					spriteAnim = 0;
					break;
				case 8:
					spriteAnim = 0;
					break;
				default:
					spriteAnim = -1;
					break;
				}
				// Every shape part is spawned with flag value 144 (0x80 | 0x10). 0x80 with 0x40
				// clear is what the flight sweep treats as a live obstacle, and the culling loop
				// clears 0x10 when the sprite comes near the view.
				int entity = SpriteEngine.spawnEntity(spriteType, partPosX, partPosY, spriteAnim, 144, 0, 0);
				if (partType == 2) {
					// Part type 2 sprites start at a random animation frame that is a multiple of
					// 3.
					SpriteEngine.animFrames[entity]
							= Engine.random(SpriteEngine.typeInfo[24][0]) * 3;
				} else if (partType == 0) {
					// Columns are chained into the hit list for paint; the culling loop unlinks
					// them again.
					hitListHead = SpriteEngine.link(hitListHead, entity);
				} else if (SpriteEngine.entityType[entity] == 9) {
					// Each type 9 sprite gets a type 10 partner at its own position, linked
					// through SpriteEngine.next; the culling loop keeps the partner on the sprite
					// it is linked to.
					SpriteEngine.linkPartner(entity, SpriteEngine.spawnEntity(10,
							SpriteEngine.xFixed[entity] >> 10, SpriteEngine.yFixed[entity] >> 10, SpriteEngine.partnerAnim,
							144, 0, 0));
				}
			}
			// The next shape starts after this one's widest part, and the world widens by the same
			// amount.
			scrollOffset += maxRight;
			SpriteEngine.worldWidth += maxRight;
		}
		// Debug skip: with code entry and debug on, key 0x8000 (cleared as 32768) ends a hardMode
		// level as a success through phase 6. It uses the same unlock and save steps as a
		// successful landing.
		if (MenuState.codeEntryOn && MenuState.debugOn && (Engine.keys & 0x8000) != 0
				&& !SpriteEngine.isBusy() && GameScene.hardMode) {
			Engine.clearKeys(32768);
			phase = 6;
			int msgCode = 0;
			boolean blocking = true;
			// Finishing the third level sets this mode's unlock bit, saves progress and shows
			// message 6 without blocking.
			if (level + 1 >= 3) {
				if ((MenuState.enabledMask & 1 << unlockBit) == 0) {
					MenuState.enabledMask |= 1 << unlockBit;
				}
				SpriteEngine.saveProgress();
				msgCode = 6;
				blocking = false;
			}
			Engine.hudText[3].delete(0, Engine.hudText[3].length());
			Engine.hudText[3].append(LocaleStrings.strings[99]);
			SpriteEngine.showMessage(SpriteEngine.viewTop + (SpriteEngine.viewHeight >> 1), 2, Engine.screenHeight, 16, -1,
					msgCode, blocking);
		}
		switch (phase) {
		// Aiming: while SpriteEngine is not busy, the fire key (0x24000, cleared as 147456)
		// launches the projectile; otherwise power moves one step.
		case 0:
			if (!SpriteEngine.isBusy()) {
				if ((Engine.keys & 0x24000) != 0 && !SpriteEngine.isWaiting()) {
					Engine.clearKeys(147456);
					// The projectile is first moved by 24 times the cosine and sine table values
					// of the launch angle, then given speed 16 units (16384) at that angle.
					// Example: power 10 launches at angle 246.
					int dx = 24 * SpriteEngine.cos(256 - power);
					int dy = 24 * SpriteEngine.sin(256 - power);
					SpriteEngine.xFixed[cannonIndex] += dx;
					SpriteEngine.yFixed[cannonIndex] += dy;
					SpriteEngine.setKinematics(cannonIndex, 256 - power, 16384, 268435456,
							SpriteEngine.cannonIdleAnim, -1);
					int[] entityFlags = SpriteEngine.entityFlags;
					int cannon = cannonIndex;
					// Clears bit 8 on the projectile; flashTimer 15 then gives 15 frames of flash
					// sprites.
					entityFlags[cannon] = (int) (entityFlags[cannon] & ~8L);
					flashTimer = 15;
					phase = 1;
					Engine.sound.playSound((byte) 1, 128, 1);
				} else {
					// Power bounces between 10 and 58. From 10 in steps of 3 it reaches 58 after
					// 16 steps, is clamped there and the step flips sign; the same happens at 10
					// on the way back.
					if ((power += powerStep) <= 10) {
						powerStep = -powerStep;
						power = 10;
					} else if (power >= 58) {
						powerStep = -powerStep;
						power = 58;
					}
					updateFlag();
				}
			}
			break;
		case 1:
			int thrust;
			// Holding the key while boost is above zero spends one unit per frame as thrust;
			// boost is the reserve left, shown on the HUD.
			if (boost > 0 && (Engine.keys & 0x24000) != 0) {
				thrust = 1;
				// The infinite boost cheat keeps the reserve while still giving thrust.
				if (!MenuState.codeEntryOn || !MenuState.infiniteBoost) {
					boost--;
				}
				int[] entityFlags = SpriteEngine.entityFlags;
				int shadowEntity = shadowIndex;
				// Clears bit 8 on the shadow for this frame only; update sets it again at the
				// start of the next frame.
				entityFlags[shadowEntity] = (int) (entityFlags[shadowEntity] & ~8L);
			} else {
				thrust = 0;
			}
			if (flashTimer > 0) {
				flashTimer--;
				SpriteEngine.spawnEntity(7, SpriteEngine.xFixed[cannonIndex] >> 10,
						SpriteEngine.yFixed[cannonIndex] >> 10, SpriteEngine.flashAnim, 64, 0, 0);
			}
			// groundLevel is the y offset of the projectile's current animation frame in the size
			// table, converted to fixed point.
			int groundLevel = SpriteEngine.spriteSizes[SpriteEngine.typeInfo[SpriteEngine.entityType[cannonIndex]][2]
					+ SpriteEngine.animScripts[SpriteEngine.spriteState[cannonIndex]][SpriteEngine.animFrames[cannonIndex]]][1]
					<< 10;
			// A falling ball below this height is caught by the carrier (phase 3) instead of the
			// ground bounce.
			if (SpriteEngine.velY[cannonIndex] <= 0 && SpriteEngine.yFixed[cannonIndex] < groundLevel) {
				SpriteEngine.setAnim(cannonIndex, SpriteEngine.crashAnim, 0, false);
				phase = 3;
				SpriteEngine.velX[cannonIndex] = 0;
				SpriteEngine.velY[cannonIndex] = 0;
				SpriteEngine.entityFlags[cannonIndex] &= 0xefffffff;
				// The carrier goes to the projectile's x with a negative y of its height plus its
				// frame's y offset, which puts it above the world's top edge. The projectile sits
				// 15 units (15360) lower, and both move at angle 8 and speed 16 units.
				SpriteEngine.xFixed[carrierIndex] = SpriteEngine.xFixed[cannonIndex];
				SpriteEngine.yFixed[carrierIndex] = -(SpriteEngine.height[carrierIndex]
						+ SpriteEngine.spriteSizes[SpriteEngine.typeInfo[SpriteEngine.entityType[carrierIndex]][2]
						+ SpriteEngine.animScripts[SpriteEngine.spriteState[carrierIndex]][SpriteEngine.animFrames[carrierIndex]]][1]
						<< 10);
				SpriteEngine.xFixed[cannonIndex] = SpriteEngine.xFixed[carrierIndex];
				SpriteEngine.yFixed[cannonIndex] = SpriteEngine.yFixed[carrierIndex] + 15360;
				SpriteEngine.setKinematics(carrierIndex, 8, 16384, 0, -1, -1);
				SpriteEngine.setKinematics(cannonIndex, 8, 16384, 0, -1, -1);
			} else if (SpriteEngine.yFixed[cannonIndex] + 13312 >= groundY << 10) {
				SpriteEngine.yFixed[cannonIndex] = groundY - 13 << 10;
				if (thrust != 0) {
					SpriteEngine.spawnEntity(8, SpriteEngine.xFixed[cannonIndex] >> 10, groundY,
							SpriteEngine.dustAnimA, 65, 0, 0);
					SpriteEngine.spawnEntity(8, SpriteEngine.xFixed[cannonIndex] >> 10, groundY,
							SpriteEngine.dustAnimB, 65, 0, 0);
				}
				// Each ground contact keeps 80 percent of the velocity with thrust (81920 /
				// 102400) and 40 percent without (40960 / 102400); gravity is added to velY first.
				// Example: velX 20480 without thrust becomes 8192. The long products keep the
				// multiplication from overflowing int.
				SpriteEngine.velX[cannonIndex] = (int) (SpriteEngine.velX[cannonIndex]
						* (long) (thrust != 0 ? 81920 : 40960) / (long) 102400);
				SpriteEngine.velY[cannonIndex] = (int) ((SpriteEngine.velY[cannonIndex] + SpriteEngine.gravity)
						* (long) (thrust != 0 ? 81920 : 40960) / (long) 102400);
				// The projectile has settled when both components are below 2 units (2048);
				// otherwise velY is negated so it bounces.
				int settled = SpriteEngine.velX[cannonIndex] < 2048 && SpriteEngine.velY[cannonIndex] < 2048 ? 1 : 0;
				if (settled == 0) {
					SpriteEngine.velY[cannonIndex] = -SpriteEngine.velY[cannonIndex];
					SpriteEngine.setAnim(cannonIndex, SpriteEngine.cannonIdleAnim, 0, false);
				} else {
					// Landing ends the attempt: the projectile is pinned to groundY and stopped,
					// and gets 0x40 so the sweep is skipped. Phase 4 then waits for the message.
					SpriteEngine.yFixed[cannonIndex] = groundY << 10;
					int[] velXArr = SpriteEngine.velX;
					int cannonIdx = cannonIndex;
					SpriteEngine.velY[cannonIndex] = 0;
					velXArr[cannonIdx] = 0;
					SpriteEngine.entityFlags[cannonIndex] &= 0xefffffff;
					int[] entityFlags = SpriteEngine.entityFlags;
					int cannonFlagIdx = cannonIndex;
					entityFlags[cannonFlagIdx] = (int) (entityFlags[cannonFlagIdx] | 0x40L);
					SpriteEngine.setAnim(cannonIndex, SpriteEngine.landedAnim, 0, false);
					Engine.hudText[3].delete(0, Engine.hudText[3].length());
					phase = 4;
					// The infinite lives cheat skips the decrement.
					if (!MenuState.codeEntryOn || !MenuState.infiniteLives) {
						lives--;
					}
					int msg = 0;
					frames += shotScore + bonusScore;
					shotScore = 0;
					bonusScore = 0;
					fired = true;
					boolean blocking = true;
					if (GameScene.hardMode) {
						// hardMode success needs lastDistance of at least 24 times the target;
						// level 0's target of 50 needs 1200 units. Success does not depend on
						// lives: phase 6 follows even at zero lives and restores three.
						if (lastDistance / 24 >= targetScore) {
							Engine.hudText[3].append(LocaleStrings.strings[99]);
							phase = 6;
							if (level + 1 >= 3) {
								if ((MenuState.enabledMask & 1 << unlockBit) == 0) {
									MenuState.enabledMask |= 1 << unlockBit;
								}
								SpriteEngine.saveProgress();
								msg = 6;
							}
							blocking = false;
						} else if (lives <= 0) {
							Engine.hudText[3].append(LocaleStrings.strings[98]);
							msg = 2;
							blocking = false;
						} else {
							Engine.hudText[3].append(LocaleStrings.strings[100]);
						}
					} else if (lives <= 0) {
						Engine.hudText[3].append(LocaleStrings.strings[102]);
						Engine.hudText[3].append(frames);
						msg = 3;
						blocking = false;
					} else {
						Engine.hudText[3].append(LocaleStrings.strings[101]);
					}
					SpriteEngine.showMessage(SpriteEngine.viewTop + (SpriteEngine.viewHeight >> 1), 2, Engine.screenHeight,
							16, -1, msg, blocking);
				}
			} else if ((SpriteEngine.entityFlags[cannonIndex] & 0x40L) == 0L) {
				// sweep the ball's last movement segment against every live obstacle
				int hitTop = 0;
				int hitSide = 0;
				int hitBottom = 0;
				int startX = SpriteEngine.xFixed[cannonIndex] >> 10;
				int startY = SpriteEngine.yFixed[cannonIndex] >> 10;
				int endX = startX;
				int endY = startY;
				// prev is the position one step earlier, with velocity and gravity undone, so the
				// segment from prev to end is this frame's movement; start and end are both the
				// current position.
				int prevX = SpriteEngine.xFixed[cannonIndex] - SpriteEngine.velX[cannonIndex] >> 10;
				int prevY = SpriteEngine.yFixed[cannonIndex] - SpriteEngine.velY[cannonIndex] - SpriteEngine.gravity >> 10;
				int entity = SpriteEngine.firstSprite;
				// Each obstacle box grows by margin on every side. margin becomes 19 only when the
				// first sprite in the list is type 31 or 34, and then applies to every sprite in
				// this sweep.
				int margin = 13;
				if (SpriteEngine.entityType[entity] == 31 || SpriteEngine.entityType[entity] == 34) {
					margin += 6;
				}
				while (entity >= 0) {
					// Only sprites with 0x80 set and 0x40 clear count as live; marking a hit
					// sprite with 0x40 removes it from later sweeps while that bit stays set.
					if ((SpriteEngine.entityFlags[entity] & 0xc0L) != 128L) {
						entity = SpriteEngine.nextSprite[entity];
						continue;
					}
					int frameOff = SpriteEngine.animScripts[SpriteEngine.spriteState[entity]][SpriteEngine.animFrames[entity]];
					int entX = (SpriteEngine.xFixed[entity] >> 10)
							+ SpriteEngine.spriteSizes[SpriteEngine.typeInfo[SpriteEngine.entityType[entity]][2]
							+ frameOff][0] - margin;
					int entY = (SpriteEngine.yFixed[entity] >> 10)
							+ SpriteEngine.spriteSizes[SpriteEngine.typeInfo[SpriteEngine.entityType[entity]][2]
							+ frameOff][1] - margin;
					int entW = SpriteEngine.width[entity] + (margin << 1);
					int entH = SpriteEngine.height[entity] + (margin << 1);
					// Coarse test: the segment must end inside the grown box horizontally or cross
					// it, and meet a vertical condition that depends partly on the sign of velY.
					// Only after that are exact edge crossings computed.
					if ((prevX < entX + entW && endX < entX + entW && endX > entX || prevX < entX && endX > entX + entW)
							&& (SpriteEngine.velY[cannonIndex] > 0 && (prevY < entY + entH && endY < entY + entH
							&& endY > entY || prevY < entY && endY > entY + entH) || prevY > entY && endY > entY
							&& endY < entY + entH || prevY > entY + entH && endY < entY)) {
						int left = entX;
						int right = entX + entW;
						// The edge tested first is the box top when velY is positive, and the
						// bottom otherwise. The crossing that segmentHit leaves in hitX must lie
						// strictly between the left and right edges.
						int edgeY = SpriteEngine.velY[cannonIndex] > 0 ? entY : entY + entH;
						if (SpriteEngine.segmentHit(prevX, prevY, endX, endY, left, edgeY, right, edgeY)
								&& SpriteEngine.hitX > left && SpriteEngine.hitX < right) {
							if (SpriteEngine.velY[cannonIndex] > 0) {
								hitTop = 1;
							} else {
								hitBottom = 1;
							}
						}
						// For side hits, only the box's left edge is tested.
						if (hitTop == 0 && hitBottom == 0) {
							int wallX2 = entX;
							int wallX1 = entX;
							int wallY1 = entY;
							int wallY2 = entY + entH;
							if (SpriteEngine.segmentHit(prevX, prevY, endX, endY, wallX1, wallY1, wallX2, wallY2)
									&& SpriteEngine.hitY > wallY1 && SpriteEngine.hitY < wallY2) {
								hitSide = 1;
							}
						}
						if (hitTop != 0 || hitBottom != 0 || hitSide != 0) {
							int wreck = 0;
							int stop = 0;
							int stick = 0;
							int bounceAngle = 0;
							// bounceAngle is 256 minus the travel angle, mirrored into 128..255
							// and capped at 235. Examples: travel angle 60 gives 196; travel angle
							// 200 gives 56, which is mirrored to 200.
							if ((bounceAngle = 256 - SpriteEngine.angleOf(SpriteEngine.velX[cannonIndex],
									SpriteEngine.velY[cannonIndex])) < 128) {
								bounceAngle = 256 - bounceAngle;
							}
							if (bounceAngle > 235) {
								bounceAngle = 235;
							}
							// The hit bonus is 1250 with thrust and 350 without. It is added for
							// every hit that reaches the bonus line, even where a case ignores the
							// hit; only a type 24 bounce made without thrust scores 0.
							int scoreAdd = thrust != 0 ? 1250 : 350;
							fired = true;
							// speedPct sets the relaunch speed as a percentage: 120 with thrust or
							// 60 without in the cases that set it, otherwise 100.
							int speedPct = 100;
							switch (SpriteEngine.entityType[entity]) {
							case 9:
							case 10:
								// A type 9 or 10 hit knocks the sprite away at angle 32 and speed
								// 3 units, and marks both it and its next-linked partner as hit.
								// The partner copies the velocity and gets 0x10000040.
								SpriteEngine.setKinematics(entity, 32, 3072, 268435456, -1, -1);
								int[] entityFlags = SpriteEngine.entityFlags;
								entityFlags[entity] = (int) (entityFlags[entity] | 0x40L);
								int[] flagsB = SpriteEngine.entityFlags;
								int partnerA = SpriteEngine.next[entity];
								flagsB[partnerA] = (int) (flagsB[partnerA] | 0x40L);
								int partnerB = SpriteEngine.next[entity];
								SpriteEngine.velX[partnerB] = SpriteEngine.velX[entity];
								SpriteEngine.velY[partnerB] = SpriteEngine.velY[entity];
								int[] flagsC = SpriteEngine.entityFlags;
								flagsC[partnerB] = (int) (flagsC[partnerB] | 0x10000040L);
								stop = 1;
								speedPct = thrust != 0 ? 120 : 60;
								break;
							case 24:
								// Type 24 reacts only to a top or side hit while velY is positive,
								// and sets the velocity directly instead of relaunching. velY
								// becomes minus its size and at most -6144, and velX becomes at
								// least 6144. Example with thrust: velY 10000 becomes 12000, then
								// -12000.
								if (hitSide == 0 && hitTop == 0 || SpriteEngine.velY[cannonIndex] <= 0) {
									break;
								}
								stick = 0;
								if (thrust != 0) {
									SpriteEngine.velY[cannonIndex] *= 120;
									SpriteEngine.velY[cannonIndex] /= 100;
								} else {
									scoreAdd = 0;
								}
								SpriteEngine.velY[cannonIndex] = Math.min(SpriteEngine.velY[cannonIndex],
										-SpriteEngine.velY[cannonIndex]);
								SpriteEngine.velY[cannonIndex] = Math.min(SpriteEngine.velY[cannonIndex], -6144);
								SpriteEngine.velX[cannonIndex] = Math.max(SpriteEngine.velX[cannonIndex], 6144);
								break;
							case 25:
							case 34:
								// Types 25 and 34 send the projectile off at angle -21 and are
								// marked hit; 25 jumps to spring frame 3, and 34 gets its own
								// velocity.
								bounceAngle = -21;
								stick = 1;
								entityFlags = SpriteEngine.entityFlags;
								entityFlags[entity] = (int) (entityFlags[entity] | 0x40L);
								if (SpriteEngine.entityType[entity] == 25) {
									SpriteEngine.spriteState[entity] = -1;
									SpriteEngine.setAnim(entity, SpriteEngine.springAnim, 3, true);
									speedPct = thrust != 0 ? 120 : 60;
								} else {
									SpriteEngine.setVelocity(entity, 4096, 0, 536870912, -1, -1);
									speedPct = thrust != 0 ? 120 : 60;
								}
								break;
							case 26:
							case 27:
								// Types 26 and 27 react only to top or bottom hits. A bottom hit
								// mirrors the angle, and the struck sprite is launched at angle
								// 202.
								if (hitTop == 0 && hitBottom == 0) {
									break;
								}
								stick = 1;
								entityFlags = SpriteEngine.entityFlags;
								entityFlags[entity] = (int) (entityFlags[entity] | 0x40L);
								speedPct = thrust != 0 ? 120 : 60;
								if (hitBottom != 0) {
									bounceAngle = 256 - bounceAngle;
								}
								SpriteEngine.setKinematics(entity, 202, 16384, 268435456, -1, -1);
								break;
							case 29:
								stop = 1;
								speedPct = thrust != 0 ? 120 : 60;
								entityFlags = SpriteEngine.entityFlags;
								entityFlags[entity] = (int) (entityFlags[entity] | 0x40L);
								SpriteEngine.setAnim(entity, SpriteEngine.targetAnim, 0, true);
								break;
							// Type 30 holds the projectile only on a top hit; other hits just
							// score.
							case 30:
								if (hitTop != 0) {
									stick = 1;
									speedPct = thrust != 0 ? 120 : 60;
								}
								break;
							case 31:
								// Type 31 stops the projectile, is turned into a type 5 wreck
								// below, and restarts flashTimer at 10.
								wreck = 1;
								stop = 1;
								speedPct = thrust != 0 ? 120 : 60;
								entityFlags = SpriteEngine.entityFlags;
								entityFlags[entity] = (int) (entityFlags[entity] | 0x40L);
								flashTimer = 10;
								break;
							case 32:
								if (hitTop == 0 && hitSide == 0) {
									break;
								}
								stop = 1;
								speedPct = thrust != 0 ? 120 : 60;
								entityFlags = SpriteEngine.entityFlags;
								entityFlags[entity] = (int) (entityFlags[entity] | 0x40L);
								break;
							}
							bonusScore += scoreAdd;
							// A stopping hit always sticks and relaunches at angle 224.
							if (stop != 0) {
								stick = 1;
								bounceAngle = 224;
							}
							if (stick != 0) {
								// The projectile moves to the hit point only when it came from
								// outside the face that was hit; otherwise it keeps its position.
								if (hitSide != 0 && prevX < entX) {
									SpriteEngine.xFixed[cannonIndex] = SpriteEngine.hitX << 10;
									SpriteEngine.yFixed[cannonIndex] = SpriteEngine.hitY << 10;
								} else if (hitTop != 0 && prevY < entY) {
									SpriteEngine.xFixed[cannonIndex] = SpriteEngine.hitX << 10;
									SpriteEngine.yFixed[cannonIndex] = SpriteEngine.hitY << 10;
								} else if (hitBottom != 0 && prevY > entY + entH) {
									SpriteEngine.xFixed[cannonIndex] = SpriteEngine.hitX << 10;
									SpriteEngine.yFixed[cannonIndex] = SpriteEngine.hitY << 10;
								}
								if (wreck != 0) {
									// The struck sprite becomes type 5 with 0x41 set, so later
									// sweeps skip it and no type case applies to it.
									SpriteEngine.entityType[entity] = 5;
									int[] entityFlags = SpriteEngine.entityFlags;
									entityFlags[entity] = (int) (entityFlags[entity] | 0x41L);
									SpriteEngine.setAnim(entity, SpriteEngine.wreckAnim, 0, true);
								}
								// The ball's speed is its horizontal velocity over the cosine of its
								// direction; a vertical ball counts as 0.
								int speed;
								int cosine = SpriteEngine.cos(SpriteEngine.angleOf(SpriteEngine.velX[cannonIndex],
										SpriteEngine.velY[cannonIndex]));
								if (cosine == 0) {
									speed = 0;
								} else if ((speed = SpriteEngine.velX[cannonIndex] / cosine << 10) < 0) {
									speed = -speed;
								}
								// Relaunch speed is speedPct percent of that speed, then
								// held between 6144 and 32768, with at least 16384 for stopping
								// hits; a too-slow result also forces angle 224.
								int impulse = speedPct * speed / 100;
								// Example: speed 20000 with speedPct 60 gives 12000, which a
								// stopping hit raises to 16384; speed 30000 with speedPct 120
								// gives 36000, which is capped to 32768.
								if (stop != 0) {
									impulse = Math.max(16384, impulse);
								}
								if (impulse > 32768) {
									impulse = 32768;
								}
								if (impulse < 6144) {
									impulse = 6144;
									bounceAngle = 224;
								}
								SpriteEngine.setKinematics(cannonIndex, bounceAngle, impulse, 268435456, -1, -1);
								SpriteEngine.setAnim(cannonIndex, SpriteEngine.cannonIdleAnim, 0, false);
							}
							// Only the first obstacle hit is handled each frame; the sweep stops
							// here.
							break;
						}
					}
					entity = SpriteEngine.nextSprite[entity];
				}
			}
			if (thrust != 0) {
				// With thrust, the shadow sprite follows the projectile.
				SpriteEngine.xFixed[shadowIndex] = SpriteEngine.xFixed[cannonIndex];
				SpriteEngine.yFixed[shadowIndex] = SpriteEngine.yFixed[cannonIndex];
			}
			break;
		case 2:
			visible = true;
			int idle = 1;
			// Phase 2 winds distance, power and boost back to their starting values and only
			// rebuilds the layout once all three are back.
			if (lastDistance > 0) {
				idle = 0;
				// Example: lastDistance 1000 reaches 0 after 11 frames of 96 each, and boost
				// refills from 0 in 23 frames of 2 each.
				lastDistance = Math.max(lastDistance - 96, 0);
			}
			if (power > 10) {
				idle = 0;
				if (powerStep < 0) {
					powerStep = -powerStep;
				}
				power = Math.max(power - powerStep, 10);
				updateFlag();
			}
			if (boost < 45) {
				idle = 0;
				boost = Math.min(boost + 2, 45);
			}
			// placeEntities sets phase 0 and shows the intro message, which starts the next
			// attempt once the camera has returned to the cannon body.
			if (idle != 0 && !SpriteEngine.cameraMoving) {
				placeEntities();
			}
			break;
		case 3:
			// The carrier lets go once it reaches 72 units (73728 in fixed point); the ball then
			// resumes flight at the carrier's horizontal speed.
			if (SpriteEngine.yFixed[carrierIndex] >= 73728) {
				SpriteEngine.setKinematics(cannonIndex, 8, SpriteEngine.velX[carrierIndex], 268435456, -1, -1);
				SpriteEngine.setAnim(cannonIndex, SpriteEngine.cannonIdleAnim, 0, false);
				// The carrier heads 240 units (245760) further right and back above the world top
				// at speed 16 units.
				SpriteEngine.moveTo(carrierIndex, SpriteEngine.xFixed[carrierIndex] + 245760,
						-SpriteEngine.height[carrierIndex] << 10, 16384, -1, -1);
				phase = 1;
			}
			break;
		case 4:
			// Waits for the landing message; the early return leaves the HUD and camera untouched
			// for this frame.
			if (!SpriteEngine.isBusy()) {
				if (lives <= 0) {
					phase = 5;
					return;
				}
				phase = 2;
			}
			break;
		case 5:
			// Game over: hardMode leaves to the menu, and the other mode opens an overlay.
			if (!SpriteEngine.isBusy()) {
				if (GameScene.hardMode) {
					Engine.inGame = false;
					MenuState.leaveMenu(-1, -1);
				} else {
					MenuState.startOverlay(124, 123, true, false);
				}
			}
			break;
		case 6:
			if (!SpriteEngine.isBusy()) {
				// Next level: after the third the scene finishes; otherwise initShots restarts
				// with three lives and the new level's shapes.
				if (++level >= 3) {
					SpriteEngine.finishScene();
				} else {
					initShots(-1);
				}
			}
			break;
		default:
			break;
		}
		// frameCounter * 8, masked to 0..255, indexes the sine table, so the cycle repeats every
		// 32 frames.
		int timeSin = SpriteEngine.sin(frameCounter << 3 & 0xff);
		int speedFactor = 0;
		for (int entity = SpriteEngine.firstSprite; entity >= 0; entity = SpriteEngine.nextSprite[entity]) {
			int moveY = 0;
			int moveX = 0;
			switch (SpriteEngine.entityType[entity]) {
			case 9:
				// A hit type 9 sprite (0x40 set) falls until it reaches groundY. It is then
				// stopped, loses 0x40 and 0x10000000, gains 0x81 and becomes a type 5 wreck; its
				// partner gets flag 4 and is attached to it.
				if ((SpriteEngine.entityFlags[entity] & 0x40L) != 0L) {
					if (SpriteEngine.yFixed[entity] >= groundY << 10) {
						SpriteEngine.yFixed[entity] = groundY << 10;
						int[] velXArr = SpriteEngine.velX;
						SpriteEngine.velY[entity] = 0;
						velXArr[entity] = 0;
						int[] entityFlags = SpriteEngine.entityFlags;
						entityFlags[entity] = (int) (entityFlags[entity] & ~0x10000040L);
						int[] flagsB = SpriteEngine.entityFlags;
						flagsB[entity] = (int) (flagsB[entity] | 0x81L);
						SpriteEngine.entityType[entity] = 5;
						SpriteEngine.setAnim(entity, SpriteEngine.wreckAnim, 0, true);
						int[] flagsC = SpriteEngine.entityFlags;
						int partner = SpriteEngine.next[entity];
						flagsC[partner] = (int) (flagsC[partner] | 4L);
						SpriteEngine.attach(entity, SpriteEngine.next[entity]);
					}
					break;
				} else {
					// Unhit type 9 sprites bob in both x and y with factor 24.
					moveY = 1;
					moveX = 1;
					speedFactor = 24;
					break;
				}
			case 26:
			case 27:
				// Once 0x10000000 is set, types 26 and 27 only get flag 4 on reaching the ground.
				// Before that they bob in y with factor 6, start drifting left at a speed from
				// Engine.randomRange(1536, 2304) once within a sprite width of the screen's right
				// edge, and get flag 4 after passing the left edge.
				if ((SpriteEngine.entityFlags[entity] & 0x10000000) != 0) {
					if (SpriteEngine.yFixed[entity] >> 10 >= groundY) {
						int[] entityFlags = SpriteEngine.entityFlags;
						entityFlags[entity] = (int) (entityFlags[entity] | 4L);
					}
					break;
				} else {
					moveY = 1;
					speedFactor = 6;
					int dist = (SpriteEngine.xFixed[entity] >> 10) - SpriteEngine.cameraX;
					if (SpriteEngine.velX[entity] == 0) {
						if (dist < Engine.screenWidth + SpriteEngine.width[entity]) {
							SpriteEngine.setVelocity(entity, -Engine.randomRange(1536, 2304), 0, 0, -1, -1);
						}
						break;
					} else if (dist < -SpriteEngine.width[entity]) {
						int[] entityFlags = SpriteEngine.entityFlags;
						entityFlags[entity] = (int) (entityFlags[entity] | 4L);
					}
					break;
				}
			case 30:
				moveY = 1;
				speedFactor = 12;
				break;
			default:
				break;
			}
			if (moveY != 0) {
				// Applying only the change in the sine keeps each sprite oscillating around its
				// place without drifting. Example: a change of 10 with factor 24 moves 240
				// fixed-point units, under a quarter unit. Each moving case sets speedFactor
				// before it is used.
				SpriteEngine.yFixed[entity] += (timeSin - lastSin) * speedFactor;
			}
			if (moveX != 0) {
				SpriteEngine.xFixed[entity] += (timeSin - lastSin) * speedFactor;
			}
		}
		lastSin = timeSin;
		// Culls and activates obstacles. A sprite whose x plus twice its width is left of the
		// camera gets flag 4, and a column is also unlinked from the hit list. A sprite whose x
		// minus twice its width is left of the view's right edge loses 0x10.
		for (int entity = SpriteEngine.firstSprite; entity >= 0; entity = SpriteEngine.nextSprite[entity]) {
			switch (SpriteEngine.entityType[entity]) {
			case 9:
			case 10:
			case 24:
			case 25:
			case 26:
			case 27:
			case 29:
			case 30:
			case 31:
			case 32:
			case 34:
				if ((SpriteEngine.xFixed[entity] >> 10) + (SpriteEngine.width[entity] << 1)
						< SpriteEngine.cameraX) {
					if (SpriteEngine.entityType[entity] == 30) {
						hitListHead = SpriteEngine.unlink(hitListHead, entity);
					}
					int[] entityFlags = SpriteEngine.entityFlags;
					entityFlags[entity] = (int) (entityFlags[entity] | 4L);
				} else if ((SpriteEngine.xFixed[entity] >> 10) - (SpriteEngine.width[entity] << 1)
						< SpriteEngine.cameraX + SpriteEngine.viewWidth && (SpriteEngine.entityFlags[entity]
						& 0x10L) != 0L) {
					int[] entityFlags = SpriteEngine.entityFlags;
					entityFlags[entity] = (int) (entityFlags[entity] & ~0x10L);
				}
				// While not flagged 4, a type 10 partner copies the position of the sprite it is
				// linked to by next each frame.
				if (SpriteEngine.entityType[entity] == 10 && (SpriteEngine.entityFlags[entity] & 4L) == 0L) {
					SpriteEngine.xFixed[entity] = SpriteEngine.xFixed[SpriteEngine.next[entity]];
					SpriteEngine.yFixed[entity] = SpriteEngine.yFixed[SpriteEngine.next[entity]];
				}
				break;
			default:
				break;
			}
		}
		// In phase 2 the camera returns to the cannon body; otherwise it follows the projectile.
		if (phase == 2) {
			SpriteEngine.centerOn(SpriteEngine.xFixed[cannonBodyIndex],
					SpriteEngine.yFixed[cannonBodyIndex], true);
		} else {
			SpriteEngine.centerOn(SpriteEngine.xFixed[cannonIndex], SpriteEngine.yFixed[cannonIndex],
					false);
		}
		int animId;
		int animLoop;
		// Picks the per-phase values 56, 55 or 0 for offsetX and offsetY, and sets needsInit only
		// when they change.
		switch (phase) {
		case 0:
			animId = 56;
			animLoop = 1;
			break;
		case 1:
		case 3:
			animId = 55;
			animLoop = 1;
			break;
		default:
			animId = 0;
			animLoop = 0;
			break;
		}
		if (offsetX != animId || offsetY != animLoop) {
			offsetX = animId;
			offsetY = animLoop;
			needsInit = true;
		}
		timer = 0;
		// HUD bits in timer mark which gauges changed: 1 power, 4 boost, 2 score; visible forces all
		// of them to redraw once.
		if (phase == 0 || visible) {
			// Power gauge: power - 10, out of 48.
			int powerLevel = power - 10;
			if (cursorX != powerLevel || cursorY != 48 || visible) {
				cursorX = powerLevel;
				cursorY = 48;
				timer |= 1;
			}
		}
		if ((phase == 1 || phase == 3 || visible)
				&& (anchorX != boost || anchorY != 45 || visible)) {
			anchorX = boost;
			anchorY = 45;
			timer |= 4;
		}
		// Score gauge: in hardMode the distance in target units, lastDistance / 24; otherwise the
		// running total plus the current attempt's scores.
		if (phase == 1 || phase == 3 || visible || !GameScene.hardMode && fired) {
			if (GameScene.hardMode) {
				int distanceScore = lastDistance / 24;
				if (targetX != distanceScore || visible) {
					targetX = distanceScore;
					timer |= 2;
				}
			} else if (targetX != frames + shotScore + bonusScore) {
				targetX = frames + shotScore + bonusScore;
				timer |= 2;
			}
		}
		// visible forces a full refresh for only one frame.
		visible = false;
	}

	/**
	 * Writes lives, total score, level and mode, plus the eight shot ids in the other mode; load
	 * reads them back in the same order. A null stream writes nothing.
	 */
	public final void save(DataOutputStream stream) throws IOException {
		if (stream != null) {
			stream.writeInt(lives);
			stream.writeInt(frames);
			stream.writeInt(level);
			stream.writeBoolean(GameScene.hardMode);
			if (!GameScene.hardMode) {
				for (int i = 0; i < 8; i++) {
					stream.writeInt(shotOrder[i]);
				}
			}
		}
	}

	/**
	 * Rebuilds the screen and reads the saved state; with a null stream it starts with three lives
	 * at the current level and mode. initShots runs before the saved ids overwrite its random
	 * ones. This works because update spawns shapes from shotOrder only later, after shotIndex has
	 * been reset to -1.
	 */
	public final void load(DataInputStream stream) throws IOException {
		prepareScreen();
		needsInit = true;
		int savedLives = 3;
		int[] savedShapes = new int[8];
		if (stream != null) {
			savedLives = stream.readInt();
			frames = stream.readInt();
			level = stream.readInt();
			if (!(GameScene.hardMode = stream.readBoolean())) {
				for (int index = 0; index < 8; index++) {
					savedShapes[index] = stream.readInt();
				}
			}
		}
		initShots(savedLives);
		if (!GameScene.hardMode) {
			for (int index = 0; index < 8; index++) {
				shotOrder[index] = savedShapes[index];
			}
		}
		// Copies the cannonStats row for the loaded mode, as enter does.
		sliderValue = cannonStats[GameScene.hardMode ? 0 : 1][0];
		posX = cannonStats[GameScene.hardMode ? 0 : 1][1];
		posY = cannonStats[GameScene.hardMode ? 0 : 1][2];
		posZ = cannonStats[GameScene.hardMode ? 0 : 1][3];
		widthHint = cannonStats[GameScene.hardMode ? 0 : 1][4];
	}
}
