/*
 * Tests Storage's comma-field encoding, record replacement and the error for a missing record,
 * then MainCanvas key timing as frames read it.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

import websurf.mobile.Storage;
import websurf.mobile.nokia.n60m2.MainCanvas;

/**
 * The framework's rules: the settings fields and records of Storage, and the keys as a frame
 * sees them.
 */
public class FrameworkTest
{
	@Test
	public void settingsFieldsReadTheirDefaultUntilSetAndKeepTheOthers()
	{
		// setFlag("", 2, false) pads the record to ",,0", so field 1 is empty and reads its
		// default. setInt then makes ",42,0" and then ",7,0". Index 30 runs past every comma and
		// reads the default 9. sort keeps duplicates, highest first.
		assertTrue(Storage.getFlag("", 0, true));
		String record = Storage.setFlag("", 2, false);
		assertFalse(Storage.getFlag(record, 2, true));
		assertTrue(Storage.getFlag(record, 1, true));
		record = Storage.setInt(record, 1, 42);
		record = Storage.setInt(record, 1, 7);
		assertEquals(7, Storage.getInt(record, 1, 0));
		assertFalse(Storage.getFlag(record, 2, true));
		assertEquals(9, Storage.getInt(record, 30, 9));
		int[] scores = { 3, 9, 1, 9 };
		Storage.sort(scores);
		assertArrayEquals(new int[] { 9, 9, 3, 1 }, scores);
	}

	@Test
	public void recordsAreReplacedAndAMissingOneThrows() throws Exception
	{
		Phone.boot(false);
		// The second write finds a record and overwrites record 1, so only {3} remains. "mygame1"
		// is never written, so reading it throws.
		Storage.write("mygame2", new byte[] { 1, 2 });
		Storage.write("mygame2", new byte[] { 3 });
		assertArrayEquals(new byte[] { 3 }, Storage.read("mygame2"));
		try
		{
			Storage.read("mygame1");
			fail();
		}
		catch(RecordStoreNotFoundException expected)
		{
		}
	}

	@Test
	public void keysCountAsPressedForOneFrameAndHeldUntilReleased() throws Exception
	{
		// DOWN is key index 13. Frame 1: pressed, held 1. Frame 2: held 2, which is not above 2 +
		// 1, so no repeat. Two frames later held is 4, so it repeats. FIRE pressed and released
		// between frames still counts as pressed through wentDown.
		Phone phone = Phone.boot(false);
		phone.key(Phone.DOWN, true).frames(1);
		assertTrue(MainCanvas.isPressed(13));
		assertTrue(MainCanvas.isRepeated(13, 2));
		phone.frames(1);
		assertFalse(MainCanvas.isPressed(13));
		assertFalse(MainCanvas.isRepeated(13, 2));
		assertEquals(2, MainCanvas.keyState(13));
		phone.frames(2);
		assertTrue(MainCanvas.isRepeated(13, 2));
		phone.key(Phone.DOWN, false).frames(1);
		assertEquals(0, MainCanvas.keyState(13));
		phone.key(Phone.FIRE, true).key(Phone.FIRE, false).frames(1);
		assertTrue(MainCanvas.anyPressed());
		MainCanvas.clearKeys();
		assertFalse(MainCanvas.anyPressed());
	}
}
