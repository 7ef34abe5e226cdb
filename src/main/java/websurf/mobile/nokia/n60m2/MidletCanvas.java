package websurf.mobile.nokia.n60m2;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet's one full-screen canvas and its game loop: init once on the first start, then every
 * frame the keys, update and render; resume when the MIDlet is started again after a pause. It
 * also plays the game's sounds, which are MIDI files; a sound that cannot be loaded or played is
 * skipped.
 */
public abstract class MidletCanvas extends MainCanvas implements Runnable
{
	private boolean started;
	private volatile boolean running;
	private boolean initialised;
	private volatile boolean resumePending;
	/**
	 * Milliseconds from the start of one frame to the start of the next.
	 */
	private int framePeriod;
	/**
	 * Sound volume, 0..100.
	 */
	private int volume = 100;
	private boolean soundEnabled;
	private String[] soundPaths;
	private Player[] sounds = new Player[0];
	private Player music;

	public MidletCanvas(MIDlet parentMidlet)
	{
		setFullScreenMode(true);
		midlet = parentMidlet;
		canvas = this;
	}

	public abstract void init();

	public abstract void update();

	public abstract void render(Graphics g);

	public abstract void resume();

	public abstract void paintLoading(Graphics g);

	/**
	 * Starts the loop of the canvas the MIDlet built; when it was started before, the MIDlet is
	 * coming back from a pause and the game resumes.
	 */
	public static void start()
	{
		MidletCanvas game = (MidletCanvas) canvas;
		if(game.started)
		{
			game.resumePending = true;
			return;
		}
		game.started = true;
		game.running = true;
		new Thread(game).start();
	}

	/**
	 * Ends the loop after the frame it is in, and the music.
	 */
	public void destroy()
	{
		running = false;
		stopMusic();
	}

	public void run()
	{
		repaint();
		serviceRepaints();
		init();
		initialised = true;
		while(running)
		{
			long begin = System.currentTimeMillis();
			frame();
			long rest = framePeriod - (System.currentTimeMillis() - begin);
			try
			{
				Thread.sleep(rest > 0 ? rest : 1);
			}
			catch(InterruptedException exception)
			{
			}
		}
	}

	/**
	 * One frame of the loop; once the game has ended there is nothing left to draw.
	 */
	public final void frame()
	{
		readKeys();
		synchronized(this)
		{
			if(resumePending)
			{
				resumePending = false;
				resume();
			}
			update();
		}
		if(running)
		{
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * The game draws its 176 x 208 view; the rest of the screen stays black.
	 */
	protected final synchronized void paint(Graphics g)
	{
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, getWidth(), getHeight());
		if(initialised)
			render(g);
		else
			paintLoading(g);
	}

	public final void refresh()
	{
		repaint();
	}

	/**
	 * The screen of state 0: black, with the game's loading message.
	 */
	public final void paintSplash(Graphics g)
	{
		paintLoading(g);
	}

	/**
	 * Sets the frame period in milliseconds.
	 */
	public final void setFramePeriod(int period)
	{
		framePeriod = period;
	}

	/**
	 * Sets the volume of every sound, 0..100.
	 */
	public final void setVolume(int level)
	{
		volume = level;
		for(int i = 0; i < sounds.length; i++)
			applyVolume(sounds[i]);
	}

	/**
	 * Loads one sound per path; sound i is the one playMusic(i) and playSound(i) play.
	 */
	public final void loadSounds(String[] paths)
	{
		soundPaths = paths;
		sounds = new Player[paths.length];
		for(int i = 0; i < paths.length; i++)
			sounds[i] = load(paths[i]);
	}

	private Player load(String path)
	{
		try
		{
			InputStream in = getClass().getResourceAsStream(path);
			Player player = Manager.createPlayer(in, "audio/midi");
			player.realize();
			applyVolume(player);
			return player;
		}
		catch(Exception exception)
		{
			System.out.println("sound " + path + " not loaded: " + exception);
			return null;
		}
	}

	/**
	 * Sound index, made again from its path when its player has been closed, as the host does
	 * once a sound has played to its end.
	 */
	private Player sound(int index)
	{
		if(sounds[index] != null && sounds[index].getState() == Player.CLOSED)
			sounds[index] = load(soundPaths[index]);
		return sounds[index];
	}

	private void applyVolume(Player player)
	{
		if(player == null)
			return;
		VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
		if(control != null)
			control.setLevel(volume);
	}

	public final void setSoundOn(boolean on)
	{
		soundEnabled = on;
		if(music != null)
		{
			if(on)
				start(music, -1);
			else
				stop(music);
		}
	}

	/**
	 * Loops sound index in place of the music playing; with sound off it starts once sound is
	 * switched on.
	 */
	public final void playMusic(int index)
	{
		stopMusic();
		music = sound(index);
		if(soundEnabled)
			start(music, -1);
	}

	public final void stopMusic()
	{
		stop(music);
		music = null;
	}

	public final void playSound(int index)
	{
		if(soundEnabled)
			start(sound(index), 1);
	}

	private static void start(Player player, int loops)
	{
		if(player == null)
			return;
		try
		{
			player.stop();
			player.setMediaTime(0);
			player.setLoopCount(loops);
			player.start();
		}
		catch(Exception exception)
		{
			System.out.println("sound not played: " + exception);
		}
	}

	private static void stop(Player player)
	{
		if(player == null)
			return;
		try
		{
			player.stop();
		}
		catch(Exception exception)
		{
			System.out.println("sound not stopped: " + exception);
		}
	}
}
