package app.ui;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for AndroidX's androidx.appcompat.app.AlertDialog (renamed app.ui.AppDialog; not served
 * here): shows the title, message and custom view of its params.
 */
public class AppDialog extends ActionDialog {
    public final DialogParams params;

    public AppDialog(Context context, DialogParams params) {
        super(context);
        this.params = params;
        setCancelable(params.cancelable);
        if (params.onDismissListener != null) {
            setOnDismissListener(params.onDismissListener);
        }
        // Unlike the AlertDialog of AndroidX, this stub adds no buttons or icon. A lone custom
        // view becomes the whole content. Otherwise it builds a plain vertical layout with 24dp
        // padding and a 20sp title.
        if (params.title == null && params.message == null && params.contentView != null) {
            setContentView(params.contentView);
            return;
        }
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        if (params.title != null) {
            TextView title = new TextView(context);
            title.setText(params.title);
            title.setTextSize(20);
            root.addView(title);
        }
        if (params.message != null) {
            TextView message = new TextView(context);
            message.setText(params.message);
            root.addView(message);
        }
        if (params.contentView != null) {
            root.addView(params.contentView);
        }
        setContentView(root);
    }
}
