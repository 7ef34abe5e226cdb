/*
 * Drives a new stage 0 farm through the phone's keys and checks the game's arrays after each job.
 * Slots 18 and 19 of player hold x and y, 16 the facing, 24 the tool slot and 25 the held item.
 * tileGrid holds each cell's soil value. stock[row][0] counts what is held, and stock[row][1]
 * holds the uses left of the can and the hammer. phone and game are inherited from NewGame.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Jobs 3 to 13 of shared/JOBS.md, played with the keys on the stage 0 farm: the player starts
 * at (5,5) facing left; the warehouse is at (5,2), soil from x 7, the pond at (2..3, 6..8) and
 * a rock at (5,9).
 */
public class FarmJobsTest extends NewGame
{
	@Test
	public void newGameStartsOnStageZeroWithTheHud()
	{
		assertEquals(1, phone.state());
		assertEquals(0, game.stage);
		assertEquals(5, game.player[18]);
		assertEquals(5, game.player[19]);
		assertArrayEquals(new int[] { 2006, 1, 1 }, new int[] { game.date[0], game.date[1], game.date[2] });
		assertEquals(300, game.gold);
		assertEquals(game.tileIndex[game.player[24]], game.playerSprite[4]);
	}

	/**
	 * The player starts facing left, so the first RIGHT only turns them and x stays 5. Walking up
	 * from (5,5) stops at y 3, below the warehouse at (5,2), though five steps were asked. Eight
	 * steps left from x 5 stop at column 0, and the map scrolls back to 0.
	 */
	@Test
	public void arrowsTurnThenWalkScrollAndStopAtWalls()
	{
		phone.press(Phone.RIGHT);
		assertEquals(1, game.player[16]);
		assertEquals(5, game.player[18]);
		phone.walk(Phone.RIGHT, 3);
		assertEquals(8, game.player[18]);
		assertTrue(game.map.pixelPos[0] > 0);
		phone.walk(Phone.LEFT, 3).walk(Phone.UP, 5);
		assertEquals(3, game.player[19]);
		phone.walk(Phone.LEFT, 8);
		assertEquals(0, game.player[18]);
		assertEquals(0, game.map.pixelPos[0]);
	}

	/**
	 * STAR steps through slots 2, 3, 5 and 9, then wraps to 2, and the sprite follows the slot.
	 * With seed row 10 in stock and held, the cycle becomes 2, 3, 9, 10.
	 */
	@Test
	public void starCyclesTheEnabledToolSlots()
	{
		int[] slots = new int[5];
		for(int i = 0; i < slots.length; i++)
			slots[i] = phone.press(Phone.STAR).game.player[24];
		assertArrayEquals(new int[] { 2, 3, 5, 9, 2 }, slots);
		assertEquals(2, game.playerSprite[4]);
		game.stock[10][0] = 2;
		phone.hold(10);
		for(int i = 0; i < slots.length; i++)
			slots[i] = phone.press(Phone.STAR).game.player[24];
		assertArrayEquals(new int[] { 2, 3, 9, 10, 2 }, slots);
	}

	/**
	 * SOFT_RIGHT, DOWN, FIRE opens screen 8. Six DOWN steps from the first entry choose slot 6,
	 * and three frames later play is back on screen 2.
	 */
	@Test
	public void toolScreenSetsAnySlot()
	{
		phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
		assertEquals(8, phone.state());
		for(int i = 0; i < 6; i++)
			phone.press(Phone.DOWN);
		phone.press(Phone.FIRE).frames(3);
		assertEquals(6, game.player[24]);
		assertEquals(2, phone.state());
	}

	/**
	 * Two RIGHT steps on the item screen pick item 19, which also sets tool slot 6 and its sprite.
	 */
	@Test
	public void poundPicksTheHeldItemAndItsTool()
	{
		phone.press(Phone.POUND);
		assertEquals(4, phone.state());
		phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE).frames(3);
		assertEquals(1, phone.state());
		assertEquals(19, game.player[25]);
		assertEquals(6, game.player[24]);
		assertEquals(6, game.tileIndex[6]);
	}

	/** Tills (7,5) and (8,5) from (6,5). */
	void till()
	{
		// One step right from (5,5) puts the player on (6,5) facing the soil; five frames then
		// pass before any test reads the grid.
		phone.hold(19).walk(Phone.RIGHT, 1).press(Phone.FIRE).frames(5);
	}

	@Test
	public void hoeTillsTwoCellsAhead()
	{
		// Tilled cells read 3 in both tileGrid and map layer 0, while (9,5), one cell further on,
		// keeps the untilled 2.
		till();
		assertEquals(3, game.tileGrid[7][5]);
		assertEquals(3, game.tileGrid[8][5]);
		assertEquals(2, game.tileGrid[9][5]);
		assertEquals(3, game.map.getTile(0, 8, 5));
	}

	@Test
	public void seedsSowTheTilledCellsAroundThePlayerUntilTheyRunOut()
	{
		// With two seeds, the first press spends one and adds a crop object of kind 2 at (7,5).
		// The second press ends with four objects and notice text 21,3 on screen 15.
		till();
		game.stock[10][0] = 2;
		phone.hold(10).press(Phone.FIRE).frames(5);
		assertEquals(1, game.stock[10][0]);
		short[] crop = (short[]) game.objects.lastElement();
		assertEquals(2, crop[16]);
		assertEquals(7, crop[17]);
		assertEquals(5, crop[18]);
		phone.press(Phone.FIRE).frames(5);
		assertEquals(4, game.objects.size());
		assertEquals(15, phone.state());
		assertEquals(phone.text(21, 3), game.noticeText);
	}

	@Test
	public void canWatersTilledSoilAndRefillsAtThePond()
	{
		// Watering turns tilled 3 into 4 and spends one use, leaving 2. Walking to (4,6) and
		// facing left onto the pond at (3,6) brings the can back to 3.
		till();
		phone.hold(17).press(Phone.FIRE).frames(6);
		assertEquals(4, game.tileGrid[7][5]);
		assertEquals(2, game.stock[17][1]);
		phone.walk(Phone.LEFT, 2).walk(Phone.DOWN, 1).press(Phone.LEFT, Phone.FIRE);
		assertEquals(3, game.stock[17][1]);
	}

	@Test
	public void watchedCropsGrowAndAreHarvested()
	{
		// Four nights watched with item 18 raise crop[19] to 4 and crop[4] to 2. Harvesting with
		// item 16 adds one of row 2, turns the cell back to 2 and removes the crop object.
		till();
		game.stock[10][0] = 2;
		game.stock[18][0] = 1;
		phone.hold(10).press(Phone.FIRE).frames(5);
		short[] crop = (short[]) game.objects.lastElement();
		for(int night = 0; night < 4; night++)
			phone.hold(18).press(Phone.FIRE).frames(6).nights(1);
		assertEquals(4, crop[19]);
		assertEquals(2, crop[4]);
		phone.hold(16).press(Phone.FIRE).frames(6);
		assertEquals(1, game.stock[2][0]);
		assertEquals(2, game.tileGrid[7][5]);
		assertFalse(game.objects.contains(crop));
	}

	@Test
	public void hammerBreaksTheRockAndWearsOut()
	{
		// With one use left, three steps down reach (5,8), facing the rock at (5,9). Breaking it
		// sets the cell to 2 and uses up the hammer: its count drops to 0 and notice 21,2 shows.
		game.stock[23][1] = 1;
		phone.hold(23).walk(Phone.DOWN, 3).press(Phone.FIRE).frames(6);
		assertEquals(2, game.tileGrid[5][9]);
		assertEquals(0, game.stock[23][0]);
		assertEquals(15, phone.state());
		assertEquals(phone.text(21, 2), game.noticeText);
	}

	@Test
	public void orchardTreeIsPlantedTendedAndHarvested()
	{
		// Two STAR presses reach slot 5 of the cycle 2, 3, 5, which marks (7,5) as 8. Each night
		// sets tree[20] to 1 and item 0 clears it. After three tended nights tree[4] is 1, and the
		// harvest gives one of row 7.
		phone.walk(Phone.RIGHT, 1).press(Phone.STAR, Phone.STAR, Phone.FIRE).frames(6);
		assertEquals(8, game.tileGrid[7][5]);
		game.stock[15][0] = 1;
		game.stock[0][0] = 5;
		phone.hold(15).press(Phone.FIRE).frames(6);
		short[] tree = (short[]) game.objects.lastElement();
		assertEquals(7, tree[16]);
		assertEquals(0, game.stock[15][0]);
		for(int night = 0; night < 3; night++)
		{
			phone.nights(1);
			assertEquals(1, tree[20]);
			phone.hold(0).press(Phone.FIRE).frames(6);
			assertEquals(0, tree[20]);
		}
		assertEquals(1, tree[4]);
		phone.hold(16).press(Phone.FIRE).frames(6);
		assertEquals(1, game.stock[7][0]);
		assertFalse(game.objects.contains(tree));
	}

	@Test
	public void eachDayEndsWithTheNightAndItsEvent()
	{
		till();
		game.forecast[1][2] = 3;
		// A day ends once date[3] passes 600, so 601 - date[3] frames reach night screen 12. After
		// the night, day 2 begins with the tilled cell at 4. The map buffer already matches a
		// fresh paint, and two frames later the notice joins texts 6,0 and 11,3.
		phone.frames(601 - game.date[3]);
		assertEquals(12, phone.state());
		while(phone.state() == 12)
			phone.frames(1);
		assertEquals(1, phone.state());
		assertEquals(2, game.date[2]);
		assertEquals(4, game.tileGrid[7][5]);
		int[] shown = screen();
		game.map.paintBuffer();
		assertArrayEquals(shown, screen());
		phone.frames(2);
		assertEquals(15, phone.state());
		assertEquals(phone.text(6, 0) + phone.text(11, 3), game.noticeText);
	}

	/** The map as the screen shows it. */
	int[] screen()
	{
		// Paints the map into an image at the 176 x 208 view size and returns its pixels row by
		// row, so two paints can be compared exactly.
		Image image = Image.createImage(176, 208);
		game.map.paint(image.getGraphics(), 0, 0);
		int[] pixels = new int[176 * 208];
		image.getRGB(pixels, 0, 176, 0, 0, 176, 208);
		return pixels;
	}
}
