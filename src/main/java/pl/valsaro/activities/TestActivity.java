/*
 * Displays the activity_server_error_full layout with no data or listeners attached.
 */
package pl.valsaro.activities;

import android.os.Bundle;

import pl.valsaro.proauto.R;

public class TestActivity extends LifecycleActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server_error_full);
	}

}
