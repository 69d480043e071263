package com.fentelix.anjian;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class Util {
    // 服务器地址：系统属性 anjian.server 可改，默认指向本机的服务器替身（stubs/StubServer.java）
    public static String URL_HOME = System.getProperty("anjian.server", "http://127.0.0.1:8080");
    public static final String URL_USER = "user.php";
    public static final String URL_DATA = "data.php";
    public static final String URL_HELP = URL_HOME + "/help.php";
    public static final String URL_HELP_SET = URL_HOME + "/help.php?p=service";
    public static final String URL_SCRIPT_CUSTOM = URL_HOME + "/custom.php";

    public static boolean isLogin = false;
    public static ResultData user;

    private static DbHelper dbHelper;
    private static Context dbContext;

    private static synchronized SQLiteDatabase getDb(Context context) {
        if (dbContext != context.getApplicationContext()) {
            if (dbHelper != null) dbHelper.close();
            dbContext = context.getApplicationContext();
            dbHelper = new DbHelper(dbContext, "anjian.db", null, 1);
        }
        return dbHelper.getWritableDatabase();
    }

    public static String getConfig(Context context, String item, String def) {
        try (Cursor c = getDb(context).rawQuery("SELECT value FROM config WHERE item=?", new String[]{item})) {
            return c.moveToFirst() ? c.getString(0) : def;
        }
    }

    public static void setConfig(Context context, String item, String value) {
        SQLiteDatabase db = getDb(context);
        ContentValues cv = new ContentValues();
        cv.put("item", item);
        cv.put("value", value);
        if (db.update("config", cv, "item=?", new String[]{item}) == 0) db.insert("config", null, cv);
    }

    // isDevice: true 本机的设置；false 当前登录用户的设置
    private static String userItem(String item, boolean isDevice) {
        return isDevice ? item : (user == null ? "" : user.get("name")) + ":" + item;
    }

    public static String getUserConfig(Context context, String item, String def, boolean isDevice) {
        return getConfig(context, userItem(item, isDevice), def);
    }

    public static void setUserConfig(Context context, String item, String value, boolean isDevice) {
        setConfig(context, userItem(item, isDevice), value);
    }

    public static String getUserName(Context context) {
        return getConfig(context, "user_name", "");
    }

    public static void setUserName(Context context, String name) {
        setConfig(context, "user_name", name);
    }

    public static String getUserPWD(Context context) {
        return getConfig(context, "user_pwd", "");
    }

    public static void setUserPWD(Context context, String pwd) {
        setConfig(context, "user_pwd", pwd);
    }

    // expire：过期时间（秒）
    public static void setToken(Context context, String token, long expire) {
        setConfig(context, "token", token);
        setConfig(context, "token_expire", "" + expire);
    }

    public static String getToken(Context context) {
        long expire = Long.parseLong(getConfig(context, "token_expire", "0"));
        return expire > System.currentTimeMillis() / 1000 ? getConfig(context, "token", "") : "";
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getCmdJson(String mode) {
        JSONObject root = new JSONObject();
        try {
            root.put("mode", mode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return root.toString();
    }

    public static String getLoginJson(Context context, String name, String pwd) {
        JSONObject root = new JSONObject();
        try {
            root.put("mode", "login");
            root.put("name", name);
            root.put("password", pwd);
            root.put("device", getDeviceId(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return root.toString();
    }

    // 向服务器提交JSON，返回服务器的应答，失败时返回""
    public static String http_post(Context context, String path, String json) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(URL_HOME + "/" + path).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("token", getToken(context));
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
                return bytes.toString("UTF-8");
            }
        } catch (Exception e) {
            Log.e("http_post", path + ": " + e);
            return "";
        }
    }

    public static void openWebLink(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openWebTokenLink(Context context, String url) {
        openWebLink(context, url + (url.contains("?") ? "&" : "?") + "token=" + getToken(context));
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getVersion(Context context) {
        return getPackageInfo(context).versionName;
    }

    public static int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    public static void downloadBySystem(Context context, String url, String contentDisposition, String mimeType) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimeType);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                URLUtil.guessFileName(url, contentDisposition, mimeType));
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        dm.enqueue(request);
    }

    public static String getRealPathFromURI(Context context, Uri uri) {
        if (uri == null) return "";
        if ("content".equals(uri.getScheme())) {
            try (Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
            } catch (Exception e) {
                Log.e("getRealPathFromURI", e.toString());
            }
        }
        return uri.getPath() == null ? "" : uri.getPath();
    }

    public static boolean isEmail(String s) {
        return s != null && Pattern.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+", s);
    }

    public static void hideInput(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = activity.getWindow().peekDecorView();
        if (imm != null && v != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
