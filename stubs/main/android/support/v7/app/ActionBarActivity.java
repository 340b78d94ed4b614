/*
 * Stand-in for the support library's ActionBarActivity, which Maven Central does not serve:
 * a platform Activity whose support action bar is the platform action bar.
 */
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;

public class ActionBarActivity extends Activity {

    /**
     * Returns the platform ActionBar here, unlike AppCompat, which returns its own support
     * ActionBar.
     */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
