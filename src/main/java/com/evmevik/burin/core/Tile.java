package com.evmevik.burin.core;

/** One tile of a tiled layout: its number, grid column and row, and its rectangle. */
public record Tile(int number, int column, int row, Rect2 rect) {
    /**
     * Records are immutable, so renumbering or moving a tile returns a new one.
     */
    public Tile withNumber(int number) { return new Tile(number, column, row, rect); }
    public Tile withRect(Rect2 rect) { return new Tile(number, column, row, rect); }
}
