/*
 * Drives the game's menu screens with key presses in a headless emulator and checks menu state,
 * soft labels, row string ids and painted pixels. All tests share one running MIDlet and run in
 * name order, so each starts where the last one left it. Most tests begin with Midlet.toMainMenu.
 * a_ sorts first because it watches the splash pages of a fresh start, and z_ sorts last because
 * it ends the MIDlet. Reads that race the engine thread are polled with waitFor or done under
 * Engine.lock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu screens of GameMidlet as MicroEmulator runs it; the methods run in name order on one MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Key codes as Midlet hands them to the canvas's keyPressed and keyReleased, copied here so
     * the tests read as key names.
     */
    private static final int UP = Midlet.UP, DOWN = Midlet.DOWN, LEFT = Midlet.LEFT, RIGHT = Midlet.RIGHT,
            FIRE = Midlet.FIRE, LSK = Midlet.LSK, RSK = Midlet.RSK;

    @Test
    public void a_startShowsSplashPagesSoundPromptThenMainMenu() {
        Midlet.start();
        // The engine starts on another thread, so the first splash state is polled for up to ten
        // seconds rather than checked at once.
        waitFor("splash page 1", () -> MenuState.currentState == 0 && MenuState.selectedRow == 0 && Engine.displayMode == 1);
        assertNotNull("splash image", get(MenuState.class, Engine.menu, "pageImage"));
        // The second page arrives without any key, so this only waits. Later pages need the left
        // soft key.
        waitFor("page 2 by itself", () -> MenuState.selectedRow == 1);
        // press returns only after two ticks with the key down and two after release, so the new
        // row can be asserted straight away.
        Midlet.press(LSK);
        assertEquals("page 3 on confirm", 2, MenuState.selectedRow);
        Midlet.press(LSK);
        waitFor("sound prompt", () -> Engine.displayMode == 2 && MenuState.currentState == MenuState.STATE_SOUND_PROMPT);
        // softKeys compares the string ids of the left and right soft labels, here 10 and 8.
        softKeys(10, 8);
        Midlet.press(RSK);
        waitFor("main menu", () -> MenuState.currentState == MenuState.STATE_MENU);
        softKeys(2, 9);
        // A fresh main menu highlights the row showing string id 12.
        assertEquals(12, Midlet.rowText());
    }

    @Test
    public void b_listsMoveWrapOpenAndGoBack() {
        Midlet.toMainMenu();
        // Row 0 is highlighted, so UP wraps to the last row (string id 6) and DOWN returns to 12.
        Midlet.press(UP);
        assertEquals("up wraps to the last row", 6, Midlet.rowText());
        Midlet.press(DOWN);
        assertEquals(12, Midlet.rowText());
        // a tap shorter than a tick is seen; a held key acts once
        tap(DOWN);
        assertEquals(14, Midlet.rowText());
        // From the row with id 14, six held ticks move exactly one row, to 30.
        Midlet.hold(DOWN);
        Midlet.ticks(6);
        Midlet.release(DOWN);
        Midlet.ticks(2);
        assertEquals(30, Midlet.rowText());
        Midlet.press('2');
        assertEquals("key 2 is up", 14, Midlet.rowText());
        Midlet.press('5');
        assertEquals("key 5 selects", 14, caption());
        // Selecting a row opens a screen with soft labels 10 and 6.
        softKeys(10, 6);
        Midlet.press(RSK);
        assertEquals("back reselects the row", 14, Midlet.rowText());
        // choose presses DOWN up to twelve times until the highlighted row shows the id, then
        // confirms with the left soft key.
        Midlet.choose(12);
        assertEquals(27, caption());
        softKeys(2, 6);
        Midlet.choose(25);
        assertEquals(MenuState.STATE_CHALLENGES, MenuState.currentState);
        assertEquals("locked challenge", 32, Midlet.rowText());
        // The left soft key on a locked row must leave the state unchanged.
        Midlet.press(LSK);
        assertEquals(MenuState.STATE_CHALLENGES, MenuState.currentState);
        Midlet.press(RSK);
        // RSK goes back to the list with caption 27, and string id 26 there opens a screen holding
        // a single row.
        Midlet.choose(26);
        assertEquals(28, caption());
        assertEquals("one stage row", 63, Midlet.rowText());
        // Two backs climb two levels to the main menu.
        Midlet.press(RSK);
        Midlet.press(RSK);
        assertEquals(MenuState.STATE_MENU, MenuState.currentState);
    }

    @Test
    public void c_optionsToggleSoundAndResetScores() {
        Midlet.toMainMenu();
        Midlet.choose(14);
        // The flag is read first so the assertions hold whichever sound value the MIDlet starts
        // with.
        boolean on = Engine.soundEnabled;
        // LEFT flips the sound flag and the left soft key flips it back.
        Midlet.press(LEFT);
        assertEquals(!on, Engine.soundEnabled);
        Midlet.press(LSK);
        assertEquals(on, Engine.soundEnabled);
        // A marker name in table 2's top rank shows whether a reset ran: No must keep it, and Yes
        // must bring back the default KID.
        SpriteEngine.levels[2].rankNames[0] = "XYZ";
        Midlet.choose(33);
        assertEquals(39, caption());
        assertEquals("No is preselected", 16, Midlet.rowText());
        Midlet.press(LSK);
        assertEquals(14, caption());
        assertEquals("XYZ", SpriteEngine.levels[2].rankNames[0]);
        Midlet.choose(33);
        // UP moves the highlight off the preselected No before confirming.
        Midlet.press(UP);
        Midlet.press(LSK);
        assertEquals("notice", 33, caption());
        // The notice's only row shows string id 40.
        assertEquals(40, ((int[][]) Midlet.field("rows"))[0][1]);
        assertEquals("KID", SpriteEngine.levels[2].rankNames[0]);
        Midlet.press(FIRE);
        assertEquals("only the left soft key leaves the notice", 33, caption());
        Midlet.press(LSK);
        assertEquals(14, caption());
        assertEquals(33, Midlet.rowText());
    }

    @Test
    public void d_helpPagesScrollAboutAndCodes() {
        Midlet.toMainMenu();
        Midlet.choose(14);
        // String id 13 in the options list opens a three-page screen, with pages counted in
        // rowCount and the current page in selectedRow.
        Midlet.choose(13);
        assertEquals(13, caption());
        assertEquals(3, intField("rowCount"));
        assertEquals("page counter", "1/3", ((StringBuffer[]) Midlet.field("captionLines"))[1].toString());
        // The left soft label id reads -1 on this screen.
        softKeys(-1, 6);
        // LEFT and RIGHT page with wraparound: LEFT from page 0 reaches page 2, and RIGHT from
        // page 2 returns to 0.
        Midlet.press(LEFT);
        assertEquals("left wraps", 2, MenuState.selectedRow);
        Midlet.press(RIGHT);
        assertEquals(0, MenuState.selectedRow);
        // UP and DOWN scroll the page text one line per tap: two downs give lineScroll 2, and one
        // up then gives 1.
        tap(DOWN);
        tap(DOWN);
        assertEquals("scrolled", 2, MenuState.lineScroll);
        tap(UP);
        assertEquals(1, MenuState.lineScroll);
        // Star starts a code. The flag is compared with its earlier value, so the test works
        // whether the code turns lives on or off.
        boolean lives = MenuState.infiniteLives;
        Midlet.press(Midlet.STAR);
        Midlet.type("335463");
        // Two more ticks let the engine act on the last digit before the flag is read.
        Midlet.ticks(2);
        assertEquals(!lives, MenuState.infiniteLives);
        assertTrue("the panel blinks", intField("holdTimer") > 0);
        Midlet.press(RSK);
        // Back to options, where string id 15 opens a screen whose first row shows 58.
        Midlet.choose(15);
        assertEquals(15, caption());
        assertEquals(58, ((int[][]) Midlet.field("rows"))[0][1]);
        // The masks are written under the lock so the engine thread never sees them half-set. They
        // give the second code something to clear.
        synchronized (Engine.lock) {
            MenuState.visibleMask = 0x1FF;
            MenuState.enabledMask = MenuState.confirmedMask = 0x3F;
        }
        Midlet.press(Midlet.STAR);
        Midlet.type("782233");
        // The notice appears some ticks after the last digit, so it is polled rather than
        // asserted.
        waitFor("progress reset notice", () -> caption() == 126);
        assertEquals(1, MenuState.visibleMask);
        assertEquals(0, MenuState.enabledMask);
        Midlet.press(LSK);
        assertEquals(MenuState.STATE_MENU, MenuState.currentState);
    }

    @Test
    public void e_highScoreTablesSwitchAndScroll() {
        Midlet.toMainMenu();
        // String id 30 opens the high-score tables on table 0, whose first row is that level's
        // titleId.
        Midlet.choose(30);
        assertEquals(31, caption());
        assertEquals(0, MenuState.selectedRow);
        assertEquals("title of table 0", SpriteEngine.levels[0].titleId, ((int[][]) Midlet.field("rows"))[0][1]);
        // paintMenu fills the image with red first, so a black pixel can only come from the menu's
        // own drawing.
        int[] px = paintMenu();
        assertTrue("the title is drawn in black on the table", dark(px, MenuState.bodyTop, MenuState.bodyTop + Engine.fontHeights[3]));
        // There is one table per entry of SpriteEngine.levels. LEFT wraps from 0 to the last, and
        // two RIGHTs then reach table 1.
        Midlet.press(LEFT);
        assertEquals("left wraps", SpriteEngine.levels.length - 1, MenuState.selectedRow);
        Midlet.press(RIGHT);
        Midlet.press(RIGHT);
        assertEquals(1, MenuState.selectedRow);
        // Unlike the list in b_, a held DOWN repeats here. Four ticks held must have moved at
        // least three scrollStep units.
        Midlet.hold(DOWN);
        Midlet.ticks(4);
        Midlet.release(DOWN);
        Midlet.ticks(1);
        int step = intField("scrollStep");
        assertTrue("held down keeps scrolling", intField("scrollOffset") >= 3 * step);
        Midlet.press(UP);
        // Switching tables sets scrollOffset back to 0.
        Midlet.press(RIGHT);
        assertEquals("a new table starts at the top", 0, intField("scrollOffset"));
        Midlet.press(RSK);
        assertEquals(30, Midlet.rowText());
    }

    @Test
    public void f_nameEntryAndScoreResetSurviveRestart() {
        Midlet.toMainMenu();
        // endGame runs under the lock, as on the engine thread, with 99999 in frames. That value
        // becomes the saved score checked after the restart.
        synchronized (Engine.lock) {
            SpriteEngine.levelIndex = 1;
            SpriteEngine.levels[1].frames = 99999;
            SpriteEngine.endGame(1);
        }
        waitFor("name entry", () -> caption() == 24 && Engine.textInput);
        // Three right soft presses come before typing, and the result BOJ shows that no earlier
        // letters survive them.
        Midlet.press(RSK);
        Midlet.press(RSK);
        Midlet.press(RSK);
        // Multi-tap on the phone keypad: 2 twice gives B, RIGHT commits it, 666 gives O, and a
        // single 5 gives J.
        Midlet.type("22");
        Midlet.press(RIGHT);
        Midlet.type("666");
        Midlet.press(RIGHT);
        Midlet.type("5");
        assertEquals("multi-tap; 6 and 5 stay letters", "BOJ", get(MenuState.class, null, "typedText").toString());
        // FIRE confirms the name and opens the high-score tables on table 1, the level whose score
        // was entered.
        Midlet.press(FIRE);
        assertEquals(31, caption());
        assertEquals(1, MenuState.selectedRow);
        softKeys(2, -1);
        Midlet.press(LSK);
        assertEquals(MenuState.STATE_MENU, MenuState.currentState);
        // restart reloads the record, so the name and score below come from storage, not memory.
        Midlet.restart();
        assertEquals("the record keeps the name", "BOJ", SpriteEngine.levels[1].rankNames[0]);
        assertEquals("99999", SpriteEngine.levels[1].rankScores[0]);
        // Reset the scores through options (ids 14, 33, UP to the other answer, confirm), then
        // restart. The defaults KID and 30000 must now be what the record holds.
        Midlet.choose(14);
        Midlet.choose(33);
        Midlet.press(UP);
        Midlet.press(LSK);
        Midlet.restart();
        assertEquals("the reset survives a restart", "KID", SpriteEngine.levels[1].rankNames[0]);
        assertEquals("30000", SpriteEngine.levels[1].rankScores[0]);
    }

    @Test
    public void g_stringsLoadedWithPlaceholders() {
        // start launches the MIDlet only once, so here it just makes sure the strings are loaded.
        Midlet.start();
        String[] s = LocaleStrings.strings;
        assertEquals("%p/%t", s[34]);
        assertTrue("\\n is a line break", s[58].indexOf('\n') > 0);
        // Strings 60, 21 and 22 are spliced into 41, and string 68 into 129, when the strings are
        // loaded.
        assertTrue(s[41].startsWith("Move with " + s[60] + ". Act with " + s[21] + " or " + s[22] + "."));
        assertEquals(s[68] + " is now open in Challenges.", s[129]);
        assertEquals("", s[61]);
        // Only string 34 may keep a % sign in the first 148 strings.
        for (int i = 0; i < 148; i++) {
            assertTrue("string " + i, i == 34 || s[i].indexOf('%') < 0);
        }
    }

    @Test
    public void h_pauseMenuAndContinue() {
        Midlet.toMainMenu();
        // Rows 12 and 26, then the left soft key, start a game. Display mode 3 with a running
        // scene means play.
        Midlet.choose(12);
        Midlet.choose(26);
        Midlet.press(LSK);
        waitFor("game", () -> Engine.displayMode == 3 && SpriteEngine.isRunning());
        // RSK in play opens the pause menu over the game and stores save type 1 in
        // Engine.savedMode.
        Midlet.press(RSK);
        assertTrue(MenuState.inMenu);
        assertEquals(3, caption());
        softKeys(2, Engine.profileSoftKey);
        assertEquals("pause writes type 1", 1, Engine.savedMode);
        // String id 35 leaves for the main menu, whose first row now shows 11 while a game can be
        // resumed.
        Midlet.choose(35);
        assertEquals(MenuState.STATE_MENU, MenuState.currentState);
        assertEquals(11, Midlet.rowText());
        Midlet.choose(11);
        waitFor("resumed", () -> Engine.displayMode == 3 && !MenuState.inMenu && SpriteEngine.isRunning());
        // After restart, row 11 is still offered and continues the game from the record.
        Midlet.restart();
        assertEquals(11, Midlet.rowText());
        Midlet.choose(11);
        waitFor("continued from the record", () -> Engine.displayMode == 3 && SpriteEngine.isRunning() && !MenuState.inMenu);
        Midlet.press(RSK);
        Midlet.choose(35);
        // Play asks to abandon the game; Yes drops it for good
        Midlet.choose(12);
        assertEquals(23, caption());
        // String id 17 drops the game, and RSK backs out to a main menu whose first row is 12
        // again.
        Midlet.choose(17);
        Midlet.press(RSK);
        assertEquals("no Continue after Yes", 12, ((int[][]) Midlet.field("rows"))[0][1]);
        // With no game left, string id 6 shows caption 36 rather than the 37 that z_ expects with
        // a game saved.
        Midlet.choose(6);
        assertEquals("no game to save on exit", 36, caption());
        Midlet.press(RSK);
        Midlet.restart();
        assertEquals("none after a restart", 12, ((int[][]) Midlet.field("rows"))[0][1]);
        // With no game to drop, row 12 opens caption 27 without asking.
        Midlet.choose(12);
        assertEquals("Play goes straight to its lists", 27, caption());
        // A new game is started and paused to the main menu. z_ relies on this game for its
        // caption 37 and the save on quit.
        Midlet.choose(26);
        Midlet.press(LSK);
        waitFor("new game", () -> Engine.displayMode == 3 && SpriteEngine.isRunning());
        Midlet.press(RSK);
        Midlet.choose(35);
    }

    @Test
    public void z_exitAsksSaysGoodbyeAndEnds() {
        Midlet.toMainMenu();
        // Kept before exiting so MicroEmulator can be asked whether this MIDlet's context is gone.
        javax.microedition.midlet.MIDlet m = Engine.midlet;
        // The exit screen preselects the row with id 16.
        Midlet.choose(6);
        assertEquals("a game can be resumed", 37, caption());
        assertEquals(16, Midlet.rowText());
        int[] px = paintMenu();
        // Pixel (5,5) must carry the bar colour 0x98CA00, so the bar was drawn over any row
        // beneath it.
        assertEquals("the top bar is drawn after the rows", 0x98CA00, px[5 * Engine.screenWidth + 5] & 0xFFFFFF);
        assertTrue("the caption inside the panel", dark(px, 54, MenuState.bodyTop - 2));
        // UP to the other answer, then confirm. The goodbye page uses state 1 in display mode 1,
        // like the splash.
        Midlet.press(UP);
        Midlet.press(LSK);
        waitFor("goodbye page", () -> MenuState.currentState == 1 && Engine.displayMode == 1 && MenuState.lineTotal > 0);
        assertTrue(((StringBuffer[]) Midlet.field("lines"))[0].toString().startsWith("Thanks"));
        waitFor("MIDlet destroyed", () -> org.microemu.MIDletBridge.getMIDletContext(m) == null);
        assertEquals("quit in a game saves it", 1, Engine.savedMode);
    }

    private static void tap(int code) {
        // The key is released before any tick passes. The three ticks that follow show whether the
        // engine still acts on the brief press.
        Engine.instance.keyPressed(code);
        Engine.instance.keyReleased(code);
        Midlet.ticks(3);
    }

    /** The menu painted over red. */
    private static int[] paintMenu() {
        // The menu paints under Engine.lock so the engine thread cannot change it mid-frame.
        // Pixels come back as ARGB in rows, at index y*w+x.
        int w = Engine.screenWidth, h = Engine.screenHeight;
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, w, h);
        synchronized (Engine.lock) {
            Engine.menu.paint(g);
        }
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        return px;
    }

    /** Whether text-black pixels lie in the middle third of the rows y0..y1. */
    private static boolean dark(int[] px, int y0, int y1) {
        // The mask 0xE0E0E0 drops alpha and the low bits of each channel, so any pixel with every
        // channel below 0x20 counts as black. The scan covers x from w/3 to 2w/3 (80 to 159 on a
        // 240-wide screen) and y from y0 up to but not including y1.
        int w = Engine.screenWidth;
        for (int y = y0; y < y1; y++) {
            for (int x = w / 3; x < 2 * w / 3; x++) {
                if ((px[y * w + x] & 0xE0E0E0) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int caption() {
        // Column 0 of a state's stateTable row is its caption string id.
        return MenuState.stateTable[MenuState.currentState][0];
    }

    private static int intField(String name) {
        return ((Integer) Midlet.field(name)).intValue();
    }

    private static void softKeys(int left, int right) {
        // The casts unbox the reflected Integer values, so the ids compare by value rather than by
        // reference.
        waitFor("soft keys " + left + "/" + right, () -> (Integer) get(Engine.class, null, "softLeft") == left
                && (Integer) get(Engine.class, null, "softRight") == right);
    }

    private static void waitFor(String what, Midlet.Condition c) {
        Midlet.waitUntil(what, c, 10000);
    }

    private static Object get(Class<?> c, Object target, String name) {
        return Midlet.field(c, target, name);
    }
}
