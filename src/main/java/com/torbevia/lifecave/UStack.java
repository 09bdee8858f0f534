package com.torbevia.lifecave;

/**
 * A fast and simple integer stack.
 * 
 */
final class UStack {

    int rp, numMask, iniV;

    int vs[];

    UStack(int iniSize, int iniV) {
        this.iniV = iniV;
        this.vs = new int[iniSize];
        // Wrapping with this mask only works when iniSize is a power of two; a size of 8 gives
        // mask 7.
        this.numMask = iniSize - 1;

        reset();
    }

    /**
     * Reset the stack to initial state
     */
    public void reset() {
        for (int i = 0; i < vs.length; i++) {
            vs[i] = iniV;
        }
        rp = 0;
    }

    /**
     * Push a value
     * 
     * @param v
     *            value to store
     */
    public void push(int v) {
        vs[rp++] = v;
        // The index wraps instead of overflowing, so pushing past capacity overwrites the oldest
        // entries.
        rp &= numMask;
    }

    /**
     * Pop a value from the stack
     * 
     * @return popped value
     */
    public int pop() {
        int v;

        rp--;
        rp &= numMask;
        v = vs[rp];
        // The popped slot goes back to iniV, so a pop on an empty stack wraps around and returns
        // iniV.
        vs[rp] = iniV;
        return v;
    }
}
