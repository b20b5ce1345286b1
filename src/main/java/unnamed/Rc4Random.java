/*
 * Mixes a 256-entry permutation with the key, then produces ints by packing four successive
 * keystream bytes, first byte lowest.
 */
package unnamed;

/**
 * RC4 keystream used as a source of pseudo-random ints.
 */
public final class Rc4Random
{
    private int[] state;
    private int genIndex;
    private int genSum;
    
    public Rc4Random(final byte[] key) {
        state = new int[256];
        genIndex = 0;
        genSum = 0;
        for (int i = 0; i < 256; ++i) {
            state[i] = i;
        }
        int j = 0;
        for (int i = 0; i < 256; ++i) {
            // Addition binds tighter than &, so the whole sum is masked to 0..255; an empty key
            // throws ArithmeticException from i % 0.
            j = (j + state[i] + key[i % key.length] & 0xFF);
            swap(i, j);
        }
    }
    
    private void swap(final int i, final int j) {
        final int t = state[i];
        state[i] = state[j];
        state[j] = t;
    }
    
    private int nextByte() {
        // genIndex and genSum persist between calls, so each call continues the stream.
        genIndex = (genIndex + 1 & 0xFF);
        genSum = (genSum + state[genIndex] & 0xFF);
        this.swap(genIndex, genSum);
        return state[state[genIndex] + state[genSum] & 0xFF];
    }
    
    public final int nextInt() {
        // Each byte is 0..255, so the sum never carries; the fourth byte sets the sign bit.
        return this.nextByte() + (this.nextByte() << 8) + (this.nextByte() << 16) + (this.nextByte() << 24);
    }
}
