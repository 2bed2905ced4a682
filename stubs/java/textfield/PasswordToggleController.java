package textfield;

import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

/**
 * Stand-in for Material's PasswordToggleEndIconDelegate (renamed; not served here): the icon
 * shows or masks the password.
 */
public class PasswordToggleController {
    public final EditText passwordField;
    public boolean visible;

    public PasswordToggleController(EditText passwordField) {
        this.passwordField = passwordField;
    }

    /** Runs after the transformation was switched: keeps the icon state in step. */
    public void afterToggle() {
        this.visible = this.passwordField != null && !(this.passwordField.getTransformationMethod() instanceof PasswordTransformationMethod);
    }
}
