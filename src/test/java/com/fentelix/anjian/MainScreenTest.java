/*
 * Exercises MainActivity's local behaviour: the first-start agreement dialog, the script editor's
 * syntax colouring and line-number padding, new and sample scripts, read-only mode, keeping the
 * current script across restarts, the ongoing notification and the download-complete receiver.
 * start builds and sets up a fresh MainActivity, and several tests start it twice so that settings
 * written by the first instance are read by the second. colourAt reads back the editor's
 * ForegroundColorSpans so colours can be checked character by character.
 */
package com.fentelix.anjian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ForegroundColorSpan;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class MainScreenTest extends AppTestBase {
    MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void agreementDialogOnFirstStartOnly() {
        // resetApp marks the agreement as accepted, so setting it back to 0 makes the dialog
        // appear on this start.
        Util.setConfig(CustomApplication.mApp, "app_dialog_agree", "0");
        MainActivity main = start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The agreement link inside the dialog opens UseAgreementActivity while the dialog stays
        // open.
        dialog.findViewById(R.id.dialog_agree).performClick();
        assertEquals(UseAgreementActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Accepting stores 1, so the next start shows no new dialog and the latest dialog is still
        // the old one.
        assertEquals("1", Util.getConfig(main, "app_dialog_agree", "0"));
        start();
        assertSame(dialog, ShadowDialog.getLatestDialog());

        Util.setConfig(main, "app_dialog_agree", "0");
        MainActivity refused = start();
        // Refusing the agreement finishes the activity.
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(refused.isFinishing());
    }

    @Test
    public void editorColoursScriptWithLineNumbers() {
        MainActivity main = start();
        CodeEditText et = main.et_script;
        // Offsets in this text: 0 is the t of tap, 4 the 1 of 10, 11 the second slash of the
        // comment, 16 the a of back, 26 the i of the quoted hi and 31 inside DISPLAY_WIDTH; tap
        // and back are expected to get different command colours.
        et.setText("tap 10,20 // x\nback\nlog \"hi\" DISPLAY_WIDTH\n");
        assertEquals(main.getColor(R.color.colorCodeCmd), colourAt(et, 0));
        assertEquals(main.getColor(R.color.colorCodeNumber), colourAt(et, 4));
        assertEquals(main.getColor(R.color.colorCodeNotes), colourAt(et, 11));
        assertEquals(main.getColor(R.color.colorCodeCmd2), colourAt(et, 16));
        assertEquals(main.getColor(R.color.colorCodeString), colourAt(et, 26));
        assertEquals(main.getColor(R.color.colorCodeConst), colourAt(et, 31));
        // With line numbers shown, the left padding is 140 pixels to leave room for them, and the
        // editor uses a non-default typeface.
        assertEquals(140, et.getPaddingLeft());
        assertNotEquals(android.graphics.Typeface.DEFAULT, et.getTypeface());

        // The user config is read when the activity starts, so a new instance is needed to see the
        // 20-pixel padding.
        Util.setUserConfig(main, "showLineNum", "0", true);
        assertEquals(20, start().et_script.getPaddingLeft());
    }

    /** The colour of the last span that covers the character at i, 0 for none. */
    static int colourAt(CodeEditText et, int i) {
        // getSpans returns every span overlapping the range from i to i+1, and the last one
        // returned wins when spans overlap.
        ForegroundColorSpan[] spans = et.getText().getSpans(i, i + 1, ForegroundColorSpan.class);
        return spans.length == 0 ? 0 : spans[spans.length - 1].getForegroundColor();
    }

    @Test
    public void colouringRules() {
        CodeEditText et = start().et_script;
        et.setText("tap 1");
        // Editing tap 1 into tapx must recolour the line, so tap without its following space loses
        // its command colour.
        et.getText().replace(3, 4, "x");
        assertEquals(0, colourAt(et, 0));
        et.setText("tapx\nlog \"a\\\"b\" c\n// last");
        // a type-0 name needs its space; an escaped quote does not end a string
        assertEquals(0, colourAt(et, 0));
        // Index 12 is the escaped quote inside the string and 15 the space after the closing
        // quote, which is left uncoloured.
        assertEquals(et.getContext().getColor(R.color.colorCodeString), colourAt(et, 12));
        assertEquals(0, colourAt(et, 15));
        // a comment on the last line, with no newline after it, is coloured too
        assertEquals(et.getContext().getColor(R.color.colorCodeNotes), colourAt(et, 18));
        BoerScriptCommand cmd = new BoerScriptCommand();
        // These asserts pin the command table: 35 entries, with break at index 15 having type 1
        // and index 14 having type 2.
        assertEquals(35, cmd.list.size());
        assertEquals("break", cmd.list.get(15).name);
        assertEquals(1, cmd.list.get(15).type);
        assertEquals(2, cmd.list.get(14).type);
    }

    @Test
    public void newScriptAndSample() {
        MainActivity main = start();
        // A click on New clears the editor and shows the unsaved new-script title; a long click
        // loads the sample script from resources.
        main.findViewById(R.id.main_btn_new).performClick();
        assertEquals("", main.et_script.getText().toString());
        assertEquals("* 新脚本", ((android.widget.TextView) main.findViewById(R.id.tv_script_name)).getText().toString());
        main.findViewById(R.id.main_btn_new).performLongClick();
        assertEquals(main.getString(R.string.testScript), main.et_script.getText().toString());
    }

    @Test
    public void readOnlyIsStoredAndRestored() throws Exception {
        MainActivity main = start();
        // Checking read-only makes the editor unfocusable and writes readOnly=1 to the user config
        // at once.
        main.switch_ro.setChecked(true);
        assertFalse(main.et_script.isFocusable());
        assertEquals("1", Util.getUserConfig(main, "readOnly", "0", true));
        MainActivity again = start();
        // The test waits 700 ms and drains the main looper before checking, so the new instance
        // restores read-only mode after setup rather than during it.
        Thread.sleep(700);
        ShadowLooper.idleMainLooper();
        assertTrue(again.switch_ro.isChecked());
        assertFalse(again.et_script.isFocusable());
    }

    @Test
    public void scriptKeptAcrossRestart() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // setCurrScript sets id, name, text and notes, and destroying the activity must keep them
        // so a fresh instance reloads text, id and notes.
        c.get().setCurrScript(5, "mine", "back\n", "note");
        c.pause().stop().destroy();
        MainActivity again = start();
        assertEquals("back\n", again.et_script.getText().toString());
        assertEquals(5, again.currScriptID);
        assertEquals("note", again.currScriptNotes);
    }

    @Test
    public void helpAndSettingsLineNumbers() {
        MainActivity main = start();
        main.openHelp(null);
        // openHelp starts a view of the help URL as intent data.
        assertEquals(Util.URL_HELP, shadowOf(main).getNextStartedActivity().getDataString());
        main.bindSet(null);
        SettingActivity set = opened(main, SettingActivity.class);
        ((Switch) set.findViewById(R.id.set_switch_line)).setChecked(false);
        set.finish();
        shadowOf(main).receiveResult(new Intent(main, SettingActivity.class), shadowOf(set).getResultCode(), null);
        assertEquals(20, main.et_script.getPaddingLeft());
    }

    @Test
    public void ongoingNotification() {
        MainActivity main = start();
        // MainActivity posts notification id 1 titled with the app name.
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(main.getString(R.string.app_name),
                shadowOf(nm).getNotification(1).extras.getString("android.title"));
    }

    @Test
    public void finishedDownloadIsOpened() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        final Uri file = Uri.parse("file:///sdcard/Download/anjian.apk");
        // A DownloadManager that knows only download 7; any other id gives a null URI.
        final DownloadManager dm = new DownloadManager(main) {
            @Override
            public Uri getUriForDownloadedFile(long id) {
                return id == 7 ? file : null;
            }

            @Override
            public String getMimeTypeForDownloadedFile(long id) {
                return "application/octet-stream";
            }
        };
        // The wrapper returns this DownloadManager for DOWNLOAD_SERVICE, so a receiver that looks
        // it up through the context it is given sees download 7.
        Context withDownload = new ContextWrapper(main) {
            @Override
            public Object getSystemService(String name) {
                return DOWNLOAD_SERVICE.equals(name) ? dm : super.getSystemService(name);
            }
        };
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L);
        // The receiver is found among the application's registered receivers by its filter action
        // and called directly rather than through a broadcast.
        for (ShadowApplication.Wrapper w : shadowOf(main.getApplication()).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) w.getBroadcastReceiver().onReceive(withDownload, done);
        }
        Intent view = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(file, view.getData());
        // The downloaded file is opened as an APK even though the manager reports a generic MIME
        // type.
        assertEquals("application/vnd.android.package-archive", view.getType());
        // After destroy, no receiver for download completion may remain registered.
        c.pause().stop().destroy();
        for (ShadowApplication.Wrapper w : shadowOf(main.getApplication()).getRegisteredReceivers()) {
            assertFalse(w.getIntentFilter().hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }
}
