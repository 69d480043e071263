package com.fentelix.anjian;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// 脚本解释器：逐行执行脚本，通过无障碍服务操作屏幕
public class BoerScript {
    private static final int NEXT = 0, BREAK = 1, CONTINUE = 2;

    // 一行语句
    private static class Line {
        int no; // 行号（从1开始）
        String cmd; // 指令名称
        String param; // 参数原文
        int end = -1; // 块的结束行（next、wend、endIf）
        int mid = -1; // if 的 else 行
    }

    private final SkAjService service;
    private final List<Line> lines = new ArrayList<>();
    private final Map<String, String> vars = new HashMap<>(); // 变量
    private final Map<String, String> consts = new HashMap<>(); // 系统常量
    private volatile boolean stop;
    private String appPackage; // setAppName 设置的应用
    private int lineNo;
    private final String script;

    BoerScript(SkAjService service, String script) {
        this.service = service;
        this.script = script;
        DisplayMetrics dm = service.getResources().getDisplayMetrics();
        consts.put(BoerScriptCommand.constArr[0], "" + dm.widthPixels);
        consts.put(BoerScriptCommand.constArr[1], "" + dm.heightPixels);
    }

    // 拆分语句并配对 for/next、while/wend、if/else/endIf
    private void parse() throws Exception {
        BoerScriptCommand bsCmd = new BoerScriptCommand();
        List<Integer> blocks = new ArrayList<>();
        String[] arr = script.split("\n");
        for (int i = 0; i < arr.length; i++) {
            String s = arr[i].trim();
            if (s.equals("") || s.startsWith("//")) continue;
            lineNo = i + 1;
            String[] p = s.split("\\s+", 2);
            Line line = new Line();
            line.no = lineNo;
            line.param = p.length > 1 ? p[1] : "";
            for (BoerScriptCommand.Command c : bsCmd.list) {
                if (c.name.equalsIgnoreCase(p[0])) line.cmd = c.name;
            }
            if (line.cmd == null) throw new Exception("未知指令：" + p[0]);
            int idx = lines.size();
            lines.add(line);
            switch (line.cmd) {
                case "for":
                case "while":
                case "if":
                    blocks.add(idx);
                    break;
                case "else":
                    Line open = blocks.isEmpty() ? null : lines.get(blocks.get(blocks.size() - 1));
                    if (open == null || !open.cmd.equals("if") || open.mid >= 0) throw new Exception("else 没有对应的 if");
                    open.mid = idx;
                    break;
                case "next":
                case "wend":
                case "endIf":
                    String start = line.cmd.equals("next") ? "for" : line.cmd.equals("wend") ? "while" : "if";
                    if (blocks.isEmpty() || !lines.get(blocks.get(blocks.size() - 1)).cmd.equals(start))
                        throw new Exception(line.cmd + " 没有对应的 " + start);
                    lines.get(blocks.remove(blocks.size() - 1)).end = idx;
                    break;
            }
        }
        if (!blocks.isEmpty()) {
            Line open = lines.get(blocks.get(blocks.size() - 1));
            lineNo = open.no;
            throw new Exception(open.cmd + " 缺少结束语句");
        }
    }

    void run() {
        try {
            parse();
            exec(0, lines.size());
        } catch (Exception e) {
            service.log("第" + lineNo + "行：" + e.getMessage());
        }
    }

    void stop() {
        stop = true;
        synchronized (this) {
            notifyAll();
        }
    }

    // 执行 [from, to) 的语句，返回 NEXT、BREAK 或 CONTINUE
    private int exec(int from, int to) throws Exception {
        for (int i = from; i < to && !stop; i++) {
            Line line = lines.get(i);
            lineNo = line.no;
            BoerScriptParameter p = new BoerScriptParameter(this, line.param);
            int r = NEXT;
            switch (line.cmd) {
                case "for":
                    int n = p.getInt(0);
                    for (int k = 0; k < n && !stop && r != BREAK; k++) r = exec(i + 1, line.end);
                    r = NEXT;
                    i = line.end;
                    break;
                case "while":
                    while (!stop && r != BREAK && p.getBoolean(0))
                        r = exec(i + 1, line.end);
                    r = NEXT;
                    i = line.end;
                    break;
                case "if":
                    if (p.getBoolean(0)) r = exec(i + 1, line.mid >= 0 ? line.mid : line.end);
                    else if (line.mid >= 0) r = exec(line.mid + 1, line.end);
                    i = line.end;
                    break;
                case "break":
                    return BREAK;
                case "continue":
                    return CONTINUE;
                default:
                    action(line.cmd, p);
            }
            if (r != NEXT) return r;
        }
        return NEXT;
    }

    // 软件动作
    private void action(String cmd, BoerScriptParameter p) throws Exception {
        switch (cmd) {
            case "log":
                service.log(p.getStringAll());
                break;
            case "delete":
                AccessibilityNodeInfo focus = findNode(service.getRootInActiveWindow(), 0, null);
                if (focus != null) {
                    String text = focus.getText() == null ? "" : focus.getText().toString();
                    setText(focus, text.substring(0, Math.max(0, text.length() - p.getInt(0))));
                }
                break;
            case "tap":
                gesture(50, p.getInt(0), p.getInt(1));
                break;
            case "longTap":
                gesture(1000, p.getInt(0), p.getInt(1));
                break;
            case "swipe":
                int ms = p.getInt(4);
                gesture(ms == 0 ? 300 : ms, p.getInt(0), p.getInt(1), p.getInt(2), p.getInt(3));
                break;
            case "tapById":
            case "tapByText":
            case "tapByCd":
                AccessibilityNodeInfo node = findNode(service.getRootInActiveWindow(), findType(cmd), p.getString(0));
                while (node != null && !node.isClickable()) node = node.getParent();
                if (node == null) service.log("未找到：" + p.getString(0));
                else node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                break;
            case "inputText":
                AccessibilityNodeInfo input = findNode(service.getRootInActiveWindow(), 0, null);
                if (input != null) setText(input, p.getString(0));
                break;
            case "inputTextById":
            case "inputTextByText":
            case "inputTextByCd":
                AccessibilityNodeInfo field = findNode(service.getRootInActiveWindow(), findType(cmd), p.getString(0));
                if (field == null) service.log("未找到：" + p.getString(0));
                else setText(field, p.getString(1));
                break;
            case "delay":
                long end = System.currentTimeMillis() + p.getInt(0);
                synchronized (this) {
                    for (long w; !stop && (w = end - System.currentTimeMillis()) > 0; ) wait(w);
                }
                break;
            case "setAppName":
                String name = p.getString(0);
                PackageManager pm = service.getPackageManager();
                appPackage = null;
                for (ApplicationInfo info : pm.getInstalledApplications(0)) {
                    if (name.equals(pm.getApplicationLabel(info).toString())) appPackage = info.packageName;
                }
                if (appPackage == null) throw new Exception("找不到应用：" + name);
                break;
            case "runApp":
                Intent launch = service.getPackageManager().getLaunchIntentForPackage(checkApp());
                if (launch == null) throw new Exception("应用无法启动：" + appPackage);
                startActivity(launch);
                break;
            case "openLink":
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(p.getString(0))));
                break;
            case "random":
                int min = p.getInt(1), max = p.getInt(2);
                vars.put(p.getStringOrigin(0), "" + (min + new Random().nextInt(max - min + 1)));
                break;
            case "checkCurrentApp":
                if (!isCurrentApp()) throw new Exception("当前应用不是 " + appPackage + "，脚本停止");
                break;
            case "isCurrentApp":
                vars.put(p.getStringOrigin(0), "" + isCurrentApp());
                break;
            case "findById":
            case "findByText":
            case "findByCd":
                vars.put(p.getStringOrigin(0), "" + (findNode(service.getRootInActiveWindow(), findType(cmd), p.getString(1)) != null));
                break;
            case "back":
                service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                break;
            case "home":
                service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
                break;
            case "notify":
                service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS);
                break;
            case "recents":
                service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
                break;
        }
    }

    // 1：按ID；2：按文字；3：按描述
    private static int findType(String cmd) {
        return cmd.endsWith("Id") ? 1 : cmd.endsWith("Text") ? 2 : 3;
    }

    // 遍历节点树，找第一个符合的节点；type 0 找有焦点的输入框
    private AccessibilityNodeInfo findNode(AccessibilityNodeInfo node, int type, String key) {
        if (node == null) return null;
        CharSequence value = type == 0 ? null : type == 1 ? node.getViewIdResourceName() : type == 2 ? node.getText() : node.getContentDescription();
        if (type == 0 ? node.isFocused() && node.isEditable()
                : value != null && (value.toString().equals(key) || type == 1 && value.toString().endsWith(":id/" + key)))
            return node;
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo found = findNode(node.getChild(i), type, key);
            if (found != null) return found;
        }
        return null;
    }

    private void setText(AccessibilityNodeInfo node, String text) {
        Bundle args = new Bundle();
        args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
        node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
    }

    // 一次点击或滑动，等它完成，最多等手势时长再加半秒
    private void gesture(int ms, int... xy) throws InterruptedException {
        Path path = new Path();
        path.moveTo(xy[0], xy[1]);
        if (xy.length > 2) path.lineTo(xy[2], xy[3]);
        GestureDescription g = new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(path, 0, ms)).build();
        final CountDownLatch done = new CountDownLatch(1);
        service.dispatchGesture(g, new AccessibilityService.GestureResultCallback() {
            @Override
            public void onCompleted(GestureDescription gestureDescription) {
                done.countDown();
            }

            @Override
            public void onCancelled(GestureDescription gestureDescription) {
                done.countDown();
            }
        }, null);
        done.await(ms + 500, TimeUnit.MILLISECONDS);
    }

    private String checkApp() throws Exception {
        if (appPackage == null) throw new Exception("请先用 setAppName 设置应用");
        return appPackage;
    }

    private boolean isCurrentApp() throws Exception {
        AccessibilityNodeInfo root = service.getRootInActiveWindow();
        return root != null && root.getPackageName() != null && checkApp().equals(root.getPackageName().toString());
    }

    private void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(intent);
    }

    // 变量或常量的值，没有则为 null
    private String valueOf(String name) {
        return vars.containsKey(name) ? vars.get(name) : consts.get(name);
    }

    // 以下由 BoerScriptParameter 调用
    int appearNumber(String text, String sub) {
        int count = 0;
        for (int i = text.indexOf(sub); i >= 0; i = text.indexOf(sub, i + sub.length())) count++;
        return count;
    }

    String getString(String s) {
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
            return s.substring(1, s.length() - 1).replace("\\\"", "\"");
        String v = valueOf(s);
        return v == null ? s : v;
    }

    int getInt(String s) throws Exception {
        String v = valueOf(s);
        try {
            return Integer.parseInt(v == null ? s : v);
        } catch (NumberFormatException e) {
            throw new Exception("参数：" + s + " 不正确");
        }
    }

    boolean getBoolean(String s) throws Exception {
        String v = vars.containsKey(s) ? vars.get(s) : s;
        if (v.equals("true") || v.equals("false")) return v.equals("true");
        throw new Exception("参数：" + s + " 不正确");
    }

    String checkParams(String text) {
        for (Map<String, String> m : new Map[]{vars, consts}) {
            for (Map.Entry<String, String> e : m.entrySet()) text = text.replace(e.getKey(), e.getValue());
        }
        return text;
    }
}
