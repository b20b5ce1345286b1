package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import chess.Midlet;

/** The program as the phone runs it: start, menu, match and tournament, on one MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameCanvasTest {
	/**
	 * Tests run in name order and share this canvas, so test1 must run first and each later test
	 * starts from the state the previous one left.
	 */
	static GameCanvas canvas;

	/**
	 * Polls up to 600 times at 50 ms, about 30 seconds, then asserts, so a timeout fails the test
	 * instead of hanging.
	 */
	static void waitUntil(final java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); ++i) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	static void press(final int... keys) {
		for (int i = 0; i < keys.length; ++i) {
			GameCanvasTest.canvas.keyPressed(keys[i]);
		}
	}

	@Test
	public void test1StartAnswersThePromptAndReachesTheMenu() throws Exception {
		// Headless emulator startup; the MIDlet is reached only through Midlet.instance.
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--device", "org/microemu/device/large/device.xml", "chess.Midlet" });
		waitUntil(() -> Midlet.instance != null && Display.getDisplay(Midlet.instance).getCurrent() instanceof GameCanvas);
		GameCanvasTest.canvas = (GameCanvas) Display.getDisplay(Midlet.instance).getCurrent();
		// as on a phone whose MIDI player failed to load: the menu and its music still follow
		final java.lang.reflect.Field midiPlayer = SplashScreen.class.getDeclaredField("midiPlayer");
		midiPlayer.setAccessible(true);
		midiPlayer.set(null, null);
		// a "no" while the logo shows is ignored; the "yes" at the prompt counts
		press(-7);
		// At most 300 presses 100 ms apart, about 30 seconds.
		for (int i = 0; i < 300 && GameCanvas.gameState != 8; ++i) {
			press(-6);
			Thread.sleep(100);
		}
		assertEquals(8, GameCanvas.gameState);
		// runFrame sets 8 just before initGame runs
		waitUntil(() -> GameCanvas.engine != null && GameCanvas.engine.board != null);
		Thread.sleep(200);
		assertTrue(MusicPlayer.musicActive);
		assertEquals(60, MusicPlayer.musicVolume);
		waitUntil(() -> MusicPlayer.bgMusic != null);
	}

	@Test
	public void test2MatchPlaysOrRefusesTheMoveAndTheComputerAnswers() throws Exception {
		press(53, 53, 53, 53);
		assertEquals(10, GameCanvas.gameState);
		// the horse on b0 is blocked towards d1 by the elephant beside it
		press(52, 52, 52, 53, 54, 54, 50, 53);
		// b0 still holds its piece and the side to move is unchanged, so the move was refused.
		assertEquals(8 + 3, GameCanvas.board.squares[BoardTest.sq("b0")]);
		assertEquals(0, GameCanvas.board.sideToMove);
		assertFalse(GameCanvas.thinking);
		// the cannon from h2 to e2
		press(54, 54, 54, 54, 50, 53, 52, 52, 52, 53);
		assertEquals(8 + 5, GameCanvas.board.squares[BoardTest.sq("e2")]);
		assertTrue(GameCanvas.thinking);
		waitUntil(() -> !GameCanvas.thinking);
		assertEquals(0, GameCanvas.board.sideToMove);
		// The bits of lastMove above the low eight index a square, which must hold a value of 16
		// or more.
		assertTrue(GameCanvas.board.squares[GameCanvas.lastMove >> 8] >= 16);
	}

	@Test
	public void test3TournamentLinesFollowLossAndWin() throws Exception {
		// Sets the result directly instead of playing the match out.
		GameCanvas.winner = 1;
		press(53);
		// Joining dialogue rows with "\n" must rebuild the line text, so each line ends in a
		// newline.
		assertEquals(DialogueText.lines[11] + DialogueText.lines[10], GameCanvas.dialogue[0] + "\n" + GameCanvas.dialogue[1] + "\n");
		press(53, 53);
		assertEquals(8, GameCanvas.gameState);
		press(53);
		assertEquals(DialogueText.lines[0], GameCanvas.dialogue[0] + "\n" + GameCanvas.dialogue[1] + "\n" + GameCanvas.dialogue[2] + "\n");
		press(53, 53, 53);
		GameCanvas.winner = 0;
		press(53);
		assertEquals(DialogueText.lines[9] + DialogueText.lines[1], GameCanvas.dialogue[0] + "\n" + GameCanvas.dialogue[1] + "\n" + GameCanvas.dialogue[2] + "\n" + GameCanvas.dialogue[3] + "\n");
		press(53, 53, 53, 53);
		assertEquals(10, GameCanvas.gameState);
	}
}
