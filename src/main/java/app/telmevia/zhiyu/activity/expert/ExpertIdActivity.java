/*
 * Edits an expert's ID card number and two ID images, kept as a JSON map in preferences under the
 * key from UserUtils. Each image button opens a choice between camera capture (request 100) and
 * gallery pick (request 101). onActivityResult() uploads the chosen file with httpMultiPost and,
 * on success, shows the returned path and stores it as the button's tag. save() reads the text
 * field and both tags into mId, marks "isOk", writes the JSON and finishes with result 101. The
 * left button and back both go through confirm(), which asks before discarding values that differ
 * from mId.
 */
package app.telmevia.zhiyu.activity.expert;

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
import java.util.HashMap;
import java.util.Map;

/**
 * 专家身份证信息
 */
public class ExpertIdActivity extends BaseActivity {
    /**
     * Keys of the map saved as JSON; FIELD_FIMG and FIELD_BIMG hold the uploaded image paths of
     * the first and second image buttons.
     */
    public static final String FIELD_ID = "id_card";
    public static final String FIELD_FIMG = "id_fimg";
    public static final String FIELD_BIMG = "id_bimg";
    /**
     * File name under the external storage root that the camera writes to and that
     * onActivityResult() reads back for request 100; both places must use the same name.
     */
    public static final String IMAGE = "image.jpg";
    private Button btnLeft;
    private TextView tvMiddle;
    private Button btnRight;
    private EditText expertIdEditText;
    private ImageButton expertIdImg1ImageButton, expertIdImg2ImageButton;
    /**
     * Defaults: empty ID number and no images; the saved map's entries replace them when one
     * exists.
     */
    private Map<String, String> mId = new HashMap<String, String>();
    /**
     * The button that the next picked or captured image belongs to; kept across a recreation of
     * the screen.
     */
    private ImageButton mCurrentImg;
    /**
     * Shared display options, applied to both stored and newly uploaded images: a loading
     * placeholder, then corners rounded by 10 dp converted to pixels.
     */
    private DisplayImageOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_expert_id);
        init();
        if (savedInstanceState != null) {
            // init() must run first so the button ids resolve; with no saved id, the default
            // View.NO_ID makes the lookup return null.
            mCurrentImg = (ImageButton) findViewById(savedInstanceState.getInt("currentImg", View.NO_ID));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the view id of the target button is stored; onCreate() turns it back into the view.
        if (mCurrentImg != null) {
            outState.putInt("currentImg", mCurrentImg.getId());
        }
    }

    private void init() {
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_loading1)
                .displayer(
                        new RoundedBitmapDisplayer(DensityUtils.dip2px(
                                this, 10.0F))).build();

        btnLeft = (Button) findViewById(R.id.btnLeft);
        tvMiddle = (TextView) findViewById(R.id.tvMiddle);
        btnRight = (Button) findViewById(R.id.btnRight);

        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        tvMiddle.setVisibility(View.GONE);
        btnRight.setText("保存");
        btnLeft.setText("实名认证");
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm();
            }
        });

        mId.put(FIELD_ID, "");
        mId.put(FIELD_FIMG, null);
        mId.put(FIELD_BIMG, null);

        // An absent or empty saved value keeps the defaults put in just above.
        String idJson = PreferenceUtil.getInstance()
                .getString(UserUtils.getExpertIdCardKey(), null);
        if (!TextUtils.isEmpty(idJson)) {
            // Saved JSON may also carry the "isOk" entry, which confirm() then compares as well. An
            // image saved as null is left out of the JSON and keeps its default.
            mId.putAll(JSON.parseObject(idJson, Map.class));
        }

        expertIdEditText = (EditText) findViewById(R.id.expertId);
        expertIdEditText.setText(mId.get(FIELD_ID));

        expertIdImg1ImageButton = (ImageButton) findViewById(R.id.expertIdImg1);
        expertIdImg1ImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtils.choice(ExpertIdActivity.this, "上传身份证正面",
                        new String[]{"拍照", "从相册选择"}, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l) {
                                // The target is recorded before leaving the screen, because the
                                // result reaches onActivityResult() without saying which button
                                // asked for it.
                                mCurrentImg = expertIdImg1ImageButton;
                                pickImage(i);
                            }
                        });
            }
        });
        // A stored path is both displayed and kept as the button's tag; the tag, not the picture,
        // is what save() and confirm() read.
        if (null != mId.get(FIELD_FIMG) && !TextUtils.isEmpty(mId.get(FIELD_FIMG))) {
            ImageLoader.getInstance().displayImage(mId.get(FIELD_FIMG), expertIdImg1ImageButton, options);
            expertIdImg1ImageButton.setTag(mId.get(FIELD_FIMG));
        }

        expertIdImg2ImageButton = (ImageButton) findViewById(R.id.expertIdImg2);
        expertIdImg2ImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtils.choice(ExpertIdActivity.this, "上传身份证反面",
                        new String[]{"拍照", "从相册选择"}, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l) {
                                mCurrentImg = expertIdImg2ImageButton;
                                pickImage(i);
                            }
                        });
            }
        });
        if (null != mId.get(FIELD_BIMG) && !TextUtils.isEmpty(mId.get(FIELD_BIMG))) {
            ImageLoader.getInstance().displayImage(mId.get(FIELD_BIMG), expertIdImg2ImageButton, options);
            expertIdImg2ImageButton.setTag(mId.get(FIELD_BIMG));
        }

    }

    /**
     * which is the index of the tapped choice: 0 starts the camera writing to IMAGE under request
     * 100, 1 opens the image gallery under request 101, and other values start nothing.
     */
    public void pickImage(int which) {
        Intent intent = null;
        if (which == 0) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment
                    .getExternalStorageDirectory(), IMAGE)));
            startActivityForResult(intent, 100);
        } else if (which == 1) {
            intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, 101);
        }
    }

    private void save() {

        // Each part counts as present only when non-empty; "isOk" becomes "YES" only when the
        // number and both image paths are all present, otherwise "NO", and the values are saved
        // either way.
        boolean isIdOk = false;
        boolean isImg1Ok = false;
        boolean isImg2Ok = false;

        String id = expertIdEditText.getText().toString();

        if (!TextUtils.isEmpty(id)) {
            isIdOk = true;
        }

        String img1 = (String) expertIdImg1ImageButton.getTag();

        if (!TextUtils.isEmpty(img1)) {
            isImg1Ok = true;
        }

        String img2 = (String) expertIdImg2ImageButton.getTag();

        if (!TextUtils.isEmpty(img2)) {
            isImg2Ok = true;
        }

        mId.put(FIELD_ID, id);
        mId.put(FIELD_FIMG, img1);
        mId.put(FIELD_BIMG, img2);

        if (isIdOk && isImg1Ok && isImg2Ok) {
            mId.put("isOk", "YES");
        } else {
            mId.put("isOk", "NO");
        }

        // 保存到用户认证资料字典
        PreferenceUtil.getInstance().remove(
                UserUtils.getExpertIdCardKey());
        PreferenceUtil.getInstance().putString(UserUtils.getExpertIdCardKey(),
                JSONObject.toJSONString(mId));
        // Result code 101 tells the caller a save happened; leaving through confirm() finishes
        // without setting a result.
        setResult(101);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back runs the same unsaved-change check as the left button and does not call super, so
        // it never closes the screen by itself.
        confirm();
    }

    /**
     * Compares the screen with mId, the last loaded or saved values; "isOk" is copied from mId so
     * it never counts as a change, and TextUtils.equals treats two nulls as equal, so an image
     * never set whose button still has no tag is unchanged.
     */
    private void confirm() {

        boolean isModify = false;
        // 读取界面内容，与原值比较
        Map<String, String> curId = new HashMap<String, String>();
        curId.put(FIELD_ID, expertIdEditText.getText().toString());
        curId.put(FIELD_FIMG, (String) expertIdImg1ImageButton.getTag());
        curId.put(FIELD_BIMG, (String) expertIdImg2ImageButton.getTag());
        curId.put("isOk", mId.get("isOk"));

        // Only keys present in mId are compared, and the first difference decides.
        for (String key : mId.keySet()) {
            String value = mId.get(key);
            if (!TextUtils.equals(value, curId.get(key))) {
                isModify = true;
                break;
            }
        }
        curId.clear();

        if (isModify) {
            // 提示未保存并退出
            DialogUtils.confirm(ExpertIdActivity.this, null,
                    "修改资料未保存，确定退出吗？", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Only the dialog's confirming action finishes the screen; no action
                            // is passed for the other choice.
                            finish();
                        }
                    }, null);
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        // 没有点击取消选择图片或拍照
        if (resultCode != RESULT_CANCELED) {
            File file = null;
            // Request 100 reads the fixed camera file; 101 resolves the gallery Uri to a path
            // through the MediaStore DATA column; any other request code leaves file null and ends
            // in the error toast below.
            switch (requestCode) {
                case 100:
                    file = new File(Environment.getExternalStorageDirectory(), IMAGE);
                    break;
                case 101:
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Uri selectedImage = data.getData();
                    Cursor cursor = getContentResolver().query(
                            selectedImage, filePathColumn, null, null,
                            null);
                    String picturePath = null;
                    // No cursor, no row, no column or no path leaves file null.
                    if (cursor != null) {
                        int columnIndex = cursor.getColumnIndex("_data");
                        if (cursor.moveToFirst() && columnIndex >= 0) {
                            picturePath = cursor.getString(columnIndex);
                        }
                        cursor.close();
                    }
                    file = picturePath == null ? null : new File(picturePath);
                    break;
                default:
                    break;
            }

            if (null == file || !file.exists()) {
                ToastUtils.showShort(this, "选择图片出错");
                return;
            }

            // The file goes up as the multipart part "image", with no other parameters.
            Map<String, String> params = new HashMap<String, String>();
            Map<String, File> files = new HashMap<String, File>();

            files.put("image", file);

            // Loading placeholder shows until the upload callback sets the returned image, or the
            // earlier image on failure, on the button picked for; the tag keeps its old value
            // meanwhile.
            final ImageButton img = this.mCurrentImg;
            // Both the button and its current picture are captured here, so the callback restores
            // or updates the right button even if mCurrentImg changes before the answer arrives.
            final Drawable shown = img.getDrawable();
            img.setImageResource(R.drawable.ic_loading1);

            TaskUtils.httpMultiPost(ExpertIdActivity.this, UrlUtils.getUrl(ExpertIdActivity.this, R.string.url_upload, true), params,
                    files, new TaskUtils.Callback() {
                        @Override
                        public void error(int error) {
                            img.setImageDrawable(shown);
                        }

                        @Override
                        public void finish(TaskUtils.HttpResponse response) {
                            // An answer with no JSON body or no "filepath" is handled like a
                            // failure: a toast, the old picture back, and the tag left as it was.
                            JSONObject json = (JSONObject) response.object;
                            if (null == json) {
                                ToastUtils.showShort(ExpertIdActivity.this, "上传错误，请重新上传");
                                img.setImageDrawable(shown);
                            } else {
                                String filepath = json.getString("filepath");
                                if (null == filepath) {
                                    ToastUtils.showShort(ExpertIdActivity.this, "上传错误，请重新上传");
                                    img.setImageDrawable(shown);
                                } else {
                                    ImageLoader.getInstance().displayImage(filepath,
                                            img, options);
                                    // Setting the tag is what lets save() store the new path and
                                    // lets confirm() see a change.
                                    img.setTag(filepath);
                                }
                            }
                        }
                    }
            );
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
