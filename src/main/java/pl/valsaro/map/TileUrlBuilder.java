/*
 * Builds the web address of one map tile. getTileUrl passes its arguments on to getNokiaUrl, which
 * picks the road, satellite or hybrid template by map type. It then picks a server number from 1
 * to 4 by the parity of the tile's x and y, and fills in server, zoom, x and y. If the system
 * property "finder.server" is set, its value replaces everything before "/maptile".
 */
package pl.valsaro.map;

public final class TileUrlBuilder {
	private static final String ROADS_URL = "http://maptiles.example/mgi/6.0/quadkey?transparent=true&quadkey=";
	private static final String SATELLITE_URL = "http://maptp50.map24.com/map24/images?mid=YOUR_MAP24_MID&v=1&syn=1&quadkey=";
	private static final String SCHEMATIC_URL = "http://maptiles.example/mgi/6.0/quadkey?quadkey=";
	
	//%d --> CDN , %d --> Zoom , %d --> X , %d --> Y
	private static final String NOKIA_MAP_URL = "http://%d.base.maps.api.here.com/maptile/2.1/maptile/newest/normal.day/%d/%d/%d/256/png8?app_id=YOUR_APP_ID&app_code=YOUR_APP_CODE";
	private static final String NOKIA_MAP_SAT_URL = "http://%d.aerial.maps.api.here.com/maptile/2.1/maptile/newest/satellite.day/%d/%d/%d/256/png8?app_id=YOUR_APP_ID&app_code=YOUR_APP_CODE";
	private static final String NOKIA_MAP_HYBRID_URL = "http://%d.aerial.maps.api.here.com/maptile/2.1/maptile/newest/hybrid.day/%d/%d/%d/256/png8?app_id=YOUR_APP_ID&app_code=YOUR_APP_CODE";
		
	private TileUrlBuilder() {
	}	
	
	private static String getNokiaUrl(int x, int y, MapType mapType, int zoom) {
		String URL = NOKIA_MAP_URL;
		
		if(mapType == MapType.SATTELITE) {
			URL = NOKIA_MAP_SAT_URL;
		} else if(mapType == MapType.HYBRID) {
			URL = NOKIA_MAP_HYBRID_URL;
		}
		
		// Neighbouring tiles go to different servers. For example, x=4 and y=7 (even, odd) gives
		// 2. A negative odd x gives a remainder of -1, which still counts as odd.
		int cdn = 1;
		if(x%2 == 0 && y%2 == 0) {
			cdn = 1;
		}else if(x%2 == 0 && y%2 != 0) {
			cdn = 2;
		}else if(x%2 != 0 && y%2 == 0) {
			cdn = 3;
		}else {
			cdn = 4;
		}
		
		// The arguments are in the same order as the template's placeholders: server, zoom, x, y.
		String url = String.format(URL, cdn, zoom , x , y );
		String server = System.getProperty("finder.server");
		return server == null ? url : server + url.substring(url.indexOf("/maptile"));
	}
	
	public static String getTileUrl(int x, int y, int zoom, MapType mapType) {
		// Return url from map service provider
		return getNokiaUrl(x , y, mapType, zoom);
	}
	
	/**
	 * Builds the quadkey by walking from the highest bit to the lowest, one digit per level: the x
	 * bit plus twice the y bit. For example, x=3, y=5, level 3 gives "213", and level 0 gives "".
	 */
	private static String tileXYToQuadKey(int tileX, int tileY, int levelOfDetail) {
		int mask;
	    StringBuilder quadKey = new StringBuilder();
	    for (int i = levelOfDetail; i > 0; i--) {
	        char digit = '0';
	        mask = 1 << (i-1);
	        if ((tileX & mask) != 0) {
	            digit++;
	        }
	        if ((tileY & mask) != 0) {
	            digit++;
	            digit++;
	        }
	        quadKey.append(digit);
	    }
	    return quadKey.toString();
	}	
}
