/*
 * Shows weather widgets for cities on the map and reloads them from a network request as the map
 * moves. Both a center change and a visibility change run updateWeather. It compares the current
 * scroll and level with those of the last request. It starts a download only after a move of more
 * than one view size or a level change of at least one. Each download replaces any running task
 * with a new asynchronous one, and its response passes the returned cities to setItems.
 */
package pl.valsaro.map.overlay;

import android.graphics.Point;
import android.util.Log;

import java.util.List;

import org.json.JSONException;

import pl.valsaro.map.FinderMapView;
import pl.valsaro.map.GeoPoint;
import pl.valsaro.map.TiledMapView;
import pl.valsaro.model.Weather;
import pl.valsaro.net.AbstractJSONRequestAsyncTask;
import pl.valsaro.net.JSONResponse;
import pl.valsaro.net.api.WeatherRequest;
import pl.valsaro.net.api.WeatherResult;
import pl.valsaro.view.WeatherWidget;

public class WeatherOverlay extends AbstractGroupedViewOverlay<WeatherWidget, Weather> implements TiledMapView.MapCenterListener {
    /**
     * Level floor of the last request; it starts at the parent's level floor.
     */
    private float lastZoom;
    /**
     * Scroll position of the last request; it starts at 0,0.
     */
    private final Point lastCenter = new Point();
    private final FinderMapView parent;
    private final WeatherDownloader downloader = new WeatherDownloader();
    private static final String TAG = WeatherOverlay.class.getSimpleName();


    public WeatherOverlay(WeatherWidget view, FinderMapView parent) {
        super(view);
        this.lastZoom = (int) Math.floor(parent.getLevel());
        this.parent = parent;
    }

    @Override
    protected void setupView(WeatherWidget view, Weather item) {
        view.setIcon(item.getIcon());
        view.setCity(item.getCity());
        view.setTemperature(item.getTempMin(), item.getTempMax());
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Runs after super so the new visibility flag gates the download; hiding the overlay never
        // downloads.
        updateWeather(parent);
    }

    @Override
    public void onMapCenterChanged(TiledMapView view) {
        updateWeather(view);
    }

    private void updateWeather(TiledMapView view) {
        int dX = Math.abs(lastCenter.x - view.getScrollX());
        int dY = Math.abs(lastCenter.y - view.getScrollY());
        float dZ = Math.abs(lastZoom - view.getLevel());
        // Example: width 480, scroll from 0 to 500 gives dX 500 > 480 and downloads, while 400
        // does not. dZ compares the fractional level with a stored floor, so going from floor 3 to
        // level 4.0 triggers.
        if (isVisible() && (dZ >= 1f || dX > view.getWidth() || dY > view.getHeight())) {
            lastCenter.x = view.getScrollX();
            lastCenter.y = view.getScrollY();
            // The floor is stored, so the request zoom is a whole level.
            lastZoom = view.getLevelFloor();
            downloader.downloadWeather(lastCenter, view);
        }
    }

    private class WeatherDownloader {
        private AbstractJSONRequestAsyncTask<WeatherResult> weatherDownloadTask;

        public void downloadWeather(Point center, TiledMapView view) {
            // The box spans one view width and height on each side of the scroll point; the min
            // corner pairs with the larger pixel y and the max corner with the smaller.
            GeoPoint min1e6 = view.getProjection().fromPixels(center.x - view.getWidth(), center.y + view.getHeight(), view.getLevel());
            GeoPoint max1e6 = view.getProjection().fromPixels(center.x + view.getWidth(), center.y - view.getHeight(), view.getLevel());
            final WeatherRequest request = new WeatherRequest(min1e6.getLongitude1e6(), min1e6.getLatitude1e6(), max1e6.getLongitude1e6(), max1e6.getLatitude1e6(), (int) Math.floor(lastZoom));
            Log.d(TAG, "center" + center);
            Log.d(TAG, "view.height=" + view.getHeight());
            Log.d(TAG, "view.width==" + view.getWidth());
            try {
                // The request is serialised only for the log; a JSON failure is logged and the
                // request still goes out.
                Log.v(TAG, "downloadWeather, request: " + request.toJSON().toString());
            } catch (JSONException e) {
                Log.e(TAG, "downloadWeather", e);
            }
            // Cancelling the previous task with interruption leaves at most the newest request
            // running.
            if (weatherDownloadTask != null) {
                weatherDownloadTask.cancel(true);
            }
            Log.v(TAG, "downloadWeather " + min1e6 + " " + max1e6 + ", zoom " + lastZoom);

            weatherDownloadTask = new AbstractJSONRequestAsyncTask<WeatherResult>(request, WeatherResult.class) {
                @Override
                protected void onResponse(JSONResponse<WeatherResult> result) {
                    List<Weather> cities = result.getResponse().getCities();
                    Log.v(TAG, "onResponse cities count " + (cities == null ? 0 : cities.size()));
                    // cities may be null, as the log line allows, and setItems receives it
                    // unchanged.
                    setItems(cities);
                }

                @Override
                protected void onError(int statusCode, String message) {
                    Log.e(TAG, "downloadWeather::onError " + statusCode);
                }
            };
            weatherDownloadTask.execute();
        }

    }


}
