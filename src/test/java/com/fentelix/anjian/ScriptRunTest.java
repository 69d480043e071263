/*
 * Runs scripts through BoerScript against a connected SkAjService and checks their effects:
 * gestures, global actions, accessibility node actions, started apps and lines written under the
 * AnJian_LOG tag. connectService builds the service before every test, and run executes a script
 * on the test thread and returns the whole log so far, so tests clear ShadowLog between runs.
 * mainReadyToRun grants the overlay permission and battery-optimisation exemption that
 * MainActivity checks before running, and runRefusals withdraws them one at a time. windows
 * narrows the window manager's views to the service's floating log windows.
 */
package com.fentelix.anjian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScriptRunTest extends AppTestBase {
    SkAjService service;

    @Before
    public void connectService() {
        // onServiceConnected is called by hand so the service is in its connected state before any
        // script runs.
        service = Robolectric.setupService(SkAjService.class);
        service.onServiceConnected();
    }

    /** The run log so far. */
    static List<String> log() {
        List<String> lines = new ArrayList<>();
        // Keeps only the message text of each entry under the log tag, in order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnJian_LOG")) lines.add(item.msg);
        return lines;
    }

    List<String> run(String script) {
        // The log is read as soon as run returns, so these tests rely on run finishing the whole
        // script on the calling thread.
        new BoerScript(service, script).run();
        return log();
    }

    /** The service's floating windows on screen. */
    List<View> windows() {
        List<View> windows = new ArrayList<>();
        // Only views containing window_tv_log count, so any other window the service adds is
        // ignored.
        for (View v : ((ShadowWindowManagerImpl) shadowOf((WindowManager) service.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (v.findViewById(R.id.window_tv_log) != null) windows.add(v);
        }
        return windows;
    }

    MainActivity mainReadyToRun() {
        // Grants the overlay permission and the battery-optimisation exemption so bindRunScript
        // passes its checks.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf((PowerManager) main.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(main.getPackageName(), true);
        return main;
    }

    @Test
    public void runScriptFromMainScreen() {
        MainActivity main = mainReadyToRun();
        // for 2 repeats the tap twice and the swipe adds one more, giving three gestures; back is
        // the only global action.
        main.et_script.setText("log \"开始\"\nfor 2\ntap 100,200\nnext\nswipe 10,20,300,400,500\nback\n");
        main.findViewById(R.id.main_btn_run).performClick();
        // The run button starts the script away from the test thread, so waitUntil drains the main
        // looper until the service stops running.
        waitUntil(() -> !service.isRunning());
        assertEquals(3, shadowOf(service).getGesturesDispatched().size());
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());
        assertEquals(Arrays.asList("开始"), log());
        // The logged line also appears in the floating window.
        TextView line = windows().get(0).findViewById(R.id.window_tv_log);
        assertEquals("开始", line.getText().toString());
    }

    @Test
    public void runRefusals() {
        MainActivity main = mainReadyToRun();
        // Refusals are checked in turn: empty script, service not connected, battery optimisation
        // still on, overlay permission missing.
        main.et_script.setText("");
        main.bindRunScript(null);
        assertEquals(main.getString(R.string.script_null), ShadowToast.getTextOfLatestToast());

        SkAjService.mService = null;
        main.bindRunScript(null);
        assertEquals(main.getString(R.string.script_tips_run_service), dialogMessage());
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the service setup help page with a token parameter appended.
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith(Util.URL_HELP_SET + "&token="));

        shadowOf((PowerManager) main.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(main.getPackageName(), false);
        main.bindRunScript(null);
        // With battery optimisation active, the negative button of the dialog leads to the system
        // exemption request.
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(main).getNextStartedActivity().getAction());

        ShadowSettings.setCanDrawOverlays(false);
        main.bindRunScript(null);
        // Missing overlay permission starts the overlay settings screen for a result.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        assertEquals(Arrays.asList("x", "第2行：参数：a 不正确"), run("log x\ntap a,b\nback"));
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());
    }

    @Test
    public void windowSwitchFollowsWindow() {
        MainActivity main = mainReadyToRun();
        // onResume shows one floating window while the window switch is on.
        main.onResume();
        assertEquals(1, windows().size());
        main.switch_window.setChecked(false);
        assertEquals(0, windows().size());
        assertEquals("1", Util.getConfig(main, "window", ""));
        main.switch_window.setChecked(true);
        // The window's own hide button also unchecks the switch on the main screen and removes the
        // window.
        windows().get(0).findViewById(R.id.window_btn_hide).performClick();
        assertFalse(main.switch_window.isChecked());
        assertEquals(0, windows().size());
    }

    @Test
    public void parameterSplitting() throws Exception {
        BoerScript boer = new BoerScript(service, "");
        // Commas inside quotes do not split, spaces around unquoted values are trimmed,
        // getStringOrigin keeps the quotes and getString strips them.
        BoerScriptParameter p = new BoerScriptParameter(boer, "\"a,b\", 3 ,\"c\"");
        assertEquals(3, p.size());
        assertEquals("a,b", p.getString(0));
        assertEquals(3, p.getInt(1));
        assertEquals("\"c\"", p.getStringOrigin(2));
        // An index past the end gives an empty string instead of throwing.
        assertEquals("", p.getString(5));
        assertEquals(0, new BoerScriptParameter(boer, "").size());
        // An unterminated quote makes the constructor throw.
        assertThrows(Exception.class, () -> new BoerScriptParameter(boer, "\"a,b"));
        // Escaped quotes inside a quoted parameter come back unescaped.
        assertEquals("say \"hi\"", new BoerScriptParameter(boer, "\"say \\\"hi\\\"\"").getString(0));
    }

    @Test
    public void values() throws Exception {
        BoerScript boer = new BoerScript(service, "");
        int width = service.getResources().getDisplayMetrics().widthPixels;
        // DISPLAY_WIDTH resolves to the display width in pixels, while an unknown name comes back
        // as itself.
        assertEquals(width, boer.getInt("DISPLAY_WIDTH"));
        assertEquals("" + width, boer.getString("DISPLAY_WIDTH"));
        assertEquals("plain", boer.getString("plain"));
        // getInt rejects 1.5, and getBoolean rejects yes but accepts true.
        assertThrows(Exception.class, () -> boer.getInt("1.5"));
        assertThrows(Exception.class, () -> boer.getBoolean("yes"));
        assertTrue(boer.getBoolean("true"));
        // appearNumber counts occurrences, so the text a"b"c holds two quotes.
        assertEquals(2, boer.appearNumber("a\"b\"c", "\""));
        // random num,7,7 sets num to 7; in unquoted log text names are replaced by their values,
        // while quoted text is logged as written.
        assertEquals(Arrays.asList("w=" + width + " v=7", "num"),
                run("random num,7,7\nlog w=DISPLAY_WIDTH v=num\nlog \"num\""));
    }

    @Test
    public void blocks() {
        // Trace: for 2 runs the if body twice, logging a twice; r is 1, so the inner loop hits
        // continue and never is skipped; for 5 breaks after one f; while breaks after one w;
        // comments and blank lines are ignored; if false takes the else branch.
        assertEquals(Arrays.asList("a", "a", "f", "w", "no", "end"), run("for 2\nif true\nlog a\nelse\nlog b\nendIf\n"
                + "random r,1,1\nfor r\ncontinue\nlog never\nnext\nnext\nfor 5\nlog f\nbreak\nnext\n"
                + "while true\nlog w\nbreak\nwend\n// comment\n\nif false\nlog yes\nelse\nlog no\nendIf\nlog end"));
        ShadowLog.clear();
        // Block errors are reported on the line where the block opens.
        assertEquals(Arrays.asList("第1行：for 缺少结束语句"), run("for 2\nlog x"));
        ShadowLog.clear();
        assertEquals(Arrays.asList("第2行：未知指令：jump"), run("log x\njump 3"));
        ShadowLog.clear();
        assertEquals(Arrays.asList("第1行：next 没有对应的 for"), run("next"));
    }

    @Test
    public void findersAndAppCommands() throws Exception {
        // Installs a package with a label and a launcher activity so setAppName can find it by
        // label and runApp can start it.
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.example.game";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        pkg.applicationInfo.name = "Game";
        pkg.applicationInfo.nonLocalizedLabel = "小游戏";
        shadowOf(service.getPackageManager()).installPackage(pkg);
        ComponentName launcher = new ComponentName(pkg.packageName, "com.example.game.Main");
        shadowOf(service.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(service.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        // Node tree: root holds a clickable button whose child is the text label, plus a clickable
        // field with a view id; tapByText finds the label, but the click lands on its clickable
        // parent.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(pkg.packageName);
        AccessibilityNodeInfo button = AccessibilityNodeInfo.obtain();
        button.setClickable(true);
        AccessibilityNodeInfo label = AccessibilityNodeInfo.obtain();
        label.setText("开始游戏");
        AccessibilityNodeInfo field = AccessibilityNodeInfo.obtain();
        field.setViewIdResourceName("com.example.game:id/name");
        field.setClickable(true);
        shadowOf(root).addChild(button);
        shadowOf(button).addChild(label);
        shadowOf(root).addChild(field);
        shadowOf(service).setRootInActiveWindow(root);

        // findByCd sets g to false when nothing matches, tapByCd logs a not-found message and lets
        // the script continue, and checkCurrentApp passes because the root belongs to the game
        // package.
        List<String> log = run("setAppName \"小游戏\"\nrunApp\nisCurrentApp cur\nfindByText f,\"开始游戏\"\nif cur\nif f\n"
                + "tapByText \"开始游戏\"\ntapById \"name\"\ninputTextById \"name\",\"玩家1\"\nendIf\nendIf\n"
                + "findByCd g,\"none\"\nlog g\ntapByCd \"none\"\ncheckCurrentApp\nlog ok");
        assertEquals(Arrays.asList("false", "未找到：none", "ok"), log);
        // runApp starts the activity registered with the MAIN and LAUNCHER filter.
        assertEquals(launcher, shadowOf(service.getApplication()).getNextStartedActivity().getComponent());
        assertEquals(Arrays.asList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(button).getPerformedActions());
        // tapById matches the short id name against the full resource name and clicks first;
        // inputTextById then sets the text.
        assertEquals(Arrays.asList(AccessibilityNodeInfo.ACTION_CLICK, AccessibilityNodeInfo.ACTION_SET_TEXT), shadowOf(field).getPerformedActions());
        Bundle args = shadowOf(field).getPerformedActionsWithArgs().get(1).second;
        assertEquals("玩家1", args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString());

        ShadowLog.clear();
        // With another package in front, checkCurrentApp stops the script, so the final log line
        // never runs.
        root.setPackageName("com.other");
        assertEquals(Arrays.asList("第2行：当前应用不是 com.example.game，脚本停止"), run("setAppName \"小游戏\"\ncheckCurrentApp\nlog no"));
        ShadowLog.clear();
        assertEquals(Arrays.asList("第1行：找不到应用：无此应用"), run("setAppName \"无此应用\""));
    }
}
