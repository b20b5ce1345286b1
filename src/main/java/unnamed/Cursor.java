package unnamed;

/**
 * Move picker state of one SearchEngine node: the hash move, the two killers of its ply, then
 * the generated moves. SearchEngine's own loop does the picking.
 */
public final class Cursor {
	public SearchEngine engine;
	public int stage;
	public int hashMove;
	public int firstKiller;
	public int secondKiller;
	public int[] moves;
	public int[] scores;
	public int moveCount;
	public int index;

	/**
	 * Reads the killers of the board's current ply, so build it once the move leading to the node
	 * has been made.
	 */
	public Cursor(final SearchEngine engine, final int hashMove) {
		this.engine = engine;
		this.stage = 0;
		this.hashMove = hashMove;
		this.firstKiller = engine.killerMoves[engine.board.ply][0];
		this.secondKiller = engine.killerMoves[engine.board.ply][1];
	}
}
