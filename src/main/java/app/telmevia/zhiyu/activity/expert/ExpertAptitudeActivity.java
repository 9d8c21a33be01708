/*
 * Edits one expert certification record (category, number, issuing body, issue date and two
 * certificate images) and keeps it as a JSON string through PreferenceUtil under a key from
 * UserUtils. init builds a map of defaults, lays any saved copy over it and fills the views from
 * that map. Tapping an image button opens a chooser, pickImage starts the camera or gallery, and
 * onActivityResult uploads the chosen file and keeps the returned server path in that button's
 * tag. save reads the views and tags back into the map, stores it and finishes with result 102.
 * The back key and the left title button both run confirm, which compares the views with the map
 * before leaving.
 */
package app.telmevia.zhiyu.activity.expert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseActivity;
import app.telmevia.zhiyu.util.DensityUtils;
import app.telmevia.zhiyu.util.DialogUtils;
import app.telmevia.zhiyu.util.PreferenceUtil;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.ToastUtils;
import app.telmevia.zhiyu.util.UrlUtils;
import app.telmevia.zhiyu.util.UserUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ExpertAptitudeActivity extends BaseActivity {

    /**
     * The camera is told to write to this name at the root of external storage, and
     * onActivityResult rebuilds the same path for request 100, so both places must agree. Each
     * capture overwrites the file left by the previous one.
     */
    public final static String IMAGE = "image.jpg";

    /**
     * These keys name the entries of mAptitude and so the property names in the stored JSON. init
     * reads the same entries with literal strings, which must stay equal to these values. A stored
     * key that no longer matches stays in the map with a value the views never supply, so confirm
     * would then always report a change.
     */
    public final static String FIELD_CERT_ID = "cert_id";
    public final static String FIELD_CERT_IMG1 = "cert_img1";
    public final static String FIELD_CERT_IMG2 = "cert_img2";
    public final static String FIELD_CERT_NAME = "cert_name";
    public final static String FIELD_CERT_ORG = "cert_org";
    public final static String FIELD_CERT_TIME = "cert_time";

    // UI
    private Button btnLeft;
    private Button btnRight;
    private TextView tvMiddle;

    private TextView expertAptitudeNameTextView;
    private EditText expertAptitudeNoEditText;
    private EditText expertAptitudeOrgEditText;
    private TextView expertAptitudeTimeTextView;
    private ImageButton expertAptitudeImg1ImageButton;
    private ImageButton expertAptitudeImg2ImageButton;

    // data
    private Map<String, String> mAptitude = new HashMap<String, String>();
    /**
     * The button that the next picked or captured image belongs to. It is set just before
     * pickImage and read in onActivityResult, which hands it to the upload callback, so the other
     * button may be chosen while an upload runs. It is kept across a recreation of the screen.
     */
    private ImageButton mCurrentImg;

    // image loader
    private DisplayImageOptions options;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, so this call has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉标题栏
        setContentView(R.layout.activity_expert_aptitude);
        // init must run first, because the button lookup below needs the content view and its ids.
        // If the screen is rebuilt while the camera or gallery is open, onActivityResult runs on
        // the new instance and needs the chosen button back.
        init();
        if (savedInstanceState != null) {
            mCurrentImg = (ImageButton) findViewById(savedInstanceState.getInt("currentImg", View.NO_ID));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCurrentImg != null) {
            // Only the view id is stored, because a view cannot be put into a Bundle. onCreate
            // turns the id back into the button after init.
            outState.putInt("currentImg", mCurrentImg.getId());
        }
    }

    private void init() {
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_loading1)
                .displayer(new RoundedBitmapDisplayer(DensityUtils.dip2px(this, 10.0F))) // 圆角
                .build();

        // title bar
        btnLeft = (Button)findViewById(R.id.btnLeft);
        tvMiddle = (TextView)findViewById(R.id.tvMiddle);
        btnRight = (Button)findViewById(R.id.btnRight);

        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save(); // 保存
            }
        });

        // The middle title is hidden, and the left button serves as a back button that goes
        // through confirm.
        tvMiddle.setVisibility(View.GONE);
        btnRight.setText("保存");
        btnLeft.setText("资质认证");
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm();
            }
        });

        // These defaults stay under any saved copy, so the unsaved-change check in confirm
        // covers every field. The image entries start as null to match the null tag of a button
        // that has never been uploaded to.
        mAptitude.put(FIELD_CERT_NAME, "");
        mAptitude.put(FIELD_CERT_ID, "");
        mAptitude.put(FIELD_CERT_ORG, "");
        mAptitude.put(FIELD_CERT_TIME, "");
        mAptitude.put(FIELD_CERT_IMG1, null);
        mAptitude.put(FIELD_CERT_IMG2, null);

        String aptitudeJson = PreferenceUtil.getInstance().getString(UserUtils.getExpertAptitudeKey(), null);
        if (!TextUtils.isEmpty(aptitudeJson)) {
            // When a saved copy exists, its entries replace the defaults. A field saved as null is
            // left out of the JSON and keeps its default, so confirm still compares it.
            mAptitude.putAll(JSON.parseObject(aptitudeJson, Map.class));
        }

        // 证书类别
        expertAptitudeNameTextView = (TextView)findViewById(R.id.expertAptitudeName);
        expertAptitudeNameTextView.setText(mAptitude.get("cert_name"));
        expertAptitudeNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picking a row copies that row's text into the view. This dialog is the only
                // place the category changes, so the text is either one of these two entries or
                // the value loaded from the saved copy.
                DialogUtils.choice(ExpertAptitudeActivity.this, "请选择专业证书",
                        new String[]{"国家心理咨询师二级", "国家心理咨询师三级"},
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                expertAptitudeNameTextView.setText(((TextView) view).getText());
                            }
                        }, expertAptitudeNameTextView.getText().toString());
            }
        });
        // 证书编号
        expertAptitudeNoEditText = (EditText)findViewById(R.id.expertAptitudeNo);
        expertAptitudeNoEditText.setText(mAptitude.get("cert_id"));
        // 发证单位
        expertAptitudeOrgEditText = (EditText)findViewById(R.id.expertAptitudeOrg);
        expertAptitudeOrgEditText.setText(mAptitude.get("cert_org"));
        // 发证时间
        expertAptitudeTimeTextView = (TextView)findViewById(R.id.expertAptitudeTime);
        expertAptitudeTimeTextView.setText(mAptitude.get("cert_time"));
        expertAptitudeTimeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker always opens at today's date, not at the date already shown in the
                // field.
                Calendar calendar = Calendar.getInstance(Locale.CHINA);
                Date date = new Date();
                calendar.setTime(date);
                DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // monthOfYear starts at 0, hence the +1, and no part is zero-padded. For
                        // example, month index 2 and day 5 end in "-3-5". save and confirm compare
                        // this text exactly as it is written here.
                        expertAptitudeTimeTextView.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
                    }
                };
                DatePickerDialog dialog = new DatePickerDialog(ExpertAptitudeActivity.this,
                        AlertDialog.THEME_HOLO_LIGHT,
                        listener,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });
        // 证书号码页
        expertAptitudeImg1ImageButton = (ImageButton)findViewById(R.id.expertAptitudeImg1);
        expertAptitudeImg1ImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtils.choice(ExpertAptitudeActivity.this, "上传证书号码页", new String[]{"拍照", "从相册选择"},
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The target is set only when a chooser row is tapped, so
                                // dismissing the chooser leaves the earlier target in place.
                                // Position 0 is the first row, the camera, and position 1 is the
                                // gallery.
                                mCurrentImg = expertAptitudeImg1ImageButton;
                                pickImage(position);
                            }
                        });
            }
        });
        // Only a non-empty saved path is shown and copied into the tag. Otherwise the tag stays
        // null, which matches the null default kept for confirm.
        if (!TextUtils.isEmpty(mAptitude.get("cert_img1"))) {
            ImageLoader.getInstance().displayImage(mAptitude.get("cert_img1"), expertAptitudeImg1ImageButton);
            expertAptitudeImg1ImageButton.setTag(mAptitude.get("cert_img1"));
        }
        // 照片页
        expertAptitudeImg2ImageButton = (ImageButton)findViewById(R.id.expertAptitudeImg2);
        expertAptitudeImg2ImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtils.choice(ExpertAptitudeActivity.this, "上传照片页", new String[]{"拍照", "从相册选择"},
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                mCurrentImg = expertAptitudeImg2ImageButton;
                                pickImage(position);
                            }
                        });
            }
        });
        if (!TextUtils.isEmpty(mAptitude.get("cert_img2"))) {
            ImageLoader.getInstance().displayImage(mAptitude.get("cert_img2"), expertAptitudeImg2ImageButton);
            expertAptitudeImg2ImageButton.setTag(mAptitude.get("cert_img2"));
        }
    }

    /**
     * Maps the chooser row to an intent, and any other position does nothing. Request codes 100
     * (camera) and 101 (gallery) must match the cases in onActivityResult. The camera is given a
     * file Uri, so the image is read from that file later and not from the returned Intent.
     */
    public void pickImage(int position) {
        if (position == 0) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File file = new File(Environment.getExternalStorageDirectory(), IMAGE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            startActivityForResult(intent, 100);
        } else if (position == 1){
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, 101);
        }
    }

    /**
     * 保存
     */
    public void save() {

        // The flags only decide "isOk". The record is stored either way, so an incomplete form is
        // still saved, just marked "NO".
        boolean isNameOk = false;
        boolean isNoOk = false;
        boolean isOrgOk = false;
        boolean isTimeOk = false;
        boolean isImg1Ok = false;
        boolean isImg2Ok = false;

        String name = expertAptitudeNameTextView.getText().toString();
        if (!TextUtils.isEmpty(name)) {
            isNameOk = true;
        }
        String no = expertAptitudeNoEditText.getText().toString();
        if (!TextUtils.isEmpty(no)) {
            isNoOk = true;
        }
        String org = expertAptitudeOrgEditText.getText().toString();
        if (!TextUtils.isEmpty(org)) {
            isOrgOk = true;
        }
        String time = expertAptitudeTimeTextView.getText().toString();
        if (!TextUtils.isEmpty(time)) {
            isTimeOk = true;
        }
        // A button with no successful upload has a null tag, which TextUtils.isEmpty treats as
        // empty, so its flag stays false and null is stored for it.
        String img1 = (String)expertAptitudeImg1ImageButton.getTag();
        if (!TextUtils.isEmpty(img1)) {
            isImg1Ok = true;
        }
        String img2 = (String)expertAptitudeImg2ImageButton.getTag();
        if (!TextUtils.isEmpty(img2)) {
            isImg2Ok = true;
        }

        mAptitude.put(FIELD_CERT_NAME, name); // 证书类别
        mAptitude.put(FIELD_CERT_ID, no); // 认证号码
        mAptitude.put(FIELD_CERT_ORG, org); // 发证单位
        mAptitude.put(FIELD_CERT_TIME, time); // 发证时间
        mAptitude.put(FIELD_CERT_IMG1, img1); // 证书号码页
        mAptitude.put(FIELD_CERT_IMG2, img2); // 照片页

        // Example: with all four text fields filled, the number page uploaded and the photo page
        // tag still null, isImg2Ok is false and "NO" is stored.
        if (isNameOk && isNoOk && isOrgOk && isTimeOk && isImg1Ok && isImg2Ok)
            mAptitude.put("isOk", "YES");
        else
            mAptitude.put("isOk", "NO");


        PreferenceUtil.getInstance().remove(UserUtils.getExpertAptitudeKey());
        PreferenceUtil.getInstance().putString(UserUtils.getExpertAptitudeKey(), JSONObject.toJSONString(mAptitude));

        // Result 102 tells the caller that the record was written. A finish through confirm sets
        // no result, so the caller then gets the default RESULT_CANCELED.
        setResult(102);
        ExpertAptitudeActivity.this.finish();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so leaving is decided only by confirm.
        confirm();
    }

    /**
     * 确认
     */
    private void confirm() {
        // The views are collected into a map that has the same keys as mAptitude. Example: saved
        // org "A", field now "B" gives a mismatch on cert_org, so the dialog is shown. With
        // nothing edited, every entry matches and the screen closes at once.
        boolean isModify = false;
        //修改未保存
        Map<String, String> curAptitude = new HashMap<String, String>();
        curAptitude.put(FIELD_CERT_NAME, expertAptitudeNameTextView.getText().toString()); // 证书类别
        curAptitude.put(FIELD_CERT_ID, expertAptitudeNoEditText.getText().toString()); // 认证号码
        curAptitude.put(FIELD_CERT_ORG, expertAptitudeOrgEditText.getText().toString()); // 发证单位
        curAptitude.put(FIELD_CERT_TIME, expertAptitudeTimeTextView.getText().toString()); // 发证时间
        curAptitude.put(FIELD_CERT_IMG1, (String)expertAptitudeImg1ImageButton.getTag()); // 证书号码页
        curAptitude.put(FIELD_CERT_IMG2, (String)expertAptitudeImg2ImageButton.getTag()); // 照片页
        curAptitude.put("isOk", mAptitude.get("isOk"));
        // Only the keys present in the saved map are compared. The defaults written in init make
        // sure all six fields are always checked. "isOk" is copied from mAptitude into
        // curAptitude, so it can never count as a change. Null image tags match stored nulls,
        // because TextUtils.equals treats two nulls as equal.
        for (Map.Entry<String, String> entry : mAptitude.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!TextUtils.equals(value, curAptitude.get(key))) {
                isModify = true;
                break;
            }
        }
        curAptitude.clear();
        if (!isModify) {
            ExpertAptitudeActivity.this.finish();
        } else {
            // Only the first listener finishes the screen, and leaving this way discards the edits
            // without saving them.
            DialogUtils.confirm(this, null, "修改资料未保存，确定退出吗？", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ExpertAptitudeActivity.this.finish();
                }
            }, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The map is released with the screen. The upload callback only touches the button it
        // captured, not this map.
        mAptitude.clear();
        mAptitude = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        // Any result other than RESULT_CANCELED goes ahead, including custom codes from the other
        // app.
        if (resultCode != Activity.RESULT_CANCELED) {
            File file = null;
            switch (requestCode) {
                case 100:
                    // 照相
                    file = new File(Environment.getExternalStorageDirectory(), IMAGE);
                    break;
                case 101:
                    //相册
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    // The DATA column gives the file-system path of the gallery item, so it can be
                    // sent as a plain File.
                    Cursor cursor = getContentResolver().query(data.getData(), filePathColumn, null, null, null);
                    String picturePath = null;
                    // A provider may give no cursor, no row, no DATA column or no path; file then
                    // stays null.
                    if (cursor != null) {
                        int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        if (columnIndex >= 0 && cursor.moveToFirst()) {
                            picturePath = cursor.getString(columnIndex);
                        }
                        cursor.close();
                    }

                    file = picturePath == null ? null : new File(picturePath);
                    break;
                default:
                    break;
            }
            // This covers an unknown request code, a gallery pick without a path, a path that does
            // not exist, or a camera run that wrote nothing.
            if (file == null || !file.exists()) {
                ToastUtils.showShort(this, "选择图片出错");
                return;
            }

            // The request has no text parameters. The single file part is sent under the field
            // name "image".
            Map<String, String> params = new HashMap<String, String>();
            Map<String, File> files = new HashMap<String, File>();
            files.put("image", file);
            // The loading drawable is shown while the upload runs. It is replaced by the upload
            // on success and by the earlier image on failure, on the button picked for.
            final ImageButton img = mCurrentImg;
            // The current drawable is captured before the placeholder replaces it, so that a
            // failed upload can put it back.
            final Drawable shown = img.getDrawable();
            img.setImageResource(R.drawable.ic_loading1);
            TaskUtils.httpMultiPost(this,
                    UrlUtils.getUrl(this, R.string.url_upload, true),
                    params, files, new TaskUtils.Callback() {
                        @Override
                        public void finish(TaskUtils.HttpResponse response) {
                            // A successful reply is expected to be a JSON object with a "filepath"
                            // entry. The two checks give the same toast and restore the earlier
                            // drawable.
                            JSONObject jsonObject = (JSONObject)response.object;
                            if (jsonObject == null) {
                                ToastUtils.showShort(ExpertAptitudeActivity.this, "上传错误，请重新上传");
                                img.setImageDrawable(shown);
                                return;
                            }
                            String imagePath = jsonObject.getString("filepath");
                            if (imagePath == null) {
                                ToastUtils.showShort(ExpertAptitudeActivity.this, "上传错误，请重新上传");
                                img.setImageDrawable(shown);
                                return;
                            }
                            // This is the only display call that uses the rounded-corner options,
                            // so a fresh upload looks different from images loaded in init.
                            ImageLoader.getInstance().displayImage(imagePath, img, options);
                            // The tag holds the server path of the uploaded image, and save and
                            // confirm read it from here. It changes only after a successful
                            // upload. On an error the button shows its earlier image again while
                            // the tag keeps its earlier path.
                            img.setTag(imagePath);
                        }

                        @Override
                        public void error(int statusCode) {
                            // Unlike the two checks in finish, an HTTP error only restores the
                            // earlier image and shows no message.
                            img.setImageDrawable(shown);
                        }
                    });
        }

        // This is reached for cancelled results and after the upload has started. The missing-file
        // branch returns before it.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
