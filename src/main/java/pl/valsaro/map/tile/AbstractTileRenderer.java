/*
 * Sits between the map view and the tile source. render runs on the drawing thread for each
 * visible tile, reads the cache and, on a miss, hands the tile to requestTile, which marks it in
 * renderQueue and submits a RenderTask. The task calls asyncRenderTile on a worker, then, under
 * lock, unmarks the tile and caches the result. Only after that does it call the
 * InvalidateTileListener, so the redraw finds the tile cached. The lock, renderQueue and executor
 * form the state shared with the workers, and clear, shutdown and restart change them only under
 * the lock.
 */
package pl.valsaro.map.tile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Renders tiles of levels minLevel..maxLevel, where level L has 2^L x 2^L tiles. The current
 * level is a float: its floor picks the tiles and its fraction (the trunk) stretches them.
 * A tile missing from the cache is rendered by asyncRenderTile on a worker thread, stored in the
 * cache and announced to the callback. Until then render() draws the matching part of the nearest
 * cached parent tile, or the loading bitmap.
 */
public abstract class AbstractTileRenderer {
    private static final String TAG = AbstractTileRenderer.class.getSimpleName();
    /**
     * Threads are created on demand, and allowCoreThreadTimeOut ends them after one idle second.
     */
    private static final int WORKER_THREADS = 2;
    private static final int OWN_CACHE_SIZE_BYTES = 8 * 1024 * 1024;
    /**
     * A parent four levels up gives a 16 px part of a 256 px tile. Parts from higher up are too
     * coarse, so the loading bitmap is drawn instead.
     */
    private static final int MAX_PARENT_LEVELS_UP = 4;

    public interface InvalidateTileListener {

        void onInvalidateTile(TileSignature location);
    }

    private final int minLevel;
    private final int maxLevel;
    private final TilesRluCache cache;
    private final TileRenderQueue<TileSignature> renderQueue = new TileRenderQueue<TileSignature>();
    /**
     * Guards executor, and makes the queue removal and the cache put of a rendered tile one step.
     */
    private final Object lock = new Object();
    private final Paint loadingPaint = new Paint();
    private final RectF drawRect = new RectF();
    /**
     * volatile so a read from any thread sees the latest setLevel.
     */
    private volatile float level;
    /**
     * Both stay 0 until a subclass calls setTilesSize; drawLoadingBitmap uses them as the cell
     * size.
     */
    private int tileWidth;
    private int tileHeight;
    private boolean antialiased;
    private volatile InvalidateTileListener callback;
    /**
     * null after shutdown until restart, and requestTile then submits nothing.
     */
    private ThreadPoolExecutor executor;

    /**
     * The renderer gets a cache of its own.
     */
    public AbstractTileRenderer(int minLevel, int maxLevel) {
        this(minLevel, maxLevel, new TilesRluCache(OWN_CACHE_SIZE_BYTES));
    }

    protected AbstractTileRenderer(int minLevel, int maxLevel, TilesRluCache cache) {
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
        this.cache = cache;
        this.level = minLevel;
        loadingPaint.setFilterBitmap(true);
        executor = createExecutor();
    }

    public abstract Bitmap getLoadingBitmap();

    /**
     * Runs on a worker thread. Returning null means the tile could not be rendered; it is then
     * requested again the next time it is drawn.
     */
    protected abstract TileCache asyncRenderTile(TileSignature position);

    protected void setTilesSize(int w, int h) {
        tileWidth = w;
        tileHeight = h;
    }

    public int getTileWidth() {
        return tileWidth;
    }

    public int getTileHeight() {
        return tileHeight;
    }

    public int getMinLevel() {
        return minLevel;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public float getLevel() {
        return level;
    }

    /**
     * The caller clamps the level to min..max first.
     */
    public void setLevel(float level) {
        this.level = level;
    }

    public int getLevelFloor() {
        return (int) Math.floor(level);
    }

    /**
     * Fractional part of the level, in [0, 1). For example, level 16.5 gives 0.5.
     */
    public float getLevelTrunk() {
        final float current = level;
        // The level is read once into current, so the floor and the subtraction use the same value
        // even if setLevel runs in between.
        return current - (float) Math.floor(current);
    }

    public int getTilesCountX(int level) {
        return 1 << level;
    }

    public int getTilesCountY(int level) {
        return 1 << level;
    }

    public void setAntialiased(boolean antialiased) {
        this.antialiased = antialiased;
    }

    public void setCallback(InvalidateTileListener callback) {
        this.callback = callback;
    }

    /**
     * Draws the tile in its grid cell, scaled by subScaleMultiplier. Tiles outside the world are
     * skipped.
     */
    public void render(TileSignature tile, Canvas canvas, float subScaleMultiplier) {
        // Example at level 2: the grid is 4 x 4, so x and y must lie in 0..3; a tile at x 4 or x
        // -1 is neither drawn nor requested.
        if (tile.getX() < 0 || tile.getY() < 0 || tile.getX() >= getTilesCountX(tile.getLevel())
                || tile.getY() >= getTilesCountY(tile.getLevel())) {
            return;
        }
        final TileCache cached = cache.get(tile);
        if (cached != null) {
            cached.drawCachedBitmap(canvas, antialiased, subScaleMultiplier);
        } else {
            // The tile is requested before the fallback is drawn, so every frame that shows a
            // parent part or the loading bitmap has already started the real tile.
            requestTile(tile);
            if (!drawParentPart(tile, canvas, subScaleMultiplier)) {
                drawLoadingBitmap(tile, canvas, subScaleMultiplier);
            }
        }
    }

    /**
     * Drops the queued tiles, for example after a map type change. Cached tiles stay: the type is
     * part of their key, and the cache may be shared with other map views.
     */
    public void clear() {
        synchronized (lock) {
            // Unmarking must go with clearing the executor queue, or the dropped tiles would still
            // count as queued and never be requested again.
            renderQueue.clear();
            if (executor != null) {
                // Only waiting tasks are removed; tasks already running finish, then cache their
                // tile and call the listener.
                executor.getQueue().clear();
            }
        }
    }

    /**
     * Stops the workers and forgets the queued tiles. Cached tiles stay. While shut down, render()
     * draws what is cached but requests nothing.
     */
    public void shutdown() {
        synchronized (lock) {
            if (executor != null) {
                // shutdownNow interrupts the running tasks; whether a download then stops depends
                // on asyncRenderTile.
                executor.shutdownNow();
                executor = null;
            }
            renderQueue.clear();
        }
    }

    public void restart() {
        synchronized (lock) {
            if (executor == null) {
                executor = createExecutor();
            }
        }
    }

    private void requestTile(TileSignature tile) {
        synchronized (lock) {
            // A tile already waiting or rendering is not requested twice.
            if (executor != null && !renderQueue.isQueued(tile)) {
                renderQueue.addToQueue(tile);
                executor.execute(new RenderTask(tile));
            }
        }
    }

    /**
     * Looks for the nearest cached ancestor. The parent of (x, y) one level up is (x / 2, y / 2).
     */
    private boolean drawParentPart(TileSignature tile, Canvas canvas, float subScaleMultiplier) {
        // Example: tile (13, 6) at level 10 with minLevel 0 tries (6, 3) at level 9, (3, 1) at 8,
        // (1, 0) at 7 and (0, 0) at 6, and stops at the first one cached. A tile at minLevel tries
        // none.
        final int topLevel = Math.max(minLevel, tile.getLevel() - MAX_PARENT_LEVELS_UP);
        for (int parentLevel = tile.getLevel() - 1; parentLevel >= topLevel; parentLevel--) {
            final int shift = tile.getLevel() - parentLevel;
            // The right shift halves x and y once per level; for coordinates of 0 and above this
            // equals integer division by 2 to the power of shift.
            final TileCache parent = cache.get(TileSignature.obtain(tile.getX() >> shift, tile.getY() >> shift,
                    parentLevel, tile.getType()));
            if (parent != null) {
                parent.drawForChildCachedBitmap(tile, canvas, antialiased, subScaleMultiplier);
                return true;
            }
        }
        return false;
    }

    private void drawLoadingBitmap(TileSignature tile, Canvas canvas, float subScaleMultiplier) {
        final Bitmap loading = getLoadingBitmap();
        if (loading != null && !loading.isRecycled()) {
            // The loading bitmap fills the tile cell whatever its own size.
            drawRect.left = tile.getX() * subScaleMultiplier * tileWidth;
            drawRect.top = tile.getY() * subScaleMultiplier * tileHeight;
            drawRect.right = (1 + tile.getX()) * subScaleMultiplier * tileWidth;
            drawRect.bottom = (1 + tile.getY()) * subScaleMultiplier * tileHeight;
            // The filtering paint is used only when antialiasing is on; otherwise null draws with
            // default settings.
            canvas.drawBitmap(loading, null, drawRect, antialiased ? loadingPaint : null);
        }
    }

    private ThreadPoolExecutor createExecutor() {
        // Core and maximum sizes are equal and the queue is unbounded, so execute never adds
        // threads beyond two and never rejects a task while the executor runs.
        final ThreadPoolExecutor result = new ThreadPoolExecutor(WORKER_THREADS, WORKER_THREADS, 1L, TimeUnit.SECONDS,
                new LifoQueue(), new ThreadFactory() {

                    @Override
                    public Thread newThread(Runnable runnable) {
                        final Thread thread = new Thread(runnable, TAG);
                        // Daemon threads do not keep the process alive, and the low priority
                        // leaves the CPU to the UI thread.
                        thread.setDaemon(true);
                        thread.setPriority(Thread.MIN_PRIORITY);
                        return thread;
                    }
                });
        result.allowCoreThreadTimeOut(true);
        return result;
    }

    /**
     * The view requests the central tile last, so serving the newest request first fills the
     * middle of the screen first.
     */
    private static final class LifoQueue extends LinkedBlockingDeque<Runnable> {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean offer(Runnable runnable) {
            // Only insertion changes; the workers still take from the head, so the newest task
            // runs first. With A, B and C queued in that order while both workers are busy, C runs
            // next, then B, then A.
            return offerFirst(runnable);
        }
    }

    private final class RenderTask implements Runnable {
        private final TileSignature tile;

        RenderTask(TileSignature tile) {
            this.tile = tile;
        }

        @Override
        public void run() {
            final TileCache rendered = asyncRenderTile(tile);
            synchronized (lock) {
                // The tile is unmarked even when rendering failed, which is what lets a later
                // render request it again.
                renderQueue.removeFromSet(tile);
                if (rendered != null) {
                    cache.put(tile, rendered);
                }
            }
            // The listener runs outside the lock, so its work does not hold up requestTile on the
            // drawing thread.
            if (rendered != null) {
                // Copied once into a local, so a concurrent setCallback(null) cannot strike
                // between the null check and the call.
                final InvalidateTileListener listener = callback;
                if (listener != null) {
                    listener.onInvalidateTile(tile);
                }
            }
        }
    }
}
