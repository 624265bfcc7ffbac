package pl.valsaro.activities;

import pl.valsaro.map.AbstractFinderMapActivity;

/**
 * The observed vehicles' live positions, as a list and on the map.
 */
public class ObservedVehiclesActivity extends AbstractFinderMapActivity {
}
