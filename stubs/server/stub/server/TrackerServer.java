/*
 * Stand-in for the tracking platform's web service (http://app.tracker.example/service.asmx),
 * which commands real GPS devices and cannot be reached from tests. It listens on 127.0.0.1, takes
 * the app's form POSTs to /service.asmx/<Method> (they arrive through the JVM's http proxy
 * settings), and answers each one in the service's XML <string> wrapper with a reply computed from
 * its state and the request: accounts and devices loaded from a JSON data file (see
 * sample-data.json), plus the commands, verification codes and login made while it runs. Its
 * stand-in devices answer commands at once (unless a test silences one) and each command changes
 * the device's state. Accessors let tests read that state.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackerServer {

    private static final String BASE = "/service.asmx";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final int port;
    private final JSONObject data;
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> devices = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> commands = new HashMap<>();
    private final Map<String, String[]> codes = new HashMap<>();     // phone -> {code, millis made}
    private final Set<String> oldPhoneChecked = new HashSet<>();
    private final Set<Integer> silent = new HashSet<>();
    private final List<String> calls = new ArrayList<>();
    private final Map<String, Map<String, String>> lastParams = new HashMap<>();
    private final Random random = new Random();
    private JSONObject loginAccount, loginDevice;
    private int nextCommandId = 9001, nextShare = 1;
    private HttpServer server;
    private ExecutorService pool;

    /** Sample data: the file named by system property stub.data, else stubs/server/sample-data.json. */
    public TrackerServer(int port) {
        this(port, new File(System.getProperty("stub.data", "stubs/server/sample-data.json")));
    }

    public TrackerServer(int port, File dataFile) {
        this.port = port;
        try {
            data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
            JSONArray a = data.getJSONArray("accounts");
            for (int i = 0; i < a.length(); i++) accounts.put(a.getJSONObject(i).getString("loginName"), a.getJSONObject(i));
            JSONArray d = data.getJSONArray("devices");
            for (int i = 0; i < d.length(); i++) devices.put(d.getJSONObject(i).getInt("id"), d.getJSONObject(i));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot load stub data " + dataFile + ": " + e, e);
        }
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "tracker-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
        server = null;
    }

    // ---- accessors for tests (the objects returned are the live state) ----

    public synchronized JSONObject device(int id) { return devices.get(id); }

    public synchronized JSONObject account(String loginName) { return accounts.get(loginName); }

    /** The verification code last made for this phone, or null. */
    public synchronized String lastCode(String phone) { String[] c = codes.get(phone); return c == null ? null : c[0]; }

    /** Method names received, in order (unknown ones too). */
    public synchronized List<String> calls() { return new ArrayList<>(calls); }

    public synchronized Map<String, String> lastParams(String method) {
        Map<String, String> p = lastParams.get(method);
        return p == null ? null : new LinkedHashMap<>(p);
    }

    /** false: the device takes commands but does not answer, so GetResponse reports isResponse 0. */
    public synchronized void setAnswering(int deviceId, boolean answering) {
        if (answering) silent.remove(deviceId); else silent.add(deviceId);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals(BASE) || path.equals(BASE + "/")) {
                send(ex, 200, "text/plain; charset=utf-8", "Tracking web service stand-in");
                return;
            }
            if (!path.startsWith(BASE + "/")) {
                send(ex, 404, "text/plain; charset=utf-8", "Not found");
                return;
            }
            String method = path.substring(BASE.length() + 1);
            Map<String, String> p = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            String reply;
            synchronized (this) {
                calls.add(method);
                lastParams.put(method, p);
                reply = call(method, p);
            }
            if (reply == null) {
                send(ex, 404, "text/plain; charset=utf-8", "Unknown method " + method);
            } else {
                send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                        + "<string xmlns=\"http://tempuri.org/\">" + escape(reply) + "</string>");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    // ---- the methods ----

    private String call(String m, Map<String, String> p) throws JSONException {
        switch (m) {
            case "LoginByAndroid": return login(p);
            case "GetDeviceList": return deviceList(p);
            case "GetHome": return home(p);
            case "GetWarnUnreadNum": return withDevice(p, "ID", d -> ok().put("num", String.valueOf(d.optInt("unreadWarn"))));
            case "GetDeviceStatus": return deviceStatus(p);
            case "GetTracking": return tracking(p);
            case "GetAddressByLatlng": return address(p);
            case "GetDeviceDetail": return withDevice(p, "DeviceID", this::detail);
            case "UpdateDevice": return updateDevice(p);
            case "GetWarnSwitch": return withDevice(p, "DeviceID",
                    d -> ok().put("warnSwitch", d.optString("warnSwitch", "1-1-1-1-1-1-1-0-1-0#00:00#23:59")));
            case "SetWarnSwitch": return setWarnSwitch(p);
            case "GetDeviceSetInfo": return withDevice(p, "DeviceID", d -> ok()
                    .put("CABWAY", d.optString("CABWAY", "0")).put("CABWAYN", d.optString("CABWAYN", "0-0-0-0-0-0"))
                    .put("CABALERTLOCK", d.optString("CABWAY", "0")).put("CABKEYN", d.optString("CABWAYN", "0-0-0-0-0-0-0-0-0"))
                    .put("CABSJ", d.optString("CABSJ", "0")));
            case "SendCommandByAPP": return sendCommand(p);
            case "GetResponse": return response(p);
            case "SaveShareURL": return saveShare(p);
            case "ClearShareURL": return withDevice(p, "DeviceID", d -> { d.put("shareUrls", new JSONArray()); return ok(); });
            case "GetSimStatus": return withDevice(p, "DeviceID", d -> ok().put("url",
                    "http://app.tracker.example/sim.aspx?iccid=" + d.optString("iccid") + "&sn=" + d.optString("sn")));
            case "GetVerificationCode": return verificationCode(p);
            case "BindUser": return bindUser(p);
            case "OldPhoneNumber": return oldPhone(p);
            case "NewPhoneNumber": return newPhone(p);
            case "UnBindUser": return unbind(p);
            case "UpdateUserPass": return changePass(accountById(num(p, "UserID")), p);
            case "UpdateDevicePass": return changePass(devices.get(num(p, "DeviceID")), p);
            case "GetAPPVersion": return appVersion(p);
            case "ExitAndroid": loginAccount = null; loginDevice = null; return ok().toString();
            default: return null;
        }
    }

    private String login(Map<String, String> p) throws JSONException {
        String name = p.getOrDefault("Name", "").trim(), pass = p.getOrDefault("Pass", "");
        JSONObject a = accounts.get(name);
        if (a != null) {
            if (!pass.equals(a.optString("password"))) return state(1002);
            loginAccount = a;
            loginDevice = null;
            JSONObject info = new JSONObject().put("userID", a.getInt("userId"))
                    .put("userName", a.optString("userName", name)).put("timeZone", a.optString("timeZone", "8:00"));
            return ok().put("loginType", a.optInt("loginType", 0)).put("userInfo", withVersion(info)).toString();
        }
        JSONObject d = deviceByLogin(name);
        if (d == null || !pass.equals(d.optString("password"))) return state(1002);
        loginDevice = d;
        loginAccount = null;
        JSONObject info = new JSONObject().put("deviceID", d.getInt("id")).put("deviceName", d.optString("name"))
                .put("model", d.optInt("model")).put("sn", d.optString("sn"))
                .put("timeZone", d.optString("timeZone", "8:00")).put("phoneCount", d.optInt("phoneCount"))
                .put("sendCommand", d.optString("sendCommand", "1")).put("voice", d.optInt("voice"));
        return ok().put("loginType", 1).putOpt("isBind", d.optString("isBind", null))
                .put("deviceInfo", withVersion(info)).toString();
    }

    private String deviceList(Map<String, String> p) throws JSONException {
        int id = num(p, "ID");
        List<JSONObject> list = new ArrayList<>();
        if (id == 0 && loginDevice != null) {
            list.add(loginDevice);
        } else {
            JSONObject a = accountById(id);
            if (a == null) return state(1002);
            if (a.optBoolean("expired")) return state(2002);
            JSONArray ids = a.optJSONArray("devices");
            for (int i = 0; ids != null && i < ids.length(); i++)
                if (devices.containsKey(ids.getInt(i))) list.add(devices.get(ids.getInt(i)));
        }
        int size = Math.max(1, num(p, "PageCount") > 0 ? num(p, "PageCount") : list.size());
        int from = Math.max(0, (Math.max(1, num(p, "PageNo")) - 1) * size);
        JSONArray arr = new JSONArray();
        for (int i = from; i < Math.min(list.size(), from + size); i++) {
            JSONObject d = list.get(i);
            arr.put(new JSONObject().put("id", d.getInt("id")).put("name", d.optString("name"))
                    .put("sn", d.optString("sn")).put("status", d.optString("status", "0"))
                    .put("model", d.optInt("model")).put("sendCommand", d.optString("sendCommand", "1"))
                    .put("voice", d.optInt("voice")).put("cabCall", d.optInt("cabCall"))
                    .put("isWarn", String.valueOf(d.optInt("isWarn"))).put("description", d.optString("description"))
                    .put("carNum", d.optString("carNum")).put("simExpire", d.optString("simExpire"))
                    .put("phoneCount", String.valueOf(d.optInt("phoneCount"))));
        }
        return ok().put("arr", arr).put("total", list.size()).toString();
    }

    private String home(Map<String, String> p) throws JSONException {
        JSONObject d = devices.get(num(p, "DeviceID"));
        if (d == null) return state(2004);
        if (d.optBoolean("expired")) return state(3001);
        String oil = d.optString("oil", "0");
        JSONObject r = ok().put("deviceName", d.optString("name")).put("dy", d.optString("voltage"))
                .put("gsm", d.optString("gsm")).put("isGPS", String.valueOf(d.optInt("gpsType", 1)))
                .put("wx", d.optString("weather")).put("stm", String.valueOf(d.optInt("runMinutes")))
                .put("speed", String.valueOf(d.optDouble("speed", 0))).put("acc", d.optString("acc", "0"))
                .put("status", String.valueOf(statusCode(d))).put("yd", oil).put("yl", oil)
                .put("zdsf", d.optString("zdsf", "0")).put("xc", d.optString("arm", "0"))
                .put("scf", d.optString("lock", "0")).put("warnType", d.optString("warnTxt"));
        JSONObject n = data.optJSONObject("announcement");
        if (n != null && n.optString("title").length() > 0) {
            r.put("announcement_title", n.optString("title")).put("announcement_url", n.optString("url"))
                    .putOpt("announcement_time", n.optString("time").isEmpty() ? null : n.optString("time"));
        }
        return r.toString();
    }

    private String deviceStatus(Map<String, String> p) throws JSONException {
        JSONObject d = devices.get(num(p, "DeviceID"));
        if (d == null) return state(2004);
        if (d.optBoolean("expired")) return state(3001);
        return ok().put("status", statusCode(d) + "-" + d.optString("voltage")).put("yinshen", "0")
                .put("statusX20", "").put("warnTxt", d.optString("warnTxt")).put("warnTime", d.optString("warnTime"))
                .toString();
    }

    private String tracking(Map<String, String> p) throws JSONException {
        JSONObject d = devices.get(num(p, "DeviceID"));
        if (d == null) return state(2004);
        if (d.optBoolean("expired")) return state(3001);
        double lat = d.optDouble("lat", 0), lng = d.optDouble("lng", 0), speed = d.optDouble("speed", 0);
        String oil = d.optString("oil", "0");
        return ok().put("positionTime", d.optString("positionTime", LocalDateTime.now().format(TIME)))
                .put("lat", fmt(lat)).put("lng", fmt(lng))
                .put("olat", fmt(lat - 0.0060)).put("olng", fmt(lng - 0.0065))   // rough BD-09 -> GCJ-02 shift
                .put("course", String.valueOf(d.optInt("course"))).put("speed", String.valueOf(speed))
                .put("isStop", speed == 0 ? 1 : 0).put("phone", d.optString("sim")).put("gsm", d.optString("gsm"))
                .put("sn", d.optString("sn")).put("wx", d.optString("weather")).put("carNum", d.optString("carNum"))
                .put("acc", d.optString("acc", "0")).put("zd", d.optString("zd", "0")).put("yl", oil)
                .put("scf", d.optString("lock", "0")).put("zdsf", d.optString("zdsf", "0"))
                .put("xc", d.optString("arm", "0")).put("xsdyd", d.optString("xsdy", "1"))
                .put("ykqys", d.optString("ykq", "1")).put("dy", d.optString("voltage"))
                .put("xhsc", String.valueOf(d.optInt("idleMinutes")))
                .put("stm", String.valueOf(speed == 0 ? d.optInt("stopMinutes") : 0))
                .put("ofl", String.valueOf(d.optInt("offlineMinutes")))
                .put("isGPS", d.optInt("gpsType", 1)).put("status", d.optString("status", "0"))
                .put("iccid", d.optString("iccid")).toString();
    }

    /**
     * No geocoding is done: the reply only restates the coordinates to four places, and input that
     * cannot be parsed gives an empty string. For example, Lat 22.5 and Lng -113.9 without a zh
     * language give "Near 22.5000N, 113.9000W".
     */
    private String address(Map<String, String> p) {
        double lat, lng;
        try {
            lat = Double.parseDouble(p.getOrDefault("Lat", "").trim());
            lng = Double.parseDouble(p.getOrDefault("Lng", "").trim());
        } catch (NumberFormatException e) {
            return "";
        }
        if (p.getOrDefault("Language", "").startsWith("zh")) {
            return String.format(Locale.ROOT, "%s%.4f, %s%.4f 附近", lat < 0 ? "南纬" : "北纬", Math.abs(lat),
                    lng < 0 ? "西经" : "东经", Math.abs(lng));
        }
        return String.format(Locale.ROOT, "Near %.4f%s, %.4f%s", Math.abs(lat), lat < 0 ? "S" : "N",
                Math.abs(lng), lng < 0 ? "W" : "E");
    }

    private JSONObject detail(JSONObject d) throws JSONException {
        JSONArray ph = phones(d);
        return ok().put("name", d.optString("name")).put("sn", d.optString("sn")).put("model", d.optInt("model"))
                .put("carNum", d.optString("carNum")).put("desc", d.optString("description"))
                .put("phoneCall1", ph.getString(0)).put("phoneCall2", ph.getString(1)).put("phoneCall3", ph.getString(2))
                .put("glLbs", d.optString("glLbs", "0")).put("phoneCount", String.valueOf(d.optInt("phoneCount")))
                .put("simCardValiddate", d.optString("simExpire")).put("isSimFree", d.optString("isSimFree", "0"))
                .put("owner", d.optString("owner"));
    }

    private String updateDevice(Map<String, String> p) throws JSONException {
        JSONObject d = devices.get(num(p, "DeviceID"));
        if (d == null) return state(2004);
        if (!owns(d)) return state(2003);
        for (int i = 1; i <= 3; i++) {
            String v = p.get("PhoneCall" + i);
            if (v != null && !v.matches("\\d*-[01]-[01]")) return state(1003);
        }
        if (p.containsKey("GlLBS") && !p.get("GlLBS").matches("[01]")) return state(1003);
        JSONArray ph = phones(d);
        for (int i = 1; i <= 3; i++) if (p.containsKey("PhoneCall" + i)) ph.put(i - 1, p.get("PhoneCall" + i));
        d.put("phones", ph);
        if (p.containsKey("Desc")) d.put("description", p.get("Desc"));
        if (p.containsKey("CarNum")) d.put("carNum", p.get("CarNum"));
        if (p.containsKey("GlLBS")) d.put("glLbs", p.get("GlLBS"));
        return state(2005);
    }

    private String setWarnSwitch(Map<String, String> p) throws JSONException {
        JSONObject d = devices.get(num(p, "DeviceID"));
        if (d == null) return state(2004);
        String w = p.getOrDefault("WarnSwitch", "");
        if (!w.matches("[01](-[01]){6}-\\d+-[01]-[01]#\\d{1,2}:\\d{2}#\\d{1,2}:\\d{2}")) return state(1003);
        d.put("warnSwitch", w);
        return ok().toString();
    }

    private String sendCommand(Map<String, String> p) throws JSONException {
        int id = num(p, "DeviceID") != 0 ? num(p, "DeviceID") : num(p, "SN");
        JSONObject d = devices.get(id);
        if (d == null) return "-2";
        String type = p.getOrDefault("CommandType", ""), param = p.getOrDefault("Paramter", "");
        boolean good;
        switch (type) {
            case "CABDKYD": case "CABHFYD": case "CABKQJB": case "CABGBJB": case "CABSF": case "CABCF":
            case "CABVER": case "CABOTA": good = true; break;
            case "CABXSDY": case "CABYKQ": good = param.matches("[01]?"); break;
            case "CABWAY": case "CABALERTLOCK": good = param.matches("[01]"); break;
            case "CABWAYN": good = param.matches("[01](-[01]){5}"); break;
            case "CABKEYN": good = param.matches("[01](-[01]){8}"); break;
            default: good = false;
        }
        if (!good) return "-3";
        if (statusCode(d) == 0) return "-1";
        for (JSONObject c : commands.values())
            if (c.getInt("deviceId") == id && c.getString("type").equals(type) && !c.optBoolean("answered")) return "-4";
        JSONObject c = new JSONObject().put("id", nextCommandId++).put("deviceId", id).put("type", type)
                .put("param", param).put("sent", LocalDateTime.now().format(TIME));
        commands.put(c.getInt("id"), c);
        // The device answers within the same request rather than later: unless it is silenced or
        // expired, apply changes its state now, so the next GetResponse already reports isResponse
        // 1. A silenced device's command waits until setAnswering turns answering back on and
        // GetResponse is asked again.
        if (!silent.contains(id) && !d.optBoolean("expired")) apply(c, d);
        return String.valueOf(c.getInt("id"));
    }

    /** The stand-in device answers: the command takes effect on the device's state. */
    private void apply(JSONObject c, JSONObject d) throws JSONException {
        String param = c.getString("param");
        switch (c.getString("type")) {
            case "CABDKYD": d.put("oil", "1"); break;
            case "CABHFYD": d.put("oil", "0"); break;
            case "CABKQJB": d.put("arm", "1"); break;
            case "CABGBJB": d.put("arm", "0"); break;
            case "CABSF": d.put("lock", "1"); break;
            case "CABCF": d.put("lock", "0"); break;
            case "CABXSDY": d.put("xsdy", param.isEmpty() ? flip(d.optString("xsdy", "1")) : param); break;
            case "CABYKQ": d.put("ykq", param.isEmpty() ? flip(d.optString("ykq", "1")) : param); break;
            case "CABWAY": case "CABALERTLOCK": d.put("CABWAY", param); break;
            case "CABWAYN": case "CABKEYN": d.put("CABWAYN", param); break;
            case "CABVER":
                c.put("responseMsg", d.optString("firmware").equals(d.optString("latestFirmware", d.optString("firmware"))) ? "0" : "1");
                break;
            case "CABOTA":
                // The firmware update finishes inside the command: firmware becomes latestFirmware
                // at once (or stays as it is when none is listed), and the reply text names the
                // result.
                d.put("firmware", d.optString("latestFirmware", d.optString("firmware")));
                c.put("responseMsg", "Firmware " + d.optString("firmware"));
                break;
            default: break;
        }
        c.put("answered", true).put("answerTime", LocalDateTime.now().format(TIME));
    }

    private String response(Map<String, String> p) throws JSONException {
        JSONObject c = commands.get(num(p, "CommandID"));
        if (c == null) return state(2004);
        JSONObject d = devices.get(c.getInt("deviceId"));
        if (d.optBoolean("expired")) return state(2002);
        if (!c.optBoolean("answered") && !silent.contains(d.getInt("id"))) apply(c, d);
        if (!c.optBoolean("answered")) return ok().put("isResponse", 0).toString();
        JSONObject r = ok().put("isResponse", 1).put("commandType", c.getString("type"))
                .put("responseTime", c.getString("answerTime"));
        if (c.has("responseMsg")) r.put("responseMsg", c.getString("responseMsg"));
        return r.toString();
    }

    private String saveShare(Map<String, String> p) throws JSONException {
        JSONObject d = devices.get(num(p, "DeviceID"));
        if (d == null) return state(2004);
        int term = num(p, "Term");
        if (term <= 0) return state(1003);
        String url = "http://app.tracker.example/share.aspx?d=" + d.getInt("id") + "&h=" + term + "&k=" + (nextShare++);
        if (d.optJSONArray("shareUrls") == null) d.put("shareUrls", new JSONArray());
        d.getJSONArray("shareUrls").put(new JSONObject().put("url", url).put("term", term)
                .put("expires", LocalDateTime.now().plusHours(term).format(TIME)));
        return ok().put("url", url).toString();
    }

    private String verificationCode(Map<String, String> p) throws JSONException {
        String phone = p.getOrDefault("PhoneNumber", "").trim();
        if (!phone.matches("\\d{11}")) return state(0);
        String[] old = codes.get(phone);
        long now = System.currentTimeMillis();
        if (old != null && now - Long.parseLong(old[1]) < data.optInt("codeResendSeconds", 60) * 1000L) return state(-3);
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, new String[] {code, String.valueOf(now)});
        // The code is printed to standard output instead of being sent to the phone; lastCode also
        // returns it.
        System.out.println("[tracker stub SMS to " + phone + "] verification code " + code);
        return state(1);
    }

    /** 0 when the code matches and is fresh, -2 wrong or none, -3 expired. */
    private int checkCode(String phone, String given) {
        String[] c = codes.get(phone);
        if (c == null || !c[0].equals(given)) return -2;
        if (System.currentTimeMillis() - Long.parseLong(c[1]) > data.optInt("codeTtlSeconds", 300) * 1000L) return -3;
        return 0;
    }

    private String bindUser(Map<String, String> p) throws JSONException {
        JSONObject d = devices.get(num(p, "DeviceID"));
        String phone = p.getOrDefault("LoginName", "").trim(), pass = p.getOrDefault("Pass", "").trim();
        if (d == null || pass.isEmpty() || "1".equals(d.optString("isBind"))) return state(0);
        JSONObject other = deviceByPhone(phone);
        if (other != null || accounts.containsKey(phone)) return state(-4);
        int check = checkCode(phone, p.getOrDefault("checkNumber", "").trim());
        if (check != 0) return state(check);
        JSONArray ph = phones(d);
        ph.put(0, phone + ph.getString(0).substring(ph.getString(0).indexOf('-')));
        d.put("phones", ph).put("isBind", "1").put("password", pass).put("smsSwitch", p.getOrDefault("SmsSwitch", "0"));
        if (p.containsKey("TimeZone")) d.put("timeZone", p.get("TimeZone"));
        codes.remove(phone);
        return state(1);
    }

    private String oldPhone(Map<String, String> p) throws JSONException {
        String phone = p.getOrDefault("PhoneNumber", "").trim();
        if (deviceByPhone(phone) == null) return state(-2);
        int check = checkCode(phone, p.getOrDefault("checkNumber", "").trim());
        if (check != 0) return state(check == -2 ? -4 : check);
        codes.remove(phone);
        oldPhoneChecked.add(phone);
        return state(1);
    }

    private String newPhone(Map<String, String> p) throws JSONException {
        String old = p.getOrDefault("OldPhoneNumber", "").trim(), phone = p.getOrDefault("NewPhoneNumber", "").trim();
        String pass = p.getOrDefault("passWord", "");
        JSONObject d = deviceByPhone(old);
        if (d == null || !oldPhoneChecked.contains(old)) return state(-4);
        if (!pass.isEmpty() && !pass.equals("null") && !passwordFits(d, pass)) return state(-4);
        int check = checkCode(phone, p.getOrDefault("checkNumber", "").trim());
        if (check != 0) return state(check);
        JSONObject other = deviceByPhone(phone);
        if ((other != null && other != d) || accounts.containsKey(phone)) return state(0);
        JSONArray ph = phones(d);
        ph.put(0, phone + ph.getString(0).substring(ph.getString(0).indexOf('-')));
        d.put("phones", ph);
        codes.remove(phone);
        oldPhoneChecked.remove(old);
        return state(1);
    }

    private String unbind(Map<String, String> p) throws JSONException {
        String phone = p.getOrDefault("PhoneNumber", "").trim();
        JSONObject d = deviceByPhone(phone);
        if (d == null) return state(-4);
        int check = checkCode(phone, p.getOrDefault("checkNumber", "").trim());
        if (check != 0) return state(check);
        JSONArray ph = phones(d);
        ph.put(0, ph.getString(0).substring(ph.getString(0).indexOf('-')));
        d.put("phones", ph).put("isBind", "0");
        codes.remove(phone);
        return state(1);
    }

    private String changePass(JSONObject who, Map<String, String> p) throws JSONException {
        String np = p.getOrDefault("NewPass", "");
        if (who == null || np.isEmpty() || !p.getOrDefault("OldPass", "").equals(who.optString("password"))) return "0";
        who.put("password", np);
        return "1";
    }

    private String appVersion(Map<String, String> p) throws JSONException {
        String url = data.optString("appUrl");
        boolean newer = url.length() > 0 && compare(data.optString("appVersion", "0"), p.getOrDefault("APPVersion", "0")) > 0;
        return ok().put("isUpdate", newer ? 1 : 0).put("updateURL", newer ? url : "")
                .put("version", version3(data.optString("appVersion", "0"))).toString();
    }

    // ---- helpers ----

    private interface DeviceReply { JSONObject make(JSONObject d) throws JSONException; }

    private String withDevice(Map<String, String> p, String key, DeviceReply r) throws JSONException {
        JSONObject d = devices.get(num(p, key));
        return d == null ? state(2004) : r.make(d).toString();
    }

    private static JSONObject ok() throws JSONException { return new JSONObject().put("state", 0); }

    private static String state(int s) throws JSONException { return new JSONObject().put("state", s).toString(); }

    private static int num(Map<String, String> p, String key) {
        try {
            return (int) Double.parseDouble(p.getOrDefault(key, "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String fmt(double v) { return String.format(Locale.ROOT, "%.6f", v); }

    private static String flip(String v) { return "1".equals(v) ? "0" : "1"; }

    /** The leading number of the status ("2" or "2-Garage" gives 2); 0 (offline) if unreadable. */
    private static int statusCode(JSONObject d) {
        try {
            return Integer.parseInt(d.optString("status", "0").split("-")[0].trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The three "number-flag-flag" entries, padded to three. */
    private static JSONArray phones(JSONObject d) throws JSONException {
        JSONArray in = d.optJSONArray("phones"), out = new JSONArray();
        for (int i = 0; i < 3; i++) {
            String v = in != null && i < in.length() ? in.getString(i) : "";
            out.put(v.indexOf('-') < 0 ? v + "-0-0" : v);
        }
        return out;
    }

    /** The device whose bound phone (number of its first phone entry, while isBind is "1") is this one. */
    private JSONObject deviceByPhone(String phone) throws JSONException {
        if (phone.isEmpty()) return null;
        for (JSONObject d : devices.values())
            if ("1".equals(d.optString("isBind", "1")) && phones(d).getString(0).split("-")[0].equals(phone)) return d;
        return null;
    }

    /** A device login name: its sn, its name or its bound phone. */
    private JSONObject deviceByLogin(String name) throws JSONException {
        if (name.isEmpty()) return null;
        for (JSONObject d : devices.values())
            if (name.equals(d.optString("sn")) || name.equals(d.optString("name"))) return d;
        return deviceByPhone(name);
    }

    private JSONObject accountById(int id) {
        for (JSONObject a : accounts.values()) if (a.optInt("userId") == id && id != 0) return a;
        return null;
    }

    /** The device's own password or that of an account holding it (the app sends its login password). */
    private boolean passwordFits(JSONObject d, String pass) throws JSONException {
        if (pass.equals(d.optString("password"))) return true;
        for (JSONObject a : accounts.values()) {
            JSONArray ids = a.optJSONArray("devices");
            for (int i = 0; ids != null && i < ids.length(); i++)
                if (ids.getInt(i) == d.getInt("id") && pass.equals(a.optString("password"))) return true;
        }
        return false;
    }

    /** Whether the current login may change this device; with no login yet, anyone may. */
    private boolean owns(JSONObject d) throws JSONException {
        if (loginDevice != null) return loginDevice == d;
        if (loginAccount == null) return true;
        JSONArray ids = loginAccount.optJSONArray("devices");
        for (int i = 0; ids != null && i < ids.length(); i++) if (ids.getInt(i) == d.getInt("id")) return true;
        return false;
    }

    /** Adds version (always three parts, as Login compares three) and appUrl when the data has an appUrl. */
    private JSONObject withVersion(JSONObject info) throws JSONException {
        if (data.optString("appUrl").length() > 0)
            info.put("version", version3(data.optString("appVersion", "0"))).put("appUrl", data.optString("appUrl"));
        return info;
    }

    private static String version3(String v) {
        int[] n = parts(v);
        return n[0] + "." + n[1] + "." + n[2];
    }

    private static int compare(String a, String b) {
        int[] x = parts(a), y = parts(b);
        for (int i = 0; i < 3; i++) if (x[i] != y[i]) return Integer.compare(x[i], y[i]);
        return 0;
    }

    private static int[] parts(String v) {
        int[] n = new int[3];
        String[] s = String.valueOf(v).trim().split("\\.");
        for (int i = 0; i < 3 && i < s.length; i++) {
            try { n[i] = Integer.parseInt(s[i].replaceAll("\\D", "")); } catch (NumberFormatException e) { n[i] = 0; }
        }
        return n;
    }
}
