/*
 * Shows the user's scripts from the server in a list and returns the tapped one to the caller
 * through the activity result. A long press enters selection mode, where user-owned rows (uid
 * above 0) can be checked, all picked at once, and the checked ones deleted after a confirmation.
 * Loading and deleting run on new threads and report to mHandler. scriptList is only changed
 * inside the handler or on the main thread, where the adapter reads it. When no one is logged in,
 * LoginActivity is started first, and the list loads only after it returns RESULT_OK.
 */
package com.fentelix.anjian;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScriptActivity extends AppCompatActivity {
    ProgressBar pb;
    LinearLayout btn_delete;
    Button img_delete;
    TextView tv_delete;
    String message = "";
    ListView listView;
    LinearLayout tools;
    /**
     * True in selection mode: item taps toggle checks instead of opening, checkboxes are shown,
     * and Back leaves the mode.
     */
    boolean select;
    /**
     * One map per row with keys ID, uid, icon, name, notes, script and pick; checked is added to
     * every row when selection mode starts.
     */
    List<Map<String, Object>> scriptList = new ArrayList<>();
    private SimpleAdapter sim_adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_script);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        tools = findViewById(R.id.script_tool);
        tools.setVisibility(View.GONE);
        btn_delete=findViewById(R.id.script_btn_del);
        img_delete=findViewById(R.id.v_btn_del_img);
        tv_delete=findViewById(R.id.v_btn_del_title);
        pb = findViewById(R.id.script_pb);
        listView = findViewById(R.id.script_list);
        // Each key in from is bound to the view at the same index in to, so checked drives the
        // checkbox and pick drives the edit mark.
        String[] from = {"name", "notes", "checked", "icon", "pick"};
        int[] to = {R.id.is_title, R.id.is_notes, R.id.is_cb, R.id.is_icon, R.id.is_pick};
        sim_adapter = new SimpleAdapter(this, scriptList, R.layout.item_script, from, to);

        sim_adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                // Returning false lets SimpleAdapter still bind the value itself; the binder only
                // adds visibility based on the mode.
                if (view instanceof CheckBox) {
                    if (select) {
                        view.setVisibility(View.VISIBLE);
                    } else view.setVisibility(View.GONE);
                }
                return false;
            }
        });
        listView.setAdapter(sim_adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (select) {
                    // uid 0 marks a system script, which cannot be checked or deleted.
                    if((int)scriptList.get(position).get("uid")>0) {
                        scriptList.get(position).put("checked", !(boolean) scriptList.get(position).get("checked"));
                        boolean btnEnable=false;
                        // Scans for any checked row after the toggle, stopping at the first one
                        // found.
                        for(Map<String, Object> item:scriptList){
                            if ((boolean) item.get("checked")) {
                                btnEnable=true;
                                break;
                            }
                        }
                        // The argument is the inverse of any row being checked: one checked row
                        // gives false, which makes the delete button clickable.
                        setBtnEnable(!btnEnable);
                        // 256 with no list attached only redraws the rows.
                        mHandler.sendEmptyMessage(256);
                    } else
                        Toast.makeText(ScriptActivity.this, "不能选择系统脚本", Toast.LENGTH_SHORT).show();
                } else openScript(position);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Each long press starts from a clean selection: all checks are cleared, then the
                // pressed row is checked if it is user-owned.
                select = true;
                for (Map<String, Object> item : scriptList) {
                    item.put("checked", false);
                }
                if((int)scriptList.get(position).get("uid")>0) {
                    scriptList.get(position).put("checked", true);
                    setBtnEnable(false);
                }else setBtnEnable(true);
                tools.setVisibility(View.VISIBLE);

                mHandler.sendEmptyMessage(256);

                // Returning true consumes the press so the click listener does not also run.
                return true;
            }
        });

        // Request code 11 is matched in onActivityResult.
        if (Util.isLogin) getScriptList();
        else startActivityForResult(new Intent(this, LoginActivity.class), 11);
    }

    /**
     * Receives true when nothing is checked: the delete area is then not clickable, the image is
     * enabled and the title takes colorEnable; false reverses all three.
     */
    public void setBtnEnable(boolean enable){
        btn_delete.setClickable(!enable);
        img_delete.setEnabled(enable);
        if(enable)tv_delete.setTextColor(ContextCompat.getColor(this, R.color.colorEnable));
        else tv_delete.setTextColor(ContextCompat.getColor(this, R.color.colorSetText));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled login leaves the list empty.
        if (requestCode == 11 && resultCode == RESULT_OK) {
            getScriptList();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void getScriptList() {
        // The rows are cleared before the request, so a failed load leaves the list empty. The
        // list is only changed on the main thread, where the ListView reads it.
        scriptList.clear();
        sim_adapter.notifyDataSetChanged();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Sent from the worker, but the handler shows the progress bar on the main thread.
                mHandler.sendEmptyMessage(258);
                String jsonStr = Util.getCmdJson("getScriptList");
                // Blocking call; a null or empty reply makes d.code fail the check below.
                String result = Util.http_post(ScriptActivity.this, Util.URL_DATA, jsonStr);
                // Hidden once the reply arrives, whatever the outcome.
                mHandler.sendEmptyMessage(259);
                ResultData d = new ResultData(result);
                if (d.code == ResultData.RESULT_CODE_OK) {
                    JSONArray list = d.getJsonArr("list");
                    // ID of the script last opened through openScript, stored as text; 0 when none
                    // is stored.
                    int pick_id=Integer.parseInt(Util.getUserConfig(ScriptActivity.this,"pick_script","0",false));
                    if (list != null) {
                        List<Map<String, Object>> rows = new ArrayList<>();
                        for (int i = 0; i < list.length(); i++) {
                            Map<String, Object> item = new HashMap<>();
                            // On a JSONException the row is still added, holding only the keys put
                            // before the failure.
                            try {
                                JSONObject script = list.getJSONObject(i);
                                int uid=script.getInt("uid");
                                int icon=R.drawable.script;
                                // A uid of 0 gives the system icon here and a name suffix below.
                                if(uid==0)icon=R.drawable.script_global;
                                item.put("ID", script.getInt("ID"));
                                item.put("uid",uid);
                                item.put("icon",icon);
                                String sname=script.getString("name");
                                if(uid==0)sname+=" [系统]";
                                item.put("name", sname);
                                item.put("notes", script.getString("notes"));
                                item.put("script", script.getString("script"));
                                String pick="";
                                // Marks the row whose ID matches the last opened script.
                                if(script.getInt("ID")==pick_id) pick="✎";
                                item.put("pick", pick);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            rows.add(item);
                        }
                        Log.d("AnJian_LOG", "listSize:" + rows.size());
                        // Rows are built in a separate list and handed over as msg.obj, so the
                        // handler appends them on the main thread.
                        mHandler.obtainMessage(256, rows).sendToTarget();
                    } else {
                        message = "获取数据出错";
                        mHandler.sendEmptyMessage(257);

                    }
                } else {
                    message = d.msg;
                    mHandler.sendEmptyMessage(257);
                }
            }
        }).start();
    }

    /**
     * Saves the row's ID as the last opened script, puts the row's fields on the launching intent
     * and returns that intent as the result. System rows are returned with ID 0: a row with uid 0
     * and ID 7 stores 7 as the pick but sends 0.
     */
    public void openScript(int position) {
        Map<String, Object> item = scriptList.get(position);
        int uid = (int) item.get("uid");
        int ID = (int) item.get("ID");
        String name = Objects.requireNonNull(item.get("name")).toString();
        String script = Objects.requireNonNull(item.get("script")).toString();
        String notes = Objects.requireNonNull(item.get("notes")).toString();

        Util.setUserConfig(ScriptActivity.this, "pick_script", ID+"", false);
        // The launching intent itself is reused as the result data.
        Intent intent = getIntent();
        intent.putExtra("ID", uid<=0?0:ID);
        intent.putExtra("name", name);
        intent.putExtra("script", script);
        intent.putExtra("notes", notes);
        setResult(RESULT_OK, intent);
        finish();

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
     * Checks every user-owned row and leaves system rows alone; when there are none,
     * setBtnEnable(true) keeps deletion off.
     */
    public void onPickAll(View view) {
        if(!select)return;
        boolean btnEnable=false;
        for(Map<String, Object> item:scriptList){
            if((int)item.get("uid")>0){
                item.put("checked",true);
                btnEnable=true;
            }
        }
        setBtnEnable(!btnEnable);
        mHandler.sendEmptyMessage(256);
    }

    public void onDelete(View view) {
        // Nothing happens when no row is checked; otherwise the dialog states the count.
        final ArrayList<Integer> ids = getCheckItem(scriptList);
        if (ids.size() > 0) {
            new AlertDialog.Builder(this).setTitle("提示").setMessage("是否要删除" + ids.size() + "个选中的脚本?")
                    .setIcon(android.R.drawable.ic_menu_help)
                    .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteScript(ids);
                        }
                    }).setNegativeButton("取消", null).show();
        }
    }

    /**
     * Every row must hold a checked value, which the long press adds, since a missing one cannot
     * be cast to boolean.
     */
    static ArrayList<Integer> getCheckItem(List<Map<String, Object>> list) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (Map<String, Object> item : list) {
            if ((boolean) item.get("checked")) {
                ids.add((int) item.get("ID"));
            }
        }
        return ids;
    }

    public void deleteScript(ArrayList<Integer> ids) {
        // Joins the IDs with commas, so 3, 8 and 15 become 3,8,15; the trailing comma is trimmed,
        // and an empty list gives an empty string.
        StringBuilder sbIDs = new StringBuilder();
        for (Integer ID : ids) sbIDs.append(ID).append(",");
        String strIDs = sbIDs.toString();
        if (strIDs.endsWith(",")) strIDs = strIDs.substring(0, strIDs.length() - 1);
        final String finalStrIDs = strIDs;
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("mode", "deleteScript");
                    json.put("ids", finalStrIDs);
                    String jsonStr = json.toString();
                    String result = Util.http_post(ScriptActivity.this, Util.URL_DATA, jsonStr);
                    ResultData d = new ResultData(result);
                    if (d.code == ResultData.RESULT_CODE_OK) {
                        // 260 leaves selection mode and reloads, and the result is set to
                        // RESULT_OK with the launching intent.
                        mHandler.sendEmptyMessage(260);
                        ScriptActivity.this.setResult(RESULT_OK,ScriptActivity.this.getIntent());
                    } else {
                        message = d.msg;
                        mHandler.sendEmptyMessage(257);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first leaves selection mode; only a second Back reaches the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && select) {
            cancelCheck();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Leaves selection mode and redraws so the checkboxes hide; check values stay in the rows
     * until the next long press or reload.
     */
    public void cancelCheck() {
        if (select) {
            select = false;
            tools.setVisibility(View.GONE);
            mHandler.sendEmptyMessage(256);
        }
    }

    /**
     * Runs on the main thread, where the list, adapter and views are updated; the worker threads
     * only send codes 256 to 260.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 258://显示进度条
                    pb.setVisibility(View.VISIBLE);
                    break;
                case 259://隐藏进度条
                    pb.setVisibility(View.GONE);
                    break;
                case 260://删除成功后退出选择并刷新列表
                    cancelCheck();
                    // Reloading clears the rows first, so deleted scripts drop out.
                    getScriptList();
                    break;
                case 256://刷新列表显示
                    // Rows are appended, relying on getScriptList having cleared the list before
                    // the request.
                    if (msg.obj != null) scriptList.addAll((List<Map<String, Object>>) msg.obj);
                    sim_adapter.notifyDataSetChanged();
                    break;
                case 257://显示错误信息
                    new AlertDialog.Builder(ScriptActivity.this).setTitle("提示")
                            .setMessage(message).setPositiveButton(R.string.ok, null).show();
                    break;
                default:
                    break;
            }
        }
    };
}
