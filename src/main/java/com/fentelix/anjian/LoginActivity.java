/*
 * Signs a user in with e-mail and password, and links to registration and password recovery.
 * onOkBtn validates the fields, builds the request body with Util.getLoginJson on the UI thread,
 * then posts it from a worker thread. mHandler shows and hides the progress dialog and shows error
 * dialogs, with error text passed through the message field. On success the response is stored in
 * Util.user and the token is saved. The switch decides whether the credentials are remembered or
 * cleared, and the screen returns RESULT_OK. A successful registration started from here also
 * closes this screen with RESULT_OK.
 */
package com.fentelix.anjian;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity {

    Button btn_ok, btn_tip;
    EditText et_phone, et_pwd;
    Switch aSwitch;
    ActionBar actionBar;
    ProgressDialog pd;
    String message = "";
    // 创建一个消息处理
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 0x100:
                    // 显示成功信息
                    new AlertDialog.Builder(LoginActivity.this)
                            .setTitle("成功")
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                // The success dialog can't be cancelled, so pressing OK is what
                                // closes the screen.
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();

                    break;

                case 0x101:
                    // 显示错误信息
                    new AlertDialog.Builder(LoginActivity.this)
                            .setTitle("错误")
                            .setMessage(message)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                    break;

                case 0x102:
                    if (pd.isShowing()) {
                 	   pd.dismiss();
                    }
                    pd.show();
                    break;

                case 0x103:
                	pd.dismiss();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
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

        btn_ok = findViewById(R.id.login_btn_ok);
        btn_tip = findViewById(R.id.login_btn_tip);
        et_phone = findViewById(R.id.login_et_phone);
        et_pwd = findViewById(R.id.login_et_pwd);
        aSwitch = findViewById(R.id.login_switch);

    }


    public void onOkBtn(View v) {
        final String name = et_phone.getText().toString();
        final String pwd = et_pwd.getText().toString();
        // 校验输入
        if (name.equals("")) {
            et_phone.requestFocus();
            et_phone.setError("请填写您的E-Mail");
            return;
        }
        if (!Util.isEmail(name)) {
            et_phone.requestFocus();
            et_phone.setError("E-Mail格式不正确");
            return;
        }
        if (pwd.equals("")) {
            et_pwd.requestFocus();
            et_pwd.setError("请填写密码");
            return;
        }

        Util.hideInput(this);

        // 显示等待动画
        mHandler.sendEmptyMessage(0x102);

        // 开启线程登录
        final String json = Util.getLoginJson(this, name, pwd);
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Waits 500 ms before sending; an interrupt only prints the trace, and the
                    // request still goes out.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // 发送请求并获得返回值
                String result = Util.http_post(LoginActivity.this, Util.URL_USER, json);
                // 隐藏等待动画
                mHandler.sendEmptyMessage(0x103);

                ResultData data = new ResultData(result);
                if (data.code == ResultData.RESULT_CODE_OK) {
                    // 保存用户信息
                	Util.user = data;

                    String userName = data.get("name");
                    String password = data.get("password");
                    // An OK code with an empty name counts as a bad reply and shows the 0x101
                    // error instead of logging in.
                    if (!userName.equals("")) {
                        //保存Token到配置信息
                        Util.setToken(LoginActivity.this, data.get("token"), data.getLong("token_expire"));

                        // When checked, the name and password from the response are kept and the
                        // login flag is set to "1". When unchecked, both are blanked and the flag
                        // is set to "0", which drops any earlier saved account.
                        if (aSwitch.isChecked()) {
                            // 保存用户名密码
                            Util.setUserName(LoginActivity.this, userName);
                            Util.setUserPWD(LoginActivity.this, password);
                            Util.setConfig(LoginActivity.this, "login", "1");
                        } else {
                            // 取消之前保存的账号
                            Util.setUserName(LoginActivity.this, "");
                            Util.setUserPWD(LoginActivity.this, "");
                            Util.setConfig(LoginActivity.this, "login", "0");
                        }
                        Util.isLogin = true;
                        // Returns RESULT_OK to the activity that started this one for a result.
                        setResult(Activity.RESULT_OK);
                        finish();

                    } else {
                        message = "获取到的数据不正确";
                        mHandler.sendEmptyMessage(0x101);
                    }
                } else {
                    message = data.msg;
                    mHandler.sendEmptyMessage(0x101);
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
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void getPass(View v) {
        // Started without a "phone" extra, so the recovery screen's field stays editable; its
        // result is not awaited.
        startActivity(new Intent(this, GetPassActivity.class));
    }

    public void onTip(View v) {
        // Request code 12 ties the registration result to onActivityResult below.
        startActivityForResult(new Intent(this, RegActivity.class), 12);
    }

    public void onGetPassword(View v) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A registration that ends with RESULT_OK is passed on as this screen's own RESULT_OK, so
        // the caller treats it like a login; other result codes or a cancel leave the login screen
        // open.
        if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
