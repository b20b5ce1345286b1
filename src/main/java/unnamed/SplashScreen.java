/*
 * Runs the start-up sequence from static state. The constructor loads the images and prefetches a
 * MIDI jingle. runFrame is called once per tick to count the logo frames, advance and pace the
 * animation rows, and finally hand off to GameCanvas and MusicPlayer. onMusicCommand answers the
 * prompt and restarts the animation. paintSplash draws whichever phase is active. When the
 * hand-off happens, the splash images and jingle player are released before the game's own music
 * is loaded.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Static state for the start-up screens: a logo for 20 frames, then a prompt answered through
 * onMusicCommand, then a logo animation, then the game. paintSplash tests splashShowing,
 * askingSound and animationShowing in that order, so all three can be true at once and the
 * earliest one wins.
 */
public final class SplashScreen {
	/**
	 * Set from the prompt answer. At hand-off it decides whether the game music is started.
	 */
	private static boolean playMusic;
	private static boolean animationShowing;
	/**
	 * Cleared by runFrame on its 20th call. Until then onMusicCommand ignores every key.
	 */
	private static boolean splashShowing;
	private static boolean askingSound;
	private static Image logoImage;
	private static Image soundAskImage;
	/**
	 * runFrame leaves the animation only once this is true and the last row has been passed.
	 */
	private static boolean promptAnswered;
	/**
	 * 0 means music was chosen. runFrame then turns MusicPlayer on at volume 60.
	 */
	private static int startMode;
	/**
	 * 0 means no frame has been timed yet, so the first pacing check is skipped.
	 */
	private static long lastFrameTime;
	/**
	 * The minimum gap between frames in ms. It is also copied into most animation rows as their
	 * hold time.
	 */
	private static int frameDelay;
	private static int loadingFrames;
	private static Image logo51Image;
	private static Image logo52Image;
	private static Player midiPlayer;
	private static Image backgroundImage;
	private static Image[] logoFrames;
	/**
	 * The current row of animationFrames. It advances on every runFrame call while
	 * animationShowing is set, even during the logo and the prompt.
	 */
	private static int frameIndex;
	/**
	 * Centre x of the three drawing columns, matching the HCENTER anchors used in paintSplash.
	 */
	private static int[] logoXPositions;
	private static int[] animationOffsets;
	private static int[] animationCodes;
	/**
	 * Each row holds three (image index, y value) pairs at 0–5 and a sleep in ms at 6.
	 */
	private static int[][] animationFrames;

	/**
	 * The stream is closed right after prefetch on success. On failure, the catch below closes it.
	 */
	public SplashScreen() {
		loadImages();
		DataInputStream dataInputStream = null;
		try {
			(SplashScreen.midiPlayer = Manager.createPlayer(dataInputStream = new DataInputStream(new String().getClass().getResourceAsStream("/images/logo/sound1.mid")), "audio/midi")).realize();
			SplashScreen.midiPlayer.prefetch();
			dataInputStream.close();
			dataInputStream = null;
			System.gc();
		} catch (Exception ex) {
			System.out.println("load G+ music ex = " + ex);
			// 300 is Player.PREFETCHED. A player that stopped short of it is closed; the stream is
			// closed either way.
			if (SplashScreen.midiPlayer != null && SplashScreen.midiPlayer.getState() < 300) {
				SplashScreen.midiPlayer.close();
				SplashScreen.midiPlayer = null;
			}
			try {
				if (dataInputStream != null) {
					dataInputStream.close();
				}
			} catch (Exception ex2) {
			}
		}
	}

	/**
	 * Acts only while the prompt is showing. -6 turns music on, sets startMode 0 and starts the
	 * MIDI player. -7 turns music off and sets startMode 1. Both reset frameIndex, so the
	 * animation replays from its first row. Both also set promptAnswered, which lets runFrame leave
	 * after the last row.
	 */
	public static void onMusicCommand(final int keyCode) {
		// Keys are ignored until the 20 logo frames have passed.
		if (SplashScreen.splashShowing) {
			return;
		}
		if (SplashScreen.askingSound) {
			if (keyCode == -6) {
				SplashScreen.promptAnswered = true;
				SplashScreen.playMusic = true;
				SplashScreen.animationShowing = true;
				SplashScreen.askingSound = false;
				SplashScreen.frameIndex = 0;
				SplashScreen.startMode = 0;
				try {
					if (!SplashScreen.playMusic) {
						SplashScreen.midiPlayer.close();
						SplashScreen.midiPlayer = null;
						return;
					}
					// midiPlayer is null when the constructor failed to prefetch it. The answer
					// then takes effect with no jingle.
					if (SplashScreen.midiPlayer == null) {
						return;
					}
					SplashScreen.midiPlayer.start();
				} catch (Exception ex) {
					System.out.println("play G+ music ex = " + ex);
				}
			} else if (keyCode == -7) {
				SplashScreen.promptAnswered = true;
				SplashScreen.playMusic = false;
				SplashScreen.animationShowing = true;
				SplashScreen.askingSound = false;
				SplashScreen.frameIndex = 0;
				SplashScreen.startMode = 1;
			}
		}
	}

	/**
	 * Draws on a fixed 240 by 320 area. Anchor 20 is TOP|LEFT, so (240 - width) / 2 centres an
	 * image; a width of 100 gives x 70.
	 */
	public static void paintSplash(final Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		if (SplashScreen.splashShowing) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.drawImage(SplashScreen.logoImage, (240 - SplashScreen.logoImage.getWidth()) / 2, 25, 20);
			graphics.drawImage(SplashScreen.logoFrames[2], (240 - SplashScreen.logoFrames[2].getWidth()) / 2, 125, 20);
		} else if (SplashScreen.askingSound) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.drawImage(SplashScreen.logoImage, (240 - SplashScreen.logoImage.getWidth()) / 2, 25, 20);
			graphics.drawImage(SplashScreen.logoFrames[2], (240 - SplashScreen.logoFrames[2].getWidth()) / 2, 125, 20);
			// Anchor 36 is BOTTOM|LEFT, which puts the image's bottom-left corner at the screen's
			// bottom edge.
			graphics.drawImage(SplashScreen.soundAskImage, 0, 320, 36);
		} else if (SplashScreen.animationShowing) {
			graphics.setClip(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
			// 16777215 is 0xFFFFFF, a white background behind the animation.
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
			graphics.drawImage(SplashScreen.backgroundImage, 0, 0, 0);
			// For column i, entry i<<1 picks the image (-1 draws nothing) and entry (i<<1)+1 gives
			// its y value.
			for (int i = 0; i < 3; ++i) {
				if (SplashScreen.animationFrames[SplashScreen.frameIndex][i << 1] != -1) {
					int x = SplashScreen.logoXPositions[i];
					// Image 3 is always drawn at the left column's x and image 4 at the right
					// column's x, whichever column the entry sits in.
					if (SplashScreen.animationFrames[SplashScreen.frameIndex][i << 1] == 3) {
						x = SplashScreen.logoXPositions[0];
					} else if (SplashScreen.animationFrames[SplashScreen.frameIndex][i << 1] == 4) {
						x = SplashScreen.logoXPositions[2];
					}
					// For image 5, the y slot holds a code rather than an offset. 18 draws logo51
					// at y 129, 15 draws logoFrames[5] at y 156, and -2 draws logo52 at y 128. 0
					// matches none of these and draws nothing. For example, row 6, column 1 is (5,
					// 15) and draws logoFrames[5] centred at x 120.
					if (SplashScreen.animationFrames[SplashScreen.frameIndex][i << 1] == 5) {
						// Moves the overlay images one pixel left in columns 1 and 2.
						final int[] xOffsets = { 0, -1, -1 };
						if (SplashScreen.animationFrames[SplashScreen.frameIndex][(i << 1) + 1] == SplashScreen.animationCodes[0]) {
							graphics.drawImage(SplashScreen.logo51Image, x + xOffsets[i], 129, 17);
						} else if (SplashScreen.animationFrames[SplashScreen.frameIndex][(i << 1) + 1] == SplashScreen.animationCodes[1]) {
							graphics.drawImage(SplashScreen.logoFrames[SplashScreen.animationFrames[SplashScreen.frameIndex][i << 1]], x, 156, 3);
						} else if (SplashScreen.animationFrames[SplashScreen.frameIndex][(i << 1) + 1] == SplashScreen.animationCodes[2]) {
							graphics.drawImage(SplashScreen.logo52Image, x + xOffsets[i], 128, 17);
						}
					} else {
						// y is 156 plus the offset. Row 3 column 0 is (2, 16), so logoFrames[2] is
						// centred at (67, 172) with anchor HCENTER|VCENTER.
						graphics.drawImage(SplashScreen.logoFrames[SplashScreen.animationFrames[SplashScreen.frameIndex][i << 1]], x, SplashScreen.animationFrames[SplashScreen.frameIndex][(i << 1) + 1] + 156, 3);
					}
				}
			}
		} else {
			// Reached once all three phase flags are false, that is, after hand-off.
			graphics.setColor(0);
			graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
		}
	}

	/**
	 * Any exception is swallowed. Past the last row without an answer, the row lookup throws, so
	 * nothing advances until onMusicCommand resets frameIndex to 0.
	 */
	static void runFrame() {
		try {
			if (SplashScreen.splashShowing && ++SplashScreen.loadingFrames >= 20) {
				SplashScreen.splashShowing = false;
			}
			if (!SplashScreen.animationShowing) {
				return;
			}
			// Holds the current row for its own time before moving on: 40 ms for most rows, 800
			// for row 1 and 1000 for the last.
			Thread.sleep(SplashScreen.animationFrames[SplashScreen.frameIndex][6]);
			++SplashScreen.frameIndex;
			long elapsed;
			// Pads the gap since the last frame up to frameDelay. If 15 ms have passed, it sleeps
			// 25 more. Because the row sleep above already counts toward that gap, a 40 ms row
			// normally needs no padding.
			if (SplashScreen.lastFrameTime != 0L && (elapsed = System.currentTimeMillis() - SplashScreen.lastFrameTime) < SplashScreen.frameDelay) {
				Thread.sleep(SplashScreen.frameDelay - elapsed);
			}
			SplashScreen.lastFrameTime = System.currentTimeMillis();
			// Both conditions are needed. Finishing all 34 rows without an answer does not hand
			// off, and neither does an answer given mid-animation.
			if (SplashScreen.frameIndex >= SplashScreen.animationFrames.length && SplashScreen.promptAnswered) {
				SplashScreen.animationShowing = false;
				GameCanvas.gameState = 8;
				// The volume and active flag are set before initGame runs.
				if (SplashScreen.startMode == 0) {
					MusicPlayer.musicActive = true;
					MusicPlayer.musicVolume = 60;
				}
				GameCanvas.initGame();
				// Both branches release the splash player before loadMusic creates the game's
				// player. Only the music-on branch starts it at volume 60; the off branch leaves
				// the volume at 0.
				if (!SplashScreen.playMusic) {
					releaseResources();
					MusicPlayer.loadMusic();
					MusicPlayer.musicVolume = 0;
				} else {
					releaseResources();
					MusicPlayer.loadMusic();
					MusicPlayer.musicVolume = 60;
					MusicPlayer.startMusic(2);
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * The images are logo0 to logo5 plus two overlays. The first failure stops the rest from
	 * loading, leaves the later fields null and prints one message.
	 */
	private static void loadImages() {
		try {
			SplashScreen.logoImage = GameCanvas.loadImage("/images/logo/gameLogo");
			SplashScreen.soundAskImage = GameCanvas.loadImage("/images/logo/soundAsk");
			SplashScreen.backgroundImage = GameCanvas.loadImage("/images/logo/bg");
			SplashScreen.logoFrames = new Image[6];
			for (int i = 0; i < 6; ++i) {
				SplashScreen.logoFrames[i] = GameCanvas.loadImage("/images/logo/logo" + i);
			}
			SplashScreen.logo51Image = GameCanvas.loadImage("/images/logo/logo51");
			SplashScreen.logo52Image = GameCanvas.loadImage("/images/logo/logo52");
		} catch (Exception ex) {
			System.out.println("there is a error when init");
		}
	}

	/**
	 * Called only at hand-off, when every phase flag is false. paintSplash then takes the
	 * black-fill branch and never touches the nulled images.
	 */
	private static void releaseResources() {
		SplashScreen.logoImage = null;
		SplashScreen.soundAskImage = null;
		SplashScreen.backgroundImage = null;
		SplashScreen.logoFrames = null;
		SplashScreen.logo51Image = null;
		SplashScreen.logo52Image = null;
		if (SplashScreen.midiPlayer != null) {
			SplashScreen.midiPlayer.deallocate();
			SplashScreen.midiPlayer.close();
			SplashScreen.midiPlayer = null;
		}
		System.gc();
	}

	static {
		// All three phase flags start true. paintSplash's test order then shows the logo first,
		// the prompt second and the animation last.
		SplashScreen.playMusic = false;
		SplashScreen.animationShowing = true;
		SplashScreen.splashShowing = true;
		SplashScreen.askingSound = true;
		SplashScreen.promptAnswered = false;
		SplashScreen.startMode = 0;
		SplashScreen.lastFrameTime = 0L;
		// This must come before animationFrames is built, because the rows copy frameDelay's value
		// at class initialisation. Changing it later alters only the pacing, not the row hold
		// times.
		SplashScreen.frameDelay = 40;
		SplashScreen.logoFrames = null;
		SplashScreen.frameIndex = 0;
		SplashScreen.logoXPositions = new int[] { 67, 120, 172 };
		SplashScreen.animationOffsets = new int[] { 16, 14, 5, 1, -3, -2, 2 };
		SplashScreen.animationCodes = new int[] { 18, 15, -2, 0 };
		// 34 rows built from the offset and code tables above. Column values are resolved once
		// here, so editing animationOffsets or animationCodes afterwards changes the code
		// comparisons in paintSplash but not these rows.
		SplashScreen.animationFrames = new int[][] { { 2, SplashScreen.animationOffsets[6], 0, SplashScreen.animationOffsets[6], 1, SplashScreen.animationOffsets[6], SplashScreen.frameDelay }, { 2, SplashScreen.animationOffsets[2], 0, SplashScreen.animationOffsets[2], 1, SplashScreen.animationOffsets[2], 800 }, { 2, SplashScreen.animationOffsets[1], 0, SplashScreen.animationOffsets[1], 1, SplashScreen.animationOffsets[1], SplashScreen.frameDelay }, { 2, SplashScreen.animationOffsets[0], 0, SplashScreen.animationOffsets[0], 1, SplashScreen.animationOffsets[0], SplashScreen.frameDelay, 2 }, { -1, SplashScreen.animationCodes[0], -1, SplashScreen.animationCodes[0], -1, SplashScreen.animationCodes[0], SplashScreen.frameDelay }, { -1, SplashScreen.animationCodes[0], 5, SplashScreen.animationCodes[0], -1, SplashScreen.animationCodes[0], SplashScreen.frameDelay }, { -1, SplashScreen.animationCodes[0], 5, SplashScreen.animationCodes[1], -1, SplashScreen.animationCodes[0], SplashScreen.frameDelay }, { -1, SplashScreen.animationCodes[0], 5, SplashScreen.animationCodes[2], -1, SplashScreen.animationCodes[0], SplashScreen.frameDelay }, { -1, SplashScreen.animationCodes[0], 5, SplashScreen.animationCodes[3], -1, SplashScreen.animationCodes[0], SplashScreen.frameDelay }, { -1, SplashScreen.animationCodes[0], 5, SplashScreen.animationCodes[0], -1, SplashScreen.animationCodes[0], SplashScreen.frameDelay }, { -1, SplashScreen.animationCodes[0], 5, SplashScreen.animationCodes[1], 5, SplashScreen.animationCodes[0], SplashScreen.frameDelay, 1 }, { -1, SplashScreen.animationCodes[0], 5, SplashScreen.animationCodes[2], 5, SplashScreen.animationCodes[1], SplashScreen.frameDelay }, { 5, SplashScreen.animationCodes[0], 5, SplashScreen.animationCodes[3], 5, SplashScreen.animationCodes[2], SplashScreen.frameDelay }, { 5, SplashScreen.animationCodes[1], 5, SplashScreen.animationCodes[0], 5, SplashScreen.animationCodes[3], SplashScreen.frameDelay }, { 5, SplashScreen.animationCodes[2], 5, SplashScreen.animationCodes[1], 5, SplashScreen.animationCodes[0], SplashScreen.frameDelay }, { 5, SplashScreen.animationCodes[3], 5, SplashScreen.animationCodes[2], 5, SplashScreen.animationCodes[1], SplashScreen.frameDelay }, { 5, SplashScreen.animationCodes[0], 5, SplashScreen.animationCodes[3], 5, SplashScreen.animationCodes[2], SplashScreen.frameDelay }, { 5, SplashScreen.animationCodes[1], 5, SplashScreen.animationCodes[0], 5, SplashScreen.animationCodes[3], SplashScreen.frameDelay }, { 5, SplashScreen.animationCodes[2], 2, SplashScreen.animationOffsets[0], 5, SplashScreen.animationCodes[0], SplashScreen.frameDelay }, { 5, SplashScreen.animationCodes[3], 2, SplashScreen.animationOffsets[1], 5, SplashScreen.animationCodes[1], SplashScreen.frameDelay }, { 5, SplashScreen.animationCodes[0], 2, SplashScreen.animationOffsets[2], 5, SplashScreen.animationCodes[2], SplashScreen.frameDelay }, { 5, SplashScreen.animationCodes[1], 2, SplashScreen.animationOffsets[3], 5, SplashScreen.animationCodes[3], SplashScreen.frameDelay }, { 5, SplashScreen.animationCodes[2], 2, SplashScreen.animationOffsets[4], 5, SplashScreen.animationCodes[0], SplashScreen.frameDelay }, { 5, SplashScreen.animationCodes[3], 2, SplashScreen.animationOffsets[5], 5, SplashScreen.animationCodes[1], SplashScreen.frameDelay }, { 3, SplashScreen.animationOffsets[0], 2, SplashScreen.animationOffsets[6], 5, SplashScreen.animationCodes[2], SplashScreen.frameDelay }, { 3, SplashScreen.animationOffsets[1], 2, SplashScreen.animationOffsets[6], 5, SplashScreen.animationCodes[3], SplashScreen.frameDelay }, { 3, SplashScreen.animationOffsets[2], 2, SplashScreen.animationOffsets[6], 5, SplashScreen.animationCodes[0], SplashScreen.frameDelay }, { 3, SplashScreen.animationOffsets[3], 2, SplashScreen.animationOffsets[6], 5, SplashScreen.animationCodes[1], SplashScreen.frameDelay }, { 3, SplashScreen.animationOffsets[4], 2, SplashScreen.animationOffsets[6], 5, SplashScreen.animationCodes[2], SplashScreen.frameDelay }, { 3, SplashScreen.animationOffsets[5], 2, SplashScreen.animationOffsets[6], 5, SplashScreen.animationCodes[3], SplashScreen.frameDelay }, { 4, SplashScreen.animationOffsets[0], 2, SplashScreen.animationOffsets[6], 3, SplashScreen.animationOffsets[6], SplashScreen.frameDelay }, { 4, SplashScreen.animationOffsets[1], 2, SplashScreen.animationOffsets[6], 3, SplashScreen.animationOffsets[6], SplashScreen.frameDelay }, { 4, SplashScreen.animationOffsets[2], 2, SplashScreen.animationOffsets[6], 3, SplashScreen.animationOffsets[6], SplashScreen.frameDelay }, { 4, SplashScreen.animationOffsets[6], 2, SplashScreen.animationOffsets[6], 3, SplashScreen.animationOffsets[6], 1000 } };
	}
}
