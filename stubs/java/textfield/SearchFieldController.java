package textfield;

import android.view.View;
import android.widget.EditText;

/**
 * Stand-in for Material's ClearTextEndIconDelegate (renamed; not served here): the clear icon
 * empties the field; it shows while the field has text.
 */
public class SearchFieldController {
    public final EditText editText;
    public final View icon;
    public boolean iconVisible;

    public SearchFieldController(EditText editText, View icon) {
        this.editText = editText;
        this.icon = icon;
    }

    /** Runs after the field was cleared by the icon. */
    public void afterClear() {
        showIcon(false);
        if (this.editText != null) {
            this.editText.requestFocus();
        }
    }

    public void showIcon(boolean show) {
        this.iconVisible = show;
        if (this.icon != null) {
            this.icon.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
