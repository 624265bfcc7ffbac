/*
 * Tile renderer that fetches 256-pixel map tiles over HTTP for the current MapType and stores them
 * in the application's shared tile cache. Hybrid tiles are built by downloading a satellite tile
 * and a hybrid tile and painting the hybrid image over the satellite one. Changing the type clears
 * the renderer so tiles of the previous type are not reused.
 */
package pl.valsaro.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import pl.valsaro.FinderApplication;
import pl.valsaro.map.tile.AbstractHttpTileRenderer;
import pl.valsaro.map.tile.TileCache;
import pl.valsaro.map.tile.TileSignature;

public class FinderTileRenderer extends AbstractHttpTileRenderer {

	private static final String TAG = FinderTileRenderer.class.getSimpleName();

	private MapType type;
	private final Bitmap loadingBitmap;
	
	public FinderTileRenderer(final Context context) {
		super(3, 18, FinderApplication.Tools.getCommonTilesCache());
		setTilesSize(256, 256);
		loadingBitmap = FinderApplication.Tools.getSharedLoadingBitmap();
	}

	public MapType getType() {
		return type;
	}

	public void setType(final MapType type) {
		this.type = type;
		// Clears previously rendered tiles so a type change shows fresh tiles of the new type.
		clear();
	}

	@Override
	protected TileCache asyncRenderTile(final TileSignature position) {
		final Bitmap bitmap;
		// The hybrid layer alone is drawn over satellite imagery, so two downloads are made for
		// each hybrid tile.
		if(type==MapType.HYBRID){
			final Bitmap sattelite = downloadBitmap(TileUrlBuilder.getTileUrl(position.getX(), position.getY(),
					position.getLevel(), MapType.SATTELITE));
			final Bitmap hybrid = downloadBitmap(TileUrlBuilder.getTileUrl(position.getX(), position.getY(),
					position.getLevel(), MapType.HYBRID));
			bitmap = combineAndRecycleBitmaps(hybrid, sattelite);
		}else{
			bitmap = downloadBitmap(getTileUrl(position));
		}
		// A failed download yields null instead of a cache entry.
		return bitmap == null ? null : new TileCache(position, bitmap);
	}

	@Override
	protected String getTileUrl(final TileSignature tile) {
		return TileUrlBuilder.getTileUrl(tile.getX(), tile.getY(), tile.getLevel(), type);
	}
	
	@Override
	public Bitmap getLoadingBitmap() {
		return loadingBitmap;
	}
	
	/**
	 * Paints top over bottom on a new ARGB_8888 bitmap sized to bottom, so transparent parts of
	 * the top layer show the layer below. Both inputs are recycled after drawing and must not be
	 * used afterwards. When bottom is null the result is null, even if top was downloaded.
	 */
	private Bitmap combineAndRecycleBitmaps(Bitmap top, Bitmap bottom){
		if(bottom !=null){
			Bitmap result = Bitmap.createBitmap(bottom.getWidth(), bottom.getHeight(), Bitmap.Config.ARGB_8888);
			final Canvas resultCanvas = new Canvas(result);
			resultCanvas.drawBitmap(bottom, 0, 0, null);
			bottom.recycle();
			if(top != null){
				resultCanvas.drawBitmap(top, 0, 0, null);
				top.recycle();
			}
			return result;
		}else{
			return null;
		}
	}
}
