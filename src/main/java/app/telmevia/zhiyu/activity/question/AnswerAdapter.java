/*
 * Binds a question's answers to list rows and handles the taps on them. getView fills a recycled
 * row from one Answer: the floor label, a text or voice body, an optional quoted reply taken
 * either from a "|"-split content or from the answered-* fields, an asset or expert avatar, and
 * the praise count. Voice playback across all rows goes through one set of shared fields, so only
 * one clip plays at a time, and startPlaying always stops the previous clip first. Several
 * handlers cast mContext to AnswerActivity, so the adapter must be created with that activity.
 */
package app.telmevia.zhiyu.activity.question;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.expert.ExpertDetailActivity;
import app.telmevia.zhiyu.activity.question.bean.Answer;
import app.telmevia.zhiyu.activity.question.bean.Expert;
import app.telmevia.zhiyu.util.CCPHelper;
import app.telmevia.zhiyu.util.DialogUtils;
import app.telmevia.zhiyu.util.KeyboardUtils;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.ToastUtils;
import app.telmevia.zhiyu.util.UrlUtils;
import app.telmevia.zhiyu.util.UserUtils;

import com.alibaba.fastjson.JSONObject;
import com.hisun.phone.core.voice.model.DownloadInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AnswerAdapter extends BaseAdapter {
	/**
	 * Must be an AnswerActivity: the playback, reply, praise and report handlers all cast it.
	 */
	private final Context mContext;
	/**
	 * getList returns this same list, and add, addAll and clear change it without notifying, so
	 * callers must call notifyDataSetChanged themselves.
	 */
	private List<Answer> mAnswerList = new ArrayList<Answer>(0);
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	/**
	 * Icon of the clip most recently started; stopPlaying resets it to the static icon and nulls
	 * it.
	 */
	private ImageView mLastPlayVoice;
	private boolean mIsPlaying = false;
	/**
	 * Starts as an empty string, not null, so the equals checks in the click handlers cannot throw
	 * before anything has played.
	 */
	private String mPlayingFile = "";
	private AnimationDrawable mAnimationDrawable;

	public AnswerAdapter(Context context) {

		this.mContext = context;
		imageLoader = ImageLoader.getInstance();
		// The avatar drawable is shown while loading, for an empty URI and on failure;
		// RoundedBitmapDisplayer(100) rounds the corners of the loaded bitmap.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.sdk_ic_avatar) 
				.showImageForEmptyUri(R.drawable.sdk_ic_avatar) 
				.showImageOnFail(R.drawable.sdk_ic_avatar) 
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED) 
				.displayer(new RoundedBitmapDisplayer(100)) 
				.build();

	}

	public void add(Answer answer) {
		mAnswerList.add(answer);
	}

	public void addAll(Collection<Answer> collection) {
		mAnswerList.addAll(collection);
	}

	public void clear() {
		mAnswerList.clear();
	}

	public List<Answer> getList() {
		return mAnswerList;
	}

	@Override
	public int getCount() {
		return mAnswerList.size();
	}

	@Override
	public Object getItem(int position) {
		return mAnswerList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell answers apart.
		return 0;
	}

	class ViewHolder {
		ImageView avatar;
		TextView answerContent;
		TextView floor;
		TextView me;
		TextView expertReply;
		TextView meExpert;
		TextView praise;
		TextView answerAgain;
		LinearLayout clickMore;
		LinearLayout clickLess;
		LinearLayout llAnswerAgain;
		LinearLayout llVoice;
		LinearLayout llAnsweredVoice;
		ImageView options;
		View voiceBg;
		View answeredVoiceBg;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Recycled rows keep the visibility and listener state of earlier answers, so each branch
		// below must set every view it relies on.
		final Answer answer = mAnswerList.get(position);
		final ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.adapter_answer, null);
			holder = new ViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.options = (ImageView) convertView.findViewById(R.id.options);
			holder.answerContent = (TextView) convertView
					.findViewById(R.id.answerContent);
			holder.floor = (TextView) convertView.findViewById(R.id.floor);
			holder.expertReply = (TextView) convertView
					.findViewById(R.id.expertReply);
			holder.me = (TextView) convertView.findViewById(R.id.me);
			holder.meExpert = (TextView) convertView.findViewById(R.id.me1);
			holder.praise = (TextView) convertView.findViewById(R.id.praise);
			holder.answerAgain = (TextView) convertView
					.findViewById(R.id.answerAgain);
			holder.clickMore = (LinearLayout) convertView
					.findViewById(R.id.clickMore);
			holder.clickLess = (LinearLayout) convertView
					.findViewById(R.id.clickLess);
			holder.llAnswerAgain = (LinearLayout) convertView
					.findViewById(R.id.llAnswerAgain);
			holder.llVoice = (LinearLayout) convertView
					.findViewById(R.id.llVoice);
			holder.voiceBg = convertView.findViewById(R.id.voiceBg);
			holder.llAnsweredVoice = (LinearLayout) convertView
					.findViewById(R.id.llVoice1);
			holder.answeredVoiceBg = convertView.findViewById(R.id.voiceBg1);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Shows for example "3楼" for floor 3.
		holder.floor.setText(answer.getFloor() + "楼");
		// Type 2 is a voice answer and type 1 is text; any other type keeps whatever visibility
		// the recycled row had.
		if (answer.getType() == 2) {
			holder.answerContent.setVisibility(View.GONE);
			holder.llVoice.setVisibility(View.VISIBLE);
			((ImageView) holder.llVoice.findViewById(R.id.ivVoicePlay))
					.setImageResource(R.drawable.voice_right3);
			// Starts the download while the row is bound so the file is usually on disk by the
			// time the user taps.
			downloadPlay(answer);
			((TextView) holder.llVoice.findViewById(R.id.tvVoiceTime))
					.setText(answer.getTime() + "\"");
		} else if (answer.getType() == 1) {
			holder.answerContent.setVisibility(View.VISIBLE);
			holder.llVoice.setVisibility(View.GONE);
		}
		holder.llVoice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 语音播放
				if (!TextUtils.isEmpty(answer.getAttachment())) {
					// The server path is flattened into one file name, e.g. attachment "a/b.amr"
					// becomes VOICE_PATH + "/a_b.amr", the same name downloadPlay writes to.
					String path = UserUtils.VOICE_PATH
							+ "/"
							+ answer.getAttachment()
									.replaceAll("/", "_");
					// A tap before the download has finished does nothing.
					if (new File(path).exists()) {
						// Tapping the clip that is already playing stops it; tapping any other
						// clip switches playback to it.
						if (mIsPlaying
								&& AnswerAdapter.this
										.mPlayingFile
										.equals(answer.getAttachment())) {
							downloadPlay(answer);
							stopPlaying();
						} else {
							// Recorded before starting, so the next tap on this row can detect
							// that it is the clip now playing.
							mPlayingFile = answer.getAttachment();
							startPlaying(
									(ImageView) holder.llVoice
											.findViewById(R.id.ivVoicePlay),
									path);
						}
					}
				}
			}
		});

		if (!TextUtils.isEmpty(answer.getContent())) {
			holder.answerContent.setText(answer.getContent().trim());
		} else {
			holder.answerContent.setText("");
		}

		// A "|" in the content means the text holds the quoted reply and the new answer together.
		if (!TextUtils.isEmpty(answer.getContent())
				&& answer.getContent().trim().contains(SPLIT)) {
			holder.llAnswerAgain.setVisibility(View.VISIBLE);
			// split takes a regex, so the pipe is escaped here while SPLIT is used unescaped with
			// contains; a content like "a|b" gives parts[0]="a" and parts[1]="b".
			String[] parts = answer.getContent().trim().split("\\|");
			if (parts != null && parts.length == 2) {
				holder.llAnsweredVoice.setVisibility(View.GONE);
				holder.llAnswerAgain.setVisibility(View.VISIBLE);
				holder.answerAgain.setText(parts[0]);
				holder.answerContent.setText(parts[1]);
				// The expand control appears only when the quoted text is longer than MAX_LENGTH
				// (30) characters.
				if (parts[0].length() > MAX_LENGTH) {
					holder.clickMore.setVisibility(View.VISIBLE);
				} else {
					holder.clickMore.setVisibility(View.GONE);
				}
			} else {
				holder.llAnswerAgain.setVisibility(View.GONE);
			}
		} else if (!TextUtils.isEmpty(answer.getAnsweredContent())) {
			// Fallback when the content has no "|": the quoted reply comes from the answered
			// content, and here the part after the "|" is the quote.
			String[] parts = answer.getAnsweredContent().trim().split("\\|");
			if (answer.getAnsweredContent().trim().contains(SPLIT)
					&& parts != null && parts.length == 2) {
				holder.llAnswerAgain.setVisibility(View.VISIBLE);
				holder.llAnsweredVoice.setVisibility(View.GONE);
				holder.llAnswerAgain.setVisibility(View.VISIBLE);
				holder.answerAgain.setText("回复：" + parts[1]);
				holder.answerContent.setText(answer.getContent());
				if (parts[1].length() > MAX_LENGTH) {
					holder.clickMore.setVisibility(View.VISIBLE);
				} else {
					holder.clickMore.setVisibility(View.GONE);
				}
			} else if (!TextUtils.isEmpty(answer.getAnsweredContent())) {
				// Without a split, answeredType "1" means the quote is text; any other value
				// treats the answered content as a voice file path.
				holder.llAnswerAgain.setVisibility(View.VISIBLE);
				if ("1".equals(answer.getAnsweredType())) {
					holder.llAnsweredVoice.setVisibility(View.GONE);
					if (TextUtils.isEmpty(answer.getAnsweredFloor())) {
						holder.answerAgain.setText("回复："
								+ answer.getAnsweredContent());
					} else {
						// Fills the floor into the label, e.g. floor "3" gives "回复3楼：" followed by
						// the quoted text.
						holder.answerAgain
								.setText("回复n楼：".replaceAll("n",
										answer.getAnsweredFloor())
										+ answer.getAnsweredContent());
					}
					if (answer.getAnsweredContent().length() > MAX_LENGTH) {
						holder.clickMore.setVisibility(View.VISIBLE);
					} else {
						holder.clickMore.setVisibility(View.GONE);
					}
				} else {
					holder.llAnsweredVoice.setVisibility(View.VISIBLE);
					holder.answerAgain.setText(TextUtils.isEmpty(answer.getAnsweredFloor()) ? "回复："
							: "回复n楼：".replaceAll("n", answer.getAnsweredFloor()));
					// The quoted clip gets the "me" background when its author is the current
					// user.
					if (UserUtils.getUserId().equals(
							answer.getAnsweredUserId())) {
						holder.answeredVoiceBg
								.setBackgroundResource(R.drawable.selector_voice_read_me);
					} else {
						holder.answeredVoiceBg
								.setBackgroundResource(R.drawable.selector_voice_read);
					}
					ImageView playVoice = (ImageView) holder.llAnsweredVoice
							.findViewById(R.id.ivVoicePlay1);
					// Clearing the image first drops any animation drawable a recycled row may
					// still hold before the static icon is set.
					playVoice.setImageResource(0);
					playVoice.setImageResource(R.drawable.voice_right3);

					// Same download-if-missing logic as downloadPlay, but keyed on the answered
					// content instead of the attachment.
					File dir = new File(UserUtils.VOICE_PATH);
					if (!dir.exists()) {
						dir.mkdirs();
					}
					final String path = UserUtils.VOICE_PATH
							+ "/"
							+ answer.getAnsweredContent()
									.replaceAll("/", "_");
					if (!new File(path).exists()) {
						ArrayList<DownloadInfo> dLoadList = new ArrayList<DownloadInfo>();
						dLoadList.add(new DownloadInfo("http://s1.media.example"
								+ answer.getAnsweredContent(), path, false));
						CCPHelper.getInstance().getDevice()
								.downloadAttached(dLoadList);
					}
					((TextView) holder.llAnsweredVoice
							.findViewById(R.id.tvVoiceTime1)).setText(answer.getAnsweredTime()
							+ "\"");
					holder.llAnsweredVoice.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// 语音播放
							if (!TextUtils.isEmpty(answer
									.getAnsweredContent())) {
								String path = UserUtils.VOICE_PATH
										+ "/"
										+ answer.getAnsweredContent()
												.replaceAll("/", "_");
								if (new File(path).exists()) {
									// Same toggle as the main clip, sharing mPlayingFile, so
									// starting a quoted clip stops any other clip.
									if (mIsPlaying
											&& AnswerAdapter.this.mPlayingFile
													.equals(answer
															.getAnsweredContent())) {
										stopPlaying();
									} else {
										mPlayingFile = answer
												.getAnsweredContent();
										startPlaying(
												(ImageView) holder.llAnsweredVoice
														.findViewById(R.id.ivVoicePlay1),
												path);
									}
								}
							}
						}
					});
				}
			}
		} else {
			holder.llAnswerAgain.setVisibility(View.GONE);
		}
		// Loads the local asset avatar_answers/<avatar>.png first, e.g. avatar "5" gives
		// avatar_answers/5.png.
		String assetsUrl = ImageDownloader.Scheme.ASSETS.wrap("avatar_answers/"
				+ answer.getAvatar() + ".png");
		imageLoader.displayImage(assetsUrl, holder.avatar, options);
		final Expert expert = answer.getExpert();
		// When there is an expert and the avatar is not "default", the expert's avatar replaces
		// the asset image and a tap opens that expert's detail page.
		if (expert != null && !"default".equals(answer.getAvatar())) {
			holder.expertReply.setVisibility(View.GONE);
			holder.avatar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(mContext, ExpertDetailActivity.class);
					intent.putExtra("expertId", expert.getId());
					mContext.startActivity(intent);
				}
			});
			ImageLoader.getInstance().displayImage(expert.getAvatar(),
					holder.avatar, options);
		} else {
			holder.expertReply.setVisibility(View.GONE);
			// The empty listener replaces any expert listener left from a recycled row.
			holder.avatar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				}
			});
		}
		// Marks the current user's own answers; voice rows also get the "me" background, while
		// others get the plain one.
		if (UserUtils.getUserId().equals(answer.getUserId())) {
			if ((expert == null || "default".equals(answer.getAvatar()))) {
				holder.me.setVisibility(View.VISIBLE);
				holder.meExpert.setVisibility(View.GONE);
			} else {
				holder.me.setVisibility(View.VISIBLE);
			}
			if (answer.getType() == 2) {
				holder.voiceBg.setBackgroundResource(R.drawable.selector_voice_read_me);
			}
		} else {
			holder.me.setVisibility(View.GONE);
			holder.meExpert.setVisibility(View.GONE);
			if (answer.getType() == 2) {
				holder.voiceBg.setBackgroundResource(R.drawable.selector_voice_read);
			}
		}

		holder.clickMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A large line limit effectively shows the whole quoted reply; clickLess collapses
				// it back to 2 lines.
				holder.answerAgain.setMaxLines(1000);
				holder.clickMore.setVisibility(View.GONE);
				holder.clickLess.setVisibility(View.VISIBLE);
			}
		});

		holder.clickLess.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				holder.answerAgain.setMaxLines(2);
				holder.clickMore.setVisibility(View.VISIBLE);
				holder.clickLess.setVisibility(View.GONE);
			}
		});

		holder.options.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog offers reply, praise and report; each choice dismisses the dialog
				// before acting.
				final Dialog dialog = DialogUtils
						.getAnswerOptionsDialog(mContext);
				TextView tvReply = (TextView) dialog.findViewById(R.id.tv1);
				TextView tvPraise = (TextView) dialog.findViewById(R.id.tv2);
				TextView tvReport = (TextView) dialog.findViewById(R.id.tv3);

				tvReply.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						AnswerActivity activity = (AnswerActivity) mContext;
						final EditText etReply = (EditText) activity
								.findViewById(R.id.etReply);
						// The hint names the floor, e.g. "3楼" gives "匿名回复3楼".
						etReply.setHint("匿名回复x".replaceAll("x", holder.floor
								.getText().toString()));
						etReply.clearFocus();
						etReply.requestFocus();
						// The keyboard is opened after a 500 ms delay on a Timer thread, and only
						// when the chat method is write or unset.
						if(UserUtils.USER_CHAT_METHOD_WRITE.equals(UserUtils.getChatMethod()) ||
								TextUtils.isEmpty(UserUtils.getChatMethod())){
							Timer timer = new Timer();
							timer.schedule(new TimerTask() {
								public void run() {
									KeyboardUtils.open(mContext, etReply);
								}
							}, 500);
						}
						// The activity keeps this answer id as the target of the next reply.
						activity.setAnswerId(answer.getAnswerId());
					}
				});

				tvPraise.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						AnswerActivity activity = (AnswerActivity) mContext;
						good(holder.praise, activity, answer);
					}
				});

				tvReport.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						AnswerActivity activity = (AnswerActivity) mContext;
						// The report carries the floor and the text currently shown in the row,
						// not the raw content.
						report(answer.getQuestionId(), holder.floor.getText()
								.toString(), holder.answerContent.getText()
								.toString(), answer.getUserId(), activity);
					}
				});
				// The label follows the current state: "取消赞" when already praised, "赞" otherwise.
				if ("1".equals(answer.getGood())) {
					tvPraise.setText("取消赞");
				} else {
					tvPraise.setText("赞");
				}
				
				dialog.show();
			}
		});

		// A negative count is shown as 0.
		if (answer.getGoodCount() < 0) {
			holder.praise.setText("0");
		} else {
			holder.praise.setText("" + answer.getGoodCount());
		}
		holder.praise.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AnswerActivity activity = (AnswerActivity) mContext;
				good(holder.praise, activity, answer);
			}
		});
		showPraiseIcon(holder.praise, answer.getGood());
		
		// While nothing is playing, the last played icon is reset to the static image in case a
		// recycled row left it animating.
		if(mLastPlayVoice != null && !mIsPlaying){
			mLastPlayVoice.setImageResource(R.drawable.voice_right3);
		}

		return convertView;
	}

	/**
	 * "1" shows the pressed icon; any other value, including null, shows the normal one.
	 */
	private void showPraiseIcon(TextView praise, String good) {
		if ("1".equals(good)) {
			praise.setCompoundDrawablesWithIntrinsicBounds(mContext
					.getResources()
					.getDrawable(R.drawable.ic_praise_pressed), null, null, null);
		} else {
			praise.setCompoundDrawablesWithIntrinsicBounds(mContext
					.getResources().getDrawable(R.drawable.ic_praise), null,
					null, null);
		}
	}

	/**
	 * SPLIT is matched literally with contains, while the split calls above use the escaped regex
	 * "\\|" for the same character.
	 */
	private String SPLIT = "|";
	private int MAX_LENGTH = 30;

	/**
	 * 举报
	 * 
	 * @param questionId
	 * @param floor
	 * @param content
	 * @param userId
	 * @param activity
	 */
	private void report(String questionId, String floor, String content,
			String userId, final Activity activity) {
		String url = UrlUtils.getUrl(mContext, R.string.url_reports_create);
		Map<String, String> params = new HashMap<String, String>();
		params.put("to_user_id", userId);
		params.put("text", "举报回复：question_id=" + questionId + " " + floor
				+ " 回复内容：" + content);
		// Both callbacks are empty, and the toast is shown right after posting without waiting for
		// the result.
		TaskUtils.httpPost(activity, url, params, new TaskUtils.Callback() {

			public void finish(TaskUtils.HttpResponse response) {
			}

			public void error(int errorCode) {
			}

		});
		ToastUtils.showShort(activity, "举报成功");
	}

	/**
	 * 赞
	 * 
	 * @param praise
	 * @param activity
	 * @param answer
	 */
	private void good(final TextView praise, final Activity activity,
			final Answer answer) {
		String url;
		// Praising one's own answer does nothing: no request and no feedback.
		if (!UserUtils.getUserId().equals(answer.getUserId())) {
			url = UrlUtils.getUrl(mContext, R.string.url_questions_good);
			Map<String, String> params = new HashMap<String, String>();
			params.put("answer_id", answer.getAnswerId());
			TaskUtils.httpPost(activity, url, params, new TaskUtils.Callback() {

				public void finish(TaskUtils.HttpResponse response) {
					if (response.object == null) {
						ToastUtils.showShort(activity, "操作失败");
					} else {
						ToastUtils.showShort(activity, "操作成功");
						// The server's "collect" value is used as a delta: 1 marks the answer as
						// praised and anything else as not. E.g. count 4 with collect 1 gives 5;
						// count 4 with collect -1 gives 3 and good "0"; any sum below 0 is clamped
						// to 0.
						int goodCount = ((JSONObject) response.object)
								.getInteger("collect");
						if (goodCount == 1) {
							answer.setGood("1");
						} else {
							answer.setGood("0");
						}
						goodCount = goodCount + answer.getGoodCount();
						if (goodCount < 0) {
							goodCount = 0;
						}
						answer.setGoodCount(goodCount);
						praise.setText("" + goodCount);
						showPraiseIcon(praise, answer.getGood());
					}
				}

				public void error(int errorCode) {
				}

			});
		}
	}

	/**
	 * Shows the activity's reminder, stops any current clip, then swaps the icon for the
	 * voice_right animation and starts it. mIsPlaying becomes true only if playVoiceMsg does not
	 * throw.
	 */
	private void startPlaying(ImageView imageView, String path) {
		((AnswerActivity) mContext).showRemind();
		stopPlaying();
		imageView.setImageResource(R.anim.voice_right);
		mAnimationDrawable = (AnimationDrawable) imageView.getDrawable();
		mAnimationDrawable.start();
		this.mLastPlayVoice = imageView;
		try {
			CCPHelper.getInstance().getDevice()
					.playVoiceMsg(path, UserUtils.getVoicePlayMethod());
			this.mIsPlaying = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing unless an animation is running; the device stop is called only when mIsPlaying
	 * is set. Afterwards the icon is static and all playback state is cleared, so calling it twice
	 * is harmless.
	 */
	public void stopPlaying() {
		if (mAnimationDrawable != null) {
			if (this.mIsPlaying) {
				try {
					CCPHelper.getInstance().getDevice().stopVoiceMsg();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			mAnimationDrawable.stop();
			mLastPlayVoice.setImageResource(R.drawable.voice_right3);
			mLastPlayVoice = null;
			mAnimationDrawable = null;
			this.mIsPlaying = false;
		}
	}

	/**
	 * Creates the voice directory if needed and queues a download from the fixed media host plus
	 * the attachment path, but only when the flattened local file is missing.
	 */
	private void downloadPlay(Answer answer) {

		File dir = new File(UserUtils.VOICE_PATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		final String path = UserUtils.VOICE_PATH
				+ "/"
				+ answer.getAttachment()
						.replaceAll("/", "_");
		if (!new File(path).exists()) {
			ArrayList<DownloadInfo> dLoadList = new ArrayList<DownloadInfo>();
			dLoadList.add(new DownloadInfo("http://s1.media.example"
					+ answer.getAttachment(), path, false));
			CCPHelper.getInstance().getDevice().downloadAttached(dLoadList);
		}
	}
}
