/*
 * Registration screen with two server calls, each run on a new thread and reported back through
 * mHandler on the main thread. sendSms checks the phone field and sends a code request; on success
 * it starts a 60-second countdown on the SMS button. onOkBtn checks the account and password
 * fields and posts the registration. On success it stores the returned user and token, then shows
 * a dialog whose Yes button saves the name, password and a login flag. The workers pass error text
 * to the handler through the shared message field, which they set before sending code 257.
 */
package com.fentelix.anjian;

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

public class RegActivity extends AppCompatActivity {

    /**
     * Shared blocking spinner: code 258 shows it and 259 hides it, and since it cannot be
     * cancelled it stays up until 259 arrives.
     */
    ProgressDialog pd;  //进度条
    ActionBar actionBar;
    Button btn_ok;
    Button btn_sms;
    EditText et_phone;
    EditText et_pwd;
    EditText et_code;
    EditText et_sms;
    /**
     * Null until the first successful code request; each 260 message builds a new one around
     * btn_sms.
     */
    PeterTimeCountRefresh timer;
    /**
     * Last error text from the server, written on a worker thread and read by the 257 case.
     */
    String message = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reg);

        pd=new ProgressDialog(this);
        pd.setTitle("请稍等");
        pd.setMessage("正在与服务器通讯");
        pd.setCancelable(false);//能够用"取消"按钮取消 false不能
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);//进度栏样式
        pd.setIndeterminate(true);

        actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);                      //显示返回图标
        }
        btn_ok=findViewById(R.id.reg_btn_ok);
        et_phone=findViewById(R.id.reg_et_phone);
        et_pwd=findViewById(R.id.reg_et_pwd);
        et_code=findViewById(R.id.reg_et_code);
        btn_sms=findViewById(R.id.reg_btn_sms);
        et_sms=findViewById(R.id.reg_et_sms);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further onTick and onFinish calls, which would otherwise keep changing
        // btn_sms after the screen is gone.
        if(timer!=null)timer.cancel();
    }



    public void sendSms(View v){
        final String phone=et_phone.getText().toString();
        if(phone.equals("")) {
            et_phone.requestFocus();
            et_phone.setError("请填写您的手机号码");
            return ;
        }
        // Only the first character and the length are checked: an 11-character value starting with
        // 1 passes, while a 10-character one fails.
        if((!phone.startsWith("1"))||(phone.length()!=11)) {
            et_phone.requestFocus();
            et_phone.setError("手机号码格式不正确");
            return ;
        }
        // The button stays disabled while the request runs; the failure branch enables it again,
        // or after success the countdown's onFinish does.
        btn_sms.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {

                JSONObject json=new JSONObject();
                try {
                    json.put("phone",phone);
                    json.put("type","1");
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
                String jsonStr=json.toString();
                // Blocking network call, hence the worker thread; a null or empty reply becomes a
                // failing ResultData rather than an exception.
                String result=Util.http_post(RegActivity.this,"sendSMS.php",jsonStr);
                ResultData d=new ResultData(result);
                if(d.code==ResultData.RESULT_CODE_OK){
                    mHandler.sendEmptyMessage(260);
                    return ;
                }else {
                    // Views may only be touched on the UI thread, so the re-enable is posted
                    // there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btn_sms.setEnabled(true);
                        }
                    });
                    message=d.msg;
                    mHandler.sendEmptyMessage(257);
                }
            }
        }).start();


    }
    //注册按钮
    public void onOkBtn(View view) {
        // Field values are read on the main thread and captured as finals for the worker.
        final String phone=et_phone.getText().toString();
        final String pwd=et_pwd.getText().toString();
        final String code=et_code.getText().toString();
        // The code and sms values are sent as typed, with no check, even when empty.
        final String sms=et_sms.getText().toString();

        if(phone.equals("")) {
            et_phone.requestFocus();
            et_phone.setError("请填写您的E-Mail");
            return ;
        }
        // The phone field must hold an e-mail address here; it is sent as the account name.
        if(!Util.isEmail(phone)) {
            et_phone.requestFocus();
            et_phone.setError("E-Mail格式不正确");
            return ;
        }
        if(pwd.equals("")) {
            et_pwd.requestFocus();
            et_pwd.setError("请填写密码");
            return ;
        }
        // A 4-character password is rejected and a 5-character one is accepted.
        if(pwd.length()<5) {
            et_pwd.requestFocus();
            et_pwd.setError("密码长度不能小于5个字符");
            return ;
        }
        Util.hideInput(RegActivity.this);

        // Shows the progress dialog before the worker starts, so it is up while the request runs.
        mHandler.sendEmptyMessage(258);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("mode", "reg");
                    json.put("name", phone);
                    json.put("password", pwd);
                    json.put("code",code);
                    json.put("sms",sms);
                    json.put("device", Util.getDeviceId(RegActivity.this));
                    json.put("ver",Util.getVersionCode(RegActivity.this)+"");

                    String jsonStr = json.toString();
                    String result = Util.http_post(RegActivity.this, Util.URL_USER, jsonStr);
                    // The dialog is hidden as soon as the reply arrives and before it is checked,
                    // so both branches run without it.
                    mHandler.sendEmptyMessage(259);

                    ResultData d=new ResultData(result);
                    if(d.code==ResultData.RESULT_CODE_OK) {
                        // Util.user keeps this reply; the Yes button of the success dialog later
                        // reads name and password from it.
                        Util.user=d;
                        // getLong returns 0 when token_expire is absent.
                        Util.setToken(RegActivity.this,d.get("token"),d.getLong("token_expire"));
                        Util.isLogin=true;
                        setResult(RESULT_OK);
                        // Login state is set here on the worker thread; 256 only shows the dialog.
                        mHandler.sendEmptyMessage(256);
                    }else{
                        message = d.msg;
                        mHandler.sendEmptyMessage(257);
                    }
                } catch (JSONException e2) {
                }
            }
        }).start();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on the main thread, which creates the activity, so every case may update views; codes
     * 256 to 260 come from the two worker threads.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 260://验证码已发出，开始倒计时
                    Toast.makeText(RegActivity.this,"验证码已发出",Toast.LENGTH_LONG).show();
                    // 60000 ms in total with a 1000 ms interval gives about one tick per second
                    // for a minute.
                    timer= new PeterTimeCountRefresh(60000, 1000,btn_sms);
                    timer.start();
                    break;
                case 258://显示进度条
                    // Dismissing first means a repeated 258 still leaves a single dialog showing.
                    if(pd.isShowing()) pd.dismiss();
                    pd.show();
                    break;
                case 259://隐藏进度条
                    pd.dismiss();
                    break;
                case 256://注册成功
                    setResult(RESULT_OK);
                    new AlertDialog.Builder(RegActivity.this).setTitle("成功").setMessage("恭喜您！注册成功\n是否启动APP后自动登录？").setCancelable(false)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // ResultData.get returns an empty string for absent keys, so
                                    // missing fields are saved as empty.
                                    final String name = Util.user.get("name");
                                    String password = Util.user.get("password");
                                    // Saving the name, password and login flag is the only thing
                                    // the Yes choice adds; the token was already stored either
                                    // way.
                                    Util.setUserName(RegActivity.this, name);
                                    Util.setUserPWD(RegActivity.this, password);
                                    Util.setConfig(RegActivity.this, "login", "1");
                                    finish();
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
                    break;
                case 257://显示错误信息
                    new AlertDialog.Builder(RegActivity.this).setTitle("提示")
                            .setMessage(message).setPositiveButton(R.string.ok,null).show();
                    break;
                default:
                    break;
            }
        }
    };
}
