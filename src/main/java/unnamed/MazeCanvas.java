/*
 * Runs a rotating-maze game on a MIDP canvas: a fixed-rate loop calls updateGame, which dispatches
 * on gameState to input handlers and per-frame simulation, then repaints through paint, which
 * hands the same state to ScreenRenderer. States flow through a 16-slot circular queue: handlers
 * push the loading state 1 followed by a target and advance, and switchState then unloads the
 * resources of the state being left, loads those of the target and advances again. Play happens on
 * a 12x12 wall grid whose movers fall, interact with items below them and collide with each other;
 * rotating the view turns the walls and remaps every mover and item. Level results feed per-level
 * ratings, which updateAchievements turns into level unlocks, random-maze allowances and
 * achievements, and saveRecord and loadRecord keep the statistics as a '#'-separated string in
 * storage.
 */
package unnamed;

import com.lemonquest.CirculateVR.GameMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Main game canvas and controller.
 *
 * Owns the game state machine (a circular queue of {@code int} state ids) that
 * drives the main loop in {@link #gameLoop()}: loading resources, handling
 * input, updating movers/items/rotation, scoring, and rendering via
 * {@link ScreenRenderer}.
 *
 * The level grid is 12x12 cells, indexed {@code [x][y]}; each cell is 10 px and
 * stores its walls as a 4-bit nibble (0x1 = up, 0x2 = right, 0x4 = down,
 * 0x8 = left). Rotating the view turns the whole grid by 90 degrees (rotation 0..3).
 */
public final class MazeCanvas extends Canvas {
    /** Main-loop run flag. */
    private boolean running;

    /** When true, repaint also draws the debug info overlay (toggled with '*' when cheats are on). */
    public boolean showOverlay;

    /** Input mode of the gameplay screens: 0 handles play keys; in mode 1 a confirm key switches to 2. */
    public int editMode;

    /**
     * Number of random mazes the player may start, derived from the rating tier
     * ({@link #totalScore} / 20) in {@code updateAchievements()}; -1 means unlimited.
     */
    public int randomMazeLimit;

    /** Frame timestamp, taken at the start of each loop iteration. */
    public long frameElapsed;

    /** Base time for {@link #frameElapsed}. */
    private long epoch;

    /** Current game state id. */
    public int gameState;

    /** Circular queue of upcoming game states. */
    private int[] stateStack;

    /** Index of the current state in {@link #stateStack}. */
    private int stackIndex;

    /** Push position within {@link #stateStack} (used by {@link #pushState}). */
    private int stackPos;

    /** State to return to from the pause menu or the collision screen; also selects how {@link #enterPendingState()} restarts. */
    public int pendingState;

    /**
     * Shared static key buffer that the constructor replaces. Every input handler drains it with
     * readKey while hasInput is set and skips events whose repeatCount is nonzero.
     */
    public static KeyInput keyInput;
    /**
     * Draws every screen, loads and unloads resources by id pair, and its loader field opens the
     * level and text files read here.
     */
    public ScreenRenderer renderer;
    /**
     * Owning MIDlet: it supplies application properties and receives startApp and pauseApp from
     * the visibility callbacks. Its running flag is cleared together with running whenever the
     * game stops.
     */
    public GameMIDlet midlet;

    /** Last {@link System#currentTimeMillis()} sample used for >2 s splash/wait timing. */
    private static long lastTick;

    /** Loaded strings from texts.dat. */
    public String[] texts;

    /** URL for the "more games" button (read from the application property URL_ECAP_GMG). */
    public String moreGamesUrl;

    /** Music setting, chosen at start-up or in the options menu. */
    public boolean musicOn;

    /** Direction setting: when false, the left and right keys swap their meaning in menus and when rotating. */
    public boolean directionNormal;

    /** Per-level lock flags (length 20). True = thresholds not yet crossed by {@link #totalScore}. */
    public boolean[] levelLocked;
    /**
     * True while an achievement's condition has not yet been met. Inside updateAchievements, only
     * the true-to-false transition sets the matching earned flag, so each achievement is announced
     * once per progress reset.
     */
    public boolean[] achievementPending;
    /**
     * Achievements reached but not yet shown. The achievement screen clears them one per confirm,
     * lowest index first, and clearEarned wipes them after the start-up load.
     */
    public boolean[] achievementEarned;
    /**
     * Index of the lowest earned achievement, written by hasEarnedAchievement each time it finds
     * one.
     */
    public int achievementIndex;
    /**
     * Sum of achievementPoints over every achievement that is no longer pending, recomputed at the
     * end of updateAchievements.
     */
    public int earnedPoints;
    /**
     * totalScore is the sum of levelRatings, 0..100 over 20 levels, and is overridden to 100 with
     * cheats on. mazesPlayed counts random mazes started and is compared with randomMazeLimit.
     */
    public int totalScore, mazesPlayed;
    /**
     * Set on opening the panels of states 7 and 13 and on entering state 30. Each one drives a
     * single achievement, and all three are saved in the record.
     */
    public boolean readAbout, readHelp, failedLevel;

    public Display display;
    /**
     * Gates vibrate(). It is toggled in the options and pause menus, whose labels switch between
     * texts[10] and texts[11] to match.
     */
    public boolean vibrateEnabled;

    /** Fewest moves needed to finish a random maze. */
    public int bestCount;
    /**
     * Counters of type-10 items opened and type-11/12 items filled by checkItems. Reaching 5 in
     * each earns one achievement, and all three counters are saved.
     */
    public int hitsOfKindTen;
    public int hitsOfKindEleven;
    public int hitsOfKindTwelve;
    /**
     * Movers taken by type-11 or type-12 items. Totals of 15, 30 and 50 earn achievements 8 to 10.
     */
    public int ballsInGoals;

    /** Rotation counter; each rotation adds one. Used by {@link #rateLevel} at level end. */
    public int moves;

    /**
     * Copy of moves made by checkLevelEnd once every mover is done. It is compared against
     * levelBest in level mode or bestCount in random mode.
     */
    public int levelMoves;
    /**
     * Rating of the last finished level as returned by rateLevel. It is set on the first level-end
     * frame, whether or not that attempt beat the best.
     */
    public int rating;

    /** Whether the last finished level set a new best. */
    public boolean improved;

    /** Fewest moves per level. */
    public int[] levelBest;

    /** Rating (0..5) per level. */
    public int[] levelRatings;

    /** Time at which a finished level moves on to the next screen; 0 when not armed. */
    public long deadline;

    /**
     * Fall speed in tenths of a pixel per step. A normal mover moves slideSpeed / 10 px each time
     * its 40 ms timer expires (2 px at the initial 20); a mover in state 4 moves 1 px.
     */
    public int slideSpeed;
    /**
     * Time until which updateMovers does nothing after a rotation; each turn sets it to now + 300
     * ms. It is compared with frameElapsed, which here equals the current time.
     */
    public long inputLockUntil;

    /** Points awarded for each unlocked achievement. */
    public static final int[] achievementPoints = {
        0x32, 0x96, 0x12c, 0x1f4, 0x32, 0x96, 0x12c, 0x1f4, 0x96, 0xfa, 0x15e,
        0x96, 0xfa, 0x15e, 0x96, 0xfa, 0x15e, 0xfa, 0xfa, 0xfa
    };

    /** Total rating required to unlock each level. */
    public static final int[] scoreThresholds = {
        0, 0, 0, 0, 0x4, 0x6, 0x8, 0xb, 0xe, 0x11, 0x15, 
        0x19, 0x1e, 0x23, 0x29, 0x2f, 0x36, 0x3d, 0x44, 0x4c
    };

    /**
     * Per-level move limits for ratings 5 down to 2, used by {@link #rateLevel};
     * anything below 1000 moves still earns rating 1.
     */
    public static final int[][] ratingThresholds = {
        {0x7, 0x9, 0xb, 0xd, 0xf}, {0x12, 0x14, 0x16, 0x18, 0x1a}, {0xb, 0xd, 0xf, 0x11, 0x13}, {0x6, 0x8, 0xa, 0xc, 0xe}, {0x6, 0x8, 0xa, 0xc, 0xe}, {0xa, 0xc, 0xe, 0x10, 0x12}, {0xe, 0x10, 0x12, 0x14, 0x16}, {0x10, 0x12, 0x14, 0x16, 0x18}, {0x13, 0x15, 0x17, 0x19, 0x1b}, {0xe, 0x10, 0x12, 0x14, 0x16}, {0x8, 0xa, 0xc, 0xe, 0x10}, {0x17, 0x19, 0x1b, 0x1d, 0x1f}, {0x11, 0x13, 0x15, 0x17, 0x19}, {0xf, 0x11, 0x13, 0x15, 0x17}, {0x1c, 0x1e, 0x20, 0x22, 0x24}, {0x12, 0x14, 0x16, 0x18, 0x1a}, {0x33, 0x35, 0x37, 0x39, 0x3b}, {0x29, 0x2b, 0x2d, 0x2f, 0x31}, {0x1e, 0x20, 0x22, 0x24, 0x26}, {0xe, 0x10, 0x12, 0x14, 0x16}
    };

    /** Logical screen size in pixels (128x160). */
    public int screenWidth;
    public int screenHeight;

    /** Current menu. */
    public RotaryMenu menu;

    /** Walls as 4-bit nibbles: 0x1=up, 0x2=right, 0x4=down, 0x8=left. */
    public byte[][] wallGrid;

    /** Scratch grid a rotation is built in before being copied into {@link #wallGrid}. */
    public byte[][] nextWallGrid;

    /** 0..3 orientation index. */
    public int rotation;

    /** Movers on the board: {@code [0]=type, [1]=pixel x, [2]=pixel y, [3]=cell column, [4]=cell row}. */
    public int[][] movers;

    /** Animation state per mover index. */
    public int[] moverState;

    /** Per-mover {@code frameElapsed} deadline or event time. */
    public long[] moverTimer;

    /**
     * Number of live movers, at most 10 (the row count of movers). The level ends when solvedCount
     * reaches it, so the cheat that sets it to 0 finishes the level at once.
     */
    public int moverCount;

    /** Movers that are done; the level ends at {@code solvedCount >= moverCount}. */
    public int solvedCount;

    /** Items: {@code [0]=type, [1]=pressed flag, [2]=state value, [3]=column, [4]=row, [5]=link group}. */
    public int[][] items;

    /** Per-item swap/animation start absolute time. */
    public long[] itemTimer;

    /** Number of items. */
    public int itemCount;

    /**
     * Current level, 0..19. It indexes levelBest, levelRatings, ratingThresholds and the
     * renderer's title tables, and it is also the step count moveCursor uses. The result screen
     * advances it, and reaching 20 shows the final screen.
     */
    public int levelIndex;

    /** Key sequence that unlocks cheat mode. */
    private static final char[] cheatCode = {
        '0', '2', '0', '7', '8', '3'
    };
    /**
     * Set by checkCheat. It enables the in-game debug keys and forces totalScore to 100 at the end
     * of updateAchievements.
     */
    public boolean cheatEnabled;
    /**
     * How many characters of cheatCode have matched so far, in sequence.
     */
    private int cheatProgress;

    /** When set, the next input frame moves the menu cursor {@link #levelIndex} steps (see {@link #moveCursor(int)}). */
    public boolean needsAdvance;

    /** Current offset within the string parsed by {@link #readToken}. */
    public int parsePos;

    /**
     * Creates the game canvas in full-screen mode and queues the start-up states.
     */
    public MazeCanvas(GameMIDlet midlet) {
        this.showOverlay = false;
        this.editMode = 0;
        this.randomMazeLimit = 0;
        this.gameState = 0;
        this.stateStack = null;
        this.stackIndex = 0;
        this.stackPos = 0;
        this.pendingState = 0;
        this.moreGamesUrl = null;
        this.musicOn = false;
        this.directionNormal = true;
        this.levelLocked = null;
        this.achievementPending = null;
        this.achievementEarned = null;
        this.vibrateEnabled = true;
        // 1000 is the no-result value: any finished maze with fewer moves sets a new best, and
        // rateLevel gives 1000 a rating of 0.
        this.bestCount = 1000;
        this.hitsOfKindTen = 0;
        this.hitsOfKindEleven = 0;
        this.hitsOfKindTwelve = 0;
        this.ballsInGoals = 0;
        this.moves = 0;
        this.improved = true;
        this.slideSpeed = 0x14;
        this.inputLockUntil = 0L;
        this.cheatEnabled = false;
        this.cheatProgress = 0;

        // Full-screen mode lets the canvas use the whole display rather than leaving room for a
        // title and soft-key area.
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.renderer = new ScreenRenderer(this);
        keyInput = new KeyInput();
        this.display = Display.getDisplay(this.midlet);
        // The queue must exist before any pushState call below.
        initStateStack();

        try {
            // The length check only affects the log line. moreGamesUrl keeps whatever the property
            // returned, including short values; it becomes null only when the lookup throws.
            this.moreGamesUrl = this.midlet.getAppProperty("URL_ECAP_GMG");
            if (this.moreGamesUrl != null && this.moreGamesUrl.length() > 5) {
                System.out.println("MoreGames Enabled -> '" + this.moreGamesUrl + "'");
            }
        } catch (Exception e) {
            this.moreGamesUrl = null;
        }

        // Allocates the grids and per-level arrays that loadRecord and updateAchievements fill
        // later, in the splash state.
        initGameData();
        // Starts the 2000 ms splash timer that updateSplash checks.
        lastTick = System.currentTimeMillis();

        // Resource pair (0,1) is used while the splash is shown. switchState unloads exactly this
        // pair when state 0x14 is left.
        renderer.loadResource((byte) 0, (byte) 1);
        // After these pushes the queue holds slot 1 = 0x14, 2 = 1, 3 = 0x21, 4 = 1 and 5 = 3.
        // advanceState moves stackIndex from 0 to 1, so play starts in the splash, and each later
        // advance walks one slot.
        pushState(0x14); // splash
        pushState(0x01);
        pushState(0x21);
        pushState(0x01);
        musicOn = false;
        pushState(0x03); // start menu
        advanceState();
        // Drops keys pressed during construction so the first screen does not react to them.
        keyInput.clearInput();
    }

    /**
     * Allocates the grids, board arrays and per-level data and resets their values.
     *
     * <p>Leaves {@link #levelLocked}[0] = {@code false} so the first level is always playable.
     */
    private void initGameData() {
        // Logical screen size; menu panels are laid out from these values.
        this.screenWidth = 128;
        this.screenHeight = 160;
        // Both grids are indexed [x][y]. nextWallGrid serves only as the buffer a rotation is
        // built in.
        this.wallGrid = new byte[12][12];
        this.nextWallGrid = new byte[12][12];
        this.moverCount = 0;
        this.itemCount = 0;
        this.solvedCount = 0;
        this.mazesPlayed = 0;
        // Capacities are 10 movers of 5 ints and 15 items of 6 ints. addMover and addItem drop
        // entries beyond these.
        this.movers = new int[0xa][5];
        this.items = new int[15][6];
        this.itemTimer = new long[15];
        this.moverTimer = new long[0xa];
        this.moverState = new int[0xa];
        // Every cell starts fully closed (0x0f) with rotation 0.
        resetWalls();

        this.achievementEarned = new boolean[20];
        this.achievementPending = new boolean[20];
        // All achievements pending and none earned, as for a fresh profile.
        for (int i = 0; i < 20; i++) {
            this.achievementPending[i] = true;
            this.achievementEarned[i] = false;
        }

        this.levelLocked = new boolean[20];
        this.levelBest = new int[20];
        this.levelRatings = new int[20];
        // Every level starts locked, unrated and with best 1000. updateAchievements later
        // recomputes the locks from the loaded ratings.
        int i = 0;
        do {
            this.levelRatings[i] = 0;
            this.levelLocked[i] = true;
            this.levelBest[i] = 1000;
            i++;
        } while (i < 20);
        this.levelLocked[0] = false;

        this.deadline = 0L;
        this.moves = 0;
        this.rotation = 0;
        this.levelIndex = 0;
    }

    /**
     * Clears every achievement's earned flag.
     */
    private void clearEarned() {
        // Called right after the start-up updateAchievements, so achievements already reached in
        // the saved profile become not pending without being announced again.
        for (int i = 0; i < this.achievementEarned.length; i++) {
            this.achievementEarned[i] = false;
        }
    }

    /**
     * Recomputes per-level lock flags, the rating tier and all achievement unlocks from the current statistics.
     *
     * <p>Sums {@link #levelRatings}, maps total/20 (tier 0..5) to {@link #randomMazeLimit},
     * unlocks each level once its {@code scoreThresholds[i]} has been met,
     * marks newly reached achievements as earned and totals their points.
     */
    private void updateAchievements() {
        // The local totalScore is reused twice: first for the tier totalScore/20, later for
        // moves*90.
        int totalScore = 0;
        int nonZero = 0;
        this.totalScore = 0;

        for (int i = 0; i < this.levelRatings.length; i++) {
            int rating = this.levelRatings[i];
            this.totalScore += rating;
            if (rating > 0) {
                nonZero++;
            }
        }

        // With no rated level the tier stays 0, whatever the sum.
        if (nonZero > 0) {
            totalScore = this.totalScore / 20;
        }

        // Maps the tier to a random-maze allowance: 0 gives 0, 1 gives 10, up to 4 giving 40, and
        // 5 (a sum of 100, every level rated 5) gives -1 for unlimited. Example: a sum of 47 gives
        // tier 2 and 20 mazes.
        if (totalScore == 0) {
            this.randomMazeLimit = 0;
        } else if (totalScore == 1) {
            this.randomMazeLimit = 10;
        } else if (totalScore == 2) {
            this.randomMazeLimit = 20;
        } else if (totalScore == 3) {
            this.randomMazeLimit = 30;
        } else if (totalScore == 4) {
            this.randomMazeLimit = 40;
        } else if (totalScore == 5) {
            this.randomMazeLimit = -1;
        }

        // A level is unlocked once the sum reaches its threshold. Example: a sum of 10 unlocks
        // indices 0..6 (thresholds up to 8) and leaves index 7, with threshold 11, locked.
        for (int i = 0; i < this.levelLocked.length; i++) {
            this.levelLocked[i] = this.totalScore < scoreThresholds[i];
        }

        // Each block marks its achievement earned only on the call where the pending flag first
        // turns false; later calls keep it not pending and leave the earned flag alone.
        // Achievements 0..3 need 5, 10, 15 and 20 rated levels.
        if (nonZero >= 5) {
            if (this.achievementPending[0]) {
                this.achievementEarned[0] = true;
            }
            this.achievementPending[0] = false;
        }
        if (nonZero >= 10) {
            if (this.achievementPending[1]) {
                this.achievementEarned[1] = true;
            }
            this.achievementPending[1] = false;
        }
        if (nonZero >= 15) {
            if (this.achievementPending[2]) {
                this.achievementEarned[2] = true;
            }
            this.achievementPending[2] = false;
        }
        if (nonZero >= 20) {
            if (this.achievementPending[3]) {
                this.achievementEarned[3] = true;
            }
            this.achievementPending[3] = false;
        }
        // Achievements 4..7 need a rating sum of 25, 50, 75 and 100.
        if (this.totalScore >= 25) {
            if (this.achievementPending[4]) {
                this.achievementEarned[4] = true;
            }
            this.achievementPending[4] = false;
        }
        if (this.totalScore >= 50) {
            if (this.achievementPending[5]) {
                this.achievementEarned[5] = true;
            }
            this.achievementPending[5] = false;
        }
        if (this.totalScore >= 75) {
            if (this.achievementPending[6]) {
                this.achievementEarned[6] = true;
            }
            this.achievementPending[6] = false;
        }
        if (this.totalScore >= 100) {
            if (this.achievementPending[7]) {
                this.achievementEarned[7] = true;
            }
            this.achievementPending[7] = false;
        }
        // Achievements 8..10 need 15, 30 and 50 movers taken by type-11/12 items.
        if (this.ballsInGoals >= 15) {
            if (this.achievementPending[8]) {
                this.achievementEarned[8] = true;
            }
            this.achievementPending[8] = false;
        }
        if (this.ballsInGoals >= 0x1e) {
            if (this.achievementPending[9]) {
                this.achievementEarned[9] = true;
            }
            this.achievementPending[9] = false;
        }
        if (this.ballsInGoals >= 0x32) {
            if (this.achievementPending[0xa]) {
                this.achievementEarned[0xa] = true;
            }
            this.achievementPending[0xa] = false;
        }
        // Achievements 11..13 need five hits each of type 10, type 12 and type 11, in that order.
        if (this.hitsOfKindTen >= 5) {
            if (this.achievementPending[0xb]) {
                this.achievementEarned[0xb] = true;
            }
            this.achievementPending[0xb] = false;
        }
        if (this.hitsOfKindTwelve >= 5) {
            if (this.achievementPending[0xc]) {
                this.achievementEarned[0xc] = true;
            }
            this.achievementPending[0xc] = false;
        }
        if (this.hitsOfKindEleven >= 5) {
            if (this.achievementPending[0xd]) {
                this.achievementEarned[0xd] = true;
            }
            this.achievementPending[0xd] = false;
        }

        // moves counts quarter turns, so moves*90 is the angle turned in degrees. The limits 900,
        // 1800 and 3600 need 10, 20 and 40 rotations for achievements 14..16.
        totalScore = this.moves * 0x5a;
        if (totalScore >= 0x384) {
            if (this.achievementPending[0xe]) {
                this.achievementEarned[0xe] = true;
            }
            this.achievementPending[0xe] = false;
        }
        if (totalScore >= 0x708) {
            if (this.achievementPending[0xf]) {
                this.achievementEarned[0xf] = true;
            }
            this.achievementPending[0xf] = false;
        }
        if (totalScore >= 0xe10) {
            if (this.achievementPending[0x10]) {
                this.achievementEarned[0x10] = true;
            }
            this.achievementPending[0x10] = false;
        }
        // Achievements 17..19 follow the three saved flags readAbout, readHelp and failedLevel.
        if (this.readAbout) {
            if (this.achievementPending[0x11]) {
                this.achievementEarned[0x11] = true;
            }
            this.achievementPending[0x11] = false;
        }
        if (this.readHelp) {
            if (this.achievementPending[0x12]) {
                this.achievementEarned[0x12] = true;
            }
            this.achievementPending[0x12] = false;
        }
        if (this.failedLevel) {
            if (this.achievementPending[0x13]) {
                this.achievementEarned[0x13] = true;
            }
            this.achievementPending[0x13] = false;
        }

        // Points are summed over every not-pending achievement. The total therefore includes
        // achievements reached in earlier sessions and those cleared by unlockAllLevels.
        this.earnedPoints = 0;
        for (int i = 0; i < this.achievementPending.length; i++) {
            if (!this.achievementPending[i]) {
                this.earnedPoints += achievementPoints[i];
            }
        }

        // This override is applied after the locks and tier are computed, so those use the real
        // sum; only later readers of totalScore see 100.
        if (this.cheatEnabled) {
            this.totalScore = 100;
        }
    }

    /**
     * MIDP canvas paint entry point.
     *
     * <p>Switches on {@link #gameState} and lets the renderer draw the matching screen,
     * then the debug overlay if it is enabled.
     */
    public final void paint(Graphics g) {
        try {
            // Uses the same ids as updateGame. An id not listed here, such as 0, paints nothing on
            // that frame.
            switch (gameState) {
                case 0x1:
                    this.renderer.drawLoadingScreen(g);
                    break;
                case 0x3:
                case 0x4:
                case 0x6:
                case 0x7:
                case 0x9:
                case 0xc:
                case 0xd:
                case 0xe:
                case 0x1a:
                    this.renderer.drawMenuScreen(g);
                    break;
                case 0xb:
                    // The intro panel takes the current level's title and intro text ids from the
                    // renderer's tables and fills the whole 128x160 screen.
                    int titleId = ScreenRenderer.levelTitleIds[this.levelIndex];
                    int introId = ScreenRenderer.levelIntroIds[this.levelIndex];
                    this.renderer.drawPanel(g, this.texts[titleId], this.texts[introId], 0, 0, 128, 160);
                    break;
                case 0x14:
                    this.renderer.drawCoverScreen(g);
                    break;
                case 0x15:
                    this.renderer.drawSoundScreen(g);
                    break;
                case 0x16:
                    this.renderer.drawCoverImage(g);
                    break;
                case 0x17:
                case 0x19:
                    this.renderer.drawGameScreen(g);
                    break;
                case 0x18:
                    this.renderer.drawExitScreen(g);
                    break;
                case 0x1b:
                    this.renderer.drawResultScreen(g, this.texts[ScreenRenderer.levelTitleIds[this.levelIndex]]);
                    break;
                case 0x1c:
                    this.renderer.drawRandomMazeResultScreen(g);
                    break;
                case 0x1d:
                    this.renderer.drawPauseMenu(g);
                    break;
                case 0x1e:
                    this.renderer.drawFailScreen(g);
                    break;
                case 0x1f:
                    this.renderer.drawFinalScreen(g);
                    break;
                case 0x20:
                    this.renderer.drawAchievementScreen(g);
                    break;
                case 0x21:
                    this.renderer.drawEyeScreen(g);
                    break;
            }

            // The overlay is painted last so it sits on top of whichever screen was drawn.
            if (this.showOverlay) {
                OverlayPainter.draw(g, KeyInput.overlayInfo(), this);
            }
        } catch (NullPointerException e) {
            System.out.println("/n*** ERROR *** : You got a NULL POINTER while running! *** ");
            System.out.println("Game state: " + this.gameState);
            e.printStackTrace();
            this.running = false;
            this.midlet.running = false;
        } catch (Exception e) {
            e.printStackTrace();
            this.running = false;
            this.midlet.running = false;
        }
    }

    /**
     * Restarts the gameplay state stored in {@link #pendingState}: state 23 restarts
     * the current level, any other state starts a new game, then that state becomes current.
     */
    private void enterPendingState() throws IOException {
        // Called by the result screen (which sets 0x17 first), the fail screen and the pause
        // menu's restart entry. It rebuilds the board in place without passing through the loading
        // state, so no resources are swapped.
        if (this.pendingState == 0x17) {
            this.renderer.restartLevel();
        } else {
            this.renderer.startNewGame();
        }
        this.gameState = this.pendingState;
    }

    /**
     * Resets all progress: statistics, achievements and per-level bests.
     */
    private void resetProgress() {
        this.levelIndex = 0;
        this.moves = 0;
        this.solvedCount = 0;
        this.ballsInGoals = 0;
        this.hitsOfKindTen = 0;
        this.hitsOfKindTwelve = 0;
        this.hitsOfKindEleven = 0;
        this.mazesPlayed = 0;
        this.bestCount = 1000;
        this.readHelp = false;
        this.readAbout = false;
        this.failedLevel = false;

        // Every achievement becomes pending again, with none waiting to be shown.
        for (int i = 0; i < 20; i++) {
            this.achievementPending[i] = true;
            this.achievementEarned[i] = false;
        }
        // Setting each best back to 1000 and re-rating it stores rating 0. The following
        // updateAchievements then leaves only the four levels with threshold 0 unlocked.
        for (int i = 0; i < this.levelBest.length; i++) {
            this.levelBest[i] = 1000;
            rateLevel(this.levelBest[i], i, true);
        }
    }

    /**
     * Main per-frame dispatcher (called from {@link #gameLoop()} only).
     *
     * <p>State 1 swaps resources between states; 23 and 25 simulate movers and items,
     * handle gameplay input and queue the end screens once the level is done;
     * menu and panel states only process input.
     */
    private void updateGame() {
        // Any exception escaping a handler stops the loop and the MIDlet.
        try {
            switch (gameState) {
                case 0x1:
                    // Loading state: swaps resources and advances to the queued target within this
                    // same frame. Keys typed during the swap are discarded.
                    switchState();
                    keyInput.clearInput();
                    break;

                case 0x3:
                case 0x4:
                case 0x6:
                case 0x7:
                case 0x9:
                case 0xb:
                case 0xc:
                case 0xd:
                case 0x1a:
                case 0x1b:
                case 0x1c:
                case 0x1f:
                case 0x20:
                    // Set when level select is entered. The cursor is moved on the first frame
                    // that has the new menu in place, before that frame's keys are handled.
                    if (this.needsAdvance) {
                        moveCursor(this.levelIndex);
                    }
                    handleInput();
                    break;

                case 0xe:
                    handleResetInput();
                    return;

                case 0x14:
                    updateSplash();
                    break;

                case 0x15:
                    handleSoundInput();
                    keyInput.clearInput();
                    break;

                case 0x16:
                    updateWait();
                    break;

                case 0x17:
                    // Recorded every frame so the pause menu, the fail screen and
                    // enterPendingState know which play state to return to.
                    this.pendingState = this.gameState;
                    // Order matters: movers step first, switches then react to the new positions,
                    // keys may then turn the board, and the end check reads solvedCount last.
                    updateMovers();
                    updateSwitches();
                    handleGameInput();
                    if (checkLevelEnd()) {
                        if (this.cheatEnabled && this.levelIndex == 0) {
                            // With cheats on, the first level marks every achievement as earned.
                            for (int i = 0; i < 20; i++) {
                                this.achievementEarned[i] = true;
                            }
                            // Loading state, then the achievement screen; from there, confirm
                            // leads on to the level result 0x1b.
                            pushState(1);
                            pushState(0x20);
                            advanceState();
                        } else if (hasEarnedAchievement()) {
                            pushState(1);
                            pushState(0x20);
                            advanceState();
                        } else {
                            pushState(1);
                            pushState(0x1b);
                            advanceState();
                        }
                        return;
                    }
                    return;

                case 0x18:
                    handleExitInput();
                    break;

                case 0x19:
                    // Random-maze play runs like 0x17, but switches are not updated and the end
                    // leads to the random-maze result screen 0x1c.
                    this.pendingState = this.gameState;
                    updateMovers();
                    handleGameInput();
                    if (checkLevelEnd()) {
                        pushState(1);
                        pushState(0x1c);
                        advanceState();
                        return;
                    }
                    return;

                case 0x1d:
                    handlePauseInput();
                    break;

                // The fail screen shares handleInput, where retry re-enters pendingState.
                case 0x1e:
                    handleInput();
                    break;

                case 0x21:
                    waitThenAdvance();
                    break;
            }
        } catch (Exception e) {
            System.out.println("ERROR: You got an exception while Processing!");
            System.out.println(e.getMessage());
            e.printStackTrace();
            this.running = false;
            this.midlet.running = false;
        }
    }

    /**
     * State 0x14: after 2000 ms loads texts and the saved record, then advances.
     */
    private void updateSplash() throws IOException {
        long now = System.currentTimeMillis();
        // Runs once 2 s have passed. It loads the texts and the saved record, recomputes progress,
        // then clears the earned flags before moving on to the next queued state.
        if (now > lastTick + 2000L) {
            loadTexts();
            loadRecord("CirculateVR");
            updateAchievements();
            clearEarned();
            this.renderer.loadResource((byte) 0, (byte) 2);
            lastTick = System.currentTimeMillis();
            advanceState();
        }

        keyInput.clearInput();
    }

    /**
     * State 0x21: advances once 2000 ms have passed.
     */
    private void waitThenAdvance() {
        // switchState reset lastTick after loading resource pair (10,1), so the 2000 ms count from
        // the end of that load.
        if (System.currentTimeMillis() > lastTick + 2000L) {
            advanceState();
        }
    }

    /**
     * State 0x16: advances once 2000 ms have passed.
     */
    private void updateWait() {
        // Same timing as waitThenAdvance, with lastTick reset by switchState on entering 0x16.
        // Input is cleared every frame, so keys cannot cut the wait short.
        if (System.currentTimeMillis() > lastTick + 2000L) {
            advanceState();
        }

        keyInput.clearInput();
    }

    /**
     * Gives every cell all four walls (0x0f) and zeros the rotation.
     */
    public final void resetWalls() {
        // Both indices run over 0..11, so all 144 cells get every wall. generateMaze only ever
        // removes walls, so it needs a grid closed like this first.
        for (int row = 0; row < 12; row++) {
            for (int i = 0; i < 12; i++) {
                this.wallGrid[row][i] = 15;
            }
        }

        this.rotation = 0;
    }

    /**
     * Clears all cells in either the rotation scratch grid ({@code true}) or the live grid.
     */
    private void clearGrid(boolean scratch) {
        // Zero means no walls. A rotation starts from an empty scratch grid because it only ORs
        // bits in.
        if (scratch) {
            for (int i = 0; i < 12; i++) {
                for (int j = 0; j < 12; j++) {
                    this.nextWallGrid[i][j] = 0;
                }
            }
            return;
        }

        for (int i = 0; i < 12; i++) {
            for (int j = 0; j < 12; j++) {
                this.wallGrid[i][j] = 0;
            }
        }
    }

    /**
     * Carves a maze into the 12x12 grid with a randomized depth-first backtracker.
     *
     * <p>From a random start cell it picks a random unvisited neighbour, removes the
     * shared wall and moves on, backtracking over a stack when stuck. Afterwards the
     * top-left and bottom-right corner cells each get one more wall opened if they are
     * closed on both checked sides.
     */
    public final void generateMaze() {
        // path is the backtracking stack of cell indices. It grows by one for each carve and
        // shrinks by one for each dead end.
        Vector path = new Vector(0x32);
        boolean[][] visited = new boolean[12][12];
        int cellX = Rng.nextInt(0, 0xb);
        int cellY = Rng.nextInt(0, 0xb);
        // Cells are numbered y*12 + x, so (3, 2) is 27. cellX and cellY are kept in step with cell
        // throughout.
        int cell = cellY * 12 + cellX;
        int neighborCount = 0;

        for (int x = 0; x < 12; x++) {
            for (int y = 0; y < 12; y++) {
                visited[x][y] = false;
            }
        }

        visited[cellX][cellY] = true;
        int visitedCount = 1;
        int cellCount = 12 * 12;
        int[] neighbors = new int[4];

        do {
            // Bounds are tested on the index: cell >= 12 means not the top row, cell < 132 not the
            // bottom row, cell % 12 < 11 not the right column, and cell % 12 > 0 not the left
            // column. Each visited lookup runs only after its bound passes, so it stays inside the
            // grid.
            if (cell >= 12 && !visited[cellX][cellY - 1]) {
                neighbors[neighborCount] = cell - 12;
                neighborCount++;
            }
            if (cell < 12 * 12 - 12 && !visited[cellX][cellY + 1]) {
                neighbors[neighborCount] = cell + 12;
                neighborCount++;
            }
            if (cell % 12 < 12 - 1 && !visited[cellX + 1][cellY]) {
                neighbors[neighborCount] = cell + 1;
                neighborCount++;
            }
            if (cell % 12 > 0 && !visited[cellX - 1][cellY]) {
                neighbors[neighborCount] = cell - 1;
                neighborCount++;
            }

            // After the decrement, neighborCount is the last filled index of neighbors; -1 means a
            // dead end and triggers backtracking.
            neighborCount--;
            if (neighborCount >= 0) {
                int choice = neighbors[Rng.nextInt(0, neighborCount)];
                // The side codes passed to clearWallBit are 0 up, 2 down, 1 right and 3 left.
                // Exactly one of the four tests matches, since the four candidate indices differ.
                if (cell - 12 == choice) {
                    clearWallBit(cellX, cellY, (byte) 0);
                }
                if (cell + 12 == choice) {
                    clearWallBit(cellX, cellY, (byte) 2);
                }
                if (cell + 1 == choice) {
                    clearWallBit(cellX, cellY, (byte) 1);
                }
                if (cell - 1 == choice) {
                    clearWallBit(cellX, cellY, (byte) 3);
                }

                // The cell being left is pushed before moving, so backtracking returns to it once
                // the new branch is exhausted.
                path.addElement(new Integer(cell));
                cell = choice;
                cellX = choice % 12;
                cellY = choice / 12;
                visited[cellX][cellY] = true;
                visitedCount++;
            } else {
                // A dead end pops the previous cell and retries from there. Visited cells are
                // never chosen again, and the loop ends when visitedCount reaches all 144 cells.
                cell = ((Integer) path.lastElement()).intValue();
                cellX = cell % 12;
                cellY = cell / 12;
                path.removeElementAt(path.size() - 1);
            }

            // Reset so the next pass collects neighbours from index 0.
            neighborCount = 0;
        } while (visitedCount < cellCount);

        if (hasWall(0, 0, (byte) 4) && hasWall(0, 0, (byte) 2)) {
            clearWallBit(0, 0, (byte) 1);
        }
        if (hasWall(12 - 1, 12 - 1, (byte) 8) && hasWall(12 - 1, 12 - 1, (byte) 1)) {
            clearWallBit(12 - 1, 12 - 1, (byte) 0);
        }
    }

    /**
     * Returns whether cell (x, y) has any of the given wall bits; cells outside the grid report no wall.
     *
     * <p>Bit values: 0x1=up, 0x2=right, 0x4=down, 0x8=left.
     */
    public final boolean hasWall(int x, int y, byte wall) {
        // Any overlapping bit counts, so wall may combine bits; for example 0x3 asks for up or
        // right. Cells outside the grid report false.
        if (x >= 0 && x < 12 && y >= 0 && y < 12 && (this.wallGrid[x][y] & wall) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Turns the grid by 90 degrees one way (rotation + 1), counting a move.
     *
     * <p>Builds the turned walls in {@link #nextWallGrid} and copies them back.
     */
    private void rotateRight() {
        // moves grows by one per turn. checkLevelEnd copies it as the move count, and
        // updateAchievements multiplies it by 90.
        this.moves++;
        this.rotation++;
        if (this.rotation == 4) {
            this.rotation = 0;
        }

        // The scratch grid must start empty because walls are only added to it.
        clearGrid(true);

        // The source cell (atX, 11 - atY) lands at (atY, atX), so a cell at (c, r) moves to (11 -
        // r, c). Its up wall becomes right, right becomes down, down becomes left and left becomes
        // up. Example: cell (0, 0) with an up wall becomes cell (11, 0) with a right wall.
        int atX = 0;
        do {
            int atY = 0;
            do {
                if (hasWall(atX, 12 - 1 - atY, (byte) 1)) {
                    // setWallBit also mirrors each bit onto the neighbour, keeping shared walls
                    // consistent on both sides.
                    setWallBit(atY, atX, (byte) 2, true);
                }
                if (hasWall(atX, 12 - 1 - atY, (byte) 2)) {
                    setWallBit(atY, atX, (byte) 4, true);
                }
                if (hasWall(atX, 12 - 1 - atY, (byte) 4)) {
                    setWallBit(atY, atX, (byte) 8, true);
                }
                if (hasWall(atX, 12 - 1 - atY, (byte) 8)) {
                    setWallBit(atY, atX, (byte) 1, true);
                }
            } while (++atY < 12);

            atX++;
        } while (atX < 12);

        // Copies the turned grid back. remapPositionsBackward must run next so movers and items
        // follow the same turn.
        atX = 0;
        do {
            byte y = 0;
            do {
                this.wallGrid[y][atX] = this.nextWallGrid[y][atX];
            } while (++y < 12);

            atX++;
        } while (atX < 12);
    }

    /**
     * Turns the grid by 90 degrees the other way (rotation - 1), counting a move.
     *
     * <p>Builds the turned walls in {@link #nextWallGrid} and copies them back.
     */
    private void rotateLeft() {
        this.moves++;
        this.rotation--;
        if (this.rotation < 0) {
            this.rotation = 3;
        }

        clearGrid(true);

        // The source cell (11 - ax, ay) lands at (ay, ax), so a cell at (c, r) moves to (r, 11 -
        // c). Up becomes left, right becomes up, down becomes right and left becomes down.
        // Example: cell (0, 0) moves to (0, 11).
        int ax = 0;
        do {
            int ay = 0;
            do {
                if (hasWall(12 - 1 - ax, ay, (byte) 1)) {
                    setWallBit(ay, ax, (byte) 8, true);
                }
                if (hasWall(12 - 1 - ax, ay, (byte) 2)) {
                    setWallBit(ay, ax, (byte) 1, true);
                }
                if (hasWall(12 - 1 - ax, ay, (byte) 4)) {
                    setWallBit(ay, ax, (byte) 2, true);
                }
                if (hasWall(12 - 1 - ax, ay, (byte) 8)) {
                    setWallBit(ay, ax, (byte) 4, true);
                }
            } while (++ay < 12);

            ax++;
        } while (ax < 12);

        // Copies the turned grid back. It is paired with remapPositionsForward so positions turn
        // the same way.
        ax = 0;
        do {
            byte ay = 0;
            do {
                this.wallGrid[ay][ax] = this.nextWallGrid[ay][ax];
            } while (++ay < 12);

            ax++;
        } while (ax < 12);
    }

    /**
     * Moves every mover and item along with {@link #rotateRight()}.
     */
    private void remapPositionsBackward() {
        // Pixel form of the cell mapping (c, r) to (11 - r, c): x' = 120 - y and y' = x. Example:
        // a mover at (25, 35) in cell (2, 3) moves to (85, 25) in cell (8, 2). A centred mover
        // stays centred, because 120 - (10r + 5) = 10(11 - r) + 5.
        for (int i = 0; i < this.moverCount; i++) {
            int x = this.movers[i][1];
            int y = this.movers[i][2];

            this.movers[i][1] = 0x78 - y;
            this.movers[i][2] = x;
            this.movers[i][3] = this.movers[i][1] / 10;
            this.movers[i][4] = this.movers[i][2] / 10;
        }

        // Items keep only cell coordinates, mapped the same way: column 2, row 3 becomes column 8,
        // row 2.
        for (int i = 0; i < this.itemCount; i++) {
            int x = this.items[i][3];
            this.items[i][3] = 12 - 1 - this.items[i][4];
            this.items[i][4] = x;
        }
    }

    /**
     * Moves every mover and item along with {@link #rotateLeft()}.
     */
    private void remapPositionsForward() {
        // Pixel form of the inverse turn: x' = y and y' = 120 - x. Example: a mover at (25, 35) in
        // cell (2, 3) moves to (35, 95) in cell (3, 9).
        for (int i = 0; i < this.moverCount; i++) {
            int x = this.movers[i][1];
            int y = this.movers[i][2];

            this.movers[i][1] = y;
            this.movers[i][2] = 0x78 - x;
            this.movers[i][3] = this.movers[i][1] / 10;
            this.movers[i][4] = this.movers[i][2] / 10;
        }

        // Same mapping for items: column 2, row 3 becomes column 3, row 9.
        for (int i = 0; i < this.itemCount; i++) {
            int x = this.items[i][3];
            this.items[i][3] = this.items[i][4];
            this.items[i][4] = 12 - 1 - x;
        }
    }

    /**
     * Sets one wall bit on a cell of {@link #nextWallGrid} ({@code true}) or {@link #wallGrid}
     * and mirrors it onto the neighbour's opposite bit when that neighbour is inside the grid.
     */
    private void setWallBit(int x, int y, byte wall, boolean scratch) {
        // Only the bit values 1, 2, 4 and 8 are handled; any other value changes nothing. The
        // neighbour update is skipped on the grid edge, so outer walls are stored only in the edge
        // cell.
        if (scratch) {
            switch (wall) {
                case 0x1:
                    this.nextWallGrid[x][y] = (byte) (this.nextWallGrid[x][y] | 1);
                    if (y > 0) {
                        this.nextWallGrid[x][y - 1] = (byte) (this.nextWallGrid[x][y - 1] | 4);
                    }
                    break;
                case 0x2:
                    this.nextWallGrid[x][y] = (byte) (this.nextWallGrid[x][y] | 2);
                    if (x < 12 - 1) {
                        this.nextWallGrid[x + 1][y] = (byte) (this.nextWallGrid[x + 1][y] | 8);
                    }
                    break;
                case 0x4:
                    this.nextWallGrid[x][y] = (byte) (this.nextWallGrid[x][y] | 4);
                    if (y < 12 - 1) {
                        this.nextWallGrid[x][y + 1] = (byte) (this.nextWallGrid[x][y + 1] | 1);
                    }
                    break;
                case 0x8:
                    this.nextWallGrid[x][y] = (byte) (this.nextWallGrid[x][y] | 8);
                    if (x > 0) {
                        this.nextWallGrid[x - 1][y] = (byte) (this.nextWallGrid[x - 1][y] | 2);
                    }
                    break;
            }
        } else {
            switch (wall) {
                case 0x1:
                    this.wallGrid[x][y] = (byte) (this.wallGrid[x][y] | 1);
                    if (y > 0) {
                        this.wallGrid[x][y - 1] = (byte) (this.wallGrid[x][y - 1] | 4);
                    }
                    break;
                case 0x2:
                    this.wallGrid[x][y] = (byte) (this.wallGrid[x][y] | 2);
                    if (x < 12 - 1) {
                        this.wallGrid[x + 1][y] = (byte) (this.wallGrid[x + 1][y] | 8);
                    }
                    break;
                case 0x4:
                    this.wallGrid[x][y] = (byte) (this.wallGrid[x][y] | 4);
                    if (y < 12 - 1) {
                        this.wallGrid[x][y + 1] = (byte) (this.wallGrid[x][y + 1] | 1);
                    }
                    break;
                case 0x8:
                    this.wallGrid[x][y] = (byte) (this.wallGrid[x][y] | 8);
                    if (x > 0) {
                        this.wallGrid[x - 1][y] = (byte) (this.wallGrid[x - 1][y] | 2);
                    }
                    break;
            }
        }
    }

    /**
     * Removes one wall (0=up, 1=right, 2=down, 3=left) from a cell and from its neighbour;
     * used by {@link #generateMaze()} to carve passages.
     */
    private void clearWallBit(int x, int y, byte side) {
        // Side codes here are 0..3, not bit values. Side 0 clears bit 1 here and bit 4 in the cell
        // above, side 1 clears bit 2 here and bit 8 in the cell to the right, and so on. Clearing
        // both cells keeps the passage open from either side.
        switch (side) {
            case 0x0:
                this.wallGrid[x][y] = (byte) (this.wallGrid[x][y] & ~1);
                if (y > 0) {
                    this.wallGrid[x][y - 1] = (byte) (this.wallGrid[x][y - 1] & ~4);
                }
                break;
            case 0x1:
                this.wallGrid[x][y] = (byte) (this.wallGrid[x][y] & ~2);
                if (x < 12 - 1) {
                    this.wallGrid[x + 1][y] = (byte) (this.wallGrid[x + 1][y] & ~8);
                }
                break;
            case 0x2:
                this.wallGrid[x][y] = (byte) (this.wallGrid[x][y] & ~4);
                if (y < 12 - 1) {
                    this.wallGrid[x][y + 1] = (byte) (this.wallGrid[x][y + 1] & ~1);
                }
                break;
            case 0x3:
                this.wallGrid[x][y] = (byte) (this.wallGrid[x][y] & ~8);
                if (x > 0) {
                    this.wallGrid[x - 1][y] = (byte) (this.wallGrid[x - 1][y] & ~2);
                }
                break;
        }
    }

    /**
     * Adds an item of type {@code type} at cell ({@code col}, {@code row}) with state value {@code value},
     * flag {@code flag} and link group {@code group}; types 10..12 always use group 10.
     */
    private void addItem(int type, int col, int row, int value, int flag, int group) {
        // Entries beyond the fifteenth item are dropped without notice.
        if (this.itemCount < 15) {
            this.items[this.itemCount][0] = type;
            this.items[this.itemCount][3] = col;
            this.items[this.itemCount][4] = row;
            this.items[this.itemCount][1] = flag;
            this.items[this.itemCount][2] = value;

            // So types 10..12 always land in link group 10, whatever group nibble the level file
            // gave.
            if (this.items[this.itemCount][0] == 10 || this.items[this.itemCount][0] == 11 || this.items[this.itemCount][0] == 12) {
                group = 10;
            }

            // Type 9 with value 34 starts in state 1 with its timer running.
            if (type == 9 && value == 0x22) {
                // loadLevel turns a type-9 state nibble of 1 with flag 0 into 34, so such an item
                // ends up here with value 1 and a timer 760 ms ahead.
                this.items[this.itemCount][2] = 1;
                this.itemTimer[this.itemCount] = System.currentTimeMillis() + 0x2f8L;
            }

            this.items[this.itemCount][5] = group;
            this.itemCount++;
        }
    }

    /**
     * Adds a mover of the given type, centred in cell ({@code x}, {@code y}).
     */
    private void addMover(int x, int y, int moverType) {
        // Movers beyond the tenth are ignored.
        if (this.moverCount < 10) {
            this.movers[this.moverCount][0] = moverType;
            this.movers[this.moverCount][3] = x;
            this.movers[this.moverCount][4] = y;
            // Pixel centre of the cell: column 3 gives x = 35. The fall and collision code measure
            // offsets from this centre.
            this.movers[this.moverCount][1] = this.movers[this.moverCount][3] * 10 + 5;
            this.movers[this.moverCount][2] = this.movers[this.moverCount][4] * 10 + 5;
            // State 0 and an expired timer make the mover eligible on the next updateMovers pass.
            this.moverState[this.moverCount] = 0;
            this.moverTimer[this.moverCount] = 0L;
            this.moverCount++;
        }
    }

    /**
     * Allocates a circular queue of 16 states and resets both cursors.
     */
    private void initStateStack() {
        // Both cursors start at slot 0, which stays unused until the queue wraps. The first push
        // writes slot 1, and the first advance reads it.
        this.stateStack = new int[16];
        this.stackIndex = 0;
        this.stackPos = 0;
    }

    /**
     * Appends one state (circularly) and writes 0 into the slot after it.
     */
    private void pushState(int state) {
        // The 0 written after the new state marks the end of the queue for nextStackState.
        // Example: with stackPos 4, pushing 0x17 writes slot 5 and zeros slot 6.
        this.stackPos = (this.stackPos + 1) % this.stateStack.length;
        this.stateStack[this.stackPos] = state;
        this.stateStack[(this.stackPos + 1) % this.stateStack.length] = 0;
    }

    /**
     * Advances the queue by one and makes its state current.
     *
     * <p>Entering level select (4) also sets up the menu on row 2 and asks for the cursor
     * to be moved to the current level.
     */
    private void advanceState() {
        // Sets gameState straight from the queue. Handlers that change gameState directly leave
        // the queue on the older state, and currentStackState later reports that older state.
        this.stackIndex = (this.stackIndex + 1) % this.stateStack.length;
        this.gameState = this.stateStack[this.stackIndex];
        // The level-select setup runs whenever state 4 comes off the queue, whether after a
        // loading state or from a direct push.
        if (this.gameState == 0x4) {
            this.menu.state = RotaryMenu.STATE_ANIMATE;
            this.menu.setRowSizes(1, 0, 45);
            this.menu.currentRow = 2;
            this.menu.setSelected(1);
            this.needsAdvance = true;
        }

        keyInput.clearInput();
    }

    /**
     * First state other than the loading state 1, looking forward from {@link #stackIndex}.
     */
    private int nextStackState() {
        int s = 0;

        // Starts at stackIndex itself, which holds the loading state 1 while switchState runs, and
        // steps forward. The first non-1 value is the state being entered; for queued states 3, 1,
        // 0x17 with stackIndex on the 1, it returns 0x17.
        for (int i = 0; i < this.stateStack.length; i++) {
            s = this.stateStack[(this.stackIndex + i) % this.stateStack.length];
            if (s != 1) {
                break;
            }
        }

        return s;
    }

    /**
     * First state other than the loading state 1, looking backward from {@link #stackIndex}.
     */
    private int currentStackState() {
        int s = 0;

        // Adding the length before the modulo keeps the index non-negative while stepping
        // backward. For the same queue it skips the 1 and returns 3, the state being left.
        for (int i = 0; i < this.stateStack.length; i++) {
            s = this.stateStack[(this.stackIndex + this.stateStack.length - i) % this.stateStack.length];
            if (s != 1) {
                break;
            }
        }

        return s;
    }

    /**
     * Handles type-7 switches: when a mover stands on one, the switch toggles its state
     * and every type-9 item of the same link group flips between 0 and 30.
     */
    private void updateSwitches() {
        for (int i = 0; i < this.itemCount; i++) {
            if (this.items[i][0] == 7) {
                boolean pressed = false;

                for (int m = 0; m < this.moverCount && !pressed; m++) {
                    // A mover presses the switch when it is within 4 px of the column centre and
                    // its y lies in the switch's own row band, from row*10 up to but not including
                    // row*10 + 10. Example: a switch in cell (2, 4) is pressed by a mover at (26,
                    // 45) but not by one at (26, 50).
                    if (Math.abs(this.movers[m][1] - (this.items[i][3] * 10 + 5)) <= 4 && Math.abs(this.movers[m][2] - (this.items[i][4] * 10 + 10)) <= 10 && this.movers[m][2] - (this.items[i][4] * 10 + 10) < 0) {

                        // Acts only on the press edge, when the flag goes from 0 to 1, so a mover
                        // resting on the switch toggles it once. The flag drops back when no mover
                        // presses it.
                        if (this.items[i][1] == 0) {
                            this.items[i][1] = 1;
                            // Cooldown: after turning on (value 1) the switch ignores presses for
                            // 760 ms, and after turning off for 560 ms.
                            if (this.itemTimer[i] < this.frameElapsed) {
                                if (this.items[i][2] == 0) {
                                    this.items[i][2] = 1;
                                    this.itemTimer[i] = System.currentTimeMillis() + 0x2f8L;
                                } else {
                                    this.items[i][2] = 0;
                                    this.itemTimer[i] = System.currentTimeMillis() + 0x230L;
                                }

                                // Every other type-9 item in the same link group flips between 0
                                // and 30. At 0 it blocks movers in checkItems; at 30 they pass.
                                // Its timer is set to now.
                                for (int j = 0; j < this.itemCount; j++) {
                                    if (this.items[j][0] == 9 && this.items[j][5] == this.items[i][5] && i != j) {
                                        if (this.items[j][2] == 0) {
                                            this.items[j][2] = 30;
                                        } else {
                                            this.items[j][2] = 0;
                                        }
                                        this.itemTimer[j] = System.currentTimeMillis();
                                    }
                                }
                            }
                        }

                        // One pressing mover is enough, so the search over movers stops here.
                        pressed = true;
                    }
                }

                if (!pressed && this.items[i][1] == 1) {
                    this.items[i][1] = 0;
                }
            }
        }
    }

    /**
     * Per-frame mover movement, paused while a rotation locks input.
     *
     * <p>Each mover that is not done is nudged back to its cell centre where needed and
     * falls down while no wall is below it, unless {@link #checkItems(int)} stops it;
     * after each step collisions between movers are checked.
     */
    private void updateMovers() {
        // While a turn is in progress every mover is frozen. The rotation popup is cleared only
        // once the lock has passed.
        if (this.inputLockUntil < this.frameElapsed) {
            this.renderer.popupState = 0;

            for (int i = 0; i < this.moverCount; i++) {
                // States 2 and 3 are final (taken, caught or collided), so those movers are
                // skipped. The timer spaces steps at least 40 ms apart.
                if (this.moverTimer[i] < this.frameElapsed && this.moverState[i] != 2 && this.moverState[i] != 3) {

                    // States 4 and 5, which a type-8 item brings about, are kept. Otherwise an
                    // idle mover becomes state 0 if its type is nonzero and state 1 if its type is
                    // 0.
                    if (this.moverState[i] == 4 || this.moverState[i] == 5 || this.moverState[i] == 2) {
                    } else if (this.movers[i][0] != 0) {
                        this.moverState[i] = 0;
                    } else {
                        this.moverState[i] = 1;
                    }

                    // Re-centring: if the cell below has a right wall and the mover sits right of
                    // and below its cell centre, it shifts left 1 px per step. Example: x = 28
                    // becomes 27, 26, then 25, after which this branch no longer applies.
                    if (this.movers[i][4] + 1 < 12 && hasWall(this.movers[i][3], this.movers[i][4] + 1, (byte) 2) && this.movers[i][2] % 10 > 5 && this.movers[i][1] % 10 > 5) {
                        this.movers[i][1] = this.movers[i][1] - 1;

                        if (this.movers[i][1] % 10 < 5) {
                            this.movers[i][1] = this.movers[i][3] * 10 + 5;
                        }
                    } else if (this.movers[i][4] + 1 < 12 && hasWall(this.movers[i][3], this.movers[i][4] + 1, (byte) 8) && this.movers[i][2] % 10 > 5 && this.movers[i][1] % 10 < 5) {
                        this.movers[i][1] = this.movers[i][1] + 1;

                        if (this.movers[i][1] % 10 > 5) {
                            this.movers[i][1] = this.movers[i][3] * 10 + 5;
                        }
                    } else if (!hasWall(this.movers[i][3], this.movers[i][4], (byte) 4) && this.movers[i][4] + 1 != 12 || (this.movers[i][2] + this.slideSpeed / 10 + 10) / 10 <= this.movers[i][4]) {
                        // checkItems decides whether an item below stops or takes the mover: 0
                        // means free, 1 blocked, 2 caught and 3 taken.
                        int itemCheckResult = checkItems(i);
                        if (itemCheckResult == 0) {
                            // A state-4 mover falls 1 px per step, others slideSpeed / 10 px. From
                            // y = 35 in row 3, a normal mover reaches 37, 39, then 41, and is
                            // recorded in row 4 at 41.
                            if (this.moverState[i] == 4 || this.moverState[i] == 5) {
                                this.moverState[i] = 4;
                            } else {
                                this.moverState[i] = 1;
                            }

                            if (this.moverState[i] == 4) {
                                this.movers[i][2] = this.movers[i][2] + 1;
                            } else {
                                this.movers[i][2] = this.movers[i][2] + this.slideSpeed / 10;
                            }

                            this.movers[i][4] = this.movers[i][2] / 10;
                            // The next step comes no sooner than 40 ms after this frame.
                            this.moverTimer[i] = this.frameElapsed + 40L;
                            // Collisions are checked after every step, so two movers meeting
                            // mid-fall are caught.
                            checkCollisions();
                        } else if (itemCheckResult == 2) {
                            // Caught by a type-13 item: the mover is snapped to the centre of the
                            // next row, where that item lies. From row 3 it goes to y = 45.
                            this.movers[i][2] = (this.movers[i][4] + 1) * 10 + 5;
                        } else if (itemCheckResult == 3) {
                        } else {
                            // Blocked: the mover is snapped to its own row centre; state 4 or 5
                            // goes to 5, any other state to 0.
                            this.movers[i][2] = this.movers[i][4] * 10 + 5;

                            if (this.moverState[i] == 4 || this.moverState[i] == 5) {
                                this.moverState[i] = 5;
                            } else {
                                this.moverState[i] = 0;
                            }
                        }
                    } else {
                        // Resting on a wall or in the bottom row: the mover is snapped to its row
                        // centre, state 4 becomes 5, and collisions are still checked.
                        this.movers[i][2] = this.movers[i][4] * 10 + 5;
                        if (this.moverState[i] == 4) {
                            this.moverState[i] = 5;
                        }

                        checkCollisions();
                    }
                }
            }
        }
    }

    /**
     * Rates a move count for the given level from 5 (best) down to 0.
     *
     * @param count moves used
     * @param level level index
     * @param store whether to store the rating in {@link #levelRatings}
     * @return the rating
     */
    private int rateLevel(long count, int level, boolean store) {
        int rating = 0;

        // Only the first four limits are compared. Example for level 0 (limits 7, 9, 11 and 13): 8
        // moves rate 4, 13 rate 2, 14 rate 1, and 1000, the no-result value, rates 0.
        if (count <= ratingThresholds[level][0]) {
            rating = 5;
        } else if (count <= ratingThresholds[level][1]) {
            rating = 4;
        } else if (count <= ratingThresholds[level][2]) {
            rating = 3;
        } else if (count <= ratingThresholds[level][3]) {
            rating = 2;
        } else if (count < 1000L) {
            rating = 1;
        }

        // With store false the caller gets this attempt's rating without touching the saved one.
        if (store) {
            this.levelRatings[level] = rating;
        }

        return rating;
    }

    /**
     * Level-end check: once every mover is done, records the result, saves and arms a
     * 1500 ms {@link #deadline}; returns true when that deadline has passed.
     */
    private boolean checkLevelEnd() throws IOException {
        // Runs every frame once all movers are done. The first such frame arms the 1500 ms
        // deadline, later frames wait, and the first frame after the deadline returns true and
        // disarms it.
        if (this.gameState == 0x19) {
            if (this.solvedCount >= this.moverCount) {
                this.levelMoves = this.moves;
                // On later frames levelMoves equals bestCount, so the else branch runs. Its
                // deadline check keeps the first frame's improved = true from being overwritten.
                if (this.levelMoves < this.bestCount) {
                    this.bestCount = this.levelMoves;
                    this.improved = true;
                } else if (this.deadline == 0L) {
                    this.improved = false;
                }
                // Saving and updateAchievements repeat on every frame of the wait and store the
                // same values again.
                saveRecord("CirculateVR");
                updateAchievements();

                if (this.deadline == 0L) {
                    this.deadline = this.frameElapsed + 1500L;
                } else if (this.deadline < this.frameElapsed) {
                    this.deadline = 0L;
                    return true;
                }
            }
        } else if (this.gameState == 0x17 && this.solvedCount >= this.moverCount) {
            this.levelMoves = this.moves;
            // Level mode compares against this level's own best. Example: with best 1000, 8 moves
            // on level 0 store best 8 and rating 4. A later 10-move finish rates 3 with store
            // false and keeps rating 4.
            if (this.levelBest[this.levelIndex] > this.levelMoves) {
                this.levelBest[this.levelIndex] = this.levelMoves;
                this.improved = true;
                this.rating = rateLevel(this.levelMoves, this.levelIndex, true);
            } else if (this.deadline == 0L) {
                this.improved = false;
                this.rating = rateLevel(this.levelMoves, this.levelIndex, false);
            }

            saveRecord("CirculateVR");
            updateAchievements();
            if (this.deadline == 0L) {
                this.deadline = this.frameElapsed + 1500L;
            } else if (this.deadline < this.frameElapsed) {
                this.deadline = 0L;
                return true;
            }
        }

        return false;
    }

    /**
     * Vibrates for 500 ms when vibration is enabled.
     */
    private void vibrate() {
        if (this.vibrateEnabled) {
            this.display.vibrate(500);
        }
    }

    /**
     * Mover-vs-mover collisions.
     *
     * <p>Two active movers within 4 px on both axes both become done (state 2) and count
     * as solved; if their types differ, the collision screen (state 30) is shown.
     */
    private void checkCollisions() {
        for (int i = 0; i < this.moverCount; i++) {
            for (int j = 0; j < this.moverCount; j++) {
                // Every ordered pair is tested, but the first match puts both movers in state 2,
                // so the reversed pair no longer qualifies; solvedCount rises by 2 per collision.
                // Both axes must be within 4 px, so movers at (25, 35) and (28, 38) collide.
                if (i != j && this.moverState[i] != 2 && this.moverState[j] != 2 && this.moverState[i] != 3 && this.moverState[j] != 3 && Math.abs(this.movers[i][1] - this.movers[j][1]) <= 4 && Math.abs(this.movers[i][2] - this.movers[j][2]) <= 4) {

                    this.moverState[i] = 2;
                    this.moverState[j] = 2;
                    this.moverTimer[i] = System.currentTimeMillis();
                    this.moverTimer[j] = System.currentTimeMillis();
                    this.solvedCount += 2;
                    vibrate();
                    // A same-type pair only counts as solved. A pair of different types switches
                    // straight to the fail screen and remembers the play state for retry.
                    if (this.movers[i][0] != this.movers[j][0]) {
                        this.pendingState = this.gameState;
                        this.gameState = 0x1e;
                    }
                }
            }
        }
    }

    /**
     * Handles the items right below a mover: returns 0 (free to fall), 1 (blocked),
     * 2 (caught by a type-13 item) or 3 (taken by a matching type-11/12 item).
     */
    private int checkItems(int mover) {
        int result = 0;

        for (int i = 0; i < this.itemCount; i++) {
            // An item counts when it is within 3 px of the mover's x and its centre lies 1..10 px
            // below the mover. Example: a mover at (25, 35) sees an item in cell (2, 4), centred
            // at (25, 45), but not one in its own cell (2, 3).
            if (Math.abs(this.movers[mover][1] - (this.items[i][3] * 10 + 5)) <= 3 && Math.abs(this.movers[mover][2] - (this.items[i][4] * 10 + 5)) <= 10 && this.movers[mover][2] - (this.items[i][4] * 10 + 5) < 0) {

                // Every matching item is processed. A later item that sets result replaces what an
                // earlier one set.
                switch (this.items[i][0]) {
                    case 8:
                        // A nonzero type-8 item is used up (set to 0) and puts the mover into
                        // state 4. The vibration and timer reset happen only when the mover was
                        // not already in that state.
                        if (this.items[i][2] != 0) {
                            if (this.moverState[mover] != 4) {
                                vibrate();
                                this.moverTimer[mover] = System.currentTimeMillis();
                                this.moverState[mover] = 4;
                            }

                            this.items[i][2] = 0;
                        }
                        break;
                    case 9:
                        // Type 9 blocks only while its value is 0 and it sits in the row directly
                        // below. Switches flip it to 30 to let movers through.
                        if (this.items[i][2] == 0 && this.movers[mover][4] + 1 == this.items[i][4]) {
                            result = 1;
                        }
                        break;
                    case 10:
                        // Type 10 blocks every mover type except 2. A type-2 mover opens it (value
                        // 30), counts a hit and keeps falling.
                        if (this.items[i][2] == 0 && this.movers[mover][4] + 1 == this.items[i][4]) {
                            if (this.movers[mover][0] != 2) {
                                result = 1;
                            } else {
                                vibrate();
                                this.items[i][2] = 30;
                                this.hitsOfKindTen++;
                                this.itemTimer[i] = System.currentTimeMillis();
                            }
                        }
                        break;
                    case 11:
                        // Type 11 accepts only type-1 movers: the mover is taken (state 2) and
                        // counted in solvedCount and ballsInGoals, and result 3 leaves its
                        // position as it is. Afterwards the item's value is 30, so it neither
                        // blocks nor takes again. Other mover types are blocked.
                        if (this.items[i][2] == 0 && this.movers[mover][4] + 1 == this.items[i][4]) {
                            if (this.movers[mover][0] != 1) {
                                result = 1;
                            } else {
                                vibrate();
                                this.items[i][2] = 30;
                                this.hitsOfKindEleven++;
                                this.itemTimer[i] = System.currentTimeMillis();
                                this.moverState[mover] = 2;
                                this.solvedCount++;
                                this.ballsInGoals++;
                                this.moverTimer[mover] = System.currentTimeMillis();
                                result = 3;
                            }
                        }
                        break;
                    case 12:
                        // Type 12 works the same way for type-0 movers.
                        if (this.items[i][2] == 0 && this.movers[mover][4] + 1 == this.items[i][4]) {
                            if (this.movers[mover][0] != 0) {
                                result = 1;
                            } else {
                                vibrate();
                                this.items[i][2] = 30;
                                this.hitsOfKindTwelve++;
                                this.itemTimer[i] = System.currentTimeMillis();
                                this.moverState[mover] = 2;
                                this.solvedCount++;
                                this.ballsInGoals++;
                                this.moverTimer[mover] = System.currentTimeMillis();
                                result = 3;
                            }
                        }
                        break;
                    case 13:
                        // Type 13 catches any mover once, putting it in state 3 and counting it as
                        // solved, and marks itself with value 2 and a timer 720 ms ahead. A mover
                        // of any type other than 2 also triggers the fail screen. It reports 2
                        // whenever it is in range, even after use.
                        if (this.moverState[mover] != 3 && this.items[i][2] != 2) {
                            vibrate();
                            this.moverTimer[mover] = System.currentTimeMillis();
                            this.moverState[mover] = 3;
                            this.solvedCount++;
                            this.itemTimer[i] = System.currentTimeMillis() + 0x2d0L;
                            this.items[i][2] = 2;
                            if (this.movers[mover][0] != 2) {
                                this.pendingState = this.gameState;
                                this.gameState = 0x1e;
                            }
                        }
                        result = 2;
                        break;
                }
            }
        }

        return result;
    }

    /**
     * Loading state: unloads the resources of the state being left, then loads what the
     * incoming state needs and advances to it.
     */
    private void switchState() throws IOException {
        // The resources to drop are chosen by the last queued state before the loading state, not
        // by gameState, which in-menu moves such as 3 to 6 change without touching the queue.
        int current = currentStackState();
        System.out.println("Unloading resources for state number " + current);

        switch (current) {
            case 0x3:
            case 0x4:
            case 0x1a:
                this.renderer.unloadResource((byte) 3, (byte) 0);
                this.renderer.unloadResource((byte) 8, (byte) 1);
                this.renderer.unloadResource((byte) 6, (byte) 1);
                this.renderer.unloadResource((byte) 4, (byte) 1);
                this.renderer.unloadResource((byte) 1, (byte) 2);
                this.renderer.unloadResource((byte) 8, (byte) 1);
                this.renderer.unloadResource((byte) 11, (byte) 1);
                this.renderer.unloadResource((byte) 13, (byte) 1);
                this.renderer.unloadResource((byte) 14, (byte) 1);
                break;
            case 0x14:
                this.renderer.unloadResource((byte) 0, (byte) 1);
                break;
            case 0x16:
                this.renderer.unloadResource((byte) 1, (byte) 1);
                break;
            case 0x19:
            case 0x1b:
                this.renderer.unloadResource((byte) 7, (byte) 1);
                this.renderer.unloadResource((byte) 2, (byte) 1);
                this.renderer.unloadResource((byte) 1, (byte) 0);
                break;
            case 0x21:
                this.renderer.unloadResource((byte) 10, (byte) 1);
                break;
        }

        // Collects freed memory before loading, and paints the loading screen (state 1) while the
        // work runs.
        runGc();
        repaint();
        serviceRepaints();

        current = nextStackState();
        System.out.println("Loading resources for state number " + current);

        switch (current) {
            case 0x3:
            case 0x4: {
                this.renderer.loadResource((byte) 0, (byte) 3);
                this.renderer.loadResource((byte) 3, (byte) 0);
                this.renderer.loadResource((byte) 8, (byte) 1);
                this.renderer.loadResource((byte) 6, (byte) 1);
                this.renderer.loadResource((byte) 4, (byte) 1);
                this.renderer.loadResource((byte) 1, (byte) 2);
                this.renderer.loadResource((byte) 8, (byte) 1);
                this.renderer.loadResource((byte) 11, (byte) 1);
                this.renderer.loadResource((byte) 13, (byte) 1);
                this.renderer.loadResource((byte) 14, (byte) 1);

                // Menu rows: 0 is the start menu, 1 the options, 2 level select (a back label plus
                // five labels built from texts[30]), and 3 the play submenu. handleInput matches
                // selections against these same texts entries, so labels and handlers must stay in
                // step.
                this.menu = new RotaryMenu(this, 4);
                this.menu.setRow(0, new String[] {
                    this.texts[4], this.texts[5], this.texts[7], this.texts[13], this.texts[14], this.texts[15]
                });
                this.menu.setRow(1, new String[] {
                    this.texts[10], this.texts[12], this.texts[79], this.texts[89]
                });

                String levelLabel = this.texts[30] + " ";
                this.menu.setRow(2, new String[] {
                    this.texts[12], levelLabel + 1, levelLabel + 2, levelLabel + 3, levelLabel + 4, levelLabel + 5
                });
                this.menu.setRow(3, new String[] {
                    this.texts[17], this.texts[18], this.texts[12]
                });
                this.menu.state = RotaryMenu.STATE_ANIMATE;
                this.menu.setRowSizes(0, 0, 45);
                this.menu.setSelected(0);
                if (current == 0x4) {
                    this.menu.counterRing = new int[] {
                        4, 5, 6, 1, 2, 3
                    };
                    this.menu.ringIndex = 1;
                    this.menu.nextValue = 6;
                }
                break;
            }
            case 0xb:
                this.renderer.loadResource((byte) 4, (byte) 1);
                this.renderer.loadResource((byte) 0, (byte) 2);
                this.renderer.loadResource((byte) 1, (byte) 2);
                break;
            // Paints once before the load and restarts lastTick after it, so updateWait's 2000 ms
            // start only when the image is ready.
            case 0x16:
                repaint();
                serviceRepaints();
                this.renderer.loadResource((byte) 1, (byte) 1);
                lastTick = System.currentTimeMillis();
                break;
            case 0x17:
            case 0x19: {
                // Play states get a one-row pause menu whose third label shows the current
                // vibration setting. handlePauseInput acts on the same four entries by position.
                this.menu = new RotaryMenu(this, 1);
                this.menu.setRow(0, new String[] {
                    this.texts[32], this.texts[31], this.texts[10], this.texts[15]
                });
                if (this.vibrateEnabled) {
                    this.menu.setLabel(0, 2, this.texts[10]);
                } else {
                    this.menu.setLabel(0, 2, this.texts[11]);
                }
                this.menu.currentRow = 0;
                this.menu.setSelected(0);
                this.renderer.loadResource((byte) 4, (byte) 1);
                this.renderer.loadResource((byte) 0, (byte) 2);
                this.renderer.loadResource((byte) 1, (byte) 2);
                this.renderer.loadResource((byte) 1, (byte) 2);
                this.renderer.loadResource((byte) 7, (byte) 1);
                this.renderer.loadResource((byte) 2, (byte) 1);
                this.renderer.loadResource((byte) 1, (byte) 0);
                // Board setup happens here, after the resources are in: 0x17 restarts the current
                // level and 0x19 starts a new random maze.
                if (current == 0x17) {
                    this.renderer.restartLevel();
                } else {
                    this.renderer.startNewGame();
                }
                break;
            }
            case 0x1b:
                this.renderer.loadResource((byte) 7, (byte) 1);
                this.renderer.loadResource((byte) 3, (byte) 0);
                this.renderer.loadResource((byte) 2, (byte) 1);
                this.renderer.loadResource((byte) 1, (byte) 0);
                break;
            case 0x20:
                this.renderer.loadResource((byte) 3, (byte) 0);
                break;
            // Same pattern as 0x16, timed afterwards by waitThenAdvance.
            case 0x21:
                repaint();
                serviceRepaints();
                this.renderer.loadResource((byte) 10, (byte) 1);
                lastTick = System.currentTimeMillis();
                break;
        }

        // Repaints once more before handing over, then advances to the target.
        repaint();
        serviceRepaints();
        advanceState();
    }

    /**
     * Follows the key sequence in {@code cheatCode}; on a full match, enables cheats,
     * sets the total rating to 100 and unlocks all levels. A wrong key restarts the sequence.
     */
    private void checkCheat(char key) {
        if (!this.cheatEnabled) {
            // A wrong key resets progress without being tested as a new start, so only an unbroken
            // run of the full sequence enables cheats.
            if (cheatCode[this.cheatProgress] == key) {
                this.cheatProgress++;
                if (this.cheatProgress == cheatCode.length) {
                    this.cheatEnabled = true;
                    this.totalScore = 100;
                    unlockAllLevels();
                }
            } else {
                this.cheatProgress = 0;
            }
        }
    }

    /**
     * Unlocks all levels, allows unlimited random mazes and marks all 20 achievements as no longer pending.
     */
    private void unlockAllLevels() {
        for (int i = 0; i < this.levelLocked.length; i++) {
            this.levelLocked[i] = false;
        }

        this.randomMazeLimit = -1;

        // Pending is cleared without setting earned, so the points count but no achievement screen
        // follows.
        for (int i = 0; i < 20; i++) {
            this.achievementPending[i] = false;
        }
    }

    /**
     * Processes pending key events for the menu and panel states according to
     * {@link #gameState}; every key also feeds the cheat code check.
     */
    private void handleInput() throws IOException {
        // Drains all queued keys this frame. Auto-repeat events are ignored, so holding a key acts
        // once.
        while (keyInput.hasInput) {
            char key = keyInput.readKey();
            if (keyInput.repeatCount != 0) {
                continue;
            }

            // The cheat sequence is fed from every state handled here, including level select and
            // the result screens.
            checkCheat(key);

            // Start menu: confirm dispatches on the selected label's text, so the action follows
            // the label rather than its position. Left and right step the ring, swapped when
            // directionNormal is false.
            if (this.gameState == 0x3) {
                switch (key) {
                    case 0x2:
                    case '5':
                        if (this.menu.getSelectedLabel().equals(this.texts[7])) {
                            this.gameState = 0x6;
                            this.menu.state = RotaryMenu.STATE_ANIMATE;
                            this.menu.setRowSizes(1, 0, 45);
                            this.menu.currentRow = 1;
                            this.menu.setSelected(0);
                        } else if (this.menu.getSelectedLabel().equals(this.texts[13])) {
                            this.gameState = 0x7;
                            this.menu.state = RotaryMenu.STATE_INFO;
                            // The panel is 7/8 of the screen wide (112 of 128 px) and 2/3 of the
                            // height less 4 px (102 px). visibleLines is the wrapped line count
                            // plus 6, which bounds the scrolling below.
                            this.menu.setPanel(this.texts[13], this.texts[76], this.screenWidth / 2, (this.screenWidth - 7 * this.screenWidth / 8) / 2, this.screenHeight / 2, (this.screenHeight - this.screenHeight / 2) / 2 + 16, 0, 7 * this.screenWidth / 8, 0, 2 * this.screenHeight / 3 - 4);

                            this.readAbout = true;
                            this.menu.textScroll = 0;
                            // The wrap width is the panel width less 22 px and less the width of
                            // image 13.
                            this.menu.visibleLines = ScreenRenderer.fonts[1].wrapText(this.texts[76].toCharArray(), 7 * this.screenWidth / 8 - 22 - this.renderer.images[13].getWidth()).length + 6;
                            updateAchievements();
                        } else if (this.menu.getSelectedLabel().equals(this.texts[4])) {
                            this.gameState = 0x1a;
                            this.menu.state = RotaryMenu.STATE_ANIMATE;
                            this.menu.setRowSizes(1, 0, 45);
                            this.menu.currentRow = 3;
                            this.menu.setSelected(0);
                        } else if (this.menu.getSelectedLabel().equals(this.texts[5])) {
                            this.gameState = 0xc;
                            this.menu.state = RotaryMenu.STATE_INFO;
                            this.menu.setPanel(this.texts[5], null, 64, 0, 80, 0, 0, 128, 0, 160);
                            this.menu.textScroll = 0;
                            // Page size for the list panel: with a 12 px line height, 96 / 12 / 2
                            // - 1 gives 3 lines, letting textScroll reach 17.
                            this.menu.visibleLines = 96 / this.renderer.fontLineHeight / 2 - 1;
                        } else if (this.menu.getSelectedLabel().equals(this.texts[14])) {
                            this.gameState = 0xd;
                            this.menu.state = RotaryMenu.STATE_INFO;
                            this.menu.setPanel(this.texts[14], this.texts[88], this.screenWidth / 2, (this.screenWidth - 7 * this.screenWidth / 8) / 2, this.screenHeight / 2, (this.screenHeight - this.screenHeight / 2) / 2 + 16, 0, 7 * this.screenWidth / 8, 0, 2 * this.screenHeight / 3 - 4);

                            this.readHelp = true;
                            this.menu.textScroll = 0;
                            // Adding 4 and then subtracting 4 leaves the plain wrapped line count.
                            this.menu.visibleLines = ScreenRenderer.fonts[1].wrapText(this.texts[88].toCharArray(), 7 * this.screenWidth / 8 - 22 - this.renderer.images[13].getWidth()).length + 4;
                            this.menu.visibleLines -= 4;
                            updateAchievements();
                        } else if (this.menu.getSelectedLabel().equals(this.texts[15])) {
                            this.gameState = 0x9;
                            this.menu.state = RotaryMenu.STATE_PROMPT;
                        }
                        break;

                    case 0x3:
                    case '4':
                        if (this.directionNormal) {
                            this.menu.stepBack();
                        } else {
                            this.menu.stepForward();
                        }
                        break;

                    case 0x4:
                    case '6':
                        if (this.directionNormal) {
                            this.menu.stepForward();
                        } else {
                            this.menu.stepBack();
                        }
                        break;
                }
            } else if (this.gameState == 0x6) {
                switch (key) {
                    case 0x2:
                    case '5':
                        if (this.menu.getSelectedLabel().equals(this.texts[12])) {
                            this.gameState = 0x3;
                            this.menu.state = RotaryMenu.STATE_ANIMATE;
                            this.menu.setRowSizes(0, 0, 45);
                            this.menu.currentRow = 0;
                            // Returns to the start menu with the cursor back on the options entry.
                            this.menu.setSelected(this.menu.indexOfLabel(this.texts[7]));
                        } else if (!this.menu.getSelectedLabel().equals(this.texts[10]) && !this.menu.getSelectedLabel().equals(this.texts[11])) {
                            if (!this.menu.getSelectedLabel().equals(this.texts[8]) && !this.menu.getSelectedLabel().equals(this.texts[9])) {
                                if (!this.menu.getSelectedLabel().equals(this.texts[79]) && !this.menu.getSelectedLabel().equals(this.texts[80])) {
                                    if (this.menu.getSelectedLabel().equals(this.texts[89])) {
                                        this.gameState = 0xe;
                                        this.menu.state = RotaryMenu.STATE_OK;
                                    }
                                } else {
                                    this.directionNormal = !this.directionNormal;
                                    if (this.directionNormal) {
                                        this.menu.setLabel(1, 2, this.texts[79]);
                                    } else {
                                        this.menu.setLabel(1, 2, this.texts[80]);
                                    }
                                }
                            } else {
                                this.musicOn = !this.musicOn;
                                if (this.musicOn) {
                                    this.menu.setLabel(1, 0, this.texts[8]);
                                } else {
                                    this.menu.setLabel(1, 0, this.texts[9]);
                                }
                            }
                        } else {
                            // Turning vibration on buzzes once as feedback.
                            this.vibrateEnabled = !this.vibrateEnabled;
                            if (this.vibrateEnabled) {
                                vibrate();
                                this.menu.setLabel(1, 0, this.texts[10]);
                            } else {
                                this.menu.setLabel(1, 0, this.texts[11]);
                            }
                        }
                        break;

                    case 0x3:
                    case '4':
                        if (this.directionNormal) {
                            this.menu.stepBack();
                        } else {
                            this.menu.stepForward();
                        }
                        break;

                    case 0x4:
                    case '6':
                        if (this.directionNormal) {
                            this.menu.stepForward();
                        } else {
                            this.menu.stepBack();
                        }
                        break;
                }
            } else if (this.gameState == 0x7 || this.gameState == 0xd) {
                switch (key) {
                    case 0x1:
                    case 0x2:
                    case '5':
                        this.menu.state = RotaryMenu.STATE_ANIMATE;
                        this.menu.currentRow = 0;

                        if (this.gameState == 0x7) {
                            this.menu.setSelected(this.menu.indexOfLabel(this.texts[13]));
                        } else if (this.gameState == 0xd) {
                            this.menu.setSelected(this.menu.indexOfLabel(this.texts[14]));
                        }
                        this.gameState = 0x3;
                        break;

                    case 0x5:
                    case '2':
                        if (this.menu.textScroll > 0) {
                            this.menu.textScroll--;
                        }
                        break;

                    case 0x6:
                    case '8':
                        if (this.menu.textScroll + 4 <= this.menu.visibleLines) {
                            this.menu.textScroll++;
                        }
                        break;
                }
            } else if (this.gameState == 0xc) {
                switch (key) {
                    case 0x1:
                    case 0x2:
                    case '5':
                        this.gameState = 0x3;
                        this.menu.listMode = true;
                        this.menu.state = RotaryMenu.STATE_ANIMATE;
                        this.menu.currentRow = 0;
                        this.menu.setSelected(this.menu.indexOfLabel(this.texts[5]));
                        break;

                    case 0x5:
                    case '2':
                        if (this.menu.textScroll > 0) {
                            this.menu.textScroll--;
                        }
                        break;

                    case 0x6:
                    case '8':
                        if (this.menu.textScroll < 20 - this.menu.visibleLines) {
                            this.menu.textScroll++;
                        }
                        break;
                }
            } else if (this.gameState == 0x9) {
                switch (key) {
                    case 0x0:
                        saveRecord("CirculateVR");
                        this.midlet.running = false;
                        this.running = false;
                        break;

                    case 0x1:
                        this.gameState = 0x3;
                        this.menu.state = RotaryMenu.STATE_ANIMATE;
                        break;
                }
            } else if (this.gameState == 0x4) {
                switch (key) {
                    case 0x0:
                    case 0x2:
                    case '5':
                        if (this.menu.selected == 0) {
                            this.gameState = 0x1a;
                            this.menu.state = RotaryMenu.STATE_ANIMATE;
                            this.menu.setRowSizes(3, 0, 45);
                            this.menu.currentRow = 3;
                            this.menu.setSelected(0);
                        } else if (!this.levelLocked[this.menu.selected - 1]) {
                            this.levelIndex = this.menu.selected - 1;
                            pushState(1);
                            pushState(0xb);
                            advanceState();
                        }
                        break;

                    case 0x1:
                        this.gameState = 0x1a;
                        this.menu.state = RotaryMenu.STATE_ANIMATE;
                        this.menu.setRowSizes(3, 0, 45);
                        this.menu.currentRow = 3;
                        this.menu.setSelected(0);
                        break;

                    case 0x3:
                    case '4':
                        this.menu.stepBack();
                        break;

                    case 0x4:
                    case '6':
                        this.menu.stepForward();
                        break;
                }
            } else if (this.gameState == 0x1a) {
                switch (key) {
                    case 0x2:
                    case '5':
                        if (this.menu.selected == 0) {
                            this.menu.state = RotaryMenu.STATE_ANIMATE;
                            this.menu.setRowSizes(1, 0, 45);
                            this.menu.currentRow = 2;
                            this.menu.setSelected(0);
                            pushState(1);
                            pushState(0x4);
                            this.needsAdvance = true;
                            advanceState();
                        } else if (this.menu.selected == 1) {
                            if (this.randomMazeLimit > this.mazesPlayed || this.randomMazeLimit == -1) {
                                this.mazesPlayed++;
                                pushState(1);
                                pushState(0x19);
                                advanceState();
                            }
                        } else {
                            this.gameState = 0x3;
                            this.menu.state = RotaryMenu.STATE_ANIMATE;
                            this.menu.setRowSizes(0, 0, 45);
                            this.menu.currentRow = 0;
                            this.menu.setSelected(0);
                        }
                        break;

                    case 0x3:
                    case '4':
                        this.menu.stepBack();
                        break;

                    case 0x4:
                    case '6':
                        this.menu.stepForward();
                        break;
                }
            } else if (this.gameState == 0xb) {
                if (key == 0x2 || key == '5') {
                    pushState(1);
                    pushState(0x17);
                    advanceState();
                }
            } else if (this.gameState == 0x20) {
                if (key == 0x2 || key == '5') {
                    if (hasEarnedAchievement()) {
                        clearFirstEarned();
                    } else {
                        pushState(1);
                        pushState(0x1b);
                        advanceState();
                    }
                }
            } else if (this.gameState == 0x1b) {
                if (key == 0x0) {
                    this.pendingState = 0x17;
                    enterPendingState();
                } else if (key == 0x2 || key == '5' || key == 0x1) {
                    pushState(1);
                    this.levelIndex++;

                    if (this.levelIndex == 20) {
                        pushState(0x1f);
                        advanceState();
                    } else {
                        pushState(0x4);
                        this.needsAdvance = true;
                        advanceState();
                    }
                }
            } else if (this.gameState == 0x1c) {
                if (key == 0x2 || key == '5' || key == 0x0) {
                    this.mazesPlayed++;
                    pushState(1);
                    pushState(0x19);
                    advanceState();
                } else if (key == 0x1) {
                    pushState(1);
                    pushState(0x3);
                    advanceState();
                }
            } else if (this.gameState == 0x1f) {
                if (key == 0x2 || key == '5') {
                    pushState(1);
                    pushState(0x3);
                    advanceState();
                }
            } else if (this.gameState == 0x1e) {
                if (!this.failedLevel) {
                    this.failedLevel = true;
                }

                if (key == 0x0) {
                    enterPendingState();
                } else if (key == 0x1) {
                    this.levelIndex++;
                    pushState(1);
                    pushState(0x3);
                    advanceState();
                }
            }
        }
    }

    /**
     * Runs {@link RotaryMenu#stepForward()} {@code steps} times, whatever the direction setting,
     * then clears {@link #needsAdvance}.
     */
    private void moveCursor(int steps) {
        for (int i = 0; i < steps; i++) {
            this.menu.stepForward();
        }
        this.needsAdvance = false;
    }

    /**
     * Any achievement still earned? Stores the first one in {@link #achievementIndex}.
     */
    private boolean hasEarnedAchievement() {
        for (int i = 0; i < 20; i++) {
            if (this.achievementEarned[i]) {
                this.achievementIndex = i;
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the earned flag of the lowest-indexed earned achievement. Its one caller runs it only
     * after hasEarnedAchievement returned true, so the scan stops before index 20.
     */
    private void clearFirstEarned() {
        int i = 0;
        while (i < 20 && !this.achievementEarned[i]) {
            i++;
        }
        if (this.achievementEarned[i]) {
            this.achievementEarned[i] = false;
        }
    }

    /**
     * State 0x18: confirm quits the game, back returns to the start menu.
     */
    private void handleExitInput() {

        // Back pushes state 3 and advances directly, without the loading state that other
        // transitions use.
        while (keyInput.hasInput) {
            char key = keyInput.readKey();
            if (keyInput.repeatCount != 0) {
                continue;
            }
            switch (key) {
                case 0x0:
                case 0x2:
                case '5':
                    this.running = false;
                    this.midlet.running = false;
                    break;

                case 0x1:
                    pushState(3);
                    advanceState();
                    break;
            }
        }
    }

    /**
     * State 0xe: confirm resets all progress; either answer returns to the options menu.
     */
    private void handleResetInput() {
        while (keyInput.hasInput) {
            char key = keyInput.readKey();
            if (keyInput.repeatCount != 0) {
                continue;
            }
            // Confirm resets and recomputes progress, then falls through to back, so both answers
            // return directly to the options menu (state 6) with the menu in STATE_SELECT.
            switch (key) {
                case 0x0:
                case 0x2:
                case '5':
                    resetProgress();
                    updateAchievements();
                    // fall through
                case 0x1:
                    pushState(6);
                    advanceState();
                    this.menu.state = RotaryMenu.STATE_SELECT;
                    break;
            }
        }
    }

    /**
     * State 0x15: asks whether music should be on.
     */
    private void handleSoundInput() {
        while (keyInput.hasInput) {
            char key = keyInput.readKey();
            if (keyInput.repeatCount != 0) {
                continue;
            }
            // Either answer records the music choice and advances to the next queued state.
            switch (key) {
                case 0x0:
                case 0x2:
                case '5':
                    this.musicOn = true;
                    advanceState();
                    break;

                case 0x1:
                    this.musicOn = false;
                    advanceState();
                    break;
            }
        }
    }

    /**
     * State 0x1d: in-game pause menu (resume, restart, vibration, quit to the start menu).
     */
    private void handlePauseInput() throws IOException {
        while (keyInput.hasInput) {
            char key = keyInput.readKey();
            // The selection is read before the repeat check. Up and down clamp it between 0 and
            // the last index of row 0.
            int value = this.menu.selected;

            if (keyInput.repeatCount != 0) {
                continue;
            }
            switch (key) {
                case 0x2:
                case '5':
                    switch (value) {
                        case 0:
                            // Resume returns to the play state saved in pendingState, restart
                            // rebuilds it through enterPendingState, and quit passes through the
                            // loading state to the start menu.
                            this.gameState = this.pendingState;
                            break;
                        case 1:
                            enterPendingState();
                            break;
                        case 2:
                            this.vibrateEnabled = !this.vibrateEnabled;
                            if (this.vibrateEnabled) {
                                vibrate();
                                this.menu.setLabel(0, 2, this.texts[10]);
                            } else {
                                this.menu.setLabel(0, 2, this.texts[11]);
                            }
                            break;
                        case 3:
                            pushState(1);
                            pushState(3);
                            advanceState();
                            break;
                    }
                    break;

                case 0x5:
                case '2':
                    if (value > 0) {
                        this.menu.setSelected(value - 1);
                    }
                    break;

                case 0x6:
                case '8':
                    if (value < this.menu.getRowLength(0) - 1) {
                        this.menu.setSelected(value + 1);
                    }
                    break;
            }
        }
    }

    /**
     * Key handling while playing (states 0x17 / 0x19). In {@link #editMode} 0: back opens
     * the pause menu, left/right rotate the grid, and with cheats on '*', '#', '0' and '9'
     * toggle the overlay, change level or clear the movers. In mode 1 a confirm key switches to mode 2.
     */
    private void handleGameInput() throws IOException {
        while (keyInput.hasInput) {
            char key = keyInput.readKey();

            if (keyInput.repeatCount != 0) {
                continue;
            }
            if (this.editMode == 0) {
                switch (key) {
                    case 0x1:
                        this.pendingState = this.gameState;
                        this.gameState = 0x1d;
                        break;

                    // A turn updates the walls, then the movers and items, then the renderer's
                    // buffer. It also shows turn popup 1 or 2 and freezes movers for 300 ms;
                    // directionNormal false swaps the two directions.
                    case 0x3:
                    case '4':
                        if (this.directionNormal) {
                            rotateLeft();
                            remapPositionsForward();
                            this.renderer.renderBuffer();
                            this.renderer.popupState = 1;
                            this.inputLockUntil = System.currentTimeMillis() + 0x12cL;
                        } else {
                            rotateRight();
                            remapPositionsBackward();
                            this.renderer.renderBuffer();
                            this.renderer.popupState = 2;
                            this.inputLockUntil = System.currentTimeMillis() + 0x12cL;
                        }
                        break;

                    case 0x4:
                    case '6':
                        if (this.directionNormal) {
                            rotateRight();
                            remapPositionsBackward();
                            this.renderer.renderBuffer();
                            this.renderer.popupState = 2;
                            this.inputLockUntil = System.currentTimeMillis() + 0x12cL;
                        } else {
                            rotateLeft();
                            remapPositionsForward();
                            this.renderer.renderBuffer();
                            this.renderer.popupState = 1;
                            this.inputLockUntil = System.currentTimeMillis() + 0x12cL;
                        }
                        break;

                    case 0x2a:
                        if (this.cheatEnabled) {
                            this.showOverlay = !this.showOverlay;
                        }
                        break;

                    // Debug keys: '#' steps back a level and restarts it, and '0' steps forward
                    // and rebuilds according to the play state. '9' empties the mover list, so
                    // checkLevelEnd sees solvedCount >= 0 and ends the level.
                    case 0x23:
                        if (this.levelIndex > 0 && this.cheatEnabled) {
                            this.levelIndex--;
                            this.renderer.restartLevel();
                        }
                        break;

                    case 0x30:
                        if (this.levelIndex < 20 - 1 && this.cheatEnabled) {
                            this.levelIndex++;

                            if (this.gameState == 0x17) {
                                this.renderer.restartLevel();
                            } else {
                                this.renderer.startNewGame();
                            }
                        }
                        break;

                    case 0x39:
                        if (this.cheatEnabled) {
                            this.moverCount = 0;
                        }
                        break;
                }
                // Mode 0 consumes every key; mode 1 reacts only to back or confirm, which move it
                // to mode 2.
                continue;
            }
            if (this.editMode == 1) {
                switch (key) {
                    case 0x1:
                    case 0x2:
                    case '5':
                        this.editMode = 2;
                        break;
                }
                continue;
            }
        }
    }

    /**
     * Loads a level from "m.lev".
     *
     * <p>Each level is 72 bytes of packed wall nibbles (two cells per byte), followed by
     * entries terminated by a 0x33 byte. An entry's first byte holds the type (high nibble)
     * and column (low nibble); types below 7 are movers with one more byte (row in the
     * high nibble) plus a skipped byte, other types are items with two more bytes.
     */
    public final void loadLevel(int levelIndex) throws IOException {

        // Levels vary in length, so reaching level n means skipping n blocks, each a fixed 72 wall
        // bytes followed by entries up to the 0x33 byte.
        DataInputStream inputStream = this.renderer.loader.openResource("m.lev");
        byte[] buffer = new byte[72];

        // A negative index fails with an IOException before any level data is read.
        if (levelIndex < 0) {
            System.out.println("ERROR LOADING LEVEL, NUMLEVEL OUT OF RANGE");
            throw new IOException();

        } else {
            int current = 0;

            while (current < levelIndex) {
                inputStream.skipBytes(72);
                char c;

                for (c = (char) inputStream.readByte(); c != 0x33; c = (char) inputStream.readByte()) {
                }
                current++;
            }
        }

        // Byte k holds two cells, high nibble first, and the first array index advances slowest.
        // Byte 0 gives wallGrid[0][0] and wallGrid[0][1]; byte 6 gives wallGrid[1][0] and
        // wallGrid[1][1].
        inputStream.read(buffer);
        for (int row = 0; row < 12; row++) {
            for (int col = 0; col < 12; col += 2) {
                this.wallGrid[row][col] = (byte) (buffer[(row * 12 + col) / 2] >> 4);
                this.wallGrid[row][col + 1] = (byte) (buffer[(row * 12 + col) / 2] & 15);
            }
        }

        // The mover and item lists are rebuilt from scratch for this level.
        int entry = 0;
        this.moverCount = 0;
        this.itemCount = 0;

        // Example item entry: the bytes 0x92, 0x41 and 0x03 give type 9 at column 2 and row 4,
        // with state nibble 1, flag 0 and group 3. The state becomes 34 below, and addItem then
        // stores value 1.
        for (entry = inputStream.read(); entry != 0x33; entry = inputStream.read()) {
            int x = entry & 15;
            byte type = (byte) (entry >> 4 & 15);

            // Types 0..6 are movers. The third byte of a mover entry is read and ignored.
            if (type < 7) {
                byte y = (byte) (inputStream.read() >> 4 & 15);
                addMover(x, y, type);
                inputStream.read();
            } else {
                int value = inputStream.read();
                byte y = (byte) (value >> 4 & 15);
                byte state = (byte) (value & 15);
                value = inputStream.read();
                byte flag = (byte) (value >> 4 & 15);
                byte group = (byte) (value & 15);

                // Only type 9 with state nibble 1 is remapped: flag 0 gives 34, which addItem
                // stores as 1 with a running timer, and any other flag gives 30.
                if (state == 1 && type == 9) {
                    if (flag == 0) {
                        state = 34;
                    } else {
                        state = 30;
                    }
                }

                addItem(type, x, y, state, flag, group);
            }
        }
    }

    /**
     * Loads texts.dat and fills the serial and version into text 88.
     */
    private void loadTexts() {
        // The old array is dropped and collected first, so both copies are never held at once.
        this.texts = null;
        runGc();
        // Reads 94 strings. The menus and handlers refer to them by index, so the file's order
        // must not change.
        this.texts = Storage.readTexts(this.renderer.loader.openResource("texts.dat"), 94);
        // Text 88 is the panel text of state 0xd. Its $SERIAL$ and $VERSION$ placeholders are
        // replaced with a fixed serial and the standard MIDlet-Version attribute.
        this.texts[88] = Storage.replaceToken(this.texts[88], "$SERIAL$", "LQLGL3001");
        this.texts[88] = Storage.replaceToken(this.texts[88], "$VERSION$", this.midlet.getAppProperty("MIDlet-Version"));
    }

    /**
     * Writes the statistics and per-level bests as one '#'-separated string into the named record.
     */
    public final void saveRecord(String name) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
        // The field order must match loadRecord exactly: moves, ballsInGoals, the type-10, type-12
        // and type-11 counters, mazesPlayed, bestCount, readHelp, readAbout, failedLevel, then the
        // 20 level bests, each followed by '#'. Example start:
        // 12#3#0#1#0#2#15#true#false#false#8#.
        StringBuffer buffer = new StringBuffer();

        // A name without this prefix writes an empty string.
        if (name.startsWith("CirculateVR")) {
            buffer.append(this.moves);
            buffer.append("#");
            buffer.append(this.ballsInGoals);
            buffer.append("#");
            buffer.append(this.hitsOfKindTen);
            buffer.append("#");
            buffer.append(this.hitsOfKindTwelve);
            buffer.append("#");
            buffer.append(this.hitsOfKindEleven);
            buffer.append("#");
            buffer.append(this.mazesPlayed);
            buffer.append("#");
            buffer.append(this.bestCount);
            buffer.append("#");
            buffer.append(this.readHelp);
            buffer.append("#");
            buffer.append(this.readAbout);
            buffer.append("#");
            buffer.append(this.failedLevel);
            buffer.append("#");

            for (int i = 0; i < this.levelBest.length; i++) {
                buffer.append(this.levelBest[i]);
                buffer.append("#");
            }
        }

        // writeUTF prefixes the string with its encoded length, and loadRecord reads it back with
        // readUTF.
        dataOutputStream.writeUTF(buffer.toString());
        Storage.write(name, outputStream);
        dataOutputStream.close();
    }

    /**
     * Loads the named record; if it does not exist yet, writes the current values instead.
     */
    private void loadRecord(String name) throws IOException {
        DataInputStream inputStream;
        // A missing record is created from the current in-memory values, which at start-up are the
        // defaults set by the constructor and initGameData.
        if ((inputStream = Storage.open(name)) == null) {
            saveRecord(name);
            return;
        }

        String record = inputStream.readUTF();
        inputStream.close();
        // parsePos is state shared with readToken and must start at 0 for each record.
        this.parsePos = 0;
        if (name.startsWith("CirculateVR")) {
            // A token that is not a number makes Integer.parseInt throw NumberFormatException.
            // That exception reaches updateGame's handler and stops the loop.
            this.moves = Integer.parseInt(readToken(record));
            this.ballsInGoals = Integer.parseInt(readToken(record));
            this.hitsOfKindTen = Integer.parseInt(readToken(record));
            this.hitsOfKindTwelve = Integer.parseInt(readToken(record));
            this.hitsOfKindEleven = Integer.parseInt(readToken(record));
            this.mazesPlayed = Integer.parseInt(readToken(record));
            this.bestCount = Integer.parseInt(readToken(record));
            this.readHelp = parseFlag(readToken(record));
            this.readAbout = parseFlag(readToken(record));
            this.failedLevel = parseFlag(readToken(record));
            // Ratings are not stored in the record; each one is recomputed from the saved best
            // with rateLevel.
            for (int i = 0; i < this.levelBest.length; i++) {
                this.levelBest[i] = Integer.parseInt(readToken(record));
                rateLevel(this.levelBest[i], i, true);
            }
        }
    }

    /**
     * Returns whether the token is "true".
     */
    private static boolean parseFlag(String s) {
        // Anything other than the exact text true, including false or an empty token, reads as
        // false.
        return s.equals("true");
    }

    /**
     * Reads the '#'-terminated token starting at {@link #parsePos} and moves past the '#'.
     */
    private String readToken(String s) {
        // A null string yields "0" without moving parsePos.
        if (s == null) {
            return "0";
        }

        String token = "";

        // Example: with 12#3# and parsePos 0 the call returns 12 and leaves parsePos at 3; the
        // next call returns 3 with parsePos 5. A string with no further '#' makes charAt throw
        // StringIndexOutOfBoundsException.
        while (s.charAt(this.parsePos) != '#') {
            token = token + s.charAt(this.parsePos);
            this.parsePos++;
        }

        this.parsePos++;

        return token;
    }

    /**
     * Requests a garbage collection.
     */
    private static void runGc() {
        System.gc();
    }

    /**
     * The Canvas visibility callbacks forward to the MIDlet's lifecycle: becoming visible calls
     * startApp, and being hidden calls pauseApp.
     */
    public final void showNotify() {
        this.midlet.startApp();
    }

    public final void hideNotify() {
        this.midlet.pauseApp();
    }

    /**
     * Key events are only recorded here. The game reacts when updateGame drains keyInput on the
     * next frame.
     */
    public final void keyPressed(int keyCode) {
        keyInput.press(keyCode);
    }

    public final void keyReleased(int keyCode) {
        keyInput.release(keyCode);
    }

    /**
     * Blocking main loop that runs until running is cleared by a quit or by an exception caught in
     * paint or updateGame. Each frame updates, paints synchronously with serviceRepaints, then
     * sleeps to fill a 40 ms frame.
     */
    public final void gameLoop() {
        this.running = true;

        while (this.running) {
            // epoch is not assigned anywhere here and stays 0, so frameElapsed is simply the
            // current time. That is why timers set from System.currentTimeMillis() can be compared
            // with it.
            this.frameElapsed = System.currentTimeMillis() - this.epoch;
            updateGame();
            repaint();
            serviceRepaints();
            long frameTime = System.currentTimeMillis() - this.epoch;
            // Example: a frame that took 15 ms sleeps 25 ms; one that took 40 ms or more still
            // sleeps 5 ms.
            if (frameTime - this.frameElapsed < 40L) {
                sleepFor(40 - (int) (frameTime - this.frameElapsed));
            } else {
                sleepFor(5);
            }
        }
    }

    /**
     * Sleeps the current thread for the given number of milliseconds.
     */
    private static void sleepFor(int millis) {
        try {
            // An interrupt only ends the sleep early; the loop carries on.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }
}
