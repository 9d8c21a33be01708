/*
 * Shows, hides or toggles the soft keyboard through InputMethodManager, using an EditText's window
 * token, or in closeAll the focused view of an Activity.
 */
package app.telmevia.zhiyu.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtils {

    public static void close(Context context, EditText et){
        InputMethodManager manager=(InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(et.getWindowToken(),0);
    }

    public static void open(Context context,EditText et){
        InputMethodManager manager=(InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is explicitly hidden, for example by close.
        manager.showSoftInput(et,InputMethodManager.SHOW_FORCED);
    }

    public static void toggle(Context context,EditText et){
        InputMethodManager manager=(InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Shows the keyboard with SHOW_FORCED if hidden, otherwise hides it, for et's window.
        manager.toggleSoftInputFromWindow(et.getWindowToken(),InputMethodManager.SHOW_FORCED,0);
    }
    
    public static void closeAll(Context context){
        InputMethodManager imm=(InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // For a Context that is not an Activity nothing happens, since only an Activity exposes a
        // focused view here.
        if(context instanceof Activity){
            View focus = ((Activity) context).getCurrentFocus();
            // no focused view means no window token to hide the keyboard from
            if (focus != null) {
                imm.hideSoftInputFromWindow(
                        focus.getWindowToken(),
                        0);
            }
        }
    }
}
