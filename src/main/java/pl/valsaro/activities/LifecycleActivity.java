package pl.valsaro.activities;

import android.app.Activity;

/**
 * Base class of the app's own screens.
 */
public class LifecycleActivity extends Activity {
}
