package pl.valsaro.map;

/**
 * Type of viewed map.
 */
public enum MapType {
	
	/**
	 * Road map.
	 */
	SCHEMATIC,
	
	/**
	 * Only satellite image.
	 */
	SATTELITE,
	
	/**
	 * Satellite with road map.
	 */
	HYBRID
}
