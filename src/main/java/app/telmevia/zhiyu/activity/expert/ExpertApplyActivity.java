/*
 * Collects an expert application in four sections (basic details, ID card, certificate and
 * contact), each kept in PreferenceUtil as a JSON string that carries an "isOk" flag. On start, it
 * fetches the existing profile from url_experts_me and overwrites the stored sections with it.
 * Only then does it wire up the rows. Each row opens an editor activity for a result, and every
 * return runs canSubmit, which rereads all four sections, updates their labels and enables the
 * submit button only when all are complete. Submitting asks for confirmation, merges the sections
 * into one form, converts gender and certificate date, and posts the form to url_experts_create.
 */
package app.telmevia.zhiyu.activity.expert;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseActivity;
import app.telmevia.zhiyu.util.DialogUtils;
import app.telmevia.zhiyu.util.PreferenceUtil;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.ToastUtils;
import app.telmevia.zhiyu.util.UrlUtils;
import app.telmevia.zhiyu.util.UserUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ExpertApplyActivity extends BaseActivity {
    private Button btnLeft;
    private TextView tvMiddle;
    private Button btnRight;

    private Button expertSubmitButton;

    private LinearLayout expertBasic;
    private TextView expertBasicTip;
    private LinearLayout expertId;
    private TextView expertIdTip;
    private LinearLayout expertAptitude;
    private TextView expertAptitudeTip;
    private LinearLayout expertContact;
    private TextView expertContactTip;

    /**
     * Raw section JSON as last read by canSubmit. submit parses these four strings, and the submit
     * button is enabled only after canSubmit has found all four present and marked "YES".
     */
    private String mBasicJson;
    private String mAptitudeJson;
    private String mIdJson;
    private String mContactJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_apply_expert);
        init();
    }

    private void init() {
        btnLeft = (Button) findViewById(R.id.btnLeft);
        tvMiddle = (TextView) findViewById(R.id.tvMiddle);
        btnRight = (Button) findViewById(R.id.btnRight);
        tvMiddle.setVisibility(View.GONE);
        btnRight.setVisibility(View.GONE);
        btnLeft.setText("申请成为顾问");

        btnLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ExpertApplyActivity.this.finish();
            }
        });

        // Sends "cert" = "1". The response is read for an "expert" object and an optional "cert"
        // object.
        String url = UrlUtils.getUrl(this, R.string.url_experts_me, true);
        Map<String, String> params = new HashMap<>();
        params.put("cert", "1");
        TaskUtils.httpGet(this, url, params, new TaskUtils.Callback() {
            @Override
            public void error(int status) {

            }

            @Override
            public void finish(TaskUtils.HttpResponse response) {
                JSONObject jsonObject = (JSONObject) response.object;
                // A missing or empty body or "expert" object leaves the stored sections untouched,
                // so any locally saved drafts remain.
                if (jsonObject != null && jsonObject.size() > 0) {
                    JSONObject expertObj = jsonObject.getJSONObject("expert");
                    if (expertObj != null && expertObj.size() > 0) {
                        // One map is reused for all four sections and cleared before each, so keys
                        // from one section never reach the next.
                        Map<String, String> section = new HashMap<>();
                        section.put("name", expertObj.getString("name"));
                        section.put("nickname", expertObj.getString("nickname"));
                        // The server sends "m" for male. Any other value, including empty or
                        // none, is shown as "女".
                        section.put("gender", "m".equals(expertObj.getString("gender")) ? "男" : "女");
                        section.put("address1", expertObj.getString("address1"));
                        section.put("avatar", expertObj.getString("avatar"));
                        section.put("isOk", "YES");
                        // Each section has its own per-section key from UserUtils. remove followed
                        // by putString replaces whatever draft was stored there.
                        PreferenceUtil.getInstance().remove(UserUtils.getExpertBasicKey());
                        PreferenceUtil.getInstance().putString(UserUtils.getExpertBasicKey(), JSONObject.toJSONString(section));
                        // The certificate section is overwritten only when "cert" is present and
                        // non-empty; otherwise the stored certificate draft is kept.
                        JSONObject certObj = jsonObject.getJSONObject("cert");
                        if (certObj != null && certObj.size() > 0) {
                            section.clear();
                            section.put("cert_name", certObj.getString("cert_name"));
                            section.put("cert_id", certObj.getString("cert_id"));
                            section.put("cert_org", certObj.getString("cert_org"));
                            section.put("cert_time", certObj.getString("cert_time"));
                            section.put("cert_img1", certObj.getString("cert_img1"));
                            section.put("cert_img2", certObj.getString("cert_img2"));
                            section.put("isOk", "YES");
                            PreferenceUtil.getInstance().remove(UserUtils.getExpertAptitudeKey());
                            PreferenceUtil.getInstance().putString(UserUtils.getExpertAptitudeKey(), JSONObject.toJSONString(section));
                        }
                        // ID-card and contact fields come from the "expert" object, not from
                        // "cert".
                        section.clear();
                        section.put("id_card", expertObj.getString("id_card"));
                        section.put("id_fimg", expertObj.getString("id_fimg"));
                        section.put("id_bimg", expertObj.getString("id_bimg"));
                        section.put("isOk", "YES");
                        PreferenceUtil.getInstance().remove(UserUtils.getExpertIdCardKey());
                        PreferenceUtil.getInstance().putString(UserUtils.getExpertIdCardKey(), JSONObject.toJSONString(section));
                        section.clear();
                        section.put("phone", expertObj.getString("phone"));
                        section.put("email", expertObj.getString("email"));
                        section.put("qq", expertObj.getString("qq"));
                        section.put("isOk", "YES");
                        PreferenceUtil.getInstance().remove(UserUtils.getExpertContactKey());
                        PreferenceUtil.getInstance().putString(UserUtils.getExpertContactKey(), JSONObject.toJSONString(section));
                    }
                }
                // The section rows are wired only after the profile request finishes, so canSubmit
                // sees the freshly saved sections. If the request fails, error() does nothing and
                // initSections never runs.
                initSections();
            }
        });
    }

    private void initSections() {
        expertBasic = (LinearLayout) findViewById(R.id.expertBasic);
        expertBasic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ExpertApplyActivity.this, ExpertBasicActivity.class);
                // Request codes 100 to 103 tell the rows apart, but onActivityResult ignores them
                // and rechecks every section.
                ExpertApplyActivity.this.startActivityForResult(intent, 100);
            }
        });
        expertBasicTip = (TextView) findViewById(R.id.expertBasicTip);
        expertId = (LinearLayout) findViewById(R.id.expertId);
        expertId.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ExpertApplyActivity.this, ExpertIdActivity.class);
                ExpertApplyActivity.this.startActivityForResult(intent, 101);
            }
        });
        expertIdTip = (TextView) findViewById(R.id.expertIdTip);
        expertAptitude = (LinearLayout) findViewById(R.id.expertAptitude);
        expertAptitude.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ExpertApplyActivity.this, ExpertAptitudeActivity.class);
                ExpertApplyActivity.this.startActivityForResult(intent, 102);
            }
        });
        expertAptitudeTip = (TextView) findViewById(R.id.expertAptitudeTip);
        expertContact = (LinearLayout) findViewById(R.id.expertContact);
        expertContact.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ExpertApplyActivity.this, ExpertContactActivity.class);
                ExpertApplyActivity.this.startActivityForResult(intent, 103);
            }
        });
        expertContactTip = (TextView) findViewById(R.id.expertContactTip);
        expertSubmitButton = (Button) findViewById(R.id.expertSubmit);
        expertSubmitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // submit runs only from the dialog's confirm listener; no listener is passed for
                // the other choice.
                DialogUtils.confirm(ExpertApplyActivity.this, "提交确认", "为确保您能顺利通过申请，请在提交前仔细检查已完成的资料", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        submit();
                    }
                }, null);
            }
        });

        // Sets the initial labels and button state from whatever the preferences now hold.
        canSubmit();
    }

    private void submit() {
        final String postUrl = UrlUtils.getUrl(this, R.string.url_experts_create, true);
        Map<String, String> postRequest = new HashMap<>();
        // Merged in the order basic, certificate, ID, contact, so a later section's value replaces
        // an earlier one on a shared key. "isOk" appears in all four, so the form carries the
        // contact section's value.
        postRequest.putAll(JSON.parseObject(mBasicJson, Map.class));
        postRequest.putAll(JSON.parseObject(mAptitudeJson, Map.class));
        postRequest.putAll(JSON.parseObject(mIdJson, Map.class));
        postRequest.putAll(JSON.parseObject(mContactJson, Map.class));
        // Reverses the display form stored by init(): "男" becomes "m" and any other stored text
        // becomes "f".
        postRequest.put("gender", postRequest.get("gender").equals("男") ? "m" : "f");
        String timeStr = postRequest.get("cert_time");
        // "yyyy-M-d" accepts one- or two-digit months and days, so "2015-3-7" and "2015-03-07"
        // parse to the same day, at midnight in the device's time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-M-d");
        // The post is made only inside this try, after the date parses. On a ParseException,
        // nothing is sent and no message is shown.
        try {
            Date date = simpleDateFormat.parse(timeStr);
            // getTime() is in milliseconds; dividing by 1000 sends whole seconds since the epoch
            // as a decimal string.
            postRequest.put("cert_time", "" + date.getTime() / 1000);
            TaskUtils.httpPost(this, postUrl, postRequest, new TaskUtils.Callback() {
                @Override
                public void error(int status) {
                }

                @Override
                public void finish(TaskUtils.HttpResponse response) {
                    // A failed request or an error body leaves the form open to submit again.
                    if (response.code != 200 || response.object == null) {
                        ToastUtils.showShort(ExpertApplyActivity.this, "提交失败，请重试");
                        return;
                    }
                    // 200 tells the starting activity that the application was accepted.
                    setResult(200);
                    ExpertApplyActivity.this.finish();
                    setResult(1);
                }
            });
        } catch (ParseException e) {
        }
    }

    /**
     * For each of the four stored sections, "YES" in "isOk" sets the label to "完整" in grey and
     * counts as done, while any other value sets "不完整" in red. A section with no stored JSON
     * leaves its label as it was and counts as not done. Each read also refreshes the matching
     * m*Json field that submit uses.
     */
    private void canSubmit() {
        boolean basicIsOk = false;
        boolean idIsOk = false;
        boolean aptitudeIsOk = false;
        boolean contactIsOk = false;

        mBasicJson = PreferenceUtil.getInstance().getString(UserUtils.getExpertBasicKey(), null);
        if (!TextUtils.isEmpty(mBasicJson)) {
            // Stored strings are parsed as JSON objects; a malformed value would make this call
            // throw.
            JSONObject map = JSON.parseObject(mBasicJson);
            String isOk = map.getString("isOk");
            if (TextUtils.equals(isOk, "YES")) {
                basicIsOk = true;
                expertBasicTip.setText("完整");
                // Colours are opaque ARGB values: grey for a complete section, red for an
                // incomplete one.
                expertBasicTip.setTextColor(0xff7d7d7d);
            } else {
                expertBasicTip.setText("不完整");
                expertBasicTip.setTextColor(0xffe25e54);
            }
        }
        mIdJson = PreferenceUtil.getInstance().getString(UserUtils.getExpertIdCardKey(), null);
        if (!TextUtils.isEmpty(mIdJson)) {
            JSONObject map = JSON.parseObject(mIdJson);
            String isOk = map.getString("isOk");
            if (TextUtils.equals(isOk, "YES")) {
                idIsOk = true;
                expertIdTip.setText("完整");
                expertIdTip.setTextColor(0xff7d7d7d);
            } else {
                expertIdTip.setText("不完整");
                expertIdTip.setTextColor(0xffe25e54);
            }
        }
        mAptitudeJson = PreferenceUtil.getInstance().getString(UserUtils.getExpertAptitudeKey(), null);
        if (!TextUtils.isEmpty(mAptitudeJson)) {
            JSONObject map = JSON.parseObject(mAptitudeJson);
            String isOk = map.getString("isOk");
            if (TextUtils.equals(isOk, "YES")) {
                aptitudeIsOk = true;
                expertAptitudeTip.setText("完整");
                expertAptitudeTip.setTextColor(0xff7d7d7d);
            } else {
                expertAptitudeTip.setText("不完整");
                expertAptitudeTip.setTextColor(0xffe25e54);
            }
        }
        mContactJson = PreferenceUtil.getInstance().getString(UserUtils.getExpertContactKey(), null);
        if (!TextUtils.isEmpty(mContactJson)) {
            JSONObject map = JSON.parseObject(mContactJson);
            String isOk = map.getString("isOk");
            if (TextUtils.equals(isOk, "YES")) {
                contactIsOk = true;
                expertContactTip.setText("完整");
                expertContactTip.setTextColor(0xff7d7d7d);
            } else {
                expertContactTip.setText("不完整");
                expertContactTip.setTextColor(0xffe25e54);
            }
        }

        // All four sections must be complete; one missing or unfinished section keeps the button
        // disabled.
        if (basicIsOk && idIsOk && aptitudeIsOk && contactIsOk) {
            expertSubmitButton.setEnabled(true);
        } else {
            expertSubmitButton.setEnabled(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for any request code and any result code, cancel included, so the labels follow
        // whatever the editor screen saved.
        super.onActivityResult(requestCode, resultCode, data);
        canSubmit();
    }

}
