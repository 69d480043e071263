package com.fentelix.anjian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import stubs.StubServer;

/** Resets the app's static state; starts the server stand-in for the tests that need it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String HOME = Util.URL_HOME;
    StubServer server;

    @Before
    public void resetApp() {
        Util.isLogin = false;
        Util.user = null;
        Util.URL_HOME = HOME;
        SkAjService.mService = null;
        Util.setConfig(CustomApplication.mApp, "app_dialog_agree", "1");
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    void startServer() throws Exception {
        server = new StubServer(0);
        server.start();
        Util.URL_HOME = "http://127.0.0.1:" + server.getPort();
    }

    /** Runs the main looper until the worker threads have brought about the condition. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Opens the screen that `from` started, as the system would. */
    static <T extends Activity> T opened(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Clicks a dialog's button, as a user does. */
    static void click(Dialog dialog, int which) {
        if (dialog instanceof android.app.AlertDialog) ((android.app.AlertDialog) dialog).getButton(which).performClick();
        else ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits for a dialog, not a progress spinner, other than `before` to show. */
    static Dialog newDialog(Dialog before) {
        waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    /** Signs up on the stand-in through RegActivity and keeps the account for auto-login. */
    RegActivity signedIn(String name, String pwd) {
        RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
        reg.et_phone.setText(name);
        reg.et_pwd.setText(pwd);
        Dialog before = ShadowDialog.getLatestDialog();
        reg.btn_ok.performClick();
        click(newDialog(before), DialogInterface.BUTTON_POSITIVE);
        return reg;
    }

    /** The message of the latest dialog, of either kind. */
    static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof android.app.AlertDialog) return shadowOf((android.app.AlertDialog) d).getMessage().toString();
        return ((android.widget.TextView) d.findViewById(android.R.id.message)).getText().toString();
    }
}
