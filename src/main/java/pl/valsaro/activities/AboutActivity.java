/*
 * Shows the installed package's versionName and makes the links in the help text clickable through
 * LinkMovementMethod.
 */
package pl.valsaro.activities;

import android.app.Activity;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import pl.valsaro.proauto.R;

/**
 * The About tab: the app's version and the help link.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		try {
			// Flags 0 asks for the basic PackageInfo, which already carries versionName.
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.about_version)).setText(version);
		} catch (NameNotFoundException e) {
			// the own package is always installed
		}
		((TextView) findViewById(R.id.about_help_link)).setMovementMethod(LinkMovementMethod.getInstance());
	}
}
