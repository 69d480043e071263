/*
 * Two-step account cancellation driven by the page field. On step 0, onNext asks for confirmation,
 * reads the stored email and calls sendEmail, which asks the server to mail a code; on success it
 * sets page to 1 and message 261 switches to the code-entry layout. On step 1, onNext posts the
 * entered code with the stored email and password, and message 262 clears local login state and
 * closes the screen after a dialog. Worker threads write page and message and then post codes to
 * mHandler, which does the UI work those codes call for on the UI thread.
 */
package com.fentelix.anjian;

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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class UnUserActivity extends AppCompatActivity {

    Button btn;
    LinearLayout layout1,layout2;
    TextView tv_tips2;
    /**
     * str_email is filled in the step-0 confirm handler and reused by the step-1 request and the
     * tips text. message carries the server's error text from a worker thread to the 257 dialog.
     */
    String str_email,message;
    ProgressDialog pd;
    int page; // 0:  第一步的界面  1:   第二布的界面
    EditText et_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_un_user);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle("注销账户");
        }

        btn = findViewById(R.id.unuser_btn);
        layout1 = findViewById(R.id.un_layout1);
        layout2 = findViewById(R.id.un_layout2);
        tv_tips2 = findViewById(R.id.un_tv_tips2);
        et_code = findViewById(R.id.un_et_code);

        layout1.setVisibility(View.VISIBLE);
        layout2.setVisibility(View.GONE);
        page = 0;

        // One spinner is built here and reused. It cannot be cancelled, so it stays until message
        // 259 dismisses it.
        pd = new ProgressDialog(this);
        pd.setTitle("请稍等");
        pd.setMessage("正在与服务器通讯");
        pd.setCancelable(false);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setIndeterminate(true);
    }

    public void onNext(View view){
        if(page == 0){
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle("注销账号")
                    .setMessage("您确定要注销账号吗？此操作是不可恢复的！")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            str_email = Util.getUserName(UnUserActivity.this);
                            // An empty stored name stops here with a toast, so no code is
                            // requested and the page stays at step 0.
                            if(str_email.equals("")){
                                Toast.makeText(UnUserActivity.this,"电子邮箱错误",Toast.LENGTH_LONG).show();
                                return;
                            }
                            sendEmail();
                        }
                    })
                    .setPositiveButton("取消",null);
            builder.show();
        }else{
            // The typed code is read on the UI thread before the worker starts, because Android
            // views must not be touched from a worker thread.
            final String str_code = et_code.getText().toString();
            Util.hideInput(this);
            // An empty code marks the field with an error and sends nothing.
            if(str_code.equals("")){
                et_code.requestFocus();
                et_code.setError("请填写收到的验证码");
                return;
            }
            // The spinner is queued before the worker starts, so it appears even when the request
            // returns quickly.
            mHandler.sendEmptyMessage(258);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("mode", "unUser");
                        object.put("name",str_email);
                        object.put("code",str_code);
                        object.put("password",Util.getUserPWD(UnUserActivity.this));
                        String post = object.toString();
                        String result = Util.http_post(UnUserActivity.this, Util.URL_USER, post);
                        try {
                            // The pause comes after the response arrives, so the spinner stays up
                            // about two seconds past the request.
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                        }
                        // 259 is posted before the outcome code and the handler processes messages
                        // in order, so the spinner is gone before the success or error dialog
                        // shows.
                        mHandler.sendEmptyMessage(259);
                        ResultData rd = new ResultData(result);
                        if (rd.code == ResultData.RESULT_CODE_OK) {
                            mHandler.sendEmptyMessage(262);
                        } else {
                            // The failure text goes into the shared field before 257 is posted, so
                            // the handler can read it when it runs.
                            message = rd.msg;
                            mHandler.sendEmptyMessage(257);
                        }
                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the server to mail a cancellation code to str_email, which the confirm handler sets
     * just before calling this.
     */
    public void sendEmail(){
        mHandler.sendEmptyMessage(258);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject object = new JSONObject();
                try {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    object.put("mode","mailCodeUnUser");
                    object.put("name",str_email);
                    String post = object.toString();
                    String result = Util.http_post(UnUserActivity.this, Util.URL_USER, post);

                    mHandler.sendEmptyMessage(259);

                    ResultData rd = new ResultData(result);
                    if(rd.code == ResultData.RESULT_CODE_OK){
                        // page is set on the worker before 261 is posted, so the next onNext tap
                        // takes the step-1 branch.
                        page = 1;
                        mHandler.sendEmptyMessage(261);
                    }else{
                        message = rd.msg;
                        mHandler.sendEmptyMessage(257);
                    }

                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    // msg.what  256:成功提示  257:错误提示  258:显示进度条  259:关闭进度条  261：切换第一步第二步 262：注销成功
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 261:{
                    // Hides the confirm step, shows the code field with the email in the tips
                    // text, and relabels the button for the final request.
                    layout1.setVisibility(View.GONE);
                    layout2.setVisibility(View.VISIBLE);
                    tv_tips2.setText(String.format("我们已往您的邮箱：%s发送了验证码邮件，请登录邮箱查看并填写：",str_email));
                    btn.setText("确定注销");
                }
                break;
                case 259: // 关闭进度条
                    pd.dismiss();break;
                case 258: // 显示进度条
                    // Dismissing an already visible spinner before show keeps a single dialog up
                    // when 258 arrives twice.
                    if(pd.isShowing()){
                        pd.dismiss();
                    }
                    pd.show();break;
                // Shows message in a dialog that back cannot dismiss, and its OK button closes the
                // screen.
                case 256:{
                    new AlertDialog.Builder(UnUserActivity.this)
                            .setTitle("成功")
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                }
                break;
                case 257:{ // 提示错误
                    new AlertDialog.Builder(UnUserActivity.this)
                            .setTitle("错误")
                            .setMessage(message)
                            .setPositiveButton(R.string.ok,null)
                            .show();
                }
                break;
                case 262:{
                    // Clears the stored name, the token (empty string with 0L), the in-memory flag
                    // and the login config. SettingActivity rebuilds its rows when this screen,
                    // started with request 1103, returns.
                    Util.setUserName(UnUserActivity.this,"");
                    Util.setToken(UnUserActivity.this,"",0L);
                    Util.isLogin = false;
                    Util.setConfig(UnUserActivity.this,"login","0");
                    new AlertDialog.Builder(UnUserActivity.this)
                            .setTitle("成功")
                            .setMessage("您已成功注销账号，您将不能再使用当前账号登录.")
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                }
                break;
            }
        }
    };
}
