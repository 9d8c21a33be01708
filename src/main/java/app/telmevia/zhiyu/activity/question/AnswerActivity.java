/*
 * Shows one question with its header (text, tag, answer and collect counts) above a paged list of
 * answers, and lets the user reply by typing or by holding a button to record voice. Every request
 * carries the question id from the launching Intent's "intentQuestionId" extra. onRefresh loads a
 * page by number and getCurrentPageData loads by floor; both feed mListAdapter and keep the last
 * fetched page in list. A press on the record button starts device recording and CountDownThread,
 * mHandler receives amplitude, countdown and stop messages, and voiceRecordingStop opens a confirm
 * dialog whose confirm button uploads the clip. A top-right popup offers sharing a screenshot,
 * reporting and deleting.
 */
package app.telmevia.zhiyu.activity.question;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseActivity;
import app.telmevia.zhiyu.activity.question.bean.Answer;
import app.telmevia.zhiyu.activity.question.bean.Question;
import app.telmevia.zhiyu.util.CCPHelper;
import app.telmevia.zhiyu.util.DialogUtils;
import app.telmevia.zhiyu.util.NetworkUtils;
import app.telmevia.zhiyu.util.QuestionUtils;
import app.telmevia.zhiyu.util.StringUtils;
import app.telmevia.zhiyu.util.SystemUtils;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.ToastUtils;
import app.telmevia.zhiyu.util.UrlUtils;
import app.telmevia.zhiyu.util.UserUtils;
import app.telmevia.zhiyu.widget.pullrefresh.PullToRefreshView;

import com.alibaba.fastjson.JSONObject;
import com.hisun.phone.core.voice.exception.CCPRecordException;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AnswerActivity extends BaseActivity {

	/**
	 * Floor of the last loaded answer. When set, getCurrentPageData sends it as "floor" instead of
	 * "page" and clears it after that one request.
	 */
	private String lastFloor;

	private RelativeLayout mLoading;
	private View mListFootLayout;
	private View mHeader;
	private ImageView imgSort;
	private ImageButton mImgBtnFilterAll, mImgBtnFilterLandlord;
	private PullToRefreshView mPullToRefreshView;
	private TextView mMore;
	private Answer mAnswer;

	/**
	 * One-based page number used by onRefresh. getCurrentPageData sends mPage - 1 when it has no
	 * floor to send.
	 */
	private int mPage = 1;
	/**
	 * True makes the next onRefresh reset mPage to 1 and clear the adapter on success. The success
	 * callback sets it back to true, so callers that want to append must set it to false before
	 * every call.
	 */
	private boolean isRefresh = true;
	/**
	 * Sent as "count" on list requests and also used by the scroll listener to decide when to load
	 * the next page.
	 */
	private int pageCount = 40; // 每页显示条目数

	private ListView mListView;
	private AnswerAdapter mListAdapter;
	/**
	 * Holds only the most recent non-empty page returned by the server, not every answer the
	 * adapter shows. The ascending-order paths read its last element to get the floor to continue
	 * from.
	 */
	private List<Answer> list;

	private TextView tvContent;
	private TextView tvCommontCount;
	private TextView tvCollect;
	private Button btnTagBest;
	private Button btnTags;
	/**
	 * Both counters are parsed from the loaded question and then changed locally after a
	 * successful reply or collect, so the header updates without a reload.
	 */
	private int answerCount;
	private int collectCount;
	/**
	 * 1 means the question is collected. doCollect sets -1 on undo, and every value other than 1
	 * counts as not collected.
	 */
	private int collect;

	/**
	 * Set through setAnswerId. When it is non-empty, the next text or voice reply sends it as
	 * answered_id, and it is cleared after a successful reply.
	 */
	private String answerId;

	private EditText etReply;

	/**
	 * Seven bounds give six half-open bands, one per icon in ampIcon. An amplitude in
	 * [ampValue[i], ampValue[i+1]) picks ampIcon[i]. For example, 50 lies in [45, 60) and gives
	 * index 3, voice_up4. A value of 100 or more, or below 0, matches no band and leaves the icon
	 * as it was.
	 */
	private static final int[] ampValue = { 0, 20, 30, 45, 60, 85, 100 };
	private static final int[] ampIcon = { R.drawable.voice_up1, R.drawable.voice_up2, R.drawable.voice_up3,
			R.drawable.voice_up4, R.drawable.voice_up5, R.drawable.voice_up6, };

	private LinearLayout methodVoice, methodWrite;
	private TextView tvCountDown;

	private Button btnLeft;
	private TextView tvMiddle;
	private ImageView btnRight;

	private LinearLayout mllVoiceRecoding;
	private LinearLayout llVoiceRecodingTooShort;

	private ImageView mAmplitudeImageView;

	private Button btnVoiceRecording;

	/**
	 * Set on touch-down, polled by CountDownThread, and cleared only in voiceRecordingStop, which
	 * stops both countdown loops.
	 */
	private boolean isRecording = false;
	/**
	 * One fixed path is reused for every clip. voiceRecordingStart deletes it first, so the dialog
	 * and the upload always refer to the latest recording.
	 */
	private String recordingFile = UserUtils.VOICE_PATH + "/a.amr";
	private RecordingListener recordingListener = new RecordingListener();

	private TextView mVoicePlayMethod;
	private ImageView voicePlayRemind;

	private ImageView mImgEar;

	private ImageView mImgWaitAnswer;
	private RelativeLayout mWaitAnswer;

	/**
	 * True while the confirm dialog is playing the clip back. stopPlayingAudition checks it before
	 * stopping the device.
	 */
	private boolean mIsPlayingAudition = false;
	/**
	 * Starts true, and recordingTimer sets it to false one second after each press.
	 */
	private boolean mRecordingTimeTooShort = true;

	/**
	 * Lets the first showChat call, made from initChat, choose write mode without popping up the
	 * keyboard. Every later switch to write mode opens it.
	 */
	private boolean firstIn = true;

	private View imgVoice;
	private View imgKeyboard;

	private Question question;

	/**
	 * Root of external storage. The share action writes its screenshot below this directory.
	 */
	private static final String SDCARD_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Created once in initChat and reused for every recording. voiceRecordingStop rewires its
	 * buttons each time it opens it.
	 */
	private Dialog mVoiceConfirmDialog;
	private ImageView mImgVoiceConfirm;
	private AnimationDrawable mVoiceAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_answer);
		init();
		getCacheData();
	}

	private void init() {
		// Resets the stored sort to descending each time the screen opens, so an ascending choice
		// from an earlier visit is not kept.
		UserUtils.setSort(UserUtils.KEY_USER_SORT_DESC); // always desc

		mHeader = getLayoutInflater().inflate(R.layout.header_answer, null);

		mListFootLayout = getLayoutInflater().inflate(R.layout.listitem_footer_layout, null);
		mMore = (TextView) mListFootLayout.findViewById(R.id.listitem_footer_layout_more_textview);
		mLoading = (RelativeLayout) mListFootLayout.findViewById(R.id.listitem_footer_layout_loading_layout);

		mListAdapter = new AnswerAdapter(this);
		mListView = (ListView) findViewById(R.id.answerlistView);
		// Header and footer are added before setAdapter, as older Android versions require.
		mListView.addHeaderView(mHeader);
		mListView.addFooterView(mListFootLayout);

		mListView.setAdapter(mListAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			private int lastItemIndex;// 当前一屏最后一个可见item的位置
			private int doLoad;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// The threshold row for loading more. For example, with 40 per page it is 35 on
				// page 1 and 75 on page 2; if the scroll comes to rest at or past that row, the
				// next page is requested.
				doLoad = pageCount * mPage - 5;

				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastItemIndex >= doLoad) {
					loadNextPage();
				} else if (UserUtils.KEY_USER_SORT_ASC.equals(UserUtils.getSort())
						&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& lastItemIndex - mListAdapter.getList().size() == 0
						&& list != null && list.size() > 0 && list.get(list.size() - 1) != null) {

					Answer answer = list.get(list.size() - 1);
					lastFloor = answer.getFloor();
					getCurrentPageData();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// firstVisibleItem + visibleItemCount - 1 is the last visible position, and the
				// second -1 drops the footer. For example, first 30 and 12 visible give 40.
				lastItemIndex = firstVisibleItem + visibleItemCount - 1 - 1; // 减1为了去掉footerView
			}
		});

		// reply
		etReply = (EditText) findViewById(R.id.etReply);

		// init header
		tvContent = (TextView) mHeader.findViewById(R.id.tvContent);

		tvCommontCount = (TextView) mHeader.findViewById(R.id.btnCommontCount);
		tvCollect = (TextView) mHeader.findViewById(R.id.btnCollect);
		btnTagBest = (Button) mHeader.findViewById(R.id.btnTag1);
		btnTags = (Button) mHeader.findViewById(R.id.btnTag2);

		// The click stays disabled until doCollect's finish callback makes the view clickable
		// again, so a second tap cannot send a second request.
		tvCollect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doCollect();

				tvCollect.setClickable(false); // 连击防护
			}
		});

		btnTagBest.setVisibility(View.GONE);

		// init left and right buttons
		btnLeft = (Button) this.findViewById(R.id.btnLeft);
		tvMiddle = (TextView) this.findViewById(R.id.tvMiddle);
		btnRight = (ImageView) this.findViewById(R.id.btnRight);

		// Clears the back button's text and hides the middle title in the shared title bar.
		btnLeft.setText("");
		tvMiddle.setVisibility(View.GONE);

		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopupWindow(btnRight);
			}
		});

		mMore.setVisibility(View.GONE);
		mLoading.setVisibility(View.VISIBLE);

		mllVoiceRecoding = (LinearLayout) this.findViewById(R.id.llVoiceRecoding);
		mAmplitudeImageView = (ImageView) this.findViewById(R.id.amplitude);
		// Starts at the lowest volume icon until amplitude messages arrive.
		mAmplitudeImageView.setBackgroundResource(ampIcon[0]);

		// CCPHelper posts amplitude, playback-finished and system-event messages to mHandler. That
		// only works once the handler is registered here, before any recording or playback.
		CCPHelper.getInstance().setHandler(mHandler);

		// sort by answer time
		imgSort = (ImageView) this.findViewById(R.id.imgSort);
		imgSort.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// changeSort flips the stored order and returns the new one. The list restarts at
				// page 1 with the adapter already cleared, so isRefresh is false to keep onRefresh
				// from clearing it again.
				if (UserUtils.KEY_USER_SORT_ASC.equals(UserUtils.changeSort())) {
					imgSort.setBackgroundResource(R.drawable.selector_sort_asc);
				} else {
					imgSort.setBackgroundResource(R.drawable.selector_sort_desc);
				}

				mPage = 1;
				if (mListAdapter != null) {
					mListAdapter.clear();
				}
				isRefresh = false;
				onRefresh();
			}

		});

		if (UserUtils.KEY_USER_SORT_ASC.equals(UserUtils.getSort())) {
			imgSort.setBackgroundResource(R.drawable.selector_sort_asc);
		} else {
			imgSort.setBackgroundResource(R.drawable.selector_sort_desc);
		}

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.swipeContainer);
		mPullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {

			@Override
			public void onHeaderRefresh(PullToRefreshView view) {
				// Pulling down always reloads page 1 and replaces the list.
				isRefresh = true;
				onRefresh();
			}
		});
		mPullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {

			@Override
			public void onFooterRefresh(PullToRefreshView view) {
				loadNextPage();
			}
		});

		// filter
		mImgBtnFilterAll = (ImageButton) findViewById(R.id.imgBtnFilter1);
		mImgBtnFilterLandlord = (ImageButton) findViewById(R.id.imgBtnFilter2);

		// The "all answers" filter starts out selected.
		mImgBtnFilterAll.setBackgroundResource(R.drawable.btn_answer_filter_1_pressed);

		mImgBtnFilterAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mImgBtnFilterAll.setBackgroundResource(R.drawable.btn_answer_filter_1_pressed);
				mImgBtnFilterLandlord.setBackgroundResource(R.drawable.selector_answer_filter_2);

				isRefresh = true;
				// seeLandlord switches the list request to one user's answers. It reads
				// question.getUserId(), so the second filter does nothing until getQuestion has
				// loaded the question.
				seeLandlord = false;
				onRefresh();
			}
		});

		mImgBtnFilterLandlord.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The second filter needs the author id from the loaded question, so taps before
				// getQuestion succeeds are ignored.
				if (question == null) {
					return;
				}
				mImgBtnFilterAll.setBackgroundResource(R.drawable.selector_answer_filter_1);
				mImgBtnFilterLandlord.setBackgroundResource(R.drawable.btn_answer_filter_2_pressed);

				isRefresh = true;
				seeLandlord = true;
				// Clears the adapter at once so answers from the unfiltered list do not stay
				// visible while the filtered page loads.
				mListAdapter.clear();
				mListAdapter.notifyDataSetChanged();
				onRefresh();
			}
		});

		// wait to answer
		mWaitAnswer = (RelativeLayout) findViewById(R.id.waitAnswer);
		mImgWaitAnswer = (ImageView) this.findViewById(R.id.imgWaitAnswer);

		// onRefresh and getQuestion run at the same time and neither waits for the other. Only the
		// second filter depends on the question having arrived.
		onRefresh();
		getQuestion();

		initChat();
	}

	private void initChat() {
		llVoiceRecodingTooShort = (LinearLayout) findViewById(R.id.llVoiceRecodingTooShort);

		imgVoice = findViewById(R.id.imgVoice);
		imgVoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen input mode is stored, so the next screen opens in the same mode.
				showChat(UserUtils.USER_CHAT_METHOD_VOICE);
				UserUtils.setChatMethod(UserUtils.USER_CHAT_METHOD_VOICE);
			}
		});

		imgKeyboard = findViewById(R.id.imgKeyboard);
		imgKeyboard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChat(UserUtils.USER_CHAT_METHOD_WRITE);
				UserUtils.setChatMethod(UserUtils.USER_CHAT_METHOD_WRITE);
			}
		});

		methodWrite = (LinearLayout) this.findViewById(R.id.methodWrite);
		methodVoice = (LinearLayout) this.findViewById(R.id.methodVoice);

		// Restores the stored mode. Because firstIn is still true, choosing write mode here does
		// not open the keyboard.
		if (UserUtils.USER_CHAT_METHOD_VOICE.equals(UserUtils.getChatMethod())) {
			showChat(UserUtils.USER_CHAT_METHOD_VOICE);
		} else {
			showChat(UserUtils.USER_CHAT_METHOD_WRITE);
		}

		btnVoiceRecording = (Button) findViewById(R.id.btnVoiceRecording);
		// Recording is driven only by this touch listener. recordingFinished removes it and
		// resetRecording attaches it again.
		btnVoiceRecording.setOnTouchListener(recordingListener);

		tvCountDown = (TextView) this.findViewById(R.id.tvCountDown);

		// The dialog's audition image must hold an AnimationDrawable, or the cast here fails.
		mVoiceConfirmDialog = DialogUtils.getVoiceConfirmDialog(this);
		mImgVoiceConfirm = (ImageView) mVoiceConfirmDialog.findViewById(R.id.voiceAudition);
		mVoiceAnimation = (AnimationDrawable) mImgVoiceConfirm.getDrawable();

		mVoicePlayMethod = (TextView) this.findViewById(R.id.voicePlayMethod);

		mImgEar = (ImageView) this.findViewById(R.id.imgEar);

		mImgEar.setVisibility(View.VISIBLE);

		mImgEar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mVoicePlayMethod.setVisibility(View.VISIBLE);

				// Toggles the stored playback route. True goes with the ic_horn icon and the
				// loudspeaker label, and false with ic_ear and the earpiece label. The label is
				// hidden again after 1 s by mVoicePlayMethodGone.
				if (UserUtils.getVoicePlayMethod()) {
					UserUtils.setVoicePlayMethod("false");
					mVoicePlayMethod.setText("当前为听筒播放模式");

				} else {
					UserUtils.setVoicePlayMethod("true");
					mVoicePlayMethod.setText("当前为扬声器播放模式");
				}

				changeVoicePlayIcon();

				mHandler.postDelayed(mVoicePlayMethodGone, 1000);
			}
		});

		voicePlayRemind = (ImageView) this.findViewById(R.id.voicePlayRemind);
		voicePlayRemind.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				voicePlayRemind.setVisibility(View.GONE);
				UserUtils.setVoicePlayRemind();
			}
		});

		// The reminder stays visible until the user taps it once. The tap is stored by
		// setVoicePlayRemind.
		if (UserUtils.getVoicePlayRemind()) {
			voicePlayRemind.setVisibility(View.GONE);
		} else {
			voicePlayRemind.setVisibility(View.VISIBLE);
		}

		changeVoicePlayIcon();
	}

	private void changeVoicePlayIcon() {
		if (UserUtils.getVoicePlayMethod()) {
			mImgEar.setImageResource(R.drawable.ic_horn);
		} else {
			mImgEar.setImageResource(R.drawable.ic_ear);
		}
	}

	/**
	 * Voice mode hides the text row and the soft keyboard. Write mode shows the text row and, on
	 * every call after the first, opens the keyboard.
	 */
	private void showChat(String method) {
		if (UserUtils.USER_CHAT_METHOD_VOICE.equals(method)) {
			methodWrite.setVisibility(View.GONE);
			methodVoice.setVisibility(View.VISIBLE);

			closeInputMethod();
		} else {
			methodWrite.setVisibility(View.VISIBLE);
			methodVoice.setVisibility(View.GONE);

			if (!firstIn) {
				showKeyboard();
			}
		}

		firstIn = false;
	}

	/**
	 * Counts the 60 s limit of a recording. The first loop sleeps once per pass and exits when i
	 * reaches 52, which is 51 s. The second loop then sends a countdown from 9 to 1, sleeping 1 s
	 * after each, which adds 9 s. It ends with message 2, and mHandler turns that into
	 * recordingFinished.
	 */
	private class CountDownThread extends Thread {
		@Override
		public void run() {
			super.run();

			int i = 1;

			// If isRecording is already false, this loop is skipped, the countdown loop breaks on
			// its first check, and message 2 follows at once.
			while (isRecording) {

				i++;

				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					recordingFinished();
				}

				if (i == 52) { // 60s
					break;
				}
			}

			for (i = 9; i > 0; i--) {
				if (!isRecording) {
					break;
				}

				Message msg = new Message();
				// For i = 9 this gives "还可以说 9 秒". what = 1 makes mHandler show the text in
				// tvCountDown.
				msg.obj = "还可以说 n 秒".replaceAll("n", i + "");
				msg.what = 1;
				mHandler.sendMessage(msg);

				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					recordingFinished();
				}
			}

			// Message 2 is sent even if the user already released the button. recordingFinished
			// only disables the button and stops the device while isRecording is still true.
			Message msg = new Message();
			msg.what = 2;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * When true, list requests add the question author's id as user_id, and an empty result shows
	 * the ic_wait_answer_louzhu image.
	 */
	private boolean seeLandlord = false;

	private class RecordingListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				mllVoiceRecoding.setVisibility(View.VISIBLE);

				btnVoiceRecording.setText(getResources().getText(R.string.answer_voice_recording_stop));
				// Has to be set before voiceRecordingStart starts CountDownThread, whose loop ends
				// at once while this is false.
				isRecording = true;

				btnVoiceRecording.setBackgroundResource(R.drawable.bg_btn_answer_voice_pressed_true);

				tvCountDown.setVisibility(View.INVISIBLE);

				voiceRecordingStart();

				recordingTimer();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				recordingFinished();
			}

			return false;
		}
	}

	private void voiceRecordingStart() {
		// Removes the previous clip so that a recording which fails to start cannot leave an old
		// file to be measured or uploaded.
		File file = new File(recordingFile);
		if (file != null) { // 删除临时语音文件
			file.delete();
		}

		// The device recording call runs on its own thread rather than the UI thread. A
		// CCPRecordException is only printed.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					CCPHelper.getInstance().getDevice().startVoiceRecording("-1", recordingFile, false, null);
				} catch (CCPRecordException e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();

		// 倒计时线程
		CountDownThread countDownThread = new CountDownThread();
		countDownThread.start();
	}

	/**
	 * Undoes what recordingFinished did to the button, including attaching the touch listener
	 * again, so the next press can record.
	 */
	private void resetRecording() {
		btnVoiceRecording.setClickable(true);
		btnVoiceRecording.setBackgroundResource(R.drawable.bg_btn_answer_voice_pressed_false);
		btnVoiceRecording.setOnTouchListener(recordingListener);
	}

	/**
	 * Runs on the UI thread through mRecordingStop. It ends the recording state, rebinds the
	 * dialog's buttons, then either shows the dialog or, when the clip rounds to 0 s, shows the
	 * too-short notice and re-arms the button.
	 */
	private void voiceRecordingStop() {
		btnVoiceRecording.setText(getResources().getText(R.string.answer_voice_recording_start));

		mllVoiceRecoding.setVisibility(View.GONE);

		// 弹框提醒，发送/退出

		isRecording = false;

		final LinearLayout ellipsis = (LinearLayout) mVoiceConfirmDialog.findViewById(R.id.ellipsis);

		Button btnCancle = (Button) mVoiceConfirmDialog.findViewById(R.id.btnCancle);
		btnCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mVoiceConfirmDialog.dismiss();
				stopPlayingAudition();
				resetRecording();
			}
		});

		// The confirm button hides itself and shows the ellipsis view during sending. Both are
		// reset here each time the dialog is prepared.
		final Button btnConfirm = (Button) mVoiceConfirmDialog.findViewById(R.id.btnConfirm);
		btnConfirm.setVisibility(View.VISIBLE);
		ellipsis.setVisibility(View.GONE);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ellipsis.setVisibility(View.VISIBLE);
				btnConfirm.setVisibility(View.GONE);

				sendRecording(mVoiceConfirmDialog);

				stopPlayingAudition();
			}
		});

		TextView recordingTime = (TextView) mVoiceConfirmDialog.findViewById(R.id.recordingTime);
		// Shows the whole seconds from getRecordingTime followed by a closing quote mark, for
		// example "7”".
		recordingTime.setText("n”".replaceAll("n", getRecordingTime() + ""));

		LinearLayout recordingAudition = (LinearLayout) mVoiceConfirmDialog.findViewById(R.id.recordingAudition);
		recordingAudition.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap toggles audition. The end of playback arrives as
				// WHAT_ON_PLAY_VOICE_FINISHING, which calls stopPlayingAudition.
				if (!mIsPlayingAudition) {
					// Setting the animation resource creates a new drawable, so mVoiceAnimation is
					// fetched again before start().
					mImgVoiceConfirm.setImageResource(R.anim.voice_audition);
					mVoiceAnimation = (AnimationDrawable) mImgVoiceConfirm.getDrawable();
					mVoiceAnimation.start();
					mIsPlayingAudition = true;

					try {
						CCPHelper.getInstance().getDevice().playVoiceMsg(recordingFile, UserUtils.getVoicePlayMethod());
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					stopPlayingAudition();
				}

			}
		});

		mVoiceConfirmDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Back closes the dialog the same way as cancel and consumes the key. Every other
				// key is passed on.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					resetRecording();
					stopPlayingAudition();

					handled = true;
				}
				return handled;
			}
		});

		// Each time the dialog opens, it starts from the still image with no playback running.
		resetPlayingAuditionAnim();

		// Durations are rounded half-up to whole seconds, so clips under 500 ms count as 0 and are
		// rejected. For example, 499 ms gives 0 and 500 ms gives 1.
		if (getRecordingTime() == 0) {
			recordingTooShort();
			mVoiceConfirmDialog.dismiss();
			stopPlayingAudition();
			resetRecording();
		} else {
			mVoiceConfirmDialog.show();
		}
	}

	/**
	 * 重置播放动画
	 */
	private void resetPlayingAuditionAnim() {
		mImgVoiceConfirm.setImageResource(R.drawable.ic_voice_audition3);
		mIsPlayingAudition = false;
	}

	/**
	 * 停止播放音频并且停止播放动画
	 */
	private void stopPlayingAudition() {
		// Only acts while an audition is playing, so it is harmless to call from every dismiss
		// path and from WHAT_ON_PLAY_VOICE_FINISHING.
		if (mIsPlayingAudition) {
			CCPHelper.getInstance().getDevice().stopVoiceMsg();
			mVoiceAnimation.stop();
			resetPlayingAuditionAnim();
		}
	}

	/**
	 * Dismisses the dialog and re-arms the button before uploading, so the screen stays usable
	 * while the request runs. The multipart post sends the clip as "voice" together with the
	 * question id, the IMEI, the seconds and the optional answered_id. The callbacks repeat the
	 * dismiss and re-arm steps.
	 */
	private void sendRecording(final Dialog dialog) {
		dialog.dismiss();
		resetRecording();

		File file = new File(recordingFile);
		if (file != null) {

			String url = UrlUtils.getUrl(this, R.string.url_questions_reply);
			Map<String, String> params = new HashMap<String, String>();
			params.put("question_id", getIntent().getStringExtra("intentQuestionId"));
			params.put("imei", SystemUtils.getIMEI(this));
			params.put("time", getRecordingTime() + "");
			if (!TextUtils.isEmpty(answerId)) {
				params.put("answered_id", answerId);
			}

			Map<String, File> fileParams = new HashMap<String, File>(1);
			fileParams.put("voice", file);

			TaskUtils.httpMultiPost(this, url, params, fileParams, new TaskUtils.Callback() {

				@Override
				public void finish(TaskUtils.HttpResponse response) {
					dialog.dismiss();
					resetRecording();

					JSONObject jsonObject = (JSONObject) response.object;
					if (jsonObject != null) {
						String errorCode = jsonObject.getString("error_code");
						// error_code "20001" shows the question_reply_forbidden toast. Any other
						// code, including none, is handled as a successful reply.
						if ("20001".equals(errorCode)) {
							ToastUtils.showShort(AnswerActivity.this, R.string.question_reply_forbidden, Gravity.TOP, 0, 500);
						} else {
							ToastUtils.showShort(AnswerActivity.this, R.string.question_reply_success);

							answerId = null;

							tvCommontCount.setText((++answerCount) + "");
							etReply.setText("");
							etReply.setHint(R.string.reply_hint);
							etReply.clearFocus();

							setAnswer(jsonObject);

							afterSendAnswer();
						}
					}
				}

				@Override
				public void error(int errorCode) {
					dialog.dismiss();
					resetRecording();
				}
			});
		}
	}

	/**
	 * Puts the new answer on screen without a full reload. In descending order, reverse, add,
	 * reverse places mAnswer first in getList(); for example, [a3, a2, a1] becomes [a4, a3, a2,
	 * a1]. It is skipped when mAnswer is null or contains() finds it already. In ascending order
	 * it fetches after the last loaded floor, or reloads page 1 when no page is held.
	 */
	private void afterSendAnswer() {
		mWaitAnswer.setVisibility(View.GONE);

		if (UserUtils.KEY_USER_SORT_DESC.equals(UserUtils.getSort())) {
			if (mAnswer != null && !mListAdapter.getList().contains(mAnswer)) {
				Collections.reverse(mListAdapter.getList());
				mListAdapter.getList().add(mAnswer);
				Collections.reverse(mListAdapter.getList());
				mListAdapter.notifyDataSetChanged();
			}
		} else {
			if (list == null) {
				// Makes sure list is not null before the log line reads its size.
				list = new ArrayList<Answer>();
			}

			Log.v("onBtnReplyPressed answer list.size", list.size() + " mPage = " + mPage);

			if (list != null && list.size() > 0 && list.get(list.size() - 1) != null) {

				Answer answer = list.get(list.size() - 1);
				lastFloor = answer.getFloor();
				getCurrentPageData();
			} else {
				mPage = 1;
				isRefresh = false;
				onRefresh();
			}
		}
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and can touch
	 * views. It receives device events from CCPHelper and messages 1 (countdown text) and 2 (time
	 * limit reached) from CountDownThread. bundle is set only when msg.obj is a Bundle, and the
	 * amplitude case reads it.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Bundle bundle = null;
			if (msg.obj instanceof Bundle) {
				bundle = (Bundle) msg.obj;
			}

			switch (msg.what) {
			case CCPHelper.WHAT_ON_AMPLITUDE: {
				// 显示语音录制音量
				double amplitude = bundle.getDouble("com.ccp.phone.amplitude");

				for (int i = 0; i < ampValue.length - 1; i++) {
					if (amplitude >= ampValue[i] && amplitude < ampValue[i + 1]) {
						mAmplitudeImageView.setBackgroundResource(ampIcon[i]);
						break;
					}
				}
			}
				break;
			case CCPHelper.WHAT_ON_PLAY_VOICE_FINISHING: {
				// 语音播放结束
				mListAdapter.stopPlaying();

				stopPlayingAudition();
			}
				break;

			case 1:
				tvCountDown.setVisibility(View.VISIBLE);
				tvCountDown.setText(msg.obj + "");
				break;
			case 2:
				recordingFinished();
				break;
			case CCPHelper.WHAT_ON_RECEIVE_SYSTEM_EVENTS:
				// Runs this activity's onPause directly, which stops list playback and ends the
				// analytics page.
				AnswerActivity.this.onPause();
				break;

			default:
				break;
			}
		}
	};

	// 录音停止
	private final Runnable mRecordingStop = new Runnable() {
		@Override
		public void run() {
			voiceRecordingStop();
		}
	};

	/**
	 * Posted 500 ms after onRefresh succeeds, which keeps the footer spinner visible briefly.
	 */
	private final Runnable mLoadingFinish = new Runnable() {
		@Override
		public void run() {
			mLoading.setVisibility(View.GONE);
		}
	};

	/**
	 * Both callers run this only when list is non-empty with a non-null last element. It sends the
	 * floor once if one is set, otherwise page mPage - 1, and never sends "order". A returned page
	 * is added only if the adapter does not already contain its first answer. The footer spinner
	 * is hidden in every outcome.
	 */
	private void getCurrentPageData() {
		if (list == null) {
			mLoading.setVisibility(View.GONE);
		} else {
			Answer answer = list.get(list.size() - 1);
			if (answer != null) {
				String url = UrlUtils.getUrl(this, R.string.url_questions_answers_list);
				Map<String, String> params = new HashMap<String, String>();
				params.put("count", pageCount + "");

				if (seeLandlord) {
					params.put("user_id", question.getUserId());
				}

				if (lastFloor == null) {
					params.put("page", (mPage - 1) + "");
				} else {
					params.put("floor", lastFloor);

					lastFloor = null;
				}

				params.put("question_id", getIntent().getStringExtra("intentQuestionId"));

				TaskUtils.httpGet(this, url, params, new TaskUtils.Callback() {

					@Override
					public void finish(TaskUtils.HttpResponse response) {

						List<Answer> newList = TaskUtils.toList("answers", (JSONObject) response.object, Answer.class);

						Log.v("onRefresh answer list.size", newList.size() + " mPage = " + mPage);

						if (newList.size() >= 1
								&& (mListAdapter.getList() == null || !mListAdapter.getList().contains(newList.get(0)))) {
							list = newList;
							mListAdapter.addAll(list);
							mListAdapter.notifyDataSetChanged();
						}

						mLoading.setVisibility(View.GONE);
					}

					@Override
					public void error(int errorCode) {
						mLoading.setVisibility(View.GONE);
					}
				});
			}
		}
	}

	private void getQuestion() {
		String url = UrlUtils.getUrl(this, R.string.url_questions_question);
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", getIntent().getStringExtra("intentQuestionId"));

		TaskUtils.httpGet(this, url, params, new TaskUtils.Callback() {

			@Override
			public void finish(TaskUtils.HttpResponse response) {
				// The header is filled only when the response contains a "question" object. Errors
				// leave the header as it was, for example with cached text from getCacheData.
				question = TaskUtils.toObject("question", (JSONObject) response.object, Question.class);

				if (question != null) {
					tvContent.setText(question.getContent().trim());

					tvCommontCount.setText(question.getAnswerCount());
					tvCollect.setText(question.getCollectCount());

					if (!TextUtils.isEmpty(question.getTag())) {
						// Each single space in the tag string becomes two, for example "a b"
						// becomes "a  b".
						btnTags.setText(question.getTag().trim().replaceAll(" ", "  ")); // 分离标签，加宽布局显示
					}

					collect = question.getCollect();

					// Counts arrive as strings. They are shown directly and also parsed so later
					// replies and collects can change them.
					answerCount = Integer.parseInt(question.getAnswerCount());
					collectCount = Integer.parseInt(question.getCollectCount());

					int imgId = R.drawable.ic_collect_gray;
					if (collect == 1) {
						imgId = R.drawable.ic_collect_red;
					}
					tvCollect.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(imgId), null, null, null);
				}

			}

			@Override
			public void error(int errorCode) {

			}
		});
	}

	/**
	 * Requests a page by number, sending "order" = "desc" only in descending mode. On success it
	 * clears the adapter when refreshing, adds the page, ends both pull states and shows the
	 * waiting placeholder while the adapter is empty. An empty page steps mPage back, undoing
	 * loadNextPage's increment. For example, an empty page 3 leaves mPage at 2, so the next scroll
	 * asks for page 3 again.
	 */
	private void onRefresh() {
		mPage = isRefresh ? 1 : mPage;

		String url = UrlUtils.getUrl(this, R.string.url_questions_answers_list);
		Map<String, String> params = new HashMap<String, String>();
		params.put("count", pageCount + "");
		params.put("page", mPage + "");

		params.put("question_id", getIntent().getStringExtra("intentQuestionId"));

		if (seeLandlord) {
			params.put("user_id", question.getUserId());
		}

		if (UserUtils.KEY_USER_SORT_DESC.equals(UserUtils.getSort())) {
			params.put("order", "desc");
		}

		TaskUtils.httpGet(this, url, params, new TaskUtils.Callback() {

			@Override
			public void finish(TaskUtils.HttpResponse response) {

				mHandler.postDelayed(mLoadingFinish, 500);

				if (isRefresh) {
					mListAdapter.clear();
				}
				// Reset before the check below, so isRefresh is always true there. The page is
				// therefore added whenever the adapter's list exists and lacks the page's first
				// answer.
				isRefresh = true;

				List<Answer> newList = TaskUtils.toList("answers", (JSONObject) response.object, Answer.class);

				Log.v("onRefresh answer list.size", newList.size() + " mPage = " + mPage);

				if (newList.size() < 1) {
					// On an empty page 1 this drops mPage to 0, and the next loadNextPage asks for
					// page 1 again.
					mPage--;

					mPullToRefreshView.onHeaderRefreshComplete();
					mPullToRefreshView.onFooterRefreshComplete();

					if (mListAdapter.getList().size() < 1) {
						if (seeLandlord) {
							mImgWaitAnswer.setBackgroundResource(R.drawable.ic_wait_answer_louzhu);
						} else {
							mImgWaitAnswer.setBackgroundResource(R.drawable.ic_wait_answer);
						}

						mWaitAnswer.setVisibility(View.VISIBLE);
					} else {
						mWaitAnswer.setVisibility(View.GONE);
					}

				} else {

					if ((isRefresh || mListAdapter.getList() == null || !mListAdapter.getList().contains(newList.get(0)))
							&& mListAdapter.getList() != null && !mListAdapter.getList().contains(newList.get(0))) {
						list = newList;

						mListAdapter.addAll(list);
						mListAdapter.notifyDataSetChanged();
					}

					mPullToRefreshView.onHeaderRefreshComplete();
					mPullToRefreshView.onFooterRefreshComplete();

					if (mListAdapter.getList().size() < 1) {
						if (seeLandlord) {
							mImgWaitAnswer.setBackgroundResource(R.drawable.ic_wait_answer_louzhu);
						} else {
							mImgWaitAnswer.setBackgroundResource(R.drawable.ic_wait_answer);
						}

						mWaitAnswer.setVisibility(View.VISIBLE);
					} else {
						mWaitAnswer.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void error(int errorCode) {
				// An error hides the loading footer and ends both refresh states; a failed next
				// page steps mPage back so the same page is asked for again.
				if (!isRefresh && mPage > 1) {
					mPage--;
				}
				mLoading.setVisibility(View.GONE);
				mPullToRefreshView.onHeaderRefreshComplete();
				mPullToRefreshView.onFooterRefreshComplete();
			}
		});
	}

	/**
	 * Expects v to be the reply button, since it casts it to Button to lock it during the post.
	 * The empty check runs before trimming, so "   " passes that check, trims to "" and then fails
	 * the 3-character minimum. Length limits and the emoji check apply to the trimmed text, and
	 * that trimmed text is what gets sent.
	 */
	public void onBtnReplyPressed(View v) {
		String content = etReply.getText().toString();

		final Button submit = (Button) v;

		if (TextUtils.isEmpty(content)) {
			ToastUtils.showShort(this, R.string.question_please_input_count, Gravity.TOP, 0, 200);
		} else {
			content = content.trim();

			int minSize = 3;

			if (content.length() < minSize) {
				// min count 3
				ToastUtils.showShort(this, getString(R.string.question_answer_min_count).replaceAll("%s", minSize + ""), Gravity.TOP, 0, 200);
			} else {
				int maxSize = 1000;

				if (content.length() > maxSize) {
					// max count 1000
					ToastUtils.showShort(this, getString(R.string.question_answer_max_count).replaceAll("%s", maxSize + ""), Gravity.TOP, 0, 200);
				} else if (StringUtils.containsEmoji(content)) {
					// Contains Emoji
					ToastUtils.showShort(this, getString(R.string.question_answer_contains_emoji).replaceAll("%s", maxSize + ""), Gravity.TOP, 0,
							200);
				} else {
					// onSendAnswer

					submit.setClickable(false); // 连击防护

					String url = UrlUtils.getUrl(this, R.string.url_questions_reply);
					Map<String, String> params = new HashMap<String, String>();
					params.put("question_id", getIntent().getStringExtra("intentQuestionId"));
					params.put("content", content);
					params.put("imei", SystemUtils.getIMEI(this));
					if (!TextUtils.isEmpty(answerId)) {
						params.put("answered_id", answerId);
					}

					TaskUtils.httpPost(this, url, params, new TaskUtils.Callback() {

						@Override
						public void finish(TaskUtils.HttpResponse response) {
							submit.setClickable(true); // 连击解除防护

							JSONObject jsonObject = (JSONObject) response.object;
							if (jsonObject != null) {
								String errorCode = jsonObject.getString("error_code");
								if ("20001".equals(errorCode)) {
									ToastUtils.showShort(AnswerActivity.this, R.string.question_reply_forbidden, Gravity.TOP, 0, 500);
								} else {
									ToastUtils.showShort(AnswerActivity.this, R.string.question_reply_success);

									answerId = null;

									tvCommontCount.setText((++answerCount) + "");
									etReply.setText("");
									etReply.setHint(R.string.reply_hint);
									etReply.clearFocus();
									// The keyboard is closed only after a successful text reply.
									// The voice path has no keyboard to close.
									closeInputMethod();

									setAnswer(jsonObject);
									afterSendAnswer();
								}
							}
						}

						@Override
						public void error(int errorCode) {
							submit.setClickable(true); // 连击解除防护
						}
					});
				}
			}
		}
	}

	/**
	 * Keeps the "answer" object from a reply response so afterSendAnswer can insert it at the top
	 * in descending order.
	 */
	private void setAnswer(JSONObject jsonObject) {
		mAnswer = TaskUtils.toObject("answer", jsonObject, Answer.class);
	}

	private void closeInputMethod() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etReply.getWindowToken(), 0);
	}

	/**
	 * Picks the undo or collect URL from the current state. A non-null response flips the state
	 * locally and moves the count by one; for example, a collected question with 5 collects
	 * becomes uncollected with 4. The result is only updated on screen, not read from the
	 * response.
	 */
	private void doCollect() {
		String url = UrlUtils.getUrl(this, collect == 1 ? R.string.url_questions_destory_collect : R.string.url_questions_collect);
		Map<String, String> params = new HashMap<String, String>();
		params.put("question_id", getIntent().getStringExtra("intentQuestionId"));

		TaskUtils.httpPost(this, url, params, new TaskUtils.Callback() {

			@Override
			public void finish(TaskUtils.HttpResponse response) {

				tvCollect.setClickable(true); // 还原点击


				if (response.object != null) {
					int imgId = R.drawable.ic_collect_gray;

					int sayId = R.string.question_collect_yes;

					if (collect == 1) { // cancle collect
						collect = -1;
						collectCount--;

						sayId = R.string.question_collect_no;

					} else {
						collect = 1;
						collectCount++;

						imgId = R.drawable.ic_collect_red;

					}
					tvCollect.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(imgId), null, null, null);

					tvCollect.setText((collectCount) + "");

					ToastUtils.showShort(AnswerActivity.this, sayId);
				}
			}

			@Override
			public void error(int errorCode) {
			}
		});
	}

	/**
	 * The popup is focusable and has a transparent background, so it is dismissed by an outside
	 * tap or the back key. It appears at the top right, offset down by the anchor's height plus 40
	 * px. Report is shown unless the signed-in user id equals the question author's id.
	 */
	private void showPopupWindow(final View v) {

		// 一个自定义的布局，作为显示的内容
		View popupView = LayoutInflater.from(this).inflate(R.layout.pop_question_detail_operate, null);

		final PopupWindow popup = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popup.setFocusable(true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.update();
		popup.showAtLocation(v, Gravity.RIGHT | Gravity.TOP, 0, v.getHeight() + 40);

		Button btnShare = (Button) popupView.findViewById(R.id.btnShare);
		Button btnReport = (Button) popupView.findViewById(R.id.btnReport);
		Button btnDelete = (Button) popupView.findViewById(R.id.btnDelete);

		if ((UserUtils.getUserId() != null && question != null && UserUtils.getUserId().equals(question.getUserId()))) {
			btnReport.setVisibility(View.GONE);
			btnDelete.setVisibility(View.GONE);
		} else {
			btnReport.setVisibility(View.VISIBLE);
			btnDelete.setVisibility(View.GONE);
		}

		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mkdir creates only the last directory level, so the parent of this folder must
				// already exist.
				File file = new File(SDCARD_ROOT, "xinfuwenwen/screen_tmp.jpg");
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdir();
				}
				try {
					View view = getWindow().getDecorView();
					view.setDrawingCacheEnabled(true);
					view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
					view.buildDrawingCache();
					// Captures the whole window from the decor view's drawing cache. The status
					// bar is cut off using the top of the visible frame; for example, a 1080 x
					// 1920 display with a 75 px bar gives 1080 x 1845.
					Bitmap screenBitmap = view.getDrawingCache();

					Rect frame = new Rect();
					getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
					int statusBarHeight = frame.top;

					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);

					int width = dm.widthPixels;
					int displayHeight = dm.heightPixels;

					// 截去状态栏
					Bitmap bitmap = Bitmap.createBitmap(screenBitmap, 0, statusBarHeight,
							width, displayHeight - statusBarHeight);

					screenBitmap.recycle();
					view.destroyDrawingCache();

					AssetManager assets = getResources().getAssets();
					InputStream adStream = assets.open("ad.png");
					Bitmap bmp = BitmapFactory.decodeStream(adStream);

					// Fills a strip at the top, as tall as the ad.png asset, with a fixed color
					// and draws the asset over it. The result is written as a JPEG at quality 100.
					Canvas canvas = new Canvas(bitmap);
					Paint paint = new Paint();
					paint.setColor(0xff196ab5);
					canvas.drawRect(new Rect(0, 0, width, bmp.getHeight()),
							paint);
					canvas.drawBitmap(bmp, 0, 0, paint);

					bmp.recycle();

					FileOutputStream fos = new FileOutputStream(file);
					if (null != fos) {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.flush();
						fos.close();
					}

					bitmap.recycle();

				} catch (Exception e) {
					e.printStackTrace();
				}
				// Any failure above is only printed. The intent sends the file as an image if it
				// exists, otherwise plain text, and always includes the question text.
				Intent intent = new Intent(Intent.ACTION_SEND);

				if (file.exists()) {
					intent.setType("image/*");
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				} else {
					intent.setType("text/plain");
				}
				intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
				intent.putExtra(Intent.EXTRA_TEXT, tvContent.getText()
						.toString());
				startActivity(Intent.createChooser(intent, "分享到"));

				popup.dismiss();

			}
		});
		btnReport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				report();

				popup.dismiss();
			}
		});
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delete();

				popup.dismiss();
			}
		});
	}

	/**
	 * The report text is "举报问题：question_id=" plus the id, followed by the question content and
	 * to_user_id once the question has loaded. The toast is shown right after the request is
	 * queued, whatever the outcome.
	 */
	private void report() {
		String url = UrlUtils.getUrl(this, R.string.url_reports_create);
		Map<String, String> params = new HashMap<String, String>();

		StringBuilder sb = new StringBuilder();
		sb.append("举报问题：question_id=").append(getIntent().getStringExtra("intentQuestionId"));

		if (question != null) {
			params.put("to_user_id", question.getUserId());
			sb.append("  ").append(question.getContent());
		}

		params.put("text", sb.toString());

		TaskUtils.httpPost(this, url, params, new TaskUtils.Callback() {

			@Override
			public void finish(TaskUtils.HttpResponse response) {
			}

			@Override
			public void error(int errorCode) {
			}
		});

		ToastUtils.showShort(this, "举报成功");
	}

	/**
	 * Reports the outcome only through a toast chosen by whether the response has an object. The
	 * screen stays open either way.
	 */
	private void delete() {
		String url = UrlUtils.getUrl(this, R.string.url_questions_delete);
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", getIntent().getStringExtra("intentQuestionId"));

		TaskUtils.httpPost(this, url, params, new TaskUtils.Callback() {

			@Override
			public void finish(TaskUtils.HttpResponse response) {

				if (response.object == null) {
					ToastUtils.showShort(AnswerActivity.this, "删除失败");
				} else {
					ToastUtils.showShort(AnswerActivity.this, "删除成功");
				}
			}

			@Override
			public void error(int errorCode) {
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("AnswerScreen");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Leaving the screen stops any answer voice that is playing in the list.
		mListAdapter.stopPlaying();

		MobclickAgent.onPageEnd("AnswerScreen");
		MobclickAgent.onPause(this);
	}

	/**
	 * Increments mPage before the request. onRefresh steps it back if the page is empty or the
	 * request fails.
	 */
	private void loadNextPage() {
		mPage += 1;
		mMore.setVisibility(View.GONE);
		mLoading.setVisibility(View.VISIBLE);

		isRefresh = false;
		onRefresh();
	}

	/**
	 * The next text or voice reply is sent with this id as answered_id, until a reply succeeds and
	 * clears it.
	 */
	public void setAnswerId(String answerId) {
		this.answerId = answerId;
	}

	/**
	 * Only runs when there is no network. It copies the text of the cached question whose id
	 * matches the intent extra into the header, and leaves the header unchanged if no cached
	 * question matches.
	 */
	private void getCacheData() {
		if (!NetworkUtils.isAvailable(this)) {
			String id = getIntent().getStringExtra("intentQuestionId");
			List<Question> list = QuestionUtils.getQuestions();
			for (Question q : list) {
				if (id.equals(q.getId())) {
					tvContent.setText(q.getContent().trim());
					break;
				}
			}
		}
	}

	/**
	 * Sets mRecordingTimeTooShort to false on its own thread one second after each press.
	 */
	private void recordingTimer() {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				mRecordingTimeTooShort = false;
			}
		});
		thread.start();
	}

	/**
	 * While recording, a non-zero clip disables the button until the dialog re-arms it through
	 * resetRecording. The device is stopped only while recording. voiceRecordingStop runs 200 ms
	 * later and is the step that clears isRecording.
	 */
	private void recordingFinished() {
		if (isRecording && getRecordingTime() != 0) {
			btnVoiceRecording.setClickable(false);
			btnVoiceRecording.setOnTouchListener(null);
		}

		btnVoiceRecording.setBackgroundResource(R.drawable.bg_btn_answer_voice_pressed_false);

		if (isRecording) {
			CCPHelper.getInstance().getDevice().stopVoiceRecording();

			mHandler.postDelayed(mRecordingStop, 200);
		}
	}

	// 语音录制时间太短
	private final Runnable mRecordingTooShort = new Runnable() {
		@Override
		public void run() {
			llVoiceRecodingTooShort.setVisibility(View.GONE);
		}
	};

	/**
	 * Swaps the recording overlay for the too-short notice, which mRecordingTooShort hides again
	 * after 500 ms.
	 */
	private void recordingTooShort() {
		mllVoiceRecoding.setVisibility(View.GONE);
		llVoiceRecodingTooShort.setVisibility(View.VISIBLE);

		mHandler.postDelayed(mRecordingTooShort, 500);
	}

	/**
	 * getVoiceDuration's result is passed as a string into BigDecimal and divided by 1000 with
	 * rounding half-up at scale 0. For example, 1499 gives 1 and 1500 gives 2.
	 */
	private int getRecordingTime() {
		BigDecimal durationMillis = new BigDecimal(CCPHelper.getInstance().getDevice().getVoiceDuration(recordingFile) + "");
		return durationMillis.divide(new BigDecimal("1000"), 0, BigDecimal.ROUND_HALF_UP).intValue();
	}

	/**
	 * Focuses the reply field first, then asks for the soft keyboard 500 ms later from a Timer
	 * thread.
	 */
	private void showKeyboard() {
		etReply.setFocusable(true);
		etReply.setFocusableInTouchMode(true);
		etReply.requestFocus();

		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) etReply.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(etReply, 0);
			}
		}, 500);
	}

	/**
	 * Only in earpiece mode (stored method false), shows the playback-mode label for 2 s.
	 */
	public void showRemind() {
		if (!UserUtils.getVoicePlayMethod()) {
			mVoicePlayMethod.setVisibility(View.VISIBLE);

			mHandler.postDelayed(mVoicePlayMethodGone, 2000);
		}
	}

	/**
	 * Hides the playback-mode label. It is posted 1 s after an ear-icon tap and 2 s after
	 * showRemind.
	 */
	private final Runnable mVoicePlayMethodGone = new Runnable() {
		@Override
		public void run() {
			mVoicePlayMethod.setVisibility(View.GONE);
		}
	};
}
