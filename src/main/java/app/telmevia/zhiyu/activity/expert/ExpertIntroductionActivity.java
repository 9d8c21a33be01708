/*
 * Shows an expert's introduction from the serializable "expert" extra. initData() first clears
 * every text field and hides every badge section. It then fills each non-empty text and shows one
 * section for each badge bit that is set. Without the extra, the screen stays blank and every
 * section stays hidden.
 */
package app.telmevia.zhiyu.activity.expert;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseActivity;
import app.telmevia.zhiyu.activity.expert.bean.ExpertDetail;

/**
 * 专家详情
 */
public class ExpertIntroductionActivity extends BaseActivity {

    private Button btnLeft;
    private TextView tvMiddle;
    private Button btnRight;

    private TextView mDespSingle;
    private TextView mGoodAt;
    private TextView mExperience;
    private TextView mGoodAt1;

    private LinearLayout mIntroductionZhiyu;
    private LinearLayout mIntroductionTwoLevel;
    private LinearLayout mIntroductionCAPA;
    private LinearLayout mIntroductionZD;
    private LinearLayout mIntroductionHypnosis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_expert_introduction);
        init();
        initData();
    }

    private void init() {
        btnLeft = (Button) findViewById(R.id.btnLeft);
        tvMiddle = (TextView) findViewById(R.id.tvMiddle);
        btnRight = (Button) findViewById(R.id.btnRight);
        // The left button doubles as the title and closes the screen; the middle title and right
        // button are hidden.
        btnLeft.setText("顾问简介");
        tvMiddle.setVisibility(View.GONE);
        btnRight.setVisibility(View.GONE);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mDespSingle = (TextView) findViewById(R.id.despSingle);
        mGoodAt = (TextView) findViewById(R.id.goodAt);
        mExperience = (TextView) findViewById(R.id.experience);
        mGoodAt1 = (TextView) findViewById(R.id.goodAt1);

        mIntroductionZhiyu = (LinearLayout) findViewById(R.id.introductionZhiyu);
        mIntroductionTwoLevel = (LinearLayout) findViewById(R.id.introductionTwoLevel);
        mIntroductionCAPA = (LinearLayout) findViewById(R.id.introductionCAPA);
        mIntroductionZD = (LinearLayout) findViewById(R.id.introductionZD);
        mIntroductionHypnosis = (LinearLayout) findViewById(R.id.introductionHypnosis);
    }

    private void initData() {

        // Clearing first means a missing or empty value leaves its field blank.
        mDespSingle.setText("");
        mGoodAt.setText("");
        mExperience.setText("");
        mGoodAt1.setText("");

        mIntroductionZhiyu.setVisibility(View.GONE);
        mIntroductionTwoLevel.setVisibility(View.GONE);
        mIntroductionCAPA.setVisibility(View.GONE);
        mIntroductionZD.setVisibility(View.GONE);
        mIntroductionHypnosis.setVisibility(View.GONE);

        ExpertDetail expert = (ExpertDetail) getIntent()
                .getSerializableExtra("expert");
        if (null != expert) {
            if (!TextUtils.isEmpty(expert.getDespSingle())) {
                mDespSingle.setText(expert.getDespSingle());
            }
            if (!TextUtils.isEmpty(expert.getGoodAt())) {
                mGoodAt.setText(expert.getGoodAt());
            }
            // The experience view is filled from getDespMore().
            if (!TextUtils.isEmpty(expert.getDespMore())) {
                mExperience.setText(expert.getDespMore());
            }
            if (!TextUtils.isEmpty(expert.getGoodAt1())) {
                mGoodAt1.setText(expert.getGoodAt1());
            }

            if (null != expert.getBadge()) {
                // Each of the five low bits selects one section, e.g. a badge of 5 passes the test
                // for 1 and 4 and shows mIntroductionZhiyu and mIntroductionCAPA; bits above 16
                // are never tested.
                int[] badgeBits = new int[]{1, 2, 4, 8, 16};
                for (int badge : badgeBits) {
                    if ((expert.getBadge().longValue() & badge) == badge) {
                        showBadge(badge);
                    }
                }
            }
        }


    }

    /**
     * Maps one bit value to its section; any other value matches no case and changes nothing.
     */
    private void showBadge(int badge) {
        switch (badge) {
            case 1:
                mIntroductionZhiyu.setVisibility(View.VISIBLE);
                break;
            case 2:
                mIntroductionTwoLevel.setVisibility(View.VISIBLE);
                break;
            case 4:
                mIntroductionCAPA.setVisibility(View.VISIBLE);
                break;
            case 8:
                mIntroductionZD.setVisibility(View.VISIBLE);
                break;
            case 16:
                mIntroductionHypnosis.setVisibility(View.VISIBLE);
                break;
        }
    }

}
