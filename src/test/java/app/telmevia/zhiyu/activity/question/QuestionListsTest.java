/*
 * Exercises the question editor, the tag dialog, keyword and tag search, and the question lists
 * through Robolectric against the shared stub server, signed in as user 1. Editor tests type text,
 * open the tag dialog through ask, tick tags in its grid and confirm, then check toasts, whether
 * the editor finishes, and the stored question. List tests open QuestionSearchActivity, or host
 * fragments in a bare FragmentActivity or in MainActivity, wait for loading, and drive paging
 * through scrolls, footer listeners reached by reflection and offline runs. seedQuestions makes
 * the lists long enough for a second page, and an after hook clears a static flag between tests.
 */
package app.telmevia.zhiyu.activity.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.ServerTestCase;
import app.telmevia.zhiyu.activity.MainActivity;
import app.telmevia.zhiyu.activity.question.bean.Question;
import app.telmevia.zhiyu.application.HQApplication;
import app.telmevia.zhiyu.util.LoginUtils;
import app.telmevia.zhiyu.util.UserUtils;
import app.telmevia.zhiyu.widget.pullrefresh.PullToRefreshView;
import stubserver.StubServer;

public class QuestionListsTest extends ServerTestCase {

    /**
     * Long enough to pass the ten-character minimum, and unique enough to find the stored question
     * by its content.
     */
    private static final String QUESTION = "最近工作压力很大，晚上总是睡不着怎么办";

    @Before
    public void signIn() {
        LoginUtils.setToken("token-xiaoming");
        UserUtils.setUserId("1");
    }

    /**
     * Unwraps the header-wrapping adapter to reach the QuestionSearchAdapter that holds the
     * Question beans.
     */
    private static QuestionSearchAdapter rows(QuestionSearchActivity search) {
        ListView list = search.findViewById(R.id.listView);
        return (QuestionSearchAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /**
     * Returns once the refresh progress bar is gone, so the first load has ended before the test
     * reads rows.
     */
    private static QuestionSearchActivity search(Intent intent) {
        QuestionSearchActivity search = Robolectric.buildActivity(QuestionSearchActivity.class, intent).setup().get();
        await(() -> search.findViewById(R.id.refreshProgressBar).getVisibility() == View.GONE);
        return search;
    }

    /**
     * Tests use type 1 for plain tag lists, 2 for the best list and 3 for keyword search.
     */
    private static Intent tag(String tag, int type) {
        return new Intent().putExtra("intentQuestionTag", tag).putExtra("intentQuestionType", type);
    }

    /**
     * searchType picks the personal list: 2 shows questions by the current user, 3 collected ones,
     * 4 answered ones.
     */
    private static Intent mine(int searchType) {
        return new Intent().putExtra("intentQuestionTag", "我的").putExtra("questionSearchType", searchType);
    }

    /**
     * Compares with equals against the stored value, so an int literal matches only when the JSON
     * holds an Integer there.
     */
    private static long count(String key, Object value) {
        return StubServer.shared().table("questions").stream().filter(q -> value.equals(q.get(key))).count();
    }

    /** Opens the tag dialog with the text typed and the given tags checked. */
    private static Dialog ask(QuestionEditActivity edit, String text, int... tags) {
        ((TextView) edit.findViewById(R.id.etContent)).setText(text);
        // With valid text, the right title button opens the tag dialog instead of posting.
        edit.findViewById(R.id.btnRight).performClick();
        Dialog dialog = shownDialog();
        GridView grid = dialog.findViewById(R.id.dialogQuestionTags);
        for (int i : tags) {
            ((CheckBox) grid.getAdapter().getView(i, null, grid).findViewById(R.id.dialogQuestionTag)).setChecked(true);
        }
        return dialog;
    }

    @Test
    public void askingAQuestionWithOneOrTwoTags() {
        QuestionEditActivity edit = Robolectric.setupActivity(QuestionEditActivity.class);
        ((TextView) edit.findViewById(R.id.etContent)).setText("睡不着");
        edit.findViewById(R.id.btnRight).performClick();
        // Three characters fail the ten-character minimum before any dialog opens.
        assertEquals("最少输入10字", ShadowToast.getTextOfLatestToast());

        Dialog dialog = ask(edit, QUESTION);
        // Confirming with no tag checked is refused with a toast.
        dialog.findViewById(R.id.btn_queren).performClick();
        assertEquals("请选择标签", ShadowToast.getTextOfLatestToast());
        String[] tags = edit.getResources().getStringArray(R.array.question_edit_tags);
        // Tags 0 and 4 post the question and finish the editor; the stored tag string holds both
        // names.
        ask(edit, QUESTION, 0, 4).findViewById(R.id.btn_queren).performClick();
        await(edit::isFinishing);
        JSONObject asked = StubServer.shared().find("questions", "content", QUESTION);
        assertTrue(asked.getString("tag").contains(tags[0]) && asked.getString("tag").contains(tags[4]));

        QuestionEditActivity again = Robolectric.setupActivity(QuestionEditActivity.class);
        ((TextView) again.findViewById(R.id.etContent)).setText(QUESTION);
        again.findViewById(R.id.btnRight).performClick();
        // A second question right after the first is refused by the ten-minute limit.
        assertEquals(again.getString(R.string.question_can_not_send_question_in_10_min), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBannedDeviceIsRefusedAndMayTryAgain() {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Under this device id the post is refused, and the dialog resets for a retry: confirm
        // visible, ellipsis hidden, cancel clickable.
        shadowOf(tm).setDeviceId("860000000000001");
        QuestionEditActivity edit = Robolectric.setupActivity(QuestionEditActivity.class);
        Dialog dialog = ask(edit, QUESTION, 1);
        dialog.findViewById(R.id.btn_queren).performClick();
        await(() -> edit.getString(R.string.question_reply_forbidden).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_queren).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.ellipsis).getVisibility());
        assertTrue(dialog.findViewById(R.id.btn_quxiao).isClickable());

        // With another id the same dialog posts and the editor finishes.
        shadowOf(tm).setDeviceId("860000000000002");
        dialog.findViewById(R.id.btn_queren).performClick();
        await(edit::isFinishing);
    }

    @Test
    public void aPostThatFailsOnTheServerOrOfflineMaySendAgain() {
        QuestionEditActivity edit = Robolectric.setupActivity(QuestionEditActivity.class);
        Dialog dialog = ask(edit, QUESTION, 1);
        View send = dialog.findViewById(R.id.btn_queren);
        // A server failure on create shows the retry toast, keeps confirm visible and leaves the
        // editor open.
        failAt("/questions/create");
        send.performClick();
        await(() -> "发送提问失败，请再试一次".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, send.getVisibility());
        assertFalse(edit.isFinishing());

        ConnectivityManager cm = edit.getSystemService(ConnectivityManager.class);
        // With no active network the click does not post; confirm stays visible and cancel stays
        // clickable.
        shadowOf(cm).setActiveNetworkInfo(null);
        send.performClick();
        assertEquals(View.VISIBLE, send.getVisibility());
        assertTrue(dialog.findViewById(R.id.btn_quxiao).isClickable());
    }

    @Test
    public void keywordSearchKeepsAndClearsItsHistory() {
        QuestionTagActivity tags = Robolectric.setupActivity(QuestionTagActivity.class);
        // An empty keyword gives a toast; a typed keyword starts a search of type 3 and adds one
        // history row.
        tags.findViewById(R.id.btnRight).performClick();
        assertEquals("请输入关键词", ShadowToast.getTextOfLatestToast());
        ((TextView) tags.findViewById(R.id.tvMiddle)).setText("吵架");
        tags.findViewById(R.id.btnRight).performClick();
        Intent intent = shadowOf(tags).getNextStartedActivity();
        assertEquals(3, intent.getIntExtra("intentQuestionType", 0));
        ListView history = tags.findViewById(R.id.listView);
        assertEquals(1, history.getAdapter().getCount());

        // Every result must contain the keyword in its content or its tag.
        QuestionSearchActivity results = search(intent);
        await(() -> rows(results).getCount() > 0);
        for (Question q : rows(results).getList()) {
            assertTrue(q.getContent().contains("吵架") || q.getTag().contains("吵架"));
        }
        // Clearing empties the history, and a newly opened tag activity also shows none, so the
        // clear reaches stored history too.
        tags.findViewById(R.id.clear).performClick();
        assertEquals(0, history.getAdapter().getCount());
        assertEquals(0, Robolectric.setupActivity(QuestionTagActivity.class)
                .<ListView>findViewById(R.id.listView).getAdapter().getCount());
    }

    @Test
    public void listsByTagKeywordBestAndWaiting() {
        QuestionSearchActivity byTag = search(tag("情感", 1));
        assertTrue(rows(byTag).getCount() > 0);
        for (Question q : rows(byTag).getList()) {
            assertTrue(q.getTag().contains("情感"));
        }
        QuestionSearchActivity best = search(tag("精华", 2));
        // The best list shows exactly as many rows as the stub table has questions of type 2.
        assertEquals(count("type", 2), rows(best).getCount());
        QuestionSearchActivity waiting = search(tag("等你答", 1));
        // The waiting list holds 18 questions, each with answer count 0.
        await(() -> rows(waiting).getCount() == 18);
        for (Question q : rows(waiting).getList()) {
            assertEquals("0", q.getAnswerCount());
        }
        rows(waiting).getView(0, null, waiting.findViewById(R.id.listView));
        ListView list = waiting.findViewById(R.id.listView);
        // Clicking position 0 opens the answer page with that question's id; clicking the position
        // equal to the count, past the data rows, starts nothing.
        list.performItemClick(null, 0, 0);
        assertEquals(rows(waiting).getList().get(0).getId(),
                shadowOf(waiting).getNextStartedActivity().getStringExtra("intentQuestionId"));
        list.performItemClick(null, rows(waiting).getCount(), 0);
        assertEquals(null, shadowOf(waiting).getNextStartedActivity());
    }

    @Test
    public void minecollectedAndAnsweredListsKeepRowsOverEmptyPages() throws Exception {
        QuestionSearchActivity asked = search(mine(2));
        // The asked list shows all of user 1's questions; scrolling past them asks for a page that
        // comes back empty, and the rows stay with the loading footer hidden and no empty view.
        await(() -> rows(asked).getCount() == count("user_id", 1));
        int shown = rows(asked).getCount();
        scroll(asked.findViewById(R.id.listView), shown + 2, shown + 2);
        await(() -> asked.findViewById(R.id.listitem_footer_layout_loading_layout).getVisibility() == View.GONE);
        assertEquals(View.GONE, asked.findViewById(R.id.list_empty).getVisibility());

        QuestionSearchActivity collected = search(mine(3));
        // The collected list holds only question 4.
        await(() -> rows(collected).getCount() == 1);
        assertEquals("4", rows(collected).getList().get(0).getId());
        QuestionSearchActivity answered = search(mine(4));
        List<Question> replied = rows(answered).getList();
        assertTrue(replied.size() > 0);
        // As user 2 with every collect removed, the collected list shows its empty view.
        LoginUtils.setToken("token-xiaohong");
        UserUtils.setUserId("2");
        StubServer.shared().table("question_collects").clear();
        QuestionSearchActivity none = search(mine(3));
        assertEquals(View.VISIBLE, none.findViewById(R.id.list_empty).getVisibility());
    }

    /**
     * Builds a bean with zero answers and the given tag string; a null tag stands for a question
     * without tags.
     */
    private static Question question(String tag) {
        Question q = new Question();
        q.setContent(QUESTION);
        q.setTag(tag);
        q.setAnswerCount("0");
        return q;
    }

    @Test
    public void aQuestionRowWithoutTagsShowsNoSecondTagAndItsLabelOpensNothing() {
        Activity host = Robolectric.setupActivity(Activity.class);
        QuestionAdapter adapter = new QuestionAdapter(host);
        adapter.addAll(List.of(question("家庭 婚姻"), question(null)));
        ListView list = new ListView(host);
        // Row 1 reuses row 0's view, so the second tag label left visible by the two-tag row must
        // be hidden, and the tag label of a row without tags must open nothing.
        View row = adapter.getView(1, adapter.getView(0, null, list), list);
        assertEquals(View.GONE, row.findViewById(R.id.questionTag1).getVisibility());
        row.findViewById(R.id.questionTag).performClick();
        assertEquals(null, shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void recycledTagRowsShowTheirOwnTagAndCheckedOnesStayClickable() {
        QuestionEditActivity edit = Robolectric.setupActivity(QuestionEditActivity.class);
        String[] tags = edit.getResources().getStringArray(R.array.question_edit_tags);
        // With tags 0 and 1 checked, an unchecked box such as row 2's is not clickable.
        GridView grid = ask(edit, QUESTION, 0, 1).findViewById(R.id.dialogQuestionTags);
        QuestionTagAdapter adapter = (QuestionTagAdapter) grid.getAdapter();
        View row = adapter.getView(2, null, grid);
        CheckBox box = row.findViewById(R.id.dialogQuestionTag);
        assertFalse(box.isClickable());
        // Rebinding the same view to row 0 shows it checked and clickable, and to row 3 unchecked;
        // the adapter's checked tags still hold tags 0 and 1.
        adapter.getView(0, row, grid);
        assertTrue(box.isChecked() && box.isClickable());
        adapter.getView(3, row, grid);
        assertFalse(box.isChecked());
        assertTrue(adapter.getCheckedTag().contains(tags[0]) && adapter.getCheckedTag().contains(tags[1]));
    }

    @After
    public void stopPolling() {
        HQApplication.IS_RUN_MESSAGE_SERVICE = false;
    }

    /** 45 questions in all, so lists have a second page. */
    private static void seedQuestions() {
        List<JSONObject> asked = StubServer.shared().table("questions");
        for (int i = 0; i < 20; i++) {
            // Round-tripping through JSON gives independent copies of the first question, ids 500
            // to 519.
            JSONObject copy = JSONObject.parseObject(asked.get(0).toJSONString());
            copy.put("id", 500 + i);
            asked.add(copy);
        }
    }

    /**
     * Replaces the container's content and executes the transaction at once, so the fragment's
     * view exists when the test reads it.
     */
    private static <F extends Fragment> F host(FragmentActivity activity, int into, F fragment) {
        activity.getSupportFragmentManager().beginTransaction().replace(into, fragment).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        return fragment;
    }


    @Test
    public void theQuestionTabAsksAgainForAPageThatFailedOfflineAndEndsAFailedPull() throws Exception {
        seedQuestions();
        QuestionPagerFragment tab = host(Robolectric.setupActivity(FragmentActivity.class), android.R.id.content, new QuestionPagerFragment());
        // Reads the pager's page views through reflection; page 0 holds the first question list.
        List<View> pages = ReflectionHelpers.getField(tab, "mViewList");
        ListView list = pages.get(0).findViewById(R.id.questionList);
        await(() -> list.getAdapter().getCount() == 40);
        // The first page holds 40; a scroll made offline must be repeated online to load the last
        // 5.
        offline(() -> scroll(list, 38, 40));
        scroll(list, 38, 40);
        await(() -> list.getAdapter().getCount() == 45);

        View pull = pages.get(0).findViewById(R.id.swipeContainer);
        // An offline pull-down must end the refresh and scroll the container back to 0.
        offline(() -> pullDown(pull));
        assertEquals(0, pull.getScrollY());
    }

    @Test
    public void theTaggedQuestionPagesStartAndAppendTheirNextPage() throws Exception {
        seedQuestions();
        QuestionScrollPagerFragment tab = host(Robolectric.setupActivity(FragmentActivity.class), android.R.id.content, new QuestionScrollPagerFragment());
        List<View> pages = ReflectionHelpers.getField(tab, "mViewList");
        ListView list = pages.get(0).findViewById(R.id.questionList);
        await(() -> list.getAdapter().getCount() == 40);
        // Scrolling past the 40 loaded rows appends the last 5 of the 45.
        scroll(list, 38, 40);
        await(() -> list.getAdapter().getCount() == 45);
    }

    @Test
    public void theTagHeaderListOpensTagsAndPagesOnByFooterAndMore() throws Exception {
        seedQuestions();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        QuestionFragment questions = host(main, R.id.tabContent, new QuestionFragment());
        ListView list = questions.getListView();
        QuestionAdapter rows = (QuestionAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // This list loads 20 per page; the law tag button opens a search for that tag.
        await(() -> rows.getCount() == 20);
        shadowOf(main).clearNextStartedActivities();
        questions.getView().findViewById(R.id.btnTagLaw).performClick();
        assertEquals("法律", shadowOf(main).getNextStartedActivity().getStringExtra("intentQuestionTag"));
        // Calls the list's scroll listener directly with touch-scroll state, as a real drag would.
        AbsListView.OnScrollListener scrolling = ReflectionHelpers.getField(list, "mOnScrollListener");
        scrolling.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);

        PullToRefreshView.OnFooterRefreshListener footer = ReflectionHelpers.getField(questions.getView().findViewById(R.id.swipeContainer), "mOnFooterRefreshListener");
        // Calling the footer listener directly loads page two, bringing the list to 40.
        footer.onFooterRefresh(null);
        await(() -> rows.getCount() == 40);
        // The footer is the adapter's last item; pressing its more text offline leaves loading
        // hidden and more visible, and pressing it online loads the last 5.
        View foot = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        View more = foot.findViewById(R.id.listitem_footer_layout_more_textview);
        offline(more::performClick);
        assertEquals(View.GONE, foot.findViewById(R.id.listitem_footer_layout_loading_layout).getVisibility());
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        await(() -> rows.getCount() == 45);
    }

    @Test
    public void aSearchPageThatFailedOfflineIsAskedAgain() {
        seedQuestions();
        QuestionSearchActivity byTag = search(tag("情感", 1));
        // Search pages hold 20; an offline scroll past them hides the loading footer, and the same
        // scroll online loads the other 5.
        await(() -> rows(byTag).getCount() == 20);
        offline(() -> scroll(byTag.findViewById(R.id.listView), 18, 21));
        assertEquals(View.GONE, byTag.findViewById(R.id.listitem_footer_layout_loading_layout).getVisibility());
        scroll(byTag.findViewById(R.id.listView), 18, 21);
        await(() -> rows(byTag).getCount() == 25);
    }
}
