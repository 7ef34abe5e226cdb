import java.io.File;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import websurf.mobile.nokia.n60m2.MainCanvas;

/**
 * GameMidlet in MicroEmulator without a window, as org.microemu.app.Headless runs it, with its
 * records in files under a temporary home so that a second boot is a restart of the host. Once
 * the menu is up the game's loop is put to sleep and the test runs the frames itself.
 */
class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, POUND = 35;

	static
	{
		File home = new File(System.getProperty("java.io.tmpdir"), "farm-test-" + System.nanoTime());
		home.mkdirs();
		System.setProperty("user.home", home.getPath());
	}

	GameMidlet midlet;
	PuzzleGame game;

	/**
	 * Starts the host; keepRecords false starts from an empty record store.
	 */
	static Phone boot(boolean keepRecords) throws Exception
	{
		if(!keepRecords)
			wipe(new File(System.getProperty("user.home")));
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "GameMidlet" });
		Phone phone = new Phone();
		phone.midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
		phone.game = phone.midlet.canvas;
		for(int i = 0; i < 500 && (phone.game.animations == null || MainCanvas.state != 5); i++)
			Thread.sleep(20);
		phone.game.setFramePeriod(Integer.MAX_VALUE);
		Thread.sleep(400);
		return phone;
	}

	static void wipe(File dir)
	{
		File[] files = dir.listFiles();
		for(int i = 0; files != null && i < files.length; i++)
		{
			wipe(files[i]);
			files[i].delete();
		}
	}

	/**
	 * Sends a key event; the host queues it with the paints, so a paint requested after it
	 * returns once the key has reached the game.
	 */
	Phone key(int keyCode, boolean down)
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		if(down)
			display.keyPressed(keyCode);
		else
			display.keyReleased(keyCode);
		game.repaint();
		game.serviceRepaints();
		return this;
	}

	/**
	 * Runs the loop's own step, which also has the host paint the screen.
	 */
	Phone frames(int count)
	{
		for(int i = 0; i < count; i++)
			game.frame();
		return this;
	}

	/**
	 * Taps each key: down for one frame, up before the next.
	 */
	Phone press(int... keys)
	{
		for(int i = 0; i < keys.length; i++)
		{
			key(keys[i], true).key(keys[i], false).frames(3);
		}
		return this;
	}

	/**
	 * Picks the main menu entry that starts with this text.
	 */
	Phone menu(String entry)
	{
		while(game.menuIndex > 0)
			press(UP);
		for(int i = 0; i < 20 && !((String) game.menuItems2.elementAt(game.menuIndex)).startsWith(entry); i++)
			press(DOWN);
		return press(FIRE);
	}

	String text(int row, int index)
	{
		return game.animations.stringTable[row][index];
	}

	/**
	 * A new game with the first day's notice closed, and no random event or price move.
	 */
	Phone newGame()
	{
		menu(text(0, 1));
		game.rng = new java.util.Random()
		{
			public int nextInt()
			{
				return 63;
			}
		};
		for(int day = 0; day < 3; day++)
			java.util.Arrays.fill(game.forecast[day], -1);
		while(game.date[3] < 3 || state() != 1)
		{
			if(state() == 15)
				press(FIRE);
			frames(1);
		}
		return this;
	}

	/**
	 * Walks tiles tiles with the arrow key, turning first, until a wall stops the player.
	 */
	Phone walk(int key, int tiles)
	{
		boolean across = key == LEFT || key == RIGHT;
		int sign = key == RIGHT || key == DOWN ? 1 : -1;
		int target = (game.player[across ? 18 : 19] + sign * tiles) * 16;
		key(key, true);
		for(int i = 0; i < 40 * tiles && sign * (game.player[across ? 1 : 2] - target) < -8; i++)
			frames(1);
		key(key, false);
		return frames(8);
	}

	/**
	 * Takes stock row in hand from the # screen, which also picks its tool slot.
	 */
	Phone hold(int row)
	{
		press(POUND);
		for(int i = 0; i < row; i++)
			if(game.stock[i][0] != 0)
				press(RIGHT);
		press(FIRE);
		return frames(3);
	}

	/**
	 * Turns the tool slots with * until this one is chosen.
	 */
	Phone slot(int slot)
	{
		for(int i = 0; i < 11 && game.player[24] != slot; i++)
			press(STAR);
		return this;
	}

	/**
	 * Plays on until count more nights have passed, closing the notices on the way.
	 */
	Phone nights(int count)
	{
		int day = game.date[2] + game.date[1] * 30 + count;
		while(game.date[2] + game.date[1] * 30 < day || state() != 1)
		{
			if(state() == 15)
				press(FIRE);
			frames(1);
		}
		return this;
	}

	int state()
	{
		return MainCanvas.state;
	}
}
