/*
 * Draws a tiled map whose tiles come from an AbstractTileRenderer, and handles zoom level and
 * scrolling. Each scrollTo rebuilds the list of tiles covering the view at the renderer's floor
 * level. onDraw asks the renderer to draw those tiles that overlap the clip. The level's fraction
 * stretches tiles by 1 + trunk, so every pixel position multiplies the tile size by that factor.
 * Callbacks for finished tiles only schedule a full redraw, and a renderer must be set before
 * levels, scrolling or drawing are used.
 */
package pl.valsaro.map.tile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import pl.valsaro.Debug;

public class TiledView extends View implements AbstractTileRenderer.InvalidateTileListener {
    private AbstractTileRenderer tileRenderer;
    private final Rect clipBounds = new Rect();
    private final CentralTileComparator centralTileComparator = new CentralTileComparator();
    private final List<TileSignature> visibleTiles = new LinkedList<TileSignature>();
    private int type;
    /**
     * Receives the new width and height whenever layout reports a change.
     */
    OnSizeChangedListener onSizeChangedListener;

    public TiledView(Context context) {
        this(context, null);
    }

    public TiledView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TiledView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void resume() {
        if (tileRenderer != null) {
            // pause and resume pass lifecycle changes to the renderer, and neither does anything
            // before a renderer is set.
            tileRenderer.restart();
        }
    }

    public void pause() {
        if (tileRenderer != null) {
            tileRenderer.shutdown();
        }
    }

    public void setOnSizeChangedListener(OnSizeChangedListener onSizeChangedListener) {
        this.onSizeChangedListener = onSizeChangedListener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed ) {
            if(onSizeChangedListener != null){
                onSizeChangedListener.onSizeChanged(getWidth(), getHeight());
            }
        }
    }

    public void setTileRenderer(AbstractTileRenderer tileRenderer) {
        this.tileRenderer = tileRenderer;
        // Registers this view to hear about finished tiles.
        this.tileRenderer.setCallback(this);
    }

    protected void setType(int type) {
        if (this.type != type) {
            this.type = type;
        }
    }

    protected AbstractTileRenderer getTileRenderer() {
        return tileRenderer;
    }


    public void setLevel(float level) {
        setLevel(level, 0, 0);
    }


    public int getMinLevel() {
        return getTileRenderer().getMinLevel();
    }


    public int getMaxLevel() {
        return getTileRenderer().getMaxLevel();
    }


    protected void setLevel(float level, int originX, int originY) {
        final int minLevel=getTileRenderer().getMinLevel();
        final int maxLevel=getTileRenderer().getMaxLevel();
        // The scale is read before and after the renderer takes the clamped level.
        final double oldScale = getScaleFromLevel(getTileRenderer().getLevel());
         tileRenderer.setLevel(Math.min(Math.max(level,minLevel),maxLevel));
        final double newScale = getScaleFromLevel(getTileRenderer().getLevel());
        // Rescales the map point under the origin so it stays under the same screen point; e.g.
        // oldScale 2, newScale 1, scroll 100 and origin 200 move point 300 to 600, so the scroll
        // becomes 400.
        int x = (int) ((getScrollX() + originX) * oldScale / newScale);
        int y = (int) ((getScrollY() + originY) * oldScale / newScale);
        scrollTo(x - originX , y - originY );
        // postInvalidate, unlike invalidate, may be called from a non-UI thread.
        postInvalidate();
    }

    public float getLevel() {
        return tileRenderer.getLevel();
    }


    public int getLevelFloor() {
        return tileRenderer.getLevelFloor();
    }


    public double getScaleFromLevel(float level) {
        float boundLevel = Math.min(Math.max(level, getMinLevel()), getMaxLevel());
        int levelFloor = (int) Math.floor(boundLevel);
        double levelTrunk = boundLevel - levelFloor;
        // Each whole level halves the scale and the fraction divides it further; e.g. max 4 and
        // level 2.5 give 4 / 1.5, about 2.67, and the max level gives 1.
        return Math.pow(2, getMaxLevel() - levelFloor) / (1.0d + levelTrunk);
    }


    public void setTileProvider(AbstractTileRenderer tileProvider) {
        // Unlike setTileRenderer, this does not register the view as the renderer's callback.
        this.tileRenderer = tileProvider;
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
        // The tile list follows every scroll, including the scrolls made by setLevel.
        recomputeVisibleTiles(getScrollX(), getScrollY());
        postInvalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        int restoreCount = canvas.save();
        // Tiles are drawn in list order, farthest from the centre first, so the central tiles are
        // painted last.
        for (TileSignature position : visibleTiles) {
            if (intersects(position, canvas)) {
                tileRenderer.render(position, canvas, getSubScaleMultiplier());
            }
        }
        canvas.restoreToCount(restoreCount);
    }


    private float getSubScaleMultiplier() {
        return 1 + tileRenderer.getLevelTrunk();
    }


    private boolean intersects(TileSignature position, Canvas canvas) {
        float subScaleMultiplier = getSubScaleMultiplier();
        float tileWidth = tileRenderer.getTileWidth();
        float tileHeight = tileRenderer.getTileHeight();
        float left = position.getX() * subScaleMultiplier * tileWidth;
        float top = position.getY() * subScaleMultiplier * tileHeight;
        float right = (1 + position.getX()) * subScaleMultiplier * tileWidth;
        float bottom = (1 + position.getY()) * subScaleMultiplier * tileHeight;
        canvas.getClipBounds(clipBounds);
        // Rect.intersect overwrites clipBounds with the overlap, which is why the clip is read
        // again for each tile.
        return clipBounds.intersect((int) left, (int) top, (int) right, (int) bottom);
    }

    private void invalidateTile(TileSignature position) {
        // The position is not used; any finished tile redraws the whole view.
        postInvalidate();
    }

    @Override
    public void onInvalidateTile(TileSignature location) {
        invalidateTile(location);
    }


    private void debugDrawView(Canvas canvas) {
        StringBuffer sb = new StringBuffer(30);
        sb.append("Scroll : ");
        sb.append(getScrollX());
        sb.append("  ");
        sb.append(getScrollY());
        sb.append(" zoom ");
        sb.append(getLevel());
        // Text is placed at the scroll position minus half the view size.
        canvas.drawText(sb.toString(), getScrollX() - getWidth() / 2, getScrollY() - getHeight() / 2 + 10, Debug.RED_PAINT);
    }

    private void debugDrawTile(Canvas canvas, TileSignature position) {
        // Same tile rectangle as intersects, outlined and labelled with its indices.
        float subScaleMultiplier = getSubScaleMultiplier();
        float tileWidth = tileRenderer.getTileWidth();
        float tileHeight = tileRenderer.getTileHeight();
        float left = position.getX() * subScaleMultiplier * tileWidth;
        float top = position.getY() * subScaleMultiplier * tileHeight;
        float right = (1 + position.getX()) * subScaleMultiplier * tileWidth;
        float bottom = (1 + position.getY()) * subScaleMultiplier * tileHeight;
        canvas.drawRect(left, top, right, bottom, Debug.RED_PAINT);
        canvas.drawText(position.getX() + " x " + position.getY(), 5 + left, 15 + top, Debug.RED_PAINT);
    }


    protected void recomputeVisibleTiles(int scrolX, int scrollY) {
        visibleTiles.clear();
        float subScaleMultiplier = getSubScaleMultiplier();
        // The first index is the scroll divided by the scaled tile size, truncated; e.g. tile 256,
        // multiplier 1 and scroll 300 give 1.
        int minX = (int) (scrolX / (tileRenderer.getTileWidth() * subScaleMultiplier));
        int minY = (int) (scrollY / (tileRenderer.getTileHeight() * subScaleMultiplier));
        // The +1 and the inclusive loop bounds cover partial tiles at both edges; width 480 gives
        // countX 2 and tiles 1 to 3.
        int countX = (int) (getWidth() / (tileRenderer.getTileWidth() * subScaleMultiplier)) + 1;
        int countY = (int) (getHeight() / (tileRenderer.getTileHeight() * subScaleMultiplier)) + 1;

        int maxX = minX + countX;
        int maxY = minY + countY;
        for (int i = minX; i <= maxX; i++) {
            for (int j = minY; j <= maxY; j++) {
                TileSignature position = TileSignature.obtain(i, j, getLevelFloor(), type);
                visibleTiles.add(position);
            }
        }
        // The centre is the middle of the counted range, not the exact screen centre.
        TileSignature central = TileSignature.obtain((countX / 2) + minX, (countY / 2) + minY, getLevelFloor(), type);
        centralTileComparator.setCetral(central);
        // The single comparator is reused with the new centre set just before sorting.
        Collections.sort(visibleTiles, centralTileComparator);
    }

    private static final class CentralTileComparator implements Comparator<TileSignature> {
        private TileSignature central;

        public void setCetral(TileSignature central) {
            this.central = central;
        }

        @Override
        public int compare(TileSignature object1, TileSignature object2) {
            int dist1 = manhattanDist(central, object1);
            int dist2 = manhattanDist(central, object2);
            // The reversed difference sorts by decreasing Manhattan distance from the centre.
            return dist2 - dist1;
        }


        private int manhattanDist(TileSignature t1, TileSignature t2) {
            return Math.abs(t1.getX() - t2.getX()) + Math.abs(t1.getY() - t2.getY());
        }
    }



}
