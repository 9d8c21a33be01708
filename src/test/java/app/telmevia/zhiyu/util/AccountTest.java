/*
 * Calls the app's HTTP helpers in TaskUtils and HttpUtils directly against the stub server to
 * check sign-up, login and user info, no-network handling, multipart upload and download, logging
 * during voice login, and local image saving. register and login build the form fields the client
 * sends, including client id and secret from resources. They pass request a lambda that starts the
 * TaskUtils call with its callback, and request returns the resulting HttpResponse. Tests that
 * need an authorised call store a token with LoginUtils first.
 */
package app.telmevia.zhiyu.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.ServerTestCase;
import app.telmevia.zhiyu.activity.me.bean.User;
import stubserver.StubServer;

public class AccountTest extends ServerTestCase {

    private Activity activity;

    @Before
    public void setUp() {
        // A fresh host activity supplies the context and string resources for every call.
        activity = Robolectric.setupActivity(Activity.class);
    }

    private JSONObject register(String account) {
        Map<String, String> params = new HashMap<>();
        params.put("client_id", activity.getString(R.string.client_id));
        params.put("client_secret", activity.getString(R.string.client_secret));
        params.put("app_package", activity.getString(R.string.package_name));
        params.put("email", account);
        // Every field but email is fixed; the password "secret1" is what the later login uses.
        params.put("password", "secret1");
        params.put("name", "sysNamesys");
        params.put("gender", "f");
        params.put("province", "未填");
        params.put("city", "未填");
        params.put("birthday", "335548800");
        params.put("purpose", "结婚");
        // The reply body is read as JSON whether the server accepts or refuses, so callers read
        // its ok or error key.
        return (JSONObject) request(cb -> TaskUtils.httpPost(activity,
                UrlUtils.getUrl(activity, R.string.url_register, false), params, cb)).object;
    }

    private TaskUtils.HttpResponse login(String account, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("client_id", activity.getString(R.string.client_id));
        params.put("client_secret", activity.getString(R.string.client_secret));
        // This is a password grant, and the reply's access_token is what the tests store with
        // setToken.
        params.put("grant_type", "password");
        params.put("email", account);
        params.put("password", password);
        return request(cb -> TaskUtils.httpPost(activity,
                UrlUtils.getUrl(activity, R.string.url_login, false), params, cb));
    }

    private TaskUtils.HttpResponse userInfo() {
        return request(cb -> TaskUtils.httpGet(activity, UrlUtils.getUrl(activity, R.string.url_me_user_info), cb));
    }

    @Test
    public void registeredAccountLogsInAndGetsItsUserInfo() {
        assertEquals("Sign up success", register("new_user@zhiyu.test").getString("ok"));
        JSONObject token = (JSONObject) login("new_user@zhiyu.test", "secret1").object;
        LoginUtils.setToken(token.getString("access_token"));

        TaskUtils.HttpResponse response = userInfo();
        assertEquals(200, response.code);
        // toObject maps the reply onto the User bean, whose username must be the email used to
        // register.
        User user = TaskUtils.toObject((JSONObject) response.object, User.class);
        assertEquals("new_user@zhiyu.test", user.getUsername());
    }

    @Test
    public void refusalsOfTakenAccountWrongPasswordAndBadToken() {
        register("taken@zhiyu.test");
        assertEquals("Email already exists", register("taken@zhiyu.test").getString("error"));

        TaskUtils.HttpResponse wrong = login("taken@zhiyu.test", "not-it");
        // A wrong password may give no body at all or a body without access_token, and both are
        // accepted.
        assertTrue(wrong.object == null || ((JSONObject) wrong.object).getString("access_token") == null);

        LoginUtils.setToken("no-such-token");
        TaskUtils.HttpResponse info = userInfo();
        // An unknown token gives code -1 while the body is still a JSON object, just without a
        // username.
        assertEquals(-1, info.code);
        assertNull(((JSONObject) info.object).getString("username"));
    }

    @Test
    public void noNetworkCallsErrorWithoutRequesting() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // The array lets the anonymous callback record the code, and finish throws so that any
        // request reaching the server fails the test.
        int[] error = {0};
        TaskUtils.httpGet(activity, UrlUtils.getUrl(activity, R.string.url_me_user_info), new TaskUtils.Callback() {
            @Override
            public void finish(TaskUtils.HttpResponse response) {
                throw new AssertionError("requested without network");
            }

            @Override
            public void error(int e) {
                error[0] = e;
            }
        });
        // The -100 code and the network warning toast arrive synchronously, before any request is
        // made.
        assertEquals(-100, error[0]);
        assertEquals(activity.getString(R.string.network_warning), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void multipartUploadComesBackAsServedFile() throws Exception {
        LoginUtils.setToken("token-xiaoming");
        File image = File.createTempFile("avatar", ".png");
        // The bytes include a zero and 0x89, so any transfer that alters binary data would fail
        // the comparison.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3};
        Files.write(image.toPath(), bytes);

        TaskUtils.HttpResponse response = request(cb -> TaskUtils.httpMultiPost(activity,
                UrlUtils.getUrl(activity, R.string.url_upload), Collections.<String, String>emptyMap(),
                Collections.singletonMap("image", image), cb));
        String path = ((JSONObject) response.object).getString("filepath");
        // The filepath returned by the upload is fetched back and must match the bytes written.
        assertArrayEquals(bytes, HttpUtils.get(path));
    }

    @Test
    public void chatLoginKeepsTheVoicePasswordAndTokenOutOfTheLog() {
        LoginUtils.setToken("token-xiaoming");
        connectVoice(activity);
        JSONObject user = StubServer.shared().userById(1);
        // No log line written during voice login may contain user 1's voipPwd or subToken.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertTrue(!item.msg.contains(user.getString("voipPwd")) && !item.msg.contains(user.getString("subToken")));
        }
    }

    @Test
    public void emptyErrorReplyAndChineseMultipartTextArriveWhole() throws Exception {
        StubServer.shared().on("/empty-error", r -> new StubServer.Raw(500, "text/plain", new byte[0]));
        try {
            // An empty 500 reply must give a zero-length array; the route is removed in finally so
            // later tests don't see it.
            assertEquals(0, HttpUtils.get(StubServer.shared().base() + "/empty-error").length);
        } finally {
            StubServer.shared().routes.remove("/empty-error");
        }
        LoginUtils.setToken("token-xiaoming");
        HttpUtils.multiPost(UrlUtils.getUrl(activity, R.string.url_me_send_feedback), Collections.singletonMap("text", "反馈：很好用"),
                "image", "a.png", new byte[]{1, 2});
        List<JSONObject> feedbacks = StubServer.shared().table("feedbacks");
        // The newest feedback row must hold the Chinese text exactly as sent in the multipart
        // field.
        assertEquals("反馈：很好用", feedbacks.get(feedbacks.size() - 1).getString("text"));
    }

    @Test
    public void anUpdatePackageIsDownloadedWholeIntoTheAppsOwnFolder() throws Exception {
        LoginUtils.setToken("token-xiaoming");
        File apk = File.createTempFile("update", ".apk");
        byte[] bytes = {'P', 'K', 3, 4, 9, 8, 7};
        Files.write(apk.toPath(), bytes);
        // The package is uploaded first so that the stub serves it at the returned path.
        String path = ((JSONObject) request(cb -> TaskUtils.httpMultiPost(activity, UrlUtils.getUrl(activity, R.string.url_upload),
                Collections.<String, String>emptyMap(), Collections.singletonMap("image", apk), cb)).object).getString("filepath");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = HttpUtils.getFileFromServer(path, new ProgressDialog(activity));
        // The download must land directly in getFilesDir with identical bytes.
        assertEquals(activity.getFilesDir(), file.getParentFile());
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void anImageThatCannotBeWrittenGivesNoPath() throws Exception {
        String cate = "blocked";
        new File(ImageSDCard.SD_CARD).mkdirs();
        // A plain file with the category's name takes the folder's place, so the bitmap cannot be
        // written and saveBitmap returns null.
        new File(ImageSDCard.SD_CARD, cate).createNewFile();
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        assertNull(new ImageSDCard().saveBitmap(bitmap, "avatar", cate));
    }
}
