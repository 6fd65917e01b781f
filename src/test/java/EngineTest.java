/*
 * Drives the real MIDlet through its menus with the Midlet helpers and checks the sprite engine on
 * both sides: the flow into and out of story and challenge games, then the engine's animation,
 * movement, list, camera, message box and save record. The tests run in name order and share
 * static game state, so each one first brings the game to the point it needs, through home,
 * challenge or onPausedScene. Every direct change to engine state is made under Engine.lock, so
 * the game loop never sees a half-made change.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The sprite engine and the flow into and out of the games (issue 3). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EngineTest {
    /**
     * Abstract and empty, so it is never created; every S.x used below resolves to a static member
     * of SpriteEngine.
     */
    private abstract static class S extends SpriteEngine { // a short name for the engine's statics
    }

    /**
     * True once a scene is shown with no pause menu or overlay over it and the scene has been
     * updated at least once.
     */
    private static final Midlet.Condition PLAYING = () -> Engine.displayMode == 3 && !MenuState.inMenu
            && !MenuState.overlayActive && S.sceneUpdated;

    private static void until(String what, Midlet.Condition c) {
        Midlet.waitUntil(what, c, 20000);
    }

    private static void choose(int... ids) {
        for (int id : ids) {
            Midlet.choose(id);
        }
    }

    /**
     * Holds the key for one tick and then releases it for one tick, so the game loop sees it down
     * and then up before the next input.
     */
    private static void tap(int code) {
        Midlet.hold(code);
        Midlet.ticks(1);
        Midlet.release(code);
        Midlet.ticks(1);
    }

    /** Leaves any game (a shortcut) for the main menu. */
    private static void home() {
        // Clearing inGame and the overlay first, then leaving the pause menu of a shown game, lets
        // Midlet.toMainMenu start from any state the earlier test left.
        synchronized (Engine.lock) {
            Engine.inGame = MenuState.overlayActive = false;
            if (Engine.displayMode == 3) {
                MenuState.leaveMenu(-1, -1);
            }
        }
        Midlet.toMainMenu();
    }

    /** Play > Challenges > level lv, unlocked first. */
    private static GameScene challenge(int lv) {
        home();
        // confirmedMask takes the whole new enabledMask, so earlier unlocks stay and are confirmed
        // too; for example lv 2 sets bit value 4.
        MenuState.confirmedMask = MenuState.enabledMask |= 1 << lv;
        // 12 is Play and 25 is Challenges; the last row is picked by the level's own title id.
        choose(12, 25, S.levels[lv].titleId);
        until("challenge " + lv, PLAYING);
        return S.levels[lv];
    }

    /**
     * Sums x plus y over every sprite in the list, a cheap fingerprint that changes when any
     * sprite moves.
     */
    private static int positions() {
        int sum = 0;
        for (int s = S.firstSprite; s >= 0; s = S.nextSprite[s]) {
            sum += S.spriteX[s] + S.spriteY[s];
        }
        return sum;
    }

    /**
     * Slot numbers in list order, each followed by a space, in the same form as the strings test i
     * expects.
     */
    private static String list() {
        String seen = "";
        for (int s = S.firstSprite; s >= 0; s = S.nextSprite[s]) {
            seen += s + " ";
        }
        return seen;
    }

    /**
     * Masks off the alpha byte so the result can be compared with plain 0xRRGGBB colours.
     */
    private static int pixel(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    private static byte[] saved(GameScene sc) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        sc.save(new DataOutputStream(b));
        return b.toByteArray();
    }

    @Test
    public void a_storyStartsFirstStageInHardMode() {
        Midlet.toMainMenu();
        choose(12, 26);
        assertEquals(S.levels[0].getTitle(1), Midlet.rowText());
        Midlet.press(Midlet.LSK);
        until("story game", PLAYING);
        assertTrue(GameScene.hardMode && S.practice && S.levelIndex == 0 && S.isBusy());
        final int before = positions();
        until("sprites moving", () -> positions() != before);
        Image img = Image.createImage(Engine.screenWidth, Engine.fullHeight);
        Engine.instance.paint(img.getGraphics());
        assertEquals("HUD", 0x202020, pixel(img, 0, 1));
        assertEquals("soft keys", 0, pixel(img, 0, Engine.fullHeight - 1));
        boolean box = false;
        // Scans column 12 from y 22 down the play area for the message box colour, since the box's
        // exact height is not fixed here.
        for (int y = 22; y < Engine.screenHeight; y++) {
            box |= pixel(img, 12, y) == 0xF9EC4D;
        }
        assertTrue("message box", box);
        until("box closed by itself", () -> !S.isBusy());
    }

    @Test
    public void b_challengesLockedUntilUnlocked() {
        challenge(0);
        MenuState.enabledMask = MenuState.confirmedMask = 0;
        Midlet.press(Midlet.RSK);
        // 35 leaves the paused game, then Play, 17 starts a new game over the saved one, and
        // Challenges; with both masks cleared every challenge row must show the locked value 32.
        choose(35, 12, 17, 25);
        assertEquals("abandoned", 2, Engine.savedMode);
        for (int i = 0; i < 6; i++) {
            assertEquals("locked", 32, ((int[][]) Midlet.field("rows"))[i][1]);
        }
        // LSK on a locked row starts nothing, so the challenge list stays shown.
        Midlet.press(Midlet.LSK);
        assertTrue(Engine.displayMode == 2 && MenuState.currentState == MenuState.STATE_CHALLENGES);
        challenge(2);
        assertTrue(!GameScene.hardMode && !S.practice && S.levelIndex == 2);
    }

    @Test
    public void c_pauseFreezesResumesAndLeaves() {
        challenge(2);
        Midlet.press(Midlet.RSK);
        until("pause menu", () -> MenuState.inMenu && MenuState.currentState == 9 && Engine.savedMode == 1);
        final int frozen = positions();
        Midlet.ticks(5);
        assertEquals("frozen", frozen, positions());
        boolean sound = Engine.soundEnabled;
        Midlet.choose(18);
        assertTrue(sound != Engine.soundEnabled);
        Midlet.press(Midlet.LSK);
        Midlet.choose(13);
        assertEquals(MenuState.STATE_HELP, MenuState.currentState);
        Midlet.press(Midlet.RSK);
        Midlet.choose(11);
        until("moving again", () -> PLAYING.holds() && positions() != frozen);
        // Cleared so the check after showNotify proves that hideNotify itself paused the game.
        Engine.savedMode = 0;
        Engine.instance.hideNotify();
        Engine.instance.showNotify();
        assertTrue("paused by hideNotify", MenuState.inMenu && Engine.savedMode == 1);
        Midlet.choose(35);
        assertTrue(Engine.displayMode == 2 && MenuState.currentState == MenuState.STATE_MENU);
        Midlet.choose(11);
        until("continued", PLAYING);
        assertTrue(S.isRunning() && S.levelIndex == 2);
    }

    /**
     * Fire closes any message box and # (the skip code) ends the wave, so with one life the
     * challenge reaches its game over overlay.
     */
    private static void loseChallenge(int score) {
        GameScene sc = challenge(5);
        sc.lives = 1;
        while (!MenuState.overlayActive) {
            tap(S.isBusy() ? Midlet.FIRE : Midlet.POUND);
        }
        // frames holds the score; it is set after the overlay opens and before LSK, so this value
        // alone decides whether it enters the table.
        sc.frames = score;
        Midlet.press(Midlet.LSK);
    }

    @Test
    public void d_gameOverGoesToNameEntryOrChallengeList() {
        // 999999 beats every table entry: it goes to name entry, then to the table with row 5 and
        // index 0 selected; score 0 goes back to the challenge list.
        loseChallenge(999999);
        assertEquals(MenuState.STATE_NAME_ENTRY, MenuState.currentState);
        Midlet.press(Midlet.LSK);
        assertTrue("table", MenuState.currentState == 7 && MenuState.selectedRow == 5);
        assertEquals(0, ((Integer) Midlet.field("selectedIndex")).intValue());
        assertEquals("999999", S.levels[5].rankScores[0]);
        Midlet.press(Midlet.LSK);
        assertEquals(MenuState.STATE_MENU, MenuState.currentState);
        loseChallenge(0);
        assertTrue(Engine.displayMode == 2 && MenuState.currentState == MenuState.STATE_CHALLENGES && Engine.savedMode == 2);
    }

    @Test
    public void e_finishedStageUnlocksAndSurvivesRestart() {
        home();
        // Three stages shown and nothing unlocked, so finishing stage 2 must show a fourth stage
        // (mask 15) and unlock challenge 2 (mask 4).
        MenuState.visibleMask = 7;
        MenuState.enabledMask = MenuState.confirmedMask = 0;
        MenuState.debugOn = true;
        choose(12, 26, S.levels[2].titleId);
        until("story game", PLAYING);
        // At most 100 taps, fire on a box and # otherwise, until the game leaves the scene
        // display.
        for (int i = 0; i < 100 && Engine.displayMode == 3; i++) {
            tap(S.isBusy() ? Midlet.FIRE : Midlet.POUND);
        }
        MenuState.debugOn = false;
        until("unlock notice", () -> MenuState.currentState == MenuState.STATE_BUY);
        assertEquals(127, ((int[][]) Midlet.field("stateTable"))[MenuState.STATE_BUY][0]);
        assertTrue(MenuState.visibleMask == 15 && MenuState.enabledMask == 4);
        Midlet.press(Midlet.LSK);
        Midlet.ticks(3);
        assertEquals("announced once", MenuState.STATE_MENU, MenuState.currentState);
        Midlet.restart();
        assertEquals(MenuState.STATE_MENU, MenuState.currentState);
        // confirmedMask 4 after the restart is why the unlock notice is not shown again.
        assertTrue(MenuState.visibleMask == 15 && MenuState.enabledMask == 4 && MenuState.confirmedMask == 4);
        Midlet.choose(11);
        until("next stage", PLAYING);
        assertTrue(GameScene.hardMode && S.stage == 3 && S.levelIndex == 0);
    }

    @Test
    public void f_continueAfterRestartRestoresTheGame() {
        GameScene sc = challenge(5);
        synchronized (Engine.lock) {
            sc.lives = 2;
            sc.frames = 4321;
        }
        Midlet.press(Midlet.RSK);
        Midlet.restart();
        Midlet.choose(11);
        until("continued", PLAYING);
        assertTrue(S.levelIndex == 5 && !GameScene.hardMode && sc.lives == 2 && sc.frames == 4321);
    }

    /** Runs body on an empty sprite list of a paused scene, then puts the scene's sprites back. */
    private static void onPausedScene(Runnable body) {
        // Challenge 2 is started and paused only when no paused game is on screen, so the game
        // loop does not step sprites while body runs.
        if (!(Engine.displayMode == 3 && MenuState.inMenu)) {
            challenge(2);
            Midlet.press(Midlet.RSK);
        }
        // The finally block removes whatever body spawned and restores the old head even when an
        // assertion throws, so the scene continues unchanged.
        synchronized (Engine.lock) {
            int head = S.firstSprite;
            S.firstSprite = -1;
            try {
                body.run();
            } finally {
                while (S.firstSprite >= 0) {
                    S.remove(S.firstSprite);
                }
                S.firstSprite = head;
            }
        }
    }

    private static void step(int n) {
        for (int i = 0; i < n; i++) {
            S.stepSprites();
        }
    }

    @Test
    public void g_animationCommands() {
        onPausedScene(() -> {
            int s = S.spawn(7, 10, 10, S.flashAnim, 0, 0, 0);
            step(1);
            // Frame indices advance in steps of 3 entries; one step starts the next frame, and
            // frame 6 sets removal flag 4.
            assertEquals("NEXT after 67 ms", 3, S.animFrames[s]);
            step(3);
            assertTrue("REMOVE", S.animFrames[s] == 6 && S.flags[s] == 4);
            // With restart true the animation starts over at the given frame; with false and the
            // same id it keeps its current frame.
            S.setAnim(s, S.STATE_ANIM_SHOOT, 0, true);
            step(3);
            assertEquals(4, S.flags[s]);
            step(1);
            // HIDE adds flag 8 to the removal flag, giving 12.
            assertTrue("HIDE", S.animFrames[s] == 3 && S.flags[s] == 12);
            S.setAnim(s, S.hatchOpenAnim, 6, true);
            step(5);
            assertTrue("GOTO", S.spriteState[s] == S.hatchIdleAnim && S.animFrames[s] == 0);
            S.setAnim(s, S.cannonIdleAnim, 0, true);
            step(6);
            assertEquals("loops after the last triple", 0, S.animFrames[s]);
            step(2);
            S.setAnim(s, S.cannonIdleAnim, 0, false);
            assertEquals("same id goes on", 3, S.animFrames[s]);
            S.setAnim(s, S.flagAnim, 9, true);
            step(20);
            assertEquals("HOLD", 9, S.animFrames[s]);
        });
    }

    @Test
    public void h_frozenTimersGravityAndMoveTo() {
        onPausedScene(() -> {
            int g = S.gravity;
            // Position moves before velocity changes: velY grows 512, 1024, 1536, while y adds 0,
            // 512 and 1024, giving 1536; x is 3 times 100, giving 300. gravity is restored before
            // the asserts.
            S.gravity = -512;
            int s = S.spawn(8, 0, 0, S.dustAnimA, 0x10000000, 0, 0);
            S.velX[s] = 100;
            step(3);
            S.gravity = g;
            assertTrue("gravity", S.spriteY[s] == 1536 && S.velY[s] == 1536 && S.spriteX[s] == 300);
            // Flag 0x10 stops movement and animation, but timers still count, and a timer of 100
            // runs out within two steps.
            S.flags[s] = 0x10;
            S.setTimer(s, 2, 100);
            step(2);
            assertTrue("frozen", S.spriteX[s] == 300 && S.animFrames[s] == 3);
            assertTrue("timers run", S.getTimer(s, 2) <= 0);
            S.flags[s] = 0;
            // The distance is 300 << 10 = 307200 at 4096 per step, which takes 75 steps; 76 are
            // enough, and arrival clears both velocities.
            S.moveTo(s, 305, 1536 + (300 << 10), 4096, -1, 0);
            step(76);
            assertTrue("arrived", S.spriteX[s] == 305 && S.spriteY[s] == 1536 + (300 << 10) && S.velX[s] == 0 && S.velY[s] == 0);
            // The target is 61440 away, 30 steps at 2048, but the preset velX of 4096 is kept and
            // covers it in exactly 15 steps, while y is moved from outside each step.
            S.moveTo(s, 305 + (60 << 10), S.spriteY[s], 2048, -1, 0);
            S.velX[s] = 4096;
            for (int i = 0; i < 15; i++) {
                S.spriteY[s] += 1024;
                step(1);
            }
            assertTrue("faster and shifted", S.spriteX[s] == 305 + (60 << 10) && S.velX[s] == 0);
        });
    }

    @Test
    public void i_listWalksRemovalAndHiddenSprites() {
        onPausedScene(() -> {
            int a = S.spawn(3, 40, 40, 0, 0, 0, 0), b = S.spawn(3, 0, 0, 0, 0, 0, 0);
            int c = S.spawn(3, 0, 0, 0, 0, 0, 0), d = S.spawn(3, 0, 0, 0, 0, 0, 0);
            // spawn takes the lowest free slot, and the list runs newest first.
            assertTrue("lowest free slots", b == a + 1 && c == b + 1 && d == c + 1);
            String seen = "";
            for (int s = S.firstSprite; s >= 0; s = S.nextSprite[s]) {
                seen += s + " ";
                if (s == b || s == d) {
                    S.flags[s] |= 4;
                    // Sprites spawned during the walk go to the head, which the walk has already
                    // passed, so it does not visit them.
                    S.spawn(3, 0, 0, 0, 0, 0, 0);
                }
            }
            assertEquals(d + " " + c + " " + b + " " + a + " ", seen);
            S.removeFlagged();
            assertEquals((d + 2) + " " + (d + 1) + " " + c + " " + a + " ", list());
            // The slot freed by removeFlagged is the lowest free one again.
            assertEquals("freed slot reused", b, S.spawn(3, 0, 0, 0, 0, 0, 0));
            // Screen position of a world point inside sprite a, which sits at 40,40.
            int x = 45 - S.cameraX, y = 45 - S.cameraY + S.viewTop;
            for (int hidden = 0; hidden < 2; hidden++) {
                // A new mutable MIDP image is filled with white, so a hidden sprite leaves the
                // pixel white.
                Image img = Image.createImage(Engine.screenWidth, Engine.fullHeight);
                S.flags[a] = hidden * 8;
                S.drawSprites(img.getGraphics(), 0, 0, Engine.screenWidth, Engine.screenHeight);
                assertEquals("hidden " + hidden, hidden == 1, pixel(img, x, y) == 0xFFFFFF);
            }
        });
    }

    @Test
    public void j_cameraClampAndHudSlots() {
        onPausedScene(() -> {
            S.worldWidth = 400;
            S.worldHeight = S.viewHeight + 50;
            // false jumps at once; the camera clamps to the far world edge at 400 minus the view
            // width and 50.
            S.centerOn(1000 << 10, 1000 << 10, false);
            assertTrue(S.cameraX == 400 - S.viewWidth && S.cameraY == 50 && !S.cameraMoving);
            S.centerOn(-5000, 0, true);
            assertTrue(S.cameraMoving);
            for (int i = 0; i < 12; i++) {
                S.stepCamera();
            }
            assertTrue(S.cameraX == 0 && S.cameraY == 0 && !S.cameraMoving);
            S.worldWidth = 10;
            S.centerOn(1000 << 10, 0, false);
            assertEquals("world narrower than the view", 0, S.cameraX);
            // Slot 1 is set to mode 3 at i 0 and to mode 2 at i 4, each followed by four dialog
            // steps.
            for (int mode = 3, i = 0; i < 8; i++) { // slide HUD slot 1 out, then in
                if ((i & 3) == 0) {
                    S.setState(1, mode--);
                    assertTrue(S.isWaiting());
                }
                S.stepDialogs();
            }
            assertTrue("slot transitions end", !S.isWaiting());
        });
    }

    @Test
    public void k_messageBoxDismissal() {
        challenge(2);
        until("intro closed", () -> !S.isBusy());
        synchronized (Engine.lock) {
            Engine.textBuffers[3].setLength(0);
            Engine.textBuffers[3].append("Test");
            // Puts "Test" in text buffer 3 and opens a box that needs a key to close.
            S.showMessage(42, 16, Engine.screenHeight, 16, -1, 0, false);
        }
        tap(Midlet.FIRE);
        Midlet.ticks(45);
        assertTrue("an early key and 3 s leave it open", S.isBusy());
        Midlet.hold(Midlet.FIRE);
        until("closed", () -> !S.isBusy());
        // Bits 0x24000 of Engine.keys are cleared when the box takes the key, so the key press
        // does not carry into the game.
        assertEquals("the key is consumed", 0, Engine.keys & 0x24000);
        Midlet.release(Midlet.FIRE);
        synchronized (Engine.lock) {
            // With the last argument true the box closes by itself.
            S.showMessage(42, 16, 42, 16, -1, 0, true);
        }
        until("closed by itself", () -> !S.isBusy());
    }

    @Test
    public void l_recordRoundTripOfRunningScenes() throws Exception {
        challenge(5);
        for (int lv = 0; lv < 6; lv++) {
            synchronized (Engine.lock) {
                // Each level in turn, level 0 in hard mode; the loop saves and restores every
                // scene.
                S.startScene(lv, lv == 0, lv == 0 ? 1 : 0);
            }
            Midlet.ticks(8);
            // The lock holds across both saves, so the game loop cannot change the scene in
            // between; the bytes must survive the record and a continueGame rebuild.
            synchronized (Engine.lock) {
                byte[] bytes = saved(S.scene);
                Engine.instance.saveRecord(1);
                S.sceneBytes = null;
                Engine.loadRecord();
                assertArrayEquals(bytes, S.sceneBytes);
                S.sceneRunning = false;
                S.continueGame();
                assertArrayEquals("scene " + lv, bytes, saved(S.scene));
            }
        }
    }
}
