/*
 * Runs a stacking game mode in which a glider carries one node at a time across the screen and the
 * player releases it onto a swaying stack of Engine sprites. Each update animates the two pop-up
 * message slots, spawns and retires background fliers, sways the stack, and then works through a
 * ring queue of timed actions; glider input and landing checks run only while that queue is empty.
 * The stack is a linked list of sprites from stackHead up to topNode, and the per-slot sway arrays
 * are indexed by position in that list. enter or load must run before update, because they
 * allocate the queue and message slots and queue the level load (action 13 or 14) whose loadLevel
 * call spawns the base node. Hard mode adds a flying node that climbs to each level's target
 * height, while normal mode scores points and counts stack height.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Игровой режим «StackEmUp»: планер приносит узлы, игрок сбрасывает их на растущую стопку.
 *
 * <h2>Очередь действий</h2>
 * <p>Ход игры ведёт очередь действий {@link #commandQueue}: тройки (тип, аргумент, пауза) в кольцевом
 * буфере на 16 записей. Тип — одна из констант {@code ACTION_*} ниже.
 * {@link #enqueueAction(int, int, int)} добавляет действие в хвост, {@link #dequeueAction()} убирает голову.
 * {@link #update()} исполняет действия из головы очереди: незавершённое действие записывается обратно
 * с новыми параметрами, а завершённое с ненулевой паузой заменяется действием {@code ACTION_PAUSE}.</p>
 *
 * <h2>Сцена и координаты</h2>
 * <p>Игровое поле начинается на 22 пикселя ниже верха экрана; его высота {@link #screenHeight},
 * ширина {@link #screenWidth}. {@link #groundY} — y земли. Координаты узлов {@link Engine} хранятся
 * в фиксированной точке ({@code << 10}).</p>
 */
public final class StackEmUp extends GameScene {
    /**
     * Holds 48 ints, that is 16 triples of type, argument and delay. enter, loadLevel and load
     * allocate it on first use. queueHead and queueTail are int offsets that step by 3 and wrap to
     * 0 at 48, and queueCount counts triples, not ints.
     */
    private static int[] commandQueue = null;
    private static int queueHead;
    private static int queueTail;
    private static int queueCount;
    /**
     * Fixed-point speed that action 15 passes to Engine.moveTo for the flying node. loadLevel sets
     * 6144, and the climb after the final level raises it to 9216.
     */
    private static int scrollSpeed;
    /**
     * Both are switched by the flying node's moves. Action 15 turns the trail on and the chatter
     * off, and when action 3 finishes following the flying node it restores them.
     */
    private static boolean trailOn;
    private static boolean chatterOn;
    /**
     * Both are read from Engine once, at class initialisation. The play area is the screen minus
     * the 22-pixel strip above it, and paint draws everything with that offset.
     */
    private static int screenWidth = Engine.screenWidth;
    private static int screenHeight = Engine.screenHeight - 22;
    /**
     * Pixel amount by which scrollTo shifts the world, every sprite and every queued y when the
     * camera target nears the top. It is twice the play height, so for a 300 px play area a shift
     * adds 600 px.
     */
    private static int scrollStep = screenHeight << 1;
    private static int groundY;
    /**
     * Half the play height in fixed point. For a 300 px play area this is 150 << 10 = 153600,
     * which makes stackStep 76800, or 75 px. The glider drops by that amount on each later pass.
     */
    private static int viewHeightFixed = screenHeight >> 1 << 10;
    private static int stackStep = viewHeightFixed / 2;
    /**
     * Counts how many times the glider has been lowered by stackStep while carrying the current
     * node. action 9 resets it to 0. scaleByDrops cuts the points with it, and a release after two
     * or more drops sets dropPending, so the node cannot land.
     */
    private static int dropCount;
    /**
     * Direction of the current glider pass. swapSide flips it, and it selects which pair of start
     * and end x values is used together with the glider's animation side.
     */
    private static boolean movingLeft;
    private static int leftStartX;
    private static int leftEndX;
    private static int rightStartX;
    private static int rightEndX;
    /**
     * Height in pixels that the flying node climbs above its position, together with its own
     * height, after the last hard-mode level. It also sets the camera ceiling for that climb.
     */
    private static int stackHeightLimit = screenHeight;
    private static int cameraY;
    private static int nodeWidth;
    private static int nodeHeight;
    /**
     * The four are overhang thresholds in fixed point, set by the constructor from the node width.
     * A landing is judged by how far the new node's x lies from the top node's x.
     */
    private static int farDistance;
    private static int midDistance;
    private static int nearDistance;
    private static int touchDistance;
    /**
     * swingPhase indexes Engine.sin and wraps at 256. Each update it advances by tiltCurrent >>
     * 10, so the base tilt of 2048 gives 2 steps per update and 10240 gives 10.
     */
    private static int swingPhase;
    private static int tiltCurrent;
    private static int tiltTarget;
    private static int swingScale;
    /**
     * Previous sine value. update compares it with the new one to detect a sign change, which is
     * when newly landed nodes start swaying.
     */
    private static int lastSide;
    /**
     * Lean limit for the sum of node offsets. Once the absolute sum reaches it, the stack counts
     * as unstable and collapses.
     */
    private static int maxSwing;
    /**
     * Each of the four arrays has 20 slots, one per listed stack position counted from stackHead.
     * swingOffsets holds each node's resting x offset from the node below. swingFlags says whether
     * a slot sways yet, and swingSmoothed eases toward swingTargets by 1/16 of the gap per update.
     */
    private static int[] swingOffsets = null;
    private static boolean[] swingFlags = null;
    private static int[] swingSmoothed = null;
    private static int[] swingTargets = null;
    /**
     * baseX is the unswayed x of the bottom listed node. topX is the unswayed x of the slot-1
     * node, recorded during the sway walk and used when the bottom node is archived.
     */
    private static int baseX;
    private static int topX;
    /**
     * Signed overhang of the last node that fell off, or ±1 when a wrong node is bounced. Its sign
     * picks the bounce angle in actions 10 and 11, and while pendingPlace is set it is also the x
     * offset at which the node is pinned above the top.
     */
    private static int overhangX;
    /**
     * Vertical distance between stacked nodes in fixed point. A landed node's y is the top node's
     * y minus this value. It is the negated y offset of the idle frame rectangle.
     */
    private static int stackSpacing;
    /**
     * stackCount is the height reached this level, including archived nodes. nodeCount is how many
     * nodes are still in the linked list, at most 20. archivedCount is how many bottom nodes were
     * dropped from the list, so stackCount normally equals nodeCount plus archivedCount.
     */
    private static int stackCount;
    private static int archivedCount;
    private static int nodeCount;
    private static int maxStackCount;
    private static int stackTopOffsetY;
    /**
     * The glider state flags drive update's branches. gliderHeld means the node is still attached,
     * and gliderPlaced means it has been released and is falling. dropPending stops the landing
     * test, and playerTurn marks the carried node as type 14 rather than 15.
     */
    private static boolean gliderPlaced;
    private static boolean gliderHeld;
    private static boolean dropPending;
    private static boolean playerTurn;
    /**
     * pendingPlace pins the falling-off node above the top until its bounce action runs. fastSwing
     * forces a fast tilt while nodes wobble, failureTriggered allows only one collapse per level,
     * and swayWarning records whether the wobble animations are currently shown.
     */
    private static boolean pendingPlace;
    private static boolean fastSwing;
    private static boolean failureTriggered;
    private static boolean swayWarning;
    /**
     * Limits on the camera target in fixed point. scrollTo clamps below scrollFloor and, only
     * while scrollCapped is set, above scrollCeiling. Both move with every world shift.
     */
    private static int scrollFloor;
    private static int scrollCeiling;
    private static boolean scrollCapped;
    /**
     * Sprite indices, or -1 when absent: the node carried by the glider, the glider itself, the
     * top and bottom of the stack list, and the hard-mode flying node.
     */
    private static int carriedNode;
    private static int droppingNode;
    private static int topNode;
    private static int stackHead;
    private static int flyingNode;
    /**
     * Last random jitter added to the flying node. Each update subtracts it before adding a new
     * one, so the jitter never accumulates into drift.
     */
    private static int driftX;
    private static int driftY;
    private static int ufoOffsetY;
    /**
     * Hard-mode tables per level. levelTargets is the stack height to reach. levelChances feeds
     * action 9's test random(chance * 10) > 9, so at level 0 a good node comes with 140 of 150
     * outcomes.
     */
    private static final int[] levelTargets = new int[] { 7, 10, 13 };
    private static final int[] levelChances = new int[] { 15, 12, 10 };
    /**
     * Normal-mode percent chance of a bad node, by stackCount / 10 and capped at the last entry. A
     * stack of 25 uses index 2, so random(100) >= 5 gives a good node 95% of the time. Below 4
     * listed nodes the node is always good.
     */
    private static final int[] chanceByStack = new int[] { 0, 3, 5, 8, 10, 15 };
    private static final int levelCount = levelTargets.length;
    private static int stepFixed;
    /**
     * Only the array's length is read, and length minus one gives the five height bands that
     * update scans for background fliers.
     */
    private static final int[] colors = new int[] { 6724044, 6724044, 13308544, 8913032, 1710464, 0 };
    /**
     * Animation variant counts for sprite types 17 and 18. update multiplies a random variant by 3
     * to choose the animation start.
     */
    private static final int flockAVariants = Engine.typeInfo[17][0];
    private static final int flockBVariants = Engine.typeInfo[18][0];
    /**
     * Rows of {sprite type, live count, maximum}. Spawning increments the live count and retiring
     * decrements it, so at most two of types 17 and 18 and one of each other type are alive. enter
     * resets the counts when a new game starts.
     */
    private static final int[][] blockLimits = new int[][] { { 17, 0, 2 }, { 18, 0, 2 }, { 20, 0, 1 }, { 11, 0, 1 }, { 19, 0, 1 } };
    /**
     * For each height band, counted from the ground up, the candidate blockLimits rows. One is
     * picked at random, and -1 means the band spawns nothing. Band 2 picks row 2 or row 3.
     */
    private static final int[][] slotTable = new int[][] { { -1 }, { 0 }, { 2, 3 }, { 4 }, { 1 } };
    /**
     * Head of the linked list of background fliers spawned by update. Each one is unlinked when
     * its velocity reaches zero.
     */
    private static int dropListHead;
    /**
     * Two rows of six ints: string id, box width, hold timer, current centre x, target centre x
     * and phase. The phase is -1 when free, 0 while sliding in, 1 while holding and 2 while
     * sliding out.
     */
    private static int[][] messageSlots = null;

    /** Выводит всплывающее сообщение в свободный из двух слотов; сообщение в другом слоте уезжает. */
    private static boolean showMessage(final int id) {
        // Finds the first slot whose phase is -1. When both are busy the method returns false and
        // the message is lost, and every caller here ignores the result.
        int i = 0;
        while (i < 2 && StackEmUp.messageSlots[i][5] != -1) {
            ++i;
        }
        if (i < 2) {
            StackEmUp.messageSlots[i][0] = id;
            StackEmUp.messageSlots[i][1] = Engine.stringWidth(LocaleStrings.strings[id], 3) + 8;
            // The box starts with its centre half its width beyond the right edge, so it slides in
            // from fully off-screen toward the screen centre.
            StackEmUp.messageSlots[i][3] = 0 + StackEmUp.screenWidth + (StackEmUp.messageSlots[i][1] >> 1);
            StackEmUp.messageSlots[i][4] = 0 + (StackEmUp.screenWidth >> 1);
            StackEmUp.messageSlots[i][5] = 0;
            StackEmUp.messageSlots[i][2] = 0;
            // Any other active slot is switched to phase 2 with a target half its width left of 0,
            // so the older message slides off to the left while the new one arrives.
            for (int j = 0; j < 2; ++j) {
                if (i != j && StackEmUp.messageSlots[j][5] != -1) {
                    StackEmUp.messageSlots[j][5] = 2;
                    StackEmUp.messageSlots[j][4] = -(StackEmUp.messageSlots[j][1] >> 1);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Action type numbers. The queue code, enqueue calls and scrollTo use the same numbers as
     * literals, so a change here must be made there too. ACTIONDO_* are the two arguments that
     * action 16 understands.
     */
    private static final int ACTION_LOSE_LIFE = 0;
    private static final int ACTION_GAMEOVER = 1;
    private static final int ACTION_PAUSE = 2;
    private static final int ACTION_FOLLOW_NODE = 3;
    private static final int ACTION_DROP_STACK_NODES = 4;
    private static final int ACTION_FOCUS_HPY = 5;
    private static final int ACTION_FOCUS_GLIDER = 6;
    private static final int ACTION_WAIT_SCROLL_COMPLETE = 7;
    private static final int ACTION_UNSTABLE_STACK = 8;
    private static final int ACTION_NEW_GLIDER = 9;
    private static final int ACTION_BALANCING_NODE_JUMP_LEFT = 10;
    private static final int ACTION_BALANCING_NODE_JUMP_RIGHT = 11;
    private static final int ACTION_WAIT_DIALOG_DISMISS = 12;
    private static final int ACTION_FRESH_LEVEL = 13;
    private static final int ACTION_RETRY_LEVEL = 14;
    private static final int ACTION_UFO_FLY_HPY = 15;
    private static final int ACTION_DO = 16;
    private static final int ACTION_SHOW_MESSAGE = 17;
    private static final int ACTION_COMPLETE_NEAR_LAND = 18;
    private static final int ACTION_SILENTLY_KILL_STACK = 19;
    private static final int ACTIONDO_GAMEOVER = 1;
    private static final int ACTIONDO_STORY_COMPLETE = 0;

    public StackEmUp() {
        // Frame index of the first idle frame of type 14. Its rectangle supplies the node width
        // and height, at [4] and [5], and the y offset, at [1], that sets the stacking spacing.
        final int kind = Engine.typeInfo[14][2] + Engine.animScripts[Engine.animIdle][0];
        StackEmUp.nodeWidth = Engine.frameRects[kind][4];
        StackEmUp.nodeHeight = Engine.frameRects[kind][5];
        // swingScale is half the node width in fixed point. maxSwing is 2.5 times that: for a 40
        // px width, 20480 and 51200.
        StackEmUp.swingScale = StackEmUp.nodeWidth << 10 >> 1;
        StackEmUp.maxSwing = StackEmUp.swingScale * 2560 >> 10;
        // For a 40 px node, 40 << 10 = 40960. farDistance is then 20480 - 2560 = 17920 (17.5 px),
        // midDistance is 20480 - 5120 = 15360 (15 px), nearDistance is 10240 (10 px), and
        // touchDistance is 5120 (5 px).
        StackEmUp.farDistance = (StackEmUp.nodeWidth << 10) / 2 - (StackEmUp.nodeWidth << 10) / 16;
        StackEmUp.midDistance = (StackEmUp.nodeWidth << 10) / 2 - (StackEmUp.nodeWidth << 10) / 8;
        StackEmUp.nearDistance = (StackEmUp.nodeWidth << 10) / 2 - (StackEmUp.nodeWidth << 10) / 4;
        StackEmUp.touchDistance = (StackEmUp.nodeWidth << 10) / 8;
        // The arrays are static and created once, so building the scene again reuses them. Their
        // size of 20 matches the cap on listed stack nodes that the landing code keeps.
        if (StackEmUp.swingOffsets == null) {
            StackEmUp.swingOffsets = new int[20];
        }
        if (StackEmUp.swingFlags == null) {
            StackEmUp.swingFlags = new boolean[20];
        }
        if (StackEmUp.swingSmoothed == null) {
            StackEmUp.swingSmoothed = new int[20];
        }
        if (StackEmUp.swingTargets == null) {
            StackEmUp.swingTargets = new int[20];
        }
        StackEmUp.stackSpacing = -(Engine.frameRects[kind][1] << 10);
        // The y offset from the top node at which action 6 and action 9 aim: one spacing above it
        // plus 2 px in fixed point.
        StackEmUp.stackTopOffsetY = -StackEmUp.stackSpacing + 2048;
        final short ufoKind = Engine.typeInfo[16][2];
        // Negative fixed-point offset that places the flying node above a stack top, using the
        // node height and the flying node's frame height and y offset. It is added to the target
        // heights in loadLevel and onStackResult.
        StackEmUp.ufoOffsetY = -(StackEmUp.nodeHeight + Engine.frameRects[ufoKind][5] + Engine.frameRects[ufoKind][1] << 10);
        // Left-facing glider frame. The following frame index is the right-facing one, which is
        // why gliderKind is incremented before the right pair is read.
        int gliderKind = Engine.typeInfo[13][2] + Engine.animScripts[0][0];
        final short leftWidth = Engine.frameRects[gliderKind][4];
        final short leftOffset = Engine.frameRects[gliderKind][0];
        // A leftward pass starts just off the right edge and ends just off the left edge, a rightward
        // pass the other way round. swapSide puts the start into posX and passes the end as the x the
        // glider moves to.
        StackEmUp.leftStartX = StackEmUp.screenWidth - leftOffset << 10;
        StackEmUp.leftEndX = -(leftWidth + leftOffset << 10);
        gliderKind++;
        final short rightWidth = Engine.frameRects[gliderKind][4];
        final short rightOffset = Engine.frameRects[gliderKind][0];
        StackEmUp.rightStartX = -(rightWidth + rightOffset << 10);
        StackEmUp.rightEndX = StackEmUp.screenWidth - rightOffset << 10;
        // These offsets are the same values update sets while the glider holds a node. update
        // switches them to 0 and 0 otherwise, and sets needsInit whenever they change.
        super.offsetX = 54;
        super.offsetY = 1;
        super.zoom = 49;
        super.zoom |= 4;
        super.zoom |= 72;
        super.autoActivate = true;
        super.spawnY = -6399; super.animFrame = 2132000; super.animStep = 16772096; super.pageIndex = -1; super.pageCount = 16711680; super.sliderValue = -254; super.posX = 2132000; super.posY = 16772096; super.posZ = -1; super.widthHint = 16711680; super.heightHint = -5758; super.padLeft = 2132000; super.padTop = 16772096; super.padRight = -1; super.padBottom = 16711680; super.titleId = 69; super.lastHelpPage = 45; super.firstHelpPage = 45; super.doneHard = true; super.doneEasy = false;
        // Fixed default name and score tables, with the highest score first.
        super.pilotNames = new String[] { "KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS" };
        super.pilotScores = new String[] { "4800", "4400", "4000", "3600", "3200", "2800", "2400", "2000", "1600", "1200" };
        super.rankNames = new String[] { "KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS" };
        super.rankScores = new String[] { "4800", "4400", "4000", "3600", "3200", "2800", "2400", "2000", "1600", "1200" };
    }

    /** Ставит действие в хвост очереди; при полной очереди действие отбрасывается. */
    private static void enqueueAction(final int type, final int arg, final int delay) {
        // With 16 triples already queued the new action is dropped, which can break a multi-step
        // sequence. This is why sequences are short and why collapses clear the queue first.
        if (StackEmUp.queueCount == 16) {
            return;
        }
        ++StackEmUp.queueCount;
        StackEmUp.commandQueue[StackEmUp.queueTail] = type;
        StackEmUp.commandQueue[StackEmUp.queueTail + 1] = arg;
        StackEmUp.commandQueue[StackEmUp.queueTail + 2] = delay;
        // Wraps the tail after the last triple: offset 45 becomes 48 and then 0.
        if ((StackEmUp.queueTail += 3) >= 48) {
            StackEmUp.queueTail = 0;
        }
    }

    /**
     * There is no emptiness check here. Every caller runs it only while queueCount > 0: the
     * clearing loops and the stop path of the queue loop.
     */
    private static void dequeueAction() {
        if ((StackEmUp.queueHead += 3) >= 48) {
            StackEmUp.queueHead = 0;
        }
        --StackEmUp.queueCount;
    }

    /**
     * Fills shared text buffer 3 and opens an Engine message box whose flag p and value h depend
     * on the type. Types 0 and 1 come from actions 0 and 1, and types 2, 3 and 4 come from action
     * 17. Any other type returns without a box.
     */
    private void showStatusDialog(final int type) {
        StringBuffer t = Engine.textBuffers[3]; t.setLength(0);
        boolean p = true;
        int h = 0;
        switch (type) {
        case 0:
            t.append(LocaleStrings.strings[106]);
            break;
        case 1:
            // Game over shows a plain text in hard mode. In normal mode it appends super.frames,
            // which this class uses as the score.
            if (GameScene.hardMode) {
                p = false;
                h = 2;
                t.append(LocaleStrings.strings[105]);
            }
            else {
                p = false;
                h = 3;
                t.append(LocaleStrings.strings[78]);
                t.append(super.frames);
            }
            break;
        case 2:
            p = false;
            h = 6;
            t.append(LocaleStrings.strings[109]);
            // Reaching the end of the hard levels sets this scene's unlock bit in
            // MenuState.enabledMask, if it is not set already, and then saves progress.
            if ((MenuState.enabledMask & 1 << super.unlockBit) == 0x0) {
                MenuState.enabledMask |= 1 << super.unlockBit;
            }
            Engine.saveProgress();
            break;
        case 3:
            p = true;
            h = 1;
            t.append(LocaleStrings.strings[108]);
            break;
        case 4:
            p = true;
            h = 1;
            t.append(LocaleStrings.strings[107]);
            break;
        default:
            return;
        }
        Engine.showMessage(42, 16, 22 + StackEmUp.screenHeight, 16, -1, h, p);
    }

    public final boolean enter(final boolean first, final boolean repeat, final int growth) {
        // repeat selects hard mode. A first entry also resets game state and queues action 13,
        // with a delay of 300 in normal mode and 0 in hard mode. Later entries only restore the
        // camera and message slots.
        GameScene.hardMode = repeat;
        resetCamera(first);
        if (first) {
            // Clears the live counts of background fliers, because clearSprites also drops the
            // sprites those counts track.
            for (int i = StackEmUp.blockLimits.length - 1; i >= 0; --i) {
                StackEmUp.blockLimits[i][1] = 0;
            }
            StackEmUp.dropListHead = -1;
            Engine.clearSprites();
            StackEmUp.movingLeft = true;
            super.level = 0;
            super.lives = 3;
            super.frames = 0;
            if (StackEmUp.commandQueue == null) {
                StackEmUp.commandQueue = new int[48];
            }
            StackEmUp.queueHead = 0;
            StackEmUp.queueTail = 0;
            StackEmUp.queueCount = 0;
            StackEmUp.topNode = -1;
            StackEmUp.stackHead = -1;
            StackEmUp.droppingNode = -1;
            StackEmUp.carriedNode = -1;
            StackEmUp.flyingNode = -1;
            StackEmUp.driftX = 0;
            StackEmUp.driftY = 0;
            this.enqueueAction(13, super.level, (!GameScene.hardMode) ? 300 : 0);
        }
        Engine.setState(-1, 2);
        super.needsInit = true;
        return true;
    }

    private static void resetCamera(final boolean first) {
        // Always clears both message slots, so no pop-up survives re-entry. Only a first entry
        // rebuilds the viewport and world size.
        if (StackEmUp.messageSlots == null) {
            StackEmUp.messageSlots = new int[2][6];
        }
        for (int i = 0; i < 2; ++i) {
            StackEmUp.messageSlots[i][5] = -1;
        }
        if (first) {
            Engine.setViewport(22, StackEmUp.screenWidth, StackEmUp.screenHeight);
            Engine.cameraY = 0;
            Engine.cameraX = 0;
            Engine.worldWidth = StackEmUp.screenWidth;
            // The ground line sits half of the ground sprite's visible height (height minus inset)
            // above the world bottom. The world starts exactly one play area tall.
            StackEmUp.groundY = (Engine.worldHeight = StackEmUp.screenHeight) - (Engine.groundSpriteHeight - Engine.groundSpriteInset >> 1);
            Engine.centerOn(StackEmUp.screenWidth >> 1 << 10, Engine.worldHeight - (StackEmUp.screenHeight >> 1) << 10, false);
        }
        // Height of one background band in fixed point. update stacks the bands upward from the
        // ground.
        StackEmUp.stepFixed = Engine.layerHeight << 10;
        Engine.gravity = -4096;
        Engine.autoScroll = true;
    }

    /** Наводит камеру на экранную y; у верхнего края мир сдвигается вниз на {@link #scrollStep}. */
    private static void scrollTo(final int screenY) {
        // A target in the top half screen of the world means the stack is outgrowing it. The world
        // is then made scrollStep taller and every absolute y moves down by the same amount:
        // camera, ground, limits, sprites and queued targets. With a 300 px area, a target at y
        // 100 grows the world by 600 and the target becomes 700.
        int y = screenY;
        if (y < StackEmUp.screenHeight >> 1) {
            Engine.worldHeight += StackEmUp.scrollStep;
            Engine.cameraY += StackEmUp.scrollStep;
            StackEmUp.groundY += StackEmUp.scrollStep;
            y += StackEmUp.scrollStep;
            StackEmUp.scrollFloor += StackEmUp.scrollStep << 10;
            StackEmUp.scrollCeiling += StackEmUp.scrollStep << 10;
            Engine.scrollTargetY += StackEmUp.scrollStep << 10;
            for (int j = Engine.firstSprite; j >= 0; j = Engine.nextSprite[j]) {
                Engine.posY[j] += StackEmUp.scrollStep << 10;
                Engine.lastY[j] += StackEmUp.scrollStep << 10;
            }
            // Walks the live triples from the head. Only actions 5 and 15 carry an absolute y as
            // their argument, so only those are shifted, and the index wraps at the end of the
            // 48-int buffer.
            int idx = StackEmUp.queueHead;
            int counter = 0;
            while (counter < StackEmUp.queueCount) {
                if (idx >= StackEmUp.commandQueue.length) {
                    idx = 0;
                }
                switch (StackEmUp.commandQueue[idx]) {
                case 5:
                case 15:
                    StackEmUp.commandQueue[idx + 1] += StackEmUp.scrollStep << 10;
                    break;
                default:
                    break;
                }
                ++counter;
                idx += 3;
            }
        }
        // Clamps the new target to the floor, and to the ceiling while capped. The result becomes
        // cameraY, which update passes to Engine.centerOn every frame.
        if (y > StackEmUp.scrollFloor >> 10) {
            y = StackEmUp.scrollFloor >> 10;
        }
        if (StackEmUp.scrollCapped && y < (StackEmUp.scrollCeiling >> 10)) {
            y = StackEmUp.scrollCeiling >> 10;
        }
        StackEmUp.cameraY = y << 10;
    }

    private void loadLevel(int level, final boolean fresh) {
        // Emptying the queue here discards whatever followed the action 13 or 14 that called this
        // method, including that action's own triple. This is why those cases leave the queue loop
        // at once.
        if (StackEmUp.commandQueue == null) {
            StackEmUp.commandQueue = new int[48];
        }
        StackEmUp.queueHead = 0;
        StackEmUp.queueTail = 0;
        StackEmUp.queueCount = 0;
        // Levels past the last one replay the last level: index 3 becomes 2.
        if (level >= StackEmUp.levelCount) {
            level = StackEmUp.levelCount - 1;
        }
        super.level = level;
        if (fresh) {
            super.lives = 3;
        }
        StackEmUp.scrollSpeed = 6144;
        StackEmUp.trailOn = false;
        StackEmUp.chatterOn = true;
        // Hard mode flags every sprite whose state is not 2, except the flying node. Normal mode
        // flags only the glider and its node. Bit 4 is the same flag this class sets on every
        // sprite it stops tracking.
        if (GameScene.hardMode) {
            int ch = Engine.firstSprite;
            while (ch >= 0) {
                if (Engine.state[ch] != 2 && ch != StackEmUp.flyingNode) {
                    Engine.flags[ch] |= 4L;
                }
                ch = Engine.nextSprite[ch];
            }
        }
        else {
            if (StackEmUp.droppingNode >= 0) {
                Engine.flags[StackEmUp.droppingNode] |= 4L;
            }
            if (StackEmUp.carriedNode >= 0) {
                Engine.flags[StackEmUp.carriedNode] |= 4L;
            }
        }
        // A fresh stack is one base node of type 14 at the centre of the ground. It is at once
        // stackHead and topNode, so the counts restart at 1.
        StackEmUp.stackCount = 1;
        StackEmUp.maxStackCount = 1;
        StackEmUp.archivedCount = 0;
        StackEmUp.nodeCount = 1;
        StackEmUp.stackHead = (StackEmUp.topNode = Engine.spawn(14, Engine.worldWidth >> 1, StackEmUp.groundY, Engine.animIdle, 0, 0, 0));
        StackEmUp.swingPhase = 0;
        // 2048 is the resting tilt, 2 phase steps per update. Slot 0 has no offset or sway, so the
        // base stands still until more nodes land.
        StackEmUp.tiltCurrent = 2048;
        StackEmUp.tiltTarget = 2048;
        StackEmUp.swingOffsets[0] = 0;
        StackEmUp.swingSmoothed[0] = 0;
        StackEmUp.swingTargets[0] = 0;
        StackEmUp.lastSide = 0;
        StackEmUp.baseX = Engine.posX[StackEmUp.stackHead];
        // Camera target with the ground at the bottom of the view: world height minus half the
        // play area, in fixed point.
        StackEmUp.scrollFloor = (Engine.worldHeight - (StackEmUp.screenHeight >> 1) << 10);
        StackEmUp.scrollCapped = false;
        // In hard mode above level 0 the camera is not recentred. It stays where it was following
        // the flying node, and the queued action 5 brings it back.
        if (!GameScene.hardMode || level == 0) {
            Engine.centerOn(0, StackEmUp.cameraY = StackEmUp.scrollFloor, false);
        }
        StackEmUp.carriedNode = -1;
        StackEmUp.droppingNode = -1;
        StackEmUp.gliderHeld = false;
        StackEmUp.gliderPlaced = false;
        StackEmUp.dropPending = false;
        StackEmUp.pendingPlace = false;
        StackEmUp.fastSwing = false;
        StackEmUp.failureTriggered = false;
        StackEmUp.swayWarning = false;
        if (GameScene.hardMode) {
            // The flying node is spawned once and reused on later levels, and loadLevel's flagging
            // skips it.
            if (StackEmUp.flyingNode < 0) {
                StackEmUp.flyingNode = Engine.spawn(16, Engine.worldWidth >> 1, StackEmUp.groundY, 0, 1, 0, 0);
            }
            if (fresh) {
                // Height where the top of a finished stack would be: (target - 1) spacings above
                // the ground plus ufoOffsetY. Level 0 with target 7 gives six spacings. The queue
                // then shows the flying node, flies it there, pauses 500, returns to the ground,
                // pauses 500 and shows dialog 3.
                final int targetY = (StackEmUp.groundY << 10) - (StackEmUp.levelTargets[level] - 1) * StackEmUp.stackSpacing + StackEmUp.ufoOffsetY;
                this.enqueueAction(5, Engine.posY[StackEmUp.flyingNode], 0);
                this.enqueueAction(15, targetY, 500);
                this.enqueueAction(5, StackEmUp.groundY << 10, 500);
                this.enqueueAction(17, 3, 0);
            }
        }
        else {
            this.enqueueAction(17, 4, 0);
        }
        // Every level ends its setup by aiming the camera above the top node and launching the
        // first glider.
        this.enqueueAction(6, 0, 0);
        this.enqueueAction(9, 0, 0);
        // Refreshes the values the base class displays. cursorX is the life count clamped at 0. In
        // hard mode anchorX is the number of nodes still needed and targetX is a fixed constant;
        // in normal mode they carry the stack count and the score.
        super.cursorX = ((super.lives < 0) ? 0 : super.lives);
        if (GameScene.hardMode) {
            super.targetX = 536870912;
            super.anchorX = StackEmUp.levelTargets[super.level] - StackEmUp.stackCount;
        }
        else {
            super.targetX = super.frames;
            super.anchorX = StackEmUp.stackCount;
        }
        // Sets together the three low bits that other paths set one at a time: 1 on a lost life,
        // and 2 and 4 on scoring and stack changes.
        super.timer |= 7;
    }

    /** Амплитуда качки узла {@code index} с учётом узлов, уже ушедших из стопки вниз. */
    private static int computeSwing(final int index) {
        // The amplitude grows linearly with height, counting archived nodes below, as swingScale *
        // (index + archivedCount) / stackCount. The << 8 keeps precision through the division.
        // With swingScale 20480, stackCount 4, index 2 and nothing archived, the result is 10240.
        // update calls it with -1 for the bottom listed node.
        return (StackEmUp.swingScale << 8) / StackEmUp.stackCount * (index + StackEmUp.archivedCount) >> 8;
    }

    private static void swapSide(final boolean dropNode) {
        // Flips direction at the end of each pass. When dropNode is set, the glider also drops by
        // stackStep and the drop is counted. update passes stackCount > 1, so above a lone base
        // node the glider never lowers.
        StackEmUp.movingLeft = !StackEmUp.movingLeft;
        int positionY = Engine.posY[StackEmUp.droppingNode];
        if (dropNode) {
            positionY = (Engine.posY[StackEmUp.droppingNode] += StackEmUp.stackStep);
            ++StackEmUp.dropCount;
        }
        int x;
        int endX;
        if (StackEmUp.movingLeft) { x = StackEmUp.leftStartX; endX = StackEmUp.leftEndX; }
        else { x = StackEmUp.rightStartX; endX = StackEmUp.rightEndX; }
        // The glider jumps to the start x of the new side and Engine.moveTo sends it toward the
        // far end at speed 6144 with the glider animation for that side. update treats zero
        // velocity as arrival.
        Engine.posX[StackEmUp.droppingNode] = x;
        final int kind = selectNodeKind(13, StackEmUp.movingLeft, 1);
        Engine.moveTo(StackEmUp.droppingNode, endX, positionY, 6144, kind, 0);
        // While the carried node is still attached, it is turned to the new side's hold animation.
        if (StackEmUp.carriedNode >= 0 && Engine.next[StackEmUp.droppingNode] == StackEmUp.carriedNode) {
            Engine.setAnim(StackEmUp.carriedNode, selectNodeKind(Engine.type[StackEmUp.carriedNode], StackEmUp.movingLeft, 1), 0, false);
        }
        // Re-aims the camera with the new drop count. Action 6 lowers its target by half a
        // stackStep per drop.
        enqueueAction(6, StackEmUp.dropCount, 0);
    }

    /** Each wipe costs a third of the points. */
    private static int scaleByDrops(final int points) {
        // With integer division, 1000 points give 1000, 667, 334 and 0 after zero to three drops.
        // Beyond three drops the result turns negative.
        return points - points * StackEmUp.dropCount / 3;
    }

    private void onStackResult(final boolean correct, final boolean perfect) {
        // correct is playerTurn at the moment of landing, so a true value means a good node has
        // joined the stack. It switches to its idle pose, and the score grows by 1000 for a
        // centred landing or 100 otherwise, before drop scaling.
        super.timer |= 2;
        if (correct) {
            Engine.setAnim(StackEmUp.carriedNode, selectNodeKind(Engine.type[StackEmUp.carriedNode], false, 2), 0, false);
            super.timer |= 4;
            if (perfect) { super.frames += this.scaleByDrops(1000); }
            else { super.frames += this.scaleByDrops(100); }
            super.timer |= 4;
            // A hard-mode level is done once the stack reaches its target. Before the last level,
            // the flying node climbs to the next target, the stack is removed without effects and
            // the next level loads fresh. After the last level, the camera is capped, the faster
            // flying node leaves upward, dialog 2 unlocks and saves, and action 16 with argument 0
            // finishes the scene.
            if (GameScene.hardMode && StackEmUp.stackCount >= StackEmUp.levelTargets[super.level]) {
                this.enqueueAction(2, 500, 0);
                if (super.level < StackEmUp.levelCount - 1) {
                    final int targetY = (StackEmUp.groundY << 10) - (StackEmUp.levelTargets[super.level + 1] - 1) * StackEmUp.stackSpacing + StackEmUp.ufoOffsetY;
                    this.enqueueAction(5, Engine.posY[StackEmUp.flyingNode], 0);
                    this.enqueueAction(15, targetY, 500);
                    this.enqueueAction(19, 0, 0);
                    this.enqueueAction(13, super.level + 1, 0);
                }
                else {
                    StackEmUp.scrollCeiling = Engine.posY[StackEmUp.flyingNode] - (StackEmUp.stackHeightLimit - (StackEmUp.screenHeight >> 1) << 10);
                    StackEmUp.scrollCapped = true;
                    StackEmUp.scrollSpeed = 9216;
                    this.enqueueAction(15, Engine.posY[StackEmUp.flyingNode] - (StackEmUp.stackHeightLimit + Engine.height[StackEmUp.flyingNode] << 10), 0);
                    this.enqueueAction(19, 0, 0);
                    this.enqueueAction(17, 2, 0);
                    this.enqueueAction(16, 0, 0);
                }
            }
            else {
                // Otherwise play continues: the camera shows the new node, pauses 400, re-aims
                // above the top and launches the next glider.
                this.enqueueAction(5, Engine.posY[StackEmUp.carriedNode], 400);
                this.enqueueAction(6, 0, 0);
                this.enqueueAction(9, 0, 0);
            }
        }
        else {
            // For a wrong node, the top 3 stack nodes wobble. The node bounces off toward the side
            // the glider was heading for (overhangX gives the bounce its side), the camera follows
            // it, and then the top 3 nodes are knocked off.
            StackEmUp.overhangX = StackEmUp.movingLeft ? -1 : 1;
            this.enqueueAction(8, 3, 0);
            this.enqueueAction((StackEmUp.movingLeft ? 10 : 11), StackEmUp.carriedNode, 100);
            this.enqueueAction(5, Engine.posY[StackEmUp.carriedNode], 500);
            this.enqueueAction(4, 3, 0);
            this.enqueueAction(3, StackEmUp.topNode, 400);
            this.enqueueAction(6, 0, 0);
            this.enqueueAction(9, 0, 0);
        }
    }

    @Override
    public final void update() {
        // Gravity is set again every update because other scenes may change this shared Engine
        // field.
        Engine.fullRedraw = true;
        Engine.gravity = -4096;
        for (int i = 0; i < 2; ++i) {
            if (StackEmUp.messageSlots[i][5] != -1) {
                // Each update the box moves half the remaining distance, so it eases in. With >> 1
                // a gap of +1 gives a delta of 0, which counts as arrival, while a gap of -1 still
                // gives -1.
                final int delta = StackEmUp.messageSlots[i][4] - StackEmUp.messageSlots[i][3] >> 1;
                StackEmUp.messageSlots[i][3] += delta;
                switch (StackEmUp.messageSlots[i][5]) {
                case 0:
                    if (delta == 0) {
                        StackEmUp.messageSlots[i][5] = 1;
                        StackEmUp.messageSlots[i][2] = 500;
                    }
                    break;
                case 1:
                    // The hold timer starts at 500 and drops 67 per update, reaching 31 after 7
                    // updates and -36 on the 8th, when the box starts sliding out to the left.
                    if ((StackEmUp.messageSlots[i][2] -= 67) <= 0) {
                        StackEmUp.messageSlots[i][5] = 2;
                        StackEmUp.messageSlots[i][4] = -(StackEmUp.messageSlots[i][1] >> 1);
                    }
                    break;
                case 2:
                    if (delta == 0) {
                        StackEmUp.messageSlots[i][5] = -1;
                    }
                    break;
                default:
                    break;
                }
            }
        }
        // In hard mode, with the code-entry and debug options on and key bit 0x8000 pressed while
        // Engine is idle, the level is skipped: the queue is cleared and the next level or the
        // ending is queued.
        if (GameScene.hardMode && !Engine.isBusy() && MenuState.codeEntryOn && MenuState.debugOn && (Engine.keys & 0x8000) != 0x0) {
            while (StackEmUp.queueCount > 0) {
                this.dequeueAction();
            }
            if (super.level < StackEmUp.levelCount - 1) {
                this.enqueueAction(13, super.level + 1, 0);
            }
            else {
                this.enqueueAction(17, 2, 0);
                this.enqueueAction(16, 0, 0);
            }
            return;
        }
        // Фоновые объекты: не больше одного на каждую полосу высоты над землёй.
        final int colorCount = StackEmUp.colors.length - 1;
        // Scans bands stepFixed tall, from the ground upward. Each band gets at most one new flier
        // per update, placed at a random y inside it. A band whose bottom would be above 0 is
        // clamped, and the last band always reaches up to 0.
        int minY = StackEmUp.groundY << 10;
        int maxY = minY - StackEmUp.stepFixed;
        for (int k = 0; k < colorCount && minY > 0; ++k) {
            if (maxY < 0) {
                maxY = 0;
            }
            if (k == colorCount - 1) {
                maxY = 0;
            }
            final int limitIdx = StackEmUp.slotTable[k][Engine.random(StackEmUp.slotTable[k].length)];
            int type;
            int node;
            // A spawn happens only when the band's chosen row is under its maximum and
            // Engine.spawn returns a valid index. The row's live count is incremented only on
            // success.
            if (limitIdx >= 0 && StackEmUp.blockLimits[limitIdx][1] < StackEmUp.blockLimits[limitIdx][2]
                    && (node = Engine.spawn(type = StackEmUp.blockLimits[limitIdx][0], 0, 0, 0, 0, 0, 2)) >= 0) {
                StackEmUp.dropListHead = Engine.link(StackEmUp.dropListHead, node);
                Engine.posY[node] = maxY + Engine.random(minY - maxY);
                int px = Engine.posX[node];
                int py = Engine.posY[node];
                int vx = 0;
                // Each type starts one sprite width beyond one screen edge and is sent past the
                // other with Engine.moveTo, with a small random y offset. Types 11 and 20 always
                // move the same way, while 17, 18 and 19 pick a side at random.
                switch (type) {
                case 11:
                    Engine.setAnim(node, Engine.animFloater, 0, false);
                    vx = 3072;
                    Engine.posX[node] = -(Engine.width[node] << 10);
                    px = Engine.screenWidth + Engine.width[node] << 10;
                    py += Engine.random(24) - 12 << 10;
                    Engine.flags[node] |= 2L;
                    break;
                case 17:
                    Engine.setAnim(node, Engine.animFlock, Engine.random(StackEmUp.flockAVariants) * 3, false);
                    vx = 1024 + Engine.random(3072);
                    if ((Engine.random(2) & 0x1) == 0x0) {
                        Engine.posX[node] = -(Engine.width[node] << 10);
                        px = Engine.screenWidth + Engine.width[node] << 10;
                        Engine.flags[node] |= 2L;
                        break;
                    }
                    Engine.posX[node] = Engine.screenWidth + Engine.width[node] << 10;
                    px = -(Engine.width[node] << 10);
                    Engine.flags[node] |= 2L;
                    break;
                case 18:
                    Engine.setAnim(node, Engine.animFlock, Engine.random(StackEmUp.flockBVariants) * 3, false);
                    vx = 1024 + Engine.random(3072);
                    if ((Engine.random(2) & 0x1) == 0x0) {
                        Engine.posX[node] = -(Engine.width[node] << 10);
                        px = Engine.screenWidth + Engine.width[node] << 10;
                    } else {
                        Engine.posX[node] = Engine.screenWidth + Engine.width[node] << 10;
                        px = -(Engine.width[node] << 10);
                    }
                    py += Engine.random(12) - 6 << 10;
                    Engine.flags[node] |= 2L;
                    break;
                case 19:
                    Engine.setAnim(node, Engine.animFlyer, 0, false);
                    vx = 1024 + Engine.random(3072);
                    if ((Engine.random(2) & 0x1) == 0x0) {
                        Engine.posX[node] = -(Engine.width[node] << 10);
                        px = Engine.screenWidth + Engine.width[node] << 10;
                    } else {
                        Engine.posX[node] = Engine.screenWidth + Engine.width[node] << 10;
                        px = -(Engine.width[node] << 10);
                    }
                    py += Engine.random(12) - 6 << 10;
                    Engine.flags[node] |= 2L;
                    break;
                case 20:
                    Engine.setAnim(node, Engine.animDrifter, 0, false);
                    vx = 2048;
                    Engine.posX[node] = Engine.screenWidth + Engine.width[node] << 10;
                    px = -(Engine.width[node] << 10);
                    py += Engine.random(24) - 12 << 10;
                    Engine.flags[node] |= 2L;
                    break;
                default:
                    break;
                }
                Engine.moveTo(node, px, py, vx, -1, -1);
                StackEmUp.blockLimits[limitIdx][1]++;
            }
            minY -= StackEmUp.stepFixed;
            maxY -= StackEmUp.stepFixed;
        }
        int nextDrop;
        // A flier whose velocity is zero has finished its crossing. It is flagged, unlinked and
        // subtracted from its blockLimits row. The switch maps types back to rows in the order 17,
        // 18, 20, 11, 19 and must stay in step with blockLimits.
        for (int node = StackEmUp.dropListHead; node >= 0; node = nextDrop) {
            nextDrop = Engine.next[node];
            if (Engine.velX[node] == 0 && Engine.velY[node] == 0) {
                Engine.flags[node] |= 4L;
                StackEmUp.dropListHead = Engine.unlink(StackEmUp.dropListHead, node);
                int k;
                switch (Engine.type[node]) {
                case 11:
                    k = 3;
                    break;
                case 17:
                    k = 0;
                    break;
                case 18:
                    k = 1;
                    break;
                case 19:
                    k = 4;
                    break;
                case 20:
                    k = 2;
                    break;
                default:
                    k = -1;
                    break;
                }
                if (k >= 0) {
                    StackEmUp.blockLimits[k][1]--;
                }
            }
        }
        boolean unstable;
        // A lone node does not sway. Its tilt still eases halfway toward the target so a later
        // stack starts smoothly.
        if (StackEmUp.stackCount <= 1) {
            StackEmUp.tiltCurrent += StackEmUp.tiltTarget - StackEmUp.tiltCurrent >> 1;
            unstable = false;
        }
        else {
            final int side = Engine.sin(StackEmUp.swingPhase);
            boolean flipped = false;
            // Touching or crossing zero counts as a flip. A swing that reaches exactly 0 on both
            // sides therefore flips on each of those updates.
            if ((StackEmUp.lastSide <= 0 && side >= 0) || (StackEmUp.lastSide >= 0 && side <= 0)) {
                flipped = true;
            }
            StackEmUp.lastSide = side;
            int scaledLeft = StackEmUp.baseX;
            if (StackEmUp.archivedCount > 0) {
                // Once bottom nodes are archived, the listed base sways with the amplitude of the
                // archived node below it, computeSwing(-1), so the stack keeps swaying from a
                // point below the visible base.
                scaledLeft += side * computeSwing(-1) >> 10 >> 1;
            }
            int totalOffset = 0;
            int prev = StackEmUp.stackHead;
            int node = StackEmUp.stackHead;
            int slot = 0;
            int maxLeft = Engine.worldWidth >> 1 << 10;
            // Builds x values from the bottom up. Each node is placed at the previous node's x
            // plus its own offset and sway, so every sway adds to those below it. A slot starts
            // swaying at the first flip after it lands, but only if its offset is not zero.
            while (node >= 0) {
                StackEmUp.swingSmoothed[slot] += StackEmUp.swingTargets[slot] - StackEmUp.swingSmoothed[slot] >> 4;
                int scaled;
                if (StackEmUp.swingFlags[slot]) {
                    scaled = side * StackEmUp.swingSmoothed[slot] >> 10 >> 1;
                }
                else {
                    scaled = 0;
                }
                if (slot == 0) {
                    Engine.posX[node] = scaledLeft + StackEmUp.swingOffsets[slot] + scaled;
                }
                else {
                    Engine.posX[node] = Engine.posX[prev] + StackEmUp.swingOffsets[slot] + scaled;
                    maxLeft += StackEmUp.swingOffsets[slot];
                    if (slot == 1) {
                        StackEmUp.topX = Engine.posX[prev] + StackEmUp.swingOffsets[slot];
                    }
                }
                totalOffset += StackEmUp.swingOffsets[slot];
                if (!StackEmUp.swingFlags[slot] && flipped && StackEmUp.swingOffsets[slot] != 0) {
                    StackEmUp.swingFlags[slot] = true;
                }
                prev = node;
                node = Engine.next[node];
                ++slot;
            }
            // The summed offsets measure how far the top leans. Clamped to maxSwing, the lean sets
            // the target tilt between 2048 and 6144, so a lean of half maxSwing gives 4096, which
            // is 4 phase steps per update.
            int absTotal = Math.abs(totalOffset);
            if (absTotal > StackEmUp.maxSwing) { absTotal = StackEmUp.maxSwing; }
            if (StackEmUp.fastSwing) {
                StackEmUp.tiltTarget = 10240;
            }
            else {
                StackEmUp.tiltTarget = 2048 + (absTotal << 12) / StackEmUp.maxSwing;
            }
            StackEmUp.tiltCurrent += StackEmUp.tiltTarget - StackEmUp.tiltCurrent >> 1;
            StackEmUp.swingPhase += StackEmUp.tiltCurrent >> 10;
            if (StackEmUp.swingPhase >= 256) {
                StackEmUp.swingPhase -= 256;
            }
            // A lean of maxSwing, 1.25 node widths, makes the stack unstable and starts a collapse
            // below.
            unstable = (absTotal >= StackEmUp.maxSwing);
            // maxLeft is half the world width plus the offsets of slots above the base. The
            // desired base x is therefore the world centre minus the lean. In a 240 px world with
            // offsets summing to +20 px, the base creeps toward 100 px, half a pixel per update,
            // keeping the top near the centre.
            int desired = (Engine.worldWidth << 10) - maxLeft;
            if (StackEmUp.baseX != desired) {
                if (StackEmUp.baseX - desired > 0) {
                    if ((StackEmUp.baseX -= 512) <= desired) {
                        StackEmUp.baseX = desired;
                    }
                }
                else if ((StackEmUp.baseX += 512) >= desired) {
                    StackEmUp.baseX = desired;
                }
            }
        }
        // A collapse happens once per level. It clears the queue, wobbles and then drops every
        // listed node, bounces a pinned node if there is one, and follows the falling top. On the
        // last life it ends the game, otherwise it costs a life and retries the level.
        if (unstable && !StackEmUp.failureTriggered) {
            StackEmUp.failureTriggered = true;
            while (StackEmUp.queueCount > 0) {
                this.dequeueAction();
            }
            this.enqueueAction(8, -1, 0);
            this.enqueueAction(5, Engine.posY[StackEmUp.topNode], 1000);
            this.enqueueAction(4, -1, 0);
            if (StackEmUp.pendingPlace) {
                this.enqueueAction(10, StackEmUp.carriedNode, 0);
            }
            this.enqueueAction(3, StackEmUp.topNode, 400);
            if (super.lives == 0) {
                this.enqueueAction(1, 0, 0);
                this.enqueueAction(16, 1, 0);
            }
            else {
                this.enqueueAction(0, 0, 0);
                this.enqueueAction(14, super.level, 0);
            }
            // If the glider still holds the node, that node's state is set to 1, found through the
            // glider's next link. dropPending then keeps it from landing.
            if (StackEmUp.gliderHeld) {
                StackEmUp.gliderHeld = false;
                Engine.state[Engine.next[StackEmUp.droppingNode]] = 1;
            }
            StackEmUp.dropPending = true;
        }
        if (StackEmUp.droppingNode >= 0) {
            // A stopped glider has reached the end of its pass. If it still carries the node it
            // turns back, and the pressed keys in mask 12288 are cleared so they do not carry into
            // the new pass. An empty glider is flagged and forgotten.
            if (Engine.velX[StackEmUp.droppingNode] == 0 && Engine.velY[StackEmUp.droppingNode] == 0) {
                if (StackEmUp.gliderHeld) {
                    this.swapSide(StackEmUp.stackCount > 1);
                    Engine.clearKeys(12288);
                }
                else {
                    Engine.flags[StackEmUp.droppingNode] |= 4L;
                    StackEmUp.droppingNode = -1;
                }
            }
            else if (!StackEmUp.gliderHeld) {
                // An empty glider still in flight is dropped as soon as its current frame box is
                // completely outside the play area.
                final int anim = Engine.typeInfo[13][2] + Engine.animScripts[Engine.spriteState[StackEmUp.droppingNode]][Engine.animFrames[StackEmUp.droppingNode]];
                final int offW = Engine.width[StackEmUp.droppingNode], offH = Engine.height[StackEmUp.droppingNode];
                final int screenX = (Engine.posX[StackEmUp.droppingNode] >> 10) + Engine.frameRects[anim][0] - Engine.cameraX;
                final int screenY = (Engine.posY[StackEmUp.droppingNode] >> 10) + Engine.frameRects[anim][1] - Engine.cameraY;
                if (screenX < -offW || screenY < -offH || screenX > StackEmUp.screenWidth || screenY > StackEmUp.screenHeight) {
                    Engine.flags[StackEmUp.droppingNode] |= 4L;
                    StackEmUp.droppingNode = -1;
                }
            }
        }
        boolean busy;
        // The loop keeps working on the head action in the same update while an action rewrites
        // itself into another type: 0, 1 and 17 become 12, 6 becomes 5, 5 becomes 7 and 15 becomes
        // 3. It ends when an action waits or stops, so at most one action completes per update. A
        // non-empty queue also blocks player input below.
        if (StackEmUp.queueCount != 0) {
            boolean stop = false;
            boolean wait = false;
            queueLoop:
            while (StackEmUp.queueCount > 0 && !stop && !wait) {
                int tp = StackEmUp.commandQueue[StackEmUp.queueHead];
                int p1 = StackEmUp.commandQueue[1 + StackEmUp.queueHead];
                int p2 = StackEmUp.commandQueue[2 + StackEmUp.queueHead];
                switch (tp) {
                case 0: {
                    if (!MenuState.codeEntryOn || !MenuState.infiniteLives) {
                        --super.lives;
                    }
                    super.timer |= 1;
                    this.showStatusDialog(0);
                    tp = 12;
                    p1 = 0;
                    p2 = 0;
                    break;
                }
                case 1: {
                    this.showStatusDialog(1);
                    tp = 12;
                    p1 = 0;
                    p2 = 0;
                    break;
                }
                case 2: {
                    // A pause ends when the count reaches 0 or less. It still sets wait, so the
                    // next action starts in the following update.
                    p1 -= 67;
                    if (p1 <= 0) {
                        stop = true;
                    }
                    wait = true;
                    break;
                }
                case 3: {
                    if (p1 >= 0) {
                        // Follows a node with the camera, clamped to the floor. The camera counts
                        // as moving while the node is above the floor level plus half a screen and
                        // either has vertical speed or has flag bit 0x10000000, the bit the ground
                        // check clears on landing.
                        int followY = Engine.posY[p1];
                        if (followY > StackEmUp.scrollFloor) {
                            followY = StackEmUp.scrollFloor;
                        }
                        this.scrollTo(followY >> 10);
                        if (Engine.posY[p1] < StackEmUp.scrollFloor + (StackEmUp.screenHeight >> 1 << 10) && (Engine.velY[p1] != 0 || (Engine.flags[p1] & 0x10000000) != 0x0)) {
                            Engine.cameraMoving = true;
                        }
                        if (!Engine.cameraMoving) {
                            stop = true;
                        }
                    }
                    else {
                        stop = true;
                    }
                    // When the followed node is the flying node, arrival ends its trail, resumes
                    // chatter and spawns a type 5 burst at its position.
                    if (stop && p1 == StackEmUp.flyingNode) {
                        StackEmUp.trailOn = false;
                        StackEmUp.chatterOn = true;
                        Engine.spawn(5, Engine.posX[StackEmUp.flyingNode] >> 10, Engine.posY[StackEmUp.flyingNode] >> 10, Engine.animBurst, 2, 0, 0);
                    }
                    wait = true;
                    break;
                }
                case 4: {
                    // Drops the top p1 listed nodes. -1 or any count above nodeCount means all of
                    // them, which shows message 111 instead of 112. Each dropped node leaves at a
                    // random angle from 171 to 212, facing left below 192, and is unlinked from
                    // the stack.
                    if (p1 < 0 || p1 > StackEmUp.nodeCount) {
                        p1 = StackEmUp.nodeCount;
                    }
                    if (p1 == StackEmUp.nodeCount) {
                        showMessage(111);
                    }
                    else {
                        showMessage(112);
                    }
                    StackEmUp.fastSwing = false;
                    int index = 0;
                    int node = StackEmUp.stackHead;
                    while (node >= 0) {
                        final int nextNode = Engine.next[node];
                        if (index >= StackEmUp.nodeCount - p1) {
                            final int angle = 171 + Engine.random(42);
                            Engine.setKinematics(node, angle, 6144, 268435456, selectNodeKind(Engine.type[node], angle < 192, 0), 1);
                            StackEmUp.stackHead = Engine.unlink(StackEmUp.stackHead, node);
                        }
                        ++index;
                        node = nextNode;
                    }
                    if (p1 < StackEmUp.nodeCount) {
                        StackEmUp.stackCount -= p1;
                    }
                    else {
                        StackEmUp.stackCount = 0;
                    }
                    super.timer |= 4;
                    StackEmUp.nodeCount -= p1;
                    // Walks the remaining list to find the new top. An empty stack resets the
                    // camera floor to the world bottom, and a remaining top returns to idle.
                    StackEmUp.topNode = StackEmUp.stackHead;
                    for (node = StackEmUp.stackHead; node >= 0; node = Engine.next[node]) {
                        StackEmUp.topNode = node;
                    }
                    if (StackEmUp.stackHead < 0) {
                        StackEmUp.scrollFloor = (Engine.worldHeight - (StackEmUp.screenHeight >> 1) << 10);
                    }
                    if (StackEmUp.topNode >= 0) {
                        Engine.setAnim(StackEmUp.topNode, Engine.animIdle, 0, false);
                    }
                    stop = true;
                    break;
                }
                case 5: {
                    this.scrollTo(p1 >> 10);
                    tp = 7;
                    p1 = 0;
                    wait = true;
                    break;
                }
                case 6: {
                    tp = 5;
                    // With no drops the target is the top node's y plus stackTopOffsetY minus a quarter
                    // screen height (viewHeightFixed / 2). Each drop moves it down by half a
                    // stackStep, which matches the extra stackStep added per drop in swapSide.
                    p1 = Engine.posY[StackEmUp.topNode] + StackEmUp.stackTopOffsetY - (StackEmUp.viewHeightFixed - p1 * StackEmUp.stackStep >> 1);
                    break;
                }
                case 7: {
                    // Waits until Engine reports that the camera has stopped. Action 5 turns into
                    // this after it sets the target.
                    stop = !Engine.cameraMoving;
                    wait = true;
                    break;
                }
                case 8: {
                    // Marks the top p1 nodes, or all of them for -1 or an out-of-range count, with
                    // the wobble pose and sets fastSwing, so the tilt target jumps to 10240 until
                    // a drop or bounce clears it.
                    if (p1 < 0 || p1 > StackEmUp.nodeCount) {
                        p1 = StackEmUp.nodeCount;
                    }
                    StackEmUp.fastSwing = true;
                    int loopCnt = 0;
                    for (int node = StackEmUp.stackHead; node >= 0; node = Engine.next[node]) {
                        if (loopCnt >= StackEmUp.nodeCount - p1) {
                            Engine.setAnim(node, selectNodeKind(Engine.type[node], false, 4), 0, false);
                        }
                        ++loopCnt;
                    }
                    stop = true;
                    break;
                }
                case 9: {
                    // Launches only when no glider exists. Otherwise it waits each update until
                    // the old glider is gone.
                    if (StackEmUp.droppingNode < 0) {
                        boolean turn = true;
                        // Up to three listed nodes the carried node is always good. Above that,
                        // hard mode uses the level's chance and normal mode the stack-height
                        // table.
                        if (StackEmUp.nodeCount > 3) {
                            if (GameScene.hardMode) {
                                turn = (Engine.random(StackEmUp.levelChances[super.level] * 10) > 9);
                            }
                            else {
                                turn = (Engine.random(100) >= StackEmUp.chanceByStack[Math.min(StackEmUp.stackCount / 10, StackEmUp.chanceByStack.length - 1)]);
                            }
                        }
                        // Flags every sprite in state 1, the state given to landed, bounced and
                        // dropped nodes, when each new glider starts.
                        for (int node = Engine.firstSprite; node >= 0; node = Engine.nextSprite[node]) {
                            if (Engine.state[node] == 1) {
                                Engine.flags[node] |= 4L;
                            }
                        }
                        if (StackEmUp.droppingNode >= 0) {
                            Engine.flags[StackEmUp.droppingNode] |= 4L;
                            if (Engine.next[StackEmUp.droppingNode] >= 0) {
                                Engine.flags[Engine.next[StackEmUp.droppingNode]] |= 4L;
                            }
                        }
                        // The glider flies one viewHeightFixed above the top node, offset by
                        // stackTopOffsetY, converted to pixels.
                        final int gliderY = Engine.posY[StackEmUp.topNode] + StackEmUp.stackTopOffsetY - StackEmUp.viewHeightFixed >> 10;
                        StackEmUp.playerTurn = turn;
                        int nodeType;
                        if (turn) {
                            nodeType = 14;
                        }
                        else {
                            nodeType = 15;
                        }
                        // The node and the glider are spawned at x 0 and attached. swapSide then
                        // gives the glider its start x and movement, and the attached node is
                        // moved onto the glider every update.
                        StackEmUp.carriedNode = Engine.spawn(nodeType, 0, gliderY, 0, 0, 0, 0);
                        StackEmUp.droppingNode = Engine.spawn(13, 0, gliderY, 0, 0, 0, 0);
                        Engine.state[StackEmUp.carriedNode] = 0;
                        Engine.state[StackEmUp.droppingNode] = 0;
                        Engine.attach(StackEmUp.carriedNode, StackEmUp.droppingNode);
                        StackEmUp.dropCount = 0;
                        StackEmUp.gliderHeld = true;
                        StackEmUp.gliderPlaced = false;
                        StackEmUp.dropPending = false;
                        this.swapSide(false);
                        stop = true;
                    }
                    wait = true;
                    break;
                }
                case 10:
                case 11: {
                    // Bounces the node with a good or bad pose, depending on playerTurn, on the
                    // side given by the action type. The launch angle is 171 for a negative
                    // overhangX and 213 otherwise. Bouncing a bad node away earns 500 points,
                    // scaled by drops.
                    final boolean left = tp == 10;
                    int kind2;
                    if (StackEmUp.playerTurn) {
                        kind2 = selectNodeKind(Engine.type[p1], left, 0);
                    }
                    else {
                        kind2 = selectNodeKind(Engine.type[p1], left, 5);
                    }
                    int angle;
                    if (StackEmUp.overhangX < 0) {
                        angle = 171;
                    }
                    else {
                        angle = 213;
                    }
                    Engine.flags[StackEmUp.carriedNode] |= 1L;
                    Engine.setKinematics(StackEmUp.carriedNode, angle, 6144, 268435456, kind2, 0);
                    StackEmUp.pendingPlace = false;
                    StackEmUp.fastSwing = false;
                    Engine.state[p1] = 1;
                    if (!StackEmUp.playerTurn) {
                        super.frames += this.scaleByDrops(500);
                        super.timer |= 2;
                    }
                    stop = true;
                    break;
                }
                case 12: {
                    stop = !Engine.isBusy();
                    wait = true;
                    break;
                }
                case 13: {
                    // loadLevel empties and refills the queue, so the loop must stop here without
                    // the usual stop or rewrite handling touching the new head.
                    this.loadLevel(p1, true);
                    break queueLoop;
                }
                case 14: {
                    this.loadLevel(p1, false);
                    break queueLoop;
                }
                case 15: {
                    // Sends the flying node straight up or down to y p1 and then turns into action
                    // 3, so the camera follows it until it arrives.
                    Engine.moveTo(StackEmUp.flyingNode, Engine.posX[StackEmUp.flyingNode], p1, StackEmUp.scrollSpeed, -1, -1);
                    StackEmUp.trailOn = true;
                    StackEmUp.chatterOn = false;
                    tp = 3;
                    p1 = StackEmUp.flyingNode;
                    break;
                }
                case 16: {
                    switch (p1) {
                    case 0: {
                        // Argument 0 ends the scene after the final level. Argument 1 is game
                        // over: in hard mode it leaves for the menu, and in normal mode it opens
                        // an overlay.
                        Engine.finishScene();
                        break;
                    }
                    case 1: {
                        if (GameScene.hardMode) {
                            Engine.inGame = false;
                            MenuState.leaveMenu(-1, -1);
                        }
                        else {
                            MenuState.startOverlay(124, 123, true, false);
                        }
                        break;
                    }
                    default:
                        break;
                    }
                    stop = true;
                    break;
                }
                case 17: {
                    this.showStatusDialog(p1);
                    tp = 12;
                    p1 = 0;
                    p2 = 0;
                    break;
                }
                case 18: {
                    // Settles a teetering landing after its wobble. It scores as a normal landing
                    // and then snaps the last listed node to exactly nearDistance from the one
                    // below, on the side it leaned: a gap of -16 px becomes -10 px for a 40 px
                    // node.
                    this.onStackResult(StackEmUp.playerTurn, false);
                    stop = true;
                    StackEmUp.fastSwing = false;
                    int last = StackEmUp.stackHead;
                    int belowLast = -1;
                    for (; Engine.next[last] >= 0; last = Engine.next[last]) {
                        belowLast = last;
                    }
                    final int gap = Engine.posX[last] - Engine.posX[belowLast];
                    int shift;
                    if (gap < 0) { shift = -StackEmUp.nearDistance; }
                    else { shift = StackEmUp.nearDistance; }
                    Engine.posX[last] = Engine.posX[belowLast] + shift;
                    // The player's node keeps the snap: the sway rebuilds x from its offset.
                    if (StackEmUp.playerTurn) {
                        StackEmUp.swingOffsets[StackEmUp.nodeCount - 1] = shift;
                    }
                    break;
                }
                case 19: {
                    for (int node = StackEmUp.stackHead; node >= 0; node = Engine.next[node]) {
                        Engine.flags[node] |= 4L;
                    }
                    StackEmUp.stackHead = -1;
                    StackEmUp.topNode = -1;
                    StackEmUp.stackCount = 0;
                    StackEmUp.archivedCount = 0;
                    StackEmUp.nodeCount = 0;
                }
                // fall through
                default:
                    stop = true;
                    break;
                }
                if (stop) {
                    // When a finished action has a delay, its triple is replaced by a pause with
                    // that many units instead of being dequeued. A delay of 500 then holds the
                    // queue for 8 updates at 67 units each.
                    if (tp != 2 && p2 > 0) {
                        StackEmUp.commandQueue[StackEmUp.queueHead] = 2;
                        StackEmUp.commandQueue[1 + StackEmUp.queueHead] = p2;
                        StackEmUp.commandQueue[2 + StackEmUp.queueHead] = 0;
                    }
                    else {
                        this.dequeueAction();
                    }
                }
                else {
                    StackEmUp.commandQueue[StackEmUp.queueHead] = tp;
                    StackEmUp.commandQueue[1 + StackEmUp.queueHead] = p1;
                    StackEmUp.commandQueue[2 + StackEmUp.queueHead] = p2;
                }
            }
            busy = true;
        }
        else {
            busy = false;
        }
        if (!busy) {
            if (StackEmUp.gliderHeld) {
                boolean placed = false;
                // Input matters only while the glider moves. Any key in mask 147456 releases the
                // node, but only while the glider is within half its width of the screen. The
                // release gives the glider a vertical velocity of -4096, and a bad node also gets
                // flag bit 1 before the general release code.
                if (Engine.velX[StackEmUp.droppingNode] != 0) {
                    boolean restoreSpeed = true;
                    if ((Engine.keys & 147456) != 0x0) {
                        Engine.clearKeys(147456);
                        if (Engine.posX[StackEmUp.droppingNode] > -(Engine.width[StackEmUp.droppingNode] << 9) && Engine.posX[StackEmUp.droppingNode] < StackEmUp.screenWidth + (Engine.width[StackEmUp.droppingNode] >> 1) << 10) {
                            placed = true;
                            Engine.setVelocity(StackEmUp.droppingNode, Engine.velX[StackEmUp.droppingNode], -4096, 0, -1, -1);
                            if (!StackEmUp.playerTurn) {
                                Engine.flags[StackEmUp.carriedNode] |= 1L;
                            }
                        }
                    }
                    else if ((Engine.keys & 0x1000) != 0x0 && StackEmUp.movingLeft) {
                        Engine.velX[StackEmUp.droppingNode] = -12288;
                        restoreSpeed = false;
                    }
                    else if ((Engine.keys & 0x2000) != 0x0 && !StackEmUp.movingLeft) {
                        Engine.velX[StackEmUp.droppingNode] = 12288;
                        restoreSpeed = false;
                    }
                    if (restoreSpeed) {
                        if (Engine.velX[StackEmUp.droppingNode] == -12288) {
                            Engine.velX[StackEmUp.droppingNode] = -6144;
                        }
                        else if (Engine.velX[StackEmUp.droppingNode] == 12288) {
                            Engine.velX[StackEmUp.droppingNode] = 6144;
                        }
                    }
                }
                if (!placed) {
                    // Несомый узел задел верх стопки, пока висит на планере.
                    final int anim2 = Engine.typeInfo[Engine.type[StackEmUp.topNode]][2] + Engine.animScripts[Engine.spriteState[StackEmUp.topNode]][Engine.animFrames[StackEmUp.topNode]];
                    final int topX2 = (Engine.posX[StackEmUp.topNode] >> 10) + Engine.frameRects[anim2][0];
                    final int topY = (Engine.posY[StackEmUp.topNode] >> 10) + Engine.frameRects[anim2][1];
                    final int topW = Engine.width[StackEmUp.topNode];
                    final int anim3 = Engine.typeInfo[Engine.type[StackEmUp.carriedNode]][2] + Engine.animScripts[Engine.spriteState[StackEmUp.carriedNode]][Engine.animFrames[StackEmUp.carriedNode]];
                    final int currX = (Engine.posX[StackEmUp.carriedNode] >> 10) + Engine.frameRects[anim3][0];
                    final int currY = (Engine.posY[StackEmUp.carriedNode] >> 10) + Engine.frameRects[anim3][1];
                    final int currW = Engine.width[StackEmUp.carriedNode];
                    // The carried node's bottom edge has reached the top node's frame and the two
                    // boxes overlap horizontally. The same collapse as an unstable stack is
                    // queued. The life is lost even when the node is a bad one.
                    if (currY + Engine.height[StackEmUp.carriedNode] >= topY && topX2 < currX + currW && (topX2 + topW >= currX)) {
                        placed = true;
                        this.enqueueAction(8, -1, 0);
                        this.enqueueAction(5, Engine.posY[StackEmUp.topNode], 1000);
                        this.enqueueAction(4, -1, 0);
                        this.enqueueAction(3, StackEmUp.topNode, 400);
                        if (super.lives == 0) {
                            this.enqueueAction(1, 0, 0);
                            this.enqueueAction(16, 1, 0);
                        }
                        else {
                            this.enqueueAction(0, 0, 0);
                            this.enqueueAction(14, super.level, 0);
                        }
                        StackEmUp.dropPending = true;
                        Engine.state[StackEmUp.carriedNode] = 1;
                    }
                }
                if (placed) {
                    // Releasing detaches the node and throws it along the glider's direction at
                    // the glider's horizontal speed, angle 138 when moving left and 246 otherwise.
                    // After two or more drops, dropPending is set, so the landing test never
                    // catches it.
                    Engine.detach(StackEmUp.carriedNode, StackEmUp.droppingNode);
                    Engine.flags[StackEmUp.carriedNode] |= 1L;
                    StackEmUp.gliderHeld = false;
                    StackEmUp.gliderPlaced = true;
                    if (StackEmUp.dropCount >= 2) {
                        StackEmUp.dropPending = true;
                    }
                    Engine.setKinematics(StackEmUp.carriedNode, (StackEmUp.movingLeft ? 138 : 246), Math.abs(Engine.velX[StackEmUp.droppingNode]), 805306369, selectNodeKind(Engine.type[StackEmUp.carriedNode], Engine.velX[StackEmUp.droppingNode] < 0, 0), 0);
                }
            }
            if (StackEmUp.droppingNode >= 0 && StackEmUp.topNode >= 0 && !StackEmUp.fastSwing) {
                int swingType = Engine.animIdle;
                int swingDelay = 0;
                boolean baseSwing = false;
                if (StackEmUp.gliderHeld) {
                    final int heldDX = Engine.posX[StackEmUp.droppingNode] - Engine.posX[StackEmUp.topNode] >> 10;
                    // Within two node widths the top node watches the glider. The delay is 0, 3
                    // or 6 depending on which third of that range it is in.
                    if (Math.abs(heldDX) < StackEmUp.nodeWidth << 1) {
                        swingType = Engine.animWatch;
                        // Integer division truncates toward zero, so the middle value 3 covers dx
                        // from -(w - 1) to w - 1, twice as wide as the other two bands. For w =
                        // 40, a dx of -50 gives 0, 10 gives 3 and 50 gives 6.
                        swingDelay = (heldDX / StackEmUp.nodeWidth + 1) * 3;
                        baseSwing = true;
                    }
                }
                Engine.setAnim(StackEmUp.topNode, swingType, swingDelay, baseSwing);
            }
            if (StackEmUp.gliderPlaced) {
                boolean lands = false;
                final int currY = Engine.posY[StackEmUp.carriedNode];
                // A node still in state 0 that has passed below the top node has missed. The
                // camera starts following it, and its state becomes 1 so this runs once.
                if (currY >= Engine.posY[StackEmUp.topNode] && Engine.state[StackEmUp.carriedNode] == 0) {
                    if (StackEmUp.playerTurn && StackEmUp.stackCount > 20) {
                        showMessage(113);
                    }
                    this.enqueueAction(3, StackEmUp.carriedNode, 0);
                    Engine.state[StackEmUp.carriedNode] = 1;
                }
                // Reaching the base's height ends the fall. A missed good node costs a life or
                // ends the game on the last life. A dodged bad node shows message 115 and earns
                // 500 scaled points. Both continue with a new glider.
                if (currY >= Engine.posY[StackEmUp.stackHead]) {
                    this.enqueueAction(2, 100, 0);
                    if (StackEmUp.playerTurn && super.lives == 0) {
                        this.enqueueAction(1, 0, 0);
                        this.enqueueAction(16, 1, 0);
                    }
                    else {
                        if (StackEmUp.playerTurn) {
                            if (StackEmUp.archivedCount == 0) {
                                showMessage(114);
                            }
                            this.enqueueAction(0, 0, 0);
                        }
                        else {
                            showMessage(115);
                            super.frames += this.scaleByDrops(500);
                            super.timer |= 4;
                        }
                        this.enqueueAction(6, 0, 0);
                        this.enqueueAction(9, 0, 0);
                    }
                }
                else if (Engine.state[StackEmUp.carriedNode] == 0 && !StackEmUp.dropPending) {
                    final int anim4 = Engine.typeInfo[Engine.type[StackEmUp.topNode]][2] + Engine.animScripts[Engine.spriteState[StackEmUp.topNode]][Engine.animFrames[StackEmUp.topNode]];
                    final int topX2 = (Engine.posX[StackEmUp.topNode] >> 10) + Engine.frameRects[anim4][0];
                    final int baseTopY = Engine.posY[StackEmUp.topNode] - StackEmUp.stackSpacing >> 10;
                    final int topW = Engine.width[StackEmUp.topNode];
                    final int spacingY = StackEmUp.stackSpacing >> 10;
                    final int hitX = Engine.posX[StackEmUp.carriedNode] >> 10;
                    final int hitY = Engine.posY[StackEmUp.carriedNode] >> 10;
                    // Lands when the carried node's pixel point lies inside the top node's frame
                    // width and within one spacing above the top node's y.
                    if (hitX >= topX2 && hitX <= topX2 + topW && hitY >= baseTopY && hitY <= baseTopY + spacingY) {
                        lands = true;
                    }
                    if (lands) {
                        Engine.setAnim(StackEmUp.topNode, Engine.animIdle, 0, false);
                        final int landedOn = StackEmUp.topNode;
                        // Snaps the node exactly one spacing above the top and stops it. Clearing
                        // flag bits 0x30000001 also keeps the ground check from landing it again.
                        Engine.posY[StackEmUp.carriedNode] = Engine.posY[StackEmUp.topNode] - StackEmUp.stackSpacing;
                        Engine.velX[StackEmUp.carriedNode] = 0;
                        Engine.velY[StackEmUp.carriedNode] = 0;
                        Engine.flags[StackEmUp.carriedNode] &= ~0x30000001L;
                        int result = 0;
                        boolean stays = true;
                        int overhang = Engine.posX[StackEmUp.carriedNode] - Engine.posX[StackEmUp.topNode];
                        final int absOverhang = Math.abs(overhang);
                        // Chooses the outcome by horizontal overhang; for a 40 px node: over 17.5
                        // px it falls off (2); over 15 px it teeters (3); over 10 px it is pulled
                        // in to exactly ±10 px; under 5 px a good node is centred and scores as
                        // perfect (1); otherwise the offset is kept as it is.
                        if (absOverhang > StackEmUp.farDistance) {
                            stays = false;
                            StackEmUp.overhangX = overhang;
                            result = 2;
                        }
                        else if (absOverhang > StackEmUp.midDistance) {
                            result = 3;
                        }
                        else if (absOverhang > StackEmUp.nearDistance) {
                            if (overhang < 0) { overhang = -StackEmUp.nearDistance; }
                            else { overhang = StackEmUp.nearDistance; }
                            Engine.posX[StackEmUp.carriedNode] = Engine.posX[StackEmUp.topNode] + overhang;
                        }
                        else if (absOverhang < StackEmUp.touchDistance && StackEmUp.playerTurn) {
                            overhang = 0;
                            Engine.posX[StackEmUp.carriedNode] = Engine.posX[StackEmUp.topNode];
                            showMessage(110);
                            result = 1;
                        }
                        if (stays) {
                            // Only good nodes join the list. A bad node that lands is handled by
                            // onStackResult, which knocks off the top three nodes.
                            if (StackEmUp.playerTurn) {
                                final int offset = overhang;
                                // Держим в стопке не больше 20 узлов: нижний уходит в архив.
                                if (StackEmUp.nodeCount >= 20) {
                                    // Archiving keeps every visible x in place. baseX moves to
                                    // slot 1's unswayed x, and slot 0's offset absorbs slot 1's
                                    // offset plus the shift, so the new slot 0 computes to the old
                                    // slot-1 position. The remaining slots then move down by one.
                                    final int shiftAmount = StackEmUp.baseX - StackEmUp.topX;
                                    StackEmUp.baseX = StackEmUp.topX;
                                    StackEmUp.swingOffsets[0] += StackEmUp.swingOffsets[1] + shiftAmount;
                                    for (int shift = 1; shift < 19; ++shift) {
                                        StackEmUp.swingOffsets[shift] = StackEmUp.swingOffsets[shift + 1];
                                        StackEmUp.swingFlags[shift] = StackEmUp.swingFlags[shift + 1];
                                        StackEmUp.swingSmoothed[shift] = StackEmUp.swingSmoothed[shift + 1];
                                    }
                                    final int newHead = Engine.unlink(StackEmUp.stackHead, StackEmUp.stackHead);
                                    Engine.flags[StackEmUp.stackHead] |= 4L;
                                    StackEmUp.stackHead = newHead;
                                    ++StackEmUp.archivedCount;
                                    --StackEmUp.nodeCount;
                                    // The camera floor follows the new bottom node, so the view
                                    // can no longer scroll down to the archived part.
                                    StackEmUp.scrollFloor = (Engine.posY[StackEmUp.stackHead] - (StackEmUp.screenHeight >> 1 << 10));
                                }
                                // The new node takes the slot after the last listed one. It waits
                                // for the next flip before swaying unless it is the first node on
                                // a lone base.
                                final int slot = StackEmUp.nodeCount;
                                StackEmUp.swingOffsets[slot] = offset;
                                if (StackEmUp.stackCount > 1) {
                                    StackEmUp.swingFlags[slot] = false;
                                }
                                else {
                                    StackEmUp.swingFlags[slot] = true;
                                }
                                StackEmUp.stackHead = Engine.link(StackEmUp.stackHead, StackEmUp.carriedNode);
                                ++StackEmUp.stackCount;
                                ++StackEmUp.nodeCount;
                                StackEmUp.topNode = StackEmUp.carriedNode;
                                if (StackEmUp.stackCount > StackEmUp.maxStackCount) {
                                    StackEmUp.maxStackCount = StackEmUp.stackCount;
                                }
                                if (StackEmUp.stackCount == 2) {
                                    // The second node starts the phase at 64, a quarter of the
                                    // 256-step cycle, so the sway does not begin from the sine's
                                    // zero point.
                                    StackEmUp.swingPhase = 64;
                                }
                                // The new slot starts at its full amplitude. Every target is
                                // recomputed because stackCount has changed, and the lower slots
                                // ease toward their smaller targets over later updates.
                                StackEmUp.swingSmoothed[slot] = computeSwing(slot);
                                int walkNode = StackEmUp.stackHead;
                                for (int walkIdx = 0; walkNode >= 0; walkNode = Engine.next[walkNode]) {
                                    StackEmUp.swingTargets[walkIdx] = computeSwing(walkIdx);
                                    ++walkIdx;
                                }
                            }
                            super.timer |= 4;
                        }
                        switch (result) {
                        case 0:
                        case 1: {
                            if (StackEmUp.playerTurn) {
                                // The node it landed on relaxes. onStackResult then scores or, for
                                // a bad node, knocks off the top three.
                                Engine.setAnim(landedOn, Engine.animCalm, 0, false);
                            }
                            this.onStackResult(StackEmUp.playerTurn, result == 1);
                            break;
                        }
                        case 2: {
                            int nextKind3;
                            // A good node falling off wobbles the top. It is pinned over the top
                            // at overhangX, then bounces toward that side while the camera
                            // follows. A bad node bounces first, and then the stack wobbles with
                            // the camera on the top.
                            if (StackEmUp.playerTurn) {
                                final boolean facing = Engine.spriteState[StackEmUp.carriedNode] == Engine.animFallLeft;
                                nextKind3 = selectNodeKind(Engine.type[StackEmUp.carriedNode], facing, 4);
                                this.enqueueAction(8, 0, 0);
                                this.enqueueAction(5, Engine.posY[StackEmUp.carriedNode], 300);
                                StackEmUp.pendingPlace = true;
                                this.enqueueAction(StackEmUp.overhangX < 0 ? 10 : 11, StackEmUp.carriedNode, 0);
                                this.enqueueAction(3, StackEmUp.carriedNode, 100);
                            }
                            else {
                                final boolean facing2 = Engine.spriteState[StackEmUp.carriedNode] == Engine.animBadFallLeft;
                                nextKind3 = selectNodeKind(Engine.type[StackEmUp.carriedNode], facing2, 5);
                                this.enqueueAction(facing2 ? 10 : 11, StackEmUp.carriedNode, 100);
                                this.enqueueAction(8, 0, 0);
                                this.enqueueAction(5, Engine.posY[StackEmUp.topNode], 500);
                            }
                            if (nextKind3 >= 0) {
                                Engine.setAnim(StackEmUp.carriedNode, nextKind3, 0, false);
                            }
                            // Only a good node that falls off costs a life; on the last life this
                            // ends the game instead of launching another glider.
                            if (StackEmUp.playerTurn && super.lives == 0) {
                                this.enqueueAction(1, 0, 0);
                                this.enqueueAction(16, 1, 0);
                                break;
                            }
                            if (StackEmUp.playerTurn) {
                                this.enqueueAction(0, 0, 0);
                            }
                            this.enqueueAction(6, 0, 0);
                            this.enqueueAction(9, 0, 0);
                            break;
                        }
                        case 3: {
                            final boolean facing3 = Engine.spriteState[StackEmUp.carriedNode] == Engine.animFallLeft;
                            int nextKind4;
                            // A teetering good node wobbles for a 700-unit pause before action 18
                            // settles it. A bad node goes straight to action 18.
                            if (StackEmUp.playerTurn) {
                                nextKind4 = selectNodeKind(Engine.type[StackEmUp.carriedNode], facing3, 4);
                                this.enqueueAction(8, 0, 700);
                                this.enqueueAction(18, 0, 0);
                            }
                            else {
                                nextKind4 = selectNodeKind(Engine.type[StackEmUp.carriedNode], facing3, 5);
                                this.enqueueAction(18, 0, 0);
                            }
                            if (nextKind4 >= 0) {
                                Engine.setAnim(StackEmUp.carriedNode, nextKind4, 0, false);
                            }
                            break;
                        }
                        default:
                            break;
                        }
                    }
                }
            }
        }
        if (StackEmUp.droppingNode >= 0 && Engine.next[StackEmUp.droppingNode] >= 0) {
            // While the glider holds the node, the node takes the glider's x and sits one
            // fixed-point unit below it, so it travels with the glider including each drop.
            Engine.posX[StackEmUp.carriedNode] = Engine.posX[StackEmUp.droppingNode];
            Engine.posY[StackEmUp.carriedNode] = Engine.posY[StackEmUp.droppingNode] + 1;
        }
        if (StackEmUp.pendingPlace) {
            // Holds the falling-off node one spacing above the top and offset by overhangX until
            // its bounce action clears pendingPlace.
            Engine.posX[StackEmUp.carriedNode] = Engine.posX[StackEmUp.topNode] + StackEmUp.overhangX;
            Engine.posY[StackEmUp.carriedNode] = Engine.posY[StackEmUp.topNode] - StackEmUp.stackSpacing;
        }
        for (int node = Engine.firstSprite; node >= 0; node = Engine.nextSprite[node]) {
            // Any sprite with flag bit 0x10000000 that reaches the ground line is stopped there,
            // set to state 1 and given its landing pose. For nodes, the landing pose faces the way
            // their fall animation faced.
            if ((Engine.flags[node] & 0x10000000) != 0x0 && Engine.posY[node] >= StackEmUp.groundY << 10) {
                Engine.state[node] = 1;
                Engine.posY[node] = StackEmUp.groundY << 10;
                Engine.velY[node] = 0;
                Engine.velX[node] = 0;
                Engine.flags[node] &= ~0x30000001L;
                boolean hitLeft = false;
                switch (Engine.type[node]) {
                case 14: {
                    hitLeft = (Engine.spriteState[node] == Engine.animFallLeft);
                    break;
                }
                case 15: {
                    hitLeft = (Engine.spriteState[node] == Engine.animBadFallLeft);
                    break;
                }
                default:
                    break;
                }
                Engine.setAnim(node, selectNodeKind(Engine.type[node], hitLeft, 3), 0, false);
            }
        }
        if (StackEmUp.flyingNode >= 0) {
            final int tt = Engine.random(256);
            // Removes last update's jitter and adds a new one of radius 1.5 px at a random angle,
            // so the flying node trembles around its path without drifting.
            Engine.posX[StackEmUp.flyingNode] -= StackEmUp.driftX;
            Engine.posY[StackEmUp.flyingNode] -= StackEmUp.driftY;
            StackEmUp.driftX = 1536 * Engine.sin(tt) >> 10;
            StackEmUp.driftY = 1536 * Engine.cos(tt) >> 10;
            Engine.posX[StackEmUp.flyingNode] += StackEmUp.driftX;
            Engine.posY[StackEmUp.flyingNode] += StackEmUp.driftY;
            if (StackEmUp.trailOn) {
                Engine.spawn(7, Engine.posX[StackEmUp.flyingNode] >> 10, Engine.posY[StackEmUp.flyingNode] >> 10, Engine.animTrail, 64, 0, 0);
            }
            // Timer 1 of the flying node spaces the chatter sprites at random intervals of up to
            // 500. Each one appears at a random point within half the node's size of its centre.
            if (StackEmUp.chatterOn && Engine.getTimer(StackEmUp.flyingNode, 1) <= 0) {
                Engine.setTimer(StackEmUp.flyingNode, 1, Engine.random(500));
                final int halfW = Engine.width[StackEmUp.flyingNode] >> 1;
                final int halfH = Engine.height[StackEmUp.flyingNode] >> 1;
                final int sayX = (Engine.posX[StackEmUp.flyingNode] >> 10) + Engine.randomRange(-halfW, halfW);
                final int sayY = (Engine.posY[StackEmUp.flyingNode] >> 10) + Engine.randomRange(-halfH, halfH);
                int sayType;
                if (Engine.random(2) == 0) {
                    sayType = Engine.animChatter;
                }
                else {
                    sayType = Engine.animChirp;
                }
                Engine.spawn(8, sayX, sayY, sayType, 1, 0, 0);
            }
        }
        if (!StackEmUp.fastSwing && StackEmUp.stackCount > 1 && StackEmUp.stackHead >= 0) {
            final int side2 = Engine.sin(StackEmUp.swingPhase);
            // Warning starts when the sine passes ±768 while the tilt is above its resting 2048.
            // Each listed node, except the top, beyond the fourth overall position (counting
            // archived ones) wobbles with a chance of 80 in 1000 per tilt step: tilt 4096 gives
            // 320 in 1000.
            final boolean nowWarn = (side2 > 768 || side2 < -768) && StackEmUp.tiltCurrent > 2048;
            if (!StackEmUp.swayWarning && nowWarn) {
                int warnNode = StackEmUp.stackHead;
                int warnSlot = StackEmUp.archivedCount;
                while (Engine.next[warnNode] >= 0) {
                    if (warnSlot > 3 && Engine.random(1000) < 80 * (StackEmUp.tiltCurrent >> 10)) {
                        Engine.setAnim(warnNode, Engine.animWobble, 0, false);
                    }
                    warnNode = Engine.next[warnNode];
                    ++warnSlot;
                }
                StackEmUp.swayWarning = true;
            }
            else if (StackEmUp.swayWarning && !nowWarn) {
                // When the warning ends, every listed node except the top returns to its calm
                // animation.
                for (int calmNode = StackEmUp.stackHead; Engine.next[calmNode] >= 0; calmNode = Engine.next[calmNode]) {
                    Engine.setAnim(calmNode, Engine.animCalm, 0, false);
                }
                StackEmUp.swayWarning = false;
            }
        }
        Engine.centerOn(0, StackEmUp.cameraY, true);
        final int nextOff = StackEmUp.gliderHeld ? 54 : 0;
        final int nextOffY = StackEmUp.gliderHeld ? 1 : 0;
        if (super.offsetX != nextOff || super.offsetY != nextOffY) {
            super.offsetX = nextOff;
            super.offsetY = nextOffY;
            super.needsInit = true;
        }
        super.cursorX = ((super.lives < 0) ? 0 : super.lives);
        if (GameScene.hardMode) {
            super.targetX = 536870912;
            super.anchorX = StackEmUp.levelTargets[super.level] - StackEmUp.stackCount;
        }
        else {
            super.targetX = super.frames;
            super.anchorX = StackEmUp.stackCount;
        }
    }

    @Override
    public final void paint(final Graphics g) {
        // Clips and fills the play area, then draws the background and sprites before the message
        // boxes, so the boxes stay on top.
        g.setClip(0, 22, StackEmUp.screenWidth, StackEmUp.screenHeight);
        g.setColor(6724044);
        g.fillRect(0, 22, StackEmUp.screenWidth, StackEmUp.screenHeight);
        Engine.drawBackground(g, 0, 22, StackEmUp.screenWidth, StackEmUp.screenHeight, false);
        Engine.drawSprites(g, 0, 22, StackEmUp.screenWidth, StackEmUp.screenHeight);
        final Graphics graphics = g;
        final int boxHeight = Engine.fontHeights[3] + 8;
        // Boxes sit 4 px above the bottom of the play area, one font-3 line plus 8 px tall. They
        // are centred on each slot's current x.
        final int boxY = 22 + StackEmUp.screenHeight - 4 - boxHeight;
        for (int i = 0; i < 2; ++i) {
            if (StackEmUp.messageSlots[i][5] != -1) {
                final int length = StackEmUp.messageSlots[i][1];
                final int x = 0 + StackEmUp.messageSlots[i][3] - (length >> 1);
                graphics.setClip(0, 22, StackEmUp.screenWidth, StackEmUp.screenHeight);
                graphics.setColor(16378957);
                graphics.fillRect(x, boxY, length, boxHeight);
                graphics.setColor(0);
                graphics.drawRect(x, boxY, length - 1, boxHeight - 1);
                Engine.drawString(graphics, null, LocaleStrings.strings[StackEmUp.messageSlots[i][0]], x + (length >> 1), boxY + (boxHeight >> 1), 3, 3, -1, -1);
            }
        }
    }

    /**
     * Maps a node type, a facing and a pose to an animation. The poses are 0 falling, 1 held, 2
     * after a good landing, 3 landing on the ground, 4 wobble and 5 bounce. Combinations without
     * an animation return -1, and type 13 is handled only for pose 1.
     */
    private static int selectNodeKind(final int nodeType, final boolean left, final int pose) {
        if (pose == 0) {
            switch (nodeType) {
            case 14: {
                return left ? Engine.animFallLeft : Engine.animFallRight;
            }
            case 15: {
                return left ? Engine.animBadFallLeft : Engine.animBadFallRight;
            }
            }
        }
        else if (pose == 1) {
            switch (nodeType) {
            case 14: {
                return left ? Engine.animHoldLeft : Engine.animHoldRight;
            }
            case 15: {
                return left ? Engine.animBadHoldLeft : Engine.animBadHoldRight;
            }
            case 13: {
                return left ? 0 : Engine.animGliderRight;
            }
            }
        }
        else if (pose == 2) {
            switch (nodeType) {
            case 14: {
                return Engine.animIdle;
            }
            case 15: {
                return -1;
            }
            }
        }
        else if (pose == 3) {
            switch (nodeType) {
            case 15: {
                return left ? Engine.animBadLandLeft : Engine.animBadLandRight;
            }
            case 14: {
                return left ? Engine.animLandLeft : Engine.animLandRight;
            }
            }
        }
        else if (pose == 4) {
            switch (nodeType) {
            case 15: {
                return -1;
            }
            case 14: {
                return Engine.animWobble;
            }
            }
        }
        else if (pose == 5) {
            switch (nodeType) {
            case 14: {
                return -1;
            }
            case 15: {
                return left ? Engine.animBadBounceLeft : Engine.animBadBounceRight;
            }
            }
        }
        return -1;
    }

    /** Сохраняет режим, жизни, уровень, очки и лучшую высоту стопки. */
    @Override
    public final void save(final DataOutputStream os) throws IOException {
        // A null stream writes nothing. The field order here must match load's reads.
        if (os == null) {
            return;
        }
        os.writeBoolean(GameScene.hardMode);
        os.writeInt(super.lives);
        os.writeInt(super.level);
        os.writeInt(super.frames);
        os.writeInt(StackEmUp.maxStackCount);
    }

    @Override
    public final void load(final DataInputStream is) throws IOException {
        // Rebuilds the viewport even when there is no stream. With a stream, it restores the
        // fields in save's order and resets the queue and sprite indices before queuing the level.
        resetCamera(true);
        if (is != null) {
            GameScene.hardMode = is.readBoolean();
            super.lives = is.readInt();
            super.level = is.readInt();
            super.frames = is.readInt();
            StackEmUp.maxStackCount = is.readInt();
            super.needsInit = true;
            if (StackEmUp.commandQueue == null) {
                StackEmUp.commandQueue = new int[48];
            }
            StackEmUp.queueHead = 0;
            StackEmUp.queueTail = 0;
            StackEmUp.queueCount = 0;
            StackEmUp.topNode = -1;
            StackEmUp.stackHead = -1;
            StackEmUp.droppingNode = -1;
            StackEmUp.carriedNode = -1;
            StackEmUp.flyingNode = -1;
            StackEmUp.driftX = 0;
            StackEmUp.driftY = 0;
            // The level is rebuilt as a retry, which keeps the saved lives. The stack itself is
            // not saved, only the best height.
            this.enqueueAction(14, super.level, GameScene.hardMode ? 0 : 300);
            // Refreshes the displayed values at once. stackCount still holds its old value until
            // the queued level load resets it.
            super.cursorX = ((super.lives < 0) ? 0 : super.lives);
            if (GameScene.hardMode) {
                super.targetX = 536870912;
                super.anchorX = StackEmUp.levelTargets[super.level] - StackEmUp.stackCount;
            }
            else {
                super.targetX = super.frames;
                super.anchorX = StackEmUp.stackCount;
            }
            super.timer |= 7;
        }
    }
}
