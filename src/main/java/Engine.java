/*
 * The canvas GameMidlet shows: the 67 ms loop and its thread, the life cycle, keys, screen sizes,
 * fonts and text, random numbers, strings, sound, display modes and the record store. The world
 * half of the engine (sprites, camera, drawing, dialogs, scene flow) is in SpriteEngine.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The loop thread runs init and every tick while holding lock, and paint takes the same lock, so
 * game state never changes halfway through drawing a frame. Key callbacks use the separate
 * keyLock, so input is still recorded while a long tick holds lock.
 */
public class Engine extends SpriteEngine implements Runnable {
    // ---- life cycle, modes ----
    public static GameMidlet midlet;
    public static MenuState menu;
    /**
     * needsRepaint and quitRequested are only set or read here: showNotify sets the first, and run
     * checks the second once per loop after painting.
     */
    public static boolean initialized, quitRequested, inGame, needsRepaint;
    /**
     * displayMode 0 paints black and runs only sound; 1 and 2 run the menu; 3 runs the game, or
     * the menu while MenuState.inMenu or overlayActive is set.
     */
    public static int displayMode, initStage, frameCounter, arrowPhase;
    /**
     * The loop's target period, and also the step subtracted from every animation and scene timer,
     * so those timers only match real milliseconds while ticks keep pace.
     */
    public static final int frameTime = 67;
    static Engine instance;
    static final Object lock = new Object();
    /**
     * Volatile because shutdown sets it on the MIDlet's thread while the loop thread reads it
     * outside any lock.
     */
    private static volatile boolean stopped;
    /**
     * SOFT_BAR is the height of the strip at the bottom kept for soft-key labels, which
     * screenHeight leaves out. MENU_GROUPS is the group count that changeMode passes to
     * loadResources for mode 3.
     */
    private static final int SOFT_BAR = 12, MENU_GROUPS = 3;

    // ---- keys ----
    public static int keys, confirmSource;
    public static boolean textInput, confirmEnabled = true;
    /**
     * held has the bits of keys down now. latched has bits pressed since the last tick, so a key
     * pressed and released between two ticks still shows for one tick. consumed has bits cleared
     * by clearKeys that stay hidden until that key is released.
     */
    private static int held, latched, consumed;
    private static final Object keyLock = new Object();

    // ---- screen and text ----
    public static int screenWidth, screenHeight, fullHeight, centerX, originY = 1, scrollStart = 22;
    public static final int[] fontHeights = new int[4];
    public static final StringBuffer tempBuffer = new StringBuffer(256), workBuffer = new StringBuffer(256), valueBuffer = new StringBuffer(256);
    public static final StringBuffer[] textBuffers = new StringBuffer[4];
    /**
     * Both are the same array object as textBuffers, not copies.
     */
    public static final StringBuffer[] hudText = textBuffers, buffers = textBuffers;
    public static int profileSoftKey = 7, optionsSoftKey = 8;
    private static Font[] fonts;
    /**
     * Each is an index into SOFT_KEY_TEXT, or -1 for no label.
     */
    private static int softLeft = -1, softRight = -1;
    // string id of each soft-key code 0..11 (-1: none)
    private static final int[] SOFT_KEY_TEXT = { -1, -1, 0, 1, -1, -1, 2, 7, 8, 4, 5, 9 };

    // ---- random ----
    private static final Random rnd = new Random(System.currentTimeMillis());

    // ---- records ----
    public static int savedMode;

    // ---- sound ----
    public static SoundPlayer sound;
    public static boolean soundEnabled, soundAvailable;
    public static int musicDelay;
    private static boolean soundLoaded;

    /**
     * Full-screen mode is set before the sizes are read so they describe the whole display. For
     * example, 176x208 gives screenHeight 196 and centerX 88.
     */
    public Engine(GameMidlet m) {
        midlet = m;
        instance = this;
        setFullScreenMode(true);
        screenWidth = getWidth();
        fullHeight = getHeight();
        screenHeight = fullHeight - SOFT_BAR;
        centerX = screenWidth >> 1;
        // Indexed by drawString's font argument: 0 small plain, 1 small bold, 2 medium plain, 3
        // medium bold.
        fonts = new Font[] {
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)
        };
        for (int i = 0; i < fonts.length; i++) {
            fontHeights[i] = fonts[i].getHeight();
            textBuffers[i] = new StringBuffer(128);
        }
        // showMessage wraps lines and paintMessage spaces them with font 3, so the box line height
        // comes from that font.
        lineHeight = fontHeights[3];
    }

    public void start() {
        new Thread(this).start();
    }

    public void run() {
        synchronized (lock) {
            init();
        }
        while (!stopped) {
            long t = System.currentTimeMillis();
            synchronized (lock) {
                tick();
            }
            // Called outside lock because serviceRepaints waits for paint, and paint takes lock;
            // holding it here would block both threads.
            repaint();
            serviceRepaints();
            // Checked after the frame is shown, so the last tick is still drawn before the MIDlet
            // quits.
            if (quitRequested) {
                midlet.quit();
                break;
            }
            try {
                // Sleeps for the rest of the 67 ms period, but at least 1 ms. A tick plus paint of
                // 20 ms sleeps 47 ms; one of 90 ms sleeps 1 ms, so the loop never spins without
                // yielding.
                Thread.sleep(Math.max(1, frameTime - (System.currentTimeMillis() - t)));
            } catch (InterruptedException e) {
            }
        }
    }

    private void init() {
        loadStrings();
        // Built before any mode change, because changeMode and startScene index levels by level
        // number (mode - 4).
        levels = new GameScene[] { new CityChase(), new CannonBall(), new StackEmUp(), new PDA(),
            new MissileMastar(), new ChickenLickin() };
        for (int i = 0; i < levels.length; i++) {
            levels[i].unlockBit = i;
            levels[i].selectedIndex = 128 + i;
        }
        // Rows are {level, param} for each stage in order. Case 3 of changeMode starts level
        // stageList[stage][0] in hard mode with stageList[stage][1], and finishScene moves stage
        // forward. Stage 3, for example, starts level 0 with param 2.
        stageList = new int[][] { {0, 1}, {1, 0}, {2, 0}, {0, 2}, {3, 0}, {4, 0}, {0, 4}, {5, 0}, {0, 8} };
        challengeList = new int[][] { {0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {5, 0} };
        menu = new MenuState(this);
        MenuState.codeEntryOn = true;
        MenuState.initDynamicMenus();
        // Runs after MenuState exists because it fills MenuState's state and scores, and it sets
        // savedMode, which changeMode's action 0 checks.
        loadRecord();
        sound = new SoundPlayer();
        sound.startThread();
        try {
            // MMAPI is present when its Manager class is (the host may not set its version property)
            soundAvailable = Class.forName("javax.microedition.media.Manager") != null;
        } catch (Throwable e) {
        }
        // Sound starts enabled only when the media API was found.
        soundEnabled = soundAvailable;
        initialized = true;
        menu.goToStart();
    }

    /** Reads the strings of the locale that matches the device, then fills the placeholders. */
    private static void loadStrings() {
        LocaleStrings.loadLocale();
        String device = System.getProperty("microedition.locale");
        int index = 0;
        // Walks from the last locale to the first, so when several keys prefix the device locale
        // the lowest index wins. A null property or no match keeps index 0.
        for (int i = LocaleStrings.localeCount - 1; i >= 0; i--) {
            if (device != null && device.startsWith(LocaleStrings.keys[i])) {
                index = i;
            }
        }
        LocaleStrings.localeIndex = index;
        DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream(LocaleStrings.values[index]));
        for (int i = 0; i < LocaleStrings.strings.length; i++) {
            LineReader.readLine(in, workBuffer, true);
            // Each line is read into workBuffer, and the two-character sequence backslash-n
            // becomes a real newline, which showMessage splits on.
            LocaleStrings.strings[i] = replace(workBuffer.toString(), "\\n", "\n");
        }
        try {
            in.close();
        } catch (Exception e) {
        }
        String[] keyNames = { "%fire%", "%lsk%", "%rsk%", "%keys%", "%g0%", "%g1%", "%g2%", "%g3%", "%g4%", "%g5%",
            "%m1%", "%m2%", "%m3%", "%m4%" };
        // Paired by position with keyNames: placeholder i is tied to string id ids[i].
        int[] ids = { 21, 22, 49, 60, 67, 68, 69, 70, 71, 72, 63, 64, 65, 66 };
        for (int i = 0; i < keyNames.length; i++) {
            LocaleStrings.replaceKeys[i] = keyNames[i];
            LocaleStrings.replaceIndexes[i] = ids[i];
        }
        LocaleStrings.expandPlaceholders();
    }

    private void tick() {
        frameCounter++;
        // A triangle wave with a period of 16 ticks. frameCounter & 15 runs 0..15, so the phase
        // runs 8, 7, ..., 0, ..., 7. A counter of 3 gives 5, and a counter of 8 gives 0.
        arrowPhase = Math.abs((frameCounter & 15) - 8);
        synchronized (keyLock) {
            // Takes a snapshot of the keys for this tick: keys held now or pressed since the last
            // tick, minus consumed ones.
            keys = (held | latched) & ~consumed;
            latched = 0;
            // Consumed bits of keys that were released are dropped, so the next press of that key
            // shows again.
            consumed &= held;
        }
        sound.tick();
        // Tried each tick until loadPlayers reports success.
        if (!soundLoaded) {
            soundLoaded = sound.loadPlayers();
        }
        // The menu updates in modes 1 and 2, and in mode 3 while a menu or overlay is up. Only
        // bare mode 3 runs the game.
        if (displayMode == 1 || displayMode == 2 || (displayMode == 3 && (MenuState.inMenu || MenuState.overlayActive))) {
            menu.update();
        } else if (displayMode == 3) {
            gameTick();
        }
    }

    private void gameTick() {
        // Clears every key once after coming back from a menu, so the key that closed the menu
        // does not also act in the game.
        if (returning) {
            clearKeys(-1);
            returning = false;
        }
        // 0x40000 comes from key code -7. It pauses the game after saving the running scene as
        // type 1.
        if ((keys & 0x40000) != 0) {
            clearKeys(0x40000);
            saveRecord(1);
            menu.enterPause();
            return;
        }
        // Dialogs, sprites and camera step before scene.update, so the scene sees this tick's
        // positions and the box state.
        stepDialogs();
        stepSprites();
        stepCamera();
        scene.update();
        // If the update left game mode or opened a menu, removal and activation are skipped for
        // this tick.
        if (displayMode != 3 || MenuState.inMenu || MenuState.overlayActive) {
            return;
        }
        // Sprites flagged 4 by animate stay in the list through the scene's update and are freed
        // only after it. Setting sceneUpdated lets paint draw the scene instead of black.
        removeFlagged();
        scene.activate();
        initStage = 0;
        sceneUpdated = true;
    }

    public void paint(Graphics g) {
        synchronized (lock) {
            g.setClip(0, 0, screenWidth, fullHeight);
            if (!initialized || displayMode == 0) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, fullHeight);
                return;
            }
            boolean menuShown = displayMode != 3 || MenuState.inMenu || MenuState.overlayActive;
            if (displayMode == 3) {
                // startScene clears sceneUpdated, so the screen stays black until the first
                // gameTick after a start has run.
                if (!sceneUpdated) {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, fullHeight);
                } else {
                    scene.paint(g);
                    g.setClip(0, 0, screenWidth, fullHeight);
                    paintMessage(g);
                    if (drawHud) {
                        paintHud(g, scene);
                    }
                }
                if (!menuShown) {
                    // The right label is code 11. The left label is code 2 only while the message
                    // box is open; otherwise it is none.
                    setSoftKeys(isBusy() ? 2 : -1, 11);
                }
            }
            if (menuShown) {
                menu.paint(g);
            }
            g.setClip(0, 0, screenWidth, fullHeight);
            g.setColor(0);
            // The soft-key strip below screenHeight is cleared after the scene and menu have
            // drawn.
            g.fillRect(0, screenHeight, screenWidth, fullHeight - screenHeight);
            g.setColor(0xFFFFFF);
            String left = softLeft >= 0 && softLeft < SOFT_KEY_TEXT.length && SOFT_KEY_TEXT[softLeft] >= 0 ? LocaleStrings.strings[SOFT_KEY_TEXT[softLeft]] : null;
            // With no left code set, a scene can show string scene.offsetX as the left label by
            // making offsetY nonzero and offsetX positive.
            if (!menuShown && softLeft < 0 && scene.offsetY != 0 && scene.offsetX > 0) {
                left = LocaleStrings.strings[scene.offsetX];
            }
            if (left != null) {
                drawString(g, null, left, 2, fullHeight, Graphics.LEFT | Graphics.BOTTOM, 0, -1, -1);
            }
            if (softRight >= 0 && softRight < SOFT_KEY_TEXT.length && SOFT_KEY_TEXT[softRight] >= 0) {
                drawString(g, null, LocaleStrings.strings[SOFT_KEY_TEXT[softRight]], screenWidth - 2, fullHeight,
                        Graphics.RIGHT | Graphics.BOTTOM, 0, -1, -1);
            }
        }
    }

    /**
     * Switches what the loop runs: load bit 1 loads the graphics groups of the mode, bit 2 finishes
     * loading the sound players; mode 3 is the menu and 4 + i level i; the action says where to go.
     */
    public static void changeMode(int load, int mode, int action) {
        if ((load & 1) != 0) {
            // mode must be 3 or at least 4; mode 4 + i reads level i's zoom.
            loadResources(mode == 3 ? MENU_GROUPS : levels[mode - 4].getZoom());
        }
        // Blocks the caller, retrying until the sound players are loaded.
        while ((load & 2) != 0 && !soundLoaded) {
            soundLoaded = sound.loadPlayers();
        }
        // Reads displayMode before the action below changes it: 8 when called from mode 3,
        // otherwise 0.
        musicDelay = displayMode == 3 ? 8 : 0;
        switch (action) {
        case 0:
            if (!inGame) {
                sceneRunning = false;
                if (savedMode == 1) {
                    // a game lost in hard mode leaves no saved game to continue
                    sceneBytes = null;
                    instance.saveRecord(2);
                }
            }
            displayMode = 2;
            menu.enterState(MenuState.STATE_MENU, 0);
            break;
        case 1:
            displayMode = 2;
            menu.enterState(MenuState.STATE_SOUND_PROMPT, 0);
            break;
        case 2:
            // Challenges start unhard and clear practice; case 3 below starts the current stage
            // hard with practice set.
            practice = false;
            startScene(challengeLevel, false, challengeStage);
            break;
        case 3:
            practice = true;
            startScene(stageList[stage][0], true, stageList[stage][1]);
            break;
        case 4:
            continueGame();
            break;
        case 5:
            displayMode = 2;
            menu.enterState(MenuState.STATE_SOUND_PROMPT, 0);
            menu.enterState(MenuState.STATE_NAME_ENTRY, 0);
            break;
        case 6:
            displayMode = 2;
            menu.enterState(MenuState.STATE_CHALLENGES, 0);
            break;
        default:
            break;
        }
    }

    public void showNotify() {
        synchronized (lock) {
            SoundPlayer.unmute();
            needsRepaint = true;
        }
    }

    public void hideNotify() {
        synchronized (lock) {
            // Pauses and saves only a scene that is actually playing in mode 3 with no menu or
            // overlay up.
            if (initialized && displayMode == 3 && isRunning() && !MenuState.inMenu && !MenuState.overlayActive) {
                saveRecord(1);
                menu.enterPause();
            }
            SoundPlayer.mute();
        }
    }

    public void shutdown() {
        // Repeat calls return early. Setting stopped also ends the loop in run.
        if (stopped) {
            return;
        }
        stopped = true;
        // The scene is saved only while it can still be resumed.
        if (inGame && isRunning() && canResume) {
            saveRecord(1);
        }
        SoundPlayer.stopCurrent();
        SoundPlayer.stopThread();
    }

    // ======================================================================= keys

    protected void keyPressed(int code) {
        int bits = keyBits(code);
        synchronized (keyLock) {
            held |= bits;
            latched |= bits;
            // A new press un-consumes the bits, so a key cleared earlier shows again when pressed
            // again.
            consumed &= ~bits;
        }
    }

    protected void keyReleased(int code) {
        int bits = keyBits(code);
        synchronized (keyLock) {
            // Only held is cleared; latched keeps the press until the next tick reads it.
            held &= ~bits;
        }
    }

    /** The key bits of a MIDP key code; a press also records where a confirm came from. */
    private int keyBits(int code) {
        int bits = 0;
        if (code >= KEY_NUM0 && code <= KEY_NUM9) {
            int d = code - KEY_NUM0;
            // Digit d sets bit 1 << d, bits 0..9.
            bits = 1 << d;
            if (!textInput) {
                // Outside text input, digits 2, 8, 4, 6 also set the same direction bits as the
                // game actions, and 5 sets 0x24000 like FIRE. Pressing 5 therefore gives 0x20 |
                // 0x24000 = 0x24020.
                bits |= d == 2 ? 0x400 : d == 8 ? 0x800 : d == 4 ? 0x1000 : d == 6 ? 0x2000 : d == 5 ? 0x24000 : 0;
            }
        } else if (code == KEY_POUND) {
            bits = 0x8000;
        } else if (code == KEY_STAR) {
            bits = 0x10000;
        } else if (code == -6) {
            // Code -6 sets 0x20000, the same confirm bit that FIRE and 5 carry inside 0x24000.
            bits = 0x20000;
        } else if (code == -7) {
            bits = 0x40000;
        } else {
            // getGameAction throws IllegalArgumentException for a code that is not valid; that
            // case leaves bits at 0.
            try {
                int action = getGameAction(code);
                bits = action == UP ? 0x400 : action == DOWN ? 0x800 : action == LEFT ? 0x1000
                        : action == RIGHT ? 0x2000 : action == FIRE ? 0x24000 : 0;
            } catch (IllegalArgumentException e) {
            }
        }
        // Confirm came from code -6 gives 2; from FIRE or 5 gives 1.
        if ((bits & 0x20000) != 0) {
            confirmSource = code == -6 ? 2 : 1;
        }
        return bits;
    }

    /**
     * Clears the bits from this tick's snapshot. For keys still held, they stay hidden in later
     * ticks until released. A mask of -1 clears everything.
     */
    public static void clearKeys(int mask) {
        synchronized (keyLock) {
            keys &= ~mask;
            consumed |= mask & held;
        }
    }

    // ======================================================================= text

    public static void drawString(Graphics g, StringBuffer sb, String s, int x, int y, int anchor, int font, int clipTop, int clipBottom) {
        // A non-null buffer wins over the string; if both are null nothing is drawn.
        String text = sb != null ? sb.toString() : s;
        if (text == null) {
            return;
        }
        g.setFont(fonts[font]);
        if (font == 3) {
            g.setColor(0); // the menu font is black: MenuState draws its score rows and titles over coloured fills
        }
        // MIDP's drawString rejects VCENTER, so it becomes TOP with y raised by half the font
        // height.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= fonts[font].getHeight() / 2;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        // Missing vertical or horizontal parts are filled in with TOP and LEFT, because drawString
        // rejects an anchor that has only one of them.
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // A band from clipTop to clipBottom is used when either is not -1; its height is
        // clipBottom - clipTop.
        if (clipTop != -1 || clipBottom != -1) {
            g.clipRect(cx, clipTop, cw, clipBottom - clipTop);
            // a band ends with the menu area open: MenuState draws its top bar after clipped rows
            cx = cy = 0; cw = screenWidth; ch = screenHeight;
        }
        g.drawString(text, x, y, anchor);
        g.setClip(cx, cy, cw, ch);
    }

    public static int stringWidth(String s, int font) {
        return fonts[font].stringWidth(s);
    }

    public static int bufferWidth(StringBuffer sb, int font) {
        return fonts[font].stringWidth(sb.toString());
    }

    public static int charWidth(char c) {
        return fonts[3].charWidth(c);
    }

    public static StringBuffer appendBuffer(StringBuffer dst, StringBuffer src) {
        return dst.append(src.toString());
    }

    public static void setSoftKeys(int left, int right) {
        softLeft = left;
        softRight = right;
    }

    // ======================================================================= random

    public static int random(int n) {
        // For n > 0 the result is in 0..n-1. For n < 0 it is in -(|n|-1)..0; random(-3), for
        // example, gives 0, -1 or -2. Zero gives 0.
        return n > 0 ? rnd.nextInt(n) : (n < 0 ? -rnd.nextInt(-n) : 0);
    }

    public static int random(int a, int b) {
        return randomRange(a, b);
    }

    public static int randomRange(int a, int b) {
        // Both ends are included and may come in either order: (5, 2) gives 2 + random(4), so
        // 2..5.
        return Math.min(a, b) + random(Math.abs(b - a) + 1);
    }

    // ======================================================================= records

    /**
     * Writes the one record: MenuState's state of the given type, for type 1 the running scene's
     * level and own saved bytes, then the score tables.
     */
    public void saveRecord(int type) {
        try {
            // Type 1 with a running scene serializes it now and keeps the bytes and level in
            // sceneBytes and sceneLevel.
            if (type == 1 && isRunning()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(b);
                scene.save(d);
                d.flush();
                sceneBytes = b.toByteArray();
                sceneLevel = scene.level;
            } else if (type == 1 && sceneBytes == null) {
                type = 2;
            }
            savedMode = type;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Layout: MenuState state, then for type 1 the level, the byte count and the bytes,
            // then scores. loadRecord reads them back in this order and expects the scene section
            // exactly when savedMode is 1 after loadState.
            MenuState.saveState(out, type);
            if (type == 1) {
                out.writeInt(sceneLevel);
                out.writeInt(sceneBytes.length);
                out.write(sceneBytes, 0, sceneBytes.length);
            }
            MenuState.saveScores(out);
            out.flush();
            byte[] record = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("data", true);
            // The store holds one record: record id 1 is added the first time and overwritten
            // after that. A failed save is ignored and leaves the earlier record as it was.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(record, 0, record.length);
            } else {
                rs.setRecord(1, record, 0, record.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Rewrites the record using the current savedMode.
     */
    public static void resetRecords(int key) {
        instance.saveRecord(savedMode);
    }

    static void loadRecord() {
        // These defaults stand when there is no record. A read that fails part way keeps whatever
        // was already loaded.
        MenuState.visibleMask = 1;
        savedMode = 0;
        try {
            RecordStore rs = RecordStore.openRecordStore("data", true);
            byte[] record = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            if (record != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                MenuState.loadState(in);
                // The kept scene is loaded here but only started later, by continueGame.
                if (savedMode == 1) {
                    sceneLevel = in.readInt();
                    sceneBytes = new byte[in.readInt()];
                    in.readFully(sceneBytes);
                }
                MenuState.loadScores(in);
            }
        } catch (Exception e) {
        }
    }
}
