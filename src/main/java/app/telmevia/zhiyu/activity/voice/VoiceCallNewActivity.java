/*
 * Runs one voice call between a user and an expert through the CCPHelper device: it either answers
 * an incoming call described by the launch extras, or places an outgoing call to an expert fetched
 * from the server. onCreate reads the extras, binds the controls, routes call events to mHandler
 * and starts the call. From then on the device's progress messages drive the UI state, the busy
 * and idle status and billing. Once the call is answered, a Timer sends a billing update every
 * minute and hangs up when the server returns -100 or the locally tracked balance goes negative.
 * On release, the screen shows a rating dialog that posts the rating, or closes directly if the
 * call was never answered.
 */
package app.telmevia.zhiyu.activity.voice;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseActivity;
import app.telmevia.zhiyu.activity.expert.bean.RandomExpert;
import app.telmevia.zhiyu.util.CCPHelper;
import app.telmevia.zhiyu.util.DialogUtils;
import app.telmevia.zhiyu.util.ExpertUtils;
import app.telmevia.zhiyu.util.NetworkUtils;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.UrlUtils;
import app.telmevia.zhiyu.util.UserUtils;

import com.alibaba.fastjson.JSONObject;
import com.hisun.phone.core.voice.Device;
import com.hisun.phone.core.voice.DeviceListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class VoiceCallNewActivity extends BaseActivity {
	private static final String TAG = VoiceCallNewActivity.class.getName();

	/**
	 * Billing period in milliseconds, used as the Timer's repeat interval in timing(), so there is
	 * one server update and at most one fee deduction per minute.
	 */
	private static final int UPDATE_TIME = 60000;

	/**
	 * 是否为免提模式
	 */
	public boolean mIsHandsfree = false;

	/** 是否为静音模式 */
	private boolean mIsMute = false;

	private Button mHangupButton;
	private Button mRejectButton;
	private Button mAcceptButton;
	private Button mMuteButton;
	private Button mHandsfreeButton;
	private Chronometer mChronometer;
	private TextView mCallStateTextView;

	/**
	 * 是否为呼入
	 */
	private boolean mIsIncomingCall = false;

	/**
	 * 当前通话Call-ID
	 */
	private String mCurrentCallId;

	/**
	 * 对方帐号
	 */
	private String mVoipAccount;

	/**
	 * Set true by the answered event and false after the released event; evaluate() and onStop()
	 * read it to tell an answered call from one that never connected.
	 */
	private boolean mIsAccept = false;
	
	private Dialog mEvaluateDialog;
	
	/**
	 * Created once per activity; after cancel() in the released case or in onDestroy it accepts no
	 * new schedules, so billing can start only once per instance.
	 */
	private Timer mTimer = new Timer();

	// 请求查询专家登录用户的帐户余额和专家计费
	private BigDecimal mBalance;
	/**
	 * Fee charged per billing tick; subtracted from mBalance on every successful server update
	 * after the first.
	 */
	private BigDecimal mChartFee;
	/**
	 * Server-side record id for the running billing session, null until the first update reply; a
	 * reply of -100 means the call must end.
	 */
	private Integer mTimingId;

	/**
	 * -1 means no expert is known; timing() bills only when this is zero or more, so incoming
	 * calls, which never set it, are not billed.
	 */
	private Integer mExpertId = -1;
	/**
	 * Caller's id taken from the remote info of an incoming call; used as the rating target when
	 * this side is the expert.
	 */
	private String mUserId;
	/**
	 * 专家名称
	 */
	private String mExpertName;
	private String mAvatar;

	/**
	 * Posted with a delay through mHandler on the paths that close the screen after a failure, a
	 * rejection or an unanswered hang-up.
	 */
	private final Runnable mFinish = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};

	/**
	 * Receives call events forwarded through CCPHelper.setHandler in initNewChat. The what codes
	 * are the helper's WHAT_ON_CALL_* constants that it posts.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			Log.d(TAG, "ring ring ... " + msg.toString());

			switch (msg.what) {
			case CCPHelper.WHAT_ON_CALL_ALERTING:
				setCallState(R.string.voice_call_wait);
				break;

			case CCPHelper.WHAT_ON_CALL_ANSWERED:
				setCallState(R.string.voice_call_ing);
				mChronometer.setVisibility(View.VISIBLE);
				// Resetting the base to now makes the chronometer count from zero at the moment of
				// answer, not from when the screen opened.
				mChronometer.setBase(SystemClock.elapsedRealtime());
				mChronometer.start();

				// Switches to the in-call controls: hang-up, mute and speaker are shown, reject
				// and accept are hidden, matching the layout initView gives outgoing calls.
				mHangupButton.setVisibility(View.VISIBLE);
				mMuteButton.setVisibility(View.VISIBLE);
				mHandsfreeButton.setVisibility(View.VISIBLE);
				mRejectButton.setVisibility(View.GONE);
				mAcceptButton.setVisibility(View.GONE);
				// From here on the call counts as answered: the status becomes busy and billing
				// starts, so a call that never connects is neither marked busy nor charged.
				mIsAccept = true;

				// 设置用户或专家状态为忙线状态
				UserUtils.serviceChatBusy(VoiceCallNewActivity.this);
				ExpertUtils.setIsCalling("y");

				// 开始计费
				timing();
				break;

			case CCPHelper.WHAT_ON_CALL_PROCEEDING:
				setCallState(R.string.voice_call_connecting);
				break;

			case CCPHelper.WHAT_ON_CALL_MAKECALL_FAILED:
				// 给出错误提示
				Bundle bundle = (Bundle) msg.obj;
				if (bundle != null) {

					// The failure reason travels in the bundle under this key; a missing bundle or
					// reason leaves the screen unchanged.
					DeviceListener.Reason reason = (DeviceListener.Reason) bundle.getSerializable("com.ccp.phone.reason");
					if (reason != null) {
						callFailed(reason);
					}
				}
				break;

			case CCPHelper.WHAT_ON_CALL_RELEASED:
				// Order matters: the timer is cancelled so no further billing ticks are scheduled,
				// and evaluate() runs while mIsAccept still holds the answered state.
				mChronometer.stop();
				mTimer.cancel();
				evaluate();
				mIsAccept = false;
				break;
			}
			super.handleMessage(msg);
		}
	};

	private NotificationManager mNotificationManager;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	    setContentView(R.layout.activity_new_voice_call);
	    
		init();
	}

	/**
	 * initIntent runs first because initView reads mIsIncomingCall, mAvatar and mExpertName.
	 * initView runs before initNewChat because an outgoing call animates ivAvatar, which initView
	 * binds.
	 */
	private void init() {
		initIntent();
		initView();
		initNewChat();
	}
	
	private void initView() {
		mHandsfreeButton = (Button) findViewById(R.id.handsfree);
		mHandsfreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setHandsfree();
			}

		});

		mMuteButton = (Button) findViewById(R.id.mute);
		mMuteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setMute();
			}
		});

		mHangupButton = (Button) findViewById(R.id.hangup);
		mHangupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				releaseCall();

			}

		});

		mRejectButton = (Button) findViewById(R.id.reject);
		mRejectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				rejectCall();
			}
		});

		mAcceptButton = (Button) findViewById(R.id.accept);
		mAcceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				acceptCall();
			}
		});
		
		ivAvatar = (ImageView) findViewById(R.id.avatar);
		
		if(mAvatar != null ) {
			// The avatar is drawn stretched to the view with a 160 px corner radius.
			ImageLoader.getInstance().displayImage(mAvatar, ivAvatar, new DisplayImageOptions.Builder()
	        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
	        .displayer(new RoundedBitmapDisplayer(160))
			.build());
		}
		if(mExpertName != null ) {
			((TextView)findViewById(R.id.username)).setText(mExpertName);
		}
		
		mChronometer = (Chronometer) this.findViewById(R.id.chronometer);
		// Outgoing calls start with only the in-call controls; incoming calls start with only
		// accept and reject until the answered event swaps them.
		if (!mIsIncomingCall) {
			mRejectButton.setVisibility(View.GONE);
			mAcceptButton.setVisibility(View.GONE);
			mHangupButton.setVisibility(View.VISIBLE);
		} else {
			mHangupButton.setVisibility(View.GONE);
			mHandsfreeButton.setVisibility(View.GONE);
			mMuteButton.setVisibility(View.GONE);
		}
		// The not-on-Wi-Fi notice stays visible on any other network type.
		if(NetworkUtils.getNetworkState(this) == ConnectivityManager.TYPE_WIFI) {
			findViewById(R.id.notWifi).setVisibility(View.GONE);
		}
	}

	private void initIntent() {
		final Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			// A call id in the extras marks the screen as answering an incoming call; without one,
			// the extras describe the expert to call.
			mCurrentCallId = bundle.getString("com.ccp.phone.callid");
			mVoipAccount = bundle.getString("com.ccp.phone.caller");
			if (mCurrentCallId != null) {
				// 来电
				mIsIncomingCall = true;
				String[] info = bundle.getStringArray("com.ccp.phone.remote");
				if(info != null) { 
					// The first remote entry is read as "nickname=<id>" and every "nickname=" is
					// removed, so "nickname=42" gives mUserId "42". Any other form leaves mUserId
					// null, which later skips the rating dialog.
					if(info.length > 0 && info[0].contains("nickname=")) {
						mUserId = info[0].replaceAll("nickname=", "");
					}
				}
			} else {
				mExpertName = bundle.getString("expertName");
				// Stays -1 when the extra is absent; billing then stays off until randomFindExpert
				// fills it from the server.
				mExpertId = bundle.getInt("expertId", -1);
				mAvatar = bundle.getString("expertAvatar");
			}
		}
		
	}

	/**
	 * 设置静音
	 */
	public void setMute() {
		try {
			if (!checkDeviceHelper()) {
				return;
			}
			// Toggles from the cached flag, then reads the status back from the device, so the
			// field and the icon follow what the device reports. On any exception the icon is left
			// as it was.
			CCPHelper.getInstance().getDevice().setMute(!mIsMute);
			mIsMute = CCPHelper.getInstance().getDevice().getMuteStatus();
		} catch (Exception e) {
			Log.w(TAG, "[Mute]", e);
			return;
		}

		if (mIsMute) {
			mMuteButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_mute_on),
					null, null);
		} else {
			mMuteButton.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.ic_mute_normal), null, null);
		}
	}

	/**
	 * 设置是否使用免提（扬声器）
	 */
	public void setHandsfree() {
		try {
			if (!checkDeviceHelper()) {
				return;
			}

			// Same toggle-and-read-back pattern as setMute, applied to the loudspeaker.
			CCPHelper.getInstance().getDevice().enableLoudsSpeaker(!mIsHandsfree);
			mIsHandsfree = CCPHelper.getInstance().getDevice().getLoudsSpeakerStatus();
		} catch (Exception e) {
			Log.w(TAG, "[Handfree]", e);
			return;
		}

		if (mIsHandsfree) {
			mHandsfreeButton.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.ic_speaker_on), null, null);
		} else {
			mHandsfreeButton.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.ic_speaker_normal), null, null);
		}
	}

	/**
	 * 发起呼叫
	 */
	private void initCall() {
		if (!checkDeviceHelper()) {
			finish();
			return;
		}

		try {
			// For incoming calls the call already exists, so only the device check runs; outgoing
			// calls first need an expert from the server.
			if(!mIsIncomingCall) {
				randomFindExpert();
			}
		} catch (Exception e) {
			Log.w(TAG, "[MakeCall]", e);
			finish();
			return;
		}
	}
	
	private void randomFindExpert() {
		// The placeholder is a frame animation, so its drawable is cast to AnimationDrawable and
		// started until a real avatar replaces it.
		ivAvatar.setImageResource(R.anim.random_tel);
		AnimationDrawable animation = (AnimationDrawable) ivAvatar.getDrawable();
		animation.start();
		
		if(mCallStateTextView == null) {
			mCallStateTextView = (TextView) findViewById(R.id.callState);
		}
		mCallStateTextView.setText("连接中...");
		
		String url = UrlUtils.getUrl(this, R.string.url_users_rdm_expert);
		Map<String, String> params = new HashMap<String, String>();
		// By default the random-expert endpoint is asked with expert_id -1; an expertId in the
		// launch intent switches to the direct endpoint for that expert.
		params.put("expert_id", "-1");
		// 处理传递过来的专家ID
		int expertId = getIntent().getIntExtra("expertId", -1);
		if (expertId != -1) {
			url = UrlUtils.getUrl(this, R.string.url_me_chat_no);
			params.put("expert_id", "" + expertId);
		}
		TaskUtils.httpGet(this, url, params, new TaskUtils.Callback() {
			@Override
			public void finish(TaskUtils.HttpResponse response) {
				JSONObject jsonObject = (JSONObject) response.object;
				// A non-200 code, an empty or unparsable body, or a missing VoIP account each end
				// in the no-expert dialog.
				if (jsonObject == null || response.code != 200) {
					noExpert();
					return;
				}
				RandomExpert randomExpert = TaskUtils.toObject(jsonObject, RandomExpert.class);
				if(randomExpert == null) {
					noExpert();
					return;
				}
				if(!TextUtils.isEmpty(randomExpert.getVoipAccount())) {
					CCPHelper.getInstance().getDevice().setSelfName(UserUtils.getUserId());
					// makeCall's return value becomes the call id that releaseCall and acceptCall
					// later pass to the device. The expert id parsed here also enables billing in
					// timing().
					mCurrentCallId = CCPHelper.getInstance().getDevice().makeCall(Device.CallType.VOICE, randomExpert.getVoipAccount());
					mExpertId = Integer.parseInt(randomExpert.getId());
					mAvatar = randomExpert.getAvatar();
					mExpertName = randomExpert.getName();
					if(mAvatar != null ) {
						ImageLoader.getInstance().displayImage(mAvatar, ivAvatar, new DisplayImageOptions.Builder()
				        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				        .displayer(new RoundedBitmapDisplayer(160))
						.build());
					}
					if(mExpertName != null) {
						((TextView)findViewById(R.id.username)).setText(mExpertName);
					}
					return;
				} else {
					noExpert();
					return;
				}
			}

			@Override
			public void error(int code) {
				noExpert();
			}
		});
		
	}

	private void noExpert() {
		Dialog dialog = DialogUtils.getNoExpertDialog(this);
		// The confirm button is the exit wired here, and it closes the whole screen.
		Button button = (Button) dialog.findViewById(R.id.btnConfirm);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		dialog.show();
	}

	/**
	 * 释放通话
	 */
	private void releaseCall() {
		// On success the device is only asked to end the call and the screen stays open; a missing
		// device or an exception finishes the screen at once.
		if (!checkDeviceHelper()) {
			finish();
			return;
		}

		try {
			CCPHelper.getInstance().getDevice().releaseCall(mCurrentCallId);
		} catch (Exception e) {
			Log.w(TAG, "[ReleaseCall]", e);
			finish();
			return;
		}
	}

	/**
	 * 拒接呼叫
	 */
	private void rejectCall() {
		if (!checkDeviceHelper()) {
			finish();
			return;
		}

		try {
			if (mCurrentCallId != null) {
				CCPHelper.getInstance().getDevice().rejectCall(mCurrentCallId, 6);
			}
			// The screen closes one second later even when there is no call id to reject.
			mHandler.postDelayed(mFinish, 1000);
			return;

		} catch (Exception e) {
			Log.w(TAG, "[RejectCall]", e);
			finish();
			return;
		}
	}

	/**
	 * 接听呼叫
	 */
	private void acceptCall() {
		if (!checkDeviceHelper()) {
			finish();
			return;
		}

		try {
			CCPHelper.getInstance().getDevice().acceptCall(mCurrentCallId);
		} catch (Exception e) {
			Log.w(TAG, "[AcceptCall]", e);
			finish();
			return;
		}
	}

	/**
	 * 呼叫失败
	 * 
	 * @param strId
	 */
	private void callFailed(int strId) {

		// Reuses the no-expert dialog layout, with its content text replaced by the given message.
		Dialog dialog = DialogUtils.getNoExpertDialog(this);
		((TextView) dialog.findViewById(R.id.content)).setText(strId);
		Button button = (Button) dialog.findViewById(R.id.btnConfirm);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirm and back lead to the same exit: finish after 200 ms and report the chat
				// as idle.
				mHandler.postDelayed(mFinish, 200);
				// 设置用户与专家空闲状态
				UserUtils.serviceChatIdle(VoiceCallNewActivity.this);
			}
		});
		
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean consumed = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					mHandler.postDelayed(mFinish, 200);
					// 设置用户与专家空闲状态
					UserUtils.serviceChatIdle(VoiceCallNewActivity.this);
					consumed = true;
				}
				return consumed;
			}
		});
		
		dialog.show();
	}

	
	/**
	 * 呼叫失败
	 * 
	 * @param err
	 */
	private void callFailed(DeviceListener.Reason err) {
		Log.w(TAG, err.toString());
		// Declined or busy show the rejection text. Missed, account-payment and no-response share
		// the transport text. The two version reasons get their own texts, and any other reason
		// shows the offline text.
		if (DeviceListener.Reason.DECLINED == err || DeviceListener.Reason.BUSY == err) {
			callFailed(R.string.voice_call_reject);
		} else if (DeviceListener.Reason.CALLMISSED == err) {
			callFailed(R.string.voice_call_transport);
		} else if (DeviceListener.Reason.MAINACCOUNTPAYMENT == err) {
			callFailed(R.string.voice_call_transport);
		} else if (DeviceListener.Reason.UNKNOWN == err) {
			// An unknown reason shows no dialog; the screen just closes after one second.
			mHandler.postDelayed(mFinish, 1000);
			// 设置用户与专家空闲状态
			UserUtils.serviceChatIdle(VoiceCallNewActivity.this);
		} else if (DeviceListener.Reason.NOTRESPONSE == err) {
			callFailed(R.string.voice_call_transport);
		} else if (DeviceListener.Reason.VERSIONNOTSUPPORT == err) {
			callFailed(R.string.voice_call_not_support);
		} else if (DeviceListener.Reason.OTHERVERSIONNOTSUPPORT == err) {
			callFailed(R.string.voice_call_other_not_support);
		} else {
			callFailed(R.string.voice_call_offline);
		}
	}

	private void showCallingNotification() {
		checkNotificationManager();

		final String tickerText = getString(R.string.voice_call_is_talking);
		long when = System.currentTimeMillis();
		Intent intent = new Intent(this, VoiceCallNewActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The request code is R.string.app_name. FLAG_UPDATE_CURRENT reuses a matching
		// PendingIntent and updates its extras, and NEW_TASK with CLEAR_TOP brings the call screen
		// forward from the notification.
		final PendingIntent contentIntent = PendingIntent.getActivity(this, R.string.app_name, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		final Notification notification = new NotificationCompat.Builder(this).setWhen(when)
				.setSmallIcon(R.drawable.ic_launcher).setTicker(tickerText).setContentTitle(tickerText).setAutoCancel(true)
				.setContentIntent(contentIntent).build();

		// Id 1 is shared with cancelCallingNotification, so each show replaces the previous
		// notification and onResume removes it.
		mNotificationManager.notify(1, notification);
	}

	private void cancelCallingNotification() {
		checkNotificationManager();
		mNotificationManager.cancel(1);
	}

	private void checkNotificationManager() {
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		}
	}

	/**
	 * 设置通话状态
	 * 
	 * @param resId
	 */
	private void setCallState(int resId) {
		if(mCallStateTextView == null) {
			mCallStateTextView = (TextView) findViewById(R.id.callState);
		}
		mCallStateTextView.setText(resId);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed, so the user can leave only through the call buttons or the dialogs
		// that finish the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	protected void onResume() {
		cancelCallingNotification();
		super.onResume();
	}

	protected void onStop() {
		// The ongoing-call notification appears only for an answered call, when the screen leaves
		// the foreground.
		if (mIsAccept) {
			showCallingNotification();
		}
		super.onStop();
	};

	protected void onDestroy() {
		AudioManager audioManager = (AudioManager) this.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		if (audioManager != null) {
			// Restores normal audio mode and undoes mute and speaker only if they are on, so the
			// next call starts from default audio; device errors here are ignored.
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}

		if (checkDeviceHelper()) {
			try {
				if (mIsMute) {
					CCPHelper.getInstance().getDevice().setMute(!mIsMute);
				}

				if (mIsHandsfree) {
					CCPHelper.getInstance().getDevice().enableLoudsSpeaker(!mIsHandsfree);
				}
			} catch (Exception e) {
			}
		}
		// Cancels billing in case the screen is destroyed without a released event.
		mTimer.cancel();
		super.onDestroy();
	};

	private boolean checkDeviceHelper() {
		if (CCPHelper.getInstance().getDevice() == null) {
			Log.w(TAG, "************* Device is null");
			return false;
		}
		return true;
	}
	
	protected void onPause() {
		super.onPause();
		// Clears the calling flag on every pause, including backgrounding during a call; the
		// answered event sets it to "y".
		ExpertUtils.setIsCalling("n");
	};
	
	/**
	 * 显示评价Dialog
	 */
	private void evaluate() {
		// A call that was never answered skips rating: the chat goes idle and the screen closes
		// after one second.
		if(!mIsAccept) {
			//未点击接听
			mHandler.postDelayed(mFinish, 1000);
			// 设置用户与专家空闲状态
			UserUtils.serviceChatIdle(VoiceCallNewActivity.this);
			return;
		}
		
		// When this side is the expert and the caller's id is unknown, there is no one to rate, so
		// the screen closes at once.
		if(mIsIncomingCall && TextUtils.isEmpty(mUserId)) {
			// 设置用户与专家空闲状态
			UserUtils.serviceChatIdle(VoiceCallNewActivity.this);
			finish();
			return;
		}
		
		mEvaluateDialog = mIsIncomingCall ? DialogUtils.getEvaluateToUserDialog(this)
				: DialogUtils.getEvaluateToExpertDialog(this);
		
		mEvaluateDialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean consumed = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					mHandler.postDelayed(mFinish, 200);
					// 设置用户与专家空闲状态
					UserUtils.serviceChatIdle(VoiceCallNewActivity.this);
					consumed = true;
				}
				return consumed;
			}
		});
		final RadioGroup radioGroup = (RadioGroup) mEvaluateDialog.findViewById(R.id.evaluate);
		Button btnConfirm = (Button)mEvaluateDialog.findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEvaluateDialog.dismiss();
				// The rating value is the tag string of the checked radio button.
				String evlt = (String) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()).getTag();
				String url = UrlUtils.getUrl(VoiceCallNewActivity.this, R.string.url_experts_service_chats_evlt);
				Map<String, String> params = new HashMap<String, String>();
				// For incoming calls the rated party is the caller, so expert_id carries mUserId
				// and is_expert is "2"; for outgoing calls it carries mExpertId with is_expert
				// "1".
				params.put("expert_id", mIsIncomingCall ? mUserId : String.valueOf(mExpertId));
				params.put("evlt", evlt);
				params.put("is_expert", mIsIncomingCall ? "2" : "1");
				params.put("content", ((EditText)mEvaluateDialog.findViewById(R.id.evaluateDes)).getText().toString());
				// The reply is only logged, and the screen closes right away without waiting for
				// it.
				TaskUtils.httpPost(VoiceCallNewActivity.this, url, params, new TaskUtils.Callback() {
					@Override
					public void finish(TaskUtils.HttpResponse response) {
						Log.v("evaluateToExpert", response.toString());
					}

					@Override
					public void error(int code) {
					}
				});
				// 设置用户与专家空闲状态
				UserUtils.serviceChatIdle(VoiceCallNewActivity.this);
				finish();
			}
		});
		Button btnVoiceSetting = (Button) mEvaluateDialog.findViewById(R.id.voice_setting_notice);
		btnVoiceSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEvaluateDialog.dismiss();
				Intent intent = new Intent(VoiceCallNewActivity.this, VoiceCallSettingActivity.class);
				startActivity(intent);
				finish();
			}
		});
		UserUtils.setVoiceSettingCount(UserUtils.getVoiceSettingCount());
		mEvaluateDialog.show();
	}
	
	/** 开始计时 */
	private void timing() {
		// Runs only with a known expert, and an empty stored balance or fee counts as 0.00. The
		// first tick fires immediately, then one every UPDATE_TIME ms on the Timer's own thread.
		if (mExpertId >= 0) {
			mBalance = new BigDecimal(TextUtils.isEmpty(UserUtils.getUserAccountBalance()) ? "0.00" : UserUtils
					.getUserAccountBalance());
			mChartFee = new BigDecimal(TextUtils.isEmpty(ExpertUtils.getExpertServiceChatFee()) ? "0.00"
					: ExpertUtils.getExpertServiceChatFee());
			Log.d(TAG, "开始计时...");
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					updateTiming();
				}
			}, 0, UPDATE_TIME);
		}
	}
	
	/**
	 * Counts successful update replies. It starts at 1, so the first reply, which opens the
	 * session, charges nothing.
	 */
	private int mUpdateTimingCount = 1;
	private void updateTiming() {
		Log.v(TAG, "计时...");
		Map<String,String> params = new HashMap<String, String>();
		params.put("expert_id", ""+mExpertId);
		// Before the first reply mTimingId is null, and string concatenation sends "null". After
		// that, each tick reuses the id the server returned.
		params.put("id", ""+mTimingId);
		int expertId = getIntent().getIntExtra("expertId", -1);
		if (-1 != expertId) {
			// free is "2" when the screen was launched for a specific expert and is omitted
			// otherwise.
			params.put("free", "2");
		}
		TaskUtils.httpPost(this, UrlUtils.getUrl(this, R.string.url_experts_update_sct), params, new TaskUtils.Callback() {
			@Override
			public void finish(TaskUtils.HttpResponse response) {
				JSONObject object = (JSONObject) response.object;
				// A failed update leaves the record and the local balance as they were.
				if (object == null || object.getInteger("id") == null) {
					return;
				}
				mTimingId = object.getInteger("id");
				// -100 from the server ends the call at once.
				if (mTimingId.equals(-100)) {
					releaseCall();
				} else {
					// Example with balance 10.00 and fee 3.00: reply 1 charges nothing, replies 2
					// to 4 leave 7.00, 4.00 and 1.00, and reply 5 gives -2.00, which is below zero
					// and hangs up. A balance of exactly 0.00 does not hang up.
					if (mUpdateTimingCount > 1) {
						mBalance = mBalance.subtract(mChartFee);
						if (mBalance.compareTo(BigDecimal.ZERO) == -1) {
							releaseCall();
						}
					}
					mUpdateTimingCount++;
				}
			}
			@Override
			public void error(int code) {
			}
		});
	}
	
	private void initNewChat() {
		// Set before initCall so the events of the call started next are delivered to this
		// screen's handler.
		CCPHelper.getInstance().setHandler(mHandler);
		
		new CCPHelper.RegisterCallBack() {
			@Override
			public void onRegisterResult(int status, String msg) {
				if (status == CCPHelper.WHAT_ON_CONNECT) {
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							initCall();
						}
					}, 1000);
				}
			}
		};

		// Starts the call straight away.
		initCall();
	}
	
	private ImageView ivAvatar;
	
	private int initNewChatCount;
}
