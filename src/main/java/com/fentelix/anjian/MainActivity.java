/*
 * Main editor screen for one script at a time. It restores the last script from local config,
 * opens scripts from ScriptActivity, saves them to the server and runs them through SkAjService.
 * Network calls run on worker threads. They hand results back to the UI through mHandler: they set
 * the shared message field or fill a Bundle, then send one of the codes 256–264. Actions that need
 * a login start LoginActivity and finish in onActivityResult by request code. onDestroy stores the
 * editor contents locally, unregisters the download receiver and detaches the service callback.
 */
package com.fentelix.anjian;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    CodeEditText et_script;
    /**
     * A value of 0 means the script has no server ID yet. openSaveDialog pre-fills name and notes
     * only when this is above 0, and save sends it as the ID, so a save with 0 gets its ID from
     * the server's reply.
     */
    int  currScriptID=0;
    String currScriptName="";
    String currScriptNotes="";

    Switch switch_window;
    Switch switch_ro;
String downType;
/**
 * Text read by the handler for codes 256, 257 and 259. Worker threads assign it just before
 * sending the matching message.
 */
String message;
/**
 * Requested together by checkPermission under request code 21.
 */
String[] PERMISSIONS_STORAGE = {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Filled by DownloadCompleteReceiver from DownloadManager for the finished download id, then
     * used to build the ACTION_VIEW intent.
     */
    Uri downUri;
    DownloadCompleteReceiver receiver;

    /**
     * Built without a Looper during field setup, so it handles messages on the thread that created
     * the activity; worker threads use it to reach the views.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle b=msg.getData();
            switch (msg.what) {
                // Success dialog that can't be dismissed by back, only by its button.
                case 256:
                    new AlertDialog.Builder(MainActivity.this).setTitle("成功").setMessage(message).setCancelable(false).setPositiveButton(R.string.ok,null).show();
                    break;
                // Error dialog, sent by save, checkLogin and checkVer when a request fails.
                case 257:
                    new AlertDialog.Builder(MainActivity.this).setTitle("错误").setMessage(message).setPositiveButton(R.string.ok,null).show();
                    break;
                case 258:   //保存成功后，刷新当前脚本
                    // The Bundle keys are filled by save: the name and ID come from the server
                    // reply, and the script and notes come from the local copy.
                    setCurrScript(b.getInt("ID"), b.getString("name"), b.getString("script"),b.getString("notes"));
                    break;
                case 259: //提示信息
                    Toast.makeText(MainActivity.this,message,Toast.LENGTH_LONG).show();
                    break;
                // Update prompt sent by checkVer, whose Bundle carries "url" and "verCode". The
                // negative button starts a system download of the package, and the positive button
                // records the version as skipped.
                case 263:
                    new AlertDialog.Builder(MainActivity.this).setTitle("提示").setMessage("诚邀您进行新版本的升级体验，是否立即下载更新？")
                            .setNegativeButton("更新", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Completion of this download is picked up by
                                    // DownloadCompleteReceiver, which opens the file.
                                    Util.downloadBySystem(MainActivity.this,b.getString("url"),"","application/vnd.android.package-archive");
                                }
                            })
                            .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Stored as text, e.g. verCode 12 becomes "12", which checkVer
                                    // compares against ""+ver to skip that version.
                                    Util.setUserConfig(MainActivity.this, "verMiss",""+b.getInt("verCode"),true);
                                }
                            })
                            .show();
                    break;
                case 264:
                    // Sent 600 ms after onCreate. setChecked fires switch_ro's listener only if
                    // the state changes, and that listener applies the read-only mode and writes
                    // the same value back.
                    boolean b_ro= Objects.equals(Util.getUserConfig(MainActivity.this, "readOnly", "0",true), "1");
                    switch_ro.setChecked(b_ro);
                    break;

            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        et_script = findViewById(R.id.main_et_script);
        // Needs et_script, so it must follow the findViewById above.
        setLineNumber();

        switch_window=findViewById(R.id.main_switch_window);
        // Shows or hides the floating window only when a service instance exists; otherwise
        // toggling just changes the switch.
        switch_window.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(SkAjService.mService!=null) {
                    if (isChecked)
                        SkAjService.mService.showWindow();
                    else
                        SkAjService.mService.hideWindow();
                }
            }
        });
        switch_ro=findViewById(R.id.main_switch_ro);
        // Applies read-only mode and persists it under "readOnly" as "1" or "0"; handler code 264
        // restores it at startup.
        switch_ro.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setEditReadOnly(isChecked);
                Util.setUserConfig(MainActivity.this,"readOnly",isChecked?"1":"0",true);
            }
        });

        // Tapping the notification reopens this activity.
        Intent intent = new Intent(this, MainActivity.class);
        int requestCode = 0;
        PendingIntent  pendingIntent = PendingIntent.getActivity(
                this, requestCode, intent, 0);
        String channelId = "main";
        String channelName = getString(R.string.app_name);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        if(manager!=null) {
            manager.createNotificationChannel(channel);
            Notification notification = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle(getString(R.string.app_name))
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.icon_r)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_r))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(false)
                    .build();
            // FLAG_NO_CLEAR keeps the notification from being removed by clear-all. The fixed id 1
            // makes each onCreate replace the previous notification instead of adding another.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            manager.notify(1, notification);
        }
        receiver = new DownloadCompleteReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Receives every download completion while registered; onDestroy unregisters it.
        registerReceiver(receiver, intentFilter);
// Status 0 checks the window switch and any other value unchecks it. When the state changes, the
// switch listener calls showWindow or hideWindow again. onDestroy sets the callback back to null.
SkAjService.setOnWindowStatusChanged(new SkAjService.WindowStatusChanged() {
    @Override
    public void onStatusChanged(int status) {
                if(status==0)
        switch_window.setChecked(true);
                else
        switch_window.setChecked(false);
    }
});

        ImageButton btn_new=findViewById(R.id.main_btn_new);
        // A long press loads the built-in testScript template, while bindNewScript (a plain click)
        // starts with an empty editor. Both clear read-only mode so the text can be typed.
        btn_new.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setCurrScript(0,"* 新脚本",getString(R.string.testScript),"");
                switch_ro.setChecked(false);
                et_script.requestFocus();
                return true;
            }
        });
        // Restores what saveLocalScript stored in the last onDestroy.
        loadLocalScript();

        // checkAgree only shows a dialog. checkLogin and checkVer each start their own thread, so
        // none of the three waits for another.
        checkAgree();
        checkLogin();
        checkVer();

        // Restores the saved read-only state through handler code 264 on the UI thread after a 600
        // ms pause.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    Thread.sleep(600);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mHandler.sendEmptyMessage(264);
            }
        }).start();

    }

    /**
     * When turning read-only on, focus moves to the main_et_focus EditText so the script editor no
     * longer holds it.
     */
    public void setEditReadOnly(boolean isRO){
        et_script.setReadOnly(this,isRO);
        if(isRO) {
            EditText tv_focus=findViewById(R.id.main_et_focus);
            tv_focus.requestFocus();
        }
    }

    /**
     * Without a login, opens LoginActivity with code 1102; onActivityResult opens the save dialog
     * after a successful login.
     */
    public void saveScript(View v){
        if(Util.isLogin)
            openSaveDialog();
        else{
            startActivityForResult(new Intent(this,LoginActivity.class),1102);
        }
    }
    private void openSaveDialog(){
        // The script text is captured when the dialog opens, and this snapshot is what gets saved.
        final String script =Objects.requireNonNull(et_script.getText()).toString();
        View v = getLayoutInflater().inflate(R.layout.dialog_save, null, false);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

        final EditText et_name = v.findViewById(R.id.save_et_name);
        final EditText et_notes = v.findViewById(R.id.save_et_notes);
        if(currScriptID>0){
            et_name.setText(currScriptName);
            et_notes.setText(currScriptNotes);
        }
        builder.setView(v);
        // The button's own listener keeps the dialog open while the name is empty.
        builder.setPositiveButton("保存", null);
        builder.setNegativeButton("取消", null);
        builder.setCancelable(false);
        final androidx.appcompat.app.AlertDialog dialog = builder.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = et_name.getText().toString();
                String notes = et_notes.getText().toString();
                // An empty name keeps the dialog open with an error on the field. The name isn't
                // trimmed, so a name of only spaces is accepted.
                if(name.equals("")) {
                    et_name.requestFocus();
                    et_name.setError("请填写脚本名称");
                    return;
                }
                dialog.dismiss();
                save(currScriptID,name,notes,script);
            }
        });
    }
    /**
     * Posts {mode:"saveScript", ID, name, notes, script} to URL_DATA on a worker thread. On
     * success it shows a toast (259) and refreshes the current script with the server's name and
     * ID (258), so a new script with ID 0 takes its assigned ID. It also stores that ID under
     * "pick_script". On failure, the server's msg goes to the error dialog (257).
     */
    private void save(int ID,final String name,final String notes ,final String script){

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject root = new JSONObject();
                    root.put("mode", "saveScript");
                    root.put("ID", ID);
                    root.put("name", name);
                    root.put("notes", notes);
                    root.put("script", script);
                    String json = root.toString();
                    String str = Util.http_post(MainActivity.this, Util.URL_DATA, json);
                    Log.e("result",str);
                    ResultData resultData=new ResultData(str);
                    if (resultData.code == ResultData.RESULT_CODE_OK) {
                        message="保存成功";
                        mHandler.sendEmptyMessage(259);
                        Message m=new Message();
                        m.what=258;
                        Bundle b=new Bundle();
                        b.putString("name", resultData.get("name"));
                        b.putInt("ID", resultData.getInt("ID"));
                        b.putString("script",script);
                        b.putString("notes",notes);
                        m.setData(b);
                        mHandler.sendMessage(m);
                        Util.setUserConfig(MainActivity.this,"pick_script",""+resultData.getInt("ID"),false);
                    } else {
                        message = resultData.msg;
                        mHandler.sendEmptyMessage(257);
                    }
                } catch (JSONException e) {
                }
            }
        }).start();
    }

    /**
     * Same login gate as saveScript, but with code 1101, which opens the script list after login.
     */
    public void bindScriptList(View v){
        if(Util.isLogin)
            open();
        else{
            startActivityForResult(new Intent(this,LoginActivity.class),1101);
        }
    }

    public void open(){
        Intent it = new Intent(this,ScriptActivity.class);
        // The chosen script comes back under request code 26 in onActivityResult.
        startActivityForResult(it,26);
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        if (requestCode == 26) {
            if (resultCode == RESULT_OK&&data!=null) {
                // A missing "ID" extra falls back to 0, which marks the script as unsaved.
                setCurrScript(data.getIntExtra("ID", 0),data.getStringExtra("name"),data.getStringExtra("script"),data.getStringExtra("notes"));
            }
        }else if(requestCode==1101){
            //登录后，打开脚本列
            if (resultCode == RESULT_OK) {
                open();
            }
        }else if(requestCode==1102){
            //登录后，保存脚本
            if (resultCode == RESULT_OK) {
                openSaveDialog();
            }
        }else if(requestCode==101){
            // This branch ignores resultCode and checks the overlay permission directly. The
            // script runs either way; the toast only reports a refusal. The battery check in
            // bindRunScript is not repeated on this path.
            if (!Settings.canDrawOverlays(this)) {
                Toast.makeText(this, "授权失败", Toast.LENGTH_SHORT).show();
            }
            runScript(et_script.getText().toString());
        } else if(requestCode==102){
            if (resultCode==RESULT_OK) {
                // RESULT_OK shows a confirmation toast and RESULT_CANCELED a warning; any other
                // code shows nothing.
                Toast.makeText(this, "电池优化设置正确.", Toast.LENGTH_SHORT).show();
            }  else if (resultCode==RESULT_CANCELED) {
                Toast.makeText(this, "电池优化未设置，影响后台运行稳定.", Toast.LENGTH_SHORT).show();
            }
        }else if(requestCode==103){

                if (resultCode==RESULT_OK) {
                    // Returning from SettingActivity with RESULT_OK applies the line-number
                    // setting again.
                    setLineNumber();
                }
        }
    }
    /**
     * Checks overlay permission first (code 101). If the app isn't exempt from battery
     * optimization, isIgnoreBatteryOption shows its dialog and returns false, and this tap runs
     * nothing.
     */
    public void bindRunScript(View v){
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, R.string.msg_overlay, Toast.LENGTH_SHORT).show();
                Intent it=new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,Uri.parse("package:" + getPackageName()));
            startActivityForResult(it, 101);
        }else  if(isIgnoreBatteryOption())
        {
            runScript(et_script.getText().toString());
        }
    }
    public void runScript(String script){
        // Without a created service, offers the accessibility settings, falling back to general
        // settings if that intent throws, or the help page. Request code 111 has no branch in
        // onActivityResult, so returning from settings doesn't retry the run.
        if(!SkAjService.isCreate()){
            new AlertDialog.Builder(this).setTitle(R.string.message_title).setMessage(R.string.script_tips_run_service)
                    .setNegativeButton(R.string.msg_run_service, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try{
                                startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS),111);
                            }catch (Exception e){
                                startActivityForResult(new Intent(Settings.ACTION_SETTINGS),111);
e.printStackTrace();
                            }
                        }
                    })
                    .setPositiveButton(R.string.msg_help, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Util.openWebTokenLink(MainActivity.this,Util.URL_HELP_SET);
                        }
                    }).show();
            return;
        }
        if(script.equals("")){
            Toast.makeText(this,R.string.script_null,Toast.LENGTH_SHORT).show();
            return;
        }
        // Reached only after isCreate() passed. The floating window is shown before start() only
        // when the window switch is on.
        SkAjService.mService.setScript(script);
        if(switch_window.isChecked())
            SkAjService.mService.showWindow();
        SkAjService.mService.start();
    }
    @Override
    protected void onResume(){
        super.onResume();
        // A "window" config of "1" unchecks the switch; any other value, including the default
        // "0", checks it. The change fires the switch listener when the state differs.
        if(Util.getConfig(CustomApplication.mApp,"window","0").equals("1")){
            switch_window.setChecked(false);
        }else{
            switch_window.setChecked(true);
        }
    }

    public void openHelp(View v){
        Util.openWebLink(MainActivity.this,Util.URL_HELP);
    }

    public void bindNewScript(View v){
        setCurrScript(0,"* 新脚本","","");
        switch_ro.setChecked(false);
        et_script.requestFocus();
    }
    /**
     * Updates the title, the editor and the three fields that openSaveDialog and saveLocalScript
     * read.
     */
    public void setCurrScript(int ID,String name,String code,String notes){
        TextView tv_name=findViewById(R.id.tv_script_name);
        tv_name.setText(name);
        et_script.setText(code);
        currScriptID=ID;
        currScriptName=name;
        currScriptNotes=notes;
        tv_name.setSelected(true);
    }

    public void checkLogin(){
        // Runs only when the "login" config is "1". A stored token sets isLogin at once without
        // contacting the server. With no token, it logs in again with the saved user name and
        // password on a worker thread.
        if (Objects.equals(Util.getConfig(this, "login", ""), "1")){
            if (Util.getToken(this).equals("")){
                final String loginJson=Util.getLoginJson(this,Util.getUserName(this),Util.getUserPWD(this));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String str=Util.http_post(MainActivity.this,Util.URL_USER,loginJson);
                        ResultData resultData = new ResultData(str);
                        if (resultData.code == ResultData.RESULT_CODE_OK) {
                            Util.user = resultData;
                            // A successful reply with an empty "name" is treated as bad data and
                            // shown as an error, and the token isn't stored.
                            if (!resultData.get("name").equals("")) {
                                Util.setToken(MainActivity.this, resultData.get("token"), resultData.getLong("token_expire"));
                                Util.isLogin = true;
                            } else {
                                message = "获取到的数据不正确";
                                mHandler.sendEmptyMessage(257);
                            }
                        } else {
                            message = resultData.msg;
                            mHandler.sendEmptyMessage(257);
                        }
                    }
                }).start();
            }
            else{
                Util.isLogin=true;
            }
        }
    }
    /**
     * Posts mode "getLoginInfo" with the user name and device id. On success it compares the
     * reply's ver_code with the skipped version and the installed version code. Example: server
     * 12, installed 10, verMiss "0" shows prompt 263; after Cancel, verMiss becomes "12" and later
     * checks stop early. A re-login code clears the token with expiry 0, sets isLogin to false and
     * shows the error.
     */
    public void checkVer(){
        String name =Util.getUserName(MainActivity.this);
        JSONObject root = new JSONObject();
        try {
            root.put("mode", "getLoginInfo");
            root.put("name", name);
            root.put("device", Util.getDeviceId(MainActivity.this));
            final String json = root.toString();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String str = Util.http_post(MainActivity.this, Util.URL_USER, json);
                    ResultData resultData=new ResultData(str);
                    if (resultData.code == ResultData.RESULT_CODE_OK) {
                        int ver=resultData.getInt("ver_code");
                        String verMiss=Util.getUserConfig(MainActivity.this,"verMiss","0",true);
                        if(verMiss.equals(""+ver)){
                            return;
                        }
                        if(ver>Util.getVersionCode(MainActivity.this)){
                            try{
                                // The 5-second wait runs on the worker thread, delaying only the
                                // update prompt.
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Message m=new Message();
                            m.what=263;
                            Bundle b=new Bundle();
                            b.putString("url", resultData.get("down_url"));
                            b.putInt("verCode", ver);
                            m.setData(b);
                            mHandler.sendMessage(m);
                        }
                    }else if(resultData.code ==ResultData.RESULT_CODE_RE_LOGIN) {
                        Util.setToken(MainActivity.this, "", 0);
                        Util.isLogin=false;
                        message = resultData.msg;
                        mHandler.sendEmptyMessage(257);
                    }
                }
            }).start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void checkPermission(){
        // If write access is missing, explains why and then requests both storage permissions with
        // code 21.
        if ( ActivityCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this).setTitle("提示").setMessage("我们将申请文件存储权限，用于缓冲数据以及保存您下载的文件").setNegativeButton("去授权",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                        // We don't have permission so prompt the user
                        ActivityCompat.requestPermissions(
                                MainActivity.this,
                                PERMISSIONS_STORAGE,
                                21
                        );
                }
            }).show();
        }
    }

    private class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    DownloadManager downloadManager = (DownloadManager)context. getSystemService(Context.DOWNLOAD_SERVICE);
                    if (downloadManager != null) {
                        downType= downloadManager.getMimeTypeForDownloadedFile(id);//通过downloadId查询下载的类型
                        downUri=downloadManager.getUriForDownloadedFile(id);//通过downloadId获取下载的地址
                    }
                    if (TextUtils.isEmpty(downType)) {
                        downType = "*/*";
                    }
                    String path = Util.getRealPathFromURI(MainActivity.this,downUri).toLowerCase();
                    if (path.endsWith(".apk")) {
                        downType = "application/vnd.android.package-archive";
                    }
                    Log.d("UriForDownloadedFile:{}", path + " | " + downUri);
                    if (downUri != null) {
                        Intent view = new Intent(Intent.ACTION_VIEW);
                        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Lets the app that handles ACTION_VIEW read the content URI.
                        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        view.setDataAndType( downUri, downType);
                        context.startActivity(view);
                    }
                }
            }
        }
    }

    /**
     * Returns true when the app is already exempt, when PowerManager is null, or when an exception
     * occurs. It returns false only after showing the dialog, whose button opens the exemption
     * request under code 102.
     */
    public boolean isIgnoreBatteryOption() {
        try{
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                boolean isIgnoring = pm.isIgnoringBatteryOptimizations(packageName);
                // 判断当前APP是否有加入电池优化的白名单，如果没有，弹出加入电池优化的白名单的设置对话框。
                if (!isIgnoring) {
                    new AlertDialog.Builder(this).setMessage("为了能正常在后台运行进行服务，请设置电池优化，允许本应用在后台运行，然后重试.").setTitle("提示")
                            .setNegativeButton("去授权", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                    intent.setData(Uri.parse("package:" + packageName));
                                    MainActivity.this.startActivityForResult(intent, 102);
                                }
                            }).show();
                    return false;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return true;
    }
    public void bindSet(View v){
        // Line numbering is applied again in onActivityResult under code 103.
        startActivityForResult(new Intent(this,SettingActivity.class),103);
    }
    public void checkAgree() {
        // The dialog can't be cancelled, and it keeps appearing on each start until
        // "app_dialog_agree" is "1". Declining closes the activity. The link text opens
        // UseAgreementActivity with quest=1.
        if (!Util.getConfig(MainActivity.this, "app_dialog_agree", "0").equals("1")) {
            View v = getLayoutInflater().inflate(R.layout.layout_agree_dialog, null, false);
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this);
            builder.setView(v);
            builder.setPositiveButton("同意并继续", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Util.setConfig(MainActivity.this, "app_dialog_agree", "1");
                }
            });
            builder.setNegativeButton("暂不使用", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setCancelable(false);
            builder.show();
            TextView tv_a = v.findViewById(R.id.dialog_agree);
            tv_a.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it=new Intent(MainActivity.this,UseAgreementActivity.class);
                    it.putExtra("quest",1);
                    startActivity(it);
                }
            });
        }
    }

    public void saveLocalScript() {
        // The ID is stored as a decimal string so that loadLocalScript's parseInt can read it
        // back.
        Util.setConfig(MainActivity.this,"script", Objects.requireNonNull(et_script.getText()).toString());
        Util.setConfig(MainActivity.this,"script_name",currScriptName);
        Util.setConfig(MainActivity.this,"script_notes",currScriptNotes);
        Util.setConfig(MainActivity.this,"script_id",""+currScriptID);
    }
    public void loadLocalScript(){
        String str=Util.getConfig(this,"script","");
        String name=Util.getConfig(this,"script_name","");
        int ID=Integer.parseInt(Util.getConfig(this,"script_id","0"));
        // Only a fully empty record (ID 0, no name, no text) gets the template. An unsaved script,
        // such as ID 0 with the name "* 新脚本", is restored as it was.
        if(ID==0&&name.equals("")&&str.equals("")){
            setCurrScript(0,"* 新脚本",getString(R.string.testScript),"");
        }else {
            setCurrScript(ID, name, str, Util.getConfig(this, "script_notes", ""));
        }
    }

    public void setLineNumber(){
        // "showLineNum" defaults to "1". The asset font is set only when numbering is on; turning
        // it off leaves whatever typeface was set before.
        boolean isLine=Util.getUserConfig(this, "showLineNum","1",true).equals("1");
        if(isLine) {
            Typeface typeface = Typeface.createFromAsset(getAssets(),
                    "fonts/MesloLGMDZ.ttf");
            et_script.setTypeface(typeface);
        }
        et_script.setShowLineNumber(isLine);
    }
    @Override
    protected void onDestroy() {
        // Saves the editor before teardown so that loadLocalScript can restore it on the next
        // onCreate.
        saveLocalScript();
        unregisterReceiver(receiver);
        SkAjService.setOnWindowStatusChanged(null);
        super.onDestroy();
    }


}
