package unnamed;

/**
 * The position that SearchEngine searches. squares is a 16x16 array whose ranks 3 to 12 and
 * files 3 to 11 hold the 9x10 board, black at the top (rank 3) and red at the bottom. A piece is
 * 8 + kind for red and 16 + kind for black; kinds: 0 general, 1 advisor, 2 elephant, 3 horse,
 * 4 chariot, 5 cannon, 6 soldier. A move is its source square plus 256 times its target square.
 */
public final class Board {
	/**
	 * The empty border of three files and ranks around the board keeps every step of up to 33 from
	 * a board square inside the 256 entries. A slide stops there because inBoard fails.
	 */
	public int[] squares;
	/** The side to move: 0 red, 1 black. */
	public int sideToMove;
	/**
	 * hashKey alone keys the opening book; repetitionStatus compares it together with lock.
	 */
	public int hashKey;
	public int lock;
	/**
	 * Counts every made move since reset, null moves included; mateValue and the killer slots
	 * index by it.
	 */
	public int ply;
	/** Material and position of each side, seen from that side. */
	private int[] values;
	/** Chariots count 2, horses and cannons 1, for the null-move tests. */
	private int[] officers;
	private int[] kingSquares;
	// The record of the moves made: the move (0 for a null move), what it took, whether it gave
	// check, and the two keys before it.
	private int[] moveList;
	private int[] captureList;
	private boolean[] checkList;
	private int[] keyList;
	private int[] lockList;
	private int moveNum;
	/**
	 * One piece has at most 17 moves: a chariot on an empty board has 8 along its rank and 9 along
	 * its file. So 20 entries are enough.
	 */
	private int[] validMoves = new int[20];

	private static final int[] KING_DELTA = { -16, -1, 1, 16 };
	private static final int[] ADVISOR_DELTA = { -17, -15, 15, 17 };
	/**
	 * Entry i pairs with entry i of HORSE_LEG, so reorder both together. isAttacked looks for a
	 * horse on king minus a delta.
	 */
	private static final int[] HORSE_DELTA = { -33, -31, -18, 14, -14, 18, 31, 33 };
	// the square next to the horse in the direction of each move, which blocks it
	private static final int[] HORSE_LEG = { -16, -16, -1, -1, 1, 1, 16, 16 };
	/**
	 * The piece kinds of a back rank, from file a to file i.
	 */
	private static final int[] BACK_RANK = { 4, 3, 2, 1, 0, 1, 2, 3, 4 };
	private static final int[] OFFICER = { 0, 0, 0, 1, 2, 1, 0 };
	// capture scores: a general attacks at no cost (makeMove refuses it where it would be taken)
	private static final int[] TRADE_VALUE = { 0, 2, 2, 4, 9, 4, 1 };
	// Opening book: lines of moves from the start position, files a to i from red's left and
	// ranks 0 to 9 from red's side.
	private static final String[] BOOK = { "h2e2 h9g7 h0g2 i9h9 i0h0 b9c7", "h2e2 b9c7 h0g2 h9g7 i0h0 i9h9", "h2e2 h7e7 h0g2 h9g7",
			"b2e2 b9c7 b0c2 h9g7", "c3c4 b9c7 b0c2 h9g7", "b0c2 h9g7 c3c4 g6g5", "g0e2 h9g7 h0g2 i9h9" };
	private static int[][] zobristKey;
	private static int[][] zobristLock;
	private static int sideKey;
	private static int sideLock;
	/**
	 * The keys depend on the order of the draws, so a draw added before them changes every key.
	 * openingMove draws from the same generator.
	 */
	private static Rc4Random random;
	// the book as the position before each of its moves (its hashKey) and the move
	private static int[] bookKeys = new int[64];
	private static int[] bookMoves = new int[64];
	private static int bookSize;

	static {
		Board.random = new Rc4Random(new byte[] { 0 });
		Board.sideKey = Board.random.nextInt();
		Board.sideLock = Board.random.nextInt();
		// The row is pc - 8: red 8 to 14 use rows 0 to 6 and black 16 to 22 use rows 8 to 14. Row
		// 7 is never read.
		Board.zobristKey = new int[15][256];
		Board.zobristLock = new int[15][256];
		for (int i = 0; i < 15; ++i) {
			for (int j = 0; j < 256; ++j) {
				Board.zobristKey[i][j] = Board.random.nextInt();
				Board.zobristLock[i][j] = Board.random.nextInt();
			}
		}
		for (int i = 0; i < Board.BOOK.length; ++i) {
			final Board board = new Board();
			// A move takes five characters, the last one without its space. A 6-move line is 29
			// long, so the loop stops at j = 6 because 30 is not below 29.
			for (int j = 0; j * 5 < Board.BOOK[i].length(); ++j) {
				// The key is taken before the move, so it matches the position the book move is
				// played from.
				Board.bookKeys[Board.bookSize] = board.hashKey;
				Board.bookMoves[Board.bookSize] = Board.bookMove(Board.BOOK[i], j);
				board.makeMove(Board.bookMoves[Board.bookSize++]);
			}
		}
	}

	public Board() {
		this.reset();
	}

	/** Sets up the start position, red to move, with an empty record. */
	public void reset() {
		// Fresh arrays are made each time, so a reference to the old squares array no longer
		// follows the board.
		this.squares = new int[256];
		this.values = new int[2];
		this.officers = new int[2];
		this.kingSquares = new int[2];
		this.moveList = new int[1024];
		this.captureList = new int[1024];
		this.checkList = new boolean[1024];
		this.keyList = new int[1024];
		this.lockList = new int[1024];
		this.hashKey = 0;
		this.lock = 0;
		this.sideToMove = 0;
		this.ply = 0;
		this.moveNum = 0;
		for (int x = 0; x < 9; ++x) {
			// Rank 3 (0x33) is black's back rank and rank 12 (0xC3) is red's; soldiers and cannons
			// follow on ranks 6, 9, 5 and 10.
			this.setPiece(0x33 + x, 16 + Board.BACK_RANK[x], true);
			this.setPiece(0xC3 + x, 8 + Board.BACK_RANK[x], true);
		}
		for (int x = 0; x < 5; ++x) {
			this.setPiece(0x63 + 2 * x, 22, true);
			this.setPiece(0x93 + 2 * x, 14, true);
		}
		this.setPiece(0x54, 21, true);
		this.setPiece(0x5A, 21, true);
		this.setPiece(0xA4, 13, true);
		this.setPiece(0xAA, 13, true);
	}

	private static boolean inBoard(final int square) {
		final int x = square & 15;
		final int y = square >> 4;
		return x >= 3 && x <= 11 && y >= 3 && y <= 12;
	}

	private static boolean inPalace(final int square) {
		final int x = square & 15;
		final int y = square >> 4;
		return x >= 6 && x <= 8 && (y >= 3 && y <= 5 || y >= 10 && y <= 12);
	}

	/** Red's own half is ranks 8 to 12, black's ranks 3 to 7. */
	public static boolean isOwnHalf(final int square, final int side) {
		// Bit 0x80 is set from rank 8 on; for example 0x93 is rank 9, on red's half.
		return ((square & 0x80) != 0) == (side == 0);
	}

	public static int moveTarget(final int mv) {
		return mv >> 8;
	}

	/** The value of a piece of the given kind on a square seen from its own side (red's view). */
	private static int pieceValue(final int kind, final int square) {
		// advance runs from 0 on the own back rank to 9 on the far one, and center from 4 on the
		// middle file to 0 on the edges. Example: a red soldier on e5 (0x77) has advance 5 and
		// center 4, so it is worth 20 + 4 + 2 = 26.
		final int advance = 12 - (square >> 4);
		final int center = 4 - Math.abs((square & 15) - 7);
		switch (kind) {
		case 1:
		case 2:
			return 20;
		case 3:
			return 36 + center + (advance >= 3 && advance <= 7 ? 4 : 0);
		case 4:
			return 88 + (advance >= 5 ? 4 : 0);
		case 5:
			return 44 + center / 2;
		case 6:
			// a soldier across the river is worth twice as much, and more near the middle
			return advance < 5 ? 10 : 20 + center + (advance < 9 ? 2 : 0);
		default:
			return 0;
		}
	}

	/** Puts pc on the square (add true) or takes it off, with the keys and the material. */
	void setPiece(final int square, final int pc, final boolean add) {
		final int side = pc >> 4;
		final int sign = add ? 1 : -1;
		this.squares[square] = add ? pc : 0;
		// 254 - square maps rank r, file f to rank 15 - r, file 14 - f (0x33 to 0xCB), so one
		// table serves black as well.
		this.values[side] += sign * Board.pieceValue(pc & 7, side == 0 ? square : 254 - square);
		this.officers[side] += sign * Board.OFFICER[pc & 7];
		// pc must not be 0, since row pc - 8 would be negative. Taking a piece off XORs the same
		// keys as putting it down, so the two cancel.
		this.hashKey ^= Board.zobristKey[pc - 8][square];
		this.lock ^= Board.zobristLock[pc - 8][square];
		// This is set on removal too, so moving a general must take it off before putting it down.
		if ((pc & 7) == 0) {
			this.kingSquares[side] = square;
		}
	}

	private void changeSide() {
		this.sideToMove ^= 1;
		this.hashKey ^= Board.sideKey;
		this.lock ^= Board.sideLock;
	}

	/** Whether the general of the side is attacked, facing generals included. */
	private boolean isAttacked(final int side) {
		final int king = this.kingSquares[side];
		// Attackers are black pieces (16 + kind) for red's general and red pieces (8 + kind) for
		// black's.
		final int enemy = 16 - (side << 3);
		for (int i = 0; i < 8; ++i) {
			final int horse = king - Board.HORSE_DELTA[i];
			if (this.squares[horse] == enemy + 3 && this.squares[horse + Board.HORSE_LEG[i]] == 0) {
				return true;
			}
		}
		// an enemy soldier in front of the general or beside it (it stands across the river then)
		if (this.squares[king + (side == 0 ? -16 : 16)] == enemy + 6 || this.squares[king - 1] == enemy + 6 || this.squares[king + 1] == enemy + 6) {
			return true;
		}
		for (int i = 0; i < 4; ++i) {
			final int delta = Board.KING_DELTA[i];
			int square = king + delta;
			while (Board.inBoard(square) && this.squares[square] == 0) {
				square += delta;
			}
			if (!Board.inBoard(square)) {
				continue;
			}
			// the first piece on the line: a chariot, or the other general facing this one
			if (this.squares[square] == enemy + 4 || this.squares[square] == enemy) {
				return true;
			}
			square += delta;
			while (Board.inBoard(square) && this.squares[square] == 0) {
				square += delta;
			}
			// the second piece: a cannon jumping the first
			if (Board.inBoard(square) && this.squares[square] == enemy + 5) {
				return true;
			}
		}
		return false;
	}

	public boolean isInCheck() {
		return this.isAttacked(this.sideToMove);
	}

	private int addMove(final int source, final int target, final int[] mvs, final int n, final boolean capturesOnly) {
		final int pc = this.squares[target];
		// Bit 8 marks red pieces and bit 16 black ones, so 8 << side tests for a piece of the
		// mover.
		if ((pc & (8 << this.sideToMove)) != 0 || capturesOnly && pc == 0) {
			return n;
		}
		mvs[n] = source + (target << 8);
		return n + 1;
	}

	/** Adds the moves of the piece on source to mvs from index n, and returns the new count. */
	private int generateFrom(final int source, final int[] mvs, int n, final boolean capturesOnly) {
		final int kind = this.squares[source] & 7;
		final int side = this.sideToMove;
		int target;
		switch (kind) {
		case 0:
		case 1:
			for (int i = 0; i < 4; ++i) {
				target = source + (kind == 0 ? Board.KING_DELTA[i] : Board.ADVISOR_DELTA[i]);
				if (Board.inPalace(target)) {
					n = this.addMove(source, target, mvs, n, capturesOnly);
				}
			}
			break;
		case 2:
			// two points diagonally, on its own half, with nothing on the midpoint
			for (int i = 0; i < 4; ++i) {
				target = source + 2 * Board.ADVISOR_DELTA[i];
				if (Board.inBoard(target) && Board.isOwnHalf(target, side) && this.squares[source + Board.ADVISOR_DELTA[i]] == 0) {
					n = this.addMove(source, target, mvs, n, capturesOnly);
				}
			}
			break;
		case 3:
			for (int i = 0; i < 8; ++i) {
				target = source + Board.HORSE_DELTA[i];
				if (Board.inBoard(target) && this.squares[source + Board.HORSE_LEG[i]] == 0) {
					n = this.addMove(source, target, mvs, n, capturesOnly);
				}
			}
			break;
		case 4:
		case 5:
			for (int i = 0; i < 4; ++i) {
				final int delta = Board.KING_DELTA[i];
				for (target = source + delta; Board.inBoard(target) && this.squares[target] == 0; target += delta) {
					n = this.addMove(source, target, mvs, n, capturesOnly);
				}
				// a cannon captures only by jumping exactly one piece
				if (kind == 5 && Board.inBoard(target)) {
					for (target += delta; Board.inBoard(target) && this.squares[target] == 0; target += delta) {
					}
				}
				// This is the first piece met for a chariot, or the one behind the screen for a
				// cannon. An own piece there is still refused by addMove.
				if (Board.inBoard(target) && (kind == 4 || this.squares[target] != 0)) {
					n = this.addMove(source, target, mvs, n, true);
				}
			}
			break;
		default:
			// a soldier steps forward, and once across the river also sideways
			target = source + (side == 0 ? -16 : 16);
			if (Board.inBoard(target)) {
				n = this.addMove(source, target, mvs, n, capturesOnly);
			}
			if (!Board.isOwnHalf(source, side)) {
				// KING_DELTA 1 and 2 are -1 and +1, the sideways steps.
				for (int i = 1; i < 3; ++i) {
					target = source + Board.KING_DELTA[i];
					if (Board.inBoard(target)) {
						n = this.addMove(source, target, mvs, n, capturesOnly);
					}
				}
			}
		}
		return n;
	}

	private int generate(final int[] mvs, final boolean capturesOnly) {
		int n = 0;
		for (int square = 0x33; square <= 0xCB; ++square) {
			if ((this.squares[square] & (8 << this.sideToMove)) != 0) {
				n = this.generateFrom(square, mvs, n, capturesOnly);
			}
		}
		return n;
	}

	/** Every move of the side to move, those that leave its general attacked included. */
	public int generateMoves(final int[] mvs) {
		return this.generate(mvs, false);
	}

	/**
	 * Captures only. A capture of a more valuable piece scores 20 and above, an even trade 15,
	 * and a cheaper victim below 10.
	 */
	public int generateMoves(final int[] mvs, final int[] vls) {
		final int n = this.generate(mvs, true);
		for (int i = 0; i < n; ++i) {
			// Example: a soldier taking a chariot scores 15 + 6 * (9 - 1) = 63, a chariot taking a
			// soldier -33, and a general taking a soldier 21.
			vls[i] = 15 + 6 * (Board.TRADE_VALUE[this.squares[mvs[i] >> 8] & 7] - Board.TRADE_VALUE[this.squares[mvs[i] & 255] & 7]);
		}
		return n;
	}

	/**
	 * Only the rules of the piece on the source square are checked here; makeMove refuses a move
	 * that leaves the general attacked.
	 */
	public boolean isValidMove(final int mv) {
		final int source = mv & 255;
		if ((this.squares[source] & (8 << this.sideToMove)) == 0) {
			return false;
		}
		final int n = this.generateFrom(source, this.validMoves, 0, false);
		for (int i = 0; i < n; ++i) {
			if (this.validMoves[i] == mv) {
				return true;
			}
		}
		return false;
	}

	public int historyIndex(final int mv) {
		// The shift binds after the subtraction, giving (pc - 8) * 256 + target in 0 to 3839. Call
		// it while the piece still stands on its source. Example: a red horse (11) to 0x97 gives 3
		// * 256 + 0x97 = 919.
		return (this.squares[mv & 255] - 8 << 8) + (mv >> 8);
	}

	private void record(final int mv, final int captured) {
		if (this.moveNum == this.moveList.length) {
			final int size = this.moveNum * 2;
			final int[][] lists = { this.moveList, this.captureList, this.keyList, this.lockList, new int[size], new int[size], new int[size], new int[size] };
			for (int i = 0; i < 4; ++i) {
				System.arraycopy(lists[i], 0, lists[i + 4], 0, this.moveNum);
			}
			this.moveList = lists[4];
			this.captureList = lists[5];
			this.keyList = lists[6];
			this.lockList = lists[7];
			final boolean[] checks = new boolean[size];
			System.arraycopy(this.checkList, 0, checks, 0, this.moveNum);
			this.checkList = checks;
		}
		// Writes at moveNum without advancing it; only an accepted move advances it, so a refused
		// one is overwritten. The keys saved are those before the move.
		this.moveList[this.moveNum] = mv;
		this.captureList[this.moveNum] = captured;
		this.keyList[this.moveNum] = this.hashKey;
		this.lockList[this.moveNum] = this.lock;
	}

	private void takeBack(final int mv, final int captured) {
		// The mover must come off the target before the captured piece is put back, or the removal
		// would clear the restored piece.
		final int pc = this.squares[mv >> 8];
		this.setPiece(mv >> 8, pc, false);
		this.setPiece(mv & 255, pc, true);
		if (captured != 0) {
			this.setPiece(mv >> 8, captured, true);
		}
	}

	/** Plays mv; refuses it, and changes nothing, where it leaves the mover's general attacked. */
	public boolean makeMove(final int mv) {
		final int source = mv & 255;
		final int target = mv >> 8;
		final int pc = this.squares[source];
		final int captured = this.squares[target];
		// Recorded first, so the keys from before the move are the ones saved.
		this.record(mv, captured);
		if (captured != 0) {
			this.setPiece(target, captured, false);
		}
		this.setPiece(source, pc, false);
		this.setPiece(target, pc, true);
		// sideToMove is still the mover here, since changeSide comes after.
		if (this.isAttacked(this.sideToMove)) {
			this.takeBack(mv, captured);
			return false;
		}
		this.changeSide();
		// After changeSide this tells whether the move just played gives check.
		this.checkList[this.moveNum] = this.isInCheck();
		++this.moveNum;
		++this.ply;
		return true;
	}

	public void unmakeMove() {
		// Expects the newest entry to be a real move; a null move is undone with unmakeNullMove.
		--this.moveNum;
		--this.ply;
		this.changeSide();
		this.takeBack(this.moveList[this.moveNum], this.captureList[this.moveNum]);
	}

	public void makeNullMove() {
		// A 0 entry ends the walk in repetitionStatus, so no repetition is counted across a null
		// move.
		this.record(0, 0);
		this.checkList[this.moveNum] = false;
		++this.moveNum;
		++this.ply;
		this.changeSide();
	}

	public void unmakeNullMove() {
		--this.moveNum;
		--this.ply;
		this.changeSide();
	}

	public boolean canNullMove() {
		// For example, a chariot and a horse make 3; two chariots and a horse make 5, which
		// nullSafe needs.
		return this.officers[this.sideToMove] > 2;
	}

	public boolean nullSafe() {
		return this.officers[this.sideToMove] > 4;
	}

	/** The score of being mated now. */
	public int mateValue() {
		// Being mated at ply 3 scores -997, so nearer mates score lower for the loser and the
		// winner prefers the shortest.
		return this.ply - 1000;
	}

	/** Material and position for the side to move, and a small bonus for having the move. */
	public int evaluate() {
		return this.values[this.sideToMove] - this.values[this.sideToMove ^ 1] + 3;
	}

	/**
	 * 0 unless the position, with the same side to move, has occurred n times since the last
	 * capture or null move; else 1, plus 2 where the side to move gave check with each of its
	 * moves since, plus 4 where the other side did.
	 */
	public int repetitionStatus(final int n) {
		boolean own = false;
		boolean ownChecks = true;
		boolean otherChecks = true;
		int found = 0;
		// The newest entry is the other side's last move, and own marks the alternate entries of
		// the side to move. A capture or null move ends the walk.
		for (int i = this.moveNum - 1; i >= 0 && this.moveList[i] != 0 && this.captureList[i] == 0; --i) {
			if (own) {
				ownChecks = ownChecks && this.checkList[i];
				// keyList holds the keys from before entry i, the position the side to move faced
				// then, so a match means that position has come back.
				if (this.keyList[i] == this.hashKey && this.lockList[i] == this.lock && ++found == n) {
					return 1 + (ownChecks ? 2 : 0) + (otherChecks ? 4 : 0);
				}
			} else {
				otherChecks = otherChecks && this.checkList[i];
			}
			own = !own;
		}
		return 0;
	}

	public int repetition() {
		return this.repetitionStatus(1);
	}

	/** A repetition is a draw, but a perpetual check loses for the side that gives it. */
	public int repetitionValue(final int code) {
		final boolean ownChecks = (code & 2) != 0;
		// Code 0 also gives 0. Checks from both sides, or from neither, count as a draw.
		if (ownChecks == ((code & 4) != 0)) {
			return 0;
		}
		return ownChecks ? -800 : 800;
	}

	private static int bookMove(final String line, final int index) {
		final int i = index * 5;
		// 12 - c + '0' equals 12 - (c - '0'), the row of rank c. Example: "h2e2" has source 10 *
		// 16 + 10 = 0xAA and target 0xA7, giving 0xAA + (0xA7 << 8).
		return (12 - line.charAt(i + 1) + '0') * 16 + 3 + line.charAt(i) - 'a' + ((12 - line.charAt(i + 3) + '0') * 16 + 3 + line.charAt(i + 2) - 'a' << 8);
	}

	/** A book move for this position, chosen at random among those the book has, else 0. */
	public int openingMove() {
		int found = 0;
		int count = 0;
		for (int i = 0; i < Board.bookSize; ++i) {
			// Keeps the count-th match with chance 1/count, and a move shared by several lines
			// counts once per line. From the start, h2e2 comes up in 3 of 7 cases. Only hashKey is
			// compared.
			if (Board.bookKeys[i] == this.hashKey && (Board.random.nextInt() & 0x7FFFFFFF) % ++count == 0) {
				found = Board.bookMoves[i];
			}
		}
		return found;
	}
}
