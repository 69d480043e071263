/*
 * Drives the screens that talk to the server against the StubServer that startServer launches
 * before every test, with Util.URL_HOME pointed at it. Most tests first sign up through signedIn,
 * then save, list, select and delete scripts, or start MainActivity to trigger auto-login and the
 * version check, using waitUntil to let worker threads finish. Results from child screens are
 * handed back to MainActivity by hand through receiveResult. The last test checks ResultData
 * parsing and the handling of expired and rejected tokens.
 */
package com.fentelix.anjian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class ScriptServerTest extends AppTestBase {
    static final String NAME = "bob@example.com";

    @Before
    public void server() throws Exception {
        startServer();
    }

    /** Saves the editor's script through the save dialog, as a user does. */
    void save(MainActivity main, String name) {
        // save expects to be signed in, so that saveScript shows the name dialog at once instead
        // of opening the login screen.
        main.saveScript(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.save_et_name)).setText(name);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void saveScriptLoggingInFirst() {
        signedIn(NAME, "secret1");
        // Clearing the login flag and the stored login setting makes saveScript open LoginActivity
        // instead of the name dialog.
        Util.isLogin = false;
        Util.setConfig(CustomApplication.mApp, "login", "0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.et_script.setText("back\n");
        main.saveScript(null);
        LoginActivity login = opened(main, LoginActivity.class);
        login.et_phone.setText(NAME);
        login.et_pwd.setText("secret1");
        login.btn_ok.performClick();
        // Login completes on a worker thread, and the screen finishing marks success.
        waitUntil(login::isFinishing);
        // Handing the login result back to MainActivity makes it show the save dialog.
        shadowOf(main).receiveResult(new Intent(main, LoginActivity.class), shadowOf(login).getResultCode(), null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // An empty name keeps the dialog open and sets an error on the field.
        assertEquals("请填写脚本名称", ((EditText) dialog.findViewById(R.id.save_et_name)).getError());

        ((EditText) dialog.findViewById(R.id.save_et_name)).setText("回退");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // A successful save gives a positive currScriptID, shows a toast and puts the name in the
        // title.
        waitUntil(() -> main.currScriptID > 0);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals("回退", ((TextView) main.findViewById(R.id.tv_script_name)).getText().toString());
    }

    ScriptActivity list(Activity from) {
        ScriptActivity list = opened(from, ScriptActivity.class);
        // The list loads on a worker thread, so the test waits until it is non-empty.
        waitUntil(() -> list.scriptList.size() > 0);
        return list;
    }

    @Test
    public void openScriptAndList() {
        signedIn(NAME, "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.et_script.setText("home\n");
        save(main, "回家");
        waitUntil(() -> main.currScriptID > 0);

        main.bindScriptList(null);
        ScriptActivity list = list(main);
        // The system script comes first with the global icon and no mark, while the user's
        // just-saved script shows the edit mark.
        Map<String, Object> system = list.scriptList.get(0), mine = list.scriptList.get(1);
        assertEquals("点击示例 [系统]", system.get("name"));
        assertEquals(R.drawable.script_global, system.get("icon"));
        assertEquals(R.drawable.script, mine.get("icon"));
        assertEquals("✎", mine.get("pick"));
        assertEquals("", system.get("pick"));

        shadowOf(list.listView).performItemClick(0);
        assertTrue(list.isFinishing());
        Intent picked = shadowOf(list).getResultIntent();
        // Picking the system script returns ID 0, and MainActivity loads its text with
        // currScriptID 0.
        assertEquals(0, picked.getIntExtra("ID", -1));
        shadowOf(main).receiveResult(new Intent(main, ScriptActivity.class), shadowOf(list).getResultCode(), picked);
        assertEquals("log \"点击\"\ntap 100,200\n", main.et_script.getText().toString());
        assertEquals(0, main.currScriptID);
        main.bindScriptList(null);
        // After the system script is loaded, it carries the mark, so the mark follows the script
        // in the editor rather than ownership.
        assertEquals("✎", list(main).scriptList.get(0).get("pick"));
    }

    @Test
    public void selectAndDeleteScripts() {
        signedIn(NAME, "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String name : new String[]{"一", "二"}) {
            // Resetting to id 0 before each save makes both names end up as separate entries,
            // giving three with the system script.
            main.setCurrScript(0, "", "back\n", "");
            save(main, name);
            waitUntil(() -> main.currScriptID > 0);
        }
        main.bindScriptList(null);
        ScriptActivity list = list(main);
        assertEquals(3, list.scriptList.size());
        // A long click enters selection mode, shows the tools bar and checks that item; short
        // clicks then toggle items.
        list.listView.getOnItemLongClickListener().onItemLongClick(list.listView, null, 1, 1);
        assertEquals(View.VISIBLE, list.tools.getVisibility());
        assertEquals(true, list.scriptList.get(1).get("checked"));
        shadowOf(list.listView).performItemClick(1);
        assertEquals(false, list.scriptList.get(1).get("checked"));
        shadowOf(list.listView).performItemClick(0);
        // The system script cannot be selected.
        assertEquals("不能选择系统脚本", ShadowToast.getTextOfLatestToast());
        // Select all skips the system script, leaving exactly the two user scripts checked.
        list.onPickAll(null);
        assertEquals(false, list.scriptList.get(0).get("checked"));
        assertEquals(2, ScriptActivity.getCheckItem(list.scriptList).size());

        list.onDelete(null);
        assertEquals("是否要删除2个选中的脚本?", dialogMessage());
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Deletion is awaited until only the system script, uid 0, is left and selection mode has
        // ended.
        waitUntil(() -> list.scriptList.size() == 1 && !list.select);
        assertEquals(0, list.scriptList.get(0).get("uid"));

        list.listView.getOnItemLongClickListener().onItemLongClick(list.listView, null, 0, 0);
        // In selection mode Back is consumed to leave selection mode, so the screen stays open.
        assertTrue(list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(list.select);
        assertEquals(View.GONE, list.tools.getVisibility());
        assertFalse(list.isFinishing());
    }

    @Test
    public void autoLoginAndVersionCheckAtStart() {
        signedIn(NAME, "secret1");
        Util.isLogin = false;
        // Clearing the token with the login flag off makes MainActivity log in again with the
        // saved account at start.
        Util.setToken(CustomApplication.mApp, "", 0);
        // A higher server version code brings up an update dialog, whose positive button stores
        // that version under verMiss.
        server.verCode = 2;
        Dialog before = ShadowDialog.getLatestDialog();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> Util.isLogin);
        assertNotEquals("", Util.getToken(main));
        click(newDialog(before), DialogInterface.BUTTON_POSITIVE);
        assertEquals("2", Util.getUserConfig(main, "verMiss", "", true));

        // A token still valid locally but rejected by the server brings up the re-login message,
        // and the app then clears the token and the login flag.
        Util.setToken(main, "stale-token", System.currentTimeMillis() / 1000 + 60);
        before = ShadowDialog.getLatestDialog();
        Robolectric.buildActivity(MainActivity.class).setup();
        newDialog(before);
        assertEquals("登录已失效，请重新登录", dialogMessage());
        assertEquals("", Util.getToken(main));
        assertFalse(Util.isLogin);
    }

    @Test
    public void resultDataAndToken() {
        // Data fields that are JSON null read as an empty string or the given default, and a
        // missing int reads as 0.
        ResultData r = new ResultData("{\"code\":\"1\",\"msg\":\"m\",\"data\":{\"a\":null,\"n\":5}}");
        assertEquals(ResultData.RESULT_CODE_OK, r.code);
        assertEquals("", r.get("a"));
        assertEquals("d", r.get("a", "d"));
        assertEquals(5, r.getInt("n"));
        assertEquals(0, r.getInt("none"));
        // Empty or non-JSON replies get code 28001.
        assertEquals(28001, new ResultData("").code);
        assertEquals(28001, new ResultData("<html>").code);
        assertEquals("", new ResultData("{\"code\":0}").get("a"));
        // A data value that is null or an array still leaves code and msg parsed.
        for (String data : new String[]{"null", "[1]"}) {
            ResultData d = new ResultData("{\"code\":1,\"msg\":\"m\",\"data\":" + data + "}");
            assertEquals(1, d.code);
            assertEquals("m", d.msg);
        }

        // A token whose expiry time has passed reads back as empty.
        Util.setToken(CustomApplication.mApp, "t", System.currentTimeMillis() / 1000 - 1);
        assertEquals("", Util.getToken(CustomApplication.mApp));
        Util.isLogin = true;
        ScriptActivity list = Robolectric.buildActivity(ScriptActivity.class).setup().get();
        // ScriptActivity's own request without a valid token shows the re-login dialog, and the
        // same request made directly returns RESULT_CODE_RE_LOGIN.
        newDialog(null);
        assertEquals(ResultData.RESULT_CODE_RE_LOGIN, new ResultData(
                Util.http_post(list, Util.URL_DATA, Util.getCmdJson("getScriptList"))).code);
        assertEquals("登录已失效，请重新登录", dialogMessage());
    }
}
