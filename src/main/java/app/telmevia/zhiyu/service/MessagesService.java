/*
 * Runs a background thread that polls the message endpoint every 30 seconds for as long as the
 * app-wide run flag stays set, and skips a pass when the network is down or no login token exists.
 * Each fetch parses a JSON "status" array and hands the raw array to MainActivity's handler when
 * one is registered. It then converts the array into message beans and reacts to type-400 entries.
 * A changed reply count raises a notification and a tip message to QuestionPagerFragment.
 * mReplyCount keeps the last notified count between passes and is touched only on the polling
 * thread.
 */
package app.telmevia.zhiyu.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.MainActivity;
import app.telmevia.zhiyu.activity.message.MessageNewReplyActivity;
import app.telmevia.zhiyu.activity.question.QuestionPagerFragment;
import app.telmevia.zhiyu.application.HQApplication;
import app.telmevia.zhiyu.util.HttpUtils;
import app.telmevia.zhiyu.util.LoginUtils;
import app.telmevia.zhiyu.util.NetworkUtils;
import app.telmevia.zhiyu.util.UrlUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;

public class MessagesService extends Service{

	private static final String TAG = MessagesService.class.getSimpleName();
	public static boolean IS_DEBUG = true;

	/**
	 * Starts null, so the first type-400 entry with a non-null count always notifies, because
	 * equals(null) is false.
	 */
	private String mReplyCount;

	/**
	 * Milliseconds to sleep before each fetch (30 * 1000 = 30000). The sleep also comes before the
	 * first fetch, so nothing is requested for 30 s after onCreate.
	 */
	private int mSleep = 30 * 1000;
	
	/**
	 * Polls while HQApplication.IS_RUN_MESSAGE_SERVICE stays true; the flag is read only at the
	 * top of each pass, so clearing it stops the loop after up to one more sleep and fetch.
	 * onDestroy interrupts the thread, which ends the loop at its next sleep.
	 */
	private Thread mMessageThread = new Thread(new Runnable() {

		@Override
		public void run() {

			while (HQApplication.IS_RUN_MESSAGE_SERVICE) {
				if (IS_DEBUG) {
					Log.d(TAG, "run... " + HQApplication.IS_RUN_MESSAGE_SERVICE);
				}
				
				try {
					Thread.sleep(mSleep );
				} catch (InterruptedException e) {
					e.printStackTrace();
					// An interrupt comes from onDestroy and ends this service's loop.
					break;
				}
				
				// check if the network is available
				if (!NetworkUtils.isAvailable(HQApplication.getContext())) {
					if (IS_DEBUG) {
						Log.d(TAG, "the network is not available");
					}
					// Goes back to the flag check and the next sleep, so an offline device retries
					// every 30 s without sending any request.
					continue;
				}
				
				// check if have been logout
				if (TextUtils.isEmpty(LoginUtils.getToken())) {
					if (IS_DEBUG) {
						Log.d(TAG, "login out can't get messages");
					}
					continue;
				}
				
				getMessages();

			}

			if (IS_DEBUG) {
				Log.d(TAG, "run... End " + HQApplication.IS_RUN_MESSAGE_SERVICE);
			}

		}
	});
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The flag is set before start so the loop's first check passes; a false value left from
		// an earlier stop would otherwise end the thread at once.
		HQApplication.IS_RUN_MESSAGE_SERVICE = true;
		mMessageThread.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Wakes the sleep, whose InterruptedException breaks the loop. An interrupt that arrives
		// during getMessages stays pending, so the next sleep throws at once unless code inside
		// the fetch clears it.
		mMessageThread.interrupt();
		if (IS_DEBUG) {
			Log.d(TAG, "run... Destroy " + HQApplication.IS_RUN_MESSAGE_SERVICE);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Builds an auto-cancelling notification that shows the count; tapping it opens
	 * MessageNewReplyActivity with hiddenReplyQuestionTip set to true.
	 */
	private void showNotification(String replyCount) {

		NotificationManager notificationManager = (NotificationManager) 
				(getSystemService(Context.NOTIFICATION_SERVICE));
		  
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder = builder.setContentTitle("新回复")
				.setContentText(replyCount + "条新回复")
				.setTicker("新回复来啦")
				.setWhen(System.currentTimeMillis()) // 消息产生时间， 收到的时间
				.setPriority(Notification.PRIORITY_DEFAULT) 
				.setAutoCancel(true) // 点击通知, 通知栏自动消失
				.setOngoing(false) 
				.setDefaults(Notification.DEFAULT_ALL)
				.setSmallIcon(R.drawable.ic_launcher);
		builder.build().flags = Notification.FLAG_AUTO_CANCEL;
		
		Context context = HQApplication.getContext();
 		Intent intent = new Intent(context, MessageNewReplyActivity.class);
 		intent.putExtra("hiddenReplyQuestionTip", true);
		// With request code 0 and flags 0, a matching existing PendingIntent is returned without
		// its extras being replaced; the extra here is always the same value.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		builder.setContentIntent(pendingIntent);
		
		// The fixed id 11 makes each new notification replace the previous one instead of
		// stacking.
		notificationManager.notify(11, builder.build());
	}
	
	
	/**
	 *  get messages from server
	 */
	private void getMessages() {
		// get url
		Context context = HQApplication.getContext();
		String url = UrlUtils.getUrl(context, R.string.url_message);

		try {
			// A null body ends this pass quietly; the loop tries again after the next sleep.
			byte[] result = HttpUtils.get(url);
			if (result == null){
				return;
			}
			String json = new String(result);
			
			JSONObject obj = JSON.parseObject(json);

			JSONArray status = obj.getJSONArray("status");
			if(MainActivity.mHandler != null)
			{
				// what = 1 with the unconverted JSONArray as obj. MainActivity.mHandler is a
				// static field and is checked on every pass, so passes made while it is null send
				// nothing.
				Message msg = new Message();
				msg.obj = status;
				msg.what = 1;
				MainActivity.mHandler.sendMessage(msg);
			}
			
			List<app.telmevia.zhiyu.activity.message.bean.Message> msgs= JSON.parseArray(status.toJSONString(),
					app.telmevia.zhiyu.activity.message.bean.Message.class);

		    Iterator<app.telmevia.zhiyu.activity.message.bean.Message> it = msgs.iterator();

		    while (it.hasNext())
		    {
		    	app.telmevia.zhiyu.activity.message.bean.Message msg = it.next();
		    	// For example, a type of 400 gives 0 and is handled, while 401 gives 1 and is
		    	// skipped.
		    	int type = msg.getType().intValue() - 400;
				if ( type == 0 ) {

					// 如果上次新回复条数跟这次不一样就弹出通知
					if (!msg.getCount().equals(mReplyCount)) {
						
						// The count is stored after notifying, so counts of "3", "3", "5" on three
						// passes give two notifications.
						showNotification(msg.getCount());
						mReplyCount = msg.getCount();
						
						// 弹出提示, 告诉新回复来了
						if(QuestionPagerFragment.mHandler != null){
							// what = 1 carries the message bean itself, not the JSON array.
							android.os.Message tipMsg = new android.os.Message();
							tipMsg.what = 1;
							tipMsg.obj = msg;
							
							QuestionPagerFragment.mHandler.sendMessage(tipMsg);
						}
					}
				}
		    	
		    }
		    
		} catch (Exception e) {
			// Any failure, including a missing "status" array or bad JSON, is logged and ends only
			// this pass; polling goes on.
			Log.e(TAG, "", e);
		}
	}
	
}
