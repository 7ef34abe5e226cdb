package websurf.mobile.nokia.n60m2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * The game's screen state shared by every screen: the current screen number, the keys as they
 * stood at the start of the frame, and the MIDlet that quit ends.
 */
public abstract class MainCanvas extends Canvas
{
	/**
	 * The current screen.
	 */
	public static int state;

	/**
	 * Phone key codes of key indices 0..18: the number keys, *, #, up, down, left, right, fire,
	 * left soft key and right soft key.
	 */
	private static final int[] keyCodes = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -1, -2, -3, -4, -5, -6, -7 };
	private static final boolean[] down = new boolean[keyCodes.length];
	private static final boolean[] wentDown = new boolean[keyCodes.length];
	private static final boolean[] pressed = new boolean[keyCodes.length];
	/**
	 * Frames each key has been held, counting the frame it went down; 0 while it is up.
	 */
	private static final int[] held = new int[keyCodes.length];

	static MIDlet midlet;
	static MainCanvas canvas;

	public abstract void destroy();

	protected void keyPressed(int keyCode)
	{
		int key = keyIndex(keyCode);
		if(key >= 0)
		{
			synchronized(held)
			{
				down[key] = true;
				wentDown[key] = true;
			}
		}
	}

	/**
	 * The host repeats a key while it is held, and once it has seen a key released under another
	 * code (a shifted * or # on a PC keyboard) it sends every later press of it as a repeat; both
	 * count as presses.
	 */
	protected void keyRepeated(int keyCode)
	{
		keyPressed(keyCode);
	}

	protected void keyReleased(int keyCode)
	{
		int key = keyIndex(keyCode);
		if(key >= 0)
			down[key] = false;
	}

	private static int keyIndex(int keyCode)
	{
		for(int i = 0; i < keyCodes.length; i++)
			if(keyCodes[i] == keyCode)
				return i;
		return -1;
	}

	/**
	 * Runs at the start of each frame: a key tapped and let go between two frames still counts as
	 * pressed and held for this one.
	 */
	static void readKeys()
	{
		synchronized(held)
		{
			for(int i = 0; i < keyCodes.length; i++)
			{
				pressed[i] = wentDown[i];
				wentDown[i] = false;
				held[i] = down[i] || pressed[i] ? held[i] + 1 : 0;
			}
		}
	}

	public static int keyState(int key)
	{
		return held[key];
	}

	public static boolean isPressed(int key)
	{
		return pressed[key];
	}

	/**
	 * True on the press, then on every frame after the key has been held more than delay frames.
	 */
	public static boolean isRepeated(int key, int delay)
	{
		return pressed[key] || held[key] > delay + 1;
	}

	public static boolean anyPressed()
	{
		for(int i = 0; i < keyCodes.length; i++)
			if(pressed[i])
				return true;
		return false;
	}

	public static void clearKeys()
	{
		synchronized(held)
		{
			for(int i = 0; i < keyCodes.length; i++)
			{
				pressed[i] = false;
				wentDown[i] = false;
				held[i] = 0;
			}
		}
	}

	public static void quit()
	{
		canvas.destroy();
		midlet.notifyDestroyed();
	}
}
