/*
 * Editor action listener that hides the soft keyboard when a text field reports a done, go, next,
 * search or unspecified action, and reports the action as handled only then.
 */
package pl.valsaro.view;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import pl.valsaro.utils.SoftInput;

public class FilterEditTextActionListener implements TextView.OnEditorActionListener {

    private final Context context;

    public FilterEditTextActionListener(Context context) {
        this.context = context;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean hide = false;
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
            case EditorInfo.IME_ACTION_GO:
            case EditorInfo.IME_ACTION_NEXT:
            case EditorInfo.IME_ACTION_SEARCH:
            // IME_NULL is the id the framework passes when the Enter key triggers the action, so
            // hardware Enter also hides the keyboard.
            case EditorInfo.IME_NULL:
                hide = true;
                break;
            default:
                break;

        }
        if (hide) {
            SoftInput.hideSoftInput(v, context);

        }

        // Returning true consumes the action so the default handling does not run; other action
        // ids return false and are left to it.
        return hide;
    }

}
