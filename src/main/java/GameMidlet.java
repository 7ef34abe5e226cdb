/*
 * Runs the puzzle game: the constructor builds a PuzzleGame canvas and makes it the current
 * display, startApp calls MidletCanvas.start(), destroyApp hands shutdown to the canvas, and
 * pausing does nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import websurf.mobile.nokia.n60m2.MidletCanvas;

public class GameMidlet extends MIDlet
{
	PuzzleGame canvas;

	public GameMidlet()
	{
        canvas = new PuzzleGame(this);
    	Display.getDisplay(this).setCurrent(canvas);
	}

	protected final void startApp() throws MIDletStateChangeException
	{
		MidletCanvas.start();
	}
	
	protected final void pauseApp()
	{
		
	}
	
	protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		canvas.destroy();
	}
}
