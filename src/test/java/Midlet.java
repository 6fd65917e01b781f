import static org.junit.Assert.assertTrue;

/**
 * Runs the real MIDlet in MicroEmulator's headless host, in this JVM (one MIDlet per test class:
 * Surefire forks a JVM per class), and drives it through the canvas's key handlers.
 */
public final class Midlet {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7, STAR = 42, POUND = 35;
    private static boolean started;

    private Midlet() {
    }

    /** Starts GameMidlet once and waits until the splash pages run. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        System.setProperty("java.awt.headless", "true");
        Thread t = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
            }
        });
        t.setDaemon(true);
        t.start();
        waitUntil("engine initialised", new Condition() {
            public boolean holds() {
                return Engine.initialized;
            }
        }, 20000);
    }

    /** Starts the MIDlet and brings it to the main menu (splash pages, then the sound prompt). */
    public static void toMainMenu() {
        start();
        for (int i = 0; i < 200 && !(Engine.displayMode == 2 && MenuState.currentState == MenuState.STATE_MENU && !MenuState.inMenu); i++) {
            if (Engine.displayMode == 2 && MenuState.currentState == MenuState.STATE_SOUND_PROMPT) {
                press(RSK);
            } else if (Engine.displayMode == 3 && MenuState.overlayActive) {
                press(LSK);
            } else if (Engine.displayMode == 3 && MenuState.inMenu) {
                choose(35);
            } else if (Engine.displayMode == 3) {
                press(RSK);
            } else if (Engine.displayMode == 2 && MenuState.currentState != MenuState.STATE_MENU) {
                press(MenuState.inMenu ? UP : RSK);
            } else {
                press(LSK);
            }
        }
        assertTrue("main menu", Engine.displayMode == 2 && MenuState.currentState == MenuState.STATE_MENU);
    }

    /**
     * A restart of the MIDlet as far as the game can tell: the running game and the masks are
     * forgotten, the record is read as at start-up, and the main menu is shown.
     */
    public static void restart() {
        synchronized (Engine.lock) {
            SpriteEngine.sceneRunning = false;
            SpriteEngine.sceneBytes = null;
            SpriteEngine.levelIndex = -1;
            SpriteEngine.stage = 0;
            Engine.inGame = false;
            MenuState.visibleMask = MenuState.enabledMask = MenuState.confirmedMask = 0;
            MenuState.inMenu = MenuState.overlayActive = false;
            Engine.loadRecord();
            Engine.displayMode = 2;
            Engine.menu.enterState(MenuState.STATE_MENU, 0);
        }
        ticks(2);
    }

    /** Presses and releases a key, letting the engine see it for a few ticks. */
    public static void press(int code) {
        Engine.instance.keyPressed(code);
        ticks(2);
        Engine.instance.keyReleased(code);
        ticks(2);
    }

    public static void hold(int code) {
        Engine.instance.keyPressed(code);
    }

    public static void release(int code) {
        Engine.instance.keyReleased(code);
    }

    public static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
    }

    /** Waits for n engine ticks. */
    public static void ticks(int n) {
        final int end = Engine.frameCounter + n;
        waitUntil(n + " ticks", new Condition() {
            public boolean holds() {
                return Engine.frameCounter >= end;
            }
        }, 67 * n * 4 + 2000);
    }

    /** Waits until the condition holds, running engine ticks, and fails after timeout ms. */
    public static void waitUntil(String what, Condition c, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (true) {
            synchronized (Engine.lock) {
                if (c.holds()) {
                    return;
                }
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Moves the highlight to the row showing the given string id and selects it. */
    public static void choose(int stringId) {
        for (int i = 0; i < 12 && rowText() != stringId; i++) {
            press(DOWN);
        }
        assertTrue("row " + stringId + " in state " + MenuState.currentState, rowText() == stringId);
        press(LSK);
    }

    /** The string id of the highlighted row. */
    public static int rowText() {
        return ((int[][]) field("rows"))[MenuState.selectedRow][1];
    }

    /** A private static field of MenuState. */
    public static Object field(String name) {
        return field(MenuState.class, null, name);
    }

    /** A private field of a class: of target, or static when target is null. */
    public static Object field(Class c, Object target, String name) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public interface Condition {
        boolean holds();
    }
}
