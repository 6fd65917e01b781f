import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** CityChase played from the menus of the real MIDlet, and the rules its waves rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CityChaseTest {
    private static final GameScene[] L = new GameScene[1];

    private static int get(String name) {
        return ((Integer) field(name)).intValue();
    }

    private static void set(String name, int v) {
        try {
            java.lang.reflect.Field f = CityChase.class.getDeclaredField(name);
            f.setAccessible(true);
            synchronized (Engine.lock) {
                f.setInt(null, v);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void until(String what, final String field, final int value) {
        Midlet.waitUntil(what, new Midlet.Condition() {
            public boolean holds() {
                return get(field) == value;
            }
        }, 20000);
    }

    /** From the main menu: Play, then Story or Challenges, then the row with that title. */
    private static void play(int list, int row) {
        if (Engine.displayMode == 3 && !MenuState.overlayActive) {
            if (!MenuState.inMenu) {
                Midlet.press(Midlet.RSK);
            }
            Midlet.choose(35);
        }
        Midlet.toMainMenu();
        Midlet.choose(12);
        if (MenuState.currentState == 16) {
            Midlet.choose(17); // a new game over the saved one
        }
        Midlet.choose(list);
        Midlet.choose(row);
        L[0] = SpriteEngine.levels[0];
    }

    /** Waits for the wave intro (its text is the given string), closes it with fire, then waits for attack mode. */
    private static void intro(final int text) {
        Midlet.waitUntil("intro " + text, new Midlet.Condition() {
            public boolean holds() {
                return SpriteEngine.isBusy() && Engine.textBuffers[3].toString().equals(LocaleStrings.strings[text]);
            }
        }, 20000);
        closeBox();
        Midlet.waitUntil("attack", new Midlet.Condition() {
            public boolean holds() {
                return get("mode") == 2 && ((Boolean) field("initObjects")).booleanValue();
            }
        }, 20000);
    }

    /** Taps fire once the message box is fully shown, and waits until it is gone. */
    private static void closeBox() {
        Midlet.waitUntil("box closed", new Midlet.Condition() {
            public boolean holds() {
                return !tapIfShown();
            }
        }, 20000);
    }

    /** Taps fire if the message box is fully shown; true while a box is up. */
    private static boolean tapIfShown() {
        if (((Integer) Midlet.field(SpriteEngine.class, null, "boxPhase")).intValue() == 2) {
            Engine.instance.keyPressed(Midlet.FIRE);
            Engine.instance.keyReleased(Midlet.FIRE);
        }
        return SpriteEngine.isBusy();
    }

    /** Spawns a scene sprite at the player's feet (under the engine lock), as the scene would. */
    private static int spawnAtPlayer(int type, int dx, int anim) {
        synchronized (Engine.lock) {
            int p = get("player");
            return SpriteEngine.spawn(type, (SpriteEngine.spriteX[p] >> 10) + dx, (SpriteEngine.spriteY[p] >> 10) - 10, anim, 0, 0, 0);
        }
    }

    /** A bomber's drop reaching the ground away from the player. */
    private static void landDrop() {
        synchronized (Engine.lock) {
            SpriteEngine.speedY[spawnAtPlayer(54, 80, SpriteEngine.dropAnim)] = 40 << 10;
        }
    }

    /** Ends the wave with the skip code (#) and checks the intro of the next one. */
    private static void skip(int nextIntro) {
        Midlet.press(Midlet.POUND);
        intro(nextIntro);
    }

    /** Closes the end message and waits for that menu state. */
    private static void toMenuState(final int state) {
        Midlet.waitUntil("menu state " + state, new Midlet.Condition() {
            public boolean holds() {
                return !tapIfShown() && (Engine.displayMode != 3 || MenuState.overlayActive) && MenuState.currentState == state;
            }
        }, 20000);
    }

    @Test
    public void a_storyStartsHardWithIntroAndTheKeysSteerJumpAndScore() {
        play(26, 63);
        assertTrue(GameScene.hardMode);
        assertEquals(0, L[0].level);
        intro(83);
        int p = get("player");
        int x = SpriteEngine.spriteX[p];
        Midlet.hold(Midlet.RIGHT);
        Midlet.ticks(4);
        Midlet.release(Midlet.RIGHT);
        assertTrue("steers right", SpriteEngine.spriteX[p] > x);
        Midlet.press(Midlet.FIRE);
        assertTrue("jumps", (SpriteEngine.flags[p] & 0x10000000) != 0 && SpriteEngine.spriteY[p] < get("playerGroundY") << 10);
        until("landed", "mode", 2);
        // a drop that reaches the ground scores 100; a drop on the player costs 20 health, shown in the HUD
        landDrop();
        Midlet.waitUntil("drop landed", new Midlet.Condition() {
            public boolean holds() {
                return L[0].frames == 100;
            }
        }, 5000);
        Midlet.waitUntil("on the ground", new Midlet.Condition() {
            public boolean holds() {
                return (SpriteEngine.flags[get("player")] & 0x10000000) == 0;
            }
        }, 5000);
        spawnAtPlayer(54, 16, SpriteEngine.dropAnim);
        until("hit by a drop", "health", 80);
        Midlet.ticks(2);
        assertEquals(80, L[0].cursorX);
        assertEquals(5, L[0].anchorX);
    }

    @Test
    public void b_storyMissionPlaysItsWavesThenOpensTheNextStage() {
        play(26, 63);
        MenuState.debugOn = true;
        intro(83);
        skip(82);
        assertEquals(2500, L[0].frames);
        // tank wave: a shell touching the player is a hit on the tank; a ground enemy costs 10 (type 51: 5)
        spawnAtPlayer(52, 16, SpriteEngine.shellAnim);
        until("shell caught", "tankHits", 9);
        assertEquals(2650, L[0].frames);
        spawnAtPlayer(48, 16, 0);
        until("ground enemy", "health", 90);
        // in one frame, type 51 first: each deals its own damage
        until("blink over", "blinkTimer", 0);
        synchronized (Engine.lock) {
            spawnAtPlayer(48, 16, 0);
            spawnAtPlayer(51, 16, 0);
        }
        until("two ground enemies", "health", 75);
        skip(81);
        assertEquals(5150, L[0].frames);
        // virus wave: each bomb hit takes 20 of the virus's 100 hp and scores 250
        Midlet.press(Midlet.FIRE);
        Midlet.waitUntil("virus hit", new Midlet.Condition() {
            public boolean holds() {
                int v = ((int[]) field("viruses"))[0];
                int b = ((int[]) field("bombs"))[2];
                if (b >= 0) {
                    SpriteEngine.spriteX[v] = SpriteEngine.spriteX[b];
                    SpriteEngine.spriteY[v] = SpriteEngine.spriteY[b];
                }
                return get("virusHealthTotal") == 80;
            }
        }, 5000);
        assertEquals(80, ((int[]) field("virusHealth"))[0]);
        assertEquals(5400, L[0].frames);
        Midlet.press(Midlet.POUND);
        Midlet.waitUntil("closing message", new Midlet.Condition() {
            public boolean holds() {
                return SpriteEngine.isBusy() && Engine.textBuffers[3].toString().equals(LocaleStrings.strings[74]);
            }
        }, 20000);
        toMenuState(MenuState.STATE_MENU);
        assertEquals(1, SpriteEngine.stage);
        assertTrue("next stage shown", (MenuState.visibleMask & 2) != 0);
        assertEquals("no unlock before mission 4", 0, MenuState.enabledMask & 1);
        MenuState.debugOn = false;
    }

    @Test
    public void c_lastMissionUnlocksItsChallengeAnnouncedOnce() {
        Midlet.toMainMenu();
        MenuState.visibleMask |= 1 << 8;
        play(26, 66);
        MenuState.debugOn = true;
        assertEquals(3, L[0].level);
        intro(82);
        set("pointer", 2); // stands in for the bomber and virus waves
        Midlet.press(Midlet.POUND);
        toMenuState(MenuState.STATE_BUY);
        assertEquals("unlock notice", 128, Midlet.rowText());
        assertTrue((MenuState.enabledMask & 1) != 0);
        Midlet.press(Midlet.LSK);
        Midlet.choose(12);
        Midlet.press(Midlet.RSK);
        assertEquals("announced once", MenuState.STATE_MENU, MenuState.currentState);
        MenuState.debugOn = false;
    }

    @Test
    public void d_infiniteLivesThenLosingAllHealthEndsTheStory() {
        MenuState.infiniteLives = true;
        play(26, 63);
        intro(83);
        spawnAtPlayer(54, 16, SpriteEngine.dropAnim);
        Midlet.ticks(3);
        assertEquals("infinite lives", 100, get("health"));
        MenuState.infiniteLives = false;
        set("health", 20);
        spawnAtPlayer(54, 16, SpriteEngine.dropAnim);
        until("wrecked", "mode", 4);
        Midlet.waitUntil("game over message", new Midlet.Condition() {
            public boolean holds() {
                return SpriteEngine.isBusy() && Engine.textBuffers[3].toString().equals(LocaleStrings.strings[79]);
            }
        }, 20000);
        toMenuState(MenuState.STATE_MENU);
        assertFalse(SpriteEngine.isRunning());
    }

    @Test
    public void e_challengeGameOverShowsTheOverlayThenNameEntryAndTable() {
        MenuState.enabledMask |= 1;
        MenuState.confirmedMask |= 1;
        play(25, 67);
        assertFalse(GameScene.hardMode);
        assertEquals(-1, L[0].level);
        intro(83);
        L[0].frames = 6900;
        landDrop();
        Midlet.waitUntil("score in the HUD", new Midlet.Condition() {
            public boolean holds() {
                return L[0].targetX == 7000;
            }
        }, 5000);
        set("health", 20);
        spawnAtPlayer(54, 16, SpriteEngine.dropAnim);
        toMenuState(MenuState.STATE_BUY);
        assertEquals(124, Midlet.rowText());
        Midlet.press(Midlet.LSK);
        assertEquals("name entry", MenuState.STATE_NAME_ENTRY, MenuState.currentState);
        Midlet.press(Midlet.LSK);
        assertEquals("table", Midlet.field("STATE_HIGH_SCORES"), Integer.valueOf(MenuState.currentState));
        assertEquals("7000", L[0].rankScores[9]);
        Midlet.press(Midlet.LSK);
        assertEquals(MenuState.STATE_MENU, MenuState.currentState);
    }

    @Test
    public void f_pauseThenContinueAfterARestartResumesTheWave() {
        play(26, 63);
        intro(83);
        landDrop();
        spawnAtPlayer(54, 16, SpriteEngine.dropAnim);
        until("hit", "health", 80);
        Midlet.press(Midlet.RSK);
        assertTrue(MenuState.inMenu);
        Midlet.restart();
        set("health", 100);
        L[0].frames = 0;
        Midlet.choose(11);
        intro(83);
        assertEquals(0, get("pointer"));
        assertEquals(80, get("health"));
        assertEquals(100, L[0].frames);
        assertTrue(GameScene.hardMode);
        assertEquals(0, L[0].level);
    }

    private static Object field(String name) {
        return Midlet.field(CityChase.class, null, name);
    }
}
