/*
 * Plays the chicken scene from the real menus. The tests cover story targets and the skip code,
 * challenge game over with name entry and the score table, infinite lives, resuming after a
 * restart, and the scoring of chicks, bounces and height bands. The helpers menu, start and code
 * walk the menus. The tests then wait on the scene's private state field, read by reflection:
 * state 1 is play after a message, 3 follows a lost life, 4 the last life, 5 a won level, and 0
 * the next attempt's intro. Game fields are written under Engine.lock while the game thread keeps
 * ticking.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The slider-and-chicken scene played from the menus of the real MIDlet. */
public class ChickenLickinTest {
    /**
     * TITLE is the game's menu row. STAGE is a bit of visibleMask, and BIT is both the scene's
     * slot in SpriteEngine.levels and its bit in the enabled and confirmed masks.
     */
    private static final int TITLE = 72, STAGE = 7, BIT = 5;

    private static ChickenLickin game() {
        return (ChickenLickin) SpriteEngine.levels[BIT];
    }

    private static int get(Class c, String name) {
        return ((Integer) Midlet.field(c, null, name)).intValue();
    }

    private static int st(String name) {
        return get(ChickenLickin.class, name);
    }

    private static void until(String what, Midlet.Condition c) {
        Midlet.waitUntil(what, c, 20000);
    }

    /** Fire closes the message box; waits till it is gone or the next one comes. */
    private static void dismiss() {
        // The box is closable once boxPhase is 2 and boxShown exceeds 200. The second wait makes
        // sure the next call does not mistake the old box for a new one.
        until("message shown", new Midlet.Condition() {
            public boolean holds() {
                return get(SpriteEngine.class, "boxPhase") == 2 && get(SpriteEngine.class, "boxShown") > 200;
            }
        });
        Midlet.press(Midlet.FIRE);
        until("message closed", new Midlet.Condition() {
            public boolean holds() {
                return get(SpriteEngine.class, "boxPhase") < 2;
            }
        });
    }

    private static void waitState(final int s) {
        until("state " + s, new Midlet.Condition() {
            public boolean holds() {
                return st("state") == s;
            }
        });
    }

    private static void waitGame() {
        until("game shown", new Midlet.Condition() {
            public boolean holds() {
                return Engine.displayMode == 3 && SpriteEngine.isRunning() && SpriteEngine.isBusy();
            }
        });
    }

    private static String text() {
        return Engine.textBuffers[3].toString();
    }

    /** To the main menu (from a game: pause, then Main menu). */
    private static void menu() {
        Midlet.start();
        // During play with neither the pause menu nor the overlay open, RSK pauses. Row 35 of the
        // pause menu then leaves the game.
        if (Engine.displayMode == 3 && !MenuState.inMenu && !MenuState.overlayActive) {
            Midlet.press(Midlet.RSK);
        }
        if (MenuState.inMenu) {
            Midlet.choose(35);
        }
        Midlet.toMainMenu();
    }

    /** Play > Story or Challenges > this game. */
    private static void start(boolean story) {
        menu();
        if (story) {
            // Story clears the game's bit from both masks, and the assignment copies confirmedMask
            // after the &=. Challenges sets the bit in both, so the game is listed there.
            MenuState.visibleMask |= 1 << STAGE;
            MenuState.enabledMask = MenuState.confirmedMask &= ~(1 << BIT);
        } else {
            MenuState.enabledMask |= MenuState.confirmedMask |= 1 << BIT;
        }
        Midlet.choose(12);
        // With a game in progress, Play first asks to abandon it, and row 17 confirms.
        if (MenuState.currentState == get(MenuState.class, "STATE_CONFIRM_ABANDON")) {
            Midlet.choose(17);
        }
        Midlet.choose(story ? 26 : 25);
        Midlet.choose(TITLE);
        waitGame();
        assertTrue(SpriteEngine.scene == game());
        assertEquals(story, GameScene.hardMode);
    }

    private static void code(String digits) {
        menu();
        Midlet.choose(14);
        Midlet.choose(13);
        Midlet.press(Midlet.STAR);
        Midlet.type(digits);
    }

    private static void drop() {
        synchronized (Engine.lock) {
            // Puts the chicken at y 1170 px, which the tests then treat as a fall that costs a
            // life (state 3, or 4 on the last life).
            SpriteEngine.spriteY[st("chickenSprite")] = 1170 << 10;
        }
    }

    @Test
    public void storyLevelsSkipCodeAndEnding() {
        code("854856");
        assertTrue(MenuState.debugOn);
        start(true);
        // practice is set by the debug code. Icon 3 is unlit, which the HUD check reads as no
        // fourth life.
        assertTrue(SpriteEngine.practice && !icon(3));
        assertEquals(0, game().level);
        // The intro joins three locale strings around the 1000-point target.
        assertEquals(LocaleStrings.strings[121] + "1000" + LocaleStrings.strings[122] + LocaleStrings.strings[120], text());
        dismiss();
        waitState(1);
        assertTrue(icon(2));
        assertEquals(52, game().offsetX);
        // the target test: one point short stays, the target itself ends the level
        synchronized (Engine.lock) {
            // At 999 the HUD copies the score into anchorX and the level stays 0. Reaching the
            // target of 1000 moves the scene to state 5, then to level 1 with the score reset and
            // a 2500 target.
            game().frames = 999;
        }
        Midlet.ticks(3);
        assertEquals(999, game().anchorX);
        assertEquals(0, game().level);
        synchronized (Engine.lock) {
            game().frames = 1000;
        }
        waitState(5);
        assertEquals(1, game().level);
        assertEquals(LocaleStrings.strings[75], text());
        dismiss();
        assertTrue(text().indexOf("2500") > 0);
        assertEquals(0, game().frames);
        // Levels 2 and 3 are skipped with POUND. Only after level 2 does an intro follow, carrying
        // the 5000 target. After level 3 the ending text shows and the game's bit is unlocked.
        for (int level = 2; level <= 3; level++) {
            dismiss();
            waitState(1);
            Midlet.press(Midlet.POUND);
            assertEquals(level, game().level);
            if (level < 3) {
                dismiss();
                assertTrue(text().indexOf("5000") > 0);
            }
        }
        assertEquals(LocaleStrings.strings[74], text());
        assertTrue((MenuState.enabledMask & 1 << BIT) != 0);
        dismiss();
        until("unlock notice", new Midlet.Condition() {
            public boolean holds() {
                return MenuState.currentState == get(MenuState.class, "STATE_BUY");
            }
        });
        // Accepting the unlock notice confirms the masks, makes the next stage visible, selects
        // it, and leaves the engine stopped.
        Midlet.press(Midlet.LSK);
        assertEquals(MenuState.STATE_MENU, MenuState.currentState);
        assertEquals(MenuState.enabledMask, MenuState.confirmedMask);
        assertTrue((MenuState.visibleMask & 1 << STAGE + 1) != 0);
        assertEquals(STAGE + 1, SpriteEngine.stage);
        assertFalse(SpriteEngine.isRunning());
    }

    @Test
    public void challengeGameOverGoesToNameEntryAndTable() {
        start(false);
        assertEquals(LocaleStrings.strings[120], text());
        dismiss();
        waitState(1);
        synchronized (Engine.lock) {
            // With one life left and 9000 points, one drop ends the game. The scene reaches state
            // 4 with 0 lives and a game-over text carrying the score.
            game().lives = 1;
            game().frames = 9000;
        }
        drop();
        waitState(4);
        assertEquals(0, game().lives);
        assertEquals(LocaleStrings.strings[78] + "9000", text());
        dismiss();
        // Twelve ticks after the message closes, the overlay is up. LSK opens text input, and a
        // second LSK confirms the name, so 9000 lands in the last rank slot.
        Midlet.ticks(12);
        assertTrue(MenuState.overlayActive);
        Midlet.press(Midlet.LSK);
        until("name entry", new Midlet.Condition() {
            public boolean holds() {
                return Engine.textInput;
            }
        });
        Midlet.press(Midlet.LSK);
        until("table", new Midlet.Condition() {
            public boolean holds() {
                return !Engine.textInput;
            }
        });
        assertEquals("9000", game().rankScores[9]);
        Midlet.press(Midlet.LSK);
        assertEquals(MenuState.STATE_MENU, MenuState.currentState);
    }

    @Test
    public void livesLostUnlessInfinite() {
        code("335463");
        assertTrue(MenuState.infiniteLives);
        start(false);
        dismiss();
        waitState(1);
        // Three ticks of LEFT move the slider left of its 67 px start. With infinite lives the
        // drop keeps all three.
        Midlet.hold(Midlet.LEFT);
        Midlet.ticks(3);
        Midlet.release(Midlet.LEFT);
        assertTrue(SpriteEngine.spriteX[st("sliderSprite")] < 67 << 10);
        drop();
        waitState(3);
        assertEquals(3, game().lives);
        synchronized (Engine.lock) {
            // Clearing the cheat while in state 3 lets the scene go on to state 0. That resets the
            // slider to 67 px and shows the intro again, so the next drop costs a life.
            MenuState.infiniteLives = false;
        }
        waitState(0);
        assertEquals(LocaleStrings.strings[120], text());
        assertEquals(67 << 10, SpriteEngine.spriteX[st("sliderSprite")]);
        dismiss();
        waitState(1);
        drop();
        waitState(3);
        assertEquals(2, game().lives);
        Midlet.ticks(2);
        assertTrue(icon(1));
        assertFalse(icon(2));
    }

    /** Whether the HUD shows life icon n (0-based). */
    private static boolean icon(int n) {
        // Paints the HUD into a fresh 22 px tall image and samples one pixel at y 11. Icons are 12
        // px apart from x 7, so n = 2 samples x 31. A colour other than 0x202020 (alpha masked
        // off) counts as a lit icon.
        javax.microedition.lcdui.Image im = javax.microedition.lcdui.Image.createImage(Engine.screenWidth, 22);
        int[] px = new int[1];
        synchronized (Engine.lock) {
            SpriteEngine.paintHud(im.getGraphics(), game());
        }
        im.getRGB(px, 0, 1, 7 + 12 * n, 11, 1, 1);
        return (px[0] & 0xFFFFFF) != 0x202020;
    }

    @Test
    public void pauseAndContinueAfterRestart() {
        start(true);
        dismiss();
        waitState(1);
        synchronized (Engine.lock) {
            game().frames = 1000;
        }
        waitState(5);
        dismiss();
        dismiss();
        waitState(1);
        drop();
        waitState(3);
        waitState(0);
        synchronized (Engine.lock) {
            // After a lost life on level 1 the score is set to 700. Pause, restart and Continue
            // (row 11) must restore level 1, two lives, 700 and the 2500 intro.
            game().frames = 700;
        }
        Midlet.press(Midlet.RSK);
        assertTrue(MenuState.inMenu);
        Midlet.restart();
        Midlet.choose(11);
        waitGame();
        assertTrue(GameScene.hardMode && SpriteEngine.scene == game());
        assertEquals(1, game().level);
        assertEquals(2, game().lives);
        assertEquals(700, game().frames);
        assertTrue(text().indexOf("2500") > 0);
        // the last life lost: main menu, and nothing to continue after a restart
        dismiss();
        waitState(1);
        synchronized (Engine.lock) {
            // Losing the last life in story mode shows text 77 and returns to the main menu. After
            // a restart, nothing is left to continue.
            game().lives = 1;
        }
        drop();
        waitState(4);
        assertEquals(LocaleStrings.strings[77], text());
        dismiss();
        until("main menu", new Midlet.Condition() {
            public boolean holds() {
                return Engine.displayMode == 2 && !SpriteEngine.isRunning();
            }
        });
        assertEquals(MenuState.STATE_MENU, MenuState.currentState);
        Midlet.restart();
        assertFalse(Engine.inGame);
    }

    @Test
    public void swingBounceChickScoresAndBands() {
        start(false);
        dismiss();
        waitState(1);
        final int c = st("chickenSprite"), s = st("sliderSprite");
        final int[] chick = {-1, -1}, score = new int[3];
        synchronized (Engine.lock) {
            // Walks the live sprites of type 64 and keeps the topmost chick (smallest y) in
            // chick[0] and the lowest in chick[1].
            for (int i = SpriteEngine.firstSprite; i >= 0; i = SpriteEngine.nextSprite[i]) {
                if (SpriteEngine.spriteType[i] == 64) {
                    chick[0] = chick[0] < 0 || SpriteEngine.spriteY[i] < SpriteEngine.spriteY[chick[0]] ? i : chick[0];
                    chick[1] = chick[1] < 0 || SpriteEngine.spriteY[i] > SpriteEngine.spriteY[chick[1]] ? i : chick[1];
                }
            }
            score[0] = game().frames;
        }
        // a touched chick pops and scores by its band: 7000 at the top, 3000 at the bottom
        for (int k = 0; k < 2; k++) {
            final int i = chick[k], n = k;
            synchronized (Engine.lock) {
                SpriteEngine.spriteX[c] = SpriteEngine.spriteX[i];
                SpriteEngine.spriteY[c] = SpriteEngine.spriteY[i];
                SpriteEngine.velY[c] = 0;
            }
            until("chick popped", new Midlet.Condition() {
                public boolean holds() {
                    score[n + 1] = game().frames;
                    return SpriteEngine.spriteState[i] == SpriteEngine.STATE_ANIM_SHOOT;
                }
            });
        }
        assertEquals(7000, score[1] - score[0]);
        assertEquals(3000, score[2] - score[1]);
        // the swing bounces the chicken 10 % faster; a popped chick whose time is out comes back
        final int[] last = new int[1];
        // Both popped chicks have flag 8 set. Chick 0's timer is then expired, and the chicken is
        // dropped at 1 px/tick onto the slider, 8 px right of it at y 1106, with FIRE held.
        until("popped chicks hidden", new Midlet.Condition() {
            public boolean holds() {
                return (SpriteEngine.flags[chick[0]] & SpriteEngine.flags[chick[1]] & 8) != 0;
            }
        });
        synchronized (Engine.lock) {
            SpriteEngine.setTimer(chick[0], 1, 0);
            SpriteEngine.spriteX[c] = SpriteEngine.spriteX[s] + (8 << 10);
            SpriteEngine.spriteY[c] = 1106 << 10;
            SpriteEngine.velY[c] = 1024;
            Midlet.hold(Midlet.FIRE);
        }
        until("bounce", new Midlet.Condition() {
            public boolean holds() {
                // Keeps the last downward speed before the sign flips, so the rebound can be
                // compared with it.
                last[0] = SpriteEngine.velY[c] < 0 ? last[0] : SpriteEngine.velY[c];
                return SpriteEngine.velY[c] < 0;
            }
        });
        Midlet.release(Midlet.FIRE);
        // The rebound is at least 110 % of that speed. Chick 0 is back (state 0, flag 8 clear)
        // while chick 1 stays hidden.
        assertTrue(-SpriteEngine.velY[c] >= 110 * last[0] / 100);
        assertEquals(0, SpriteEngine.spriteState[chick[0]]);
        assertEquals(0, SpriteEngine.flags[chick[0]] & 8);
        assertEquals(8, SpriteEngine.flags[chick[1]] & 8);
        // no new swing while the cooldown runs
        until("swing over", new Midlet.Condition() {
            public boolean holds() {
                // As soon as the slider is back in state 0, the condition sets the slider's timer
                // 2 to 600 and holds FIRE. Three more ticks with FIRE held must leave it in state
                // 0.
                if (SpriteEngine.spriteState[s] == 0) {
                    SpriteEngine.setTimer(s, 2, 600);
                    Midlet.hold(Midlet.FIRE);
                }
                return SpriteEngine.spriteState[s] == 0;
            }
        });
        Midlet.ticks(3);
        Midlet.release(Midlet.FIRE);
        assertEquals(0, SpriteEngine.spriteState[s]);
        // once launched, 10 points a tick per band above the slider
        synchronized (Engine.lock) {
            SpriteEngine.spriteY[c] = 690 << 10;
            SpriteEngine.velY[c] = 0;
            // The chicken is held at y 690 px. The score minus 30 per tick is recorded; it stays
            // the same three ticks later, so the score grows by 30 points each tick at that
            // height.
            score[0] = game().frames - 30 * Engine.frameCounter;
        }
        Midlet.ticks(3);
        synchronized (Engine.lock) {
            assertEquals(score[0], game().frames - 30 * Engine.frameCounter);
        }
    }
}

