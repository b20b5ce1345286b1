package chess;

/**
 * Hands the Midlet's screen to the display from a thread of its own, each time the phone starts
 * or resumes the MIDlet.
 */
public class StartupTask extends Thread
{
	private Midlet midlet;

	public StartupTask(Midlet midlet)
	{
		this.midlet = midlet;
		// start is called in the constructor, so run can begin before the constructor returns.
		this.start();
	}

	public void run()
	{
		this.midlet.startAppBackup(this.midlet);
	}
}
