/*
 * Tests TiledMapView, MercatorProjection and the tile renderers without any app screen. A Renderer
 * subclass of AbstractTileRenderer records every tile the view asks it to draw, every tile it
 * renders in the background, always in one plain colour, and every tile it announces as ready.
 * From these the tests check draw order, level and scale maths, scroll bounds, the fallback to a
 * cached ancestor, and how shutdown and restart gate background requests. Frames come from
 * MapViewTest.frame and MapViewTest.Frame, and drawTile renders a single tile with the frame
 * translated so the tile lands at the origin.
 */
package pl.valsaro.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.valsaro.AppTestSupport;
import pl.valsaro.FinderApplication;
import pl.valsaro.map.tile.AbstractTileRenderer;
import pl.valsaro.map.tile.BitmapTileRenderer;
import pl.valsaro.map.tile.TileCache;
import pl.valsaro.map.tile.TileSignature;
import pl.valsaro.map.tile.TilesRluCache;
import pl.valsaro.proauto.R;

/**
 * The rules the map view rests on: which tiles it draws and in what order, level and scale
 * conversions, world bounds, the parent-tile fallback, and the renderer's clear, shutdown and restart.
 */
@RunWith(RobolectricTestRunner.class)
public class TileEngineTest {

	/** Tiles of a given colour, recording what it is asked to draw and to render. */
	private static class Renderer extends AbstractTileRenderer {
		final List<TileSignature> drawn = new ArrayList<TileSignature>();
		/**
		 * Written on the render path and read by the test thread's waitFor loops, hence the
		 * copy-on-write lists.
		 */
		final List<TileSignature> rendered = new CopyOnWriteArrayList<TileSignature>();
		final List<TileSignature> announced = new CopyOnWriteArrayList<TileSignature>();

		Renderer(TilesRluCache cache) {
			// Levels 3 to 18, which is why setLevel(25) below ends at 18.
			super(3, 18, cache);
			setTilesSize(256, 256);
			setCallback(new InvalidateTileListener() {
				public void onInvalidateTile(TileSignature location) {
					announced.add(location);
				}
			});
		}

		@Override
		public void render(TileSignature tile, Canvas canvas, float subScaleMultiplier) {
			drawn.add(tile);
			super.render(tile, canvas, subScaleMultiplier);
		}

		@Override
		public Bitmap getLoadingBitmap() {
			return FinderApplication.Tools.getSharedLoadingBitmap();
		}

		@Override
		protected TileCache asyncRenderTile(TileSignature position) {
			rendered.add(position);
			// Every background render gives a plain 0x123456 tile, so a tile that has been fetched
			// can be told apart from the loading bitmap.
			return new TileCache(position, plain(0x123456));
		}
	}

	private static TiledMapView map(Renderer renderer, float level) {
		TiledMapView map = new TiledMapView(RuntimeEnvironment.getApplication());
		map.setTileRenderer(renderer);
		map.setProjection(new MercatorProjection(map));
		// Lays out a 600×400 view before the level is set, so the scroll bounds have a view size
		// to work with.
		map.layout(0, 0, 600, 400);
		map.setLevel(level);
		return map;
	}

	@Test
	public void drawsTheTilesInViewOfTheFloorLevelCentralOneLast() {
		Renderer renderer = new Renderer(new TilesRluCache(1 << 20));
		// After shutdown no missing tile is requested, so drawn records only the view's draw
		// calls.
		renderer.shutdown();
		TiledMapView map = map(renderer, 10.5f);
		map.scrollTo(100000, 50000);
		MapViewTest.frame(map);
		// Tiles of level 10 stretched 1.5 times (384 px); the view spans x 99700..100300 and
		// y 49800..50200, so columns 259..261 and rows 129..130.
		List<TileSignature> expected = new ArrayList<TileSignature>();
		for (int x = 259; x <= 261; x++) {
			for (int y = 129; y <= 130; y++) {
				expected.add(TileSignature.obtain(x, y, 10, 0));
			}
		}
		assertEquals(new HashSet<TileSignature>(expected), new HashSet<TileSignature>(renderer.drawn));
		// Each tile in view is drawn exactly once.
		assertEquals(expected.size(), renderer.drawn.size());
		// Tile (260, 130) holds the view centre: 260 × 384 = 99840 ≤ 100000 < 100224, and 130 ×
		// 384 = 49920 ≤ 50000. It comes last, and distances never grow along the order, so nearer
		// tiles are drawn over farther ones.
		assertEquals(TileSignature.obtain(260, 130, 10, 0), renderer.drawn.get(renderer.drawn.size() - 1));
		for (int i = 1; i < renderer.drawn.size(); i++) {
			assertTrue(distance(renderer.drawn.get(i - 1)) >= distance(renderer.drawn.get(i)));
		}
	}

	@Test
	public void levelsScalesAndWorldBounds() {
		Renderer renderer = new Renderer(new TilesRluCache(1 << 20));
		TiledMapView map = map(renderer, 16.5f);
		assertEquals(16, renderer.getLevelFloor());
		// The trunk is the fraction above the floor level.
		assertEquals(0.5f, renderer.getLevelTrunk(), 1e-6);
		// The scale is 2^(18 − floor) divided by (1 + trunk), with the level clamped to 3..18.
		// Level 16.5 gives 4/1.5, level 1 clamps to 3 and gives 2^15, and level 20 clamps to 18
		// and gives 1.
		assertEquals(4 / 1.5, map.getScaleFromLevel(16.5f), 1e-9);
		assertEquals(Math.pow(2, 15), map.getScaleFromLevel(1), 1e-9);
		assertEquals(1, map.getScaleFromLevel(20), 1e-9);
		map.setLevel(25);
		assertEquals(18f, map.getLevel(), 0f);

		// At level 10.5 the world is 1024 tiles of 384 px; the centre stays half a view inside it.
		map.setLevel(10.5f);
		GeoPoint warsaw = GeoPoint.fromLonLat(21.0122f, 52.2297f);
		Point atMax = map.getProjection().toPixels(warsaw, null, 18);
		Point at = map.getProjection().toPixels(warsaw, null, 10.5f);
		// Level 18 pixels shrink by 2^8 / 1.5 = 256/1.5 to reach level 10.5, to within a pixel.
		assertEquals(atMax.x / (256 / 1.5), at.x, 1);
		GeoPoint back = map.getProjection().fromPixels(at.x, at.y, 10.5f);
		assertEquals(21.0122, back.getLongitude(), 1e-3);
		assertEquals(52.2297, back.getLatitude(), 1e-3);
		map.scrollTo(Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
		// The world is 1024 × 384 = 393216 px a side. The scroll, which is the view centre, stops
		// half the view (300 and 200) short of the far edge.
		assertEquals(new Point(1024 * 384 - 300, 1024 * 384 - 200), new Point(map.getScrollX(), map.getScrollY()));
		map.scrollTo(-5, 10);
		// At the near edge the scroll is raised to half the view size; both −5 and 10 fall below
		// it.
		assertEquals(new Point(300, 200), new Point(map.getScrollX(), map.getScrollY()));

		// A whole level in one step keeps the centre, east of Greenwich too.
		map.setLevel(10);
		// Centres the map at level 10 and then steps to 11, to check that the centre survives a
		// whole-level step.
		map.setMapCenter(warsaw);
		map.setLevel(11);
		assertEquals(21.0122, map.getMapCenter().getLongitude(), 1e-2);
		assertEquals(52.2297, map.getMapCenter().getLatitude(), 1e-2);
	}

	@Test
	public void missingTileDrawsTheCachedAncestorsPartElseTheLoadingBitmap() {
		TilesRluCache cache = FinderApplication.Tools.getCommonTilesCache();
		Renderer renderer = new Renderer(cache);
		renderer.shutdown();
		// A parent with four quarters: red, green / blue, yellow.
		int[] colours = new int[256 * 256];
		for (int i = 0; i < colours.length; i++) {
			// i % 256 is the column and i / 256 the row, each halved at 128. The index is 0 or 1
			// by column plus 0 or 2 by row, so the quarters go red and green on top, blue and
			// yellow below.
			colours[i] = new int[] {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00}[i % 256 / 128 + i / 256 / 128 * 2];
		}
		Bitmap quarters = Bitmap.createBitmap(colours, 256, 256, Bitmap.Config.ARGB_8888);
		cache.put(TileSignature.obtain(5, 6, 9, 0), new TileCache(TileSignature.obtain(5, 6, 9, 0), quarters));
		// Child (11, 13) of level 10 is the parent's lower right quarter.
		assertEquals(0xffff00, drawTile(renderer, TileSignature.obtain(11, 13, 10, 0)));
		// Grandchild (22, 25) of level 11 is the parent's column 2 of 4, row 1 of 4: the upper right quarter.
		assertEquals(0x00ff00, drawTile(renderer, TileSignature.obtain(22, 25, 11, 0)));
		// The same place on another map type has no ancestor cached: the loading bitmap.
		assertEquals(rgb(renderer.getLoadingBitmap()), drawTile(renderer, TileSignature.obtain(11, 13, 10, 1)));
		cache.put(TileSignature.obtain(11, 13, 10, 0), new TileCache(TileSignature.obtain(11, 13, 10, 0), plain(0x654321)));
		// Once the tile itself is cached it is drawn instead of its ancestor's part.
		assertEquals(0x654321, drawTile(renderer, TileSignature.obtain(11, 13, 10, 0)));
		// Outside the world (2^10 tiles a side) nothing is drawn.
		assertEquals(0, drawTile(renderer, TileSignature.obtain(1024, 13, 10, 0)));
	}

	@Test
	public void clearKeepsCachedTilesAndShutdownStopsRequestsUntilRestart() throws Exception {
		TilesRluCache cache = new TilesRluCache(1 << 20);
		final Renderer renderer = new Renderer(cache);
		renderer.setLevel(10);
		TileSignature kept = TileSignature.obtain(1, 1, 10, 0);
		// Put in the cache before clear, to show that clear leaves it.
		cache.put(kept, new TileCache(kept, plain(0x111111)));
		final TileSignature tile = TileSignature.obtain(2, 2, 10, 0);

		// Cached tiles stay when the map type changes.
		renderer.clear();
		assertNotNull(cache.get(kept));

		// A missing tile drawn is requested, cached and announced.
		drawTile(renderer, tile);
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return renderer.announced.contains(tile);
			}
		});
		// The tile was requested exactly once, and is then drawn from the cache in the render
		// colour.
		assertEquals(Arrays.asList(tile), renderer.rendered);
		assertEquals(0x123456, drawTile(renderer, tile));

		// Paused, a missing tile draws as loading; resumed, it is requested again and arrives.
		final TileSignature later = TileSignature.obtain(3, 3, 10, 0);
		renderer.shutdown();
		// After shutdown a missing tile draws the loading bitmap.
		assertEquals(rgb(renderer.getLoadingBitmap()), drawTile(renderer, later));
		// After restart the same missing tile is requested again and its announcement arrives.
		renderer.restart();
		drawTile(renderer, later);
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return renderer.announced.contains(later);
			}
		});
	}

	@Test
	public void bitmapRendererDrawsATileWithItsOwnLevelsImage() {
		// Levels 1 and 2 draw the green and the red flag (24 px); the renderer stays at level 1.
		final BitmapTileRenderer renderer = new BitmapTileRenderer(RuntimeEnvironment.getApplication(), Arrays.asList(
				R.drawable.loading_tile, R.drawable.loading_tile, R.drawable.flag_start2, R.drawable.flag_end));
		final TileSignature tile = TileSignature.obtain(0, 0, 2, 0);
		final MapViewTest.Frame frame = new MapViewTest.Frame(256, 256);
		// The level image loads asynchronously, so rendering repeats until the point no longer
		// shows the loading colour.
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				renderer.render(tile, frame, 1);
				return frame.rgb(12, 12) != rgb(renderer.getLoadingBitmap());
			}
		});
		assertEquals(0xd22828, frame.rgb(12, 12));
	}

	/** Renders the tile alone on a canvas the size of one tile and returns its centre colour. */
	private static int drawTile(AbstractTileRenderer renderer, TileSignature tile) {
		MapViewTest.Frame frame = new MapViewTest.Frame(256, 256);
		// Translating by minus 256 times the tile position puts the tile's 256 px square at the
		// frame's origin, so (128, 128) is its centre. A frame where nothing opaque covers the
		// point returns 0.
		frame.translate(-256 * tile.getX(), -256 * tile.getY());
		renderer.render(tile, frame, 1);
		return frame.rgb(128, 128);
	}

	private static Bitmap plain(int rgb) {
		Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		// Full alpha is ORed in because Frame.rgb reads only fully opaque pixels.
		bitmap.eraseColor(0xff000000 | rgb);
		return bitmap;
	}

	private static int rgb(Bitmap bitmap) {
		return bitmap.getPixel(0, 0) & 0xffffff;
	}

	private static int distance(TileSignature tile) {
		// Distance in whole tiles, across plus down, from the centre tile (260, 130).
		return Math.abs(tile.getX() - 260) + Math.abs(tile.getY() - 130);
	}
}
