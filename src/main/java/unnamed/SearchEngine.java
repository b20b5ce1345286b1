package unnamed;

/**
 * Alpha-beta searcher for board. It leaves its result in bestMove and orders moves with a
 * 4096-slot transposition table, history scores and two killer moves per ply.
 */
public final class SearchEngine {
	public Board board;
	public int bestMove;
	public int[] historyScores;
	public int[][] killerMoves;
	private Header[] transTable;
	private int nodeCount;
	private static int[] shellGaps = { 0, 1, 4, 13, 40, 121, 364, 1093 };

	public SearchEngine() {
		// historyScores is indexed by board.historyIndex. killerMoves has one pair per ply, so any
		// ply used with it must stay below 64.
		this.historyScores = new int[4096];
		this.killerMoves = new int[64][2];
		this.transTable = new Header[4096];
		System.gc();
		for (int i = 0; i < 4096; i++) {
			this.transTable[i] = new Header();
		}
		System.gc();
	}

	/** Sorts both arrays by descending score (shell sort); the start argument is ignored. */
	public static final void shellSort(final int[] moves, final int[] scores, final int start, final int count) {
		int gap;
		// Picks the first gap that reaches count, then sorts with every smaller gap down to 1. For
		// count 30 the loop stops at 40 and the passes use 13, 4 and 1. Count 0 or 1 makes no
		// pass, and a count above 1093 would read past shellGaps.
		for (gap = 1; SearchEngine.shellGaps[gap] < count; ++gap) {
		}
		int i;
		for (int gapIndex = gap - 1; gapIndex > 0; --gapIndex) {
			for (i = (gap = SearchEngine.shellGaps[gapIndex]); i < count; ++i) {
				final int move = moves[i];
				final int score = scores[i];
				int j;
				// Strict comparison, so an entry never moves past one with an equal score.
				for (j = i - gap; j >= 0 && score > scores[j]; j -= gap) {
					moves[j + gap] = moves[j];
					scores[j + gap] = scores[j];
				}
				moves[j + gap] = move;
				scores[j + gap] = score;
			}
		}
	}

	private Header currentEntry() {
		// The low 12 bits of hashKey pick the slot, so keys 0x1345 and 0x2345 share slot 0x345.
		return this.transTable[this.board.hashKey & 0xFFF];
	}

	/**
	 * Search once depth runs out. The mate value and the evaluation bound the result, and
	 * out of check only moves that score well enough are tried.
	 */
	private int quiescence(final int alpha, final int beta) {
		++this.nodeCount;
		int score;
		// A mate value at or above beta cuts off before any move is generated.
		if ((score = this.board.mateValue()) >= beta) {
			return score;
		}
		if ((score = this.board.repetition()) > 0) {
			return this.board.repetitionValue(score);
		}
		// At ply 64 only board.evaluate is used, whatever the window.
		if (this.board.ply == 64) {
			return this.board.evaluate();
		}
		// -1000 means no score yet. If it is still -1000 after the loop, the mate value is
		// returned instead.
		int maxScore = -1000;
		int bestScore = alpha;
		int[] moveList;
		int[] scoreList;
		int moveCount;
		int i;
		int index;
		if (!this.board.isInCheck()) {
			// Out of check, an evaluation above -1000 counts as already secured, so a move
			// must beat it to raise maxScore.
			if ((score = this.board.evaluate()) > -1000) {
				if (score >= beta) {
					return score;
				}
				maxScore = score;
				bestScore = Math.max(score, bestScore);
			}
			moveList = new int[128];
			scoreList = new int[128];
			moveCount = this.board.generateMoves(moveList, scoreList);
			shellSort(moveList, scoreList, 0, moveCount);
			// cut the sorted list off at the first weakly scored move
			for (i = 0; i < moveCount; ++i) {
				if (scoreList[i] < 10 || (scoreList[i] < 20 && Board.isOwnHalf(Board.moveTarget(moveList[i]), this.board.sideToMove))) {
					moveCount = i;
					break;
				}
			}
		} else {
			// In check every generated move is searched, ordered by history score, and none is cut
			// off as weak.
			moveList = new int[128];
			moveCount = this.board.generateMoves(moveList);
			scoreList = new int[128];
			for (i = 0; i < moveCount; ++i) {
				index = this.board.historyIndex(moveList[i]);
				scoreList[i] = this.historyScores[index];
			}
			shellSort(moveList, scoreList, 0, moveCount);
		}
		for (i = 0; i < moveCount; ++i) {
			// A move that makeMove rejects is skipped and is not undone.
			if (this.board.makeMove(moveList[i])) {
				score = -this.quiescence(-beta, -bestScore);
				this.board.unmakeMove();
				if (score > maxScore) {
					if (score >= beta) {
						return score;
					}
					maxScore = score;
					bestScore = Math.max(score, bestScore);
				}
			}
		}
		if (maxScore != -1000) {
			return maxScore;
		}
		return this.board.mateValue();
	}

	private int searchNoNull(final int alpha, final int beta, final int depth) {
		return this.alphaBetaSearch(alpha, beta, depth, true);
	}

	private int searchWithNull(final int alpha, final int beta, final int depth) {
		return this.alphaBetaSearch(alpha, beta, depth, false);
	}

	/**
	 * When depth reaches 0 the search falls through to quiescence. With noNull true the node never
	 * tries a null move.
	 */
	private int alphaBetaSearch(final int alpha, final int beta, final int depth, final boolean noNull) {
		if (depth <= 0) {
			return this.quiescence(alpha, beta);
		}
		++this.nodeCount;
		int score;
		if ((score = this.board.mateValue()) >= beta) {
			return score;
		}
		if ((score = this.board.repetition()) > 0) {
			return this.board.repetitionValue(score);
		}
		int hashMove = 0;
		Header header;
		// transposition table probe; 1001 means no usable entry
		if ((header = this.currentEntry()).lock == this.board.lock) {
			hashMove = header.move;
			boolean mateScore = false;
			int tableScore = header.score;
			// Scores beyond ±900 were stored shifted by ply, and they are accepted whatever depth
			// the entry was stored at.
			if (tableScore > 900) {
				tableScore -= this.board.ply;
				mateScore = true;
			} else if (tableScore < -900) {
				tableScore += this.board.ply;
				mateScore = true;
			}
			if (header.depth >= depth || mateScore) {
				// flags 2 is stored on a beta cutoff and counts only if the score still reaches
				// beta. flags 1 is stored when no move beat the lower bound and counts only at or
				// below alpha. flags 3 is used as it stands.
				if (header.flags == 2) {
					if (tableScore >= beta) {
						score = tableScore;
					} else {
						score = 1001;
					}
				} else if (header.flags == 1) {
					if (tableScore <= alpha) {
						score = tableScore;
					} else {
						score = 1001;
					}
				} else {
					score = tableScore;
				}
			} else {
				score = 1001;
			}
		} else {
			score = 1001;
		}
		if (score != 1001) {
			return score;
		}
		// null move pruning
		if (!noNull && !this.board.isInCheck() && this.board.canNullMove()) {
			this.board.makeNullMove();
			// Depth drops by 3, so 5 becomes 2, and the window is one point wide just below beta.
			score = -this.searchNoNull(-beta, 1 - beta, depth - 3);
			this.board.unmakeNullMove();
			// A null-move fail-high stands only if nullSafe holds and a full-depth search of this
			// same node also reaches beta.
			if (score >= beta && this.board.nullSafe() && this.searchNoNull(alpha, beta, depth) >= beta) {
				return score;
			}
		}
		int flags = 1;
		int maxScore = -1000;
		int bestScore = alpha;
		int bestMoveFound = 0;
		final Cursor cursor = new Cursor(this, hashMove);
		while (true) {
			int move;
			// next move in order: hash move, the two killers, then the history-sorted rest
			nextMove: {
				if (cursor.stage == 0) {
					cursor.stage = 1;
					if (cursor.hashMove > 0) {
						move = cursor.hashMove;
						break nextMove;
					}
				}
				if (cursor.stage == 1) {
					cursor.stage = 2;
					if (cursor.firstKiller != cursor.hashMove && cursor.firstKiller > 0 && cursor.engine.board.isValidMove(cursor.firstKiller)) {
						move = cursor.firstKiller;
						break nextMove;
					}
				}
				if (cursor.stage == 2) {
					cursor.stage = 3;
					if (cursor.secondKiller != cursor.hashMove && cursor.secondKiller > 0 && cursor.engine.board.isValidMove(cursor.secondKiller)) {
						move = cursor.secondKiller;
						break nextMove;
					}
				}
				if (cursor.stage == 3) {
					cursor.stage = 4;
					cursor.moves = new int[128];
					cursor.scores = new int[128];
					cursor.moveCount = cursor.engine.board.generateMoves(cursor.moves);
					for (int i = 0; i < cursor.moveCount; i++) {
						cursor.scores[i] = cursor.engine.historyScores[cursor.engine.board.historyIndex(cursor.moves[i])];
					}
					shellSort(cursor.moves, cursor.scores, 0, cursor.moveCount);
					cursor.index = 0;
				}
				while (true) {
					if (cursor.index >= cursor.moveCount) {
						move = 0;
						break;
					}
					final int candidate = cursor.moves[cursor.index];
					cursor.index++;
					// The hash move and killers have already been tried, so they are skipped here
					// rather than searched twice.
					if (candidate != cursor.hashMove && candidate != cursor.firstKiller && candidate != cursor.secondKiller) {
						move = candidate;
						break;
					}
				}
			}
			if (move <= 0) {
				break;
			}
			if (!this.board.makeMove(move)) {
				continue;
			}
			// A move that leaves the opponent in check is searched without losing depth.
			final int nextDepth = this.board.isInCheck() ? depth : (depth - 1);
			if (maxScore == -1000) {
				score = -this.searchWithNull(-beta, -bestScore, nextDepth);
			} else if ((score = -this.searchWithNull(-bestScore - 1, -bestScore, nextDepth)) > bestScore && score < beta) {
				score = -this.searchWithNull(-beta, -bestScore, nextDepth);
			}
			this.board.unmakeMove();
			if (score <= maxScore) {
				continue;
			}
			maxScore = score;
			if (score >= beta) {
				flags = 2;
				bestMoveFound = move;
				break;
			}
			if (score <= bestScore) {
				continue;
			}
			bestScore = score;
			flags = 3;
			bestMoveFound = move;
		}
		if (this.board.ply == 0) {
			this.bestMove = bestMoveFound;
		}
		// No move was searched, so the mate value is returned and nothing is stored or credited.
		if (maxScore == -1000) {
			return this.board.mateValue();
		}
		// A slot is overwritten only by a search at least as deep as the one stored.
		if ((header = this.currentEntry()).depth <= depth) {
			header.flags = (byte) flags;
			header.depth = (byte) depth;
			// A score of 950 found at ply 3 is stored as 953, so a probe can subtract the ply it
			// is read at.
			if (maxScore > 900) {
				header.score = (short) (maxScore + this.board.ply);
			} else if (maxScore < -900) {
				header.score = (short) (maxScore - this.board.ply);
			} else {
				header.score = (short) maxScore;
			}
			header.move = bestMoveFound;
			header.lock = this.board.lock;
		}
		if (bestMoveFound > 0) {
			final int index = this.board.historyIndex(bestMoveFound);
			// A move that cuts off or raises the lower bound gains depth squared, so at depth 4 it
			// adds 16.
			this.historyScores[index] += depth * depth;
			final int[] killers = this.killerMoves[this.board.ply];
			// Slot 0 holds the newest killer. A move already in slot 0 leaves the pair unchanged.
			if (killers[0] != bestMoveFound) {
				killers[1] = killers[0];
				killers[0] = bestMoveFound;
			}
		}
		return maxScore;
	}

	public final void findBestMove(final int moveCount) {
		int legalMoves = 0;
		// The opening move is played without search only if repetitionStatus(3) returns 0 after it.
		this.bestMove = this.board.openingMove();
		System.out.println("----------CPUcalcing searchMain------------" + this.bestMove);
		if (this.bestMove > 0) {
			this.board.makeMove(this.bestMove);
			if (this.board.repetitionStatus(3) == 0) {
				this.board.unmakeMove();
				return;
			}
			this.board.unmakeMove();
		}
		final int[] moves = new int[128];
		final int count = this.board.generateMoves(moves);
		// bestMove ends as the last legal move, so a position with exactly one legal move is
		// answered without searching.
		for (int j = 0; j < count; ++j) {
			if (this.board.makeMove(moves[j])) {
				this.board.unmakeMove();
				this.bestMove = moves[j];
				++legalMoves;
			}
		}
		if (legalMoves != 1) {
			int i;
			// The table, killers and history start empty for every search.
			for (i = 0; i < 4096; ++i) {
				final Header header = this.transTable[i];
				header.flags = 0;
				header.depth = 0;
				header.score = 0;
				header.lock = 0;
				header.move = 0;
			}
			for (i = 0; i < 64; ++i) {
				this.killerMoves[i][1] = 0;
				this.killerMoves[i][0] = 0;
			}
			for (i = 0; i < 4096; ++i) {
				this.historyScores[i] = 0;
			}
			this.board.ply = 0;
			this.nodeCount = 0;
			final long startTime = System.currentTimeMillis();
			// iterative deepening until a mate score or one second has passed
			for (i = 1; i <= 64; ++i) {
				final int score;
				if ((score = this.searchNoNull(-1000, 1000, i)) > 900) {
					break;
				}
				if (score < -900) {
					break;
				}
				// Time is checked only after a whole depth completes, so the last depth can run
				// well past one second.
				final long elapsed = System.currentTimeMillis() - startTime;
				if (elapsed > 1000) {
					break;
				}
			}
		}
	}
}
