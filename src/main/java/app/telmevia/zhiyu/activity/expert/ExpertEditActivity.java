/*
 * Collects an expert (advisor) profile in a form, checks it and uploads it with an avatar image as
 * a multipart request, then opens the detail screen for the saved record. onCreate sets up the
 * title bar and image options, and initView finds the views and wires the pickers. getExpert then
 * prefills the form from an "expert" intent extra. An avatar goes from camera or gallery through
 * the crop activity, and onActivityResult saves the cropped bitmap to a file whose path is kept in
 * mAvatarPath. submit runs checkValue, posts the form and disables the submit button; every
 * failure path re-enables it, and success leads through doResult and goExpertDetail to
 * ExpertDetailActivity.
 */
package app.telmevia.zhiyu.activity.expert;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseActivity;
import app.telmevia.zhiyu.activity.expert.bean.ExpertDetail;
import app.telmevia.zhiyu.util.DialogUtils;
import app.telmevia.zhiyu.util.ImageSDCard;
import app.telmevia.zhiyu.util.MediaHelper;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.TaskUtils.Callback;
import app.telmevia.zhiyu.util.TaskUtils.HttpResponse;
import app.telmevia.zhiyu.util.UrlUtils;

import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ExpertEditActivity extends BaseActivity {

	private Button btnLeft, btnRight;
	private TextView tvMiddle;
	private DisplayImageOptions options;

	private EditText name, website, desp_more, desp_single, job, address,
			address1, work, good_at, target, fee;
	private ImageView mAvatar;
	private TextView gender, type, tag;

	/**
	 * Last avatar bitmap decoded or cropped; it is shown in mAvatar and written to storage to
	 * produce mAvatarPath.
	 */
	private Bitmap mPic;
	/**
	 * mAvatarPath is a saved image file path or the "hasAvatar" marker, and mGender is the "m"/"f"
	 * code sent to the server rather than the displayed label.
	 */
	private String mAvatarPath, mGender;

	/**
	 * When set, a camera or gallery result is sent to the crop activity before it is saved.
	 */
	private boolean needCut = false;
	/**
	 * Request code for the crop activity, kept apart from 1 (camera) and 2 (gallery) in
	 * onActivityResult.
	 */
	private final int CUT_TAKE_PHOTO = 0xc6;

	/**
	 * Chosen type and tag values; checkValue and submit read these fields rather than the text
	 * views.
	 */
	private String mType, mTag;

	/**
	 * Without the "expert" extra the form stays empty. With it, mAvatarPath gets a marker so
	 * checkValue accepts the existing avatar without a new photo. Any gender other than "f" is
	 * shown as 男.
	 */
	private void getExpert() {
		ExpertDetail expert = (ExpertDetail) getIntent().getSerializableExtra("expert");
		if (expert != null) {
			name.setText(expert.getName());
			gender.setText("f".equals(expert.getGender()) ? "女" : "男");
			mGender = expert.getGender();
			ImageLoader.getInstance().displayImage(expert.getAvatar(), mAvatar, options);
			mAvatarPath = "hasAvatar";
			type.setText(expert.getType());
			mType = expert.getType();
			tag.setText(expert.getTag());
			mTag = expert.getTag();
			job.setText(expert.getJob());
			work.setText(expert.getWork());
			good_at.setText(expert.getGoodAt());
			target.setText(expert.getTarget());
			website.setText(expert.getWebsite());
			address.setText(expert.getAddress());
			address1.setText(expert.getAddress1());
			fee.setText(expert.getFee());
			desp_single.setText(expert.getDespSingle());
			desp_more.setText(expert.getDespMore());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_expert_edit);

		btnLeft = (Button) findViewById(R.id.btnLeft);
		tvMiddle = (TextView) findViewById(R.id.tvMiddle);
		btnRight = (Button) findViewById(R.id.btnRight);

		btnLeft.setText("顾问申请");
		tvMiddle.setVisibility(View.GONE);
		btnRight.setText("提交");
		btnLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		// Must be built before getExpert, which passes these options to displayImage for the
		// avatar.
		options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		// initView has to run before getExpert, because getExpert writes into the views that
		// initView looks up.
		initView();
		getExpert();
		btnRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				submit();
			}
		});
	}

	private void initView() {
		name = (EditText) findViewById(R.id.name);
		gender = (TextView) findViewById(R.id.gender);
		mAvatar = (ImageView) findViewById(R.id.avatar);
		type = (TextView) findViewById(R.id.type);
		tag = (TextView) findViewById(R.id.tag);
		job = (EditText) findViewById(R.id.job);
		work = (EditText) findViewById(R.id.work);
		good_at = (EditText) findViewById(R.id.good_at);
		target = (EditText) findViewById(R.id.target);
		website = (EditText) findViewById(R.id.website);
		address = (EditText) findViewById(R.id.address);
		address1 = (EditText) findViewById(R.id.address1);
		fee = (EditText) findViewById(R.id.fee);
		desp_single = (EditText) findViewById(R.id.desp_single);
		desp_more = (EditText) findViewById(R.id.desp_more);

		// Item 0 starts the camera (request 1) and item 1 the gallery (request 2); both set
		// needCut so the picked image is cropped square before use.
		mAvatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				String[] photoSources = { "拍摄图片", "手机相册" };
				AlertDialog.Builder builder = new AlertDialog.Builder(ExpertEditActivity.this);
				builder.setTitle("上传照片");
				builder.setItems(photoSources, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							needCut = true;
							doCamera();
						} else {
							needCut = true;
							doPickPhotoFromGallery();
						}
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});

		// The dialog's tv2 row stores "m" and tv3 stores "f", while the label shows the Chinese
		// word for the chosen gender.
		gender.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				final Dialog dialog = DialogUtils.getExpertGenderDialog(ExpertEditActivity.this);
				dialog.findViewById(R.id.tv2).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						mGender = "m";
						gender.setText("男");
						dialog.dismiss();
					}
				});
				dialog.findViewById(R.id.tv3).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						mGender = "f";
						gender.setText("女");
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});

		// The chosen string serves as both the displayed label and the value sent as "type"; tv2
		// to tv5 map to four fixed types.
		type.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				final Dialog dialog = DialogUtils.getExpertTypeDialog(ExpertEditActivity.this);
				dialog.findViewById(R.id.tv2).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						mType = "倾听师";
						type.setText(mType);
						dialog.dismiss();
					}
				});
				dialog.findViewById(R.id.tv3).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						mType = "情感顾问";
						type.setText(mType);
						dialog.dismiss();
					}
				});
				dialog.findViewById(R.id.tv4).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						mType = "律师助理";
						type.setText(mType);
						dialog.dismiss();
					}
				});
				dialog.findViewById(R.id.tv5).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						mType = "法律顾问";
						type.setText(mType);
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});

		// Same pattern as the type picker, with two fixed tags from tv2 and tv3.
		tag.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				final Dialog dialog = DialogUtils.getExpertTagDialog(ExpertEditActivity.this);
				dialog.findViewById(R.id.tv2).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						mTag = "情感顾问";
						tag.setText(mTag);
						dialog.dismiss();
					}
				});
				dialog.findViewById(R.id.tv3).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						mTag = "法律顾问";
						tag.setText(mTag);
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
	}

	/**
	 * Fields are checked in a fixed order and only the first empty one gets a reminder dialog, so
	 * at most one dialog shows per attempt. TextUtils.isEmpty tests only length, so text made only
	 * of spaces passes.
	 */
	private boolean checkValue() {
		boolean ret = false;
		if (TextUtils.isEmpty(name.getText().toString())) {
			Dialog dialog = DialogUtils.getReminderDialog(this, "请输入姓名");
			dialog.show();
		} else if (TextUtils.isEmpty(mGender)) {
			Dialog dialog = DialogUtils.getReminderDialog(this, "请选择性别");
			dialog.show();
		} else if (TextUtils.isEmpty(mAvatarPath)) {
			Dialog dialog = DialogUtils.getReminderDialog(this, "请上传头像");
			dialog.show();
		} else if (TextUtils.isEmpty(mType)) {
			Dialog dialog = DialogUtils.getReminderDialog(this, getResources().getString(R.string.expert_please_write_type));
			dialog.show();
		} else if (TextUtils.isEmpty(mTag)) {
			Dialog dialog = DialogUtils.getReminderDialog(this, "请选择分类");
			dialog.show();
		} else if (TextUtils.isEmpty(job.getText().toString())) {
			Dialog dialog = DialogUtils.getReminderDialog(this, "请输入职业");
			dialog.show();
		} else if (TextUtils.isEmpty(work.getText().toString())) {
			Dialog dialog = DialogUtils.getReminderDialog(this, "请输入单位");
			dialog.show();
		} else if (TextUtils.isEmpty(good_at.getText().toString())) {
			Dialog dialog = DialogUtils.getReminderDialog(this, "请输入擅长领域");
			dialog.show();
		} else if (TextUtils.isEmpty(target.getText().toString())) {
			Dialog dialog = DialogUtils.getReminderDialog(this, "请输入适用对象");
			dialog.show();
		} else if (TextUtils.isEmpty(website.getText().toString())) {
			Dialog dialog = DialogUtils.getReminderDialog(this, "请输入网址");
			dialog.show();
		} else if (TextUtils.isEmpty(address.getText().toString())) {
			Dialog dialog = DialogUtils.getReminderDialog(this, "请输入地址");
			dialog.show();
		} else if (TextUtils.isEmpty(address1.getText().toString())) {
			Dialog dialog = DialogUtils.getReminderDialog(this, "请输入常驻地址");
			dialog.show();
		} else if (TextUtils.isEmpty(fee.getText().toString())) {
			Dialog dialog = DialogUtils.getReminderDialog(this, "请输入收费标准");
			dialog.show();
		} else if (TextUtils.isEmpty(desp_single.getText().toString())) {
			Dialog dialog = DialogUtils.getReminderDialog(this, "请输入简单介绍");
			dialog.show();
		} else if (TextUtils.isEmpty(desp_more.getText().toString())) {
			Dialog dialog = DialogUtils.getReminderDialog(this, "请输入详细介绍");
			dialog.show();
		} else {
			ret = true;
		}
		return ret;
	}

	/**
	 * Nothing is sent unless checkValue passes. The avatar file is added only when mAvatarPath
	 * holds a real path.
	 */
	private void submit() {
		if (checkValue()) {
			String url = UrlUtils.getUrl(this, R.string.url_experts_create);
			Map<String, String> requestMap = new HashMap<String, String>();
			requestMap.put("name", name.getText().toString());
			requestMap.put("gender", mGender);
			requestMap.put("type", mType);
			requestMap.put("tag", mTag);
			requestMap.put("job", job.getText().toString());
			requestMap.put("work", work.getText().toString());
			requestMap.put("good_at", good_at.getText().toString());
			requestMap.put("target", target.getText().toString());
			requestMap.put("website", website.getText().toString());
			requestMap.put("address", address.getText().toString());
			requestMap.put("address1", address1.getText().toString());
			requestMap.put("fee", fee.getText().toString());
			requestMap.put("desp_single", desp_single.getText().toString());
			requestMap.put("desp_more", desp_more.getText().toString());

			Map<String, File> fileMap = new HashMap<String, File>(1);
			// While mAvatarPath still holds the "hasAvatar" marker from getExpert, the profile is
			// sent without an avatar file and the server keeps the current one.
			if (!"hasAvatar".equals(mAvatarPath)) {
				fileMap.put("avatar", new File(mAvatarPath));
			}

			// Blocks repeat taps while the request is in flight; the error callback, doResult and
			// goExpertDetail re-enable the button on each failure.
			btnRight.setClickable(false);
			Log.v("create expert", requestMap.toString());
			TaskUtils.httpMultiPost(this, url, requestMap, fileMap, new Callback() {
				@Override
				public void error(int errorCode) {
					btnRight.setClickable(true);
				}

				@Override
				public void finish(HttpResponse response) {
					doResult(response);
				}
			});
		}
	}

	/**
	 * A failed request or an error body leaves the activity open with the submit button enabled
	 * again.
	 */
	private void doResult(HttpResponse response) {
		// Success needs both a parsed JSON body and HTTP code 200; anything else counts as
		// failure.
		JSONObject json = (JSONObject) response.object;
		if (json != null && response.code == 200) {
			Log.v("create expert", json.toString());
			// goExpertDetail only starts the lookup request; this activity is finished right away,
			// and the detail screen is opened from that request's callback.
			goExpertDetail();
			finish();
		} else {
			btnRight.setClickable(true);
		}
	}

	/**
	 * Fetches the current user's expert record and reads it from the "expert" key. The detail
	 * screen opens only when that record has a non-null name; otherwise the submit button is
	 * re-enabled.
	 */
	private void goExpertDetail() {
		String url = UrlUtils.getUrl(this, R.string.url_experts_me);
		TaskUtils.httpGet(this, url, new Callback() {
			@Override
			public void error(int errcode) {
				btnRight.setClickable(true);
			}

			@Override
			public void finish(HttpResponse response) {
				JSONObject json = (JSONObject) response.object;
				if (json != null && response.code == 200) {
					ExpertDetail expert = TaskUtils.toObject("expert", json, ExpertDetail.class);
					if (expert != null && expert.getName() != null) {
						Intent intent = new Intent(ExpertEditActivity.this, ExpertDetailActivity.class);
						intent.putExtra("expert", expert);
						startActivity(intent);
						ExpertEditActivity.this.finish();
					} else {
						btnRight.setClickable(true);
					}
				} else {
					btnRight.setClickable(true);
				}
			}
		});
	}

	/**
	 * Request 1 is the camera, whose image is in the file named by MediaHelper.tmpUri because
	 * doCamera passed EXTRA_OUTPUT. Request 2 is the gallery, whose image URI is in
	 * data.getData(). CUT_TAKE_PHOTO is the crop.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1:
			case 2:
				if (resultCode == RESULT_OK) {
					Uri resultUri = null;
					if (requestCode == 1) {
						resultUri = MediaHelper.tmpUri;
					} else if ((data != null) & (requestCode == 2)) {
						resultUri = data.getData();
					}
					if (resultUri != null) {
						// With needCut set the crop activity takes over and the break skips saving
						// here; the save happens when the CUT_TAKE_PHOTO result arrives.
						if (needCut) {
							startPhotoZoom(resultUri);
							break;
						}
						mPic = adjustBitmap(resultUri);
					}
					if (mPic != null) {
						mAvatar.setImageBitmap(mPic);
						ImageSDCard image = new ImageSDCard();
						// A millisecond timestamp gives each saved avatar its own file name, and
						// mAvatarPath then points at that file for submit.
						String fileName = String.valueOf(System.currentTimeMillis());
						mAvatarPath = image.saveBitmapDrawable(new BitmapDrawable(mPic), fileName, ImageSDCard.ORIGIN);
						MediaHelper.tmpUri = null;
					}
				}
				break;
			// A cancelled crop returns null data or extras, which leaves the current avatar and
			// mAvatarPath unchanged.
			case CUT_TAKE_PHOTO:
				// 裁剪结果以 Bitmap 形式放在 "data" 中返回
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						// The crop returns a 150x150 bitmap here because startPhotoZoom asked for
						// return-data rather than an output file.
						Bitmap photo = extras.getParcelable("data");
						mPic = photo;
						if (photo != null) {
							mAvatar.setImageBitmap(mPic);
							ImageSDCard image = new ImageSDCard();
							String fileName = String.valueOf(System.currentTimeMillis());
							// Same save as the camera and gallery path: the bitmap goes to storage
							// and its path replaces mAvatarPath, which also replaces the
							// "hasAvatar" marker.
							mAvatarPath = image.saveBitmapDrawable(new BitmapDrawable(mPic), fileName, ImageSDCard.ORIGIN);
							MediaHelper.tmpUri = null;
						}
					}
				}
				break;
		}
		// Called for every request code, including codes this activity does not handle.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void doCamera() {
		// Each capture writes to the same temp.jpg, so a new photo overwrites the previous one.
		File file = new File(ImageSDCard.IMAGE_PATH, "temp.jpg");
		// The URI is stored in the static MediaHelper.tmpUri so onActivityResult can find the
		// photo, since this capture returns its image as a file.
		MediaHelper.tmpUri = Uri.fromFile(file);
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, MediaHelper.tmpUri);
		startActivityForResult(captureIntent, 1);
	}

	private void doPickPhotoFromGallery() {
		// Lets any app that serves images answer; the chosen image comes back as a content URI in
		// the result data.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		startActivityForResult(intent, 2);
	}

	/**
	 * Asks for a 1:1 crop scaled to 150x150 and returned as a bitmap in the result extras, with
	 * the result sent back under CUT_TAKE_PHOTO.
	 */
	private void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, CUT_TAKE_PHOTO);
	}

	/**
	 * Two-pass decode: the first pass with inJustDecodeBounds reads only the image size and
	 * returns no bitmap. The stream is then reopened because the first decode has consumed it, and
	 * the second pass decodes pixels with a sample size.
	 */
	private Bitmap adjustBitmap(Uri uri) {
		InputStream input = null;
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try {
			input = getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(input, null, options);
			int width = options.outWidth;
			int height = options.outHeight;
			input.close();
			input = getContentResolver().openInputStream(uri);
			// Images no larger than 180 on either side are decoded at full size.
			if (width > 180 || height > 180) {
				// Division is done in integers before widening to float. For a 400x300 image,
				// 400/180 = 2 and 300/180 = 1, so inSampleSize is 2 and the decode is about
				// 200x150. For 200x200, both ratios are 1 and there is no downsampling.
				float widthRatio = width / 180;
				float heightRatio = height / 180;
				float maxRatio = Math.max(widthRatio, heightRatio);
				options = new BitmapFactory.Options();
				options.inSampleSize = (int) maxRatio;
				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeStream(input, null, options);
			} else {
				options = new BitmapFactory.Options();
				options.inSampleSize = 1;
				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeStream(input, null, options);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.e(this.getClass().getSimpleName(), e.toString());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closes the second stream; the first one was closed before reopening.
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}
}
