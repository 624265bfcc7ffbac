/*
 * Picks marker drawables from the app resources for a map group. It returns either a separate
 * engine-off marker or a numbered marker whose variant depends on the group size, each in focused
 * and unfocused forms. Every call loads the drawable through the stored Context.
 */
package pl.valsaro.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import pl.valsaro.proauto.R;

public class GroupIconFactory {

	private final Context context;
	
	/**
	 * A null context fails here rather than on the first icon request.
	 */
	public GroupIconFactory(final Context context) {
		Validator.throwIllegalArgumentExceptionIfNull(context, "context");
		this.context = context;
	}
	
	/**
	 * Returns the focused or the plain engine-off drawable; the group size plays no part here.
	 */
	public Drawable getIconEngineOff(final boolean focused) {
		final Drawable result;
		
		if(focused){
			result = context.getResources().getDrawable(R.drawable.group_marker_focused_engine_off);
		} else {
			result = context.getResources().getDrawable(R.drawable.group_marker_engine_off);
		}
		
		return result;
	}
	
	public Drawable getIconForGroup(final int groupSize, final boolean focused) {
		
		// A size of zero or below is rejected with an IllegalArgumentException that carries no
		// message.
		if (groupSize < 1) {
			throw new IllegalArgumentException();
		}
		
		final Drawable result;
		
		// Both switches give sizes 1 to 9 their own drawable, and size 1 uses the unnumbered
		// marker.
		if (focused) {
			switch (groupSize) {
				case 1:
					result = context.getResources().getDrawable(R.drawable.group_marker_focused);
					break;
				case 2:
					result = context.getResources().getDrawable(R.drawable.group_marker_focused_2);
					break;
				case 3:
					result = context.getResources().getDrawable(R.drawable.group_marker_focused_3);
					break;
				case 4:
					result = context.getResources().getDrawable(R.drawable.group_marker_focused_4);
					break;
				case 5:
					result = context.getResources().getDrawable(R.drawable.group_marker_focused_5);
					break;
				case 6:
					result = context.getResources().getDrawable(R.drawable.group_marker_focused_6);
					break;
				case 7:
					result = context.getResources().getDrawable(R.drawable.group_marker_focused_7);
					break;
				case 8:
					result = context.getResources().getDrawable(R.drawable.group_marker_focused_8);
					break;
				case 9:
					result = context.getResources().getDrawable(R.drawable.group_marker_focused_9);
					break;
				// Every size above 9 shares the 9plus drawable; for example, a focused group of 12
				// gets group_marker_focused_9plus.
				default:
					result = context.getResources().getDrawable(R.drawable.group_marker_focused_9plus);
					break;
			}
		} else {
			// Same mapping as the focused branch, using the unfocused drawables.
			switch (groupSize) {
				case 1:
					result = context.getResources().getDrawable(R.drawable.group_marker);
					break;
				case 2:
					result = context.getResources().getDrawable(R.drawable.group_marker_2);
					break;
				case 3:
					result = context.getResources().getDrawable(R.drawable.group_marker_3);
					break;
				case 4:
					result = context.getResources().getDrawable(R.drawable.group_marker_4);
					break;
				case 5:
					result = context.getResources().getDrawable(R.drawable.group_marker_5);
					break;
				case 6:
					result = context.getResources().getDrawable(R.drawable.group_marker_6);
					break;
				case 7:
					result = context.getResources().getDrawable(R.drawable.group_marker_7);
					break;
				case 8:
					result = context.getResources().getDrawable(R.drawable.group_marker_8);
					break;
				case 9:
					result = context.getResources().getDrawable(R.drawable.group_marker_9);
					break;
				default:
					result = context.getResources().getDrawable(R.drawable.group_marker_9plus);
					break;
			}
		}
		
		return result;
	}

}
