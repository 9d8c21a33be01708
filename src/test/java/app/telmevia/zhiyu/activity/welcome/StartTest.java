/*
 * Drives app start-up from SplashActivity against the stub server: the first-run welcome pages and
 * sign-up, login, saved sessions with and without a network or a version reply, per-user IMEI
 * reporting, and the update offer. splash() builds the splash screen, runs one second of looper
 * time and returns the intent it started. Tests check that intent's target class and usually build
 * the next screen from it. welcomeOnLoginPage moves the welcome pager to its last page, where the
 * account fields and the login and register buttons are. Each scenario sets the stored token or
 * stub data first and reads them back afterwards.
 */
package app.telmevia.zhiyu.activity.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.ServerTestCase;
import app.telmevia.zhiyu.activity.MainActivity;
import app.telmevia.zhiyu.activity.SplashActivity;
import app.telmevia.zhiyu.activity.login.RegisterActivity;
import app.telmevia.zhiyu.activity.me.SettingActivity;
import app.telmevia.zhiyu.util.LoginUtils;
import stubserver.StubServer;

public class StartTest extends ServerTestCase {

    /** Opens the splash screen and waits for the screen it opens next. */
    private static Intent splash() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // The splash forwards only after a delay, so a second of looper time runs first; peek
        // leaves the intent queued so getNextStartedActivity can take it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    private static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private static WelcomeListActivity welcomeOnLoginPage(Intent intent) {
        WelcomeListActivity welcome = Robolectric.buildActivity(WelcomeListActivity.class, intent).setup().get();
        ViewPager pager = welcome.findViewById(R.id.welcomePager);
        // The last page index is the count minus one, so 3 pages give item 2; false skips the
        // scroll animation, and the idle runs the page change.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        return welcome;
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    @Test
    public void firstStartGoesThroughWelcomeAndSignUpToTheMainScreen() {
        Intent welcomeIntent = splash();
        assertEquals(WelcomeListActivity.class.getName(), target(welcomeIntent));
        WelcomeListActivity welcome = welcomeOnLoginPage(welcomeIntent);
        welcome.findViewById(R.id.btnRegister).performClick();
        assertTrue(welcome.isFinishing());
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
                shadowOf(welcome).getNextStartedActivity()).setup().get();

        // The handler is called directly with a null view; it is tried in turn with empty fields,
        // a 3-character password, an account containing a space, an existing account, and finally
        // a new account.
        register.onBtnFinishPressed(null);
        assertEquals(register.getString(R.string.login_account_or_password_is_empty), ShadowToast.getTextOfLatestToast());
        type(register, R.id.etAccount, "newcomer@zhiyu.test");
        type(register, R.id.etPassword, "123");
        register.onBtnFinishPressed(null);
        assertEquals("请正确填写6~16位的数字或英文字母密码", ShadowToast.getTextOfLatestToast());
        type(register, R.id.etAccount, "new comer");
        type(register, R.id.etPassword, "secret1");
        register.onBtnFinishPressed(null);
        // The toast ends with the offending character, here the space.
        assertEquals("包含非法字符： ", ShadowToast.getTextOfLatestToast());
        type(register, R.id.etAccount, "xiaoming@example.com");
        register.onBtnFinishPressed(null);
        // The taken-account refusal comes from the server, so it is awaited rather than read at
        // once.
        await(() -> "用户已存在，请换个帐号".equals(ShadowToast.getTextOfLatestToast()));

        type(register, R.id.etAccount, "newcomer@zhiyu.test");
        register.onBtnFinishPressed(null);
        await(() -> shadowOf(register).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), target(shadowOf(register).getNextStartedActivity()));
        // A successful sign-up opens MainActivity and leaves a non-empty stored token.
        assertTrue(LoginUtils.getToken().length() > 0);
    }

    @Test
    public void loginFromTheWelcomeScreen() {
        WelcomeListActivity welcome = welcomeOnLoginPage(new Intent().putExtra("isLast", true));
        ViewPager pager = welcome.findViewById(R.id.welcomePager);
        assertEquals(pager.getAdapter().getCount() - 1, pager.getCurrentItem());
        welcome.findViewById(R.id.btnLogin).performClick();
        assertEquals(welcome.getString(R.string.login_account_or_password_is_empty), ShadowToast.getTextOfLatestToast());
        type(welcome, R.id.etAccount, "xiaoming@example.com");
        type(welcome, R.id.etPassword, "wrong-password");
        welcome.findViewById(R.id.btnLogin).performClick();
        // The wrong-password reply is asynchronous and is checked against the error string
        // resource.
        await(() -> welcome.getString(R.string.login_account_or_password_is_error).equals(ShadowToast.getTextOfLatestToast()));
        type(welcome, R.id.etPassword, "123456");
        welcome.findViewById(R.id.btnLogin).performClick();
        await(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), target(shadowOf(welcome).getNextStartedActivity()));
        // A successful login stores the matched stub account's id, "1".
        assertEquals("1", app.telmevia.zhiyu.util.UserUtils.getUserId());
    }

    @Test
    public void aSavedSessionOpensTheMainScreenOrIsCleared() {
        LoginUtils.setToken("token-xiaoming");
        assertEquals(MainActivity.class.getName(), target(splash()));
        // An unknown token sends start-up to the welcome screen and resets the stored token to the
        // empty string.
        LoginUtils.setToken("expired");
        assertEquals(WelcomeListActivity.class.getName(), target(splash()));
        assertEquals("", LoginUtils.getToken());
    }

    @Test
    public void aSavedSessionStartsWithoutNetworkOrAVersionReply() {
        LoginUtils.setToken("token-xiaoming");
        // The original handler is restored in finally so later tests get a normal version reply
        // even if the assertion fails; the 502 HTML body stands for an unusable reply.
        StubServer.Handler version = StubServer.shared().routes.get("/app/versions/latest");
        StubServer.shared().on("/app/versions/latest", r -> new StubServer.Raw(502, "text/html", "<html>Bad Gateway</html>".getBytes()));
        try {
            assertEquals(MainActivity.class.getName(), target(splash()));
        } finally {
            StubServer.shared().on("/app/versions/latest", version);
        }
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the saved session still opens the main screen and the token is
        // kept.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(MainActivity.class.getName(), target(splash()));
        assertEquals("token-xiaoming", LoginUtils.getToken());
    }

    @Test
    public void eachUserWhoLogsInOnTheDeviceSendsTheImei() {
        Intent welcomeIntent = new Intent().putExtra("isLast", true);
        String[][] users = {{"xiaoming@example.com", "123456"}, {"xiaohong@example.com", "654321"}};
        // Logs users 1 and 2 in one after another; building MainActivity lets that user's IMEI
        // reach the stub, and logging out from settings yields the welcome intent for the next
        // pass.
        for (int i = 0; i < users.length; i++) {
            WelcomeListActivity welcome = welcomeOnLoginPage(welcomeIntent);
            type(welcome, R.id.etAccount, users[i][0]);
            type(welcome, R.id.etPassword, users[i][1]);
            welcome.findViewById(R.id.btnLogin).performClick();
            await(() -> shadowOf(welcome).peekNextStartedActivity() != null);
            Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup();
            // A final copy of the index is needed for the await lambda.
            int id = i + 1;
            await(() -> StubServer.shared().userById(id).getString("imei") != null);
            SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
            settings.findViewById(R.id.btnLoginOut).performClick();
            welcomeIntent = shadowOf(settings).getNextStartedActivity();
        }
    }

    @Test
    public void aNewerVersionOffersTheUpdate() {
        // Raising the stub's latest version to "12" makes the splash offer an update, which the
        // dialog renders as the text asserted below.
        StubServer.shared().data.getJSONObject("version").put("version", "12");
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog dialog = shownDialog();
        assertEquals("1.2版", ((TextView) dialog.findViewById(R.id.update_version)).getText().toString());
        assertEquals(StubServer.shared().data.getJSONObject("version").getString("logs"),
                ((TextView) dialog.findViewById(R.id.logs)).getText().toString());
        // Cancelling the update finishes the splash.
        dialog.findViewById(R.id.btn_quxiao).performClick();
        assertTrue(splash.isFinishing());

        // External storage is reported as mounted before the second splash so that accepting can
        // enqueue a download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SplashActivity again = Robolectric.setupActivity(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog update = shownDialog();
        update.findViewById(R.id.btn_queren).performClick();
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // downloadId is read by reflection to find the enqueued request; its destination must be
        // under the app's external files folder, and the splash stays open.
        long id = (Long) ReflectionHelpers.getField(again, "downloadId");
        assertTrue(shadowOf(shadowOf(dm).getRequest(id)).getDestination().getPath().startsWith(again.getExternalFilesDir(null).getPath()));
        assertTrue(!again.isFinishing());
    }
}
