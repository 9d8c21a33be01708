/*
 * Shows a voice-call debug screen whose shared title bar keeps only a left button, labelled for
 * voice debugging, which closes the screen.
 */
package app.telmevia.zhiyu.activity.voice;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseActivity;

/**
 * 语音通话调试
 */
public class VoiceCallSettingActivity extends BaseActivity {

    private Button btnLeft;
    private TextView tvMiddle;
    private Button btnRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_voice_call_setting);

        init();

    }

    /**
     * Reuses the common title-bar ids and hides the middle title and the right button, so only the
     * left button remains.
     */
    private void init() {
        btnLeft = (Button) findViewById(R.id.btnLeft);
        tvMiddle = (TextView) findViewById(R.id.tvMiddle);
        btnRight = (Button) findViewById(R.id.btnRight);

        btnLeft.setText("语音调试");
        tvMiddle.setVisibility(View.GONE);
        btnRight.setVisibility(View.GONE);

        // Pressing the left button only finishes the activity, which returns to whatever launched
        // it.
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

}
