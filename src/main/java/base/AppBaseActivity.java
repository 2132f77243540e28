package base;

import android.app.Activity;

/** The app's base screen. */
public abstract class AppBaseActivity extends Activity {
}
