/*
 * Builds the app's dialogs, all on the shared R.style.AppDialog style, each from one layout
 * resource with at most a few listeners wired in. Each get...Dialog method returns its dialog
 * unshown, so the caller can look up more views, attach listeners and call show() itself. tip,
 * confirm and choice show their dialog at once and report the user's action through the callbacks
 * passed in. The evaluate dialogs finish the hosting Activity on cancel, and the city picker
 * writes into a view of the calling screen. getNoLimitArrs drops the first entry of a resource
 * array before it feeds the province list.
 */
package app.telmevia.zhiyu.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.util.adapter.CityAdapter;
import app.telmevia.zhiyu.util.adapter.ProvinceAdapter;

public class DialogUtils {
	
	/**
	 * 问题标签
	 * @param context
	 * @return
	 */
	public static Dialog getQuestionTagDialog(final Activity context) {
		final Dialog dialog = new Dialog(context, R.style.AppDialog);

		Window dialogWindow = dialog.getWindow();
		// 获取屏幕分辨率
		DisplayMetrics dm = new DisplayMetrics();
		// Reads the screen size from the Activity's default display, which is why this method
		// takes an Activity rather than a plain Context.
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		final int width = dm.widthPixels;
		// A fresh LayoutParams replaces the window's attributes first; the flags, gravity and size
		// below are then applied on top of it.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		dialogWindow.setAttributes(lp);
		// The mask covers both flags while the value holds only FLAG_FULLSCREEN, so this one call
		// sets fullscreen and clears FLAG_FORCE_NOT_FULLSCREEN.
		dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		dialogWindow.setGravity(Gravity.CENTER);
		// This WRAP_CONTENT width is replaced by the setLayout call after setContentView, so only
		// the wrapped height carries through.
		dialogWindow.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		dialog.setTitle("请选择标签");
		dialog.setContentView(R.layout.dialog_question_tag);

		// Width is the screen width less 10 px; on a 1080 px wide display the dialog is 1070 px
		// wide. It is set after setContentView, so it is the last size applied.
		dialog.getWindow().setLayout(width - 10,
				WindowManager.LayoutParams.WRAP_CONTENT);
		// The layout must contain btn_quxiao; if findViewById returns null, setOnClickListener
		// throws NullPointerException.
		Button btnQuxiao = (Button) dialog.findViewById(R.id.btn_quxiao);
		btnQuxiao.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}
	
	/**
	 * 修改密码弹框
	 * @param context
	 * @return
	 */
	public static Dialog getModifyPwdDialog(final Activity context) {
		final Dialog dialog = new Dialog(context, R.style.AppDialog);
		dialog.setContentView(R.layout.dialog_me_settings_change_password);
		
		// Only the cancel button is wired here, so any confirm action in this layout is left to
		// the caller.
		Button btnQuxiao = (Button) dialog.findViewById(R.id.btnCancle);
		btnQuxiao.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}
	
	/**
	 * 检测版本更新提示框
	 * @param context
	 * @return
	 */
	public static Dialog getVersionUpdateDialog(final Activity context) {
		final Dialog dialog = new Dialog(context, R.style.AppDialog);
		dialog.setTitle("检测到新版本，请升级");
		dialog.setContentView(R.layout.dialog_version_update);
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		final int width = dm.widthPixels;
		// Sized like the question tag dialog: screen width less 10 px, with height wrapping the
		// content.
		dialog.getWindow().setLayout(width - 10,
				WindowManager.LayoutParams.WRAP_CONTENT);
		
		Button btnQuxiao = (Button) dialog.findViewById(R.id.btn_quxiao);
		btnQuxiao.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}
	
	/**
	 * 必须使用wifi提示 框
	 * @param context
	 * @return
	 */
	public static Dialog getWifiDialog(final Context context) {
		// A plain Context is enough here, because the settings button only needs startActivity.
		final Dialog dialog = new Dialog(context, R.style.AppDialog);
		dialog.setContentView(R.layout.dialog_must_use_wify);
		Button btnConfirm = (Button) dialog.findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button btnSetWifi = (Button) dialog.findViewById(R.id.btnSetWifi);
		btnSetWifi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the system wireless settings screen and then closes this dialog.
				Intent intent= new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				context.startActivity(intent);
				dialog.dismiss();
			}
		});
		return dialog;
	}
	
	/**
	 * 对专家评价框
	 * @param context
	 * @return
	 */
	public static Dialog getEvaluateToExpertDialog(final Context context) {
		final Dialog dialog = new Dialog(context, R.style.AppDialog);
		dialog.setContentView(R.layout.dialog_evaluate_to_expert);
		// Cancelling by the back key, or by an outside touch where the style allows it, finishes
		// the hosting screen. A dismiss() from code does not fire this listener. The context must
		// be an Activity, or the cast throws ClassCastException.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				((Activity) context).finish();
			}
		});
		return dialog;
	}
	
	/**
	 * 对用户评价框
	 * @param context
	 * @return
	 */
	public static Dialog getEvaluateToUserDialog(final Context context) {
		final Dialog dialog = new Dialog(context, R.style.AppDialog);
		dialog.setContentView(R.layout.dialog_evaluate_to_user);
		// Same cancel behaviour as the expert evaluation dialog: the hosting Activity is finished,
		// so the context must be an Activity.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				((Activity) context).finish();
			}
		});
		return dialog;
	}
	
	/**
	 * 专家没回答
	 * @param context
	 * @return
	 */
	public static Dialog getNoAnswerDialog(final Context context) {
		// This is a bare dialog with no listeners, so the caller must find and wire the layout's
		// buttons before showing it.
		final Dialog dialog = new Dialog(context, R.style.AppDialog);
		dialog.setContentView(R.layout.dialog_no_answer);
		return dialog;
	}
	
	/**
	 * 选择 代理人/自由人
	 * @param context
	 * @return
	 */
	public static Dialog getAnswerOptionsDialog(final Context context) {
		final Dialog dialog = new Dialog(context, R.style.AppDialog);
		dialog.setContentView(R.layout.dialog_answer_options);
		return dialog;
	}
	
	/**
	 * Content is set as plain text with no HTML handling, and the confirm button only dismisses.
	 */
	public static Dialog getReminderDialog(final Activity activity, String content) {
		final Dialog dialog = new Dialog(activity, R.style.AppDialog);
		dialog.setContentView(R.layout.dialog_reminder);
		TextView tvContent = (TextView) dialog.findViewById(R.id.content);
		tvContent.setText(content);
		Button btnConfirm = (Button) dialog.findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}
	
	public static Dialog getExpertTypeDialog(final Context context) {
		final Dialog dialog = new Dialog(context, R.style.AppDialog);
		dialog.setContentView(R.layout.dialog_expert_type);
		return dialog;
	}
	
	/**
	 * 专家的个性标签
	 * @param context
	 * @return
	 */
	public static Dialog getExpertTagDialog(final Context context) {
		final Dialog dialog = new Dialog(context, R.style.AppDialog);
		dialog.setContentView(R.layout.dialog_expert_tag);
		return dialog;
	}
	
	/**
	 * 搜索设置性别限制
	 * @param context
	 * @return
	 */
	public static Dialog getExpertGenderDialog(final Context context) {
		final Dialog dialog = new Dialog(context, R.style.AppDialog);
		dialog.setContentView(R.layout.dialog_expert_gender);
		return dialog;
	}
	
	/**
	 * 显示权限
	 * @param context
	 * @return
	 */
	public static Dialog getMeCallSettingDialog(final Context context) {
		final Dialog dialog = new Dialog(context, R.style.AppDialog);
		dialog.setContentView(R.layout.dialog_me_call_setting);
		return dialog;
	}
	
	/**
	 * 充值
	 * @param context
	 * @return
	 */
	public static Dialog getRechargeDialog(final Context context) {
		final Dialog dialog = new Dialog(context, R.style.AppDialog);
		dialog.setContentView(R.layout.dialog_recharge);
		// An outside touch cancels this dialog as well as the cancel button.
		dialog.setCanceledOnTouchOutside(true);
		dialog.findViewById(R.id.btnCancle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		return dialog;
	}
	
	/**
	 * 语音通话等待
	 * @param context
	 * @return
	 */
	public static Dialog getVoiceCallWaitingDialog(final Context context) {
		final Dialog dialog = new Dialog(context, R.style.AppDialog);
		dialog.setContentView(R.layout.dialog_voice_call_waiting);
		return dialog;
	}
	
	/**
	 * 回答问题确认
	 * @param context
	 * @return
	 */
	public static Dialog getVoiceConfirmDialog(final Context context) {
		final Dialog dialog = new Dialog(context, R.style.AppDialog);
		dialog.setContentView(R.layout.dialog_answer_voice_confirm);
		return dialog;
	}
	
	/**
	 * 没专家
	 * @param context
	 * @return
	 */
	public static Dialog getNoExpertDialog(final Context context) {
		final Dialog dialog = new Dialog(context, R.style.AppDialog);
		dialog.setContentView(R.layout.dialog_no_expert);
		return dialog;
	}
	
	/**
	 * 专家被拉出 回答问题列表
	 * @param context
	 * @return
	 */
	public static Dialog getExpertSleepingDialog(final Context context) {
		final Dialog dialog = new Dialog(context, R.style.AppDialog);
		dialog.setContentView(R.layout.dialog_expert_sleeping);
		return dialog;
	}
	
	/**
	 * 提示框
	 * @param context
	 * @param title
	 * @param subTitle
	 * @param items
	 */
	public static void tip(final Context context, String title, String subTitle, String[] items) {
		// Shown right away and nothing is returned; the OK button and an outside touch both close
		// it.
		final Dialog dialog = new Dialog(context, R.style.AppDialog);
		dialog.setContentView(R.layout.dialog_tip);
		dialog.setCanceledOnTouchOutside(true);
		
		TextView tipTitle = (TextView) dialog.findViewById(R.id.tipTitle);
		tipTitle.setText(title);
		
		// A null or empty subtitle skips setText, so tipSubTitle keeps whatever text the layout
		// gives it.
		if (!TextUtils.isEmpty(subTitle)) {
			TextView tipSubTitle = (TextView) dialog.findViewById(R.id.tipSubTitle);
			tipSubTitle.setText(subTitle);
		}
		
		ListView listView = (ListView) dialog.findViewById(R.id.tipListView);
		// Each item becomes a row from dialog_tip_list_item, with its text placed in that row's
		// android.R.id.text1.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.dialog_tip_list_item, android.R.id.text1, items);
		listView.setAdapter(adapter);
		
		dialog.findViewById(R.id.tipOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * 确认框
	 * @param context
	 * @param title
	 * @param content  可以用代码<html></html>来强化显示部分字
	 * @param onOkOnClickListener
	 */
	public static void confirm(final Context context, String title, String content, final View.OnClickListener onOkOnClickListener, final View.OnClickListener onCancelClickListener) {
		final Dialog dialog = new Dialog(context, R.style.AppDialog);
		dialog.setContentView(R.layout.dialog_confirm);
		
		// With no title, the whole title wrapper is hidden rather than showing empty text.
		if (TextUtils.isEmpty(title)) {
			dialog.findViewById(R.id.confirmTitleWrapper).setVisibility(View.GONE);
		} else {
			TextView titleTV = (TextView) dialog.findViewById(R.id.confirmTitle);
			titleTV.setText(title);
		}

		// content must not be null. Only a case-sensitive "<html>" prefix goes through
		// Html.fromHtml, so markup such as bold tags renders. A string starting "<HTML>" is shown
		// as literal text.
		if (content.startsWith("<html>")) {
			TextView contentTV = (TextView) dialog.findViewById(R.id.confirmContent);
			contentTV.setText(Html.fromHtml(content));
		}else{
			TextView contentTV = (TextView) dialog.findViewById(R.id.confirmContent);
			contentTV.setText(content);

		}
		
		// Runs the caller's cancel listener, with the cancel button as its view, before the dialog
		// is dismissed.
		dialog.findViewById(R.id.confirmCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (onCancelClickListener != null) {
					onCancelClickListener.onClick(view);
				}
				dialog.dismiss();
			}
		});
		
		// Unlike cancel, OK dismisses first and then calls the listener, so the listener runs with
		// this dialog already closed.
		dialog.findViewById(R.id.confirmOk).setOnClickListener((new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				if (onOkOnClickListener != null) {
					onOkOnClickListener.onClick(view);
				}
			}
		}));
		
		dialog.show();
	}
	
	/**
	 * With choose set to null, TextUtils.equals never matches a non-null item, so no row gets the
	 * check mark.
	 */
	public static void choice(final Context context, String title, final String[] items, final AdapterView.OnItemClickListener onItemClickListener) {
		choice(context, title, items, onItemClickListener, null);
	}
	
	public static void choice(final Context context, String title, final String[] items, final AdapterView.OnItemClickListener onItemClickListener, final String choose) {
		final Dialog dialog = new Dialog(context, R.style.AppDialog);
		dialog.setContentView(R.layout.dialog_choice);
		dialog.setCanceledOnTouchOutside(true);
		// Shown before its views are filled; setContentView has already installed the layout, so
		// the findViewById calls below still work.
		dialog.show();
		
		if (TextUtils.isEmpty(title)) {
			dialog.findViewById(R.id.choiceTitleWrapper).setVisibility(View.GONE);
		} else {
			TextView titleTV = (TextView) dialog.findViewById(R.id.choiceTitle);
			titleTV.setText(title);
		}
		
		ListView listView = (ListView) dialog.findViewById(R.id.choiceListView);
		// The adapter reads the items array directly, so items must not be null.
		listView.setAdapter(new BaseAdapter() {
			
			@Override
			public int getCount() {
				return items.length;
			}
			
			@Override
			public Object getItem(int i) {
				return items[i];
			}
			
			@Override
			public long getItemId(int i) {
				// Every row reports id 0, so the id passed on to onItemClickListener is always 0;
				// callers must rely on the position instead.
				return 0l;
			}
			
			@Override
			public View getView(int i, View view, ViewGroup viewGroup) {
				// Recycled row views are reused. The root of dialog_choice_list_item must be a
				// TextView, or the casts below fail.
				if (view == null) {
					view = LayoutInflater.from(context).inflate(R.layout.dialog_choice_list_item, null);
				}
				((TextView) view).setText(items[i]);
				
				// The drawable is set or cleared on every bind, because a recycled row may still
				// carry the check mark from another item. For example, with items {"A","B"} and
				// choose "B", only row 1 shows the check.
				if (TextUtils.equals(choose, items[i])) {
					((TextView) view).setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.ic_check_mark), null);
				} else {
					((TextView) view).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				}
				return view;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// The caller's listener runs before the dialog is dismissed.
				if (onItemClickListener != null) {
					onItemClickListener.onItemClick(adapterView, view, i, l);
				}
				dialog.dismiss();
			}
		});
	}
	/**
	 * Returned without being shown. Selecting a province drives the city list through the
	 * CityAdapter and ListView handed to ProvinceAdapter; choosing a city writes it into the calling
	 * screen's expertAddress and closes the dialog.
	 */
	public static Dialog getChoiceCityDialog(final Context context) {
		final Dialog dialog = new Dialog(context, R.style.AppDialog);
		dialog.setContentView(R.layout.dialog_choice_city);
		dialog.setCanceledOnTouchOutside(true);
		
		ListView provinceListView  = (ListView)dialog.findViewById(R.id.provinceListView);
		ListView cityListView  = (ListView)dialog.findViewById(R.id.cityListView);
		
		CityAdapter cityAdapter = new CityAdapter(context);
		ProvinceAdapter provinceAdapter = new ProvinceAdapter(context);
		provinceAdapter.setCityAdapter(cityAdapter);
		provinceAdapter.setCityListView(cityListView);
		// The first entry of the province resource array is dropped before the list is shown.
		provinceAdapter.setList(getNoLimitArrs(context.getResources().getStringArray(R.array.search_province_name_list)));
		provinceListView.setAdapter(provinceAdapter);
		// The context must be an Activity whose current layout has a TextView with id
		// expertAddress. The clicked row's item is cast to String and copied there.
		cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				((TextView) ((Activity) context).findViewById(R.id.expertAddress)).setText((String) adapterView.getItemAtPosition(i));
				dialog.dismiss();
			}
		});
		
		return dialog;
	}

	/**
	 * Copies arr without its first element, so {"A","B","C"} becomes {"B","C"}. A one-element
	 * array gives an empty array, an empty array throws NegativeArraySizeException, and null
	 * throws NullPointerException.
	 */
	public static String[] getNoLimitArrs(String[] arr){
		String[] newArr = new String[arr.length - 1];
		for (int i = 1; i < arr.length; i++) {
			newArr[i - 1] = arr[i];
		}
		return newArr;
	}
	
	
}
