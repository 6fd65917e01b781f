/*
 * Plays the cannon-ball scene through the running MIDlet's menus and keys. The tests cover story
 * progression, running out of shots, challenge scoring with name entry, debug codes, resuming
 * after a restart, and the reaction to each obstacle type. They read the scene's private statics
 * by reflection through Midlet.field and poll them with until, which replaces a timeout message
 * with a snapshot of phase, level, lives, message text and score. The helpers are meant to run in
 * order: play or start reaches the game, fire closes messages and launches, landAt, boost or hit
 * decides how the shot ends, and closeMessage dismisses the result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CannonBallTest {
    private static CannonBall cb() {
        // The scene instance sits in slot 1 of SpriteEngine.levels, and the cast throws
        // ClassCastException if another scene occupies that slot.
        return (CannonBall) SpriteEngine.levels[1];
    }

    private static int get(String name) {
        return get(CannonBall.class, name);
    }

    /**
     * Reads a static field with a null receiver, and the unboxing assumes the field holds an int.
     */
    private static int get(Class c, String name) {
        return ((Integer) Midlet.field(c, null, name)).intValue();
    }

    private static void until(String what, Midlet.Condition c) {
        // Waits up to 30 s. On timeout it throws a new AssertionError whose message lists the
        // scene's state, so a stuck phase can be read from the failure alone; the original message
        // is not kept.
        try { Midlet.waitUntil(what, c, 30000); } catch (AssertionError e) { throw new AssertionError(what + " phase=" + get("phase") + " level=" + cb().level + " lives=" + cb().lives + " busy=" + SpriteEngine.isBusy() + " dm=" + Engine.displayMode + " text=" + Engine.textBuffers[3] + " dist=" + get("lastDistance") + " frames=" + cb().frames); }
    }

    private static void toMenu() {
        // Display mode 3 is the game screen. RSK opens the pause menu unless it is already open,
        // and row 35 leaves it before the main menu is reached. The cheat flags are cleared under
        // the lock so no test inherits them from the one before.
        if (Engine.displayMode == 3) {
            if (!MenuState.inMenu) {
                Midlet.press(Midlet.RSK);
            }
            Midlet.choose(35);
        }
        Midlet.toMainMenu();
        synchronized (Engine.lock) {
            MenuState.infiniteLives = MenuState.debugOn = false;
        }
    }

    private static void play(int menuRow) {
        toMenu();
        start(menuRow);
    }

    /** From the main menu: Play, menuRow (Story or Challenges), the game's row. */
    private static void start(int menuRow) {
        synchronized (Engine.lock) {
            // Unhides menu bit 1. The enabled and confirmed masks become bit 1 only for the
            // Challenges row 25, and 0 for any other row, so a story run starts with nothing
            // unlocked.
            MenuState.visibleMask |= 2;
            MenuState.enabledMask = MenuState.confirmedMask = menuRow == 25 ? 2 : 0;
        }
        Midlet.choose(12);
        // While a game is in progress, row 12 leads to an extra step that row 17 answers before
        // the mode row can be chosen.
        if (Engine.inGame) {
            Midlet.choose(17);
        }
        Midlet.choose(menuRow);
        Midlet.choose(68);
        assertEquals(3, Engine.displayMode);
        assertEquals(1, SpriteEngine.levelIndex);
    }

    /** Tick, velX, velY and x of the ball. */
    private static int[] ball() {
        // All four values are read under the lock so they come from the same tick. Element 0 is
        // the frame counter, so callers can divide a change by the ticks that actually passed.
        synchronized (Engine.lock) {
            int i = get("cannonIndex");
            return new int[] {Engine.frameCounter, SpriteEngine.velX[i], SpriteEngine.velY[i], SpriteEngine.xFixed[i]};
        }
    }

    private static boolean closable() {
        // A message box counts as closable once boxPhase is 2 and boxShown exceeds 200.
        return get(SpriteEngine.class, "boxPhase") == 2 && get(SpriteEngine.class, "boxShown") > 200;
    }

    /** Closes the messages with FIRE, lets the power swing to at least minPower, fires with FIRE. */
    private static void fire(final int minPower) {
        // Each wait ends on one of two things. An open message keeps the engine busy, so FIRE
        // closes it and the loop runs again. Aiming (phase 0) with power at least minPower and
        // nothing busy is the only exit. At a level start the intro box is open, so the first pass
        // presses FIRE to close it.
        while (true) {
            until("aiming", new Midlet.Condition() {
                public boolean holds() {
                    return closable() || get("phase") == 0 && !SpriteEngine.isBusy() && get("power") >= minPower;
                }
            });
            if (!SpriteEngine.isBusy()) {
                break;
            }
            Midlet.press(Midlet.FIRE);
        }
        Midlet.press(Midlet.FIRE);
        assertTrue("in flight", get("phase") == 1 || get("phase") >= 3);
    }

    /** In flight: puts the ball just above the ground dx px right of the cannon, so it settles there. */
    private static void landAt(int dx) {
        synchronized (Engine.lock) {
            int ball = get("cannonIndex");
            // dx is whole pixels, shifted into the 10-bit fixed point. For example, landAt(480)
            // puts the ball 480 px right of the cannon body.
            SpriteEngine.xFixed[ball] = SpriteEngine.xFixed[get("cannonBodyIndex")] + (dx << 10);
            // Additive operators bind tighter than shifts, so this is (groundY - 14) << 10: 14 px
            // above the ground, with a downward speed of 1 px/tick (1024) so the ball touches down
            // on the next ticks.
            SpriteEngine.yFixed[ball] = get("groundY") - 14 << 10;
            SpriteEngine.velX[ball] = 0;
            SpriteEngine.velY[ball] = 1024;
        }
        // Phase 4 and above means the shot has been scored.
        until("landed", new Midlet.Condition() {
            public boolean holds() {
                return get("phase") >= 4;
            }
        });
    }

    /** In flight: holds FIRE to boost as the ball comes down to the ground or nears an obstacle, until the shot ends. */
    private static void boost(final boolean boosting) {
        // A one-element array, because the anonymous condition can only capture final variables
        // and must remember whether FIRE is down between polls.
        final boolean[] held = new boolean[1];
        until("shot over", new Midlet.Condition() {
            public boolean holds() {
                int b = get("cannonIndex"), x = SpriteEngine.xFixed[b] >> 10, y = SpriteEngine.yFixed[b] >> 10;
                int vy = SpriteEngine.velY[b] >> 10;
                // Near the ground means falling (vy >= 0) with the gap to groundY - 13 smaller
                // than 20 px plus one tick's fall. With vy = 5 the ball counts as near within 25
                // px.
                boolean near = vy >= 0 && get("groundY") - 13 - y < 20 + vy;
                for (int s = SpriteEngine.firstSprite; s >= 0; s = SpriteEngine.nextSprite[s]) {
                    // A live obstacle has flag bit 0x80 set and 0x40 clear, the same test hit
                    // uses. It counts as near within 40 px horizontally and 50 px vertically.
                    near |= (SpriteEngine.flags[s] & 0xC0) == 0x80 && Math.abs((SpriteEngine.xFixed[s] >> 10) - x) < 40
                            && Math.abs((SpriteEngine.yFixed[s] >> 10) - y) < 50;
                }
                // Key events are sent only when near changes, so repeated polling does not press
                // FIRE again and again. With boosting false, the ball flies untouched.
                if (boosting && near != held[0]) {
                    if (near) {
                        Midlet.hold(Midlet.FIRE);
                    } else {
                        Midlet.release(Midlet.FIRE);
                    }
                    held[0] = near;
                }
                return get("phase") >= 4;
            }
        });
        // FIRE may still be held when the shot ends, so it is released here.
        Midlet.release(Midlet.FIRE);
    }

    private static void closeMessage() {
        until("message", new Midlet.Condition() {
            public boolean holds() {
                return closable();
            }
        });
        Midlet.press(Midlet.FIRE);
    }

    @Test
    public void storyLevelsToTheEnd() {
        // Row 26 is Story. Level 1 opens busy with its intro message, a 50-unit target and three
        // shots.
        play(26);
        assertTrue(GameScene.hardMode);
        assertTrue(SpriteEngine.isBusy());
        assertTrue(Engine.textBuffers[3].toString(), Engine.textBuffers[3].toString().startsWith("Level 1\nShot 1 of 3\nTarget: 50"));
        CannonBall cb = cb();
        assertEquals(3, cb.lives);
        fire(30);
        // After three ticks the HUD markers follow the shot: cursorX is power minus 10, and
        // targetX is lastDistance in 24 px units.
        Midlet.ticks(3);
        assertEquals(get("power") - 10, cb.cursorX);
        assertEquals(get("lastDistance") / 24, cb.targetX);
        // 480 px is 20 units, short of the 50-unit target. One shot is used (3 to 2), the score
        // becomes 480, and the level stays at 0.
        landAt(24 * 20);
        assertEquals(2, cb.lives);
        assertEquals(480, cb.frames);
        assertEquals(0, cb.level);
        // a shot past the target: the next level with three shots
        fire(10);
        // 24 * 50 = 1200 px is exactly the target distance, so the level is won and the next one
        // restores three shots.
        landAt(24 * 50);
        assertEquals("Target reached!", Engine.textBuffers[3].toString());
        closeMessage();
        until("level 2", new Midlet.Condition() {
            public boolean holds() {
                return cb().level == 1 && get("phase") == 0;
            }
        });
        assertEquals(3, cb.lives);
        assertTrue(Engine.textBuffers[3].toString().startsWith("Level 2\nShot 1 of 3\nTarget: 65"));
        // played by keys alone: a shot without boost falls short, a boosted one reaches the target
        fire(31);
        boost(false);
        assertEquals("Too short. Try again.", Engine.textBuffers[3].toString());
        fire(31);
        boost(true);
        assertEquals("Target reached!", Engine.textBuffers[3].toString());
        assertTrue(get("lastDistance") >= 24 * 65);
        closeMessage();
        until("level 3", new Midlet.Condition() {
            public boolean holds() {
                return cb().level == 2 && get("phase") == 0;
            }
        });
        fire(10);
        landAt(24 * 80);
        assertEquals("Target reached!", Engine.textBuffers[3].toString());
        // Winning level 3 sets bit 1 of enabledMask. Closing the message then stops the game and
        // shows the unlock notice in STATE_BUY.
        assertTrue((MenuState.enabledMask & 2) != 0);
        closeMessage();
        until("unlock notice", new Midlet.Condition() {
            public boolean holds() {
                return Engine.displayMode == 2 && MenuState.currentState == MenuState.STATE_BUY;
            }
        });
        assertEquals(129, ((int[][]) Midlet.field("stateStyles"))[MenuState.STATE_BUY][0]);
        assertFalse(SpriteEngine.isRunning());
        assertTrue((MenuState.visibleMask & 4) != 0);
        // LSK accepts the notice and copies enabledMask into confirmedMask. After that, Story
        // offers row 69, which starts at level index 2.
        Midlet.press(Midlet.LSK);
        assertEquals(MenuState.STATE_MENU, MenuState.currentState);
        assertEquals(MenuState.enabledMask, MenuState.confirmedMask);
        Midlet.choose(12);
        Midlet.choose(26);
        Midlet.choose(69);
        assertEquals(2, SpriteEngine.levelIndex);
    }

    @Test
    public void storyLostReturnsToMenu() {
        play(26);
        fire(10);
        // the arc: launched clear of the ground at 16 px/tick, gravity adds 1.5 px/tick per tick
        int[] a = ball();
        Midlet.ticks(2);
        int[] b = ball();
        assertEquals(1, get("phase"));
        assertEquals(SpriteEngine.cos(256 - get("power")) * 16, a[1]);
        assertEquals(a[1], b[1]);
        assertEquals(1536 * (b[0] - a[0]), b[2] - a[2]);
        assertEquals(a[1] * (b[0] - a[0]), b[3] - a[3]);
        // Each 100 px landing misses and costs a shot (lives 2, 1, 0). The third one ends in "Out
        // of shots!", and closing it returns to the main menu with the engine stopped.
        for (int shot = 1; shot <= 3; shot++) {
            if (shot > 1) {
                fire(10);
            }
            landAt(100);
            assertEquals(3 - shot, cb().lives);
        }
        assertEquals("Out of shots!", Engine.textBuffers[3].toString());
        closeMessage();
        until("main menu", new Midlet.Condition() {
            public boolean holds() {
                return Engine.displayMode == 2 && MenuState.currentState == MenuState.STATE_MENU;
            }
        });
        assertFalse(SpriteEngine.isRunning());
    }

    @Test
    public void challengeOverlayThenNameEntry() {
        // Row 25 is Challenges. There is no hard mode, and the message holds only the shot count.
        play(25);
        assertFalse(GameScene.hardMode);
        assertEquals("Shot 1 of 3", Engine.textBuffers[3].toString());
        for (int shot = 1; shot <= 3; shot++) {
            fire(10);
            landAt(1200);
        }
        // Each 1200 px landing adds its distance, so three shots total 3600.
        assertEquals(3600, cb().frames);
        assertEquals("Game over\nScore: 3600", Engine.textBuffers[3].toString());
        closeMessage();
        until("overlay", new Midlet.Condition() {
            public boolean holds() {
                return MenuState.overlayActive;
            }
        });
        Midlet.press(Midlet.LSK);
        until("name entry", new Midlet.Condition() {
            public boolean holds() {
                return MenuState.currentState == MenuState.STATE_NAME_ENTRY;
            }
        });
        // Key '2' is pressed in name entry, and 20 ticks pass before LSK confirms. The last rank
        // slot, index 9, then holds the score and a name ending in "A".
        Midlet.press('2');
        Midlet.ticks(20);
        Midlet.press(Midlet.LSK);
        assertEquals("3600", cb().rankScores[9]);
        assertTrue(cb().rankNames[9].endsWith("A"));
        assertEquals(68, Midlet.rowText());
        Midlet.restart();
    }

    @Test
    public void debugCodesKeepLivesAndSkipLevels() {
        toMenu();
        // From the main menu, rows 14 and 13 reach code entry. STAR starts a code: 335463 turns on
        // infinite lives and 854856 turns on debug. The two RSK presses back out to the main menu.
        Midlet.choose(14);
        Midlet.choose(13);
        Midlet.press(Midlet.STAR);
        Midlet.type("335463");
        Midlet.press(Midlet.STAR);
        Midlet.type("854856");
        assertTrue(MenuState.infiniteLives && MenuState.debugOn);
        Midlet.press(Midlet.RSK);
        Midlet.press(Midlet.RSK);
        start(26);
        fire(10);
        landAt(100);
        // With infinite lives, a miss keeps all three shots.
        assertEquals(3, cb().lives);
        fire(10);
        // With debug on, POUND in flight wins the level outright.
        Midlet.press(Midlet.POUND);
        assertEquals("Target reached!", Engine.textBuffers[3].toString());
        closeMessage();
        until("level 2", new Midlet.Condition() {
            public boolean holds() {
                return cb().level == 1 && SpriteEngine.isBusy();
            }
        });
    }

    @Test
    public void pauseAndContinueAfterRestart() {
        play(26);
        // Debug is set directly, so POUND can skip level 1 without going through the code menu.
        synchronized (Engine.lock) {
            MenuState.debugOn = true;
        }
        fire(10);
        Midlet.press(Midlet.POUND);
        closeMessage();
        fire(10);
        // The first shot on level 2 lands 240 px out and misses, leaving two shots and the score
        // recorded below.
        landAt(240);
        until("aiming", new Midlet.Condition() {
            public boolean holds() {
                return get("phase") == 0;
            }
        });
        int score = cb().frames;
        Midlet.press(Midlet.RSK);
        assertTrue(MenuState.inMenu);
        // After the pause, a restart leaves the game stopped. Row 11 then resumes it, and the
        // level, lives, score and shot count must all come back unchanged.
        Midlet.restart();
        assertFalse(SpriteEngine.isRunning());
        Midlet.choose(11);
        until("resumed", new Midlet.Condition() {
            public boolean holds() {
                return Engine.displayMode == 3 && SpriteEngine.isRunning();
            }
        });
        CannonBall cb = cb();
        assertTrue(GameScene.hardMode);
        assertEquals(1, cb.level);
        assertEquals(2, cb.lives);
        assertEquals(score, cb.frames);
        assertTrue(Engine.textBuffers[3].toString().startsWith("Level 2\nShot 2 of 3"));
    }

    private static int[] v(int angle, int speed) {
        // Splits a speed into x and y components with the engine's cos and sin tables. The tests
        // pass fixed-point speeds, for example 16384 for 16 px/tick or 9830, which is 60 % of it.
        return new int[] {speed * SpriteEngine.cos(angle) >> 10, speed * SpriteEngine.sin(angle) >> 10};
    }

    /**
     * Puts the ball in flight at the first live obstacle of the type (26 stands for 26 or 27), from
     * its left or falling on its top, and checks the score added and the ball's new velocity.
     */
    private static int hit(final int type, boolean top, int score, int[] v) {
        // A one-element array lets the condition hand back the sprite it found.
        final int[] o = new int[1];
        final int b = get("cannonIndex");
        until("obstacle " + type, new Midlet.Condition() {
            public boolean holds() {
                // Walks the live sprite list looking for an unhit sprite of the type. When none is
                // found, the condition itself moves the ball 16 px right per poll at a fixed
                // height of 300 px, so the camera advances until the next group spawns.
                for (o[0] = SpriteEngine.firstSprite; o[0] >= 0; o[0] = SpriteEngine.nextSprite[o[0]]) {
                    int t = SpriteEngine.spriteType[o[0]];
                    if ((t == type || t == 27 && type == 26) && (SpriteEngine.flags[o[0]] & 0xC0) == 0x80) {
                        return true;
                    }
                }
                // none yet: the ball flies on above the obstacles until the camera spawns the next group
                SpriteEngine.xFixed[b] += 16 << 10;
                SpriteEngine.yFixed[b] = 300 << 10;
                SpriteEngine.velY[b] = 0;
                return false;
            }
        });
        int f, bonus;
        synchronized (Engine.lock) {
            // The offsets of the type's first frame are added to the sprite position to get the
            // corner the ball is placed against.
            short[] fr = SpriteEngine.frameData[SpriteEngine.typeInfo[type][2]];
            int x = (SpriteEngine.xFixed[o[0]] >> 10) + fr[0], y = (SpriteEngine.yFixed[o[0]] >> 10) + fr[1];
            // For a top hit, the ball starts 2 px right of and 21 px above the corner, moving 11.5
            // px/tick right (11776) and 10 px/tick down (10240). For a front hit, it starts 22 px
            // left of and 2 px below the corner, moving 12 px/tick right (12288) and level.
            SpriteEngine.xFixed[b] = (top ? x + 2 : x - 22) << 10;
            SpriteEngine.yFixed[b] = (top ? y - 21 : y + 2) << 10;
            SpriteEngine.velX[b] = top ? 11776 : 12288;
            SpriteEngine.velY[b] = top ? 10240 : 0;
            // The frame counter and bonus are captured under the same lock as the placement, so
            // nothing ticks in between.
            f = Engine.frameCounter;
            bonus = get("bonusScore");
        }
        Midlet.ticks(1);
        synchronized (Engine.lock) {
            assertEquals("score " + type, bonus + score, get("bonusScore"));
            assertEquals("vx " + type, v[0], SpriteEngine.velX[b]);
            // Gravity adds 1536 per tick after the hit tick, so that amount is taken off for each
            // extra tick that ran. If three ticks passed, 2 * 1536 is subtracted before the
            // comparison with the expected vy.
            assertEquals("vy " + type, v[1], SpriteEngine.velY[b] - 1536 * (Engine.frameCounter - f - 1));
        }
        return o[0];
    }

    @Test
    public void hitsOnEveryObstacleType() {
        play(26);
        synchronized (Engine.lock) {
            MenuState.debugOn = true;
        }
        fire(10);
        // level 1: shapes 0 and 1 of /cb (part types 0, 7, 2, 3); velocities are checked after one tick
        int o = hit(30, true, 350, v(224, 9830)); // column: lands on top, mirrored at 60 % speed
        hit(30, false, 350, new int[] {12288, 1536}); // its front: scores, and the ball flies on through it
        // The front hit scored but left 0x40 clear, so the column is still live after the ball
        // passed through.
        assertEquals(0, SpriteEngine.flags[o] & 0x40);
        o = hit(32, false, 350, v(224, 16384)); // block: stops the ball, relaunched at 224, 16 px/tick
        assertTrue((SpriteEngine.flags[o] & 0x40) != 0);
        int spring = hit(24, true, 0, new int[] {11776, -11776}); // springboard: thrown back up, no score
        // the second group starts at the first one's rightmost part, the block
        assertEquals(SpriteEngine.xFixed[o] + (4 * 24 << 10), SpriteEngine.xFixed[spring]);
        Midlet.hold(Midlet.FIRE);
        // Boosting scales the rebound by 20 %: 11776 * 1.2 = 14131.2, truncated to 14131.
        hit(24, true, 1250, new int[] {11776, -14131}); // boosting: 20 % more and 1250
        Midlet.release(Midlet.FIRE);
        final int o9 = hit(9, false, 350, v(224, 16384)); // floater and partner fall down-right
        // The floater's partner is linked through next. Both get flag 0x40, and the floater moves
        // at 3 px/tick along angle 32 until it becomes type 5 and its partner's flags are cleared.
        final int p = SpriteEngine.next[o9];
        assertTrue((SpriteEngine.flags[o9] & SpriteEngine.flags[p] & 0x40) != 0);
        assertEquals(v(32, 3072)[0], SpriteEngine.velX[o9]);
        until("wreck", new Midlet.Condition() {
            public boolean holds() {
                return SpriteEngine.spriteType[o9] == 5;
            }
        });
        assertEquals(0, SpriteEngine.flags[p]);
        // level 2: shapes 2, 3 and 4 (part types 1, 6, 4, 5, 3, 7, 8, 0)
        Midlet.press(Midlet.POUND);
        closeMessage();
        fire(10);
        o = hit(31, false, 350, v(224, 16384)); // explodes into a wreck
        assertEquals(5, SpriteEngine.spriteType[o]);
        o = hit(29, false, 350, v(224, 16384)); // target: stops the ball, shows its hit frame
        assertEquals(SpriteEngine.targetAnim, SpriteEngine.spriteState[o]);
        o = hit(25, true, 350, v(235, 9830)); // breakable: breaks, the ball goes on at angle 235
        assertEquals(3, SpriteEngine.animFrames[o]);
        o = hit(26, true, 350, v(224, 9830)); // drifter: knocked up and away
        assertEquals(v(202, 16384)[0], SpriteEngine.velX[o]);
        // 7372 is 60 % of 12288 (7372.8, truncated).
        o = hit(34, false, 350, v(235, 7372)); // pushed right at 4 px/tick, the ball goes on at 60 % of its 12 px/tick
        assertEquals(4096, SpriteEngine.velX[o]);
    }
}
