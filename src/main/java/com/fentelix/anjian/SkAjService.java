package com.fentelix.anjian;

import android.accessibilityservice.AccessibilityService;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.TextView;

// 无障碍服务：运行脚本，显示悬浮窗
public class SkAjService extends AccessibilityService {
    static SkAjService mService;
    private static WindowStatusChanged windowStatusChanged;

    public interface WindowStatusChanged {
        void onStatusChanged(int status); // 0：显示；1：隐藏
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String script = "";
    private BoerScript boer;
    private Thread thread;
    private View window;
    private TextView tvLog;
    private Button btnRun;

    static boolean isCreate() {
        return mService != null;
    }

    static void setOnWindowStatusChanged(WindowStatusChanged listener) {
        windowStatusChanged = listener;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        mService = this;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        stop();
        if (mService == this) mService = null;
        super.onDestroy();
    }

    public void setScript(String script) {
        this.script = script;
    }

    public synchronized void start() {
        if (thread != null && thread.isAlive()) return;
        final BoerScript b = new BoerScript(this, script);
        boer = b;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                b.run();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (btnRun != null) btnRun.setText("运行");
                    }
                });
            }
        });
        thread.start();
        if (btnRun != null) btnRun.setText("停止");
    }

    public synchronized void stop() {
        if (boer != null) boer.stop();
    }

    boolean isRunning() {
        return thread != null && thread.isAlive();
    }

    // 运行日志：写入logcat，悬浮窗显示最后一行
    void log(final String text) {
        Log.i("AnJian_LOG", text);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (tvLog != null) tvLog.setText(text);
            }
        });
    }

    public void showWindow() {
        Util.setConfig(this, "window", "0");
        if (window != null) return;
        window = LayoutInflater.from(this).inflate(R.layout.layout_window, null);
        tvLog = window.findViewById(R.id.window_tv_log);
        btnRun = window.findViewById(R.id.window_btn_run);
        btnRun.setText(isRunning() ? "停止" : "运行");
        btnRun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRunning()) stop();
                else start();
            }
        });
        window.findViewById(R.id.window_btn_hide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideWindow();
            }
        });
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(window, lp);
        if (windowStatusChanged != null) windowStatusChanged.onStatusChanged(0);
    }

    public void hideWindow() {
        Util.setConfig(this, "window", "1");
        if (window == null) return;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(window);
        window = null;
        tvLog = null;
        btnRun = null;
        if (windowStatusChanged != null) windowStatusChanged.onStatusChanged(1);
    }
}
