/*
 * Keeps one shared background MIDI player, its on/off flag, its volume and its volume control in
 * static fields. loadMusic builds the player from a classpath resource. startMusic restarts it
 * looping at the stored volume when music is active, stopMusic rewinds it, and adjustVolume steps
 * its level. All three work on the player loadMusic created.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
	static Player bgMusic;
	static boolean musicActive;
	static int musicVolume;
	static VolumeControl volumeControl;

	/**
	 * Sets bgMusic to null first, so a failure inside createPlayer leaves it null rather than
	 * pointing at an older player.
	 */
	static void loadMusic() {
		String appPath = "";
		InputStream inputStream = null;
		try {
			MusicPlayer.bgMusic = null;
			// Reads /bg.mid from the classpath root. The stream is closed once the player has been
			// realized and prefetched, or when that fails.
			MusicPlayer.bgMusic = Manager.createPlayer(inputStream = appPath.getClass().getResourceAsStream("/bg.mid"), "audio/midi");
			MusicPlayer.bgMusic.realize();
			MusicPlayer.bgMusic.prefetch();
			if (MusicPlayer.bgMusic != null && inputStream != null) {
				inputStream.close();
				inputStream = null;
				System.gc();
			}
		} catch (Exception ex) {
			System.out.println("set music err is " + ex + "   papp   ==== " + appPath + "  bug = " + 0);
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception ex2) {
			}
		}
	}

	/**
	 * Track 7 returns at once. The track value is not otherwise used. Any exception, including one
	 * from a null bgMusic, is printed rather than thrown.
	 */
	static void startMusic(final int track) {
		if (track == 7) {
			return;
		}
		try {
			if (!MusicPlayer.musicActive) {
				return;
			}
			// 400 is Player.STARTED. A playing track is stopped and rewound so that the start
			// below plays from the beginning.
			if (MusicPlayer.bgMusic.getState() == 400) {
				MusicPlayer.bgMusic.stop();
				MusicPlayer.bgMusic.setMediaTime(0L);
			}
			if (MusicPlayer.bgMusic.getState() != 400) {
				MusicPlayer.bgMusic.setLoopCount(-1);
				MusicPlayer.bgMusic.start();
				// The control is fetched again on every start, and musicVolume is applied to it
				// each time.
				MusicPlayer.volumeControl = (VolumeControl) MusicPlayer.bgMusic.getControl("VolumeControl");
				MusicPlayer.volumeControl.setLevel(MusicPlayer.musicVolume);
			}
		} catch (Exception ex) {
			System.out.println(" start music er:" + ex);
		}
	}

	static void stopMusic() {
		if (MusicPlayer.bgMusic != null && MusicPlayer.bgMusic.getState() == 400) {
			try {
				MusicPlayer.bgMusic.stop();
				MusicPlayer.bgMusic.setMediaTime(0L);
			} catch (MediaException ex) {
				System.out.println(" stop music er: " + ex);
			}
		}
	}

	/**
	 * Reads the control's current level first, then adds change. setLevel clamps to 0–100 and
	 * returns the level it set, so 95 plus 10 stores 100.
	 */
	static void adjustVolume(final int change) {
		if (MusicPlayer.bgMusic != null && MusicPlayer.bgMusic.getState() == 400) {
			if (MusicPlayer.volumeControl != null) {
				MusicPlayer.musicVolume = MusicPlayer.volumeControl.getLevel();
			}
			MusicPlayer.musicVolume += change;
			MusicPlayer.musicVolume = MusicPlayer.volumeControl.setLevel(MusicPlayer.musicVolume);
		}
	}

	static {
		// Music stays off at volume 0 until SplashScreen.runFrame sets these at hand-off.
		MusicPlayer.musicActive = false;
		MusicPlayer.musicVolume = 0;
	}
}
