/*
 * Runs a first-person tactical game inside a 128 by 128 area of a full-screen canvas: the thread
 * started by startGame loops in run and advances the intro, the menus or one game frame per pass,
 * while keyPressed and keyReleased mostly set flags and state numbers that the loop reads. A game
 * frame moves the player, resolves firing, lets updateUnits steer and shoot the units, then
 * renderView casts floor and ceiling into the 128 by 80 screenBuffer and collects the wall cells
 * in view, renderScene draws walls, flags, units and the weapon over it, and paint blits the
 * buffer and the HUD. initGame loads textures, images, texts and sounds, and enterLevel reads each
 * mission from the campaign stream through loadLevel. gameState chooses between intro, menus and
 * play, subState tracks running, paused, map view and result, and screenState picks the menu page.
 * Best times, unlocks and settings are written back through the campaign object.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class TacticalCanvas extends FullCanvas implements Runnable, CommandListener {

	private Thread gameThread;
	public boolean running;
	private JaniceMain midlet;
	public String language;
	private DirectGraphics directGraphics;
	/**
	 * Column boundaries that cut the 32 texel columns of a texture into three bands, 0..8, 9..20
	 * and 21..31. renderScene uses them to pick which of the three mark bits a wall column shows,
	 * and buildSprite to cut one band out of spriteTexture for the close-up.
	 */
	private static final byte[] thresholds = new byte[]{
		9, 21
	};
	/**
	 * One pair per entry of spriteFrames. drawUnitSprite reads [0] as the first row of a body
	 * frame inside the 19 by 27 unit cell and [1] as the first column of any frame; leg frames are
	 * always placed directly under the bottom of the body frame, so their [0] is not read. For
	 * example body frame 0 starts at column 5.
	 */
	private static final int[][] spriteOffsets = {
		{
			0, 5
		}, {
			0, 3
		}, {
			0, 3
		}, {
			0, 3
		}, {
			0, 4
		}, {
			0, 2
		}, {
			0, 6
		}, {
			0, 5
		}, {
			0, 6
		}, {
			0, 4
		}, {
			0, 3
		}, {
			0, 4
		}, {
			0, 0
		}, {
			0, 3
		}, {
			0, 2
		}, {
			0, 1
		}, {
			0, 3
		}, {
			0, 3
		}, {
			0, 6
		}, {
			0, 2
		},
	};
	/**
	 * Screen x where a unit's tracer line ends, indexed by the hit roll kept in unitShotRoll.
	 * The largest divisor in hitDivisors is 7, so a roll is 0..6 and always fits these seven
	 * entries.
	 */
	private static final int[] lanePositions = new int[]{
		64, 54, 74, 32, 96, 16, 112,
	};
	/**
	 * Reticle window in screen pixels. switchWeaponSide reflects all three values about x = 128.
	 */
	private int clipLeft = 72;
	private int reticleX = 74;
	private int clipRight = 76;
	private int colorCompass = 0xf0f0f0;
	private int colorBorder = 0x2c2c2c;
	private int colorBackground = 0xfff2f2;
	/**
	 * Selected menu rows are drawn in colorText over the cursor bar, so the highlighted label
	 * takes the same colour as the box background.
	 */
	private int colorText = colorBackground;
	private int colorOutline = 0x000000;
	private int colorDim = 0xa0a0a0;
	private int colorHighlight = 0xffffff;
	/**
	 * Seven 32 by 32 wall textures in the 16-bit ARGB 4444 format used by every pixel array here;
	 * a wall edge whose material bits hold m uses wallTextures[m - 1].
	 */
	private short[][] wallTextures = new short[7][1024];
	private short[] targetFloorTexture;
	private short[] homeFloorTexture;
	/**
	 * A 32 by 32 texture used twice: as the overlay drawn over marked wall columns and as the
	 * source of the close-up built in buildSprite.
	 */
	private short[] spriteTexture = new short[1024];
	/**
	 * Flag picture of 14 columns by 29 rows (406 values), drawn for both capture flags in
	 * renderScene.
	 */
	private short[] flagGlyph = new short[406];
	/**
	 * Per-cell floor colour built in loadLevel. In capture missions enterLevel replaces the two
	 * base cells with the values 0 and 1, which renderView reads as draw homeFloorTexture and draw
	 * targetFloorTexture instead of a flat colour.
	 */
	private short[][] floorColors;
	private short[][] ceilingColors;
	/**
	 * Enlarged close-up of the attacker built by buildSprite when a chase begins; null otherwise,
	 * and paint draws it only while it is set.
	 */
	private short[] spriteBuffer;
	/**
	 * Player weapon picture, 39 columns by 27 rows in row-major order; switchWeaponSide replaces
	 * it with a mirrored copy.
	 */
	private short[] weaponImage = new short[1053];
	/**
	 * The 128 by 80 first-person view, row-major, one ARGB 4444 value per pixel (0x2800 entries).
	 * drawMap releases it while the map is shown and it is reallocated when the map closes or the
	 * first level starts, so it and the map images are not held at the same time.
	 */
	private short[] screenBuffer;
	/**
	 * Tint mask per two-pixel screen column, copied by paintWallEdge from the cell next to the
	 * nearest wall edge.
	 */
	private short[] columnColors = new short[0x40];
	public boolean lowDetail = false;
	/**
	 * Per screen-row floor distance and width factors built in initGame. Rows 5..39 serve the
	 * floor and ceiling cast; entries 0..2 are also read as three short probe distances for the
	 * screen edges.
	 */
	private static final int[] projectionOffset = new int[40];
	private static final int[] projectionScale = new int[40];
	/**
	 * Per-row start offsets and column steps for the current heading; renderView refills them only
	 * when viewDirty is set, which run does whenever the heading changes.
	 */
	private int[] cachedOffsetX = new int[40];
	private int[] cachedOffsetY = new int[40];
	private int[] cachedStepX = new int[40];
	private int[] cachedStepY = new int[40];
	private static final Font plainFont = Font.getFont(32, 0, 8);
	private boolean redrawAll;
	private boolean redrawStatus;
	private boolean redrawAmmo;
	private boolean redrawEnemies;
	private boolean redrawAllies;
	private boolean redrawFlag;
	private boolean redrawTimer;
	private int screenX;
	private int screenScale;
	/**
	 * One entry per odd pixel column 1..127 of the view. -1 means the cast is still running, a
	 * positive value is the x of the wall cell that stopped the column, and a value below -1 is
	 * minus the x of the see-through cell the column is inside. columnCellY holds the matching y.
	 */
	private byte[] columnState = new byte[0x80];
	private byte[] columnCellY = new byte[0x80];
	/**
	 * Cells whose edges renderScene projects each frame, filled by renderView: the screen-edge
	 * probe walls, the cells that stopped columns and the 3 by 3 block around the player.
	 * hitCellCount is the number of valid entries.
	 */
	private byte[] hitCellsX = new byte[0x40];
	private byte[] hitCellsY = new byte[0x40];
	private int hitCellCount;
	/**
	 * Height in screen lines of the nearest wall edge per two-pixel column, 0 when no edge covers
	 * it. It doubles as a depth buffer: a sprite or flag column is drawn only where its own scale
	 * reaches this value.
	 */
	private short[] columnDistance = new short[0x40];
	/**
	 * For the nearest edge in each column: texture index, texel column 0..31 across the edge,
	 * shot-mark bits and the owning cell, which the reticle uses to mark the wall that was shot.
	 */
	private byte[] columnMaterial = new byte[0x40];
	private byte[] columnOffset = new byte[0x40];
	private byte[] columnMarks = new byte[0x40];
	private byte[] columnOwnerX = new byte[0x40];
	private byte[] columnOwnerY = new byte[0x40];
	/**
	 * Holds whether the recorded edge is horizontal. Horizontal edges keep their marks in
	 * horizontalMarks and vertical ones in verticalMarks.
	 */
	private boolean[] columnIsHorizontal = new boolean[0x40];
	/**
	 * Shot marks per cell edge, bits 4, 2 and 1 for the three thirds of the edge. A miss in run
	 * sets them and renderScene overlays spriteTexture where they are set.
	 */
	private byte[][] horizontalMarks;
	private byte[][] verticalMarks;
	private Image statusBar;
	private Image statusMate;
	private Image statusNoMate;
	private Image statusFlag;
	private Image statusNoFlag;
	private Image[] digitsTop = new Image[10];
	private Image[] digitsBottom = new Image[10];
	private Image compassImage;
	private Image compassCenter;
	/**
	 * Player view angle in 48 steps, 0..47, used as index into sinTable and cosTable. The view
	 * faces (cos, -sin) in map coordinates, so 0 faces +x and 12 faces -y.
	 */
	private short heading;
	private boolean viewDirty;
	private boolean redrawCompass;
	/**
	 * Frames a turn key has been held; run turns faster the longer a turn lasts and resets these
	 * when the key is up.
	 */
	private int turnLeftFrames;
	private int turnRightFrames;
	/**
	 * Player position in map units of 256 per cell; playerCellX and playerCellY are these shifted
	 * right by 8.
	 */
	private int playerX;
	private int playerY;
	private int playerCellX;
	private int playerCellY;
	/**
	 * Held-key flags set by keyPressed and cleared by keyReleased and hideNotify; run reads them
	 * once per frame.
	 */
	private boolean turningRight;
	private boolean turningLeft;
	private boolean strafingLeft;
	private boolean strafingRight;
	private boolean moveBackward;
	private boolean moveForward;
	private boolean turnRight;
	private boolean turnLeft;
	/**
	 * Set by the fire key; run consumes it in the next play frame and fires one shot.
	 */
	private boolean fireRequested;
	/**
	 * Map point of the last shot, -1 when none. updateUnits alerts friend units within 384 units
	 * of it, and run resets it to -1 after each update.
	 */
	private int aimX;
	private int aimY;
	/**
	 * Set by updateUnits when a friend unit hits the player; run consumes it on the next frame and
	 * counts down alarmCount.
	 */
	private boolean attackReady;
	/**
	 * Target and home base cells read from the level. Friend units start on the target cell, enemy
	 * units and the player on the home cell.
	 */
	private byte targetX;
	private byte targetY;
	private byte homeX;
	private byte homeY;
	/**
	 * Hits on the player still allowed before a chase starts. enterLevel sets 1, so the first hit
	 * starts it, and a takeover after a chase copies the taken unit's health here.
	 */
	private byte alarmCount;
	private int ammo;
	public int missionType;
	/**
	 * gameState: -2 intro and loading, 1 menus, 0 playing; paint draws nothing at -1. subState
	 * during play: 0 running, 1 paused in the menu, 2 completed, 4 and 5 failed, 6 map view, -1
	 * result shown and waiting for a key, -2 loading.
	 */
	private byte gameState;
	private byte subState;
	/**
	 * Menu page: 0 main or pause list, 1 sound prompt, 2 mission type, 3 difficulty, 4 exit
	 * prompt, 5 mission list, 6 best-time notice, 7 info, 8 help, 9 settings, 10 maps menu, 11
	 * code entry, 12 message, 13 campaign request in progress, 14 stored maps, 15 delete prompt,
	 * 18 high scores, 19 best-average prompt.
	 */
	public int screenState;
	/**
	 * Page drawn last; run compares it with screenState to detect a page change. -1 requests the
	 * slide-in animation, -2 only a plain redraw.
	 */
	public int lastScreenState;
	/**
	 * Page to open after a message, status or best-time page; -1 on the best-time page means start
	 * the next mission.
	 */
	public int menuReturnState;
	/**
	 * Horizontal slide offset of the menu box, negative while it slides in; titleOffset lowers the
	 * soft-key labels in the same way and both reach 0 together or one after the other.
	 */
	private int menuOffsetX;
	private int titleOffset;
	private int menuFrameY;
	private boolean menuTransitioning;
	private boolean menuChanged;
	/**
	 * Selected row; menuPrevCursor is the row drawn selected last time, repainted plain when only
	 * the cursor moved.
	 */
	private int menuCursor;
	private int menuPrevCursor;
	private boolean menuHasSoftkeys;
	/**
	 * First visible row of a list; six rows fit in the box.
	 */
	private int menuScrollTop;
	private int menuItemCount;
	private int prevSelectionA = -1;
	private int prevSelectionB = -1;
	/**
	 * menuDirty asks for a cursor-only or page-scroll repaint, menuRedraw for the whole page;
	 * paint clears both after drawing.
	 */
	private boolean menuDirty;
	private boolean menuRedraw;
	private int menuItemWidth;
	private int menuItemHeight;
	public int selectedMissionType;
	public int selectedDifficulty = 0;
	/**
	 * When set, choosing a mission type opens the difficulty page first; the settings value 3
	 * turns it on.
	 */
	public boolean askDifficulty = false;
	private static final String[] hudMessages = new String[3];
	private static final String[] statusMessages = new String[7];
	private static final String[] commandLabels = new String[12];
	private static final String[] splashItems = new String[1];
	private static final String[] exitItems = new String[1];
	private static final String[] mainMenuItems = new String[6];
	private static final String[] pauseMenuItems = new String[7];
	private static final String[] difficultyItems = new String[3];
	private static final String[] missionTypeItems = new String[3];
	private static final String[] mapsMenuItems = new String[2];
	private static final String[] passwordItems = new String[1];
	private static String slotsFullText;
	private static String noMapsText;
	/**
	 * Maps each row of the mission or stored-map list to the mission index passed to enterLevel or
	 * clearSlot.
	 */
	private int[] menuItemIndices;
	/**
	 * Up to six digits typed on the code page.
	 */
	private StringBuffer passwordInput = new StringBuffer();
	private String[] messageLines;
	private String[] infoLines;
	private String[] helpLines;
	private String[] statusLines;
	private String[] deleteLines;
	private String[] bestAverageLines;
	private String[] bestTimeLines;
	private String[] highscoreLines;
	/**
	 * Eight rows in label and value pairs: even rows come from the texts file, odd rows are filled
	 * by drawMenu from the current option values.
	 */
	private String[] settingsLines = new String[8];
	private String[] weaponSideText = new String[2];
	private String[] detailText = new String[2];
	private String[] difficultyNames = new String[4];
	private String[] soundText = new String[2];
	private String[] setupLabels = new String[3];
	/**
	 * Working copies edited on the settings page and applied only when the page is left with the
	 * back key; difficulty 3 stands for asking each time.
	 */
	private boolean lowDetailOption;
	private boolean mirroredOption;
	private int difficulty;
	private String[] levelLines;
	private String[] levelTimes;
	private static final Font menuItemFont = Font.getFont(64, 1, 8);
	private static final Font menuTitleFont = Font.getFont(32, 1, 8);
	/**
	 * Set by updateUnits when a flag carrier reaches the other base: caught for an enemy unit at
	 * home, escaped for a friend unit at the target. run turns them into subState 2 and 4.
	 */
	private boolean caught;
	private boolean escaped;
	/**
	 * Whether the finished mission counts as completed; finishMission only records times and opens
	 * the next mission when it is set.
	 */
	private boolean missionActive;
	/**
	 * Chase after a friend unit hit the player: the view turns to the attacker and walks to it
	 * while units stop updating. chaseDone is set once the player stands next to the attacker.
	 */
	private boolean chaseMode;
	private boolean chaseDone;
	/**
	 * Steps from the attacker's cell, used to walk the player during the chase; null otherwise.
	 */
	private short[][] distanceMap;
	private long chaseStart;
	/**
	 * Player pose when the chase began; the unit the player takes over afterwards is moved here.
	 */
	private int savedHeading;
	private int savedPlayerX;
	private int savedPlayerY;
	private int attackerIndex;
	private int spriteBufferWidth;
	private int spriteBufferHeight;
	private int spriteTop;
	private int spriteLeft;
	/**
	 * Four-second countdown after a takeover; during it units stand still and the mission clock is
	 * held.
	 */
	private boolean countdownActive;
	private int countdownSeconds;
	private long countdownStart;
	private boolean playerHasFlag;
	/**
	 * Start of the mission clock; pauses, the map view and chases are added to it so they do not
	 * count.
	 */
	private long missionStartTime;
	private long nowTime;
	private long pauseStartTime;
	private int elapsedSeconds;
	private int lastElapsedSeconds;
	private int currentMission;
	/**
	 * Cell bit of the pickup item per mission type: 0x2000 for types 0 and 2, 0x4000 for type 1.
	 */
	private static final int[] cellItemMasks = new int[]{
		0x2000, 0x4000, 0x2000
	};
	/**
	 * Level cells, indexed [x][y]. Bits 0 and 1 are cleared after loading and then mark the home
	 * flag (1) and the target flag (2); bit 2 picks the floor colour and bit 3 the ceiling colour;
	 * bits 4..6 give the material of the edge along the top of the cell and bits 7..9 of the edge
	 * along its left side, 0 for none; bits 10..12 index tileMaskTable; bits 13 and 14 hold items.
	 * The two outer rings are not read from the file.
	 */
	private static short[][] cellGrid;
	/**
	 * Header of a level stream; loadLevel only skips this many bytes without checking them.
	 */
	public static final byte[] levelFileMagic = new byte[]{
		-119, 83, 77, 65, 80, 13, 10, 26, 10
	};
	/**
	 * Distance maps built by computeDistances, 32767 on walls: targetDistance and homeDistance
	 * lead to the bases, the two flag maps lead to where each flag lies now. All four are null
	 * outside capture missions.
	 */
	private short[][] targetDistance;
	private short[][] homeDistance;
	private short[][] targetFlagDistance;
	private short[][] homeFlagDistance;
	/**
	 * Map point of each flag while it lies on the ground; -1 in targetPixelX or homePixelX means
	 * the flag is carried or absent, which hides its sprite and stops units routing to it.
	 */
	private int targetPixelX;
	private int targetPixelY;
	private int homePixelX;
	private int homePixelY;
	private Image[] mapImages;
	/**
	 * Top-left of the scrolled map in pixels, kept within 0..mapMaxX and 0..mapMaxY.
	 */
	private int mapOffsetX;
	private int mapOffsetY;
	private int mapMaxX;
	private int mapMaxY;
	private boolean scrollLeft;
	private boolean scrollRight;
	private boolean scrollUp;
	private boolean scrollDown;
	/**
	 * -1 open floor, -4 wall, -5 a cell the player may walk through but that blocks sight, unit
	 * paths and distance maps, since those tests use <= -4.
	 */
	private byte[][] cellKinds;
	/**
	 * Units are kept in index order: friend units 0..friendCount-1, then enemy units up to
	 * unitCount-1; the index unitCount stands for the player in aim and follow fields.
	 * friendsAlive and enemiesAlive count the living ones, carriedCount the items friend units
	 * hold.
	 */
	private byte friendCount;
	private int friendsAlive;
	private int carriedCount;
	private byte enemyCount;
	private int enemiesAlive;
	private byte unitCount;
	/**
	 * Per-unit state with 18 slots, so friendCount plus enemyCount must not exceed 18. Positions
	 * are map units, centred in a cell at cell * 256 + 128.
	 */
	private int[] unitX = new int[18];
	private int[] unitY = new int[18];
	/**
	 * 0 is +x, 1 is -y, 2 is -x, 3 is +y, matching dirDeltaX, cellDeltaX and heading / 12.
	 */
	private byte[] unitDirection = new byte[18];
	/**
	 * Frames a unit skips entirely; 2 after a turn, and random 0..4 at level start so units do not
	 * act in step.
	 */
	private byte[] unitTurnDelay = new byte[18];
	/**
	 * Cooldown frames after a shot; a unit shoots only when it is 0.
	 */
	private byte[] unitWaitTimer = new byte[18];
	/**
	 * 1 alive, 0 killed since the last update, -1 dead after updateUnits has dropped what it
	 * carried, -2 a dead unit that the player shot again.
	 */
	private byte[] unitHealth = new byte[18];
	/**
	 * Result of the unit's last shot roll: 0 a hit, a positive value a miss that picks a
	 * lanePositions entry, -1 never fired.
	 */
	private byte[] unitShotRoll = new byte[18];
	/**
	 * Index the unit aimed at this frame, -1 for none; unitCount means the player, which makes
	 * paint draw a tracer.
	 */
	private byte[] unitAimIndex = new byte[18];
	/**
	 * Position in the eight-step walk across one cell: 0, 1, 2, 3, 4, -3, -2, -1 and back to 0.
	 * Each step moves 32 units, so 0 means the unit stands at a cell centre, where it takes pickup
	 * and routing decisions.
	 */
	private byte[] unitStepState = new byte[18];
	/**
	 * Unit, or unitCount for the player, this unit should turn toward next; set when it is shot at
	 * or missed, -1 when none.
	 */
	private byte[] unitFollowIndex = new byte[18];
	/**
	 * A friend unit holds the mission item; separate from unitCarriesFlag, which marks a capture
	 * flag.
	 */
	private boolean[] unitHasItem = new boolean[18];
	/**
	 * Direction at which a look-around turn stops, -1 when not turning; unitTurnRight gives its
	 * sense of rotation.
	 */
	private byte[] unitTurnTarget = new byte[18];
	/**
	 * Frames since the unit last shot or turned, capped at 30.
	 */
	private byte[] unitAiTimer = new byte[18];
	/**
	 * Last target and how many times in a row it was picked; at difficulty 2 repeats raise the hit
	 * chance.
	 */
	private byte[] unitLastTarget = new byte[18];
	private byte[] unitRepeatCount = new byte[18];
	/**
	 * Muzzle point of the unit on screen, set while it is drawn: unitScreenX in two-pixel columns,
	 * unitScreenY in pixels, with -1 in y when it has not been drawn since its last decision.
	 */
	private byte[] unitScreenX = new byte[18];
	private byte[] unitScreenY = new byte[18];
	/**
	 * Each unit starts with the mission's starting ammo and spends one per shot.
	 */
	private byte[] unitAmmo = new byte[18];
	/**
	 * Shot chances the unit lets pass before firing; reset from aimDelayByAi once the unit has
	 * been idle for more than 10 frames.
	 */
	private byte[] unitSkipCount = new byte[18];
	private boolean[] unitCarriesFlag = new boolean[18];
	private boolean[] unitTurnRight = new boolean[18];
	/**
	 * Whether sprite column 12 of the unit was drawn last frame; a friend unit then skips the wall
	 * check when aiming at the player.
	 */
	private boolean[] unitVisible = new boolean[18];
	/**
	 * Steps since the last turn, capped at 100; long straight walks get random side turns.
	 */
	private int[] unitStuckCounter = new int[18];
	/**
	 * True unless the unit stepped this frame; picks the standing leg frames.
	 */
	private boolean[] unitStanding = new boolean[18];
	/**
	 * Set when the unit's projected scale was 6 or less or 128 and more; such a friend unit does
	 * not look for the player.
	 */
	private boolean[] unitHidden = new boolean[18];
	/**
	 * Per difficulty, frames a unit holding an item waits between forced turns.
	 */
	private static final byte[] flagTurnDelay = new byte[]{
		18, 16, 12
	};
	/**
	 * Per difficulty, frames added to unitWaitTimer after each shot.
	 */
	private static final byte[] cooldownByAi = new byte[]{
		12, 10, 8
	};
	/**
	 * Rows are difficulties, columns range bands under 256, under 512 and beyond. A shot hits when
	 * roll % divisor is 0, so 3 means 1 chance in 3 and 1 always hits.
	 */
	private static final byte[][] hitDivisors = new byte[][]{
		{
			3, 5, 7
		}, {
			1, 5, 5
		}, {
			1, 3, 5
		}
	};
	/**
	 * Per difficulty, shot chances a unit lets pass after being idle before it fires.
	 */
	private static final byte[] aimDelayByAi = new byte[]{
		2, 1, 0
	};
	/**
	 * 0 disables item pickups and flag routing; 2 also widens the range at which units head for a
	 * dropped flag from 256 to 384 units.
	 */
	public int maxCarriers = 2;
	private int difficultyLevel;
	private short[][] spriteFrames = new short[20][];
	private byte[] spriteWidths = new byte[20];
	private byte[] spriteHeights = new byte[20];
	private byte firingTarget;
	private byte nearUnit;
	private byte highlightedUnit;
	private byte focusUnit;
	/**
	 * One walking step per direction, 32 units, an eighth of a cell.
	 */
	private static final byte[] dirDeltaX = new byte[]{
		32, 0, -32, 0
	};
	private static final byte[] dirDeltaY = new byte[]{
		0, -32, 0, 32
	};
	/**
	 * Neighbour cell offsets per direction.
	 */
	private static final byte[] cellDeltaX = new byte[]{
		1, 0, -1, 0
	};
	private static final byte[] cellDeltaY = new byte[]{
		0, -1, 0, 1
	};
	/**
	 * Lines the weapon is pushed below its rest position; 27, the picture height, hides it.
	 * weaponSway shifts it sideways after a shot.
	 */
	private byte weaponRaise = 27;
	private byte weaponSway = 0;
	private boolean weaponFired;
	private int weaponX = 82;
	/**
	 * true draws the weapon at x 82, false at x 7 (see switchWeaponSide).
	 */
	public boolean mirrored = true;
	private Random random = new Random(System.currentTimeMillis());
	private Image developerLogo;
	private Image introImage;
	/**
	 * Intro bits: 1 logo shown, 2 intro picture shown, 4 a key was pressed to skip.
	 */
	private int introPhase;
	private long introStartTime;
	public boolean menuReady;
	/**
	 * Counts refreshProgress calls; the intro picture is revealed loadProgress * 128 / 46 lines
	 * deep, and initGame makes exactly 46 calls when every load succeeds.
	 */
	private int loadProgress = 0;
	public MapDataManager campaign;
	private Form setupForm;
	public TextField nameField;
	public TextField codeField;
	private Command setupCommand;
	public boolean soundEnabled;
	private Sound sndShot;
	private Sound sndHit;
	private Sound sndAlarm;
	private Sound sndGameOver;
	private Sound sndFlag;
	private Sound currentSound;
	/**
	 * Switches set from outside: aiPaused stops updateUnits, aiFrozen drops hits on the player,
	 * unitsBlind stops friend units from seeing the player; the last two also show unit numbers on
	 * the map.
	 */
	public boolean aiPaused;
	public boolean aiFrozen;
	public boolean unitsBlind;
	/**
	 * 48 entries per full turn, scaled so 1024 stands for 1; a quarter turn is 12 entries.
	 */
	private static final int[] sinTable = new int[]{
		0, 134, 265, 392, 512, 623, 724, 812, 887, 946, 989, 1015, 1024, 1015, 989, 946,
		887, 812, 724, 623, 512, 392, 265, 134, 0, -134, -265, -392, -512, -623, -724, -812,
		-887, -946, -989, -1015, -1024, -1015, -989, -946, -887, -812, -724, -623, -512,
		-392, -265, -134
	};
	private static final int[] cosTable = new int[]{
		1024, 1015, 989, 946, 887, 812, 724, 623, 512, 392, 265, 134, 0, -134, -265, -392,
		-512, -623, -724, -812, -887, -946, -989, -1015, -1024, -1015, -989, -946, -887,
		-812, -724, -623, -512, -392, -265, -134, 0, 134, 265, 392, 512, 623, 724, 812,
		887, 946, 989, 1015
	};
	/**
	 * Eight masks ANDed onto ARGB 4444 colours. Each keeps the colour bits and lowers the top
	 * nibble, the alpha, from 15 down to 1 in steps of 2. The index is bits 10..12 of a cell.
	 */
	private static final short[] tileMaskTable = new short[]{
		-1, -8193, -16385, -24577, 32767, 24575, 16383, 8191
	};

	/**
	 * Only creates the game thread; startGame starts it.
	 */
	public TacticalCanvas(JaniceMain midlet) {
		this.midlet = midlet;
		gameThread = new Thread(this);
	}

	/**
	 * Loads everything the game needs and builds the name-and-code form. refreshProgress between
	 * steps repaints the intro so the reveal advances while loading.
	 */
	public void initGame() {
		// Backlight on at full level.
		DeviceControl.setLights(0, 100);
		int[] fovDivisors = new int[]{
			55, 58, 64
		};
		// For row r from 3 up, scale is 131072 / (r + 1) and offset 262144 / (r + 1) - 2048;
		// renderView turns offset into offset * 64 units of 2^18 per cell. Row 39: offset 4505,
		// about 1.1 cells ahead; row 5: offset 41642, about 10 cells. Rows 0..2 use 55, 58 and 64
		// instead and are only read as edge probes.
		for (int i = 0; i < projectionScale.length; i++) {
			if (i < 3) {
				projectionScale[i] = 131072 / fovDivisors[i];
				projectionOffset[i] = projectionScale[i] * 2 - 2048;
			} else {
				projectionScale[i] = 131072 / (i + 1);
				projectionOffset[i] = 262144 / (i + 1) - 2048;
			}
		}
		// First of the 46 progress steps counted by loadProgress.
		refreshProgress();
		loadSounds();
		loadGameData();
		refreshProgress();
		// campaign must exist before loadTexts runs, because loadTexts fills
		// campaign.messages.
		campaign = new MapDataManager(midlet, this);
		refreshProgress();
		loadTexts();
		refreshProgress();
		// commandAction reads both fields, stores them in the campaign and starts the submission.
		// Command type 4 is Command.OK, and codeField uses constraint 1, TextField.EMAILADDR.
		setupForm = new Form(setupLabels[0]);
		nameField = new TextField(setupLabels[1], campaign.playerName, 28, 0);
		codeField = new TextField(setupLabels[2], campaign.playerTag, 28, 1);
		setupForm.append(nameField);
		setupForm.append(codeField);
		setupForm.setCommandListener(this);
		setupCommand = new Command(commandLabels[5], 4, 1);
		setupForm.addCommand(setupCommand);
	}

	/**
	 * Reads /texts.bin as a sequence of UTF strings: the language, then every string of the listed
	 * arrays in order, filling each to its declared length, then the long texts and the even
	 * settings rows. The array lengths therefore define the file layout; changing one shifts every
	 * later string.
	 */
	private final void loadTexts() {
		String[][] menuGroups = new String[][]{
			hudMessages, statusMessages, commandLabels, splashItems, exitItems,
			pauseMenuItems, difficultyItems, missionTypeItems, mapsMenuItems, passwordItems,
			weaponSideText, detailText, difficultyNames, soundText, setupLabels, campaign.messages
		};
		try {
			DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream("/texts.bin"));
			language = stream.readUTF();
			for (int group = 0; group < menuGroups.length; group++) {
				String[] items = menuGroups[group];
				for (int item = 0; item < items.length; item++) {
					items[item] = stream.readUTF();
				}
			}
			String info = stream.readUTF();
			// The version property is inserted just before the first '|', which wrapText later
			// turns into a line break.
			int separator = info.indexOf("|");
			infoLines = wrapText(new StringBuffer(info).
					insert(separator, midlet.getAppProperty("MIDlet-Version")).toString());
			helpLines = wrapText(stream.readUTF());
			statusLines = wrapText(stream.readUTF());
			deleteLines = wrapText(stream.readUTF());
			bestAverageLines = wrapText(stream.readUTF());
			bestTimeLines = wrapText(stream.readUTF());
			slotsFullText = stream.readUTF();
			noMapsText = stream.readUTF();
			// Only even rows are read here; drawMenu fills the odd rows with the option values.
			for (int i = 0; i < settingsLines.length; i += 2) {
				settingsLines[i] = stream.readUTF();
			}
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The main menu is the pause menu without its first entry; keyPressed adds 1 to the cursor
		// outside a pause to make up for it.
		for (int i = 0; i < mainMenuItems.length; i++) {
			mainMenuItems[i] = pauseMenuItems[i + 1];
		}
	}

	/**
	 * Shows text wrapped as a message page; its select key goes to returnState.
	 */
	public void showMessage(String text, int returnState) {
		menuReturnState = returnState;
		messageLines = wrapText(text);
		screenState = 12;
	}

	/**
	 * Reads one mission: a header of levelFileMagic.length bytes, a title and a flag that are
	 * skipped, width and height bytes, one short per interior cell in x-major order, the start
	 * heading, three (friends, enemies, ammo) triples for the difficulties, then the home and
	 * target cells. Errors are printed and the grids built so far are kept.
	 */
	private void loadLevel(InputStream inputStream) {
		byte width = 0;
		byte height = 0;
		try {
			DataInputStream stream = new DataInputStream(inputStream);
			stream.skipBytes(levelFileMagic.length);
			stream.readUTF();
			stream.readBoolean();
			width = stream.readByte();
			height = stream.readByte();
			cellGrid = new short[width][height];
			cellKinds = new byte[width][height];
			horizontalMarks = new byte[width][height];
			verticalMarks = new byte[width][height];
			// -4 clears bits 0 and 1 once they have been turned into cellKinds.
			int tileMask = -4;
			for (int x = 0; x < width; x++) {
				for (int y = 0; y < height; y++) {
					// The two outer rings are walls and are not in the file, so looking one cell
					// beyond an interior cell stays inside the arrays.
					if ((x <= 1) || (x >= width - 2) || (y <= 1)
							|| (y >= height - 2)) {
						cellKinds[x][y] = -4;
					} else {
						cellGrid[x][y] = stream.readShort();
						// Bit 0 set makes a wall, and with bit 1 also set a see-through cell (-5);
						// otherwise the cell is open floor (-1).
						if ((cellGrid[x][y] & 0x1) != 0) {
							if ((cellGrid[x][y] & 0x2) != 0) {
								cellKinds[x][y] = -5;
							} else {
								cellKinds[x][y] = -4;
							}
						} else {
							cellKinds[x][y] = -1;
						}
						cellGrid[x][y] &= tileMask;
					}
					horizontalMarks[x][y] = 0;
					verticalMarks[x][y] = 0;
				}
			}
			// Start heading as a 0..47 index; viewDirty and redrawCompass force the view cache and
			// the compass to be rebuilt.
			heading = stream.readByte();
			viewDirty = true;
			redrawCompass = true;
			playerCellX = (playerX >> 8);
			playerCellY = (playerY >> 8);
			// All three difficulty triples are read to keep the stream in step, but only the one
			// for difficultyLevel is kept; at difficulty 1 the second triple sets friendCount,
			// enemyCount and ammo.
			for (int level = 0; level < 3; level++) {
				byte friends = stream.readByte();
				byte enemies = stream.readByte();
				byte startAmmo = stream.readByte();
				if (level == difficultyLevel) {
					friendCount = friends;
					enemyCount = enemies;
					ammo = startAmmo;
				}
			}
			// Mission type 0 has no enemy units.
			if (missionType == 0) {
				enemyCount = 0;
			}
			unitCount = ((byte) (friendCount + enemyCount));
			homeX = stream.readByte();
			homeY = stream.readByte();
			// Cell centre in map units: cell 5 gives 5 * 256 + 128 = 1408.
			playerX = (homeX * 256 + 128);
			playerY = (homeY * 256 + 128);
			targetX = stream.readByte();
			targetY = stream.readByte();
			// Friend units start on the target cell and enemy units on the home cell, each facing
			// a random direction 0..3; positions stay in cells here and are turned into map units
			// below.
			for (int i = 0; i < friendCount; i++) {
				unitX[i] = targetX;
				unitY[i] = targetY;
				int roll = random.nextInt();
				if (roll < 0) {
					roll = -roll;
				}
				unitDirection[i] = ((byte) (roll % 4));
			}
			for (int i = 0; i < enemyCount; i++) {
				int index = i + friendCount;
				unitX[index] = homeX;
				unitY[index] = homeY;
				int roll = random.nextInt();
				if (roll < 0) {
					roll = -roll;
				}
				unitDirection[index] = ((byte) (roll % 4));
			}
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Floor colour comes from bit 2 and is always tinted; the ceiling uses an untinted default
		// when bit 3 is clear and a tinted colour when it is set.
		floorColors = new short[width][height];
		ceilingColors = new short[width][height];
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				short mask = tileMaskTable[(cellGrid[x][y] >> 10 & 0x7)];
				if ((cellGrid[x][y] & 0x4) == 0) {
					floorColors[x][y] = -2686;
					floorColors[x][y] &= mask;
				} else {
					floorColors[x][y] = -1920;
					floorColors[x][y] &= mask;
				}
				if ((cellGrid[x][y] & 0x8) == 0) {
					ceilingColors[x][y] = -2097;
				} else {
					ceilingColors[x][y] = -1093;
					ceilingColors[x][y] &= mask;
				}
			}
		}
		// Resets every slot in use. unitAiTimer starts at 0..5 and unitTurnDelay at 0..4 so the
		// units do not all act on the same frame.
		for (int i = 0; i < unitCount; i++) {
			unitTurnDelay[i] = 0;
			unitWaitTimer[i] = 0;
			unitAiTimer[i] = ((byte) (Math.abs(random.nextInt()) % 6));
			unitHealth[i] = 1;
			unitHasItem[i] = false;
			unitFollowIndex[i] = -1;
			unitStepState[i] = 0;
			unitShotRoll[i] = -1;
			unitAimIndex[i] = -1;
			unitSkipCount[i] = 0;
			unitAmmo[i] = ((byte) ammo);
			unitCarriesFlag[i] = false;
			unitTurnTarget[i] = -1;
			unitStuckCounter[i] = 0;
			unitLastTarget[i] = -1;
			unitStepState[i] = 0;
			unitTurnDelay[i] = ((byte) Math.abs(random.nextInt() % 5));
			// Turns the cell coordinates set above into the map-unit centre of the cell.
			unitX[i] = (unitX[i] * 256 + 128);
			unitY[i] = (unitY[i] * 256 + 128);
		}
	}

	/**
	 * Draws the scrolling overview map at 13 pixels per cell with the three outer rings of cells
	 * left out. On the first call after the map is opened screenBuffer is still set: it is
	 * released, scroll limits and a start offset around the player are computed and the seven tile
	 * images are loaded.
	 */
	private void drawMap(Graphics graphics) {
		int width = cellGrid.length - 6;
		int height = cellGrid[0].length - 6;
		int tileW = width * 13;
		int tileH = height * 13;
		if (screenBuffer != null) {
			screenBuffer = null;
			System.gc();
			// Scroll limits: a map narrower than 128 pixels does not scroll, while 20 visible
			// columns (260 pixels) can scroll 132.
			mapMaxX = (width * 13);
			if (mapMaxX < 128) {
				mapMaxX = 0;
			} else {
				mapMaxX -= 128;
			}
			mapMaxY = (height * 13);
			if (mapMaxY < 128) {
				mapMaxY = 0;
			} else {
				mapMaxY -= 128;
			}
			// Player on the map: (playerX * 13 >> 8) minus 39 drops the three skipped cells (3 *
			// 13); the offset then puts the player at the screen centre, clamped to the limits.
			int offsetX = (playerX * 13 >> 8) - 39;
			int offsetY = (playerY * 13 >> 8) - 39;
			mapOffsetX = (offsetX - 64);
			mapOffsetY = (offsetY - 64);
			if (mapOffsetX < 0) {
				mapOffsetX = 0;
			}
			if (mapOffsetX > mapMaxX) {
				mapOffsetX = mapMaxX;
			}
			if (mapOffsetY < 0) {
				mapOffsetY = 0;
			}
			if (mapOffsetY > mapMaxY) {
				mapOffsetY = mapMaxY;
			}
			String[] mapFiles = new String[]{
				"/mapPlot.png", "/mapZed_dum.png", "/mapKrovi.png", "/mapZed.png", "/mapZed1.png",
				"/mapZed2.png", "/mapZed3.png"
			};
			mapImages = new Image[7];
			try {
				for (int i = 0; i < 7; i++) {
					mapImages[i] = Image.createImage(mapFiles[i]);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Nothing is drawn until the images are loaded.
		Image[] images = mapImages;
		if (images == null) {
			return;
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 128);
		int tileSize = 13;
		int padX = 0;
		int padY = 0;
		// Maps smaller than the screen are centred.
		if (tileW < 128) {
			padX = (128 - tileW) / 2;
		}
		if (tileH < 128) {
			padY = (128 - tileH) / 2;
		}
		// Only the cells that can show within 128 pixels, about 11 per axis, are visited.
		int limitX = mapOffsetX / tileSize + 9 + 1 + 1;
		int limitY = mapOffsetY / tileSize + 9 + 1 + 1;
		if (limitX > width) {
			limitX = width;
		}
		if (limitY > height) {
			limitY = height;
		}
		for (int cx = mapOffsetX / tileSize; cx < limitX; cx++) {
			for (int cy = mapOffsetY / tileSize; cy < limitY; cy++) {
				int gx = cx + 3;
				int gy = cy + 3;
				short value = cellGrid[gx][gy];
				int drawX = cx * tileSize - mapOffsetX + padX;
				int drawY = cy * tileSize - mapOffsetY + padY;
				switch (cellKinds[gx][gy]) {
					// See-through cells always use image 2.
					case -5:
						graphics.drawImage(images[2], drawX, drawY, 20);
						break;
					// A wall cell is drawn with the tile image of the material its four edges
					// share. Edge materials 0 and 3 are ignored; if the remaining edges disagree,
					// or none remain, nothing is drawn and the black background shows.
					case -4: {
						graphics.setColor(0);
						int[] edges = new int[4];
						edges[0] = (value >> 4 & 0x7);
						edges[1] = (value >> 7 & 0x7);
						edges[2] = (cellGrid[gx][(gy + 1)] >> 4 & 0x7);
						edges[3] = (cellGrid[(gx + 1)][gy] >> 7 & 0x7);
						int lastValue = 0;
						for (int i = 0; i < 4; i++) {
							if ((edges[i] != 0) && (edges[i] != 3)) {
								if (lastValue == 0) {
									lastValue = edges[i];
								} else if (lastValue != edges[i]) {
									lastValue = 0;
									break;
								}
							}
						}
						if (lastValue == 0) {
							break;
						}
						graphics.drawImage(images[(lastValue - 1)], drawX, drawY, 20);
						break;
					}
					// Open floor. The base cells are recoloured from their cell bits because
					// floorColors holds the 0 and 1 sentinels there in capture missions.
					default: {
						short fillColor;
						if (((gx == homeX) && (gy == homeY)) || ((gx == targetX) && (gy == targetY))) {
							int baseColor;
							if ((cellGrid[gx][gy] & 0x4) == 0) {
								baseColor = -2686;
							} else {
								baseColor = -1920;
							}
							fillColor = (short) (baseColor & tileMaskTable[(cellGrid[gx][gy] >> 10 & 0x7)]);
						} else {
							fillColor = floorColors[gx][gy];
						}
						// Expands the ARGB 4444 value to 8888 by multiplying each nibble by 16; a
						// nibble of 15 becomes 240.
						directGraphics.setARGBColor(((fillColor & 0xF000) >>> 12) * 16 << 24 | ((fillColor & 0xF00) >> 8) * 16 << 16
								| ((fillColor & 0xF0) >> 4) * 16 << 8 | (fillColor & 0xF) * 16);
						graphics.fillRect(drawX, drawY, tileSize, tileSize);
						break;
					}
				}
			}
		}
		// Capture missions mark both bases with a cross, home and target in different colours.
		if (missionType == 2) {
			int x1 = (homeX - 3) * tileSize - mapOffsetX + padX;
			int y1 = (homeY - 3) * tileSize - mapOffsetY + padY;
			graphics.setColor(10526975);
			graphics.drawLine(x1, y1, x1 + tileSize - 1, y1 + tileSize - 1);
			graphics.drawLine(x1 + tileSize - 1, y1, x1, y1 + tileSize - 1);
			x1 = (targetX - 3) * tileSize - mapOffsetX + padX;
			y1 = (targetY - 3) * tileSize - mapOffsetY + padY;
			graphics.setColor(16752800);
			graphics.drawLine(x1, y1, x1 + tileSize - 1, y1 + tileSize - 1);
			graphics.drawLine(x1 + tileSize - 1, y1, x1, y1 + tileSize - 1);
		}
		graphics.setColor(16711680);
		// Player arrow: a line from a tip half a cell ahead along the heading to a point half a
		// cell behind, and two barbs from the tip to points beside the middle, 12 steps (a quarter
		// turn) to either side.
		int playerMapX = (playerX * tileSize >> 8) - 39 - mapOffsetX + padX;
		int playerMapY = (playerY * tileSize >> 8) - 39 - mapOffsetY + padY;
		int tipOffsetX = cosTable[heading] * tileSize / 2048;
		int tipOffsetY = sinTable[heading] * tileSize / 2048;
		int backX = playerMapX - cosTable[heading] * tileSize / 2048;
		int backY = playerMapY + sinTable[heading] * tileSize / 2048;
		int headingRight = heading + 12;
		if (headingRight > 47) {
			headingRight -= 48;
		}
		int headingLeft = heading - 12;
		if (headingLeft < 0) {
			headingLeft += 48;
		}
		int midX = (playerMapX + tipOffsetX + playerMapX) / 2;
		int midY = (playerMapY - tipOffsetY + playerMapY) / 2;
		int leftX = midX + cosTable[headingRight] * tileSize / 3000;
		int leftY = midY - sinTable[headingRight] * tileSize / 3000;
		int rightX = midX + cosTable[headingLeft] * tileSize / 3000;
		int rightY = midY - sinTable[headingLeft] * tileSize / 3000;
		graphics.drawLine(playerMapX + tipOffsetX, playerMapY - tipOffsetY, backX, backY);
		graphics.drawLine(playerMapX + tipOffsetX, playerMapY - tipOffsetY, leftX, leftY);
		graphics.drawLine(playerMapX + tipOffsetX, playerMapY - tipOffsetY, rightX, rightY);
		// Debug overlay: with unitsBlind or aiFrozen set, each unit is drawn as a disc, friend and
		// enemy units in different colours, labelled with its number within its own group, the
		// label red while it is alive.
		if ((unitsBlind) || (aiFrozen)) {
			graphics.setFont(plainFont);
			for (int i = 0; i < friendCount + enemyCount; i++) {
				int unitId;
				if (i < friendCount) {
					unitId = i;
					graphics.setColor(255);
				} else {
					unitId = i - friendCount;
					graphics.setColor(16777215);
				}
				graphics.fillArc(((unitX[i] >> 8) - 3) * tileSize - mapOffsetX + padX, ((unitY[i] >> 8) - 3) * tileSize - mapOffsetY + padY, 12, 12, 0, 360);
				if (unitHealth[i] <= 0) {
					graphics.setColor(0);
				} else {
					graphics.setColor(16711680);
				}
				graphics.drawString(Integer.toString(unitId), ((unitX[i] >> 8) - 3) * tileSize + 1 - mapOffsetX + padX, ((unitY[i] >> 8) - 3) * tileSize + 1 - mapOffsetY + padY, 20);
			}
		}
	}

	/**
	 * Toggles the weapon side and mirrors everything that depends on it. Worked: clipLeft 72,
	 * reticleX 74 and clipRight 76 become 52, 54 and 56. The picture is mirrored within each
	 * 39-pixel row into a new array, so a second call restores the first layout.
	 */
	public void switchWeaponSide() {
		mirrored = (!mirrored);
		if (mirrored) {
			weaponX = 82;
		} else {
			weaponX = 7;
		}
		reticleX = (128 - reticleX);
		int oldRight = 128 - clipRight;
		clipRight = (128 - clipLeft);
		clipLeft = oldRight;
		short[] flipped = new short[weaponImage.length];
		for (int x = 0; x < 39; x++) {
			int sourceX = 39 - x - 1;
			for (int rowOffset = 0; rowOffset < weaponImage.length; rowOffset += 39) {
				flipped[(rowOffset + x)] = weaponImage[(rowOffset + sourceX)];
			}
		}
		weaponImage = flipped;
	}

	/**
	 * Every held-key flag is cleared, since the matching key releases may never arrive, a running
	 * mission is paused through the menu, and any sound not in state 1 (stopped) is stopped.
	 */
	public void hideNotify() {
		moveForward = false;
		moveBackward = false;
		turningLeft = false;
		turningRight = false;
		strafingRight = false;
		strafingLeft = false;
		fireRequested = false;
		turnRight = false;
		turnLeft = false;
		if ((gameState == 0) && (subState == 0) && (!chaseMode)) {
			togglePause();
		}
		try {
			if ((currentSound != null) && (currentSound.getState() != 1)) {
				currentSound.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Back on screen everything is redrawn, and the cached DirectGraphics is dropped; paint
	 * fetches a fresh one from its Graphics on every call.
	 */
	public void showNotify() {
		if (gameState == 1) {
			menuRedraw = true;
		}
		redrawAll = true;
		directGraphics = null;
	}

	/**
	 * Starts the loop in run in the intro state; menuReady stays false until set from outside,
	 * which holds the intro until the menu may open.
	 */
	public void startGame() {
		running = true;
		gameState = -2;
		subState = -2;
		menuReady = false;
		gameThread.start();
	}

	/**
	 * Loads mission number mission and resets the per-mission state. keepSettings true keeps the
	 * current mission type and difficulty, as when moving to the next mission; false takes the
	 * ones chosen in the menu. subState is -2 while loading, and gameState and subState become 0
	 * only at the end.
	 */
	private void enterLevel(int mission, boolean keepSettings) {
		subState = -2;
		// The intro picture serves as the menu background until the first mission; dropping it
		// makes room for the view buffer.
		if (introImage != null) {
			introImage = null;
			screenBuffer = new short[0x2800];
		}
		System.gc();
		moveForward = false;
		moveBackward = false;
		turningRight = false;
		turningLeft = false;
		turnRight = false;
		turnLeft = false;
		fireRequested = false;
		if (!keepSettings) {
			missionType = selectedMissionType;
			difficultyLevel = selectedDifficulty;
		}
		currentMission = mission;
		try {
			loadLevel(this.campaign.openMapStream(mission));
		} catch (Exception e) {
			e.printStackTrace();
		}
		friendsAlive = friendCount;
		enemiesAlive = enemyCount;
		carriedCount = 0;
		// Capture setup: bit 1 marks the target flag and bit 0 the home flag. The original floor
		// colours are saved before the sentinels 0 (draw homeFloorTexture) and 1 (draw
		// targetFloorTexture) replace them in floorColors.
		if (missionType == 2) {
			cellGrid[targetX][targetY] |= 0x2;
			cellGrid[homeX][homeY] |= 0x1;
			short savedTarget = floorColors[targetX][targetY];
			short savedHome = floorColors[homeX][homeY];
			floorColors[homeX][homeY] = 0;
			floorColors[targetX][targetY] = 1;
			// targetDistance and homeDistance stay fixed on the bases. homeFlagDistance and
			// targetFlagDistance start there as well, but updateUnits recomputes them wherever a
			// carrier drops a flag.
			targetDistance = new short[cellGrid.length][cellGrid[0].length];
			computeDistances(targetDistance, targetX, targetY);
			homeDistance = new short[cellGrid.length][cellGrid[0].length];
			computeDistances(homeDistance, homeX, homeY);
			homePixelX = (homeX * 256 + 128);
			homePixelY = (homeY * 256 + 128);
			targetPixelX = (targetX * 256 + 128);
			targetPixelY = (targetY * 256 + 128);
			homeFlagDistance = new short[cellGrid.length][cellGrid[0].length];
			computeDistances(homeFlagDistance, homePixelX >> 8, homePixelY >> 8);
			targetFlagDistance = new short[cellGrid.length][cellGrid[0].length];
			computeDistances(targetFlagDistance, targetPixelX >> 8, targetPixelY >> 8);
			targetFloorTexture = new short[1024];
			homeFloorTexture = new short[1024];
			try {
				DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream("base.bin"));
				readShortArray(homeFloorTexture, stream);
				stream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// targetFloorTexture is a recoloured copy of the base texture. In both textures the
			// -1793 pixels take the saved floor colour of their cell.
			System.arraycopy(homeFloorTexture, 0, targetFloorTexture, 0, 1024);
			for (int i = 0; i < 1024; i++) {
				short color = targetFloorTexture[i];
				switch (color) {
					case -3768:
						color = -2031;
						break;
					case -3750:
						color = -1519;
						break;
					case -3732:
						color = -991;
						break;
					case -3480:
						color = -1966;
						break;
					case -3462:
						color = -1470;
						break;
					case -3459:
						color = -718;
						break;
					case -3441:
						color = -222;
						break;
					case -3236:
						color = -957;
						break;
					case -3221:
						color = -1181;
						break;
					case -2913:
						color = -188;
						break;
					case -2641:
						color = -171;
						break;
					case -1793:
						color = savedTarget;
						homeFloorTexture[i] = savedHome;
						break;
					case -1661:
						color = -1693;
						break;
					default:
						break;
				}
				targetFloorTexture[i] = color;
			}
		} else {
			// Outside capture missions the flag sprites, the base pictures and all flag distance
			// maps are off.
			targetPixelX = -1;
			homePixelX = -1;
			homeDistance = targetDistance = null;
			homeFlagDistance = targetFlagDistance = null;
			targetFloorTexture = null;
			homeFloorTexture = null;
		}
		// Per-mission reset. alarmCount 1 means the first hit on the player starts a chase, and
		// the clock starts only after the level is loaded.
		playerHasFlag = false;
		elapsedSeconds = 0;
		redrawTimer = true;
		alarmCount = 1;
		focusUnit = -1;
		aimX = -1;
		caught = false;
		escaped = false;
		attackReady = false;
		countdownActive = false;
		chaseMode = false;
		distanceMap = null;
		spriteBuffer = null;
		System.gc();
		missionStartTime = System.currentTimeMillis();
		menuTransitioning = false;
		redrawAll = true;
		gameState = 0;
		subState = 0;
	}

	/**
	 * Pausing records the time and opens the pause menu; resuming adds the paused time to the
	 * mission clock, or to the countdown start when a countdown runs, so neither counts the pause.
	 * In any other subState nothing changes.
	 */
	private void togglePause() {
		if (subState == 1) {
			subState = 0;
			long paused = System.currentTimeMillis() - pauseStartTime;
			if (countdownActive) {
				countdownStart += paused;
			} else {
				missionStartTime += paused;
			}
			redrawAll = true;
			gameState = 0;
		} else if (subState == 0) {
			subState = 1;
			pauseStartTime = System.currentTimeMillis();
			gameState = 1;
			screenState = 0;
			lastScreenState = -2;
			menuCursor = 0;
			System.gc();
		}
	}

	/**
	 * Runs after a mission has ended and the result key was pressed: ranks the time, may unlock
	 * the next mission, updates the best average and saves, then chooses the next page or mission.
	 */
	private void finishMission() {
		int totalMissions = MapDataManager.resourceCount;
		boolean beatHighScore = false;
		// Only completed campaign missions (index below resourceCount) are ranked; stored maps
		// have higher indices. 900, the time limit, is the value drawMenu treats as no time.
		if ((currentMission < totalMissions) && (missionActive)
				&& (elapsedSeconds < this.campaign.bestTimes[currentMission][missionType][difficultyLevel])) {
			this.campaign.bestTimes[currentMission][missionType][difficultyLevel] = elapsedSeconds;
			beatHighScore = true;
			// Unlocks the next mission only when this was the newest unlocked one: with 3 missions
			// done and currentMission 2, missionsDone becomes 4.
			if ((this.campaign.missionsDone[missionType][difficultyLevel] != totalMissions)
					&& (currentMission == this.campaign.missionsDone[missionType][difficultyLevel] - 1)) {
				this.campaign.missionsDone[missionType][difficultyLevel] += 1;
			}
			int totalTime = 0;
			// The best average only counts for mission type 1 and only once every mission is done
			// at all three difficulties; it is the mean of all those best times, so 5 missions
			// give 15 times summed and divided by 15.
			boolean allDifficultiesDone = missionType == 1;
			for (int d = 0; d < 3; d++) {
				if (this.campaign.missionsDone[1][d] != totalMissions) {
					allDifficultiesDone = false;
				}
			}
			if (allDifficultiesDone) {
				for (int m = 0; m < totalMissions; m++) {
					for (int d = 0; d < 3; d++) {
						totalTime += this.campaign.bestTimes[m][1][d];
					}
				}
			}
			if (allDifficultiesDone) {
				int average = totalTime / (totalMissions * 3);
				if (average < this.campaign.bestAverage) {
					this.campaign.bestAverage = average;
					this.campaign.scoresChanged = true;
				}
			}
			try {
				this.campaign.saveScores(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// A new best time shows the best-time page first, which then leads to the next mission
		// (-1), to the best-average prompt when scores changed and no mission follows, or to the
		// main list. Without a record, changed scores at the end open the prompt, otherwise the
		// next mission starts at once or the main list opens.
		boolean hasNextLevel = (missionActive) && (currentMission + 1 < totalMissions);
		if (beatHighScore) {
			gameState = 1;
			lastScreenState = -1;
			screenState = 6;
			if (!hasNextLevel) {
				if (this.campaign.scoresChanged) {
					menuReturnState = 19;
				} else {
					menuReturnState = 0;
				}
			} else {
				menuReturnState = -1;
			}
		} else if ((this.campaign.scoresChanged) && (!hasNextLevel)) {
			gameState = 1;
			lastScreenState = -1;
			screenState = 19;
		} else if (hasNextLevel) {
			enterLevel(currentMission + 1, true);
		} else {
			gameState = 1;
			lastScreenState = -1;
			screenState = 0;
			menuCursor = 0;
		}
	}

	public void loadDeveloperLogo() {
		try {
			developerLogo = Image.createImage("/developerslogo.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadIntroImage() {
		try {
			introImage = Image.createImage("/uvodka.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads a width and a height int and then width * height shorts into array, which must already
	 * be large enough.
	 */
	private final void readShortArray(short[] array, DataInputStream stream) throws Exception {
		int count = stream.readInt() * stream.readInt();
		for (int i = 0; i < count; i++) {
			array[i] = stream.readShort();
		}
	}

	/**
	 * Same layout as readShortArray, but the frame array is allocated to fit and its size stored
	 * for drawUnitSprite.
	 */
	private final void readSpriteFrame(int index, DataInputStream stream) throws Exception {
		int width = stream.readInt();
		int height = stream.readInt();
		spriteWidths[index] = (byte) width;
		spriteHeights[index] = (byte) height;
		short[] tiles = spriteFrames[index] = new short[width * height];
		int count = width * height;
		for (int i = 0; i < count; i++) {
			tiles[i] = stream.readShort();
		}
	}

	/**
	 * Advances loadProgress and paints at once, so the loading reveal moves while initGame runs on
	 * the caller's thread.
	 */
	private final void refreshProgress() {
		loadProgress += 1;
		repaint();
		serviceRepaints();
	}

	/**
	 * Reads data.bin in a fixed order: seven wall textures, the flag picture, 20 sprite frames,
	 * spriteTexture and the weapon picture; the order must match the file. Then the HUD images are
	 * loaded and numbers.png is cut into digits.
	 */
	private void loadGameData() {
		try {
			DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream("data.bin"));
			for (int bank = 0; bank < 7; bank++) {
				readShortArray(wallTextures[bank], stream);
				refreshProgress();
			}
			readShortArray(flagGlyph, stream);
			refreshProgress();
			for (int frame = 0; frame < 20; frame++) {
				readSpriteFrame(frame, stream);
				refreshProgress();
			}
			readShortArray(spriteTexture, stream);
			refreshProgress();
			readShortArray(weaponImage, stream);
			refreshProgress();
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Image numbers = null;
		try {
			statusBar = Image.createImage("/statusBar.png");
			refreshProgress();
			statusMate = Image.createImage("/statusMate.png");
			refreshProgress();
			statusNoMate = Image.createImage("/statusNoMate.png");
			refreshProgress();
			statusFlag = Image.createImage("/statusFlag.png");
			statusNoFlag = Image.createImage("/statusNoFlag.png");
			refreshProgress();
			compassImage = Image.createImage("/compas.png");
			compassCenter = Image.createImage("/compasCenter.png");
			refreshProgress();
			numbers = Image.createImage("/numbers.png");
			refreshProgress();
			refreshProgress();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// numbers.png holds ten digits side by side in two rows; each is copied into its own
		// image, the top row into digitsTop for the timer and the bottom row into digitsBottom for
		// ammo and unit counts.
		int digitWidth = numbers.getWidth() / 10;
		int digitHeight = numbers.getHeight() / 2;
		for (int digit = 0; digit < 10; digit++) {
			digitsTop[digit] = Image.createImage(digitWidth, digitHeight);
			digitsBottom[digit] = Image.createImage(digitWidth, digitHeight);
			Graphics topGraphics = digitsTop[digit].getGraphics();
			Graphics bottomGraphics = digitsBottom[digit].getGraphics();
			topGraphics.drawImage(numbers, -digit * digitWidth, 0, 20);
			bottomGraphics.drawImage(numbers, -digit * digitWidth, -digitHeight, 20);
		}
	}

	/**
	 * sndHit shares the sndShot tone object. Type 1 is Sound.FORMAT_TONE.
	 */
	private void loadSounds() {
		// A plain tone, Sound(frequency, duration): 300 Hz for 200 ms at full gain.
		sndShot = new Sound(300, 200L);
		sndShot.setGain(255);
		refreshProgress();
		sndHit = sndShot;
		refreshProgress();
		sndFlag = new Sound(new byte[]{
			2, 74, 58, 64, 4, 0, 15, 28, -126, -48, 53, 4, -111, -127, 88, 0, 0
		}, 1);
		refreshProgress();
		sndAlarm = new Sound(new byte[]{
			2, 74, 58, 64, 4, 0, 19, 32, -126, 108, 41, 2, 112, 34, -62, -116, 38, 66, 36, 0
		}, 1);
		refreshProgress();
		sndGameOver = new Sound(new byte[]{
			2, 74, 58, 64, 4, 0, 13, 28, -126, 108, 38, -62, 108, 48, -128, 0
		}, 1);
		refreshProgress();
	}

	/**
	 * Draws the current menu screen. fullRedraw redraws the whole box, and framesOnly draws only the
	 * frames for the slide-in. Otherwise only the old and the new cursor rows are repainted.
	 * menuChanged is consumed at the start, so list rebuilding and box sizing happen once per
	 * screen change.
	 */
	private void drawMenu(Graphics graphics, boolean fullRedraw, boolean framesOnly) {
		// Per page: whether rows are selectable (cursor and soft keys) or a static text box,
		// whether text is centred, the rows and the two soft-key labels.
		boolean selectable = true;
		boolean centered = false;
		String[] items = null;
		String leftLabel = null;
		String rightLabel = null;
		boolean rebuild = menuChanged;
		menuChanged = false;
		switch (screenState) {
			case 0:
				// The pause menu has an extra first entry for resuming.
				items = subState == 1 ? pauseMenuItems : mainMenuItems;
				break;
			case 1:
				selectable = false;
				centered = true;
				items = splashItems;
				leftLabel = commandLabels[0];
				rightLabel = commandLabels[1];
				break;
			case 2:
				items = missionTypeItems;
				break;
			case 3:
				items = difficultyItems;
				break;
			case 4:
				selectable = false;
				centered = true;
				items = exitItems;
				leftLabel = commandLabels[0];
				rightLabel = commandLabels[1];
				break;
			case 5:
				// Campaign missions come first, then the bonus entries. Slots whose recordIds
				// entry is -1 are skipped, and menuItemIndices maps each row back to its mission index.
				if (rebuild) {
					int missionCount = MapDataManager.resourceCount;
					int customCount = campaign.savedCount;
					levelLines = new String[missionCount + customCount];
					levelTimes = new String[missionCount + customCount];
					menuItemIndices = new int[missionCount + customCount];
					for (int i = 0; i < missionCount; i++) {
						levelLines[i] = MapDataManager.mapNames[i];
						// 900 marks a mission without a recorded time, which gets no time column.
						if (campaign.bestTimes[i][selectedMissionType][selectedDifficulty] != 900) {
							levelTimes[i] = formatTime(campaign.bestTimes[i][selectedMissionType][selectedDifficulty]);
						}
						menuItemIndices[i] = i;
					}
					int index = missionCount;
					for (int i = 0; i < customCount; i++) {
						while (campaign.recordIds[index - MapDataManager.resourceCount] == -1) {
							index++;
						}
						levelLines[i + missionCount] = campaign.titles[index - MapDataManager.resourceCount];
						menuItemIndices[i + missionCount] = index;
						index++;
					}
				}
				items = levelLines;
				break;
			case 6:
				selectable = false;
				centered = true;
				items = bestTimeLines;
				leftLabel = commandLabels[5];
				break;
			case 7:
				selectable = false;
				centered = true;
				items = infoLines;
				rightLabel = commandLabels[2];
				break;
			case 8:
				selectable = false;
				items = helpLines;
				rightLabel = commandLabels[2];
				break;
			case 9:
				items = settingsLines;
				// Odd rows show the working option values, not the applied ones, so a change shows
				// before it is saved.
				settingsLines[1] = weaponSideText[(mirroredOption ? 0 : 1)];
				settingsLines[3] = detailText[(lowDetailOption ? 0 : 1)];
				settingsLines[5] = difficultyNames[difficulty];
				settingsLines[7] = soundText[(soundEnabled ? 1 : 0)];
				break;
			case 10:
				items = mapsMenuItems;
				break;
			case 11: {
				selectable = false;
				items = passwordItems;
				centered = true;
				int length = passwordInput.length();
				if (length == 6) {
					leftLabel = commandLabels[8];
				}
				if (length > 0) {
					rightLabel = commandLabels[7];
				} else {
					rightLabel = commandLabels[2];
				}
				break;
			}
			case 12:
				selectable = false;
				items = messageLines;
				leftLabel = commandLabels[5];
				break;
			case 13:
				selectable = false;
				items = statusLines;
				rightLabel = commandLabels[10];
				break;
			case 14:
				if (rebuild) {
					int customCount = campaign.savedCount;
					levelLines = new String[customCount];
					menuItemIndices = new int[customCount];
					int index = 0;
					for (int i = 0; i < customCount; i++) {
						while (campaign.recordIds[index] == -1) {
							index++;
						}
						levelLines[i] = campaign.titles[index];
						menuItemIndices[i] = index;
						index++;
					}
				}
				items = levelLines;
				break;
			case 15:
				selectable = false;
				centered = true;
				items = deleteLines;
				leftLabel = commandLabels[0];
				rightLabel = commandLabels[1];
				break;
			case 18:
				if (rebuild) {
					// High-score page: ten ranked names with times. When a best average exists
					// (not 900) it is shown with the player name at rows 0 and 7, each followed by
					// a blank row, and the ten entries move down by 2 and, from the sixth, by 4,
					// filling rows 2..6 and 9..13.
					int extraLines = campaign.bestAverage == 900 ? 0 : 2;
					highscoreLines = new String[10 + extraLines * 2];
					levelTimes = new String[10 + extraLines * 2];
					if (extraLines != 0) {
						highscoreLines[0] = highscoreLines[7] = campaign.playerName;
						levelTimes[0] = levelTimes[7] = formatTime(campaign.bestAverage);
						highscoreLines[8] = "";
						highscoreLines[1] = "";
						levelTimes[8] = "";
						levelTimes[1] = "";
					}
					for (int i = 0; i < 10; i++) {
						if (i == 5) {
							extraLines *= 2;
						}
						StringBuffer line = new StringBuffer();
						line.append(i + 1);
						line.append('.');
						line.append(campaign.scoreNames[i]);
						highscoreLines[i + extraLines] = line.toString();
						levelTimes[i + extraLines] = formatTime(campaign.scores[i]);
					}
				}
				selectable = false;
				items = highscoreLines;
				leftLabel = commandLabels[11];
				rightLabel = commandLabels[2];
				break;
			case 19:
				selectable = false;
				centered = true;
				items = bestAverageLines;
				leftLabel = commandLabels[0];
				rightLabel = commandLabels[1];
				break;
			default:
				break;
		}

		// Selectable pages always get soft-key labels, with their own pairs for settings (9) and
		// stored maps (14).
		if (selectable) {
			if (screenState == 9) {
				leftLabel = commandLabels[3];
				rightLabel = commandLabels[6];
			} else if (screenState == 14) {
				leftLabel = commandLabels[9];
				rightLabel = commandLabels[2];
			} else {
				leftLabel = commandLabels[3];
				rightLabel = commandLabels[(screenState == 0 ? 4 : 2)];
			}
		}
		menuHasSoftkeys = selectable;

		int count = items.length;
		menuItemCount = count;
		int titleHeight = menuTitleFont.getHeight();
		// Soft-key label boxes are drawn only on a full redraw; titleOffset pushes them down
		// during the slide-in, and framesOnly leaves out their text.
		if (fullRedraw) {
			if (leftLabel != null) {
				int labelWidth = menuTitleFont.charsWidth(leftLabel.toCharArray(), 0, leftLabel.length());
				int labelY = 128 - titleHeight - 7;
				graphics.setFont(menuTitleFont);
				graphics.setColor(colorBackground);
				graphics.fillRoundRect(-3, labelY + titleOffset, labelWidth + 6 + 3, titleHeight + 7, 3, 3);
				graphics.setColor(colorBorder);
				graphics.drawRoundRect(-3, labelY + 1 + titleOffset, labelWidth + 4 + 3, titleHeight + 4, 3, 3);
				graphics.setColor(colorOutline);
				if (!framesOnly) {
					graphics.drawString(leftLabel, 2, labelY + titleHeight + 3, 36);
				}
			}
			if (rightLabel != null) {
				int labelWidth = menuTitleFont.charsWidth(rightLabel.toCharArray(), 0, rightLabel.length());
				int labelY = 128 - titleHeight - 7;
				int rightEdge = 128;
				graphics.setFont(menuTitleFont);
				graphics.setColor(colorBackground);
				graphics.fillRoundRect(rightEdge - labelWidth - 6, labelY + titleOffset, labelWidth + 6 + 3, titleHeight + 7, 3, 3);
				graphics.setColor(colorBorder);
				graphics.drawRoundRect(rightEdge - labelWidth - 5, labelY + 1 + titleOffset, labelWidth + 5 + 3, titleHeight + 4, 3, 3);
				graphics.setColor(colorOutline);
				if (!framesOnly) {
					graphics.drawString(rightLabel, rightEdge, labelY + titleHeight + 3, 40);
				}
			}
		}
		int itemHeight = menuItemFont.getHeight();
		// Box size is measured once per page change: the widest row (14 widths of 'M' for
		// settings), plus room for ' 00:00' on time lists, plus 4; the height fits at most six
		// rows, two on the code page and one more for the help page counter.
		if (rebuild) {
			int width = 0;
			if (screenState == 9) {
				width = menuItemFont.charWidth('M') * 14;
			} else {
				for (int i = 0; i < count; i++) {
					char[] chars = items[i].toCharArray();
					int textWidth = menuItemFont.charsWidth(chars, 0, chars.length);
					if (textWidth > width) {
						width = textWidth;
					}
				}
			}
			if ((screenState == 5) || (screenState == 18)) {
				char[] timeChars = " 00:00".toCharArray();
				width += menuItemFont.charsWidth(timeChars, 0, timeChars.length);
			}
			width += 4;
			int height;
			if (screenState == 11) {
				height = 2 * (itemHeight + 2) + 4;
			} else {
				height = Math.min(count, 6) * (itemHeight + 2) + 4;
			}
			if (screenState == 8) {
				height += itemHeight + 2;
			}
			menuItemWidth = width;
			menuItemHeight = height;
		}

		int originX = 0;
		// Box top: centred vertically, but moved up if that would overlap the soft-key labels,
		// keeping 3 pixels between them.
		int top = Math.min((128 - menuItemHeight) / 2, 128 - (titleHeight + 7) - 3 - menuItemHeight);

		int textX;
		int anchor;
		if (centered) {
			textX = originX + menuItemWidth / 2;
			anchor = 1;
		} else {
			textX = originX + 2;
			anchor = 4;
		}

		// During the slide-in a new page starts fully off screen to the left, its whole width left
		// of 0.
		if (framesOnly) {
			if (rebuild) {
				menuOffsetX = (-menuItemWidth);
			}
			menuFrameY = (top - 3);
		}

		int visibleEnd = 0;
		if (selectable) {
			if (count <= 6) {
				menuScrollTop = 0;
				visibleEnd = count;
			} else {
				// Keeps the cursor inside the six visible rows. A scroll forces a full redraw
				// through fullRedraw.
				if (menuCursor < menuScrollTop) {
					menuScrollTop = menuCursor;
					fullRedraw = true;
				} else if (menuScrollTop + 6 <= menuCursor) {
					menuScrollTop = (menuCursor - 6 + 1);
					fullRedraw = true;
				}
				// Settings rows come in label and value pairs, so the first visible row is kept
				// even; with 8 rows and the cursor on 7 the first row is 2 and rows 2..7 show.
				if (screenState == 9) {
					menuScrollTop &= ~1;
				}
				visibleEnd = Math.min(count, menuScrollTop + 6);
			}
		}

		// Static pages redraw the whole box every time; selectable ones only on full redraws.
		if ((!selectable) || (fullRedraw)) {
			graphics.setColor(colorBackground);
			graphics.fillRoundRect(originX - 2 - 3 + menuOffsetX, top - 3, menuItemWidth + 4 + 3, menuItemHeight + 5, 3, 3);
			graphics.setColor(colorBorder);
			graphics.drawRoundRect(originX - 1 - 3 + menuOffsetX, top - 2, menuItemWidth + 3 + 1, menuItemHeight + 2, 3, 3);
		}
		if (framesOnly) {
			return;
		}
		if (!selectable) {
			graphics.setColor(colorBorder);
			graphics.setFont(menuItemFont);
			int frameTop = top;
			top += 2;
			int end = Math.min(count, menuScrollTop + 6);
			for (int i = menuScrollTop; i < end; i++) {
				graphics.drawString(items[i], textX, top, 0x10 | anchor);
				if (screenState == 18) {
					graphics.drawString(levelTimes[i], originX + menuItemWidth, top, 24);
				}
				top += itemHeight + 2;
			}
			// Code page: the typed digits between '<' and '>' brackets spaced for six digits; the
			// '<' is added to passwordInput only for drawing and removed at once.
			if (screenState == 11) {
				int halfWidth = menuItemFont.charsWidth("<000000>".toCharArray(), 0, 8) / 2;
				graphics.drawChar('>', originX + menuItemWidth / 2 + halfWidth, top, 24);
				passwordInput.insert(0, "<");
				graphics.drawString(passwordInput.toString(), originX + menuItemWidth / 2 - halfWidth, top, 20);
				passwordInput.deleteCharAt(0);
			} else if (screenState == 8) {
				graphics.setColor(colorBorder);
				// Help page counter: page menuScrollTop / 6 + 1 of (count - 1) / 6 + 1, so 14
				// lines at first row 12 show 3/3.
				graphics.drawString(new StringBuffer().append(menuScrollTop / 6 + 1).append("/").append((count - 1) / 6 + 1).toString(),
						originX + menuItemWidth - 2, frameTop + menuItemHeight, 40);
			}
		} else if (fullRedraw) {
			graphics.setColor(colorBorder);
			graphics.setFont(menuItemFont);
			top += 3;
			for (int i = menuScrollTop; i < visibleEnd; i++) {
				if (i == menuCursor) {
					graphics.setColor(11775641);
					graphics.fillRect(originX, top - 1, menuItemWidth, itemHeight + 2);
					graphics.setColor(colorText);
				}
				if (screenState == 5) {
					// Missions not yet unlocked are drawn dimmed, or in the highlight colour when
					// the cursor is on them.
					if ((i < MapDataManager.resourceCount) && (i >= campaign.missionsDone[selectedMissionType][selectedDifficulty])) {
						if (i == menuCursor) {
							graphics.setColor(colorHighlight);
						} else {
							graphics.setColor(colorDim);
						}
					}
				}
				graphics.drawString(items[i], textX, top, 0x10 | anchor);
				if (screenState == 5) {
					if (levelTimes[i] != null) {
						graphics.drawString(levelTimes[i], originX + menuItemWidth - 4, top, 24);
					}
					graphics.setColor(colorBorder);
				}
				if (i == menuCursor) {
					graphics.setColor(colorBorder);
				}
				top += itemHeight + 2;
			}
		} else if (menuDirty) {
			// Cursor-only update: the old row is repainted plain and the new one on the cursor
			// bar, both placed relative to menuScrollTop; a scroll has already forced a full
			// redraw.
			int prevY = top + (itemHeight + 2) * (menuPrevCursor - menuScrollTop) + 3;
			int cursorY = top + (itemHeight + 2) * (menuCursor - menuScrollTop) + 3;
			graphics.setColor(colorBackground);
			graphics.fillRect(originX, prevY - 1, menuItemWidth, itemHeight + 2);
			graphics.setColor(11775641);
			graphics.fillRect(originX, cursorY - 1, menuItemWidth, itemHeight + 2);
			graphics.setFont(menuItemFont);
			if (screenState == 5) {
				if ((menuPrevCursor < MapDataManager.resourceCount) && (menuPrevCursor >= campaign.missionsDone[selectedMissionType][selectedDifficulty])) {
					graphics.setColor(colorDim);
				} else {
					graphics.setColor(colorBorder);
				}
			} else {
				graphics.setColor(colorBorder);
			}
			graphics.drawString(items[menuPrevCursor], textX, prevY, 0x10 | anchor);
			if ((screenState == 5) && (levelTimes[menuPrevCursor] != null)) {
				graphics.drawString(levelTimes[menuPrevCursor], originX + menuItemWidth - 4, prevY, 24);
			}
			if (screenState == 5) {
				if ((menuCursor < MapDataManager.resourceCount) && (menuCursor >= campaign.missionsDone[selectedMissionType][selectedDifficulty])) {
					graphics.setColor(colorHighlight);
				} else {
					graphics.setColor(colorText);
				}
			} else {
				graphics.setColor(colorText);
			}
			graphics.drawString(items[menuCursor], textX, cursorY, 0x10 | anchor);
			if ((screenState == 5) && (levelTimes[menuCursor] != null)) {
				graphics.drawString(levelTimes[menuCursor], originX + menuItemWidth - 4, cursorY, 24);
			}
		}
		// Remembers which row is drawn selected for the next cursor-only update.
		menuPrevCursor = menuCursor;
	}

	// Splits text into lines of at most 110 pixels; '|' forces a line break.
	private static final String[] wrapText(String text) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int spaceWidth = menuItemFont.charWidth(' ');
		StringBuffer padded = new StringBuffer(text);
		int pos = -1;
		int shift = 0;
		// Every '|' gets a space on both sides so it becomes a word of its own; shift counts the
		// two characters each insertion adds before later positions.
		while ((pos = text.indexOf(124, pos + 1)) != -1) {
			padded.insert(pos + shift + 1, ' ');
			padded.insert(pos + shift, ' ');
			shift += 2;
		}
		padded.append(' ');
		String source = padded.toString();
		int lineWidth = 0;
		int next;
		// Walks the words between spaces; runs of spaces give empty words, which are skipped.
		for (int start = -1; (next = source.indexOf(" ", start + 1)) != -1; start = next) {
			char[] word = source.substring(start + 1, next).toCharArray();
			if ((word.length == 1) && (word[0] == '|')) {
				lines.addElement(line.toString());
				line.delete(0, line.length());
				lineWidth = 0;
			} else if (word.length != 0) {
				int wordWidth = menuItemFont.charsWidth(word, 0, word.length);
				// A word joins the current line while the line stays within 110 pixels; a word
				// wider than 110 on its own still gets a line by itself.
				if ((lineWidth != 0) && (lineWidth + spaceWidth + wordWidth <= 110)) {
					lineWidth += spaceWidth + wordWidth;
					line.append(" ");
					line.append(word);
				} else {
					if (lineWidth != 0) {
						lines.addElement(line.toString());
					}
					lineWidth = wordWidth;
					line.delete(0, line.length());
					line.append(word);
				}
			}
		}
		// Empty lines from consecutive '|' are kept, but no empty line is added at the end.
		if (lineWidth != 0) {
			lines.addElement(line.toString());
		}
		String[] result = new String[lines.size()];
		Enumeration enumeration = lines.elements();
		int i = 0;
		while (enumeration.hasMoreElements()) {
			result[i] = (String) enumeration.nextElement();
			i++;
		}
		return result;
	}

	/**
	 * Minutes and zero-padded seconds: 125 gives 2:05, 900 gives 15:00.
	 */
	private final String formatTime(int time) {
		int minutes = time / 60;
		int seconds = time - minutes * 0x3C;
		StringBuffer buffer = new StringBuffer();
		buffer.append(minutes);
		if (seconds < 10) {
			buffer.append(":0");
		} else {
			buffer.append(":");
		}
		buffer.append(seconds);
		return buffer.toString();
	}

	/**
	 * Draws in a 128 by 128 area centred in the canvas with black margins: the intro, the map, or
	 * the view with HUD and menus. Most HUD parts are drawn only when their redraw flag is set,
	 * and redrawAll sets all of them.
	 */
	public void paint(Graphics graphics) {
		if (gameState == -1) {
			return;
		}
		directGraphics = DirectUtils.getDirectGraphics(graphics);
		int width = getWidth();
		int height = getHeight();
		// Margins centre the 128 by 128 area; a 176 by 208 canvas gives 24 and 40.
		int marginX = width > 128 ? (width - 128) / 2 : 0;
		int marginY = height > 128 ? (height - 128) / 2 : 0;
		graphics.translate(marginX - graphics.getTranslateX(), marginY - graphics.getTranslateY());
		graphics.setColor(0);
		graphics.fillRect(-marginX, -marginY, marginX, height);
		graphics.fillRect(-marginX, -marginY, width, marginY);
		graphics.fillRect(128, -marginY, width - 128 - marginX, height);
		graphics.fillRect(-marginX, 128, width, height - 128 - marginY);
		graphics.setClip(0, 0, 128, 128);
		if (gameState == -2) {
			// Phase 0 draws nothing; odd phases show the logo on white.
			if (introPhase == 0) {
				return;
			}
			if ((introPhase & 0x1) != 0) {
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 128, 128);
				graphics.drawImage(developerLogo, 64, 64, 3);
			} else {
				// On a full redraw the intro picture is drawn and covered with an ARGB fill; then
				// the top loadProgress * 128 / 46 lines are drawn again uncovered, so after 23
				// steps the top half shows.
				if (redrawAll) {
					graphics.drawImage(introImage, 64, 64, 3);
					directGraphics.setARGBColor(-2145378272);
					graphics.fillRect(0, 0, 128, 128);
				}
				graphics.setClip(0, 0, 128, loadProgress * 128 / 46);
				graphics.drawImage(introImage, 64, 64, 3);
			}
			return;
		}
		if (subState == 6) {
			drawMap(graphics);
			return;
		}
		boolean drawView = false;
		// Menu over the game: with the intro picture still loaded it is the background; otherwise
		// the last game view and status bar are drawn under the menu. During the slide-in only the
		// bottom two lines are refreshed.
		if (menuRedraw) {
			if (introImage != null) {
				if (menuTransitioning) {
					graphics.setClip(0, 126, 128, 2);
				}
				graphics.drawImage(introImage, 64, 64, 3);
				redrawAll = false;
			} else if ((!menuTransitioning) || (redrawAll)) {
				redrawAll = true;
				drawView = true;
			}
		} else if (gameState == 1) {
			redrawAll = false;
		}
		if ((redrawAll) || ((menuTransitioning) && (introImage == null))) {
			if (menuTransitioning) {
				graphics.setClip(0, 126, 128, 2);
			}
			graphics.drawImage(statusBar, 0, 80, 20);
		}
		graphics.setClip(0, 0, 128, 128);
		// redrawAll draws the status icon for missions with or without enemy units and forces
		// every HUD part once.
		if (redrawAll) {
			if (missionType == 0) {
				graphics.drawImage(statusNoMate, 32, 85, 20);
			} else {
				graphics.drawImage(statusMate, 32, 85, 20);
			}
			redrawCompass = true;
			redrawTimer = true;
			redrawEnemies = true;
			redrawAllies = true;
			redrawFlag = true;
			redrawAmmo = true;
			redrawStatus = true;
			redrawAll = false;
		}
		if (gameState == 0) {
			drawView = true;
		}
		if (drawView) {
			graphics.setColor(2105376);
			graphics.fillRect(0, 0, 128, 80);
			// Blits the view buffer with transparency in the ARGB 4444 format (4444) over the dark
			// fill.
			directGraphics.drawPixels(screenBuffer, true, 0, 128, 0, 0, 128, 80, 0, 4444);
			if (spriteBuffer != null) {
				// The sprite is clipped at row 80 and column 128.
				int spriteBottom = spriteTop + spriteBufferHeight;
				int spriteRight = spriteLeft + spriteBufferWidth;
				int visibleHeight = spriteBottom >= 80 ? spriteBufferHeight - (spriteBottom - 80) : spriteBufferHeight;
				int visibleWidth = spriteRight >= 128 ? spriteBufferWidth - (spriteRight - 128) : spriteBufferWidth;
				directGraphics.drawPixels(spriteBuffer, true, 0, spriteBufferWidth, spriteLeft, spriteTop, visibleWidth, visibleHeight, 0, 4444);
			}
		}
		if (gameState == 0) {
			graphics.setColor(65280);
			graphics.drawLine(reticleX - 2, 41, reticleX + 2, 41);
			graphics.drawLine(reticleX, 39, reticleX, 43);
			graphics.setColor(16777215);
			graphics.setClip(0, 40, 128, 40);
			for (int i = 0; i < friendCount; i++) {
				if (unitAimIndex[i] == friendCount + enemyCount) {
					if (unitScreenY[i] == -1) {
						computeProjection(unitX[i], unitY[i]);
						if (screenScale > 128) {
							if (unitShotRoll[i] != 0) {
								graphics.drawLine(2 * (lanePositions[unitShotRoll[i]] - screenX), 60, lanePositions[unitShotRoll[i]], 79);
							}
						} else {
							graphics.drawLine(2 * screenX, 60, lanePositions[unitShotRoll[i]], 79);
						}
					} else if (unitShotRoll[i] != 0) {
						// Nudges the end point by a pixel or two depending on which third of the
						// screen the shot starts in; an even endX of 64 with startX 90 becomes 63.
						byte lane = unitShotRoll[i];
						int endX = lanePositions[lane];
						boolean even = endX % 2 == 0;
						int startX = 2 * unitScreenX[i];
						if (endX != 0) {
							if (startX > 85) {
								if (even) {
									endX--;
								}
							} else if (startX < 42) {
								if (!even) {
									endX++;
								}
							} else if (endX > 2) {
								endX -= 2;
							}
						}
						graphics.drawLine(startX, unitScreenY[i], endX, 79);
					}
				}
			}
			graphics.setClip(0, 0, 128, 128);
		}
		// After a shot the HUD names what was hit: hudMessages[0] for a body already dead (health
		// -2), [1] for a friend unit, [2] for an enemy unit, centred over its column.
		if (weaponFired) {
			graphics.setFont(plainFont);
			if (highlightedUnit != -1) {
				computeProjection(unitX[highlightedUnit], unitY[highlightedUnit]);
				graphics.setColor(16777215);
				if (unitHealth[highlightedUnit] == -2) {
					graphics.drawString(hudMessages[0], 2 * screenX, 40, 17);
				} else if (highlightedUnit < friendCount) {
					graphics.drawString(hudMessages[1], 2 * screenX, 40, 17);
				} else {
					graphics.drawString(hudMessages[2], 2 * screenX, 40, 17);
				}
			}
		}
		// weaponFired lasts one frame: run sets it, renderScene and this paint read it.
		weaponFired = false;
		if (redrawCompass) {
			graphics.drawImage(compassImage, 56, 91, 20);
			graphics.setColor(colorCompass);
			// The needle points at 48 - heading, the heading index mirrored, with its tail 24
			// steps (half a turn) away; lengths 6 and 3 pixels around (64, 99).
			int angle = 48 - heading;
			if (angle == 48) {
				angle = 0;
			}
			int needleX = (cosTable[angle] * 6 >> 10) + 64;
			int needleY = (sinTable[angle] * 6 >> 10) + 99;
			angle += 24;
			if (angle > 47) {
				angle -= 48;
			}
			graphics.drawLine(needleX, needleY, (cosTable[angle] * 3 >> 10) + 64, (sinTable[angle] * 3 >> 10) + 99);
			graphics.drawImage(compassCenter, 64, 99, 3);
			redrawCompass = false;
		}
		// The timer redraws only digits that changed since lastElapsedSeconds unless redrawTimer
		// forces all four; 1:09 to 1:10 redraws both second digits but not the minutes.
		if ((redrawStatus) || (redrawTimer)) {
			int minutes = elapsedSeconds / 60;
			int seconds = elapsedSeconds - minutes * 0x3C;
			int lastMinutes = lastElapsedSeconds / 60;
			int lastSeconds = lastElapsedSeconds - lastMinutes * 0x3C;
			if ((minutes != lastMinutes) || (redrawTimer)) {
				int tens = minutes / 10;
				int ones = minutes - tens * 10;
				graphics.drawImage(digitsTop[tens], 55, 118, 20);
				graphics.drawImage(digitsTop[ones], 59, 118, 20);
			}
			if ((seconds != lastSeconds) || (redrawTimer)) {
				int tens = seconds / 10;
				int ones = seconds - tens * 10;
				int lastTens = lastSeconds / 10;
				int lastOnes = lastSeconds - lastTens * 10;
				if ((tens != lastTens) || (redrawTimer)) {
					graphics.drawImage(digitsTop[tens], 65, 118, 20);
				}
				if ((ones != lastOnes) || (redrawTimer)) {
					graphics.drawImage(digitsTop[ones], 69, 118, 20);
				}
			}
			redrawStatus = false;
			lastElapsedSeconds = elapsedSeconds;
			redrawTimer = false;
		}
		if (redrawFlag) {
			if (playerHasFlag) {
				graphics.drawImage(statusFlag, 82, 85, 20);
			} else {
				graphics.drawImage(statusNoFlag, 82, 85, 20);
			}
			redrawFlag = false;
		}
		// Ammo as a tens digit and a ones digit.
		if (redrawAmmo) {
			int tens = ammo / 10;
			int ones = ammo - 10 * tens;
			graphics.drawImage(digitsBottom[tens], 103, 87, 20);
			graphics.drawImage(digitsBottom[ones], 107, 87, 20);
			redrawAmmo = false;
		}
		if (redrawEnemies) {
			// friendsAlive is drawn centred at x 19 below 10, after blanking the two-digit area,
			// and from 10 up as a 1 followed by the ones digit.
			int digitWidth = digitsBottom[0].getWidth();
			if (friendsAlive < 10) {
				graphics.setColor(0);
				graphics.fillRect(19 - digitWidth - 1, 87, 2 * digitWidth + 1, digitsBottom[0].getHeight());
				graphics.drawImage(digitsBottom[friendsAlive], 19, 87, 17);
			} else {
				graphics.drawImage(digitsBottom[1], 19 - digitWidth - 1, 87, 20);
				graphics.drawImage(digitsBottom[(friendsAlive - 10)], 19, 87, 20);
			}
			redrawEnemies = false;
		}
		// enemiesAlive is shown only in missions with enemy units, as a single digit.
		if ((redrawAllies) && (missionType != 0)) {
			graphics.drawImage(digitsBottom[enemiesAlive], 38, 87, 17);
			redrawAllies = false;
		}
		if (gameState == 0) {
			graphics.setColor(16777215);
			graphics.setFont(plainFont);
			// Status text over the view: [0] for subState 3 or a chase with no enemy unit left,
			// [1] for 4, [2] for 5, [3] during a chase, the countdown, [6] for 2.
			if ((subState == 3) || ((chaseMode) && (enemiesAlive == 0))) {
				graphics.drawString(statusMessages[0], 64, 40, 65);
			} else if (subState == 4) {
				graphics.drawString(statusMessages[1], 64, 40, 65);
			} else if (subState == 5) {
				graphics.drawString(statusMessages[2], 64, 40, 65);
			} else if (chaseMode) {
				graphics.drawString(statusMessages[3], 64, 40, 65);
			} else if (countdownActive) {
				// Countdown text: statusMessages[5] at 4 seconds left, the digits 3, 2, 1,
				// statusMessages[4] at 0. The countdown ends here, after its last message, and the
				// time since chaseStart is added to missionStartTime so the clock skips chase and
				// countdown.
				int secondsLeft = 4 - countdownSeconds;
				String message;
				switch (secondsLeft) {
					case 0:
						message = statusMessages[4];
						break;
					case 4:
						message = statusMessages[5];
						break;
					default:
						message = Integer.toString(secondsLeft);
						break;
				}
				graphics.drawString(message, 64, 40, 65);
				if (secondsLeft <= 0) {
					countdownActive = false;
					missionStartTime += System.currentTimeMillis() - chaseStart;
				}
			} else if (subState == 2) {
				graphics.drawString(statusMessages[6], 64, 40, 65);
			}
		} else if ((gameState == 1) && (
				(menuDirty) || (menuRedraw))) {
			// During the slide-in only the frames are drawn, a little further in each frame; the
			// text follows once run ends the transition.
			if (menuTransitioning) {
				graphics.setColor(colorBackground);
				drawMenu(graphics, true, true);
			} else {
				drawMenu(graphics, menuRedraw, false);
				menuDirty = false;
				menuRedraw = false;
			}
		}
	}

	// Builds an enlarged close-up of the attacking unit from the sprite texture.
	private void buildSprite() {
		computeProjection(unitX[focusUnit], unitY[focusUnit]);
		byte firstColumn;
		int columnCount;
		int firstRow;
		int rowCount;
		// Picks one of the three column bands of spriteTexture at random, each with its own row
		// range; the slice is enlarged 4 times.
		switch (Math.abs(random.nextInt()) % 3) {
			case 0:
				firstColumn = 0;
				columnCount = thresholds[0];
				firstRow = 10;
				rowCount = 11;
				break;
			case 1:
				firstColumn = thresholds[0];
				columnCount = thresholds[1] - thresholds[0];
				firstRow = 9;
				rowCount = 14;
				break;
			default:
				firstColumn = thresholds[1];
				columnCount = 32 - thresholds[1];
				firstRow = 8;
				rowCount = 16;
				break;
		}

		int offsetY;
		int offsetX;
		// Placement: for an attacker at scale above 128 the close-up goes to the left or right
		// edge at one of three heights; otherwise to the left, middle or right by the attacker's
		// column, at a random height 1..29.
		if (screenScale > 128) {
			switch (Math.abs(random.nextInt()) % 3) {
				case 0:
					offsetY = 0;
					break;
				case 1:
					offsetY = 15;
					break;
				default:
					offsetY = 35;
					break;
			}
			if (screenX < 32) {
				offsetX = 0;
			} else {
				offsetX = 108;
			}
		} else {
			if (screenX < 21) {
				offsetX = 4;
			} else if (screenX > 42) {
				offsetX = 61;
			} else {
				offsetX = 29;
			}
			offsetY = random.nextInt() % 15 + 15;
		}
		// Worked size: band 0 is 9 columns by 11 rows, giving 36 by 44 pixels.
		int width = columnCount * 4;
		int height = rowCount * 4;
		int rowStart = firstRow * 32;
		int rowEnd = rowStart + 32 * rowCount;
		int columnEnd = firstColumn + columnCount;
		int row1 = 1 * width;
		int row2 = 2 * width;
		int row3 = 3 * width;
		int rowStride = width * 4;
		short[] sprite = new short[width * height];
		short[] texture = spriteTexture;
		int out = 0;
		// Each texel becomes a 4 by 4 block; row1..row3 are the offsets of the block's three lower
		// lines.
		for (int src = rowStart; src < rowEnd; src += 32) {
			int col = 0;
			for (int x = firstColumn; x < columnEnd; x++) {
				short texel = texture[src + x];
				short color;
				// The transparent key becomes 4095, whose alpha nibble is 0; other texels keep
				// only the top bit of their alpha nibble.
				if (texel == -1793) {
					color = 4095;
				} else {
					color = (short) (texel & 0x8FFF);
				}
				sprite[out + col + 3] = color;
				sprite[out + col + 2] = color;
				sprite[out + col + 1] = color;
				sprite[out + col] = color;
				sprite[out + col + row1 + 3] = color;
				sprite[out + col + row1 + 2] = color;
				sprite[out + col + row1 + 1] = color;
				sprite[out + col + row1] = color;
				sprite[out + col + row2 + 3] = color;
				sprite[out + col + row2 + 2] = color;
				sprite[out + col + row2 + 1] = color;
				sprite[out + col + row2] = color;
				sprite[out + col + row3 + 3] = color;
				sprite[out + col + row3 + 2] = color;
				sprite[out + col + row3 + 1] = color;
				sprite[out + col + row3] = color;
				col += 4;
			}
			out += rowStride;
		}
		spriteBuffer = sprite;
		spriteBufferWidth = width;
		spriteBufferHeight = height;
		spriteLeft = offsetX;
		spriteTop = offsetY;
	}

	/**
	 * Only -4 cells stop the player; see-through cells (-5) and floor let it pass. The point is in
	 * map units.
	 */
	private boolean isBlocked(int pixelX, int pixelY) {
		switch (cellKinds[pixelX >> 8][pixelY >> 8]) {
			case -5:
				return false;
			case -4:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Does nothing with sound off. A sound in state 0 (playing) is stopped first so only one
	 * plays; the new one plays once at full gain.
	 */
	private void playSound(Sound sound) {
		if ((sound == null) || (!soundEnabled)) {
			return;
		}
		if ((currentSound != null) && (currentSound.getState() == 0)) {
			currentSound.stop();
		}
		sound.setGain(255);
		sound.play(1);
		currentSound = sound;
	}

	/**
	 * Main loop on the game thread. Each pass handles one state: a play frame, the result wait,
	 * the map scroll, a chase or countdown frame, the intro, or the menu, then sleeps. Play frames
	 * sleep 20 ms more than what is left of 50 ms, so one lasts about 70 ms when its work fits in
	 * 50; menus and the map sleep 20 ms.
	 */
	public void run() {
		while (running) {
			long frameStart = System.currentTimeMillis();
			// Normal play frame: input, firing, unit AI, rendering and the clock. It does not run
			// while paused, during a chase or during the countdown.
			if ((gameState == 0) && (subState == 0) && (!countdownActive) && (!chaseMode)) {
				if (aiFrozen) {
					attackReady = false;
				}
				// A hit on the player from the previous update lowers alarmCount, and at 0 the
				// chase starts with a distance map from the attacker's cell and the player's pose
				// saved for the takeover.
				if (attackReady) {
					attackReady = false;
					if (alarmCount != 0) {
						alarmCount--;
					}
					if (alarmCount == 0) {
						playSound(sndAlarm);
						chaseMode = true;
						chaseDone = false;
						// Aims are cleared so no tracers are drawn during the chase.
						for (int i = 0; i < friendCount + enemyCount; i++) {
							unitAimIndex[i] = -1;
						}
						distanceMap = new short[cellGrid.length][cellGrid[0].length];
						computeDistances(distanceMap, unitX[focusUnit] >> 8, unitY[focusUnit] >> 8);
						savedHeading = heading;
						savedPlayerX = playerX;
						savedPlayerY = playerY;
						attackerIndex = focusUnit;
						chaseStart = System.currentTimeMillis();
					}
				}
				// Turning accelerates: 1 step per frame for the first 3 frames held, 2 for frames
				// 4..6, then 3. A turn past 47 or below 0 restarts at 0 or 47.
				short oldHeading = heading;
				if (turningRight) {
					turnRightFrames++;
					if (turnRightFrames < 4) {
						heading++;
					} else if (turnRightFrames < 7) {
						heading += 2;
					} else {
						heading += 3;
					}
					if (heading > 47) {
						heading = 0;
					}
				} else {
					turnRightFrames = 0;
					if (turningLeft) {
						turnLeftFrames++;
						if (turnLeftFrames < 4) {
							heading--;
						} else if (turnLeftFrames < 7) {
							heading -= 2;
						} else {
							heading -= 3;
						}
						if (heading < 0) {
							heading = 47;
						}
					} else {
						turnLeftFrames = 0;
					}
				}
				// Keys 1 and 3 turn one step per frame and also make the branch below step toward
				// the heading.
				if (turnRight) {
					heading++;
					if (heading > 47) {
						heading = 0;
					}
				} else if (turnLeft) {
					heading--;
					if (heading < 0) {
						heading = 47;
					}
				}
				if (heading != oldHeading) {
					viewDirty = true;
					redrawCompass = true;
				}
				// Movement: moveBackward, turnRight or turnLeft step the player toward the heading
				// (+cos, -sin), moveForward steps away from it, each by the table value / 16, up
				// to 64 units a frame. Each axis moves on its own and is undone if either leading
				// corner, 95 units out, is in a wall, so the player slides along walls.
				if (!moveBackward && !turnRight && !turnLeft) {
					if (moveForward) {
						int edgeX;
						// edgeX and edgeY pick the leading side on each axis for the current
						// heading quadrant.
						if (heading >= 12 && heading < 36) {
							edgeX = 95;
						} else {
							edgeX = -95;
						}
						int edgeY;
						if (heading >= 24) {
							edgeY = -95;
						} else {
							edgeY = 95;
						}
						playerX -= cosTable[heading] >> 4;
						if (isBlocked(playerX + edgeX, playerY + 95) || isBlocked(playerX + edgeX, playerY - 95)) {
							playerX += cosTable[heading] >> 4;
						}
						playerY += sinTable[heading] >> 4;
						if (isBlocked(playerX + 95, playerY + edgeY) || isBlocked(playerX - 95, playerY + edgeY)) {
							playerY -= sinTable[heading] >> 4;
						}
					}
				} else {
					int edgeX;
					if (heading >= 12 && heading < 36) {
						edgeX = -95;
					} else {
						edgeX = 95;
					}
					int edgeY;
					if (heading >= 24) {
						edgeY = 95;
					} else {
						edgeY = -95;
					}
					playerX += cosTable[heading] >> 4;
					if (isBlocked(playerX + edgeX, playerY + 95) || isBlocked(playerX + edgeX, playerY - 95)) {
						playerX -= cosTable[heading] >> 4;
					}
					playerY -= sinTable[heading] >> 4;
					if (isBlocked(playerX + 95, playerY + edgeY) || isBlocked(playerX - 95, playerY + edgeY)) {
						playerY += sinTable[heading] >> 4;
					}
				}
				// Strafing moves sideways at half speed (table value / 32) with the same per-axis
				// wall test.
				if (strafingRight) {
					int edgeY;
					if (heading >= 12 && heading < 36) {
						edgeY = -95;
					} else {
						edgeY = 95;
					}
					int edgeX;
					if (heading >= 24) {
						edgeX = -95;
					} else {
						edgeX = 95;
					}
					playerX += sinTable[heading] >> 5;
					if (isBlocked(playerX + edgeX, playerY + 95) || isBlocked(playerX + edgeX, playerY - 95)) {
						playerX -= sinTable[heading] >> 5;
					}
					playerY += cosTable[heading] >> 5;
					if (isBlocked(playerX + 95, playerY + edgeY) || isBlocked(playerX - 95, playerY + edgeY)) {
						playerY -= cosTable[heading] >> 5;
					}
				} else if (strafingLeft) {
					int edgeY;
					if (heading >= 12 && heading < 36) {
						edgeY = 95;
					} else {
						edgeY = -95;
					}
					int edgeX;
					if (heading >= 24) {
						edgeX = 95;
					} else {
						edgeX = -95;
					}
					playerX -= sinTable[heading] >> 5;
					if (isBlocked(playerX + edgeX, playerY + 95) || isBlocked(playerX + edgeX, playerY - 95)) {
						playerX += sinTable[heading] >> 5;
					}
					playerY -= cosTable[heading] >> 5;
					if (isBlocked(playerX + 95, playerY + edgeY) || isBlocked(playerX - 95, playerY + edgeY)) {
						playerY += cosTable[heading] >> 5;
					}
				}
				playerCellX = playerX >> 8;
				playerCellY = playerY >> 8;
				// Bit 1 marks the target flag. Stepping onto it sets playerHasFlag and hides the
				// target sprite.
				if ((cellGrid[playerCellX][playerCellY] & 2) != 0) {
					playSound(sndFlag);
					playerHasFlag = true;
					redrawFlag = true;
					cellGrid[playerCellX][playerCellY] &= ~2;
					targetPixelX = -1;
				}
				// Bringing the target flag to the home cell completes the mission.
				if (playerHasFlag && playerCellX == homeX && playerCellY == homeY) {
					subState = 2;
					playSound(sndGameOver);
				}
				// One shot per press when ammo is left: a unit under the reticle loses a health
				// point, down to -2, and a kill lowers the matching alive counter, while a wounded
				// friend unit turns toward the player. A miss alerts the unit near the reticle and
				// marks the wall under it.
				if (fireRequested) {
					if (ammo > 0) {
						ammo--;
						redrawAmmo = true;
						if (firingTarget != -1) {
							playSound(sndHit);
							highlightedUnit = firingTarget;
							if (unitHealth[firingTarget] > -2) {
								unitHealth[firingTarget]--;
							}
							aimX = unitX[firingTarget];
							aimY = unitY[firingTarget];
							if (unitHealth[firingTarget] == 0) {
								if (firingTarget < friendCount) {
									friendsAlive--;
									redrawEnemies = true;
								} else {
									enemiesAlive--;
									redrawAllies = true;
								}
							} else if (firingTarget < friendCount) {
								unitFollowIndex[firingTarget] = unitCount;
							}
						} else {
							playSound(sndShot);
							if (nearUnit != -1) {
								unitFollowIndex[nearUnit] = unitCount;
							}
							highlightedUnit = -1;
							// Wall mark: the reticle's two-pixel column gives the nearest edge,
							// and heights over 7 count. Texel columns 0..9 set bit 4, 10..19 bit
							// 2, 20..29 bit 1, in the horizontal or vertical mark grid of the
							// owning cell.
							int column = reticleX / 2;
							if (columnDistance[column] > 7) {
								int mark = 1 << 2 - columnOffset[column] / 10;
								if (columnIsHorizontal[column]) {
									horizontalMarks[columnOwnerX[column]][columnOwnerY[column]] |= mark;
								} else {
									verticalMarks[columnOwnerX[column]][columnOwnerY[column]] |= mark;
								}
								// The shot point alerts nearby friend units in the next
								// updateUnits.
								aimX = columnOwnerX[column] << 8;
								aimY = columnOwnerY[column] << 8;
							}
						}
						weaponFired = true;
					}
					fireRequested = false;
				}
				// Mission types 0 and 1 are completed when every friend unit is dead.
				if (friendsAlive == 0 && (missionType == 0 || missionType == 1)) {
					subState = 2;
					playSound(sndGameOver);
				}
				try {
					// Units are not updated while aiPaused; both render passes run every play
					// frame, and exceptions are printed so one bad frame does not stop the loop.
					if (!aiPaused && !chaseMode && !countdownActive) {
						updateUnits();
						aimX = -1;
					}
					renderView();
					renderScene();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// caught completes the mission (subState 2), escaped fails it (4).
				if (caught) {
					subState = 2;
					playSound(sndGameOver);
				} else if (escaped) {
					subState = 4;
					playSound(sndAlarm);
				}
				// A chase begun this frame builds the attacker close-up once; focusUnit is reset
				// so a new hit must set it again.
				if (chaseMode) {
					buildSprite();
					focusUnit = -1;
				}
				// The clock counts whole seconds since missionStartTime; at 900 (15:00) it stops
				// and the mission fails with subState 5.
				if (subState == 0) {
					nowTime = System.currentTimeMillis();
					long seconds = (nowTime - missionStartTime) / 1000L;
					if (seconds > elapsedSeconds) {
						elapsedSeconds = (int) seconds;
						if (elapsedSeconds >= 900) {
							elapsedSeconds = 900;
							subState = 5;
							playSound(sndAlarm);
						}
						redrawStatus = true;
					}
				}
				repaint();
				serviceRepaints();
			} else if ((gameState == 0) && (subState == 2)) {
				subState = -1;
				missionActive = true;
			} else if ((gameState == 0) && ((subState == 4) || (subState == 5))) {
				subState = -1;
				missionActive = false;
			} else if ((gameState == 0) && (subState == 6)) {
				// Map view: scrolls 7 pixels per frame along each held axis, clamped to the map
				// limits.
				int scrollStep = 7;
				if (scrollUp) {
					mapOffsetY -= scrollStep;
					if (mapOffsetY < 0) {
						mapOffsetY = 0;
					}
				} else if (scrollDown) {
					mapOffsetY += scrollStep;
					if (mapOffsetY > mapMaxY) {
						mapOffsetY = mapMaxY;
					}
				}
				if (scrollLeft) {
					mapOffsetX -= scrollStep;
					if (mapOffsetX < 0) {
						mapOffsetX = 0;
					}
				} else if (scrollRight) {
					mapOffsetX += scrollStep;
					if (mapOffsetX > mapMaxX) {
						mapOffsetX = mapMaxX;
					}
				}
				repaint();
				serviceRepaints();
			} else if ((gameState == 0) && (subState == 0) && (
					(chaseMode) || (countdownActive))) {
				// Countdown frames only count the seconds; paint shows and ends the countdown.
				if (countdownActive) {
					countdownSeconds = ((int) ((System.currentTimeMillis() - countdownStart) / 1000L));
				} else {
					// Chase: the view first turns one step per frame until the attacker's
					// projected column is in the band 24..40; while it projects at scale 128 or
					// more no column passes both tests, so the view keeps turning. Then the player
					// walks toward it.
					computeProjection(unitX[attackerIndex], unitY[attackerIndex]);
					if (screenX >= 24 && (screenScale < 128 || screenX >= 32)) {
						if (screenX <= 40 && (screenScale < 128 || screenX < 32)) {
							short s;
							// Walks down distanceMap one cell at a time until the distance is 1 or
							// 0, next to or on the attacker's cell.
							if ((s = distanceMap[playerCellX][playerCellY]) > 1) {
								int targetCellX = 0;
								int targetCellY = 0;
								// 32767 means the player stands on a cell the map treats as wall,
								// a see-through cell, so any lower orthogonal neighbour is taken.
								if (s == 32767) {
									for (int dir = 0; dir < 4; dir++) {
										int nx = playerCellX + cellDeltaX[dir];
										int ny = playerCellY + cellDeltaY[dir];
										if (distanceMap[nx][ny] < s) {
											targetCellX = nx;
											targetCellY = ny;
											s = distanceMap[nx][ny];
										}
									}
								} else {
									// Otherwise a diagonal two steps closer is preferred when
									// neither corner cell is a wall; failing that, a neighbour one
									// step closer.
									for (int ox = -1; ox <= 1; ox++) {
										for (int oy = -1; oy <= 1; oy++) {
											int nx = playerCellX + ox;
											int ny = playerCellY + oy;
											if ((s != 2) && (distanceMap[nx][ny] == s - 2) && (distanceMap[nx][playerCellY] != 32767) && (distanceMap[playerCellX][ny] != 32767)) {
												s = 0;
												targetCellX = nx;
												targetCellY = ny;
											} else if (distanceMap[nx][ny] == s - 1) {
												targetCellX = nx;
												targetCellY = ny;
											}
										}
									}
								}
								// Moves 64 units per axis per frame toward the centre of the
								// chosen cell without overshooting it.
								int destX = targetCellX * 256 + 128;
								int destY = targetCellY * 256 + 128;
								int step = 64;
								if (destX > playerX) {
									playerX += step;
									if (playerX > destX) {
										playerX = destX;
									}
								} else if (destX < playerX) {
									playerX -= step;
									if (playerX < destX) {
										playerX = destX;
									}
								}
								if (destY > playerY) {
									playerY += step;
									if (playerY > destY) {
										playerY = destY;
									}
								} else if (destY < playerY) {
									playerY -= step;
									if (playerY < destY) {
										playerY = destY;
									}
								}
								playerCellX = (playerX >> 8);
								playerCellY = (playerY >> 8);
							} else {
								// At the attacker: with no enemy unit left to take over the
								// mission ends as failed; otherwise the player may now press a
								// key.
								if (enemiesAlive == 0) {
									missionActive = false;
									subState = -1;
									chaseMode = false;
									continue;
								}
								chaseDone = true;
							}
						} else {
							heading--;
							if (heading < 0) {
								heading += 48;
							}
							viewDirty = true;
						}
					} else {
						heading++;
						if (heading > 47) {
							heading -= 48;
						}
						viewDirty = true;
					}
				}
				renderView();
				renderScene();
				repaint();
				serviceRepaints();
			} else if (gameState == -2) {
				// Intro: phase 1 shows the logo; after 5 s or a key, once introImage is loaded,
				// phase 2 shows the loading picture; once menuReady is set and 3 s passed or a key
				// was pressed, the sound prompt page opens.
				long shownFor = System.currentTimeMillis() - introStartTime;
				if (introPhase == 0) {
					introPhase = 1;
					repaint();
					serviceRepaints();
					introStartTime = System.currentTimeMillis();
				} else if ((menuReady) && ((introPhase & 0x2) != 0) && ((shownFor > 3000L) || ((introPhase & 0x4) != 0))) {
					gameState = 1;
					screenState = 1;
					lastScreenState = -1;
					menuScrollTop = 0;
					developerLogo = null;
					System.gc();
				} else if (((introPhase & 0x1) != 0) && (introImage != null) && ((shownFor > 5000L) || ((introPhase & 0x4) != 0))) {
					introPhase = 2;
					introStartTime = System.currentTimeMillis();
					redrawAll = true;
					repaint();
					serviceRepaints();
				}
			} else if (gameState == 1) {
				// Slide-in: the box moves 5 pixels and the labels 2 pixels per frame until both
				// reach 0.
				int slideStep = 5;
				if (menuTransitioning) {
					if (menuOffsetX + slideStep < 0) {
						menuOffsetX += slideStep;
					} else {
						menuOffsetX = 0;
						menuTransitioning = false;
					}
					if (titleOffset - 2 > 0) {
						titleOffset -= 2;
					} else {
						titleOffset = 0;
					}
				} else if (screenState != lastScreenState) {
					// A new page rebuilds its rows once through menuChanged and starts at its top;
					// coming from the game or the intro (-1) it slides in.
					menuChanged = true;
					menuScrollTop = 0;
					if (lastScreenState == -1) {
						menuTransitioning = true;
						titleOffset = (menuTitleFont.getHeight() + 7);
					} else {
						titleOffset = 0;
					}
					menuRedraw = true;
					lastScreenState = screenState;
				}
				if ((menuDirty) || (menuRedraw)) {
					repaint();
					serviceRepaints();
				}
			}
			long frameEnd = System.currentTimeMillis();
			long delay;
			if ((gameState != 1) && (subState != 6)) {
				delay = 50L - (frameEnd - frameStart);
			} else {
				delay = 0L;
			}
			try {
				if (delay < 0L) {
					Thread.sleep(20L);
					continue;
				}
				Thread.sleep(delay + 20L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * One AI step for every unit: dead units drop their flag first, then each living unit may
	 * shoot, turn toward a threat, route toward a flag or base, look around, or take one 32-unit
	 * step. Most branches end the unit's turn with continue, so a unit that shoots or turns does
	 * not also move that frame.
	 */
	private void updateUnits() {
		for (int i = 0; i < unitCount; i++) {
			// Health 0 means killed since the last update; it becomes -1 so this runs once. A flag
			// carrier drops its flag on its cell, where the flag sprite and the flag distance map
			// move; a friend unit holding an item lowers carriedCount.
			if (unitHealth[i] == 0) {
				unitHealth[i]--;
				unitAimIndex[i] = -1;
				if (unitCarriesFlag[i]) {
					int cellX = unitX[i] >> 8;
					int cellY = unitY[i] >> 8;
					if (i < friendCount) {
						cellGrid[cellX][cellY] |= 1;
						homePixelX = (cellX * 256 + 128);
						homePixelY = (cellY * 256 + 128);
						computeDistances(homeFlagDistance, cellX, cellY);
					} else {
						cellGrid[cellX][cellY] |= 2;
						targetPixelX = (cellX * 256 + 128);
						targetPixelY = (cellY * 256 + 128);
						computeDistances(targetFlagDistance, cellX, cellY);
					}
					unitCarriesFlag[i] = false;
				} else if ((i < friendCount) && (unitHasItem[i])) {
					carriedCount -= 1;
				}
			}
		}
		units: for (byte unit = 0; unit < unitCount; unit++) {
			boolean friend = unit < friendCount;
			unitStanding[unit] = true;
			// A friend unit within 384 units on both axes of the last shot turns toward the
			// player.
			if (friend && (aimX != -1)
					&& (Math.abs(aimX - unitX[unit]) < 384)
					&& (Math.abs(aimY - unitY[unit]) < 384)) {
				unitFollowIndex[unit] = unitCount;
			}
			int cellX = unitX[unit] >> 8;
			int cellY = unitY[unit] >> 8;
			// Dead units still get the alert above but do nothing else.
			if (unitHealth[unit] < 0) {
				continue;
			}
			if (unitWaitTimer[unit] > 0) {
				unitWaitTimer[unit]--;
			}
			// A turn delay skips the whole decision, so last frame's aim stays.
			if (unitTurnDelay[unit] != 0) {
				unitTurnDelay[unit]--;
				continue;
			}
			unitAimIndex[unit] = -1;
			unitScreenY[unit] = -1;
			int moveStep = -1;
			int turnMode = -1;
			int followTarget = -1;
			boolean wantsShot = false;
			int nextStep = 0;
			boolean playerInView = false;
			int playerRange;
			// A friend unit that can see looks for the player in a 90-degree cone: the player is
			// in view when its offset along the unit's direction is positive and larger than the
			// sideways one. playerRange is half the Manhattan distance, so dx 300 and dy 100 give
			// 200; 7680 (30 cells) stands for out of sight.
			if (friend && (!unitsBlind) && (!unitHidden[unit])) {
				int dx = playerX - unitX[unit];
				int dy = playerY - unitY[unit];
				int absX = dx;
				if (absX < 0) {
					absX = -absX;
				}
				int absY = dy;
				if (absY < 0) {
					absY = -absY;
				}
				switch (unitDirection[unit]) {
					case 0:
						if ((dx > 0) && (dx > absY)) {
							playerInView = true;
						}
						break;
					case 1:
						if ((dy < 0) && (-dy > absX)) {
							playerInView = true;
						}
						break;
					case 2:
						if ((dx < 0) && (-dx > absY)) {
							playerInView = true;
						}
						break;
					case 3:
						if ((dy > 0) && (dy > absX)) {
							playerInView = true;
						}
						break;
					default:
						break;
				}
				playerRange = (absX + absY) / 2;
			} else {
				playerRange = 7680;
			}
			// After more than 10 idle frames the shot delay is reset from aimDelayByAi, so a unit
			// that has not acted for a while passes that many chances before firing.
			if (unitAiTimer[unit] < 30) {
				unitAiTimer[unit]++;
			}
			if (unitAiTimer[unit] > 10) {
				unitSkipCount[unit] = aimDelayByAi[difficultyLevel];
			}
			// A unit holding an item: in capture missions it drops the item on its cell once items
			// held reach the living friend units; otherwise it turns every flagTurnDelay frames
			// and watches for targets.
			if (unitHasItem[unit]) {
				if (friend && (missionType == 2) && (carriedCount >= friendsAlive)) {
					carriedCount -= 1;
					cellGrid[cellX][cellY] |= cellItemMasks[missionType];
					unitHasItem[unit] = false;
					continue;
				}
				if (unitAiTimer[unit] >= flagTurnDelay[difficultyLevel]) {
					turnMode = 2;
					unitAiTimer[unit] = 0;
				}
				wantsShot = true;
			} else {
				// Stepping onto the other side's flag picks it up: friend units take the home flag
				// (bit 1), enemy units the target flag (bit 2); the flag sprite is hidden by
				// setting its x to -1.
				if (missionType == 2) {
					int flagBit;
					if (friend) {
						flagBit = 1;
					} else {
						flagBit = 2;
					}
					if ((cellGrid[cellX][cellY] & flagBit) != 0) {
						if (friend) {
							homePixelX = -1;
						} else {
							targetPixelX = -1;
						}
						unitCarriesFlag[unit] = true;
						cellGrid[cellX][cellY] &= ~flagBit;
					}
				}
				// Mid-cell states just keep walking; only states 0 and 4 take decisions.
				switch (unitStepState[unit]) {
					case -3:
					case 3:
						moveStep = 2;
						nextStep = unitStepState[unit] + 1;
						break;
					case -2:
					case -1:
					case 1:
					case 2:
						moveStep = 1;
						nextStep = unitStepState[unit] + 1;
						break;
					case 0:
						// At a cell centre a friend unit without a flag picks up the mission item
						// lying here; in capture missions at most friendsAlive - 1 may hold items.
						if ((maxCarriers > 0) && (!unitCarriesFlag[unit]) && friend
								&& ((missionType != 2) || (carriedCount < friendsAlive - 1))
								&& ((cellGrid[cellX][cellY] & cellItemMasks[missionType]) != 0)) {
							cellGrid[cellX][cellY] &= ~cellItemMasks[missionType];
							carriedCount += 1;
							unitHasItem[unit] = true;
							unitTurnRight[unit] = (random.nextInt() > 0);
							turnMode = 1;
							break;
						}
						// A flag carrier at the other base ends the whole update at once: escaped
						// for a friend unit at the target, caught for an enemy unit at home.
						if (friend && (unitCarriesFlag[unit]) && (cellX == targetX) && (cellY == targetY)) {
							escaped = true;
							return;
						}
						if (!friend && (unitCarriesFlag[unit]) && (cellX == homeX) && (cellY == homeY)) {
							caught = true;
							return;
						}
						// Otherwise the unit looks for targets and starts into the next cell; with
						// the player within 256 and in view it turns in place instead of walking
						// on.
						if (playerRange < 256) {
							if (playerInView) {
								wantsShot = true;
								turnMode = 2;
								break;
							}
							wantsShot = true;
							turnMode = 1;
							moveStep = 1;
							nextStep = 1;
							break;
						}
						wantsShot = true;
						turnMode = 1;
						moveStep = 1;
						nextStep = 1;
						break;
					// State 4 is the cell edge, halfway: a unit with the player close and in view
					// turns around; with the player close but out of view it walks on without
					// looking for targets.
					case 4:
						if (playerRange < 256) {
							if (playerInView) {
								wantsShot = true;
								turnMode = 3;
								break;
							}
							moveStep = 2;
							nextStep = -3;
							break;
						}
						wantsShot = true;
						moveStep = 2;
						nextStep = -3;
						break;
					default:
						break;
				}
			}
			// Target search, only when the cooldown is over and ammo is left. Friend units scan
			// the enemy units and then the player (index unitCount); enemy units scan the friend
			// units.
			if (wantsShot && (unitWaitTimer[unit] == 0) && (unitAmmo[unit] > 0)) {
				int nearest = -1;
				int nearVisible = -1;
				int farVisible = -1;
				int shotRange = 0;
				int first;
				int last;
				if (friend) {
					first = friendCount;
					last = unitCount + 1;
				} else {
					first = 0;
					last = friendCount;
				}
				for (int candidate = first; candidate < last; candidate++) {
					int tPixelX;
					int tPixelY;
					int dx;
					int dy;
					boolean inView;
					int range;
					// The player is aimed at half a walking step, 32 units, opposite to the
					// heading.
					if (candidate == unitCount) {
						tPixelX = playerX - (cosTable[heading] >> 4) / 2;
						tPixelY = playerY + (sinTable[heading] >> 4) / 2;
						dx = tPixelX - unitX[unit];
						dy = tPixelY - unitY[unit];
						inView = playerInView;
						range = playerRange;
					} else {
						if (unitHealth[candidate] <= 0) {
							continue;
						}
						tPixelX = unitX[candidate];
						tPixelY = unitY[candidate];
						dx = tPixelX - unitX[unit];
						dy = tPixelY - unitY[unit];
						inView = false;
						int absX = dx;
						if (absX < 0) {
							absX = -absX;
						}
						int absY = dy;
						if (absY < 0) {
							absY = -absY;
						}
						switch (unitDirection[unit]) {
							case 0:
								if ((dx > 0) && (dx > absY)) {
									inView = true;
								}
								break;
							case 1:
								if ((dy < 0) && (-dy > absX)) {
									inView = true;
								}
								break;
							case 2:
								if ((dx < 0) && (-dx > absY)) {
									inView = true;
								}
								break;
							case 3:
								if ((dy > 0) && (dy > absX)) {
									inView = true;
								}
								break;
							default:
								break;
						}
						range = (absX + absY) / 2;
					}
					boolean clear = true;
					if (inView && (range < 1152)) {
						if ((candidate == unitCount) && (unitVisible[unit])) {
							clear = true;
						} else {
							// Walk the line of sight in 16-unit steps and stop at the first wall
							switch (unitDirection[unit]) {
								case 0: {
									int slope = (dy << 10) / dx;
									for (int px = unitX[unit]; px < tPixelX; px += 16) {
										int py = unitY[unit] + (slope * (px - unitX[unit]) >> 10);
										if (cellKinds[px >> 8][py >> 8] <= -4) {
											clear = false;
											break;
										}
									}
									break;
								}
								case 1: {
									int slope = (dx << 10) / dy;
									for (int py = unitY[unit]; py > tPixelY; py -= 16) {
										int px = unitX[unit] + (slope * (py - unitY[unit]) >> 10);
										if (cellKinds[px >> 8][py >> 8] <= -4) {
											clear = false;
											break;
										}
									}
									break;
								}
								case 2: {
									int slope = (dy << 10) / dx;
									for (int px = unitX[unit]; px > tPixelX; px -= 16) {
										int py = unitY[unit] + (slope * (px - unitX[unit]) >> 10);
										if (cellKinds[px >> 8][py >> 8] <= -4) {
											clear = false;
											break;
										}
									}
									break;
								}
								case 3: {
									int slope = (dx << 10) / dy;
									for (int py = unitY[unit]; py < tPixelY; py += 16) {
										int px = unitX[unit] + (slope * (py - unitY[unit]) >> 10);
										if (cellKinds[px >> 8][py >> 8] <= -4) {
											clear = false;
											break;
										}
									}
									break;
								}
								default:
									break;
							}
						}
					} else {
						clear = false;
					}
					// Targets at 256 or farther only count when clear, and the first such one is
					// kept. A close target is remembered as nearest even when hidden, and the
					// first close clear one is taken at once.
					if (range >= 256) {
						if (clear && (farVisible == -1)) {
							farVisible = candidate;
							shotRange = range;
						}
						continue;
					}
					if (nearest == -1) {
						nearest = candidate;
					}
					if (!clear) {
						continue;
					}
					nearVisible = candidate;
					shotRange = range;
					break;
				}
				// Close clear targets win over far clear ones.
				int chosen = -1;
				if (nearVisible != -1) {
					chosen = nearVisible;
				} else if (farVisible != -1) {
					chosen = farVisible;
				} else {
					unitAimIndex[unit] = -1;
				}
				if (chosen != -1) {
					// A shot is fired only when the skip count is used up; otherwise one chance is
					// spent. Either way the unit has reacted and ends its turn.
					if (unitSkipCount[unit] == 0) {
						unitAimIndex[unit] = ((byte) chosen);
						int chance;
						// Hit chance is 1 in the divisor for the range band: at difficulty 0, 1 in
						// 3 under 256, 1 in 5 under 512, 1 in 7 beyond.
						if (shotRange < 256) {
							chance = hitDivisors[difficultyLevel][0];
						} else if (shotRange < 512) {
							chance = hitDivisors[difficultyLevel][1];
						} else {
							chance = hitDivisors[difficultyLevel][2];
						}
						// At difficulty 2, shooting the same target again gets better: the third
						// and fourth shots in a row lower the divisor by 1, later ones by 2, never
						// below 1.
						if ((difficultyLevel == 2) && (chosen == unitLastTarget[unit])) {
							unitRepeatCount[unit]++;
							int bonus;
							if (unitRepeatCount[unit] > 1) {
								if (unitRepeatCount[unit] < 4) {
									bonus = 1;
								} else {
									bonus = 2;
								}
							} else {
								bonus = 0;
							}
							chance -= bonus;
							if (chance < 1) {
								chance = 1;
							}
						} else {
							unitRepeatCount[unit] = 0;
						}
						int roll = random.nextInt();
						if (roll < 0) {
							roll = -roll;
						}
						int result = roll % chance;
						// A hit (roll 0) on the player flags the attack for run; on a unit it
						// lowers that unit's health and its group's alive counter. A miss makes
						// the unit shot at turn toward the shooter; the player gets no such order.
						if (result == 0) {
							if (friend) {
								if (chosen == unitCount) {
									focusUnit = unit;
									attackReady = true;
								} else {
									unitHealth[chosen]--;
									enemiesAlive -= 1;
									redrawAllies = true;
								}
							} else {
								unitHealth[chosen]--;
								friendsAlive -= 1;
								redrawEnemies = true;
							}
						} else if (friend) {
							if (chosen != unitCount) {
								unitFollowIndex[chosen] = unit;
							}
						} else {
							unitFollowIndex[chosen] = unit;
						}
						// Each shot costs one ammo and adds cooldownByAi frames of waiting.
						unitShotRoll[unit] = ((byte) result);
						unitAmmo[unit]--;
						unitWaitTimer[unit] += cooldownByAi[difficultyLevel];
					} else {
						unitSkipCount[unit]--;
					}
					unitAiTimer[unit] = 0;
					if (unitTurnTarget[unit] != -1) {
						unitTurnTarget[unit] = -1;
						unitStuckCounter[unit] = 0;
					}
					unitLastTarget[unit] = ((byte) chosen);
					continue units;
				}
				// Nobody to shoot: follow a close target it cannot see; at difficulty 1 and 2 a
				// unit idle for over 25 frames with open floor ahead starts a full look-around;
				// otherwise it turns toward its follow target.
				if ((nearest != -1) && (unitStepState[unit] == 0)) {
					unitAiTimer[unit] = 0;
					followTarget = nearest;
				} else if ((difficultyLevel >= 1) && (unitStepState[unit] == 0) && (!unitHasItem[unit]) && (unitAiTimer[unit] > 25)) {
					if (cellKinds[(cellX + cellDeltaX[unitDirection[unit]])][(cellY + cellDeltaY[unitDirection[unit]])] == -1) {
						unitAiTimer[unit] = 0;
						unitTurnTarget[unit] = unitDirection[unit];
						unitTurnRight[unit] = (random.nextInt() > 0);
					}
				} else if ((difficultyLevel >= 1) && (unitStepState[unit] == 0) && (unitFollowIndex[unit] != -1)) {
					followTarget = unitFollowIndex[unit];
					unitFollowIndex[unit] = -1;
				}
			} else {
				unitAimIndex[unit] = -1;
			}
			if (followTarget != -1) {
				int dx;
				int dy;
				if (followTarget == unitCount) {
					dx = playerX - unitX[unit];
					dy = playerY - unitY[unit];
				} else {
					dx = unitX[followTarget] - unitX[unit];
					dy = unitY[followTarget] - unitY[unit];
				}
				int absX = dx;
				if (absX < 0) {
					absX = -absX;
				}
				int absY = dy;
				if (absY < 0) {
					absY = -absY;
				}
				// Direction toward the target by its dominant axis, checked in the order 0, 1, 2,
				// 3 so ties go to the first. The unit turns only if the cell that way is open
				// floor, then waits 2 frames.
				int direction = 0;
				if ((dx >= 0) && (dx >= absY)) {
					direction = 0;
				} else if ((dy < 0) && (-dy >= absX)) {
					direction = 1;
				} else if ((dx < 0) && (-dx >= absY)) {
					direction = 2;
				} else if ((dy >= 0) && (dy >= absX)) {
					direction = 3;
				}
				if ((direction != unitDirection[unit]) && (cellKinds[(cellX + cellDeltaX[direction])][(cellY + cellDeltaY[direction])] == -1)) {
					unitDirection[unit] = (byte) direction;
					unitStuckCounter[unit] = 0;
					unitWaitTimer[unit] = 0;
					unitTurnDelay[unit] = 2;
					continue;
				}
			}
			// Look-around: one quarter turn per decision in the chosen sense, skipping walls,
			// waiting 2 frames between turns; it ends when the direction comes back to where it
			// began.
			if (unitTurnTarget[unit] != -1) {
				boolean clockwise = unitTurnRight[unit];
				int nx;
				int ny;
				do {
					if (clockwise) {
						unitDirection[unit]++;
						if (unitDirection[unit] > 3) {
							unitDirection[unit] = 0;
						}
					} else {
						unitDirection[unit]--;
						if (unitDirection[unit] < 0) {
							unitDirection[unit] = 3;
						}
					}
					nx = cellX + cellDeltaX[unitDirection[unit]];
					ny = cellY + cellDeltaY[unitDirection[unit]];
				} while (cellKinds[nx][ny] <= -4);
				if (unitDirection[unit] == unitTurnTarget[unit]) {
					unitTurnTarget[unit] = -1;
					unitAiTimer[unit] = 0;
				} else {
					unitTurnDelay[unit] = 2;
				}
			} else {
				if (turnMode != -1) {
					short[][] pathMap = null;
					// Routing happens only at a cell centre: a flag carrier heads for its base
					// along the base distance map; otherwise a unit near the flag it can take
					// (within 384 with maxCarriers 2, else 256) heads for it.
					if ((unitStepState[unit] == 0) && (maxCarriers > 0)) {
						if (unitCarriesFlag[unit]) {
							if (friend) {
								pathMap = targetDistance;
							} else {
								pathMap = homeDistance;
							}
						} else if ((friend && (homePixelX != -1)) || (!friend && (targetPixelX != -1))) {
							int dx;
							int dy;
							if (friend) {
								dx = homePixelX - unitX[unit];
								dy = homePixelY - unitY[unit];
							} else {
								dx = targetPixelX - unitX[unit];
								dy = targetPixelY - unitY[unit];
							}
							int range = (Math.abs(dx) + Math.abs(dy)) / 2;
							if (((maxCarriers == 2) && (range <= 384)) || (range <= 256)) {
								if (friend) {
									pathMap = homeFlagDistance;
								} else {
									pathMap = targetFlagDistance;
								}
							}
						}
					}
					// Picks the neighbour with the smallest distance; turnMode 2 rules out the
					// current direction. The unit turns when the best way differs from where it
					// faces, and keeps walking only with turnMode 1 when it already faces the best
					// way.
					if (pathMap != null) {
						byte bestDirection = -1;
						short best = 32767;
						for (byte dir = 0; dir < 4; dir++) {
							if ((turnMode != 2) || (dir != unitDirection[unit])) {
								int nx = cellX + cellDeltaX[dir];
								int ny = cellY + cellDeltaY[dir];
								if (pathMap[nx][ny] < best) {
									best = pathMap[nx][ny];
									bestDirection = dir;
								}
							}
						}
						// No reachable neighbour: a forced turn is dropped for this frame.
						if (best != 32767) {
							if ((turnMode != 1) || (bestDirection != unitDirection[unit])) {
								unitDirection[unit] = bestDirection;
								unitStuckCounter[unit] = 0;
								continue;
							}
						} else if (turnMode == 2) {
							continue;
						}
					} else if ((turnMode == 1) && (cellKinds[(cellX + cellDeltaX[unitDirection[unit]])][(cellY + cellDeltaY[unitDirection[unit]])] > -4)) {
						// Open cell ahead and no route: a unit that has walked over 30 steps
						// straight may turn to a side with open floor, with 1 chance in 5, or 1 in
						// 2 after 45 steps.
						if ((unitStepState[unit] == 0) && (turnMode == 1) && (unitStuckCounter[unit] > 30)) {
							int odds;
							if (unitStuckCounter[unit] > 45) {
								odds = 2;
							} else {
								odds = 5;
							}
							int roll = random.nextInt();
							boolean clockwise = roll >= 0;
							if (roll < 0) {
								roll = -roll;
							}
							if (roll % odds == 0) {
								for (int attempt = 0; attempt < 2; attempt++) {
									int direction = clockwise ? unitDirection[unit] + 1 : unitDirection[unit] - 1;
									if (direction > 3) {
										direction = 0;
									} else if (direction < 0) {
										direction = 3;
									}
									if (cellKinds[(cellX + cellDeltaX[direction])][(cellY + cellDeltaY[direction])] == -1) {
										unitDirection[unit] = (byte) direction;
										unitStuckCounter[unit] = 0;
										moveStep = -1;
										break;
									}
									clockwise = !clockwise;
								}
							}
						}
					} else {
						// Blocked ahead or a forced turn: turnMode 3 turns around; otherwise the
						// unit rotates, in a random sense or the item holder's fixed one, until it
						// faces a non-wall cell, and it does not step this frame.
						if (turnMode == 3) {
							unitDirection[unit] += 2;
							if (unitDirection[unit] > 3) {
								unitDirection[unit] -= 4;
							}
						} else {
							boolean clockwise;
							if (!unitHasItem[unit]) {
								clockwise = random.nextInt() > 0;
							} else {
								clockwise = unitTurnRight[unit];
							}
							int nx;
							int ny;
							do {
								if (clockwise) {
									unitDirection[unit]++;
									if (unitDirection[unit] > 3) {
										unitDirection[unit] = 0;
									}
								} else {
									unitDirection[unit]--;
									if (unitDirection[unit] < 0) {
										unitDirection[unit] = 3;
									}
								}
								nx = cellX + cellDeltaX[unitDirection[unit]];
								ny = cellY + cellDeltaY[unitDirection[unit]];
							} while (cellKinds[nx][ny] <= -4);
						}
						unitStuckCounter[unit] = 0;
						moveStep = -1;
					}
				}
				// One walking step of 32 units in the current direction, advancing the step state.
				if (moveStep != -1) {
					if (unitStuckCounter[unit] < 100) {
						unitStuckCounter[unit]++;
					}
					unitX[unit] += dirDeltaX[unitDirection[unit]];
					unitY[unit] += dirDeltaY[unitDirection[unit]];
					unitStepState[unit] = ((byte) nextStep);
					unitStanding[unit] = false;
				}
			}
		}
	}

	/**
	 * Maps key codes to the actions used here: -1 from codes -6, -1 and 21, -2 from -7, -4 and 22,
	 * -3 for fire, -4 up, -5 down, -6 left, -7 right; other codes such as digits 48..57 pass
	 * through. Codes -5 and '5' return -3 at once.
	 */
	private final int translateKey(int keyCode) {
		int action;
		switch (keyCode) {
			case -7:
			case -4:
			case 22:
				action = -2;
				break;
			case -6:
			case -1:
			case 21:
				action = -1;
				break;
			case -5:
			case 53:
				return -3;
			default:
				action = keyCode;
				break;
		}
		// Game actions override the code, except where a digit keeps its own meaning: '1' stays 49
		// on UP, '2' stays 50 on LEFT, '*' stays 42 on RIGHT, '3' stays 51 on DOWN, and '#', -1
		// and -2 stay on FIRE.
		switch (getGameAction(keyCode)) {
			case 1:
				if (action != 49) {
					action = -4;
				}
				break;
			case 2:
				if (keyCode != -6 && action != 50) {
					action = -6;
				}
				break;
			case 5:
				if (keyCode != -7 && action != 42) {
					action = -7;
				}
				break;
			case 6:
				if (action != 51) {
					action = -5;
				}
				break;
			case 8:
				if (action != -1 && action != -2 && action != 35) {
					action = -3;
				}
				break;
			default:
				break;
		}
		return action;
	}

	/**
	 * All key handling: ignored during a slide-in; any key skips the intro; in menus it moves the
	 * cursor, selects or goes back; in play it sets held-key flags, pauses, opens the map or ends
	 * results and chases.
	 */
	public void keyPressed(int keyCode) {
		if (menuTransitioning) {
			return;
		}
		int action = translateKey(keyCode);
		if (gameState == -2) {
			introPhase |= 0x4;
			return;
		}
		if (gameState == 1) {
			// Selectable pages: -2 goes back, -5 and -4 move the cursor with wrap-around, -1 and
			// -3 select.
			if (menuHasSoftkeys) {
				if ((action != -1) && (action != -3)) {
					if (action == -2) {
						// Returning to the main list, cursor positions are shifted by one in the
						// pause menu, which has the extra resume entry.
						int cursorShift = subState == 1 ? 1 : 0;
						switch (screenState) {
							case 0:
								screenState = 4;
								break;
							case 2:
								screenState = 0;
								menuCursor = (0 + cursorShift);
								break;
							case 3:
								screenState = 2;
								menuCursor = selectedMissionType;
								break;
							case 5:
								if (askDifficulty) {
									screenState = 3;
									menuCursor = selectedDifficulty;
									break;
								}
								screenState = 2;
								menuCursor = selectedMissionType;
								break;
							// Leaving settings applies the working values: the weapon side at
							// once, low detail and difficulty too, saving when anything changed;
							// sound was already toggled live.
							case 9: {
								boolean changed = false;
								if (mirroredOption != mirrored) {
									changed = true;
									switchWeaponSide();
								}
								if (lowDetailOption != lowDetail) {
									changed = true;
								} else if ((difficulty == 3) != (askDifficulty)) {
									changed = true;
								} else if ((!askDifficulty) && (difficulty != selectedDifficulty)) {
									changed = true;
								}
								if (changed) {
									lowDetail = lowDetailOption;
									if (difficulty == 3) {
										askDifficulty = true;
									} else {
										askDifficulty = false;
										selectedDifficulty = difficulty;
									}
									try {
										campaign.saveSettings(false);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								screenState = 0;
								menuCursor = (3 + cursorShift);
								break;
							}
							case 10:
								screenState = 0;
								menuCursor = (1 + cursorShift);
								break;
							case 14:
								screenState = 10;
								menuCursor = 1;
								break;
							default:
								break;
						}
					} else if (action == -5) {
						// Settings rows move two at a time over the value rows, wrapping to row 1.
						if (screenState == 9) {
							menuCursor += 2;
							if (menuCursor >= menuItemCount) {
								menuCursor = 1;
							}
						} else {
							menuCursor += 1;
							if (menuCursor >= menuItemCount) {
								menuCursor = 0;
							}
						}
						menuDirty = true;
					} else if (action == -4) {
						menuCursor -= 1;
						if (screenState == 9) {
							menuCursor -= 1;
						}
						if (menuCursor < 0) {
							menuCursor = (menuItemCount - 1);
						}
						menuDirty = true;
					}
				} else {
					switch (screenState) {
						case 0: {
							// Outside a pause the list lacks the resume entry, so the row number
							// is shifted up by one.
							int item = menuCursor;
							if (subState != 1) {
								item++;
							}
							switch (item) {
								case 0:
									togglePause();
									break;
								case 1:
									screenState = 2;
									menuCursor = selectedMissionType;
									break;
								case 2:
									screenState = 10;
									menuCursor = 0;
									break;
								case 3:
									screenState = 18;
									break;
								case 4:
									screenState = 9;
									lowDetailOption = lowDetail;
									mirroredOption = mirrored;
									if (askDifficulty) {
										difficulty = 3;
									} else {
										difficulty = selectedDifficulty;
									}
									menuCursor = 1;
									break;
								case 5:
									screenState = 8;
									break;
								case 6:
									screenState = 7;
									break;
								default:
									break;
							}
							break;
						}
						case 2:
							selectedMissionType = menuCursor;
							if (askDifficulty) {
								screenState = 3;
								menuCursor = selectedDifficulty;
								break;
							}
							screenState = 5;
							menuCursor = 0;
							break;
						case 3:
							selectedDifficulty = menuCursor;
							screenState = 5;
							menuCursor = 0;
							break;
						case 5:
							// Locked missions cannot be started.
							if ((menuCursor < MapDataManager.resourceCount) && (menuCursor >= campaign.missionsDone[selectedMissionType][selectedDifficulty])) {
								break;
							}
							enterLevel(menuItemIndices[menuCursor], false);
							break;
						case 9:
							switch (menuCursor) {
								case 1:
									mirroredOption = !mirroredOption;
									break;
								case 3:
									lowDetailOption = !lowDetailOption;
									break;
								case 5:
									difficulty++;
									if (difficulty > 3) {
										difficulty = 0;
									}
									break;
								case 7:
									soundEnabled = !soundEnabled;
									break;
								default:
									break;
							}
							menuDirty = true;
							break;
						case 10:
							switch (menuCursor) {
								case 0:
									screenState = 11;
									break;
								case 1:
									if (campaign.savedCount == 0) {
										showMessage(noMapsText, 10);
										break;
									}
									screenState = 14;
									menuCursor = 0;
									break;
								default:
									break;
							}
							break;
						case 14:
							screenState = 15;
							break;
						default:
							break;
					}
				}
			} else if ((screenState == 11) && (keyCode >= 48) && (keyCode <= 57)) {
				// Code entry: digit keys add up to six digits; the whole page is redrawn at
				// lengths 1 and 6 because its soft-key labels change there.
				int length = passwordInput.length();
				if (length < 6) {
					passwordInput.append(keyCode - 48);
				}
				menuDirty = true;
				int newLength = passwordInput.length();
				if ((newLength == 6) || (newLength == 1)) {
					menuRedraw = true;
				}
			} else if ((action != -1) && (action != -3)) {
				if (action == -2) {
					switch (screenState) {
						case 1:
							soundEnabled = false;
							screenState = 0;
							menuCursor = 0;
							break;
						case 4:
							screenState = 0;
							break;
						case 7:
							screenState = 0;
							menuCursor = 5;
							break;
						case 8:
							screenState = 0;
							menuCursor = 4;
							break;
						case 11: {
							int length = passwordInput.length();
							if (length == 0) {
								screenState = 10;
								break;
							}
							passwordInput.deleteCharAt(length - 1);
							menuDirty = true;
							if ((length != 6) && (length != 1)) {
								break;
							}
							menuRedraw = true;
							break;
						}
						case 13:
							campaign.cancelPending();
							break;
						case 15:
							screenState = 14;
							break;
						case 18:
							screenState = 0;
							break;
						case 19:
							screenState = 0;
							break;
						default:
							break;
					}
				} else if (menuItemCount > 6) {
					// Static pages longer than six lines page by six with wrap-around; 14 lines
					// wrap back from the first page to row 12.
					if (action == -5) {
						menuScrollTop += 6;
						if (menuScrollTop >= menuItemCount) {
							menuScrollTop = 0;
						}
						menuDirty = true;
					} else if (action == -4) {
						menuScrollTop -= 6;
						if (menuScrollTop < 0) {
							menuScrollTop = ((menuItemCount - 1) / 6 * 6);
						}
						menuDirty = true;
					}
				}
			} else {
				// Select keys on static pages.
				switch (screenState) {
					case 1:
						soundEnabled = true;
						screenState = 0;
						menuCursor = 0;
						break;
					case 4:
						midlet.exit();
						break;
					case 6:
						// On the best-time page -1 starts the next mission.
						if (menuReturnState == -1) {
							enterLevel(currentMission + 1, true);
							break;
						}
						screenState = menuReturnState;
						menuCursor = 0;
						break;
					case 11: {
						int length = passwordInput.length();
						if (length == 6) {
							// A full six-digit code starts a map fetch unless all ten slots are
							// used.
							if (campaign.savedCount < 10) {
								menuReturnState = 10;
								screenState = 13;
								repaint();
								campaign.startFetchMap(passwordInput.toString());
								break;
							}
							showMessage(slotsFullText, 10);
						}
						break;
					}
					case 12:
						screenState = menuReturnState;
						break;
					case 15:
						campaign.clearSlot(menuItemIndices[menuCursor]);
						if (campaign.savedCount == 0) {
							screenState = 10;
						} else {
							screenState = 14;
						}
						menuCursor = 0;
						break;
					case 18:
						menuReturnState = 18;
						screenState = 13;
						repaint();
						campaign.startRefresh();
						break;
					case 19:
						midlet.display.setCurrent(setupForm);
						menuReturnState = 0;
						break;
					default:
						break;
				}
			}
			return;
		}
		if (gameState != 0) {
			return;
		}
		// On the result screen any select or back key moves on.
		if (subState == -1) {
			if ((action == -1) || (action == -2) || (action == -3)) {
				finishMission();
			}
		} else {
			// Map view: direction keys start scrolling and digits 1, 3, 7, 9 scroll diagonally;
			// select or back closes the map, adds the time spent to the clock and swaps the map
			// images back for the view buffer.
			if (subState == 6) {
				switch (action) {
					case -7:
					case 54:
						scrollRight = true;
						break;
					case -6:
					case 52:
						scrollLeft = true;
						break;
					case -5:
					case 56:
						scrollDown = true;
						break;
					case -4:
					case 50:
						scrollUp = true;
						break;
					case -3:
					case -2:
					case -1: {
						long paused = System.currentTimeMillis() - pauseStartTime;
						if (countdownActive) {
							countdownStart += paused;
						} else {
							missionStartTime += paused;
						}
						screenBuffer = new short[0x2800];
						mapImages = null;
						subState = 0;
						System.gc();
						redrawAll = true;
						break;
					}
					case 49:
						scrollLeft = true;
						scrollUp = true;
						break;
					case 51:
						scrollRight = true;
						scrollUp = true;
						break;
					case 55:
						scrollLeft = true;
						scrollDown = true;
						break;
					case 57:
						scrollRight = true;
						scrollDown = true;
						break;
					default:
						break;
				}
				return;
			}
			// A chase in subState 3 ends the mission on select or back, or on fire once the player
			// has reached the attacker.
			if ((subState == 3) && (chaseMode) && ((action == -1) || (action == -2) || ((action == -3) && (chaseDone)))) {
				missionActive = false;
				finishMission();
			}
		}
		if (subState != 0) {
			return;
		}
		// Back during play opens the map and holds the clock from now.
		if ((!chaseMode) && (action == -2)) {
			pauseStartTime = System.currentTimeMillis();
			scrollUp = false;
			scrollDown = false;
			scrollRight = false;
			scrollLeft = false;
			subState = 6;
			return;
		}
		// After a chase the player takes over the first living enemy unit: they swap places, the
		// player takes its facing, ammo, flag and health as alarmCount, the unit gets the saved
		// pose, and health 0 makes the next update drop its flag. A four-second countdown follows.
		// With no enemy unit left the mission ends as failed.
		if ((chaseMode) && ((action == -1) || (action == -2) || ((action == -3) && (chaseDone)))) {
			if (enemiesAlive != 0) {
				for (int i = friendCount; i < unitCount; i++) {
					if (unitHealth[i] <= 0) {
						continue;
					}
					enemiesAlive -= 1;
					redrawAllies = true;
					playerX = unitX[i];
					unitX[i] = savedPlayerX;
					playerY = unitY[i];
					unitY[i] = savedPlayerY;
					heading = ((short) (unitDirection[i] * 12));
					viewDirty = true;
					redrawCompass = true;
					unitDirection[i] = ((byte) ((savedHeading + 6) / 12));
					playerCellX = (playerX >> 8);
					playerCellY = (playerY >> 8);
					ammo = unitAmmo[i];
					redrawAmmo = true;
					alarmCount = unitHealth[i];
					boolean hadFlag = playerHasFlag;
					playerHasFlag = unitCarriesFlag[i];
					unitCarriesFlag[i] = hadFlag;
					redrawFlag = true;
					unitHealth[i] = 0;
					break;
				}
				turningLeft = false;
				turningRight = false;
				moveBackward = false;
				moveForward = false;
				turnRight = false;
				turnLeft = false;
				strafingLeft = false;
				strafingRight = false;
				spriteBuffer = null;
				countdownActive = true;
				countdownStart = System.currentTimeMillis();
			} else {
				missionActive = false;
				subState = -1;
				finishMission();
			}
			chaseMode = false;
			return;
		}
		// Play keys: the left and right game actions turn continuously, up and down walk, 7 and 9
		// strafe, 1 and 3 turn one step per frame while walking toward the heading.
		if (action == -1) {
			togglePause();
		} else if (action == -7) {
			turningLeft = true;
		} else if (action == -6) {
			turningRight = true;
		} else if (action == -4) {
			moveBackward = true;
		} else if (action == -5) {
			moveForward = true;
		} else if (action == -3) {
			fireRequested = true;
		} else if (action == 55) {
			strafingLeft = true;
		} else if (action == 57) {
			strafingRight = true;
		} else if (action == 49) {
			turnRight = true;
		} else if (action == 51) {
			turnLeft = true;
		}
	}

	/**
	 * Clears what keyPressed set: the scroll flags while the map is shown, the movement flags
	 * otherwise.
	 */
	public void keyReleased(int keyCode) {
		int action = translateKey(keyCode);
		if (subState == 6) {
			switch (action) {
				case -6:
				case 52:
					scrollLeft = false;
					break;
				case -7:
				case 54:
					scrollRight = false;
					break;
				case -4:
				case 50:
					scrollUp = false;
					break;
				case -5:
				case 56:
					scrollDown = false;
					break;
				case 49:
					scrollLeft = false;
					scrollUp = false;
					break;
				case 51:
					scrollRight = false;
					scrollUp = false;
					break;
				case 55:
					scrollLeft = false;
					scrollDown = false;
					break;
				case 57:
					scrollRight = false;
					scrollDown = false;
					break;
				default:
					break;
			}
			return;
		}
		if (action == -6) {
			turningRight = false;
		} else if (action == -7) {
			turningLeft = false;
		} else if (action == -4) {
			moveBackward = false;
		} else if (action == -5) {
			moveForward = false;
		} else if (action == -3) {
			fireRequested = false;
		} else if (action == 55) {
			strafingLeft = false;
		} else if (action == 57) {
			strafingRight = false;
		} else if (action == 49) {
			turnRight = false;
		} else if (action == 51) {
			turnLeft = false;
		}
	}

	/**
	 * The form's OK stores the name and code, shows the waiting page and starts the submission;
	 * any command returns to the canvas.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == setupCommand) {
			campaign.playerName = nameField.getString();
			campaign.playerTag = codeField.getString();
			screenState = 13;
			repaint();
			campaign.startSubmit();
		}
		midlet.display.setCurrent(this);
	}

	// Projects a world point relative to the player into a screen column and a scale.
	private void computeProjection(int worldX, int worldY) {
		int dx = worldX - playerX;
		int dy = worldY - playerY;
		// Rotates the offset into view space: lateral is the sideways offset and depth the
		// distance along the heading, both in 4 times map units because the tables are scaled by
		// 1024 and the products shifted by 8.
		int lateralOffset = sinTable[heading] * dx + cosTable[heading] * dy >> 8;
		int depthOffset = cosTable[heading] * dx - sinTable[heading] * dy >> 8;
		// Points more than 32 units behind the player get a fixed scale instead of a division by a
		// small or negative number.
		if (depthOffset < -128) {
			screenScale = 5461;
		} else {
			screenScale = 2097152 / (512 + depthOffset);
		}
		// Final scale is 128 at the player and 42 one cell ahead: depth 1024 gives 2097152 / 1536
		// = 1365, then 1365 * 32 >> 10 = 42. screenX is a two-pixel column, 32 at the centre.
		screenX = (lateralOffset * screenScale * 32 / 1048576 + 32);
		screenScale = (128 * screenScale / 4 >> 10);
	}

	// Casts the floor and ceiling rows and collects the wall cells that are in view.
	private void renderView() {
		byte[] columns = columnState;
		// Odd columns start as open casts.
		for (int i = 1; i < 128; i += 2) {
			columns[i] = -1;
		}
		int firstWallX = -1;
		int firstWallY = -1;
		int lastWallX = -1;
		int lastWallY = -1;
		int originX = playerX << 10;
		int originY = playerY << 10;
		int cos = cosTable[heading];
		int sin = sinTable[heading];
		short[][] grid = cellGrid;
		// Edge probes, nearest of the three short distances first: the first wall found beyond the
		// left and right screen edges becomes the first and last hit cell, so walls right beside
		// the player are drawn.
		for (int depth = 2; depth >= 0; depth--) {
			int centerX = originX + (projectionOffset[depth] * cos >> 4);
			int centerY = originY - (projectionOffset[depth] * sin >> 4);
			int spanX = projectionScale[depth] * sin * 66 >> 9;
			int spanY = projectionScale[depth] * cos * 66 >> 9;
			if (lastWallX == -1) {
				int cellX = centerX + spanX >> 18;
				int cellY = centerY + spanY >> 18;
				if (cellKinds[cellX][cellY] <= -4) {
					lastWallX = cellX;
					lastWallY = cellY;
				}
			}
			if (firstWallX == -1) {
				int cellX = centerX - spanX >> 18;
				int cellY = centerY - spanY >> 18;
				if (cellKinds[cellX][cellY] <= -4) {
					firstWallX = cellX;
					firstWallY = cellY;
				}
			}
		}
		int top = 1;
		int bottom = 127;
		int floorRow = 10240;
		int ceilRow = -128;
		short[] screen = screenBuffer;
		short[][] floorCols = floorColors;
		short[][] ceilCols = ceilingColors;
		byte[][] kinds = cellKinds;
		int[] offX = cachedOffsetX;
		int[] offY = cachedOffsetY;
		int[] stepX = cachedStepX;
		int[] stepY = cachedStepY;
		byte[] cellYs = columnCellY;
		if (viewDirty) {
			for (int row = 39; row > 4; row--) {
				offX[row] = (projectionOffset[row] * cos >> 4);
				offY[row] = (projectionOffset[row] * sin >> 4);
				stepX[row] = (projectionScale[row] * sin >> 9);
				stepY[row] = (projectionScale[row] * cos >> 9);
			}
			viewDirty = false;
		}
		boolean altern = true;
		for (int row = 39; row > 4; row--) {
			// With lowDetail set, every other row above 10 is copied from its neighbour
			// instead of being cast.
			if (lowDetail) {
				altern = !altern;
				if ((row > 10) && altern) {
					int srcUp = ceilRow;
					ceilRow += 128;
					System.arraycopy(screen, srcUp, screen, ceilRow, 128);
					int srcDown = floorRow;
					floorRow -= 128;
					System.arraycopy(screen, srcDown, screen, floorRow, 128);
					continue;
				}
			}
			ceilRow += 128;
			floorRow -= 128;
			int ceilLeft = ceilRow - 1;
			int floorLeft = floorRow - 1;
			int ox = originX + offX[row];
			int oy = originY - offY[row];
			int sx = stepX[row];
			int sy = stepY[row];
			// Starts left of the first open column: lx and ly advance one step before each sample,
			// so column col samples at (col >> 1) - 31 steps from the row centre, -31 for column 1
			// to +32 for 127.
			int shift = 32 - (top >> 1);
			int lx = ox - shift * sx;
			int ly = oy - shift * sy;
			for (int col = top; col <= bottom; col += 2) {
				lx += sx;
				ly += sy;
				byte state = columns[col];
				if (state < 0) {
					int cellX = lx >> 18;
					int cellY = ly >> 18;
					byte kind = kinds[cellX][cellY];
					// The column is inside a see-through cell: while it stays there the floor
					// keeps being drawn; on leaving it the column stops and records that cell as
					// its wall.
					if (state < -1) {
						if ((state != -cellX) || (cellYs[col] != cellY)) {
							columns[col] = ((byte) -state);
							// A stopping column copies the line before it, since nothing further
							// back is drawn there; row 39 has no line before it.
							if (row != 39) {
								short floorPixel = screen[(floorRow + col + 128)];
								screen[(floorLeft + col)] = floorPixel;
								screen[(floorRow + col)] = floorPixel;
								short ceilPixel = screen[(ceilRow + col - 128)];
								screen[(ceilLeft + col)] = ceilPixel;
								screen[(ceilRow + col)] = ceilPixel;
							}
							// When a column next to the scan window's edge stops the window
							// shrinks; when it closes the whole cast ends by setting row to 0.
							if (col == top + 2) {
								top = col;
							}
							if (col == bottom - 2) {
								bottom = col;
							}
							if (top >= bottom) {
								row = 0;
								break;
							}
							continue;
						}
					} else if (kind == -5) {
						// Entering a see-through cell; the floor of that cell is still drawn
						// below.
						columns[col] = ((byte) -cellX);
						cellYs[col] = ((byte) cellY);
					} else if (kind == -4) {
						// A wall stops the column and records the cell for renderScene.
						columns[col] = ((byte) cellX);
						cellYs[col] = ((byte) cellY);
						if (row != 39) {
							short floorPixel = screen[(floorRow + col + 128)];
							screen[(floorLeft + col)] = floorPixel;
							screen[(floorRow + col)] = floorPixel;
							short ceilPixel = screen[(ceilRow + col - 128)];
							screen[(ceilLeft + col)] = ceilPixel;
							screen[(ceilRow + col)] = ceilPixel;
						}
						if (col == top + 2) {
							top = col;
						}
						if (col == bottom - 2) {
							bottom = col;
						}
						if (top >= bottom) {
							row = 0;
							break;
						}
						continue;
					}
					// Floor value 0 or 1 draws the home or target base picture, indexed by the
					// sample's position within the cell (32 by 32 texels of 8192 units), and
					// tinted by the cell.
					switch (floorCols[cellX][cellY]) {
						case 0: {
							short mask = tileMaskTable[(grid[cellX][cellY] >> 10 & 0x7)];
							short s = (short) (homeFloorTexture[((ly & 0x3FFFF) >> 13) * 32 + ((lx & 0x3FFFF) >> 13)] & mask);
							screen[(floorLeft + col)] = s;
							screen[(floorRow + col)] = s;
							break;
						}
						case 1: {
							short mask = tileMaskTable[(grid[cellX][cellY] >> 10 & 0x7)];
							short s = (short) (targetFloorTexture[((ly & 0x3FFFF) >> 13) * 32 + ((lx & 0x3FFFF) >> 13)] & mask);
							screen[(floorLeft + col)] = s;
							screen[(floorRow + col)] = s;
							break;
						}
						default: {
							short s = floorCols[cellX][cellY];
							screen[(floorLeft + col)] = s;
							screen[(floorRow + col)] = s;
							break;
						}
					}
					short s = ceilCols[cellX][cellY];
					screen[(ceilLeft + col)] = s;
					screen[(ceilRow + col)] = s;
				}
			}
		}
		// Builds the hit list: the left probe wall, or else the cell of the first stopped column,
		// then each cell where the stopped cell changes from column to column, then the right
		// probe wall unless it repeats the last entry, then the nine cells around the player. Only
		// neighbouring repeats are merged, so a cell can appear more than once.
		int count = 0;
		byte[] hitX = hitCellsX;
		byte[] hitY = hitCellsY;
		int col = 1;
		if (firstWallX != -1) {
			hitX[count] = (byte) firstWallX;
			hitY[count] = (byte) firstWallY;
			count++;
		} else {
			while (col < 128 && columns[col] == -1) {
				col += 2;
			}
			if (col < 128) {
				byte state = columns[col];
				hitX[count] = (byte) (state < -1 ? -state : state);
				hitY[count] = cellYs[col];
				count++;
				col += 2;
			}
		}
		// count becomes the index of the last entry; it is -1 only when no column stopped, and
		// then the loop below does not run.
		count--;
		for (; col < 128; col += 2) {
			byte state = columns[col];
			if ((state != -1) && ((state != hitX[count]) || (cellYs[col] != hitY[count]))) {
				count++;
				hitX[count] = (byte) (state < -1 ? -state : state);
				hitY[count] = cellYs[col];
			}
		}
		if (count >= 0) {
			if ((lastWallX != -1) && ((lastWallX != hitX[count]) || (lastWallY != hitY[count]))) {
				count++;
				hitX[count] = (byte) lastWallX;
				hitY[count] = (byte) lastWallY;
			}
		} else if (lastWallX != -1) {
			count++;
			hitX[count] = (byte) lastWallX;
			hitY[count] = (byte) lastWallY;
		}
		count++;
		for (int x = playerCellX - 1; x <= playerCellX + 1; x++) {
			for (int y = playerCellY - 1; y <= playerCellY + 1; y++) {
				hitX[count] = (byte) x;
				hitY[count] = (byte) y;
				count++;
			}
		}
		hitCellCount = count;
	}

	// Draws the walls, flags, units and the weapon over the floor and ceiling.
	private void renderScene() {
		// Clears the depth buffer; each edge then writes a column only where it is nearer.
		for (int i = 0; i < 64; i++) {
			columnDistance[i] = 0;
		}
		byte[] hitX = hitCellsX;
		byte[] hitY = hitCellsY;
		// Edges are skipped by heading: top edges for headings 4..20, bottom for 28..44, left for
		// 16..32, right outside 9..39. Heading 12 faces -y, so while looking that way the top
		// edges of wall cells, their far side, are not projected.
		boolean drawNorth = !((heading > 3) && (heading < 21));
		boolean drawSouth = !((heading > 27) && (heading < 45));
		boolean drawWest = !((heading > 15) && (heading < 33));
		boolean drawEast = (heading <= 39) && (heading >= 9);
		for (int i = 0; i < hitCellCount; i++) {
			if (drawNorth) {
				// paintWallEdge takes the edge's start corner. reversed chooses which projected end
				// is the start, so edges run left to right. The last pair names the cell whose
				// tint lights the edge.
				paintWallEdge(hitX[i], hitY[i], true, true, hitX[i], hitY[i] - 1);
			}
			if (drawSouth) {
				paintWallEdge(hitX[i], hitY[i] + 1, true, false, hitX[i], hitY[i] + 1);
			}
			if (drawWest) {
				paintWallEdge(hitX[i], hitY[i], false, false, hitX[i] - 1, hitY[i]);
			}
			if (drawEast) {
				paintWallEdge(hitX[i] + 1, hitY[i], false, true, hitX[i] + 1, hitY[i]);
			}
		}
		// See-through cells in the 3 by 3 block around the player get all four edges drawn, with
		// the fixed tint index 5.
		for (int x = playerCellX - 1; x <= playerCellX + 1; x++) {
			for (int y = playerCellY - 1; y <= playerCellY + 1; y++) {
				if (cellKinds[x][y] == -5) {
					paintWallEdge(x, y, true, true, -1, -1);
					paintWallEdge(x + 1, y, false, false, -1, -1);
					paintWallEdge(x, y + 1, true, true, -1, -1);
					paintWallEdge(x, y, false, true, -1, -1);
				}
			}
		}
		short[] screen = screenBuffer;
		short[] tints = columnColors;
		short[] overlay = spriteTexture;
		byte[] offsets = columnOffset;
		short[] distances = columnDistance;
		byte firstBandEnd = thresholds[0];
		byte secondBandEnd = thresholds[1];
		for (int col = 0; col < 64; col++) {
			short dist = distances[col];
			if (dist == 0) {
				int leftPixel = 4352 + 2 * col;
				int rightPixel = leftPixel + 1;
				for (int r = 0; r < 12; r++) {
					screen[rightPixel] = -4096;
					screen[leftPixel] = -4096;
					leftPixel += 128;
					rightPixel += 128;
				}
			} else {
				// The texture row advances 16 / dist per line outward from the middle: with dist 8
				// every line skips two rows. At most 40 lines each way, and since n stays below
				// dist the row index stays within 0..31.
				short clamped = dist <= 40 ? dist : (short) 40;
				int scale = dist * 2;
				int lowerRow = 5120 + 2 * col;
				int upperRow = lowerRow - 128;
				byte offsetB = offsets[col];
				int centerA = offsetB + 512;
				int centerB = centerA - 32;
				short[] texture = wallTextures[columnMaterial[col]];
				short tint = tints[col];
				byte flags = columnMarks[col];
				boolean marked;
				// Mark overlay band by texel column: 0..8 uses bit 4, 9..20 bit 2, 21..31 bit 1;
				// material index 2 never shows marks.
				if (columnMaterial[col] != 2) {
					if (offsetB < firstBandEnd) {
						marked = (flags & 0x4) != 0;
					} else if (offsetB < secondBandEnd) {
						marked = (flags & 0x2) != 0;
					} else {
						marked = (flags & 0x1) != 0;
					}
				} else {
					marked = false;
				}
				int phase = 0;
				for (int n = 0; n < clamped; n++) {
					int off = 32 * (phase / scale);
					int ia = centerA + off;
					int ib = centerB - off;
					short sa = texture[ia];
					short sb = texture[ib];
					if (marked) {
						short sa1 = overlay[ia];
						short sb1 = overlay[ib];
						// -2097 texels are left untinted; on marked columns the overlay replaces
						// the wall texel except where the overlay is transparent.
						if (sa != -2097) {
							if (sa1 != -1793) {
								sa = sa1;
							}
							sa &= tint;
						}
						if (sb != -2097) {
							if (sb1 != -1793) {
								sb = sb1;
							}
							sb &= tint;
						}
					} else {
						if (sa != -2097) {
							sa &= tint;
						}
						if (sb != -2097) {
							sb &= tint;
						}
					}
					screen[lowerRow] = sa;
					screen[lowerRow + 1] = sa;
					screen[upperRow] = sb;
					screen[upperRow + 1] = sb;
					lowerRow += 128;
					upperRow -= 128;
					phase += 32;
				}
			}
		}
		// Collects the units, then in capture missions the two flags, that project in front of the
		// player; ids -1 and -2 stand for the target and home flag, which is why two extra slots
		// are reserved.
		int[] spriteXs = new int[unitCount + 2];
		int[] spriteScales = new int[unitCount + 2];
		int[] spriteIds = new int[unitCount + 2];
		int visible = 0;
		for (int i = 0; i < unitCount; i++) {
			unitVisible[i] = false;
			computeProjection(unitX[i], unitY[i]);
			if ((screenScale < 128) && (screenScale > -3) && (screenScale < 131)) {
				spriteXs[visible] = screenX;
				spriteScales[visible] = screenScale;
				spriteIds[visible] = i;
				visible++;
			}
		}
		if (missionType == 2) {
			if (targetPixelX != -1) {
				computeProjection(targetPixelX, targetPixelY);
				if ((screenScale < 128) && (screenScale > -3) && (screenScale < 131)) {
					spriteXs[visible] = screenX;
					spriteScales[visible] = screenScale;
					spriteIds[visible] = -1;
					visible++;
				}
			}
			if (homePixelX != -1) {
				computeProjection(homePixelX, homePixelY);
				if ((screenScale < 128) && (screenScale > -3) && (screenScale < 131)) {
					spriteXs[visible] = screenX;
					spriteScales[visible] = screenScale;
					spriteIds[visible] = -2;
					visible++;
				}
			}
		}
		// Reset before drawing; drawUnitSprite sets them for the units under and near the reticle.
		firingTarget = -1;
		nearUnit = -1;
		int nearest = 0;
		// Draw the visible sprites from the smallest scale to the largest
		for (int n = 0; n < visible; n++) {
			int minScale = Integer.MAX_VALUE;
			for (int i = 0; i < visible; i++) {
				if (minScale > spriteScales[i]) {
					minScale = spriteScales[i];
					nearest = i;
				}
			}
			// A drawn entry is retired by setting its scale to MAX_VALUE, so the selection draws
			// sprites from the smallest scale to the largest.
			spriteScales[nearest] = Integer.MAX_VALUE;
			int spriteX = spriteXs[nearest];
			int scale = minScale;
			if (spriteIds[nearest] < 0) {
				if ((scale > 6) && (scale < 128)) {
					int halfWidth = scale * 14 / 36;
					int right = spriteX * 2 + halfWidth;
					int left = spriteX * 2 - halfWidth;
					int width = right - left;
					int end = right < 128 ? right : 127;
					int bottom = scale;
					int top = bottom - scale * 27 / 18;
					int rowSpan = (bottom - top) * 128;
					int clipped = bottom <= 40 ? bottom : 40;
					short[] glyphs = flagGlyph;
					short tintG;
					if (spriteIds[nearest] == -2) {
						tintG = tileMaskTable[(cellGrid[(homePixelX >> 8)][(homePixelY >> 8)] >> 10 & 0x7)];
					} else {
						tintG = tileMaskTable[(cellGrid[(targetPixelX >> 8)][(targetPixelY >> 8)] >> 10 & 0x7)];
					}
					int texColumn;
					int x;
					if (left < 0) {
						texColumn = -left;
						x = 0;
					} else {
						x = left;
						texColumn = 0;
					}
					int startRow = (top + 40) * 128;
					int endRow = (clipped + 40) * 128;
					boolean wide = scale > 28;
					int step = wide ? 2 : 1;
					int texStep = 3712;
					while (x < end) {
						if (distances[x >> 1] <= scale) {
							int glyphCol = texColumn * 14 / width;
							int texPos = 0;
							for (int row = startRow; row < endRow; row += 128) {
								if (row >= 0) {
									// texPos / rowSpan turns the line count into a glyph row:
									// texPos grows by 29 * 128 per line over a span of bottom -
									// top lines.
									short color = glyphs[texPos / rowSpan * 14 + glyphCol];
									if (color != -1793) {
										if (spriteIds[nearest] == -1) {
											switch (color) {
												case -4059:
													color = -2287;
													break;
												case -4040:
													color = -1520;
													break;
												case -3766:
													color = -1485;
													break;
												case -3220:
													color = -700;
													break;
												case -2691:
													color = -154;
													break;
												default:
													break;
											}
										}
										short tinted = (short) (color & tintG);
										screen[row + x] = tinted;
										if (wide) {
											screen[row + x + 1] = tinted;
										}
									}
								}
								texPos += texStep;
							}
						}
						x += step;
						texColumn += step;
					}
				}
			} else {
				drawUnitSprite((byte) spriteIds[nearest], spriteX, scale);
			}
		}
		// Weapon kick: a shot drops the weapon 2 lines and shifts it 2 pixels; it then rises 4
		// lines a frame above 8 and 2 below, and the shift returns by 2. The start value 27 hides
		// it until it has risen.
		if (weaponFired) {
			weaponRaise = 2;
			if (mirrored) {
				weaponSway = 2;
			} else {
				weaponSway = -2;
			}
		} else if (weaponRaise > 0) {
			if (weaponRaise > 8) {
				weaponRaise -= 4;
			} else {
				weaponRaise -= 2;
			}
			if (weaponRaise < 0) {
				weaponRaise = 0;
			}
			if (weaponSway > 0) {
				weaponSway -= 2;
			} else if (weaponSway < 0) {
				weaponSway += 2;
			}
		}
		// The weapon is tinted by the player's cell and drawn into the bottom rows of the buffer,
		// starting 53 + weaponRaise lines down, clipped at the screen edge on its side; only 27 -
		// weaponRaise rows fit.
		short mask = tileMaskTable[(cellGrid[playerCellX][playerCellY] >> 10 & 0x7)];
		int dest = weaponX + weaponSway + (53 + weaponRaise) * 128;
		int src = 0;
		int height = 27 - weaponRaise;
		int start;
		int end;
		if (mirrored) {
			int overflow = weaponX + weaponSway + 39 - 128;
			end = overflow > 0 ? 39 - overflow : 39;
			start = 0;
		} else {
			int edge = weaponX + weaponSway;
			start = edge < 0 ? -edge : 0;
			end = 39;
		}
		for (int y = 0; y < height; y++) {
			for (int x = start; x < end; x++) {
				short color = weaponImage[src + x];
				if (color != -1793) {
					screen[dest + x] = (short) (color & mask);
				}
			}
			dest += 128;
			src += 39;
		}
	}

	/**
	 * Draws one unit, 19 sprite columns wide and 27 rows tall, scaled to the screen. It sets
	 * firingTarget when an opaque texel of sprite row 13 lies in the reticle window, and
	 * nearUnit when the sprite is merely near it. A scale of 6 or less, or 128 and more, marks
	 * the unit hidden, which stops it from watching the player.
	 */
	private void drawUnitSprite(byte unit, int spriteX, int scale) {
		if ((scale > 6) && (scale < 128)) {
			unitHidden[unit] = false;
			int halfWidth = scale * 19 / 36;
			int right = spriteX * 2 + halfWidth;
			int left = spriteX * 2 - halfWidth;
			int width = right - left;
			int end = right < 128 ? right : 127;
			int bottom = scale;
			int top = bottom - scale * 27 / 18;
			int rowSpan = (bottom - top) * 128;
			int clipped = bottom <= 40 ? bottom : 40;
			// Muzzle point for tracers, kept only for units that have fired.
			if (unitShotRoll[unit] != -1) {
				unitScreenX[unit] = ((byte) (spriteX + scale * 3 / 36));
				unitScreenY[unit] = ((byte) (scale + scale * -15 / 18 + 40));
			}
			int texColumn;
			int x;
			if (left < 0) {
				texColumn = -left;
				x = 0;
			} else {
				x = left;
				texColumn = 0;
			}
			int startRow = (top + 40) * 128;
			int endRow = (clipped + 40) * 128;
			// Where the player lies from the unit, relative to the unit's direction, picks the
			// frames: relative 0 means the unit faces the player, 2 faces away, 1 and 3 are the
			// sides, with 1 mirrored.
			int dx = playerX - unitX[unit];
			int dy = playerY - unitY[unit];
			int absX = dx;
			if (absX < 0) {
				absX = -absX;
			}
			int absY = dy;
			if (absY < 0) {
				absY = -absY;
			}
			int facing = 0;
			if ((dx > 0) && (dx > absY)) {
				facing = 0;
			} else if ((dy < 0) && (-dy > absX)) {
				facing = 1;
			} else if ((dx < 0) && (-dx > absY)) {
				facing = 2;
			} else if ((dy > 0) && (dy > absX)) {
				facing = 3;
			}
			int relative = facing - unitDirection[unit];
			if (relative < 0) {
				relative += 4;
			}
			boolean flip = false;
			int bodyFrame = 0;
			int legFrame = 0;
			// Dead units use body frames 15..17 and no legs.
			if (unitHealth[unit] <= 0) {
				switch (relative) {
					case 0:
						bodyFrame = 15;
						break;
					case 1:
						bodyFrame = 17;
						flip = true;
						break;
					case 2:
						bodyFrame = 16;
						break;
					case 3:
						bodyFrame = 17;
						break;
					default:
						break;
				}
				legFrame = -1;
			} else {
				switch (relative) {
					case 0:
						bodyFrame = 0;
						legFrame = 6;
						break;
					case 1:
					case 3:
						if (relative == 1) {
							flip = true;
						}
						bodyFrame = 4;
						legFrame = 12;
						break;
					case 2:
						bodyFrame = 2;
						legFrame = 9;
						break;
					default:
						break;
				}
				// Leg frame by walk step: base frame for states 1 and -3, +2 for 3 and -1, +1
				// otherwise. A flag carrier uses the next body frame.
				switch (unitStepState[unit]) {
					case -3:
					case 1:
						break;
					case -1:
					case 3:
						legFrame += 2;
						break;
					default:
						legFrame++;
						break;
				}
				if (unitCarriesFlag[unit]) {
					bodyFrame++;
				}
				// unitStanding is true when the unit did not step this frame. Standing units swap leg
				// frames 7 and 10 for 18 and 19.
				if (unitStanding[unit]) {
					if (legFrame == 7) {
						legFrame = 18;
					} else if (legFrame == 10) {
						legFrame = 19;
					}
				}
			}
			int margin;
			if (scale <= 14) {
				margin = 2;
			} else if (scale <= 34) {
				margin = 4;
			} else if (scale <= 50) {
				margin = 6;
			} else {
				margin = 8;
			}
			int aimLeft = clipLeft - margin;
			int aimRight = clipRight + margin;
			boolean wide = scale > 28;
			int step = wide ? 2 : 1;
			int[][] offsets = spriteOffsets;
			short[] body = spriteFrames[bodyFrame];
			short[] legs = null;
			short tint = tileMaskTable[(cellGrid[(unitX[unit] >> 8)][(unitY[unit] >> 8)] >> 10 & 7)];
			byte bodyWidth = spriteWidths[bodyFrame];
			byte bodyHeight = spriteHeights[bodyFrame];
			int bodyTop = offsets[bodyFrame][0];
			int bodyLeft = offsets[bodyFrame][1];
			byte legWidth;
			byte legHeight;
			int legLeft;
			if (legFrame == -1) {
				legWidth = 0;
				legHeight = 0;
				legLeft = 19;
			} else {
				legs = spriteFrames[legFrame];
				legWidth = spriteWidths[legFrame];
				legHeight = spriteHeights[legFrame];
				legLeft = offsets[legFrame][1];
			}
			int bodyBottom = bodyTop + bodyHeight;
			int bodyRight = bodyLeft + bodyWidth;
			int legRight = legLeft + legWidth;
			boolean centerSeen = false;
			while (x < end) {
				if (scale >= columnDistance[x >> 1]) {
					int column = texColumn * 19 / width;
					if (flip) {
						column = 19 - column - 1;
					}
					if (column == 12) {
						centerSeen = true;
					}
					if ((x >= aimLeft) && (x <= aimRight)) {
						nearUnit = unit;
						if ((x >= clipLeft) && (x <= clipRight)) {
							short color;
							if (13 < bodyBottom) {
								if ((column >= bodyLeft) && (column < bodyRight)) {
									color = body[(13 - bodyTop) * bodyWidth + column - bodyLeft];
								} else {
									color = -1793;
								}
							} else if ((column >= legLeft) && (column < legRight)) {
								color = legs[(13 - bodyBottom) * legWidth + column - legLeft];
							} else {
								color = -1793;
							}
							if (color != -1793) {
								firingTarget = unit;
							}
						}
					}
					int texPos = 0;
					int row;
					for (row = startRow; row < 0; row += 128) {
						texPos += 3456;
					}
					if ((column >= bodyLeft) && (column < bodyRight)) {
						int texX = column - bodyLeft;
						for (; row < endRow; row += 128) {
							int texY = texPos / rowSpan - bodyTop;
							if (texY >= bodyHeight) {
								break;
							}
							if (texY >= 0) {
								short color = body[texY * bodyWidth + texX];
								if (color != -1793) {
									if (unit >= friendCount) {
										switch (color) {
											case -4040:
												color = -1246;
												break;
											case -3766:
												color = -957;
												break;
											case -3220:
												color = -412;
												break;
											case -2800:
												color = -3552;
												break;
											case -2691:
												color = -122;
												break;
											case -2288:
												color = -2752;
												break;
											case -1760:
												color = -2208;
												break;
											case -1248:
												color = -1408;
												break;
											case -735:
												color = -608;
												break;
											case -429:
												color = -64;
												break;
											case -123:
												color = -24;
												break;
											default:
												break;
										}
									}
									short tinted = (short) (color & tint);
									screenBuffer[row + x] = tinted;
									if (wide) {
										screenBuffer[row + x + 1] = tinted;
									}
								}
							}
							texPos += 3456;
						}
					} else if (column >= legLeft) {
						while (texPos / rowSpan < bodyBottom) {
							texPos += 3456;
							row += 128;
						}
					}
					if ((column >= legLeft) && (column < legRight)) {
						int texX = column - legLeft;
						for (; row < endRow; row += 128) {
							int texY = texPos / rowSpan - bodyBottom;
							if (texY >= legHeight) {
								break;
							}
							short color = legs[texY * legWidth + texX];
							if (color != -1793) {
								short tinted = (short) (color & tint);
								screenBuffer[row + x] = tinted;
								if (wide) {
									screenBuffer[row + x + 1] = tinted;
								}
							}
							texPos += 3456;
						}
					}
				}
				x += step;
				texColumn += step;
			}
			unitVisible[unit] = centerSeen;
			return;
		}
		unitHidden[unit] = true;
	}

	// Projects one wall edge of a cell and records its height per screen column.
	private void paintWallEdge(int cellX, int cellY, boolean hitHorizontal, boolean reversed, int tintCellX, int tintCellY) {
		// Material 0 means no wall; 1..7 select wallTextures 0..6.
		int material = cellGrid[cellX][cellY] >> (hitHorizontal ? 4 : 7) & 0x7;
		if (material == 0) {
			return;
		}
		material--;
		int startX = 0;
		int startScale = 0;
		int endX = 0;
		int endScale = 0;
		computeProjection(cellX << 8, cellY << 8);
		if (reversed) {
			endX = screenX;
			endScale = screenScale;
		} else {
			startX = screenX;
			startScale = screenScale;
		}
		byte marks;
		if (hitHorizontal) {
			computeProjection(cellX + 1 << 8, cellY << 8);
			marks = horizontalMarks[cellX][cellY];
		} else {
			computeProjection(cellX << 8, cellY + 1 << 8);
			marks = verticalMarks[cellX][cellY];
		}
		if (reversed) {
			startX = screenX;
			startScale = screenScale;
		} else {
			endX = screenX;
			endScale = screenScale;
		}
		// Edges without a tint cell may project in either order, so they are sorted. Other edges
		// arrive ordered by the reversed choice, and when out of order the loop below draws nothing.
		if ((tintCellX == -1) && (startX > endX)) {
			int oldX = startX;
			startX = endX;
			endX = oldX;
			int oldScale = startScale;
			startScale = endScale;
			endScale = oldScale;
		}
		if (startX == endX) {
			return;
		}
		int slope = 1024 * (endScale - startScale) / (endX - startX);
		startX--;
		int span = endX - startX;
		if (endX > 64) {
			endX = 64;
		}
		int offset;
		int column;
		if (startX < 0) {
			offset = -startX;
			column = 0;
		} else {
			offset = 0;
			column = startX;
		}
		short[] tints = columnColors;
		short tint;
		if (tintCellX != -1) {
			tint = tileMaskTable[(cellGrid[tintCellX][tintCellY] >> 10 & 7)];
		} else {
			tint = tileMaskTable[5];
		}
		int scaled = slope * offset + (startScale << 10);
		short[] distances = columnDistance;
		byte[] offsets = columnOffset;
		byte[] materials = columnMaterial;
		byte[] ownerX = columnOwnerX;
		byte[] ownerY = columnOwnerY;
		boolean[] horizontal = columnIsHorizontal;
		for (; column < endX; column++) {
			int height = scaled >> 10;
			if ((height > distances[column]) && (height < 128)) {
				distances[column] = ((short) height);
				offsets[column] = ((byte) (offset * 32 / span));
				materials[column] = ((byte) material);
				tints[column] = tint;
				columnMarks[column] = marks;
				ownerX[column] = ((byte) cellX);
				ownerY[column] = ((byte) cellY);
				horizontal[column] = hitHorizontal;
			}
			scaled += slope;
			offset++;
		}
	}

	// Breadth-first distance map over walkable cells, starting at the given cell.
	private void computeDistances(short[][] distanceBuff, int startX, int startY) {
		int cols = distanceBuff.length;
		int rows = distanceBuff[0].length;
		int unvisited = 32766;
		for (int x = 0; x < cols; x++) {
			for (int y = 0; y < rows; y++) {
				if (cellKinds[x][y] <= -4) {
					distanceBuff[x][y] = 32767;
				} else {
					distanceBuff[x][y] = 32766;
				}
			}
		}

		Vector queue = new Vector(40, 10);
		int packed = startX << 16 | startY;
		int queued = 1;
		queue.addElement(new Integer(packed));
		distanceBuff[startX][startY] = 0;

		try {
			while (queued != 0) {
				int cur = ((Integer) queue.firstElement()).intValue();
				queued--;
				queue.removeElementAt(0);
				short s = (short) (distanceBuff[(cur >> 16)][(cur & 0xFFFF)] + 1);
				for (int dir = 0; dir < 4; dir++) {
					int nx = cur >> 16;
					int ny = cur & 0xFFFF;
					switch (dir) {
						case 0:
							nx++;
							break;
						case 1:
							nx--;
							break;
						case 2:
							ny++;
							break;
						case 3:
							ny--;
							break;
						default:
							break;
					}

					if (distanceBuff[nx][ny] != unvisited) {
						continue;
					}
					distanceBuff[nx][ny] = s;
					queue.addElement(new Integer(nx << 16 | ny));
					queued++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
