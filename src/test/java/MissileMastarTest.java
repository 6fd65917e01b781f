/*
 * Plays the scene at index 4 of SpriteEngine.levels through the menus and checks its story and
 * challenge rules: ship movement, losing lives, level ends, the gauge and boss, unlocks, score
 * entry and continuing after a restart. Each test starts on the main menu through toMenu and
 * presses keys with Midlet. The scene's private statics such as state, distance and frameCount are
 * read and written by reflection, and writes happen under Engine.lock. noEnemies holds back enemy
 * spawns by pushing a timer on the player sprite far ahead, and crash places an enemy on the ship
 * to force a collision.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MissileMastarTest {
    @Before
    public void toMenu() {
        // Any game left by an earlier test is closed first: up to six presses close an overlay,
        // leave the pause menu through id 35, or pause with RSK. Then toMainMenu finishes the way
        // back.
        Midlet.start();
        for (int i = 0; i < 6 && Engine.displayMode == 3; i++) {
            if (MenuState.overlayActive) {
                Midlet.press(Midlet.LSK);
            } else if (MenuState.inMenu) {
                Midlet.choose(35);
            } else {
                Midlet.press(Midlet.RSK);
            }
        }
        Midlet.toMainMenu();
        synchronized (Engine.lock) {
            // Infinite lives and debug are cleared so one test's settings cannot carry into the
            // next.
            MenuState.infiniteLives = MenuState.debugOn = false;
        }
    }

    @Test
    public void storyPlaysAndLosingEveryLifeEndsInMainMenu() {
        startStory();
        assertTrue(GameScene.hardMode);
        // The banner joins string 73 with the level number, counted from 1.
        assertEquals(LocaleStrings.strings[73] + "1", Engine.textBuffers[3].toString());
        noEnemies();
        waitState(2);
        // Positions are fixed point with ten fraction bits. Twenty ticks of UP leave the ship
        // stopped at 44<<10, and five ticks down then put it between that stop and the start.
        int y = shipY();
        Midlet.hold(Midlet.UP);
        Midlet.ticks(20);
        Midlet.release(Midlet.UP);
        assertEquals(44 << 10, shipY());
        Midlet.hold(Midlet.DOWN);
        Midlet.ticks(5);
        Midlet.release(Midlet.DOWN);
        assertTrue(shipY() > 44 << 10 && shipY() < y);
        // debugOn was cleared in toMenu, so # leaves the scene in state 2. The next test sets
        // debugOn and # ends the level.
        Midlet.press(Midlet.POUND);
        assertEquals("# without the skip code", 2, f("state"));
        synchronized (Engine.lock) {
            // frames and distance are read in one locked block so both come from the same tick.
            assertTrue(mm().frames > 25 && mm().frames == f("distance"));
        }
        synchronized (Engine.lock) {
            // One life plus a crash in the same lock means the collision takes the last life.
            mm().lives = 1;
            crash();
        }
        Midlet.ticks(1);
        assertEquals("a collision costs a life", 0, mm().lives);
        waitFor("game over message", new Midlet.Condition() {
            public boolean holds() {
                return SpriteEngine.isBusy() && Engine.textBuffers[3].toString().equals(LocaleStrings.strings[77]);
            }
        });
        Midlet.ticks(5);
        Midlet.press(Midlet.FIRE);
        waitFor("main menu", new Midlet.Condition() {
            public boolean holds() {
                return Engine.displayMode == 2 && MenuState.currentState == MenuState.STATE_MENU;
            }
        });
        assertFalse(SpriteEngine.isRunning());
    }

    @Test
    public void storyLevelsEndWithClosingMessageUnlockAndNextStage() {
        synchronized (Engine.lock) {
            // Bit 4 of both masks is cleared so finishing the story can be seen setting it again.
            // debugOn lets # end levels.
            MenuState.enabledMask &= ~(1 << 4);
            MenuState.confirmedMask &= ~(1 << 4);
            MenuState.debugOn = true;
        }
        startStory();
        // Expected upgradeLevels per level: the first value grows by 100 and the second by 1,
        // while the last two shrink by 400. The first value is the gauge length used in the boss
        // test.
        int[][] steps = { {200, 1, 3000, 5000}, {300, 2, 2600, 4600}, {400, 3, 2200, 4200} };
        // Levels 0 and 1 are skipped with #. Each skip returns to state 1 with level+1, for
        // example banner 73 plus "2" after level 0.
        for (int level = 0; level < 2; level++) {
            noEnemies();
            waitState(2);
            assertArrayEquals(steps[level], (int[]) obj("upgradeLevels"));
            Midlet.press(Midlet.POUND);
            waitState(1);
            assertEquals(level + 1, mm().level);
            assertEquals(LocaleStrings.strings[73] + (level + 2), Engine.textBuffers[3].toString());
        }
        assertArrayEquals(steps[2], (int[]) obj("upgradeLevels"));
        // On the last level the gauge is filled instead, giving state 5, the closing string 74 and
        // bit 4 of enabledMask.
        fillGauge();
        waitState(5);
        assertEquals(LocaleStrings.strings[74], Engine.textBuffers[3].toString());
        assertEquals(1 << 4, MenuState.enabledMask & 1 << 4);
        Midlet.ticks(5);
        Midlet.press(Midlet.FIRE);
        waitFor("unlock notice", new Midlet.Condition() {
            public boolean holds() {
                return MenuState.currentState == MenuState.STATE_BUY && notice() == 127;
            }
        });
        // Leaving the game through FIRE also moved stage to 6 and set bit 6 of visibleMask.
        assertEquals(6, SpriteEngine.stage);
        assertTrue((MenuState.visibleMask & 1 << 6) != 0);
        Midlet.press(Midlet.LSK);
        assertEquals(MenuState.STATE_MENU, MenuState.currentState);
        // Play then RSK must land straight back on the main menu, so the notice is not shown a
        // second time.
        Midlet.choose(12);
        Midlet.press(Midlet.RSK);
        assertEquals("announced once", MenuState.STATE_MENU, MenuState.currentState);
    }

    @Test
    public void challengeGameOverGoesToOverlayNameEntryAndTable() {
        synchronized (Engine.lock) {
            // Setting bit 4 in both masks makes string id 25 start a game from the Play list.
            MenuState.enabledMask |= 1 << 4;
            MenuState.confirmedMask |= 1 << 4;
        }
        play();
        Midlet.choose(25);
        startGame();
        // This mode is not hard mode and starts with the level-0 upgrade values.
        assertFalse(GameScene.hardMode);
        assertArrayEquals(new int[] {200, 1, 3000, 5000}, (int[]) obj("upgradeLevels"));
        noEnemies();
        waitState(2);
        synchronized (Engine.lock) {
            set("distance", 5000);
            mm().lives = 1;
            crash();
        }
        waitFor("game over message", new Midlet.Condition() {
            public boolean holds() {
                return SpriteEngine.isBusy() && Engine.textBuffers[3].toString().equals(LocaleStrings.strings[78] + f("distance") + LocaleStrings.strings[119]);
            }
        });
        Midlet.ticks(5);
        Midlet.press(Midlet.FIRE);
        assertTrue(MenuState.overlayActive);
        // The left soft key opens name entry from the overlay. Pressing it again accepts the
        // default name ALN and shows the high-score state.
        Midlet.press(Midlet.LSK);
        assertTrue("name entry", Engine.textInput);
        Midlet.press(Midlet.LSK);
        // STATE_HIGH_SCORES is read by reflection and so arrives boxed, which is why it is
        // compared with an Integer.
        assertEquals(Midlet.field("STATE_HIGH_SCORES"), new Integer(MenuState.currentState));
        // The new entry lands in rank 4, holding the frame count as text.
        assertEquals(String.valueOf(mm().frames), mm().rankScores[4]);
        assertEquals("ALN", mm().rankNames[4]);
        Midlet.press(Midlet.LSK);
        assertEquals(MenuState.STATE_MENU, MenuState.currentState);
    }

    @Test
    public void continueAfterRestartResumesLevelLivesAndScore() {
        startStory();
        noEnemies();
        waitState(2);
        synchronized (Engine.lock) {
            // Level 1, two lives and distance 321 are set, then RSK pauses. The restart drops the
            // live game, and string id 11 continues it from the record.
            mm().level = 1;
            mm().lives = 2;
            set("distance", 321);
        }
        Midlet.press(Midlet.RSK);
        assertTrue(MenuState.inMenu);
        Midlet.restart();
        Midlet.choose(11);
        waitState(1);
        assertTrue(GameScene.hardMode);
        assertEquals(1, mm().level);
        assertEquals(2, mm().lives);
        // At least 321, because distance keeps growing in the ticks after the game resumes.
        assertTrue(f("distance") >= 321);
        assertEquals(LocaleStrings.strings[73] + "2", Engine.textBuffers[3].toString());
    }

    @Test
    public void gaugeRevealsTheBossWhichCostsALifeWhenItEscapes() {
        startStory();
        // target is the gauge length from upgradeLevels[0]. frameCount is set 12 short so the boss
        // comes within a few ticks.
        final int target = ((int[]) obj("upgradeLevels"))[0];
        synchronized (Engine.lock) {
            set("frameCount", target - 12);
        }
        noEnemies();
        waitFor("play", new Midlet.Condition() {
            public boolean holds() {
                return f("frameCount") > target - 12;
            }
        });
        final int marker = f("gaugeSprite"), boss = f("bossSprite");
        synchronized (Engine.lock) {
            // The marker's x in pixels is 21 + frameCount*128/target. For example, 188 of 200
            // gives 21 + 120 = 141. Flag bits 8 and 16 are both set on the boss until it appears.
            assertEquals(21 + f("frameCount") * 128 / target, SpriteEngine.posX[marker] >> 10);
            assertTrue((SpriteEngine.flags[boss] & 24) == 24);
        }
        waitFor("the boss", new Midlet.Condition() {
            public boolean holds() {
                return (SpriteEngine.flags[boss] & 24) == 0;
            }
        });
        synchronized (Engine.lock) {
            // Once the boss appears, the marker sits six pixels right of the turret and shows
            // gaugeFullAnim.
            assertEquals(SpriteEngine.posX[f("turretSprite")] + (6 << 10), SpriteEngine.posX[marker]);
            assertEquals(SpriteEngine.gaugeFullAnim, SpriteEngine.spriteState[marker]);
            // Timer 2 at 0 makes an enemy due at once, so the loop below checks that no sprite of
            // types 71 to 73 spawns while the boss is out.
            SpriteEngine.setTimer(f("playerSprite"), 2, 0);
        }
        Midlet.hold(Midlet.UP);
        Midlet.ticks(3);
        synchronized (Engine.lock) {
            for (int s = SpriteEngine.firstSprite; s >= 0; s = SpriteEngine.nextSprite[s]) {
                assertTrue("no enemy with the boss out", SpriteEngine.spriteType[s] < 71 || SpriteEngine.spriteType[s] > 73);
            }
        }
        // The boss escaping leads to state 3. After it, lives must be 2 and the level restarts at
        // 0.
        waitFor("the boss gone", new Midlet.Condition() {
            public boolean holds() {
                return f("state") == 3;
            }
        });
        Midlet.release(Midlet.UP);
        assertEquals(2, mm().lives);
        waitState(1);
        assertEquals(0, mm().level);
        noEnemies();
        waitState(2);
        synchronized (Engine.lock) {
            // With infiniteLives on, the crash still marks the player hit with flag 8, but lives
            // stay at 2.
            MenuState.infiniteLives = true;
            crash();
        }
        Midlet.ticks(1);
        assertTrue("hit", (SpriteEngine.flags[f("playerSprite")] & 8) != 0);
        assertEquals("infinite lives", 2, mm().lives);
    }

    /** Fills the gauge but one step, with no enemy due. */
    private static void fillGauge() {
        synchronized (Engine.lock) {
            set("frameCount", ((int[]) obj("upgradeLevels"))[0] - 1);
        }
        noEnemies();
    }

    private static int notice() {
        // Caption string id of the STATE_BUY screen, read from the private stateTable.
        return ((int[][]) Midlet.field("stateTable"))[MenuState.STATE_BUY][0];
    }

    private static MissileMastar mm() {
        // The scene sits at index 4 of levels, and the cast fails if another scene is there.
        return (MissileMastar) SpriteEngine.levels[4];
    }

    private static void startStory() {
        synchronized (Engine.lock) {
            // Bit 5 of visibleMask is set before Play, then string id 26 and startGame begin the
            // story.
            MenuState.visibleMask |= 1 << 5;
        }
        play();
        Midlet.choose(26);
        startGame();
    }

    /** Play, and Yes when it asks to drop the game left running. */
    private static void play() {
        Midlet.choose(12);
        // The question shows rows 16 and 17 only while a game is still saved, and 17 drops that
        // game.
        if (Midlet.rowText() == 17 || Midlet.rowText() == 16) {
            Midlet.choose(17);
        }
    }

    private static void startGame() {
        // Up to three left soft presses move past the screens before play, which is display mode
        // 3.
        Midlet.choose(71);
        for (int i = 0; i < 3 && Engine.displayMode != 3; i++) {
            Midlet.press(Midlet.LSK);
        }
        waitState(1);
    }

    /** Holds back the next enemy for good. */
    private static void noEnemies() {
        synchronized (Engine.lock) {
            // Timer 2 of the player sprite is set to 1<<20 ticks, far beyond any test's length.
            SpriteEngine.setTimer(f("playerSprite"), 2, 1 << 20);
        }
    }

    private static int shipY() {
        synchronized (Engine.lock) {
            return SpriteEngine.posY[f("playerSprite")];
        }
    }

    /** Puts a straight enemy on the ship's nose. */
    private static void crash() {
        synchronized (Engine.lock) {
            // Asserts state 2 first so a crash is staged only in play. The y argument is the
            // ship's row in whole pixels, shipY() >> 10.
            assertEquals(2, f("state"));
            SpriteEngine.addSprite(71, 83, shipY() >> 10, 0, 0, 0, 0);
        }
    }

    private static void waitState(final int s) {
        waitFor("state " + s, new Midlet.Condition() {
            public boolean holds() {
                // The scene and display mode are checked too, so a state number left by another
                // scene cannot match.
                return SpriteEngine.scene == mm() && Engine.displayMode == 3 && f("state") == s;
            }
        });
    }

    private static void waitFor(String what, Midlet.Condition c) {
        // Twenty seconds, twice the MenuTest limit.
        Midlet.waitUntil(what, c, 20000);
    }

    /** A private static of the scene. */
    private static java.lang.reflect.Field field(String name) {
        try {
            // getDeclaredField finds private fields of MissileMastar only, and setAccessible opens
            // them to get and setInt.
            java.lang.reflect.Field x = MissileMastar.class.getDeclaredField(name);
            x.setAccessible(true);
            return x;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Object obj(String name) {
        try {
            return field(name).get(null);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static int f(String name) {
        return ((Integer) obj(name)).intValue();
    }

    private static void set(String name, int v) {
        try {
            // A null target writes the static field.
            field(name).setInt(null, v);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
