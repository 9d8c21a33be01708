/*
 * Shows a list of offer apps filtered by a gender tag and fetched from the server again each time
 * the tag changes. init builds the list with a loading footer, sets up the header so the left
 * button closes the screen and the right button swaps between the two tags, and makes the first
 * request. onRefresh replaces the whole list with the response and hides the footer's loading view
 * on success or failure. tag is the shared state: the right button's handler writes it and
 * onRefresh reads it when building the request.
 */
package app.telmevia.zhiyu.activity.find;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseActivity;
import app.telmevia.zhiyu.activity.find.bean.Offer;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.UrlUtils;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OfferActivity extends BaseActivity {

    private OfferAdapter mListAdapter;
    private ListView mListView;
    private View mHeader;
    private View mListFootLayout;
    private TextView mMore;
    private RelativeLayout mLoading;
    private int mPage = 1;

    private Button btnLeft;
    private Button btnRight;
    private TextView tvMiddle;

    private String tag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_offer);
        init();
    }

    private void init() {
        // The footer is inflated on its own and added before setAdapter, which older Android
        // versions require for addFooterView.
        mListFootLayout = getLayoutInflater().inflate(R.layout.listitem_footer_layout, null);
        mMore = (TextView) mListFootLayout.findViewById(R.id.listitem_footer_layout_more_textview);
        mLoading = (RelativeLayout) mListFootLayout.findViewById(R.id.listitem_footer_layout_loading_layout);

        mListAdapter = new OfferAdapter(this);
        mListView = (ListView) findViewById(R.id.offerListView);
        mListView.addFooterView(mListFootLayout);
        mListView.setAdapter(mListAdapter);
        // Until the first response the footer shows only its loading view; the more label stays
        // hidden in every state here.
        mMore.setVisibility(View.GONE);
        mLoading.setVisibility(View.VISIBLE);

        btnLeft = (Button) findViewById(R.id.btnLeft);
        tvMiddle = (TextView) findViewById(R.id.tvMiddle);
        btnRight = (Button) findViewById(R.id.btnRight);
        // The left button shows the label of the current tag but acts only as back, since its
        // listener just finishes.
        btnLeft.setText(R.string.find_girls_must);
        tvMiddle.setVisibility(View.GONE);
        btnRight.setText(R.string.find_boys_must);

        // This starting value matches the initial labels, with the girls string on the left and
        // the boys string on the right.
        tag = "女";

        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current state is read from the right button's label: if it offers boys, the
                // labels swap and tag becomes 男, and any other label swaps back to 女. Example:
                // starting with right showing boys and tag 女, one tap gives right showing girls
                // and tag 男, and a second tap restores both.
                String rightLabel = btnRight.getText().toString();
                if (rightLabel.equals(getString(R.string.find_boys_must))) {
                    btnLeft.setText(R.string.find_boys_must);
                    btnRight.setText(R.string.find_girls_must);
                    tag = "男";
                } else {
                    btnLeft.setText(R.string.find_girls_must);
                    btnRight.setText(R.string.find_boys_must);
                    tag = "女";
                }
                // Disabled until the response arrives, which stops a second switch from starting
                // overlapping requests; finish and error re-enable it.
                btnRight.setClickable(false);
                onRefresh();
            }
        });

        onRefresh();
    }

    private void onRefresh() {
        String url = UrlUtils.getUrl(this, R.string.url_find_offer_wall_app);
        Map<String, String> params = new HashMap<>();
        // Only tag is sent, with no paging parameter, and the response is treated as the complete
        // list.
        params.put("tag", tag);
        TaskUtils.httpGet(this, url, params, new TaskUtils.Callback() {
            @Override
            public void error(int status) {
                // Hides the loader and leaves the current list as it is.
                mLoading.setVisibility(View.GONE);
                btnRight.setClickable(true);
            }

            @Override
            public void finish(TaskUtils.HttpResponse response) {
                List<Offer> list = TaskUtils.toList("offer_wall_apps", (JSONObject) response.object, Offer.class);
                // Cleared before adding so that switching tags replaces the list instead of mixing
                // the two.
                mListAdapter.clear();
                mListAdapter.addAll(list);
                mListAdapter.notifyDataSetChanged();
                mLoading.setVisibility(View.GONE);
                mMore.setVisibility(View.GONE);
                btnRight.setClickable(true);
            }
        });
    }
}
