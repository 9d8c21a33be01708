/*
 * Wraps the CCPCall voice SDK in a lazily created singleton that signs the current user in for
 * calls and passes SDK callbacks on to the app. loginChat fetches VoIP and sub-account credentials
 * into static fields and then calls registerCCP, which starts SDK init. onInitialized then builds
 * the device from those statics, so the credentials must be set before registerCCP. Connection
 * results go to the RegisterCallBack, or to broadcasts when there is none. Most call, playback and
 * recording callbacks become Handler messages with WHAT_* codes, sent through sendTarget to the
 * handler that setHandler last installed. release shuts the SDK down and drops the singleton.
 */
package app.telmevia.zhiyu.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.voice.VoiceCallNewActivity;
import app.telmevia.zhiyu.application.HQApplication;

import com.alibaba.fastjson.JSONObject;
import com.hisun.phone.core.voice.CCPCall;
import com.hisun.phone.core.voice.Device;
import com.hisun.phone.core.voice.DeviceListener;
import com.hisun.phone.core.voice.listener.OnIMListener;
import com.hisun.phone.core.voice.listener.OnVoIPListener;
import com.hisun.phone.core.voice.model.CloopenReason;
import com.hisun.phone.core.voice.model.im.InstanceMsg;

import java.util.HashMap;
import java.util.Map;

public class CCPHelper implements CCPCall.InitListener, DeviceListener, OnVoIPListener, OnIMListener {
	private final String TAG = "CCPHelper"; 
	public final static String  CLOOPEN_IP = "app.cloopen.com";
	public final static String CLOOPEN_PORT = "8883";
	/**
	 * Written by loginChat from the server response and read by createDevice; these stay null
	 * until a successful loginChat.
	 */
	public static  String CLOOPEN_VA;
	public static String CLOOPEN_VA_TOKEN;

	public static String CLOOPEN_SA;
	public static String CLOOPEN_SA_TOKEN;



	private Context mContext;
	private Device mDevice;
	/**
	 * Receiver of every sendTarget message; set by setHandler and cleared by release.
	 */
	private Handler mHandler;

	/**
	 * Broadcast actions sent through mContext on connection changes; receivers must register for
	 * these exact strings.
	 */
	public static final String INTENT_P2P_ENABLED = "com.appjimu.INTENT_P2P_ENABLED";
	public static final String INTENT_CONNECT_CCP = "com.appjimu.INTENT_CONNECT_CCP";
	public static final String INTENT_KICKEDOFF = "com.appjimu.INTENT_KICKEDOFF";
	public static final String INTENT_INVALIDPROXY = "com.appjimu.INTENT_INVALIDPROXY";
	public static final String INTENT_DISCONNECT_CCP = "com.appjimu.INTENT_DISCONNECT_CCP";
	

	/**
	 * These codes serve both as Message.what for the handler and as status values for
	 * RegisterCallBack.
	 */
	public static final int WHAT_INIT_ERROR = 8202;
	public static final int WHAT_ON_CONNECT = 8192;

	public static final int WHAT_ON_DISCONNECT = 8193;

	public static final int WHAT_ON_CALL_ALERTING = 8194;
	public static final int WHAT_ON_CALL_ANSWERED = 8195;
	public static final int WHAT_ON_CALL_PAUSED = 8196;
	public static final int WHAT_ON_CALL_PAUSED_REMOTE = 8197;
	public static final int WHAT_ON_CALL_RELEASED = 8198;
	public static final int WHAT_ON_CALL_PROCEEDING = 8199;
	public static final int WHAT_ON_CALL_TRANSFERED = 8200;
	public static final int WHAT_ON_CALL_MAKECALL_FAILED = 8201;
	public static final int WHAT_ON_CALL_BACKING = 8219;
	public static final int WHAT_ON_CALL_TRANSFERSTATESUCCEED = 8333;

	public static final int WHAT_ON_AMPLITUDE = 8221;

	public static final int WHAT_ON_PLAY_VOICE_FINISHING = 8236;

	public static final int WHAT_ON_RECEIVE_SYSTEM_EVENTS = 8332;
	public static final int WHAT_ON_RECORD_TIMEOUT = 8234;
	public static final int WHAT_ON_UPLOAD_VOICE_RES = 8235;

	public static final int SDK_NOTIFICATION = 99;

	
	/**
	 * Created by the first getInstance and nulled by release; getInstance takes no lock.
	 */
	private static CCPHelper mInstance;
	public static final int WHAT_ON_ERROR_KICKEDOFF = 8192;

    private RegisterCallBack mRegisterCallBack;
    /**
     * Counts failed loginChat fetches against the limit of 10. Nothing here resets it, so the
     * limit covers every loginChat call over this helper's lifetime.
     */
    private int initNewChatCount;

	private CCPHelper(Context context) {
		mContext = context;
	}

	public static CCPHelper getInstance() {
		if (mInstance == null) {
			// The application context is used, so the helper does not hold any activity.
			mInstance = new CCPHelper(HQApplication.getContext());
		}
		return mInstance;
	}

    public void registerCCP(RegisterCallBack rcb) {
        // The callback is stored before init so that onError and onConnected, which init can
        // trigger, already see it.
        setRegisterCallback(rcb);
		CCPCall.init(mContext, this);
		Log.d(TAG, "[VoiceHelper] CCPCallService init");
	}
	
	private void createDevice() throws Exception {

		Map<String, String> devInfo = new HashMap<String, String>();
		devInfo.put("ccp_key_ip", CLOOPEN_IP);
		devInfo.put("ccp_key_port", CLOOPEN_PORT);
		
		devInfo.put("ccp_key_sid", CLOOPEN_VA);
		devInfo.put("ccp_key_pwd", CLOOPEN_VA_TOKEN);
		
		
		// 子账户SID
		devInfo.put("ccp_key_subid", CLOOPEN_SA);
		devInfo.put("ccp_key_subpwd", CLOOPEN_SA_TOKEN);
		//
		// 配置UA客户端信息
		devInfo.put("ccp_key_useragent", "Android" + ";" +
		      Build.VERSION.RELEASE + ";"
		+ "3.6.3.3" + ";"
		+ com.hisun.phone.core.voice.Build.LIBVERSION.FULL_VERSION + ";" +
		Build.BRAND + ";" +
		System.currentTimeMillis() + ";");
		
		
		// An exception here propagates to onInitialized, which routes it to onError.
		mDevice = CCPCall.createDevice(this, devInfo);
		
        Intent intent = new Intent(mContext, VoiceCallNewActivity.class);
        // FLAG_UPDATE_CURRENT keeps a single PendingIntent for this activity and refreshes it on
        // each device creation.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mDevice.setIncomingIntent(pendingIntent);
        mDevice.setOnVoIPListener(this);
        mDevice.setOnIMListener(this);
        Log.d(TAG, "[onInitialized] sdk init success. done");
	}

	public Device getDevice() {
		return mDevice;
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * SDK callbacks can arrive while no screen has installed a handler. This polls every 80 ms for
	 * up to 3200 ms (about 40 checks), blocking the calling thread. If the handler is still null,
	 * the message is dropped, and interrupts are ignored during the wait.
	 */
	private void sendTarget(int what, Object obj) {
		// mHandler 为空时最多等待约 3.2 秒, 等待其被赋值
		long waitStart = System.currentTimeMillis();
		while (mHandler == null && System.currentTimeMillis() - waitStart < 3200) {
			Log.d(TAG, "[VoiceHelper] mHandler is null, activity maybe destory, wait...");
			try {
				Thread.sleep(80);
			} catch (InterruptedException e) {
			}
		}
		if (mHandler == null) {
			Log.d(TAG, "[VoiceHelper] mHandler is null, need adapter it.");
		} else {
			Message msg = Message.obtain(mHandler);
			msg.what = what;
			msg.obj = obj;
			msg.sendToTarget();
		}
	}

	@Override
	public void onInitialized() {
		try {
			createDevice();
		} catch (Exception e) {
			e.printStackTrace();
			onError(e);
		}
	}

	@Override
	public void onError(Exception exception) {
		// Reports WHAT_INIT_ERROR with the exception text and then shuts the SDK down, so a new
		// registerCCP must init it from scratch.
		Log.e(TAG, "[onError] SDK init error , " + exception.getMessage());
		if (mRegisterCallBack != null) {
			mRegisterCallBack.onRegisterResult(WHAT_INIT_ERROR, "SDK初始化错误, " + exception.getMessage());
		}
		CCPCall.shutdown();
	}

	@Override
	public void onConnected() {
		Log.d(TAG, "[VoiceHelper - onConnected]" + "Connected on the cloud communication platform success..");

		// The callback takes priority; INTENT_CONNECT_CCP is broadcast only when no callback is
		// stored.
		if (mRegisterCallBack != null) {
			mRegisterCallBack.onRegisterResult(WHAT_ON_CONNECT, "Connected on the cloud communication platform success");
		} else {
			mContext.sendBroadcast(new Intent(INTENT_CONNECT_CCP));
		}

	}

    private long mLastDisconnectBroadcastTime ;
	@Override
	public void onDisconnect(DeviceListener.Reason reason) {
		// The callback hears every disconnect reason, and a broadcast chosen by reason follows as
		// well.
		if (mRegisterCallBack != null) {
			mRegisterCallBack.onRegisterResult(WHAT_ON_DISCONNECT, reason.toString());
		}
		if (reason == DeviceListener.Reason.KICKEDOFF) {
			Log.d(TAG, "Login account in other places.");
			mContext.sendBroadcast(new Intent(INTENT_KICKEDOFF));
		} else if (reason == DeviceListener.Reason.INVALIDPROXY) {
			Log.d(TAG, reason.getValue());
			mContext.sendBroadcast(new Intent(INTENT_INVALIDPROXY));
		} else {
			// Generic disconnect broadcasts are throttled to at most one per 5 minutes (300000
			// ms); the first is always sent because mLastDisconnectBroadcastTime starts at 0.
			if (mLastDisconnectBroadcastTime == 0 || System.currentTimeMillis() - mLastDisconnectBroadcastTime > 1000 * 60 * 5){
				mContext.sendBroadcast(new Intent(INTENT_DISCONNECT_CCP));
				mLastDisconnectBroadcastTime = System.currentTimeMillis();
			}
			Log.e(TAG, "[VoiceHelper - onDisconnect]" + "Can't connect the cloud communication platform, please check whether the network connection,");
		}
	}

	@Override
	public void onFirewallPolicyEnabled() {
		Intent intent = new Intent(INTENT_P2P_ENABLED);
		mContext.sendBroadcast(intent);
	}

	@Override
	public void onReceiveEvents(DeviceListener.CCPEvents events) {
		Log.d(TAG, "Receive CCP events , " + events);
		
		// Only an incoming system call is forwarded, with an empty Bundle; other events are just
		// logged.
		if (events == DeviceListener.CCPEvents.SYSCallComing) {
			Bundle b = new Bundle();
			sendTarget(WHAT_ON_RECEIVE_SYSTEM_EVENTS, b);
		}
	}

	@Override
	public void onCallAlerting(String callid) {
		sendTarget(WHAT_ON_CALL_ALERTING, callid);
	}

	@Override
	public void onCallAnswered(String callid) {
		sendTarget(WHAT_ON_CALL_ANSWERED, callid);
	}

	/**
	 * Paused events send no message.
	 */
	@Override
	public void onCallPaused(String callid) {
	}

	@Override
	public void onCallPausedByRemote(String callid) {
	}

	@Override
	public void onCallProceeding(String callid) {
		sendTarget(WHAT_ON_CALL_PROCEEDING, callid);
	}

	@Override
	public void onCallReleased(String callid) {
		sendTarget(WHAT_ON_CALL_RELEASED, callid);
	}

	@Override
	public void onCallTransfered(String callid, String number) {
		Bundle b = new Bundle();
		// The handler must read these exact key strings.
		b.putString("com.ccp.phone.callid", callid);
		b.putString("com.ccp.phone.destionation", number);
		sendTarget(WHAT_ON_CALL_TRANSFERED, b);
	}

	@Override
	public void onMakeCallFailed(String callid, DeviceListener.Reason error) {
		Bundle b = new Bundle();
		b.putString("com.ccp.phone.callid", callid);
		b.putSerializable("com.ccp.phone.reason", error);
		sendTarget(WHAT_ON_CALL_MAKECALL_FAILED, b);
	}

	@Override
	public void onCallback(int state ,String source, String dest) {
		Bundle b = new Bundle();
		b.putInt("com.ccp.phone.cbstate", state);
		b.putString("com.ccp.phone.selfphone", source);
		b.putString("com.ccp.phone.destphone", dest);
		sendTarget(WHAT_ON_CALL_BACKING, b);
	}

	@Override
	public void onCallMediaUpdateRequest(String callId, int reason) {
		Log.d(TAG, "[onCallMediaUpdateRequest ]  callId=" + callId + ", reason=" + reason);
		// Every media update request is answered at once with the value 1.
		getDevice().responseSwitchCallMediaType(callId,1);
	}

	@Override
	public void onCallMediaUpdateResponse(String callId, int reason) {
		Log.d(TAG, "[onCallMediaUpdateResponse ]  callId=" + callId + ", reason=" + reason);
	}

	@Override
	public void onCallVideoRatioChanged(String callId, String ratio) {
		Log.d(TAG, "[onCallVideoRatioChanged ]  callId=" + callId + ", resolution=" + ratio);
	}

	@Override
	public void onCallMediaInitFailed(String callId, int reason) {
		Log.d(TAG, "[onCallMediaInitFailed ]  callId=" + callId + ", reason=" + reason);
	}

	@Override
	public void onTransferStateSucceed(String phonenumber, boolean state) {
		// A false state is dropped, so only successful transfers reach the handler.
		if (state) {
			sendTarget(WHAT_ON_CALL_TRANSFERSTATESUCCEED, phonenumber);
		}
	}

	@Override
	public void onSwitchCallMediaTypeRequest(String callId, Device.CallType callType) {
	}

	@Override
	public void onSwitchCallMediaTypeResponse(String callId, Device.CallType callType) {
	}

	@Override
	public void onCallMediaInitFailed(String callId, Device.CallType callType) {
	}

	@Override
	public void onFinishedPlaying() {
		Bundle b = new Bundle();
		sendTarget(WHAT_ON_PLAY_VOICE_FINISHING, b);
		
	}

	@Override
	public void onRecordingAmplitude(double amplitude) {
		Bundle b = new Bundle();
		b.putDouble("com.ccp.phone.amplitude", amplitude);
		sendTarget(WHAT_ON_AMPLITUDE, b);		
	}

	@Override
	public void onRecordingTimeOut(long mills) {
		Bundle b = new Bundle();
		b.putLong("mills", mills);
		sendTarget(WHAT_ON_RECORD_TIMEOUT, b);
	}


	@Override
	public void onSendInstanceMessage(CloopenReason cloopenReason, InstanceMsg instanceMsg) {
		Log.d(TAG, "[onSendInstanceMessage ] " + instanceMsg.getClass().getName());
	}

	@Override
	public void onDownloadAttached(CloopenReason cloopenReason,String fileName) {
		Log.d(TAG, "[onDownloadAttachmentFiles ]  reason " + cloopenReason.getReasonCode() + " , fileName= " + fileName);
		
	}

	@Override
	public void onReceiveInstanceMessage( InstanceMsg instanceMsg) {
		Log.d(TAG, "[onReceiveInstanceMessage ] " + instanceMsg.getClass().getName());
		
	}

	@Override
	public void onConfirmIntanceMessage(CloopenReason cloopenReason) {
		
	}

	
	/**
	 * Shuts the SDK down only when it is initialized, then clears the fields and the singleton.
	 * After this, getInstance builds a new helper with a zero retry count, and the static
	 * credentials remain set.
	 */
	public void release(){
		if(  CCPCall.isInitialized() ){ 
			CCPCall.shutdown();
		}

		// 赋值为null
		mContext = null;
		mDevice = null;
		mHandler = null;
		mInstance = null;
	}
 
	@Override
	protected void finalize() { 
		if (mDevice != null) {
			mDevice.release();
			mDevice = null;
			mInstance = null;
		}
	}

	public void setRegisterCallback(RegisterCallBack rcb) {
		mRegisterCallBack = rcb;
	}


    /**
     * Fetches chat credentials and then registers with the SDK. On a null response or an HTTP
     * error it calls itself again. Worked count: retries happen while initNewChatCount is 0
     * through 10, so at most 11 retries (12 requests) before giving up.
     */
    public void loginChat(final Activity activity, final RegisterCallBack registerCallBack) {
        // get url
        String url = UrlUtils.getUrl(activity, R.string.url_me_chat_info);

        TaskUtils.httpGet(activity, url, new TaskUtils.Callback() {

            @Override
            public void finish(TaskUtils.HttpResponse response) {

                if (response == null || response.object == null){
                    if (initNewChatCount > 10){
                        Log.e("loginChat login fail, initNewChatCount = ", initNewChatCount + "");
                        return;
                    }
                    initNewChatCount ++;
                    loginChat( activity, registerCallBack);
                    return;
                }

                JSONObject obj = (JSONObject) response.object;

                if (obj == null ) {
                    loginChat(activity,registerCallBack);
                    return;
                }

                Log.v("loginChat from server", obj.getString("voipAccount"));

                // The statics are filled before registerCCP because createDevice, reached later
                // through onInitialized, reads them.
                CCPHelper.CLOOPEN_SA = obj.getString("subAccountSid");
                CCPHelper.CLOOPEN_SA_TOKEN = obj.getString("subToken");
                CCPHelper.CLOOPEN_VA = obj.getString("voipAccount");
                CCPHelper.CLOOPEN_VA_TOKEN = obj.getString("voipPwd");
               
                // 登陆到容联服务器
                registerCCP(registerCallBack);

            }

            @Override
            public void error(int statusCode) {
                Log.e("loginChat login fail",statusCode + "");

                // 加载失败， 重新加载
                if (initNewChatCount > 10 ){
                    return;
                }
                initNewChatCount ++;
                loginChat( activity, registerCallBack);
            }
        });
    }

    /**
     * status is WHAT_INIT_ERROR, WHAT_ON_CONNECT or WHAT_ON_DISCONNECT; msg carries the reason
     * text.
     */
    public interface RegisterCallBack {
        void onRegisterResult(int status, String msg);
    }

    public void initExpertLoginChat(Activity activity, int status) {	// status 为 1 时登录语音服务器, 否则退出
        if (status == 1){
            // On connect, both application flags are set. isChatConnected gates ExpertReciever's
            // online report. A disconnect is only logged and leaves the flags as they were.
            loginChat(activity, new RegisterCallBack() {
                @Override
                public void onRegisterResult(int status, String msg) {
                    if (status == WHAT_ON_CONNECT) {
                        HQApplication.isExpertLogined = true;
                        HQApplication.isChatConnected = true;  
                        Log.v("CCPHelper", "顾问登陆语音服务器成功");
                    } else if( status == WHAT_ON_DISCONNECT){
                        Log.v("CCPHelper", "顾问登陆语音服务器失败，reason = "+ status);
                    }
                }
            });
        } else {
            release();
            Log.v("CCPHelper", "顾问退出语音服务器成功");
        }
    }

}
