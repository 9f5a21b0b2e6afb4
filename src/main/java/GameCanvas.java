/*
 * Runs the whole game from one full-screen canvas. run calls repaint and serviceRepaints in a
 * loop, and each paint reads the keys and then acts on the static state number: splash, menus,
 * loading, play, dialog, cutscene or message screen. setState records the previous state, resets
 * subState to 0 and does entry work for some states. Stage loading runs one step per frame and
 * fills levelData, the tile maps, the sprite layers and the tile sheets that stepActors, drawMapAt
 * and drawActors then read. Actors come from a fixed pool that removeActor keeps compact, and
 * actorSlots links level entries to pool indices.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
	private static final int SCRW = 240;
	private static final int SCRH = 320;
	/**
	 * Height of the scrolling play view. The last 40 rows of the 320-row screen hold the HUD,
	 * which drawHud draws after translating down by this value.
	 */
	private static final int VIEWH = 280;
	private static final int TILE_SIZE = 24;
	private static final int MAX_ACTORS = 48;

	// Key sequence on the title menu that unlocks every stage.
	public static final int[] unlockKeys = { 32, 8192, 2048, 128 };
	/**
	 * Paths read by loadSpriteLayer, indexed the same way as spriteLayers. Layer 7 is the sprite
	 * font whose palette setFontMode switches, and layer 8 is the other sprite that drawFrame
	 * recolours.
	 */
	static final String[] resNames = { "/spy", "/hair", "/combo", "/weapon", "/mummy", "/ninja", "/spider", "/font_s", "/font_b" };

	public static int stage;
	public static int maxStage;
	/**
	 * Screen number that paint switches on. Change it through setState so that prevState, subState
	 * and the entry work stay in step; only the pause-resume code and runCutsceneStep assign it
	 * directly.
	 */
	static int state;
	static int prevState;
	/**
	 * Frames spent in the current state. paint adds one after each frame in which the state did
	 * not change, and setState resets it to 0, so most timed screens count from here.
	 */
	static int subState;
	/**
	 * Holds subState for the pause menu to restore. State 6 also tests it when deciding whether to
	 * play sound 5.
	 */
	static int savedSubState;
	public static int stateTimer;
	/**
	 * Set by hideNotify when it pauses play. A nonzero value makes "resume" in the pause menu
	 * return to this state with the saved subState and prevState instead of entering state 11
	 * afresh.
	 */
	static int resumeState;
	static int resumePrevState;
	/**
	 * Index of the next expected entry in unlockKeys. A wrong key press on the main menu sets it
	 * back to 0.
	 */
	public static int unlockStep;
	static boolean soundOn;

	/**
	 * Raw bytes of the current stage, taken from entry stage of archive /c. addActor and
	 * removeActor read and write each entry's bytes in place. Byte 4 of an entry is a flag byte:
	 * stepActors spawns an entry only while bit 8 is set and bit 16 is clear.
	 */
	static byte[] levelData;
	/**
	 * Offset of each entry's two-byte length prefix inside levelData, built by loadEntryIndex.
	 */
	static int[] entryOffsets;
	static int entryCount;
	/**
	 * Four shorts per entry (left, top, right, bottom) that isOnScreenEntry compares against the
	 * camera rectangle.
	 */
	static short[] entryBounds;
	static byte[] levelDataBackup;
	static Actor[] actors;
	/**
	 * Live actors occupy actors[0] to actors[actorTotal - 1]. Instances past that point are idle
	 * and are reused by addActor.
	 */
	public static short actorTotal;
	/**
	 * Pool indices sorted by depth before drawing. Bytes are enough because the pool has only 48
	 * actors.
	 */
	static byte[] actorOrder;
	/**
	 * Set by removeActor when it moves the last actor into the freed index, so that stepActors
	 * visits that index again.
	 */
	public static boolean actorsRemoved;
	static short[] actorSlots;

	private static short cutsceneCount;
	private static byte[][] cutsceneScripts;
	private static byte[] cutsceneScript;
	/**
	 * Number of leading 8-byte commands already finished. Each frame the search for the next
	 * unfinished command starts here.
	 */
	private static int cutscenePos;

	/**
	 * A 288x312 tile cache used as a ring. World pixel (x, y) is stored at (x % 288, y % 312). A
	 * 240x280 view spans at most 11 tile columns (264 px) and 13 tile rows (312 px), so every tile
	 * it touches fits without overlap, and scrolling only redraws the newly exposed rows and
	 * columns.
	 */
	public static Image backBuffer;
	public static int bufferW;
	public static int bufferH;
	/**
	 * Graphics from the first paint call. It is kept and used by every static drawing method, so
	 * nothing can be drawn before the first paint.
	 */
	public static Graphics screenGfx;
	public static Graphics bufferGfx;

	/**
	 * Top-left corner of the view in world pixels. Actor positions are stored in 8.8 fixed point
	 * and are shifted right by 8 before being compared with this value.
	 */
	public static int cameraX;
	public static int cameraY;
	public static int reservedX;
	public static int reservedY;
	/**
	 * Largest camera offsets, map size in pixels minus view size, set by initCamera.
	 */
	static int cameraMaxX;
	static int cameraMaxY;
	/**
	 * While set, updateCamera moves X right by cameraStep each frame, ignores the target and skips
	 * the map clamp for X. Y still follows the target.
	 */
	static boolean cameraLocked;
	static boolean cameraFrozen;
	static boolean cameraCentered;
	/**
	 * Largest distance, in pixels per axis, that updateCamera moves the camera toward its target
	 * in one frame.
	 */
	public static int cameraSpeed;
	// Stage 3 sets 8 and stage 6 sets 10; a stage before either moves the camera at 8.
	public static int cameraStep = 8;
	/**
	 * Cutscene camera pan: target in pixels, per-frame step and frames left. runCutsceneStep sets
	 * these, and cutscene frames apply them.
	 */
	static int targetX;
	static int targetY;
	static int stepX;
	static int stepY;
	static int stepsLeft;
	static Actor cameraTarget;

	/**
	 * Tile rectangle currently drawn into backBuffer. drawMapAt compares it with the new view to
	 * redraw only new columns and rows. Setting viewDirty forces a full redraw.
	 */
	private static int viewTileX0;
	private static int viewTileY0;
	private static int viewTileX1;
	private static int viewTileY1;
	static boolean viewDirty = true;

	static Image splashImage;
	public static Image logoImage;
	public static Image loadingImg1;
	public static Image loadingImg2;

	static int menuSel;
	static int mainMenuSel;
	static int pauseMenuSel;

	public static Image miscImage;
	public static Image itemImage;
	public static Image interfaceImage;
	public static Image shadowImage;
	public static Image treeImage;
	public static Image coverImage;
	public static Image sandImage;
	public static Image snowImage;
	public static Image ringImage;
	public static Image helpImage;
	public static Image backActorImage;
	public static Image doorImage;
	public static Image shelfImage;

	/**
	 * Shared buffer returned by readTileColumn and overwritten on each call. Its 10 bytes limit
	 * the height argument to 9.
	 */
	public static byte[] tileColumn = new byte[10];
	/**
	 * One-byte record buffer that carries maxStage to and from the record store.
	 */
	public static byte[] recordByte = new byte[1];

	/**
	 * Back and front tile sheets for map layers 0 and 1. tileCols holds how many 24 px tiles fit
	 * across each sheet.
	 */
	static Image[] tileImages;
	static byte[] tileCols = new byte[2];
	/**
	 * Three layers of mapWidth * mapHeight bytes in row-major order. Layers 0 and 1 are drawn as
	 * tiles, and layer 2 is the grid that tileAt, markTiles and readTileColumn read or write.
	 */
	public static byte[][] mapLayers;
	static int mapWidth;
	static int mapHeight;

	/**
	 * HUD actors drawn in screen space: the HUD and portrait, the held item icon, the item effect,
	 * and one initialised from type 25.
	 */
	static Actor hud;
	static Actor hudItem;
	static Actor itemEffect;
	static Actor hudRight;
	static boolean hudDirty = false;
	public static boolean hudRefresh = false;

	static Sprite[] spriteLayers = new Sprite[9];
	static TileLayer[] tileLayers;

	/**
	 * Cumulative end offsets of code runs in textCodes. The run for line k starts at textIndex[k -
	 * 1], which drawDialogBox relies on.
	 */
	public static short[] textIndex;
	public static byte[] textCodes;

	static int messageId;
	static byte savedSpy;
	static boolean messageShown;

	static Player player = null;
	static ByteArrayInputStream[] soundStreams = null;
	static int currentSound = -1;
	/**
	 * Sound index that hideNotify records when music was playing. Menus and hideNotify pass it to
	 * pauseSound.
	 */
	static int pendingSound = -1;
	static int pendingSfx = -1;
	public int hiddenSound;
	boolean wasPlaying;
	public static int blinkCounter;
	public static int textPhase;
	public static int textState;
	/**
	 * First character of the dialog line part now shown. textEnd marks where that part stopped, so
	 * the next page starts there.
	 */
	private static int textCharPos;
	private static int textEnd;
	static boolean layoutDirty;
	public static Actor focusActor;
	static boolean needRedraw = true;
	public static boolean skippingCutscene;
	/**
	 * Cleared by the quit confirmation. run then leaves its loop and destroys the MIDlet.
	 */
	static boolean running = true;
	public static long frameStartMs;
	public static int frameTicks = 0;

	/**
	 * Bits for the keys held now, kept by the key callbacks. keysPrev is the snapshot taken at the
	 * start of the frame, and keysPressed holds the bits that became pressed this frame.
	 */
	public static int keysDown;
	public static int keysPrev;
	public static int keysPressed;
	public static int keysPressedEv;
	public static int keysReleasedEv;
	private static int keyRepeatMask;
	private static int keyRepeatCount;

	/**
	 * Table of end offsets for the archive opened by openArchiveEntry. It stays valid only until
	 * closeStream clears it.
	 */
	static byte[] resourceIndex;
	static int resourceCount;
	/**
	 * All UI text read at startup from /st. drawText reads these by index.
	 */
	public static String[] strings = new String[103];

	public GameCanvas()
	{
		setFullScreenMode(true);
		// Indices 0-249 map level entries to actor indices and 250-279 hold runtime actors. -1
		// marks an empty slot, as set by resetActors.
		actorSlots = new short[280];
		actors = new Actor[MAX_ACTORS];
		actorOrder = new byte[MAX_ACTORS];

		for(int i = 0; i < MAX_ACTORS; i++)
		{
			actors[i] = new Actor();
		}

		hud = new Actor();
		hudItem = new Actor();
		itemEffect = new Actor();
		hudRight = new Actor();

		// Buffer size chosen so that one view's tile rectangle fits in it (see backBuffer).
		bufferW = 288;
		bufferH = 312;
		backBuffer = Image.createImage(bufferW, bufferH);
		bufferGfx = backBuffer.getGraphics();

		loadStrings();
	}

	/**
	 * Reads the 103 strings from /st in order with readUTF. If the stream ends early, the rest
	 * stay null and the error is only printed.
	 */
	private void loadStrings()
	{
		DataInputStream ds = new DataInputStream(getClass().getResourceAsStream("/st"));

		try
		{
			for(int i = 0; i < strings.length; i++)
			{
				strings[i] = ds.readUTF();
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				ds.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	private static void drawText(int idx, int x, int y, int anchor)
	{
		String text = strings[idx];
		screenGfx.setClip(0, 0, SCRW, SCRH);

		switch(idx)
		{
			case 0:
			{
				screenGfx.setColor(0);
				// split ends up at the last '$'. At index 0 it counts as no split, because 0 is
				// also the value when none is found.
				int split = 0;
				int lineStart = 0;
				for(int i = 0; i < text.length(); i++)
				{
					if(text.charAt(i) == '$')
					{
						split = i;
					}
				}
				String part;
				int lineY;
				// Two pages. The text before '$' shows while stateTimer is below 25, starting at y
				// 53, and the text after it shows from y 38. Without a '$', the whole string shows
				// from y 38 the whole time.
				if(stateTimer < 25 && split != 0)
				{
					part = strings[0].substring(0, split);
					lineY = 53;
				}
				else
				{
					part = strings[0].substring(split == 0 ? 0 : split + 1, text.length());
					lineY = 38;
				}
				int len = part.length();
				int end = 0;
				do
				{
					if(part.charAt(end) == '^')
					{
						screenGfx.drawString(part.substring(lineStart, end), SCRW / 2, lineY, Graphics.TOP | Graphics.HCENTER);
						lineY += 21;
						lineStart = end + 1;
					}
					if(end == len - 1)
					{
						screenGfx.drawString(part.substring(lineStart, end + 1), SCRW / 2, lineY, Graphics.TOP | Graphics.HCENTER);
					}
				} while(++end < len);
				return;
			}
			case 3:
			{
				screenGfx.setColor(0);
				int len = text.length();
				int end = 0;
				int start = 0;
				// Credits scroll. Lines start at y 150 and rise 1 px per frameTicks, repeating
				// every 540 ticks; for example, tick 200 puts the first line at -50. Drawing stops
				// at the first line below y 290.
				int lineY = 150 - frameTicks % 540;
				do
				{
					if(lineY > 290)
					{
						return;
					}
					if(text.charAt(end) == '^')
					{
						screenGfx.drawString(text.substring(start, end), x, lineY, anchor);
						lineY += 21;
						start = end + 1;
					}
					if(end == len - 1)
					{
						screenGfx.drawString(text.substring(start, end + 1), x, lineY, Graphics.TOP | Graphics.HCENTER);
					}
				} while(++end < len);
				return;
			}
			case 4:
				// Stage menu label. x carries the zero-based item, shown one higher after a space,
				// so item 2 reads as the text followed by " 3".
				screenGfx.drawString(text + " " + (x + 1), SCRW / 2, y, anchor);
				return;
			case 17:
			case 19:
			case 20:
			case 21:
			case 22:
			case 95:
			case 96:
			case 98:
			case 99:
			case 100:
				screenGfx.drawString(text, x, y, anchor);
				return;
			case 33:
				screenGfx.setColor(0);
				screenGfx.drawString(text, x, y, anchor);
				// The three strings before 33 are drawn at x 62, 117 and 172, which are 56 px
				// apart like the spy boxes drawn in state 3.
				screenGfx.drawString(strings[idx - 1], 172, 170, anchor);
				screenGfx.drawString(strings[idx - 2], 117, 170, anchor);
				screenGfx.drawString(strings[idx - 3], 62, 170, anchor);
				return;
			case 92:
				screenGfx.setColor(16777215);
				// Both lines slide 6 px per subState from opposite edges and stop at the centre
				// (120) once subState reaches 20.
				screenGfx.drawString(text, Math.min(SCRW / 2, subState * 6), 137, anchor);
				screenGfx.drawString(strings[93], Math.max(SCRW / 2, SCRW - subState * 6), 166, anchor);
				return;
			case 94:
				screenGfx.setColor(16777215);
				screenGfx.drawString(text.substring(0, 2), SCRW / 2, 125, Graphics.TOP | Graphics.HCENTER);
				screenGfx.drawString(text.substring(4, 6), SCRW / 2, 150, Graphics.TOP | Graphics.HCENTER);
				return;
			case 101:
			case 102:
				// The two sound labels are drawn after the prefix string 97.
				screenGfx.drawString(strings[97] + text, x, y, anchor);
				return;
			default:
			{
				screenGfx.setColor(0);
				int len = text.length();
				int end = 0;
				int start = 0;
				do
				{
					if(text.charAt(end) == '^')
					{
						screenGfx.drawString(text.substring(start, end), x, y, anchor);
						y += 21;
						start = end + 1;
					}
					if(end == len - 1)
					{
						// The last line is always drawn with TOP | HCENTER, whatever anchor was
						// passed. Earlier lines use the anchor.
						screenGfx.drawString(text.substring(start, end + 1), x, y, Graphics.TOP | Graphics.HCENTER);
					}
				} while(++end < len);
				return;
			}
		}
	}

	/**
	 * Opens the message screen (state 29). What a confirm or cancel there does depends on
	 * messageId.
	 */
	private static void showMessage(int id)
	{
		messageId = id;
		setState(29);
	}

	/**
	 * Frees per-stage data. Sprite layers 3 to 6 are disposed and dropped, layers 0 to 2 are only
	 * reset, and layers 7 and 8 are left alone. Every tile layer loses its frame data, and only
	 * the entries kept by loadTileLayers stay in the array, to be reloaded by initLevel.
	 */
	private static void unloadLevel()
	{
		entryBounds = null;
		entryOffsets = null;
		cameraTarget = null;
		skippingCutscene = false;
		Actor.heldItem = 0;
		Actor.player = null;
		focusActor = null;
		cutsceneScript = null;
		int i;
		for(i = 0; i < 7; i++)
		{
			if(spriteLayers[i] != null)
			{
				if(i > 2)
				{
					spriteLayers[i].dispose();
					spriteLayers[i] = null;
				}
				else spriteLayers[i].reset();
			}
		}

		sandImage = null;
		shelfImage = null;
		miscImage = null;
		snowImage = null;
		backActorImage = null;
		doorImage = null;
		treeImage = null;
		levelData = null;
		levelDataBackup = null;
		System.gc();

		for(i = 0; i < tileLayers.length; i++)
		{
			if(tileLayers[i] != null)
			{
				tileLayers[i].frameData = null;
				tileLayers[i].sprite = null;
			}

			// Same set that loadTileLayers keeps; other entries are reloaded per stage group by
			// loadStageTileLayers.
			if(i != 0 && i != 1 && i != 3 && i != 7 && i != 8 && i != 9 && i != 29 && i != 17 && i != 22 && i != 25 && i != 26 && i != 27)
			{
				tileLayers[i] = null;
			}
		}

		unloadTiles();
		System.gc();
	}

	/**
	 * Runs one loading step per frame, chosen by subState, with stateTimer as bar progress. Order
	 * matters: tile data must be read before initLevel sets up the camera, and level data before
	 * loadEntryIndex parses it.
	 */
	private static void loadStageStep()
	{
		System.gc();
		if(subState == 0)
		{
			splashImage = null;
			resetActors();
			unloadLevel();
			stateTimer = 5;
		}

		if(subState == 1)
		{
			loadTileData();
			stateTimer = 20;
		}

		if(subState == 2)
		{
			loadStageTileLayers();
			loadLevelImages();
			stateTimer = 50;
		}

		if(subState == 3)
		{
			loadTileSheets();
			stateTimer = 60;
		}

		if(subState == 4)
		{
			loadLevelData();
			stateTimer = 75;
		}

		if(subState == 5)
		{
			loadEntryIndex();
			stateTimer = 85;
		}

		if(subState == 6)
		{
			initLevel();
			loadCutsceneScripts();
			stateTimer = 100;

			// Stage music: stages 0 to 2 play sound 7, 3 to 5 play sound 8, and 6 and above play
			// sound 9.
			if(stage < 3)
			{
				playSound(7);
			}
			else if(stage < 6)
			{
				playSound(8);
			}
			else
			{
				playSound(9);
			}

			setState(11);
		}

		drawBackground();
		drawLoadingBar();
		// Stage title string. Stage 2, for example, shows string 85.
		drawText(83 + stage, SCRW / 2, 80, Graphics.TOP | Graphics.HCENTER);
		System.gc();
	}

	/**
	 * Creates and loads a sprite layer only when its slot is empty, so repeated calls reuse it
	 * until unloadLevel disposes layers above 2.
	 */
	private static void loadSpriteLayer(byte index)
	{
		if(spriteLayers[index] == null)
		{
			spriteLayers[index] = new Sprite();
			spriteLayers[index].load(resNames[index]);
		}
	}

	/**
	 * Reads /p<stage>.bin: one header byte, then three layers, each a u16 width, a u16 height, two
	 * skipped bytes and width * height tile bytes. mapWidth and mapHeight keep the last layer's
	 * size, which tileIndex applies to all three layers. Read errors are swallowed.
	 */
	private static void loadTileData()
	{
		try
		{
			DataInputStream in;
			(in = new DataInputStream("".getClass()
					.getResourceAsStream("/p" + stage + ".bin")))
					.readByte();
			mapLayers = new byte[3][];

			for(int i = 0; i < 3; i++)
			{
				mapWidth = in.readUnsignedShort();
				mapHeight = in.readUnsignedShort();
				in.readByte();
				in.readByte();
				mapLayers[i] = new byte[mapWidth * mapHeight];
				in.readFully(mapLayers[i], 0, mapWidth * mapHeight);
			}

			in.close();
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * /a holds a u16 layer count, then for each layer a u16 size and that many bytes. Only the
	 * twelve ids listed here are parsed; the rest are skipped by size so that the following layers
	 * stay aligned.
	 */
	private static void loadTileLayers()
	{
		try
		{
			DataInputStream in;
			int layerCount;
			tileLayers = new TileLayer[layerCount = (in = new DataInputStream("/a".getClass().getResourceAsStream("/a"))).readUnsignedShort()];

			for(int i = 0; i < layerCount; i++)
			{
				int dataSize = in.readUnsignedShort();

				if(i != 0 && i != 1 && i != 3 && i != 7 && i != 8 && i != 9 && i != 29 && i != 17 && i != 22 && i != 25 && i != 26 && i != 27)
				{
					in.skip(dataSize);
					continue;
				}

				TileLayer layer = new TileLayer();
				tileLayers[i] = layer;
				layer.read(in);
			}

			in.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Second pass over /a that adds the stage group's tile layers: stages 0 to 2, 3 to 5, or 6 and
	 * above. A slot that already holds a layer is skipped, so entries kept from startup are not
	 * parsed twice.
	 */
	private static void loadStageTileLayers()
	{
		try
		{
			DataInputStream in;
			int layerCount = (in = new DataInputStream("/a".getClass().getResourceAsStream("/a"))).readUnsignedShort();

			for(int i = 0; i < layerCount; i++)
			{
				int dataSize = in.readUnsignedShort();
				TileLayer layer;

				if(stage < 3)
				{
					if(tileLayers[i] == null && (i == 6 || i == 20 || i == 13 || i == 23 || i == 12 || i == 2 || i == 21 || i == 10 || i == 11 || i == 18 || i == 24))
					{
						layer = new TileLayer();
						tileLayers[i] = layer;
						layer.read(in);
					}
					else
					{
						in.skip(dataSize);
					}
				}
				else if(stage < 6)
				{
					if(tileLayers[i] == null && (i == 4 || i == 14))
					{
						layer = new TileLayer();
						tileLayers[i] = layer;
						layer.read(in);
					}
					else
					{
						in.skip(dataSize);
					}
				}
				else if(tileLayers[i] == null && (i == 5 || i == 16))
				{
					layer = new TileLayer();
					tileLayers[i] = layer;
					layer.read(in);
				}
				else
				{
					in.skip(dataSize);
				}
			}

			in.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * /s layout: two skipped bytes, one more byte, an unsigned count, count big-endian shorts for
	 * textIndex, then the code bytes. Only the first textIndex[0] bytes are searched for the
	 * version marker.
	 */
	private static void loadTextCodes()
	{
		try
		{
			DataInputStream in;
			(in = new DataInputStream("/s".getClass().getResourceAsStream("/s"))).skip(2L);
			in.readByte();
			// The count is read unsigned, so up to 255 indices. textCodes ends at the last
			// index, so textIndex[k] marks where code run k ends.
			textIndex = new short[in.readByte() & 255];

			for(int i = 0; i < textIndex.length; i++)
			{
				textIndex[i] = in.readShort();
			}

			textCodes = new byte[textIndex[textIndex.length - 1]];
			in.readFully(textCodes);
			in.close();
			short headerLength = textIndex[0];

			for(int i = 0; i < headerLength; i++)
			{
				// The -3 marker ends a slot that receives the MIDlet version digits.
				if(textCodes[i] == -3)
				{
					String version;

					// Writes the version backwards so that it ends just before the marker. A '.'
					// becomes code 49 and a digit d becomes code d; for example, "1.2" writes 1,
					// 49, 2 into the three bytes before the marker.
					for(int j = (version = TS.midlet.getAppProperty("MIDlet-Version"))
							.length() - 1;
						j >= 0; j--)
					{
						if(version.charAt(j) == '.')
						{
							textCodes[i - (version.length() - j)] = 49;
						}
						else
						{
							textCodes[i - (version.length() - j)] = (byte) (version.charAt(j) - 48);
						}
					}

					return;
				}
			}
		}
		catch(Exception ex)
		{
		}
	}

	/**
	 * Each entry record is a u16 length that does not count itself, followed by the data. The
	 * bounds sit at bytes 10 to 17 of the record. For example, a first record at offset 2 with
	 * length 30 puts the next record at 34.
	 */
	private static void loadEntryIndex()
	{
		entryCount = readBigEndian(levelData, 0, 2);
		entryOffsets = new int[entryCount];
		int offset = 2;
		entryBounds = new short[entryCount * 4];

		for(int i = 0; i < entryCount; i++)
		{
			entryOffsets[i] = offset;
			entryBounds[i * 4] = (short) readBigEndian(levelData, offset + 10, 2);
			entryBounds[i * 4 + 1] = (short) readBigEndian(levelData, offset + 12, 2);
			entryBounds[i * 4 + 2] = (short) readBigEndian(levelData, offset + 14, 2);
			entryBounds[i * 4 + 3] = (short) readBigEndian(levelData, offset + 16, 2);
			offset += 2 + readBigEndian(levelData, offset, 2);
		}
	}

	/**
	 * Prepares the loaded stage. Sprite palettes are set, with layer 0 using the chosen spy and
	 * layers 7 and 8 left alone. Every tile layer is loaded, and the camera and redraw flags are
	 * reset. initCamera needs the map size from loadTileData, which is why this runs at the last
	 * loading step.
	 */
	private static void initLevel()
	{
		try
		{
			spriteLayers[0].setPaletteAndLight(Actor.chosenSpy, 11);

			for(int i = 1; i < 9; i++)
			{
				if(i != 7 && i != 8 && spriteLayers[i] != null)
				{
					// In stage 6, layer 6 gets a second argument of 0 instead of 11.
					if(stage == 6 && i == 6)
					{
						spriteLayers[i].setPaletteAndLight(0, 0);
					}
					else
					{
						spriteLayers[i].setPaletteAndLight(0, 11);
					}
				}
			}

			for(int i = 0; i < tileLayers.length; i++)
			{
				if(tileLayers[i] != null)
				{
					tileLayers[i].load();
				}
			}

			initCamera();
			hudDirty = true;
			cameraLocked = false;
			cameraFrozen = false;
			cameraCentered = false;

			if(stage == 3)
			{
				cameraStep = 8;
			}

			if(stage == 6)
			{
				cameraStep = 10;
			}

			// The camera catch-up speed starts each stage at the current cameraStep.
			cameraSpeed = cameraStep;
			viewDirty = true;
			Actor.redrawAll = true;
			Actor.pending = 0;
			messageShown = false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Loads the assets kept across stages: sprite layers 0 to 2 and the shared HUD and item
	 * images.
	 */
	private static void loadItemImages()
	{
		try
		{
			for(byte i = 0; i < 3; i++)
			{
				loadSpriteLayer(i);
			}

			itemImage = Image.createImage("/item.png");
			interfaceImage = Image.createImage("/interface.png");
			shadowImage = Image.createImage("/shadow.png");
			coverImage = Image.createImage("/cover.png");
			ringImage = Image.createImage("/ring.png");
			helpImage = Image.createImage("/help.png");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Per-stage sprites and images. Stages 0 to 2 load layers 3 and 4 plus extra images, stages 3
	 * to 5 load layer 5, and stage 6 and above load layer 6 with the door image.
	 */
	private static void loadLevelImages()
	{
		try
		{
			if(stage < 3)
			{
				loadSpriteLayer((byte) 4);
				loadSpriteLayer((byte) 3);
				if(stage == 2)
				{
					sandImage = Image.createImage("/sand.png");
				}

				if(stage == 0)
				{
					shelfImage = Image.createImage("/shelf.png");
				}

				miscImage = Image.createImage("/misc.png");
				backActorImage = Image.createImage("/backactor.png");
				treeImage = Image.createImage("/tree.png");
			}
			else if(stage < 6)
			{
				loadSpriteLayer((byte) 5);
				snowImage = Image.createImage("/snow.png");
			}
			else if(stage == 6)
			{
				loadSpriteLayer((byte) 6);
				doorImage = Image.createImage("/door.png");
			}
			else
			{
				loadSpriteLayer((byte) 6);
				doorImage = Image.createImage("/door.png");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Drops the map and both tile sheets. tileImages is only touched when mapLayers exists, which
	 * holds once loadTileSheets has run after loadTileData.
	 */
	private static void unloadTiles()
	{
		if(mapLayers != null)
		{
			for(int i = 0; i < 3; i++)
			{
				mapLayers[i] = null;
			}

			mapLayers = null;

			for(int i = 0; i < 2; i++)
			{
				tileImages[i] = null;
			}

			tileImages = null;
		}
	}

	/**
	 * Chooses the sheet pair by stage / 3: stages 0 to 2 use kit 1, 3 to 5 kit 2, and 6 and above
	 * kit 3. tileCols is sheet width / 24, so a 240 px sheet gives 10 tiles per row.
	 */
	private static void loadTileSheets()
	{
		try
		{

			if(tileImages == null)
			{
				tileImages = new Image[2];
			}

			if(tileImages[0] == null)
			{
				int sheetIndex;
				if((sheetIndex = stage / 3) < 1)
				{
					tileImages[0] = Image.createImage("/tilekit1_b.png");
					tileImages[1] = Image.createImage("/tilekit1_f.png");
				}
				else if(sheetIndex < 2)
				{
					tileImages[0] = Image.createImage("/tilekit2_b.png");
					tileImages[1] = Image.createImage("/tilekit2_f.png");
				}
				else
				{
					tileImages[0] = Image.createImage("/tilekit3_b.png");
					tileImages[1] = Image.createImage("/tilekit3_f.png");
				}
			}

			tileCols[0] = (byte) (tileImages[0].getWidth() / TILE_SIZE);
			tileCols[1] = (byte) (tileImages[1].getWidth() / TILE_SIZE);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Copies entry stage of archive /c into levelData. Errors are swallowed, which leaves
	 * levelData null.
	 */
	private static void loadLevelData()
	{
		try
		{
			DataInputStream in = openArchiveEntry("/c", stage);
			int dataSize = archiveEntrySize(stage);
			levelData = new byte[dataSize];
			in.readFully(levelData, 0, dataSize);
			closeStream(in);

			// Keeps an unchanged copy of stage 6 data, since addActor and removeActor write into
			// levelData.
			if(stage == 6)
			{
				levelDataBackup = new byte[dataSize];
				System.arraycopy(levelData, 0, levelDataBackup, 0, dataSize);
			}
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Frame loop. When the frame finished within 80 ms, it sleeps 50 ms; otherwise it sleeps 10
	 * ms. The second clock check sends a clock that moved backwards to the short sleep.
	 */
	public final void run()
	{
		while(running)
		{
			frameStartMs = System.currentTimeMillis();
			repaint();
			serviceRepaints();

			if(System.currentTimeMillis() < frameStartMs + 80L && System.currentTimeMillis() >= frameStartMs)
			{
				try
				{
					Thread.sleep(50L);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				try
				{
					Thread.sleep(10L);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}

		TS.midlet.destroyApp(true);
	}

	/**
	 * Runs one frame: read the keys, do the current state's work, then advance subState and draw
	 * the soft-key prompts if the state was not changed.
	 */
	public final void paint(Graphics graphics)
	{
		if(screenGfx == null)
		{
			screenGfx = graphics;
		}

		updateKeys();
		// A state change during this frame skips the subState increment at the end, so the new
		// state starts its frame count at 0.
		int stateAtStart = state;
		switch(state)
		{
			case 0:
				if(drawSplashLogo(subState))
				{
					setState(1);
				}
				return;
			case 1:
				drawBackground();
				drawText(1, SCRW / 2, 140, Graphics.TOP | Graphics.HCENTER);
				// After 9 frames, the sound question (message 25) opens. Its answer sets soundOn
				// and leads to state 2.
				if(subState >= 9)
				{
					showMessage(25);
				}
				break;
			case 2:
				drawBackground();
				System.gc();
				if(subState == 0)
				{
					stateTimer = 0;
				}

				if(subState == 1)
				{
					stateTimer = 15;
				}

				// Loading steps one frame apart. Sounds and saved progress come before the images,
				// and the HUD actors are initialised before their tile layers load.
				if(subState == 2)
				{
					loadSounds(0);
					loadProgress();
					stateTimer = 25;
				}

				if(subState == 3)
				{
					loadItemImages();
					stateTimer = 80;
				}

				if(subState == 4)
				{
					hud.init(22);
					hudItem.init(17);
					itemEffect.init(3);
					hudRight.init(25);
					stateTimer = 100;
				}

				if(subState == 5)
				{
					tileLayers[22].load();
					tileLayers[17].load();
					tileLayers[3].load();
					setState(5);
				}

				drawLoadingBar();
				break;
			case 3:
				// Masks 4 and 8 move the spy choice. Mask 1179648 is 1048576 | 131072, so either
				// key confirms, and 65536 goes back to the stage list or the main menu.
				if(isKeyPressed(4))
				{
					Actor.chosenSpy--;
					needRedraw = true;
				}
				else if(isKeyPressed(8))
				{
					Actor.chosenSpy++;
					needRedraw = true;
				}
				else if(isKeyPressed(1179648))
				{
					savedSpy = Actor.chosenSpy;
					playSound(6);
					setState(10);
				}
				else if(isKeyPressed(65536))
				{
					if(prevState == 17)
					{
						setState(prevState);
					}
					else
					{
						setState(5);
					}
				}

				// Wraps the choice into 0 to 2. For example, -1 + 3 = 2 and (3 + 3) % 3 = 0.
				Actor.chosenSpy += 3;
				Actor.chosenSpy %= 3;
				if(needRedraw)
				{
					drawBackground();
					screenGfx.setColor(0);
					drawText(33, 117, 80, Graphics.TOP | Graphics.HCENTER);
					hud.setAnimation(4, true);
					hud.draw(-36, -160);
					hud.setAnimation(5, true);
					hud.draw(-92, -160);
					hud.setAnimation(6, true);
					hud.draw(-148, -160);
					needRedraw = false;
				}
				else
				{
					hud.setAnimation(7 + Actor.chosenSpy, false);
					hud.draw(-36 - Actor.chosenSpy * 56, -160);
				}

				screenGfx.setClip(0, 0, SCRW, SCRH);
				screenGfx.setColor(16777215);
				// White frame around the chosen spy. The boxes are 56 px apart, starting at x 28.
				screenGfx.drawRect(28 + Actor.chosenSpy * 56, 115, 56, 45);
				break;
			case 5:
				drawMenuBox(36, 6, 95, 80);
				// Through mapKeyToMask, the unlockKeys masks are key codes 49, 57, 55 and 51. Any
				// other key press restarts the sequence.
				if(isKeyPressed(unlockKeys[unlockStep]))
				{
					if(++unlockStep >= 4)
					{
						unlockStep = 0;
						maxStage = 6;
					}
				}
				else if(anyKeyPressed())
				{
					unlockStep = 0;
				}

				if(isKeyPressed(1179648))
				{
					pauseSound(pendingSound, false);
					// Main menu items: 0 new game (asks to confirm when progress exists), 1 stage
					// list, 2 sound toggle, 3 credits, 4 text screen, 5 quit confirmation.
					switch(menuSel)
					{
						case 0:
							if(maxStage > 0)
							{
								showMessage(26);
								break;
							}

							setState(3);
							break;
						case 1:
							setState(17);
							break;
						case 2:
							soundOn = !soundOn;
							pauseSound(pendingSound, false);
							break;
						case 3:
							setState(15);
							break;
						case 4:
							setState(6);
							stateTimer = 0;
							break;
						case 5:
							showMessage(27);
							break;
						default:
							break;
					}

					// Every choice except the sound toggle plays sound 6 and resets the selection
					// to 0; the toggle plays sound 5.
					if(menuSel != 2)
					{
						playSound(6);
						menuSel = 0;
						break;
					}

					playSound(5);
					break;
				}

				menuNavigate(6);
				mainMenuSel = menuSel;
				break;
			case 6:
				if(stateTimer == 0 && savedSubState == 0)
				{
					playSound(5);
				}

				screenGfx.setClip(0, 0, SCRW, SCRH);
				screenGfx.setColor(0);
				screenGfx.fillRect(0, 0, SCRW, SCRH);
				drawBackground();
				stateTimer++;
				// The text screen closes itself after 36 frames. Until then, the font palette
				// changes at frames 1, 31 and 33.
				if(stateTimer >= 36)
				{
					textPhase = -1;
					if(textPhase == -1)
					{
						setState(5);
						savedSubState = 0;
						textState = 0;
						textPhase = 0;
					}

					stateTimer = 0;
					break;
				}

				if(stateTimer <= 1)
				{
					setFontMode(1);
				}
				else if(stateTimer <= 31)
				{
					setFontMode(0);
				}
				else
				{
					if(stateTimer > 33)
					{
						break;
					}

					setFontMode(1);
				}

				screenGfx.setClip(0, 100, SCRW, SCRH);
				drawText(0, 0, 0, 0);
				if(isKeyPressed(65536))
				{
					setState(5);
					textState = 0;
					textPhase = 0;
					savedSubState = 0;
				}
				break;
			case 10:
				setFontMode(0);
				// runCutsceneStep can change chosenSpy during play, so each stage load restores
				// the spy picked on the selection screen.
				Actor.chosenSpy = savedSpy;
				loadStageStep();
				break;
			case 11:
				// The pause key is ignored during the first two frames of play.
				if(subState > 1 && isKeyPressed(131072))
				{
					setState(12);
				}

				stepActors();
				updateCamera();
				drawMapAt(screenGfx, cameraX, cameraY);
				drawActors();
				drawHud();
				// While a message runs, the player's motion is zeroed and black bars close in from
				// the top and bottom. They grow 13 px per frame until they reach at least 53 px,
				// hold for 20 frames, then keep growing. Text 94 appears after 38 frames, and the
				// player is restored after 68.
				if(messageShown)
				{
					Actor.player.motion = 0;
					screenGfx.setColor(0);
					screenGfx.setClip(0, 0, SCRW, SCRH);
					screenGfx.fillRect(0, 0, SCRW, 13 * stateTimer);
					screenGfx.fillRect(0, SCRH - 13 * stateTimer, SCRW, 13 * stateTimer);
					if(13 * stateTimer < 53)
					{
						stateTimer++;
						subState = 0;
						break;
					}

					subState++;
					if(subState > 20)
					{
						stateTimer++;
						if(subState > 38)
						{
							drawText(94, SCRW / 2, 140, Graphics.TOP | Graphics.HCENTER);
						}

						if(subState > 68)
						{
							messageShown = false;
							Actor.player.restore();
						}
					}
				}
				break;
			case 12:
				drawMenuBox(120, 6, 17, SCRW);
				// Back also resumes play. It selects item 0 and forces the fire bit into
				// keysPressed, so the check below acts on it in this same frame.
				if(isKeyPressed(65536))
				{
					menuSel = 0;
					pauseMenuSel = 0;
					keysPressed = 1048576;
				}

				if(isKeyPressed(1179648))
				{
					if(menuSel == 0)
					{
						// When hideNotify paused the game, the saved state is restored directly so
						// that a dialog or cutscene continues where it was.
						if(resumeState != 0)
						{
							subState = savedSubState;
							prevState = resumePrevState;
							state = resumeState;
							resumeState = 0;
						}
						else
						{
							setState(11);
						}

						hudDirty = true;
					}
					else if(menuSel == 1)
					{
						soundOn = !soundOn;
						pauseSound(pendingSound, false);
					}
					else if(menuSel == 2)
					{
						setState(15);
					}
					else if(menuSel == 3)
					{
						prevState = state;
						showMessage(28);
					}
					else if(menuSel == 4)
					{
						showMessage(29);
					}
					else if(menuSel == 5)
					{
						showMessage(27);
					}

					playSound(6);
					break;
				}

				menuNavigate(6);
				pauseMenuSel = menuSel;
				break;
			case 14:
			{
				drawMapAt(screenGfx, cameraX, cameraY);
				drawActors();
				drawHud();
				screenGfx.setClip(0, 0, SCRW, SCRH);
				screenGfx.setColor(15654635);
				screenGfx.fillRect(0, 110, SCRW, 100);
				screenGfx.setColor(10510770);
				screenGfx.setColor(84, 142, 175);
				screenGfx.fillRect(0, 112, SCRW, 96);
				int slide = subState * 12 - 100;
				if(slide >= 0)
				{
					stateTimer++;
				}

				drawText(92, SCRW / 2, 160, Graphics.TOP | Graphics.HCENTER);
				// After 27 frames the stage ends. The level is unloaded and stage advances; from
				// stage 6 the game returns to the main menu, otherwise a new best is saved and the
				// next stage loads.
				if(subState > 26)
				{
					unloadLevel();
					stage++;
					if(stage >= 6)
					{
						setState(5);
						menuSel = 0;
						break;
					}

					if(maxStage < stage)
					{
						maxStage = stage;
						saveProgress();
					}

					setState(10);
					menuSel++;
				}
				break;
			}
			case 15:
				frameTicks++;
				drawBackground();
				setFontMode(0);
				screenGfx.setClip(0, 100, SCRW, 231);
				drawText(3, SCRW / 2, 45, Graphics.TOP | Graphics.HCENTER);
				if(isKeyPressed(65536))
				{
					setState(prevState);
					frameTicks = 0;
				}
				break;
			case 17:
				// The list shows stages up to maxStage, plus the next one while maxStage is below
				// 6. For example, maxStage 2 gives 3 entries.
				drawMenuBox(SCRW / 2, maxStage + (maxStage < 6 ? 1 : 0), 4, SCRW);
				if(isKeyPressed(65536))
				{
					setState(5);
					break;
				}

				if(isKeyPressed(1179648))
				{
					setState(3);
					stage = menuSel;
					playSound(6);
					drawBackground();
					break;
				}

				menuNavigate(maxStage + (maxStage < 6 ? 1 : 0));
				break;
			case 19:
			{
				setFontMode(3);
				if(isKeyPressed(65536))
				{
					stateTimer = 4;
					setState(prevState);
					Actor.dialogActor.remove(true);
					Actor.dialogActor = null;
					hudDirty = true;
					break;
				}

				// A key press in phase 3 turns the page. If the shown part reached the end of the
				// line, the next line starts; otherwise the next part begins at textEnd.
				if(Actor.dialogActor.phase == 3 && anyKeyPressed())
				{
					textCharPos = textEnd;
					if(textCharPos >= strings[Actor.dialogActor.lineIndex].length())
					{
						textState = -1;
					}
					else
					{
						textState = -2;
					}

					if(textState == -1)
					{
						Actor.dialogActor.lineIndex++;
						textState = 0;
						textPhase = 0;
						textEnd = 0;
						textCharPos = 0;
					}

					layoutDirty = true;
					textPhase = textState;
				}

				// The dialog ends once lineIndex passes the actor's count. The speaker actor is
				// removed and play resumes in the previous state.
				if(Actor.dialogActor.lineIndex > Actor.dialogActor.count)
				{
					stateTimer = 4;
					setState(prevState);
					Actor.dialogActor.remove(true);
					Actor.dialogActor = null;
					hudDirty = true;
					break;
				}

				drawDialogBox();
				// Shows one part of the line that fits in 164 px of the default font, starting at
				// textCharPos. With 8 px characters, 20 characters fit, because the 21st brings
				// the width to 168. The last character of the line is drawn without a width check.
				int lineWidth = 0;
				String line = strings[Actor.dialogActor.lineIndex];
				screenGfx.setColor(0);
				screenGfx.setClip(0, 0, SCRW, SCRH);
				int lineStart = textCharPos;
				int pos = textCharPos;
				while(pos < line.length())
				{
					if(pos == line.length() - 1)
					{
						screenGfx.drawString(line.substring(lineStart, pos + 1), 60, 265, Graphics.TOP | Graphics.LEFT);
						textEnd = line.length();
						break;
					}

					if((lineWidth += Font.getDefaultFont().charWidth(line.charAt(pos))) > 164)
					{
						screenGfx.drawString(line.substring(lineStart, pos), 60, 265, Graphics.TOP | Graphics.LEFT);
						textEnd = pos;
						break;
					}

					pos++;
				}
				break;
			}
			case 20:
				if(isKeyPressed(65536))
				{
					skippingCutscene = true;
				}

				// Once mask 65536 sets skippingCutscene, this loop runs the rest of the script within
				// this frame; otherwise one step runs per frame.
				do
				{
					runCutsceneStep();
				}
				while(skippingCutscene);

				hudDirty = true;
				break;
			case 29:
			{
				drawBackground();
				setFontMode(0);
				drawText(messageId, SCRW / 2, 140, Graphics.TOP | Graphics.HCENTER);
				// Only mask 196608 (65536 | 131072) answers. Mask 131072 is the confirm.
				if(!isKeyPressed(196608))
				{
					break;
				}

				boolean confirmed = isKeyPressed(131072);
				// For the sound question, both answers continue to loading, and the answer becomes
				// soundOn.
				if(messageId == 25)
				{
					drawBackground();
					setState(2);
					soundOn = confirmed;
					break;
				}

				if(!confirmed)
				{
					setState(prevState);
					hudDirty = true;
					break;
				}

				// A confirmed message resets the score. 26 starts over from stage 0 and saves that
				// progress, 28 goes back to spy selection, 29 goes to the main menu, and 27 stops
				// the run loop.
				Actor.score = 0;
				if(messageId == 26)
				{
					stage = 0;
					setState(3);
					maxStage = 0;
					saveProgress();
					break;
				}

				if(messageId == 28)
				{
					setState(3);
					break;
				}

				if(messageId == 29)
				{
					setState(5);
					break;
				}

				if(messageId == 27)
				{
					running = false;
				}
				break;
			}
			case 31:
				screenGfx.setClip(0, 0, SCRW, SCRH);
				screenGfx.setColor(0);
				screenGfx.fillRect(0, 0, SCRW, SCRH);
				for(byte i = 0; i < actorTotal; i++)
				{
					actorOrder[i] = i;
				}

				sortActorsByDepth(0, actorTotal - 1, actorOrder);

				for(int i = 0; i < actorTotal; i++)
				{
					Actor actor;
					// On a black screen, only spies and mummy, ninja or spider actors whose
					// stats[9] is 1 are drawn, sorted by depth.
					if((actor = actors[actorOrder[i]]).kind == Actor.SPY ||
							(actor.kind == Actor.MUMMY || actor.kind == Actor.NINJA || actor.kind == Actor.SPIDER) && actor.stats[9] == 1)
					{
						actor.layer.draw(actor.frame, (actor.x >> 8) - cameraX, (actor.y >> 8) - cameraY, actor.facingLeft, actor.drawFlags);
					}
				}

				if(Actor.player.variant == 1)
				{
					tileLayers[1].draw(Actor.player.frame, (Actor.player.x >> 8) - cameraX, (Actor.player.y >> 8) - cameraY, Actor.player.facingLeft, Actor.player.drawFlags);
				}

				itemEffect.x = Actor.player.x;
				itemEffect.y = Actor.player.y;
				itemEffect.setAnimation(0, false);
				itemEffect.draw(cameraX, cameraY);
				// This screen lasts 9 frames, then play resumes.
				if(subState > 8)
				{
					setState(11);
				}

				hudDirty = true;
				drawHud();
				break;
			default:
				break;
		}

		if(stateAtStart == state)
		{
			subState++;
			setFontMode(0);
			drawPrompt();
		}
	}

	/**
	 * keysPressed gets the bits that went down since the last frame. It also gets a key that was
	 * pressed and released between frames, when both events carry the same mask, so a quick tap is
	 * not lost.
	 */
	private static void updateKeys()
	{
		keysPressed = ~keysPrev & keysDown | keysPressedEv & keysReleasedEv;
		keysPrev = keysDown;
		keysReleasedEv = 0;
		keysPressedEv = 0;
		++keyRepeatCount;
		if(keysPressed != 0)
		{
			if(keyRepeatMask != 0 && keyRepeatCount < 6 && keyRepeatMask == keysPressed)
			{
				keyRepeatMask = 0;
			}
			else
			{
				keyRepeatCount = 0;
				keyRepeatMask = keysPressed;
			}
		}

	}

	/**
	 * Only the last press in a frame is kept in keysPressedEv, but keysDown collects them all.
	 */
	protected final void keyPressed(int vk)
	{
		keysPressedEv = mapKeyToMask(vk);
		keysDown |= keysPressedEv;
	}

	protected final void keyRepeated(int vk)
	{
		keysDown |= mapKeyToMask(vk);
	}

	protected final void keyReleased(int vk)
	{
		keysReleasedEv = mapKeyToMask(vk);
		keysDown &= ~keysReleasedEv;
	}

	private static boolean anyKeyPressed()
	{
		return keysPressed != 0;
	}

	/**
	 * Tests the snapshot that updateKeys took at the start of this frame, not keys pressed since
	 * then.
	 */
	static boolean isKeyDown(int mask)
	{
		return (keysPrev & mask) != 0;
	}

	static boolean isKeyPressed(int mask)
	{
		return (keysPressed & mask) != 0;
	}

	/**
	 * Clears held and pressed keys, so a press made before a state or visibility change does not
	 * act in the next state.
	 */
	private static void clearInput()
	{
		keyRepeatCount = keyRepeatMask = keysPressed = keysDown = keysPrev = 0;
	}

	/**
	 * Maps key codes to game bits. The digit codes 48 to 57 are the MIDP KEY_NUM constants: 50,
	 * 56, 52 and 54 share bits 1, 2, 4 and 8 with the small positive and negative codes, and 53
	 * shares fire bit 1048576. Codes 35 and 42 give no bit.
	 */
	private static int mapKeyToMask(int vk)
	{
		switch(vk)
		{
			case -5:
			case 5:
			case 53:
				return 1048576;
			case -7:
			case 7:
				return 65536;
			case -6:
			case 6:
				return 131072;
			case -4:
			case 4:
			case 54:
				return 8;
			case -3:
			case 3:
			case 52:
				return 4;
			case -2:
			case 2:
			case 56:
				return 2;
			case -1:
			case 1:
			case 50:
				return 1;
			case 35:
			case 42:
				return 0;
			case 48:
				return 16;
			case 49:
				return 32;
			case 51:
				return 128;
			case 55:
				return 2048;
			case 57:
				return 8192;
			case 23:
				return 262144;
			default:
				return 0;
		}
	}

	/**
	 * Mask 5 (bits 1 | 4) moves back and mask 10 (bits 2 | 8) moves forward. Adding count before
	 * the modulo wraps the selection; for example, 0 moved back with count 6 gives (-1 + 6) % 6 =
	 * 5.
	 */
	private static void menuNavigate(int count)
	{
		int step = -1;
		if(isKeyPressed(5))
		{
			menuSel--;
		}
		else if(isKeyPressed(10))
		{
			menuSel++;
			step = 1;
		}

		// The stage select entry is skipped until a stage has been cleared.
		if(state == 5 && maxStage == 0 && menuSel == 1)
		{
			// step is -1 unless moving forward, so this skip also moves the selection off item 1
			// when no key was pressed.
			menuSel += step;
		}

		menuSel += count;
		menuSel %= count;
	}

	/**
	 * Archive layout: a u16 count, then count big-endian 4-byte end offsets measured from the end
	 * of the table, then the data. Returns the stream positioned at entry index. resourceIndex
	 * stays loaded for archiveEntrySize until closeStream.
	 */
	private static DataInputStream openArchiveEntry(String path, int index) throws Exception
	{
		DataInputStream in;
		in = new DataInputStream(path.getClass().getResourceAsStream(path));
		resourceCount = in.readUnsignedShort();
		resourceIndex = new byte[resourceCount * 4];
		in.readFully(resourceIndex, 0, resourceCount * 4);
		int offset = 0;
		if(index > 0)
		{
			// Entry index starts where entry index - 1 ends. Entry 0 starts right after the table.
			offset = readBigEndian(resourceIndex, (index - 1) * 4, 4);
		}
		in.skip(offset);
		return in;
	}

	/**
	 * Size of an entry is its end offset minus the previous one, or minus 0 for entry 0. For
	 * example, end offsets 100 and 250 give entry 1 a size of 150. Call this only between
	 * openArchiveEntry and closeStream.
	 */
	private static int archiveEntrySize(int index)
	{
		int start = 0;
		if(index > 0)
		{
			start = readBigEndian(resourceIndex, (index - 1) * 4, 4);
		}
		return readBigEndian(resourceIndex, index * 4, 4) - start;
	}

	private static void closeStream(DataInputStream in) throws Exception
	{
		in.close();
		resourceIndex = null;
		System.gc();
	}

	/**
	 * Reads length bytes as an unsigned big-endian number. For example, bytes 1 and 2 give 258.
	 * Lengths above 4 lose the high bytes.
	 */
	static int readBigEndian(byte[] bytes, int offset, int length)
	{
		int value = 0;

		for(int i = 0; i < length; i++)
		{
			value <<= 8;
			value |= bytes[offset + i] & 255;
		}

		return value;
	}

	public static void setState(int newState)
	{
		prevState = state;
		state = newState;
		Actor.lastSub = subState - Actor.lastSub;
		subState = 0;
		layoutDirty = true;
		needRedraw = true;
		// Entry work for some states. State 5 needs soundStreams, so loadSounds must have run, as
		// it does in state 2 before state 5 is first entered.
		switch(state)
		{
			case 1:
				// Title screen entry loads the text codes, both font layers and the tile layers
				// kept across stages.
				loadTextCodes();
				loadSpriteLayer((byte) 7);
				spriteLayers[7].setPaletteAndLight(0, 11);
				loadSpriteLayer((byte) 8);
				spriteLayers[8].setPaletteAndLight(0, 11);
				loadTileLayers();
				return;
			case 3:
				Actor.chosenSpy = 0;
				return;
			case 5:
				unloadLevel();
				// Entering the main menu frees the stage, restarts menu music from the beginning,
				// reloads tile layer 22 and loads the splash image once.
				pauseSound(currentSound, false);
				soundStreams[5].reset();
				playSound(5);
				menuSel = mainMenuSel;
				tileLayers[22].load();
				try
				{
					if(splashImage == null)
					{
						splashImage = Image.createImage("/splash.png");
					}
				}
				catch(Exception e)
				{
					System.out.println("create splash image error");
				}
				return;
			case 6:
				stateTimer = 0;
				savedSubState = 0;
				textState = 0;
				textPhase = 0;
				return;
			case 11:
				clearInput();
				break;
			case 12:
				menuSel = pauseMenuSel;
				return;
			case 14:
				Actor.player.setAnimation(64, false);
				stateTimer = 0;
				playSound(10);
				return;
			case 19:
				Actor.dialogActor.talking = true;
				// Both text flags start at -1, so the first dialog frame picks the speaker
				// portrait.
				textState = -1;
				textPhase = -1;
				textCharPos = 0;
				return;
			default:
				break;
		}
	}

	/**
	 * Draws live actors in increasing depth, so actors with higher depth are drawn later and cover
	 * the others. The order is rebuilt every frame.
	 */
	private static void drawActors()
	{
		for(int i = 0; i < actorTotal; i++)
		{
			actorOrder[i] = (byte) i;
		}

		sortActorsByDepth(0, actorTotal - 1, actorOrder);

		for(int i = 0; i < actorTotal; i++)
		{
			actors[actorOrder[i]].draw(cameraX, cameraY);
		}

	}

	/**
	 * Quicksort of order[low..high] by actor depth, with the last element as pivot. The right scan
	 * stops at low, so it cannot leave the range.
	 */
	private static void sortActorsByDepth(int low, int high, byte[] order)
	{
		if(high <= low)
		{
			return;
		}

		int left = low - 1;
		int right = high;
		int pivot = actors[order[high]].depth;

		while(true)
		{
			left++;
			if(actors[order[left]].depth < pivot)
			{
				continue;
			}

			do
			{
				right--;
			}
			while(pivot < actors[order[right]].depth && right != low);

			if(left >= right)
			{
				byte swap = order[left];
				order[left] = order[high];
				order[high] = swap;
				sortActorsByDepth(low, left - 1, order);
				sortActorsByDepth(left + 1, high, order);
				return;
			}

			byte swap = order[left];
			order[left] = order[right];
			order[right] = swap;
		}
	}

	/**
	 * The main menu (state 5) shows one item at a time, with arrows and the splash image. Other
	 * menus draw a list with the selected item in red and the rest in font mode 3.
	 */
	private static void drawMenuBox(int x, int count, int base, int width)
	{
		if(state == 5)
		{
			drawBackground();
			if(splashImage != null)
			{
				screenGfx.drawImage(splashImage, 0, 0, 0);
			}

			setFontMode(0);
			int bounce = subState % 2 == 0 ? -2 : 0;
			// The arrows sit labelLength * 12 px either side of x 120. A 5-character label gives
			// 6, so the arrows are at 46 and 192; on even frames both move 2 px outward.
			int labelLength = strings[95 + menuSel].length() + 1;
			int onLength = textIndex[base + 6] - textIndex[base + 5];
			int offLength = textIndex[base + 7] - textIndex[base + 6];
			int soundLength = soundOn ? onLength : offLength;
			// Rewrites the sound label in textCodes in place. The run ending at textIndex[base
			// + menuSel] is first filled with -2 for the length of the longer text, then the
			// current text is copied to its end. That run must be at least as long as the longer
			// text.
			if(menuSel == 2)
			{
				int maxLength = onLength > offLength ? onLength : offLength;

				for(int i = maxLength - 1; i >= 0; i--)
				{
					textCodes[textIndex[base + menuSel] - (maxLength - i)] = -2;
				}

				for(int i = soundLength - 1; i >= 0; i--)
				{
					textCodes[textIndex[base + menuSel] - i - 1] = textCodes[textIndex[base + (soundOn ? 6 : 7)] - i - 1];
				}
			}

			drawFrame(8, 37, 120 - labelLength * 12 + bounce - 2, 284, 0, 1);
			drawFrame(8, 38, 120 + labelLength * 12 - bounce, 284, 0, 1);
			screenGfx.setColor(16711680);
			if(menuSel == 2)
			{
				if(soundOn)
				{
					drawText(101, 123, 280, Graphics.TOP | Graphics.HCENTER);
					return;
				}

				drawText(102, 123, 280, Graphics.TOP | Graphics.HCENTER);
				return;
			}

			drawText(menuSel + 95, 123, 280, Graphics.TOP | Graphics.HCENTER);
			return;
		}

		drawBackground();

		for(int i = 0; i < count; i++)
		{
			if(i == menuSel)
			{
				setFontMode(0);
				screenGfx.setColor(243, 48, 27);
				drawMenuItem(base, i);
			}
			else
			{
				setFontMode(3);
				screenGfx.setColor(0);
				drawMenuItem(base, i);
			}
		}

	}

	private static int drawMenuItem(int base, int item)
	{
		if(state == 17)
		{
			// Stage list item y is 320 * (item + 1) / 8. Item 2, for example, sits at y 120.
			drawText(4, item, SCRH * (item + 1) / 8, Graphics.TOP | Graphics.HCENTER);
			return 0;
		}

		int id = item + base;
		// Same in-place rewrite for the pause menu's sound entry, copying from the texts ending at
		// textIndex[5] or textIndex[6].
		if(state == 12 && item == 1)
		{
			int onLength = textIndex[5] - textIndex[4];
			int offLength = textIndex[6] - textIndex[5];
			int soundLength = soundOn ? onLength : offLength;
			int source = soundOn ? 5 : 6;
			int maxLength = onLength > offLength ? onLength : offLength;

			for(int i = maxLength - 1; i >= 0; i--)
			{
				textCodes[textIndex[id] - (maxLength - i)] = -2;
			}

			for(int i = soundLength - 1; i >= 0; i--)
			{
				textCodes[textIndex[id] - i - 1] = textCodes[textIndex[source] - i - 1];
			}
		}

		screenGfx.setClip(0, 0, SCRW, SCRH);
		// Item 1 of every list is drawn as the sound label, at y 80.
		if(item == 1)
		{
			drawText(soundOn ? 101 : 102, 120, 80, Graphics.TOP | Graphics.HCENTER);
		}
		else
		{
			drawText(id, 120, 40 * (item + 1), Graphics.TOP | Graphics.HCENTER);
		}

		return 0;
	}

	private static void setFontMode(int mode)
	{
		spriteLayers[7].setPalette(mode);
	}

	/**
	 * Draws the soft-key labels for the current state along the bottom edge. States 5, 11 and 13
	 * show none.
	 */
	private static void drawPrompt()
	{
		screenGfx.setColor(0);
		switch(state)
		{
			case 3:
			case 12:
			case 17:
				screenGfx.drawString(strings[10], 0, SCRH, Graphics.BOTTOM | Graphics.LEFT);
				screenGfx.drawString(strings[9], SCRW, SCRH, Graphics.BOTTOM | Graphics.RIGHT);
				return;
			case 5:
				return;
			case 6:
			case 15:
				screenGfx.drawString(strings[9], SCRW, SCRH, Graphics.BOTTOM | Graphics.RIGHT);
				return;
			case 9:
			case 29:
				screenGfx.drawString(strings[8], 0, SCRH, Graphics.BOTTOM | Graphics.LEFT);
				screenGfx.drawString(strings[7], SCRW, SCRH, Graphics.BOTTOM | Graphics.RIGHT);
				return;
			case 11:
				return;
			case 13:
				return;
			case 19:
				screenGfx.drawString(strings[14], 0, SCRH + 2, Graphics.BOTTOM | Graphics.LEFT);
				screenGfx.drawString(strings[13], SCRW, SCRH + 2, Graphics.BOTTOM | Graphics.RIGHT);
				return;
			case 20:
				screenGfx.setColor(16777215);
				screenGfx.drawString(strings[13], SCRW, SCRH, Graphics.BOTTOM | Graphics.RIGHT);
				break;
			default:
				break;
		}

	}

	/**
	 * Draws a first logo image until subState 18, then a second one, and reports done after frame
	 * 37. paint returns early in state 0, so the increment here is the only one per frame.
	 */
	private static boolean drawSplashLogo(int frame)
	{
		screenGfx.setClip(0, 0, SCRW, SCRH);
		screenGfx.setColor(16777215);
		screenGfx.fillRect(0, 0, SCRW, SCRH);
		if(logoImage == null)
		{
			try
			{
				logoImage = Image.createImage("/chinamobile.png");
			}
			catch(Exception e)
			{
			}
		}

		if(logoImage != null && subState == 18)
		{
			try
			{
				logoImage = Image.createImage("/gameloft.png");
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		screenGfx.drawImage(logoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		++subState;
		return frame > 37;
	}

	/**
	 * Draws the 40 px HUD strip below the view. The full strip is redrawn only when hudDirty is
	 * set; the portrait animation advances every frame.
	 */
	private static void drawHud()
	{
		screenGfx.translate(0, VIEWH);
		screenGfx.setClip(0, 0, SCRW, 40);
		if(hudDirty)
		{
			screenGfx.setColor(16711833);
			screenGfx.fillRect(0, 0, SCRW, 40);
			hud.setAnimation(0, true);
			hud.draw(-120, -37);
			hud.setAnimation(41, false);
			hud.draw(-150, -14);
			screenGfx.setClip(0, 0, SCRW, VIEWH);
			setFontMode(0);
			Sprite.baseY = screenGfx.getTranslateY();
			screenGfx.translate(0, -VIEWH);
			// Score digits: hundreds, tens and ones at x 170, 178 and 186. For example, 347 draws
			// frames 3, 4 and 7. Scores of 1000 or more give a hundreds frame above 9.
			spriteLayers[7].drawFrame(screenGfx, Actor.score / 100, 170, 18, 0);
			spriteLayers[7].drawFrame(screenGfx, Actor.score % 100 / 10, 178, 18, 0);
			spriteLayers[7].drawFrame(screenGfx, Actor.score % 100 % 10, 186, 18, 0);
			Sprite.baseY = 0;
			screenGfx.translate(0, VIEWH);
			if(Actor.player.lives > 0)
			{
				hud.setAnimation(37, false);

				// One life icon per remaining life, placed 18 px apart.
				for(int i = 0; i < Actor.player.lives; i++)
				{
					hud.draw(-69 - i * 18, -15);
				}
			}

			if(Actor.heldItem != 0)
			{
				switch(Actor.heldItem)
				{
					case 9:
						hudItem.setAnimation(10, false);
						break;
					case 11:
					case 23:
						hudItem.setAnimation(8, false);
						break;
					case 15:
						hudItem.setAnimation(6, false);
						break;
					default:
						break;
				}

				hudItem.draw(-208, -32);
			}
		}

		if(hudRefresh)
		{
			hud.setAnimation(34 + Actor.chosenSpy, true);
			hudRefresh = false;
		}
		else if(hud.animFinished)
		{
			switch(Actor.player.anim)
			{
				case 4:
					hud.setAnimation(19 + Actor.chosenSpy, true);
					break;
				case 5:
					hud.setAnimation(31 + Actor.chosenSpy, true);
					break;
				case 6:
					hud.setAnimation(28 + Actor.chosenSpy, true);
					break;
				case 8:
					if(Actor.player.count > 0)
					{
						hud.setAnimation(19 + Actor.chosenSpy, true);
						break;
					}
					hud.setAnimation(10 + Actor.chosenSpy, true);
					break;
				default:
					hud.setAnimation(10 + Actor.chosenSpy, true);
					break;
			}
		}

		hud.draw(-11, -40);
		screenGfx.translate(0, -VIEWH);
		hudDirty = false;
	}

	/**
	 * Draws the dialog panel and speaker portrait. The scene behind is redrawn only when the
	 * layout changed and dialog was entered from play or a cutscene. stateTimer is reused here as
	 * the portrait animation id.
	 */
	private static void drawDialogBox()
	{
		if((prevState == 20 || prevState == 11) && layoutDirty)
		{
			drawMapAt(screenGfx, cameraX, cameraY);

			for(byte i = 0; i < actorTotal; i++)
			{
				actorOrder[i] = i;
			}

			sortActorsByDepth(0, actorTotal - 1, actorOrder);

			for(int i = 0; i < actorTotal; i++)
			{
				Actor actor;
				if((actor = actors[actorOrder[i]]).layer.sprite != null && actor.kind == Actor.SPY)
				{
					actor.layer.sprite.setPalette(actor.variant);
				}

				actor.layer.draw(actor.frame, (actor.x >> 8) - cameraX, (actor.y >> 8) - cameraY, actor.facingLeft, actor.drawFlags);
			}

			if(Actor.player.variant == 1)
			{
				tileLayers[1].draw(Actor.player.frame, (Actor.player.x >> 8) - cameraX, (Actor.player.y >> 8) - cameraY, Actor.player.facingLeft, Actor.player.drawFlags);
			}
		}

		screenGfx.translate(0, 243);
		if(layoutDirty)
		{
			layoutDirty = false;
			hud.setAnimation(39, true);
			hud.draw(-120, -55);
			// Picks the speaker portrait from the first two codes of the current line.
			if(textPhase == textState)
			{
				// The first code of the line picks a base and the second adds an offset. For
				// example, codes 12 and 17 give animation 0 + 13 = 13. Base 38 gets no offset.
				if(textCodes[textIndex[Actor.dialogActor.lineIndex - 1]] == 19)
				{
					stateTimer = 38;
				}
				else if(textCodes[textIndex[Actor.dialogActor.lineIndex - 1]] == 12)
				{
					stateTimer = 0;
				}
				else if(textCodes[textIndex[Actor.dialogActor.lineIndex - 1]] == 28)
				{
					stateTimer = 1;
				}
				else if(textCodes[textIndex[Actor.dialogActor.lineIndex - 1]] == 10)
				{
					stateTimer = 2;
				}
				else if(textCodes[textIndex[Actor.dialogActor.lineIndex - 1]] == 23)
				{
					stateTimer = savedSpy;
				}
				else if(textCodes[textIndex[Actor.dialogActor.lineIndex - 1]] == 27)
				{
					if(savedSpy != 2)
					{
						stateTimer = savedSpy + 1;
					}
					else
					{
						stateTimer = 0;
					}
				}

				if(stateTimer != 38)
				{
					if(textCodes[textIndex[Actor.dialogActor.lineIndex - 1] + 1] == 17)
					{
						stateTimer += 13;
					}
					else if(textCodes[textIndex[Actor.dialogActor.lineIndex - 1] + 1] == 28)
					{
						stateTimer += 16;
					}
					else if(textCodes[textIndex[Actor.dialogActor.lineIndex - 1] + 1] == 29)
					{
						stateTimer += 22;
					}
					else if(textCodes[textIndex[Actor.dialogActor.lineIndex - 1] + 1] == 14)
					{
						stateTimer += 25;
					}
					else if(textCodes[textIndex[Actor.dialogActor.lineIndex - 1] + 1] == 21)
					{
						stateTimer += 28;
					}
					else if(textCodes[textIndex[Actor.dialogActor.lineIndex - 1] + 1] == 10)
					{
						stateTimer += 31;
					}
					else if(textCodes[textIndex[Actor.dialogActor.lineIndex - 1] + 1] == 15)
					{
						stateTimer += 42;
					}
				}
			}

			screenGfx.setClip(0, 0, SCRW, 77);
			Sprite.baseY = screenGfx.getTranslateY();
			screenGfx.translate(0, -243);
			Sprite.baseY = 0;
			screenGfx.translate(0, 243);
		}

		hud.setAnimation(stateTimer, false);
		hud.draw(-10, -52);
		screenGfx.translate(0, -243);
		// In phases up to 2, the counter runs up and phase 3 starts when it reaches 5. In phase 4
		// it runs down, and talking stops when it reaches 0.
		if(Actor.dialogActor.phase <= 2)
		{
			if(blinkCounter == 5)
			{
				Actor.dialogActor.phase = 3;
			}

			++blinkCounter;
		}

		if(Actor.dialogActor.phase == 4)
		{
			if(blinkCounter == 0)
			{
				Actor.dialogActor.talking = false;
			}

			--blinkCounter;
		}

		screenGfx.setClip(0, 296, SCRW, 24);
		screenGfx.setColor(5915292);
		screenGfx.fillRect(0, 296, SCRW, 24);
	}

	/**
	 * Fills the screen with the gradient. The bottom row is (50, 139, 2) and each row upward adds
	 * 70/256, 92/256 and 68/256 per channel, so the top row reaches (137, 253, 86).
	 */
	private static void drawBackground()
	{
		screenGfx.setClip(0, 0, SCRW, SCRH);
		int green = 35584;
		int blue = 512;
		int red = 12800;
		int row = SCRH;

		// Vertical gradient in 8.8 fixed point, drawn from the bottom row upwards.
		while(row-- > 0)
		{
			screenGfx.setColor(red >> 8, green >> 8, blue >> 8);
			screenGfx.fillRect(0, row, SCRW, 1);
			red += 70;
			green += 92;
			blue += 68;
		}
	}

	/**
	 * Draws the same gradient, then a progress bar stateTimer * 136 / 100 px wide; for example, 50
	 * gives 68 px. The bar images are freed at 100 and loaded again on the next use.
	 */
	private static void drawLoadingBar()
	{
		int green = 35584;
		int blue = 512;
		int red = 12800;
		int row = SCRH;

		while(row-- > 0)
		{
			screenGfx.setColor(red >> 8, green >> 8, blue >> 8);
			screenGfx.fillRect(0, row, SCRW, 1);
			red += 70;
			green += 92;
			blue += 68;
		}

		if(loadingImg2 == null)
		{
			try
			{
				loadingImg1 = Image.createImage("/loading_1.png");
				loadingImg2 = Image.createImage("/loading_2.png");
			}
			catch(Exception e)
			{
			}
		}

		screenGfx.drawImage(loadingImg2, 52, 290, Graphics.TOP | Graphics.LEFT);
		screenGfx.setColor(16765696);
		screenGfx.fillRect(56, 293, stateTimer * 136 / 100, 3);
		screenGfx.drawImage(loadingImg1, 52 + stateTimer * 136 / 100, 290, Graphics.HCENTER | Graphics.VCENTER);
		if(stateTimer == 100)
		{
			loadingImg1 = null;
			loadingImg2 = null;
		}

	}

	/**
	 * A 50x20 tile map, for example, gives limits of 1200 - 240 = 960 and 480 - 280 = 200.
	 */
	private static void initCamera()
	{
		cameraMaxX = mapWidth * TILE_SIZE - SCRW;
		cameraMaxY = mapHeight * TILE_SIZE - VIEWH;
		cameraX = 0;
		cameraY = 0;
	}

	private static void updateCamera()
	{
		if(cameraFrozen)
		{
			return;
		}

		// Each frame the camera moves at most cameraSpeed pixels per axis toward its target, then
		// is clamped to the map.
		int maxX = cameraX + cameraSpeed;
		int minX = cameraX - cameraSpeed;
		int maxY = cameraY + cameraSpeed;
		int minY = cameraY - cameraSpeed;
		int tx;
		int ty;

		if(cameraTarget == null)
		{
			tx = 0;
			ty = 0;
		}
		else if(cameraTarget.kind == Actor.SPY)
		{
			if(cameraTarget.anim == 11)
			{
				// In animation 11, the target is centred at x 120 and placed 186 px below the top
				// edge.
				tx = (cameraTarget.x >> 8) - 120;
				ty = (cameraTarget.y >> 8) - 186;
			}
			else
			{
				if(cameraCentered)
				{
					tx = (cameraTarget.x >> 8) - 120;
				}
				else if(cameraTarget.walkedLeft == cameraTarget.facingLeft)
				{
					// The player sits 160 px from the left edge when facing left and 80 px when
					// facing right, leaving more room ahead. While walkedLeft and facing differ, X
					// holds still.
					if(cameraTarget.facingLeft)
					{
						// For example, a target at x 1000 facing left aims at 840. If the camera
						// is at 900 with speed 8, the step limit brings it to 892 this frame.
						tx = (cameraTarget.x >> 8) - 160;
					}
					else
					{
						tx = (cameraTarget.x >> 8) - 80;
					}
				}
				else
				{
					tx = cameraX;
				}

				if(cameraTarget.anim == 2)
				{
					// In animation 2, the camera puts the target's y at the bottom edge of the
					// view.
					ty = (cameraTarget.y >> 8) - VIEWH;
				}
				else if(stage >= 6)
				{
					ty = (cameraTarget.y >> 8) - 210 - 24;
				}
				else
				{
					ty = (cameraTarget.y >> 8) - 210 + 24;
				}
			}

			if(cameraTarget.anim == 24)
			{
				tx += cameraTarget.facingLeft ? -30 : 30;
			}
		}
		else
		{
			// A target that is not a spy sits 80 px from the left edge, at the same height used
			// for stage 6 and above.
			tx = (cameraTarget.x >> 8) - 80;
			ty = (cameraTarget.y >> 8) - 210 - 24;
		}

		// The per-frame step limit applies before the map clamp, so the camera never leaves the
		// map even while catching up.
		if(tx > maxX)
		{
			tx = maxX;
		}
		else if(tx < minX)
		{
			tx = minX;
		}

		if(ty > maxY)
		{
			ty = maxY;
		}
		else if(ty < minY)
		{
			ty = minY;
		}

		if(tx < 0)
		{
			tx = 0;
		}
		else if(tx > cameraMaxX)
		{
			tx = cameraMaxX;
		}

		if(ty < 0)
		{
			ty = 0;
		}
		else if(ty > cameraMaxY)
		{
			ty = cameraMaxY;
		}

		if(cameraLocked)
		{
			if(!messageShown)
			{
				cameraX += cameraStep;
			}
		}
		else
		{
			cameraX = tx;
		}

		cameraY = ty;
	}

	/**
	 * Spawns level entries that came into view, then updates every live actor or removes it when
	 * it is off screen and not persistent.
	 */
	private static void stepActors()
	{
		for(int i = 0; i < entryCount; i++)
		{
			// Only entries with no live actor are considered, so a level entry never has two
			// actors at once.
			if(actorSlots[i] == -1 && isOnScreenEntry(levelData[entryOffsets[i] + 4], i << 2))
			{
				addActor(i, true);
			}
		}

		for(int i = 0; i < actorTotal; i++)
		{
			Actor actor;
			if(!(actor = actors[i]).persistent && !isOnScreen(actor))
			{
				actor.remove(false);
			}
			else
			{
				actor.update();
			}

			// removeActor moved the last actor into index i, so i is visited again.
			if(actorsRemoved)
			{
				--i;
				actorsRemoved = false;
			}
		}
	}

	/**
	 * An entry spawns when flag 8 is set and flag 16 is clear, and either flag 4 is set or its
	 * bounds rectangle overlaps the view. With no camera target, only flag-4 entries spawn.
	 */
	private static boolean isOnScreenEntry(int flags, int boundsIndex)
	{
		if((flags & 8) != 0 && (flags & 16) == 0)
		{
			if((flags & 4) != 0)
			{
				return true;
			}

			if(cameraTarget == null)
			{
				return false;
			}

			short left = entryBounds[boundsIndex++];
			short top = entryBounds[boundsIndex++];
			if(cameraX + SCRW >= left && cameraY + VIEWH >= top)
			{
				short right = entryBounds[boundsIndex++];
				short bottom = entryBounds[boundsIndex];
				return cameraX <= right && cameraY <= bottom;
			}

			return false;
		}

		return false;
	}

	/**
	 * Position in 8.8 fixed point compared with the view grown by the actor's radius on every
	 * side. For example, radius 24 keeps an actor live until its centre is 24 px past an edge.
	 */
	static boolean isOnScreen(Actor actor)
	{
		int x = actor.x >> 8;
		int y = actor.y >> 8;
		int radius = actor.radius;
		return y < cameraY + VIEWH + radius && y >= cameraY - radius && x < cameraX + SCRW + radius && x >= cameraX - radius;
	}

	/**
	 * Returns null when all 48 actors are live. Actors spawned from the level use their entry index
	 * as slot; others take the first free slot in 250-279. removeActor writes state back only for
	 * slots below 250.
	 */
	public static Actor addActor(int type, boolean fromLevel)
	{
		if(actorTotal < MAX_ACTORS)
		{
			Actor a;
			(a = actors[actorTotal]).index = actorTotal;
			if(!fromLevel)
			{
				for(int i = 250; i < 280; i++)
				{
					if(actorSlots[i] == -1)
					{
						a.slot = i;
						actorSlots[i] = actorTotal;
						break;
					}
				}

				a.init(type);
			}
			else
			{
				a.slot = type;
				actorSlots[type] = actorTotal;
				a.loadFrom(levelData, entryOffsets[type]);
				// Marks the entry as spawned in levelData. actorSlots already holds it, and
				// stepActors skips an entry whose slot is not -1.
				levelData[entryOffsets[type] + 4] |= 8;
			}

			actorTotal++;
			// onSpawn runs after actorTotal counts the new actor, so it can find itself among the
			// live actors.
			a.onSpawn();
			return a;
		}

		return null;
	}

	/**
	 * Frees a's slot and keeps the pool compact by moving the last live actor into a's index. For
	 * example, removing index 2 of 5 moves actors[4] to 2, points its slot at 2 and parks a at 4.
	 * Level actors removed with save write their state back so they come back as they were.
	 */
	public static void removeActor(Actor a, boolean save)
	{
		int slot = a.slot;
		actorSlots[slot] = -1;
		if(save && slot < 250)
		{
			a.saveTo(levelData, entryOffsets[slot]);
		}

		--actorTotal;
		if(a.index != actorTotal)
		{
			actorsRemoved = true;
			short index = a.index;
			if(actors[actorTotal].slot >= 0)
			{
				actorSlots[actors[actorTotal].slot] = index;
			}

			// focusActor follows the moved actor, so a cutscene keeps the same actor.
			if(focusActor == a)
			{
				focusActor = actors[actorTotal];
			}

			actors[index] = actors[actorTotal];
			actors[index].index = index;
			actors[actorTotal] = a;
		}

		a.clear();
	}

	private static void resetActors()
	{
		int i;
		for(i = 0; i < MAX_ACTORS; ++i)
		{
			actors[i].clear();
		}

		for(i = 0; i < 280; ++i)
		{
			actorSlots[i] = -1;
		}

		actorTotal = 0;
	}

	/**
	 * Returns null for a negative slot or an empty one.
	 */
	static Actor actorBySlot(int slot)
	{
		return slot >= 0 && actorSlots[slot] >= 0 ? actors[actorSlots[slot]] : null;
	}

	static boolean isActorFlagged(int slot)
	{
		return (levelData[entryOffsets[slot] + 4] & 16) != 0;
	}

	/**
	 * Reads the grid layer (layer 2). Positions outside the map return 1.
	 */
	public static int tileAt(int tileX, int tileY)
	{
		int index;
		if((index = tileIndex(tileX, tileY)) < 0)
		{
			return 1;
		}

		byte tile;
		return (tile = mapLayers[2][index]) == -1 ? -1 : tile;
	}

	/**
	 * Writes value into layer 2 over every tile the actor's bounds box touches. Bounds are left,
	 * top, right and bottom offsets from its pixel position; for example, x 100 with bounds 0 to
	 * 23 covers columns 4 and 5.
	 */
	public static void markTiles(Actor actor, int value)
	{
		int x0 = ((actor.x >> 8) + actor.bounds[0]) / TILE_SIZE;
		int x1 = ((actor.x >> 8) + actor.bounds[2]) / TILE_SIZE;
		int y0 = ((actor.y >> 8) + actor.bounds[1]) / TILE_SIZE;
		int y1 = ((actor.y >> 8) + actor.bounds[3]) / TILE_SIZE;

		for(int col = x0; col <= x1; col++)
		{
			for(int row = y0; row <= y1; row++)
			{
				int index;
				if((index = tileIndex(col, row)) >= 0)
				{
					mapLayers[2][index] = (byte) value;
				}
			}
		}

	}

	/**
	 * Fills tileColumn with height + 1 layer-2 values, from the tile at the 8.8 position (x, y)
	 * upward. A negative coordinate becomes tile -1, so it reads as outside the map and gives 1.
	 */
	public static byte[] readTileColumn(int x, int y, int height)
	{
		int col = x < 0 ? -1 : (x >> 8) / TILE_SIZE;
		int row = y < 0 ? -1 : (y >> 8) / TILE_SIZE;

		for(int dy = 0; dy <= height; dy++)
		{
			tileColumn[dy] = -1;

			int index;
			if((index = tileIndex(col, row - dy)) >= 0)
			{
				byte tile = mapLayers[2][index];
				tileColumn[dy] = tile;
			}
			else
			{
				tileColumn[dy] = 1;
			}
		}

		return tileColumn;
	}

	public static int tileAtPixel(int x, int y)
	{
		return tileAt((x >> 8) / TILE_SIZE, (y >> 8) / TILE_SIZE);
	}

	/**
	 * Row-major index, or -1 outside the map.
	 */
	private static int tileIndex(int x, int y)
	{
		return x < 0 || x >= mapWidth || y < 0 || y >= mapHeight ? -1 : y * mapWidth + x;
	}

	/**
	 * Record 1 of store "TS" holds maxStage as one byte. An empty store keeps the default of 0.
	 */
	private static void loadProgress()
	{
		try
		{
			RecordStore store;
			if((store = RecordStore.openRecordStore("TS", true)).getNumRecords() == 0)
			{
				store.closeRecordStore();
				return;
			}

			store.getRecord(1, recordByte, 0);
			maxStage = recordByte[0];

			store.closeRecordStore();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private static void saveProgress()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("TS", true);
			recordByte[0] = (byte) maxStage;
			if(store.getNumRecords() == 0)
			{
				store.addRecord(recordByte, 0, 1);
			}
			else
			{
				store.setRecord(1, recordByte, 0, 1);
			}

			store.closeRecordStore();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Loads sound entries 0 to 10 into memory streams. The sizes always come from entries 0
	 * upward, so index must be 0 for the stream position to match them.
	 */
	private static void loadSounds(int index)
	{
		try
		{
			DataInputStream in = openArchiveEntry("/sound.bin", index);
			if(soundStreams == null)
			{
				soundStreams = new ByteArrayInputStream[11];
			}

			int i = 0;
			do
			{
				// Entries 0 to 10 lie back to back, so reading them in order needs no seeking.
				// archiveEntrySize must run before closeStream clears the table.
				byte[] data = new byte[archiveEntrySize(i)];
				in.readFully(data);
				soundStreams[i] = new ByteArrayInputStream(data);
			}
			while(++i <= 10);

			closeStream(in);
			System.gc();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when sound is off, or when the same sound is already playing. Another index
	 * closes the current player, rewinds the new stream and creates a player for it. The same
	 * index with a stopped player just starts it again.
	 */
	static void playSound(int index)
	{
		if(!soundOn)
		{
			return;
		}

		if(player != null && (index <= -1 && index == pendingSfx && player.getState() == Player.STARTED || index > -1 && index == currentSound && player.getState() == Player.STARTED))
		{
			return;
		}

		try
		{
			if(player != null && currentSound != index)
			{
				stopSound(false);
				soundStreams[index].reset();
			}

			if(currentSound != index)
			{
				if(index > -1)
				{
					player = Manager.createPlayer(soundStreams[index], "audio/midi");
				}
				else
				{
					player = Manager.createPlayer(soundStreams[index], "audio/x-wav");
				}

				player.realize();
			}

			player.start();
			currentSound = index;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * With pauseOnly it only stops. Otherwise it releases the player and sets currentSound to -1,
	 * so the next playSound builds a new one.
	 */
	private static void stopSound(boolean pauseOnly)
	{
		try
		{
			if(pauseOnly)
			{
				player.stop();
			}
			else
			{
				if(player.getState() == Player.STARTED)
				{
					player.stop();
				}

				if(player.getState() == Player.PREFETCHED)
				{
					player.deallocate();
				}

				player.close();
				currentSound = -1;
				player = null;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * With paused false, the player is closed and the stream for index is rewound, so the next
	 * playSound starts that sound from the beginning.
	 */
	private static void pauseSound(int index, boolean paused)
	{
		try
		{
			if(index > -1)
			{
				if(paused)
				{
					if(player != null)
					{
						player.stop();
					}
				}
				else
				{
					if(player != null)
					{
						player.close();
					}

					player = null;
					soundStreams[index].reset();
					currentSound = -1;
				}
			}
			else
			{
				player.deallocate();
			}
		}
		catch(Exception e)
		{
		}

	}

	/**
	 * When the canvas shows again, the music that was playing before hiding resumes, input is
	 * cleared and all layers are marked for redraw.
	 */
	public final void showNotify()
	{
		if(wasPlaying)
		{
			playSound(hiddenSound);
		}

		clearInput();
		if(state == 12)
		{
			menuSel = 0;
		}

		layoutDirty = true;
		needRedraw = true;
		hudDirty = true;
	}

	/**
	 * Hiding the canvas stops sound and moves play, dialog, cutscene and state 31 to the pause
	 * menu. It saves what the pause menu needs to resume exactly there.
	 */
	public final void hideNotify()
	{
		if(player != null)
		{
			this.wasPlaying = player.getState() == Player.STARTED;
		}

		hiddenSound = currentSound;
		clearInput();
		pauseSound(pendingSound, false);
		if(state == 11 || state == 31 || state == 20 || state == 19)
		{
			savedSubState = subState;
			resumePrevState = prevState;
			resumeState = state;
			setState(12);
		}

		if(wasPlaying)
		{
			pendingSound = hiddenSound;
		}

	}

	/**
	 * Cutscene scripts always come from entry 6 of "/c": a count, then length-prefixed scripts
	 * indexed by lineIndex - 1.
	 */
	private static void loadCutsceneScripts()
	{
		try
		{
			DataInputStream in;
			cutsceneCount = (in = openArchiveEntry("/c", 6)).readShort();
			cutsceneScripts = new byte[cutsceneCount][];

			for(int i = 0; i < cutsceneCount; i++)
			{
				short dataSize = in.readShort();
				cutsceneScripts[i] = new byte[dataSize];
				in.readFully(cutsceneScripts[i], 0, dataSize);
			}

			closeStream(in);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Runs one frame of an in-level cutscene from the focused actor's cutscene script, made of
	 * 8-byte commands. Byte 0 is 0 for a camera move and anything else for an actor action. Byte 1
	 * is 0 to start a group, -1 to join the previous command and -2 once applied. Byte 2 is the
	 * frames left. Bytes 3 and 4 are the target in 16 px units, or the actor slot and animation.
	 * Byte 5 is the facing. Commands are changed in place, so a loaded script plays once.
	 */
	private static void runCutsceneStep()
	{
		clearInput();
		if(cutsceneScript == null)
		{
			if(cutsceneScripts == null || focusActor == null)
			{
				return;
			}

			// The focused actor's lineIndex picks its script. Scripts are edited in place, so each
			// one plays once per stage load.
			cutsceneScript = cutsceneScripts[focusActor.lineIndex - 1];
			cutscenePos = 0;
			stateTimer = 0;
		}

		int idx;
		// Commands whose frame count reached 0 are finished and skipped. cutscenePos remembers the
		// first unfinished one.
		for(idx = cutscenePos * 8; idx < cutsceneScript.length && cutsceneScript[idx + 2] == 0; idx += 8)
		{
			++cutscenePos;
		}

		// When every command is finished, control goes back to play.
		if(idx >= cutsceneScript.length)
		{
			skippingCutscene = false;
			cutsceneScript = null;
			// If the focused actor faces left at the end, control passes to the first other spy.
			// That actor becomes the player and the camera target.
			if(focusActor.facingLeft)
			{
				int i = 0;
				while(i < actorTotal)
				{
					Actor a;
					if((a = actors[i]).kind != Actor.SPY || a == Actor.player)
					{
						i++;
						continue;
					}

					Actor.player.remove(true);
					Actor.player = a;
					cameraTarget = a;
					Actor.player.depth = 60;
					Actor.player.lives = 4;
					actorsRemoved = false;
					Actor.chosenSpy = a.variant;
					break;
				}

				for(int j = 0; j < actorTotal; j++)
				{
					Actor a;
					if((a = actors[j]).kind == Actor.CHECKPOINT && a != Actor.lastCheckpoint)
					{
						a.remove(true);
						break;
					}
				}
			}

			// The state is set directly, not through setState, so the input and subState of the
			// running play state are kept.
			state = 11;
			Actor.player.resetState();
			// Trigger 19 puts the player back on its ride with animation 19. Any other trigger
			// resets the player to animation 0.
			if(Actor.player.trigger == 19)
			{
				Actor.player.ride.setAnimation(8, false);
				Actor.player.ride.lives = 10;
				Actor.player.anim = 19;
			}
			else
			{
				Actor.player.anim = 0;
			}

			viewDirty = true;
			cameraTarget.walkedLeft = cameraTarget.facingLeft;
			focusActor.talking = false;
			focusActor.done = true;
			focusActor = null;
			return;
		}

		// Each command is 8 bytes; commands of the same step run once the letterbox bars are in place.
		for(int step = 0; idx < cutsceneScript.length && (cutsceneScript[idx + 1] == step || cutsceneScript[idx + 1] <= -1) && 13 * stateTimer >= 53; step = -1, idx += 8)
		{
			// A group is one command with byte 1 equal to 0 followed by commands at -1 or -2.
			// Commands already applied (-2) keep being visited so that their frame counts run
			// down.
			if(cutsceneScript[idx + 0] == 0)
			{
				if(cutsceneScript[idx + 3] == -1)
				{
					stepX = 0;
					stepY = 0;
				}
				else
				{
					// The camera target is recomputed from the current position and the frames
					// left. For example, moving from x 160 to 320 over 8 frames gives steps of 20,
					// and after one frame 140 over 7 frames is still 20.
					targetX = (cutsceneScript[idx + 3] & 255) * 16;
					targetY = (cutsceneScript[idx + 4] & 255) * 16;
					if(cutsceneScript[idx + 2] != 0)
					{
						stepX = (targetX - cameraX) / cutsceneScript[idx + 2];
						stepY = (targetY - cameraY) / cutsceneScript[idx + 2];
					}
					else
					{
						stepX = targetX - cameraX;
						stepY = targetY - cameraY;
					}

					stepsLeft = cutsceneScript[idx + 2];
				}
			}
			else
			{
				byte actorIndex = cutsceneScript[idx + 3];
				// Byte 1 above -2 means the action has not been applied yet, and the actor must be
				// live.
				if(cutsceneScript[idx + 1] > -2 && actorSlots[actorIndex] != -1)
				{
					if(cutsceneScript[idx + 5] == 1)
					{
						actors[actorSlots[actorIndex]].facingLeft = true;
						if(actors[actorSlots[actorIndex]].kind == Actor.TALKER)
						{
							setState(19);
						}
					}
					else
					{
						actors[actorSlots[actorIndex]].facingLeft = false;
					}

					actors[actorSlots[actorIndex]].setAnimation(cutsceneScript[idx + 4], true);
					if(actors[actorSlots[actorIndex]].kind == Actor.TALKER)
					{
						actors[actorSlots[actorIndex]].setAnimation(40, true);
					}

					if((actors[actorSlots[actorIndex]].flags & 6) != 0)
					{
						actors[actorSlots[actorIndex]].applyFlags();
					}

					--actors[actorSlots[actorIndex]].pendingActions;
				}
			}

			// Every visited command spends one frame and is marked applied.
			--cutsceneScript[idx + 2];
			cutsceneScript[idx + 1] = -2;
		}

		stepActors();
		// The pan stops after its last frame or when both steps are 0.
		if(stepX == 0 && stepY == 0 || stepsLeft <= 0)
		{
			if(stepsLeft <= 0)
			{
				stepX = 0;
				stepY = 0;
			}
		}
		else
		{
			cameraX += stepX;
			cameraY += stepY;
			--stepsLeft;
		}

		if(!skippingCutscene)
		{
			drawMapAt(screenGfx, cameraX, cameraY);
			drawActors();
		}
		else
		{
			// While skipping, actors advance without being drawn.
			for(int i = 0; i < actorTotal; ++i)
			{
				actors[i].tick();
			}
		}

		drawHud();
		screenGfx.setColor(0);
		screenGfx.setClip(0, 0, SCRW, SCRH);
		screenGfx.fillRect(0, 0, SCRW, 13 * stateTimer);
		screenGfx.fillRect(0, SCRH - 13 * stateTimer, SCRW, 13 * stateTimer);
		drawPrompt();
		// The letterbox bars grow 13 px per frame. Commands wait until the bars reach 53 px, which
		// is stateTimer 5 (65 px), and cutscenePos restarts while they grow.
		if(13 * stateTimer < 53)
		{
			++stateTimer;
			cutscenePos = 0;
		}
	}

	/**
	 * Brings the back buffer up to date for a view at (cx, cy), redrawing only the tile columns or
	 * rows that came into view, then copies the view out of the wrapped buffer.
	 */
	private static void drawMapAt(Graphics target, int cx, int cy)
	{
		int tileX0 = cx / TILE_SIZE;
		int tileX1 = (cx + SCRW) / TILE_SIZE;
		int tileY0 = cy / TILE_SIZE;
		int tileY1 = (cy + VIEWH) / TILE_SIZE;

		if(viewDirty)
		{
			viewDirty = false;
			drawTileRect(tileX0, tileY0, tileX1, tileY1);
			viewTileX0 = tileX0;
			viewTileY0 = tileY0;
			viewTileX1 = tileX1;
			viewTileY1 = tileY1;
		}

		if(tileX0 != viewTileX0 || tileX1 != viewTileX1)
		{
			if(tileX1 > viewTileX1)
			{
				drawTileRect(viewTileX1 + 1, tileY0, tileX1, tileY1);
			}
			else if(tileX0 < viewTileX0)
			{
				drawTileRect(tileX0, tileY0, viewTileX0 - 1, tileY1);
			}

			viewTileX0 = tileX0;
			viewTileX1 = tileX1;
		}

		if(tileY0 != viewTileY0 || tileY1 != viewTileY1)
		{
			if(tileY1 > viewTileY1)
			{
				drawTileRect(tileX0, viewTileY1 + 1, tileX1, tileY1);
			}
			else if(tileY0 < viewTileY0)
			{
				drawTileRect(tileX0, tileY0, tileX1, viewTileY0 - 1);
			}

			viewTileY0 = tileY0;
			viewTileY1 = tileY1;
		}

		// The back buffer wraps around, so the view is copied in up to four pieces.
		int x0 = cx % bufferW;
		int y0 = cy % bufferH;
		int x1 = (cx + SCRW) % bufferW;
		int y1 = (cy + VIEWH) % bufferH;
		// For example, cx 250 gives x0 250 and x1 490 % 288 = 202. Since x1 < x0, a 38 px strip is
		// taken from buffer x 250 and the remaining 202 px from buffer x 0.
		if(x1 > x0)
		{
			if(y1 > y0)
			{
				drawViewport(target, x0, y0, SCRW, VIEWH, 0, 0);
			}
			else
			{
				drawViewport(target, x0, y0, SCRW, VIEWH - y1, 0, 0);
				drawViewport(target, x0, 0, SCRW, y1, 0, VIEWH - y1);
			}
		}
		else if(y1 > y0)
		{
			drawViewport(target, x0, y0, SCRW - x1, VIEWH, 0, 0);
			drawViewport(target, 0, y0, x1, VIEWH, SCRW - x1, 0);
		}
		else
		{
			drawViewport(target, x0, y0, SCRW - x1, VIEWH - y1, 0, 0);
			drawViewport(target, x0, 0, SCRW - x1, y1, 0, VIEWH - y1);
			drawViewport(target, 0, y0, x1, VIEWH - y1, SCRW - x1, 0);
			drawViewport(target, 0, 0, x1, y1, SCRW - x1, VIEWH - y1);
		}

	}

	/**
	 * Draws back then front tiles for the inclusive tile rectangle, wrapping the destination
	 * inside the buffer. Value 255 is empty, and tiles outside the map are not drawn, so the
	 * buffer keeps what it held there.
	 */
	private static void drawTileRect(int tileX0, int tileY0, int tileX1, int tileY1)
	{
		int startX = tileX0 * TILE_SIZE % bufferW;
		int y = tileY0 * TILE_SIZE % bufferH;

		for(int ty = tileY0; ty <= tileY1; ty++)
		{
			int x = startX;

			for(int tx = tileX0; tx <= tileX1; tx++)
			{
				for(int layer = 0; layer < 2; layer++)
				{
					int index = tileIndex(tx, ty);
					if(index < 0)
					{
						continue;
					}

					int tile = mapLayers[layer][index] & 255;
					if(tile == 255)
					{
						continue;
					}

					// The low 7 bits select the tile in the sheet. For example, frame 13 on a
					// 10-column sheet is taken from (72, 24).
					int frame = tile & 127;
					byte cols = tileCols[layer];
					int srcY = frame / cols * TILE_SIZE;
					int srcX = frame % cols * TILE_SIZE;
					int transform = 0;
					// The high bit mirrors the tile horizontally.
					if((mapLayers[layer][index] & 128) != 0)
					{
						transform = 2;
					}

					bufferGfx.drawRegion(tileImages[layer], srcX, srcY, TILE_SIZE, TILE_SIZE, transform, x, y, Graphics.TOP | Graphics.LEFT);
				}

				x += TILE_SIZE;
				if(x >= bufferW)
				{
					x -= bufferW;
				}
			}

			y += TILE_SIZE;
			if(y >= bufferH)
			{
				y -= bufferH;
			}
		}

	}

	/**
	 * The clip and offset place buffer point (x, y) at (dstX, dstY) on the target.
	 */
	private static void drawViewport(Graphics target, int x, int y, int width, int height, int dstX, int dstY)
	{
		target.setClip(dstX, dstY, width, height);
		target.drawImage(backBuffer, dstX - x, dstY - y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws an outlined frame. The frame is drawn at the four 1 px offsets in the outline palette,
	 * then in the centre in the main palette. For layer 7 the font palette is switched; for any
	 * other id, layer 8's palette is switched.
	 */
	public static void drawFrame(int spriteId, int frame, int x, int y, int color, int outlineColor)
	{
		if(spriteId == 7)
		{
			setFontMode(outlineColor);
		}
		else
		{
			spriteLayers[8].setPalette(outlineColor);
		}

		spriteLayers[spriteId].drawFrame(screenGfx, frame, x, y + 1, 0);
		spriteLayers[spriteId].drawFrame(screenGfx, frame, x, y - 1, 0);
		spriteLayers[spriteId].drawFrame(screenGfx, frame, x - 1, y, 0);
		spriteLayers[spriteId].drawFrame(screenGfx, frame, x + 1, y, 0);
		if(spriteId == 7)
		{
			setFontMode(color);
		}
		else
		{
			spriteLayers[8].setPalette(color);
		}

		spriteLayers[spriteId].drawFrame(screenGfx, frame, x, y, 0);
	}
}
