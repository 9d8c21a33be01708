/*
 * Runs a full-screen voice-call screen that can appear over the lock screen, taking the caller
 * name, call direction, expert id and avatar from the launching intent in init. An incoming call
 * plays the default ringtone and hides the hang-up, mute and speaker buttons, and clicks on the
 * five call buttons all go through onClick to a matching handler. The mute and speaker toggles
 * keep their on/off state in fields and swap the button icon to match. A Timer ticks once a minute
 * to post the expert id and a timing id to a server URL, passing on the id each response returns,
 * and counts ticks to play a reminder and then hang up. onDestroy stops sounds and the ringtone,
 * restores normal audio mode and cancels the timer.
 */
package app.telmevia.zhiyu.activity.voice;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseActivity;
import app.telmevia.zhiyu.util.NetworkUtils;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.UrlUtils;

import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class VoiceCallActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = VoiceCallActivity.class.getName();

    private String mUsername;

    private AudioManager mAudioManager;
    private boolean mIsMuteState = false;
    private boolean mIsHandsfreeState = false;
    private boolean mIsIncomingCall;
    /**
     * Stream id that SoundPool.play returns for the looping outgoing tone, or -1 after a failed
     * play; stopMakeCallSounds passes it to SoundPool.stop.
     */
    private int mCallSoundsId;
    private boolean mIsAccept = false;

    private TextView mTvUsername;
    private Chronometer mChronometer;
    private TextView mTvCallState;

    private View mRejectAcceptLayout;
    private Button mBtnMute;
    private Button mBtnHandsfree;
    private Button mBtnReject;
    private Button mBtnAccept;
    private Button mBtnHangup;

    private SoundPool mSoundPool;
    private int mOutgoing;

    private Ringtone mRingtone;

    /**
     * Holds -1 when the launching intent has no expertId extra, and then timing() returns without
     * scheduling anything.
     */
    private Integer mExpertId;
    /**
     * Null until the first server response arrives, so string concatenation in updateTiming first
     * sends the text "null" as the id parameter.
     */
    private Integer mTimingId;
    private String mAvatar;

    /**
     * Created with the activity, so it is bound to the main thread's looper and the runnables
     * posted to it run on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Runs its tasks on its own background thread, and once onDestroy cancels it, it cannot
     * schedule again.
     */
    private Timer mTimer = new Timer();
    /**
     * Starts at -1 so the first tick, which fires at once, brings it to 0, and each later tick
     * equals the minutes elapsed.
     */
    private int remindCount = -1;
    private Button notWifi;

    private int mReminderSoundsId;
    private int mReminderSound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, so it sits ahead of inflating the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // These flags keep the screen awake, show the activity above the keyguard and wake the
        // device, so the call screen is visible on a locked phone.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_voice_call);
        init();
    }

    @Override
    protected void onDestroy() {
        // Passing true releases the SoundPool, which cannot be used after this; the mode reset
        // undoes MODE_RINGTONE or MODE_IN_CALL set by the play methods.
        stopMakeCallSounds(true);
        stopRingtone();
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        mTimer.cancel();
        super.onDestroy();
    }

    private void init() {
        // The intent extras drive the whole screen: with no isComingCall extra the call counts as
        // outgoing, and with no expertId the id stays -1.
        mUsername = getIntent().getStringExtra("username");
        mIsIncomingCall = getIntent().getBooleanExtra("isComingCall", false);
        mExpertId = getIntent().getIntExtra("expertId", -1);
        mAvatar = getIntent().getStringExtra("expertAvatar");
        mTvUsername = (TextView) findViewById(R.id.username);
        mChronometer = (Chronometer) findViewById(R.id.chronometer);
        mTvCallState = (TextView) findViewById(R.id.callState);

        mBtnReject = (Button) findViewById(R.id.reject);
        mBtnReject.setOnClickListener(this);

        mBtnAccept = (Button) findViewById(R.id.accept);
        mBtnAccept.setOnClickListener(this);

        mBtnHangup = (Button) findViewById(R.id.hangup);
        mBtnHangup.setOnClickListener(this);

        mRejectAcceptLayout = findViewById(R.id.rabtns);

        mBtnMute = (Button) findViewById(R.id.mute);
        mBtnMute.setOnClickListener(this);

        mBtnHandsfree = (Button) findViewById(R.id.handsfree);
        mBtnHandsfree.setOnClickListener(this);

        // The avatar loads only when the extra is present, stretched to the view and drawn with
        // rounded corners of radius 160 px.
        if (mAvatar != null) {
            ImageLoader.getInstance().displayImage(
                    mAvatar,
                    (ImageView) findViewById(R.id.avatar),
                    new DisplayImageOptions.Builder()
                            .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                            .displayer(new RoundedBitmapDisplayer(160))
                            .build());
        }

        String expertName;
        // An incoming call always shows a fixed anonymous-user label, while an outgoing call shows
        // the expertName extra, which may be null.
        if (mIsIncomingCall) {
            expertName = "匿名用户";
        } else {
            expertName = getIntent().getStringExtra("expertName");
        }
        mTvUsername.setText(expertName);

        // Obtained before inCall runs because playRingtone calls setMode on it; moving this line
        // below the call setup would hit a null field.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Starts with the microphone unmuted so the device matches mIsMuteState being false.
        mAudioManager.setMicrophoneMute(false);
        mTvCallState.setText("");

        if (!mIsIncomingCall) {// outgoing call
            outCall();
        } else { // incoming call
            inCall();
        }

        notWifi = (Button) findViewById(R.id.notWifi);

        // Checked only once at startup: the banner shows when NetworkUtils reports any network
        // type other than Wi-Fi, and it does not change if the network changes later.
        if (NetworkUtils.getNetworkState(this) != ConnectivityManager.TYPE_WIFI) {
            notWifi.setVisibility(View.VISIBLE);
        } else {
            notWifi.setVisibility(View.GONE);
        }

    }

    private void outCall() {

    }

    private void inCall() {
        playRingtone();
        mBtnHangup.setVisibility(View.INVISIBLE);
        mBtnMute.setVisibility(View.INVISIBLE);
        mBtnHandsfree.setVisibility(View.INVISIBLE);
    }

    private void reject() {

    }

    private void accept() {

    }

    private void hangup() {

    }

    /**
     * Toggles rather than only enabling. mIsHandsfreeState records what the button shows, and the
     * open and close helpers check the real speakerphone state, so they call setSpeakerphoneOn
     * only when it would change.
     */
    private void speakerOn() {
        if (mIsHandsfreeState) {
            closeSpeakerOn();
            mBtnHandsfree.setCompoundDrawablesWithIntrinsicBounds(null,
                    getResources().getDrawable(R.drawable.ic_speaker_normal), null, null);
            mIsHandsfreeState = false;
        } else {
            openSpeakerOn();
            mBtnHandsfree.setCompoundDrawablesWithIntrinsicBounds(null,
                    getResources().getDrawable(R.drawable.ic_speaker_on), null, null);
            mIsHandsfreeState = true;
        }
    }

    private void openSpeakerOn() {
        if (!mAudioManager.isSpeakerphoneOn())
            mAudioManager.setSpeakerphoneOn(true);
    }

    private void closeSpeakerOn() {
        if (mAudioManager.isSpeakerphoneOn())
            mAudioManager.setSpeakerphoneOn(false);
    }

    /**
     * Toggles the microphone mute, and mIsMuteState and the icon flip together with each
     * AudioManager call.
     */
    private void mute() {
        if (mIsMuteState) {
            mAudioManager.setMicrophoneMute(false);
            mBtnMute.setCompoundDrawablesWithIntrinsicBounds(null,
                    getResources().getDrawable(R.drawable.ic_mute_normal), null, null);
            mIsMuteState = false;
        } else {
            mAudioManager.setMicrophoneMute(true);
            mBtnMute.setCompoundDrawablesWithIntrinsicBounds(null,
                    getResources().getDrawable(R.drawable.ic_mute_on), null, null);
            mIsMuteState = true;
        }
    }

    /**
     * Switches to in-call mode, points the volume keys at the ring stream and plays the outgoing
     * tone looped without end (loop -1). The volume is scaled from the music stream, so 6 of a
     * maximum 15 gives 0.4 on both channels. It then calls speakerOn, which toggles, so the
     * speaker turns on only if handsfree was off. Any exception is logged and the stream id set to
     * -1.
     */
    @SuppressWarnings("deprecation")
    private void playMakeCallSounds() {
        try {
            mAudioManager.setMode(AudioManager.MODE_IN_CALL);
            setVolumeControlStream(AudioManager.STREAM_RING);
            float audioMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float volumeCurrent = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            float volumeRatio = volumeCurrent / audioMaxVolume;
            mCallSoundsId = mSoundPool.play(mOutgoing, volumeRatio, volumeRatio, 1, -1, 1f);
            speakerOn();
        } catch (Exception e) {
            Log.e(TAG, "playMakeCallSounds", e);
            mCallSoundsId = -1;
        }
    }

    /**
     * Stops both the call tone and the reminder stream; passing true also releases the pool, after
     * which nothing can play through it.
     */
    private void stopMakeCallSounds(boolean isDestroy) {
        if (mSoundPool != null) {
            mSoundPool.stop(mCallSoundsId);
            mSoundPool.stop(mReminderSoundsId);
            if (isDestroy)
                mSoundPool.release();
        }
    }

    /**
     * Sets ringtone mode first and keeps the Ringtone in a field so stopRingtone, called from
     * onDestroy and stopCall, can stop it later.
     */
    @SuppressWarnings("deprecation")
    private void playRingtone() {
        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        mAudioManager.setMode(AudioManager.MODE_RINGTONE);
        mRingtone = RingtoneManager.getRingtone(this, ringtoneUri);
        mRingtone.play();
    }

    /**
     * The guards cover the outgoing path, where no ringtone was ever created, and a ringtone that
     * has already finished.
     */
    private void stopRingtone() {
        if (mRingtone != null && mRingtone.isPlaying()) {
            mRingtone.stop();
        }
    }

    /**
     * Uses the same volume scaling as the outgoing tone but with loop 0, so the reminder plays
     * once; a failure is logged and sets the id to -1.
     */
    @SuppressWarnings("deprecation")
    private void playReminderSounds() {
        try {
            float audioMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float volumeCurrent = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            float volumeRatio = volumeCurrent / audioMaxVolume;
            mReminderSoundsId = mSoundPool.play(mReminderSound, volumeRatio, volumeRatio, 1, 0, 1f);
        } catch (Exception e) {
            Log.e(TAG, "playReminderSounds", e);
            mReminderSoundsId = -1;
        }
    }

    /**
     * Passing true releases the pool, the same rule as in stopMakeCallSounds.
     */
    private void stopReminderSounds(boolean isDestroy) {
        if (mSoundPool != null) {
            mSoundPool.stop(mCallSoundsId);
            if (isDestroy)
                mSoundPool.release();
        }
    }

    /**
     * Shows the call-ended text at once and finishes the activity 1500 ms later on the UI thread,
     * which leaves time to read the state.
     */
    private void stopCall() {
        stopRingtone();
        mTvCallState.setText(R.string.voice_call_normal_caller);
        mHandler.postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, 1500);
    }

    /**
     * Sends each of the five call buttons to its handler by view id, and a click from any other
     * view falls through and does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mute:
                mute();
                break;

            case R.id.handsfree:
                speakerOn();
                break;

            case R.id.reject:
                reject();
                break;

            case R.id.accept:
                accept();
                break;

            case R.id.hangup:
                hangup();
                break;
        }

    }

    /**
     * Does nothing without a valid expert id; otherwise it schedules a first tick at once and then
     * one every 60000 ms, each running on the timer thread.
     */
    private void timing() {
        if (mExpertId == -1) {
            return;
        }

        int interval = 0 * 1000;
        int period = 1 * 60 * 1000;
        Log.d(TAG, "开始计时...");
        mTimer.schedule(new TimerTask() {
            public void run() {
                reminderSound();
                updateTiming();
            }
        }, interval, period);
    }

    /**
     * Sends expert_id and the current timing id. The response's id replaces mTimingId so the next
     * tick sends it, while an error leaves mTimingId unchanged and the next tick sends the old
     * value again.
     */
    private void updateTiming() {
        Log.d(TAG, "计时...");

        Map<String, String> params = new HashMap<String, String>();
        params.put("expert_id", "" + mExpertId);
        params.put("id", "" + mTimingId);

        TaskUtils.httpPost(VoiceCallActivity.this, UrlUtils.getUrl(this, R.string.url_experts_update_sct), params, new TaskUtils.Callback() {

            @Override
            public void error(int errno) {
            }

            @Override
            public void finish(TaskUtils.HttpResponse response) {
                JSONObject json = (JSONObject) response.object;

                mTimingId = json.getInteger("id");
            }
        });

    }

    /**
     * With one call per minute from the first tick, remindCount reaches 28 after 28 minutes, when
     * the reminder tone is posted to the UI thread 300 ms later, and 30 after 30 minutes, when
     * hangup is called. Counts above 30 trigger nothing further.
     */
    private void reminderSound() {
        Log.i(TAG, "000888888888******************** ");
        remindCount++;
        if (remindCount == 28) {
            Log.i(TAG, "000888888888******************** 播放剩余时间提示音 ");
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playReminderSounds();
                }
            }, 300);
        }
        if (remindCount == 30) {
            Log.i(TAG, "000888888888******************** 挂断 ");
            hangup();
        }
    }
}
