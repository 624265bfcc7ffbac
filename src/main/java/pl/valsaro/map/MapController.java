package pl.valsaro.map;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.Collection;

/**
 * MapController is used to control behaviour of {@link TiledMapView} instance.
 */
public class MapController {

	private final TiledMapView mapView;
	
	/**
	 * Creates controller for the given map view.
	 * @param mapView instance of {@link TiledMapView} this controller is used for.
	 */
	public MapController(TiledMapView mapView) {		
		this.mapView = mapView;
	}
	
	/**
	 * Fits the map to the bounding box of the given locations. Null or empty input is rejected,
	 * because an empty loop would leave the minima at Integer.MAX_VALUE and the maxima at
	 * Integer.MIN_VALUE.
	 */
	public void alignTo(Collection<? extends GeographicalLocation> points, Rect padding, boolean animated) {
		
		if (points == null) {
			throw new IllegalArgumentException("points list is null");
		}
		
		if (points.isEmpty()) {
			throw new IllegalArgumentException("points list is empty");
		}
		
		// Iterate over points and remember corner points
        int minLongitude = Integer.MAX_VALUE;
        int minLatitude = Integer.MAX_VALUE;
        int maxLongitude = Integer.MIN_VALUE;
        int maxLatitude = Integer.MIN_VALUE;
        // Coordinates are compared in millionths of a degree, so a single point yields a
        // zero-sized box.
        for (GeographicalLocation point : points) {
        	int longitude1e6 = point.getGeoPoint().getLongitude1e6();
        	int latitude1e6 = point.getGeoPoint().getLatitude1e6();
            minLongitude = Math.min(minLongitude, longitude1e6);
            minLatitude = Math.min(minLatitude, latitude1e6);
            maxLongitude = Math.max(maxLongitude, longitude1e6);
            maxLatitude = Math.max(maxLatitude, latitude1e6);
        }
        
        // Align
        alignTo(minLongitude, minLatitude, maxLongitude, maxLatitude, padding, animated);
	}
	
	/**
	 * The min corner becomes upper-left and the max corner lower-right. Non-null padding moves the
	 * center padding.left pixels right and padding.top pixels up at the chosen level.
	 */
	public void alignTo(int minLongitude, int minLatitude, int maxLongitude, int maxLatitude, Rect padding, boolean animated) {
		GeoPoint centerPoint = new GeoPoint();
    	GeoPoint upperLeftPoint = new GeoPoint(minLongitude, minLatitude);
    	GeoPoint lowerRightPoint = new GeoPoint(maxLongitude, maxLatitude);
    	
    	// Align
    	getSegmentCenter(upperLeftPoint, lowerRightPoint, centerPoint);
    	// Obtain best zoom level for bounding box
    	int width = mapView.getWidth();
    	int height = mapView.getHeight();
		if (padding != null) {
        	// Because width and height must be smaller when using padding we impose allowance
	        width += -padding.left-padding.right;
	        height += -padding.top-padding.bottom;
		}
    	float zoom = getBestLevelForBoundingBox(upperLeftPoint, lowerRightPoint, width, height);
    	
		if (padding != null) {
	        Point pcenter = mapView.getProjection().toPixels(centerPoint, null, zoom);
        	pcenter.x += padding.left;
        	pcenter.y -= padding.top;
        	centerPoint = mapView.getProjection().fromPixels(pcenter.x, pcenter.y, zoom);
		}
    	
        mapView.setLevel(zoom);
        if (animated)
        	mapView.moveMapCenterTo(centerPoint);
        else
        	mapView.setMapCenter(centerPoint);
	}
    
	/**
     * Acquire center of segment and write them to the result.
     * @param p1 first point
     * @param p2 second point
     * @param center variable to store the result.
     */
    private void getSegmentCenter(GeoPoint p1, GeoPoint p2, GeoPoint center) {
    	// Starting from the smaller value and adding half the gap gives the same midpoint for
    	// either argument order. For example, 10000000 and 20000001 give 15000000 after integer
    	// division.
    	int centerX = Math.min(p1.getLongitude1e6(), p2.getLongitude1e6());
    	int centerY = Math.min(p1.getLatitude1e6(), p2.getLatitude1e6());

    	centerX += (Math.abs(p1.getLongitude1e6() - p2.getLongitude1e6()) / 2);
    	centerY += (Math.abs(p1.getLatitude1e6() - p2.getLatitude1e6()) / 2);
    	
    	center.setLongitude1e6(centerX);
    	center.setLatitude1e6(centerY);
    }	
    
    /**
     * Acquire best level for bounding box of corner points of many locations.
     * @param min corner of the bounding box.
     * @param max corner of the bounding box.
     * @param screenWidth width of the container.
     * @param screenHeight height of the container.
     */
    private int getBestLevelForBoundingBox(GeoPoint min, GeoPoint max, int screenWidth, int screenHeight) {
        // A view not yet laid out has zero size, so half the level span is used instead. For
        // example, levels 2 to 18 give 8.
        int bestFullZoom = -1;
        
        // If dimensions are equal to zero then no locations to display center on
        if (screenWidth == 0 || screenHeight == 0 ) {
        	bestFullZoom = (mapView.getMaxLevel() - mapView.getMinLevel()) / 2;
        } else {
	        // Remember max zoom level for both axis
	        Point minP = new Point();        
	        Point maxP = new Point();
	        mapView.getProjection().toPixels(min, minP, mapView.getMaxLevel());
	        mapView.getProjection().toPixels(max, maxP, mapView.getMaxLevel());
	        
	        int xDistance = Math.abs(maxP.x - minP.x);
	        int yDistance = Math.abs(maxP.y - minP.y);	        
	        
	        double xZoomf = (double)xDistance/(double)screenWidth;
	        double yZoomf = (double)yDistance/(double)screenHeight;
	        // Spans are measured at the max level, and each level down halves them. A 4096 px span
	        // on a 1024 px screen gives ratio 4, which means max level minus 2. A zero span gives
	        // log(0) = -infinity, so the other axis decides, or the max-level clamp does.
	        double xFullZoom = mapView.getMaxLevel() - Math.floor(Math.log(xZoomf) / Math.log(2));
	        double yFullZoom = mapView.getMaxLevel() - Math.floor(Math.log(yZoomf) / Math.log(2));
	        // One extra level out leaves a margin, and the result is then clamped to the view's
	        // level range.
	        double bestFullZoomD = Math.min(xFullZoom, yFullZoom) - 1.0f;
	        bestFullZoomD = Math.max(bestFullZoomD, mapView.getMinLevel());
	        bestFullZoomD = Math.min(bestFullZoomD, mapView.getMaxLevel());
	        bestFullZoom = (int)Math.floor(bestFullZoomD);
        }
        return bestFullZoom;                    
    }
}
