/*
 * Stand-in for the app's server (its real one can't be had here): a small working replacement on
 * the JDK's HTTP server, kept in memory. It answers the requests that the app sends, as
 * ../shared/JOBS.md lists them: user.php (accounts and tokens), data.php (scripts per user) and
 * sendSMS.php by POSTed JSON, and GET app_yszc.php (the agreement page). Mail and SMS are not
 * sent: a code is printed on this console instead.
 * Start: mvn -q test-compile exec:java   (port 8080; -Dexec.args=PORT for another)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StubServer {
    static final int OK = 1, RE_LOGIN = 8021;
    static final long TOKEN_SECONDS = 7 * 24 * 3600;

    static class Account {
        int uid;
        String name, password, token = "";
        long expire;
    }

    /** What getLoginInfo reports as the newest app version. */
    public int verCode = 1;
    public String downUrl;

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<Integer, JSONObject> scripts = new LinkedHashMap<>();
    private final Map<String, String> codes = new HashMap<>(); // "mode:name" -> mailed code
    private int lastUid, lastScriptId;

    public StubServer(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        downUrl = "http://127.0.0.1:" + getPort() + "/anjian.apk";
        addScript(0, "点击示例", "系统脚本", "log \"点击\"\ntap 100,200\n");
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println("stub server on http://127.0.0.1:" + server.getPort());
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String reply;
        if (path.equals("/app_yszc.php")) {
            reply = "<html><body><h3>用户协议与隐私政策</h3><p>本应用通过无障碍服务运行您编写的按键脚本；"
                    + "登录后保存的脚本存放在服务器上，仅您本人可见。</p></body></html>";
        } else {
            try {
                JSONObject req = new JSONObject(read(ex.getRequestBody()));
                String token = ex.getRequestHeaders().getFirst("token");
                reply = path.equals("/user.php") ? user(req, token)
                        : path.equals("/data.php") ? data(req, token)
                        : path.equals("/sendSMS.php") ? mailCode("sms", req.getString("phone"))
                        : null;
            } catch (Exception e) {
                reply = result(0, "请求不正确：" + e.getMessage(), null);
            }
        }
        byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String user(JSONObject req, String token) throws Exception {
        String name = req.optString("name");
        Account a = accounts.get(name);
        switch (req.getString("mode")) {
            case "reg":
                if (a != null) return result(0, "该E-Mail已注册", null);
                if (req.getString("password").length() < 5) return result(0, "密码长度不能小于5个字符", null);
                a = new Account();
                a.uid = ++lastUid;
                a.name = name;
                a.password = req.getString("password");
                accounts.put(name, a);
                return login(a);
            case "login":
                if (a == null || !a.password.equals(req.getString("password"))) return result(0, "E-Mail或密码不正确", null);
                return login(a);
            case "getLoginInfo":
                if (token != null && !token.isEmpty() && account(token) == null) return result(RE_LOGIN, "登录已失效，请重新登录", null);
                return result(OK, "", new JSONObject().put("ver_code", verCode).put("down_url", downUrl));
            case "mailCodeGetPass":
            case "mailCodeUnUser":
                if (a == null) return result(0, "该E-Mail未注册", null);
                return mailCode(req.getString("mode"), name);
            case "getPass":
                if (a == null || !checkCode("mailCodeGetPass", name, req.getString("code"))) return result(0, "验证码不正确", null);
                a.password = req.getString("password");
                a.token = "";
                return result(OK, "密码设置成功", null);
            case "unUser":
                if (a == null || !checkCode("mailCodeUnUser", name, req.getString("code"))) return result(0, "验证码不正确", null);
                accounts.remove(name);
                int uid = a.uid;
                scripts.values().removeIf(s -> s.optInt("uid") == uid);
                return result(OK, "账号已注销", null);
        }
        return result(0, "未知请求", null);
    }

    private String data(JSONObject req, String token) throws Exception {
        Account a = account(token);
        if (a == null) return result(RE_LOGIN, "登录已失效，请重新登录", null);
        switch (req.getString("mode")) {
            case "saveScript":
                JSONObject s = scripts.get(req.optInt("ID"));
                if (s == null || s.getInt("uid") != a.uid) s = addScript(a.uid, "", "", "");
                s.put("name", req.getString("name")).put("notes", req.optString("notes")).put("script", req.getString("script"));
                return result(OK, "保存成功", new JSONObject().put("ID", s.getInt("ID")).put("name", s.getString("name")));
            case "getScriptList":
                JSONArray list = new JSONArray();
                for (JSONObject item : scripts.values()) {
                    if (item.getInt("uid") == a.uid || item.getInt("uid") == 0) list.put(item);
                }
                return result(OK, "", new JSONObject().put("list", list));
            case "deleteScript":
                List<Integer> ids = new ArrayList<>();
                for (String id : req.getString("ids").split(",")) ids.add(Integer.parseInt(id.trim()));
                scripts.values().removeIf(item -> ids.contains(item.optInt("ID")) && item.optInt("uid") == a.uid);
                return result(OK, "删除成功", null);
        }
        return result(0, "未知请求", null);
    }

    private JSONObject addScript(int uid, String name, String notes, String script) throws Exception {
        JSONObject s = new JSONObject().put("ID", ++lastScriptId).put("uid", uid)
                .put("name", name).put("notes", notes).put("script", script);
        scripts.put(lastScriptId, s);
        return s;
    }

    private String login(Account a) throws Exception {
        a.token = UUID.randomUUID().toString();
        a.expire = System.currentTimeMillis() / 1000 + TOKEN_SECONDS;
        return result(OK, "", new JSONObject().put("name", a.name).put("password", a.password)
                .put("token", a.token).put("token_expire", a.expire));
    }

    private Account account(String token) {
        for (Account a : accounts.values()) {
            if (!a.token.isEmpty() && a.token.equals(token) && a.expire > System.currentTimeMillis() / 1000) return a;
        }
        return null;
    }

    // Stands in for sending the code by mail or SMS: the code is printed here.
    private String mailCode(String mode, String to) {
        String code = String.valueOf(100000 + random.nextInt(900000));
        codes.put(mode + ":" + to, code);
        System.out.println("[" + mode + "] code for " + to + ": " + code);
        return result(OK, "验证码已发出", null);
    }

    private boolean checkCode(String mode, String name, String code) {
        return code.equals(codes.get(mode + ":" + name)) && codes.remove(mode + ":" + name) != null;
    }

    /** The code last sent to this address, as a person would read it from the mail. */
    public synchronized String lastCode(String mode, String to) {
        return codes.get(mode + ":" + to);
    }

    static String result(int code, String msg, JSONObject data) {
        try {
            JSONObject r = new JSONObject().put("code", code).put("msg", msg);
            if (data != null) r.put("data", data);
            return r.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        return bytes.toString("UTF-8");
    }
}
