/*
 * Stand-in for the company's tracking server that the pgps Android app talks to: the UDP
 * device link ("*EX,..." datagrams, answers and pushes), the HTTP interface on port 89
 * (/pgps/...action), the feedback HTTP endpoint (port 80) and the notice UDP port (16363).
 * It keeps everything in memory, is seeded from stubs/server/seed.txt and is used by the
 * README's run and by the tests. Plain JDK 17 only; runs with the single-file launcher:
 *   java stubs/server/PgpsServer.java <udp-port> [seed-file] [data-dir]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class PgpsServer {
    static final String SALT = "SALT_PLACEHOLDER";

    // seeded master data
    private final List<Map<String, String>> depts = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> staffList = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> custs = new CopyOnWriteArrayList<>();

    // stored data
    public final List<Map<String, String>> tracks = new CopyOnWriteArrayList<>(), signs = new CopyOnWriteArrayList<>(),
            messages = new CopyOnWriteArrayList<>(), reports = new CopyOnWriteArrayList<>(), marks = new CopyOnWriteArrayList<>(),
            photos = new CopyOnWriteArrayList<>(), visits = new CopyOnWriteArrayList<>(), feedback = new CopyOnWriteArrayList<>(),
            notices = new CopyOnWriteArrayList<>(), massMessages = new CopyOnWriteArrayList<>(), acks = new CopyOnWriteArrayList<>();
    /** Every MSG pushed to a device: {mobile, cmdno, msgId, text, time, delivered}. */
    public final List<Map<String, String>> pushed = new CopyOnWriteArrayList<>();

    private final Map<String, SocketAddress> devices = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> massByCmd = new ConcurrentHashMap<>();
    private final AtomicInteger cmdNo = new AtomicInteger(1000), vidNo = new AtomicInteger(100), fileNo = new AtomicInteger();
    private DatagramSocket udp, noticeUdp;
    private HttpServer http, feedbackHttp;
    private ExecutorService pool;
    private File dataDir;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("usage: java stubs/server/PgpsServer.java <udp-port> [seed-file] [data-dir]");
            return;
        }
        File seed = new File(args.length > 1 ? args[1] : "stubs/server/seed.txt");
        File data = args.length > 2 ? new File(args[2]) : null;
        PgpsServer s = start(Integer.parseInt(args[0]), 89, 80, 16363, seed, data);
        System.out.println("stdin commands: msg <mobile> <text...> | visit <mobile> <custId> <title> <content> [remark] | uploc <mobile>");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 3);
            boolean ok;
            if (w.length >= 3 && w[0].equals("msg")) ok = s.pushMessage(w[1], w[2]);
            else if (w.length >= 2 && w[0].equals("uploc")) ok = s.requestPosition(w[1]);
            else if (w.length >= 3 && w[0].equals("visit")) {
                String[] v = line.trim().split("\\s+", 6);
                if (v.length < 5) { System.out.println("visit <mobile> <custId> <title> <content> [remark]"); continue; }
                ok = s.pushVisit(v[1], v[2], v[3], v[4], v.length > 5 ? v[5] : "");
            } else {
                if (!line.isBlank()) System.out.println("unknown command: " + line);
                continue;
            }
            System.out.println(ok ? "sent" : "not sent: device " + w[1] + " has not sent a datagram yet");
        }
        System.out.println("stdin closed; serving until killed");
        new CountDownLatch(1).await();
    }

    public static PgpsServer start(int udpPort, int httpPort, int feedbackPort, int noticePort, File seed, File dataDir) throws IOException {
        PgpsServer s = new PgpsServer();
        s.dataDir = dataDir != null ? dataDir : Files.createTempDirectory("pgps-server").toFile();
        s.dataDir.mkdirs();
        if (seed != null) s.loadSeed(seed);
        s.pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "pgps-server"); t.setDaemon(true); return t; });
        try {
            s.udp = new DatagramSocket(udpPort);
            s.noticeUdp = new DatagramSocket(noticePort);
            s.http = HttpServer.create(new InetSocketAddress(httpPort), 0);
            s.http.createContext("/", s::handle);
            s.http.setExecutor(s.pool);
            s.feedbackHttp = HttpServer.create(new InetSocketAddress(feedbackPort), 0);
            s.feedbackHttp.createContext("/", s::handle);
            s.feedbackHttp.setExecutor(s.pool);
        } catch (IOException e) {
            s.stop();
            throw e;
        }
        s.pool.execute(s::udpLoop);
        s.pool.execute(s::noticeLoop);
        s.http.start();
        s.feedbackHttp.start();
        log("listening: udp " + udpPort + ", http " + httpPort + ", feedback http " + feedbackPort + ", notice udp " + noticePort
                + ", data dir " + s.dataDir.getAbsolutePath() + "; " + s.staffList.size() + " staff, " + s.depts.size() + " depts");
        return s;
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (feedbackHttp != null) feedbackHttp.stop(0);
        if (udp != null) udp.close();
        if (noticeUdp != null) noticeUdp.close();
        if (pool != null) pool.shutdownNow();
        log("stopped");
    }

    // ---------------------------------------------------------------- data access

    public Map<String, String> staff(String mobile) { return find(staffList, "mobile", mobile); }

    public Map<String, String> dept(String id) { return find(depts, "id", id); }

    private Map<String, String> staffById(String empId) { return find(staffList, "empId", empId); }

    private static Map<String, String> find(List<Map<String, String>> list, String key, String value) {
        if (value == null) return null;
        for (Map<String, String> m : list) if (value.trim().equals(m.get(key))) return m;
        return null;
    }

    private static Map<String, String> rec(String... kv) {
        Map<String, String> m = Collections.synchronizedMap(new LinkedHashMap<>());
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        return m;
    }

    private static String get(Map<String, String> m, String key) {
        String v = m == null ? null : m.get(key);
        return v == null ? "" : v;
    }

    private void loadSeed(File seed) throws IOException {
        for (String line : Files.readAllLines(seed.toPath(), UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] tok = line.split("\\s+");
            Map<String, String> m = rec();
            String last = null;
            for (int i = 1; i < tok.length; i++) {
                int e = tok[i].indexOf('=');
                if (e < 0 && last != null) m.put(last, m.get(last) + " " + tok[i]); // value continued after a space
                else if (e > 0) m.put(last = tok[i].substring(0, e), tok[i].substring(e + 1));
            }
            switch (tok[0]) {
                case "dept": depts.add(m); break;
                case "staff": staffList.add(m); break;
                case "cust": custs.add(m); break;
                case "mark": marks.add(m); break;
                default: log("seed: unknown kind " + tok[0]);
            }
        }
    }

    // ---------------------------------------------------------------- UDP

    private void udpLoop() {
        byte[] buf = new byte[65536];
        while (!udp.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
            } catch (IOException e) {
                continue;
            }
            String text = new String(p.getData(), 0, p.getLength(), UTF_8);
            log("udp <- " + p.getSocketAddress() + " " + text);
            try {
                String reply = onDatagram(text, p.getSocketAddress());
                if (reply != null) send(reply, p.getSocketAddress());
            } catch (Exception e) {
                log("udp error: " + e);
            }
        }
    }

    private void noticeLoop() {
        byte[] buf = new byte[65536];
        while (!noticeUdp.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                noticeUdp.receive(p);
            } catch (IOException e) {
                continue;
            }
            String text = new String(p.getData(), 0, p.getLength(), UTF_8);
            log("notice <- " + p.getSocketAddress() + " " + text);
            notices.add(rec("text", text, "time", now()));
        }
    }

    private void send(String text, SocketAddress to) throws IOException {
        byte[] b = text.getBytes(UTF_8);
        udp.send(new DatagramPacket(b, b.length, to));
        log("udp -> " + to + " " + text);
    }

    /** Handles one device datagram and returns the answer (or null for none). */
    String onDatagram(String text, SocketAddress from) {
        String s = text;
        int h = s.indexOf('#');
        if (h >= 0) s = s.substring(0, h);
        String[] f = s.trim().split(",", -1);
        for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
        if (f.length < 3 || !f[0].equals("*EX")) return null;
        String m = f[1], cmd = f[2].toUpperCase(), head = "*EX," + m + ",";
        devices.put(m, from);
        Map<String, String> st = staff(m);
        String empId = get(st, "empId");
        switch (cmd) {
            case "LOGIN": {
                Map<String, String> who = f.length > 4 ? staff(f[3]) : null;
                boolean ok = who != null && f[4].equals(who.get("pwd"));
                log("login " + (f.length > 3 ? f[3] : m) + (ok ? " ok" : " rejected"));
                return head + "LOGIN," + (ok ? "TRUE" : "FALSE") + "#";
            }
            case "LINK":
                return head + "RECVED,LINK#";
            case "MOVE":
                tracks.add(rec("mobile", m, "empId", empId, "lat", coord(f, 5), "lng", coord(f, 7), "speed", at(f, 9),
                        "direction", at(f, 10), "time", now(), "gpstime", gpsTime(at(f, 11), at(f, 3)), "cstate", "gps", "posInfo", ""));
                return head + "RECVED,MOVE#";
            case "SIGNIN":
            case "SIGNOUT":
                signs.add(rec("mobile", m, "empId", empId, "type", cmd.equals("SIGNIN") ? "in" : "out", "time", now(),
                        "lat", coord(f, 5), "lng", coord(f, 7)));
                return head + "RECVED," + cmd + "#";
            case "MSG":
                messages.add(rec("mobile", m, "empId", empId, "content", b64d(at(f, 14)), "msgId", at(f, 15), "time", now(),
                        "lat", coord(f, 5), "lng", coord(f, 7)));
                return head + "RECVED,MSG#";
            case "BIGMSG":
                reports.add(rec("mobile", m, "empId", empId, "title", b64d(at(f, 13)), "content", b64d(at(f, 14)), "time", now(),
                        "lat", coord(f, 5), "lng", coord(f, 7)));
                return head + "RECVED,BIGMSG#";
            case "RESPONSE": {
                String no = at(f, 4);
                acks.add(rec("mobile", m, "cmdno", no, "type", at(f, 3), "time", now()));
                for (Map<String, String> p : pushed)
                    if (no.equals(p.get("cmdno")) && m.equals(p.get("mobile"))) p.put("delivered", "true");
                Map<String, String> mass = massByCmd.get(no);
                if (mass != null) mass.put("delivered", "true");
                return null;
            }
            default:
                log("unhandled command " + cmd);
                return null;
        }
    }

    private static String at(String[] f, int i) { return i < f.length ? f[i] : ""; }

    /** ddmm.mmmm / dddmm.mmmm (degrees followed by decimal minutes) to decimal degrees. */
    private static String coord(String[] f, int i) {
        try {
            double v = Double.parseDouble(at(f, i));
            int deg = (int) (v / 100);
            return String.valueOf(deg + (v - deg * 100) / 60);
        } catch (NumberFormatException e) {
            return "";
        }
    }

    private static String gpsTime(String ddMMyy, String hhmmss) {
        if (ddMMyy.length() < 6 || hhmmss.length() < 6) return "";
        return "20" + ddMMyy.substring(4, 6) + "-" + ddMMyy.substring(2, 4) + "-" + ddMMyy.substring(0, 2) + " "
                + hhmmss.substring(0, 2) + ":" + hhmmss.substring(2, 4) + ":" + hhmmss.substring(4, 6);
    }

    // ---------------------------------------------------------------- pushes

    public boolean pushMessage(String mobile, String text) { return pushMsg(mobile, text) != null; }

    private Map<String, String> pushMsg(String mobile, String text) {
        SocketAddress to = devices.get(mobile);
        if (to == null) return null;
        String no = String.valueOf(cmdNo.incrementAndGet()), msgId = "s" + no, time = now();
        String payload = text.replace(",", "%&&") + "," + time + "," + msgId;
        Map<String, String> r = rec("mobile", mobile, "cmdno", no, "msgId", msgId, "text", text, "time", time, "delivered", "false");
        pushed.add(r);
        return trySend("*EX," + mobile + ",MSG," + b64e(payload) + "#" + no, to) ? r : null;
    }

    public boolean pushVisit(String mobile, String custId, String title, String content, String remark) {
        SocketAddress to = devices.get(mobile);
        if (to == null) return false;
        String vid = String.valueOf(vidNo.incrementAndGet()), empId = get(staff(mobile), "empId");
        visits.add(rec("kind", "push", "vId", vid, "mobile", mobile, "empId", empId, "custId", custId, "title", title,
                "content", content, "remark", remark, "time", now(), "pushed", "true"));
        return trySend("*EX," + mobile + ",VISIT," + vid + "|" + empId + "|" + custId + "|" + b64e(title) + "|" + b64e(content)
                + "|" + b64e(remark == null ? "" : remark), to);
    }

    public boolean requestPosition(String mobile) {
        SocketAddress to = devices.get(mobile);
        return to != null && trySend("*EX," + mobile + ",CMD,UPLOC#", to);
    }

    private boolean trySend(String text, SocketAddress to) {
        try {
            send(text, to);
            return true;
        } catch (IOException e) {
            log("send failed: " + e);
            return false;
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            boolean upload = path.endsWith("savePhoto.action") || path.endsWith("VisitCuster.action");
            Map<String, String> p = new LinkedHashMap<>();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null && query.chars().anyMatch(c -> c > 127 && c < 256))
                query = new String(query.getBytes(ISO_8859_1), UTF_8); // raw UTF-8 in the request line
            parse(query, p, true);
            String ctype = ex.getRequestHeaders().getFirst("Content-Type");
            if (!upload && (ctype == null || ctype.contains("urlencoded"))) parse(new String(body, UTF_8), p, false);
            log("http <- " + ex.getRequestMethod() + " " + path + " " + p + (upload ? " body " + body.length + " bytes" : ""));
            boolean feedbackPort = ex.getHttpContext().getServer() == feedbackHttp;
            String out = feedbackPort ? (path.equals("/manager/suggestionAction_saveSuggestion.action") ? feedback(p) : null) : route(path, p, body);
            if (out == null) {
                reply(ex, 404, "text/plain", "not found");
            } else {
                reply(ex, 200, out.startsWith("{") || out.startsWith("[") ? "application/json" : "text/plain", out);
            }
        } catch (Exception e) {
            log("http error: " + e);
            try { reply(ex, 500, "text/plain", String.valueOf(e)); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] b = text.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        log("http -> " + code + " " + text);
    }

    private static void parse(String s, Map<String, String> into, boolean query) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            String k = e < 0 ? kv : kv.substring(0, e), v = e < 0 ? "" : kv.substring(e + 1);
            if (query) v = v.replace("+", "%2B"); // Base64 '+' often arrives unescaped in a query
            into.put(urlDecode(k), urlDecode(v));
        }
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private String route(String path, Map<String, String> p, byte[] body) throws IOException {
        switch (path) {
            case "/pgps/empPr/empParamAction_sendEmpParam.action": return empParam(p.get("phone"));
            case "/pgps/Emp/empAction_getEmpSign.action": {
                Map<String, String> st = staffById(p.get("id"));
                return obj("flag", st != null, "isSignIn", hasSign(st, "in"), "isSignOut", hasSign(st, "out"));
            }
            case "/pgps/cmd/sendcmdAction_getCurrDept.action":
                return obj("phone", get(dept(get(staffById(p.get("empId")), "dept")), "phone"));
            case "/pgps/cust/custAction_MobileCustJson.action": {
                List<String> a = new ArrayList<>();
                for (Map<String, String> c : custs)
                    if (get(c, "creator").equals(get(p, "creater")))
                        a.add(obj("cId", num(get(c, "cId")), "cName", get(c, "name"), "cPhone", get(c, "phone"), "cCpyName", get(c, "company"),
                                "cAddr", get(c, "addr"), "cTime", get(c, "time"), "cRemark", get(c, "remark"),
                                "cLng", num(get(c, "lng")), "cLat", num(get(c, "lat"))));
                return obj("cust", arr(a));
            }
            case "/pgps/mark/markAction_MobileDeptMarkJson.action": {
                String d = get(staff(p.get("phone")), "dept");
                List<String> a = new ArrayList<>();
                for (Map<String, String> mk : marks)
                    if (!d.isEmpty() && d.equals(get(mk, "dept")))
                        a.add(obj("name", get(mk, "name"), "radius", num(get(mk, "radius")), "remark", get(mk, "remark"),
                                "lng", num(get(mk, "lng")), "lat", num(get(mk, "lat"))));
                return obj("markers", arr(a));
            }
            case "/pgps/mark/markAction_MobileAddMaker.action": return addMark(p);
            case "/pgps/ps/psAction_getMobileDeptList.action": {
                for (Map<String, String> d : depts)
                    if (get(d, "parent").isEmpty() || get(d, "parent").equals("0")) return deptNode(d);
                return "{}";
            }
            case "/pgps/ps/psAction_getMobileEmpLatLng.action": {
                List<String> a = new ArrayList<>();
                for (String id : get(p, "empIds").split(",")) {
                    Map<String, String> st = staffById(id.trim()), t = lastTrack(id.trim());
                    if (st == null || t == null) continue;
                    a.add(obj("empId", num(get(st, "empId")), "name", get(st, "name"), "lng", num(get(t, "lng")), "lat", num(get(t, "lat")),
                            "recvTime", get(t, "time"), "gpstime", get(t, "gpstime"), "cstate", get(t, "cstate"), "posInfo", get(t, "posInfo")));
                }
                return obj("json", arr(a));
            }
            case "/pgps/ps/psAction_EmpOrbitByDate.action": {
                Map<String, String> st = staffById(p.get("empId"));
                String from = bound(get(p, "startdate"), " 00:00:00"), to = bound(get(p, "enddate"), " 23:59:59");
                List<String> a = new ArrayList<>();
                if (st != null)
                    for (Map<String, String> t : tracks) {
                        String time = get(t, "time");
                        if (get(t, "empId").equals(st.get("empId")) && time.compareTo(from) >= 0 && time.compareTo(to) <= 0)
                            a.add(obj("lat", num(get(t, "lat")), "lng", num(get(t, "lng")), "latxz", 0, "lngxz", 0, "name", get(st, "name"),
                                    "deptName", get(dept(get(st, "dept")), "name"), "recvTime", time, "gpstime", get(t, "gpstime"),
                                    "cstate", get(t, "cstate"), "posInfo", get(t, "posInfo")));
                    }
                return arr(a).toString();
            }
            case "/pgps/cmd/sendcmdAction_SaveMassSendCmd.action": {
                Map<String, String> mass = rec("from", get(p, "empId"), "empIds", get(p, "empIds"), "content", get(p, "content"),
                        "overduetime", get(p, "overduetime"), "time", now(), "delivered", "false");
                massMessages.add(mass);
                List<String> sentTo = new ArrayList<>();
                for (String id : get(p, "empIds").split(",")) {
                    Map<String, String> st = staffById(id.trim());
                    Map<String, String> r = st == null ? null : pushMsg(st.get("mobile"), get(p, "content"));
                    if (r != null) {
                        massByCmd.put(r.get("cmdno"), mass);
                        sentTo.add(st.get("mobile"));
                    }
                }
                mass.put("sentTo", String.join(",", sentTo));
                return obj("msg", true);
            }
            case "/pgps/empPt/empPhotoAction_savePhoto.action": {
                File f = saveBody(get(p, "mobile"), body);
                photos.add(rec("mobile", get(p, "mobile"), "lat", get(p, "lat"), "lng", get(p, "lng"), "remark", b64d(get(p, "remark")),
                        "file", f.getAbsolutePath(), "size", String.valueOf(body.length), "time", now()));
                return "success";
            }
            case "/pgps/cust/custAction_addVisitCuster.action":
            case "/pgps/cust/custAction_updateVisitCuster.action": {
                boolean add = path.contains("addVisit");
                String vId = get(p, "vId");
                if (add && vId.isEmpty()) vId = String.valueOf(vidNo.incrementAndGet());
                String photo = body.length > 0 ? saveBody("visit_" + get(p, "empId"), body).getAbsolutePath() : "";
                visits.add(rec("kind", add ? "add" : "update", "vId", vId, "empId", get(p, "empId"), "mobile", get(staffById(p.get("empId")), "mobile"),
                        "custId", get(p, "Id"), "title", b64d(get(p, "title")), "content", b64d(get(p, "connent")), "remark", b64d(get(p, "remark")),
                        "addr", b64d(get(p, "addr")), "lat", get(p, "lat"), "lng", get(p, "lng"), "photo", photo, "time", now()));
                return obj("result", "sucess"); // the app looks for this exact spelling
            }
            case "/pgps/emp/empSignAction_EmpSign.action": {
                Map<String, String> st = staffById(p.get("emplId"));
                String type = "1".equals(p.get("type")) ? "in" : "2".equals(p.get("type")) ? "out" : todaySigns(st).isEmpty() ? "in" : "out";
                signs.add(rec("empId", get(p, "emplId"), "mobile", get(st, "mobile"), "type", type, "lat", get(p, "latIn"),
                        "lng", get(p, "lngIn"), "pos", get(p, "signInPos"), "time", now(), "via", "http"));
                return obj("flag", true);
            }
            default:
                return null;
        }
    }

    private String empParam(String phone) {
        Map<String, String> st = staff(phone);
        if (st == null) return "{}";
        String in = "", out = "";
        for (Map<String, String> s : todaySigns(st)) {
            if (in.isEmpty() && "in".equals(s.get("type"))) in = get(s, "time");
            if ("out".equals(s.get("type"))) out = get(s, "time");
        }
        return obj("empId", num(get(st, "empId")), "reIntval", num(get(st, "reIntval")), "pmsPowerBoot", num(get(st, "pmsPowerBoot")),
                "pmsNohup", num(get(st, "pmsNohup")), "nohup", num(get(st, "nohup")), "powerBoot", num(get(st, "powerBoot")),
                "week", get(st, "week"), "PositInTime", get(st, "PositInTime"), "PositOutTime", get(st, "PositOutTime"),
                "SITR", get(st, "SITR"), "SOTR", get(st, "SOTR"), "staticDate", new SimpleDateFormat("yyyyMMdd").format(new Date()),
                "signInTime", in, "signOutTime", out);
    }

    private String addMark(Map<String, String> p) {
        String key;
        try {
            key = md5("" + (int) Float.parseFloat(get(p, "lng")) + (int) Float.parseFloat(get(p, "lat")) + SALT);
        } catch (NumberFormatException e) {
            key = null;
        }
        if (key == null || !key.equalsIgnoreCase(get(p, "key"))) return obj("result", 0, "msg", "key error");
        String name = b64d(get(p, "name"));
        if (name.isBlank()) return obj("result", 0, "msg", "name required");
        marks.add(rec("name", name, "remark", b64d(get(p, "remark")), "address", b64d(get(p, "address")), "lat", get(p, "lat"),
                "lng", get(p, "lng"), "radius", "0", "dept", get(staffById(p.get("empId")), "dept"), "empId", get(p, "empId"), "time", now()));
        return obj("result", 1);
    }

    /** A department node: staff leaves first, then sub-departments (the app's tree builder relies on it). */
    private String deptNode(Map<String, String> d) {
        List<String> kids = new ArrayList<>();
        for (Map<String, String> s : staffList)
            if (get(s, "dept").equals(d.get("id")))
                kids.add(obj("text", get(s, "name"), "id", "e" + get(s, "empId"), "value", get(s, "empId"), "isleaf", true));
        for (Map<String, String> c : depts)
            if (get(c, "parent").equals(d.get("id")) && c != d) kids.add(deptNode(c));
        return obj("text", get(d, "name"), "id", "d" + get(d, "id"), "isleaf", false, "ChildNodes", arr(kids));
    }

    private String feedback(Map<String, String> p) {
        Map<String, String> r = rec();
        p.forEach((k, v) -> r.put(k.startsWith("form.") ? k.substring(5) : k, v));
        r.put("time", now());
        feedback.add(r);
        return obj("flag", true);
    }

    private List<Map<String, String>> todaySigns(Map<String, String> st) {
        List<Map<String, String>> out = new ArrayList<>();
        if (st == null) return out;
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        for (Map<String, String> s : signs)
            if (get(s, "time").startsWith(today) && (get(s, "empId").equals(st.get("empId")) || get(s, "mobile").equals(st.get("mobile"))))
                out.add(s);
        return out;
    }

    private boolean hasSign(Map<String, String> st, String type) {
        for (Map<String, String> s : todaySigns(st)) if (type.equals(s.get("type"))) return true;
        return false;
    }

    private Map<String, String> lastTrack(String empId) {
        Map<String, String> last = null;
        for (Map<String, String> t : tracks) if (get(t, "empId").equals(empId)) last = t;
        return last;
    }

    private static String bound(String t, String fill) {
        t = t.trim();
        if (t.length() == 10) return t + fill;
        if (t.length() == 16) return t + fill.substring(6);
        return t;
    }

    private File saveBody(String prefix, byte[] body) throws IOException {
        File dir = new File(dataDir, "photos");
        dir.mkdirs();
        File f = new File(dir, prefix + "_" + System.currentTimeMillis() + ".jpg");
        while (f.exists()) f = new File(dir, prefix + "_" + System.currentTimeMillis() + "_" + fileNo.incrementAndGet() + ".jpg");
        Files.write(f.toPath(), body);
        return f;
    }

    // ---------------------------------------------------------------- helpers

    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    static void log(String s) { System.out.println("[" + now() + "] " + s); }

    static String b64e(String s) { return Base64.getEncoder().encodeToString((s == null ? "" : s).getBytes(UTF_8)); }

    /** Base64 (line breaks tolerated) to UTF-8 text; the raw text when it is not valid Base64 of UTF-8. */
    static String b64d(String s) {
        if (s == null || s.isEmpty()) return "";
        try {
            byte[] b = Base64.getDecoder().decode(s.replaceAll("[\\r\\n]", "").replace(' ', '+'));
            return UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(b)).toString();
        } catch (Exception e) {
            return s;
        }
    }

    static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Raw JSON text that is written without quoting. */
    record Raw(String json) {
        @Override public String toString() { return json; }
    }

    /** A number when the text is numeric (0 when empty), else a JSON string. */
    static Object num(String s) {
        if (s == null || s.isEmpty()) return new Raw("0");
        return s.matches("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?") ? new Raw(s) : s;
    }

    static Raw arr(List<String> items) { return new Raw("[" + String.join(",", items) + "]"); }

    static String obj(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (i > 0) sb.append(',');
            Object v = kv[i + 1];
            sb.append(quote(String.valueOf(kv[i]))).append(':');
            sb.append(v instanceof Number || v instanceof Boolean || v instanceof Raw ? v.toString() : quote(v == null ? "" : v.toString()));
        }
        return sb.append('}').toString();
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
