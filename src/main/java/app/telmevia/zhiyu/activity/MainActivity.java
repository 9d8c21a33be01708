/*
 * Main tabbed screen. A RadioGroup switches three fragments in one container, and the activity
 * starts the message-polling service, logs into chat, and asks the server whether the user is an
 * expert; for experts it schedules a repeating broadcast alarm. Other code reaches it through the
 * static mHandler: what -1 exits, 1 delivers unread-message JSON that badges tabs and is saved,
 * and 2 and 3 restore plain tab icons. On a kicked-off broadcast it shows a toast, then after 3
 * seconds posts a notification, clears the token and relaunches itself with flag 1. On that
 * launch, init clears the user, cancels the alarm and ends the process.
 */
package app.telmevia.zhiyu.activity;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.expert.FindExpertMainActivity;
import app.telmevia.zhiyu.activity.expert.bean.ExpertDetail;
import app.telmevia.zhiyu.activity.me.MeFragment;
import app.telmevia.zhiyu.activity.message.MessageFragment;
import app.telmevia.zhiyu.activity.message.bean.Message;
import app.telmevia.zhiyu.activity.question.QuestionEditActivity;
import app.telmevia.zhiyu.activity.question.QuestionPagerFragment;
import app.telmevia.zhiyu.activity.question.QuestionTagActivity;
import app.telmevia.zhiyu.application.HQApplication;
import app.telmevia.zhiyu.service.ExpertReciever;
import app.telmevia.zhiyu.service.MessagesService;
import app.telmevia.zhiyu.util.CCPHelper;
import app.telmevia.zhiyu.util.ExpertUtils;
import app.telmevia.zhiyu.util.LoginUtils;
import app.telmevia.zhiyu.util.MessageUtils;
import app.telmevia.zhiyu.util.SystemUtils;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.ToastUtils;
import app.telmevia.zhiyu.util.UrlUtils;
import app.telmevia.zhiyu.util.UserUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends FragmentActivity {

	private static final String TAG = MainActivity.class.getName();

	private RadioGroup mTabHost;
	private RadioButton mTabItemQuestion;
	private RadioButton mTabItemMessage;
	/**
	 * Static so code outside this activity can post to it; it stays null until initHandler runs on
	 * a normal launch.
	 */
	public static Handler mHandler;
	private FragmentManager mFragmentManager;
	private ArrayList<Fragment> mFragmentList;

	private AlarmManager am;
	private PendingIntent pi;

	private Intent cronIntent;

	/**
	 * Counts taps on the question tab; showFragment resets it to 0 whenever the question tab is
	 * selected.
	 */
	private int refreshQuestion = 0;

	/**
	 * Index of the fragment now in tabContent; starting at -1 makes the first showFragment call
	 * always commit a transaction.
	 */
	private int mFragmentIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_main);

		init();

	}

	private void init() {
		// Flag 1 is only put by the relaunch in mInternalReceiver, so this branch builds no UI and
		// ends the whole process.
		if (getIntent().getIntExtra("flag", 0) == 1) {
			UserUtils.clearUser();
			exitAlarmService();

			finish();
			System.exit(0);
		} else {
			// initHostTab must run first: initFragment checks a tab on mTabHost, and that fires
			// the listener, which needs mFragmentList already filled.
			initHostTab();
			initFragment();
			initHandler();

			//登陆云通讯 IM
			CCPHelper.getInstance().loginChat(this, new CCPHelper.RegisterCallBack() {
				@Override
				public void onRegisterResult(int reason, String msg) {
					// Reason codes other than connect and disconnect are ignored.
					if (reason == CCPHelper.WHAT_ON_CONNECT) {
						// 登陆成功
						HQApplication.isChatConnected = true;
						Log.v("CCPHelper", "登陆语音服务器成功");
					} else if (reason == CCPHelper.WHAT_ON_DISCONNECT) {
						// 登陆失败
						Log.v("CCPHelper", "登陆语音服务器失败，reason = " + reason);
					}
				}
			});

			initExpert();
			initCron();
			initUmeng();
			initImei();

			IntentFilter intentfilter = new IntentFilter(
					"com.appjimu.INTENT_KICKEDOFF");
			registerReceiver(mInternalReceiver, intentfilter);
		}
	}

	private void initExpert() {
		// The flag starts as "n"; checkExpertStatus switches it to "y" only when the server
		// returns an expert with a name.
		UserUtils.setIsExpert("n");
		checkExpertStatus();
	}

	private void initUmeng() {
		// 友盟
		MobclickAgent.openActivityDurationTrack(false);
		// SDK在统计Fragment时，需要关闭Activity自带的页面统计，
		// 然后在每个页面中重新集成页面统计的代码(包括调用了 onResume 和 onPause 的Activity)。

		MobclickAgent.updateOnlineConfig(this.getApplicationContext());
	}

	private void initFragment() {
		mFragmentList = new ArrayList<Fragment>();
		// frag 0
		mFragmentList.add(new QuestionPagerFragment());
		// frag 1
		mFragmentList.add(new MessageFragment());
		// frag 2
		mFragmentList.add(new MeFragment());

		// Checking the tab fires the OnCheckedChangeListener, so this line is what puts fragment 0
		// on screen.
		mTabHost.check(R.id.tabItemQuestion);
	}

	private void initHostTab() {
		// home
		mTabHost = (RadioGroup) findViewById(R.id.tabHost);

		mTabHost.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				showFragment(mTabHost.getCheckedRadioButtonId());
			}
		});

		mTabItemQuestion = (RadioButton) findViewById(R.id.tabItemQuestion);
		mTabItemMessage = (RadioButton) findViewById(R.id.tabItemMessage);

		mTabItemQuestion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshQuestion++;
				if (refreshQuestion >= 2) {
					Fragment questionFragment = mFragmentList.get(0);
				}
			}
		});
	}

	/**
	 * 展示Fragment页面
	 * 
	 * @param id
	 */
	private void showFragment(int id) {
		// An id matching no case keeps index 0, so the question fragment is shown.
		int index = 0;
		switch (id) {
		case R.id.tabItemQuestion:
			refreshQuestion = 0;
			index = 0;
			break;
		case R.id.tabItemMessage:
			index = 1;
			break;
		case R.id.tabItemMe:
			index = 2;
			break;
		}

		// Selecting the tab already shown commits nothing. Otherwise replace swaps in the stored
		// instance, so each tab reuses one fragment object. Example: from the question tab (0),
		// tapping Me gives index 2, a replace, and mFragmentIndex becomes 2.
		if (index != mFragmentIndex) {
			mFragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = mFragmentManager
					.beginTransaction();
			fragmentTransaction.replace(R.id.tabContent,
					mFragmentList.get(index));
			fragmentTransaction.commit();
			mFragmentIndex = index;
		}
	}

	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case -1:
					exit();
					break;
				case 1:
					showMessages((JSONArray) msg.obj);
					break;
				// Cases 2 and 3 put back the plain selectors, removing the dot badges that
				// showMessages sets.
				case 2:
					mTabItemQuestion
							.setCompoundDrawablesWithIntrinsicBounds(
									null,
									getResources()
											.getDrawable(
													R.drawable.tab_item_question_selector),
									null, null);
					break;
				case 3:
					mTabItemMessage
							.setCompoundDrawablesWithIntrinsicBounds(
									null,
									getResources()
											.getDrawable(
													R.drawable.tab_item_message_selector),
									null, null);
					break;
				}
			}
		};
	}

	private void initCron() {
		cronIntent = new Intent(this, MessagesService.class);
		// The service is stopped again in exit() through the same cronIntent.
		startService(cronIntent);
	}

	public void edit(View v) {
		Intent intent = new Intent(this, QuestionEditActivity.class);
		startActivity(intent);
	}

	public void findExpert(View v) {
		Intent intent = new Intent(this, FindExpertMainActivity.class);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// Back goes to the home screen instead of finishing, so this activity stays alive.
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);

		startActivity(home);
	}

	private BroadcastReceiver mInternalReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				ToastUtils.showLong(MainActivity.this, "您的账号在其他地方登录,程序即将退出");
				// The 3 second delay keeps the toast on screen before the notification and the
				// relaunch.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						long when = System.currentTimeMillis();
						Intent intent = new Intent(MainActivity.this, SplashActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// FLAG_UPDATE_CURRENT makes a matching PendingIntent take this intent's
						// extras instead of keeping old ones.
						PendingIntent contentIntent = PendingIntent
								.getActivity(MainActivity.this,
										R.string.app_name, intent,
										PendingIntent.FLAG_UPDATE_CURRENT);
						Notification notification = new NotificationCompat.Builder(
								MainActivity.this)
								.setWhen(when)
								.setSmallIcon(R.drawable.ic_launcher)
								.setTicker("知遇－您的账号已在其他地方登录,轻击重新打开")
								.setContentTitle("知遇－您的账号已在其他地方登录,轻击重新打开")
								.setAutoCancel(true).setContentIntent(contentIntent)
								.build();
						notificationManager.notify(1, notification);
						// The token is cleared before the relaunch, whose flag 1 sends init into
						// its exit branch.
						LoginUtils.setToken("");
						Intent exitIntent = new Intent(
								HQApplication.getContext(), MainActivity.class);
						// CLEAR_TOP without SINGLE_TOP finishes the existing instance and creates
						// a new one, so the new onCreate reads flag 1.
						exitIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						exitIntent.putExtra("flag", 1);
						startActivity(exitIntent);
					}
				}, 3 * 1000);
			}
		}
	};

	private void exit() {
		// The shared flag is cleared first; then the polling service is stopped, the expert alarm
		// cancelled, and the chat set offline.
		HQApplication.IS_RUN_MESSAGE_SERVICE = false;
		stopService(cronIntent);
		exitAlarmService();
		UserUtils.serviceChatOffline(this);
		finish();
	}

	/**
	 * 更新消息数
	 * 
	 * @param array
	 */
	private void showMessages(JSONArray array) {
		// A null array changes nothing. An empty one resets the saved MSG_400 count to "0" and
		// resets the secretary, leaving MSG_100 as it is.
		if (array != null) {
			if (array.isEmpty()) {
				Message msg = MessageUtils.getMessage("MSG_400");
				if (msg != null) {
					msg.setCount("0");
					MessageUtils.saveMessage(msg, "MSG_400");
				}
				MessageUtils.resetSecretary();
			} else {
				List<Message> messages = JSON.parseArray(array.toJSONString(),
						Message.class);
				for (Message msg : messages) {
					// Type 100 badges the message tab unless index 1 is showing, is forwarded to
					// MessageFragment, and is saved under MSG_100. Type 400 badges the question
					// tab unless index 0 is showing and is saved under MSG_400. Other types are
					// skipped.
					if (msg.getType() == 100) {
						if (mFragmentIndex != 1) {
							mTabItemMessage
									.setCompoundDrawablesWithIntrinsicBounds(
											null,
											getResources()
													.getDrawable(
															R.drawable.tab_item_message_dot_selector),
											null, null);
						}
						// 通知消息页面
						if (MessageFragment.mHandler != null) {
							// Each item gets a new Message object because a handler Message cannot
							// be sent twice.
							android.os.Message handlerMsg = new android.os.Message();
							handlerMsg.obj = msg;
							handlerMsg.what = 1;
							MessageFragment.mHandler.sendMessage(handlerMsg);
						}

						MessageUtils.saveMessage(msg, "MSG_100");
					} else if (msg.getType() == 400) {
						if (mFragmentIndex != 0) {
							mTabItemQuestion
									.setCompoundDrawablesWithIntrinsicBounds(
											null,
											getResources()
													.getDrawable(
															R.drawable.tab_item_question_dot_selector),
											null, null);
						}

						MessageUtils.saveMessage(msg, "MSG_400");

					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in init.
		unregisterReceiver(mInternalReceiver);
		CCPHelper.getInstance().release();
		super.onDestroy();
	}

	private void checkExpertStatus() {
		String url = UrlUtils.getUrl(this, R.string.url_experts_me);
		TaskUtils.httpGet(this, url, new TaskUtils.Callback() {

			@Override
			public void finish(TaskUtils.HttpResponse response) {
				JSONObject json = (JSONObject) response.object;
				// Only a 200 reply with a JSON body changes the flag; other codes and the empty
				// error callback leave the "n" set by initExpert.
				if (json != null && response.code == 200) {
					ExpertDetail expert = TaskUtils.toObject(
							"expert", json, ExpertDetail.class);
					Log.v("isExpert", expert + "");
					// An expert object without a name counts as not an expert; the id is stored as
					// a string.
					if (expert != null && expert.getName() != null) {
						UserUtils.setIsExpert("y");
						ExpertUtils.setMyExpertId(expert.getId() + "");
						expertOnline();
					} else {
						UserUtils.setIsExpert("n");
					}
				}
			}

			@Override
			public void error(int code) {
			}
		});
	}

	private void expertOnline() {
		Log.v("sendOnlineMsg", "expertOnline");
		am = (AlarmManager) getSystemService(ALARM_SERVICE);
		long systemTime = System.currentTimeMillis();

		Intent alarmIntent = new Intent(this, ExpertReciever.class);
		// Request code 1 and the ExpertReciever target must match exitAlarmService, or its cancel
		// would not find this alarm.
		pi = PendingIntent.getBroadcast(this, 1, alarmIntent, 0);
		// 5秒后首次执行，之后每30秒一次
		int intervalMillis = 30 * 1000;

		// RTC_WAKEUP uses wall-clock time and wakes the device for each broadcast.
		am.setRepeating(AlarmManager.RTC_WAKEUP, systemTime + 5 * 1000,
				intervalMillis, pi);
	}

	private void exitAlarmService() {
		// a new instance has no am or pi; an equal PendingIntent cancels the alarm all the same
		am = (AlarmManager) getSystemService(ALARM_SERVICE);
		pi = PendingIntent.getBroadcast(this, 1, new Intent(this, ExpertReciever.class), 0);
		am.cancel(pi);
	}

	public void onSearchBtnPressed(View view) {
		Intent intent = new Intent(this, QuestionTagActivity.class);
		startActivity(intent);
	}

	private void initImei() {
		// The IMEI is posted only when isSendImei() is false. Only a reply whose "ok" field equals
		// the exact success text calls setImei("y"); other replies and errors do nothing.
		if (!UserUtils.isSendImei()) {
			String url = UrlUtils.getUrl(this, R.string.url_users_imei);
			Map<String, String> params = new HashMap<>();
			params.put("imei", SystemUtils.getIMEI(this));

			TaskUtils.httpPost(this, url, params, new TaskUtils.Callback() {
				@Override
				public void finish(TaskUtils.HttpResponse response) {
					JSONObject json = (JSONObject) response.object;
					if (json != null && "Update imei success".equals(json.getString("ok"))) {
						UserUtils.setImei("y");
					}
				}

				@Override
				public void error(int code) {
				}
			});
		}
	}
}
