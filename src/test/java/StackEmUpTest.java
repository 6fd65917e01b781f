import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** StackEmUp as GameMidlet runs it: story, challenge, debug codes, pause and its landing rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StackEmUpTest {
    private static GameScene s() {
        return SpriteEngine.levels[2];
    }

    /** A private static of StackEmUp. */
    private static Object f(String name) {
        return Midlet.field(StackEmUp.class, null, name);
    }

    private static int i(String name) {
        return ((Integer) f(name)).intValue();
    }

    /** Play > Story (its stage shown) or Play > Challenges (unlocked), then the StackEmUp row. */
    private static void start(boolean story) {
        Midlet.toMainMenu();
        MenuState.infiniteLives = MenuState.debugOn = false;
        if (story) {
            MenuState.visibleMask |= 4;
        } else {
            MenuState.enabledMask |= 4;
            MenuState.confirmedMask |= 4;
        }
        Midlet.choose(12);
        Midlet.choose(story ? 26 : 25);
        Midlet.choose(69);
        Midlet.waitUntil("the scene", () -> Engine.displayMode == 3 && SpriteEngine.scene == s(), 5000);
        assertEquals(story, GameScene.hardMode);
    }

    /** Waits for the message box with this string and closes it with FIRE. */
    private static void dismiss(int stringId) {
        Midlet.waitUntil("message " + stringId, () -> SpriteEngine.isBusy(), 15000);
        assertTrue(Engine.textBuffers[3].toString().startsWith(LocaleStrings.strings[stringId]));
        for (int n = 0; n < 40 && SpriteEngine.isBusy(); n++) {
            Midlet.press(Midlet.FIRE);
        }
    }

    /** Waits until a glider carries a node over the screen with nothing queued; its node's type. */
    private static int glider() {
        for (int n = 0; n < 400; n++) {
            synchronized (Engine.lock) {
                int g = i("droppingNode");
                if (i("queueCount") == 0 && f("gliderHeld") == Boolean.TRUE && Engine.velX[g] != 0
                        && Engine.posX[g] > 8 << 10 && Engine.posX[g] < 168 << 10) {
                    return Engine.type[i("carriedNode")];
                }
            }
            if (SpriteEngine.isBusy()) {
                Midlet.press(Midlet.FIRE);
            } else {
                Midlet.ticks(1);
            }
        }
        throw new AssertionError("no glider");
    }

    /**
     * Drops the node with FIRE and, while it falls, keeps it at this offset (fixed point) from the
     * top node's x, until it lands or falls past.
     */
    private static void drop(final int off) {
        Midlet.hold(Midlet.FIRE);
        Midlet.waitUntil("the drop", () -> f("gliderPlaced") == Boolean.TRUE, 3000);
        Midlet.release(Midlet.FIRE);
        final int c = i("carriedNode");
        Midlet.waitUntil("the landing", () -> {
            if (i("topNode") == c || Engine.state[c] != 0 || (Engine.flags[c] & 0x10000000) == 0) {
                return true;
            }
            Engine.posX[c] = Engine.posX[i("topNode")] + off;
            Engine.velX[c] = 0;
            return false;
        }, 3000);
    }

    /** Lands the player's node at this offset in px / 4; bad nodes are dropped beside the stack. */
    private static void land(int quarterPx) {
        while (glider() == 15) {
            drop(60 << 10);
        }
        drop(quarterPx << 8);
    }

    /** The colour of a pixel of the game screen as the engine paints it. */
    private static int pixel(int x, int y) {
        Image img = Image.createImage(Engine.screenWidth, Engine.fullHeight);
        synchronized (Engine.lock) {
            Engine.instance.paint(img.getGraphics());
        }
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void a_storyLevelTargetPauseContinueAndGameOver() {
        start(true);
        dismiss(108);
        assertEquals(3, s().cursorX);
        assertEquals(0x20000000, s().targetX);
        assertEquals(6, s().anchorX);
        // three life icons in the HUD, then the strip
        assertEquals(pixel(6, 10), pixel(30, 10));
        assertFalse(pixel(30, 10) == pixel(42, 10));
        // holding the glider's direction doubles its speed, releasing restores it
        glider();
        int key = Engine.velX[i("droppingNode")] < 0 ? Midlet.LEFT : Midlet.RIGHT;
        Midlet.hold(key);
        Midlet.waitUntil("double speed", () -> Math.abs(Engine.velX[i("droppingNode")]) == 12288, 2000);
        Midlet.release(key);
        Midlet.waitUntil("normal speed", () -> Math.abs(Engine.velX[i("droppingNode")]) == 6144, 2000);
        for (int n = 5; n >= 0; n--) {
            land(0);
            final int left = n;
            Midlet.waitUntil("HUD count", () -> s().level == 1 || s().anchorX == left, 3000);
        }
        Midlet.waitUntil("level 2", () -> s().level == 1 && s().anchorX == 9, 20000);
        assertEquals(3, s().lives);
        int score = s().frames;
        assertTrue(score >= 6000);
        // pause, restart the MIDlet, Continue: the same level, lives and score
        s().lives = 1;
        Midlet.press(Midlet.RSK);
        Midlet.waitUntil("the pause menu", () -> MenuState.inMenu, 3000);
        Midlet.restart();
        Midlet.choose(11);
        Midlet.waitUntil("the game", () -> Engine.displayMode == 3 && SpriteEngine.isRunning(), 5000);
        assertTrue(GameScene.hardMode);
        assertEquals(1, s().level);
        assertEquals(1, s().lives);
        assertEquals(score, s().frames);
        // infinite lives: a miss costs nothing; then misses cost the last lives and end the game
        MenuState.infiniteLives = true;
        land(60 << 2);
        dismiss(106);
        assertEquals(1, s().lives);
        MenuState.infiniteLives = false;
        land(60 << 2);
        dismiss(106);
        assertEquals(0, s().cursorX);
        land(60 << 2);
        dismiss(105);
        Midlet.waitUntil("the main menu", () -> Engine.displayMode == 2 && MenuState.currentState == MenuState.STATE_MENU, 5000);
        assertFalse(SpriteEngine.isRunning());
    }

    @Test
    public void b_storySkipCodeEndsLevelsThenUnlocksChallenge() {
        start(true);
        MenuState.debugOn = true;
        for (int n = 1; n <= 2; n++) {
            final int level = n;
            Midlet.press(Midlet.POUND);
            Midlet.waitUntil("level " + n, () -> s().level == level, 5000);
        }
        Midlet.press(Midlet.POUND);
        dismiss(109);
        Midlet.waitUntil("the unlock notice", () -> MenuState.currentState == MenuState.STATE_BUY, 5000);
        assertEquals(130, ((int[][]) Midlet.field("stateStyles"))[MenuState.STATE_BUY][0]);
        assertTrue((MenuState.visibleMask & 8) != 0);
        assertEquals(3, SpriteEngine.stage);
        Midlet.press(Midlet.LSK);
        Midlet.waitUntil("the main menu", () -> MenuState.currentState == MenuState.STATE_MENU, 5000);
        assertTrue((MenuState.enabledMask & MenuState.confirmedMask & 4) != 0);
        Midlet.choose(12);
        Midlet.press(Midlet.RSK);
        assertEquals(MenuState.STATE_MENU, MenuState.currentState);
    }

    @Test
    public void c_challengeLandingRulesSwayCollapseAndNameEntry() {
        start(false);
        dismiss(107);
        assertEquals(1, s().anchorX);
        int[] quarters = { 0, 45, 39, 30, 30, 30, 30 };
        int[] score = { 1000, 1000, 1100, 1200, 1300, 1400, 1500 };
        int[] lives = { 3, 2, 2, 2, 2, 2, 1 };
        int[] stack = { 2, 2, 3, 4, 5, 6 };
        int tilt = 0;
        for (int n = 0; n < quarters.length; n++) {
            land(quarters[n]);
            final int k = n;
            Midlet.waitUntil("score", () -> s().frames == score[k], 3000);
            if (lives[n] < s().lives) {
                dismiss(106);
            }
            assertEquals(lives[n], s().lives);
            if (n == 2 || n == 4) {
                // slid (between mid and far) or snapped to a quarter of the node width
                assertEquals(6 << 10, ((int[]) f("swingOffsets"))[i("nodeCount") - 1]);
            }
            if (n < 6) {
                glider();
                assertEquals(stack[n], i("stackCount"));
                // the sway speeds up as the overhang grows
                assertTrue(n < 2 ? i("tiltTarget") == 2048 : i("tiltTarget") > tilt);
                tilt = i("tiltTarget");
            }
        }
        // the last landing tipped the stack: it collapsed and the level restarts from one node
        Midlet.waitUntil("the retry", () -> i("stackCount") == 1, 3000);
        land(60 << 2);
        dismiss(106);
        land(60 << 2);
        dismiss(78);
        Midlet.waitUntil("the overlay", () -> MenuState.overlayActive, 5000);
        Midlet.press(Midlet.LSK);
        Midlet.waitUntil("name entry", () -> MenuState.currentState == MenuState.STATE_NAME_ENTRY && Engine.textInput, 5000);
        Midlet.type("2");
        Midlet.press(Midlet.FIRE);
        Midlet.waitUntil("the table", () -> !Engine.textInput, 5000);
        assertEquals(-1, java.util.Arrays.asList(s().rankScores).indexOf("1200"));
    }
}
