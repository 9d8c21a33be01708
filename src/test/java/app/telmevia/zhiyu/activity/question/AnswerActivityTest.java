/*
 * Drives the answer page of a question through Robolectric against the shared stub server. Each
 * test opens AnswerActivity with a question id and waits until the answers and the question text
 * have loaded. It then clicks, types or scrolls, and checks both the adapter's Answer beans and
 * rows in the stub server's tables. The stub tables are shared and mutable, so seeding happens
 * before the activity is opened, and counts are taken just before the action they measure. Setup
 * signs in as user 2 and connects voice to a plain host activity before every test.
 */
package app.telmevia.zhiyu.activity.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.ServerTestCase;
import app.telmevia.zhiyu.activity.question.bean.Answer;
import app.telmevia.zhiyu.util.LoginUtils;
import app.telmevia.zhiyu.util.UserUtils;
import app.telmevia.zhiyu.widget.pullrefresh.PullToRefreshView;
import stubserver.StubServer;

public class AnswerActivityTest extends ServerTestCase {

    /**
     * The activity under test; lambdas passed to await read this field, so each test assigns it
     * before waiting on it.
     */
    private AnswerActivity page;

    /**
     * Runs before each test, so every test acts as user 2 with this token; tests that compare user
     * ids against "2" or "1" depend on it.
     */
    @Before
    public void openQuestion() {
        LoginUtils.setToken("token-xiaohong");
        UserUtils.setUserId("2");
        connectVoice(Robolectric.setupActivity(Activity.class));
    }

    /**
     * Builds and fully sets up the activity with the question id extra, then waits until the list
     * holds at least one answer and the question text is non-empty, so callers never read the
     * empty views of a page still loading.
     */
    private AnswerActivity open(String questionId) {
        Intent intent = new Intent().putExtra("intentQuestionId", questionId);
        AnswerActivity activity = Robolectric.buildActivity(AnswerActivity.class, intent).setup().get();
        await(() -> adapter(activity).getCount() > 0 && text(activity, R.id.tvContent).length() > 0);
        return activity;
    }

    /**
     * The list's adapter is a HeaderViewListAdapter wrapping the AnswerAdapter, so the cast chain
     * depends on the list keeping that wrapping; the wrapped adapter is where the Answer beans
     * live.
     */
    private static AnswerAdapter adapter(AnswerActivity activity) {
        ListView list = activity.findViewById(R.id.answerlistView);
        return (AnswerAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /**
     * Searches the list first, so ids inside its header rows are found there, and falls back to
     * the whole activity; the found view must be a TextView or the cast throws.
     */
    private static String text(AnswerActivity activity, int id) {
        ListView list = activity.findViewById(R.id.answerlistView);
        View view = list.findViewById(id) != null ? list.findViewById(id) : activity.findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** A row of the answer list as the list would show it. */
    private static View row(AnswerActivity activity, int position) {
        ListView list = activity.findViewById(R.id.answerlistView);
        return adapter(activity).getView(position, null, list);
    }

    /**
     * Keeps the table's order, and posted answers are appended to the table, so tests find a new
     * answer at the index equal to the earlier count.
     */
    private static List<JSONObject> answersOf(int questionId) {
        List<JSONObject> answers = new java.util.ArrayList<>();
        for (JSONObject a : StubServer.shared().table("answers")) {
            if (a.getIntValue("question_id") == questionId) {
                answers.add(a);
            }
        }
        return answers;
    }

    /** Adds copies of the third answer to question 1, floors 26 up to last. */
    private static void seedAnswers(int last) {
        List<JSONObject> answers = StubServer.shared().table("answers");
        for (int i = 26; i <= last; i++) {
            // Round-tripping through JSON gives an independent copy instead of sharing
            // answers.get(2); for last 45 this adds floors 26 to 45, twenty answers with ids 1026
            // to 1045.
            JSONObject copy = JSONObject.parseObject(answers.get(2).toJSONString());
            copy.put("id", 1000 + i);
            copy.put("question_id", 1);
            copy.put("floor", "" + i);
            answers.add(copy);
        }
    }

    /**
     * Fills the reply box and presses send; checks the activity makes on the text show up as
     * toasts read afterwards from ShadowToast.
     */
    private void reply(AnswerActivity activity, String text) {
        ((TextView) activity.findViewById(R.id.etReply)).setText(text);
        activity.findViewById(R.id.btnReply).performClick();
    }

    @Test
    public void questionPageListsAnswersSortedPagedAndByTheAsker() throws Exception {
        // Together with the 25 answers already stored for question 1 this gives 45, so the first
        // page shows 40 with the newest floor, 45, on top.
        seedAnswers(45);
        page = open("1");
        assertEquals("和男朋友总是因为小事吵架，该怎么沟通？", text(page, R.id.tvContent));
        await(() -> adapter(page).getCount() == 40);
        assertEquals("45", adapter(page).getList().get(0).getFloor());

        // Scrolling over rows 38 to 42 reaches past the 40 loaded rows and brings in the remaining
        // 5.
        scroll(page.findViewById(R.id.answerlistView), 38, 42);
        await(() -> adapter(page).getCount() == 45);

        // Changing the sort reloads from the first page in ascending floor order, so again 40
        // rows, now with floor 1 first.
        page.findViewById(R.id.imgSort).performClick();
        await(() -> adapter(page).getCount() == 40 && "1".equals(adapter(page).getList().get(0).getFloor()));

        // The second filter narrows the list to six answers, every one with user id 1.
        page.findViewById(R.id.imgBtnFilter2).performClick();
        await(() -> adapter(page).getCount() == 6);
        for (Answer a : adapter(page).getList()) {
            assertEquals("1", a.getUserId());
        }
    }

    @Test
    public void textAnswersAreCheckedThenPostedAndCanReplyToAnAnswer() {
        page = open("1");
        // Empty, too short, over-long (1001 characters) and emoji-containing text each get a
        // toast; the short and long messages include their limits, 3 and 1000.
        reply(page, "");
        assertEquals(page.getString(R.string.question_please_input_count), ShadowToast.getTextOfLatestToast());
        reply(page, "好的");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("3"));
        reply(page, String.join("", Collections.nCopies(1001, "字")));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("1000"));
        reply(page, "谢谢分享\uD83D\uDE00");
        assertEquals(page.getString(R.string.question_answer_contains_emoji), ShadowToast.getTextOfLatestToast());

        // Counting right before the valid post proves that exactly one answer was stored.
        int before = answersOf(1).size();
        reply(page, "多听听对方的想法");
        await(() -> page.getString(R.string.question_reply_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before + 1, answersOf(1).size());
        // The new answer appears at the top in the default newest-first order, and the header's
        // comment count goes from 25 to 26.
        assertEquals("多听听对方的想法", adapter(page).getList().get(0).getContent());
        assertEquals("26", text(page, R.id.btnCommontCount));

        // reply to the second row's answer through its options
        Answer quoted = adapter(page).getList().get(1);
        // The first item of a row's options dialog makes the next reply quote that row's answer,
        // which the server stores as answered_id.
        row(page, 1).findViewById(R.id.options).performClick();
        shownDialog().findViewById(R.id.tv1).performClick();
        reply(page, "同意楼上的说法");
        await(() -> answersOf(1).size() == before + 2);
        // The second new answer sits at index before + 1 because posts are appended to the table.
        JSONObject last = answersOf(1).get(before + 1);
        assertEquals(quoted.getAnswerId(), last.getString("answered_id"));
    }

    @Test
    public void aRefusedDeviceCannotAnswer() {
        // With this device id on the telephony shadow the server answers with the forbidden
        // message, and the answer count must stay unchanged.
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("860000000000001");
        page = open("1");
        int before = answersOf(1).size();
        reply(page, "多听听对方的想法");
        await(() -> page.getString(R.string.question_reply_forbidden).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, answersOf(1).size());
    }

    @Test
    public void voiceAnswersAreRecordedPostedAndPlayed() throws Exception {
        page = open("1");
        // Switching to voice input shows the hold-to-record button used below.
        page.findViewById(R.id.imgVoice).performClick();
        View record = page.findViewById(R.id.btnVoiceRecording);
        long t = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The real sleep gives the recording's countdown thread time to run, while idleFor
        // advances the main looper's clock for its timed messages; together the hold is long
        // enough for the dialog to show 3 followed by a closing quote mark.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        t = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Dialog confirm = shownDialog();
        assertEquals("3”", ((TextView) confirm.findViewById(R.id.recordingTime)).getText().toString());
        int before = answersOf(1).size();
        // Confirming posts a voice answer whose time is 3 and whose attachment is non-empty.
        confirm.findViewById(R.id.btnConfirm).performClick();
        await(() -> answersOf(1).size() == before + 1);
        JSONObject voice = answersOf(1).get(before);
        assertEquals("3", voice.getString("time"));
        assertTrue(voice.getString("attachment").length() > 0);

        // play the seeded voice answer on floor 5
        int position = -1;
        // Keeps the last index whose floor is 5; position stays -1 if no row has that floor.
        for (int i = 0; i < adapter(page).getCount(); i++) {
            if ("5".equals(adapter(page).getList().get(i).getFloor())) {
                position = i;
            }
        }
        View row = row(page, position);
        // Runs the work queued while the row was being built before the click.
        shadowOf(Looper.getMainLooper()).idle();
        row.findViewById(R.id.llVoice).performClick();
        ImageView icon = row.findViewById(R.id.ivVoicePlay);
        // Clicking starts an animation drawable; after two seconds of looper time the icon is a
        // drawable created from voice_right3.
        assertTrue(icon.getDrawable() instanceof AnimationDrawable);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(R.drawable.voice_right3, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // the recording's countdown thread reports its end a second later
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCancelledVoiceAnswerCanBeRecordedAgain() throws Exception {
        page = open("1");
        page.findViewById(R.id.imgVoice).performClick();
        View record = page.findViewById(R.id.btnVoiceRecording);
        long t = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The release reuses the press time t, so the event carries the original down time.
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        shownDialog().findViewById(R.id.btnCancle).performClick();
        // the countdown thread's next tick reports the end of the recording
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(record.isClickable());
    }

    @Test
    public void praisingCollectingReportingAndSharing() {
        page = open("1");
        // Skips answers by user 2 and answers whose good value is already "1", since each praise
        // click toggles the state.
        int position = 0;
        while ("2".equals(adapter(page).getList().get(position).getUserId())
                || "1".equals(adapter(page).getList().get(position).getGood())) {
            position++;
        }
        Answer answer = adapter(page).getList().get(position);
        View row = row(page, position);
        TextView praise = row.findViewById(R.id.praise);
        // The first click adds one to both the shown count and the stub server's good_count; the
        // second click brings the shown count back.
        int count = Integer.parseInt(praise.getText().toString());
        praise.performClick();
        await(() -> praise.getText().toString().equals("" + (count + 1)));
        assertEquals(count + 1, StubServer.shared().find("answers", "id", Integer.parseInt(answer.getAnswerId())).getIntValue("good_count"));
        praise.performClick();
        await(() -> praise.getText().toString().equals("" + count));

        // The collect button lives in the list header; the first click shows question_collect_no,
        // the second question_collect_yes, leaving the count shown as 1.
        TextView collect = (TextView) ((ListView) page.findViewById(R.id.answerlistView)).findViewById(R.id.btnCollect);
        collect.performClick();
        await(() -> page.getString(R.string.question_collect_no).equals(ShadowToast.getTextOfLatestToast()));
        collect.performClick();
        await(() -> page.getString(R.string.question_collect_yes).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", collect.getText().toString());

        // Item three of an answer's options dialog reports that answer, and the popup's report
        // button reports the question, so the test waits for two rows in reports.
        row.findViewById(R.id.options).performClick();
        shownDialog().findViewById(R.id.tv3).performClick();
        page.findViewById(R.id.btnRight).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.btnReport).performClick();
        await(() -> StubServer.shared().table("reports").size() == 2);

        page.findViewById(R.id.btnRight).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnShare).performClick();
        // Sharing starts a chooser wrapping an ACTION_SEND intent whose text is the question
        // content and whose type is set.
        Intent chooser = shadowOf(page).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(text(page, R.id.tvContent), share.getStringExtra(Intent.EXTRA_TEXT));
        assertNotEquals(null, share.getType());
    }

    @Test
    public void aFooterPullOrAFailedPageAsksForTheNextPageAndTheAskerFilterWaitsForTheQuestion() throws Exception {
        // With the 25 stored answers this makes 85, so pages arrive as 40, 40 and 5.
        seedAnswers(85);
        page = open("1");
        await(() -> adapter(page).getCount() == 40);
        // Calls the pull-to-refresh footer listener directly through reflection to ask for page
        // two without a drag gesture.
        ReflectionHelpers.<PullToRefreshView.OnFooterRefreshListener>getField(page.findViewById(R.id.swipeContainer),
                "mOnFooterRefreshListener").onFooterRefresh(null);
        await(() -> adapter(page).getCount() == 80);
        // A scroll made offline must not lose the page: the same scroll made online then loads the
        // last 5.
        offline(() -> scroll(page.findViewById(R.id.answerlistView), 78, 82));
        scroll(page.findViewById(R.id.answerlistView), 78, 82);
        await(() -> adapter(page).getCount() == 85);

        // With the question request failing, the answers still load, and the second filter's click
        // leaves all 40 rows in place.
        failAt("/questions/question");
        AnswerActivity early = Robolectric.buildActivity(AnswerActivity.class,
                new Intent().putExtra("intentQuestionId", "1")).setup().get();
        await(() -> adapter(early).getCount() == 40);
        early.findViewById(R.id.imgBtnFilter2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40, adapter(early).getCount());
    }

    @Test
    public void aReplyToAVoiceAnswerWithoutAFloorIsShown() {
        // Answer 14 is expected to quote answer 7; with answer 7's floor removed, its row must
        // still show the quoted voice block and a reply label with no floor number.
        StubServer.shared().find("answers", "id", 7).remove("floor");
        page = open("1");
        int position = 0;
        while (!"14".equals(adapter(page).getList().get(position).getAnswerId())) {
            position++;
        }
        View row = row(page, position);
        assertEquals(View.VISIBLE, row.findViewById(R.id.llVoice1).getVisibility());
        assertEquals("回复：", ((TextView) row.findViewById(R.id.answerAgain)).getText().toString());
    }
}
