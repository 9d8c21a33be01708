/*
 * Shows a screen with only a titled back button. It inflates the about layout, sets the left
 * button's text, hides the middle title and the right button, and closes when the button is
 * tapped. It fetches no terms text and attaches no row handlers.
 */
package app.telmevia.zhiyu.activity.login;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseActivity;

/**
 * 服务条款
 */
public class TermsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, because a window feature cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_about);
        init();
    }
    private void init() {
        Button btnLeft = (Button) findViewById(R.id.btnLeft);
        TextView tvMiddle = (TextView) findViewById(R.id.tvMiddle);
        Button btnRight = (Button) findViewById(R.id.btnRight);
        btnLeft.setText("服务条款");
        tvMiddle.setVisibility(View.GONE);
        btnRight.setVisibility(View.GONE);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TermsActivity.this.finish();
            }
        });
    }
}
