/*
 * Wraps one JSON server reply. The constructor reads code, msg and the raw data text, and parses
 * data as an object only when that text starts with a brace. The getters then read fields from
 * that object and return an empty string, 0 or null instead of throwing. An empty or unparsable
 * reply gives code 28001 with a fixed message, which never equals RESULT_CODE_OK.
 */
package com.fentelix.anjian;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultData {
    int code = 0;
    String msg = "";
    JSONObject json;
    /**
     * Non-null only when data was an object; every keyed getter and set depend on it.
     */
    private JSONObject data = null;
    private String dataStr = "";

    static final int RESULT_CODE_OK = 1;
    static final int RESULT_CODE_RE_LOGIN = 8021;


    public ResultData(String jsonStr) {
        if (jsonStr != null && !jsonStr.equals("")) {
            try {
                json = new JSONObject(jsonStr);
                // data is kept first as raw text and parsed as an object only when it is one;
                // an array, a plain value or null leaves data null.
                if (json.has("data")) dataStr = json.getString("data");
                // Read as text and then parsed, so both 1 and "1" give code 1.
                if (json.has("code")) code = Integer.parseInt(json.getString("code"));
                if (json.has("msg")) msg = json.getString("msg");

                if (dataStr.startsWith("{")) data = new JSONObject(dataStr);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("JSONStr", jsonStr);
                // Also replaces a code already read when a later step fails, such as data text
                // that starts with a brace but is not a valid object.
                code = 28001;
                msg = "读取数据失败";
            }
        } else {
            code = 28001;
            msg = "读取数据失败";
        }
    }

    /**
     * 从data中根据key来获取value.
     *
     * @param key 键名
     * @return 返回key对应的value，不存在或为"null"时返回空字符串
     */
    public String get(String key) {
        if (data == null) return "";
        try {
            String value = "";
            if (data.has(key)) {
                value = data.getString(key);
                if (value.equals("null")) value = "";
            }
            return value;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Needs data to have been parsed as an object.
     */
    public void set(String key, String value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String get(String key, String defaultValue) {
        if (data == null) return defaultValue;
        try {
            String value = defaultValue;
            if (data.has(key)) {
                value = data.getString(key);
                // A JSON null comes back from getString as the text null, so it is replaced by the
                // default as well.
                if (value.equals("null")) value = defaultValue;
            }
            return value;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * Missing keys and unconvertible values both give 0, so 0 cannot tell them apart from a real
     * zero; a text value such as "12" converts to 12.
     */
    public int getInt(String key) {
        if (data == null) return 0;
        try {
            if (data.has(key)) return data.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public long getLong(String key) {
        if (data == null) return 0;
        try {
            if (data.has(key)) return data.getLong(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public JSONArray getJsonArr(String key) {
        if (data == null) return null;
        try {
            if (data.has(key)) return data.getJSONArray(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONObject getDataJSON() {
        return data;
    }

    /**
     * Reads from the whole reply, so it works when data is an array and the data object is null.
     */
    public JSONArray getDataJSONArray() {
        try {
            return json.getJSONArray("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    public String getDataString(){
        return dataStr;
    }
}
