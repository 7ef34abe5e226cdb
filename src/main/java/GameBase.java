import javax.microedition.midlet.MIDlet;

import websurf.mobile.nokia.n60m2.MidletCanvas;

public abstract class GameBase extends MidletCanvas
{	
	/**
	 * Static, so every instance shares these settings: the sound volume, 0..100, and the frame
	 * period in milliseconds.
	 */
	public static int volume = 100;
	public static int framePeriod = 150;
	/**
	 * Sound starts off until something sets soundOn.
	 */
	public boolean soundOn = false;
	
	public static final String[] soundPaths = 
	{ 
		"/snd/copyright", "/snd/spring", "/snd/summer", "/snd/autumn", "/snd/win", "/snd/false", "/snd/dingdong"
	};

    public GameBase(MIDlet parentMidlet)
    {
		super(parentMidlet);
	}
}
