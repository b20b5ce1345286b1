package unnamed;

/**
 * One transposition-table entry of SearchEngine.
 */
public final class Header {
	/** The check value (Board.generation) of the position it was stored for. */
	public int count;
	/** The best move. */
	public int offset;
	/** The depth. */
	public byte kind;
	/** The score. */
	public short width;
	/** 1 no move beat the lower bound, 2 beta cutoff, 3 exact. */
	public byte flags;
}
