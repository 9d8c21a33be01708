/*
 * Tests the wallet screens against the stub server: the balance and recharge dialog, the purchase
 * history with its tabs, totals, paging, refresh and empty view, the expert's path from income
 * through the account form to a withdrawal, feedback, and both likes lists. The default user is id
 * 1, while signInAsExpert switches to user 3. Many tests copy stub rows to force paging, or use
 * offline and failAt to check that a failed request leaves the screen open and ready to send
 * again.
 */
package app.telmevia.zhiyu.activity.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.ServerTestCase;
import app.telmevia.zhiyu.activity.me.bean.AccountBank;
import app.telmevia.zhiyu.activity.me.bean.PurchaseHistory;
import app.telmevia.zhiyu.util.LoginUtils;
import app.telmevia.zhiyu.util.UserUtils;
import app.telmevia.zhiyu.widget.pullrefresh.PullToRefreshView;
import stubserver.StubServer;

public class WalletTest extends ServerTestCase {

    @Before
    public void signIn() {
        LoginUtils.setToken("token-xiaoming");
        UserUtils.setUserId("1");
    }

    /**
     * Overwrites both values set by the hook, so it must be called at the start of a test.
     */
    private static void signInAsExpert() {
        LoginUtils.setToken("token-expert1");
        UserUtils.setUserId("3");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Unwraps the footer wrapper so counts include history rows only.
     */
    private static PurchaseHistoryAdapter rows(PurchaseHistoryActivity history) {
        ListView list = history.findViewById(R.id.listView);
        return (PurchaseHistoryAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static PurchaseHistoryActivity history(int searchType) {
        Intent intent = new Intent().putExtra("searchType", searchType).putExtra("income", "1,234.50");
        PurchaseHistoryActivity history = Robolectric.buildActivity(PurchaseHistoryActivity.class, intent).setup().get();
        // Waiting for the balance text as well as the spinner means both requests have finished.
        await(() -> history.findViewById(R.id.refreshProgressBar).getVisibility() == View.GONE
                && text(history, R.id.strRight).length() > 0);
        return history;
    }

    /** Adds n copies of the first row of the table, under new ids. */
    private static void copies(String table, int n) {
        List<JSONObject> rows = StubServer.shared().table(table);
        for (int i = 0; i < n; i++) {
            JSONObject copy = JSONObject.parseObject(rows.get(0).toJSONString());
            copy.put("id", 100 + i);
            rows.add(copy);
        }
    }

    /**
     * Checks the row count and the spinner together, so rows left over from the previous tab
     * cannot satisfy the wait.
     */
    private static void tab(PurchaseHistoryActivity history, int id, int expectedRows) {
        history.findViewById(id).performClick();
        await(() -> history.findViewById(R.id.refreshProgressBar).getVisibility() == View.GONE
                && rows(history).getCount() == expectedRows);
    }


    @Test
    public void walletShowsBalanceAndRechargesUnpaid() {
        WealthActivity wealth = Robolectric.setupActivity(WealthActivity.class);
        await(() -> text(wealth, R.id.money).equals("20.00元"));
        wealth.findViewById(R.id.recharge).performClick();
        Dialog dialog = shownDialog();
        GridView grid = dialog.findViewById(R.id.gridMoney);
        String[] amounts = wealth.getResources().getStringArray(R.array.me_money);
        assertEquals(amounts.length, grid.getAdapter().getCount());
        // The 100元 option is expected to be checked by default.
        int hundred = java.util.Arrays.asList(amounts).indexOf("100元");
        CheckBox chosen = grid.getAdapter().getView(hundred, null, grid).findViewById(R.id.dialogMoney);
        assertTrue(chosen.isChecked());
        dialog.findViewById(R.id.btnConfirm).performClick();
        // The recharge does not complete, so a toast reports it and the stored balance stays at
        // 20.
        await(() -> "充值未完成".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(20.0, StubServer.shared().userById(1).getDoubleValue("money"), 0.001);
    }

    @Test
    public void spendingHistoryFiltersTotalsPagesAndRefreshes() throws Exception {
        PurchaseHistoryActivity history = history(1);
        assertEquals("当前余额:20.00元", text(history, R.id.strRight));
        assertEquals(5, rows(history).getCount());
        // Header totals read label, four spaces, then the amount.
        tab(history, R.id.recharge, 2);
        assertEquals("累积充值    30.00元", text(history, R.id.headerRecharge));
        tab(history, R.id.cost, 3);
        assertEquals("累积消费    10.00元", text(history, R.id.headerCost));

        List<JSONObject> records = StubServer.shared().table("vaccount_records");
        // Copies a type 11 record, one that shows under the cost tab that is now selected.
        JSONObject spend = StubServer.shared().find("vaccount_records", "type", "11");
        for (int i = 0; i < 40; i++) {
            JSONObject copy = JSONObject.parseObject(spend.toJSONString());
            copy.put("id", 100 + i);
            records.add(copy);
        }
        // Pulling down reloads from page one: 40 of the 43 cost rows, and the scroll then brings
        // the last 3.
        pullDown(history.findViewById(R.id.swipeContainer));
        await(() -> rows(history).getCount() == 40);
        scroll(history.findViewById(R.id.listView), 38, 41);
        await(() -> rows(history).getCount() == 43);
    }

    @Test
    public void incomeHistoryHasWithdrawalsAndServices() {
        signInAsExpert();
        PurchaseHistoryActivity history = history(2);
        // The balance keeps the extra's thousands separator.
        assertEquals("当前余额:1,234.50元", text(history, R.id.strRight));
        // In income mode the recharge tab is relabelled for withdrawals.
        assertEquals("提现记录", text(history, R.id.recharge));
        tab(history, R.id.recharge, 1);
        assertEquals("累积提现    312.00元", text(history, R.id.headerRecharge));
        tab(history, R.id.cost, 5);
        assertEquals("累积收入    1,546.50元", text(history, R.id.headerCost));
    }

    @Test
    public void emptyHistoryShowsTheEmptyView() {
        // This account has no records, so the empty view shows.
        LoginUtils.setToken("token-xiaohong");
        PurchaseHistoryActivity history = history(1);
        assertEquals(0, rows(history).getCount());
        assertEquals(View.VISIBLE, history.findViewById(R.id.list_empty).getVisibility());
    }

    @Test
    public void incomeLeadsToHistoryAndWithdrawal() {
        signInAsExpert();
        Intent intent = new Intent().putExtra("income", "1,234.50");
        IncomeActivity income = Robolectric.buildActivity(IncomeActivity.class, intent).setup().get();
        assertEquals("1,234.50元", text(income, R.id.income));
        income.findViewById(R.id.recharge).performClick();
        // The account screen starts asynchronously.
        await(() -> shadowOf(income).peekNextStartedActivity() != null);
        Intent bank = shadowOf(income).getNextStartedActivity();
        assertEquals(BankActivity.class.getName(), bank.getComponent().getClassName());
        // The income figure is passed on unchanged.
        assertEquals("1,234.50", bank.getStringExtra("income"));
        income.findViewById(R.id.purchaseHistory).performClick();
        Intent history = shadowOf(income).getNextStartedActivity();
        // History opens in income mode.
        assertEquals(2, history.getIntExtra("searchType", 0));
    }

    @Test
    public void savedAccountThenWithdrawalUpToTheIncome() {
        signInAsExpert();
        Intent intent = new Intent().putExtra("income", "1,234.50");
        BankActivity bank = Robolectric.buildActivity(BankActivity.class, intent).setup().get();
        type(bank, R.id.bankCardNo, "wang@alipay.example");
        type(bank, R.id.bankName, "王心怡");
        type(bank, R.id.bankPhone, "13812345678");
        type(bank, R.id.bankEmail, "wang@example.com");
        bank.findViewById(R.id.bankSubmit).performClick();
        // Saving needs a confirmation, after which the withdrawal screen is started with the saved
        // account.
        shownDialog().findViewById(R.id.confirmOk).performClick();
        await(() -> shadowOf(bank).peekNextStartedActivity() != null);

        WithDrawActivity withdraw = Robolectric.buildActivity(WithDrawActivity.class,
                shadowOf(bank).getNextStartedActivity()).setup().get();
        assertEquals("王心怡", text(withdraw, R.id.wdName));
        // 1300 exceeds the income of 1234.50, so submit is disabled; 1000 enables it.
        type(withdraw, R.id.wdMoney, "1300");
        assertFalse(withdraw.findViewById(R.id.wdSubmit).isEnabled());
        type(withdraw, R.id.wdMoney, "1000");
        assertTrue(withdraw.findViewById(R.id.wdSubmit).isEnabled());
        withdraw.findViewById(R.id.wdSubmit).performClick();
        shownDialog().findViewById(R.id.confirmOk).performClick();
        await(withdraw::isFinishing);
        // 1234.50 minus 1000 leaves 234.50 stored for user 3.
        assertEquals(234.5, StubServer.shared().userById(3).getDoubleValue("income"), 0.001);
    }

    @Test
    public void accountFormRefusesInvalidPhoneOrEmail() {
        BankActivity bank = Robolectric.setupActivity(BankActivity.class);
        type(bank, R.id.bankCardNo, "x@alipay.example");
        type(bank, R.id.bankName, "小明");
        // A four-digit phone fails first; the email is checked only after the phone passes.
        type(bank, R.id.bankPhone, "1234");
        bank.findViewById(R.id.bankSubmit).performClick();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        type(bank, R.id.bankPhone, "13812345678");
        type(bank, R.id.bankEmail, "no-at-sign");
        bank.findViewById(R.id.bankSubmit).performClick();
        assertEquals("请输入正确的邮箱", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackIsSent() {
        FeedbackActivity feedback = Robolectric.setupActivity(FeedbackActivity.class);
        feedback.findViewById(R.id.btnRight).performClick();
        // Empty content gives a toast and nothing is sent.
        assertEquals(feedback.getString(R.string.me_please_input_feedback_count), ShadowToast.getTextOfLatestToast());
        type(feedback, R.id.etContent, "希望增加夜间模式");
        feedback.findViewById(R.id.btnRight).performClick();
        // Waits for the stored row, then for the success toast and for the screen to finish.
        await(() -> StubServer.shared().table("feedbacks").size() == 1);
        await(() -> "反馈成功".equals(ShadowToast.getTextOfLatestToast()) && feedback.isFinishing());
        assertEquals("希望增加夜间模式", StubServer.shared().table("feedbacks").get(0).getString("text"));
    }

    @Test
    public void likesListsBothWays() {
        signInAsExpert();
        GoodToMeActivity toMe = Robolectric.setupActivity(GoodToMeActivity.class);
        ListView list = toMe.findViewById(R.id.listView);
        // For the expert, 4 rows plus the footer, worded as likes received.
        await(() -> list.getAdapter().getCount() == 4 + 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("赞了你的回答", ((TextView) row.findViewById(R.id.action)).getText().toString());

        // Switches back to the default user; the gooded extra lists likes given, 3 plus the
        // footer.
        signIn();
        GoodToMeActivity mine = Robolectric.buildActivity(GoodToMeActivity.class,
                new Intent().putExtra("gooded", "gooded")).setup().get();
        ListView mineList = mine.findViewById(R.id.listView);
        await(() -> mineList.getAdapter().getCount() == 3 + 1);
        assertEquals("我赞过的", text(mine, R.id.btnLeft));
    }

    @Test
    public void aFilterTappedWhileTheListLoadsShowsItsOwnRows() {
        PurchaseHistoryActivity history = history(1);
        // the cost rows come late, so the recharge rows arrive while the cost filter is chosen
        // (failAt has the route put back when the test ends)
        String path = "/vaccounts/details/1";
        // The existing handler is kept so that the wrapper can delegate to it.
        StubServer.Handler details = StubServer.shared().routes.get(path);
        failAt(path);
        StubServer.shared().on(path, r -> {
            // Only cost requests are delayed by 300 ms, so the recharge reply arrives after cost
            // is chosen and must be ignored.
            Thread.sleep(PurchaseHistoryActivity.PURCHASE_HISTORY_TYPE_COST.equals(r.p("type")) ? 300 : 0);
            return details.handle(r);
        });
        history.findViewById(R.id.recharge).performClick();
        history.findViewById(R.id.cost).performClick();
        await(() -> rows(history).getCount() > 0);
        // The 3 cost rows must win over the earlier recharge reply.
        assertEquals(3, rows(history).getCount());
        assertEquals(PurchaseHistoryActivity.PURCHASE_HISTORY_TYPE_COST, ((PurchaseHistory) rows(history).getItem(0)).getType());
    }

    @Test
    public void historyOpensWhenTheBalanceFails() {
        // With no intent extras, the default spending history still lists 5 rows, and the balance
        // text stays empty.
        failAt("/vaccounts/show");
        PurchaseHistoryActivity history = Robolectric.buildActivity(PurchaseHistoryActivity.class).setup().get();
        await(() -> rows(history).getCount() == 5);
        assertEquals("", text(history, R.id.strRight));
    }

    @Test
    public void eachHistoryPageIsAskedOnceAndAgainAfterAFailure() throws Exception {
        signInAsExpert();
        // Eighty extra rows plus the expert's 6 give 86, which is more than two pages of 40.
        copies("vaccount_records", 80);
        PurchaseHistoryActivity history = history(2);
        ListView list = history.findViewById(R.id.listView);
        // a stop at the bottom while a refresh loads
        history.findViewById(R.id.all).performClick();
        scroll(list, 38, 41);
        await(() -> rows(history).getCount() == 40);
        // page 2 without network, then with it
        offline(() -> scroll(list, 38, 41));
        scroll(list, 38, 41);
        await(() -> rows(history).getCount() == 80);
        String path = "/vaccounts/details/2";
        StubServer.Handler details = StubServer.shared().routes.get(path);
        // page 3 with a server error the first time
        failAt(path);
        StubServer.Handler failing = StubServer.shared().routes.get(path);
        // A one-slot array lets the lambda count calls: the first gets the failure, later ones get
        // the real page.
        int[] asked = {0};
        StubServer.shared().on(path, r -> asked[0]++ == 0 ? failing.handle(r) : details.handle(r));
        // The scroll is repeated inside the wait until the retry brings the last 6 rows.
        await(() -> {
            scroll(list, 78, 81);
            return rows(history).getCount() == 86;
        });
    }

    /** Confirms the submit offline, then with the server failing at path: each time the screen stays, ready to send. */
    private void sendFailing(Activity screen, View submit, String path) {
        // Offline, the confirmed submit must leave the button enabled.
        offline(() -> {
            submit.performClick();
            shownDialog().findViewById(R.id.confirmOk).performClick();
        });
        assertTrue(submit.isEnabled());
        failAt(path);
        submit.performClick();
        shownDialog().findViewById(R.id.confirmOk).performClick();
        // After the server error the button is re-enabled, and the screen must not finish.
        await(submit::isEnabled);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aFailedAccountSaveOrWithdrawalCanBeSentAgain() {
        signInAsExpert();
        BankActivity bank = Robolectric.setupActivity(BankActivity.class);
        type(bank, R.id.bankCardNo, "wang@alipay.example");
        type(bank, R.id.bankName, "王心怡");
        type(bank, R.id.bankPhone, "17712345678"); // a 17x number is taken
        type(bank, R.id.bankEmail, "wang@example.com");
        View submit = bank.findViewById(R.id.bankSubmit);
        sendFailing(bank, submit, "/update/bank");

        // An account built in code is passed as the bank extra, so the withdrawal screen opens
        // without going through the form.
        AccountBank account = new AccountBank();
        account.setName("王心怡");
        Intent intent = new Intent().putExtra("income", "1,234.50").putExtra("bank", account);
        WithDrawActivity withdraw = Robolectric.buildActivity(WithDrawActivity.class, intent).setup().get();
        View send = withdraw.findViewById(R.id.wdSubmit);
        type(withdraw, R.id.wdMoney, "100");
        sendFailing(withdraw, send, "/withdraw");
    }

    @Test
    public void feedbackThatFailsStaysToBeSentAgain() {
        FeedbackActivity feedback = Robolectric.setupActivity(FeedbackActivity.class);
        type(feedback, R.id.etContent, "希望增加夜间模式");
        // An offline send keeps the screen open.
        offline(() -> feedback.findViewById(R.id.btnRight).performClick());
        assertFalse(feedback.isFinishing());
        failAt("/me/send/feedback");
        feedback.findViewById(R.id.btnRight).performClick();
        // A server failure shows 反馈失败, and the text stays on screen to be sent again.
        await(() -> "反馈失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void aFailedLikesPageIsAskedAgain() {
        // Thirty copies make 33 likes: a first page of 20, then 13 more after the offline attempt
        // is retried.
        copies("goods", 30);
        GoodToMeActivity mine = Robolectric.buildActivity(GoodToMeActivity.class,
                new Intent().putExtra("gooded", "gooded")).setup().get();
        ListView list = mine.findViewById(R.id.listView);
        await(() -> list.getAdapter().getCount() == 20 + 1);
        offline(() -> scroll(list, 18, 21));
        scroll(list, 18, 21);
        await(() -> list.getAdapter().getCount() == 33 + 1);
    }
}
