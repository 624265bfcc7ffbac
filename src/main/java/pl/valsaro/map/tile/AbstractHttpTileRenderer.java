/*
 * A subclass builds each tile's address in getTileUrl and turns it into a bitmap with
 * downloadBitmap. That call blocks on the network, which fits the worker threads that run
 * asyncRenderTile.
 */
package pl.valsaro.map.tile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Tile renderer whose tiles are images downloaded over HTTP. The tiles go to the given cache,
 * which several renderers may share.
 */
public abstract class AbstractHttpTileRenderer extends AbstractTileRenderer {
    private static final String TAG = AbstractHttpTileRenderer.class.getSimpleName();
    /**
     * Applied separately to connecting and to each read, so one slow server can hold a worker for
     * more than 20 s.
     */
    private static final int TIMEOUT_MS = 20000;

    public AbstractHttpTileRenderer(int minLevel, int maxLevel, TilesRluCache tilesCache) {
        super(minLevel, maxLevel, tilesCache);
    }

    protected abstract String getTileUrl(TileSignature tile);

    /**
     * Plain GET of an image. Returns null on an I/O error, on a status other than 200, or when
     * the body does not decode as an image.
     */
    protected Bitmap downloadBitmap(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // getResponseCode sends the request and waits for the status line, so both timeouts
            // already apply here.
            final int statusCode = connection.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "Error " + statusCode + " while retrieving tile from " + url);
                return null;
            }
            final InputStream inputStream = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(inputStream);
            } finally {
                // The stream is closed even if decoding throws, and the outer finally disconnects
                // the connection on every path, including the early return.
                inputStream.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "Error while retrieving tile from " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
