/*
 * Holds one rendered tile bitmap with its signature and draws it into a canvas at the place given
 * by the tile's x and y indices. Drawing and recycling lock on the instance, so a bitmap is not
 * recycled mid-draw, and an already recycled bitmap is skipped. A tile from a shallower level can
 * stand in for a deeper child by drawing only the matching sub-rectangle of its bitmap.
 */
package pl.valsaro.map.tile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class TileCache {
    /**
     * Shared by all instances; bitmap filtering smooths scaled drawing when antyAlias is
     * requested.
     */
    private static Paint paint = new Paint();
    private final TileSignature position;

    static  {
        paint.setFilterBitmap(true);
    }


    private final Bitmap tileBitmap;
    private final RectF drawRect = new RectF();

    public TileCache(TileSignature position, Bitmap tileBitmap) {
        this.position = position;
        this.tileBitmap = tileBitmap;
    }


    public TileSignature getPosition() {
        synchronized (this) {
            return position;
        }
    }

    public void recycle() {
        synchronized (this) {
            if (tileBitmap != null && !tileBitmap.isRecycled()) {
                tileBitmap.recycle();
            }
        }
    }


    public void drawCachedBitmap(final Canvas canvas, boolean antyAlias, float tileSubScaleMultiplier) {
        drawCachedBitmap(tileBitmap, canvas, antyAlias, tileSubScaleMultiplier);
    }

    public void drawCachedBitmap(final Bitmap bitmap, final Canvas canvas, boolean antyAlias, float tileSubScaleMultiplier) {
        synchronized (this) {
            if (bitmap != null && !bitmap.isRecycled()) {
                // The destination is the tile index times the scaled tile size; e.g. x 3,
                // multiplier 1.5 and width 256 give left 1152 and right 1536.
                drawRect.left = position.getX() * tileSubScaleMultiplier * bitmap.getWidth();
                drawRect.top = position.getY() * tileSubScaleMultiplier * bitmap.getHeight();
                drawRect.right = (1 + position.getX()) * tileSubScaleMultiplier * bitmap.getWidth();
                drawRect.bottom = (1 + position.getY()) * tileSubScaleMultiplier * bitmap.getHeight();
                if(antyAlias){
                    canvas.drawBitmap(bitmap, null, drawRect, paint);
                }else{
                    canvas.drawBitmap(bitmap, null, drawRect, null);
                }
            }
        }
    }


    public void drawForChildCachedBitmap(TileSignature childPosition, Canvas canvas, boolean antyAlias, float tileSubScaleMultiplier) {
        synchronized (this) {
            if (tileBitmap != null && !tileBitmap.isRecycled()) {
                // 2 << (d - 1) equals 2 to the power d for a level difference d, so the child
                // level must be deeper than this tile's level; e.g. child 5 and parent 3 give 4
                // parts per side.
                int parentTileDivide = 2 << (childPosition.getLevel() - getPosition().getLevel() - 1);

                // The child index modulo the divisor picks the child's column inside the parent; x
                // 13 with divisor 4 gives part 1.
                int parentXPart = childPosition.getX() % parentTileDivide;
                int parentYPart = childPosition.getY() % parentTileDivide;


                int parentTileWidth = tileBitmap.getWidth() / parentTileDivide;
                int parentTileHeight = tileBitmap.getHeight() / parentTileDivide;

                // With width 256 and divisor 4, part 1 reads pixels 64 to 128, which are stretched
                // over a full tile-sized destination.
                Rect src = new Rect(parentXPart * parentTileWidth, parentYPart * parentTileHeight, (parentXPart + 1) * parentTileWidth, (parentYPart + 1) * parentTileHeight);
                // The destination uses the parent bitmap's full size as the tile size, placed by
                // the child's indices.
                drawRect.left = childPosition.getX() * tileSubScaleMultiplier * tileBitmap.getWidth();
                drawRect.top = childPosition.getY() * tileSubScaleMultiplier * tileBitmap.getHeight();
                drawRect.right = (1 + childPosition.getX()) * tileSubScaleMultiplier * tileBitmap.getWidth();
                drawRect.bottom = (1 + childPosition.getY()) * tileSubScaleMultiplier * tileBitmap.getHeight();
                if(antyAlias){
                    canvas.drawBitmap(tileBitmap, src, drawRect, paint);
                }else{
                    canvas.drawBitmap(tileBitmap, src, drawRect,null);
                }
            }
        }
    }

    public int getTileSize(){
        // Byte count of the pixel rows, used by TilesRluCache as the entry's weight.
        return tileBitmap.getHeight() * tileBitmap.getRowBytes();
    }
}
