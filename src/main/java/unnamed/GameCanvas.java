package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import chess.Midlet;

/**
 * The game's one screen, 240x320. gameState: 0 splash, 8 main menu, 9 tournament dialogue,
 * 10 match. Its own thread runs the splash frames and the computer's moves.
 */
public final class GameCanvas extends Canvas implements Runnable {
	static int gameState;
	static Board board;
	static SearchEngine engine;
	/** The highlighted menu item: 0 Bắt đầu, 1 Âm thanh, 2 Thoát. */
	static int menuIndex;
	// The match: the cursor point (file 0 to 8, rank 0 to 9 from the top), the picked square
	// (0 for none), the last move, the winner (-1 none, 0 the player with red, 1 the computer),
	// whether the computer is to think, and the position on the screen.
	static int cursorX;
	static int cursorY;
	static int picked;
	static int lastMove;
	static int winner;
	static boolean thinking;
	/**
	 * A copy of squares taken after each accepted move. paint reads only this copy, so it never
	 * shows the search's trial moves.
	 */
	static int[] shown = new int[256];
	// The tournament: the opponent reached (0 for "0b"), the lines of the dialogue, the one
	// shown, and whether a match follows them.
	static int opponent;
	static String[] dialogue;
	static int dialogueIndex;
	static boolean matchFollows;
	private static final String[] MENU = { "Bắt đầu", "Âm thanh: ", "Thoát" };
	private static final String[] PIECE_NAMES = { "Tướng", "Sĩ", "Tượng", "Mã", "Xe", "Pháo", "Tốt" };
	private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public GameCanvas(final Midlet midlet) {
		this.setFullScreenMode(true);
		new SplashScreen();
		// The thread starts after the splash is set up, since its first passes run splash frames.
		new Thread(this).start();
	}

	static Image loadImage(final String path) throws java.io.IOException {
		return Image.createImage(path + ".png");
	}

	static void initGame() {
		GameCanvas.board = new Board();
		GameCanvas.engine = new SearchEngine();
		GameCanvas.engine.board = GameCanvas.board;
		System.arraycopy(GameCanvas.board.squares, 0, GameCanvas.shown, 0, 256);
		GameCanvas.menuIndex = 0;
		GameCanvas.gameState = 8;
	}

	public void run() {
		while (true) {
			final long start = System.currentTimeMillis();
			if (GameCanvas.gameState == 0) {
				SplashScreen.runFrame();
			} else if (GameCanvas.thinking) {
				// the position is shown before the computer starts to think
				this.repaint();
				this.serviceRepaints();
				// The search makes and unmakes moves on the shared board while shown keeps the
				// last accepted position on screen.
				GameCanvas.engine.findBestMove(0);
				// The soft key -7 can leave the match while the search runs; its move is then
				// dropped.
				if (GameCanvas.gameState == 10) {
					GameCanvas.play(GameCanvas.engine.bestMove);
				}
				GameCanvas.thinking = false;
			}
			this.repaint();
			this.serviceRepaints();
			final long elapsed = System.currentTimeMillis() - start;
			try {
				// Aims at one pass per 40 ms (25 a second) and always sleeps at least 1 ms.
				Thread.sleep(elapsed < 40 ? 40 - elapsed : 1);
			} catch (InterruptedException ex) {
			}
		}
	}

	/** Plays mv where makeMove accepts it; the side left with no accepted move has lost. */
	static boolean play(final int mv) {
		if (!GameCanvas.board.makeMove(mv)) {
			return false;
		}
		GameCanvas.lastMove = mv;
		System.arraycopy(GameCanvas.board.squares, 0, GameCanvas.shown, 0, 256);
		// The side that just moved wins when the other has no accepted move, whether in check or
		// not.
		GameCanvas.winner = GameCanvas.hasAcceptedMove(GameCanvas.board) ? -1 : GameCanvas.board.sideToMove ^ 1;
		return true;
	}

	/** Whether the side to move has a move that makeMove accepts. */
	static boolean hasAcceptedMove(final Board board) {
		final int[] mvs = new int[128];
		final int n = board.generateMoves(mvs);
		for (int i = 0; i < n; ++i) {
			// Every trial move is undone, so the board is as before on return.
			if (board.makeMove(mvs[i])) {
				board.unmakeMove();
				return true;
			}
		}
		return false;
	}

	static void startMatch() {
		GameCanvas.board.reset();
		System.arraycopy(GameCanvas.board.squares, 0, GameCanvas.shown, 0, 256);
		GameCanvas.cursorX = 4;
		// File 4 of the bottom rank, where red's general stands.
		GameCanvas.cursorY = 9;
		GameCanvas.picked = 0;
		GameCanvas.lastMove = 0;
		GameCanvas.winner = -1;
		GameCanvas.gameState = 10;
	}

	/** Shows the lines of text one by one; a match or the menu follows them. */
	static void showDialogue(final String text, final boolean match) {
		final Vector lines = new Vector();
		// Only text ending in '\n' forms a line; anything after the last newline is dropped, so
		// every line must end with one.
		for (int start = 0, end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
			lines.addElement(text.substring(start, end));
		}
		GameCanvas.dialogue = new String[lines.size()];
		lines.copyInto(GameCanvas.dialogue);
		GameCanvas.dialogueIndex = 0;
		GameCanvas.matchFollows = match;
		GameCanvas.gameState = 9;
	}

	/** After a win: entry 9, then the next opponent; after a loss: the opponent's line and entry 10. */
	static void endMatch() {
		if (GameCanvas.winner == 0) {
			// Beating opponent 8 starts the tournament over from 0.
			if (++GameCanvas.opponent < 9) {
				GameCanvas.showDialogue(DialogueText.lines[9] + DialogueText.lines[GameCanvas.opponent], true);
			} else {
				GameCanvas.opponent = 0;
				GameCanvas.showDialogue(DialogueText.lines[9], false);
			}
		} else {
			// Entries 0 to 8 introduce the opponents, 9 follows a win, 10 closes a loss and 11 +
			// opponent is that opponent's reply. Losing to opponent 2 shows entries 13 and 10.
			GameCanvas.showDialogue(DialogueText.lines[11 + GameCanvas.opponent] + DialogueText.lines[10], false);
		}
	}

	protected void keyPressed(final int keyCode) {
		if (GameCanvas.gameState == 0) {
			SplashScreen.onMusicCommand(keyCode);
			return;
		}
		// * (42) lowers and # (35) raises the music on every screen after the splash
		if (keyCode == 42 || keyCode == 35) {
			MusicPlayer.adjustVolume(keyCode == 42 ? -10 : 10);
			return;
		}
		// 2, 8, 4, 6 and 5 stand for the arrows and FIRE; -6 and -7 are the soft keys
		int action = 0;
		if (keyCode >= 50 && keyCode <= 56) {
			action = new int[] { Canvas.UP, 0, Canvas.LEFT, Canvas.FIRE, Canvas.RIGHT, 0, Canvas.DOWN }[keyCode - 50];
		} else if (keyCode != -6 && keyCode != -7) {
			action = this.getGameAction(keyCode);
		}
		final boolean choose = action == Canvas.FIRE || keyCode == -6;
		if (GameCanvas.gameState == 8) {
			if (action == Canvas.UP || action == Canvas.DOWN) {
				// Adding 2 modulo 3 moves up one with wrap-around: 0 goes to 2.
				GameCanvas.menuIndex = (GameCanvas.menuIndex + (action == Canvas.UP ? 2 : 1)) % 3;
			} else if (choose && GameCanvas.menuIndex == 0) {
				GameCanvas.showDialogue(DialogueText.lines[GameCanvas.opponent], true);
			} else if (choose && GameCanvas.menuIndex == 1) {
				if (MusicPlayer.musicActive) {
					MusicPlayer.stopMusic();
					MusicPlayer.musicActive = false;
				} else {
					MusicPlayer.musicActive = true;
					MusicPlayer.musicVolume = 60;
					MusicPlayer.startMusic(2);
				}
			} else if (choose) {
				Midlet.instance.destroyApp(true);
			}
		} else if (keyCode == -7) {
			GameCanvas.gameState = 8;
		} else if (GameCanvas.thinking) {
			// keys wait while the computer thinks, and a new match waits for its search to end
		} else if (GameCanvas.gameState == 9) {
			if (choose && ++GameCanvas.dialogueIndex >= GameCanvas.dialogue.length) {
				if (GameCanvas.matchFollows) {
					GameCanvas.startMatch();
				} else {
					GameCanvas.gameState = 8;
				}
			}
		} else if (GameCanvas.winner >= 0) {
			if (action == Canvas.FIRE) {
				GameCanvas.endMatch();
			}
		} else if (action == Canvas.FIRE) {
			// File x and rank y from the top map to 0x33 + x + 16 * y, so rank 0 is black's back
			// rank.
			final int square = 0x33 + GameCanvas.cursorX + (GameCanvas.cursorY << 4);
			// Bit 8 marks a red piece, the player's; pressing on another one picks it instead.
			if ((GameCanvas.board.squares[square] & 8) != 0) {
				GameCanvas.picked = square;
			} else if (GameCanvas.picked != 0) {
				final int mv = GameCanvas.picked + (square << 8);
				// The pick is cleared whether or not the move is accepted.
				GameCanvas.picked = 0;
				// makeMove does not apply the piece rules, so isValidMove checks them first.
				if (GameCanvas.board.isValidMove(mv) && GameCanvas.play(mv)) {
					// The computer thinks only while nobody has won.
					GameCanvas.thinking = GameCanvas.winner < 0;
				}
			}
		} else if (action == Canvas.UP || action == Canvas.DOWN) {
			GameCanvas.cursorY = Math.min(9, Math.max(0, GameCanvas.cursorY + (action == Canvas.UP ? -1 : 1)));
		} else if (action == Canvas.LEFT || action == Canvas.RIGHT) {
			GameCanvas.cursorX = Math.min(8, Math.max(0, GameCanvas.cursorX + (action == Canvas.LEFT ? -1 : 1)));
		}
		this.repaint();
	}

	protected void paint(final Graphics g) {
		if (GameCanvas.gameState == 0) {
			SplashScreen.paintSplash(g);
			return;
		}
		g.setClip(0, 0, 240, 320);
		g.setFont(GameCanvas.FONT);
		if (GameCanvas.gameState == 8) {
			g.setColor(0x402010);
			g.fillRect(0, 0, 240, 320);
			g.setColor(0xFFD080);
			g.drawString("Cờ tướng - Hội cờ võ lâm", 120, 60, Graphics.TOP | Graphics.HCENTER);
			for (int i = 0; i < 3; ++i) {
				g.setColor(i == GameCanvas.menuIndex ? 0xC00000 : 0x804020);
				g.fillRect(60, 120 + 40 * i, 120, 28);
				g.setColor(0xFFFFFF);
				g.drawString(GameCanvas.MENU[i] + (i != 1 ? "" : MusicPlayer.musicActive ? "Bật" : "Tắt"), 120, 126 + 40 * i, Graphics.TOP | Graphics.HCENTER);
			}
			return;
		}
		this.paintBoard(g);
		if (GameCanvas.gameState == 9) {
			this.paintDialogue(g);
		}
	}

	private void paintBoard(final Graphics g) {
		// points are 26 pixels apart, file 0 at x 16 and rank 0 at y 20
		g.setColor(0xE8C27A);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0);
		for (int i = 0; i < 10; ++i) {
			g.drawLine(16, 20 + 26 * i, 224, 20 + 26 * i);
		}
		for (int i = 0; i < 9; ++i) {
			// the inner files stop at the river between ranks 4 and 5
			g.drawLine(16 + 26 * i, 20, 16 + 26 * i, i == 0 || i == 8 ? 254 : 124);
			g.drawLine(16 + 26 * i, 150, 16 + 26 * i, 254);
		}
		// The palace diagonals span files 3 to 5 (x 94 to 146), on ranks 0 to 2 and 7 to 9.
		g.drawLine(94, 20, 146, 72);
		g.drawLine(146, 20, 94, 72);
		g.drawLine(94, 202, 146, 254);
		g.drawLine(146, 202, 94, 254);
		for (int y = 0; y < 10; ++y) {
			for (int x = 0; x < 9; ++x) {
				final int pc = GameCanvas.shown[0x33 + x + (y << 4)];
				if (pc != 0) {
					g.setColor(pc < 16 ? 0xC00000 : 0x202020);
					g.fillArc(4 + 26 * x, 8 + 26 * y, 24, 24, 0, 360);
					g.setColor(0xFFFFFF);
					g.drawString(GameCanvas.PIECE_NAMES[pc & 7], 16 + 26 * x, 13 + 26 * y, Graphics.TOP | Graphics.HCENTER);
				}
			}
		}
		if (GameCanvas.lastMove != 0) {
			g.setColor(0x00A0FF);
			this.frame(g, GameCanvas.lastMove & 255, 24);
			this.frame(g, GameCanvas.lastMove >> 8, 24);
		}
		if (GameCanvas.picked != 0) {
			g.setColor(0x00C000);
			this.frame(g, GameCanvas.picked, 26);
		}
		if (GameCanvas.gameState == 10) {
			g.setColor(0x0000FF);
			this.frame(g, 0x33 + GameCanvas.cursorX + (GameCanvas.cursorY << 4), 28);
		}
		g.setColor(0);
		g.drawString(GameCanvas.winner == 0 ? "Bạn thắng!" : GameCanvas.winner == 1 ? "Máy thắng!" : GameCanvas.thinking ? "Máy đang nghĩ..." : "Lượt của bạn", 120, 280, Graphics.TOP | Graphics.HCENTER);
	}

	private void frame(final Graphics g, final int square, final int size) {
		// The inverse of the square layout: file (square & 15) - 3 and rank (square >> 4) - 3.
		g.drawRect(16 + 26 * ((square & 15) - 3) - size / 2, 20 + 26 * ((square >> 4) - 3) - size / 2, size, size);
	}

	private void paintDialogue(final Graphics g) {
		final String line = GameCanvas.dialogue[GameCanvas.dialogueIndex];
		// The second character picks the speaker and the text starts at the third, so a line needs
		// at least two characters.
		final String name = DialogueText.names[line.charAt(1) - 'a'];
		g.setColor(0xFFF4D8);
		g.fillRect(4, 180, 232, 136);
		g.setColor(0x804020);
		g.drawRect(4, 180, 231, 135);
		if (name.length() > 0) {
			g.fillRect(4, 158, GameCanvas.FONT.stringWidth(name) + 16, 22);
			g.setColor(0xFFFFFF);
			g.drawString(name, 12, 161, Graphics.TOP | Graphics.LEFT);
		}
		// the text after the speaker's code, wrapped word by word to the box
		g.setColor(0);
		final String text = line.substring(2).trim();
		String row = "";
		int y = 186;
		for (int start = 0, end; start < text.length(); start = end + 1) {
			end = text.indexOf(' ', start);
			if (end < 0) {
				end = text.length();
			}
			final String word = text.substring(start, end);
			// 216 is the box width 232 less 8 pixels on each side; a word wider than that still
			// gets a row of its own.
			if (row.length() > 0 && GameCanvas.FONT.stringWidth(row + " " + word) > 216) {
				g.drawString(row, 12, y, Graphics.TOP | Graphics.LEFT);
				y += GameCanvas.FONT.getHeight();
				row = word;
			} else {
				row = row.length() > 0 ? row + " " + word : word;
			}
		}
		g.drawString(row, 12, y, Graphics.TOP | Graphics.LEFT);
	}
}
