/*
 * Shows short or long toasts from text or a string resource. The resource overloads resolve the
 * string through the context and pass it to the text overloads; the positioned variant goes
 * through a private helper that sets gravity before showing.
 */
package app.telmevia.zhiyu.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    /**
     * Toast.makeText needs a thread with a Looper; ALiPayUtils posts to the UI thread before
     * calling this.
     */
    public static void showShort(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showShort(Context context, int resId) {
        showShort(context, context.getString(resId));
    }

    public static void showShort(Context context, CharSequence text, int gravity, int xOffset, int yOffset) {
        show(context, text, Toast.LENGTH_SHORT, gravity, xOffset, yOffset);
    }

    public static void showShort(Context context, int resId, int gravity, int xOffset, int yOffset) {
        showShort(context, context.getString(resId), gravity, xOffset, yOffset);
    }

    public static void showLong(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void showLong(Context context, int resId) {
        showLong(context, context.getString(resId));
    }

    private static void show(Context context, CharSequence text, int duration, int gravity, int xOffset, int yOffset) {
        Toast toast = Toast.makeText(context, text, duration);
        // Set before show; the offsets are pixels measured from the edge the gravity picks.
        toast.setGravity(gravity, xOffset, yOffset);
        toast.show();
    }
}
