import java.io.File;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import websurf.mobile.nokia.n60m2.MainCanvas;

/**
 * GameMidlet in MicroEmulator without a window, as org.microemu.app.Headless runs it, with its
 * records in files under a temporary home so that a second boot is a restart of the host. Once
 * the menu is up the game's loop is stopped and the test runs the frames itself.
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
	Image screen = Image.createImage(176, 220);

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
		phone.game.destroy();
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

	DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/**
	 * One frame: the loop's own step, then the screen drawn, which advances the animations.
	 */
	Phone frames(int count)
	{
		for(int i = 0; i < count; i++)
		{
			game.frame();
			Graphics g = screen.getGraphics();
			game.render(g);
		}
		return this;
	}

	/**
	 * Taps each key: down for one frame, up before the next.
	 */
	Phone press(int... keys)
	{
		for(int i = 0; i < keys.length; i++)
		{
			display().keyPressed(keys[i]);
			display().keyReleased(keys[i]);
			frames(3);
		}
		return this;
	}

	Phone hold(int key, int count)
	{
		display().keyPressed(key);
		frames(count);
		display().keyReleased(key);
		return frames(3);
	}

	/**
	 * Picks the main menu entry with this text.
	 */
	Phone menu(String entry)
	{
		for(int i = 0; i < 20 && !entry.equals(game.menuItems2.elementAt(game.menuIndex)); i++)
			press(DOWN);
		return press(FIRE);
	}

	int state()
	{
		return MainCanvas.state;
	}
}
