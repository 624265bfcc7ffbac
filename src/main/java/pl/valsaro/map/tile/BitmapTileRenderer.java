/*
 * Serves map tiles from a fixed list of bitmap resources, one per level, after a short delay. The
 * first bitmap serves as the loading placeholder and sets the tile size.
 */
package pl.valsaro.map.tile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.List;

public class BitmapTileRenderer extends AbstractTileRenderer {
    public static final String TAG = BitmapTileRenderer.class.getSimpleName();
    private final List<Bitmap> bitmapLevels = new ArrayList<Bitmap>();

    public BitmapTileRenderer(Context context, List<Integer> imageRes) {
        // Levels run from 1 to size - 1; e.g. three images give levels 1 to 2.
        super(1, imageRes.size() - 1);
        for (int i = 0; i < imageRes.size(); i++) {
            final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), imageRes.get(i));
            bitmapLevels.add(bitmap);
        }
        setTilesSize(bitmapLevels.get(0).getWidth(), bitmapLevels.get(0).getHeight());
    }


    @Override
    public Bitmap getLoadingBitmap() {
        return bitmapLevels.get(0);
    }

    @Override
    protected TileCache asyncRenderTile(TileSignature position) {

        try {
            // Delay before each tile; an interrupt ends it early and rendering goes on.
            Thread.sleep(200);
        } catch (InterruptedException ex) {

        }

        // Level n uses index n + 1, clamped to the last; e.g. with four images, level 3 gives 4,
        // which clamps to 3.
        int lvl = position.getLevel() + 1;
        if (lvl >= bitmapLevels.size()) {
            lvl = bitmapLevels.size() - 1;
        }
        // The copy gives each TileCache its own bitmap, so recycling it leaves the shared level
        // bitmap intact.
        final Bitmap bitmap = bitmapLevels.get(lvl).copy(Bitmap.Config.ARGB_8888, true);
        return new TileCache(position, bitmap);
    }
}
