/*
 * Exercises the voice call screen end to end under Robolectric against the stub server: voice
 * sign-in, outgoing calls to a listed or server-picked expert, incoming calls, billing, rating and
 * refusals. signIn stores a token and user id "1" before each test and clears
 * HQApplication.isChatConnected, and call tests run connectVoice first. callExpert starts a call
 * through ExpertUtils, builds VoiceCallNewActivity from the intent that call started, and returns
 * once the connecting text shows. Later call states are reached by advancing the main looper clock
 * with idleFor. Stub server tables are read and changed directly, both to set up cases and to
 * check what the app sent.
 */
package app.telmevia.zhiyu.activity.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.hisun.phone.core.voice.DeviceListener;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.ServerTestCase;
import app.telmevia.zhiyu.application.HQApplication;
import app.telmevia.zhiyu.util.CCPHelper;
import app.telmevia.zhiyu.util.DialogUtils;
import app.telmevia.zhiyu.util.ExpertUtils;
import app.telmevia.zhiyu.util.LoginUtils;
import app.telmevia.zhiyu.util.UserUtils;
import stubserver.StubServer;

public class VoiceCallTest extends ServerTestCase {

    /**
     * Launching context for ExpertUtils; the intents it starts are read back from this activity's
     * shadow.
     */
    private Activity activity;

    @Before
    public void signIn() {
        // Set before the host activity is built; id 1 matches the userById(1) row used for the
        // account and balance checks.
        LoginUtils.setToken("token-xiaoming");
        UserUtils.setUserId("1");
        // Reset on every test so a flag left by an earlier test cannot carry over; the refusal
        // test depends on it being false.
        HQApplication.isChatConnected = false;
        activity = Robolectric.setupActivity(Activity.class);
    }

    private void connectVoice() {
        connectVoice(activity);
        // The flag is set by hand after connecting; the refusal test shows that a call attempted
        // before this point only raises a toast.
        HQApplication.isChatConnected = true;
    }

    private static JSONObject expert(int index) {
        return StubServer.shared().table("experts").get(index);
    }

    private static String state(Activity call) {
        return ((TextView) call.findViewById(R.id.callState)).getText().toString();
    }

    private static void idleFor(long millis) {
        // Runs any delayed main-thread messages that fall due within millis of looper time, which
        // is how the ringing and in-call states are reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Places a call to the given expert as the expert list does, and opens the call screen. */
    private VoiceCallNewActivity callExpert(JSONObject expert) {
        ExpertUtils.callExpert(activity, expert.getIntValue("id"), "", expert.getString("name"));
        // A one-element array lets the await lambda hand out the intent it found, since a lambda
        // cannot assign a local variable.
        Intent[] next = {null};
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        VoiceCallNewActivity call = Robolectric.buildActivity(VoiceCallNewActivity.class, next[0]).setup().get();
        // Returning only at the connecting state gives callers a common starting point, so their
        // idleFor(1000) and idleFor(2000) steps line up with the ringing and talking states.
        await(() -> state(call).equals(call.getString(R.string.voice_call_connecting)));
        return call;
    }

    @Test
    public void signingInFetchesTheVoipAccountAndConnects() {
        connectVoice();
        String account = StubServer.shared().userById(1).getString("voipAccount");
        assertEquals(account, CCPHelper.CLOOPEN_VA);
        assertNotNull(CCPHelper.getInstance().getDevice());
    }

    @Test
    public void callingAnExpertRingsTalksChargesAndRates() {
        connectVoice();
        JSONObject expert = expert(0);
        VoiceCallNewActivity call = callExpert(expert);
        assertEquals(expert.getString("name"), ((TextView) call.findViewById(R.id.username)).getText().toString());
        // One second after connecting the test expects the waiting text, and one second later the
        // in-call text.
        idleFor(1000);
        assertEquals(call.getString(R.string.voice_call_wait), state(call));
        idleFor(1000);
        assertEquals(call.getString(R.string.voice_call_ing), state(call));

        // Both toggles are read back from the device held by CCPHelper rather than from the
        // buttons, so each click has to reach the voice device.
        call.findViewById(R.id.mute).performClick();
        call.findViewById(R.id.handsfree).performClick();
        assertTrue(CCPHelper.getInstance().getDevice().getMuteStatus());
        assertTrue(CCPHelper.getInstance().getDevice().getLoudsSpeakerStatus());

        // Charging runs while the call is up; the test waits for user 1's balance on the stub
        // server to drop below 20 before hanging up.
        await(() -> StubServer.shared().userById(1).getDoubleValue("money") < 20);

        call.findViewById(R.id.hangup).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog rating = ShadowDialog.getLatestDialog();
        // The row count is taken before confirming, so once the count grows the new evaluation is
        // at this index.
        int evaluations = StubServer.shared().table("evaluations").size();
        rating.findViewById(R.id.btnConfirm).performClick();
        await(() -> StubServer.shared().table("evaluations").size() > evaluations);
        JSONObject evaluation = StubServer.shared().table("evaluations").get(evaluations);
        assertEquals(expert.getString("id"), evaluation.getString("expert_id"));
        assertTrue(call.isFinishing());
    }

    @Test
    public void ratingDialogOpensTheVoiceSettingsHelp() {
        connectVoice();
        VoiceCallNewActivity call = callExpert(expert(0));
        idleFor(2000);
        call.findViewById(R.id.hangup).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The notice in the rating dialog starts VoiceCallSettingActivity from the call screen,
        // and building it checks that the help screen opens with that intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.voice_setting_notice).performClick();
        Intent help = shadowOf(call).getNextStartedActivity();
        assertEquals(VoiceCallSettingActivity.class.getName(), help.getComponent().getClassName());
        Robolectric.buildActivity(VoiceCallSettingActivity.class, help).setup();
    }

    @Test
    public void randomCallDialsTheServersPickOrSaysNobodyIsOnline() {
        connectVoice();
        // Built with no extras, so no expert is named; the name label filling in shows that the
        // server's pick arrived.
        VoiceCallNewActivity call = Robolectric.buildActivity(VoiceCallNewActivity.class).setup().get();
        TextView name = call.findViewById(R.id.username);
        await(() -> name.getText().length() > 0);
        idleFor(2000);
        assertEquals(call.getString(R.string.voice_call_ing), state(call));

        // With every expert's status_free set to 3 the second screen gets no pick, shows a dialog,
        // and finishes when it is confirmed.
        for (JSONObject e : StubServer.shared().table("experts")) {
            e.put("status_free", 3);
        }
        VoiceCallNewActivity alone = Robolectric.buildActivity(VoiceCallNewActivity.class).setup().get();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        assertTrue(alone.isFinishing());
    }

    @Test
    public void incomingCallCanBeAcceptedOrRejected() {
        connectVoice();
        // The extras carry a call id, caller number and remote info, which make the screen open as
        // an incoming call with the accept button shown.
        Intent intent = new Intent(activity, VoiceCallNewActivity.class)
                .putExtra("com.ccp.phone.callid", "incoming-1")
                .putExtra("com.ccp.phone.caller", "8001000002")
                .putExtra("com.ccp.phone.remote", new String[]{"nickname=2"});
        VoiceCallNewActivity call = Robolectric.buildActivity(VoiceCallNewActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, call.findViewById(R.id.accept).getVisibility());
        call.findViewById(R.id.accept).performClick();
        // Idling without advancing the clock runs what the accept click posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(call.getString(R.string.voice_call_ing), state(call));
        assertEquals(View.GONE, call.findViewById(R.id.accept).getVisibility());

        // The same intent with a new call id gives a second incoming call; it is rejected and is
        // finishing after one second of looper time.
        intent.putExtra("com.ccp.phone.callid", "incoming-2");
        VoiceCallNewActivity rejected = Robolectric.buildActivity(VoiceCallNewActivity.class, intent).setup().get();
        rejected.findViewById(R.id.reject).performClick();
        idleFor(1000);
        assertTrue(rejected.isFinishing());
    }

    @Test
    public void cityPickerFillsTheAddress() {
        // The picker writes into the host activity's expertAddress view, so a bare TextView with
        // that id is set as the content.
        TextView address = new TextView(activity);
        address.setId(R.id.expertAddress);
        activity.setContentView(address);
        Dialog picker = DialogUtils.getChoiceCityDialog(activity);
        picker.show();
        ListView provinces = picker.findViewById(R.id.provinceListView);
        ListView cities = picker.findViewById(R.id.cityListView);
        // Robolectric creates list rows only on populateItems; clicking province 1 fills the city
        // list, and picking city 0 must copy its text and close the picker.
        shadowOf(provinces).populateItems();
        provinces.getChildAt(1).performClick();
        shadowOf(cities).populateItems();
        String city = (String) cities.getItemAtPosition(0);
        shadowOf(cities).performItemClick(0);
        assertEquals(city, address.getText().toString());
        assertFalse(picker.isShowing());
    }

    @Test
    public void callsRefusedWithoutVoiceServiceOrOnlineExpert() {
        ExpertUtils.callExpert(activity, expert(0).getIntValue("id"), "", "x");
        assertEquals("未登上语音通话服务器，请退出应用，重新登录", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        connectVoice();
        JSONObject offline = null;
        // Keeps the last expert in table order whose service_chat status is 3; this refusal
        // arrives asynchronously, so it is awaited rather than asserted.
        for (JSONObject e : StubServer.shared().table("experts")) {
            if (e.getJSONObject("service_chat").getIntValue("status") == 3) {
                offline = e;
            }
        }
        ExpertUtils.callExpert(activity, offline.getIntValue("id"), "", "x");
        await(() -> "对方不在线，请稍后再联系".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void usedUpBalanceEndsTheCall() {
        // Even with a zero balance the call reaches the in-call state, after which a dialog
        // holding the evaluate view appears.
        StubServer.shared().userById(1).put("money", 0);
        connectVoice();
        VoiceCallNewActivity call = callExpert(expert(0));
        idleFor(2000);
        assertEquals(call.getString(R.string.voice_call_ing), state(call));
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.evaluate));
    }

    @Test
    public void aDeclinedCallSaysSo() {
        connectVoice();
        VoiceCallNewActivity call = callExpert(expert(0));
        // Calls the failed-call callback on the shared CCPHelper directly with DECLINED; the
        // dialog must show the reject string.
        CCPHelper.getInstance().onMakeCallFailed("declined", DeviceListener.Reason.DECLINED);
        TextView message = shownDialog().findViewById(R.id.content);
        assertEquals(call.getString(R.string.voice_call_reject), message.getText().toString());
    }

    @Test
    public void aFailedBillingUpdateKeepsTheCallGoing() throws Exception {
        connectVoice();
        AtomicInteger updates = new AtomicInteger();
        failAt("/experts/update/sct");
        // Each billing update attempt is answered with a 500 and counted.
        StubServer.shared().on("/experts/update/sct", r -> StubServer.err("500", "server error " + updates.incrementAndGet()));
        VoiceCallNewActivity call = callExpert(expert(0));
        idleFor(2000);
        await(() -> updates.get() > 0);
        // A real sleep lets the failed reply be handled off the main thread, and the short idle
        // then runs whatever it posted; the call must still be in progress.
        Thread.sleep(300);
        idleFor(100);
        assertEquals(call.getString(R.string.voice_call_ing), state(call));
    }
}
