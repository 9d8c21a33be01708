/*
 * Common base for the app's fragments; adds nothing to the support Fragment.
 */
package app.telmevia.zhiyu.activity;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
