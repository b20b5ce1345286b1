/*
 * MIDlet entry point that stores itself in a static field and builds one GameCanvas at
 * construction. On start it creates a StartupTask and then shows the canvas. Destroying the app
 * only calls notifyDestroyed.
 */
package chess;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class Midlet extends MIDlet
{
	public static Midlet instance;
	private GameCanvas screen;

	public Midlet()
	{
		// Set before the canvas is built, so the static instance is already assigned while
		// GameCanvas construction runs.
		instance = this;
		screen = new GameCanvas(this);
		System.gc();
	}

	protected final void startApp()
	{
		new StartupTask(this);
		Display.getDisplay(this).setCurrent(screen);
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}

	protected final void startAppBackup(Midlet midlet)
	{
		Display.getDisplay(this).setCurrent(screen);
	}
}
