package pl.valsaro.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import pl.valsaro.map.gestures.AbstractGesture;
import pl.valsaro.map.gestures.GestureRecognizer;
import pl.valsaro.map.gestures.GestureRecognizerListener;
import pl.valsaro.map.gestures.MultitapGesture;
import pl.valsaro.map.gestures.PinchGesture;
import pl.valsaro.map.gestures.Scaler;
import pl.valsaro.map.gestures.ScrollGesture;
import pl.valsaro.map.gestures.ZoomButtonsController;
import pl.valsaro.map.tile.TiledView;

/**
 * The scroll position is the world-pixel coordinate of the map center. onDraw translates by half
 * the view size, and recomputeVisibleTiles offsets back by the same amount.
 */
public class TiledMapView extends TiledView {
	
	private static final boolean HAS_BOUNDS = true;
	
	public static final int ZOOM_ANIMATION_DURATION = 300;

	private final Scroller scroller;
	private final Scaler scaler;
	private final ZoomButtonsController zoomController;
	private final GestureDetector gestureDetector;
	private final GestureRecognizer gestureRecognizer;
	
	private final MapController mapController;
	
	private Projection projection;
	
	private final Rect worldBounds = new Rect();
	
    private MapCenterListener mapCenterListener;
	
	private boolean scrollingEnabled = true;
	private boolean hasPreviouslyMultitouch = false;
	
	
	public interface MapCenterListener {
		
		public void onMapCenterChanged(TiledMapView mapView);
	}

	private class ZoomListener implements ZoomButtonsController.OnZoomListener {

		@Override
		public void onZoom(boolean zoomIn) {
			if (zoomIn) {
				zoomIn();
			} else {
				zoomOut();
			}
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
		}
	}
	
	private class GestureDetectorListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		    // Velocity is negated because the map moves against the finger, and it is damped by 3.
		    // The fling range is unbounded here because scrollTo does the clamping.
		    int flingVelocityX = (int) -velocityX/3;
		    int flingVelocityY = (int) -velocityY/3;
			scroller.fling(getScrollX(), getScrollY(), flingVelocityX, flingVelocityY, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
			postInvalidate();
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Zoom origins are offsets from the view center, matching the translated canvas.
			int originX = (int) (e.getX(0) - getWidth() / 2d);
			int originY = (int) (e.getY(0) - getHeight() / 2d);
			return zoomIn(originX, originY);
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return true;
		}
	}
	
	private class GestureRecognizerListenerImpl implements GestureRecognizerListener {
		
		private static final float PINCH_TRESHOLD = 0.05f;
		
		/**
		 * -1 means no pinch is in progress. The level at the first pinch event is the base for the
		 * whole gesture.
		 */
		private float pinchStartZoom = -1;

		@Override
		public void onGestureRecognized(AbstractGesture gesture) {
			if (gesture instanceof PinchGesture) {
				processPinch((PinchGesture) gesture);
			} else if (gesture instanceof MultitapGesture) {
				zoomOut(0, 0);
			}
		}
		
		private void processPinch(PinchGesture pinchGesture) {
			if (pinchStartZoom < 0) {
				pinchStartZoom = getLevel();
			}
			
			float pinch = pinchGesture.getPinch();
			if (Math.abs(pinch) < PINCH_TRESHOLD) {
				if (pinchGesture.isCompleted()) {
					pinchStartZoom = -1;
				}
				return;
			}
			
			// Each unit of pinch adds two levels. For example, start 10 with pinch 0.5 gives 11.
			float pinchZoom = pinchStartZoom + (2 * pinch);
			int originX = pinchGesture.getPinchCenter().x - getWidth() / 2;
			int originY = pinchGesture.getPinchCenter().y - getHeight() / 2;
			setLevel(pinchZoom, originX, originY);
			
			if (pinchGesture.isCompleted()) {
				pinchStartZoom = -1;
			}
		}
	}

	
	public TiledMapView(Context context) {
		this(context, null);
	}
	
	public TiledMapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public TiledMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
				
		scroller = new Scroller(context, new LinearInterpolator());
						
		scaler = new Scaler(new LinearInterpolator());

		zoomController = new ZoomButtonsController(this);
		zoomController.setOnZoomListener(new ZoomListener());
		
		gestureDetector = new GestureDetector(context, new GestureDetectorListener());
		
		gestureRecognizer = new GestureRecognizer();
		gestureRecognizer.addListener(new GestureRecognizerListenerImpl());
		gestureRecognizer.addGesture(new ScrollGesture(new ScrollGesture.ScrollGestureListener() {
			
			@Override
			public boolean onScroll(int pointerCount, int pointerIndex, float dx, float dy) {
				// No scrolling happens while several pointers are down, or on the first
				// single-pointer move afterwards, so lifting a finger after a pinch causes no
				// jump. Only pointer 0 scrolls.
				if (pointerCount > 1) {
					hasPreviouslyMultitouch = true;
					return true;
				} else if (hasPreviouslyMultitouch) {
					hasPreviouslyMultitouch = false;
					return true;
				} else {
					if (pointerIndex == 0) {
						scrollBy((int) (-dx), (int) (-dy));
					}
					return false;
				}
			}
		}));
		// Before the pinch, which takes the first finger-up of two.
		gestureRecognizer.addGesture(new MultitapGesture());
		gestureRecognizer.addGesture(new PinchGesture());
		
		mapController = new MapController(this);
	}
	
	@Override
	public void resume() {
		super.resume();
	}

	@Override
	public void pause() {
		super.pause();
	}
	
	public MapController getMapController() {
		return mapController;
	}
	
	/**
	 * Sets projection to convert GEO coordinates to Pixel coordinates.
	 * @param projection implementation of projection strategy.
	 */
	public void setProjection(Projection projection) {
		this.projection = projection;
	}
	
	public void setMapCenterListener(MapCenterListener mapCenterListener) {
		this.mapCenterListener = mapCenterListener;
	}
	/**
	 * Enables/disables scrolling.
	 * @param scrollingEnabled true if scroll is to be enabled.
	 */
	public void setScrollingEnabled(boolean scrollingEnabled) {
		this.scrollingEnabled = scrollingEnabled;
	}
	
	/**
	 * Getter for projection instance.
	 * @return current projection used by this view.
	 */
	public Projection getProjection() {
		return this.projection;
	}

	/**
	 * Getter for current GEO position of map center.
	 * 
	 * @return current map center GEO position
	 */
	public GeoPoint getMapCenter() {
		return getProjection().fromPixels(getScrollX(), getScrollY(), getLevel());
	}

	/**
	 * Manualy hide zoom control buttons.
	 */
	public void hideZoomControls() {
		zoomController.setVisible(false);		
	}
	
	@Override
	protected void onDetachedFromWindow() {
		hideZoomControls();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			gestureRecognizer.setDomainSize(left, top, right, bottom);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = true;
		if (!scrollingEnabled) {
			handled = super.onTouchEvent(event);
		} else {
			// Touch down shows the zoom buttons. A subclass can then consume the event before any
			// gesture sees it.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				zoomController.setVisible(true);
			}
			if (onTouchOnMapEvent(event)) {
				return true;
			}
			// Only single-pointer events reach the GestureDetector, so fling and double tap never
			// fire mid-pinch.
			if (event.getPointerCount() == 1) {
				gestureDetector.onTouchEvent(event);
			}
			gestureRecognizer.onTouchEvent(event);
		}
		return handled;
	}
	
	/**
	 * Called on touching a map view. It's meant to be overridden by children.
	 * @param event motion event describing on touch event.
	 * @return true if the input event was consummed. false otherwise.
	 */
	protected boolean onTouchOnMapEvent(MotionEvent event) {
		return false;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int checkpoint = canvas.save();
		canvas.translate(getWidth()/2, getHeight()/2);
		
		getTileRenderer().setAntialiased(scaler.isFinished());
				
		super.onDraw(canvas);
		
		onDrawOnMap(canvas);
		
		canvas.restoreToCount(checkpoint);
		
		// The zoom animation advances after drawing. Each frame applies the current scale and
		// invalidates again, and the final scale is applied on finishing if the level changed.
		if (!scaler.isFinished()) {
			setLevel(scaler.getCurrScale(), scaler.getScaleOrigin().x, scaler.getScaleOrigin().y);
		}
		
		if (scaler.computeScale()) {
			if (scaler.isFinished() && (scaler.getStartScale() - scaler.getFinalScale() != 0)) {
				setLevel(scaler.getFinalScale(), scaler.getScaleOrigin().x, scaler.getScaleOrigin().y);
			}
			postInvalidate();
		}
	}
	
	/**
	 * Draws items on top of the map. It's used by subclasses to draw items that are 
	 * placed on geo positions. This method is called each time view is updated but 
	 * not immediately. It means that view is firstly updated and then callOnDrawOnMap
	 * methods with canvas in scroll appropriate for map.
	 * @param canvas appropriate canvas to draw map items by using coordinates GEO coordinates
	 * through Projection
	 * @see {@link TiledMapView#getProjection()}
	 */
	protected void onDrawOnMap(Canvas canvas) {
		//Do nothing
	}
	
	/**
	 * Zoom to inner level. Progress is shown by animation.
	 * @return if zoomIn was possible. 
	 */
	public boolean zoomIn() {
		return zoomIn(0, 0);
	}

	/**
	 * Zoom in on the given position. Progress is shown by animation.
	 * @param originX X position of zoom center.
	 * @param originY Y position of zoom center.
	 * @return if zoomIn was possible. 
	 */
	public boolean zoomIn(int originX, int originY) {
		boolean zoomInPossible = false;
		// Refused at the max level. The button stays disabled until setLevel re-enables it through
		// checkZoomButtons.
		if (getTileRenderer().getLevelFloor() < getTileRenderer().getMaxLevel()) {
			zoomController.setZoomInEnabled(false);
			postInvalidate();
			
			scaler.getScaleOrigin().x = originX;
			scaler.getScaleOrigin().y = originY;
			if (scaler.isFinished()) {
				float endScale = Math.min(getLevel() + 1, getTileRenderer().getMaxLevel());
				scaler.startScale(getLevel(), endScale, ZOOM_ANIMATION_DURATION);
				postInvalidate();
			} else {
				// During a running animation, each further request raises the target by one level
				// and extends the duration, so repeated taps accumulate up to the max level.
				if (scaler.getFinalScale() >= getTileRenderer().getMaxLevel()) {
					return zoomInPossible;
				} else {
					scaler.extendDuration(ZOOM_ANIMATION_DURATION);
					scaler.setFinalScale(Math.min(scaler.getFinalScale() + 1, getTileRenderer().getMaxLevel()));
				}
			}
			zoomInPossible = true;
		}
		return zoomInPossible;
	}

	/**
	 * Zoom out to outer level. Progress is shown by animation.
	 * @return if zoomOut was possible. 
	 */
	public boolean zoomOut() {
		return zoomOut(0, 0);
	}

	/**
	 * Zoom out on the given position. Progress is shown by animation.
	 * @param originX X position of zoom center.
	 * @param originY Y position of zoom center.
	 * @return if zoomOut was possible. 
	 */
	public boolean zoomOut(int originX, int originY) {
		boolean zoomOutPossible = false;
		if (getTileRenderer().getLevelFloor() > getTileRenderer().getMinLevel()) {
			zoomController.setZoomOutEnabled(false);
			postInvalidate();
			if (scaler.isFinished()) {
				// The target is one level down, but not below the min level. For example, level
				// 5.5 with min 3 gives 4.5.
				float endScale = Math.min(getLevel() + 1, getTileRenderer().getMinLevel());
				scaler.startScale(getLevel(), Math.max(getLevel() - 1, endScale), ZOOM_ANIMATION_DURATION);
				postInvalidate();
			} else {
				if (scaler.getFinalScale() <= getTileRenderer().getMinLevel()) {
					return zoomOutPossible;
				} else {
					scaler.extendDuration(ZOOM_ANIMATION_DURATION);
					scaler.setFinalScale(Math.max(scaler.getFinalScale() - 1, getTileRenderer().getMinLevel()));
				}
			}
			zoomOutPossible = true;
		}
		return zoomOutPossible;
	}
	
	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}
	
	@Override
	public void scrollTo(int sx, int sy) {			
			// The bounds of the current level: setLevel scrolls right after it changes the level.
			updateWorldBounds();
			// Keeps the center within [half view size, world edge minus half view size]. The lower
			// clamp runs last, so a world narrower than the view pins the center at half the view
			// size. Hitting the right or bottom edge stops a fling.
			int x = sx;
			int y = sy;
			int hw = getWidth() / 2;
			int hh = getHeight() / 2;
			
			int right = worldBounds.right - hw;
			int bottom = worldBounds.bottom - hh;
			if (x >= right) {
				scroller.forceFinished(true);
				x = right;
			}

			if (x <= hw) {
				x = hw;
			}

			if (y >= bottom) {
				scroller.forceFinished(true);
				y = bottom;
			}

			if (y <= hh) {
				y = hh;
			}
		
		postInvalidate();
		super.scrollTo(x, y);

        // The listener is notified on every call, even when clamping leaves the position
        // unchanged.
        if (mapCenterListener != null) {
        	mapCenterListener.onMapCenterChanged(this);
        }
	}
	
	@Override
	protected void recomputeVisibleTiles(int scrollX, int scrollY) {
		// The base class expects a top-left corner, while scroll here is the center.
		int w2 = getWidth() / 2;
		int h2 = getHeight() / 2;
		super.recomputeVisibleTiles(scrollX - w2, scrollY - h2);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		int dw = w - oldw;
		int dh = h - oldh;
		if (dw != 0 || dh != 0) {
			recomputeVisibleTiles(getScrollX(), getScrollY());
		}
	}
	
	/**
	 * Move with animation to the location on the map given by coordinates
	 * @param longitude longitude coordinate
	 * @param latitude latitude coordinate
	 */
	public void moveTo(float longitude, float latitude) {
		moveMapCenterTo(GeoPoint.fromLonLat(longitude, latitude));
	}
	
	/**
	 * Move with animation to the location on the map given by {@link Location} object.
	 * @param location a location to move to.
	 */
	public void moveTo(Location location) {
		moveMapCenterTo(GeoPoint.fromLocation(location));
	}

	/**
	 * Move with animation to the given point on map.
	 * If distance is too great then no animation is made.
	 * @param geoPoint a center for map view.
	 */
	public void moveMapCenterTo(GeoPoint geoPoint) {
		Point scroll = projection.toPixels(geoPoint, null, getLevel());
		int scrollDx = scroll.x - getScrollX();
		int scrollDy = scroll.y - getScrollY();
		// Targets more than three view sizes away on either axis are jumped to directly, and
		// nearer ones animate. A projection must be set first.
		if (Math.abs(scrollDx) > 3 * getWidth() || Math.abs(scrollDy) > 3 * getHeight()) {
			scrollTo(scroll.x, scroll.y);
		} else {
			scroller.startScroll(getScrollX(), getScrollY(), scrollDx, scrollDy);
		}
		postInvalidate();
	}

	/**
	 * Directly sets map center to the given position.
	 * @param geoPoint geo position of new center.
	 */
	public void setMapCenter(GeoPoint geoPoint) {
		Point scroll = projection.toPixels(geoPoint, null, getLevel());
		scrollTo(scroll.x, scroll.y);
		postInvalidate();
	}
	
	/**
	 * Directly sets map center to the given position.
	 * @param geoPoint geo position of new center.
	 * @param level new level.
	 */
	public void setMapCenter(GeoPoint geoPoint, float level) {
		// The point is projected at the current level. The level then changes around origin (0,
		// 0), the view center.
		Point scroll = projection.toPixels(geoPoint, null, getLevel());
		scrollTo(scroll.x, scroll.y);
		setLevel(level, 0, 0);
	}

	@Override
	public void setLevel(float level, int originX, int originY) {
		// Any running fling is stopped. The scrollTo that super.setLevel makes refreshes the world
		// bounds for the new level before it clamps against them.
		scroller.forceFinished(true);
		int currentLevelFloor = this.getLevelFloor();
		super.setLevel(level, originX, originY);
		checkZoomButtons();
		int nextLevelFloor = (int) Math.floor(level);

		if (mapCenterListener != null && (currentLevelFloor != nextLevelFloor)) {
        	mapCenterListener.onMapCenterChanged(this);
        }
	}

	protected void updateWorldBounds() {
		// The world size is tile size times tile count at the floor level, scaled by 1 +
		// getLevelTrunk(). For example, 256 px tiles, 8 tiles and 0.5 give 3072 px.
		float subscaleMulitplier = 1.0f + getTileRenderer().getLevelTrunk();
		int tileCountX = getTileRenderer().getTilesCountX(getLevelFloor());
		int tileCountY = getTileRenderer().getTilesCountY(getLevelFloor());
		getWorldBound().left = 0;
		getWorldBound().top = 0;
		getWorldBound().right =(int) (getTileRenderer().getTileWidth() * subscaleMulitplier * tileCountX);
		getWorldBound().bottom = (int) (getTileRenderer().getTileHeight() * subscaleMulitplier * tileCountY);
	}
	
	protected Rect getWorldBound() {
		return worldBounds;
	}
	
	private void checkZoomButtons() {
		zoomController.setZoomOutEnabled(getTileRenderer().getLevelFloor() > getTileRenderer().getMinLevel());
		zoomController.setZoomInEnabled(getTileRenderer().getLevelFloor() < getTileRenderer().getMaxLevel());
	}
}
