/*
 * Tests the offer list: an offline load leaves the footer spinner off and the change button
 * usable, each tap of that button swaps in another batch of four offers, and the download icon
 * opens the offer's http link through any activity that handles it.
 */
package app.telmevia.zhiyu.activity.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.ServerTestCase;
import app.telmevia.zhiyu.activity.find.bean.Offer;
import app.telmevia.zhiyu.util.LoginUtils;

public class OfferTest extends ServerTestCase {

    @Before
    public void signIn() {
        // Every test runs as this signed-in user.
        LoginUtils.setToken("token-xiaoming");
    }

    /**
     * list.getAdapter() is the footer wrapper; with no headers its item 0 is the first Offer.
     */
    private static String firstTitle(ListView list) {
        return ((Offer) list.getAdapter().getItem(0)).getTitle();
    }

    @Test
    public void aLoadWithoutNetworkLeavesTheSpinnerOffAndTheSwitchReady() {
        ActivityController<OfferActivity> controller = Robolectric.buildActivity(OfferActivity.class);
        offline(controller::setup);
        OfferActivity offer = controller.get();
        ListView list = offer.findViewById(R.id.offerListView);
        // The footer sits at the last adapter position.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals(View.GONE, footer.findViewById(R.id.listitem_footer_layout_loading_layout).getVisibility());
        View change = offer.findViewById(R.id.btnRight);
        // A tap made offline must leave the button clickable so it can be tried again.
        offline(change::performClick);
        assertTrue(change.isClickable());
        change.performClick();
        // 4 + 1 is four offers plus the footer.
        await(() -> list.getAdapter().getCount() == 4 + 1 && firstTitle(list).equals("美妆日记"));
        change.performClick();
        // The next tap must bring a different batch.
        await(() -> firstTitle(list).equals("健身教练"));
    }

    @Test
    public void downloadOpensTheLinkWithAnyBrowser() {
        OfferActivity offer = Robolectric.setupActivity(OfferActivity.class);
        ListView list = offer.findViewById(R.id.offerListView);
        await(() -> list.getAdapter().getCount() == 4 + 1);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(offer.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(offer.getPackageManager()).addIntentFilterForActivity(browser, filter);
        shadowOf(offer.getApplication()).checkActivities(true);
        list.getAdapter().getView(0, null, list).findViewById(R.id.imgDownload).performClick();
        Intent opened = shadowOf(offer).getNextStartedActivity();
        // The intent's data must be the served link unchanged.
        assertEquals("http://127.0.0.1:8765/files/offer-meizhuang.apk", opened.getDataString());
    }
}
