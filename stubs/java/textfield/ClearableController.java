package textfield;

import android.widget.AutoCompleteTextView;

/**
 * Stand-in for Material's DropdownMenuEndIconDelegate (renamed; not served here): the end icon
 * of an exposed dropdown field opens and closes the field's popup.
 */
public class ClearableController {
    public final AutoCompleteTextView textView;
    public boolean popupShowing;
    public boolean endIconChecked;
    public boolean tapPending;
    public long lastTapTime = Long.MAX_VALUE;

    public ClearableController(AutoCompleteTextView textView) {
        this.textView = textView;
    }

    /** The popup was shown or dismissed: the end icon follows it. */
    public void onPopupStateChanged(boolean showing) {
        this.endIconChecked = showing;
    }

    /** The end icon was clicked. */
    public void onClearPressed() {
        handleTap();
    }

    /** Toggles the popup, unless this tap only closed a popup that was just shown. */
    public void handleTap() {
        if (this.textView == null) {
            return;
        }
        if (this.tapPending && this.popupShowing) {
            this.popupShowing = false;
            this.endIconChecked = false;
            this.textView.dismissDropDown();
            return;
        }
        this.endIconChecked = !this.endIconChecked;
        if (this.endIconChecked) {
            this.textView.requestFocus();
            this.textView.showDropDown();
        } else {
            this.textView.dismissDropDown();
        }
        this.popupShowing = this.textView.isPopupShowing();
    }
}
