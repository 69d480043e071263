/*
 * Settings screen: it shows the signed-in email or a not-logged-in label, stores the line-number
 * switch in user config, and shows or hides the login, logout and cancel-account rows by
 * Util.isLogin through initBtn. Login and account cancellation run in other activities started for
 * a result, and onActivityResult calls initBtn again when they return so the rows match the new
 * state. The update check posts to the user endpoint on a worker thread and passes the outcome to
 * mHandler, which shows the dialogs on the UI thread. The caller gets RESULT_OK when the
 * line-number switch changes or when a request 301 returns OK.
 */
package com.fentelix.anjian;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        TextView tv = findViewById(R.id.set_tv_user);
        String email = Util.getUserName(this);
        // The label follows the in-memory Util.isLogin flag, not whether a stored name exists, so
        // a saved email stays hidden while logged out.
        if(Util.isLogin) {
            tv.setText(email);
        }else{
            tv.setText(R.string.btn_no_login);
        }
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // 显示行号
        Switch switch_line = findViewById(R.id.set_switch_line);
        switch_line.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The setting is stored as the string "1" or "0", and setResult marks the result
                // RESULT_OK for whoever started this screen.
                Util.setUserConfig(SettingActivity.this,"showLineNum",isChecked?"1":"0",true);
                setResult(RESULT_OK);
            }
        });
        // A missing value defaults to "1", so line numbers start shown. The listener is already
        // attached, so if the restored value differs from the switch's layout state, setChecked
        // fires it, which rewrites the same value and sets RESULT_OK.
        switch_line.setChecked(Util.getUserConfig(this,"showLineNum","1",true).equals("1"));
        initBtn();
    }

    /**
     * Logged out shows only the login row, and logged in shows the logout and cancel-account rows.
     * It runs from onCreate, after logout, and after the login or cancellation screen returns.
     */
    public void initBtn(){
        LinearLayout layout_login = findViewById(R.id.layout_login);
        LinearLayout layout_logout = findViewById(R.id.layout_logout);
        LinearLayout layout_un = findViewById(R.id.layout_un);
        if(Util.isLogin){
            layout_login.setVisibility(View.GONE);
            layout_logout.setVisibility(View.VISIBLE);
            layout_un.setVisibility(View.VISIBLE);
        }else{
            layout_logout.setVisibility(View.GONE);
            layout_un.setVisibility(View.GONE);
            layout_login.setVisibility(View.VISIBLE);
        }
    }

    public void bindLogin(View view){
        Intent intent = new Intent(this, LoginActivity.class);
        // onActivityResult matches request code 11 and refreshes the rows whatever the result code
        // is.
        startActivityForResult(intent, 11);
    }

    public void bindLogout(View view){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("退出登录")
                .setMessage("确定要退出登录吗？")
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Clears the stored name, password, login config flag and token (empty
                        // string with 0L), then drops the in-memory flag so initBtn shows the
                        // login row again.
                        Util.setUserName(SettingActivity.this, "");
                        Util.setUserPWD(SettingActivity.this, "");
                        Util.setConfig(SettingActivity.this,"login","0");
                        Util.setToken(SettingActivity.this, "", 0L);
                        Util.isLogin = false;
                        initBtn();
                    }
                })
                .setPositiveButton(R.string.cancel, null)
                .show();
    }

    public void bindUnUser(View view){
        Intent intent = new Intent(this,UnUserActivity.class);
        // Request code 1103 also triggers initBtn on return, because a successful cancellation
        // clears Util.isLogin.
        startActivityForResult(intent,1103);
    }

    public void bindScriptCustom(View view){
        Util.openWebLink(this,Util.URL_SCRIPT_CUSTOM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 301 only passes an OK result on to this screen's own caller, while 11 and 1103
        // refresh the rows regardless of resultCode.
        if (requestCode == 301) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
            }
        } else if (requestCode == 11 || requestCode == 1103) {
            initBtn();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onAbout(View view){
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    /**
     * Sends mode getLoginInfo with the stored name and the device id. A response whose code is not
     * OK posts no message, so the user sees no dialog.
     */
    public void onUpdate(View view) {
        String email = Util.getUserName(this);
        JSONObject object = new JSONObject();
        try {
            object.put("mode", "getLoginInfo");
            object.put("name", email);
            object.put("device",Util.getDeviceId(this));
            final String post = object.toString();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The post runs on this worker thread, and its results reach the UI only
                    // through mHandler messages.
                    String result = Util.http_post(SettingActivity.this, Util.URL_USER, post);
                    ResultData rd = new ResultData(result);
                    if (rd.code == ResultData.RESULT_CODE_OK) {
                        int verCode = rd.getInt("ver_code");
                        // Example: a server ver_code of 12 against an installed version of 10
                        // posts 263 carrying down_url and 12, while a ver_code of 10 or lower
                        // posts 259.
                        if (verCode > Util.getVersionCode(SettingActivity.this)) {
                            Message msg = new Message();
                            msg.what = 263;
                            Bundle bundle = new Bundle();
                            bundle.putString("url", rd.get("down_url"));
                            bundle.putInt("verCode", verCode);
                            msg.setData(bundle);
                            mHandler.sendMessage(msg);
                        } else {
                            mHandler.sendEmptyMessage(259);
                        }
                    }
                }
            });
            thread.start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created as a field while the activity is constructed, so it binds to that thread's looper
     * and its dialogs run on the UI thread. Codes 263 and 259 match the ones posted by onUpdate.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final Bundle bundle = msg.getData();
            switch (msg.what) {
                case 263: {  //  有新版本，提示升级
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this)
                            .setTitle("提示")
                            .setMessage("诚邀您进行新版本的升级体验，是否立即下载更新？")
                            .setNegativeButton("更新", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Passes down_url to Util.downloadBySystem with the Android
                                    // package MIME type.
                                    Util.downloadBySystem(SettingActivity.this, bundle.getString("url"),
                                            "", "application/vnd.android.package-archive");
                                }
                            })
                            .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Declining stores the offered version code as a string under
                                    // verMiss in user config.
                                    Util.setUserConfig(SettingActivity.this, "verMiss", bundle.getInt("verCode") + "", true);
                                }
                            });
                    builder.show();
                }
                break;
                case 259: { //  检查更新返回：已是最高版本
                    new androidx.appcompat.app.AlertDialog.Builder(SettingActivity.this)
                            .setTitle("检查更新")
                            .setMessage("您当前所用的就是最新版本")
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
                break;
            }
        }
    };
}
