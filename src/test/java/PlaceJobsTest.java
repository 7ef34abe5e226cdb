/*
 * Drives a fresh new game from NewGame through the market, warehouse and info house, the shop
 * screen, saving and loading, and the stage results. Each step uses Phone's key taps and frame
 * steps, then checks the game's fields and MainCanvas.state. Every test starts with 300 gold,
 * which the market and info house sums rely on. Records are wiped before each boot except for the
 * restart inside the load test.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import websurf.mobile.Storage;

/**
 * Jobs 14 to 19 of shared/JOBS.md: the market (7,2), the warehouse (5,2) and the info house
 * (3,2), the shop screen, saving and loading, and the stage goals.
 */
public class PlaceJobsTest extends NewGame
{
	@Test
	public void marketBuysAndSells()
	{
		// The last walk leaves the player facing up toward the market, so FIRE opens it.
		phone.walk(Phone.RIGHT, 2).walk(Phone.UP, 2).press(Phone.FIRE);
		assertEquals(16, phone.state());
		phone.press(Phone.FIRE);
		assertEquals(17, phone.state());
		// Ten DOWN taps move the list to row 10, the row whose price and stock the assertions
		// below read.
		for(int i = 0; i < 10; i++)
			phone.press(Phone.DOWN);
		phone.press(Phone.FIRE, Phone.RIGHT, Phone.RIGHT);
		assertEquals(18, phone.state());
		// Buying is priced from column 1 of the price row, and the two RIGHT taps leave the
		// quantity at two.
		assertEquals(2 * game.prices[10][1], game.amount);
		phone.press(Phone.FIRE);
		assertEquals(300 - 2 * game.prices[10][1], game.gold);
		assertEquals(2, game.stock[10][0]);
		// Stock is set directly so that the sale has three of row 0, which is priced from column 0
		// when sold.
		game.stock[0][0] = 3;
		int gold = game.gold;
		phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
		assertEquals(19, phone.state());
		phone.press(Phone.FIRE, Phone.LEFT, Phone.FIRE);
		assertEquals(gold + 3 * game.prices[0][0], game.gold);
		assertEquals(0, game.stock[0][0]);
	}

	@Test
	public void marketSellsTheGuideBookOnce()
	{
		game.gold = 500;
		// With 500 gold set first, the book's 200 leaves exactly the 300 checked below.
		phone.walk(Phone.RIGHT, 2).walk(Phone.UP, 2).press(Phone.FIRE, Phone.FIRE, Phone.LEFT, Phone.FIRE);
		assertEquals(200, game.amount);
		phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
		assertEquals(1, game.hasGuide);
		assertEquals(300, game.gold);
	}

	@Test
	public void warehouseMovesRowsBothWays()
	{
		// The warehouse list opens on row 10, which holds four units in the warehouse in a new
		// game.
		phone.walk(Phone.UP, 2).press(Phone.FIRE);
		assertEquals(3, phone.state());
		assertEquals(10, game.itemSelect);
		phone.press(Phone.FIRE);
		assertEquals(4, game.stock[10][0]);
		assertEquals(0, game.reserve[10][0]);
		// RIGHT switches to the carried side, so FIRE sends the four units back.
		phone.press(Phone.RIGHT, Phone.FIRE);
		assertEquals(0, game.stock[10][0]);
		assertEquals(4, game.reserve[10][0]);
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(1, phone.state());
	}

	@Test
	public void infoHouseTeachesThenSellsTheForecast()
	{
		phone.walk(Phone.LEFT, 2).walk(Phone.UP, 2).press(Phone.FIRE);
		assertEquals(14, phone.state());
		// FIRE closes the first visit's tutorial pages one by one; the cap of twenty makes a stuck
		// state fail the assertion instead of looping.
		for(int i = 0; i < 20 && phone.state() == 14; i++)
			phone.press(Phone.FIRE);
		assertEquals(1, phone.state());
		assertFalse(game.firstRun);
		// The player still faces the house, so FIRE reopens it, this time on its menu rather than
		// the tutorial.
		phone.press(Phone.FIRE);
		assertEquals(13, phone.state());
		phone.press(Phone.UP, Phone.FIRE).frames(3);
		assertEquals(14, phone.state());
		for(int i = 0; i < 20 && phone.state() == 14; i++)
			phone.press(Phone.FIRE);
		assertEquals(0, game.dialogType);
		phone.press(Phone.FIRE);
		// The forecast costs 10 gold, and its message begins with the day-after-tomorrow name from
		// texts row 6.
		assertEquals(290, game.gold);
		assertEquals(-1, game.dialogKind);
		assertTrue(game.message.startsWith(phone.text(6, 2)));
	}

	@Test
	public void shopShowsTheForecastOnlyWithTheGuideBook()
	{
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(2, phone.state());
		assertEquals("无信息,请购买先知之书", game.message);
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(1, phone.state());
		game.hasGuide = 1;
		phone.press(Phone.SOFT_RIGHT);
		// The expected text is today's label plus the first market line, which matches the calm
		// market that newGame sets up.
		assertEquals(phone.text(6, 0) + phone.text(10, 0), game.message);
	}

	@Test
	public void savedGameLoadsAgainAfterARestart() throws Exception
	{
		phone.walk(Phone.UP, 1);
		game.gold = 1234;
		phone.press(Phone.SOFT_RIGHT, Phone.UP, Phone.UP, Phone.FIRE);
		assertEquals(9, phone.state());
		// DOWN, FIRE writes a slot, after which flag 51 of the stored record reads true.
		phone.press(Phone.DOWN, Phone.FIRE);
		assertTrue(Storage.getFlag(Storage.load(), 51, false));
		// Gold is changed after saving, so reading back 1234 proves that the load restored it.
		game.gold = 5;
		phone.press(Phone.SOFT_RIGHT).frames(3).press(Phone.UP, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		assertEquals(1, phone.state());
		assertEquals(1234, game.gold);

		// boot(true) keeps the record files, so this restart loads the save written above.
		phone = Phone.boot(true);
		phone.menu(phone.text(0, 2)).press(Phone.DOWN, Phone.FIRE);
		game = phone.game;
		assertEquals(1, phone.state());
		assertEquals(1234, game.gold);
		// Row 4 is one tile above the starting row, matching the walk made before saving.
		assertEquals(4, game.player[19]);
		assertEquals(4, game.reserve[10][0]);
		assertEquals(-9, game.tileGrid[5][2]);
		assertEquals(11, game.tileIndex[0]);
	}

	@Test
	public void stageGoalLeadsToTheNextStage()
	{
		// Gold above 3000 meets the first stage goal, so a single frame later the result state 21
		// is up, with resultSprite[4] at 0.
		game.gold = 3001;
		phone.frames(1);
		assertEquals(21, phone.state());
		assertEquals(0, game.resultSprite[4]);
		// The result plays out its frames before play resumes in the next stage and year.
		while(phone.state() == 21)
			phone.frames(1);
		assertEquals(1, phone.state());
		assertEquals(1, game.stage);
		assertEquals(2007, game.date[0]);
		assertEquals(3001, game.gold);
	}

	@Test
	public void lastStageRanksTheGoldInTheScores()
	{
		game.stage = 2;
		game.date[0] = 2009;
		game.gold = 95000;
		// Sixty-one frames carry the last stage to state 11, with the gold ranked first and stored
		// at index 31 of the record.
		phone.frames(61);
		assertEquals(11, phone.state());
		assertEquals(1, game.bestRank);
		assertEquals(95000, Storage.getInt(Storage.load(), 31, 0));
		// Reopening the scores from the menu shows the same gold at index 1.
		phone.press(Phone.FIRE).menu(phone.text(0, 3));
		assertEquals(11, phone.state());
		assertEquals(95000, game.scores[1]);
	}
}
