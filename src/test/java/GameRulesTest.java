/*
 * Plays the market, calendar, crop, tree, inventory and save rules through the phone's keys on a
 * new game, setting gold, prices, stock and forecasts directly first. Object counts subtract 3,
 * the count of objects a new game has before anything is planted.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rules the jobs rest on: the market's count and 12-row cap, the calendar and stage ends,
 * how crops and trees live and die, the inventory grid, and what a save keeps.
 */
public class GameRulesTest extends NewGame
{
	Phone toMarket()
	{
		// Two steps right and two up from (5,5) reach (7,3); FIRE there opens the market.
		return phone.walk(Phone.RIGHT, 2).walk(Phone.UP, 2).press(Phone.FIRE);
	}

	@Test
	public void buyingCountStaysUnderTheGoldAndTheTwelveRowCap()
	{
		// Ten DOWN steps reach row 10. At 12 gold each, the count stops at 4 because 4 x 12 = 48
		// fits in 50 and 5 x 12 = 60 does not. With rows 0 to 6 also held, the buy is refused with
		// notice 21,4, and stock and gold are unchanged.
		toMarket().press(Phone.FIRE);
		game.gold = 50;
		game.prices[10][1] = 12;
		for(int i = 0; i < 10; i++)
			phone.press(Phone.DOWN);
		phone.press(Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
		assertEquals(4, game.count);
		assertEquals(48, game.amount);
		phone.press(Phone.SOFT_RIGHT, Phone.RIGHT, Phone.FIRE, Phone.RIGHT);
		assertEquals(17, game.selection);
		assertEquals(0, game.count);
		for(int row = 0; row < 7; row++)
			game.stock[row][0] = 1;
		phone.press(Phone.SOFT_RIGHT);
		for(int i = 0; i < 10; i++)
			phone.press(Phone.DOWN);
		phone.press(Phone.FIRE, Phone.RIGHT, Phone.FIRE);
		assertEquals(15, phone.state());
		assertEquals(phone.text(21, 4), game.noticeText);
		assertEquals(0, game.stock[10][0]);
		assertEquals(50, game.gold);
	}

	@Test
	public void nightPricesFollowTheRangesAndTheDaysMove()
	{
		// In the asserted prices after one night, each produce row's second price is twice its
		// first (6 and 12, 16 and 32), and seed row 10 has 3 for both. The second night gives row
		// 4 the prices 6 and 12.
		game.forecast[1][0] = 2;
		game.forecast[1][1] = 0;
		game.forecast[2][0] = 4;
		game.forecast[2][1] = 1;
		phone.nights(1);
		assertEquals(6, game.prices[0][0]);
		assertEquals(12, game.prices[0][1]);
		assertEquals(16, game.prices[2][0]);
		assertEquals(32, game.prices[2][1]);
		assertEquals(3, game.prices[10][0]);
		assertEquals(3, game.prices[10][1]);
		phone.nights(1);
		assertEquals(6, game.prices[4][0]);
		assertEquals(12, game.prices[4][1]);
	}

	@Test
	public void sellingCountWrapsBetweenNoneAndAllHeld()
	{
		// With two held, three RIGHT steps take the count to 1, 2 and then back to 0. LEFT from 0
		// goes back to 2.
		game.stock[0][0] = 2;
		toMarket().press(Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
		assertEquals(0, game.count);
		phone.press(Phone.LEFT);
		assertEquals(2, game.count);
	}

	@Test
	public void yearEndFailsStageZeroAndSixtyApplesPassStageOne()
	{
		// 30 December is the year's last day: one frame past it at counter 600 gives 1 January
		// 2007 with counter 1. Stage 0 then shows result screen 21 and returns to menu 5 after 60
		// frames. On stage 1, 30 held plus 30 in reserve make the sixty apples, and the game moves
		// to stage 2 and the year 2008.
		game.date[1] = 12;
		game.date[2] = 30;
		game.date[3] = 600;
		phone.frames(1);
		assertArrayEquals(new int[] { 2007, 1, 1, 1 }, game.date);
		while(phone.state() == 12)
			phone.frames(1);
		phone.frames(1);
		assertEquals(21, phone.state());
		assertEquals(1, game.resultSprite[4]);
		phone.frames(60);
		assertEquals(5, phone.state());

		phone.newGame();
		game.stage = 1;
		game.date[0] = 2007;
		game.stock[7][0] = 30;
		game.reserve[7][0] = 30;
		phone.frames(61);
		assertEquals(2, game.stage);
		assertEquals(2008, game.date[0]);
	}

	/** Tills (7,5) and (8,5) from (6,5) and takes seed row in hand. */
	void tillAndHold(int seeds)
	{
		phone.hold(19).walk(Phone.RIGHT, 1).press(Phone.FIRE).frames(5);
		game.stock[seeds][0] = 3;
		phone.hold(seeds);
	}

	@Test
	public void cropsDieOutOfSeasonOrWhenLeftDry()
	{
		// Seeds of row 9 are gone after one night. Row 10 survives its first night but, never
		// watered, is gone after the second.
		tillAndHold(9);
		phone.press(Phone.FIRE).frames(5).nights(1);
		assertEquals(0, game.objects.size() - 3);
		game.stock[10][0] = 3;
		phone.hold(10).press(Phone.FIRE).frames(5).nights(1);
		assertEquals(1, game.objects.size() - 3);
		phone.nights(1);
		assertEquals(0, game.objects.size() - 3);
	}

	@Test
	public void frostTakesFreshCropsAndStormsTakeEverything()
	{
		tillAndHold(10);
		// After sowing row 10, the player steps to (6,6), faces right and plants a tree, making
		// five objects. Forecast 2 takes the crop and keeps the tree (kind 7); forecast 1 takes
		// the tree too, leaving the starting three.
		phone.press(Phone.FIRE).frames(5).walk(Phone.DOWN, 1).press(Phone.RIGHT).slot(3).press(Phone.FIRE).frames(6);
		game.stock[15][0] = 1;
		phone.hold(15).press(Phone.FIRE).frames(6);
		assertEquals(5, game.objects.size());
		game.forecast[1][2] = 2;
		phone.nights(1);
		assertEquals(4, game.objects.size());
		assertEquals(7, ((short[]) game.objects.lastElement())[16]);
		game.forecast[1][2] = 1;
		phone.nights(1);
		assertEquals(3, game.objects.size());
	}

	short[] plantTree()
	{
		phone.walk(Phone.RIGHT, 1).slot(3).press(Phone.FIRE).frames(6);
		game.stock[15][0] = 1;
		phone.hold(15).press(Phone.FIRE).frames(6);
		return (short[]) game.objects.lastElement();
	}

	@Test
	public void eachPestNeedsItsOwnTool()
	{
		// The pest effect's index goes into tree[23], with 3 pests in tree[21]. The slot 2 tool
		// leaves them in place; the slot 9 tool clears them.
		short[] tree = plantTree();
		game.pestEffects.addElement(game.animations.newDrawDesc(0, 0, 29, 0, 2, 0, -1, 0));
		tree[23] = (short) (game.pestEffects.size() - 1);
		tree[21] = 3;
		phone.slot(2).press(Phone.FIRE).frames(3);
		assertEquals(3, tree[21]);
		phone.slot(9).press(Phone.FIRE).frames(3);
		assertEquals(0, tree[21]);
	}

	@Test
	public void savedTreeComesBackWithItsPests()
	{
		// After a night, the menu keys save the game and load it back. The loaded tree keeps its
		// kind, its tree[20] value and, in tree[22], the index of its insect effect.
		plantTree();
		phone.nights(1);
		phone.press(Phone.SOFT_RIGHT, Phone.UP, Phone.UP, Phone.FIRE, Phone.FIRE, Phone.SOFT_RIGHT).frames(3);
		phone.press(Phone.UP, Phone.FIRE, Phone.FIRE);
		short[] tree = (short[]) game.objects.lastElement();
		assertEquals(7, tree[16]);
		assertEquals(1, tree[20]);
		assertEquals(game.insectEffects.size() - 1, tree[22]);
		phone.frames(3);
		assertEquals(1, phone.state());
	}

	@Test
	public void inventoryGridMovesByRowsOfThreeInsideTheList()
	{
		// DOWN from 0 moves a row of three to 3. RIGHT from 4 wraps to 0, and LEFT then UP end on
		// 1.
		phone.press(Phone.POUND, Phone.DOWN);
		assertEquals(3, game.selection);
		phone.press(Phone.DOWN, Phone.RIGHT);
		assertEquals(4, game.selection);
		phone.press(Phone.RIGHT);
		assertEquals(0, game.selection);
		phone.press(Phone.LEFT, Phone.UP);
		assertEquals(1, game.selection);
	}

	@Test
	public void canRunsDryWithANotice()
	{
		// A can with one use left waters once and shows notice 21,1. Once the notice is dismissed,
		// the next FIRE leaves player[17] at 0.
		game.stock[17][1] = 1;
		phone.hold(17).press(Phone.FIRE).frames(6);
		assertEquals(15, phone.state());
		assertEquals(phone.text(21, 1), game.noticeText);
		phone.press(Phone.FIRE).frames(3).press(Phone.FIRE);
		assertEquals(0, game.player[17]);
	}

	@Test
	public void forecastBoughtAgainShowsTheNewForecast()
	{
		// Walking to (3,3) and pressing FIRE reaches where forecasts are bought. Up to 20 FIRE
		// presses dismiss each run of state 14 screens. Each purchase must show the value set just
		// before it, first 0 and then 3, so the second purchase shows the new forecast rather than
		// the first one.
		phone.walk(Phone.LEFT, 2).walk(Phone.UP, 2).press(Phone.FIRE);
		for(int i = 0; i < 20 && phone.state() == 14; i++)
			phone.press(Phone.FIRE);
		for(int buy = 0; buy < 2; buy++)
		{
			game.forecast[2][0] = buy * 3;
			game.forecast[2][1] = 0;
			phone.press(Phone.FIRE, Phone.UP, Phone.FIRE).frames(3);
			for(int i = 0; i < 20 && phone.state() == 14; i++)
				phone.press(Phone.FIRE);
			phone.press(Phone.FIRE).frames(2);
			assertTrue(game.textParts[0].startsWith(phone.text(6, 2) + phone.text(16, buy * 3) + phone.text(10, 1)));
			for(int i = 0; i < 20 && phone.state() == 14; i++)
				phone.press(Phone.FIRE);
		}
	}
}
