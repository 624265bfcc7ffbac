/*
 * Activity that only shows the gauges_test layout, with no further setup or state.
 */
package pl.valsaro.view.gauge;

import android.app.Activity;
import android.os.Bundle;

import pl.valsaro.proauto.R;

public class GaugesTestActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gauges_test);
	}
}
