import org.junit.Before;

/**
 * The start of the tests that play on the farm: a fresh host and a new game in play.
 */
abstract class NewGame
{
	Phone phone;
	PuzzleGame game;

	@Before
	public void start() throws Exception
	{
		phone = Phone.boot(false).newGame();
		game = phone.game;
	}
}
