import javax.microedition.midlet.MIDlet;

import websurf.mobile.nokia.n60m2.MidletCanvas;

public abstract class GameBase extends MidletCanvas
{	
	/**
	 * Static, so every instance shares these limits.
	 */
	public static int xLimit = 100;
	public static int yLimit = 150;
	/**
	 * Sound starts off until something sets soundOn.
	 */
	public boolean soundOn = false;
	
	public static final String[] soundPaths = 
	{ 
		"/snd/copyright", "/snd/spring", "/snd/summer", "/snd/autumn", "/snd/win", "/snd/false", "/snd/dingdong"
	};

    static
    {
        byte[][] lstul1101 = 
        {
            {1, 0, 0, 0, 0, 0, 0, 0xc},
            {0,4,3,0x21,5,2,0x12,0x4b,0xf,0,0,4,4,6,0x11,0x15,0x2b,5,0xc,0xa},
        };
    }
	
    public GameBase(MIDlet parentMidlet)
    {
		super(parentMidlet);
	}
}
