/*
 * Drives the main screen and its tabs under Robolectric against the stub server. Each test starts
 * signed in as user 1 and switches message polling off afterwards. Helpers build the activity and
 * drain the main looper, switch tabs by clicking their radio buttons, reach the question pager's
 * per-tag page views by reflection, and read the class of the next started activity. Tests seed
 * stub-server tables or stored preferences first, then start a screen. They wait for asynchronous
 * loads with await, then check views, started intents, notifications and server-side state.
 */
package app.telmevia.zhiyu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.ServerTestCase;
import app.telmevia.zhiyu.activity.chat.ChatRecordActivity;
import app.telmevia.zhiyu.activity.chat.ChatRecordAdapter;
import app.telmevia.zhiyu.activity.chat.bean.ChatRecord;
import app.telmevia.zhiyu.activity.expert.ExpertApplyActivity;
import app.telmevia.zhiyu.activity.expert.ExpertSettingActivity;
import app.telmevia.zhiyu.activity.me.MeFragment;
import app.telmevia.zhiyu.activity.me.SettingActivity;
import app.telmevia.zhiyu.activity.me.WealthActivity;
import app.telmevia.zhiyu.activity.message.MessageFragment;
import app.telmevia.zhiyu.activity.message.MessageNewReplyActivity;
import app.telmevia.zhiyu.activity.message.SecyActivity;
import app.telmevia.zhiyu.activity.question.QuestionAdapter;
import app.telmevia.zhiyu.activity.question.QuestionEditActivity;
import app.telmevia.zhiyu.activity.question.QuestionPagerFragment;
import app.telmevia.zhiyu.activity.question.QuestionSearchActivity;
import app.telmevia.zhiyu.activity.question.QuestionTagActivity;
import app.telmevia.zhiyu.activity.voice.VoiceCallSettingActivity;
import app.telmevia.zhiyu.activity.welcome.WelcomeListActivity;
import app.telmevia.zhiyu.application.HQApplication;
import app.telmevia.zhiyu.service.ExpertReciever;
import app.telmevia.zhiyu.service.MessagesService;
import app.telmevia.zhiyu.util.ExpertUtils;
import app.telmevia.zhiyu.util.LoginUtils;
import app.telmevia.zhiyu.util.UserUtils;
import stubserver.StubServer;

public class MainScreenTest extends ServerTestCase {

    /**
     * Every test begins as user 1 with that user's token; tests acting as another user overwrite
     * both values before building any screen.
     */
    @Before
    public void signIn() {
        LoginUtils.setToken("token-xiaoming");
        UserUtils.setUserId("1");
    }

    /**
     * The static flag keeps the polling thread looping; clearing it after each test lets a thread
     * started in that test leave its loop instead of running on into the next test.
     */
    @After
    public void stopPolling() {
        HQApplication.IS_RUN_MESSAGE_SERVICE = false;
    }

    /**
     * Builds the activity through create, start and resume, then runs every task queued on the
     * main looper, so posted work has run before the caller inspects views.
     */
    private static MainActivity main() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Returns whichever fragment is attached to the tab container at the moment, so the result
     * changes after each open call.
     */
    private static Fragment tab(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.tabContent);
    }

    /**
     * Clicking the radio button only queues the fragment transaction; executing pending
     * transactions makes the new fragment current at once, and idling 100 ms lets short delayed
     * posts from the new tab run as well.
     */
    private static void open(MainActivity main, int tabId) {
        ((RadioButton) main.findViewById(tabId)).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Any reflection failure, such as a renamed field, is rethrown as an AssertionError so the
     * test fails at this point instead of carrying on with a null list.
     */
    @SuppressWarnings("unchecked")
    private static List<View> questionPages(QuestionPagerFragment fragment) {
        try {
            Field f = QuestionPagerFragment.class.getDeclaredField("mViewList");
            f.setAccessible(true);
            return (List<View>) f.get(fragment);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The page index equals the tag's index in the tags array; each page view holds its own list
     * whose adapter carries that tag's questions.
     */
    private static QuestionAdapter questions(QuestionPagerFragment fragment, int page) {
        View view = questionPages(fragment).get(page);
        return (QuestionAdapter) ((ListView) view.findViewById(R.id.questionList)).getAdapter();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Pops the next started intent, so two calls read two successive starts; when nothing was
     * started the null intent makes getComponent throw a NullPointerException.
     */
    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Whether the tab shows the icon with the red dot. */
    private static boolean dotted(MainActivity main, int tabId, int dotIcon) {
        // Index 1 of the compound drawables is the top one; comparing the resource it was created
        // from with the dot variant tells which icon the tab shows.
        return shadowOf(((TextView) main.findViewById(tabId)).getCompoundDrawables()[1]).getCreatedFromResId() == dotIcon;
    }

    @Test
    public void questionTabListsByTagWithQuoteAndTips() throws Exception {
        // A stored type-400 count of 2, standing in for polled data, is what the reply tip checked
        // below depends on.
        JSONObject reply = new JSONObject();
        reply.put("type", 400);
        reply.put("count", "2");
        app.telmevia.zhiyu.util.PreferenceUtil.getInstance().putString("MSG_400", reply.toJSONString());
        // Adds 20 copies of the first seeded question with ids 500 to 519; the later counts of 40
        // and 45 rely on these extra rows.
        List<JSONObject> asked = StubServer.shared().table("questions");
        for (int i = 0; i < 20; i++) {
            // Round-tripping through a JSON string makes a deep copy, so changing the id leaves
            // the original row untouched.
            JSONObject copy = JSONObject.parseObject(asked.get(0).toJSONString());
            copy.put("id", 500 + i);
            asked.add(copy);
        }
        MainActivity main = main();
        QuestionPagerFragment fragment = (QuestionPagerFragment) tab(main);
        View view = fragment.getView();
        await(() -> questions(fragment, 0).getCount() == 40 && view.findViewById(R.id.newQuestionTip).getVisibility() == View.VISIBLE);
        View firstPage = questionPages(fragment).get(0);
        // Scrolling near the end of the 40 rows triggers the next page, which grows the list to
        // 45.
        scroll(firstPage.findViewById(R.id.questionList), 38, 40);
        await(() -> questions(fragment, 0).getCount() == 45);
        // A pull-down refresh reloads from the first page, replacing the 45 rows with 40 again.
        pullDown(firstPage.findViewById(R.id.swipeContainer));
        await(() -> questions(fragment, 0).getCount() == 40);
        assertTrue(text(view, R.id.newQuestionTip).contains("18"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.replyQuestionTip).getVisibility());
        // A throwaway ListView serves as parent for getView; row 2 is rebuilt until its quote view
        // turns visible, since that view's state is only settled after the initial build.
        ListView list = new ListView(main);
        View quote = questions(fragment, 0).getView(2, null, list);
        await(() -> questions(fragment, 0).getView(2, null, list).findViewById(R.id.rhesis).getVisibility() == View.VISIBLE);
        assertTrue(quote != null);

        String[] tags = main.getResources().getStringArray(R.array.tags);
        // The tag's index in the resource array is the pager page to show; if the tag were
        // missing, indexOf would give -1 and the page lookup would fail.
        int emotion = java.util.Arrays.asList(tags).indexOf("情感");
        ((android.support.v4.view.ViewPager) view.findViewById(R.id.viewPager)).setCurrentItem(emotion);
        await(() -> questions(fragment, emotion).getCount() > 0);
        // Every question on that page must carry the tag, which shows the page was loaded for its
        // own tag.
        for (Object q : questions(fragment, emotion).getList()) {
            assertTrue(((app.telmevia.zhiyu.activity.question.bean.Question) q).getTag().contains("情感"));
        }

        view.findViewById(R.id.replyQuestionTip).performClick();
        assertEquals(MessageNewReplyActivity.class.getName(), started(main));
        // The new-question tip opens a screen with a fixed tag passed as the intentQuestionTag
        // extra.
        view.findViewById(R.id.newQuestionTip).performClick();
        assertEquals("等你答", shadowOf(main).getNextStartedActivity().getStringExtra("intentQuestionTag"));
    }

    @Test
    public void tabsSwitchAwayAndBackAndTheTitleButtonsOpenTheirScreens() {
        MainActivity main = main();
        // Visits each tab and returns to questions, so the question fragment's view is built a
        // second time.
        open(main, R.id.tabItemMessage);
        assertTrue(tab(main) instanceof MessageFragment);
        open(main, R.id.tabItemMe);
        assertTrue(tab(main) instanceof MeFragment);
        open(main, R.id.tabItemQuestion);
        assertTrue(tab(main) instanceof QuestionPagerFragment);
        // the tab's pages are built anew with its view, one per tag
        QuestionPagerFragment questionsAgain = (QuestionPagerFragment) tab(main);
        int tags = main.getResources().getStringArray(R.array.tags).length;
        assertEquals(tags, questionPages(questionsAgain).size());
        // Each rebuilt page either has no parent yet or belongs to the new view's pager; a page
        // still attached to an old view would fail here.
        for (View page : questionPages(questionsAgain)) {
            assertTrue(page.getParent() == null || page.getParent() == questionsAgain.getView().findViewById(R.id.viewPager));
        }

        View title = tab(main).getView();
        // Drops the starts caused by tab switching, so only clicks on the question tab's views are
        // collected below.
        shadowOf(main).clearNextStartedActivities();
        // Clicks every touchable view in the tab, not only the title buttons, so the checks below
        // only require the three expected screens to be among those started.
        for (View v : title.getTouchables()) {
            v.performClick();
        }
        List<String> opened = new java.util.ArrayList<>();
        Intent next;
        // Drains the queue of started intents; getNextStartedActivity returns null once it is
        // empty.
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            opened.add(next.getComponent().getClassName());
        }
        assertTrue(opened.contains(QuestionEditActivity.class.getName()));
        assertTrue(opened.contains(QuestionTagActivity.class.getName()));
        assertTrue(opened.contains(app.telmevia.zhiyu.activity.expert.FindExpertMainActivity.class.getName()));
    }

    @Test
    public void pollingBringsCountsAndTheMessageScreensShowThem() throws Exception {
        // An unread type-400 message for user 1 whose text is a JSON string nesting question 1;
        // the reply list later opens that question id.
        JSONObject answer = new JSONObject();
        answer.put("id", 900);
        answer.put("user_id", 1);
        answer.put("type", 400);
        answer.put("read", false);
        answer.put("created_at", 1423000000);
        answer.put("text", "{\"question\":{\"id\":\"1\",\"answer_count\":\"26\",\"content\":\"和男朋友总是因为小事吵架，该怎么沟通？\"}}");
        StubServer.shared().table("messages").add(answer);
        MainActivity main = main();
        // Builds the service without running its lifecycle, shortens the polling pause to 50 by
        // reflection, and only then calls onCreate so the short pause is in effect.
        MessagesService service = Robolectric.buildService(MessagesService.class).get();
        Field sleep = MessagesService.class.getDeclaredField("mSleep");
        sleep.setAccessible(true);
        sleep.setInt(service, 50);
        service.onCreate();
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polling has to both mark the message tab with the dot icon and post notification id 11.
        await(() -> dotted(main, R.id.tabItemMessage, R.drawable.tab_item_message_dot_selector)
                && shadowOf(nm).getNotification(11) != null);
        // Clearing the flag lets the polling thread leave its loop; waiting for the thread to die
        // keeps it from changing counts while the rest of the test checks them.
        HQApplication.IS_RUN_MESSAGE_SERVICE = false;
        Field thread = MessagesService.class.getDeclaredField("mMessageThread");
        thread.setAccessible(true);
        await(() -> {
            try {
                return !((Thread) thread.get(service)).isAlive();
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        View questionTab = tab(main).getView();
        await(() -> questionTab.findViewById(R.id.replyQuestionTip).getVisibility() == View.VISIBLE);

        open(main, R.id.tabItemMessage);
        View messages = tab(main).getView();
        assertEquals("2", text(messages, R.id.secretaryCount));
        // Opening the secretary clears both the tab's dot and the secretary count.
        messages.findViewById(R.id.secretary).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!dotted(main, R.id.tabItemMessage, R.drawable.tab_item_message_dot_selector));
        assertEquals(View.GONE, messages.findViewById(R.id.secretaryCount).getVisibility());
        // Building the secretary screen from the started intent gives it exactly the extras the
        // tab passed.
        SecyActivity secretary = Robolectric.buildActivity(SecyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView secyList = secretary.findViewById(R.id.secyListView);
        await(() -> secyList.getAdapter().getCount() == 2);

        messages.findViewById(R.id.chatRecord).performClick();
        ChatRecordActivity records = Robolectric.buildActivity(ChatRecordActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView recordList = records.findViewById(R.id.listView);
        // Checks for at least 3 records, so extra seeded rows do not break it.
        await(() -> recordList.getAdapter() != null && recordList.getAdapter().getCount() >= 3);

        open(main, R.id.tabItemQuestion);
        // Built with the extra that hides the reply tip; after the row click the question tab's
        // reply tip must be gone.
        MessageNewReplyActivity replies = Robolectric.buildActivity(MessageNewReplyActivity.class,
                new Intent().putExtra("hiddenReplyQuestionTip", true)).setup().get();
        ListView replyList = replies.findViewById(R.id.listView);
        await(() -> replyList.getAdapter().getCount() == 1);
        // The single reply row opens the question whose id came from the message text, passed on
        // as a string.
        replyList.performItemClick(replyList.getAdapter().getView(0, null, replyList), 0, 0);
        assertEquals("1", shadowOf(replies).getNextStartedActivity().getStringExtra("intentQuestionId"));
        assertEquals(View.GONE, tab(main).getView().findViewById(R.id.replyQuestionTip).getVisibility());
    }

    @Test
    public void meTabShowsTheUserAndOpensEachRow() {
        MainActivity main = main();
        open(main, R.id.tabItemMe);
        View me = tab(main).getView();
        // Waits until the profile load has filled money, question count and the expert button; the
        // remaining fields are asserted directly afterwards.
        await(() -> text(me, R.id.money).equals("20.00元") && text(me, R.id.questionCount).equals("13")
                && me.findViewById(R.id.btnExpertDetail).getVisibility() == View.VISIBLE);
        assertEquals("xiaoming@example.com", text(me, R.id.tvUsernameNoExpert));
        assertEquals("1", text(me, R.id.collectCount));
        assertEquals("3", text(me, R.id.goodFromMeCount));
        // User 1 is not an expert, so the expert data stays hidden and the button offers to apply.
        assertEquals(View.GONE, me.findViewById(R.id.expertData).getVisibility());
        assertEquals("申请成为顾问", text(me, R.id.btnExpertDetail));
        me.findViewById(R.id.btnExpertDetail).performClick();
        assertEquals(ExpertApplyActivity.class.getName(), started(main));
        me.findViewById(R.id.llIssue).performClick();
        Intent issued = shadowOf(main).getNextStartedActivity();
        assertEquals(QuestionSearchActivity.class.getName(), issued.getComponent().getClassName());
        // The question row opens search with type 2; the fallback of 0 would show the extra was
        // missing.
        assertEquals(2, issued.getIntExtra("questionSearchType", 0));
        me.findViewById(R.id.wealth).performClick();
        assertEquals(WealthActivity.class.getName(), started(main));
        me.findViewById(R.id.setting).performClick();
        assertEquals(SettingActivity.class.getName(), started(main));
    }

    @Test
    public void anApprovedExpertSeesIncomeAndSettings() {
        // Switches to the expert account before the screen is built, so its profile load runs as
        // that user.
        LoginUtils.setToken("token-expert1");
        UserUtils.setUserId("3");
        MainActivity main = main();
        open(main, R.id.tabItemMe);
        View me = tab(main).getView();
        await(() -> text(me, R.id.expertIncome).equals("1,234.50"));
        assertEquals(View.VISIBLE, me.findViewById(R.id.expertData).getVisibility());
        assertEquals("我的顾问主页", text(me, R.id.btnExpertDetail));
        me.findViewById(R.id.expertSetting).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(ExpertSettingActivity.class.getName(), settings.getComponent().getClassName());
        // The expert's level is handed on as a string extra.
        assertEquals("2", settings.getStringExtra("level"));
        me.findViewById(R.id.income).performClick();
        assertEquals("1,234.50", shadowOf(main).getNextStartedActivity().getStringExtra("income"));
    }

    @Test
    public void settingsChangePasswordShowVoiceHelpAndLogOut() {
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        settings.findViewById(R.id.btnChangePassword).performClick();
        // Entries that differ give the mismatch toast while the dialog stays open for a second
        // try.
        android.app.Dialog dialog = shownDialog();
        ((EditText) dialog.findViewById(R.id.dialogitem_settings_layout_new_password_edittext)).setText("abcdef");
        ((EditText) dialog.findViewById(R.id.dialogitem_settings_layout_new_password_again_edittext)).setText("abcdeg");
        dialog.findViewById(R.id.btnConfirm).performClick();
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.dialogitem_settings_layout_new_password_again_edittext)).setText("abcdef");
        dialog.findViewById(R.id.btnConfirm).performClick();
        // After a matching retry, the new password is written to the stub server's user 1.
        await(() -> "密码修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("abcdef", StubServer.shared().userById(1).getString("password"));

        settings.findViewById(R.id.btnVoiceCallSettion).performClick();
        assertEquals(VoiceCallSettingActivity.class.getName(), started(settings));
        // Logging out opens the welcome list with isLast set and empties the stored token.
        settings.findViewById(R.id.btnLoginOut).performClick();
        Intent welcome = shadowOf(settings).getNextStartedActivity();
        assertEquals(WelcomeListActivity.class.getName(), welcome.getComponent().getClassName());
        assertTrue(welcome.getBooleanExtra("isLast", false));
        assertEquals("", LoginUtils.getToken());
    }

    @Test
    public void aSecretaryNoticeFromAWeekAgoShowsItsDate() {
        // Seconds since the epoch one week ago: 7 × 24 × 3600 = 604800 seconds are subtracted.
        long sent = System.currentTimeMillis() / 1000 - 7 * 24 * 3600;
        // The secretary entry sits in preferences with its send time as a string of seconds.
        app.telmevia.zhiyu.util.PreferenceUtil.getInstance().putString("MSG_100", "{\"count\":\"1\",\"sended_at\":\"" + sent + "\"}");
        MainActivity main = main();
        open(main, R.id.tabItemMessage);
        // The expected text formats the same instant in milliseconds (seconds × 1000) in the
        // default time zone.
        String date = new java.text.SimpleDateFormat("MM-dd HH:mm", java.util.Locale.ENGLISH).format(new java.util.Date(sent * 1000));
        assertEquals(date, text(tab(main).getView(), R.id.secretaryTime));
    }

    @Test
    public void anExpertWhoLogsOutGoesOffline() {
        LoginUtils.setToken("token-expert1");
        UserUtils.setUserId("3");
        // Starts the expert with service status 1, so the logout's change to 3 can be observed.
        StubServer.shared().find("experts", "id", 1).getJSONObject("service_chat").put("status", 1);
        // Building the main screen as the expert schedules an alarm; the test waits for it before
        // logging out.
        AlarmManager am = (AlarmManager) main().getSystemService(Context.ALARM_SERVICE);
        await(() -> shadowOf(am).peekNextScheduledAlarm() != null);
        Robolectric.setupActivity(SettingActivity.class).findViewById(R.id.btnLoginOut).performClick();
        // Logging out must set status 3 on the server and leave no scheduled alarm.
        await(() -> StubServer.shared().find("experts", "id", 1).getJSONObject("service_chat").getIntValue("status") == 3);
        assertNull(shadowOf(am).peekNextScheduledAlarm());
    }

    @Test
    public void expertHeartbeatImeiAndBeingLoggedInElsewhere() {
        JSONObject expert = StubServer.shared().find("experts", "id", 1);
        // With a connected chat and online status 1 stored locally, one broadcast to the receiver
        // must move the server status from 3 back to 1.
        expert.getJSONObject("service_chat").put("status", 3);
        LoginUtils.setToken("token-expert1");
        HQApplication.isChatConnected = true;
        UserUtils.setIsExpert("y");
        ExpertUtils.setMyExpertId("1");
        ExpertUtils.setOnlineStatus("1");
        new ExpertReciever().onReceive(RuntimeEnvironment.getApplication(), new Intent());
        assertEquals(1, expert.getJSONObject("service_chat").getIntValue("status"));

        LoginUtils.setToken("token-xiaoming");
        MainActivity main = main();
        // The main screen sends the device IMEI and records that it did.
        await(() -> StubServer.shared().userById(1).getString("imei") != null && UserUtils.isSendImei());
        // With the IMEI removed on the server, a second main screen must not send it again, since
        // the sent flag is already set.
        StubServer.shared().userById(1).remove("imei");
        main();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(StubServer.shared().userById(1).getString("imei"));

        // The kicked-off broadcast shows its toast at once; the sign-out only follows after a
        // delay, so the looper is idled 3 seconds before the token is checked.
        main.sendBroadcast(new Intent("com.appjimu.INTENT_KICKEDOFF"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("您的账号在其他地方登录,程序即将退出", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("", LoginUtils.getToken());
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(1));
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("flag", 0));
    }

    @Test
    public void aDestroyedMessageServiceStopsPolling() throws Exception {
        ServiceController<MessagesService> controller = Robolectric.buildService(MessagesService.class);
        // The polling thread object already exists right after construction, so it is read before
        // create; after create and destroy it must stop.
        ReflectionHelpers.setField(controller.get(), "mSleep", 50);
        Thread polling = ReflectionHelpers.getField(controller.get(), "mMessageThread");
        controller.create().destroy();
        await(() -> !polling.isAlive());
    }

    @Test
    public void chatRecordsAskEachPageOnceAndKeepRowsAfterTheLastPage() {
        // Adds 20 copies of the first chat timing with ids 100 to 119; with these rows the first
        // page shows 21 and the second adds 3, for 24.
        List<JSONObject> timings = StubServer.shared().table("chat_timings");
        for (int i = 0; i < 20; i++) {
            JSONObject copy = (JSONObject) timings.get(0).clone();
            copy.put("id", 100 + i);
            timings.add(copy);
        }
        // Copy-on-write because the stub handler may record pages on a background thread while the
        // test reads the list.
        List<String> pages = new java.util.concurrent.CopyOnWriteArrayList<>();
        StubServer.Handler records = StubServer.shared().routes.get("/experts/chat/record");
        // Wraps the existing route to record each requested page before delegating; the finally
        // block restores the original handler for later tests.
        StubServer.shared().on("/experts/chat/record", r -> { pages.add(r.p("page")); return records.handle(r); });
        try {
            ChatRecordActivity activity = Robolectric.setupActivity(ChatRecordActivity.class);
            ListView list = activity.findViewById(R.id.listView);
            await(() -> list.getAdapter().getCount() == 21);
            // Scrolling to the end twice must still request page 2 only once, as the check for
            // pages 1 and 2 shows.
            scroll(list, 21, 21);
            scroll(list, 21, 21);
            await(() -> list.getAdapter().getCount() == 24);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            await(() -> activity.findViewById(R.id.listitem_footer_layout_loading_layout).getVisibility() == View.GONE);
            assertEquals(java.util.Arrays.asList("1", "2"), pages);
            // One more scroll past the last page asks for page 3, but its empty answer must
            // neither clear the 24 rows nor show the empty view.
            scroll(list, 24, 24);
            await(() -> pages.size() == 3 && activity.findViewById(R.id.listitem_footer_layout_loading_layout).getVisibility() == View.GONE);
            assertEquals(View.GONE, activity.findViewById(R.id.list_empty).getVisibility());
            assertEquals(24, list.getAdapter().getCount());
        } finally {
            StubServer.shared().on("/experts/chat/record", records);
        }
    }

    @Test
    public void chatRecordsAndRepliesWithoutNetworkStopTheSpinner() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection; both screens must then hide their refresh
        // spinner instead of leaving it running.
        shadowOf(cm).setActiveNetworkInfo(null);
        ChatRecordActivity activity = Robolectric.setupActivity(ChatRecordActivity.class);
        MessageNewReplyActivity replies = Robolectric.setupActivity(MessageNewReplyActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.refreshProgressBar).getVisibility());
        assertEquals(View.GONE, replies.findViewById(R.id.refreshProgressBar).getVisibility());
    }

    @Test
    public void aRecycledChatRecordRowShowsOnlyItsOwnRecord() {
        ChatRecordActivity activity = Robolectric.setupActivity(ChatRecordActivity.class);
        ChatRecordAdapter adapter = new ChatRecordAdapter(activity);
        // Row 0 has an avatar from a drawable URI plus a timing and time; row 1 is a blank record.
        ChatRecord called = new ChatRecord();
        called.setAvatar("drawable://" + R.drawable.ic_launcher);
        ChatRecord.ServiceChatTime time = new ChatRecord.ServiceChatTime();
        time.setTiming("5");
        time.setCreatedAt(1421100000);
        called.setServiceChatTime(time);
        adapter.add(called);
        adapter.add(new ChatRecord());
        ListView parent = new ListView(activity);
        View row = adapter.getView(0, null, parent);
        ImageView avatar = row.findViewById(R.id.avatar);
        // Waits until the first record's avatar has replaced the default image.
        await(() -> shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.sdk_ic_avatar);
        // Reusing the same row for the blank record must reset the avatar and clear both texts
        // rather than keep the first record's values.
        adapter.getView(1, row, parent);
        assertEquals(R.drawable.sdk_ic_avatar, shadowOf(avatar.getDrawable()).getCreatedFromResId());
        assertEquals("", text(row, R.id.timing));
        assertEquals("", text(row, R.id.time));
    }
}
