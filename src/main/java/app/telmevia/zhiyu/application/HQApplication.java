/*
 * Process-wide application object that, on start, keeps the application context and screen metrics
 * in static fields for code without a Context, and sets up the image loader with its default
 * configuration. The static flags hold process-wide status, starting false, and the server choice,
 * starting at PRODUCT.
 */
package app.telmevia.zhiyu.application;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class HQApplication extends Application {

    public enum Host {
        PRODUCT, HL, TEST
    }

    public static Host urlServer = Host.PRODUCT;

    public static boolean isChatConnected = false;

    public static boolean isExpertLogined = false;

    public static boolean IS_RUN_MESSAGE_SERVICE = false;

    public static DisplayMetrics DM;

    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        DM = getResources().getDisplayMetrics();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    /**
     * Null until onCreate has run; PreferenceUtil reads its preferences through this context.
     */
    public static Context getContext() {
        return mContext;
    }
}
