/*
 * Shows an about menu reached from registration: three rows each open AboutAppActivity with an
 * integer extra "aboutType" of 1, 2 or 3, and that screen uses the value to pick which text to
 * fetch and which title to show. The title bar's middle text and right button are hidden. Only the
 * left button is left; it carries the title and closes this screen.
 */
package app.telmevia.zhiyu.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseActivity;

public class AboutActivity extends BaseActivity {
    private Button  btnLeft;
    private TextView tvMiddle;
    private Button btnRight;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android throws if a window feature is requested
        // after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_about);
        init();
    }

    private void init() {
        btnLeft = (Button) findViewById(R.id.btnLeft);
        tvMiddle = (TextView) findViewById(R.id.tvMiddle);
        btnRight = (Button) findViewById(R.id.btnRight);
        btnLeft.setText("使用协议");
        tvMiddle.setVisibility(View.GONE);
        btnRight.setVisibility(View.GONE);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutActivity.this.finish();
            }
        });
        findViewById(R.id.about_layout_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this,AboutAppActivity.class);
                // The value must match a case in AboutAppActivity's switch. Any other value there
                // starts no request and sets no title.
                intent.putExtra("aboutType", 1);
                startActivity(intent);
            }
        });
        findViewById(R.id.about_layout_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this,AboutAppActivity.class);
                intent.putExtra("aboutType", 2);
                startActivity(intent);
            }
        });
        // All three rows share the same target and differ only in the extra, so a new row needs a
        // new number handled by the switch in AboutAppActivity.
        findViewById(R.id.about_layout_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this,AboutAppActivity.class);
                intent.putExtra("aboutType", 3);
                startActivity(intent);
            }
        });
    }
}
