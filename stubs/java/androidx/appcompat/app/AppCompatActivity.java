package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

/**
 * Stand-in for AndroidX's androidx.appcompat.app.AppCompatActivity (not served here): a plain
 * Activity with the activity-result registry of ComponentActivity.
 */
public class AppCompatActivity extends FragmentActivity {
}
