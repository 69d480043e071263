/*
 * Resets an account password: the user enters an e-mail address in the field named et_phone,
 * requests a verification code by SMS or e-mail, then submits the code with a new password. Each
 * server call runs on its own worker thread and reports back by posting what-codes to mHandler. On
 * the UI thread, mHandler shows and hides the progress dialog, shows result dialogs and starts the
 * resend countdown. Worker threads pass error text through the shared message field, which must be
 * written before 0x101 is posted. On success the saved login is cleared and the caller gets
 * RESULT_OK.
 */
package com.fentelix.anjian;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPassActivity extends AppCompatActivity {

    Button btn_ok, btn_sms;
    EditText et_phone, et_sms, et_pwd;
    ActionBar actionBar;
    ProgressDialog pd ;
    String message = "";
    /**
     * Countdown on btn_sms that starts after a code request succeeds; a new one is created on each
     * success.
     */
    PeterTimeCountRefresh timer;
    // 创建一个消息处理
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 0x100:
                    // 密码设置成功
                	setResult(Activity.RESULT_OK);
                    new AlertDialog.Builder(GetPassActivity.this)
                    .setTitle("提示")
                    .setMessage("密码设置成功")
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int which) {
                        	 finish();
                         }
                     })
                    .show();
                    break;

                case 0x101:
                    // 显示错误信息
                    new AlertDialog.Builder(GetPassActivity.this)
                    .setTitle("提示")
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, null)
                    .show();
                    break;

                case 0x102:
                	// If a spinner is already up, it is dismissed and shown again, so repeated
                	// 0x102 posts leave a single visible dialog.
                	if (pd.isShowing()) {
                 	   pd.dismiss();
                    }
                    pd.show();

                    break;

                case 0x103:
                	pd.dismiss();
                    break;

                case 0x104:
                    Toast.makeText(GetPassActivity.this, "验证码已发出", Toast.LENGTH_LONG).show();
                    // A 60*1000 ms span stepped every 1000 ms, which gives 60 one-second ticks
                    // driving btn_sms; the code request disabled that button beforehand.
                    timer = new PeterTimeCountRefresh(60*1000,1000, btn_sms);
                    timer.start();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_pass);
        pd = new ProgressDialog(this);

        pd.setTitle("请稍等");
        pd.setMessage("正在与服务器通讯");
        pd.setCancelable(false);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setIndeterminate(true);

        actionBar =  getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true); // 拥有后退按钮
        }
        btn_ok = findViewById(R.id.get_btn);
        et_phone = findViewById(R.id.get_et_phone);
        et_pwd = findViewById(R.id.get_et_pwd);
        btn_sms = findViewById(R.id.get_btn_sms);
        et_sms = findViewById(R.id.get_et_sms);

        // 获得传来的手机号
        String phone = this.getIntent().getStringExtra("phone");
        if (phone != null && !phone.equals("")) {
            et_phone.setText(phone);
            et_phone.setEnabled(false);
        }
    }

    /**
     * Checks the e-mail, then the code, then the password, stopping at the first failure and
     * marking that field; only then does it send the reset on a worker thread.
     */
    public void onOkBtn(View v) {
        final String phone = et_phone.getText().toString();
        final String str_pwd = et_pwd.getText().toString();
        final String sms = et_sms.getText().toString();

        // 校验输入
        if (phone.equals("")) {
            et_phone.requestFocus();
            et_phone.setError("请填写您的E-Mail");
            return;
        }
        if (!Util.isEmail(phone)) {
            et_phone.requestFocus();
            et_phone.setError("E-Mail格式不正确");
            return;
        }

        if (sms.equals("")) {
            et_sms.requestFocus();
            et_sms.setError("请填写验证码");
            return;
        }

        if (str_pwd.equals("")) {
            et_pwd.requestFocus();
            et_pwd.setError("请填写密码");
            return;
        }
        // The minimum length is 5: "abcd" (4 characters) is rejected and "abcde" passes.
        if (str_pwd.length() < 5) {
            et_pwd.requestFocus();
            et_pwd.setError("密码长度不能小于5个字符");
            return;
        }

        Util.hideInput(this);

        // 显示等待动画
        mHandler.sendEmptyMessage(0x102);
        // 开启线程重设密码
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("mode", "getPass");
                    obj.put("name", phone);
                    obj.put("password", str_pwd);
                    obj.put("code", sms);
                    // 发送请求并获得返回值
                    String result = Util.http_post(GetPassActivity.this, Util.URL_USER, obj.toString());

                    // 隐藏等待动画
                    mHandler.sendEmptyMessage(0x103);

                    ResultData data = new ResultData(result);
                    if (data.code == ResultData.RESULT_CODE_OK) {
                        // 验证成功，取消之前保存的账号
                        Util.setUserName(GetPassActivity.this, "");
                        Util.setUserPWD(GetPassActivity.this, "");
                        Util.setConfig(GetPassActivity.this, "login", "0");
                        // 设置成功，跳出提示
                        mHandler.sendEmptyMessage(0x100);
                    } else {
                        // message is written before 0x101 is posted, so the handler reads this
                        // text.
                        message = data.msg;
                        mHandler.sendEmptyMessage(0x101);
                    }

                } catch (JSONException e) {
                }
            }
        }).start();
    }


    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // 返回选项菜单
            case android.R.id.home:
                // Closes the screen when the action-bar back arrow is pressed; the call still
                // falls through to super.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Requests an SMS code for an 11-digit number that starts with 1; the button stays disabled
     * until the countdown starts or the request fails.
     */
    public void sendSms(View v) {
        final String phone = this.et_phone.getText().toString();

        if (phone.equals("")) {
            et_phone.requestFocus();
            et_phone.setError("请填写您的手机号码");
            return;
        }

        // 校验手机是否正确
        if (!phone.startsWith("1") || phone.length() != 11) {
            et_phone.requestFocus();
            et_phone.setError("手机号码格式不正确");
            return;
        }

        // 禁用按钮，防止重复发送
        btn_sms.setEnabled(false);
        new Thread(new Runnable() {
            public void run() {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("phone", phone);
                    // If put fails, the exception is only printed and the request still goes out
                    // with whatever fields were added.
                    obj.put("type", "2");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // 发送请求并获得返回值
                String result = Util.http_post(GetPassActivity.this, "sendSMS.php", obj.toString());

                ResultData data = new ResultData(result);
                if (data.code == ResultData.RESULT_CODE_OK) {

                    // 开始倒计时
                    mHandler.sendEmptyMessage(0x104);

                } else {
                    // Views may only be touched on the UI thread, so re-enabling the button is
                    // posted there to allow a retry.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btn_sms.setEnabled(true);
                        }
                    });
                    message = data.msg;
                    mHandler.sendEmptyMessage(0x101);
                }
            }
        }).start();
    }

    /**
     * Follows the same flow as sendSms, but asks the user endpoint to mail a reset code to the
     * entered address; validation matches onOkBtn.
     */
    public void mailSms(View v) {
        final String email = et_phone.getText().toString();

        if (email.equals("")) {
            et_phone.requestFocus();
            et_phone.setError("请填写您的E-Mail");
            return;
        }

        if (!Util.isEmail(email)) {
            et_phone.requestFocus();
            et_phone.setError("E-Mail格式不正确");
            return;
        }

        // 禁用按钮，防止重复发送
        btn_sms.setEnabled(false);
        new Thread(new Runnable() {
            public void run() {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("mode", "mailCodeGetPass");
                    obj.put("name", email);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // 发送请求并获得返回值
                String result = Util.http_post(GetPassActivity.this, Util.URL_USER, obj.toString());
                ResultData data = new ResultData(result);
                if (data.code == ResultData.RESULT_CODE_OK) {
                    // 开始倒计时
                    mHandler.sendEmptyMessage(0x104);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btn_sms.setEnabled(true);
                        }
                    });
                    message = data.msg;
                    mHandler.sendEmptyMessage(0x101);
                }
            }
        }).start();
    }
}
