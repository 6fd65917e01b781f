/*
 * Drives the PDA level, SpriteEngine.levels[LEVEL], through the real menus by pressing and holding
 * keys with Midlet and polling with Midlet.waitUntil, then asserts on its counters, sprites and
 * HUD text. Each test begins with startStory or mainMenu, which restart the MIDlet and reset the
 * MenuState masks and cheat flags. Private statics of PDA such as phase, playerIndex and rowOffset
 * are read by reflection through Midlet.field. Writes to level and sprite state are made inside
 * Engine.lock so they land between game ticks. play must follow the start of a level before jump
 * is used, since jump needs a player who is taking keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The PDA scene played from the menus: story, challenge, debug codes, pause and Continue. */
public class PDATest {
    /**
     * Index of the PDA scene in SpriteEngine.levels; the same number is the bit tested in
     * enabledMask once the story is finished.
     */
    private static final int LEVEL = 3;

    @Test
    public void storyLevelIsClimbedAndRescued() {
        startStory();
        assertTrue(GameScene.hardMode && SpriteEngine.levelIndex == LEVEL && SpriteEngine.isBusy());
        assertEquals(LocaleStrings.strings[73] + "1", Engine.textBuffers[3].toString());
        play();
        int x = px();
        Midlet.hold(Midlet.RIGHT);
        // The walk counts only once the player is more than 10 px right of where it started and
        // faces right.
        Midlet.waitUntil("walk right", () -> px() > x + 10 && SpriteEngine.spriteState[p()] == SpriteEngine.dirRight, 3000);
        Midlet.release(Midlet.RIGHT);
        // Waiting for velX to reach 0 makes the jump below start with no horizontal speed.
        Midlet.waitUntil("stop", () -> SpriteEngine.velX[p()] == 0, 3000);
        // Moves the type 41 sprite onto the player's column so the jump meets it; target returns
        // -1 when there is none, and the array write would then throw.
        int t = target();
        synchronized (Engine.lock) {
            SpriteEngine.spriteX[t] = SpriteEngine.spriteX[p()];
        }
        // With dx 0 the row 1 gap sits right under the player, so the jump passes through it.
        jump(0);
        Midlet.waitUntil("land on row 1", () -> phase() == 0 && (Integer) get("currentRow") == 1, 5000);
        assertEquals(0, get("targetsLeft"));
        assertEquals(0x10000076, pda().anchorX);
        assertEquals(SpriteEngine.rescueState, SpriteEngine.spriteState[(Integer) get("rescueIndex")]);
        assertEquals(600, pda().frames);
        synchronized (Engine.lock) {
            gap(1, px());
        }
        Midlet.waitUntil("drop to row 0", () -> phase() == 0 && (Integer) get("currentRow") == 0 && !(Boolean) get("stunned"), 5000);
        assertEquals(2, pda().lives);
        Midlet.hold(Midlet.LEFT);
        Midlet.waitUntil("rescue", () -> SpriteEngine.spriteState[p()] == SpriteEngine.walkState, 5000);
        Midlet.release(Midlet.LEFT);
        Midlet.waitUntil("next level", () -> pda().level == 1, 5000);
        // The score has risen by 5000 since the 600 checked on row 1.
        assertEquals(5600, pda().frames);
        assertEquals(0x20000000, pda().targetX);
        assertEquals(LocaleStrings.strings[73] + "2", Engine.textBuffers[3].toString());
    }

    @Test
    public void livesAreLostUnlessInfiniteAndTheLastEndsTheStory() {
        startStory();
        play();
        // An 80 px offset moves the gap away, so the jump hits a tile and costs a life.
        jump(80);
        Midlet.waitUntil("life lost", () -> pda().lives == 1 && pda().cursorX == 1, 5000);
        assertTrue(ghosts() == 1);
        // Timer 2 of the player stays positive while the loss runs; the next jump waits for it and
        // for phase 0.
        Midlet.waitUntil("blink over", () -> SpriteEngine.getTimer(p(), 2) <= 0 && phase() == 0, 5000);
        MenuState.infiniteLives = true;
        jump(80);
        // With infiniteLives the hit still starts timer 2, but lives stay at 1.
        Midlet.waitUntil("second loss", () -> SpriteEngine.getTimer(p(), 2) > 0, 5000);
        assertEquals(1, pda().lives);
        MenuState.infiniteLives = false;
        Midlet.waitUntil("blink over", () -> SpriteEngine.getTimer(p(), 2) <= 0 && phase() == 0, 5000);
        synchronized (Engine.lock) {
            // Zero lives make the next hit end the story.
            pda().lives = 0;
        }
        jump(80);
        Midlet.waitUntil("game over message", () -> phase() == 3 && SpriteEngine.isBusy(), 15000);
        assertEquals(LocaleStrings.strings[77], Engine.textBuffers[3].toString());
        pressUntil(Midlet.FIRE, "main menu", () -> Engine.displayMode == 2 && MenuState.currentState == MenuState.STATE_MENU);
        assertTrue(!SpriteEngine.isRunning());
    }

    @Test
    public void skipCodeFinishesTheStoryAndUnlocksTheChallenge() {
        startStory();
        MenuState.debugOn = true;
        // Each pass checks that POUND with debugOn skips exactly one level; after the fifth the
        // story is over.
        for (int l = 0; l < 5; l++) {
            play();
            assertEquals(l, pda().level);
            Midlet.press(Midlet.POUND);
        }
        MenuState.debugOn = false;
        Midlet.waitUntil("closing message", () -> phase() == 4 && SpriteEngine.isBusy(), 3000);
        assertEquals(LocaleStrings.strings[74], Engine.textBuffers[3].toString());
        assertTrue((MenuState.enabledMask & 1 << LEVEL) != 0);
        pressUntil(Midlet.FIRE, "unlock notice", () -> Engine.displayMode == 2 && MenuState.currentState != MenuState.STATE_MENU);
        // Only the first entry of the style row for the current state is compared.
        assertEquals(131, ((int[][]) Midlet.field("stateStyles"))[MenuState.currentState][0]);
        Midlet.press(Midlet.LSK);
        Midlet.waitUntil("main menu", () -> MenuState.currentState == MenuState.STATE_MENU, 3000);
        choosePlay();
        Midlet.choose(26);
        Midlet.choose(71);
        Midlet.waitUntil("next stage", () -> SpriteEngine.levelIndex == 4 && Engine.displayMode == 3, 5000);
    }

    @Test
    public void challengeGameOverGoesToNameEntryAndTable() {
        // Only the PDA bit is enabled and confirmed, so the challenge row can be chosen.
        mainMenu(1 << LEVEL);
        choosePlay();
        Midlet.choose(25);
        Midlet.choose(70);
        Midlet.waitUntil("challenge", () -> SpriteEngine.levelIndex == LEVEL && Engine.displayMode == 3, 5000);
        assertTrue(!GameScene.hardMode);
        play();
        assertEquals(0, pda().targetX);
        synchronized (Engine.lock) {
            pda().lives = 0;
            // With no lives and a set score, one hit ends the game and the message ends with
            // 20000.
            pda().frames = 20000;
        }
        jump(80);
        Midlet.waitUntil("game over message", () -> phase() == 3 && SpriteEngine.isBusy(), 15000);
        assertEquals(LocaleStrings.strings[78] + "20000", Engine.textBuffers[3].toString());
        pressUntil(Midlet.FIRE, "overlay", () -> MenuState.overlayActive);
        Midlet.press(Midlet.LSK);
        Midlet.waitUntil("name entry", () -> Engine.textInput, 3000);
        Midlet.type("2");
        Midlet.press(Midlet.LSK);
        Midlet.waitUntil("table", () -> !Engine.textInput && Engine.displayMode == 2, 3000);
        assertEquals(Midlet.field("STATE_HIGH_SCORES"), MenuState.currentState);
        // The typed name files the score in rankScores slot 6.
        assertEquals("20000", pda().rankScores[6]);
    }

    @Test
    public void pauseAndContinueAfterRestartResumesTheLevel() {
        startStory();
        MenuState.debugOn = true;
        play();
        // Skips to level 1 so the resumed game can be told apart from a fresh start.
        Midlet.press(Midlet.POUND);
        MenuState.debugOn = false;
        play();
        synchronized (Engine.lock) {
            pda().lives = 3;
            // Distinct values that must come back unchanged after the restart.
            pda().frames = 1234;
        }
        Midlet.press(Midlet.RSK);
        assertTrue(MenuState.inMenu);
        Midlet.restart();
        assertTrue(!SpriteEngine.isRunning());
        Midlet.choose(11);
        Midlet.waitUntil("resumed", () -> Engine.displayMode == 3 && SpriteEngine.isRunning(), 5000);
        assertTrue(GameScene.hardMode && SpriteEngine.levelIndex == LEVEL);
        assertEquals(1, pda().level);
        assertEquals(3, pda().lives);
        assertEquals(1234, pda().frames);
        play();
    }

    // ---- helpers ----

    private static void pressUntil(int key, String what, Midlet.Condition c) {
        // Presses at most 20 times and stops as soon as the condition holds; the closing wait
        // gives 1000 ms more and fails with the label if it still does not hold.
        for (int i = 0; i < 20 && !holds(c); i++) {
            Midlet.press(key);
        }
        Midlet.waitUntil(what, c, 1000);
    }

    private static boolean holds(Midlet.Condition c) {
        // The condition is read under the engine lock so it never sees a tick half done.
        synchronized (Engine.lock) {
            return c.holds();
        }
    }

    private static void mainMenu(int enabled) {
        // From display mode 0 the harness first moves to the main menu before restarting.
        if (Engine.displayMode == 0) {
            Midlet.toMainMenu();
        }
        Midlet.restart();
        synchronized (Engine.lock) {
            // 0x1F shows the low five menu entries; enabled and confirmed masks get the same bits.
            MenuState.visibleMask = 0x1F;
            MenuState.enabledMask = MenuState.confirmedMask = enabled;
            MenuState.debugOn = MenuState.infiniteLives = false;
            Engine.menu.enterState(MenuState.STATE_MENU, 0);
        }
    }

    /** Play, confirming the start of a new game when one could be continued. */
    private static void choosePlay() {
        Midlet.choose(12);
        // When a saved game exists the Play choice lands on the abandon prompt, which choice 17
        // confirms.
        if ((Integer) Midlet.field("STATE_CONFIRM_ABANDON") == MenuState.currentState) {
            Midlet.choose(17);
        }
    }

    private static void startStory() {
        mainMenu(0);
        choosePlay();
        Midlet.choose(26);
        Midlet.choose(70);
        Midlet.waitUntil("story", () -> SpriteEngine.levelIndex == LEVEL && Engine.displayMode == 3, 5000);
    }

    /** Closes the level message with the action key, then waits until the player takes keys. */
    private static void play() {
        // Only a busy engine has a message box to close.
        if (holds(() -> SpriteEngine.isBusy())) {
            Midlet.waitUntil("message in", () -> boxPhase() != 1, 3000);
            Midlet.ticks(4);
            Midlet.press(Midlet.FIRE);
        }
        // Ready means game display, no message, no menu, player not idle and PDA phase 0.
        Midlet.waitUntil("play", () -> Engine.displayMode == 3 && !SpriteEngine.isBusy() && !MenuState.inMenu
                && SpriteEngine.spriteState[p()] != SpriteEngine.idleState && phase() == 0, 8000);
    }

    /** Puts the gap of row 1 (column 1) dx px beside the player, then jumps: 0 through it, 80 into a tile. */
    private static void jump(int dx) {
        // Placing the gap and pressing FIRE in one locked block puts both in the same tick; the
        // key is released two ticks later.
        synchronized (Engine.lock) {
            gap(1, px() + dx);
            Engine.instance.keyPressed(Midlet.FIRE);
        }
        Midlet.ticks(2);
        Midlet.release(Midlet.FIRE);
    }

    /**
     * rowOffset is fixed point with 10 fraction bits; the gap's x is shifted left by 38 px, so x =
     * 100 stores (100 - 38) << 10 = 63488.
     */
    private static void gap(int row, int x) {
        ((int[]) get("rowOffset"))[row] = (x - 36 - 2) << 10;
    }

    private static int target() {
        // Walks the sprite list from firstSprite through nextSprite until an index below 0.
        for (int s = SpriteEngine.firstSprite; s >= 0; s = SpriteEngine.nextSprite[s]) {
            if (SpriteEngine.spriteType[s] == 41) {
                return s;
            }
        }
        return -1;
    }

    private static int ghosts() {
        int n = 0;
        for (int s = SpriteEngine.firstSprite; s >= 0; s = SpriteEngine.nextSprite[s]) {
            // Counts type 37 sprites that are in dropState.
            n += SpriteEngine.spriteType[s] == 37 && SpriteEngine.spriteState[s] == SpriteEngine.dropState ? 1 : 0;
        }
        return n;
    }

    private static PDA pda() {
        return (PDA) SpriteEngine.levels[LEVEL];
    }

    private static int p() {
        return (Integer) get("playerIndex");
    }

    private static int px() {
        // spriteX is fixed point: 102400 >> 10 gives 100 px.
        return SpriteEngine.spriteX[p()] >> 10;
    }

    private static int phase() {
        return (Integer) get("phase");
    }

    private static int boxPhase() {
        // boxPhase is a static of SpriteEngine, not of PDA.
        return (Integer) get(SpriteEngine.class, "boxPhase");
    }

    private static Object get(String name) {
        return get(PDA.class, name);
    }

    private static Object get(Class<?> c, String name) {
        // A null instance makes Midlet.field read a static field of the given class.
        return Midlet.field(c, null, name);
    }
}
