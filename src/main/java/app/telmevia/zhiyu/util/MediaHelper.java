/*
 * Shared request codes for taking, selecting and cropping photos, plus one static Uri slot.
 */
package app.telmevia.zhiyu.util;

import android.net.Uri;

public class MediaHelper {

    public static final int REQUEST_CODE_TAKE_PHOTO = 1;

    public static final int REQUEST_CODE_SELECT_PHOTO = 2;

    public static final int REQUEST_CODE_CUT_PHOTO = 3;

    public static Uri tmpUri;

}
