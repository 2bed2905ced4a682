package androidx.fragment.app;

import androidx.activity.ComponentActivity;

/**
 * Stand-in for AndroidX's FragmentActivity (renamed u_2; not served here); no fragments are used.
 */
public class u_2 extends ComponentActivity {
}
