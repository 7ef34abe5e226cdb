/*
 * Boots the emulated MIDlet through Phone and drives the main menu, the settings record, the text
 * screens, continue, exit, and pause and resume.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import websurf.mobile.Storage;

/**
 * Jobs 1, 2 and 20 to 23 of shared/JOBS.md: start, the main menu, sound, the text screens,
 * continue and exit, pause and resume.
 */
public class MenuJobsTest
{
	@Test
	public void startLoadsTheDataAndOpensTheMenu() throws Exception
	{
		// A fresh start lands on menu screen 5 with the map loaded and eight entries, the first
		// being text 0,1.
		Phone phone = Phone.boot(false);
		assertEquals(5, phone.state());
		assertNotNull(phone.game.map);
		assertEquals(8, phone.game.menuCount);
		assertEquals(phone.text(0, 1), phone.game.menuItems2.elementAt(0));
	}

	@Test
	public void menuMovesAndOpensItsEntries() throws Exception
	{
		// Two DOWN steps and an UP leave index 1, and two more UP steps stop at 0 instead of
		// wrapping. SOFT_LEFT opens screen 20 and SOFT_RIGHT returns to the menu.
		Phone phone = Phone.boot(false).press(Phone.DOWN, Phone.DOWN, Phone.UP);
		assertEquals(1, phone.game.menuIndex);
		phone.press(Phone.SOFT_LEFT);
		assertEquals(20, phone.state());
		phone.press(Phone.SOFT_RIGHT).frames(3);
		assertEquals(5, phone.state());
		phone.press(Phone.UP, Phone.UP);
		assertEquals(0, phone.game.menuIndex);
	}

	@Test
	public void soundSwitchIsKeptAcrossRestarts() throws Exception
	{
		// Toggling sound writes false into settings field 0. Booting again with true still reads
		// that stored record, so sound stays off and entry 3 shows the off label.
		Phone phone = Phone.boot(false);
		phone.menu(phone.text(0, 4));
		String off = phone.text(0, 4) + " " + phone.text(0, 9);
		assertEquals(off, phone.game.menuItems2.elementAt(phone.game.menuIndex));
		assertFalse(Storage.getFlag(Storage.load(), 0, true));
		phone = Phone.boot(true);
		assertFalse(phone.game.soundOn2);
		assertEquals(off, phone.game.menuItems2.elementAt(3));
	}

	@Test
	public void textScreensScrollAndGoBack() throws Exception
	{
		// DOWN, DOWN, UP leaves the first text screen's scroll at 1 in listLayout[3]. The second
		// screen keeps its own scroll in listLayout2[3].
		Phone phone = Phone.boot(false);
		phone.menu(phone.text(0, 5));
		assertEquals(6, phone.state());
		phone.press(Phone.DOWN, Phone.DOWN, Phone.UP);
		assertEquals(1, phone.game.listLayout[3]);
		phone.press(Phone.FIRE);
		assertEquals(5, phone.state());
		phone.menu(phone.text(0, 6));
		assertEquals(7, phone.state());
		phone.press(Phone.DOWN);
		assertEquals(1, phone.game.listLayout2[3]);
		phone.press(Phone.SOFT_RIGHT).menu(phone.text(0, 11));
		assertEquals(22, phone.state());
		assertTrue(phone.game.animations.stringTable[5].length > phone.game.listLayout[6]);
	}

	@Test
	public void continueResumesThePlayAndExitEndsTheMidlet() throws Exception
	{
		// One step up leaves y at 4, and continue must restore that position. Exit calls
		// notifyDestroyed, so the bridge no longer reports this MIDlet as current.
		Phone phone = Phone.boot(false).newGame().walk(Phone.UP, 1);
		phone.press(Phone.SOFT_LEFT);
		assertEquals(5, phone.state());
		assertEquals(phone.text(0, 0), phone.game.menuItems2.elementAt(0));
		phone.menu(phone.text(0, 0));
		assertEquals(1, phone.state());
		assertEquals(4, phone.game.player[19]);
		phone.press(Phone.SOFT_LEFT).menu(phone.text(0, 7));
		assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void hidingAndShowingTheAppResumesAtTheShop() throws Exception
	{
		// startApp after pauseApp calls start on a canvas that is already started, which only sets
		// resumePending. The next frame then runs resume() before update, landing on screen 2.
		Phone phone = Phone.boot(false).newGame();
		MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
		MIDletBridge.getMIDletAccess(phone.midlet).startApp();
		phone.frames(1);
		assertEquals(2, phone.state());
	}
}
