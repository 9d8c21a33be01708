/*
 * Walks through applying to become an expert, and editing an expert profile, under Robolectric
 * against the stub server. Each section screen is built from the intent the application screen
 * asked for, then filled and saved through its right-hand button. Its result is handed back so the
 * application screen can update its tips and submit button. A photo is taken by writing a small
 * file where the camera output is read, picking dialog choice 0 and answering the camera request,
 * plus a crop answer on the basic screen. Other tests cover validation toasts, failed uploads and
 * submits, recreated screens, prompts before leaving, service settings and call terms.
 */
package app.telmevia.zhiyu.activity.expert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.telmevia.zhiyu.MediaScanProvider;
import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.ServerTestCase;
import app.telmevia.zhiyu.activity.expert.bean.ExpertDetail;
import app.telmevia.zhiyu.util.ExpertUtils;
import app.telmevia.zhiyu.util.LoginUtils;
import app.telmevia.zhiyu.util.PreferenceUtil;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.UrlUtils;
import app.telmevia.zhiyu.util.UserUtils;
import stubserver.StubServer;

public class ExpertApplyTest extends ServerTestCase {

    /**
     * Written as the camera output file before each photo, so the picked image has content to
     * upload.
     */
    private static final byte[] PHOTO = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    @Before
    public void signIn() {
        LoginUtils.setToken("token-xiaoming");
        UserUtils.setUserId("1");
        MediaScanProvider.install();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Answers the next activity started for a result. */
    private static void answer(Activity activity, Intent data) {
        // Takes the oldest pending start-for-result and answers it with RESULT_OK and the given
        // data.
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(next.intent, Activity.RESULT_OK, data);
    }

    /** Takes a photo with the camera for the given image button and waits for its upload. */
    private static void takePhoto(Activity activity, int buttonId, String cameraFile) throws Exception {
        // The file must exist before the click, under the name the screen reads as camera output.
        Files.write(new File(Environment.getExternalStorageDirectory(), cameraFile).toPath(), PHOTO);
        activity.findViewById(buttonId).performClick();
        // Choice 0 is the camera path; galleryPickWithoutAPath uses choice 1 for the gallery.
        choose(0);
        // The camera answer carries no data; the picture is read from the written file.
        answer(activity, null);
        // Only the basic screen follows the camera with a crop, which is answered with an 8×8
        // bitmap.
        if (activity instanceof ExpertBasicActivity) {
            answer(activity, cropped());
        }
        // A tag on the button marks a finished upload.
        await(() -> activity.findViewById(buttonId).getTag() != null);
    }

    private static Intent cropped() {
        return new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
    }

    /** Opens a section from the application screen, fills it, saves it and hands the result back. */
    private interface Section {
        void fill(Activity activity) throws Exception;
    }

    /**
     * Builds the section from the very intent the application screen started, so its extras match.
     * The result is delivered with that start's request code and null data, so the application
     * screen's update cannot rest on result data.
     */
    private static void section(ExpertApplyActivity apply, int row, Section section) throws Exception {
        apply.findViewById(row).performClick();
        ShadowActivity.IntentForResult next = shadowOf(apply).getNextStartedActivityForResult();
        Activity activity = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(next.intent.getComponent().getClassName()), next.intent).setup().get();
        section.fill(activity);
        activity.findViewById(R.id.btnRight).performClick();
        // Saving must close the section; a validation failure would stop the test here.
        assertTrue(activity.isFinishing());
        shadowOf(apply).receiveResult(next.intent, next.requestCode, null);
    }

    @Test
    public void applyingInFourSectionsThenSubmitting() throws Exception {
        ExpertApplyActivity apply = Robolectric.setupActivity(ExpertApplyActivity.class);
        // Waits until the sections are loaded and the basic tip has text.
        await(() -> apply.findViewById(R.id.expertSubmit) != null && text(apply, R.id.expertBasicTip).length() > 0);
        section(apply, R.id.expertBasic, basic -> {
            type(basic, R.id.expertName, "赵敏");
            type(basic, R.id.expertNickname, "敏敏");
            type(basic, R.id.expertSex, "女");
            basic.findViewById(R.id.expertAddress).performClick();
            // The address dialog lists provinces; clicking the first opens a city dialog, and its
            // first city is picked.
            android.widget.ListView provinces = shownDialog().findViewById(R.id.provinceListView);
            shadowOf(provinces).populateItems();
            provinces.getChildAt(0).performClick();
            android.widget.ListView cities = shownDialog().findViewById(R.id.cityListView);
            shadowOf(cities).populateItems();
            shadowOf(cities).performItemClick(0);
            takePhoto(basic, R.id.expertAvatar, ExpertBasicActivity.AVATAR_JPG);
        });
        // Name, nickname, sex, address and avatar together make the basic section complete.
        assertEquals("完整", text(apply, R.id.expertBasicTip));
        section(apply, R.id.expertId, id -> {
            type(id, R.id.expertId, "110101199001011234");
            takePhoto(id, R.id.expertIdImg1, ExpertIdActivity.IMAGE);
            takePhoto(id, R.id.expertIdImg2, ExpertIdActivity.IMAGE);
        });
        section(apply, R.id.expertAptitude, aptitude -> {
            aptitude.findViewById(R.id.expertAptitudeName).performClick();
            choose(0);
            type(aptitude, R.id.expertAptitudeNo, "C-2015-0320");
            type(aptitude, R.id.expertAptitudeOrg, "人社部");
            type(aptitude, R.id.expertAptitudeTime, "2015-3-20");
            takePhoto(aptitude, R.id.expertAptitudeImg1, ExpertAptitudeActivity.IMAGE);
            takePhoto(aptitude, R.id.expertAptitudeImg2, ExpertAptitudeActivity.IMAGE);
        });
        // With three of four sections done, submit stays disabled until contact completes it.
        assertFalse(apply.findViewById(R.id.expertSubmit).isEnabled());
        section(apply, R.id.expertContact, contact -> {
            type(contact, R.id.expertPhone, "13812345678");
            type(contact, R.id.expertEmail, "zhao@example.com");
            type(contact, R.id.expertQQ, "12345");
        });
        assertTrue(apply.findViewById(R.id.expertSubmit).isEnabled());

        apply.findViewById(R.id.expertSubmit).performClick();
        // Submit asks for confirmation, and the screen closes after a successful create.
        shownDialog().findViewById(R.id.confirmOk).performClick();
        await(apply::isFinishing);

        // Reads the profile back through the app's own HTTP helper, asking for certificate data
        // too.
        JSONObject me = (JSONObject) request(cb -> TaskUtils.httpGet(apply,
                UrlUtils.getUrl(apply, R.string.url_experts_me) + "&cert=1", cb)).object;
        JSONObject expert = me.getJSONObject("expert");
        assertEquals("1", expert.getString("approve"));
        assertEquals("赵敏", expert.getString("name"));
        // The sex typed on the form is stored as the code f.
        assertEquals("f", expert.getString("gender"));
        assertTrue(expert.getString("avatar").contains("/files/"));
        assertEquals("13812345678", expert.getString("phone"));
        JSONObject stored = StubServer.shared().find("experts", "user_id", 1);
        // The cert date typed as 2015-3-20 is stored in seconds; × 1000 and formatted in the
        // default zone it must read 2015-03-20.
        long certTime = stored.getJSONObject("cert").getLongValue("cert_time");
        assertEquals("2015-03-20", new SimpleDateFormat("yyyy-MM-dd").format(new Date(certTime * 1000)));
    }

    @Test
    public void unfinishedSectionKeepsSubmitDisabled() throws Exception {
        ExpertApplyActivity apply = Robolectric.setupActivity(ExpertApplyActivity.class);
        await(() -> apply.findViewById(R.id.expertSubmit) != null && text(apply, R.id.expertBasicTip).length() > 0);
        // With only the name filled, the tip stays incomplete and submit disabled.
        section(apply, R.id.expertBasic, basic -> type(basic, R.id.expertName, "赵敏"));
        assertEquals("不完整", text(apply, R.id.expertBasicTip));
        assertFalse(apply.findViewById(R.id.expertSubmit).isEnabled());
    }

    @Test
    public void contactRefusesAnInvalidPhoneOrEmail() {
        ExpertContactActivity contact = Robolectric.setupActivity(ExpertContactActivity.class);
        // A five-digit phone is rejected first; with a valid phone the malformed email is rejected
        // next, and the screen stays open throughout.
        type(contact, R.id.expertPhone, "12345");
        contact.findViewById(R.id.btnRight).performClick();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        type(contact, R.id.expertPhone, "13812345678");
        type(contact, R.id.expertEmail, "not-an-email");
        contact.findViewById(R.id.btnRight).performClick();
        assertEquals("请输入正确的email", ShadowToast.getTextOfLatestToast());
        assertFalse(contact.isFinishing());
    }

    @Test
    public void failedUploadAsksToUploadAgain() throws Exception {
        ExpertIdActivity id = Robolectric.setupActivity(ExpertIdActivity.class);
        // The token is replaced after the screen is built, so only the upload request runs with it
        // and fails.
        LoginUtils.setToken("expired");
        Files.write(new File(Environment.getExternalStorageDirectory(), ExpertIdActivity.IMAGE).toPath(), PHOTO);
        Drawable shown = ((ImageButton) id.findViewById(R.id.expertIdImg1)).getDrawable();
        id.findViewById(R.id.expertIdImg1).performClick();
        choose(0);
        answer(id, null);
        await(() -> "上传错误，请重新上传".equals(ShadowToast.getTextOfLatestToast()));
        // A failed upload leaves no tag and restores the image the button showed before.
        assertEquals(null, id.findViewById(R.id.expertIdImg1).getTag());
        assertEquals(shown, ((ImageButton) id.findViewById(R.id.expertIdImg1)).getDrawable());
        // without a network the earlier image shows again as well
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        id.findViewById(R.id.expertIdImg1).performClick();
        choose(0);
        answer(id, null);
        // With no active network, the pick also falls back to the earlier image.
        assertEquals(shown, ((ImageButton) id.findViewById(R.id.expertIdImg1)).getDrawable());
    }

    /**
     * Each row holds a screen class and its two image buttons, so the same steps run on both image
     * screens.
     */
    private static final Object[][] IMAGE_SCREENS = {
            {ExpertIdActivity.class, R.id.expertIdImg1, R.id.expertIdImg2},
            {ExpertAptitudeActivity.class, R.id.expertAptitudeImg1, R.id.expertAptitudeImg2}};

    @Test
    public void uploadsInFlightKeepToTheirOwnButtons() throws Exception {
        Files.write(new File(Environment.getExternalStorageDirectory(), ExpertIdActivity.IMAGE).toPath(), PHOTO);
        for (Object[] screen : IMAGE_SCREENS) {
            Activity activity = Robolectric.setupActivity((Class<? extends Activity>) screen[0]);
            List<Runnable> uploads = new ArrayList<>();
            // Upload tasks are collected instead of run, so both uploads are pending before either
            // finishes; running them afterwards checks each result lands on its own button.
            ShadowPausedAsyncTask.overrideExecutor(uploads::add);
            for (int i = 1; i <= 2; i++) {
                activity.findViewById((int) screen[i]).performClick();
                choose(0);
                answer(activity, null);
            }
            uploads.forEach(Runnable::run);
            await(() -> activity.findViewById((int) screen[2]).getTag() != null);
            // The first button's tag ends with the uploaded name suffix and must differ from the
            // second's.
            assertTrue(((String) activity.findViewById((int) screen[1]).getTag()).endsWith("-image.jpg"));
            assertFalse(activity.findViewById((int) screen[1]).getTag().equals(activity.findViewById((int) screen[2]).getTag()));
        }
    }

    @Test
    public void pictureArrivingAfterTheScreenWasRecreated() throws Exception {
        Files.write(new File(Environment.getExternalStorageDirectory(), ExpertIdActivity.IMAGE).toPath(), PHOTO);
        for (Object[] screen : IMAGE_SCREENS) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) screen[0]).setup();
            c.get().findViewById((int) screen[2]).performClick();
            choose(0);
            // The camera intent is kept from before recreate; the result goes to the new instance,
            // which must still know which button asked and upload for it.
            Intent camera = shadowOf(c.get()).getNextStartedActivityForResult().intent;
            c.recreate();
            shadowOf(c.get()).receiveResult(camera, Activity.RESULT_OK, null);
            await(() -> c.get().findViewById((int) screen[2]).getTag() != null);
        }
    }

    @Test
    public void galleryPickWithoutAPath() {
        for (Object[] screen : IMAGE_SCREENS) {
            Activity activity = Robolectric.setupActivity((Class<? extends Activity>) screen[0]);
            activity.findViewById((int) screen[1]).performClick();
            choose(1);
            // A content URI that yields no file path must give the picking-error toast.
            answer(activity, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
            assertEquals("选择图片出错", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void cropWithoutAPicture() {
        ExpertBasicActivity basic = Robolectric.setupActivity(ExpertBasicActivity.class);
        // Three crop answers: no extras, a null bitmap extra, and no intent at all; each must give
        // the picking-error toast.
        for (Intent crop : new Intent[]{new Intent(), new Intent().putExtra("data", (Bitmap) null), null}) {
            // Reset so each case checks only its own toast.
            ShadowToast.reset();
            basic.findViewById(R.id.expertAvatar).performClick();
            choose(0);
            answer(basic, null);
            answer(basic, crop);
            assertEquals("选择图片出错", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void newPictureAfterASaveWithoutOneAsksBeforeLeaving() throws Exception {
        Object[][] screens = {{ExpertBasicActivity.class, R.id.expertAvatar, ExpertBasicActivity.AVATAR_JPG},
                {ExpertIdActivity.class, R.id.expertIdImg1, ExpertIdActivity.IMAGE},
                {ExpertAptitudeActivity.class, R.id.expertAptitudeImg1, ExpertAptitudeActivity.IMAGE}};
        for (Object[] screen : screens) {
            // First saves each screen without a picture; a new instance then takes one, and back
            // must ask before leaving instead of finishing.
            Robolectric.setupActivity((Class<? extends Activity>) screen[0]).findViewById(R.id.btnRight).performClick();
            Activity activity = Robolectric.setupActivity((Class<? extends Activity>) screen[0]);
            takePhoto(activity, (int) screen[1], (String) screen[2]);
            activity.onBackPressed();
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void profileWithoutAGenderStillBuildsTheForm() {
        LoginUtils.setToken("token-expert1");
        UserUtils.setUserId("3");
        // Expert 1 without a gender must still load and count the basic section complete.
        StubServer.shared().find("experts", "id", 1).remove("gender");
        ExpertApplyActivity apply = Robolectric.setupActivity(ExpertApplyActivity.class);
        await(() -> text(apply, R.id.expertBasicTip).length() > 0);
        assertEquals("完整", text(apply, R.id.expertBasicTip));
    }

    @Test
    public void contactTypedOverASaveWithoutItAsksBeforeLeaving() {
        // A stored contact marked complete but lacking a QQ; typing one makes back ask first.
        PreferenceUtil.getInstance().putString(UserUtils.getExpertContactKey(), "{\"isOk\":\"YES\"}");
        ExpertContactActivity contact = Robolectric.setupActivity(ExpertContactActivity.class);
        type(contact, R.id.expertQQ, "12345");
        contact.onBackPressed();
        assertFalse(contact.isFinishing());
    }

    @Test
    public void failedSubmitKeepsTheApplicationOpen() {
        // All four sections are stored complete so submit enables without filling screens; the
        // cert date uses the single-digit form.
        PreferenceUtil.getInstance().putString(UserUtils.getExpertBasicKey(), "{\"gender\":\"女\",\"isOk\":\"YES\"}");
        PreferenceUtil.getInstance().putString(UserUtils.getExpertIdCardKey(), "{\"isOk\":\"YES\"}");
        PreferenceUtil.getInstance().putString(UserUtils.getExpertAptitudeKey(), "{\"cert_time\":\"2015-3-20\",\"isOk\":\"YES\"}");
        PreferenceUtil.getInstance().putString(UserUtils.getExpertContactKey(), "{\"isOk\":\"YES\"}");
        failAt("/experts/create");
        ExpertApplyActivity apply = Robolectric.setupActivity(ExpertApplyActivity.class);
        await(() -> apply.findViewById(R.id.expertSubmit).isEnabled());
        apply.findViewById(R.id.expertSubmit).performClick();
        shownDialog().findViewById(R.id.confirmOk).performClick();
        await(() -> "提交失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(apply.isFinishing());
    }

    @Test
    public void failedProfileSaveCanBeSentAgain() {
        ExpertEditActivity edit = editProfile();
        failAt("/experts/create");
        edit.findViewById(R.id.btnRight).performClick();
        // After the failed save the right button becomes clickable again, so the profile can be
        // sent once more.
        await(() -> edit.findViewById(R.id.btnRight).isClickable());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void contactTakesAMobileNumberOfAnyCarrier() {
        ExpertContactActivity contact = Robolectric.setupActivity(ExpertContactActivity.class);
        // A number with a 177 prefix must pass validation and close the screen.
        type(contact, R.id.expertPhone, "17712345678");
        contact.findViewById(R.id.btnRight).performClick();
        assertTrue(contact.isFinishing());
    }

    /**
     * Fetches the signed-in expert's profile through the app's helper and maps its expert object
     * onto ExpertDetail.
     */
    private ExpertDetail myExpert(Activity activity) {
        JSONObject me = (JSONObject) request(cb -> TaskUtils.httpGet(activity,
                UrlUtils.getUrl(activity, R.string.url_experts_me), cb)).object;
        return TaskUtils.toObject("expert", me, ExpertDetail.class);
    }

    /**
     * Signs in as the expert, passes the fetched profile to the edit screen as an extra and fills
     * four fields; the plain Activity only serves as context for the request and intent.
     */
    private ExpertEditActivity editProfile() {
        LoginUtils.setToken("token-expert1");
        UserUtils.setUserId("3");
        Activity activity = Robolectric.setupActivity(Activity.class);
        Intent intent = new Intent(activity, ExpertEditActivity.class).putExtra("expert", myExpert(activity));
        ExpertEditActivity edit = Robolectric.buildActivity(ExpertEditActivity.class, intent).setup().get();
        type(edit, R.id.target, "成年人");
        type(edit, R.id.website, "http://example.com");
        type(edit, R.id.fee, "1元/分钟");
        type(edit, R.id.job, "婚姻家庭咨询师");
        return edit;
    }

    @Test
    public void editingAProfileWithoutANewPhoto() {
        ExpertEditActivity edit = editProfile();
        edit.findViewById(R.id.btnRight).performClick();
        // Saving starts the detail screen; the server keeps an empty avatar since none was chosen,
        // and approve reads 2.
        await(() -> shadowOf(edit).peekNextStartedActivity() != null);
        assertEquals(ExpertDetailActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        JSONObject stored = StubServer.shared().find("experts", "id", 1);
        assertEquals("婚姻家庭咨询师", stored.getString("job"));
        assertEquals("", stored.getString("avatar"));
        assertEquals("2", stored.getString("approve"));
    }

    @Test
    public void editingAProfileWithANewPhoto() {
        ExpertEditActivity edit = editProfile();
        edit.findViewById(R.id.avatar).performClick();
        // Item 0 of the avatar dialog, then the camera and crop answers, as in takePhoto.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        answer(edit, null);
        answer(edit, cropped());
        edit.findViewById(R.id.btnRight).performClick();
        await(() -> StubServer.shared().find("experts", "id", 1).getString("avatar").contains("/files/"));
    }

    @Test
    public void serviceSettingsArePosted() {
        LoginUtils.setToken("token-expert1");
        UserUtils.setUserId("3");
        ExpertUtils.setMyExpertId("1");
        Intent intent = new Intent().putExtra("level", "2");
        ExpertSettingActivity settings = Robolectric.buildActivity(ExpertSettingActivity.class, intent).setup().get();
        // Level 2 hides the first custom service row.
        assertEquals(View.GONE, settings.findViewById(R.id.customService1).getVisibility());
        JSONObject expert = StubServer.shared().find("experts", "id", 1);

        // Choice 0 on the online row sets server status 3 and changes the row's label.
        settings.findViewById(R.id.online).performClick();
        choose(0);
        await(() -> expert.getJSONObject("service_chat").getIntValue("status") == 3);
        assertEquals("离线", text(settings, R.id.online));
        // The free row toggles to 3 and then 1, and the last value is also stored locally.
        settings.findViewById(R.id.onlineFree).performClick();
        choose(0);
        await(() -> expert.getIntValue("status_free") == 3);
        settings.findViewById(R.id.onlineFree).performClick();
        choose(1);
        await(() -> expert.getIntValue("status_free") == 1);
        assertEquals("1", ExpertUtils.getOnlineStatusFree());
    }

    @Test
    public void paidCallTermsAndAnUnpaidRecharge() {
        ExpertUtils.setExpertId("1");
        // With 20.00 balance at 1.00 per minute the call time reads 20 / 1 = 20 minutes; the least
        // time shown is 5 minutes.
        Intent intent = new Intent().putExtra("evlts", "4.20");
        ExpertCallServiceActivity terms = Robolectric.buildActivity(ExpertCallServiceActivity.class, intent).setup().get();
        await(() -> text(terms, R.id.callTime).equals("20分钟"));
        assertEquals("1.00元/分钟", text(terms, R.id.fee));
        assertEquals("余额20.00元，可通话", text(terms, R.id.balance));
        assertEquals("5分钟", text(terms, R.id.leastTime));

        // Opened from the recharge button the dialog hides the current-amount row, and confirming
        // without payment gives the unfinished toast.
        terms.findViewById(R.id.recharge).performClick();
        android.app.Dialog recharge = shownDialog();
        assertEquals(View.GONE, recharge.findViewById(R.id.nowLl).getVisibility());
        recharge.findViewById(R.id.btnConfirm).performClick();
        await(() -> "充值未完成".equals(ShadowToast.getTextOfLatestToast()));

        // a balance under the least call time asks for the missing amount first
        LoginUtils.setToken("token-xiaohong");
        // User 2's balance buys 3 minutes; 5 minutes at 1 per minute cost 5, so submit opens the
        // dialog showing the current-amount row with the missing 5 − 3 = 2.
        UserUtils.setUserId("2");
        ExpertCallServiceActivity poor = Robolectric.buildActivity(ExpertCallServiceActivity.class, intent).setup().get();
        await(() -> text(poor, R.id.callTime).equals("3分钟"));
        poor.findViewById(R.id.submit).performClick();
        android.app.Dialog dialog = shownDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.nowLl).getVisibility());
        assertEquals("2元", ((CheckBox) dialog.findViewById(R.id.nowMoney)).getText().toString());
    }
}
