/*
 * Checks Board's move rules, its key bookkeeping and its repetition scoring, then SearchEngine's
 * play, on small positions named square by square. sq and mv turn names such as "e0" into Board's
 * square and move numbers. position empties a fresh board through setPiece before placing the
 * pieces, so the keys and material stay consistent with what is on the board. Each test drives
 * Board through isValidMove, makeMove, null moves and repetition calls. It uses
 * GameCanvas.hasAcceptedMove to tell whether a side is left with no move.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The rules that SearchEngine rests on, and the engine's own play. */
public class BoardTest {
	/** A square from a name such as "e0": files a to i from red's left, ranks 0 to 9 from red's side. */
	static int sq(final String name) {
		// Example: "e0" gives (12 - 0) * 16 + 3 + 4 = 199 (0xC7), where reset puts the red
		// general.
		return (12 - (name.charAt(1) - '0')) * 16 + 3 + name.charAt(0) - 'a';
	}

	static int mv(final String from, final String to) {
		return sq(from) + (sq(to) << 8);
	}

	/** A board holding only the given pieces, such as "Ke0" (upper case red, KABNRCP as in FEN). */
	static Board position(final int side, final String... pieces) {
		final Board board = new Board();
		// Taking each piece off with setPiece, rather than clearing squares, also undoes its key
		// and material terms.
		for (int i = 0; i < 256; ++i) {
			if (board.squares[i] != 0) {
				board.setPiece(i, board.squares[i], false);
			}
		}
		for (int i = 0; i < pieces.length; ++i) {
			final char c = pieces[i].charAt(0);
			board.setPiece(sq(pieces[i].substring(1)), (Character.isUpperCase(c) ? 8 : 16) + "KABNRCP".indexOf(Character.toUpperCase(c)), true);
		}
		// Black to move is reached by a null move, which raises ply to 1 and stays in the record,
		// so repetitionStatus never scans behind it.
		if (side == 1) {
			board.makeNullMove();
		}
		return board;
	}

	@Test
	public void piecesMoveByTheirRulesAndBlocks() {
		final Board board = new Board();
		assertTrue(board.isValidMove(mv("b0", "c2")));
		// The move b0 to d1 has its leg on c0, where the elephant stands.
		assertFalse("horse blocked by the elephant beside it", board.isValidMove(mv("b0", "d1")));
		assertTrue(board.isValidMove(mv("c0", "e2")));
		assertTrue("cannon captures over one piece", board.isValidMove(mv("h2", "h9")));
		assertFalse("cannon captures only by jumping", board.isValidMove(mv("h2", "h7")));
		assertTrue(board.isValidMove(mv("a0", "a2")));
		assertFalse("chariot blocked by its own soldier", board.isValidMove(mv("a0", "a4")));
		assertFalse("soldier sideways before the river", board.isValidMove(mv("c3", "b3")));
		assertFalse("black's piece on red's move", board.isValidMove(mv("b9", "c7")));

		final Board open = position(0, "Kd0", "ke9", "Bc4", "Bg0", "Pc6", "Af0");
		assertFalse("elephant across the river", open.isValidMove(mv("c4", "a6")));
		assertTrue(open.isValidMove(mv("c4", "e2")));
		assertTrue("soldier sideways across the river", open.isValidMove(mv("c6", "b6")));
		assertTrue(open.isValidMove(mv("d0", "d1")) && open.isValidMove(mv("f0", "e1")));
		assertFalse("general leaves the palace", open.isValidMove(mv("d0", "c0")));
		assertFalse("advisor leaves the palace", open.isValidMove(mv("f0", "g1")));
		// A red soldier on f1, the midpoint of g0 to e2.
		open.setPiece(sq("f1"), 8 + 6, true);
		assertFalse("elephant blocked on its midpoint", open.isValidMove(mv("g0", "e2")));

		// Kd0 to e0 leaves both generals on file e with nothing between them, so makeMove refuses
		// the move and undoes it.
		assertFalse("generals may not face each other", position(0, "Kd0", "ke9").makeMove(mv("d0", "e0")));
		assertFalse("the horse stands between the generals", position(0, "Ke0", "ke9", "Ne1").makeMove(mv("e1", "c2")));
		final Board pinned = position(0, "Ke0", "kd9", "Ne1", "re8");
		assertFalse("general left to the chariot", pinned.makeMove(mv("e1", "c2")));
		assertFalse("general walks into the open file", pinned.makeMove(mv("e0", "d0")));
		assertTrue(pinned.makeMove(mv("e0", "f0")));
	}

	@Test
	public void matedAndStalematedSidesHaveNoMove() {
		// Black's general on d9 has d8 covered by the chariot and e9 facing the red general. With
		// Ra8 it is not in check yet still has no move, and with Ra7 it may step to d8.
		final Board mated = position(1, "Ke0", "Rd7", "kd9");
		assertTrue(mated.isInCheck());
		assertFalse(GameCanvas.hasAcceptedMove(mated));
		final Board stalemated = position(1, "Ke0", "Ra8", "kd9");
		assertFalse(stalemated.isInCheck());
		assertFalse(GameCanvas.hasAcceptedMove(stalemated));
		assertTrue(GameCanvas.hasAcceptedMove(position(1, "Ke0", "Ra7", "kd9")));
	}

	@Test
	public void perpetualCheckLosesForTheSideThatChecks() {
		final Board board = position(0, "Ke0", "Ra7", "kd8");
		// After these five moves, the position after a7a8 recurs with black to move. The scan
		// meets it at black's second move back, with both red moves in between giving check and
		// black's last move not, so repetitionStatus returns 5 and repetitionValue returns 800.
		final String[] moves = { "a7a8", "d8d9", "a8a9", "d9d8", "a9a8" };
		for (int i = 0; i < moves.length; ++i) {
			assertEquals(0, board.repetition());
			assertTrue(board.makeMove(mv(moves[i].substring(0, 2), moves[i].substring(2))));
		}
		assertTrue("black is checked without end", board.repetitionValue(board.repetition()) > 0);
		// One more black move makes the same kind of repetition with red to move, now the checking
		// side, so its value is -800.
		assertTrue(board.makeMove(mv("d8", "d9")));
		assertTrue("red checks without end", board.repetitionValue(board.repetition()) < 0);
	}

	@Test
	public void unmakeRestoresTheKeys() {
		final Board board = new Board();
		final int[] squares = (int[]) board.squares.clone();
		final int key = board.hashKey;
		final int check = board.lock;
		assertTrue(board.makeMove(mv("h2", "h9")));
		assertTrue(board.hashKey != key && board.lock != check);
		// The null move between the two captures means unmakeNullMove must restore the side and
		// keys in its turn.
		board.makeNullMove();
		assertTrue(board.makeMove(mv("i9", "h9")));
		board.unmakeMove();
		board.unmakeNullMove();
		board.unmakeMove();
		assertEquals(key, board.hashKey);
		assertEquals(check, board.lock);
		assertTrue(Arrays.equals(squares, board.squares));
	}

	@Test
	public void engineFindsMateAndPlaysLegalGames() {
		final SearchEngine engine = new SearchEngine();
		// Ra7 to d7 mates, and once black is in check no soldier move is accepted either.
		engine.board = position(0, "Ke0", "Ra7", "kd9", "pa3");
		engine.findBestMove(0);
		assertTrue(engine.board.makeMove(engine.bestMove));
		assertFalse("mate in one", GameCanvas.hasAcceptedMove(engine.board));

		engine.board = new Board();
		// Up to 40 plies of the engine playing itself from the start, with each search within ten
		// seconds and each move accepted by both isValidMove and makeMove.
		for (int ply = 0; ply < 40 && GameCanvas.hasAcceptedMove(engine.board); ++ply) {
			final long start = System.currentTimeMillis();
			engine.findBestMove(0);
			assertTrue(System.currentTimeMillis() - start < 10000);
			assertTrue(engine.board.isValidMove(engine.bestMove));
			assertTrue(engine.board.makeMove(engine.bestMove));
		}
	}
}
