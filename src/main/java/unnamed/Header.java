package unnamed;

/**
 * One transposition-table entry of SearchEngine.
 */
public final class Header {
	/** The Board.lock of the position it was stored for. */
	public int lock;
	public int move;
	public byte depth;
	/**
	 * A short, so stored scores must stay within -32768 to 32767.
	 */
	public short score;
	/** 1 no move beat the lower bound, 2 beta cutoff, 3 exact. */
	public byte flags;
}
