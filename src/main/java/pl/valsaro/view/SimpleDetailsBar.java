/*
 * Vertical bar with a title line and a details line that callers fill in through two setters.
 */
package pl.valsaro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.valsaro.proauto.R;

public class SimpleDetailsBar extends LinearLayout {

    private final TextView titleTextView;
    private final TextView detailsTextView;

    /**
     * With only the AttributeSet constructor, this bar is meant to be inflated from XML layouts.
     */
    public SimpleDetailsBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The orientation is set in code before inflation, so the layout's contents stack
        // vertically whatever the XML sets.
        setOrientation(LinearLayout.VERTICAL);

        // LayoutInflater.from works with any Context, unlike the Activity cast used in sibling
        // views.
        LayoutInflater.from(context).inflate(R.layout.simple_details_bar, this, true);

        titleTextView = (TextView) findViewById(R.id.simple_details_bar_title);
        detailsTextView = (TextView) findViewById(R.id.simple_details_bar_details);
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    public void setDetails(String details) {
        detailsTextView.setText(details);
    }
}
