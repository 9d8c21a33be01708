/*
 * Lets an expert view and edit basic profile fields (name, nickname, gender, address and avatar),
 * kept as a JSON map in preferences. init() builds the views, seeds mBasic with defaults, merges
 * in the stored JSON and fills the widgets from it. For the avatar, a tap leads to the camera
 * (request 100) or the gallery (101), then to the system cropper (200); the cropped bitmap is
 * written to a file and uploaded, and the returned filepath is shown and kept in the button's tag.
 * save() copies the widgets and tag into mBasic and writes it back, while the back key and the
 * left button go through confirm(), which compares the widgets with mBasic before leaving.
 */
package app.telmevia.zhiyu.activity.expert;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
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
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * mBasic holds the last saved snapshot and is the baseline confirm() compares against; the avatar
 * value itself lives in the avatar button's tag, not in a text widget.
 */
public class ExpertBasicActivity extends BaseActivity {
    //标题区域
    private Button btnLeft;
    private Button btnRight;
    private TextView tvMiddle;
    //输入控件
    private EditText expertNameEditText;
    private EditText expertNicknameEditText;
    private TextView expertSexTextView;
    private TextView expertAddressTextView;
    /**
     * Its tag holds the avatar URL, or null when there is none; save() and confirm() read the tag,
     * and the click handler uses it to pick the dialog title.
     */
    private ImageButton expertAvatarImageButton;

    //基本信息
    private Map<String, String> mBasic = new HashMap<String, String>();

    //显示配置
    private DisplayImageOptions options;

    //头像文件名及字段名
    public static final String AVATAR_JPG = "avatar.jpg";
    /**
     * These strings are the keys of mBasic and of the stored JSON; save() also adds an "isOk" key
     * beside them.
     */
    public static final String FIELD_NAME = "name";
    public static final String FIELD_NICKNAME = "nickname";
    public static final String FIELD_GENDER = "gender";
    public static final String FIELD_ADDRESS_1 = "address1";
    public static final String FIELD_AVATAR = "avatar";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because Android rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_expert_basic);

        //初始化
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        // The same options are used for the stored avatar and for the freshly uploaded one: a
        // loading placeholder and corners rounded by 10dp converted to pixels for this screen.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_loading1)
                .displayer(new RoundedBitmapDisplayer(DensityUtils.dip2px(this, 10)))
                .build();

        //第一步：初始化标题栏
        btnLeft = (Button) findViewById(R.id.btnLeft);
        tvMiddle = (TextView) findViewById(R.id.tvMiddle);
        btnRight = (Button) findViewById(R.id.btnRight);

        //设置保存事件
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        //动态控制部件
        tvMiddle.setVisibility(View.GONE);
        // The right button becomes the save action and the left button acts as back, running the
        // same confirm() check as the back key.
        btnRight.setText("保存");
        btnLeft.setText("基本信息");
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });

        //第二步：初始化默认值
        mBasic.put(FIELD_NAME, "");
        mBasic.put(FIELD_NICKNAME, "");
        mBasic.put(FIELD_GENDER, "");
        mBasic.put(FIELD_ADDRESS_1, "");
        // The avatar defaults to null rather than "", so that with no avatar the null tag matches
        // it in confirm() and no change is reported.
        mBasic.put(FIELD_AVATAR, null);
        // The key comes from UserUtils, so each user has their own stored entry; it is null when
        // nothing has been saved yet.
        String basicJson = PreferenceUtil.getInstance().getString(UserUtils.getExpertBasicKey(), null);
        if (!TextUtils.isEmpty(basicJson)) {
            // The stored JSON is merged over the defaults, so a field saved as null (left out of
            // the JSON, such as a missing avatar) keeps its default and confirm() still compares
            // it.
            mBasic.putAll(JSON.parseObject(basicJson, Map.class));
        }

        //第三步：初始化显示值
        expertNameEditText = (EditText) findViewById(R.id.expertName);
        // With no stored data, the fields start from the empty defaults seeded above.
        expertNameEditText.setText(mBasic.get(FIELD_NAME));

        expertNicknameEditText = (EditText) findViewById(R.id.expertNickname);
        expertNicknameEditText.setText(mBasic.get(FIELD_NICKNAME));

        expertSexTextView = (TextView) findViewById(R.id.expertSex);
        expertSexTextView.setText(mBasic.get(FIELD_GENDER));
        expertSexTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current gender text is passed along with the two choices, and the listener
                // copies the picked row's text into the field.
                DialogUtils.choice(ExpertBasicActivity.this, "请选择性别", new String[]{"男", "女"},
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The row view is cast to TextView, so this relies on the choice
                                // dialog building its rows as TextViews.
                                expertSexTextView.setText(((TextView) view).getText());
                            }
                        },
                        expertSexTextView.getText().toString());
            }
        });

        expertAddressTextView = (TextView) findViewById(R.id.expertAddress);
        expertAddressTextView.setText(mBasic.get(FIELD_ADDRESS_1));
        expertAddressTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //新建对话框
                Dialog dialog = DialogUtils.getChoiceCityDialog(ExpertBasicActivity.this);
                //显示对话框
                dialog.show();
            }
        });


        expertAvatarImageButton = (ImageButton) findViewById(R.id.expertAvatar);
        expertAvatarImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = "上传头像";
                // A non-null tag means an avatar already exists, so the title changes from upload
                // to change.
                if (expertAvatarImageButton.getTag() != null) {
                    title = "更改头像";
                }
                DialogUtils.choice(ExpertBasicActivity.this, title, new String[]{"拍照", "从相册选择"},
                        new AdapterView.OnItemClickListener() {
                            @Override
                            //0是拍照，1是相册
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                //拍照
                                if (position == 0) {
                                    // The camera writes its full picture to avatar.jpg in the
                                    // external storage root; onActivityResult case 100 opens that
                                    // same path, because this intent returns no data of its own.
                                    Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    //指定拍照输出文件
                                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                            Uri.fromFile(new File(Environment.getExternalStorageDirectory(), AVATAR_JPG)));
                                    //采用ForResult打开
                                    startActivityForResult(captureIntent, 100);
                                }
                                //相册
                                else if (position == 1) {
                                    // The gallery returns the chosen image's URI in the result
                                    // intent, which case 101 reads and passes to the cropper.
                                    Intent pickIntent = new Intent(Intent.ACTION_PICK,
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    pickIntent.setType("image/*");
                                    //采用ForResult打开
                                    startActivityForResult(pickIntent, 101);
                                }
                            }
                        });
            }
        });
        //有头像显示头像
        if (!TextUtils.isEmpty(mBasic.get(FIELD_AVATAR))) {
            // Setting the tag to the saved URL matters: without it, confirm() would compare null
            // with the stored URL and report a change, and save() would overwrite the avatar with
            // null.
            ImageLoader.getInstance().
                    displayImage(mBasic.get(FIELD_AVATAR), expertAvatarImageButton, options);
            expertAvatarImageButton.setTag(mBasic.get(FIELD_AVATAR));
        }
    }

    /**
     * 保存信息方法
     */
    private void save() {
        //获取是否完成
        boolean isNameOk = false;
        boolean isNicknameOk = false;
        boolean isSexOk = false;
        boolean isAddressOk = false;
        boolean isAvatarOk = false;

        //保存基本信息
        String name = expertNameEditText.getText().toString();
        if (!TextUtils.isEmpty(name)) {
            isNameOk = true;
        }
        String nickname = expertNicknameEditText.getText().toString();
        if (!TextUtils.isEmpty(nickname)) {
            isNicknameOk = true;
        }
        String sex = expertSexTextView.getText().toString();
        if (!TextUtils.isEmpty(sex)) {
            isSexOk = true;
        }
        String address = expertAddressTextView.getText().toString();
        if (!TextUtils.isEmpty(address)) {
            isAddressOk = true;
        }
        // Only strings are ever placed in this tag here, so the cast holds; it is null when no
        // avatar was loaded or uploaded.
        String avatar = (String) expertAvatarImageButton.getTag();
        if (!TextUtils.isEmpty(avatar)) {
            isAvatarOk = true;
        }
        // All values are written whether or not they are complete, so a partly filled form is
        // still saved.
        mBasic.put(FIELD_NAME, name);
        mBasic.put(FIELD_NICKNAME, nickname);
        mBasic.put(FIELD_GENDER, sex);
        mBasic.put(FIELD_ADDRESS_1, address);
        mBasic.put(FIELD_AVATAR, avatar);
        // For example, a name, gender, address and avatar with an empty nickname gives "NO"; "YES"
        // needs all five to be non-empty.
        if (isNameOk && isNicknameOk && isSexOk && isAddressOk && isAvatarOk) {
            mBasic.put("isOk", "YES");
        } else {
            mBasic.put("isOk", "NO");
        }
        //保存Map
        PreferenceUtil.getInstance().remove(UserUtils.getExpertBasicKey());
        // fastjson leaves null entries out, so a missing avatar is absent from the JSON and takes
        // its null default again on the next load.
        PreferenceUtil.getInstance().putString(UserUtils.getExpertBasicKey(), JSONObject.toJSONString(mBasic));
        //保存成功（传送数据）
        setResult(100);
        // The result code 100 tells the caller a save happened; leaving through confirm() sets no
        // result, so the caller then sees Android's default RESULT_CANCELED.
        finish();
    }

    /**
     * 返回键时确认退出
     */
    @Override
    public void onBackPressed() {
        // super.onBackPressed() is not called, so the back key only leaves the screen through
        // confirm().
        confirm();
    }

    /**
     * 确认退出并提示保存方法
     */
    private void confirm() {

        boolean isModify = false;
        Map<String, String> curBasic = new HashMap<String, String>();
        curBasic.put(FIELD_NAME, expertNameEditText.getText().toString());
        curBasic.put(FIELD_NICKNAME, expertNicknameEditText.getText().toString());
        curBasic.put(FIELD_GENDER, expertSexTextView.getText().toString());
        curBasic.put(FIELD_ADDRESS_1, expertAddressTextView.getText().toString());
        curBasic.put(FIELD_AVATAR, (String) expertAvatarImageButton.getTag());
        // "isOk" is copied from mBasic so that it always matches and never counts as a change on
        // its own.
        curBasic.put("isOk", mBasic.get("isOk"));

        //与已保存的信息进行对比
        Iterator<Map.Entry<String, String>> it = mBasic.entrySet().iterator();
        // Only mBasic's keys are checked. TextUtils.equals treats two nulls as equal but null and
        // "" as different. For example, a saved avatar null with tag null matches, while after an
        // upload the tag is a URL and the loop stops there with isModify true.
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String key = entry.getKey();
            String savedValue = entry.getValue();
            String currentValue = curBasic.get(key);
            if (!TextUtils.equals(savedValue, currentValue)) {
                isModify = true;
                break;
            }
        }
        curBasic.clear();
        //退出
        if (!isModify) {
            finish();
        }
        //确认退出并提示保存
        else {
            // The positive action finishes the activity; the null second listener leaves the user
            // on the screen to keep editing.
            DialogUtils.confirm(ExpertBasicActivity.this, null,
                    "修改资料未保存，确定退出吗？",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    },
                    null);
        }
    }

    /**
     * 对图片进行裁剪
     *
     * @param uri 需要裁剪的图片地址
     */
    private void startPhotoZoom(Uri uri) {
        //如果图片存在进行裁剪
        if (uri != null) {
            //调用系统的裁剪action
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            //设置需要裁剪的图片地址和裁剪数据类型
            cropIntent.setDataAndType(uri, "image/*");

            //设置条件
            //允许裁剪
            cropIntent.putExtra("crop", "true");
            //宽高比例
            cropIntent.putExtra("aspectX", 1);
            // Asks the cropper for a 1:1 selection, so the avatar comes out square.
            cropIntent.putExtra("aspectY", 1);
            //输出像素
            cropIntent.putExtra("outputX", 320);
            // Output is 320 by 320 pixels; with return-data the bitmap comes back in the result
            // extras under "data", which case 200 reads.
            cropIntent.putExtra("outputY", 320);

            //通过返回数据带回裁剪结果
            cropIntent.putExtra("return-data", true);

            //开始裁剪（ForResult）
            startActivityForResult(cropIntent, 200);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled camera, gallery or crop step does nothing, so the current avatar and tag
        // stay as they were.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                //相机数据
                case 100: {
                    // Same path as the camera's EXTRA_OUTPUT, so it picks up the picture just
                    // taken and sends it to the cropper.
                    File picture = new File(Environment.getExternalStorageDirectory(), AVATAR_JPG);
                    //对头像裁剪
                    startPhotoZoom(Uri.fromFile(picture));
                    break;
                }
                case 101: {
                    // The gallery result's URI goes to startPhotoZoom, which does nothing when it
                    // is null.
                    Uri uri = data.getData();
                    //对相册原始图片进行裁剪
                    startPhotoZoom(uri);
                    break;
                }
                //裁剪完毕，并传返回数据
                case 200: {
                    // The crop result may carry no intent or no extras; both cases fall through to
                    // the error toast below.
                    Bundle bundle = data == null ? null : data.getExtras();
                    if (bundle != null) {
                        Bitmap bitmap = bundle.getParcelable("data");
                        try {
                            File avatarFile = new File(Environment.getExternalStorageDirectory(), AVATAR_JPG);
                            FileOutputStream fOut = new FileOutputStream(avatarFile);
                            // The cropped bitmap overwrites the same avatar.jpg, and that file is
                            // what gets uploaded.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 80, fOut);
                            fOut.flush();
                            fOut.close();

                            //服务器提交照片
                            Map<String, String> params = new HashMap<String, String>();
                            Map<String, File> files = new HashMap<String, File>();
                            files.put("image", avatarFile);
                            // The loading placeholder is shown until the upload reports a
                            // filepath, or until it fails and the earlier avatar shows again.
                            final Drawable shown = expertAvatarImageButton.getDrawable();
                            expertAvatarImageButton.setImageResource(R.drawable.ic_loading1);
                            // The callback changes only the image and the tag; a failed upload
                            // leaves the tag, and so the saved avatar value, unchanged.
                            TaskUtils.httpMultiPost(this, UrlUtils.getUrl(this, R.string.url_upload, true), params, files, new TaskUtils.Callback() {
                                @Override
                                public void error(int code) {
                                    // On a request error the drawable captured before the upload
                                    // is put back.
                                    expertAvatarImageButton.setImageDrawable(shown);
                                }

                                @Override
                                public void finish(TaskUtils.HttpResponse response) {
                                    JSONObject json = (JSONObject) response.object;
                                    // A missing response object and a missing "filepath" are both
                                    // handled as upload errors.
                                    if (json == null) {
                                        ToastUtils.showShort(ExpertBasicActivity.this, "上传错误，请重新上传");
                                        expertAvatarImageButton.setImageDrawable(shown);
                                    } else {
                                        String filepath = json.getString("filepath");
                                        if (filepath == null) {
                                            ToastUtils.showShort(ExpertBasicActivity.this, "上传错误，请重新上传");
                                            expertAvatarImageButton.setImageDrawable(shown);
                                        } else {
                                            //显示头像
                                            ImageLoader.getInstance().displayImage(filepath,
                                                    expertAvatarImageButton, options);
                                            // The tag stores the server's filepath, not the local
                                            // file, so save() keeps that remote path.
                                            expertAvatarImageButton.setTag(filepath);
                                        }
                                    }
                                }
                            });

                        } catch (Exception ex) {
                            // No bitmap from the cropper, or the avatar file could not be written.
                            ToastUtils.showShort(this, "选择图片出错");
                        }

                    } else {
                        ToastUtils.showShort(this, "选择图片出错");
                    }
                    break;
                }
            }
        }
        // The superclass is called for every result, whether cancelled or not, after this
        // handling.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
