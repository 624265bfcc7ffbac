/*
 * Header row for a category in a list, showing the category name in the app's common typeface next
 * to an icon bitmap.
 */
package pl.valsaro.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.valsaro.FinderApplication;
import pl.valsaro.proauto.R;

public class CategoryHeaderListRow extends LinearLayout {

    private final TextView header;
    private final ImageView categoryIcon;

    /**
     * There is only a Context constructor, so this row is built in code rather than inflated from
     * XML layouts, which need the AttributeSet constructor.
     */
    public CategoryHeaderListRow(Context context) {
        super(context);
        LayoutInflater vi = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        vi.inflate(R.layout.category_header_row, this, true);
        header = (TextView) findViewById(R.id.category_header_row_header);
        // The typeface is loaded from assets each time a row is constructed.
        Typeface tf = Typeface.createFromAsset(context.getAssets(),FinderApplication.TypeFaceCommon);
        header.setTypeface(tf);
        categoryIcon = (ImageView) findViewById(R.id.category_header_row_icon);

    }

    public void setHeaderText(String text) {
        header.setText(text);
    }

    public void setIcon(Bitmap bitmap) {
        categoryIcon.setImageBitmap(bitmap);
    }

}
