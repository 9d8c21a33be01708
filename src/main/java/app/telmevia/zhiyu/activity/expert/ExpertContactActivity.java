/*
 * Edits an expert's phone, email and QQ contacts, which are kept as a JSON map in preferences
 * under UserUtils.getExpertContactKey(). init() fills the map with blank fields, overlays any
 * stored map and fills the three inputs. save() checks that a non-empty phone and email are valid,
 * writes the map back with an "isOk" flag, sets result 103 and finishes. The title button and the
 * back key both go through confirm(), which compares the inputs with mContact and asks before
 * leaving with unsaved changes.
 */
package app.telmevia.zhiyu.activity.expert;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseActivity;
import app.telmevia.zhiyu.util.DialogUtils;
import app.telmevia.zhiyu.util.PreferenceUtil;
import app.telmevia.zhiyu.util.ToastUtils;
import app.telmevia.zhiyu.util.UserUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class ExpertContactActivity extends BaseActivity {
    public static final String FIELD_PHONE = "phone";
    public static final String FIELD_EMAIL = "email";
    public static final String FIELD_QQ = "qq";

    private Button btnLeft;
    private Button btnRight;
    private TextView tvMiddle;
    /**
     * Holds the last loaded or saved values plus the "isOk" flag; confirm() compares the inputs
     * against it.
     */
    private Map<String,String> mContact = new HashMap<>();
    private EditText expertPhoneEditText;
    private EditText expertEmailEditText;
    private EditText expertQQEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_expert_contact);

        init();
    }

    private void init() {
        btnLeft = findViewById(R.id.btnLeft);
        tvMiddle = findViewById(R.id.tvMiddle);
        btnRight = findViewById(R.id.btnRight);

        tvMiddle.setVisibility(View.GONE);
        btnRight.setText("保存");
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        btnLeft.setText("联系方式");
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });

        // Blank defaults mean that on a first visit, inputs left empty count as unchanged in
        // confirm().
        mContact.put("phone","");
        mContact.put("email","");
        mContact.put("qq","");

        // With no stored string, the lookup returns the null default and the blanks stay in place.
        String contactJson = PreferenceUtil.getInstance().getString(UserUtils.getExpertContactKey(), null);
        if (!TextUtils.isEmpty(contactJson)) {
            // A stored map's entries, its "isOk" included, replace the defaults; a field it lacks
            // keeps its default, so confirm() still compares it.
            mContact.putAll(JSON.parseObject(contactJson, Map.class));
        }

        expertPhoneEditText = findViewById(R.id.expertPhone);
        expertPhoneEditText.setText(mContact.get("phone"));

        expertEmailEditText = findViewById(R.id.expertEmail);
        expertEmailEditText.setText(mContact.get("email"));

        expertQQEditText = findViewById(R.id.expertQQ);
        expertQQEditText.setText(mContact.get("qq"));
    }
    /**
     * An empty field is allowed; a non-empty phone or email that fails its check shows a toast and
     * returns without saving.
     */
    public void save() {
        boolean isPhoneOk = false;
        boolean isEmailOk = false;
        boolean isQQOk = false;

        String phone = expertPhoneEditText.getText().toString();
        if (!TextUtils.isEmpty(phone)) {
            // The phone must be exactly 11 digits, starting with 1 and then 3 to 9.
            String check = "^1[3-9]\\d{9}";
            if (phone.matches(check)) {
                isPhoneOk = true;
            } else {
                ToastUtils.showLong(this, "请输入正确的手机号码");
                return;
            }
        }

        String email = expertEmailEditText.getText().toString();
        if (!TextUtils.isEmpty(email)) {
            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                isEmailOk = true;
            } else {
                ToastUtils.showLong(this, "请输入正确的email");
                return;
            }
        }

        String qq = expertQQEditText.getText().toString();
        // QQ only has to be non-empty; its content is not checked.
        if (!TextUtils.isEmpty(qq)) {
            isQQOk = true;
        }

        mContact.put("phone",phone);
        mContact.put("email",email);
        mContact.put("qq",qq);

        // "YES" only when all three fields are non-empty and valid; leaving any field blank stores
        // "NO".
        if (isPhoneOk && isEmailOk && isQQOk) {
            mContact.put("isOk", "YES");
        } else {
            mContact.put("isOk","NO");
        }

        // 重新存储
        PreferenceUtil.getInstance().remove(UserUtils.getExpertContactKey());
        PreferenceUtil.getInstance().putString(UserUtils.getExpertContactKey(), JSONObject.toJSONString(mContact));
        // Result code 103 is set only on this save path; leaving through confirm() sets no result.
        setResult(103);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is routed through confirm() instead of finishing directly, so unsaved edits are not
        // dropped silently.
        confirm();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mContact.clear();
        mContact = null;
    }

    private void confirm() {
        boolean isModify = false;

        // 是否有更改
        Map<String, String> curContact = new HashMap<>();
        curContact.put("phone",expertPhoneEditText.getText().toString());
        curContact.put("email",expertEmailEditText.getText().toString());
        curContact.put("qq",expertQQEditText.getText().toString());
        // Copying isOk from mContact means it never counts as a change; only the three inputs can
        // differ.
        curContact.put("isOk",mContact.get("isOk"));

        // Any mismatch stops the loop: editing the stored email makes TextUtils.equals fail for
        // that key, and the confirm dialog opens. A stored key outside these four would also count
        // as changed, since curContact returns null for it.
        for (Map.Entry<String, String> entry : mContact.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!TextUtils.equals(value, curContact.get(key))) {
                isModify = true;
                break;
            }
        }
        curContact.clear();
        if (!isModify) {
            finish();
        } else {
            // Only the confirming button is given an action, and it finishes without saving.
            DialogUtils.confirm(ExpertContactActivity.this, null,  "修改资料未保存，确定退出吗？", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            }, null);
        }
    }
}
