/*
 * Creates the game's canvas once, runs it on its own thread and shows it each time the application
 * starts or resumes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game's canvas, shows it and runs its loop on a thread of its own.
 */
public final class TS extends MIDlet
{
	/**
	 * The one instance, set by the constructor.
	 */
	static TS midlet;
	private GameCanvas canvas;

	public TS()
	{
		midlet = this;
	}

	protected void startApp()
	{
		// startApp runs again after a pause; the canvas and its thread are made once.
		if(canvas == null)
		{
			canvas = new GameCanvas();
			new Thread(canvas).start();
		}

		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}
}
