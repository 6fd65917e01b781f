/*
 * Runs the menu screens as a state machine driven by two tables. enterState builds the rows, the
 * selection, the panel rectangle and the caption for a state from stateTable and stateStyles.
 * update reads Engine.keys once per tick and moves between states. paint draws whichever of five
 * layouts the state's bits 8-11 select. Nearly all fields are static and shared with Engine and
 * SpriteEngine, so enterState must run before update or paint read rows, panel sizes or wrapped
 * text. Body text is wrapped once into reusable StringBuffer arrays and then scrolled and drawn
 * line by line.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only the constructor and a few instance methods need an object; everything they touch is static,
 * so the instance methods and the static helpers work on the same menu state.
 */
public final class MenuState
{
    /**
     * Set by the constructor and used only to call saveRecord when unlocks, scores or a reset must
     * be written out.
     */
    private static Engine canvas;
    /**
     * Milliseconds left before a slideshow page advances; update subtracts 67 per tick, so 3000
     * lasts about 45 ticks.
     */
    private static int flipDelay;
    /**
     * Passed as the second argument of Engine.changeMode when control leaves the menu; the
     * constructor leaves it at 3.
     */
    public static int mode;
    /**
     * Wrapped caption lines; the constructor allocates four, so wrapText can write at most four
     * caption lines.
     */
    private static StringBuffer[] captionLines;
    /**
     * Number of valid captionLines; zero makes updateCaption rebuild the caption on its next call.
     */
    private static int lineCount;
    private static StringBuffer caption;
    /**
     * Six-digit code buffer; digitIndex is -1 when no code is being typed, 0 to 5 while digits are
     * collected, and 6 once the code is ready to evaluate.
     */
    private static int[] digits;
    private static int digitIndex;
    /**
     * Milliseconds the inner panel keeps blinking after a recognised code; update subtracts 67 per
     * tick and clamps it at zero.
     */
    private static int holdTimer;
    /**
     * Digit codes are read only while this is true and the current state has flag 0x2000.
     */
    public static boolean codeEntryOn;
    public static boolean infiniteLives;
    public static boolean debugOn;
    public static boolean repaintNeeded;
    public static boolean soundOn;
    public static boolean altLabel;
    public static boolean fullscreen;
    public static boolean infiniteBoost;
    /**
     * True when row 0 of STATE_PLAY (the stage list) was chosen and false for row 1 (the
     * challenge list); it decides what a 0x1000000 row starts and is kept by saveState.
     */
    private static boolean atStart;
    /**
     * Group of the last stage row started, used to reselect that row when STATE_STAGES is entered
     * again; lastChallenge does the same for STATE_CHALLENGES.
     */
    private static int lastSelection;
    private static int lastChallenge;
    /**
     * Set once a name is confirmed, so the score table waits for key bit 0x20000 instead of
     * 0x40000 before leaving.
     */
    private static boolean pendingInput = false;
    /**
     * Rank slot 0 to 9 of the newly entered score, highlighted in the table; -1 when there is
     * none.
     */
    private static int selectedIndex;
    /**
     * Half of the value paint uses as the font height; the score table scrolls by this many pixels
     * per key press.
     */
    private static int scrollStep = Engine.fontHeights[3] >> 1;
    private static int scrollOffset;
    private static int scrollMax;
    /**
     * One bit per stage in visibleMask and one bit per level in enabledMask; confirmedMask marks
     * the levels whose unlock notice has already been shown.
     */
    public static int visibleMask;
    public static int enabledMask = 0;
    /**
     * Current slideshow page image and its side strip; both are dropped before the next page loads
     * and stay null when loading fails.
     */
    private Image pageImage;
    private Image pageOverlay;
    private static int enumCounter;
    /**
     * The static block makes TILE_EDGE 1, TILE_SLOT 2 and TILE_DIVISOR 3, so the side strip is
     * three tiles wide: tile 0 goes left of the page, tile 1 right of it, and tile 2 is repeated
     * as fill.
     */
    private static final int TILE_EDGE;
    private static final int TILE_SLOT;
    private static final int TILE_DIVISOR;
    /**
     * State 0 uses splashImages and every other slideshow state uses splashFallback; currentImages
     * points at the list in use, one path per page.
     */
    private static String[] splashImages;
    private static String[] splashFallback;
    private static String[] currentImages;
    /**
     * Inserted after the leading slash of a page path to form the strip path, so "/splash" becomes
     * "/p_splash".
     */
    private static String imagePrefix;
    /**
     * Name typed on the entry screen, at most three characters; lastKeyIndex is the digit key of
     * the character still being cycled, or -1 when the next press starts a new one.
     */
    private static StringBuffer typedText;
    private static int typedLength;
    private static int lastKeyIndex;
    /**
     * Milliseconds left in the current multi-tap window; a repeat press of the same key within it
     * changes the last character instead of adding one.
     */
    private static int keyTimeout;
    private static int cycleIndex;
    /**
     * Multi-tap table indexed by digit key; repeated presses step through a row and wrap back to
     * its first entry.
     */
    private static final char[][] keypadChars;
    /**
     * Last confirmed name; it is copied into the entry box on each visit and written by saveState.
     */
    private static String playerName;
    public static boolean nameEntered;
    /**
     * Wrapped body text; setText allocates 80 buffers once and enterState empties all 80 on every
     * state change.
     */
    private static StringBuffer[] lines;
    /**
     * lineScroll is the first visible body line and lineTotal the number of wrapped lines; a
     * lineTotal of zero makes updateCaption rewrap the text.
     */
    public static int lineScroll;
    public static int lineTotal;
    private static int textAnchor;
    /**
     * Vertical bounds of the text area, set by drawPanel or by the name-entry paint; drawText and
     * scrollText divide their span by the line height to find how many lines fit.
     */
    public static int bodyTop;
    public static int bodyBottom;
    private static int textWidth;
    /**
     * Whether room is kept above and below the text for scroll arrows, as chosen by the last
     * setText call.
     */
    private static boolean scrollArrows;
    private static int stateCounter;
    /**
     * The splash-style state that shows text instead of images; when its slideshow ends, update
     * calls quitToMenu instead of switchState.
     */
    private static int STATE_GOODBYE;
    public static final int STATE_HELP;
    private static int STATE_ABOUT;
    private static int STATE_SETTINGS;
    private static int STATE_RESET_NOTICE;
    private static int STATE_SAVE;
    private static int STATE_HIGH_SCORES;
    public static final int STATE_SOUND_PROMPT;
    private static int STATE_PAUSE;
    public static final int STATE_BUY;
    public static final int STATE_MENU;
    public static final int STATE_NAME_ENTRY;
    private static int STATE_PLAY;
    private static int STATE_STAGES;
    public static final int STATE_CHALLENGES;
    private static int STATE_CONFIRM_ABANDON;
    private static int STATE_CONFIRM_RESET;
    private static int STATE_CONFIRM_QUIT;
    /**
     * Index into stateTable and stateStyles, so it must stay within 0 to 18.
     */
    public static int currentState;
    // Per state: caption string id and flags (layout in bits 8-11, back target in the low bits).
    public static final int[][] stateTable;
    /**
     * Row data per state, read according to the layout: layout 0 takes pairs of string id and row
     * flags, layout 256 takes one fill color per page, and layout 512 takes the first and last
     * page string ids.
     */
    public static int[][] stateStyles;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int scrollCurrent;
    private static int scrollTarget;
    private static int innerX;
    private static int innerY;
    private static int innerWidth;
    private static int innerHeight;
    /**
     * Index into rows of the highlighted row or the current page; in the slideshow it starts at -1
     * so the first tick shows page 0.
     */
    public static int selectedRow;
    private static int rowCount;
    /**
     * Set when stateTable flag 0x4000000 asks for the caption to be drawn inside the panel instead
     * of in the top bar.
     */
    private static boolean hasHeader;
    /**
     * Eleven reusable row records: [0] group or page color, [1] string id or value, [2] row
     * height, [3] y offset from the first row and [4] row flags. addRow ignores rows past the
     * eleventh, but the 512 and 768 layouts write directly, so their row counts must stay at or
     * below eleven.
     */
    private static int[][] rows;
    /**
     * When false, STATE_ABOUT drops its last page.
     */
    public static boolean railsLocked;
    /**
     * Help page ids shown by STATE_HELP, rebuilt only when helpPageMask, the set of ids 42 to 48 found,
     * changes.
     */
    private static int[] helpPageIds;
    private static int helpPageMask;
    /**
     * True while the menu is open over a running game; back and confirm then use the upper
     * back-target fields, and enterState leaves displayMode alone.
     */
    public static boolean inMenu;
    /**
     * The overlay shown by startOverlay is active; on dismissal overlayConfirm starts the game and
     * overlayCancel restarts the level or leaves the menu.
     */
    public static boolean overlayActive;
    public static boolean overlayConfirm;
    public static boolean overlayCancel;
    /**
     * Set by loadState for a save of type 6, so the next continue row starts the game instead of
     * changing mode.
     */
    private static boolean resumePending;
    /**
     * The STATE_BUY caption and page ids that were in place before an unlock notice borrowed that
     * state; savedPending says they still need to be restored.
     */
    private static int savedStateA;
    private static int savedStateB;
    private static int savedStateC;
    public static int confirmedMask;
    private static boolean savedPending;
    /**
     * Set when the unlock notice is raised from STATE_MENU, so dismissing it goes back to
     * STATE_MENU.
     */
    private static boolean closeOverlay;
    /**
     * Side inset of the list panel; headerPad and bodyPad are the top and side insets for the 512
     * and 768 layouts, bodyPad being 10.
     */
    private static int padding;
    private static int headerPad;
    private static int bodyPad;
    private StringBuffer lineBuffer;

    static
    {
        // enumCounter ends at 2 before the tile constants are set, so TILE_SLOT takes 2 and
        // TILE_DIVISOR takes 3.
        enumCounter = 0;
        enumCounter = 1;
        enumCounter = 2;
        TILE_EDGE = 1;
        TILE_SLOT = enumCounter++;
        TILE_DIVISOR = enumCounter++;
        splashImages = (new String[] {
            "/TM_176x208.png", "/Behemoth_splash_176x208.png", "/Game_Splash_EUR_176x208.png"
        });
        splashFallback = (new String[] {
            "/splash"
        });
        imagePrefix = "p_";
        typedText = new StringBuffer();
        typedLength = 0;
        lastKeyIndex = -1;
        cycleIndex = 0;
        // Row index equals the digit key, so pressing key 2 twice within the timeout gives 'A' and
        // then 'B', and key 0 gives a space.
        keypadChars = (new char[][] {
            {' ', '0'}, {'1', '.', '-', '!', '?', '\u00a1', '\u00bf'},
            {'A', 'B', 'C', '2', '\u00c0', '\u00c1', '\u00c2', '\u00c3', '\u00c4', '\u00c5', '\u00c6'},
            {'D', 'E', 'F', '3', '\u00c8', '\u00c9', '\u00ca', '\u00cb'},
            {'G', 'H', 'I', '4', '\u00cc', '\u00cd', '\u00ce', '\u00cf'}, {'J', 'K', 'L', '5'},
            {'M', 'N', 'O', '6', '\u00d1', '\u00d2', '\u00d3', '\u00d4', '\u00d5', '\u00d6', '\u00d8'},
            {'P', 'Q', 'R', 'S', '7', '\u00df'}, {'T', 'U', 'V', '8', '\u00d9', '\u00da', '\u00db', '\u00dc'},
            {'W', 'X', 'Y', 'Z', '9'}
        });
        playerName = "ALN";
        lines = null;
        // With stateCounter starting at 2 and STATE_GOODBYE fixed at 1, the states are numbered from
        // STATE_HELP = 2 up to STATE_CONFIRM_QUIT = 18, so stateTable and stateStyles need one entry for
        // each number from 0 to 18.
        stateCounter = 0;
        stateCounter = 1;
        stateCounter = 2;
        STATE_GOODBYE = 1;
        STATE_HELP = stateCounter++;
        STATE_ABOUT = stateCounter++;
        STATE_SETTINGS = stateCounter++;
        STATE_RESET_NOTICE = stateCounter++;
        STATE_SAVE = stateCounter++;
        STATE_HIGH_SCORES = stateCounter++;
        STATE_SOUND_PROMPT = stateCounter++;
        STATE_PAUSE = stateCounter++;
        STATE_BUY = stateCounter++;
        STATE_MENU = stateCounter++;
        STATE_NAME_ENTRY = stateCounter++;
        STATE_PLAY = stateCounter++;
        STATE_STAGES = stateCounter++;
        STATE_CHALLENGES = stateCounter++;
        STATE_CONFIRM_ABANDON = stateCounter++;
        STATE_CONFIRM_RESET = stateCounter++;
        STATE_CONFIRM_QUIT = stateCounter++;
        // Example: the STATE_HELP entry has layout 0x200 (text pages), back target STATE_SETTINGS at
        // row 4 from 0x80 >> 5, in-menu back target STATE_PAUSE at row 3 from 0x600000 >> 21,
        // and 0x2000 to allow digit codes. Other bits used: 0x4000 makes back resume the game,
        // 0x8000 restores the previous selection, 0x1000000 makes back call switchState, 0x2000000
        // lets confirm advance a text page, and 0x4000000 draws the caption inside the panel.
        stateTable = (new int[][] {
            {
                -1, 256
            }, {
                -1, 256
            }, {
                13, STATE_SETTINGS | 0x80 | STATE_PAUSE << 16 | 0x600000 | 0x2000 | 0x200
            }, {
                15, STATE_SETTINGS | 0x2000 | 0xa0 | 0x200
            }, {
                14, STATE_MENU | 0x40
            }, {
                33, STATE_SETTINGS | 0x60 | 0x2000000 | 0x200
            }, {
                126, 167772672
            }, {
                31, STATE_MENU | 0x60 | 0x300
            }, {
                18, STATE_MENU | 0x1000000
            }, {
                3, 16384
            }, {
                -1, 512
            }, {
                59, STATE_CONFIRM_QUIT | 0x20
            }, {
                24, 1024
            }, {
                27, STATE_MENU | 0x20 | 0x8000
            }, {
                28, STATE_PLAY | 0x8000
            }, {
                29, STATE_PLAY | 0x8000
            }, {
                23, STATE_MENU | 0x20 | 0x4000000
            }, {
                39, STATE_SETTINGS | 0x60 | 0x4000000
            }, {
                36, STATE_MENU | 0xa0 | STATE_PAUSE << 16 | 0x800000 | 0x4000000
            }
        });
        // Example: the STATE_SETTINGS pair 18, 2097408 is 0x200100, an option row (0x100) that is
        // hidden when sound is unavailable (0x200000); the pair 33, STATE_CONFIRM_RESET | 0x20 | 0x30000
        // opens STATE_CONFIRM_RESET at row 1 and belongs to group 3. Bit 0x80000000 in the last entry
        // makes that row follow the state's back target.
        stateStyles = (new int[][] {
            {
                16777215, 16777215, 16772096
            }, {
                0
            }, {
                -1, -1
            }, {
                58
            }, {
                18, 2097408, 33, STATE_CONFIRM_RESET | 0x20 | 0x30000, 13, STATE_HELP | 0x40000, 15, STATE_ABOUT | 0x50000
            }, {
                40
            }, {
                125
            }, {
                31
            }, {
                18, 2097408
            }, {
                11, 1073741824, 35, 536936448, 18, 2228480, 13, STATE_HELP | 0x30000, 6, STATE_CONFIRM_QUIT | 0x20 | 0x40000
            }, {
                -1, -1
            }, {
                11, 5242880, 12, STATE_PLAY | 0x10000000 | 0x10000, 14, STATE_SETTINGS | 0x20000, 30, STATE_HIGH_SCORES | 0x30000,
                6, STATE_CONFIRM_QUIT | 0x20 | 0x50000
            }, {
                -1
            }, {
                26, 0x2000 | STATE_STAGES, 25, 0x2000 | STATE_CHALLENGES | 0x10000
            }, {
                -1
            }, {
                -1
            }, {
                17, STATE_PLAY, 16, STATE_MENU | 0x20 | 0x10000
            }, {
                17, STATE_RESET_NOTICE | 0x60, 16, STATE_SETTINGS | 0x60 | 0x10000
            }, {
                17, STATE_GOODBYE, 16, STATE_MENU | 0x10000 | 0x80000000
            }
        });
        rows = (new int[][] {
            {
                0, 0, 0, 0, 0
            }, {
                0, 0, 0, 0, 0
            }, {
                0, 0, 0, 0, 0
            }, {
                0, 0, 0, 0, 0
            }, {
                0, 0, 0, 0, 0
            }, {
                0, 0, 0, 0, 0
            }, {
                0, 0, 0, 0, 0
            }, {
                0, 0, 0, 0, 0
            }, {
                0, 0, 0, 0, 0
            }, {
                0, 0, 0, 0, 0
            }, {
                0, 0, 0, 0, 0
            }
        });
        railsLocked = false;
        helpPageIds = null;
        helpPageMask = 0;
        inMenu = false;
        overlayActive = false;
        overlayConfirm = false;
        overlayCancel = false;
        resumePending = false;
        confirmedMask = 0;
        savedPending = false;
        closeOverlay = false;
        padding = 6;
        headerPad = 3;
        bodyPad = padding + 4;
    }

    /**
     * Rebuilds everything a state needs: the rows, the selection, the panel rectangle, the help
     * list and the caption. It must run before update or paint handle the new state. from gives
     * the entry context: for layout 0 it is the group whose row is preselected, for layout 768 it
     * is the level whose table is shown.
     */
    public final void enterState(int state, int from)
    {
        rowCount = 0;
        selectedRow = 0;
        scrollCurrent = 0;
        scrollTarget = 0;
        panelWidth = 20;
        holdTimer = 0;
        // Over a running game the scene behind the panel has to be redrawn completely.
        if (inMenu)
        {
            SpriteEngine.fullRedraw = true;
        }
        lineCount = 0;
        currentState = state;
        Engine.textInput = false;
        // showTeams is false while STATE_BUY already carries the unlock caption 127, which keeps
        // the recursive enterState below from treating its own notice as a new unlock.
        boolean showTeams = currentState == STATE_BUY && stateTable[STATE_BUY][0] != 127;
        boolean showPause = currentState == STATE_MENU;
        if ((showTeams || showPause) && enabledMask != confirmedMask)
        {
            if (showTeams)
            {
                savedStateA = stateTable[STATE_BUY][0];
                savedStateB = stateStyles[STATE_BUY][0];
                savedStateC = stateStyles[STATE_BUY][1];
                savedPending = true;
            } else
            {
                closeOverlay = true;
            }
            // Only the first level that is enabled but not yet confirmed is taken: enabledMask
            // 0b0110 with confirmedMask 0b0010 picks index 2 and makes confirmedMask 0b0110.
            int latestNewIndex = -1;
            for (int i = 0; i < SpriteEngine.levels.length; i++)
            {
                if (latestNewIndex < 0 && (enabledMask & 1 << i) != 0 && (confirmedMask & 1 << i) == 0)
                {
                    confirmedMask |= 1 << i;
                    latestNewIndex = i;
                }
            }

            // Once every enabled level has been confirmed, the masks are written out using the
            // record type in Engine.savedMode.
            if (enabledMask == confirmedMask)
            {
                canvas.saveRecord(Engine.savedMode);
            }
            // The notice borrows STATE_BUY: its caption becomes 127 and its single page becomes
            // the level's selected index, while the earlier overlay waits in savedStateA to C.
            // Every dismissal enters STATE_BUY or STATE_MENU again, so any further unlocks are
            // announced one at a time.
            if (latestNewIndex > -1 && SpriteEngine.levels[latestNewIndex].getSelectedIndex() > -1)
            {
                stateTable[STATE_BUY][0] = 127;
                stateStyles[STATE_BUY][0] = SpriteEngine.levels[latestNewIndex].getSelectedIndex();
                stateStyles[STATE_BUY][1] = SpriteEngine.levels[latestNewIndex].getSelectedIndex();
                enterState(STATE_BUY, 0);
                return;
            }
            // No notice is shown, so nothing is left waiting for its dismissal.
            savedPending = closeOverlay = false;
        }
        // Collects the help page ids 42 to 48 of visible stages and enabled levels into a bit mask
        // with bit 0 for id 42; size counts the distinct ids plus one slot for the fixed id 41.
        if (currentState == STATE_HELP)
        {
            int mask = 0;
            int size = 1;
            for (int k = 0; k < SpriteEngine.stageList.length; k++)
            {
                if ((visibleMask & 1 << k) == 0)
                {
                    continue;
                }
                int idxMin = SpriteEngine.levels[SpriteEngine.stageList[k][0]].getHelpPage(false);
                int idxMax = SpriteEngine.levels[SpriteEngine.stageList[k][0]].getHelpPage(true);
                for (int i2 = idxMin; i2 <= idxMax; i2++)
                {
                    // Shift binds more loosely than minus, so this is 1 << (i2 - 42).
                    int bit = 1 << i2 - 42;
                    if ((mask & bit) == 0)
                    {
                        mask |= bit;
                        size++;
                    }
                }

            }

            for (int k = 0; k < SpriteEngine.levels.length; k++)
            {
                if ((enabledMask & 1 << k) == 0)
                {
                    continue;
                }
                int idxMin = SpriteEngine.levels[k].getHelpPage(false);
                int idxMax = SpriteEngine.levels[k].getHelpPage(true);
                for (int l = idxMin; l <= idxMax; l++)
                {
                    int bit = 1 << l - 42;
                    if ((mask & bit) == 0)
                    {
                        mask |= bit;
                        size++;
                    }
                }

            }

            // Example: ids 42 and 44 give mask 0b101, size 3 and helpPageIds {41, 42, 44}.
            if (helpPageIds == null || mask != helpPageMask)
            {
                helpPageIds = null;
                helpPageIds = new int[size];
                helpPageMask = mask;
                int cnt = 0;
                helpPageIds[cnt++] = 41;

                for (int i3 = 42; i3 < 49; i3++)
                {
                    if ((helpPageMask & 1 << i3 - 42) != 0)
                    {
                        helpPageIds[cnt++] = i3;
                    }
                }

            }
        }
        if (currentState == STATE_CONFIRM_QUIT)
        {
            // The STATE_CONFIRM_QUIT caption uses string 37 when a game can be resumed and string 36
            // otherwise.
            stateTable[STATE_CONFIRM_QUIT][0] = SpriteEngine.canResume && Engine.inGame ? 37 : 36;
        }
        switch (stateTable[currentState][1] & 0xf00)
        {
        default:
            break;

        case 0:
        {
            // Layout 0 builds a list from the (string id, flags) pairs, skipping rows that the
            // flags hide.
            int selIndex = 0;
            for (int i = 0; i < stateStyles[currentState].length; i += 2)
            {
                int info = stateStyles[currentState][i + 1];
                int idxTemp = stateStyles[currentState][i];
                int group = (info & 0xf0000) >> 16;
                // 0x100000 hides a row outside a game and 0x200000 hides it when sound is
                // unavailable.
                if ((info & 0x100000) != 0 && !Engine.inGame || (info & 0x200000) != 0 && !Engine.soundAvailable)
                {
                    continue;
                }
                if ((info & 0x4000000) != 0)
                {
                    if ((visibleMask & 1 << group) == 0)
                    {
                        continue;
                    }
                }
                // A challenge row whose level is not yet enabled is still listed but marked
                // disabled (0x2000000) and labelled with string 32.
                if ((info & 0x8000000) != 0)
                {
                    int idx = SpriteEngine.challengeList[group][0];
                    if ((enabledMask & (1 << idx)) == 0)
                    {
                        info |= 0x2000000;
                        idxTemp = 32;
                    }
                }
                // If several rows share the group, the last one wins.
                if (group == from)
                {
                    selIndex = rowCount;
                }
                int value = idxTemp;
                int width;
                // If the font-height value is 12, a plain row is 32 pixels high and an option row
                // is 56.
                switch (info & 0x300)
                {
                case 0:
                    width = Engine.fontHeights[3] + 20;
                    break;

                case 256:
                    width = (Engine.fontHeights[3] << 1) + 12 + 20;
                    break;

                default:
                    width = 0;
                    break;
                }
                addRow(group, value, width, info);
            }

            // The panel is at least two thirds of the screen: on a 176-pixel screen that is 117,
            // and a widest label of 120 gives 120 + 12 + 8 = 140.
            panelWidth = Math.max((Engine.screenWidth << 1) / 3, panelWidth + (padding << 1) + 8);
            panelX = Engine.centerX - (panelWidth >> 1);
            panelY = 52;
            panelHeight = Engine.screenHeight - panelY;
            // Flag 0x8000 reselects the row that was last used: the list type in STATE_PLAY,
            // or the matching group in STATE_STAGES and STATE_CHALLENGES.
            if ((stateTable[currentState][1] & 0x8000) != 0)
            {
                if (state == STATE_PLAY)
                {
                    selIndex = atStart ? 0 : 1;
                } else
                if (state == STATE_STAGES)
                {
                    for (int k = rowCount - 1; k >= 0; k--)
                    {
                        int group = (rows[k][4] & 0xf0000) >> 16;
                        if (group == lastSelection)
                        {
                            selIndex = k;
                            break;
                        }
                    }

                } else
                if (state == STATE_CHALLENGES)
                {
                    for (int k = rowCount - 1; k >= 0; k--)
                    {
                        int group = (rows[k][4] & 0xf0000) >> 16;
                        if (group == lastChallenge)
                        {
                            selIndex = k;
                            break;
                        }
                    }

                }
            }
            hasHeader = (stateTable[currentState][1] & 0x4000000) != 0;
            // Not animated, so the list opens with the chosen row already centred.
            selectRow(selIndex, false);
            break;
        }

        // Slideshow: each style value becomes the fill color of one page, and selectedRow starts
        // at -1 so the first update loads page 0.
        case 256:
            for (int i = 0; i < stateStyles[currentState].length; i++)
            {
                addRow(stateStyles[currentState][i], -1, -1, 0);
            }

            selectedRow = -1;
            currentImages = currentState != 0 ? splashFallback : splashImages;
            break;

        // Text pages: STATE_HELP takes one page per help page id, and other states take every string
        // id from first to last inclusive.
        case 512:
            if (currentState == STATE_HELP)
            {
                for (int i = 0; i < helpPageIds.length; i++)
                {
                    rows[i][1] = helpPageIds[i];
                }

                rowCount = helpPageIds.length;
            } else
            {
                int first = stateStyles[currentState][0];
                // A one-element style array gives a single page.
                int last = stateStyles[currentState].length <= 1 ? first : stateStyles[currentState][1];
                for (int i = first; i <= last; i++)
                {
                    rows[rowCount++][1] = i;
                }

                if (currentState == STATE_ABOUT && !railsLocked)
                {
                    rowCount--;
                }
            }
            // STATE_RESET_NOTICE keeps a centred list-width panel while other text pages use the full
            // screen width.
            if (currentState == STATE_RESET_NOTICE)
            {
                panelWidth = Math.max((Engine.screenWidth << 1) / 3, panelWidth + (padding << 1) + 8);
                panelX = Engine.centerX - (panelWidth >> 1);
            } else
            {
                panelX = 0;
                panelWidth = Engine.screenWidth;
            }
            panelY = 52;
            panelHeight = Engine.screenHeight - panelY;
            break;

        // Score table: one row per level, which limits the number of levels to the eleven rows
        // available.
        case 768:
            selectedRow = from;
            rowCount = SpriteEngine.levels.length;
            for (int i = 0; i < SpriteEngine.levels.length; i++)
            {
                rows[i][1] = SpriteEngine.levels[i].titleId;
            }

            scrollOffset = 0;
            panelY = 52;
            panelHeight = Engine.screenHeight - panelY;
            panelX = 0;
            panelWidth = Engine.screenWidth;
            break;

        // Name entry starts with the last confirmed name already in the box.
        case 1024:
            typedText.delete(0, typedText.length());
            typedText.append(playerName);
            nameEntered = true;
            Engine.textInput = true;
            panelWidth = Engine.screenWidth - 16;
            break;
        }
        // Stale wrapped text must not survive into the new state; updateCaption rewraps because
        // lineTotal is reset just after this.
        if (lines != null)
        {
            for (int i = 79; i >= 0; i--)
            {
                lines[i].delete(0, lines[i].length());
            }

        }
        lineTotal = 0;
        flipDelay = 0;
        Engine.clearKeys(-1);
        Engine.needsRepaint = true;
        // State 0 and STATE_GOODBYE run in display mode 1 and load resources; other states switch to
        // mode 2 unless the menu is over a game.
        if (currentState == 0 || currentState == STATE_GOODBYE)
        {
            Engine.displayMode = 1;
            flipDelay = 0;
            SpriteEngine.loadResources(2);
        } else
        if (!inMenu && (!overlayActive || Engine.displayMode != 3))
        {
            Engine.displayMode = 2;
        }
        // Runs last because it reads rows[selectedRow] and panelWidth, which were set above.
        updateCaption();
        System.gc();
    }

    /**
     * Aims the list scroll at the middle of the row; paint offsets the rows by scrollCurrent so
     * that point sits at the panel's vertical centre. A row at offset 64 with height 32 gives a
     * target of 80. When animated is false, scrollCurrent jumps there at once; otherwise update
     * eases toward it.
     */
    private static void selectRow(int row, boolean animated)
    {
        selectedRow = row;
        if (animated)
        {
            scrollTarget = rows[row][3] + (rows[row][2] >> 1);
        } else
        {
            scrollTarget = rows[row][3] + (rows[row][2] >> 1);
            scrollCurrent = scrollTarget;
        }
    }

    /**
     * Appends a row directly below the previous one and widens panelWidth to fit its label. For an
     * option row the width must also fit two arrow sprites and the wider of strings 19 and 20, if
     * that is more than the label.
     */
    private void addRow(int type, int value, int height, int id)
    {
        if (rowCount >= 11)
        {
            return;
        }
        rows[rowCount][0] = type;
        rows[rowCount][1] = value;
        rows[rowCount][2] = height;
        // Offsets accumulate: heights 32, 32 and 56 give offsets 0, 32 and 64.
        rows[rowCount][3] = rowCount != 0 ? rows[rowCount - 1][3] + rows[rowCount - 1][2] : 0;
        rows[rowCount][4] = id;
        rowCount++;
        // Slideshow and other callers pass value -1, which skips measuring the label.
        if (value >= 0)
        {
            int w = Engine.stringWidth(LocaleStrings.strings[value], 3);
            if ((id & 0x300) == 256)
            {
                // (arrow width + 8) << 1 reserves both arrows with their gaps; an arrow 6 wide
                // reserves 28 pixels.
                int w2 = SpriteEngine.frameData[SpriteEngine.frameIndex(2, -1, -1) + 2][4] + 4 + 4 << 1;
                int imgWidth;
                switch (id & 0x7000)
                {
                case 0:
                    int w3 = Engine.stringWidth(LocaleStrings.strings[20], 3);
                    int w4 = Engine.stringWidth(LocaleStrings.strings[19], 3);
                    imgWidth = w3 <= w4 ? w4 : w3;
                    break;

                default:
                    imgWidth = 0;
                    break;
                }
                if ((w2 += imgWidth) > w)
                {
                    w = w2;
                }
            }
            if (w > panelWidth)
            {
                panelWidth = w;
            }
        }
    }

    /**
     * Fills the background for the current layout and computes the inner rectangle, then bodyTop
     * and bodyBottom, which drawText, scrollText and the list code read afterwards.
     */
    private static void drawPanel(Graphics g, boolean fillContent)
    {
        // colorBar is the score table and flatFill covers text pages except STATE_RESET_NOTICE;
        // anything else draws the list background unless an overlay sits over the game.
        boolean colorBar = (stateTable[currentState][1] & 0xf00) == 768;
        boolean flatFill = currentState != STATE_RESET_NOTICE && (stateTable[currentState][1] & 0xf00) == 512;
        if (colorBar)
        {
            g.setColor(16378957);
            g.fillRect(0, panelY, Engine.screenWidth, panelHeight);
        } else
        if (flatFill)
        {
            g.setColor(10013184);
            g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
            g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        } else
        if (!inMenu && (!overlayActive || Engine.displayMode != 3))
        {
            g.setColor(6724044);
            g.setClip(0, panelY, Engine.screenWidth, panelHeight);
            g.fillRect(0, panelY, Engine.screenWidth, panelHeight);
            SpriteEngine.drawBackground(g, 0, panelY, Engine.screenWidth, panelHeight, true);
        }
        // The full-screen layouts inset by bodyPad at the sides and headerPad top and bottom; the
        // score table loses 4 more pixels at the bottom.
        if (colorBar || flatFill)
        {
            innerX = panelX + bodyPad;
            innerWidth = panelWidth - (bodyPad << 1);
            innerY = panelY + headerPad;
            if (colorBar)
            {
                innerHeight = panelHeight - (headerPad << 1) - 4;
            } else
            {
                innerHeight = panelHeight - (headerPad << 1);
            }
        } else
        {
            innerX = panelX + padding;
            innerWidth = panelWidth - (padding << 1);
            innerY = panelY;
            innerHeight = panelHeight;
        }
        if (fillContent)
        {
            if (!colorBar && !flatFill)
            {
                SpriteEngine.drawFrame(g, panelX, panelY, panelWidth, panelHeight, 12);
            }
            // A caption drawn inside the panel pushes the body down by its height: two lines of
            // height 14 take 36 pixels, and the body loses 40.
            if (hasHeader)
            {
                int height = lineCount * SpriteEngine.lineHeight + 8;
                innerY = innerY + height;
                innerHeight = innerHeight - (height + 4);
            }
            boolean flashScale = false;
            // (frameCounter & 4) switches every four frames, so the inner area blinks while
            // holdTimer runs, framed by a black outline.
            if (holdTimer > 0)
            {
                if ((Engine.frameCounter & 4) != 0)
                {
                    g.setColor(10289052);
                    g.fillRect(innerX, innerY, innerWidth, innerHeight);
                }
                flashScale = true;
            }
            if (flashScale)
            {
                g.setColor(0);
                g.drawRect(innerX - 1, innerY - 1, innerWidth + 2 - 1, innerHeight + 2 - 1);
            }
            g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
        }
        bodyTop = innerY;
        bodyBottom = innerY + innerHeight;
    }

    /**
     * Draws the top bar, the caption lines and, for paged layouts with more than one row, side
     * arrows that bob with Engine.arrowPhase.
     */
    private static void drawHeader(Graphics g, int style)
    {
        SpriteEngine.drawFrame(g, 0, 0, Engine.screenWidth, panelY, 2);
        boolean drawAll = true;
        SpriteEngine.drawSprite(g, 4, 0, 0, panelY - 2, 36, true, 268435455, 268435455, 268435455, 268435455);
        // For STATE_MENU, STATE_SOUND_PROMPT and inner captions a second corner sprite replaces the
        // caption in the top bar.
        if (currentState == STATE_MENU || currentState == STATE_SOUND_PROMPT || hasHeader)
        {
            SpriteEngine.drawSprite(g, 4, 1, Engine.screenWidth - 4, 4, 24, true, 268435455, 268435455, 268435455, 268435455);
            drawAll = false;
        }
        if (hasHeader || drawAll)
        {
            if (lineCount > 0)
            {
                int x;
                int y;
                int anchor;
                if (hasHeader)
                {
                    x = Engine.centerX;
                    y = innerY - 10 + 5;
                    anchor = 33;
                } else
                {
                    x = Engine.screenWidth - 10;
                    y = panelY - 10 - 5;
                    anchor = 40;
                }
                // Lines are drawn from the last one upward, so the final caption line sits at y
                // and the earlier lines stack above it.
                for (int i = lineCount - 1; i >= 0; i--)
                {
                    Engine.drawString(g, captionLines[i], null, x, y, anchor, 3, -1, -1);
                    y = y - SpriteEngine.lineHeight;
                }

            }
        }
        boolean edge = false;
        switch (style & 0xf00)
        {
        case 512:
            if (rowCount > 1)
            {
                edge = true;
            }
            break;

        case 768:
            if (rowCount > 1)
            {
                edge = true;
            }
            break;

        default:
            break;
        }
        if (edge)
        {
            int marginLeft = (Engine.arrowPhase << 2) / 8;
            SpriteEngine.drawSprite(g, 2, 2, innerX - 2 - marginLeft, innerY + (innerHeight >> 1), 3, true, 268435455, 268435455, 268435455, 268435455);
            SpriteEngine.drawSprite(g, 2, 3, innerX + innerWidth + 2 + marginLeft, innerY + (innerHeight >> 1), 3, true, 268435455, 268435455, 268435455, 268435455);
        }
    }

    /**
     * Draws the current state by its layout bits and then sets the soft key labels; a label left
     * at -1 is not set by that layout.
     */
    public final void paint(Graphics g)
    {
        g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
        int leftKey = -1;
        int rightKey = -1;
        int flags = stateTable[currentState][1];
        int arrowW = (Engine.arrowPhase << 2) / 8;
        arrowW -= 2;
        switch (flags & 0xf00)
        {
        case 0:
        {
            drawPanel(g, true);
            int clipTop = innerY;
            int clipBottom = clipTop + innerHeight;
            int clipX = innerX;
            // The first row starts at the vertical centre minus scrollCurrent, so the scroll
            // position lands in the middle of the inner area.
            int clipY = innerY + (innerHeight >> 1) - scrollCurrent;
            int clipW = innerWidth;
            for (int i = 0; i < rowCount; i++)
            {
                int rowHeight = rows[i][2];
                // Rows wholly above the area only advance y; the first row below it ends the loop.
                if (clipY + rowHeight < clipTop)
                {
                    clipY = clipY + rowHeight;
                    continue;
                }
                if (clipY > clipBottom)
                {
                    break;
                }
                // Disabled rows still get the highlight, in a different color.
                int enabled = (rows[i][4] & 0x2000000) == 0 ? 1 : 0;
                if (i == selectedRow)
                {
                    g.setClip(0, clipTop, Engine.screenWidth, clipBottom - clipTop);
                    g.setColor(enabled != 0 ? 10013184 : 13421755);
                    g.fillRect(clipX, clipY, clipW - 1, rowHeight);
                    g.setColor(0);
                    g.drawRect(clipX, clipY, clipW - 1, rowHeight - 1);
                }
                switch (rows[i][4] & 0x300)
                {
                default:
                    break;

                case 0:
                    // Only the selected label is shifted by the bobbing offset.
                    Engine.drawString(g, null, LocaleStrings.strings[rows[i][1]], clipX + (clipW >> 1), clipY + (rowHeight >> 1) + (i != selectedRow ? 0 : arrowW), 3, 3, clipTop, clipBottom);
                    break;

                // Option row: the label at the top, then a highlighted box whose text shows the
                // current setting between two arrows.
                case 256:
                {
                    int textOffset = 10;
                    Engine.drawString(g, null, LocaleStrings.strings[rows[i][1]], clipX + (clipW >> 1), clipY + textOffset, 17, 3, clipTop, clipBottom);
                    g.setClip(0, clipTop, Engine.screenWidth, clipBottom - clipTop);
                    int contrlY = clipY + textOffset + (Engine.fontHeights[3] + 4);
                    int contrlH = Engine.fontHeights[3] + 8;
                    if (i == selectedRow)
                    {
                        int arrowPad = SpriteEngine.frameData[SpriteEngine.typeInfo[2][2] + 2][4] + 4 + 8;
                        g.setColor(16766004);
                        g.fillRect(clipX + arrowPad + 4, contrlY, clipW - (arrowPad + 4 << 1), contrlH);
                        g.setColor(0);
                        g.drawRect(clipX + arrowPad + 4, contrlY, clipW - (arrowPad + 4 << 1) - 1, contrlH - 1);
                        int arrowShift = (Engine.arrowPhase << 2) / 8;
                        SpriteEngine.drawSprite(g, 2, 2, clipX + 4 + arrowShift, contrlY + (contrlH >> 1), 6, true, 268435455, clipTop, 268435455, clipBottom - clipTop);
                        SpriteEngine.drawSprite(g, 2, 3, clipX + clipW - 4 - arrowShift, contrlY + (contrlH >> 1), 10, true, 268435455, clipTop, 268435455, clipBottom - clipTop);
                    }
                    g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
                    int idx = -1;
                    switch (rows[i][4] & 0x7000)
                    {
                    default:
                        break;

                    case 0:
                        // Option 0 shows string 20 when sound is enabled and string 19 when it is
                        // off.
                        idx = Engine.soundEnabled ? 20 : 19;
                        break;
                    }
                    Engine.drawString(g, null, LocaleStrings.strings[idx], clipX + (clipW >> 1), contrlY + (contrlH >> 1), 3, 3, clipTop, clipBottom);
                    break;
                }
                }
                clipY = clipY + rowHeight;
            }

            drawHeader(g, flags & 0xf00);
            // The left key label is 10 when the selected row has bit 0x100 and option field 0,
            // otherwise 2.
            if ((rows[selectedRow][4] & 0x7100) == 256)
            {
                leftKey = 10;
            } else
            {
                leftKey = 2;
            }
            if (currentState == STATE_PAUSE)
            {
                rightKey = Engine.profileSoftKey;
            } else
            if (currentState == STATE_MENU)
            {
                rightKey = 9;
            } else
            if (currentState == STATE_SOUND_PROMPT)
            {
                rightKey = Engine.optionsSoftKey;
            } else
            {
                rightKey = 6;
            }
            break;
        }

        case 256:
        {
            // Slideshow: each page fills the screen with its color, then draws either the home
            // text in a frame or the page image.
            g.setClip(0, 0, Engine.screenWidth, Engine.fullHeight);
            if (selectedRow >= 0)
            {
                g.setColor(rows[selectedRow][0]);
                g.fillRect(0, 0, Engine.screenWidth, Engine.fullHeight);
            }
            if (currentState == STATE_GOODBYE)
            {
                SpriteEngine.drawFrame(g, 10, 10, Engine.screenWidth - 20, Engine.fullHeight - 20, 15);
                drawText(g, Engine.centerX, 0, 0, false, false);
            } else
            if (pageImage != null)
            {
                g.drawImage(pageImage, Engine.centerX, Engine.fullHeight >> 1, 3);
                // True only for page index 2, which adds string 139 at the bottom left.
                if ((4 & 1 << selectedRow) != 0)
                {
                    Engine.drawString(g, null, LocaleStrings.strings[139], 2, Engine.fullHeight - 1, 36, 3, -1, -1);
                }
                if (pageOverlay != null)
                {
                    // The overlay strip holds equal tiles: edge pieces beside the image, then a repeated fill.
                    int tileW = pageOverlay.getWidth() / TILE_DIVISOR;
                    pageOverlay.getHeight();
                    int halfW = pageImage.getWidth() >> 1;
                    pageImage.getHeight();
                    // Anchor 6 is LEFT | VCENTER, so the strip's left edge sits at the clip's left
                    // edge and only tile 0 shows left of the page.
                    g.setClip(Engine.centerX - halfW - tileW, 0, tileW, Engine.fullHeight);
                    g.drawImage(pageOverlay, Engine.centerX - halfW - tileW, Engine.fullHeight >> 1, 6);
                    g.setClip(Engine.centerX + halfW, 0, tileW, Engine.fullHeight);
                    // Shifting the strip left by one tile puts tile 1 in the clip on the right of
                    // the page.
                    g.drawImage(pageOverlay, Engine.centerX + halfW - tileW * TILE_EDGE, Engine.fullHeight >> 1, 6);
                    // Fill tiles step outward one tile width at a time with the strip shifted by
                    // two tiles, so tile 2 lands in each clip; the left loop stops once a tile
                    // would be wholly off screen.
                    for (int x = Engine.centerX - halfW - (tileW << 1); x > -tileW; x -= tileW)
                    {
                        g.setClip(x, 0, tileW, Engine.fullHeight);
                        g.drawImage(pageOverlay, x - tileW * TILE_SLOT, Engine.fullHeight >> 1, 6);
                    }

                    for (int x = Engine.centerX + halfW + tileW; x < Engine.screenWidth; x += tileW)
                    {
                        g.setClip(x, 0, tileW, Engine.fullHeight);
                        g.drawImage(pageOverlay, x - tileW * TILE_SLOT, Engine.fullHeight >> 1, 6);
                    }

                }
            }
            leftKey = 2;
            break;
        }

        case 512:
            drawPanel(g, true);
            drawText(g, Engine.centerX, lineScroll, 0, false, false);
            drawHeader(g, flags & 0xf00);
            // The left label is shown when confirm can advance or dismiss, otherwise the right
            // label for going back.
            if (overlayActive && Engine.displayMode == 3 || (flags & 0x2000000) != 0 || closeOverlay)
            {
                leftKey = 2;
            } else
            {
                rightKey = 6;
            }
            break;

        // Score table: the level title, a header bar with two column labels, and ten rank rows of
        // names and scores.
        case 768:
        {
            drawPanel(g, true);
            int x = innerX;
            int y = innerY;
            int w = innerWidth;
            int fontH = Engine.fontHeights[3];
            Engine.drawString(g, null, LocaleStrings.strings[rows[selectedRow][1]], x + (w >> 1), y, 17, 3, -1, -1);
            g.setClip(0, 0, Engine.screenWidth, Engine.fullHeight);
            int headerY = y + (fontH + 4);
            g.setColor(0);
            g.drawRect(x - 1, headerY - 1, w + 1, innerHeight - fontH - 4);
            g.setColor(10013184);
            g.fillRect(x, headerY, w, fontH + 8);
            int listY = headerY + (fontH + 8);
            g.setColor(0);
            g.drawLine(x, listY, x + w, listY);
            Engine.drawString(g, null, LocaleStrings.strings[24], x + 4, listY - (fontH >> 1) - 4, 6, 3, -1, -1);
            Engine.drawString(g, null, LocaleStrings.strings[57], x + w - 4, listY - (fontH >> 1) - 4, 10, 3, -1, -1);
            listY++;
            int listH = innerY + innerHeight - listY;
            int rowH = Engine.fontHeights[3] + 8;
            scrollMax = rowH * 10;
            int listTop = listY;
            int listBottom = listY + listH - 1;
            // If ten full-height rows do not fit, the list scrolls by scrollOffset; otherwise rows
            // shrink to listH / 10 and are centred. With listH 95, rows are 9 pixels high and the
            // block starts 2 pixels down.
            boolean scrollable = scrollMax > listH;
            int rowY;
            if (scrollable)
            {
                rowY = listY - scrollOffset;
            } else
            {
                rowH = listH / 10;
                rowY = listY + (listH >> 1) - (rowH * 10 >> 1);
            }
            for (int i = 0; i < 10; i++, rowY += rowH)
            {
                if (rowY + rowH < listTop)
                {
                    continue;
                }
                if (rowY >= listBottom)
                {
                    break;
                }
                // The new score is highlighted only on the table of the level it was entered for.
                if (selectedRow == SpriteEngine.scoreLevel && selectedIndex == i)
                {
                    g.setClip(0, listTop, Engine.screenWidth, listBottom - listTop);
                    g.setColor(16763904);
                    g.fillRect(x, rowY, w, rowH);
                    g.setColor(0);
                    g.drawLine(x, rowY, x + w - 1, rowY);
                    g.drawLine(x, rowY + rowH - 1, x + w - 1, rowY + rowH - 1);
                } else
                {
                    g.setClip(0, listTop, Engine.screenWidth, listBottom - listTop);
                    g.setColor((i & 1) == 0 ? 16777215 : 16119202);
                    g.fillRect(x, rowY, w, rowH);
                }
                Engine.drawString(g, null, SpriteEngine.levels[selectedRow].rankNames[i], x + 4, rowY + (rowH >> 1), 6, 3, listTop, listBottom);
                Engine.drawString(g, null, SpriteEngine.levels[selectedRow].rankScores[i], x + w - 4, rowY + (rowH >> 1), 10, 3, listTop, listBottom);
            }

            if (scrollable)
            {
                if (scrollOffset > 0)
                {
                    SpriteEngine.drawSprite(g, 2, 0, x + (w >> 1), listTop - arrowW, 3, true, 268435455, 268435455, 268435455, 268435455);
                }
                // Uses the same bound as update, so the lower arrow disappears once scrollOffset
                // reaches the largest allowed offset.
                int maxScroll = scrollMax - (innerHeight - 4 - (Engine.fontHeights[3] + 4 << 1) - 4 + 1) - 1;
                if (scrollOffset < maxScroll - 1)
                {
                    SpriteEngine.drawSprite(g, 2, 1, x + (w >> 1), listBottom + arrowW, 3, true, 268435455, 268435455, 268435455, 268435455);
                }
            }
            drawHeader(g, flags & 0xf00);
            // After name entry only the confirm label is shown, which matches the key update waits
            // for.
            if (pendingInput)
            {
                leftKey = 2;
            } else
            {
                rightKey = 6;
            }
            break;
        }

        // Name entry: a framed box centred in the space below the top bar holds the prompt text
        // and a three-character input field.
        case 1024:
        {
            drawPanel(g, false);
            int contentWidth = panelWidth;
            int baseX = Engine.screenWidth - contentWidth >> 1;
            int textHeight = lineTotal * SpriteEngine.lineHeight;
            int baseY = Engine.fontHeights[3] + 8;
            // frameH is the frame height (text, input field, 4 and a 32-pixel margin) and frameY
            // its top, centred between panelY and the screen bottom.
            int frameH = textHeight + baseY + 4 + 32;
            int frameY = panelY + (Engine.screenHeight - panelY - frameH >> 1);
            SpriteEngine.drawFrame(g, baseX, frameY, contentWidth, frameH, 15);
            frameY += 16;
            contentWidth -= 32;
            bodyTop = frameY;
            bodyBottom = frameY + textHeight;
            g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
            drawText(g, Engine.centerX, 0, 0, false, false);
            int w = contentWidth >> 1;
            int x = Engine.centerX - (w >> 1);
            int y = bodyBottom + 4;
            g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
            g.setColor(16766004);
            g.fillRect(x, y, w, baseY);
            g.setColor(0);
            g.drawRect(x, y, w - 1, baseY - 1);
            // The cursor blinks on a four-frame cycle.
            if ((Engine.frameCounter & 4) == 0)
            {
                int cursorX;
                int cursorWidth;
                // With no multi-tap pending and room left, the cursor is a space-wide block after
                // the text; otherwise it covers the last character that is still being cycled.
                if (keyTimeout <= 0 && typedText.length() < 3)
                {
                    cursorWidth = Engine.charWidth(' ');
                    if (typedText.length() == 0)
                    {
                        cursorX = x + (w - cursorWidth >> 1);
                    } else
                    {
                        cursorX = x + (w >> 1) + (Engine.bufferWidth(typedText, 3) >> 1);
                    }
                } else
                {
                    cursorWidth = Engine.charWidth(typedText.charAt(typedText.length() - 1));
                    cursorX = x + (w >> 1) + (Engine.bufferWidth(typedText, 3) >> 1) - cursorWidth;
                    cursorWidth++;
                }
                g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
                g.setColor(10013184);
                g.fillRect(cursorX, y + 1, cursorWidth, baseY - 2);
            }
            Engine.drawString(g, typedText, null, x + (w >> 1), y + (baseY >> 1), 3, 3, -1, -1);
            drawHeader(g, 1024);
            // The right label appears once anything is typed, and the left label only if some
            // character is not a space, matching the confirm check in update.
            if (typedText.length() > 0)
            {
                rightKey = 3;
                boolean allSpaces = true;
                for (int i = 0; i < typedText.length(); i++)
                {
                    if (typedText.charAt(i) != ' ')
                    {
                        allSpaces = false;
                    }
                }

                if (!allSpaces)
                {
                    leftKey = 2;
                }
            }
            break;
        }

        default:
            break;
        }
        Engine.setSoftKeys(leftKey, rightKey);
    }

    /**
     * Rebuilds the header caption and, for text layouts, the wrapped body text. The caption is
     * rebuilt only when the state has a caption id and lineCount is zero, and the body only when
     * lineTotal is zero, so callers zero those counts to force a refresh after a page change.
     */
    private void updateCaption()
    {
        boolean hasStaticCaption = stateTable[currentState][0] >= 0 && lineCount == 0;
        boolean needsLines = lineTotal == 0 || lines == null;
        boolean appendState = false;
        if (hasStaticCaption)
        {
            caption.delete(0, caption.length());
        }
        int flags = stateTable[currentState][1];
        switch (flags & 0xf00)
        {
        case 0:
            if (hasStaticCaption)
            {
                appendState = true;
            }
            break;

        case 256:
            hasStaticCaption = false;
            break;

        case 512:
            if (needsLines)
            {
                Engine.tempBuffer.delete(0, Engine.tempBuffer.length());
                // The selected page's string is wrapped to the panel width less both body insets,
                // with scroll arrows.
                setText(Engine.tempBuffer.append(LocaleStrings.strings[rows[selectedRow][1]]), null, panelWidth - (bodyPad << 1), Engine.screenHeight, 0, true);
            }
            // fall through

        case 768:
            if (hasStaticCaption)
            {
                caption.append(LocaleStrings.strings[stateTable[currentState][0]]);
                // Paged states add a counter line by filling %p and %t: row 1 of 3 becomes "2" and
                // "3".
                if ((flags & 0xf00) == 512 && rowCount > 1)
                {
                    String cnt = LocaleStrings.strings[34];
                    cnt = SpriteEngine.replace(cnt, "%p", Integer.toString(selectedRow + 1));
                    cnt = SpriteEngine.replace(cnt, "%t", Integer.toString(rowCount));
                    caption.append("\n");
                    caption.append(cnt);
                }
            }
            break;

        case 1024:
            if (hasStaticCaption)
            {
                appendState = true;
            }
            if (needsLines)
            {
                Engine.tempBuffer.delete(0, Engine.tempBuffer.length());
                setText(Engine.tempBuffer.append(LocaleStrings.strings[50]), null, panelWidth, Engine.screenHeight, 0, false);
            }
            break;

        default:
            break;
        }
        if (hasStaticCaption)
        {
            if (appendState)
            {
                caption.append(LocaleStrings.strings[stateTable[currentState][0]]);
                // In STATE_PAUSE, when the current level reports busy, a second line adds string
                // 73 and the level number.
                if (currentState == STATE_PAUSE && SpriteEngine.levelIndex > -1 && SpriteEngine.levels[SpriteEngine.levelIndex].isBusy())
                {
                    caption.append("\n");
                    caption.append(LocaleStrings.strings[73]);
                    caption.append(SpriteEngine.levels[SpriteEngine.levelIndex].getLevelNumber());
                }
            }
            // Wrapped to the panel width less the side padding, four lines at most.
            lineCount = wrapText(caption, captionLines, 0, panelWidth - (padding << 1), 3, 0, caption.length());
        }
    }

    /**
     * With next set, it enters STATE_NAME_ENTRY when nameEntered is true and STATE_MENU otherwise.
     * Without next it calls Engine.changeMode with first argument 7 (1 when next is set but falls
     * through). The third argument is 1 when hasSound is false and sound is available, 5 for a
     * pending name, and 0 otherwise, in which case currentState is first set to STATE_MENU at row
     * 0.
     */
    private void switchState(boolean hasSound, boolean next)
    {
        int flag1 = 0;
        int appearMode = mode;
        int menuState = 1;
        if (!next)
        {
            menuState = 7;
        }
        if (!hasSound && Engine.soundAvailable)
        {
            flag1 = 1;
        } else
        if (nameEntered)
        {
            if (next)
            {
                enterState(STATE_NAME_ENTRY, 0);
                return;
            }
            flag1 = 5;
        } else
        if (next)
        {
            enterState(STATE_MENU, 0);
            return;
        }
        if (flag1 == 0)
        {
            currentState = STATE_MENU;
            selectedRow = 0;
        }
        Engine.changeMode(menuState, appearMode, flag1);
    }

    /**
     * Runs once per tick: it keeps the menu music going, handles digit codes, and then routes
     * input by layout. Consumed key bits go to Engine.clearKeys so one press acts once, and
     * branches return right after enterState because the new state is already set up.
     */
    public final void update()
    {
        boolean menuMusic;
        // Music plays in display mode 2, or in mode 3 while the menu is open without an overlay,
        // after Engine.musicDelay has counted down.
        if (Engine.displayMode != 2 && (Engine.displayMode != 3 || !inMenu || overlayActive))
        {
            menuMusic = false;
        } else
        {
            menuMusic = true;
        }
        if (menuMusic && !SoundPlayer.isPlaying())
        {
            if (Engine.musicDelay == 0)
            {
                Engine.sound.playSound((byte)0, 64, 0);
            } else
            {
                Engine.musicDelay--;
            }
        }
        int flags = stateTable[currentState][1];
        holdTimer -= 67;
        if (holdTimer < 0)
        {
            holdTimer = 0;
        }
        // Digit codes typed after the code key toggle debug options.
        if (codeEntryOn && (flags & 0x2000) != 0)
        {
            // Digit i is bit i of Engine.keys, and bit 0x10000 starts or restarts entry at the
            // first digit.
            if (digitIndex >= 0 && (Engine.keys & 0x10000) == 0)
            {
                if (digitIndex < digits.length)
                {
                    for (int i = 0; i < 10; i++)
                    {
                        if ((Engine.keys & 1 << i) != 0)
                        {
                            Engine.clearKeys(1 << i);
                            digits[digitIndex++] = i;
                        }
                    }

                } else
                {
                    // Digits combine most significant first: 2, 3, 2, 3, 2, 3 gives 232323, which
                    // toggles soundOn.
                    int code = 0;
                    int mult = 1;
                    for (int i = digits.length - 1; i >= 0; i--)
                    {
                        code += digits[i] * mult;
                        mult *= 10;
                    }

                    // A recognised code starts a 4000 ms blink; the default case cancels it.
                    holdTimer = 4000;
                    switch (code)
                    {
                    case 232323:
                        soundOn = !soundOn;
                        break;

                    case 324324:
                        infiniteBoost = !infiniteBoost;
                        break;

                    case 335463:
                        infiniteLives = !infiniteLives;
                        break;

                    case 467757:
                        repaintNeeded = !repaintNeeded;
                        break;

                    case 664433:
                        fullscreen = !fullscreen;
                        break;

                    case 683625:
                        altLabel = !altLabel;
                        break;

                    // Resets progress: masks back to one visible stage, score tables to defaults,
                    // a type-7 record saved, then STATE_SAVE is shown.
                    case 782233:
                        Engine.inGame = false;
                        SpriteEngine.unlocked = false;
                        SpriteEngine.progress[0] = 0;
                        SpriteEngine.progress[1] = 0;
                        SpriteEngine.progress[2] = 0;
                        visibleMask = 1;
                        enabledMask = 0;
                        confirmedMask = 0;
                        restoreDefaults();
                        canvas.saveRecord(7);
                        holdTimer = 0;
                        enterState(STATE_SAVE, 0);
                        break;

                    case 854856:
                        debugOn = !debugOn;
                        break;

                    // 16777215 sets the low 24 bits, marking every stage and level visible,
                    // enabled and already announced.
                    case 886200:
                        visibleMask = 16777215;
                        enabledMask = 16777215;
                        confirmedMask = 16777215;
                        break;

                    default:
                        holdTimer = 0;
                        break;
                    }
                    digitIndex = -1;
                }
            } else
            if ((Engine.keys & 0x10000) != 0)
            {
                digitIndex = 0;
                Engine.clearKeys(-1);
            }
        }
        switch (flags & 0xf00)
        {
        default:
            break;

        case 0:
        {
            // Eases halfway each tick: from 0 toward 40 it goes 20, 30, 35 and so on; the shift
            // makes a gap of 1 stop short.
            scrollCurrent += scrollTarget - scrollCurrent >> 1;
            Engine.needsRepaint = true;
            // The 0xc00 test accepts only one of the two bits at a time; movement wraps from the
            // first row to the last and back.
            if ((Engine.keys & 0xc00) == 1024)
            {
                Engine.clearKeys(1024);
                if (--selectedRow < 0)
                {
                    selectedRow = rowCount - 1;
                }
                selectRow(selectedRow, true);
                return;
            }
            if ((Engine.keys & 0xc00) == 2048)
            {
                Engine.clearKeys(2048);
                if (++selectedRow >= rowCount)
                {
                    selectedRow = 0;
                }
                selectRow(selectedRow, true);
                return;
            }
            // Bit 0x40000 goes back; while a name is pending in a game it goes to STATE_NAME_ENTRY
            // instead.
            if ((Engine.keys & 0x40000) != 0)
            {
                Engine.clearKeys(262144);
                if (nameEntered && Engine.inGame)
                {
                    enterState(STATE_NAME_ENTRY, 0);
                    return;
                }
                int back = stateTable[currentState][1];
                // Leaving STATE_PLAY by this route records the current practice flag as the
                // list type.
                if ((back & 0x8000) != 0 && currentState == STATE_PLAY)
                {
                    atStart = SpriteEngine.practice;
                }
                // 0x4000 returns to the running game without entering another state.
                if ((back & 0x4000) != 0)
                {
                    inMenu = false;
                    SoundPlayer.stopCurrent();
                    if (SpriteEngine.isRunning())
                    {
                        SpriteEngine.resume();
                    }
                    SpriteEngine.fullRedraw = true;
                    return;
                }
                // Over a game the back target comes from bits 16-20 with its row in bits 21-23.
                if (inMenu)
                {
                    enterState((back & 0x1f0000) >> 16, (back & 0xe00000) >> 21);
                    return;
                }
                if ((back & 0x1000000) != 0)
                {
                    switchState(true, true);
                    return;
                }
                enterState(back & 0x1f, (back & 0xe0) >> 5);
                return;
            }
            int item = rows[selectedRow][4];
            switch (item & 0x300)
            {
            // Option rows toggle on confirm or on either side bit.
            case 256:
                if ((Engine.keys & 0x20000) != 0)
                {
                    Engine.clearKeys(131072);
                    changeOption(item & 0x7000);
                    return;
                }
                if ((Engine.keys & 0x3000) == 4096)
                {
                    Engine.clearKeys(4096);
                    changeOption(item & 0x7000);
                    return;
                }
                if ((Engine.keys & 0x3000) == 8192)
                {
                    Engine.clearKeys(8192);
                    changeOption(item & 0x7000);
                    return;
                }
                break;

            default:
                if ((Engine.keys & 0x20000) != 0)
                {
                    Engine.clearKeys(-1);
                    // Disabled rows swallow the key and do nothing else.
                    if ((item & 0x2000000) == 0)
                    {
                        boolean proceed = true;
                        int target = item & 0x1f;
                        int targetRow = (item & 0xe0) >> 5;
                        // 0x10000000 redirects to STATE_CONFIRM_ABANDON at row 1 while a game is in progress.
                        if ((item & 0x10000000) != 0 && Engine.inGame)
                        {
                            target = STATE_CONFIRM_ABANDON;
                            targetRow = 1;
                        } else
                        if ((item & 0x80000000) != 0)
                        {
                            int back = stateTable[currentState][1];
                            if (inMenu)
                            {
                                target = (back & 0x1f0000) >> 16;
                                targetRow = (back & 0xe00000) >> 21;
                            } else
                            {
                                target = back & 0x1f;
                                targetRow = (back & 0xe0) >> 5;
                            }
                        }
                        // 0x2000 records which list was picked: in STATE_PLAY row 0 sets
                        // atStart for the stage list and row 1 clears it for the challenge list.
                        if ((item & 0x2000) != 0)
                        {
                            atStart = selectedRow == 0;
                        }
                        // 0x40000000 closes the menu and resumes the game, restarting the level's
                        // music track if it has one.
                        if ((item & 0x40000000) != 0)
                        {
                            inMenu = false;
                            SoundPlayer.stopCurrent();
                            if (SpriteEngine.isRunning())
                            {
                                SpriteEngine.resume();
                            }
                            proceed = false;
                            SpriteEngine.fullRedraw = true;
                            if (SpriteEngine.levels[SpriteEngine.levelIndex].lastCommand > -1)
                            {
                                Engine.sound.playSound(SpriteEngine.levels[SpriteEngine.levelIndex].lastCommand, 64, 0);
                            }
                        } else
                        if ((item & 0x20000000) != 0)
                        {
                            leaveMenu(-1, -1);
                            proceed = false;
                        } else
                        if ((item & 0x800000) != 0)
                        {
                            quitToMenu();
                            proceed = false;
                        } else
                        if ((item & 0x400000) != 0)
                        {
                            if (resumePending)
                            {
                                SpriteEngine.startGame();
                                proceed = false;
                                resumePending = false;
                            } else
                            {
                                Engine.displayMode = 3;
                                inMenu = false;
                                SpriteEngine.fullRedraw = true;
                                Engine.changeMode(1, SpriteEngine.levelMode(SpriteEngine.levelIndex), 4);
                                proceed = false;
                            }
                        } else
                        if ((item & 0x1000000) != 0)
                        {
                            if (atStart)
                            {
                                SpriteEngine.stage = lastSelection = (item & 0xf0000) >> 16;
                                SpriteEngine.startGame();
                            } else
                            {
                                lastChallenge = (item & 0xf0000) >> 16;
                                SpriteEngine.challengeLevel = SpriteEngine.challengeList[lastChallenge][0];
                                SpriteEngine.challengeStage = SpriteEngine.challengeList[lastChallenge][1];
                                if (lastChallenge >= 0)
                                {
                                    Engine.changeMode(1, SpriteEngine.levelMode(SpriteEngine.challengeLevel), 2);
                                }
                            }
                            proceed = false;
                        }
                        // Row 0 of STATE_CONFIRM_RESET restores the default score tables before moving on.
                        if (currentState == STATE_CONFIRM_RESET && selectedRow == 0)
                        {
                            restoreDefaults();
                        }
                        // Row 0 of STATE_CONFIRM_ABANDON writes record type 2 before moving on.
                        if (currentState == STATE_CONFIRM_ABANDON && selectedRow == 0)
                        {
                            Engine.inGame = false;
                            canvas.saveRecord(2);
                        }
                        if (proceed)
                        {
                            enterState(target, targetRow);
                        }
                    }
                }
                break;
            }
            return;
        }

        case 1024:
        {
            updateCaption();
            // A pending multi-tap ends when its timeout runs out or bit 0x2000 arrives;
            // lastKeyIndex -1 makes the next press start a new character.
            if (keyTimeout > 0 && ((keyTimeout -= Engine.frameTime) <= 0 || (Engine.keys & 0x2000) != 0))
            {
                Engine.clearKeys(8192);
                keyTimeout = 0;
                lastKeyIndex = -1;
                Engine.needsRepaint = true;
            }
            if ((Engine.frameCounter & 7) == 0)
            {
                Engine.needsRepaint = true;
            }
            for (int i = 0; i < 10; i++)
            {
                if (typedText.length() <= 3 && (Engine.keys & 1 << i) != 0)
                {
                    Engine.clearKeys(1 << i);
                    Engine.needsRepaint = true;
                    keyTimeout = 1500;
                    if (i != lastKeyIndex)
                    {
                        cycleIndex = 0;
                    } else
                    {
                        cycleIndex++;
                        if (cycleIndex >= keypadChars[i].length)
                        {
                            cycleIndex = 0;
                        }
                    }
                    // At three characters a new key replaces the last character instead of adding
                    // one, so the name never grows past three.
                    if (i != lastKeyIndex && typedText.length() < 3)
                    {
                        typedText.append(keypadChars[i][cycleIndex]);
                    } else
                    {
                        typedText.setCharAt(typedText.length() - 1, keypadChars[i][cycleIndex]);
                    }
                    lastKeyIndex = i;
                }
            }

            typedLength = typedText.length();
            boolean allSpaces = true;
            for (int i = 0; i < typedLength; i++)
            {
                if (typedText.charAt(i) != ' ')
                {
                    allSpaces = false;
                }
            }

            // Bit 0x20000 or 0x4000 confirms, but only for a name that is not blank.
            if ((Engine.keys & 0x24000) != 0 && typedLength > 0 && !allSpaces)
            {
                Engine.clearKeys(-1);
                playerName = typedText.toString();
                Engine.textInput = false;
                Engine.inGame = false;
                nameEntered = false;
                pendingInput = true;
                int i = SpriteEngine.scoreLevel;
                // With altLabel set, the entry scores 1000 above the current best.
                int myScore = altLabel ? Integer.parseInt(SpriteEngine.levels[SpriteEngine.scoreLevel].rankScores[0]) + 1000 : SpriteEngine.lastScore;
                // The new entry overwrites slot 9, the lowest, then a bubble sort orders the ten
                // slots by descending parsed score, moving the names along with their scores.
                SpriteEngine.levels[i].rankScores[9] = Integer.toString(myScore);
                SpriteEngine.levels[i].rankNames[9] = playerName;
                boolean sorted;
                do
                {
                    sorted = true;
                    for (int j = 0; j < 9; j++)
                    {
                        if (Integer.parseInt(SpriteEngine.levels[i].rankScores[j]) < Integer.parseInt(SpriteEngine.levels[i].rankScores[j + 1]))
                        {
                            String tmpScore = SpriteEngine.levels[i].rankScores[j];
                            SpriteEngine.levels[i].rankScores[j] = SpriteEngine.levels[i].rankScores[j + 1];
                            SpriteEngine.levels[i].rankScores[j + 1] = tmpScore;
                            String tmpName = SpriteEngine.levels[i].rankNames[j];
                            SpriteEngine.levels[i].rankNames[j] = SpriteEngine.levels[i].rankNames[j + 1];
                            SpriteEngine.levels[i].rankNames[j + 1] = tmpName;
                            sorted = false;
                        }
                    }

                } while (!sorted);
                // Scans up from slot 9 for myScore, which the overwrite above guarantees is
                // present; with ties it stops at the lowest-ranked equal slot.
                for (selectedIndex = 9; Integer.parseInt(SpriteEngine.levels[i].rankScores[selectedIndex]) != myScore; selectedIndex--) { }
                canvas.saveRecord(5);
                // STATE_HIGH_SCORES has layout 768, so the sorted table of scoreLevel is shown with
                // the new entry highlighted.
                enterState(STATE_HIGH_SCORES, SpriteEngine.scoreLevel);
            } else
            if ((Engine.keys & 0x40000) != 0)
            {
                // Bit 0x40000 deletes the last character and ends any multi-tap.
                Engine.clearKeys(262144);
                keyTimeout = 0;
                lastKeyIndex = -1;
                if (typedLength > 0)
                {
                    typedText.deleteCharAt(typedLength - 1);
                    typedLength--;
                    Engine.needsRepaint = true;
                }
            }
            Engine.needsRepaint = true;
            break;
        }

        case 512:
        {
            updateCaption();
            // In states with 0x2000000, a confirm from source 2 moves to the back target, or
            // leaves the menu from STATE_SAVE.
            if ((flags & 0x2000000) != 0 && (Engine.keys & 0x20000) != 0 && Engine.confirmEnabled && Engine.confirmSource == 2)
            {
                Engine.clearKeys(-1);
                if (currentState == STATE_SAVE)
                {
                    leaveMenu(-1, -1);
                    return;
                }
                enterState(flags & 0x1f, (flags & 0xe0) >> 5);
                return;
            }
            // Side bits flip pages; zeroing lineTotal and lineCount makes updateCaption rewrap the
            // new page and recount the page number.
            if (rowCount > 1 && (Engine.keys & 0x3000) == 4096)
            {
                Engine.clearKeys(4096);
                selectedRow--;
                if (selectedRow < 0)
                {
                    selectedRow = rowCount - 1;
                }
                lineTotal = 0;
                lineCount = 0;
                updateCaption();
            } else
            if (rowCount > 1 && (Engine.keys & 0x3000) == 8192)
            {
                Engine.clearKeys(8192);
                selectedRow++;
                if (selectedRow >= rowCount)
                {
                    selectedRow = 0;
                }
                lineTotal = 0;
                lineCount = 0;
                updateCaption();
            } else
            if ((Engine.keys & 0xc00) == 1024)
            {
                scrollText(-1);
            } else
            if ((Engine.keys & 0xc00) == 2048)
            {
                scrollText(1);
            } else
            if (!overlayActive && !closeOverlay || (Engine.keys & 0x20000) == 0 && (!repaintNeeded || (Engine.keys & 0x10000) == 0))
            {
                if ((!overlayActive || Engine.displayMode != 3) && (Engine.keys & 0x40000) != 0)
                {
                    Engine.clearKeys(262144);
                    int i = stateTable[currentState][1];
                    if (inMenu)
                    {
                        enterState((i & 0x1f0000) >> 16, (i & 0xe00000) >> 21);
                    } else
                    {
                        enterState(i & 0x1f, (i & 0xe0) >> 5);
                    }
                }
            } else
            {
                Engine.clearKeys(-1);
                // Dismissing an unlock notice restores the overlay it displaced or returns to
                // STATE_MENU; both re-enter a state, which shows the next pending unlock if there
                // is one.
                if (stateTable[STATE_BUY][0] == 127)
                {
                    if (savedPending)
                    {
                        savedPending = false;
                        stateTable[STATE_BUY][0] = savedStateA;
                        stateStyles[STATE_BUY][0] = savedStateB;
                        stateStyles[STATE_BUY][1] = savedStateC;
                        enterState(STATE_BUY, 0);
                    } else
                    {
                        closeOverlay = false;
                        enterState(STATE_MENU, 0);
                    }
                } else
                if (overlayCancel)
                {
                    overlayActive = false;
                    overlayCancel = false;
                    Engine.inGame = false;
                    if (SpriteEngine.practice)
                    {
                        leaveMenu(-1, -1);
                    } else
                    {
                        SpriteEngine.endGame(SpriteEngine.levelIndex);
                    }
                } else
                {
                    // Otherwise play resumes, starting the game first when the overlay was
                    // confirmed.
                    overlayActive = false;
                    overlayCancel = false;
                    SpriteEngine.fullRedraw = true;
                    SpriteEngine.returning = true;
                    if (overlayConfirm)
                    {
                        overlayConfirm = false;
                        SpriteEngine.startGame();
                    }
                    lineTotal = 0;
                    SpriteEngine.resume();
                }
                System.gc();
            }
            Engine.needsRepaint = true;
            break;
        }

        case 768:
        {
            if ((Engine.keys & 0x3000) == 4096)
            {
                Engine.clearKeys(4096);
                selectedRow--;
                if (selectedRow < 0)
                {
                    // Side bits switch between the level tables with wraparound and reset the
                    // scroll.
                    selectedRow = SpriteEngine.levels.length - 1;
                }
                scrollOffset = 0;
                lineCount = 0;
                updateCaption();
            } else
            if ((Engine.keys & 0x3000) == 8192)
            {
                Engine.clearKeys(8192);
                selectedRow++;
                if (selectedRow >= SpriteEngine.levels.length)
                {
                    selectedRow = 0;
                }
                scrollOffset = 0;
                lineCount = 0;
                updateCaption();
            }
            if ((Engine.keys & 0xc00) == 1024)
            {
                scrollOffset -= scrollStep;
                if (scrollOffset < 0)
                {
                    scrollOffset = 0;
                }
            } else
            if ((Engine.keys & 0xc00) == 2048)
            {
                scrollOffset += scrollStep;
                // The scroll limit is ten rows less the visible list height, the same bound paint
                // uses for the lower arrow.
                int listHeight = (innerHeight - 4 - (Engine.fontHeights[3] + 4 << 1) - 4) + 1;
                int maxScroll = (scrollMax - listHeight) - 1;
                if (scrollOffset >= maxScroll)
                {
                    scrollOffset = maxScroll;
                }
            }
            // After name entry the table leaves on confirm; otherwise it leaves on bit 0x40000,
            // and either way the highlight is cleared.
            int action = pendingInput ? 0x20000 : 0x40000;
            if ((Engine.keys & action) != 0)
            {
                Engine.clearKeys(action);
                pendingInput = false;
                int i = stateTable[currentState][1];
                selectedIndex = -1;
                if (inMenu)
                {
                    enterState((i & 0x1f0000) >> 16, (i & 0xe00000) >> 21);
                } else
                {
                    enterState(i & 0x1f, (i & 0xe0) >> 5);
                }
            }
            Engine.needsRepaint = true;
            break;
        }

        case 256:
        {
            // Confirm skips the rest of a page's 3000 ms.
            if (flipDelay > 0 && ((flipDelay -= 67) <= 0 || (Engine.keys & 0x20000) != 0))
            {
                flipDelay = 0;
                Engine.clearKeys(131072);
            }
            if (flipDelay > 0)
            {
                break;
            }
            // Past the last page, STATE_GOODBYE quits and other slideshows hand off through
            // switchState.
            selectedRow++;
            if (selectedRow >= rowCount)
            {
                if (currentState == STATE_GOODBYE)
                {
                    quitToMenu();
                    return;
                }
                Engine.displayMode = 2;
                pageImage = null;
                pageOverlay = null;
                switchState(false, false);
                break;
            }
            pageImage = null;
            pageOverlay = null;
            System.gc();
            if (currentState == STATE_GOODBYE)
            {
                Engine.tempBuffer.delete(0, Engine.tempBuffer.length());
                // STATE_GOODBYE pages show wrapped string 38 instead of an image.
                setText(Engine.tempBuffer.append(LocaleStrings.strings[38]), null, Engine.screenWidth - (bodyPad << 1), Engine.screenHeight, 0, false);
            } else
            {
                // A missing image leaves the field null, and paint then draws only the page color.
                try
                {
                    pageImage = Image.createImage(currentImages[selectedRow]);
                    System.gc();
                }
                catch (Exception e)
                {
                    pageImage = null;
                }
                try
                {
                    pageOverlay = Image.createImage("/" + imagePrefix + currentImages[selectedRow].substring(1));
                    System.gc();
                }
                catch (Exception e)
                {
                    pageOverlay = null;
                }
            }
            Engine.needsRepaint = true;
            flipDelay = 3000;
            break;
        }
        }
    }

    /**
     * Only the constructor sets the debug flags, the code buffer and the caption buffers, so it
     * must run before update or updateCaption.
     */
    public MenuState(Engine engine)
    {
        canvas = engine;
        mode = 2;
        mode = 3;
        lineBuffer = new StringBuffer();
        selectedIndex = -1;
        nameEntered = false;
        digits = new int[6];
        digitIndex = -1;
        holdTimer = 0;
        codeEntryOn = false;
        infiniteLives = false;
        repaintNeeded = false;
        debugOn = false;
        soundOn = false;
        altLabel = false;
        fullscreen = false;
        infiniteBoost = false;
        lineScroll = 0;
        lineTotal = 0;
        lineCount = 0;
        captionLines = new StringBuffer[4];
        caption = new StringBuffer();
        atStart = true;
        inMenu = false;
    }

    /**
     * Fills STATE_STAGES with one row per entry of stageList and STATE_CHALLENGES with one per
     * challenge. It must run before either state is entered, because their static styles hold a
     * single -1 and the row loop would read index 1.
     */
    public static void initDynamicMenus()
    {
        stateStyles[STATE_STAGES] = new int[SpriteEngine.stageList.length << 1];
        int n = 0;
        for (int i = 0; i < SpriteEngine.stageList.length; i++)
        {
            stateStyles[STATE_STAGES][n << 1] = SpriteEngine.levels[SpriteEngine.stageList[i][0]].getTitle(SpriteEngine.stageList[i][1]);
            // 0x5000000 is 0x4000000, shown only when the stage's visibleMask bit is set, plus
            // 0x1000000, start on select; the group is the stage index.
            stateStyles[STATE_STAGES][(n << 1) + 1] = 0x5000000 | i << 16;
            n++;
        }

        stateStyles[STATE_CHALLENGES] = new int[SpriteEngine.challengeList.length << 1];
        for (int i = 0; i < SpriteEngine.challengeList.length; i++)
        {
            stateStyles[STATE_CHALLENGES][i << 1] = SpriteEngine.levels[SpriteEngine.challengeList[i][0]].getTitle(-1);
            // 0x9000000 adds the challenge lock 0x8000000 to start-on-select; the group is the
            // challenge index.
            stateStyles[STATE_CHALLENGES][(i << 1) + 1] = 0x9000000 | i << 16;
        }

    }

    public final void goToStart()
    {
        // State 0 is the image slideshow.
        enterState(0, 0);
    }

    public final void enterPause()
    {
        // Opens the menu over the game at STATE_PAUSE, whose flag 0x4000 makes back resume play.
        inMenu = true;
        enterState(STATE_PAUSE, 0);
        Engine.sound.playSound((byte)0, 64, 0);
    }

    /**
     * Shows a one-page text overlay in STATE_BUY: caption is its caption id, and flags is stored
     * as both the first and last page id.
     */
    public static void startOverlay(int flags, int caption, boolean cancel, boolean confirm)
    {
        stateTable[STATE_BUY][0] = caption;
        stateStyles[STATE_BUY][0] = flags;
        stateStyles[STATE_BUY][1] = flags;
        overlayConfirm = confirm;
        overlayActive = true;
        overlayCancel = cancel;
        Engine.menu.enterState(STATE_BUY, 0);
    }

    public static void leaveMenu(int state, int row)
    {
        // Callers pass -1 for both, leaving no valid state or row until enterState runs again.
        currentState = state;
        selectedRow = row;
        inMenu = false;
        Engine.changeMode(1, mode, 0);
    }

    private static void quitToMenu()
    {
        SoundPlayer.stopCurrent();
        Engine.quitRequested = true;
    }

    /**
     * Option 0 toggles sound only where it is available, stopping playback when turned off and
     * starting menu music when turned on.
     */
    private static void changeOption(int option)
    {
        switch (option)
        {
        case 0:
            if (Engine.soundAvailable)
            {
                Engine.soundEnabled = !Engine.soundEnabled;
                if (!Engine.soundEnabled)
                {
                    SoundPlayer.stopCurrent();
                    return;
                }
                Engine.sound.playSound((byte)0, 64, 0);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Writes ten (name, score) pairs per level in level order; loadScores must read them in the
     * same order, and every score string must parse as an int.
     */
    static synchronized void saveScores(DataOutputStream stream) throws IOException
    {
        for (int i = 0; i < SpriteEngine.levels.length; i++)
        {
            for (int j = 0; j < 10; j++)
            {
                stream.writeUTF(SpriteEngine.levels[i].rankNames[j]);
                stream.writeInt(Integer.parseInt(SpriteEngine.levels[i].rankScores[j]));
            }
        }
    }

    /**
     * Copies each level's default names and scores into its live table.
     */
    private static void restoreDefaults()
    {
        for (int i = 0; i < SpriteEngine.levels.length; i++)
        {
            for (int j = 0; j < 10; j++)
            {
                SpriteEngine.levels[i].rankNames[j] = SpriteEngine.levels[i].pilotNames[j];
                SpriteEngine.levels[i].rankScores[j] = SpriteEngine.levels[i].pilotScores[j];
            }
        }
        Engine.resetRecords(-1559221480);
    }

    /**
     * True only when the level's score is strictly above the tenth entry, so a tie does not
     * qualify; the level must be a GameScene.
     */
    public static boolean isNewHighScore(int level)
    {
        if (SpriteEngine.levels[level].frames > Integer.parseInt(SpriteEngine.levels[level].rankScores[9]))
        {
            return true;
        }
        return false;
    }

    static synchronized void loadScores(DataInputStream stream) throws IOException
    {
        for (int i = 0; i < SpriteEngine.levels.length; i++)
        {
            for (int j = 0; j < 10; j++)
            {
                SpriteEngine.levels[i].rankNames[j] = stream.readUTF();
                SpriteEngine.levels[i].rankScores[j] = Integer.toString(stream.readInt());
            }
        }
    }

    /**
     * Writes a common header (type, list type, last groups, three masks, name) and then a tail
     * that depends on type; loadState reads the same fields in the same order.
     */
    public static synchronized void saveState(DataOutputStream stream, int type) throws IOException
    {
        stream.writeInt(type);
        stream.writeBoolean(atStart);
        stream.writeInt(lastSelection);
        stream.writeInt(lastChallenge);
        stream.writeInt(visibleMask);
        stream.writeInt(enabledMask);
        stream.writeInt(confirmedMask);
        stream.writeUTF(playerName);
        switch (type)
        {
        case 1:
            // levelIndex is written as one byte, so it must lie in -128 to 127 to load back
            // unchanged.
            stream.writeByte(SpriteEngine.levelIndex);
            stream.writeInt(SpriteEngine.stage);
            stream.writeBoolean(SpriteEngine.practice);
            return;

        case 2:
            return;

        case 4:
            stream.writeByte(SpriteEngine.levelIndex);
            stream.writeInt(SpriteEngine.levels[SpriteEngine.levelIndex].frames);
            return;

        case 6:
            stream.writeInt(SpriteEngine.stage);
            break;

        default:
            break;
        }
    }

    /**
     * The type is kept in Engine.savedMode; type 1 resumes a game, type 4 restores a pending name
     * entry with its level and score, and type 6 marks a game to continue.
     */
    public static synchronized void loadState(DataInputStream stream) throws IOException
    {
        int type;
        Engine.savedMode = type = stream.readInt();
        atStart = stream.readBoolean();
        lastSelection = stream.readInt();
        lastChallenge = stream.readInt();
        visibleMask = stream.readInt();
        enabledMask = stream.readInt();
        confirmedMask = stream.readInt();
        playerName = stream.readUTF();
        Engine.inGame = false;
        nameEntered = false;
        resumePending = false;
        switch (type)
        {
        case 1:
            Engine.inGame = true;
            SpriteEngine.levelIndex = stream.readByte();
            SpriteEngine.stage = stream.readInt();
            SpriteEngine.practice = stream.readBoolean();
            return;

        case 2:
            return;

        case 4:
            nameEntered = true;
            SpriteEngine.scoreLevel = stream.readByte();
            SpriteEngine.lastScore = stream.readInt();
            return;

        case 6:
            Engine.inGame = true;
            resumePending = true;
            SpriteEngine.stage = stream.readInt();
            break;

        default:
            break;
        }
    }

    /**
     * Wraps fullText into lines at the given width and resets scrolling; maxHeight becomes the
     * provisional text area until a paint updates bodyTop and bodyBottom.
     */
    public final void setText(StringBuffer fullText, StringBuffer targetText, int width, int maxHeight, int unused, boolean arrows)
    {
        lineScroll = 0;
        lineTotal = 0;
        // Empty or null text leaves lineTotal at zero, so drawText draws nothing.
        if (fullText == null || fullText.length() == 0)
        {
            return;
        }
        int con = fullText.length();
        bodyTop = 0;
        bodyBottom = maxHeight;
        scrollArrows = arrows;
        if (lines == null)
        {
            lines = new StringBuffer[80];
            for (int k = 0; k < 80; k++)
            {
                lines[k] = new StringBuffer();
            }

        }
        textAnchor = 3;
        lineTotal = wrapText(fullText, lines, 0, width, 3, 0, con);
        textWidth = width;
    }

    // Splits src into lines no wider than width and returns the number of lines written.
    private int wrapText(StringBuffer src, StringBuffer[] targetLines, int ptr, int width, int font, int lead, int max)
    {
        // A max of zero or less means the whole source.
        if (max <= 0)
        {
            max = src.length();
        }
        // An empty source is given a single space, which changes the caller's buffer and yields
        // one blank line.
        if (src.length() == 0)
        {
            src.append(" ");
        }
        int lineNum = 0;
        int pos = 0;
        int limit = targetLines.length;
        char c1;
        do
        {
            if (targetLines[ptr] == null)
            {
                targetLines[ptr] = new StringBuffer();
            }
            StringBuffer line = targetLines[ptr++];
            line.delete(0, line.length());
            // A line break or a single space at the start of a line is dropped.
            if ((c1 = src.charAt(pos)) == ' ' || c1 == '\n')
            {
                pos++;
            }
            int words = 0;
            if (pos < src.length())
            {
                int lineWidth;
                do
                {
                    int wordStart = pos;
                    c1 = src.charAt(pos);
                    // Collects one word into lineBuffer. It stops at a space unless '!', '?' or
                    // ':' follows, so those marks stay with the word, and it also stops after a
                    // '-' so hyphenated words can break there, or at a newline or the end.
                    do
                    {
                        if (c1 != '\n')
                        {
                            lineBuffer.append(c1);
                            pos++;
                            // Reading past the end gives '\0', which ends both the word and the
                            // line.
                            try
                            {
                                c1 = src.charAt(pos);
                            }
                            catch (IndexOutOfBoundsException e)
                            {
                                c1 = '\0';
                            }
                        }
                    } while (pos < max && (c1 == ' ' && pos + 1 < max && (src.charAt(pos + 1) == '!'
                            || src.charAt(pos + 1) == '?' || src.charAt(pos + 1) == ':') || c1 != ' '
                            && c1 != '\0' && c1 != '\n' && pos > 0 && src.charAt(pos - 1) != '-'));
                    // A word is kept if the line stays under width - 6.
                    if ((lineWidth = Engine.bufferWidth(line, 3) + Engine.bufferWidth(lineBuffer, 3)) < width - 6)
                    {
                        Engine.appendBuffer(line, lineBuffer);
                        words++;
                    } else
                    {
                        // The word moves to the next line; pos goes back to its start.
                        pos = wordStart;
                        c1 = src.charAt(pos);
                        if (words == 0)
                        {
                            // A single word wider than the line is cut character by character.
                            lineBuffer.delete(0, lineBuffer.length());
                            do
                            {
                                char tempC = src.charAt(pos++);
                                lineBuffer.append(tempC);
                            } while ((lineWidth = Engine.bufferWidth(line, 3) + Engine.bufferWidth(lineBuffer, 3)) < width - 6);
                            // The loop stops at the first character that overflows, so that
                            // character is removed and pos steps back onto it, making it the first
                            // character of the next line.
                            lineBuffer.deleteCharAt(lineBuffer.length() - 1);
                            Engine.appendBuffer(line, lineBuffer);
                            pos--;
                            c1 = src.charAt(pos);
                        }
                    }
                    lineBuffer.delete(0, lineBuffer.length());
                } while (lineWidth < width - 6 && c1 != '\0' && c1 != '\n');
            }
            // Another line starts unless the text ended, the last newline was reached or
            // targetLines is full.
            lineNum++;
        } while ((c1 != '\n' || pos + 1 < max) && ptr < limit && ptr < max && c1 != '\0');
        return lineNum;
    }

    /**
     * Moves the first visible line by one. Up stops at zero; down stops when the last line is
     * visible: 12 lines with room for 8 stop at lineScroll 4.
     */
    private static void scrollText(int dir)
    {
        if (dir < 0)
        {
            if (lineScroll > 0)
            {
                lineScroll--;
            }
            return;
        }
        int lineH = SpriteEngine.lineHeight;
        int areaH = bodyBottom - bodyTop;
        areaH /= lineH;
        int arrowH = 0;
        if (scrollArrows)
        {
            // With arrows, twice the arrow sprite height plus 4 is kept free, which lowers the
            // number of visible lines.
            arrowH = SpriteEngine.frameData[SpriteEngine.frameIndex(2, -1, -1)][5];
            arrowH = bodyBottom - bodyTop - (arrowH + 4 << 1);
            arrowH /= lineH;
        } else
        {
            arrowH = areaH;
        }
        int maxLines;
        if (lineTotal > areaH)
        {
            maxLines = Math.min(arrowH, lineTotal);
        } else
        {
            maxLines = Math.min(areaH, lineTotal);
        }
        if (lineScroll < lineTotal - maxLines)
        {
            lineScroll++;
        }
    }

    /**
     * Draws up to a window's worth of wrapped lines from firstLine, vertically centred between
     * bodyTop and bodyBottom, with scroll arrows when the text overflows.
     */
    public static void drawText(Graphics g, int x, int firstLine, int unusedOffset, boolean unusedFlag, boolean inView)
    {
        if (lineTotal == 0 || lines == null)
        {
            return;
        }
        int y;
        int h;
        int w;
        if (inView)
        {
            // inView limits the clip to the game view instead of the full screen.
            y = SpriteEngine.viewTop;
            w = SpriteEngine.viewWidth;
            h = SpriteEngine.viewHeight;
        } else
        {
            y = 0;
            w = Engine.screenWidth;
            h = Engine.screenHeight;
        }
        g.setColor(0);
        int lineH = SpriteEngine.lineHeight;
        int areaH = bodyBottom - bodyTop;
        areaH /= lineH;
        int arrowH = 0;
        int arrowW = 0;
        int maxLines;
        int clipBottom;
        if (scrollArrows)
        {
            arrowH = SpriteEngine.frameData[SpriteEngine.frameIndex(2, -1, -1)][5];
            arrowH = bodyBottom - bodyTop - (arrowH + 4 << 1);
            arrowH /= lineH;
        } else
        {
            arrowH = areaH;
        }
        if (scrollArrows && lineTotal > areaH)
        {
            maxLines = Math.min(arrowH, lineTotal);
            // The block is centred: bodyTop 60, a 100-pixel area and 8 lines of 12 start at 60 + 2
            // + 1 = 63.
            clipBottom = bodyTop + ((bodyBottom - bodyTop) - lineH * maxLines >> 1) + 1;
            // The arrows sit in the middle of the gap left above and below the text.
            arrowW = (clipBottom - bodyTop) >> 1;
        } else
        {
            maxLines = Math.min(areaH, lineTotal);
            clipBottom = bodyTop + ((bodyBottom - bodyTop) - lineH * maxLines >> 1) + 1;
        }
        // Keeps the first line index inside the wrapped text.
        if (firstLine >= lineTotal)
        {
            firstLine = lineTotal - 1;
        }
        g.setClip(0, y, w, h);
        if (lineTotal > 0)
        {
            int maxLines2;
            for (maxLines2 = Math.min(maxLines, lineTotal); maxLines2 > 0; maxLines2--)
            {
                // A line holding only '-' is drawn as a separator rule.
                if (lines[firstLine].length() == 1 && lines[firstLine].charAt(0) == '-')
                {
                    g.setClip(0, y, w, h);
                    g.setColor(0);
                    g.drawLine(x - (textWidth >> 1) + 10, clipBottom + (lineH >> 1), (x + (textWidth >> 1)) - 10, clipBottom + (lineH >> 1));
                    g.setColor(0);
                } else
                {
                    // Each text line is passed with textAnchor so its font matches the one
                    // wrapText measured with.
                    Engine.drawString(g, lines[firstLine], null, x, clipBottom, 17, textAnchor, -1, -1);
                }
                firstLine++;
                clipBottom += lineH;
            }

        }
        if (scrollArrows && lineTotal > areaH)
        {
            // The offset bobs with Engine.arrowPhase, moving the arrows toward and away from the
            // text.
            int x1 = -(Engine.arrowPhase << 2) / 8;
            x1 += 2;
            if (lineScroll != 0)
            {
                SpriteEngine.drawSprite(g, 2, 0, x, bodyTop + arrowW + x1, 3, true, 268435455, 268435455, 268435455, 268435455);
            }
            // The lower arrow shows while lines remain below the window.
            if (lineScroll + maxLines < lineTotal)
            {
                SpriteEngine.drawSprite(g, 2, 1, x, bodyBottom - arrowW - x1, 3, true, 268435455, 268435455, 268435455, 268435455);
            }
        }
    }
}
