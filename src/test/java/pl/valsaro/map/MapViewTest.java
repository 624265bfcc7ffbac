/*
 * Exercises FinderMapView inside the vehicle-on-map and Observed screens: tile loading and
 * redrawing, button and gesture zoom, scrolling, map type, the route overlay and the user's
 * location marker. Every frame is drawn onto a Frame, a Canvas that records bitmap draws together
 * with the current translation and answers a point's colour from them. Gestures are MotionEvents
 * built here and dispatched straight to the view, with the main looper advanced 50 ms after each
 * one, so timing-based gestures see realistic gaps. Polling loops redraw until the expected tile
 * colour appears. TileEngineTest reuses frame and Frame.
 */
package pl.valsaro.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.valsaro.AppTestSupport;
import pl.valsaro.FinderApplication;
import pl.valsaro.activities.MainTabActivity;
import pl.valsaro.activities.ObservedVehiclesActivity;
import pl.valsaro.activities.VehicleOnMapActivity;
import pl.valsaro.map.overlay.RouteOverlay;
import pl.valsaro.map.tile.TileSignature;
import pl.valsaro.model.RouteNode;
import pl.valsaro.model.Vehicle;
import pl.valsaro.proauto.R;

/**
 * The map view on the stub's tiles: loading and redrawing, zoom, scroll, map type, gestures, the
 * route line and the user's location. Frames are drawn the way a parent draws its scrolled child, on a Frame.
 */
@RunWith(RobolectricTestRunner.class)
public class MapViewTest {

	/**
	 * These are 24-bit colours with no alpha, compared with Frame.rgb results, which also drop the
	 * alpha byte.
	 */
	private static final int NORMAL = 0xeae6d9, SATELLITE = 0x3d5c32, HYBRID = 0x8c7a55, LOCATION = 0x1e78ff;

	@Test
	public void mapScreenDrawsStubTilesAndLoadsNewOnesOnZoomScrollAndMapType() {
		AppTestSupport.login("jan", "jan123");
		final FinderMapView first = vehicleOnMap();
		// Before any tile arrives, the point (40, 40) shows the shared loading bitmap.
		assertEquals(FinderApplication.Tools.getSharedLoadingBitmap().getPixel(0, 0) & 0xffffff, frame(first).rgb(40, 40));
		// Redrawn only when the view asks for it, as the system would: each tile arriving does.
		shadowOf(first).clearWasInvalidated();
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A new frame is drawn only after the view has invalidated itself since the last
				// check. A tile that arrived without invalidating the view would never be seen,
				// and the wait would time out.
				if (!shadowOf(first).wasInvalidated()) {
					return false;
				}
				shadowOf(first).clearWasInvalidated();
				return frame(first).rgb(40, 40) == NORMAL;
			}
		});

		// Another map screen shows the shared cache's tiles at once: its map type set-up keeps them.
		final FinderMapView map = vehicleOnMap();
		assertEquals(NORMAL, frame(map).rgb(40, 40));

		// A single tap first, then the zoom-in button, which is child 1 of the most recent popup
		// window.
		touch(map, MotionEvent.ACTION_DOWN, 100, 100);
		touch(map, MotionEvent.ACTION_UP, 100, 100);
		zoomButtons().getChildAt(1).performClick();
		// Runs the zoom animation to its end before the level is read.
		animate(map);
		assertEquals(16f, map.getLevel(), 0f);
		assertShowsLoadedTile(map, NORMAL);

		final int scrollX = map.getScrollX();
		touch(map, MotionEvent.ACTION_DOWN, 300, 300);
		touch(map, MotionEvent.ACTION_MOVE, 150, 150);
		touch(map, MotionEvent.ACTION_MOVE, 0, 0);
		touch(map, MotionEvent.ACTION_UP, 0, 0);
		// Dragging from (300, 300) to (0, 0) moves the content 300 px up-left, which raises the
		// world scroll by 300.
		assertEquals(scrollX + 300, map.getScrollX());
		assertShowsLoadedTile(map, NORMAL);

		map.getRootView().findViewById(R.id.map_top_bar_map_type).performClick();
		// Item 1 of the map type dialog gives the satellite colour and item 2 the hybrid colour.
		// Each wait also needs a tile of the new type in the shared cache.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertShowsLoadedTile(map, SATELLITE);
		map.getRootView().findViewById(R.id.map_top_bar_map_type).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertShowsLoadedTile(map, HYBRID);
	}

	@Test
	public void gesturesZoomAboutTheirPointAndButtonsStopAtTheEnds() {
		AppTestSupport.login("jan", "jan123");
		final FinderMapView map = vehicleOnMap();
		// Records the place under (60, 100) before the double tap, so the test can check that the
		// zoom keeps it under the finger.
		GeoPoint tapped = at(map, 60, 100);
		touch(map, MotionEvent.ACTION_DOWN, 60, 100);
		touch(map, MotionEvent.ACTION_UP, 60, 100);
		touch(map, MotionEvent.ACTION_DOWN, 60, 100);
		touch(map, MotionEvent.ACTION_UP, 60, 100);
		animate(map);
		assertEquals(16f, map.getLevel(), 0f);
		// One level deeper (15 to 16), with the tapped place still under the same view point to
		// within 1e-4 degrees.
		assertNear(tapped, at(map, 60, 100), 1e-4);

		// Fingers 100 px apart move to 200 px about the point (160, 150): zoom in about it.
		GeoPoint centre = at(map, 160, 150);
		touch(map, MotionEvent.ACTION_DOWN, 110, 150);
		touch(map, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 150, 210, 150);
		touch(map, MotionEvent.ACTION_MOVE, 60, 150, 260, 150);
		touch(map, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 150, 260, 150);
		touch(map, MotionEvent.ACTION_UP, 60, 150);
		assertTrue(map.getLevel() > 16.1f);
		assertNear(centre, at(map, 160, 150), 1e-4);

		// Two fingers down; the first lifts and taps again, then the second lifts within 1 s: the
		// pointer-0 then pointer-1 events that MultitapGesture takes for a zoom out.
		float pinched = map.getLevel();
		idle(Duration.ofMillis(400)); // not a double tap with the pinch's last finger
		touch(map, MotionEvent.ACTION_DOWN, 100, 100);
		touch(map, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
		touch(map, MotionEvent.ACTION_MOVE, 100, 100, 200, 100);
		touch(map, MotionEvent.ACTION_POINTER_UP, 100, 100, 200, 100);
		touch(map, MotionEvent.ACTION_POINTER_DOWN, 100, 100, 200, 100);
		touch(map, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
		touch(map, MotionEvent.ACTION_UP, 100, 100);
		animate(map);
		// A multitap zoom out lowers the level by exactly one from wherever the pinch left it.
		assertEquals(pinched - 1, map.getLevel(), 1e-3f);

		ViewGroup buttons = zoomButtons();
		// The zoom buttons follow the level: at 18 only zoom out is enabled, and at 3 only zoom
		// in.
		map.setLevel(18);
		assertFalse(buttons.getChildAt(1).isEnabled());
		assertTrue(buttons.getChildAt(0).isEnabled());
		map.setLevel(3);
		assertTrue(buttons.getChildAt(1).isEnabled());
		assertFalse(buttons.getChildAt(0).isEnabled());
	}

	@Test
	public void aSecondFingerLeftAloneACancelAndPinchesMoveTheMapByTheirOwnAmount() {
		AppTestSupport.login("jan", "jan123");
		final FinderMapView map = vehicleOnMap();
		idle(Duration.ofSeconds(1)); // no multitap with the second finger's down
		float level = map.getLevel();
		int scrollX = map.getScrollX(), scrollY = map.getScrollY();
		// The first finger lifts unmoved (a pinch of nothing); the second moves 10 px on its own.
		touch(map, MotionEvent.ACTION_DOWN, 100, 100);
		// Pointer ids 0 and 1 go down at (100, 100) and (200, 200).
		touch(map, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 200);
		// With no index bits, ACTION_POINTER_UP lifts pointer index 0, the first finger.
		touch(map, MotionEvent.ACTION_POINTER_UP, 100, 100, 200, 200);
		// Only pointer id 1 is left, and it moves 10 px right; the content follows it, so the
		// scroll falls by 10.
		touchFrom(map, 1, MotionEvent.ACTION_MOVE, 210, 200);
		assertEquals(scrollX - 10, map.getScrollX());
		assertEquals(scrollY, map.getScrollY());
		touchFrom(map, 1, MotionEvent.ACTION_UP, 210, 200);

		// After a button zoom, a pinch zooms in from the new level.
		zoomButtons().getChildAt(1).performClick();
		animate(map);
		// A button zoom in adds exactly one level.
		assertEquals(level + 1, map.getLevel(), 0f);
		touch(map, MotionEvent.ACTION_DOWN, 110, 150);
		touch(map, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 150, 210, 150);
		touch(map, MotionEvent.ACTION_MOVE, 60, 150, 260, 150);
		touch(map, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 150, 260, 150);
		touch(map, MotionEvent.ACTION_UP, 60, 150);
		// The same pinch as in the test above now starts from the button's new level.
		assertTrue(map.getLevel() > level + 1.1f);
		// a pinch that ends unmoved leaves the level
		idle(Duration.ofMillis(400)); // not a double tap
		level = map.getLevel();
		// Down and up with no move in between: the level is unchanged.
		touch(map, MotionEvent.ACTION_DOWN, 110, 150);
		touch(map, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 150, 210, 150);
		touch(map, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 150, 210, 150);
		touch(map, MotionEvent.ACTION_UP, 110, 150);
		assertEquals(level, map.getLevel(), 0f);

		// A touch the system cancels leaves no finger counted: the next one scrolls. (The first
		// single-finger move after a pinch scrolls nothing.)
		idle(Duration.ofMillis(400)); // not a double tap
		touch(map, MotionEvent.ACTION_DOWN, 300, 300);
		touch(map, MotionEvent.ACTION_MOVE, 290, 300);
		// ACTION_CANCEL after a move. The following down and 20 px move must scroll by 20, so the
		// cancel must not have left a finger counted.
		touch(map, MotionEvent.ACTION_CANCEL, 290, 300);
		scrollX = map.getScrollX();
		touch(map, MotionEvent.ACTION_DOWN, 300, 300);
		touch(map, MotionEvent.ACTION_MOVE, 280, 300);
		assertEquals(scrollX + 20, map.getScrollX());
		touch(map, MotionEvent.ACTION_UP, 280, 300);
	}

	@Test
	public void routeGivenItsOwnListAgainKeepsIt() {
		RouteOverlay route = new RouteOverlay();
		new FinderMapView(RuntimeEnvironment.getApplication()).addOverlay(route);
		List<RouteNode> nodes = new ArrayList<RouteNode>(Arrays.asList(new RouteNode(21.0f, 52.2f, 0), new RouteNode(21.1f, 52.3f, 0)));
		// The same list is passed twice: the overlay then holds two items and the caller's list
		// still has two, so the second call neither empties nor doubles it.
		route.setItems(nodes);
		route.setItems(nodes);
		assertEquals(2, route.size());
		assertEquals(2, nodes.size());
	}

	@Test
	public void observedMapCentresOnTheLastLocationElsePolandAndFollowsUpdatesWhileShown() {
		MainTabActivity tabs = AppTestSupport.tabs("jan", "jan123");
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With no known location, the map centres within 0.2 degrees of (19.48, 52.07).
		assertNear(GeoPoint.fromLonLat(19.48f, 52.07f), observedMap(observed(tabs)).getMapCenter(), 0.2);

		// Once a GPS last location exists, a new Observed map opens centred on it.
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(21.01, 52.23, 0));
		ActivityController<ObservedVehiclesActivity> controller = observed(tabs);
		FinderMapView map = observedMap(controller);
		assertNear(GeoPoint.fromLonLat(21.01f, 52.23f), map.getMapCenter(), 0.2);
		// Zoom level 12, centred on the fix, keeps the later fixes near the centre of the view.
		map.setLevel(12);
		map.setMapCenter(GeoPoint.fromLonLat(21.01f, 52.23f));

		// An update moves the user's marker, and the map is redrawn to show it.
		idle(Duration.ZERO);
		shadowOf(map).clearWasInvalidated();
		// Each fix is timed 1, 2 and 3 s ahead of now, so every one is later than the one before.
		shadowOf(manager).simulateLocation(location(21.05, 52.25, 1000));
		idle(Duration.ZERO);
		assertTrue(shadowOf(map).wasInvalidated());
		assertEquals(LOCATION, markerColour(map, 21.05f, 52.25f));

		// While paused, a fix does not move the marker. After resume, a fix at the same place
		// does.
		controller.pause();
		shadowOf(manager).simulateLocation(location(20.97, 52.21, 2000));
		idle(Duration.ZERO);
		assertFalse(LOCATION == markerColour(map, 20.97f, 52.21f));
		controller.resume();
		shadowOf(manager).simulateLocation(location(20.97, 52.21, 3000));
		idle(Duration.ZERO);
		assertEquals(LOCATION, markerColour(map, 20.97f, 52.21f));
	}

	/** The Observed tab, switched from its list to its map. */
	private static ActivityController<ObservedVehiclesActivity> observed(MainTabActivity tabs) {
		// Builds the Observed activity from the intent of the tab host's "Observed" tab. The
		// navigation_view_type click switches it from list to map, and the idle lets posted work
		// run.
		ActivityController<ObservedVehiclesActivity> controller = AppTestSupport.controller(ObservedVehiclesActivity.class,
				shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("Observed")).getContentAsIntent());
		controller.get().findViewById(R.id.navigation_view_type).performClick();
		idle(Duration.ZERO);
		return controller;
	}

	private static FinderMapView observedMap(ActivityController<ObservedVehiclesActivity> controller) {
		return (FinderMapView) controller.get().findViewById(R.id.vehicles_map_view);
	}

	private static FinderMapView vehicleOnMap() {
		// Column names and their values are given in the same order, and the last two columns give
		// the place.
		Vehicle vehicle = new Vehicle(1001, Arrays.asList("Name", "Street", "Longitude", "Latitude", "DeviceTime"),
				Arrays.asList("Volvo FH 01", "ul. Marszałkowska 100", "21.0122", "52.2297", "2026-01-01 10:00:00"));
		VehicleOnMapActivity activity = AppTestSupport.start(VehicleOnMapActivity.class,
				VehicleOnMapActivity.create(RuntimeEnvironment.getApplication(), vehicle));
		idle(Duration.ZERO);
		return (FinderMapView) activity.findViewById(R.id.object_on_map_map_view);
	}

	/** Frames until the tile under (40, 40), of the map's level and type, is cached and shows its colour. */
	private static void assertShowsLoadedTile(final FinderMapView map, final int colour) {
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The scroll is the world pixel at the view centre, so the point (40, 40) lies at
				// scroll − size/2 + 40, and dividing by 256 gives the tile. Example: scrollX 1000
				// and width 480 give (1000 − 240 + 40) / 256 = 3. The tile must also be in the
				// shared cache, so the right colour from some other source is not enough.
				TileSignature tile = TileSignature.obtain((map.getScrollX() - map.getWidth() / 2 + 40) / 256,
						(map.getScrollY() - map.getHeight() / 2 + 40) / 256, map.getLevelFloor(), map.getMapType().ordinal());
				return frame(map).rgb(40, 40) == colour && FinderApplication.Tools.getCommonTilesCache().get(tile) != null;
			}
		});
	}

	/** The colour a little above the point, where the marker (drawn bottom-centred on it) is. */
	private static int markerColour(FinderMapView map, float longitude, float latitude) {
		android.graphics.Point p = map.getProjection().toPixels(GeoPoint.fromLonLat(longitude, latitude), null, map.getLevel());
		// toPixels gives world pixels; subtracting the scroll and adding half the view size gives
		// view coordinates. The 10 px lift samples inside the marker, which is drawn above its
		// point.
		return frame(map).rgb(p.x - map.getScrollX() + map.getWidth() / 2, p.y - map.getScrollY() + map.getHeight() / 2 - 10);
	}

	static Frame frame(TiledMapView map) {
		// Applies any pending scroller position before the scroll is read.
		map.computeScroll();
		Frame frame = new Frame(map.getWidth(), map.getHeight());
		// A parent draws a scrolled child by translating by minus its scroll; the map's own
		// drawing depends on that.
		frame.translate(-map.getScrollX(), -map.getScrollY());
		map.draw(frame);
		return frame;
	}

	/**
	 * Records the bitmaps drawn and where; a point's colour is the last opaque bitmap pixel drawn on it.
	 * LEGACY graphics keep no pixels of scaled draws and ignore translation in clip bounds: kept here.
	 */
	static class Frame extends Canvas {
		/**
		 * Each entry holds the bitmap, its source rect, and its destination in frame coordinates.
		 */
		private final List<Object[]> drawn = new ArrayList<Object[]>();
		/**
		 * A stack of translations: save pushes one and returns the new depth, and
		 * restoreToCount(n) brings back the one recorded by the nth save.
		 */
		private final List<PointF> saved = new ArrayList<PointF>();
		private float dx, dy;

		Frame(int width, int height) {
			// The backing bitmap sets the frame's width and height. rgb never reads it, so
			// anything other than bitmap draws does not count.
			super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void translate(float x, float y) {
			dx += x;
			dy += y;
		}

		@Override
		public int save() {
			saved.add(new PointF(dx, dy));
			return saved.size();
		}

		@Override
		public void restoreToCount(int count) {
			dx = saved.get(count - 1).x;
			dy = saved.get(count - 1).y;
		}

		@Override
		public boolean getClipBounds(Rect clip) {
			// The clip is the frame rectangle in the caller's translated coordinates. For example,
			// a translation of (−1000, −500) on a 480×800 frame gives 1000, 500, 1480, 1300.
			clip.set((int) -dx, (int) -dy, (int) (getWidth() - dx), (int) (getHeight() - dy));
			return true;
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
			RectF place = new RectF(dst);
			// Stores the destination in frame coordinates by applying the translation in effect at
			// draw time.
			place.offset(dx, dy);
			// A null source means the whole bitmap.
			drawn.add(new Object[] {bitmap, src == null ? new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()) : src, place});
		}

		/** LEGACY graphics draw a BitmapDrawable (the location marker) here. */
		@Override
		public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
			drawBitmap(bitmap, null, new RectF(left, top, left + bitmap.getWidth(), top + bitmap.getHeight()), paint);
		}

		int rgb(int x, int y) {
			// Walks the draws from newest to oldest and samples at the pixel centre. A hit maps
			// back into the source by the scale between the two rects: for a 256 px tile drawn
			// over 384 px, a point 192 px in reads source pixel 128. Pixels that are not fully
			// opaque are skipped, not blended, and 0 means no opaque bitmap covers the point.
			for (int i = drawn.size() - 1; i >= 0; i--) {
				Rect src = (Rect) drawn.get(i)[1];
				RectF dst = (RectF) drawn.get(i)[2];
				int pixel = !dst.contains(x + 0.5f, y + 0.5f) ? 0 : ((Bitmap) drawn.get(i)[0]).getPixel(
						src.left + (int) ((x + 0.5f - dst.left) * src.width() / dst.width()),
						src.top + (int) ((y + 0.5f - dst.top) * src.height() / dst.height()));
				if (pixel >>> 24 == 0xff) {
					return pixel & 0xffffff;
				}
			}
			return 0;
		}
	}

	/** The place under the view's point (x, y). */
	private static GeoPoint at(TiledMapView map, int x, int y) {
		// Converts a view point to world pixels at the current fractional level, then to a place.
		return map.getProjection().fromPixels(map.getScrollX() - map.getWidth() / 2 + x, map.getScrollY() - map.getHeight() / 2 + y, map.getLevel());
	}

	/** Frames 20 ms apart until the zoom animation has ended. */
	private static void animate(TiledMapView map) {
		// Fifty frames 20 ms apart cover one second. Each frame runs computeScroll and draw, which
		// move the animation on.
		for (int i = 0; i < 50; i++) {
			idle(Duration.ofMillis(20));
			frame(map);
		}
	}

	private static ViewGroup zoomButtons() {
		// The zoom controls are the content of the latest popup window: child 0 zooms out and
		// child 1 zooms in.
		return (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private static void touch(FinderMapView map, int action, float... xy) {
		touchFrom(map, 0, action, xy);
	}

	/** Pointers with ids from firstId up, as when the fingers before it have lifted. */
	private static void touchFrom(FinderMapView map, int firstId, int action, float... xy) {
		// Each x, y pair is one pointer, so the pointer count is half the number of values.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < properties.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Ids start at firstId, so touchFrom(map, 1, ...) sends an event holding only pointer
			// id 1.
			properties[i].id = firstId + i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		// Each event is followed by 50 ms of looper time, so consecutive events are 50 ms apart
		// and posted callbacks run between them.
		idle(Duration.ofMillis(50));
	}

	private static Location location(double longitude, double latitude, long later) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(longitude);
		location.setLatitude(latitude);
		location.setTime(System.currentTimeMillis() + later);
		return location;
	}

	private static void idle(Duration duration) {
		// Advances the main looper's clock by the duration and runs the tasks that fall due.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	/**
	 * The tolerance is in degrees and applies to each axis separately.
	 */
	private static void assertNear(GeoPoint expected, GeoPoint actual, double degrees) {
		assertNotNull(actual);
		assertEquals(expected.getLongitude(), actual.getLongitude(), degrees);
		assertEquals(expected.getLatitude(), actual.getLatitude(), degrees);
	}
}
