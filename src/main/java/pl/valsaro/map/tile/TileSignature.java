/*
 * Value object used as the key of the tile cache and the render queue. All fields are final and
 * set once through obtain, so a key cannot change while stored in a hash structure.
 */
package pl.valsaro.map.tile;

/**
 * Immutable address of one tile: column, row, level and map type. It is the key of the tile
 * caches, so equality and hashing use all four values; the type keeps tiles of different map
 * types apart in the shared cache.
 */
public final class TileSignature {
    private final int x;
    private final int y;
    private final int level;
    private final int type;

    private TileSignature(int x, int y, int level, int type) {
        this.x = x;
        this.y = y;
        this.level = level;
        this.type = type;
    }

    /**
     * Always returns a new instance. Signatures are kept as cache and queue keys, so they are
     * never pooled or reused.
     */
    public static TileSignature obtain(int x, int y, int level, int type) {
        return new TileSignature(x, y, level, type);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getLevel() {
        return level;
    }

    public int getType() {
        return type;
    }

    @Override
    public int hashCode() {
        // Folds the four fields in with multiplier 31; example: (1, 2, 3, 0) goes 1, 32, 994,
        // 30817 and ends at 955327.
        final int prime = 31;
        int result = 1;
        result = prime * result + x;
        result = prime * result + y;
        result = prime * result + level;
        result = prime * result + type;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass must match exactly, and the class is final, so no subclass can take part in
        // equality.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TileSignature other = (TileSignature) obj;
        return x == other.x && y == other.y && level == other.level && type == other.type;
    }
}
