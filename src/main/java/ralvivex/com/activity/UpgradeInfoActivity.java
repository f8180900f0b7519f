package ralvivex.com.activity;

import android.support.v7.app.ActionBarActivity;

/**
 * Opened from the upgrade entry, which MainActivity adds only in STANDARD mode.
 */
public class UpgradeInfoActivity extends ActionBarActivity {
}
