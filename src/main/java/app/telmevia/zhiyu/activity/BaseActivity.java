/*
 * Common base for the app's activities; adds nothing to Activity itself.
 */
package app.telmevia.zhiyu.activity;

import android.app.Activity;

public class BaseActivity extends Activity {
}
