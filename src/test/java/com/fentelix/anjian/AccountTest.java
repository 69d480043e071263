package com.fentelix.anjian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {
    static final String NAME = "ann@example.com";

    @Before
    public void server() throws Exception {
        startServer();
    }

    LoginActivity login(String name, String pwd, boolean remember) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.et_phone.setText(name);
        login.et_pwd.setText(pwd);
        login.aSwitch.setChecked(remember);
        login.btn_ok.performClick();
        return login;
    }

    @Test
    public void loginChecksAndRemember() {
        signedIn(NAME, "secret1");
        Util.isLogin = false;
        assertEquals("请填写您的E-Mail", login("", "x", true).et_phone.getError());
        assertEquals("E-Mail格式不正确", login("ann@", "x", true).et_phone.getError());
        assertEquals("请填写密码", login(NAME, "", true).et_pwd.getError());

        Dialog before = ShadowDialog.getLatestDialog();
        login(NAME, "wrong1", true);
        newDialog(before);
        assertEquals("E-Mail或密码不正确", dialogMessage());
        assertFalse(Util.isLogin);

        LoginActivity ok = login(NAME, "secret1", false);
        waitUntil(ok::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(ok).getResultCode());
        assertTrue(Util.isLogin);
        assertEquals("0", Util.getConfig(ok, "login", ""));
        assertEquals("", Util.getUserName(ok));

        waitUntil(login(NAME, "secret1", true)::isFinishing);
        assertEquals("1", Util.getConfig(ok, "login", ""));
        assertEquals(NAME, Util.getUserName(ok));
        assertEquals("secret1", Util.getUserPWD(ok));
    }

    @Test
    public void register() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.onTip(null);
        RegActivity reg = opened(login, RegActivity.class);
        reg.et_phone.setText(NAME);
        reg.et_pwd.setText("abcd");
        reg.btn_ok.performClick();
        assertEquals("密码长度不能小于5个字符", reg.et_pwd.getError());

        reg.et_phone.setText("123");
        reg.btn_sms.performClick();
        assertEquals("手机号码格式不正确", reg.et_phone.getError());
        reg.et_phone.setText("13800000000");
        reg.btn_sms.performClick();
        waitUntil(() -> "验证码已发出".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(server.lastCode("sms", "13800000000"));
        assertFalse(reg.btn_sms.isEnabled());

        RegActivity done = signedIn(NAME, "secret1");
        assertTrue(done.isFinishing());
        for (ShadowLog.LogItem l : ShadowLog.getLogs()) assertFalse(l.msg, l.msg.contains(Util.getToken(done)));
        assertTrue(Util.isLogin);
        assertEquals(NAME, Util.getUserName(done));
        assertEquals("1", Util.getConfig(done, "login", ""));
        shadowOf(login).receiveResult(new Intent(login, RegActivity.class), Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());

        Dialog before = ShadowDialog.getLatestDialog();
        RegActivity again = Robolectric.buildActivity(RegActivity.class).setup().get();
        again.et_phone.setText(NAME);
        again.et_pwd.setText("other12");
        again.btn_ok.performClick();
        newDialog(before);
        assertEquals("该E-Mail已注册", dialogMessage());

        Util.URL_HOME += "/none";
        again.et_phone.setText("13800000000");
        again.btn_sms.performClick();
        newDialog(ShadowDialog.getLatestDialog());
        assertEquals("读取数据失败", dialogMessage());
        assertTrue(again.btn_sms.isEnabled());
    }

    @Test
    public void resetPassword() {
        signedIn(NAME, "secret1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.getPass(null);
        GetPassActivity get = opened(login, GetPassActivity.class);
        get.et_phone.setText("nobody@example.com");
        get.btn_sms.performClick();
        newDialog(ShadowDialog.getLatestDialog());
        assertEquals("该E-Mail未注册", dialogMessage());
        assertTrue(get.btn_sms.isEnabled());
        get.et_phone.setText(NAME);
        get.btn_sms.performClick();
        waitUntil(() -> "验证码已发出".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(get.btn_sms.getText().toString().endsWith("s"));
        String code = server.lastCode("mailCodeGetPass", NAME);

        get.et_pwd.setText("newpass");
        get.et_sms.setText("000000".equals(code) ? "111111" : "000000");
        Dialog before = ShadowDialog.getLatestDialog();
        get.btn_ok.performClick();
        before = newDialog(before);
        assertEquals("验证码不正确", dialogMessage());

        get.et_sms.setText(code);
        get.btn_ok.performClick();
        newDialog(before);
        assertEquals("密码设置成功", dialogMessage());
        assertEquals("", Util.getUserName(get));
        assertEquals("0", Util.getConfig(get, "login", ""));
        assertEquals(1, new ResultData(Util.http_post(get, Util.URL_USER, Util.getLoginJson(get, NAME, "newpass"))).code);
    }

    @Test
    public void deleteAccount() {
        signedIn(NAME, "secret1");
        SettingActivity set = Robolectric.buildActivity(SettingActivity.class).setup().get();
        set.findViewById(R.id.layout_un).performClick();
        UnUserActivity un = opened(set, UnUserActivity.class);
        un.btn.performClick();
        Dialog before = ShadowDialog.getLatestDialog();
        click(before, DialogInterface.BUTTON_NEGATIVE);
        waitUntil(() -> un.layout2.getVisibility() == View.VISIBLE);
        assertTrue(un.tv_tips2.getText().toString().contains(NAME));

        un.et_code.setText(server.lastCode("mailCodeUnUser", NAME));
        un.btn.performClick();
        newDialog(before);
        assertEquals("您已成功注销账号，您将不能再使用当前账号登录.", dialogMessage());
        assertFalse(Util.isLogin);
        assertEquals("", Util.getToken(un));
        assertEquals("E-Mail或密码不正确", new ResultData(
                Util.http_post(un, Util.URL_USER, Util.getLoginJson(un, NAME, "secret1"))).msg);
    }

    @Test
    public void settingsLogoutAndUpdate() {
        signedIn(NAME, "secret1");
        SettingActivity set = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(NAME, ((TextView) set.findViewById(R.id.set_tv_user)).getText().toString());
        set.findViewById(R.id.layout_logout).performClick();
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(Util.isLogin);
        assertEquals(View.VISIBLE, set.findViewById(R.id.layout_login).getVisibility());
        assertEquals(View.GONE, set.findViewById(R.id.layout_un).getVisibility());
        assertEquals("", Util.getUserName(set));

        Dialog before = ShadowDialog.getLatestDialog();
        set.onUpdate(null);
        before = newDialog(before);
        assertEquals("您当前所用的就是最新版本", dialogMessage());

        server.verCode = 2;
        set.onUpdate(null);
        click(newDialog(before), DialogInterface.BUTTON_NEGATIVE);
        DownloadManager dm = (DownloadManager) set.getSystemService(Context.DOWNLOAD_SERVICE);
        android.database.Cursor c = dm.query(new DownloadManager.Query());
        String uri = null;
        while (c.moveToNext()) uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
        assertEquals(server.downUrl, uri);
    }
}
