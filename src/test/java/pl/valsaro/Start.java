/*
 * Prints the stub's URL, the class of the first screen the launcher opens, and each visible
 * TextView on that screen with its hint. It is a readable walk-through and makes no assertions.
 */
package pl.valsaro;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.valsaro.activities.MainTabActivity;

/**
 * The app's start (README): the stub server, then the launcher in its host, and what the first
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		System.out.println("fleet server stub: " + AppTestSupport.stub().url());
		MainTabActivity launcher = AppTestSupport.start(MainTabActivity.class, new Intent(Intent.ACTION_MAIN));
		Activity first = AppTestSupport.startNext(launcher);
		System.out.println("first screen: " + first.getClass().getSimpleName());
		print(first.getWindow().getDecorView());
	}

	/**
	 * Walks the view tree depth first. Visibility is checked only on TextViews, so a hidden
	 * ViewGroup is still walked and its visible text children are still printed. A hint is shown
	 * in brackets only when it is non-null.
	 */
	private static void print(View view) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			TextView text = (TextView) view;
			System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText()
					+ (text.getHint() == null ? "" : " [" + text.getHint() + "]"));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
