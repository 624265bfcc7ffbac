/*
 * LRU cache of rendered tiles weighted by bitmap bytes. Only entries evicted for space have their
 * bitmaps recycled, not entries that are removed or replaced directly. A miss returns null without
 * creating an entry.
 */
package pl.valsaro.map.tile;

import android.support.v4.util.LruCache;

public class TilesRluCache extends LruCache<TileSignature, TileCache> {

    public TilesRluCache(int maxSizeBytes) {
        super(maxSizeBytes);
    }

    @Override
    protected void entryRemoved(boolean evicted, TileSignature key, TileCache oldValue, TileCache newValue) {
        if(evicted){
            if(oldValue!=null){
                oldValue.recycle();
            }
        }
    }

    @Override
    protected int sizeOf(TileSignature key, TileCache value) {
        return value.getTileSize();
    }

    @Override
    protected TileCache create(TileSignature key) {
        return null;
    }
}
