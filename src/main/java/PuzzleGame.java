/*
 * Runs a tile-based growing-and-trading game on a 176 by 208 screen: update() and render()
 * dispatch on MainCanvas.state, each open method switches that state and builds its screen's draw
 * descriptors, and the matching update and paint methods then run every frame until another state
 * is set. In play (state 1) the player and every map object are short[] draw descriptors whose
 * slots from 16 up hold game data, while tileGrid and timers mirror each map cell. A frame clock
 * rolls days, and each new day passes through the night screen, which rolls the three-day
 * forecast, reprices goods, applies the day's event and ages objects. Item counts live in stock
 * and reserve, gold changes in the market, and saveGame and loadGame write and read the whole
 * state in one fixed order. The public drawSpecial, drawGauge and drawText methods draw live
 * values chosen by a kind number at a given position, and the shared selection cursor is reset by
 * each screen that uses it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import websurf.mobile.Storage;
import websurf.mobile.nokia.n60m2.MainCanvas;

public final class PuzzleGame extends GameBase {

	/**
	 * Loads the level file, holds the tile layer, scroll position and pixel size, and paints the
	 * visible part; game code mirrors its layer 0 in tileGrid and writes each change to both.
	 */
	TileMap map;
	/**
	 * Persistent record text loaded once by init. Flags and integers are read from and written
	 * into it by index (0 for sound, 30 to 40 for scores, 50 to 52 for save-slot flags), and
	 * Storage.save writes it back after each change.
	 */
	static String recordData;
    Font font;
    AnimationPlayer animations;
    /**
     * Frame per tool slot, indexed by player[24]. A value above 10 marks the slot disabled, and
     * handleInput and dispatchAction skip such slots. Until updateTileIndex first runs, every slot
     * shows its own index and all are enabled.
     */
    short[] tileIndex = { 0, 1, 2, 3, 4,
			  5, 6, 7, 8, 9,
			  10 };
    /**
     * Per item row, the low and high bounds that randomizeStats draws each day's sell price from.
     * Its 25 rows share one row numbering with prices, stock and reserve.
     */
    static final short[][] priceRanges = { { 5, 7 }, { 9, 11 }, { 7, 9 },
					  { 10, 12 }, { 12, 14 }, { 15, 18 },
					  { 19, 21 }, { 90, 120 }, { 2, 3 },
					  { 4, 5 }, { 3, 4 }, { 5, 6 },
					  { 5, 7 }, { 7, 8 }, { 8, 9 },
					  { 10, 20 }, { 100, 200 }, { 100, 200 },
					  { 200, 300 }, { 100, 200 }, { 100, 200 },
					  { 100, 200 }, { 100, 200 }, { 100, 200 },
					  { 100, 200 } };
    /**
     * Per item row, column 0 is the sell price and column 1 the buy price; panelMode picks the
     * column in the market screens.
     */
    short[][] prices = new short[25][2];
    /**
     * Per item row: [0] the count held, [1] a per-row value and [2] the icon frame drawn for it.
     * For rows 0 to 6 the [1] value is the animation a planted object uses; for tool rows it
     * counts remaining uses, and -1 never drops and so is never used up. updatePlayer picks
     * harvest reach from [2].
     */
    short[][] stock = { { 0, 12, 0 }, { 0, 13, 1 }, { 0, 14, 2 },
			{ 0, 15, 3 }, { 0, 16, 4 }, { 0, 17, 5 },
			{ 0, 18, 6 }, { 0, 20, 7 }, { 0, 19, 8 },
			{ 0, 19, 8 }, { 0, 19, 8 }, { 0, 19, 8 },
			{ 0, 19, 8 }, { 0, 19, 8 }, { 0, 19, 8 },
			{ 0, 19, 18 }, { 0, -1, 9 }, { 0, 3, 10 },
			{ 0, 10, 11 }, { 0, -1, 12 }, { 0, -1, 13 },
			{ 0, -1, 14 }, { 0, -1, 15 }, { 0, 10, 16 },
			{ 0, -1, 17 } };
    static final int[][] growingMonths = { { 1, 2, 3, 4, 5, 6 }, { 4, 5, 6 },
					  { 0 }, { 0 }, { 0 },
					  { 6, 7, 8, 9, 10, 11, 12 },
					  { 6, 7, 8, 9 } };
    /**
     * Per object type 0 to 6: three ages at which the object advances a frame, where [1] is also
     * the minimum age to harvest and [2] the age for a full yield, then [3] the full yield. Type 0
     * ({2, 4, 5, 2}) changes frame at ages 2, 4 and 5, yields 1 at age 4 and 2 from age 5.
     */
    static final int[][] thresholds = { { 2, 4, 5, 2 }, { 2, 4, 5, 4 },
					{ 2, 4, 5, 2 }, { 3, 5, 6, 2 },
					{ 3, 5, 7, 2 }, { 2, 3, 5, 2 },
					{ 2, 3, 5, 4 } };
    /**
     * Per item row, [0] is the count kept in the warehouse; the warehouse screen moves whole
     * counts between this table and stock. Both columns are written by saveGame.
     */
    short[][] reserve = { { 0, 0 }, { 0, 1 }, { 0, 2 },
			  { 1, 3 }, { 1, 4 }, { 1, 5 },
			  { 1, 6 }, { 1, 7 }, { 1, 8 },
			  { 1, 8 }, { 2, 8 }, { 4, 8 },
			  { 4, 8 }, { 4, 8 }, { 4, 8 },
			  { 4, 18 }, { 4, 9 }, { 4, 10 },
			  { 4, 11 }, { 4, 12 }, { 4, 13 },
			  { 4, 14 }, { 4, 15 }, { 4, 16 },
			  { 4, 17 } };
    /**
     * For each popup kind, the steps it shows: each step is {popup frame, string table row, string
     * index}, and setPopupText splits each step's string into pieces that fit the popup.
     */
    static final int[][][] popupScripts = { { { 1, 12, 0 } },
					     { { 0, 12, 8 }, { 1, 12, 9 } },
					     { { 1, 12, 12 } },
					     { { 1, 13, 0 }, { 1, 13, 1 }, { 1, 13, 2 },
						 { 1, 13, 3 }, { 1, 13, 4 }, { 1, 13, 5 } },
					     { { 1, 14, 0 }, { 1, 14, 1 }, { 1, 14, 2 },
						 { 1, 14, 3 }, { 1, 14, 4 }, { 1, 14, 5 } } };
    /**
     * Indexed by action (player[17], 0 to 13) and then facing (0 to 3), giving the player's
     * animation frame and the play mode passed to initDrawDesc.
     */
    static final int[][][] frameTable = { { { 27, 1 }, { 28, 1 }, { 26, 1 }, { 25, 1 } },
						  { { 2, 2 }, { 3, 2 }, { 1, 2 }, { 0, 2 } },
						  { { 6, 1 }, { 7, 1 }, { 5, 1 }, { 4, 1 } },
						  { { 10, 1 }, { 11, 1 }, { 9, 1 }, { 8, 1 } },
						  { { 12, 1 }, { 12, 1 }, { 12, 1 }, { 12, 1 } },
						  { { 15, 1 }, { 16, 1 }, { 14, 1 }, { 13, 1 } },
						  { { 19, 1 }, { 20, 1 }, { 18, 1 }, { 17, 1 } },
						  { { 23, 1 }, { 24, 1 }, { 22, 1 }, { 21, 1 } },
						  { { 31, 1 }, { 32, 1 }, { 30, 1 }, { 29, 1 } },
						  { { 27, 1 }, { 28, 1 }, { 26, 1 }, { 25, 1 } },
						  { { 10, 1 }, { 11, 1 }, { 9, 1 }, { 8, 1 } },
						  { { 2, 2 }, { 3, 2 }, { 1, 2 }, { 0, 2 } },
						  { { 10, 1 }, { 11, 1 }, { 9, 1 }, { 8, 1 } },
						  { { 27, 1 }, { 28, 1 }, { 26, 1 }, { 25, 1 } } };

    /**
     * Calendar as {year, month, day, tick}: advanceClock adds one tick per play frame, a day lasts
     * 600 ticks, a month 30 days and a year 12 months.
     */
    int[] date = new int[4];
    int gold = 300;
    /**
     * Player draw descriptor. Beyond its drawing slots it holds [16] facing (0 left, 1 right, 2
     * up, 3 down, by the way moveObject moves), [17] current action, [18]/[19] tile column and
     * row, [20]/[21] pixel offset inside that tile, [24] tool slot and [25] held item row.
     */
    short[] player;
    short[] overlay;
    short[] playerSprite;
    /**
     * Three days of forecast, today first; each day is {item, direction, event, event item}, with
     * -1 meaning none. rollForecastDay shifts the queue by one day.
     */
    int[][] forecast = new int[3][4];
    short[] hintSprite;
    short[] flashSprite;
    boolean firstRun = true;
    /**
     * Copy of map layer 0 per cell, read by the game rules so they need not ask the map.
     * loadObjects writes -8, -9 or -10 under building objects, which isWallAt treats as blocked
     * and tryOpenBuilding opens.
     */
    int[][] tileGrid;
    int cols;
    int rows;
    /**
     * Per-cell countdown: positive values are counted down once per night by updateTimers, while
     * 0, -1, -3 and -4 are markers it leaves alone.
     */
    int[][] timers;
    /**
     * Effect descriptors for type 7 objects, rebuilt by ageObjects and loadGame; each object
     * stores the position of its entry here in [22], in pestEffects in [23] and in fruitEffects in
     * [24].
     */
    Vector insectEffects = new Vector();
    Vector pestEffects = new Vector();
    Vector fruitEffects = new Vector();
    /**
     * Every object on the current map, each a draw descriptor with type [16], tile column [17],
     * tile row [18], age in nights [19], and [20] to [24] used by type 7. Many loops walk it from
     * the end so removeElementAt does not skip an element.
     */
    Vector objects = new Vector();
    short[] shopSprite;
    String message;
    /**
     * Cursor shared by every menu-like screen; each open method resets it, and in the buy list -1
     * stands for the fixed-price guide entry.
     */
    int selection = 0;
    short[] pointer;
    short[] warehouseSprite;
    /**
     * Which warehouse list has focus: 0 the reserve list, 1 the stock list.
     */
    int menuMode = 0;
    /**
     * Row of reserve under the warehouse cursor.
     */
    int itemSelect = 0;
    /**
     * Row of stock under the warehouse cursor.
     */
    int levelSelect = 0;
    short[][] digitSprites;
    short[] inventorySprite;
    short[] digitSprites2;
    short[] selectorSprite;
    /**
     * Number of stock rows with a positive count, which bounds the inventory cursor.
     */
    int boughtCount = 0;
    /**
     * State a screen was opened from, so the inventory and load screens know whether to return to
     * play, the shop or the menu.
     */
    int savedMode = 0;
    short[][] toolIconSprites = new short[11][];
    short[] toolScreenSprite;
    short[] actionSprite;
    /**
     * Which of the three save slots hold data, refreshed from the record flags when the load
     * screen opens and set after a successful save.
     */
    boolean[] slotSaved = { false, false, false };
    short[] infoSprite;
    /**
     * Level 0 to 2; it is passed to map.load, offsets the starting year from 2006 and selects the
     * goal checkCalendar tests.
     */
    int stage = 0;
    short[] nightSprite;
    short[] marketSprite;
    /**
     * 0 for selling, 1 for buying; used as the prices column.
     */
    int panelMode;
    /**
     * Market panel frame: 0 and 1 the two buy pages, 2 the guide entry, 3 the sell list.
     */
    int panelIndex = 0;
    int amount = 0;
    int count = 0;
    /**
     * 0 until the guide is bought for 200 gold in the buy list; once set, the shop shows today's
     * forecast instead of a fixed message.
     */
    short hasGuide = 0;
    short[] popupSprite;
    String dialogText;
    /**
     * -1 for the paid forecast popup, otherwise the index into popupScripts.
     */
    int dialogKind = 0;
    int[] textLayout;
    String[] textParts;
    int dialogType;
    short[] noticeSprite;
    String noticeText;
    short[] settingsSprite;
    /**
     * Pieces of popup text, each {frame, string table row, string index, start, end}; selection
     * walks through them one per confirm press.
     */
    int[][] textRuns;
    Vector menuItems2;
    /**
     * Set when play is left for the menu, which then offers an entry that returns to play; cleared
     * after the final stage.
     */
    boolean hasContinue = false;
    short[] menuSprite;
    /**
     * Main menu cursor, first visible entry, number of visible rows and number of entries.
     */
    int menuIndex;
    int visibleRows;
    int scrollOffset;
    int menuCount;
    short[] listSprite;
    int[] listLayout;
    int[] listLayout2;
    short[] resultSprite;
    short[] scoresSprite;
    /**
     * Ten stored scores plus slot 10, which saveScores fills with the current gold before sorting.
     */
    int[] scores = new int[11];
    /**
     * Scroll position reused by the scores screen, the stock list and both market lists; each
     * drawer adjusts it to keep its cursor in view.
     */
    int scrollScore;
    int pending = 0;
    boolean soundOn2;
    int scrollX = 0;
    int scrollY = 0;
    /**
     * Index of the current gold in the sorted scores, set by saveScores; 10 until then.
     */
    int bestRank = 10;
    Random rng = new Random();
    /**
     * Counts paintLoading calls so the busy screen appears only after several.
     */
    int loadingFrames = 0;

    public PuzzleGame(MIDlet midlet) {
		super(midlet);
    }

    /**
     * Sets up animations and map, sounds, the stored record and the sound setting, then opens the
     * menu. Storage.load must come before getFlag reads flag 0, which is passed true as its last
     * argument.
     */
    public final void init() {
		MainCanvas.state = 0;
		this.animations = new AnimationPlayer(this);
		this.animations.loadImages((byte[]) null);
		this.map = new TileMap(this.animations, 0, 0, 0, 0, 176, 208,
				new int[]{8}, new int[]{8}, 0);
		this.animations.loadAnimation("/res/game.jAni");

		this.loadSounds(GameBase.soundPaths);
		recordData = Storage.load();

		this.setVolume(GameBase.volume);
		this.soundOn2 = Storage.getFlag(recordData, 0, true);
		this.setSoundOn(this.soundOn2);
		this.animations.loadAnimation("/res/game.jAni");
		this.animations.setClip(0, 0, 176, 208);
		this.setFramePeriod(GameBase.framePeriod);
		// Ends in the main menu, state 5.
		openMenuList();
	}

    /**
     * Applies today's event, forecast[0][2]. Event 1 removes every object of type 0 to 7; event 2
     * removes types 0 to 6 still showing frame 0; event 3 turns every tile 3 into tile 4 with a
     * three-night timer; event 4 removes half the type 7 objects, rounded down. Event 0 doubles a
     * harvest instead and is handled in harvestAt, and -1 does nothing.
     */
    private void applyEvent() {
	if (this.forecast[0][2] == 1) {
	    for (int i = objects.size() - 1; i >= 0; i--) {
		short[] obj;
		if ((obj = (short[]) objects.elementAt(i))[16] > 7
		    || obj[16] < 0) {
		    continue;
		}
		objects.removeElementAt(i);
	    }
	    return;
	}
	if (this.forecast[0][2] == 2) {
	    for (int i = objects.size() - 1; i >= 0; i--) {
		short[] obj;
		if ((obj = (short[]) objects.elementAt(i))[16] >= 7
		    || obj[16] < 0 || obj[4] != 0) {
		    continue;
		}
		objects.removeElementAt(i);
	    }
	    return;
	}
	if (this.forecast[0][2] == 3) {
	    for (int tx = 0; tx < this.cols; tx++) {
		for (int ty = 0; ty < this.rows; ty++) {
		    this.tryApplyTile(tx, ty, 4);
		}
	    }
	    // tryApplyTile does not repaint for tile 4, so the buffer is repainted once here after the
	    // loop.
	    this.map.paintBuffer();
	    return;
	}
	if (this.forecast[0][2] == 4) {
	    // Positions are stored as decimal strings and parsed back. The list is rebuilt after every
	    // removal because removing shifts the positions of later objects. With 5 type 7 objects,
	    // half is 2, so two random ones go.
	    Vector vector = collectIndicesByType(7);
	    int half = vector.size() >> 1;
	    for (int i = 0; i < half; i++) {
		int position = Integer.parseInt((String) vector
					  .elementAt(randomInt(vector.size())));
		objects.removeElementAt(position);
		vector.removeAllElements();
		vector = collectIndicesByType(7);
	    }
	}
    }
    
    /**
     * Returns the positions in objects of all objects of the given type, as strings, in ascending
     * order.
     */
    private Vector collectIndicesByType(int type) {
		Vector vector = new Vector();
		for (int i = 0; i < objects.size(); i++) {
			short[] obj;
			if ((obj = (short[]) objects.elementAt(i))[16] == type) {
				vector.addElement(Integer.toString(i));
			}
		}
		return vector;
    }
    
    /**
     * Disables every tool slot except 2, 3 and 9 by giving it a value above 10. It then enables
     * the one slot that belongs to the held item player[25]. This must agree with
     * selectToolForItem, which picks the same slot for each item. Held item 7 enables no
     * extra slot.
     */
    private void updateTileIndex() {
		// Slots 2, 3 and 9 keep their own frame; every other slot gets a distinct value from 11 to
		// 18, which marks it disabled.
		tileIndex = new short[] { 11, 12, 2, 3, 13,
			14, 15, 16, 17, 9,
			18 };
		short item;
		if ((item = player[25]) < 7 && item >= 0) {
		   tileIndex[5] = 5;
		   return;
		}
		if (item >= 8 && item <= 14) {
		   tileIndex[10] = 10;
		   return;
		}
		if (item == 15) {
		   tileIndex[4] = 4;
		   return;
		}
		if (item == 16) {
		    tileIndex[8] = 8;
		    return;
		}
		// The nested tests send items 17 and 18 to slot 0, 19 and 20 to slot 6, 21 and 22 to slot
		// 1, and 23 and 24 to slot 7; any other value leaves only the three fixed slots.
		if (item != 17 && item != 18) {
		   if (item != 19 && item != 20) {
			    if (item != 21 && item != 22) {
					if (item == 23 || item == 24) {
						tileIndex[7] = 7;
					}
					return;
			    }
			      tileIndex[1] = 1;
			      return;
			}
			tileIndex[6] = 6;
			return;
		}
		tileIndex[0] = 0;
    }
    
    /**
     * Clears all three days to -1 and then rolls three times; each roll shifts the queue, so after
     * three rolls every day holds a fresh draw.
     */
    private void resetForecast() {
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 4; j++) {
			    forecast[i][j] = -1;
			}
		}
		for (int i = 0; i < 3; i++) {
			rollForecastDay();
		}
    }
    
    /**
     * Each sell price is low + randomInt(high - low), so it lies in low..high-1; with {5, 7} it is
     * 5 or 6. Today's move in forecast[0] then doubles (direction 0) or halves (direction 1)
     * the price of its item. Column 1, the buy price used when panelMode is 1, is twice the sell
     * price for rows 0 to 6 and equal to it for the rest, so a sell price of 6 gives a buy price
     * of 12.
     */
    private void randomizeStats() {
		for (int i = 0; i < prices.length; i++) {
			prices[i][0] = (short) (priceRanges[i][0] + randomInt(priceRanges[i][1] - priceRanges[i][0]));
		}
		// -1 means no price move today. The move is applied before the buy column is derived, so a
		// doubled sell price also doubles the buy price.
		if (forecast[0][0] != -1) {
			if (forecast[0][1] == 0) {
			    prices[forecast[0][0]][0] = (short) (prices[forecast[0][0]][0] << 1);
			} else if (forecast[0][1] == 1) {
			    prices[forecast[0][0]][0] = (short) (prices[forecast[0][0]][0] >> 1);
			}
	    }
	    for (int i = 0; i < prices.length; i++) {
			if (i < 7) {
			    prices[i][1] = (short) (prices[i][0] * 2);
			} else {
			    prices[i][1] = prices[i][0];
			}
	    }
    }
    
    // Shifts the three-day forecast queue and rolls a new last day.
    private void rollForecastDay() {
		int roll = randomInt(32);
		int item = -1;
		int direction = -1;
		int eventItem = -1;
		// Half of the 32 outcomes carry a price move: item is roll % 8 and direction roll / 8, so
		// roll 13 halves item 5 and roll 2 doubles item 2.
		if (roll < 16) {
			item = roll % 8;
			direction = roll / 8;
		}
		int eventRoll;
		int event;
		// Only 5 of 64 outcomes set an event, numbered 0..4. Event 0 also picks an item 0..7 whose
		// harvest doubles.
		if ((eventRoll = randomInt(64)) >= 5) {
			event = -1;
			eventItem = -1;
		} else {
			event = eventRoll;
			if (eventRoll == 0) {
			    eventItem = randomInt(8);
			}
		}
		// Rotates the three arrays instead of allocating, reusing the oldest one for the new last
		// day.
		int[] oldest = forecast[0];
		forecast[0] = forecast[1];
		forecast[1] = forecast[2];
		forecast[2] = oldest;
		forecast[2][0] = item;
		forecast[2][1] = direction;
		forecast[2][2] = event;
		forecast[2][3] = eventItem;
    }
    
    /**
     * Places the player at a tile's top-left pixel with the idle frame for the given facing, idle
     * action 0, zero in-tile offsets, tool slot 0 and held item row 0.
     */
    private void createPlayer(int tx, int ty, short dir) {
		player = animations.newSizedDrawDesc(
				tx * TileMap.tileSize[0], ty
						* TileMap.tileSize[1], 1,
				frameTable[0][dir][0],
				frameTable[0][dir][1], 0, -1, 0, 10);
		player[17] = 0;
		player[16] = dir;
		player[18] = (short) tx;
		player[19] = (short) ty;
		player[20] = 0;
		player[21] = 0;
		player[24] = 0;
		player[25] = 0;
    }
    
    /**
     * Empties both count columns and then sets the starting kit: one each of stock rows 16, 17,
     * 19, 21 and 23, and four each of reserve rows 10, 11 and 12.
     */
    private void resetCounters() {
		for (int i = 0; i < stock.length; i++) {
			stock[i][0] = 0;
		}
		for (int i = 0; i < reserve.length; i++) {
			reserve[i][0] = 0;
		}
		stock[16][0] = 1;
		stock[17][0] = 1;
		stock[19][0] = 1;
		stock[21][0] = 1;
		stock[23][0] = 1;
		reserve[10][0] = 4;
		reserve[11][0] = 4;
		reserve[12][0] = 4;
    }
    
    /**
     * Order matters here. cols and rows come from the loaded map, and initTiles must precede
     * loadObjects. player[24] must be set before playerSprite reads it. forecast must be filled
     * before randomizeStats reads today's move.
     */
    private void startNewGame() {
		// Switches straight to play; the whole world below is rebuilt before the next update runs.
		MainCanvas.state = 1;
		insectEffects.removeAllElements();
		pestEffects.removeAllElements();
		fruitEffects.removeAllElements();
		objects.removeAllElements();
		tileGrid = null;
		timers = null;
		map.releaseBuffer();
		stage = 0;
		stopMusic();
		playMusicForMonth(1);
		// The level file path is fixed, and stage is passed as the level number.
		map.load((new StringBuffer()).append("/res/")
		     .append(176)
		     .append("x")
		     .append(220)
		     .append(".jMef")
		     .toString(), stage);
		// Grid size in whole tiles, by integer division of the map's pixel size.
		cols = map.mapPixelSize[0] / TileMap.tileSize[0];
		rows = map.mapPixelSize[1] / TileMap.tileSize[1];
		map.position[0] = 0;
		map.position[1] = 0;
		map.releaseBuffer();
		map.setPosition(map.position[0], map.position[1]);
		// Gold and the guide flag are reset only here, not in restartLevel.
		gold = 300;
	 	hasGuide = 0;
	 	initTiles(0);
	 	createPlayer(5, 5, (short) 0);
	 	loadObjects();
	 	resetCounters();
	 	overlay = animations.newDrawDesc(0, 0, 25,
				 0, 1, 0, -1, 0);
	 	playerSprite = animations.newDrawDesc(0, 0, 26,
				   tileIndex[player[24]], 1, 0,
				   -1, 0);
	 	hintSprite = animations.newDrawDesc(0, 0, 6, 0, 1,
					0, -1, 0);
	 	flashSprite = animations.newDrawDesc(0, 0, 6, 1,
				     1, 0, -1, 0);
	 	// Year 2006 plus stage, first day of the first month at tick 0; checkCalendar compares
	 	// against these years.
	 	date = (new int[] {     2006 + stage, 1, 1, 0 });
	 	resetForecast();
	 	randomizeStats();
	 	updateTileIndex();
     }

    /**
     * Moves to the next stage: reloads the map, calendar, player and objects, but keeps gold, the
     * guide flag, stock, reserve, forecast and prices from the stage just won, and reuses the
     * existing overlay and tool sprites.
     */
    private void restartLevel() {
		MainCanvas.state = 1;
		insectEffects.removeAllElements();
		pestEffects.removeAllElements();
		fruitEffects.removeAllElements();
		objects.removeAllElements();
		playMusicForMonth(date[1]);
		map.releaseBuffer();
		map.load((new StringBuffer()).append("/res/")
		     .append(176)
		     .append("x")
		     .append(220)
		     .append(".jMef")
		     .toString(), stage);
		date = (new int[] { 2006 + stage, 1, 1, 0 });
		cols = map.mapPixelSize[0] / TileMap.tileSize[0];
		rows = map.mapPixelSize[1] / TileMap.tileSize[1];
		map.position[0] = 0;
		map.position[1] = 0;
		map.releaseBuffer();
		map.setPosition(map.position[0], map.position[1]);
		initTiles(0);
		createPlayer(5, 5, (short) 0);
		loadObjects();
    }

    private void updatePlayer() {
		// The calendar check runs before the clock advances. openResult only changes the state, so
		// the rest of this frame's update still runs.
		checkCalendar(stage);
		date = advanceClock(date);
		// Each action below waits for its animation to end before acting, except walking (1),
		// which moves 5 pixels every frame while player[11] is 0.
		if (player[17] == 1) {
		    if (player[11] == 0) {
		    	moveObject(player, player[16], 5);
		    }
		} else if (player[17] == 3) {
		    if (AnimationPlayer.isAnimationDone(player)) {
		    	applyTool(player, 3);
		    }
		} else if (player[17] == 6) {
		    // A use count of -1 never drops and never reaches 0, so such tools act without limit;
		    // when a finite count hits 0, notice 2 opens.
		    if (AnimationPlayer.isAnimationDone(player) && stock[player[25]][1] != 0) {
		    	applyTool(player, 4);
				if (stock[player[25]][1] > 0) {
				    stock[player[25]][1]--;
				}
				if (stock[player[25]][1] == 0) {
				    openNotice(2);
				}
		    }
		} else if (player[17] == 12) {
		    if (AnimationPlayer.isAnimationDone(player)) {
		    	applyTool(player, 2);
		    }
		} else if (player[17] == 8) {
		    if (AnimationPlayer.isAnimationDone(player)) {
		    	applyTool(player, 8);
		    }
		} else if (player[17] == 4) {
		    if (AnimationPlayer.isAnimationDone(player)) {
			// Held item rows 8 to 14 sow object types 0 to 6.
			sowAround(player[18], player[19], player[25] - 8);
		    }
		} else if (player[17] == 10) {
		    if (AnimationPlayer.isAnimationDone(player)) {
		    	plantAhead(player, 7);
		    }
		} else if (player[17] == 7) {
		    if (AnimationPlayer.isAnimationDone(player)) {
			int range = 0;
			// Reach comes from the held item's icon frame: 14 gives 1 cell, 15 gives 2 and any
			// other gives 0, so harvestLine then visits no cell.
			if (stock[player[25]][2] == 14) {
			    range = 1;
			} else if (stock[player[25]][2] == 15) {
			    range = 2;
			}
			harvestLine(player[18], player[19], player[16], range);
		    }
		} else if (player[17] == 2) {
		    // The count drops only when tryClearInsects actually cleared something; at 0 the held
		    // item moves to the next non-empty row and the tool slots are recomputed.
		    if (AnimationPlayer.isAnimationDone(player) && stock[player[25]][0] > 0
			&& tryClearInsects(player[18], player[19], player[16])) {
				stock[player[25]][0]--;
				if (stock[player[25]][0] <= 0) {
				    player[25] = (short) findNextRow(stock);
				    updateTileIndex();
				}
		    }
		} else if (player[17] == 5) {
		    if (AnimationPlayer.isAnimationDone(player)) {
		    	harvestLine(player[18], player[19], player[16], 1);
		    }
		} else if (player[17] == 9) {
		    if (AnimationPlayer.isAnimationDone(player)) {
		    	clearPests(player[18], player[19], player[16], 9);
		    }
		} else if (player[17] == 13) {
		    if (AnimationPlayer.isAnimationDone(player)) {
		    	clearPests(player[18], player[19], player[16], 13);
		    }
		}
		 // Input runs after the action step, so an action chosen this frame starts acting from the
		 // next frame.
		 handleInput();
		 // Restarts the player animation only when the frame for the current action and facing
		 // differs, so a running animation is not reset every frame.
		 if (frameTable[player[17]][player[16]][0] != player[4]) {
		     animations.initDrawDesc(player,frameTable[player[17]][player[16]][0],frameTable[player[17]][player[16]][1], 0, -1, 0);
		 }
    }

    /**
     * Draw order is map, objects, player, then the fixed overlay on top; world descriptors are
     * drawn shifted by the negated scroll position.
     */
    private void paintWorld(Graphics g) {
		g.setClip(0, 0, 176, 208);
		map.paint(g, 0, 0);
		paintObjects(g);
		animations.drawDescAt(g, player, -map.pixelPos[0],-map.pixelPos[1]);
		animations.drawDesc(g, overlay);
    }

    /**
     * Skips objects entirely outside the 176 by 208 view: an object is drawn only if some part of
     * its tile-sized box, after subtracting the scroll position, overlaps the screen.
     */
    private void paintObjects(Graphics g) {
		for (int i = 0; i < objects.size(); i++) {
			short[] obj;
			if ((obj = (short[]) objects.elementAt(i))[1]
			    + TileMap.tileSize[0] - map.pixelPos[0] <= 0
			    || obj[2] + TileMap.tileSize[1]
			       - map.pixelPos[1] <= 0
			    || obj[1] - map.pixelPos[0] >= 176
			    || obj[2] - map.pixelPos[1] >= 208) {
				continue;
			}
			animations.drawDescAt(g, obj,
				      -map.pixelPos[0], -map.pixelPos[1]);
		}
    }

    /**
     * Reads play-screen keys once per frame. Direction keys 14, 15, 12 and 13 stand for facings 0,
     * 1, 2 and 3: when idle, a key for another facing only turns the player; the key for the
     * current facing starts walking; while walking, a key for another facing switches to action
     * 11, which first finishes the step to the tile edge.
     */
    private void handleInput() {
		 if ((MainCanvas.keyState(14) != 0
		      || MainCanvas.keyState(15) != 0
		      || MainCanvas.keyState(12) != 0
		      || MainCanvas.keyState(13) != 0)
		     && (player[17] == 11
		         || player[17] == 1 || player[17] == 0)) {
		     if (MainCanvas.keyState(14) != 0) {
				if (player[16] == 0) {
				    player[17] = 1;
				    return;
				}
				if (player[17] != 0) {
					  player[17] = 11;
				      finishStep(player);
				      return;
				}
				player[16] = 0;
				return;
		    }
		    if (MainCanvas.keyState(15) != 0) {
				if (player[16] == 1) {
				    player[17] = 1;
				    return;
				}
				if (player[17] != 0) {
				    player[17] = 11;
				    finishStep(player);
				    return;
				}
				player[16] = 1;
				return;
		    }
		    if (MainCanvas.keyState(12) != 0) {
		    	if (player[16] == 2) {
		    		player[17] = 1;
		    		return;
		    	}
		    	if (player[17] != 0) {
		    		player[17] = 11;
		    		finishStep(player);
		    		return;
		    	}
		    	player[16] = 2;
		    	return;
		    }
		    if (MainCanvas.keyState(13) != 0) {
		    	if (player[16] == 3) {
		    		player[17] = 1;
		     		return;
		     	}
		     	if (player[17] != 0) {
		     		player[17] = 11;
		     		finishStep(player);
		     		return;
		     	}
		     	player[16] = 3;
		     	return;
		     }
		     return;
		 }
		 // Cycles the tool slot, skipping disabled slots (tileIndex above 10). Slots 2, 3 and 9
		 // are always enabled, so the loop ends.
		 if (MainCanvas.isPressed(10)) {
			 do {
			 	player[24]++;
			 	if (player[24] >= tileIndex.length) {
			 		player[24] = 0;
			 	}
			} while (tileIndex[player[24]] > 10);
			return;
		 }
		 if (MainCanvas.isPressed(18)) {
			 	openShop();
		     	return;
		 }
		 if (MainCanvas.isPressed(17)) {
		      hasContinue = true;
		      openMenuList();
		      return;
		 }
		 if (MainCanvas.isPressed(11)) {
		      openInventory();
		      return;
		 }
		 // Acting needs the idle action; facing a building opens it, and otherwise the current
		 // tool slot decides the action.
		 if (MainCanvas.isPressed(16) && player[17] == 0) {
	     	if (!tryOpenBuilding(player[18], player[19],player[16])) {
	     		dispatchAction(player[24]);
	     		return;
	     	}
		 } else {
		     // With no direction key held, walking turns into action 11 and finishStep runs each
		     // frame until the offset reaches 0 and sets action 0; any other action returns to
		     // idle once its animation ends.
		     if (player[17] == 1 || player[17] == 11) {
				 player[17] = 11;
				 finishStep(player);
				 return;
		     }
		     if (AnimationPlayer.isAnimationDone(player)) {
		    	 player[17] = 0;
		     }
	     }
    }

    /**
     * Tests the stage goal: stage 0 wins above 3000 gold and fails once the year passes 2006;
     * stage 1 wins when stock plus reserve of row 7 reaches 60 and fails after 2007; stage 2 ends
     * when the year reaches 2009, saving scores and winning only if bestRank is 9 or less.
     */
    private void checkCalendar(int level) {
	if (level == 0) {
	    if (gold > 3000) {
		openResult(0);
		return;
	    }
	    if (date[0] > 2006) {
		openResult(1);
		return;
	    }
	} else if (level == 1) {
	    if (stock[7][0] + reserve[7][0] >= 60) {
		openResult(0);
		return;
	    }
	    if (date[0] > 2007) {
		openResult(1);
		return;
	    }
	} else if (level == 2
		  && date[0] == 2006 + level + 1) {
		   saveScores();
		   if (bestRank <= 9) {
		    	openResult(0);
		    	return;
		   }
			openResult(1);
	}
    }

    /**
     * Sizes both grids from cols and rows, which must already be set from the loaded map. Every
     * timer starts at -1, the marker for no countdown, and tileGrid then takes each cell of the
     * given map layer.
     */
    private void initTiles(int layer) {
	tileGrid = new int[cols][rows];
	timers = new int[cols][rows];
	for (int tx = 0; tx < cols; tx++) {
	    for (int ty = 0; ty < rows; ty++) {
		tileGrid[tx][ty] = -1;
		timers[tx][ty] = -1;
	    }

	}

	for (int tx = 0; tx < cols; tx++) {
	    for (int ty = 0; ty < rows; ty++) {
		tileGrid[tx][ty] = map.getTile(layer, tx, ty);
	    }

	}
    }

    private int[] advanceClock(int[] clock) {
		// Runs once per play frame. At tick 2 a notice announces today's event if there is one,
		// and at tick 3 of the first day of each month notice 6 opens.
		clock[3]++;
		if (clock[3] == 2) {
		   if (forecast[0][2] != -1) {
		       openNotice(1);
		   }
		} else if (clock[3] == 3 && clock[2] == 1) {
		   openNotice(6);
		}
		// Carries overflow: tick 601 becomes tick 1 of the next day, day 31 becomes day 1 of the
		// next month, and month 13 becomes month 1 of the next year.
		if (clock[3] > 600) {
		    clock[2]++;
		    clock[3] -= 600;
		    // Each change of day opens the night screen (state 12). updateNight runs the daily
		    // updates once its animation ends.
		    openNight();
		    if (clock[2] > 30) {
				clock[1]++;
				clock[2] -= 30;
				if (clock[1] > 12) {
				    clock[0]++;
				    clock[1] -= 12;
				}
				// Music changes only when the month changes.
				playMusicForMonth(clock[1]);
		    }
		}
		return clock;
    }

    /**
     * Picks the track by quarter: months 1 to 3 track 1, 4 to 6 track 2, 7 to 9 track 3, 10 and
     * above track 0, and anything below 1 also track 1.
     */
    private void playMusicForMonth(int month) {
		if (month >= 1 && month < 4) {
		    playMusic(1);
		    return;
		}
		if (month >= 4 && month < 7) {
		    playMusic(2);
		    return;
		}
		if (month >= 7 && month < 10) {
		    playMusic(3);
		    return;
		}
		if (month >= 10) {
		    playMusic(0);
		    return;
		} else {
		    playMusic(1);
		    return;
		}
    }

    /**
     * Called once per night. Each positive timer drops by one; reaching 2 turns the cell to tile
     * 3, and reaching 0 removes the last object of type 0 to 6 on that cell. A cell watered to 3
     * thus turns back to tile 3 after one night, and an object on a dry cell (timer 2) is removed
     * after two nights unless the cell is watered again.
     */
    private void updateTimers() {
	for (int tx = 0; tx < cols; tx++) {
	    for (int ty = 0; ty < rows; ty++) {
		if (timers[tx][ty] <= 0) {
		    continue;
		}
		timers[tx][ty]--;
		if (timers[tx][ty] == 2) {
		    map.setTile(0, tx, ty, (byte) 3);
		    tileGrid[tx][ty] = 3;
		    continue;
		}
		if (timers[tx][ty] != 0) {
		    continue;
		}
		for (int i = objects.size() - 1; i >= 0; i--) {
		    short[] obj;
		    if ((obj = (short[]) objects.elementAt(i))[16] >= 7
			|| obj[17] != tx || obj[18] != ty) {
			continue;
		    }
		    objects.removeElementAt(i);
		    break;
		}

	    }
	}
	// The buffer is repainted once after all cells have changed.
	map.paintBuffer();
    }

    /**
     * Clears the pest mark of the first object with one on the cell ahead. Action 9 clears only
     * levels 1 and 2, action 13 only level 3 and up; when the level does not match, the loop stops
     * with nothing changed.
     */
    private void clearPests(int tx, int ty, int dir, int action) {
	if (dir == 0) {
	    tx--;
	} else if (dir == 1) {
	    tx++;
	} else if (dir == 2) {
	    ty--;
	} else if (dir == 3) {
	    ty++;
	}
	for (int i = 0; i < objects.size(); i++) {
	    short[] obj = (short[]) objects.elementAt(i);
	    if (tx != obj[17] || ty != obj[18] || obj[21] == 0) {
		continue;
	    }
	    if (obj[21] > 0 && obj[21] < 3 && action == 9) {
		obj[21] = 0;
	    } else {
		if (obj[21] < 3 || action != 13) {
		    break;
		}
		obj[21] = 0;
	    }
	    // Removing the effect shifts later entries down by one, so every type 7 object whose [23]
	    // points past the removed entry is decremented to keep pointing at its own effect.
	    // Removing entry 1 turns indices 2 and 3 into 1 and 2.
	    pestEffects.removeElementAt(obj[23]);
	    for (int j = 0; j < objects.size(); j++) {
		short[] other;
		if ((other = (short[]) objects.elementAt(j))[16] == 7
		    && other[23] > obj[23]) {
		    other[23]--;
		}

	    }

	    break;
	}

    }

    /**
     * Marks the target cell's timer with -4 whenever the cell is in range, even if nothing is
     * picked. Returns true only when a shot on that cell was cleared, and keeps the other shot
     * indices in step the same way clearPests does.
     */
    private boolean tryClearInsects(int tx, int ty, int dir) {
		if (dir == 0) {
			tx--;
		} else if (dir == 1) {
			tx++;
		} else if (dir == 2) {
			ty--;
		} else if (dir == 3) {
			ty++;
		}
		if (tx >= 0 && ty >= 0 && tx < cols
		    && ty < rows) {
			// updateTimers leaves -4 alone, since only positive timers count down.
			timers[tx][ty] = -4;
			for (int i = 0; i < objects.size(); i++) {
			    short[] obj = (short[]) objects.elementAt(i);
			    if (tx == obj[17] && ty == obj[18]
				&& obj[20] != 0) {
			    	obj[20] = 0;
			    	insectEffects.removeElementAt(obj[22]);
				
				for (int j = 0; j < objects
					 .size();
				     j++) {
				    short[] other;
				    if ((other = (short[]) objects
					 .elementAt(j))[16]== 7
					 && other[22] > obj[22]) {
						other[22]--;
				    }	
				}		
			    return true;
			}
		    }
		    return false;
		}
	return false;
    }

    /**
     * growingMonths lists the months in which a type may stay on the map, and an entry of 0 means
     * every month. Type 1 ({4, 5, 6}) lasts only in months 4 to 6.
     */
    private boolean isTypeAvailable(short type) {
		int[] months;
		int length = (months = growingMonths[type]).length;
		int month = date[1];
		for (int i = 0; i < length; i++) {
		    if (months[i] == 0) {
			return true;
		    }
		    if (months[i] == month) {
			return true;
		    }
		}
		return false;
    }

    /**
     * Harvests the last object listed on one cell, if any. Off-grid and solid cells are skipped,
     * and an object too young to harvest is left alone.
     */
    private void harvestAt(int tx, int ty) {
	if (tx < 0 || ty < 0 || tx >= cols || ty >= rows) {
	    return;
	}
	if (isSolidAt(tx, ty)) {
	    return;
	}
	for (int i = objects.size() - 1; i >= 0; i--) {
	    short[] obj;
	    if ((obj = (short[]) objects.elementAt(i))[17] != tx || obj[18] != ty) {
		continue;
	    }
	    if (obj[16] < 7) {
				if (obj[19] < thresholds[obj[16]][1]) {
				    break;
				}
				// The object is removed and its cell reset to tile 2 with no timer before the
				// inventory check below.
				objects.removeElementAt(i);
				map.setTile(0, tx, ty, (byte) 2);
				map.paintBuffer();
				tileGrid[tx][ty] = 2;
				timers[tx][ty] = -1;
				// Yield is full from age thresholds[type][2] and half, rounded down, from age [1].
				// Type 3 ({3, 5, 6, 2}) gives 1 at age 5 and 2 from age 6.
				int harvest;
				if (obj[19] >= thresholds[obj[16]][2]) {
				    harvest = thresholds[obj[16]][3];
				} else {
			    harvest = thresholds[obj[16]][3] >> 1;
				}
				// A new item row is refused when 12 rows already hold items; an existing row can
				// still grow.
				if (stock[obj[16]][0] == 0
				    && countHeldRows() >= 12) {
				    openNotice(5);
				    return;
				}
				stock[obj[16]][0] += harvest;
				// Event 0 naming this type adds the yield a second time.
				if (forecast[0][2] == 0
				    && forecast[0][3] == obj[16]) {
					stock[obj[16]][0] += harvest;
					return;
				}
				break;
			    }
	    // Type 7 yields from age 3: 1 until age 5, 2 from then on. It is removed even when the
	    // inventory is full, and its cell's tile is left as it is.
	    if (obj[16] == 7 && obj[19] >= 3) {
		int harvest;
		if (obj[19] >= 5) {
		    harvest = 2;
		} else {
		    harvest = 1;
		}
		if (stock[obj[16]][0] == 0 && countHeldRows() >= 12) {
		    openNotice(5);
		} else {
		    stock[obj[16]][0] += harvest;
		    if (forecast[0][2] == 0
			&& forecast[0][3] == obj[16]) {
			stock[obj[16]][0] += harvest;
		    }
		}
		objects.removeElementAt(i);
		timers[tx][ty] = -1;
		return;
	    }
	    break;
	}

    }

    /**
     * Harvests length cells in a straight line in the facing direction, starting with the cell
     * next to (tx, ty); a length of 0 visits none.
     */
    private void harvestLine(int tx, int ty, int dir, int length) {
		if (dir == 0) {
			for (int i = 0; i < length; i++) {
				tx--;
				harvestAt(tx, ty);
			}
		} else if (dir == 1) {
		    for (int i = 0; i < length; i++) {
			tx++;
			harvestAt(tx, ty);
		    }
		} else if (dir == 2) {
		    for (int i = 0; i < length; i++) {
			ty--;
			harvestAt(tx, ty);
		    }
		} else if (dir == 3) {
		    for (int i = 0; i < length; i++) {
			ty++;
			harvestAt(tx, ty);
		    }

	    }
    }

    /**
     * Runs once per night. The three effect lists are cleared first and rebuilt below, so every
     * [22], [23] and [24] index written here points into the new lists.
     */
    private void ageObjects() {
	insectEffects.removeAllElements();
	pestEffects.removeAllElements();
	fruitEffects.removeAllElements();
	Vector vector = new Vector();
	int candidates = 0;
	for (int i = objects.size() - 1; i >= 0; i--) {
	    short[] obj = (short[]) objects.elementAt(i);
	    obj[19]++;
	    if (obj[16] < 7) {
			// Types 0..6 are removed outside their months in growingMonths. They advance one frame
			// at each age listed in thresholds and are removed at age 9.
			if (!isTypeAvailable(obj[16])) {
			    objects.removeElementAt(i);
			} else if (obj[19] == thresholds[obj[16]][0]
				   || obj[19] == thresholds[obj[16]][1]
				   || obj[19] == thresholds[obj[16]][2]) {
			    obj[4]++;
			    animations.initDrawDesc(obj,obj[4],1, 0, -1, 0);
			} else if (obj[19] == 9) {
			    objects.removeElementAt(i);
			}
		} else if (obj[16] == 7) {
			if (obj[19] >= 5 && obj[19] < 8) {
				short[] effect = animations.newDrawDesc(0, 0, 29, 1, 2, 0, -1, 0);
				fruitEffects.addElement(effect);
				obj[24] = (short) (fruitEffects.size() - 1);
			}
			if (obj[19] == 3 || obj[19] == 5) {
			    obj[4]++;
			    animations.initDrawDesc(obj,obj[4],1, 0, -1, 0);
			} else if (obj[19] == 8) {
		    	objects.removeElementAt(i);
		    	continue;
			}
			obj[20]++;
			if (obj[20] > 2) {
			    objects.removeElementAt(i);
			} else {
				short[] effect = animations.newDrawDesc(0,0, 29, 2, 2,0, -1, 0);
			    insectEffects.addElement(effect);
			    obj[22] = (short) (insectEffects
						.size() - 1);
			    if (obj[21] > 0) {
					obj[21]++;
					if (obj[21] >= 5) {
					    objects.removeElementAt(i);
					} else {
					    addPestEffect(obj);
					}
			    } else {
					candidates++;
					vector.addElement(obj);
			    }
			}
		}
	}
	// With more than 4 candidates, two different ones get pest level 1 or 2. The retry loop for
	// the second pick ends because at least five candidates exist.
	if (candidates > 4) {
	    int first = randomInt(vector.size());
	    int second;
	    for (second = randomInt(vector.size()); first == second; second = randomInt(vector.size())) {
	    }
	    short[] firstObj;
	    (firstObj = (short[]) vector.elementAt(first))[21] = (short) (randomInt(2) + 1);
	    addPestEffect(firstObj);
	    short[] secondObj;
	    (secondObj = (short[]) vector.elementAt(second))[21] = (short) (randomInt(2) + 1);
	    addPestEffect(secondObj);
	}
    }

    /**
     * A [21] of 1 or 2 and a [21] of 3 or more get different effect frames; clearPests clears them
     * with actions 9 and 13 respectively. The effect's list position is kept in [23].
     */
    private void addPestEffect(short[] obj) {
		if (obj[21] < 3 && obj[21] > 0) {
			short[] effect = animations.newDrawDesc(0, 0, 29, 3, 2, 0, -1, 0);
		    pestEffects.addElement(effect);
		    obj[23] = (short) (pestEffects.size() - 1);
		} else if (obj[21] >= 3) {
			short[] effect = animations.newDrawDesc(0, 0, 29, 0, 2, 0, -1, 0);
			pestEffects.addElement(effect);
			obj[23] = (short) (pestEffects.size() - 1);
		}
    }

    /**
     * Continues a step toward the next tile edge by at most 5 pixels per call, and sets action 0
     * once the offset along the facing axis is 0. Left and up move back by the remaining offset;
     * right and down move forward by the tile size minus the offset. With tiles 16 wide and [20]
     * at 13 facing right, it moves 3 pixels, which wraps [20] to 0 and advances the tile column.
     */
    private void finishStep(short[] obj) {
		if (obj[16] == 0) {
		    if (obj[20] == 0) {
				obj[17] = 0;
				return;
		    }
			if (obj[20] >= 5) {
			    moveObject(obj, obj[16], 5);
			} else {
			    moveObject(obj, obj[16], obj[20]);
			}
			return;
		}
		if (obj[16] == 1) {
		     if (Math.abs(obj[20]) == 0) {
		    	 obj[17] = 0;
		    	 return;
		     }
		     if (Math.abs(TileMap.tileSize[0] - obj[20]) >= 5) {
		    	 moveObject(obj, obj[16], 5);
		     } else {
		    	 moveObject(obj, obj[16], TileMap.tileSize[0] - obj[20]);
		     }
		     return;
		}
		if (obj[16] == 3) {
		     if (obj[21] == 0) {
		    	 obj[17] = 0;
		 	     return;
		     }
		     if (TileMap.tileSize[0] - obj[21] >= 5) {
		    	 moveObject(obj, obj[16], 5);
		     } else {
		    	 moveObject(obj, obj[16], TileMap.tileSize[0] - obj[21]);
		     }
		     return;
		}
		if (obj[21] == 0) {
	   	     obj[17] = 0;
	   	     return;
	    }
		if (obj[21] >= 5) {
	      moveObject(obj, obj[16], 5);
	    } else {
	      moveObject(obj, obj[16], obj[21]);
	    }
     }

    /**
     * Moves by step pixels in a direction, keeping pixel position ([1], [2]), in-tile offset
     * ([20], [21]) and tile ([18], [19]) in step; the while loops carry offsets outside 0 to tile
     * size into the tile number. The map scrolls along with the object once it is past half the
     * screen (88 of 176, 104 of 208).
     */
    private void moveObject(short[] obj, int dir, int step) {
		 switch (dir) {
		 case 0:
			 // Moving left into a blocked cell is cut short at the tile edge by reducing step to
			 // the current offset.
			 if (obj[20] - step < 0
			     && isWallAt(obj[18] - 1, obj[19])) {
			     step = obj[20];
			 }
			     obj[1] -= step;
			 if (obj[1] < map.mapPixelSize[0] - 88) {
			     map.scroll(step, 2);
			 }
			     obj[20] -= step;
			     while (obj[20] < 0) {
					 obj[18]--;
					 obj[20] += TileMap.tileSize[0];
			 }
				 
		 break;
		 case 1:
			 // With a wall to the right, the object is moved left by its offset instead, putting
			 // it back on the tile edge.
			 if (isWallAt(obj[18] + 1, obj[19])) {
			     moveObject(obj, 0, obj[20]);
			     break;
			 }
				 obj[1] += step;
				 if (obj[1] > 88) {
				     map.scroll(step, 3);
				 }
				 obj[20] += step;
				 while (obj[20] >= TileMap.tileSize[0]) {
				     obj[18]++;
				     obj[20] -= TileMap.tileSize[0];
				 }
		 break;	
		 	
		 case 2:
			 if (obj[21] - step < 0
				&& isWallAt(obj[18], obj[19] - 1)) {
				step = obj[21];
			 }
				obj[2] -= step;
				if (obj[2] < map.mapPixelSize[1] - 104) {
				    map.scroll(step, 0);
				}
				 obj[21] -= step;
				 while (obj[21] < 0) {
					 obj[19]--;
					 obj[21] += TileMap.tileSize[1];
				 }
		 break;
		 
		 case 3:
			 // The downward case mirrors the rightward one on rows: with a wall below, it moves up
			 // by the offset instead.
			 if (isWallAt(obj[18], obj[19] + 1)) {
				 moveObject(obj, 2, obj[21]);
				 break;
			 }
				 obj[2] += step;
				 if (obj[2] > 104) {
				    map.scroll(step, 1);
				 }
				 obj[21] += step;
				 while (obj[21] >= TileMap.tileSize[1]) {
				     obj[19]++;
				     obj[21] -= TileMap.tileSize[1];
				 }
				 
		 break;
		 }
    }

    /**
     * Removes one object on the cell, the last one listed there.
     */
    private void removeObjectAt(int tx, int ty) {
		for (int i = objects.size() - 1; i >= 0; i--) {
			short[] obj;
			if ((obj = (short[]) objects.elementAt(i))[17] == tx && obj[18] == ty) {
			    objects.removeElementAt(i);
			    return;
			}
	    }

	}

    /**
     * Carries out a finished tool action. Action 3 works on the cell ahead: tile 8 there becomes
     * tile 2 and loses its object; otherwise it changes a line of 2 cells (3 when holding item
     * 20), stopping at the first blocked cell. Action 6 covers the 3 by 3 block around the player,
     * and actions 12 and 8 the single cell ahead.
     */
    private void applyTool(short[] obj, int tile) {
	if (obj[17] == 3) {
	    int tx = obj[18];
	    int ty = obj[19];
	    if (obj[16] == 0) {
		if (--tx < 0 || ty < 0
		    || tx >= cols || ty >= rows) {
		    return;
		}
		if (tileGrid[tx][ty] == 8) {
			tryApplyTile(tx, ty, 2);
			removeObjectAt(tx, ty);
		} else {
		    int reach = 2;
		    if (player[25] == 20) {
			reach = 3;
		    }
		    for (int i = 0; i < reach; i++) {
			if (isWallAt(tx - i, ty)) {
			    return;
			}
			tryApplyTile(tx - i, ty, tile);
		    }

		}
		return;
	    }
	    if (obj[16] == 1) {
		if (++tx < 0 || ty < 0
		    || tx >= cols || ty >= rows) {
		    return;
		}
		if (tileGrid[tx][ty] == 8) {
			tryApplyTile(tx, ty, 2);
			removeObjectAt(tx, ty);
		} else {
		    int reach = 2;
		    if (player[25] == 20) {
			reach = 3;
		    }
		    for (int i = 0; i < reach; i++) {
			if (isWallAt(tx + i, ty)) {
			    return;
			}
			tryApplyTile(tx + i, ty, tile);
		    }

		}
		return;
	    }
	    if (obj[16] == 2) {
		if (--ty < 0 || tx < 0
		    || tx >= cols || ty >= rows) {
		    return;
		}
		if (tileGrid[tx][ty] == 8) {
			tryApplyTile(tx, ty, 2);
			removeObjectAt(tx, ty);
		} else {
		    int reach = 2;
		    if (player[25] == 20) {
			reach = 3;
		    }
		    for (int i = 0; i < reach; i++) {
			if (isWallAt(tx, ty - i)) {
			    return;
			}
			tryApplyTile(tx, ty - i, tile);
		    }

		}
		return;
	    }
	    if (obj[16] == 3) {
		if (++ty < 0 || tx < 0
		    || tx >= cols || ty >= rows) {
		    return;
		}
		if (tileGrid[tx][ty] == 8) {
			tryApplyTile(tx, ty, 2);
			removeObjectAt(tx, ty);
		} else {
		    int reach = 2;
		    if (player[25] == 20) {
			reach = 3;
		    }
			for (int i = 0; i < reach; i++) {
			    if (isWallAt(tx, ty + i)) {
			    	return;
				}
				tryApplyTile(tx, ty + i, tile);
			}	
	    }
	    return;
	 }
	} else {
		if (obj[17] == 6) {
			for (int dx = -1; dx <= 1; dx++) {
				for (int dy = -1; dy <= 1; dy++) {
					tryApplyTile(obj[18] + dx, obj[19] + dy, tile);
				}
			}
			map.paintBuffer();
			return;
		}
		if (obj[17] == 12) {
		    if (obj[16] == 0) {
			tryApplyTile(obj[18] - 1, obj[19], tile);
			return;
		    }
		    if (obj[16] == 1) {
			tryApplyTile(obj[18] + 1, obj[19], tile);
			return;
		    }
		    if (obj[16] == 2) {
			tryApplyTile(obj[18], obj[19] - 1, tile);
			return;
		    }
		    if (obj[16] == 3) {
				tryApplyTile(obj[18], obj[19] + 1, tile);
				return;
		    }
		} else if (obj[17] == 8) {
		    if (obj[16] == 0) {
				tryApplyTile(obj[18] - 1, obj[19], tile);
				return;
		    }
		    if (obj[16] == 1) {
				tryApplyTile(obj[18] + 1, obj[19], tile);
				return;
		    }
		    if (obj[16] == 2) {
				tryApplyTile(obj[18], obj[19] - 1, tile);
				return;
		    }
		    if (obj[16] == 3) {
			tryApplyTile(obj[18], obj[19] + 1, tile);
		    }
		}
	    }
    }

    /**
     * Applies one tile change if the cell's current tile allows it: tile 4 only onto tile 3, with
     * timer 3; tile 3 onto any tile except 1, 4, 5, 6, 7 and 8, with timer 0; tile 2 onto
     * anything, clearing the timer; tile 8 only onto tile 2. Off-grid and negative cells are never
     * changed.
     */
    private void tryApplyTile(int tx, int ty, int tile) {
	if (tx < 0 || ty < 0 || tx >= cols || ty >= rows) {
	    return;
	}
	if (tileGrid[tx][ty] < 0) {
	    return;
	}
	if (tile == 4) {
	    if (tileGrid[tx][ty] == 3) {
		// No repaint here; callers that apply tile 4 repaint once afterwards.
		map.setTile(0, tx, ty, (byte) tile);
		tileGrid[tx][ty] = tile;
		timers[tx][ty] = 3;
	    }
	} else if (tile == 3) {
	    if (tileGrid[tx][ty] != 4 && tileGrid[tx][ty] != 8 && tileGrid[tx][ty] != 1
		&& tileGrid[tx][ty] != 5 && tileGrid[tx][ty] != 6
		&& tileGrid[tx][ty] != 7) {
		map.setTile(0, tx, ty, (byte) tile);
		map.paintBuffer();
		tileGrid[tx][ty] = tile;
		timers[tx][ty] = 0;
	    }
	} else {
	    // Turning tile 7 into tile 2 spends one use of the held item and is refused at 0 uses;
	    // spending the last use also takes one from its count, moves to the next held row and
	    // opens notice 3. A use count of -1 neither drops nor refuses.
	    if (tile == 2) {
			if (tileGrid[tx][ty] == 7) {
				if (stock[player[25]][1] > 0) {
				    stock[player[25]][1]--;
				    if (stock[player[25]][1] == 0) {
				    stock[player[25]][0]--;
				    player[25] = (short) findNextRow(stock);
				    updateTileIndex();
				    openNotice(3);
				    }
				} else if (stock[player[25]][1] == 0) {
			       return;
				}
			}
			map.setTile(0, tx, ty, (byte) tile);
			map.paintBuffer();
			tileGrid[tx][ty] = tile;
			timers[tx][ty] = -1;
	    } else if (tile == 8 && tileGrid[tx][ty] == 2) {
			map.setTile(0, tx, ty, (byte) tile);
			map.paintBuffer();
			tileGrid[tx][ty] = tile;
			timers[tx][ty] = -1;
	    }
	}
    }

    /**
     * Turns the tool slot into an action code in player[17]; updatePlayer carries the action out
     * once its animation ends. Keys are cleared first so the same press is not handled again.
     */
    private void dispatchAction(int slot) {
	MainCanvas.clearKeys();
	if (tileIndex[slot] > 10) {
	    return;
	}
	switch (slot) { 	    
	case 0:
	    	// Facing tile 5, slot 0 refills instead: item 17 to 3 uses and item 18 to 10, the same
	    	// maxima drawGauge divides by. Other held items do nothing there.
	    	if (isWaterAhead(player[18], player[19],player[16])) {
			if (player[25] == 17) {
			    stock[player[25]][1] = 3;
			    return;
			}
			if (player[25] == 18) {
			    stock[player[25]][1] = 10;
			    return;
			}
			break;
	    	}
	    	// Away from tile 5, slot 0 starts only if uses remain.
	    	if (stock[player[25]][1] == 0) {
	    		return;
	    	} else {
	    		player[17] = 6;
	    		return;
	    	} 	    
	case 1:	     player[17] = 7;
	   			 return;
	case 2: 	 player[17] = 9;
				 return;
	case 3:		 player[17] = 8;
	    		 return;
	case 4:		 player[17] = 10;
	     		 return;
	case 5:		 player[17] = 2;
				 return;
	case 6: 	 player[17] = 3;
	      		 return;
	case 7: 	 player[17] = 12;
			     return;
	case 8: 	 player[17] = 5;
			     return;
	case 9: 	 player[17] = 13;
	     		 return;
	case 10: 	 player[17] = 4;
	      		 break;
	default:
	      		 break;
		}
    }

    /**
     * True only when the cell ahead is on the grid and holds tile 5.
     */
    private boolean isWaterAhead(int tx, int ty, int dir) {
	if (dir == 0) {
	    tx--;
	} else if (dir == 1) {
	    tx++;
	} else if (dir == 2) {
	    ty--;
	} else if (dir == 3) {
	    ty++;
	}
	if (tx >= 0 && ty >= 0 && tx < cols
	    && ty < rows) {
	    if (tileGrid[tx][ty] == 5) {
		return true;
	    }
	    return false;
	}
	return false;
    }

    /**
     * Opens the screen for the building cell ahead: -8 turns its keeper toward the player and
     * shows popup 0 the first time, then settings on later visits; -9 opens the warehouse and -10
     * the market. Returns false for any other cell, so the caller falls back to the tool action.
     */
    private boolean tryOpenBuilding(int tx, int ty, int dir) {
		if (dir == 0) {
			tx--;
		} else if (dir == 1) {
		    tx++;
		} else if (dir == 2) {
		    ty--;
		} else if (dir == 3) {
		    ty++;
		}
		if (tx >= 0 && ty >= 0 && tx < cols
		    && ty < rows) {
			if (tileGrid[tx][ty] == -8) {
			    turnKeeperTo(dir);
			    if (firstRun) {
			    	openPopup(0);
				   firstRun = false;
			    } else {
			    	openSettings();
			    }
			    return true;
			}
			if (tileGrid[tx][ty] == -9) {
		   	    openWarehouse();
			    return true;
		   	} if (tileGrid[tx][ty] == -10) {
			    openMarket();
			    return true;
		  	}
			return false;
    	}
	return false;
    }

    /**
     * Turns the first type 8 object by frame: facing 0 gives frame 1, 1 gives 0, 2 gives 3 and 3
     * gives 2. Needs at least one object; with no type 8 object the last one listed is turned.
     */
    private void turnKeeperTo(int dir) {
	short[] obj = (short[]) objects.elementAt(0);
	for (int i = 0; i < objects.size(); i++) {
	    if ((obj = (short[]) objects.elementAt(i))[16] != 8) {
		continue;
	    }
	    break;
	}

	if (dir == 0) {
	    animations.initDrawDesc(obj, 1, 1, 0, -1, 0);
	    return;
	}
	if (dir == 1) {
		animations.initDrawDesc(obj, 0, 1, 0, -1, 0);
		return;
	}
	if (dir == 2) {
		animations.initDrawDesc(obj, 3, 1, 0, -1, 0);
		return;
	}
	if (dir == 3) {
	   animations.initDrawDesc(obj, 2, 1, 0, -1, 0);
	}
    }

    /**
     * Blocked cells are building markers -8 to -10 and tiles 5 to 8. An index outside the grid
     * throws and is treated as blocked, which keeps movement inside the map.
     */
    private boolean isWallAt(int tx, int ty) {
	try {
	    if (tileGrid[tx][ty] <= -8
		&& tileGrid[tx][ty] >= -10) {
		return true;
	    }
	    if (tileGrid[tx][ty] >= 5 && tileGrid[tx][ty] <= 8) {
		return true;
	    }
	    return false;
	} catch (Exception exception) {
	    return true;
	}
    }

    /**
     * Same as isWallAt except that tile 8 is not solid, so harvestAt can reach type 7 objects
     * planted on tile 8.
     */
    private boolean isSolidAt(int tx, int ty) {
	try {
	    if (tileGrid[tx][ty] <= -8
		&& tileGrid[tx][ty] >= -10) {
		return true;
	    }
	    if (tileGrid[tx][ty] >= 5 && tileGrid[tx][ty] < 8) {
		return true;
	    }
	    return false;
	} catch (Exception exception) {
	    return true;
	}
    }

    /**
     * Places an object on the free cell ahead. Type 7 needs tile 8, uses animation 20, marks the
     * timer -3 and spends one from stock row 15, switching the held item when that row runs out.
     * Other types need tile 3 or 4, take their animation from stock[type][1] and spend one from
     * row type + 8.
     */
    private void plantAhead(short[] obj, int type) {
	int tx = 0;
	int ty = 0;
	if (obj[16] == 0) {
	    tx = obj[18] - 1;
	    ty = obj[19];
	} else if (obj[16] == 1) {
	    tx = obj[18] + 1;
	    ty = obj[19];
	} else if (obj[16] == 2) {
	    tx = obj[18];
	    ty = obj[19] - 1;
	} else if (obj[16] == 3) {
	    tx = obj[18];
	    ty = obj[19] + 1;
	}
	if (!isFree(tx, ty)) {
	    return;
	}
	if (type == 7) {
	    if (tileGrid[tx][ty] != 8) {
		return;
	    }
		short[] created;
		(created = animations.newSizedDrawDesc(tx
			 * TileMap.tileSize[0], ty
					* TileMap.tileSize[1],
			20, 0, 2, 0, -1, 0, 9))[16] = (short) type;
		created[17] = (short) tx;
	    created[18] = (short) ty;
	    created[19] = 0;
	    created[20] = 0;
	    created[21] = 0;
	    created[24] = 0;
	    timers[tx][ty] = -3;
	    objects.addElement(created);
	    stock[15][0]--;
	    if (stock[15][0] <= 0) {
		player[25] = (short) findNextRow(stock);
		updateTileIndex();
		return;
	    }
		return;
	}
	if (tileGrid[tx][ty] != 4
	    && tileGrid[tx][ty] != 3) {
		return;
	}
	short[] created;
	(created = animations.newSizedDrawDesc(tx
		 * TileMap.tileSize[0], ty
					* TileMap.tileSize[1],
		stock[type][1], 0, 2, 0, -1, 0, 9))[16] = (short) type;
	created[17] = (short) tx;
	created[18] = (short) ty;
	created[19] = 0;
	// A watered cell keeps its timer 3; otherwise 2 starts the two-night countdown in
	// updateTimers.
	if (timers[tx][ty] != 3) {
	    timers[tx][ty] = 2;
	}
	objects.addElement(created);
	stock[type + 8][0]--;
    }

    /**
     * Sows type in every free cell of the 3 by 3 block around (cx, cy) that lies on the grid and
     * holds tile 3 or 4. One unit of seed row type + 8 is spent per call however many cells were
     * sown, even none. Holding row 10 sows type 2 with animation stock[2][1], which is 14.
     */
    private void sowAround(int cx, int cy, int type) {
	for (int dx = -1; dx <= 1; dx++) {
	    cells: for (int dy = -1; dy <= 1; dy++) {
			int tx = cx + dx;
			int ty = cy + dy;
			for (int i = 0; i < objects.size(); i++) {
			    if (((short[]) objects.elementAt(i))[17] != tx
				|| ((short[]) objects.elementAt(i))[18] != ty) {
				continue;
			    }
			    // An occupied cell skips to the next dy through the labelled continue.
			    continue cells;
			}
			if (tx < 0 || ty < 0 || tx >= cols
			    || ty >= rows) {
			    continue;
			}
			if (tileGrid[tx][ty] != 4
			    && tileGrid[tx][ty] != 3) {
			    continue;
			}
			short[] obj;
			(obj = animations.newSizedDrawDesc(tx
				   * TileMap.tileSize[0], ty
					  * TileMap.tileSize[1],
			  stock[type][1], 0, 2, 0, -1, 0, 9))[16] = (short) type;
			obj[17] = (short) tx;
			obj[18] = (short) ty;
			obj[19] = 0;
			if (timers[tx][ty] != 3) {
			    timers[tx][ty] = 2;
			}
			objects.addElement(obj);
	    }
	}

	stock[type + 8][0]--;
	if (stock[type + 8][0] <= 0) {
	    player[25] = (short) findNextRow(stock);
	    updateTileIndex();
	    openNotice(4);
	}
    }

    /**
     * Must run after initTiles, because cells under type 8..10 objects are overwritten with the
     * negated type, which isWallAt and tryOpenBuilding recognise. Objects keep their tile in
     * [17]/[18], whereas the player uses [18]/[19].
     */
    private void loadObjects() {
	objects.removeAllElements();
	for (int i = 0; i < TileMap.collisionTable.length; i++) {
		// The object's type is the first entry of the animation row named by the collision entry,
		// and it also serves as the object's animation.
		short type = TileMap.animationTable[TileMap.collisionTable[i][2]][0];
		short tx = TileMap.collisionTable[i][0];
		short ty = TileMap.collisionTable[i][1];
		short[] obj;
		(obj = animations.newSizedDrawDesc(tx
					   * TileMap.tileSize[0],
				   ty
				   * TileMap.tileSize[1], type,
				   0, 2, 0, -1, 0, 9))[16] = type;
		obj[17] = tx;
		obj[18] = ty;
		obj[19] = 0;
		obj[20] = 0;
		obj[21] = 0;
		obj[22] = 0;
		obj[24] = 0;
		objects.addElement(obj);
		if (obj[16] >= 8 && obj[16] <= 10) {
		    tileGrid[tx][ty] = -obj[16];
		}
	}
    }

    /**
     * True when the cell is on the grid and no object stands on it.
     */
    private boolean isFree(int tx, int ty) {
	if (tx < 0 || ty < 0 || tx >= cols
	    || ty >= rows) {
	    return false;
	}
	for (int i = 0; i < objects.size(); i++) {
	    short[] obj;
	    if ((obj = (short[]) objects.elementAt(i))[17] == tx
		&& obj[18] == ty) {
		return false;
	    }
	}

	return true;
    }

    /**
     * Opens the shop (state 2) with cursor 0. Without the guide the scrolling message is a fixed
     * string; with it, today's forecast label. The gold digits are rebuilt from the current gold.
     */
    private void openShop() {
		MainCanvas.state = 2;
		selection = 0;
		shopSprite = animations.newDrawDesc(0, 0, 32, 0, 1, 0, -1,
				0);
		pointer = animations.newDrawDesc(0, 0, 30, 0, 2, 0, -1,
				0);
		if (hasGuide == 0) {
			message = "无信息,请购买先知之书";
		} else {
			message = buildForecastLabel(0);
		}
		digitSprites = buildDigits(gold);
    }

    /**
     * Day label from stringTable[6][day], then either the no-move text or an item name followed by
     * the direction text, where direction 0 uses entry 1 and direction 1 entry 2.
     */
    private String buildForecastLabel(int day) {
	String s;
	if (forecast[day][0] == -1) {
	    s = (new StringBuilder(String.valueOf(animations.stringTable[6][day])))
			.append(animations.stringTable[10][0]).toString();
	} else {
	    s = (new StringBuilder(String.valueOf(animations.stringTable[6][day])))
			.append(animations.stringTable[16][forecast[0][0]])
			.append(animations.stringTable[10][forecast[day][1] + 1]).toString();
	}
	return s;
    }

    private void updateShop() {
		updateShopInput();
    }

    /**
     * Five entries, wrapping from 4 to 0 and back; key 18 returns to play, and confirm opens the
     * inventory, tools, ranking, save or load screen.
     */
    private void updateShopInput() {
		if (MainCanvas.isPressed(18)) {
		    MainCanvas.state = 1;
		    return;
		}
		if (MainCanvas.isPressed(13)) {
		    selection++;
		    if (selection > 4) {
		       selection = 0;
		       return;
		    }
		} else if (MainCanvas.isPressed(12)) {
		    selection--;
		    if (selection < 0) {
		    	selection = 4;
		    	return;
		    }
		} else if (MainCanvas.isPressed(16)) {
		    if (selection == 0) {
		    	openInventory();
		    	return;
		    }
		    if (selection == 1) {
		    	openToolScreen();
		    	return;
		    }
		    if (selection == 2) {
		     	openRanking();
		    	return;
		   	}
			if (selection == 3) {
		    	openSaveScreen();
		    	return;
			}
			if (selection == 4) {
			   	openLoadScreen();
		    }
		}
    }


    private void paintShop(Graphics g) {
		g.setClip(0, 0, 176, 208);
		animations.drawDesc(g, shopSprite);
    }

    /**
     * Opens the warehouse (state 3) with focus on the reserve list and both cursors on their first
     * non-empty row.
     */
    private void openWarehouse() {
	MainCanvas.state = 3;
	itemSelect = 0;
	levelSelect = 0;
	itemSelect = findNextRow(reserve);
	levelSelect = findNextRow(stock);
	menuMode = 0;
	warehouseSprite = animations.newDrawDesc(0, 0, 31, 0, 1, 0, -1, 0);
    }
    
    /**
     * Returns the first row whose [0] is nonzero, checking row 0 first and then rows 1 onward;
     * when every row is empty the scan wraps back to 0. With only row 5 nonzero it returns 5.
     */
    private static int findNextRow(short[][] table) {
		int next = 0;
	    if (table[0][0] != 0) {
			return 0;
	    }
	    for (int i = 0; i < table.length; i++) {
			next++;
			if (next >= table.length) {
			   	next = 0;
			}
			if (table[next][0] != 0) {
		    	break;
			}
	    }
    return next;
    }

    private void updateWarehouse() {
    	updateWarehouseInput();
    }
    
    private void paintWarehouse(Graphics g) {
		animations.drawDesc(g, warehouseSprite);
    }
    
    private void updateWarehouseInput() {
		if (menuMode == 0) {
			updateReserveList();
			return;
		} else {
			updateStockList();
			return;
		}
    }

    /**
     * Reserve list input. Up and down move to the previous or next non-empty row, wrapping, and
     * end back where they started after one full pass. Confirm moves the row's whole count into
     * stock unless 12 rows are already held, then reselects the held item.
     */
    private void updateReserveList() {
		if (MainCanvas.isPressed(15)) {
		    menuMode = 1;
		    levelSelect = findNextRow(stock);
		    return;
		}
		if (MainCanvas.isPressed(13)) {
		    for (int i = 0; i < reserve.length; i++) {
				itemSelect++;
				if (itemSelect == reserve.length) {
				    itemSelect = 0;
				}
				if (reserve[itemSelect][0] != 0) {
				    return;
				}
		    }

		    return;
		}
		if (MainCanvas.isPressed(12)) {
		    for (int i = 0; i < reserve.length; i++) {
				itemSelect--;
				if (itemSelect < 0) {
				    itemSelect = reserve.length - 1;
				}
				if (reserve[itemSelect][0] != 0) {
				    return;
				}
		   	}

		    return;
		}
		if (MainCanvas.isPressed(16)) {
		    if (countHeldRows() < 12) {
				stock[itemSelect][0] += reserve[itemSelect][0];
				reserve[itemSelect][0] = 0;
				itemSelect = findNextRow(reserve);
				player[25] = (short) findNextRow(stock);
				updateTileIndex();
			}
		} else if (MainCanvas.isPressed(18)) {
	   	   MainCanvas.state = 1;
	    }
    }

    /**
     * Counts stock rows with a nonzero count; 12 is the limit that harvestAt, the warehouse and
     * the market check before a new row may start.
     */
    private int countHeldRows() {
		int total = 0;
		for (int i = 0; i < stock.length; i++) {
			if (stock[i][0] != 0) {
	       	 	total++;
			}
		}
	return total;
    }

    /**
     * Stock list input, the mirror of the reserve list: key 14 returns focus to the reserve list,
     * and confirm moves the row's whole count into reserve, with no row limit on that side.
     */
    private void updateStockList() {
		if (MainCanvas.isPressed(14)) {
		    menuMode = 0;
		    itemSelect = findNextRow(reserve);
		    return;
		}
		if (MainCanvas.isPressed(13)) {
			for (int i = 0; i < stock.length; i++) {
				levelSelect++;
				if (levelSelect == stock.length) {
				    levelSelect = 0;
				}
				if (stock[levelSelect][0] != 0) {
				    return;
				}
			}

			return;
		}
		if (MainCanvas.isPressed(12)) {
			for (int i = 0; i < stock.length; i++) {
				levelSelect--;
				if (levelSelect < 0) {
				    levelSelect = stock.length - 1;
				}
				if (stock[levelSelect][0] != 0) {
				    return;
				}
			}
			return;
		}
		if (MainCanvas.isPressed(16)) {
			reserve[levelSelect][0] += stock[levelSelect][0];
			stock[levelSelect][0] = 0;
			levelSelect = findNextRow(stock);
			player[25] = (short) findNextRow(stock);
			updateTileIndex();
		} else if (MainCanvas.isPressed(18)) {
		    MainCanvas.state = 1;
		}
    }

    // One digit sprite per decimal digit, lowest digit first.
    private short[][] buildDigits(int value) {
	Vector vector = new Vector();
	// 0 needs its own sprite because the loop below would produce none. 305 yields digits 5, 0, 3
	// in that order.
	if (value == 0) {
	    short[] zero = animations.newDrawDesc(0, 0, 28, 0, 1, 0, -1, 0);
	    return new short[][] { zero };
	}
	while (value != 0) {
	    int digit = value % 10;
	    value /= 10;
	    vector.addElement(animations.newDrawDesc(0, 0, 28, digit, 1, 0, -1, 0));
	}
	short[][] sprites = new short[vector.size()][];
	for (int i = 0; i < sprites.length; i++) {
	    sprites[i] = (short[]) vector.elementAt(i);
	}
	return sprites;
    }

    /**
     * Opens the inventory (state 4), remembering whether it came from play or the shop. The held
     * item becomes the first non-empty row and the tool slot follows it.
     */
    private void openInventory() {
	savedMode = MainCanvas.state;
	MainCanvas.state = 4;
	selection = 0;
	boughtCount = 0;
	inventorySprite = animations.newDrawDesc(0, 0, 24,
						    1, 1, 0, -1, 0);
	selectorSprite = animations.newDrawDesc(0, 0, 27,
						0, 2, 0, -1, 0);
	for (int i = 0; i < stock.length; i++) {
	    if (stock[i][0] > 0) {
		boughtCount++;
	    }
	}

	selectInventoryItem();
	selectToolForItem();
    }

    /**
     * When the frame 1 animation ends, a [12] of -1, the value the close calls pass to
     * initDrawDesc, returns to play or the shop; otherwise the idle frame 0 starts.
     */
    private void updateInventory() {
		if (AnimationPlayer.isAnimationDone(inventorySprite)
		    && inventorySprite[4] == 1) {
		    if (inventorySprite[12] == -1) {
				if (savedMode == 1) {
				    // Keys are cleared so the closing press does not also act in play.
				    MainCanvas.clearKeys();
				    MainCanvas.state = 1;
				} else {
				    openShop();
				}
		    } else {
		       animations.initDrawDesc(inventorySprite, 0, 1, 0, -1, 0);
		    }
		}
		updateInventoryInput();
    }

    private void paintInventory(Graphics g) {
		if (savedMode == 1) {
		    paintWorld(g);
		} else {
		    paintShop(g);
		}
		animations.drawDesc(g, inventorySprite);
    }

    /**
     * Items sit three to a row. Left and right wrap through all items; up and down jump by 3 and
     * undo the move when it leaves the range. With 7 items at 5, pressing down gives 8, which is
     * undone back to 5.
     */
    private void updateInventoryInput() {
		if (MainCanvas.isPressed(14)) {
		    selection--;
		    if (selection < 0) {
		      selection = boughtCount - 1;
		      return;
		    }
		} else if (MainCanvas.isPressed(15)) {
		    selection++;
		    if (selection >= boughtCount) {
				selection = 0;
				return;
		    }
		} else if (MainCanvas.isPressed(13)) {
		    selection += 3;
		    if (selection >= boughtCount) {
				selection -= 3;
				return;
		    }
		} else if (MainCanvas.isPressed(12)) {
		    selection -= 3;
		    if (selection < 0) {
				selection += 3;
				return;
		    }
		} else {
			// Confirm makes the selected item held, recomputes the enabled slots and picks its
			// tool before the close animation starts.
			if (MainCanvas.isPressed(16)) {
			    selectInventoryItem();
			    updateTileIndex();
			    selectToolForItem();
			    animations.initDrawDesc(inventorySprite, 1, -1, 0, -1, 0);
			    return;
			}
			if (MainCanvas.isPressed(18) || MainCanvas.isPressed(11)) {
			    animations.initDrawDesc(inventorySprite, 1, -1, 0, -1, 0);
			}
		 }
    }

    /**
     * Makes the selection-th non-empty stock row the held item, returning that index, or the
     * number of non-empty rows when selection is past them.
     */
    private int selectInventoryItem() {
		int index = 0;
		for (int i = 0; i < stock.length; i++) {
			if (stock[i][0] == 0) {
		    	continue;
			}
			if (index == selection) {
		    	player[25] = (short) i;
		    	return index;
			}
			index++;
	    }
		return index;
    }

    /**
     * Chooses the tool slot for the held item with the same mapping as updateTileIndex, so the
     * chosen slot is the one it enables. Item 7 and rows above 24 leave the slot unchanged.
     */
    private void selectToolForItem() {
		short item;
		if ((item = player[25]) < 7 && item >= 0) {
		    player[24] = 5;
		    return;
		}
		if (item >= 8 && item <= 14) {
		    player[24] = 10;
		    return;
		}
		if (item == 15) {
			player[24] = 4;
			return;
		}
		if (item == 16) {
			player[24] = 8;
			return;
		}
		if (item == 17 || item == 18) {
			player[24] = 0;
			return;
		}
		if (item == 19 || item == 20) {
			player[24] = 6;
			return;
		}
		if (item == 21 || item == 22) {
			player[24] = 1;
			return;
		}
		if (item == 23 || item == 24) {
			player[24] = 7;
		}
    }

    /**
     * Icons are taken from tileIndex when the screen opens, so disabled slots show their values
     * above 10.
     */
    private void openToolScreen() {
		MainCanvas.state = 8;
		selection = 0;
		toolScreenSprite = animations.newDrawDesc(0, 0, 32, 2, 1, 0, -1, 0);
		for (int i = 0; i < toolIconSprites.length; i++) {
		    toolIconSprites[i] = animations.newDrawDesc(0, 0, 26, tileIndex[i], 1, 0, -1, 0);
		}
    }

    /**
     * Frame 2 runs on open and on close; when it ends with [12] at -1 the shop returns, otherwise
     * frame 1 starts.
     */
    private void updateToolScreen() {
		if (AnimationPlayer.isAnimationDone(toolScreenSprite)
		    && toolScreenSprite[4] == 2) {
		    if (toolScreenSprite[12] == -1) {
			openShop();
		    } else {
		        animations.initDrawDesc(toolScreenSprite, 1, 1, 0, -1, 0);
		    }
		}
		 updateToolScreenInput();
    }

    /**
     * Confirm stores the cursor as the tool slot without the tileIndex test; dispatchAction still
     * ignores a disabled slot when it is used.
     */
    private void updateToolScreenInput() {
		if (MainCanvas.isPressed(18)) {
		    animations.initDrawDesc(toolScreenSprite, 2, -1, 0, -1, 0);
		    return;
		}
		if (MainCanvas.isPressed(13)) {
		    selection++;
		    if (selection >= tileIndex.length) {
		      selection = 0;
		      return;
		    }
		} else if (MainCanvas.isPressed(12)) {
		    selection--;
		    if (selection < 0) {
		       selection = tileIndex.length - 1;
		       return;
		    }
		} else if (MainCanvas.isPressed(16)) {
		    player[24] = (short) selection;
		    animations.initDrawDesc(toolScreenSprite, 2, -1, 0, -1, 0);
		 }
    }

    private void paintToolScreen(Graphics g) {
		paintShop(g);
		animations.drawDesc(g, toolScreenSprite);
    }

    /**
     * Opens the save screen (state 9) over the shop with the cursor on slot 0.
     */
    private void openSaveScreen() {
		MainCanvas.state = 9;
		selection = 0;
		actionSprite = animations.newDrawDesc(0, 0, 32, 4, 1, 0, -1, 0);
    }

    /**
     * Frame 4 runs on open and on close; ending with [12] at -1 returns to the shop, otherwise
     * frame 3 starts.
     */
    private void updateSaveScreen() {
		if (AnimationPlayer.isAnimationDone(actionSprite)
		    && actionSprite[4] == 4) {
		    if (actionSprite[12] == -1) {
				openShop();
		    } else {
		        animations.initDrawDesc(actionSprite, 3, 1, 0, -1, 0);
		    }
		}
		updateSaveScreenInput();
    }

    /**
     * Three slots, wrapping both ways.
     */
    private void updateSaveScreenInput() {
		if (MainCanvas.isPressed(18)) {
		    animations.initDrawDesc(actionSprite, 4, -1, 0, -1, 0);
		    return;
		}
		if (MainCanvas.isPressed(13)) {
		    selection++;
		    if (selection > 2) {
		    	selection = 0;
		    	return;
		    }
		} else if (MainCanvas.isPressed(12)) {
		    selection--;
		    if (selection < 0) {
		    	selection = 2;
		    	return;
		    }
		} else if (MainCanvas.isPressed(16) && saveGame(selection)) {
		       // The flag at 50 + slot is set only after the save above returned true.
		       // openLoadScreen reads these flags to decide which slots the load screen may
		       // load.
		       recordData = Storage.setFlag(recordData, 50 + selection, true
				    );
		       Storage.save(recordData);
		       slotSaved[selection] = true;
		 }
    }

    private void paintSaveScreen(Graphics g) {
		paintShop(g);
		animations.drawDesc(g, actionSprite);
    }

    // Writes the current game into save slot "mygame<slot>"; returns true on success.
    private boolean saveGame(int slot) {
	boolean saved = false;
	ByteArrayOutputStream byteOutput = null;
	DataOutputStream output = null;
	try {
	    byteOutput = new ByteArrayOutputStream();
	    output = new DataOutputStream(byteOutput);
	    // Layout, all 16-bit values in this order: gold, guide flag, stage, map position, player
	    // facing, action, tile column and row, tool slot and held item; the object count and
	    // eleven values per object; the grid size and tileGrid column by column; the size again
	    // and timers; the four date fields; then stock, reserve, forecast and prices row by row.
	    // loadGame reads it back in exactly this order.
	    output.writeShort(gold);
	    output.writeShort(hasGuide);
	    output.writeShort(stage);
	    output.writeShort(map.position[0]);
	    output.writeShort(map.position[1]);
	    output.writeShort(player[16]);
	    output.writeShort(player[17]);
	    output.writeShort(player[18]);
	    output.writeShort(player[19]);
	    output.writeShort(player[24]);
	    output.writeShort(player[25]);
	    output.writeShort(objects.size());
	    for (int i = 0; i < objects.size(); i++) {
			short[] obj = (short[]) objects.elementAt(i);
			// Per object: type, animation, frame, tile column and row, age, then slots 20 to 24.
			output.writeShort(obj[16]);
			output.writeShort(obj[3]);
			output.writeShort(obj[4]);
			output.writeShort(obj[17]);
			output.writeShort(obj[18]);
			output.writeShort(obj[19]);
			output.writeShort(obj[20]);
			output.writeShort(obj[21]);
			output.writeShort(obj[22]);
			output.writeShort(obj[23]);
			output.writeShort(obj[24]);
	    }

	    output.writeShort(cols);
	    output.writeShort(rows);
	    for (int tx = 0; tx < cols; tx++) {
			for (int ty = 0; ty < rows; ty++) {
			    output.writeShort(tileGrid[tx][ty]);
			}
	    }

	    output.writeShort(cols);
	    output.writeShort(rows);
	    for (int tx = 0; tx < cols; tx++) {
			for (int ty = 0; ty < rows; ty++) {
			    output.writeShort(this.timers[tx][ty]);
			}
	    }

	    for (int i = 0; i < date.length; i++) {
			output.writeShort(date[i]);
	    }

	    for (int i = 0; i < stock.length; i++) {
		for (int j = 0; j < 3; j++) {
		    output.writeShort(stock[i][j]);
		}

	    }

	    for (int i = 0; i < reserve.length; i++) {
		for (int j = 0; j < 2; j++) {
		    output.writeShort(reserve[i][j]);
		}

	    }

	    for (int i = 0; i < forecast.length; i++) {
		for (int j = 0; j < 4; j++) {
		    output.writeShort(forecast[i][j]);
		}

	    }

	    for (int i = 0; i < prices.length; i++) {
		for (int j = 0; j < 2; j++) {
		    output.writeShort(prices[i][j]);
		}

	    }

	    // The whole buffer goes into one named record, and saved is set only after that write
	    // returns.
	    Storage.write("mygame" + slot, byteOutput.toByteArray());
	    saved = true;
	} catch (Exception exception) {
	    System.out.println(exception);
	} finally {
	    try {
		if (output != null) {
		    output.close();
		}
		if (byteOutput != null) {
		    byteOutput.close();
		}
	    } catch (Exception closeException) {
	    }
	}
	return saved;
    }

    /**
     * Reads the layout written by saveGame, in the same order. On any exception it stops
     * part way with loaded false, yet the state is still set to 1 at the end, so play resumes on
     * whatever was read so far.
     */
    private boolean loadGame(int slot) {
	insectEffects.removeAllElements();
	pestEffects.removeAllElements();
	fruitEffects.removeAllElements();
	boolean loaded = false;
	ByteArrayInputStream byteInput = null;
	DataInputStream input = null;
	// Overlay, hint and gauge sprites are rebuilt because a load from the menu may come before any
	// game was started.
	overlay = animations.newDrawDesc(0, 0, 25,
						0, 1, 0, -1, 0);
	hintSprite = animations.newDrawDesc(0, 0, 6,
						0, 1, 0, -1, 0);
	flashSprite = animations.newDrawDesc(0, 0, 6,
						 1, 1, 0, -1, 0);
	try {
		objects.removeAllElements();
		map.releaseBuffer();		
	    byte[] data = Storage.read("mygame" + slot);
	    byteInput = new ByteArrayInputStream(data);
	    input = new DataInputStream(byteInput);
	    gold = input.readShort();
		hasGuide = input.readShort();
		stage = input.readShort();
	    // The map for the saved stage is loaded before its scroll position is restored.
	    map.load(
		    (new StringBuffer()).append("/res/")
		    .append(176)
		    .append("x")
		    .append(220)
		    .append(".jMef")
		    .toString(), stage);
		map.position[0] = input.readShort();
		map.position[1] = input.readShort();
		// The player descriptor is rebuilt with the idle frame; its pixel position is recomputed
		// from the saved tile below, since offsets inside the tile are not written by saveGame.
		player = animations.newSizedDrawDesc(0, 0, 1, frameTable[0][0][0],
					 frameTable[0][0][1], 0, -1, 0, 10);
		player[16] = input.readShort();
		playerSprite = animations.newDrawDesc(0, 0,26, tileIndex[player[24]], 1,0, -1, 0);
		player[17] = input.readShort();
		player[18] = input.readShort();
		player[19] = input.readShort();
		player[24] = input.readShort();
		player[25] = input.readShort();
		// Enabled tool slots are recomputed from the restored held item.
		updateTileIndex();
		player[1] = (short) (player[18]* TileMap.tileSize[0]);
		player[2] = (short) (player[19]* TileMap.tileSize[1]);
	    short objCount = input.readShort();
	    for (int i = 0; i < objCount; i++) {
		short type = input.readShort();
		short anim = input.readShort();
		short frame = input.readShort();
		short tx = input.readShort();
		short ty = input.readShort();
		short[] obj;
		(obj = animations.newSizedDrawDesc(tx
			   * TileMap.tileSize[0], ty
					   * TileMap.tileSize[1], anim,
			  frame, 2, 0, -1, 0, 9))[16] = type;
			obj[17] = tx;
			obj[18] = ty;
			obj[19] = input.readShort();
			obj[20] = input.readShort();
			obj[21] = input.readShort();
			obj[22] = input.readShort();
			obj[23] = input.readShort();
			obj[24] = input.readShort();
			objects.addElement(obj);
			// The effect lists were cleared on entry. Wherever an effect is rebuilt here, the
			// index read from the save into [22], [23] or [24] is replaced by its fresh position
			// in insectEffects, pestEffects or fruitEffects.
			if (obj[16] == 7) {
					if (obj[19] >= 5 && obj[19] < 8) {
				short[] effect = animations.newDrawDesc(0, 0,29, 1, 2, 0, -1,0);
				fruitEffects.addElement(effect);
				obj[24] = (short) (fruitEffects.size() - 1);
	            }
				if (obj[20] > 0) {
				short[] effect = animations.newDrawDesc(0, 0,29, 2, 2, 0, -1,0);
					insectEffects.addElement(effect);
					obj[22] = (short) (insectEffects.size() - 1);
				}
					if (obj[21] > 0) {
					addPestEffect(obj);
				}
	      	}
	     }

	    cols = input.readShort();
	    rows = input.readShort();
	    tileGrid = new int[cols][rows];
	    timers = new int[cols][rows];
	    for (int tx = 0; tx < cols; tx++) {
			for (int ty = 0; ty < rows; ty++) {
			    tileGrid[tx][ty] = input.readShort();
			    // Negative building markers stay only in tileGrid; only tiles 0 and up are written
			    // into the map layer.
			    if (tileGrid[tx][ty] >= 0) {
			    	map.setTile(0, tx, ty, (byte) tileGrid[tx][ty]);
			    }
		    }
	    }

	    map.releaseBuffer();
	    map.setPosition(map.position[0], map.position[1]);
	    // The grid size is stored a second time before the timers and is read again here.
	    cols = input.readShort();
	    rows = input.readShort();
	    for (int tx = 0; tx < cols; tx++) {
			for (int ty = 0; ty < rows; ty++) {
			    timers[tx][ty] = input.readShort();
			}

	    }

	    for (int i = 0; i < date.length; i++) {
			date[i] = input.readShort();
	    }

	    for (int i = 0; i < stock.length; i++) {
			for (int j = 0; j < 3; j++) {
			    stock[i][j] = input.readShort();
			}
		}

	    for (int i = 0; i < reserve.length; i++) {
			for (int j = 0; j < 2; j++) {
			    reserve[i][j] = input.readShort();
			}
		}

	    for (int i = 0; i < forecast.length; i++) {
			for (int j = 0; j < 4; j++) {
			    forecast[i][j] = input.readShort();
			}

	    }

	    for (int i = 0; i < prices.length; i++) {
			for (int j = 0; j < 2; j++) {
			    prices[i][j] = input.readShort();
			}
	    }

	    loaded = true;
	} catch (Exception exception) {
	    System.out.println(exception);
	} finally {
	    try {
		if (input != null) {
		    input.close();
		}
		if (byteInput != null) {
		    byteInput.close();
		}
	    } catch (Exception closeException) {
	    }
	}
	MainCanvas.state = 1;
	return loaded;
    }

    /**
     * Opens the load screen (state 20) from the shop (2) or the menu (5), reading each slot's
     * saved flag from record entries 50 to 52.
     */
    private void openLoadScreen() {
	savedMode = MainCanvas.state;
	MainCanvas.state = 20;
	for (int i = 0; i < slotSaved.length; i++) {
	    slotSaved[i] = Storage.getFlag(recordData, 50 + i,
					  false);
	}

	selection = 0;
	pointer = animations.newDrawDesc(0, 0, 30,
					     0, 2, 0, -1, 0);
	actionSprite = animations.newDrawDesc(0, 0, 32,
						  4, 1, 0, -1, 0);
    }

    /**
     * After the closing animation it returns to the shop or the menu according to savedMode.
     */
    private void updateLoadScreen() {
	if (AnimationPlayer.isAnimationDone(actionSprite)
	    && actionSprite[4] == 4) {
	    if (actionSprite[12] == -1) {
		if (savedMode == 2) {
		    openShop();
		} else if (savedMode == 5) {
		    openMenuList();
		}
	    } else {
		animations.initDrawDesc(actionSprite, 3, 1, 0, -1, 0);
	    }
	}
	 updateLoadScreenInput();
    }

    private void updateLoadScreenInput() {
	if (MainCanvas.isPressed(18)) {
	    animations.initDrawDesc(actionSprite, 4, -1, 0, -1, 0);
	    return;
	}
	if (MainCanvas.isPressed(13)) {
	    selection++;
	    if (selection > 2) {
		selection = 0;
		return;
	    }
	} else if (MainCanvas.isPressed(12)) {
	    selection--;
	    if (selection < 0) {
		selection = 2;
		return;
	    }
	} else if (MainCanvas.isPressed(16)) {
	    // Only slots marked as saved are loaded; loadGame itself switches to play.
	    if (slotSaved[selection]) {
		loadGame(selection);
	     }
	 }
    }

    private void paintLoadScreen(Graphics g) {
	if (savedMode == 2) {
	    paintShop(g);
	} else if (savedMode == 5) {
	    paintMenuList(g);
	}
	animations.drawDesc(g, actionSprite);
    }
   
    /**
     * Opens the ranking screen (state 10) over the shop.
     */
    private void openRanking() {
		MainCanvas.state = 10;
		selection = 0;
		infoSprite = animations.newDrawDesc(0, 0, 32, 6, 1, 0, -1,0);
    }

    private void updateRanking() {
		if (AnimationPlayer.isAnimationDone(infoSprite)
		    && infoSprite[4] == 6) {
		    if (infoSprite[12] == -1) {
				openShop();
		    } else {
		    	animations.initDrawDesc(infoSprite, 5, 1, 0, -1, 0);
		    }
		}
		updateRankingInput();
    }

    /**
     * The ranking screen only moves a cursor over three entries; key 18 starts the close back to
     * the shop.
     */
    private void updateRankingInput() {
		if (MainCanvas.isPressed(18)) {
		    animations.initDrawDesc(infoSprite, 6, -1, 0, -1, 0);
		    return;
		}
		if (MainCanvas.isPressed(13)) {
		    selection++;
		    if (selection > 2) {
		    	selection = 0;
		    	return;
		    }
		} else if (MainCanvas.isPressed(12)) {
		    selection--;
		    if (selection < 0) {
		    	selection = 2;
		    	return;
		    }
		}
    }

    private void paintRanking(Graphics g) {
		paintShop(g);
		animations.drawDesc(g, infoSprite);
    }

    /**
     * Opens the night screen (state 12); keys are cleared so one held during play does not act
     * when play resumes.
     */
    private void openNight() {
	MainCanvas.state = 12;
	MainCanvas.clearKeys();
	nightSprite = animations.newDrawDesc(0, 0, 37,
						  0, 1, 0, -1, 0);
    }

    /**
     * Order matters here. rollForecastDay makes the next day today before randomizeStats applies its
     * price move and applyEvent applies its event. ageObjects then ages whatever survived.
     */
    private void updateNight() {
	// Frame 0 plays first and the daily updates run when it ends; switching to frame 1 at that
	// point keeps them from running twice. When frame 1 ends, play resumes.
	if (nightSprite[4] == 0) {
	    if (AnimationPlayer.isAnimationDone(nightSprite)) {
		updateTimers();
		rollForecastDay();
		randomizeStats();
		applyEvent();
		ageObjects();
		animations.initDrawDesc(nightSprite, 1, 1, 0, -1, 0);
	    }
	} else if (nightSprite[4] == 1
		    && AnimationPlayer.isAnimationDone(nightSprite)) {
	    MainCanvas.state = 1;
	}
    }

    private void paintNight(Graphics g) {
	paintWorld(g);
	animations.drawDesc(g, nightSprite);
    }

    /**
     * Opens the market menu (state 16) with buy, sell and leave entries.
     */
    private void openMarket() {
	MainCanvas.state = 16;
	selection = 0;
	pointer = animations.newDrawDesc(0, 0, 30, 0, 2, 0, -1, 0);
	marketSprite = animations.newDrawDesc(0, 0, 21, 5, 1, 0, -1, 0);
    }

    private void updateMarket() {
	updateMarketInput();
    }

    private void paintMarket(Graphics g) {
	animations.drawDesc(g, marketSprite);
    }

    private void updateMarketInput() {
	if (MainCanvas.isPressed(13)) {
	    selection++;
	    if (selection > 2) {
		selection = 0;
		return;
	    }
	} else if (MainCanvas.isPressed(12)) {
	    selection--;
	    if (selection < 0) {
		selection = 2;
		return;
	    }
	} else if (MainCanvas.isPressed(16)) {
	    if (selection == 0) {
		openBuyList();
		return;
	    }
	    if (selection == 1) {
		openSellList();
		return;
	    }
	    if (selection == 2) {
	    	MainCanvas.state = 1;
	    	return;
	    }
	} else if (MainCanvas.isPressed(18)) {
	    MainCanvas.state = 1;
	}
    }

    /**
     * Opens the buy lists (state 17) on panel 0 with the buy price column and the current gold
     * shown.
     */
    private void openBuyList() {
	MainCanvas.state = 17;
	panelMode = 1;
	panelIndex = 0;
	selection = 0;
	animations.initDrawDesc(marketSprite, panelIndex, 1, 0, -1, 0);
	digitSprites = buildDigits(gold);
    }

    private void updateBuyList() {
	// The market sprite follows panelIndex, restarting only when the panel changes.
	if (panelIndex != marketSprite[4]) {
	    animations.initDrawDesc(marketSprite, panelIndex, 1, 0, -1, 0);
	}
	updateBuyListInput();
    }

    /**
     * Key 15 cycles panels 0, 1, 2 and key 14 goes the other way. Panel 0 covers rows 0 to 15,
     * panel 1 rows 17 to 24 and panel 2 the guide, with selection -1. Up and down wrap within the
     * panel: in panel 1, going up from 17 gives 24. Confirm or key 17 opens the amount screen and
     * key 18 returns to the market.
     */
    private void updateBuyListInput() {
	if (MainCanvas.isPressed(15)) {
	    if (panelIndex == 0) {
		panelIndex = 1;
		selection = 17;
		scrollScore = 16;
		return;
	    }
	    if (panelIndex == 1) {
		panelIndex = 2;
		selection = -1;
		scrollScore = 0;
		return;
	    }
	    if (panelIndex == 2) {
		panelIndex = 0;
		selection = 1;
		scrollScore = 8;
		return;
	    }
	} else if (MainCanvas.isPressed(14)) {
	    if (panelIndex == 0) {
		panelIndex = 2;
		selection = -1;
		return;
	    }
	    if (panelIndex == 1) {
		panelIndex = 0;
		selection = 0;
		return;
	    }
	    if (panelIndex == 2) {
		panelIndex = 1;
		selection = 17;
		return;
	    }
	} else if (MainCanvas.isPressed(12) && panelIndex != 2) {
	    selection--;
	    if (panelIndex == 0) {
		if (selection < 0) {
		    selection = 15;
		    return;
		}
	    } else if (panelIndex == 1 && selection < 17) {
		selection = 24;
		return;
	    }
	} else if (MainCanvas.isPressed(13) && panelIndex != 2) {
	    selection++;
	    if (panelIndex == 0) {
		if (selection > 15) {
		    selection = 0;
		    return;
		}
	    } else if (panelIndex == 1 && selection > 24) {
		selection = 17;
		return;
	    }
	} else if (MainCanvas.isPressed(16) || MainCanvas.isPressed(17)) {
	    openConfirm();
	    return;
	} else if(MainCanvas.isPressed(18)) {
		openMarket();
	}
    }

    private void paintBuyList(Graphics g) {
	paintMarket(g);
    }

    /**
     * Opens the sell list (state 19) on panel 3 with the sell price column; only rows 0 to 7 can
     * be chosen.
     */
    private void openSellList() {
	MainCanvas.state = 19;
	panelMode = 0;
	panelIndex = 3;
	selection = 0;
	animations.initDrawDesc(marketSprite, panelIndex, 1, 0, -1, 0);
	digitSprites = buildDigits(gold);
    }

    private void updateSellList() {
	if (panelIndex != marketSprite[4]) {
	    animations.initDrawDesc(marketSprite, panelIndex, 1, 0, -1, 0);
	}

	updateSellListInput();
    }

    private void updateSellListInput() {
		if (MainCanvas.isPressed(12)) {
		    selection--;
		    if (selection < 0) {
		       selection = 7;
		       return;
		    }
		} else if (MainCanvas.isPressed(13)) {
		    selection++;
		    if (selection > 7) {
		        selection = 0;
		 	    return;
		    }
		} else if (MainCanvas.isPressed(16)
			   || MainCanvas.isPressed(17)) {
		    openConfirm();
		    return;
		} else if(MainCanvas.isPressed(18)) {
			openMarket();
		}
    }

    private void paintSellList(Graphics g) {
	paintMarket(g);
    }

    /**
     * Opens the amount screen (state 18) starting at 0 items; the guide entry (selection -1) is
     * fixed at one item for 200 gold.
     */
    private void openConfirm() {
	MainCanvas.state = 18;
	count = 0;
	animations.initDrawDesc(marketSprite, 4, 1, 0, -1, 0);
	if (selection == -1) {
	    amount = 200;
	    count = 1;
	} else {
	    amount = count * prices[selection][panelMode];
	}
	digitSprites = buildDigits(amount);
    }

    private void updateConfirm() {
	confirmAmount();
    }

    /**
     * Left lowers the count; at 0 in the sell view it jumps to the whole held count. Right raises
     * it: when buying, only while (count + 1) times price stays below gold, and rows above 15 only
     * while none are held; when selling, up to the held count, then back to 0. With 100 gold and
     * price 12 the count stops at 8, since 9 times 12 is 108.
     */
    private void confirmAmount() {
	if (MainCanvas.isPressed(14) && selection != -1) {
	    if (count > 0) {
		count--;
		amount = count * prices[selection][panelMode];
		digitSprites = buildDigits(amount);
		return;
	    }
	    if (panelMode == 0) {
		count = stock[selection][0];
		amount = count * prices[selection][panelMode];
		digitSprites = buildDigits(amount);
		return;
	    }
	} else {
	    if (MainCanvas.isPressed(15) && selection != -1) {
		if (panelMode == 1) {
		    if ((selection <= 15 || stock[selection][0] <= 0)
			&& (count + 1) * prices[selection][panelMode] < gold) {
			count++;
		    }
		} else if (count < stock[selection][0]) {
		    count++;
		} else {
		    count = 0;
		}
		amount = count * prices[selection][panelMode];
		digitSprites = buildDigits(amount);
		return;
	    }
	    // Key 18 backs out to the list it came from.
	    if (!MainCanvas.isPressed(16) && !MainCanvas.isPressed(17)) {
		if (MainCanvas.isPressed(18)) {
		    if (panelMode == 1) {
			openBuyList();
			return;
		    }
		    if (panelMode == 0) {
			openSellList();
		    }
		}
	    } else {
		// A purchase goes through only if amount does not exceed gold. The guide is charged only
		// when not yet owned, and a new item row is refused when 12 are held. Selling adds amount
		// to gold and removes count items.
		if (panelMode == 1) {
		    if (amount <= gold) {
			if (panelIndex == 2) {
			    if (hasGuide == 0) {
				gold -= amount;
				hasGuide = 1;
				openBuyList();
				return;
			    }
			    openBuyList();
			    return;
			}
			if (countHeldRows() >= 12
			    && stock[selection][0] == 0) {
			    openNotice(5);
			    return;
			}
			gold -= amount;
			stock[selection][0] += count;
			player[25] = (short) findNextRow(stock);
			updateTileIndex();
			openBuyList();
			return;
		    }
		    openBuyList();
		    return;
		}
		if (panelMode == 0) {
		    gold += amount;
		    stock[selection][0] -= count;
		    player[25] = (short) findNextRow(stock);
		    updateTileIndex();
		    openSellList();
		    return;
		}
	    }
	}
    }

    private void paintConfirm(Graphics g) {
		animations.drawDesc(g, marketSprite);
    }

    /**
     * Kind -1 builds the forecast for the day after next from forecast[2]. Other kinds play the
     * script popupScripts[kind], split into runs.
     */
    private void openPopup(int kind) {
		dialogKind = kind;
		MainCanvas.state = 14;
		selection = 0;
		if (kind == -1) {
			textLayout = null;
			String s = "";
			// Event text for the day after next: no event and event 0 both start from
			// stringTable[11][5], event 0 adding the item name; other events use their own entry.
			if (forecast[2][2] == -1) {
				s = animations.stringTable[11][5];
			} else if (forecast[2][2] == 0) {
				s = (new StringBuilder(String.valueOf(animations.stringTable[11][5])))
						.append(animations.stringTable[16][forecast[2][3]]).toString();
			} else {
				s = animations.stringTable[11][forecast[2][2]];
			}
			// The message is the day label, the price move or the no-move text, a separator and
			// the event text.
			if (forecast[2][0] == -1) {
				message = (new StringBuilder(String.valueOf(animations.stringTable[6][2])))
						.append(animations.stringTable[10][0]).append("。").append(s)
						.toString();
			} else {
				message = (new StringBuilder(String.valueOf(animations.stringTable[6][2])))
						.append(animations.stringTable[16][forecast[2][0]]).append(
								animations.stringTable[10][forecast[2][1] + 1])
						.append("。").append(s).toString();
			}
			popupSprite = animations.newDrawDesc(0, 0, 34,
					1, 1, 0, -1, 0);
		} else {
			// Builds the pieces and shows the first one with its frame.
			setPopupText(popupScripts[kind]);
			dialogText = animations.stringTable[textRuns[selection][1]][textRuns[selection][2]]
					.substring(textRuns[selection][3], textRuns[selection][4]);
			popupSprite = animations.newDrawDesc(0, 0, 34,
					textRuns[selection][0], 1, 0, -1, 0);
		}
    }

    private void updatePopup() {
	// Script popups switch frame when the current piece needs a different one.
	if (dialogKind != -1
	    && popupSprite[4] != textRuns[selection][0]) {
	    animations.initDrawDesc(popupSprite,
				    textRuns[selection][0], 1, 0,
				    -1, 0);
	}
	updatePopupInput();
    }

    /**
     * Confirm advances to the next piece; after the last, popup 1 leads to the paid forecast offer
     * (notice 0) and others return to play. The forecast popup scrolls one line per press and
     * closes once it cannot scroll. Key 18 closes any popup.
     */
    private void updatePopupInput() {
		if (MainCanvas.isPressed(16)) {
		    if (dialogKind != -1) {
			if (selection >= textRuns.length - 1) {
			    if (dialogKind == 1) {
			    	openNotice(0);
			    	return;
			    }
			    MainCanvas.state = 1;
			    return;
			}
			selection++;
			dialogText = animations.stringTable[textRuns[selection][1]][textRuns[selection][2]]
					 .substring(textRuns[selection][3],
						textRuns[selection][4]);
			return;
		   }
		    if (!scrollTextDown(textLayout)) {
			MainCanvas.state = 1;
		    }
		} else if (MainCanvas.isPressed(18)) {
		    MainCanvas.state = 1;
		}
    }

    private void paintPopup(Graphics g) {
	paintWorld(g);
	animations.drawDesc(g, popupSprite);
    }

    /**
     * Opens a notice (state 15). Type 0 offers the paid forecast; type 1 names today's event,
     * entry 5 standing for event 0; types 2 to 6 each show a fixed line from stringTable[21].
     */
    private void openNotice(int type) {
	MainCanvas.state = 15;
	dialogType = type;
	if (type == 0) {
	    noticeSprite = animations.newDrawDesc(0, 0, 21, 6, 1, 0, -1, 0);
	    return;
	}
	if (type == 1) {
	    noticeSprite = animations.newDrawDesc(0, 0, 33, 0, 1, 0, -1, 0);
	    if (forecast[0][2] == 0) {
		noticeText = (new StringBuilder(String.valueOf(animations.stringTable[6][0])))
			.append(animations.stringTable[11][5]).toString();
		return;
	    }
	    noticeText = (new StringBuilder(String.valueOf(animations.stringTable[6][0])))
		    .append(animations.stringTable[11][forecast[0][2]]).toString();
	    return;
	}
	if (type == 2) {
	    noticeSprite = animations.newDrawDesc(0, 0, 33, 0, 1, 0, -1, 0);
	    noticeText = animations.stringTable[21][1];
	    return;
	}
	if (type == 3) {
	    noticeSprite = animations.newDrawDesc(0, 0, 33, 0, 1, 0, -1, 0);
	    noticeText = animations.stringTable[21][2];
	    return;
	}
	if (type == 4) {
	    noticeSprite = animations.newDrawDesc(0, 0, 33, 0, 1, 0, -1, 0);
	    noticeText = animations.stringTable[21][3];
	    return;
	}
	if (type == 5) {
	    noticeSprite = animations.newDrawDesc(0, 0, 33, 0, 1, 0, -1, 0);
	    noticeText = animations.stringTable[21][4];
	    return;
	}
	if (type == 6) {
	    noticeSprite = animations.newDrawDesc(0, 0, 33, 0, 1, 0, -1, 0);
	    noticeText = animations.stringTable[21][0];
	}
    }

    /**
     * Types other than 0 close by themselves once their reverse run ends.
     */
    private void updateNotice() {
	if (AnimationPlayer.isAnimationDone(noticeSprite) && dialogType != 0
	    && noticeSprite[12] == -1) {
	    MainCanvas.state = 1;
	}
	updateNoticeInput();
    }

    private void paintNotice(Graphics g) {
	paintWorld(g);
	animations.drawDesc(g, noticeSprite);
    }

    /**
     * Accepting the offer costs 10 gold and shows the forecast popup; with less than 10 gold it
     * simply returns to play.
     */
    private void updateNoticeInput() {
	if (dialogType == 0) {
	    if (MainCanvas.isPressed(17) || MainCanvas.isPressed(16)) {
		if (gold >= 10) {
		    gold -= 10;
		    openPopup(-1);
		    return;
		}
		MainCanvas.state = 1;
		return;
	    }
	    if (MainCanvas.isPressed(18)) {
		MainCanvas.state = 1;
		return;
	    }
	} else if (AnimationPlayer.isAnimationDone(noticeSprite) && MainCanvas.anyPressed()) {
	    animations.initDrawDesc(noticeSprite, 0, -1, 0, -1, 0);
	}
    }

    /**
     * Opens the keeper's four-entry menu (state 13) on frame 3.
     */
    private void openSettings() {
	MainCanvas.state = 13;
	selection = 0;
	pointer = animations.newDrawDesc(0, 0, 30,
					     0, 2, 0, -1, 0);
	settingsSprite = animations.newDrawDesc(0, 0, 34,
						    3, 1, 0, -1, 0);
    }

    /**
     * Frame 3 run forward leads to frame 2; run in reverse after confirm, it acts on the
     * selection: entries 0, 1 and 3 open popups 3, 4 and 1, and entry 2 returns to play.
     */
    private void updateSettings() {
	if (settingsSprite[4] == 3
	    && AnimationPlayer.isAnimationDone(settingsSprite)) {
	    if (settingsSprite[12] == 1) {
		animations.initDrawDesc(settingsSprite, 2, 1, 0,
					-1, 0);
	    } else if (settingsSprite[12] == -1) {
		if (selection == 0) {
		    openPopup(3);
		} else if (selection == 1) {
		    openPopup(4);
		} else if (selection == 2) {
		    MainCanvas.state = 1;
		} else if (selection == 3) {
		    openPopup(1);
		}
	    }
	}
	updateSettingsInput();
    }

    private void paintSettings(Graphics g) {
	paintWorld(g);
	animations.drawDesc(g, settingsSprite);
    }

    /**
     * Four entries wrapping both ways; confirm starts the reverse run that updateSettings acts on.
     */
    private void updateSettingsInput() {
		if (MainCanvas.isPressed(12)) {
		    selection--;
		    if (selection < 0) {
		       selection = 3;
		       return;
		    }
		} else if (MainCanvas.isPressed(13)) {
		    selection++;
		    if (selection > 3) {
		       selection = 0;
		       return;
		    }
		} else if (MainCanvas.isPressed(16))
		    animations.initDrawDesc(settingsSprite, 3, -1, 0,
					-1, 0);
    }

    // Splits each scripted text into runs that fit the popup's text area.
    private void setPopupText(int[][] script) {
	textRuns = null;
	Vector vector = new Vector();
	// Values 5 and 4 of the popup's layer are taken as the text area's height and width; limit is
	// the width times the number of lines, the total width one piece may fill. An area 100 wide
	// with 3 lines gives a limit of 300.
	int lines = animations
		  .getLayerValue(animations
				     .getLayerData(34, 0, 0, 11),
				 5)
		  / font.getHeight();
	int limit = animations
						  .getLayerValue(animations
								     .getLayerData(34, 0, 0,
										   11),
								 4)
		 * lines;
	for (int i = 0; i < script.length; i++) {
	    String s = animations.stringTable[script[i][1]][script[i][2]];
	    int start = 0;
	    for (int end = 0; end < animations.stringTable[script[i][1]][script[i][2]]
				      .length();) {
		// Grows end until the piece reaches limit or passes the string's end, then steps back one
		// so the piece stays under it; the next piece starts where this one ended.
		for (String part = s.substring(start, end); font
						      .stringWidth(part) < limit; part = s
									.substring(start, end)) {
		   if (++end > animations.stringTable[script[i][1]][script[i][2]]
					   .length()) {
		       break;
		   }
		}

		end--;
		vector.addElement(new int[] { script[i][0], script[i][1],script[i][2], start, end });
		start = end;
	    }
	}
	int[][] runs = new int[vector.size()][];
	for (int i = 0; i < vector.size(); i++) {
	    runs[i] = (int[]) vector.elementAt(i);
	}
	textRuns = runs;
    }

    /**
     * Opens the main menu (state 5). Entries are rebuilt each time, and the continue entry appears
     * only when hasContinue is set, so positions shift; updateMenuListInput therefore matches
     * entries by their text. visibleRows is the number of font lines that fit in 208 pixels, less
     * one.
     */
    private void openMenuList() {
	MainCanvas.state = 5;
	playMusic(0);
	menuSprite = animations.newDrawDesc(0, 0, 35,
						0, 2, 0, -1, 0);
	menuItems2 = new Vector();
	if (hasContinue) {
	    menuItems2.addElement(animations.stringTable[0][0]);
	}
	menuItems2.addElement(animations.stringTable[0][1]);
	menuItems2.addElement(animations.stringTable[0][2]);
	menuItems2.addElement(animations.stringTable[0][3]);
	menuItems2.addElement(buildSoundLabel(
			 animations.stringTable[0][4], soundOn2));
	menuItems2.addElement(animations.stringTable[0][5]);	
	menuItems2.addElement(animations.stringTable[0][6]);
	menuItems2.addElement(animations.stringTable[0][11]);
	menuItems2.addElement(animations.stringTable[0][7]);
	// The font is created here as well because the menu can open before the first render.
	if (font == null) {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}
	visibleRows = 208 / font.getHeight() - 1;
	menuCount = menuItems2.size();
    }

    /**
     * Base text, a space, then the on or off word for the flag.
     */
    private String buildSoundLabel(String s, boolean on) {
	return (new StringBuilder(String.valueOf(s))).append(" ").append(
								    on ? animations.stringTable[0][8]
								    : animations.stringTable[0][9]).toString();
    }

    private void updateMenuListScreen() {
	updateMenuListInput();
    }

    /**
     * Up and down move the cursor, scrolling once it passes the first visible row or reaches the
     * second-to-last one. With 5 visible rows, moving down to entry 4 from offset 0 scrolls to
     * offset 1 when more entries follow.
     */
    private void updateMenuListInput() {
		if (MainCanvas.isPressed(12) || MainCanvas.isPressed(14)) {
		   if (menuIndex > 0) {
		      menuIndex--;
		   }
		   if (menuIndex <= scrollOffset - 1 && scrollOffset > 0) {
		      scrollOffset--;
		   }
	   } else if (MainCanvas.isPressed(13) || MainCanvas.isPressed(15)) {
		   if (menuIndex < menuCount - 1) {
		      menuIndex++;
		   }
		   if (menuIndex >= (scrollOffset + visibleRows) - 1
		      && scrollOffset < menuCount - visibleRows) {
		      scrollOffset++;
	       }
	   } else if (MainCanvas.isPressed(16) || MainCanvas.isPressed(17)) {
			String s;
			if ((s = (String) menuItems2.elementAt(menuIndex)).equals(animations.stringTable[0][7])) {
			    MainCanvas.quit();
			    return;
			}
			if (s.equals(animations.stringTable[0][6])) {
			    openAbout();
			    return;
			}
			if (s.equals(animations.stringTable[0][5])) {
			    openHelpText();
			    return;
			}
			if (s.equals(animations.stringTable[0][3])) {
			    openScores();
			    return;
			}
			if (s.equals(animations.stringTable[0][11])) {
			    openExtraText();
			    return;
			}
			if (s.equals(animations.stringTable[0][2])) {
			    openLoadScreen();
			    return;
			}
			// Continue resumes play with the music for the current month.
			if (s.equals(animations.stringTable[0][0]) && hasContinue) {
			   playMusicForMonth(date[1]);
			   MainCanvas.state = 1;
			   return;
			}
   			if (s.equals(animations.stringTable[0][1])) {
			   startNewGame();
			   return;
			}
			// The sound entry carries an on or off suffix, so it is matched by prefix; toggling
			// stores flag 0 and rewrites the entry in place.
			if (s.substring(0, animations.stringTable[0][4].length())
			    .equals(animations.stringTable[0][4])) {
			    soundOn2 = !soundOn2;
			    setSoundOn(soundOn2);
			    recordData = Storage.setFlag(recordData, 0, soundOn2);
			    Storage.save(recordData);
			    menuItems2.setElementAt(buildSoundLabel(
							     animations.stringTable[0][4],
							     soundOn2),
						    menuIndex);
			}
	   }
    }

    private void paintMenuList(Graphics g) {
		animations.drawDesc(g, menuSprite);
		g.setColor(255, 255, 255);
    }

    /**
     * Opens a text screen (state 6). listLayout is cleared so drawText kind 25 wraps the text and
     * builds its scroll state on the first draw, when the area width is known.
     */
    private void openHelpText() {
	MainCanvas.state = 6;
	listLayout = null;
	listSprite = animations.newDrawDesc(0, 0, 38,
						1, 1, 0, -1, 0);
	if (listLayout != null) {
	    resetTextScroll(listLayout);
	}
    }

    private void updateTextScreen() {
	updateTextScreenInput();
	refresh();
    }

    /**
     * Input is taken only once the screen animation has finished; key 18 or confirm goes back to
     * the menu and held up or down keys scroll.
     */
    private void updateTextScreenInput() {
		if (AnimationPlayer.isAnimationDone(listSprite)) {
		    if (MainCanvas.isPressed(18)
			|| MainCanvas.isPressed(16)) {
		    	openMenuList();
		    	return;
		    }
		    if (MainCanvas.isRepeated(12, 0)) {
		    	scrollTextUp(listLayout);
		    	return;
		    }
		    if (MainCanvas.isRepeated(13, 0)) {
		    	scrollTextDown(listLayout);
		    }
		}
    }

    private void paintTextScreen(Graphics g) {
		animations.drawDesc(g, listSprite);
    }

    /**
     * Same as the help screen but in state 22 with a different text, sharing listLayout.
     */
    private void openExtraText() {
	MainCanvas.state = 22;
	listLayout = null;
	listSprite = animations.newDrawDesc(0, 0, 38, 1, 1, 0, -1, 0);
	if (listLayout != null) {
	    resetTextScroll(listLayout);
	}
    }

    /**
     * Opens the about screen (state 7); its text scrolls through listLayout2, which drawText
     * builds once.
     */
    private void openAbout() {
	MainCanvas.state = 7;
	listLayout = null;
	listSprite = animations.newDrawDesc(0, 0, 38,
						   1, 1, 0, -1, 0);
	if (listLayout != null) {
	    resetTextScroll(listLayout);
	}
    }

    private void updateAbout() {
		updateAboutInput();
		refresh();
    }

    private void updateAboutInput() {
		if (AnimationPlayer.isAnimationDone(listSprite)) {
			if (MainCanvas.isPressed(18) || MainCanvas.isPressed(16)) {
				openMenuList();
				return;
		    }
			if (MainCanvas.isRepeated(12, 0)) {
				scrollTextUp(listLayout2);
		   	 	return;
			} else {
			    if (MainCanvas.isRepeated(13, 0)) {
			    	scrollTextDown(listLayout2);
			    }
			}
		}
    }

    private void paintAbout(Graphics g) {
		animations.drawDesc(g, listSprite);
    }

    /**
     * Shows the result (state 21): 0 for success with sound 4, 1 for failure with sound 5; the
     * result is also the frame shown.
     */
    private void openResult(int result) {
		MainCanvas.state = 21;
		if (result == 0) {
		    playSound(4);
		} else if (result == 1) {
		    playSound(5);
		}

		resultSprite = animations.newDrawDesc(0, 0, 36, result, 1, 0, -1, 0);
    }

    /**
     * After the forward run the frame is played again with -1; when that ends, success moves to
     * the next stage or, after stage 2, clears continue and shows the scores, while failure
     * returns to the menu.
     */
    private void updateResult() {
		if (AnimationPlayer.isAnimationDone(resultSprite)) {
			if (resultSprite[12] == 1) {
				animations.initDrawDesc(resultSprite, resultSprite[4], -1, 0,
					-1, 0);
			} else
			if (resultSprite[4] == 0) {
			    if (stage < 2) {
					stage++;
					restartLevel();
			    } else {
					stage = 0;
					hasContinue = false;
					openScores();
			    }
			} else if (resultSprite[4] == 1) {
			    openMenuList();
			}
		}
    }

    /**
     * Loads the ten stored scores from record entries 30 to 39, passing 10000 times (10 - i) as
     * the fallback argument (100000 for entry 0 down to 10000 for entry 9), puts the current gold
     * in slot 10, sorts, and writes all eleven back to entries 30 to 40. bestRank ends as the last
     * index holding a value equal to gold.
     */
    private void saveScores() {
	for (int i = 0; i < scores.length; i++) {
	    scores[i] = Storage.getInt(recordData, 30 + i,
				     10000 * (10 - i));
	}

	scores[10] = gold;
	Storage.sort(scores);
	for (int i = 0; i < scores.length; i++) {
	    if (scores[i] == gold) {
		bestRank = i;
	    }
	}

	for (int i = 0; i < scores.length; i++) {
	    recordData = Storage.setInt(recordData, 30 + i,
					  scores[i]);
	}

	Storage.save(recordData);
    }

    private void paintResult(Graphics g) {
	paintWorld(g);
	animations.drawDesc(g, resultSprite);
    }

    /**
     * Opens the score list (state 11) from the record with the same fallback values as saveScores,
     * scrolled to the top.
     */
    private void openScores() {
		MainCanvas.state = 11;
		scrollScore = 0;
		for (int i = 0; i < scores.length; i++) {
			scores[i] = Storage.getInt(recordData, 30 + i,
					 (10 - i) * 10000);
		}
		scoresSprite = animations.newDrawDesc(0, 0, 38, 0, 1, 0, -1, 0);
    }

    private void updateScores() {
		updateScoresInput();
    }

    private void paintScores(Graphics g) {
		animations.drawDesc(g, scoresSprite);
    }

    /**
     * scrollScore moves freely here; drawText kind 28 clamps it.
     */
    private void updateScoresInput() {
		if ((MainCanvas.isPressed(18))
		    || MainCanvas.isPressed(16)) {
	    	openMenuList();
	    	return;
		}
		if (MainCanvas.isPressed(13)) {
			scrollScore ++;
			return;
		}
		if (MainCanvas.isPressed(12)) {
			scrollScore --;
		}
    }

    /**
     * Paints the current screen; the font is created on first use and set on every call.
     */
    public final void render(Graphics g) {

		if (font == null) {
		     font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		if (font != null) {
		     g.setFont(font);
		}
		if (MainCanvas.state == 0) {
		     paintSplash(g);
		     return;
		}
		if (MainCanvas.state == 1) {
		     paintWorld(g);
		     return;
		}
		if (MainCanvas.state == 2) {
		     paintShop(g);
		     return;
		}
		if (MainCanvas.state == 5) {
		     paintMenuList(g);
		     return;
		}
		if (MainCanvas.state == 3) {
		     paintWarehouse(g);
		     return;
		}
		if (MainCanvas.state == 4) {
		     paintInventory(g);
		     return;
		}
		if (MainCanvas.state == 8) {
		     paintToolScreen(g);
		     return;
		}
		if (MainCanvas.state == 9) {
		     paintSaveScreen(g);
		     return;
		}
		if (MainCanvas.state == 10) {
		     paintRanking(g);
		     return;
		}
		if (MainCanvas.state == 12) {
		     paintNight(g);
		     return;
		}
		if (MainCanvas.state == 14) {
		     paintPopup(g);
		     return;
		}
		if (MainCanvas.state == 13) {
		     paintSettings(g);
		     return;
		}
		if (MainCanvas.state == 15) {
		     paintNotice(g);
		     return;
		}
		if (MainCanvas.state == 16) {
		     paintMarket(g);
		     return;
		}
		if (MainCanvas.state == 17) {
		     paintBuyList(g);
		     return;
		}
		if (MainCanvas.state == 18) {
		     paintConfirm(g);
		     return;
		}

		if (MainCanvas.state == 19) {
		     paintSellList(g);
		     return;
		}
		if (MainCanvas.state == 20) {
		     paintLoadScreen(g);
		     return;
		}
		if (MainCanvas.state == 7) {
		     paintAbout(g);
		     return;
		}
		if (MainCanvas.state == 6) {
		     paintTextScreen(g);
		     return;
		}
		if (MainCanvas.state == 11) {
		     paintScores(g);
		     return;
		}
		if (MainCanvas.state == 21) {
		    paintResult(g);
		    return;
		}
		if (MainCanvas.state == 22) {
		    paintTextScreen(g);
		}
    }

    /**
     * Draws a live part of a screen chosen by kind at (x + offX, y + offY): 1 the current tool
     * icon, 2 and 6 the pointer at the selected entry, 3 inventory icons, 4 one digit of a number,
     * 5 tool icons, 7 the effects of a type 7 object, 8 the hint sprite.
     */
    public final void drawSpecial(Graphics g, short[] obj, int x, int y, int offX, int offY,
	    int kind, int index) {
		if (kind == 1) {
		    // The icon is restarted only when the tool slot's frame changes.
		    if (playerSprite[4] != tileIndex[player[24]]) {
		    	animations.initDrawDesc(playerSprite, tileIndex[player[24]], 1, 0,
				       -1, 0);
		    }
		    animations.drawDescAt(g, playerSprite, x + offX, y + offY);
		    return;
		}
		if (kind == 2
		    && MainCanvas.state == 2) {
		    if (index == selection) {
		    	animations.drawDescAt(g, pointer, x + offX, y + offY);
		    	return;
		    }
		} else {
				if (kind == 3) {
				// Index 100 draws the held item's icon.
				if (index == 100) {
					digitSprites2 = animations.newDrawDesc(0, 0, 22,
							stock[player[25]][2], 1, 0, -1, 0);
					animations.drawDescAt(g, digitSprites2, x + offX, y
							+ offY);
			    	return;
				}
				// Other indexes draw the icon of the index-th non-empty row, plus the selector
				// over the one under the cursor.
				int shown = 0;
				for (int i = 0; i < stock.length; i++) {
					if (stock[i][0] != 0) {
			    		if (shown == index) {
			    		    digitSprites2 = animations
			    				 .newDrawDesc(0, 0, 22,
			    						stock[i][2], 1, 0,
			    						-1, 0);
			    		    animations.drawDescAt(g, digitSprites2, x
			    						  + offX, y + offY);
			    		}
			    		if (selection == index) {
			    		    animations.drawDescAt(g, selectorSprite, x
			    						  + offX, y + offY);
			    		}

					shown++;
					}
				 }
			    return;
				}
				if (kind == 4) {
				    // digitSprites lists the lowest digit first, so index 0 is the units digit;
				    // indexes past the number's length draw nothing.
				    if (index < digitSprites.length) {
						animations.drawDescAt(g, digitSprites[index], x + offX, y + offY);
				    }
				 } else {
					if (kind == 5) {
						animations.drawDescAt(g, toolIconSprites[index], x + offX,y + offY);
						return;
					} 
					else if (kind == 6) {
						if (index == selection) {
					     	animations.drawDescAt(g, pointer, x + offX,y + offY);
					     	return;
					    }
					} else if (kind == 7) {
						// [22], [23] and [24] must point at live entries of the effect lists.
						// ageObjects, clearPests, tryClearInsects and loadGame keep them that way.
						if (index != 3) {
						    // Indexes other than 3 draw the insect effect while [20] is at least 1
						    // and the pest effect while [21] is; index 3 draws the fruit effect
						    // from age 5.
						    if (obj[20] >= 1) {
						    	short[] effect = (short[]) insectEffects
						    			 .elementAt(obj[22]);
								animations.drawDescAt(g,effect, x + offX,y + offY);
						    }
						    if (obj[21] >= 1) {
						    	short[] effect = (short[]) pestEffects
						    			 .elementAt(obj[23]);
								animations.drawDescAt(g,effect, x + offX,y + offY);
						    }
					    } else if (obj[19] >= 5) {
					    	short[] effect = (short[]) fruitEffects
					    			.elementAt(obj[24]);
					    	animations
								     .drawDescAt(g, effect, x + offX,y + offY);
					    }
					} else if (kind == 8) {
				    	// With slot 0 the hint shows while holding item 17 or 18.
				    	if (player[24] == 0) {
				    		if (player[25] == 17 || player[25] == 18){
				    			animations.drawDescAt(g, hintSprite, x + offX,y + offY);
				    		}
				    	} else if (player[24] == 7) {
				    		if (player[25] == 23 || player[25] == 23) {
				    			animations.drawDescAt(g, hintSprite, x + offX,y + offY);
				    		}
				    	}
				    }
			    }
			}
	    }

    public final void drawGauge(Graphics g, int x, int y, int offX, int offY, int width,
	    int height, int kind, int value) {
	if (kind == -1) {
	    if (value != -1 && value != 1) {
		if (value != -2 && value != 2) {
		    if (value != -3 && value != 3) {
			if (value == -4 || value == 4) {
			    if (value == -4) {
				return;
			    }
			}
		    } else if (value == 3) {
			return;
		    }
		} else if (value == -2) {
		    return;
		}
	    } else if (value == 1) {
		return;
	    }
	} else if (kind == 1) {
	    // Kind 1 shows the remaining uses as a bar: the clip width is width times uses over the
	    // maximum (3 for item 17, otherwise 10). With width 40 and 7 of 10 uses, 28 pixels of the
	    // bar show. The full-screen clip is restored afterwards.
	    int maxUses = 0;
	    if (player[24] == 0) {
		if (player[25] == 17) {
		    maxUses = 3;
		} else {
			maxUses = 10;
		}
	    } else if (player[24] == 7
			  && player[25] == 23) {
		maxUses = 10;
	    }
	    animations.setClip(x + offX, y + offY,
				 width * stock[player[25]][1] / maxUses,
				 height);
	    animations.drawDescAt(g, flashSprite, x + offX, y + offY);
	    animations.setClip(0, 0, 176, 208);
	}
    }

    /**
     * Draws live text chosen by kind at (x + offX, y + offY) with the given shadow offsets, colour
     * and outline: the date, the scrolling shop message, fixed labels, the warehouse and market
     * lists, popup and notice text, save-slot labels, long text screens, and the menu and score
     * lists.
     */
    public final void drawText(Graphics g, int x, int y, int offX, int offY, int width,
	    int height, int shadowX, int shadowY, int color, int outline, int kind) {
	if (kind == 1) {
		// Year, month and day, each followed by its unit character.
		AnimationPlayer.drawOutlinedString(g, (new StringBuilder(String
						.valueOf(date[0]))).append(
						"年").append(date[1]).append("月").append(
						date[2]).append("日").toString(),
					x + offX, y + offY, shadowX, shadowY, color, outline, 20);
	     return;
	 }
	 if (kind == 2) {
	    // Marquee: the text moves 2 pixels left per call and, once it has moved its full width,
	    // restarts width pixels to the right. A message 120 wide in an 80-wide box runs from 0 to
	    // 120, then restarts at -80.
	    scrollX += 2;
	    if (scrollX >= font.stringWidth(message)) {
		scrollX = -width;
	    }
	    g.setClip(offX, offY, width, height);
	    AnimationPlayer.drawOutlinedString(g, message, -scrollX + x + offX,
					y + offY, shadowX, shadowY, color, outline, 20);
	    return;
	}
	if (kind == 3) {
	   	AnimationPlayer.drawOutlinedString(g, animations.stringTable[8][2],x + offX, y + offY, shadowX, shadowY, color, outline, 20);
	   	return;
	 }
	 if (kind == 4) {
	    AnimationPlayer.drawOutlinedString(g, animations.stringTable[8][3], x + offX,
					    y + offY, shadowX, shadowY, color, outline, 20);
	    return;
	 }
	 if (kind == 5) {
		AnimationPlayer.drawOutlinedString(g, animations.stringTable[8][4], x + offX,
					    y + offY, shadowX, shadowY, color, outline, 20);
	    return;
	 }
	 if (kind == 6) {
	    AnimationPlayer.drawOutlinedString(g, animations.stringTable[8][5], x + offX,
					    y + offY, shadowX, shadowY, color, outline, 20);
	    return;
	 }
	 if (kind == 7) {
	    AnimationPlayer.drawOutlinedString(g, animations.stringTable[8][6], x + offX,
					    y + offY, shadowX, shadowY, color, outline, 20);
	    return;
	 }
	 if (kind == 8) {
	    // Reserve rows in a scrolling window: position counts non-empty rows before the cursor,
	    // and scrollY moves until that row is in view. The row under the cursor gets the highlight
	    // colour only while the reserve list has focus.
	    int visible = height / font.getHeight();
	    int position = 0;
	    for (int i = 0; i < reserve.length; i++) {
			if (i == itemSelect) {
			    break;
			}
			if (reserve[i][0] != 0) {
			    position++;
			}
		}

		while (position >= visible + scrollY) {
			scrollY++;
		}
		while (position < scrollY) {
			scrollY--;
		}
		int row = 0;
		for (int i = 0; i < reserve.length; i++) {
			if (reserve[i][0] != 0) {
			    if (row >= scrollY) {
			    	int textColor = 16777215;
			    	if (itemSelect == i && menuMode == 0) {
			    		textColor = 16711680;
			    	}
			    	AnimationPlayer.drawOutlinedString(g,
							    animations.stringTable[16][i], x
						    + offX,
						    (y + offY)
					    + font.getHeight()
					    * (row - scrollY),
						    shadowX, shadowY, textColor, outline, 20);
			    }	
			    if (row - scrollY >= visible) {
			    	return;
			    }
			    row++;
			}	
		}
			return;
	    }	
			if (kind == 9) {
			// Same window for the stock list, using levelSelect and scrollScore.
			int visible = height / font.getHeight();
			int position = 0;
			for (int i = 0; i < stock.length; i++) {
			    if (i == levelSelect) {
			    	break;
			    }
			    if (stock[i][0] != 0) {
			    	position++;
			    }
			}

			while (position >= visible + scrollScore) {
			    scrollScore++;
			}
			while (position < scrollScore) {
			    scrollScore--;
			}
			int row = 0;
			for (int i = 0; i < stock.length; i++) {
			    if (stock[i][0] != 0) {
			    	if (row >= scrollScore) {
			    		int textColor = 16777215;
			    		if (levelSelect == i && menuMode == 1) {
			    			textColor = 16711680;
			    		}
			    		AnimationPlayer.drawOutlinedString(g,
								     animations.stringTable[16][i],
							     x + offX,
							     (y + offY)
						     + font.getHeight()
						     * (row - scrollScore),
							     shadowX, shadowY, textColor, outline,
							     20);
			    	}	
			    	if (row - scrollScore >= visible) {
			   			 return;
					}
					row++;
			    }
			}
			return;
	 	}	
			if (kind == 10) {
			// Name and count of the selected inventory item, wrapped to the area width.
			int shown = 0;
				for (int i = 0; i < stock.length; i++) {
			    	if (stock[i][0] != 0) {
			    		if (selection == shown) {
			    			String[] lines = wrapText(font,
				    				 (new String[] {
				    						animations.stringTable[16][i],
				    						(new StringBuilder("x")).append(stock[i][0]).toString() }),
				    				 width, false);
			    			for (int j = 0; j < lines.length; j++) {
			    				AnimationPlayer.drawOutlinedString(g,
				    							 lines[j], x + offX,
							    						 (y + offY) + j * font.getHeight(), shadowX, shadowY,
							    						 color, outline, 20);
							}	
			    		}
			    		shown++;
			    	}	
			 	}
			 	return;
	 	}	
			if (kind == 11) {
			// The forecast popup wraps and lays out its message once, on first draw; script popups
			// wrap the current piece on every draw.
			if (dialogKind == -1) {
			    if (textLayout == null) {
					textParts = wrapText(font,
							     (new String[] { message }),
							     width, true);
					textLayout = createTextState(font,
							     textParts, height);
			    }	
			    drawTextLines(g, textParts, textLayout, offX, offY, width,
							  height, true, true, shadowX, shadowY, color, outline,
							  true);
				return;
			}	
			String[] lines = wrapText(font,
							   (new String[] { dialogText }),
						   width, false);
			for (int i = 0; i < lines.length; i++) {
			    AnimationPlayer.drawOutlinedString(g, lines[i], x + offX,
						    (y + offY) + i
						    * font.getHeight(),
						    shadowX, shadowY, color, outline, 20);
			}
			return;
			}	
			if (kind == 12) {
			AnimationPlayer.drawOutlinedString(g, animations.stringTable[12][2], x + offX,
					    y + offY, shadowX, shadowY, color, outline, 20);
			return;
			}	
			if (kind == 13) {
			AnimationPlayer.drawOutlinedString(g, animations.stringTable[12][3], x + offX,
					    y + offY, shadowX, shadowY, color, outline, 20);
			return;
			}	
			if (kind == 14) {
			AnimationPlayer.drawOutlinedString(g, animations.stringTable[12][4], x + offX,
					    y + offY, shadowX, shadowY, color, outline, 20);
			return;
			}
			 if (kind == 15) {
			    AnimationPlayer.drawOutlinedString(g, animations.stringTable[12][5], x + offX,
					    y + offY, shadowX, shadowY, color, outline, 20);
				return;
			}	
			if (kind == 16) {
			String s = "";
			// Name and count of the focused warehouse row.
			if (menuMode == 0) {
				s = (new StringBuilder()).append(animations.stringTable[16][itemSelect]).append("x").append(reserve[itemSelect][0]).toString();
			} 
			else {
				s = (new StringBuilder()).append(animations.stringTable[16][levelSelect]).append("x").append(stock[levelSelect][0]).toString();
			}
		        AnimationPlayer.drawOutlinedString(g, s, x + offX,y + offY, shadowX, shadowY, color, outline, 20);
		        return;
	 		}
	 		if (kind == 17) {
	 			// Buy panels list rows from the scroll position with each price drawn at the right
	 			// edge; the guide panel shows a fixed name and a price of 200, the same charge
	 			// confirmAmount takes. The sell panel lists rows 0 to 7 only.
	 			if (panelMode == 1) {
	 			    if (panelIndex == 2) {
					AnimationPlayer.drawOutlinedString(g,"先知之书", x + offX, y + offY, shadowX,shadowY, 16711680, outline, 20);
					AnimationPlayer.drawOutlinedString(g, "200", x + offX + width,y + offY, shadowX, shadowY, 16711680, outline, 24);
					return;
	 			    } else {
	 			    	int visible = height / font.getHeight();
					        int position = selection;
						 while (position >= visible + scrollScore) {
						       scrollScore++;
					    }

					    while (position < scrollScore) {
						scrollScore--;
					    }

					    int row = 0;
					    for (int i = 0; i < stock.length; i++) {
						if (row >= scrollScore) {
						    int textColor = 255;
						    if (selection == i) {
							textColor = 16711680;
						    }
						    AnimationPlayer.drawOutlinedString(g,animations.stringTable[16][i],x + offX,(y + offY) + font
						    .getHeight()* (row - scrollScore),shadowX, shadowY, textColor, outline,  20);
						    AnimationPlayer.drawOutlinedString(g,(new StringBuilder("")).append(prices[i][panelMode]).toString(),x + offX + width,(y + offY)+ font.getHeight()* (row - scrollScore),shadowX, shadowY, textColor, outline, 24);
						}
						if ( ++row - scrollScore >= visible) {
						    break;
						}
				    }
	 			}
	 		} else if (panelMode == 0) {
	 			int visible = height / font.getHeight();
				int position = selection;
				while (position >= visible + scrollScore) {
				   scrollScore++;
				}

				while (position < scrollScore) {
				   scrollScore--;
				}

				int row = 0;
				for (int i = 0; i < 8; i++) {
					if (row >= scrollScore) {
					    int textColor = 255;
					    if (selection == i) {
					    	textColor = 16711680;
					    }
					    AnimationPlayer.drawOutlinedString(g,
							    animations.stringTable[16][i],
							    x + offX,
							    (y + offY)
							    + font
							    .getHeight()
							    * (row - scrollScore),
							    shadowX, shadowY, textColor, outline,
							    20);
					    AnimationPlayer.drawOutlinedString(g,
							    (new StringBuilder(
							    ""))
							    .append(prices[i][panelMode]).toString(),
							    x + offX + width,
							    (y + offY)
							    + font
							    .getHeight()
							    * (row - scrollScore),
							    shadowX, shadowY, textColor, outline,
							    24);
					}
					if (++row - scrollScore >= visible) {
					    break;
					}

				 }
	 			return;
 			}
				return;
	 	}
			if (kind == 18) {
			// Name of the item on the amount screen, or the guide's fixed name.
			if (selection == -1) {
				AnimationPlayer.drawOutlinedString(g,"先知之书", x + offX,(y + offY),shadowX, shadowY, color, outline, 20);
			} 
			else {
				AnimationPlayer.drawOutlinedString(g, animations.stringTable[16][selection], x + offX,
							 (y + offY), shadowX, shadowY, color, outline, 20);
			} 
				return;
	 		}
	 		if (kind == 19) {
	 			AnimationPlayer.drawOutlinedString(g, (new StringBuilder("")).append(count).toString(), x + offX, (y + offY), shadowX, shadowY, color, outline, 20);
	 			return;
			}
			if (kind == 20) {
				String[] lines = wrapText(font,(new String[] { animations.stringTable[19][0]}), width, true);
				for (int i = 0; i < lines.length; i++) {
				    AnimationPlayer.drawOutlinedString(g, lines[i], x + offX,
						    (y + offY) + i
						    * font.getHeight(),
						    shadowX, shadowY, color, outline, 20);
				}
				return;
			}	
			if (kind == 21) {	
				String[] lines = wrapText(font,(new String[] { animations.stringTable[9][stage] }), width, true);
				for (int i = 0; i < lines.length; i++) {
				    AnimationPlayer.drawOutlinedString(g, lines[i], x + offX,
						    (y + offY) + i
						    * font.getHeight(),
						    shadowX, shadowY, color, outline, 20);
				}
				return;
			}	
			 if (kind == 22) {
			    if (slotSaved[0]) {
				AnimationPlayer.drawOutlinedString(g, animations.stringTable[2][0], x + offX,
							    y + offY, shadowX, shadowY, color, outline,
							    20);
			    } else {
				AnimationPlayer.drawOutlinedString(g, animations.stringTable[2][4], x + offX,
							    y + offY, shadowX, shadowY, color, outline,
							    20);
			    }

			    return;
			}
			if (kind == 23) {
			    if (slotSaved[1]) {
				AnimationPlayer.drawOutlinedString(g, animations.stringTable[2][1], x + offX,
							    y + offY, shadowX, shadowY, color, outline,
							    20);
			    } else {
				AnimationPlayer.drawOutlinedString(g, animations.stringTable[2][4], x + offX,
							    y + offY, shadowX, shadowY, color, outline,
							    20);
			    }
			    return;
			}	
			 if (kind == 24) {
	    			if (slotSaved[2]) {
					AnimationPlayer.drawOutlinedString(g, animations.stringTable[2][2], x + offX,
								    y + offY, shadowX, shadowY, color, outline,
								    20);
		   		} else {
					AnimationPlayer.drawOutlinedString(g, animations.stringTable[2][4], x + offX,
								    y + offY, shadowX, shadowY, color, outline,
								    20);
		    		}
		    		return;
			} else if (kind == 25) {
			    // Long text screens wrap their text once and build the scroll state on first draw,
			    // keyed by state: 6 help, 7 about, 22 the extra text.
			    if (MainCanvas.state == 6) {
			    	if (listLayout == null) {
				    	// The wrapped lines replace the table entry, so later draws reuse them.
				    	animations.stringTable[3] = wrapText(font, animations.stringTable[3], width, true);
				    	listLayout = createTextState(font,animations.stringTable[3], height);
			    	}	
			    	drawTextLines(g, animations.stringTable[3], listLayout, offX, offY,
						 width, height, false, false, shadowX, shadowY, color, outline,
						 true);
			    } else if (MainCanvas.state == 7) {
			    	if (listLayout2 == null) {
				    	animations.stringTable[4] = wrapText(font, animations.stringTable[4], width, true);
				    	listLayout2 = createTextState(font, animations.stringTable[4], height);
			    	}
			    	drawTextLines(g, animations.stringTable[4], listLayout2, offX, offY, width, height,
						 false, false, shadowX, shadowY, color, outline, true);
			    } else if (MainCanvas.state == 22) {
			    	if (listLayout == null) {
				    	animations.stringTable[5] = wrapText(font, animations.stringTable[5], width, true);
				    	listLayout = createTextState(font, animations.stringTable[5], height);
		    		}
		    		drawTextLines(g, animations.stringTable[5], listLayout, offX, offY, width, height,
						 false, false, shadowX, shadowY, color, outline, true);
			    }
			} else if (kind == 26) {
			   if (MainCanvas.state == 6) {
					AnimationPlayer.drawOutlinedString(g, animations.stringTable[0][5],x + offX + (width >> 1),y + offY, shadowX, shadowY, color, outline, 17);
			   } else
			   if (MainCanvas.state == 7) {
					AnimationPlayer.drawOutlinedString(g, animations.stringTable[0][6], x + offX + (width >> 1), y + offY, shadowX, shadowY, color, outline,17);
			   } else
			   if (MainCanvas.state == 22) {
					AnimationPlayer.drawOutlinedString(g, animations.stringTable[0][11],x + offX + (width >> 1), y + offY, shadowX, shadowY, color, outline,17);
			   }
			} else if (kind == 27 && menuItems2 != null) {
				int left = offX + ((width - font.stringWidth((String) menuItems2
						.elementAt(menuIndex))) >> 1);
				AnimationPlayer.drawOutlinedString(g, (String) menuItems2
						.elementAt(menuIndex), x + left, y + offY, shadowX, shadowY, color,
						outline, 20);
			} else

			if (kind == 28) {
			// Scores list: scrollScore is held between 0 and 10 minus the visible rows; entries 0
			// to 9 are drawn, and the bestRank row gets the highlight colour. With 6 visible rows
			// the scroll stops at 4.
			int visible = height / font.getHeight();
			int maxScroll = scores.length - 1 - visible;
			 if (scrollScore < 0) {
			    scrollScore = 0;
			 }
			 if (maxScroll <= 0) {
			    scrollScore = 0;
			 } else
			 if (scrollScore > maxScroll) {
			    scrollScore--;
			 }
			 
			for (int i = 0; i < scores.length - 1; i++) {
				if (i >= scrollScore) {
					if (i - scrollScore < visible) {
						int textColor = color;
						if (i == bestRank) {
							textColor = 16711680;
						}
						AnimationPlayer.drawOutlinedString(g, animations.stringTable[20][i], x
										+ offX, (y + offY)
										+ (i - scrollScore)
										* font.getHeight(), shadowX, shadowY, textColor,
										outline, 20);
						AnimationPlayer.drawOutlinedString(g, (new StringBuilder(""))
										.append(scores[i]).toString(),
										x + offX + width, (y + offY)
												+ (i - scrollScore)
												* font.getHeight(), shadowX, shadowY,
										textColor, outline, 24);
					}
				}
			}
			  return;
			} else if (kind == 29) {
				String[] lines = wrapText(font,
						(new String[] { noticeText }), width, true);
				for (int i = 0; i < lines.length; i++) {
					AnimationPlayer.drawOutlinedString(g, lines[i], x + offX, (y + offY)
							+ i * font.getHeight(), shadowX, shadowY, color, outline, 20);
				}
				return;
			}

			else if (kind == 30) {
				String[] lines;
				// Description of the chosen entry: in the buy view the guide uses the last entry
				// of stringTable[18] and other rows their own; the sell view shows name and held
				// count.
				if (panelMode == 1) {
					if (selection == -1) {
						lines = wrapText(font,
								(new String[] { animations.stringTable[18][animations.stringTable[18].length - 1]}), width,
								true);
					} else {
						lines = wrapText(font, (new String[] { animations.stringTable[18][selection]}), width, true);
					}
				} 
				else {
					lines = wrapText(
							font,
							(new String[] { animations.stringTable[16][selection]
									+ "x" + stock[selection][0] }), width, true);
				}
				for (int i = 0; i < lines.length; i++) {
					AnimationPlayer.drawOutlinedString(g, lines[i], x + offX, (y + offY)
							+ i * font.getHeight(), shadowX, shadowY, color, outline, 20);
				}
				return;
			}
				else if (kind == 31) {
					AnimationPlayer.drawOutlinedString(g, animations.stringTable[0][26], x + offX,y + offY, shadowX, shadowY, color, outline, 20);	
					AnimationPlayer.drawOutlinedString(g, animations.stringTable[0][27], x + offX + width, y + offY, shadowX, shadowY, color, outline, 24);
				}
	}

    // Breaks the texts into lines no wider than width; optionally keeps punctuation from starting a line.
    private static String[] wrapText(Font textFont, String[] lines, int width, boolean avoidLeadingPunctuation) {
	// Lines are filled greedily one character at a time. With punctuation rules on, when the break
	// lands on a listed mark, the break moves back so the previous character goes to the next line
	// with it: for AB,C where only AB fits, the lines become A and B,C. An empty input line adds
	// no output line.
	Vector vector = new Vector();
	for (int i = 0; i < lines.length; i++) {
	    String line = lines[i];
	    for (int pos = 0; pos < line.length();) {
		int lineWidth = 0;
		String part = "";
		for (; pos < line.length(); pos++) {
		    char ch = line.charAt(pos);
		    int charWidth;
		    if ((charWidth = textFont.charWidth(ch)) + lineWidth > width) {
		    	break;
		    }
		    lineWidth += charWidth;
		    part = (new StringBuilder(String.valueOf(part))).append(ch).toString();
		}

		if (avoidLeadingPunctuation && pos > 0 && pos < line.length()) {
		    String punctuation = ".,!?;，：、？！。”》；";
		    for (; pos > 0 && punctuation.indexOf(line.charAt(pos)) != -1; pos--) {
			part = part.substring(0, part.length() - 1);
		    }

		}
		vector.addElement(part);
	    }

	}

	String[] result = new String[vector.size()];
	for (int i = 0; i < result.length; i++) {
	    result[i] = (String) vector.elementAt(i);
	}
	return result;
    }

    // Scroll state: [1] first line, [2] last line, [3]/[4] visible range, [5] line height, [6] visible lines.
    private static int[] createTextState(Font textFont, String[] lines, int height) {
		// Height 60 with a 12-pixel font gives 5 visible lines; 20 lines show 0 to 4 first, while
		// 3 lines show 0 to 2.
		int[] layout = new int[7];
		layout[1] = 0;
		layout[2] = lines.length - 1;
		layout[3] = 0;
		layout[6] = height / textFont.getHeight();
		layout[4] = layout[6] - 1 <= layout[2] ? layout[6] - 1 : layout[2];
		layout[5] = textFont.getHeight();
		layout[0] = 0;
	
		return layout;
    }

    /**
     * Returns the window to the top, with the same range rule as createTextState.
     */
    private static void resetTextScroll(int[] layout) {
		layout[3] = 0;
		layout[4] = layout[6] - 1 <= layout[2] ? layout[6] - 1 : layout[2];
		layout[0] = 0;
    }

    /**
     * Draws the lines in the window [3] to [4] inside a clip. When spreading and fewer lines exist
     * than fit, the spacing grows to fill the height: 3 lines of 12 pixels in 60 get 12 + 24 / 3 -
     * 1 = 19. Centring wins over right alignment.
     */
    private void drawTextLines(Graphics g, String[] lines, int[] layout, int x, int y,
	    int width, int height, boolean center, boolean right, int shadowX, int shadowY, int color,
	    int outline, boolean spread) {
	g.setClip(x, y, width, height);
	int lineHeight;
	if (layout[6] > lines.length && spread) {
	    lineHeight = layout[5] + (height - layout[5] * lines.length) / lines.length - 1;
	} else {
	    lineHeight = layout[5];
	}

	for (int i = layout[3]; i <= layout[4]; i++) {
	    if (center) {
		// In the score screen the bestRank line is drawn with colour and outline swapped.
		if (MainCanvas.state == 11 && i == bestRank) {
		    AnimationPlayer.drawOutlinedString(g, lines[i], x + (width - font.stringWidth(lines[i])) / 2,
						    y, shadowX, shadowY, outline, color, 20);
		} else {
		    AnimationPlayer.drawOutlinedString(g, lines[i], x + (width - font.stringWidth(lines[i])) / 2,
						    y, shadowX, shadowY, color, outline, 20);
		}
	    } else if (right) {
		if (MainCanvas.state == 11 && i == bestRank) {
		    AnimationPlayer.drawOutlinedString(g, lines[i], x + width - font.stringWidth(lines[i]),
						    y, shadowX, shadowY, outline, color, 20);
		} else {
		    AnimationPlayer.drawOutlinedString(g, lines[i], x + width - font.stringWidth(lines[i]),
						    y, shadowX, shadowY, color, outline, 20);
		}
	    } else if (MainCanvas.state == 11 && i == bestRank) {
		AnimationPlayer.drawOutlinedString(g, lines[i], x, y, shadowX, shadowY, outline, color, 20);
	    } else {
		AnimationPlayer.drawOutlinedString(g, lines[i], x, y, shadowX, shadowY, color, outline, 20);
	    }
	    y += lineHeight;
	}
    }

    /**
     * Moves the window up one line unless it already starts at the first line.
     */
    private static void scrollTextUp(int[] layout) {
	if (layout[3] > layout[1]) {
	    layout[3]--;
	    layout[4]--;
	}
    }

    /**
     * Moves the window down one line and returns true, or returns false at the end, which the
     * forecast popup uses to close.
     */
    private static boolean scrollTextDown(int[] layout) {
	if (layout[4] < layout[2]) {
	    layout[3]++;
	    layout[4]++;
	    return true;
	}
	return false;
    }
	
    /**
     * Returns 0 to bound - 1 from nextInt's remainder with the sign dropped, and 0 for a bound of
     * 0 or less. nextInt -7 with bound 5 gives -2, returned as 2.
     */
    private int randomInt(int bound) {
		if (bound <= 0) {
	    	return 0;
		}
		int value;
	
		if ((value = rng.nextInt() % bound) < 0) {
	    	value = -value;
		}
		return value;
    }
	
    /**
     * Clears keys on resume; play comes back in the shop, and a game still in state 0 is
     * initialised again.
     */
    public final void resume() {
	
    	MainCanvas.clearKeys();
		if (MainCanvas.state == 1) {
			openShop();
		}
		if (MainCanvas.state == 0) {
			init();
		}
    }

    /**
     * Advances the current screen by one frame; state 0 does nothing here.
     */
    public final void update() {

	if (MainCanvas.state == 0) {
		return;
	}
	if (MainCanvas.state == 1) {
		updatePlayer();
		return;
	}
	if (MainCanvas.state == 2) {
		updateShop();
		return;
	}
	if (MainCanvas.state == 5) {
		updateMenuListScreen();
		return;
	}
	if (MainCanvas.state == 11) {
		updateScores();
		return;
	}
	if (MainCanvas.state == 7) {
		updateAbout();
		return;
	}
	 if (MainCanvas.state == 6) {
	    updateTextScreen();
	    return;
	 }
	 if (MainCanvas.state == 3) {
	    updateWarehouse();
	    return;
	 }
	 if (MainCanvas.state == 4) {
	    updateInventory();
	    return;
	 }
	 if (MainCanvas.state == 8) {
	    updateToolScreen();
	    return;
	 }
	 if (MainCanvas.state == 9) {
	    updateSaveScreen();
	    return;
	 }
	 if (MainCanvas.state == 10) {
	    updateRanking();
	    return;
	 }
	 if (MainCanvas.state == 12) {
	    updateNight();
	    return;
	 }
	 if (MainCanvas.state == 14) {
	    updatePopup();
	    return;
	 }
	 if (MainCanvas.state == 13) {
	    updateSettings();
	    return;
	 }
	 if (MainCanvas.state == 15) {
	    updateNotice();
	    return;
	 }
	 if (MainCanvas.state == 16) {
	 	updateMarket();
	 	return;
	 }
	 if (MainCanvas.state == 17) {
	    updateBuyList();
	    return;
	 }
	 if (MainCanvas.state == 18) {
	    updateConfirm();
	    return;
	 }
	 if (MainCanvas.state == 19) {
	    updateSellList();
	    return;
	 }
	 if (MainCanvas.state == 20) {
	    updateLoadScreen();
	    return;
	 }
	 if (MainCanvas.state == 21) {
	    updateResult();
	    return;
	 }
	 if (MainCanvas.state == 22) {
	    updateTextScreen();
	 }
    }
    
    /**
     * Once animations exist, the busy screen is drawn only after more than five calls, and nothing
     * is drawn before that. Without animations a plain message is drawn at the screen centre,
     * anchor 65 being HCENTER | BASELINE.
     */
    public final void paintLoading(Graphics g) {
		if (animations != null) {
		     if (loadingFrames++ > 4) {
			     g.setClip(0, 0, 176, 208);
			     g.setColor(0, 0, 0);
			     g.fillRect(0, 0, 176, 208);
			     g.setColor(255, 255, 255);
			     AnimationPlayer.drawOutlinedString(g, "处理中", 176 >> 1, 208 >> 1, 0, 0,
						     32767, 0, 65);
		    	return;
		     }
		} else {
		     g.setClip(0, 0, 176, 208);
		     g.setColor(0, 0, 0);
		     g.fillRect(0, 0, 176, 208);
		     g.setColor(255, 255, 255);
		     g.drawString("载入中", 176 >> 1, 208 >> 1, 65);
		}
    }
}
