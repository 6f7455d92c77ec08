package net.zenvalin.store;

/**
 * Two shorts: in a wait-send chain, a record id (first) and the number of slots it lists (second).
 */
public class ShortPair {
    public short first;
    public short second;

    public ShortPair(short first, short second) {
        this.first = first;
        this.second = second;
    }
}
