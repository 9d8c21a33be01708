package app.telmevia.zhiyu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import app.telmevia.zhiyu.util.CCPHelper;
import app.telmevia.zhiyu.util.TaskUtils;

import stubserver.StubServer;

/** Runs each test against the shared stub server, reset to its data file. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {

    @Before
    public void resetServer() {
        // Each test starts from the server's data file, so rows a test adds or changes never reach
        // the next one.
        StubServer.shared().reset();
    }

    /**
     * Original handlers of the paths failAt replaced. A null value means the path had none.
     */
    private final Map<String, StubServer.Handler> replaced = new HashMap<>();

    @After
    public void releaseVoice() {
        // Runs after every test, whether or not that test signed in.
        CCPHelper.getInstance().release();
        replaced.forEach((path, h) -> {
            // Puts back each replaced handler, or drops a route that failAt added.
            if (h == null) StubServer.shared().routes.remove(path); else StubServer.shared().on(path, h);
        });
    }

    /** Makes the server answer that path with its error object until this test ends. */
    public void failAt(String path) {
        // putIfAbsent keeps the first original, so calling failAt twice on one path still restores
        // the real handler.
        replaced.putIfAbsent(path, StubServer.shared().routes.get(path));
        StubServer.shared().on(path, r -> StubServer.err("500", "server error"));
    }

    /** Signs in to the voice service as the app does and waits for the device to connect. */
    public static void connectVoice(Activity activity) {
        // 0 means no callback yet, and the first nonzero status ends the wait.
        int[] status = {0};
        CCPHelper.getInstance().loginChat(activity, (s, msg) -> status[0] = s);
        await(() -> status[0] != 0);
        org.junit.Assert.assertEquals(CCPHelper.WHAT_ON_CONNECT, status[0]);
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) {
        // A wall-clock limit. Each pass runs every due main-looper task, and the sleep gives
        // background threads time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs a TaskUtils call and waits for the response it finishes with. */
    public static TaskUtils.HttpResponse request(Consumer<TaskUtils.Callback> call) {
        final TaskUtils.HttpResponse[] out = new TaskUtils.HttpResponse[1];
        call.accept(new TaskUtils.Callback() {
            @Override
            public void finish(TaskUtils.HttpResponse response) {
                out[0] = response;
            }

            @Override
            public void error(int error) {
                // Any error callback fails the request with its code.
                throw new AssertionError("error " + error);
            }
        });
        await(() -> out[0] != null);
        return out[0];
    }

    /** Waits for a dialog to show and returns it. */
    public static Dialog shownDialog() {
        // Only the latest dialog counts, so an earlier one still showing is ignored.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Picks an item of the list dialog that DialogUtils.choice shows. */
    public static void choose(int position) {
        ListView list = shownDialog().findViewById(app.telmevia.zhiyu.R.id.choiceListView);
        // Makes the list build its rows without a layout pass, so the click can reach a position.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
    }

    /** Scrolls the list as a finger would: rows up to visible shown of total, then at rest. */
    public static void scroll(ListView list, int visible, int total) {
        try {
            // Calls the app's private scroll listener directly. For example, scroll(list, 38, 40)
            // reports rows 0 to 37 of 40 shown, then an idle state.
            java.lang.reflect.Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
            f.setAccessible(true);
            AbsListView.OnScrollListener listener = (AbsListView.OnScrollListener) f.get(list);
            listener.onScroll(list, 0, visible, total);
            listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Pulls the view down by 300 pixels and lets go. */
    public static void pullDown(View view) {
        long t = SystemClock.uptimeMillis();
        // Down at y 100, moves to 200, 300 and 400, then a lift at 400: 300 px of travel, all with
        // one timestamp.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        for (int y = 200; y <= 400; y += 100) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 400, 0));
    }

    /** Runs the action with the device offline, then brings the network back. */
    public static void offline(Runnable action) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network reads as offline. The previous network, even if null, is put back
        // afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        action.run();
        shadowOf(cm).setActiveNetworkInfo(network);
    }
}
