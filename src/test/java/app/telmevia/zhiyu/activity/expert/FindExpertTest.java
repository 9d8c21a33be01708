/*
 * Robolectric tests drive the expert screens against the shared stub server: the hub grid, the
 * paged and filtered full list, the followed list, an expert's profile with following, its
 * evaluations page, and the call-terms screen. Before each test, the hook signs in one user; a few
 * tests swap the token afterwards. Tests often grow or edit stub server tables first, so that a
 * screen has enough rows to page or shows the field value under test. Data arrives asynchronously,
 * so checks wait on a condition before asserting on views, adapter counts or started intents.
 */
package app.telmevia.zhiyu.activity.expert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalTime;
import java.util.List;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.ServerTestCase;
import app.telmevia.zhiyu.activity.voice.VoiceCallNewActivity;
import app.telmevia.zhiyu.application.HQApplication;
import app.telmevia.zhiyu.util.ExpertUtils;
import app.telmevia.zhiyu.util.LoginUtils;
import app.telmevia.zhiyu.util.UserUtils;
import stubserver.StubServer;

public class FindExpertTest extends ServerTestCase {

    /**
     * Runs before every test so each screen sees the same signed-in user; tests that need another
     * account overwrite the token after this runs.
     */
    @Before
    public void signIn() {
        LoginUtils.setToken("token-xiaoming");
        UserUtils.setUserId("1");
    }

    /**
     * Casts the found view to TextView, so the id must name a TextView or a subclass such as
     * Button.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so each click should be
     * followed by exactly one call; a second call would see the next intent or null.
     */
    private static String startedClass(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void hubShowsExpertsAndLeadsToProfileListAndRandomCall() {
        FindExpertMainActivity hub = Robolectric.setupActivity(FindExpertMainActivity.class);
        GridView grid = hub.findViewById(R.id.gridExperts);
        // The hub is expected to show every row of the stub experts table, with no paging.
        await(() -> grid.getAdapter().getCount() == StubServer.shared().table("experts").size());

        // A null convertView makes the adapter build a fresh first cell whose avatar listener can
        // be clicked.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.avatar).performClick();
        assertEquals(ExpertDetailActivity.class.getName(), startedClass(hub));
        hub.findViewById(R.id.moreExpert).performClick();
        assertEquals(FindExpertActivity.class.getName(), startedClass(hub));

        // Removing the colons and keeping six characters gives HHmmss as a number, e.g.
        // 23:45:10.123 becomes 234510 and 07:00:00 becomes 70000.
        int hhmmss = Integer.parseInt(LocalTime.now().toString().replace(":", "").substring(0, 6));
        // Awake spans 07:00:00 to midnight plus 00:00:00 to 00:59:59; for example 234510 is awake
        // and 30000 (03:00) is not.
        boolean awake = hhmmss >= 70000 || hhmmss < 10000;
        View random = hub.findViewById(R.id.btnFindExpert);
        // The random-call button and the sleeping notice are expected to have opposite
        // visibilities.
        assertEquals(awake ? View.VISIBLE : View.GONE, random.getVisibility());
        assertEquals(awake ? View.GONE : View.VISIBLE, hub.findViewById(R.id.expertSleeping).getVisibility());
        // View.performClick fires the listener whatever the visibility, so the call screen must
        // open even when the button is GONE.
        random.performClick();
        assertEquals(VoiceCallNewActivity.class.getName(), startedClass(hub));
        hub.findViewById(R.id.expertSleeping).performClick();
        // Only checks that confirming the sleeping dialog does not throw.
        shownDialog().findViewById(R.id.btnConfirm).performClick();
    }

    @Test
    public void fullListFiltersPagesOpensProfileAndCalls() throws Exception {
        List<JSONObject> experts = StubServer.shared().table("experts");
        // Twenty copies of the second expert, with ids 100 to 119, push the list past one page of
        // 20.
        for (int i = 0; i < 20; i++) {
            JSONObject copy = JSONObject.parseObject(experts.get(1).toJSONString());
            copy.put("id", 100 + i);
            experts.add(copy);
        }
        FindExpertActivity list = Robolectric.setupActivity(FindExpertActivity.class);
        ListView listView = list.findViewById(R.id.listView);
        // The footer makes ListView wrap the adapter in a HeaderViewListAdapter, so it is
        // unwrapped to count expert rows only.
        FindExpertAdapter adapter = (FindExpertAdapter) ((android.widget.HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
        await(() -> adapter.getCount() == 20);
        // Reaching position 21 asks for page two, which brings the last three rows for 23 in all.
        scroll(listView, 21, 21);
        await(() -> adapter.getCount() == 23);
        // Scrolling past the last row must end with the loading footer hidden, and the empty view
        // stays hidden because rows exist.
        scroll(listView, 24, 24);
        await(() -> list.findViewById(R.id.listitem_footer_layout_loading_layout).getVisibility() == View.GONE);
        assertEquals(View.GONE, list.findViewById(R.id.list_empty).getVisibility());

        list.findViewById(R.id.btnTypes).performClick();
        // btn3 in the latest popup is expected to pick the 法律 type; the button then shows that
        // label.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn3).performClick();
        // A new filter reloads from page one, so the count drops back to 20 and every row's tag
        // contains 法律.
        await(() -> adapter.getCount() == 20 && adapter.getList().get(0).getTag().contains("法律"));
        assertEquals("法律", ((Button) list.findViewById(R.id.btnTypes)).getText().toString());
        for (Object e : adapter.getList()) {
            assertTrue(((app.telmevia.zhiyu.activity.expert.bean.Expert) e).getTag().contains("法律"));
        }
        // Starting at index 3 and stepping by 2 marks ten rows (3, 5, …, 21) with status 3 in both
        // status fields.
        for (int i = 3; i < experts.size(); i += 2) {
            experts.get(i).put("status_free", 3);
            experts.get(i).getJSONObject("service_chat").put("status", 3);
        }
        list.findViewById(R.id.btnStatus).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn2).performClick();
        // The status filter is applied together with the type filter, leaving 11 rows.
        await(() -> adapter.getCount() == 11);

        View row = adapter.getView(0, null, listView);
        row.findViewById(R.id.rl).performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        // The default of -1 makes a missing expertId extra fail the comparison.
        assertEquals(adapter.getList().get(0).getId(), detail.getIntExtra("expertId", -1));
        // The static flag is set before the green button is pressed, and it stays set for later
        // tests in the same JVM.
        HQApplication.isChatConnected = true;
        row.findViewById(R.id.btnGreen).performClick();
        // The call screen starts asynchronously; peek leaves the intent queued so startedClass can
        // consume it.
        await(() -> shadowOf(list).peekNextStartedActivity() != null);
        assertEquals(VoiceCallNewActivity.class.getName(), startedClass(list));
    }

    @Test
    public void followedExpertsAreListed() {
        // Replaces the token set by the hook; the followed list belongs to this account.
        LoginUtils.setToken("token-xiaohong");
        ActivityController<AttentionExpertActivity> controller = Robolectric.buildActivity(AttentionExpertActivity.class);
        // Setup runs offline, so the first load fails; the spinner must still end hidden.
        offline(controller::setup);
        AttentionExpertActivity followed = controller.get();
        assertEquals(View.GONE, followed.findViewById(R.id.refreshProgressBar).getVisibility());
        ListView listView = followed.findViewById(R.id.listView);
        // The scroll retries the failed load once the network is back.
        scroll(listView, 1, 1);
        // The count includes the footer, so at least 2 with a non-null first item means at least
        // one followed expert loaded.
        await(() -> listView.getAdapter().getCount() >= 2 && listView.getAdapter().getItem(0) != null);
        assertEquals(View.GONE, followed.findViewById(R.id.list_empty).getVisibility());
    }

    @Test
    public void profileShowsDetailsAndFollowsWithTheCount() {
        Intent intent = new Intent().putExtra("expertId", 1);
        ExpertDetailActivity detail = Robolectric.buildActivity(ExpertDetailActivity.class, intent).setup().get();
        // Waits on the last fields to fill, so the assertions below read loaded data.
        await(() -> text(detail, R.id.replyCount).equals("回复问题3个") && text(detail, R.id.score).endsWith("分"));
        assertEquals("王心怡", text(detail, R.id.name));
        // Score format: label, two spaces, two decimals, then 分.
        assertEquals("评分  4.20分", text(detail, R.id.score));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.introductionZhiyu).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.introductionCAPA).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.evaluation3).getVisibility());
        assertEquals("已有1人关注", text(detail, R.id.followedCount));

        // Following adds one to the count and flips the button text; the second click undoes both,
        // returning the stub data to where it started.
        detail.findViewById(R.id.btnAttention).performClick();
        await(() -> text(detail, R.id.followedCount).equals("已有2人关注"));
        assertEquals("取消关注", text(detail, R.id.btnAttention));
        detail.findViewById(R.id.btnAttention).performClick();
        await(() -> text(detail, R.id.followedCount).equals("已有1人关注"));
        assertEquals("关注", text(detail, R.id.btnAttention));

        detail.findViewById(R.id.introductionLine).performClick();
        // Builds the introduction screen from the started intent to check that it sets up without
        // error.
        Robolectric.buildActivity(ExpertIntroductionActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
    }

    @Test
    public void evaluationsPageOnceAtATime() throws Exception {
        List<JSONObject> evaluations = StubServer.shared().table("evaluations");
        for (int i = 0; i < 20; i++) {
            JSONObject copy = JSONObject.parseObject(evaluations.get(0).toJSONString());
            copy.put("id", 100 + i);
            evaluations.add(copy);
        }
        // The $ must appear literally in the evaluations title below.
        StubServer.shared().find("experts", "id", 1).put("name", "王心怡$");
        Intent intent = new Intent().putExtra("expertId", 1);
        ExpertDetailActivity detail = Robolectric.buildActivity(ExpertDetailActivity.class, intent).setup().get();
        await(() -> text(detail, R.id.score).endsWith("分"));
        detail.findViewById(R.id.evaluation).performClick();
        ExpertEvaluationActivity all = Robolectric.buildActivity(ExpertEvaluationActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        ListView listView = all.findViewById(R.id.listView);
        ExpertEvaluationAdapter adapter = (ExpertEvaluationAdapter) ((android.widget.HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
        await(() -> adapter.getCount() == 20);
        // The total of 45 comes from the server, not from the 20 rows loaded so far.
        assertEquals("累计45条评论", text(all, R.id.count));
        assertEquals("王心怡$的服务评价", text(all, R.id.btnLeft));
        TextView row = adapter.getView(0, null, listView).findViewById(R.id.value);
        assertTrue(row.getText().toString().startsWith("评分："));

        // a second scroll while the page loads asks for nothing more
        scroll(listView, 22, 22);
        // This second scroll comes before the first page request finishes.
        scroll(listView, 22, 22);
        await(() -> adapter.getCount() == 40);
        // Sleeping and then idling the main looper lets any duplicate request land; a count still
        // at 40 shows only one page was added.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(40, adapter.getCount());
        // a page asked for with no network is asked for again
        offline(() -> scroll(listView, 42, 42));
        // After the offline attempt the footer spinner must be hidden, not left spinning.
        assertEquals(View.GONE, all.findViewById(R.id.listitem_footer_layout_loading_layout).getVisibility());
        // Retrying the same position online loads the last 5 rows, for 45 in all.
        scroll(listView, 42, 42);
        await(() -> adapter.getCount() == 45);
        scroll(listView, 47, 47);
        await(() -> all.findViewById(R.id.listitem_footer_layout_loading_layout).getVisibility() == View.GONE);
        assertEquals(45, adapter.getCount());
        assertEquals(View.GONE, all.findViewById(R.id.list_empty).getVisibility());
    }

    @Test
    public void fullListPagesOnceAtATimeAfterNoNetworkAndDropsThePageOfAnOldFilter() throws Exception {
        List<JSONObject> experts = StubServer.shared().table("experts");
        // Forty copies make at least three pages of 20.
        for (int i = 0; i < 40; i++) {
            JSONObject copy = JSONObject.parseObject(experts.get(1).toJSONString());
            copy.put("id", 100 + i);
            experts.add(copy);
        }
        ActivityController<FindExpertActivity> controller = Robolectric.buildActivity(FindExpertActivity.class);
        offline(controller::setup);
        FindExpertActivity list = controller.get();
        assertEquals(View.GONE, list.findViewById(R.id.refreshProgressBar).getVisibility());
        ListView listView = list.findViewById(R.id.listView);
        FindExpertAdapter adapter = (FindExpertAdapter) ((android.widget.HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
        // Setup ran offline, so this scroll is what loads page one.
        scroll(listView, 1, 1);
        await(() -> adapter.getCount() == 20);
        scroll(listView, 21, 21);
        // The duplicate scroll must not fetch page two twice; after the sleep and idle the count
        // stays at 40.
        scroll(listView, 21, 21);
        await(() -> adapter.getCount() == 40);
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(40, adapter.getCount());

        // Asks for page three and then switches filter at once; the late page belongs to the old
        // filter and must be dropped, leaving exactly the 20 rows of the new one.
        scroll(listView, 41, 41);
        list.findViewById(R.id.btnTypes).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn3).performClick();
        await(() -> adapter.getCount() >= 20);
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(20, adapter.getCount());
    }

    @Test
    public void callTermsStartAFreeCallACallWithNoLeastTimeAndOneBackOnline() {
        // The test edits this expert's service_chat object in place, and each new screen reads the
        // edited values.
        JSONObject expert = StubServer.shared().find("experts", "id", 1);
        JSONObject chat = expert.getJSONObject("service_chat");
        expert.put("name", "王心怡$");
        // The expert id comes from ExpertUtils, while the score travels as the evlts extra.
        ExpertUtils.setExpertId("1");
        Intent intent = new Intent().putExtra("evlts", "4.20");
        // An empty fee makes the call free, and submit goes straight to the call screen.
        chat.put("fee", "");
        ExpertCallServiceActivity free = Robolectric.buildActivity(ExpertCallServiceActivity.class, intent).setup().get();
        await(() -> text(free, R.id.btnLeft).equals("王心怡$的通话服务"));
        free.findViewById(R.id.submit).performClick();
        assertEquals(VoiceCallNewActivity.class.getName(), startedClass(free));

        chat.put("fee", "1.00");
        // With a fee but an empty least_time, the screen is expected to show 20分钟 and still start
        // the call.
        chat.put("least_time", "");
        ExpertCallServiceActivity anyTime = Robolectric.buildActivity(ExpertCallServiceActivity.class, intent).setup().get();
        await(() -> text(anyTime, R.id.callTime).equals("20分钟"));
        anyTime.findViewById(R.id.submit).performClick();
        assertEquals(VoiceCallNewActivity.class.getName(), startedClass(anyTime));

        chat.put("least_time", "5");
        // Status 2 shows 通话中... with submit disabled.
        chat.put("status", 2);
        ActivityController<ExpertCallServiceActivity> busy = Robolectric.buildActivity(ExpertCallServiceActivity.class, intent).setup();
        await(() -> text(busy.get(), R.id.submit).equals("通话中..."));
        assertFalse(busy.get().findViewById(R.id.submit).isEnabled());
        chat.put("status", 1);
        // Pausing and resuming makes the screen read status 1 again, which re-enables submit as
        // 立即通话.
        busy.pause().resume();
        await(() -> text(busy.get(), R.id.submit).equals("立即通话"));
        assertTrue(busy.get().findViewById(R.id.submit).isEnabled());
    }
}
