package unnamed;

/**
 * RC4 keystream used as a source of pseudo-random ints.
 */
public final class Rc4Random
{
    private int[] state;
    private int genIndex;
    private int genSum;
    
    public Rc4Random(final byte[] array) {
        super();
        state = new int[256];
        genIndex = 0;
        genSum = 0;
        for (int i = 0; i < 256; ++i) {
            state[i] = i;
        }
        int n = 0;
        for (int j = 0; j < 256; ++j) {
            // Addition binds tighter than &, so the whole sum is reduced to 0..255. This also
            // folds negative (signed) key bytes back into range.
            n = (n + state[j] + array[j % array.length] & 0xFF);
            swap(j, n);
        }
    }
    
    private void swap(final int n, final int n2) {
        final int n3 = state[n];
        state[n] = state[n2];
        state[n2] = n3;
    }
    
    private int nextByte() {
        genIndex = (genIndex + 1 & 0xFF);
        genSum = (genSum + state[genIndex] & 0xFF);
        this.swap(genIndex, genSum);
        return state[state[genIndex] + state[genSum] & 0xFF];
    }
    
    /**
     * Packs four keystream bytes low byte first. Any value is possible, including negative ones
     * when the last byte is 128 or more.
     */
    public final int nextInt() {
        return this.nextByte() + (this.nextByte() << 8) + (this.nextByte() << 16) + (this.nextByte() << 24);
    }
}
