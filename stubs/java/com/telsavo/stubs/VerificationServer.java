/*
 * A daemon thread started by the constructor accepts loopback connections and hands each to a
 * daemon worker, which reads one request, passes target and body to answer, and writes the JSON
 * back before closing. answer turns unknown paths and unparsable bodies into error replies, then
 * runs handle holding the server's monitor, which the synchronized public methods also take, so
 * sessions, registry and outbox change under one lock. handle checks the token, its expiry and the
 * finished flag, then dispatches; endpoints throw Refused to give an error reply. Order matters:
 * SaveIdInfo before CheckIdInfo, a challenge before a non-photo live check, and a passing live
 * check finishes the session.
 */
package com.telsavo.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * Stands in for the verification server the SDK talks to, for tests and local runs. It binds
 * 127.0.0.1 only and never calls another host.
 *
 * <p>Wire: {@code POST /api/<Path>?BizToken=<token>} with a JSON body; every answer is HTTP 200
 * with a lower-case {@code seq} header and an ASCII-only JSON body
 * {@code {"ErrorCode": int, "ErrorMsg": str, ...}}, ErrorCode 0 meaning success.
 *
 * <p>Real work: biz-token lookup and expiry, per-session state, phone and SMS-code rules (60 s
 * resend limit, 5 min lifetime, single use), base64 decoding and magic-byte checks of uploads,
 * upload tokens tied to their biz token, name and ID-number rules (area code, birth date, mod-11
 * check digit), random challenges with expiry, and the order checks before a liveness verdict.
 *
 * <p>Plain stand-in: verifications (biz tokens, their configs and card data) come from a data file
 * or the caller, not from an issuing backend; OCR returns the card data registered for the biz
 * token and never reads pixels; the authority's name/ID check is a lookup in the registry given by
 * the data file or {@link #register}; liveness, lip-reading and face comparison pass whenever the
 * checks above hold; SMS delivery is an outbox the caller reads with {@link #outbox}.
 */
public class VerificationServer {

    private static final long SMS_RESEND_MS = 60_000L;
    private static final long SMS_LIFETIME_MS = 5 * 60_000L;
    private static final long CHALLENGE_LIFETIME_MS = 10 * 60_000L;

    private static final Pattern PHONE = Pattern.compile("^1[3|4|5|6|7|8|9][0-9]\\d{8}$");
    private static final Pattern NAME = Pattern.compile("^[\\u4E00-\\u9FA5\\uF900-\\uFA2D\\u00B7s]{2,15}$");
    private static final Set<String> AREA_CODES = new HashSet<>(Arrays.asList("11", "12", "13", "14",
            "15", "21", "22", "23", "31", "32", "33", "34", "35", "36", "37", "41", "42", "43", "44", "45",
            "46", "50", "51", "52", "53", "54", "61", "62", "63", "64", "65", "71", "81", "82", "91"));
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CHARS = "10X98765432";
    private static final List<String> PATHS = Arrays.asList("GetConfig", "SendSmsCode", "CheckSmsCode",
            "UploadFile", "RecognizeIdCard", "SaveIdInfo", "CheckIdInfo", "GetVerifyCode",
            "GetActionSequence", "VerifyLiveFour", "VerifyLiveAction", "VerifyLiveSilence");

    /** A caller error: becomes {ErrorCode: code, ErrorMsg: message}. */
    private static final class Refused extends Exception {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class Sms {
        String code;
        long sentAt;
    }

    private static final class Upload {
        final String suffix;
        final byte[] bytes;

        Upload(String suffix, byte[] bytes) {
            this.suffix = suffix;
            this.bytes = bytes;
        }
    }

    /** State of one verification, keyed by its biz token. */
    private static final class Session {
        JSONObject config;
        String redirectUrl;
        JSONObject card;
        long expiresAt;
        String longitude;
        String latitude;
        final Map<String, Sms> sms = new HashMap<>();
        final Map<String, Upload> uploads = new HashMap<>();
        String name;
        String idCard;
        String address;
        String verifyCode;
        long verifyCodeAt;
        int[] actions;
        long actionsAt;
        boolean finished;
    }

    private final ServerSocket serverSocket;
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong seq = new AtomicLong(System.currentTimeMillis());
    private final Map<String, Session> sessions = new HashMap<>();
    private final Set<String> registry = new HashSet<>();
    private final Map<String, String> outbox = new HashMap<>();

    /** Binds 127.0.0.1:port (0 = ephemeral) and starts accepting on a daemon thread. */
    public VerificationServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "VerificationServer-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The base URL, without the "/api/" the client appends. */
    public String baseUrl() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort();
    }

    /** Reads {"sessions": {bizToken: session, ...}, "registry": [{"Name", "IdCard"}, ...]}. */
    public void loadSessions(File dataFile) throws IOException {
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        JSONObject data = JSON.parseObject(text);
        JSONObject list = data.getJSONObject("sessions");
        if (list != null) {
            for (String token : list.keySet()) {
                addSession(token, list.getJSONObject(token));
            }
        }
        JSONArray people = data.getJSONArray("registry");
        if (people != null) {
            for (int i = 0; i < people.size(); i++) {
                JSONObject person = people.getJSONObject(i);
                register(person.getString("Name"), person.getString("IdCard"));
            }
        }
    }

    /**
     * Adds or replaces (with fresh state) the verification for bizToken. The session holds
     * "Config", optional "RedirectUrl", "Card" {IdCard, Name, Address, Authority, ValidDate} and
     * optional "ExpiresAt" (epoch ms).
     */
    public synchronized void addSession(String bizToken, JSONObject session) {
        Session s = new Session();
        s.config = session.getJSONObject("Config");
        s.redirectUrl = session.getString("RedirectUrl");
        s.card = session.getJSONObject("Card");
        Long expiresAt = session.getLong("ExpiresAt");
        s.expiresAt = expiresAt == null ? 0 : expiresAt;
        sessions.put(bizToken, s);
    }

    /** Adds a name/ID pair to the registry that stands in for the authority. */
    public synchronized void register(String name, String idCard) {
        registry.add(name + "\n" + idCard.toUpperCase());
    }

    /** The last SMS code sent to phone, or null. */
    public synchronized String outbox(String phone) {
        return outbox.get(phone);
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    // ---- HTTP ----

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> serve(socket), "VerificationServer-conn");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // closed by stop(), or a failed accept: the loop condition decides
            }
        }
    }

    /** One request per connection: request line, headers, Content-Length body; then close. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30_000);
            InputStream in = s.getInputStream();
            String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }
            int length = 0;
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    length = Integer.parseInt(line.substring(colon + 1).trim());
                }
            }
            byte[] body = in.readNBytes(length);
            String[] parts = requestLine.split(" ");
            String target = parts.length > 1 ? parts[1] : "";
            JSONObject answer = answer(target, new String(body, StandardCharsets.UTF_8));
            byte[] out = JSON.toJSONString(answer, SerializerFeature.BrowserCompatible)
                    .getBytes(StandardCharsets.US_ASCII);
            String head = "HTTP/1.1 200 OK\r\n"
                    + "Content-Type: application/json; charset=utf-8\r\n"
                    + "seq: " + seq.incrementAndGet() + "\r\n"
                    + "Content-Length: " + out.length + "\r\n"
                    + "Connection: close\r\n\r\n";
            OutputStream os = s.getOutputStream();
            os.write(head.getBytes(StandardCharsets.US_ASCII));
            os.write(out);
            os.flush();
        } catch (IOException | RuntimeException e) {
            // the client went away or sent garbage; nothing to answer
        }
    }

    /** A header line without its CRLF, or null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                buf.write(b);
            }
        }
        if (b == -1 && buf.size() == 0) {
            return null;
        }
        return new String(buf.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** Splits the target into path and BizToken, parses the body and runs the endpoint. */
    private JSONObject answer(String target, String bodyText) {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        String bizToken = null;
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                if (pair.startsWith("BizToken=")) {
                    bizToken = URLDecoder.decode(pair.substring(9), StandardCharsets.UTF_8);
                }
            }
        }
        if (!path.startsWith("/api/") || !PATHS.contains(path.substring(5))) {
            return reply(404, "接口不存在");
        }
        JSONObject body;
        try {
            body = bodyText.trim().isEmpty() ? new JSONObject() : JSON.parseObject(bodyText);
        } catch (RuntimeException e) {
            body = null;
        }
        if (body == null) {
            return reply(400, "请求格式错误");
        }
        try {
            synchronized (this) {
                return handle(path.substring(5), bizToken, body);
            }
        } catch (Refused f) {
            return reply(f.code, f.getMessage());
        } catch (RuntimeException e) {
            return reply(400, "请求参数错误");
        }
    }

    private static JSONObject reply(int code, String message) {
        JSONObject r = new JSONObject();
        r.put("ErrorCode", code);
        r.put("ErrorMsg", message);
        return r;
    }

    // ---- endpoints (called under the server's lock) ----

    private JSONObject handle(String path, String bizToken, JSONObject body) throws Refused {
        long now = System.currentTimeMillis();
        Session s = bizToken == null ? null : sessions.get(bizToken);
        if (s == null || (s.expiresAt > 0 && now > s.expiresAt)) {
            throw new Refused(15, "业务令牌无效或已过期");
        }
        if (s.finished) {
            throw new Refused(14, "本次核验已完成");
        }
        if (body.containsKey("Longitude")) {
            s.longitude = body.getString("Longitude");
        }
        if (body.containsKey("Latitude")) {
            s.latitude = body.getString("Latitude");
        }
        JSONObject r = reply(0, "成功");
        switch (path) {
            case "GetConfig":
                r.put("Config", s.config);
                if (s.redirectUrl != null) {
                    r.put("RedirectUrl", s.redirectUrl);
                }
                break;
            case "SendSmsCode":
                sendSms(s, phone(body), now);
                break;
            case "CheckSmsCode":
                checkSms(s, phone(body), required(body, "SmsCode"), now);
                break;
            case "UploadFile":
                r.put("Token", upload(s, required(body, "FileData"), required(body, "FileSuffix")));
                break;
            case "RecognizeIdCard":
                recognize(s, required(body, "Token"), body.getInteger("CardSide"), r);
                break;
            case "SaveIdInfo":
                saveIdInfo(s, required(body, "Name"), required(body, "IdCard"), body.getString("Address"));
                break;
            case "CheckIdInfo":
                if (s.name == null) {
                    throw new Refused(413, "请先提交身份信息");
                }
                if (!registry.contains(s.name + "\n" + s.idCard)) {
                    throw new Refused(412, "姓名与身份证号码不一致");
                }
                break;
            case "GetVerifyCode":
                s.verifyCode = digits(4);
                s.verifyCodeAt = now;
                r.put("VerifyCode", s.verifyCode);
                break;
            case "GetActionSequence":
                s.actions = new int[] {1 + random.nextInt(2), 1 + random.nextInt(2)};
                s.actionsAt = now;
                r.put("ActionSequence", s.actions);
                break;
            default: // VerifyLiveFour, VerifyLiveAction, VerifyLiveSilence
                verifyLive(s, path, required(body, "Token"), now);
                break;
        }
        return r;
    }

    private static String required(JSONObject body, String key) throws Refused {
        String value = body.getString(key);
        if (value == null || value.isEmpty()) {
            throw new Refused(400, "缺少参数 " + key);
        }
        return value;
    }

    private static String phone(JSONObject body) throws Refused {
        String phone = required(body, "PhoneNumber");
        if (!PHONE.matcher(phone).matches()) {
            throw new Refused(301, "手机号码格式不正确");
        }
        return phone;
    }

    private void sendSms(Session s, String phone, long now) throws Refused {
        Sms last = s.sms.get(phone);
        if (last != null && now - last.sentAt < SMS_RESEND_MS) {
            throw new Refused(303, "发送过于频繁，请稍后再试");
        }
        Sms sms = new Sms();
        sms.code = digits(4);
        sms.sentAt = now;
        s.sms.put(phone, sms);
        outbox.put(phone, sms.code);
    }

    private static void checkSms(Session s, String phone, String code, long now) throws Refused {
        Sms sms = s.sms.get(phone);
        if (sms == null || sms.code == null || now - sms.sentAt > SMS_LIFETIME_MS) {
            throw new Refused(305, "验证码已过期，请重新获取");
        }
        if (!sms.code.equals(code)) {
            throw new Refused(304, "验证码错误");
        }
        sms.code = null; // single use; sentAt still holds the resend limit
    }

    private String upload(Session s, String data, String suffix) throws Refused {
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            throw new Refused(401, "文件数据不是有效的 base64");
        }
        if (bytes.length == 0) {
            throw new Refused(401, "文件为空");
        }
        boolean ok;
        if (".jpg".equals(suffix)) {
            ok = isJpeg(bytes);
        } else if (".mp4".equals(suffix)) {
            ok = isMp4(bytes);
        } else {
            throw new Refused(401, "不支持的文件类型");
        }
        if (!ok) {
            throw new Refused(401, "文件内容与类型不符");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        s.uploads.put(token, new Upload(suffix, bytes));
        return token;
    }

    private static boolean isJpeg(byte[] b) {
        return b.length >= 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8 && (b[2] & 0xFF) == 0xFF;
    }

    private static boolean isMp4(byte[] b) {
        return b.length >= 8 && b[4] == 'f' && b[5] == 't' && b[6] == 'y' && b[7] == 'p';
    }

    /** Only uploads made under this biz token are visible, so a foreign token is unknown here. */
    private static Upload uploadOf(Session s, String token) throws Refused {
        Upload u = s.uploads.get(token);
        if (u == null) {
            throw new Refused(402, "文件令牌无效");
        }
        return u;
    }

    private static void recognize(Session s, String token, Integer side, JSONObject r) throws Refused {
        if (side == null || (side != 0 && side != 1)) {
            throw new Refused(400, "证件面参数错误");
        }
        if (!".jpg".equals(uploadOf(s, token).suffix)) {
            throw new Refused(403, "请上传身份证照片");
        }
        if (s.card == null) {
            throw new Refused(405, "未识别到证件信息");
        }
        // Stand-in OCR: the card data registered for this biz token.
        String[] keys = side == 0
                ? new String[] {"IdCard", "Name", "Address"}
                : new String[] {"Authority", "ValidDate"};
        for (String key : keys) {
            r.put(key, s.card.getString(key));
        }
    }

    private static void saveIdInfo(Session s, String name, String idCard, String address) throws Refused {
        // A refused entry leaves no pair saved, so the CheckIdInfo after it is refused too.
        s.name = s.idCard = s.address = null;
        if (!NAME.matcher(name).matches()) {
            throw new Refused(410, "姓名格式不正确");
        }
        if (!isValidIdCard(idCard)) {
            throw new Refused(411, "身份证号码不正确");
        }
        s.name = name;
        s.idCard = idCard.toUpperCase();
        s.address = address;
    }

    /** 18 characters: area code, a real past birth date, sequence, mod-11 check character. */
    private static boolean isValidIdCard(String id) {
        if (id.length() != 18 || !id.substring(0, 17).chars().allMatch(c -> c >= '0' && c <= '9')) {
            return false;
        }
        if (!AREA_CODES.contains(id.substring(0, 2))) {
            return false;
        }
        int year = Integer.parseInt(id.substring(6, 10));
        try {
            LocalDate birth = LocalDate.of(year,
                    Integer.parseInt(id.substring(10, 12)), Integer.parseInt(id.substring(12, 14)));
            if (year < 50 || birth.isAfter(LocalDate.now())) {
                return false;
            }
        } catch (DateTimeException e) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * WEIGHTS[i];
        }
        return Character.toUpperCase(id.charAt(17)) == CHECK_CHARS.charAt(sum % 11);
    }

    private static void verifyLive(Session s, String path, String token, long now) throws Refused {
        // A .jpg is the photo of a liveness check the device has already done: no challenge for it.
        boolean photo = ".jpg".equals(uploadOf(s, token).suffix);
        if (!photo && "VerifyLiveFour".equals(path)
                && (s.verifyCode == null || now - s.verifyCodeAt > CHALLENGE_LIFETIME_MS)) {
            throw new Refused(420, "数字验证码未获取或已过期");
        }
        if (!photo && "VerifyLiveAction".equals(path)
                && (s.actions == null || now - s.actionsAt > CHALLENGE_LIFETIME_MS)) {
            throw new Refused(420, "动作序列未获取或已过期");
        }
        if (flowHasOcr(s) && s.idCard == null) {
            throw new Refused(422, "缺少身份信息");
        }
        // Stand-in: liveness, lip-reading and face comparison pass once the checks above hold.
        s.finished = true;
    }

    private static boolean flowHasOcr(Session s) {
        JSONObject common = s.config == null ? null : s.config.getJSONObject("Common");
        JSONArray flow = common == null ? null : common.getJSONArray("Flow");
        return flow != null && flow.contains("Ocr");
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }
}
