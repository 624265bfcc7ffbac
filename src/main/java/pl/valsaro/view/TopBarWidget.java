/*
 * Top bar holding a title in a custom typeface, whose text can come from an XML attribute at
 * inflation and be changed later through setTitle.
 */
package pl.valsaro.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import pl.valsaro.proauto.R;

public class TopBarWidget extends FrameLayout {

	private final TextView titleText;

	public TopBarWidget(Context context) {
		this(context, null);
	}

	/**
	 * The constructors chain down to the three-argument one, which does all the setup.
	 */
	public TopBarWidget(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TopBarWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The view must be created with an Activity context, or this cast throws.
		Activity inflatingContext = (Activity) getContext();
		LayoutInflater vi = inflatingContext.getLayoutInflater();
		vi.inflate(R.layout.top_bar_layout, this, true);
		titleText = (TextView) findViewById(R.id.top_bar_title);
		// The asset file name is written out here, whereas sibling views take theirs from
		// FinderApplication.
		Typeface tf = Typeface.createFromAsset(context.getAssets(),"TeleGroteskHal.ttf");
	    titleText.setTypeface(tf);
		// Built from code there are no attributes, so the title starts empty until setTitle is
		// called.
		if (attrs != null) {
			TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.top_bar);
			// getString returns null when the attribute is absent. The TypedArray must be recycled
			// after reading.
			titleText.setText(styledAttributes.getString(R.styleable.top_bar_title));
			styledAttributes.recycle();
		}

	}

	/**
	 * Replaces any title taken from XML.
	 */
	public final void setTitle(String title) {
		titleText.setText(title);
	}

}
