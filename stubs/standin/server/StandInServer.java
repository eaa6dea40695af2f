/*
 * Stand-in for the SDK's own server (the hosts of com.privirix.qcsdk.ServerUrls) and for its log
 * host (core/ReportConfig: /v2/config, /v2/heart, /v2/bugly, /v2/strategy), neither of which can
 * be had here. One HTTP server on a loopback port serves both hosts' paths; the SDK is pointed at
 * it with the system property qcsdk.host. Replies use the SDK's envelope {code, message, data}:
 * code 200 is success, business errors come as HTTP 200 with another code.
 *
 * It does the work in memory: accounts, SMS codes (printed on the console), tokens with expiry,
 * guests, binding, passwords, real names. Billing never takes money: every order stays unpaid
 * until a test calls markPaid. Config replies come from the public settings below, which a test
 * may change at any time.
 *
 * Run on its own:  java -cp target/classes standin.server.StandInServer 18080
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer {

    // ---- settings a test may change (JSON texts are the "data" of the reply) ----

    /** The only game id that /v3/game/config knows. */
    public volatile int gameId = 1001;
    /** data of /v3/game/config. */
    public volatile String gameConfig = "{\"is_guest\":true,\"is_identify\":true,\"is_mobile\":true,"
            + "\"is_activation_code\":false,\"is_service\":true,\"pay_type\":[\"4\",\"5\"],\"is_auth_text\":true,"
            + "\"is_sim\":true,\"is_qq_group\":true,\"guest_threshold\":3600,\"privacy_version\":1,"
            + "\"service_version\":1,\"children_version\":1,\"share_version\":1}";
    /** data of /v3/game/agreement; null until start() fills in links to this server's pages. */
    public volatile String agreement;
    /** data of /v3/pay/config (the pay-method hints). */
    public volatile String payConfig = "{\"alipay\":\"\",\"wechat\":\"\",\"pcredit\":\"\"}";
    /** android_key of /v3/game/qq-group; null or empty answers "not configured". */
    public volatile String qqGroupKey = "standin-qq-group-key";
    /** qrcode_url of /v3/game/qrcode-url; null until start() sets a page of this server. */
    public volatile String qrcodeUrl;
    /** /v3/config/jump: flag to the JSON text of its data {url, type, appid, url_html}. */
    public final Map<String, String> jumpConfigs = new ConcurrentHashMap<>();
    /** data of the log host's /v2/config: heart and bug settings. */
    public volatile String logConfig = "{\"heart\":{\"second\":60,\"switch\":1},"
            + "\"action\":{\"second\":5,\"number\":5},\"bug\":{\"type\":1,\"qc\":{\"second\":5,\"number\":5}}}";
    /** is_report of /v2/strategy. */
    public volatile boolean strategyIsReport = true;
    /** Lifetime of the QR code of a scan payment, in seconds. */
    public volatile long qrValiditySeconds = 2 * 3600;
    /**
     * The merchant settings that WeChat and Alipay orders are made with; the WeChat app id is the
     * game's WechatAppID (src/main/AndroidManifest.xml), which WeChat only pays orders of.
     */
    public volatile String wechatAppId = "wx0000000000000000";
    public volatile String wechatPartnerId = "1900000000";
    public volatile String wechatApiKey = Accounts.randomHex(16);
    public volatile String alipayAppId = "2021000000000000";
    /** Path to a body that is sent as it is (HTTP 200) instead of the server's own reply. */
    public final Map<String, String> bodies = new ConcurrentHashMap<>();
    /** Path to milliseconds for which the server holds a request, then drops it unanswered. */
    public final Map<String, Long> holds = new ConcurrentHashMap<>();

    private final Accounts accounts = new Accounts();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<String> buglyLogs = Collections.synchronizedList(new ArrayList<String>());
    private final List<Map<String, Object>> strategyEvents = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    private final List<String> activations = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> payConfigPrices = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> playerEvents = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, String> idCardPhotos = new ConcurrentHashMap<>();
    private final AtomicInteger heartbeats = new AtomicInteger();
    private KeyPair alipayKey;
    private HttpServer server;
    private ExecutorService executor;

    private static final class Order {
        String orderId;
        String tradeNo;
        Accounts.User user;
        String channel;
        String price;
        boolean paid;
    }

    // ---- life cycle ----

    /** Starts on 127.0.0.1:port; port 0 takes any free port. */
    public synchronized StandInServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        if (agreement == null) {
            agreement = Json.write(defaultAgreement());
        }
        if (qrcodeUrl == null) {
            qrcodeUrl = baseUrl() + "/standin/page/download";
        }
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT", the value for the system property qcsdk.host. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        StandInServer standIn = new StandInServer().start(port);
        System.out.println("Stand-in server at " + standIn.baseUrl()
                + "  (run the SDK with -Dqcsdk.host=" + standIn.baseUrl() + ")");
    }

    // ---- test hooks ----

    /** The last SMS code sent to this number and not yet used, or null. */
    public String lastSmsCode(String phone) {
        return accounts.lastSmsCode(phone);
    }

    /** Makes a one-click login token for this phone number, as the carrier would; single use. */
    public static String issueCarrierToken(String phone) {
        String token = "jv-" + Accounts.randomHex(16);
        Accounts.carrierTokens.put(token, phone);
        return token;
    }

    /** Marks the order with this game order id (trade_no) or server order id paid. */
    public boolean markPaid(String orderIdOrTradeNo) {
        synchronized (orders) {
            for (Order order : orders.values()) {
                if (order.tradeNo.equals(orderIdOrTradeNo) || order.orderId.equals(orderIdOrTradeNo)) {
                    order.paid = true;
                    System.out.println("[stand-in] order " + order.orderId + " (trade_no " + order.tradeNo + ") marked paid");
                    return true;
                }
            }
        }
        return false;
    }

    /** Adds an account with a password, as if it had registered. */
    public void addAccount(String account, String password) {
        accounts.add(account, password);
    }

    /** What is stored for an account (userinfo fields plus password, real_name, card_no), or null. */
    public Map<String, Object> account(String account) {
        return accounts.snapshot(account);
    }

    public void setTokenTtlSeconds(long seconds) {
        accounts.tokenTtlSeconds = seconds;
    }

    /** The bodies that /v2/bugly received, in order. */
    public List<String> buglyLogs() {
        return new ArrayList<>(buglyLogs);
    }

    /** The bodies that /v2/strategy received, in order. */
    public List<Map<String, Object>> strategyEvents() {
        return new ArrayList<>(strategyEvents);
    }

    /** The bodies (or queries) that /v3/log/activation received. */
    public List<String> activations() {
        return new ArrayList<>(activations);
    }

    /** The price that each /v3/pay/config query asked with, in order. */
    public List<String> payConfigPrices() {
        return new ArrayList<>(payConfigPrices);
    }

    /** The player events that /v3/loginout received, oldest first. */
    public List<String> playerEvents() {
        return new ArrayList<>(playerEvents);
    }

    /** Heartbeats accepted on /v2/heart. */
    public int heartbeats() {
        return heartbeats.get();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        String body = read(ex.getRequestBody());
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Long hold = holds.get(path);
        if (hold != null) {
            System.out.println("[stand-in] " + ex.getRequestMethod() + " " + path + " -> held, not answered");
            try {
                Thread.sleep(hold);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ex.close();
            return;
        }
        String given = bodies.get(path);
        if (given != null) {
            System.out.println("[stand-in] " + ex.getRequestMethod() + " " + path + " -> " + given);
            send(ex, 200, "application/json;charset=utf-8", given);
            return;
        }
        int status = 200;
        Map<String, Object> reply = new LinkedHashMap<>();
        try {
            if (path.startsWith("/standin/page/")) {
                String name = path.substring("/standin/page/".length());
                send(ex, 200, "text/html;charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                        + name + "</title></head><body><p>Stand-in server page: " + name + "</p></body></html>");
                return;
            }
            Map<String, Object> form = body.trim().isEmpty() ? new LinkedHashMap<String, Object>() : parseBody(body);
            Map<String, String> query = query(rawQuery);
            Object data = route(path, query, form, auth, ex.getRequestHeaders().getFirst("X-Device-Id"), body, rawQuery);
            if (data == null) {
                status = 404;
                reply.put("code", 404);
                reply.put("message", "not found: " + path);
                reply.put("data", new LinkedHashMap<String, Object>());
            } else {
                reply.put("code", 200);
                reply.put("message", "success");
                reply.put("data", data);
            }
        } catch (Accounts.Reply r) {
            reply.put("code", r.code);
            reply.put("message", r.getMessage());
            reply.put("data", r.data != null ? r.data : new LinkedHashMap<String, Object>());
        } catch (RuntimeException e) {
            // e.g. a setting that is not valid JSON
            status = 500;
            reply.put("code", 500);
            reply.put("message", "stand-in error: " + e);
            reply.put("data", new LinkedHashMap<String, Object>());
        }
        String text = Json.write(reply);
        System.out.println("[stand-in] " + ex.getRequestMethod() + " " + path + " -> " + reply.get("code") + " " + reply.get("message"));
        send(ex, status, "application/json;charset=utf-8", text);
    }

    private static Map<String, Object> parseBody(String body) {
        try {
            return Json.parseObject(body);
        } catch (IllegalArgumentException e) {
            throw new Accounts.Reply(400, "请求参数错误");
        }
    }

    private Object route(String path, Map<String, String> query, Map<String, Object> form, String auth,
                         String deviceId, String body, String rawQuery) {
        switch (path) {
            case "/v3/game/config":
                if (!String.valueOf(gameId).equals(query.get("game_id"))) {
                    throw new Accounts.Reply(404, "游戏不存在");
                }
                return Json.parseObject(gameConfig);
            case "/v3/game/agreement":
                return Json.parseObject(agreement);
            case "/v3/game/qq-group":
                if (qqGroupKey == null || qqGroupKey.isEmpty()) {
                    throw new Accounts.Reply(404, "暂未开放QQ群");
                }
                return map("android_key", qqGroupKey);
            case "/v3/game/qrcode-url":
                return map("qrcode_url", qrcodeUrl);
            case "/v3/send/sms": {
                String phone = str(form, "mobile");
                String channel = str(form, "channel");
                String code = accounts.sendSms(phone, channel);
                System.out.println("[stand-in] SMS code for " + phone + " (" + channel + "): " + code);
                return new LinkedHashMap<String, Object>();
            }
            case "/v3/guest": {
                Accounts.User guest = accounts.guest(deviceId);
                Map<String, Object> data = map("account", guest.account);
                data.put("password", guest.password);
                return data;
            }
            case "/v3/login/account":
                return accounts.issueToken(accounts.passwordLogin(str(form, "account"), str(form, "password")));
            case "/v3/login/sms":
                return accounts.issueToken(accounts.smsLogin(str(form, "account"), str(form, "code")));
            case "/v3/login/phone":
                return accounts.issueToken(accounts.carrierLogin(str(form, "token")));
            case "/v3/login/refresh":
                return accounts.refresh(auth);
            case "/v3/register":
                accounts.register(str(form, "account"), str(form, "password"), str(form, "code"));
                return map("account", str(form, "account"));
            case "/v3/account/userinfo":
                return accounts.userInfo(accounts.user(auth));
            case "/v3/account/bind":
                return accounts.bind(auth, str(form, "account"), str(form, "password"));
            case "/v3/account":
                // One path for two jobs: a real-name form or a password change.
                if (form.containsKey("real_name") || form.containsKey("card_no")) {
                    accounts.realName(auth, str(form, "real_name"), str(form, "card_no"));
                } else {
                    accounts.changePassword(str(form, "account"), str(form, "password"), str(form, "code"));
                }
                return new LinkedHashMap<String, Object>();
            case "/v3/account/id-card-upload": {
                // an ID-card photo (base64 JPEG), kept under a link that the apply form sends back
                accounts.user(auth);
                String name = "idcard-" + Accounts.randomHex(8) + ".jpg";
                idCardPhotos.put(name, String.valueOf(str(form, "photo")));
                return map("url", baseUrl() + "/standin/photo/" + name);
            }
            case "/v3/loginout": {
                // a player event; "logout", or none, ends the session
                accounts.user(auth);
                String event = str(form, "event");
                playerEvents.add(event == null ? "logout" : event);
                if (event == null || "logout".equals(event)) {
                    accounts.logout(auth);
                }
                return new LinkedHashMap<String, Object>();
            }
            case "/v3/account/id-card-apply":
                accounts.idCardApply(auth, form);
                throw new Accounts.Reply(200, "提交成功，请等待人工审核");
            case "/v3/config/jump": {
                String config = jumpConfigs.get(String.valueOf(str(form, "flag")));
                if (config == null) {
                    throw new Accounts.Reply(404, "未找到跳转配置");
                }
                return Json.parseObject(config);
            }
            case "/v3/pay/config":
                accounts.user(auth);
                payConfigPrices.add(query.get("price"));
                return Json.parseObject(payConfig);
            case "/v3/pay/precharge/wechat":
                return precharge("wechat", auth, form);
            case "/v3/pay/precharge/alipay":
                return precharge("alipay", auth, form);
            case "/v3/log/activation":
                activations.add(body.isEmpty() && rawQuery != null ? rawQuery : body);
                return new LinkedHashMap<String, Object>();
            case "/v2/config":
                return Json.parseObject(logConfig);
            case "/v2/heart": {
                Object heart = Json.parseObject(logConfig).get("heart");
                long second = heart instanceof Map ? num(((Map<?, ?>) heart).get("second"), 60) : 60;
                accounts.heartbeat(auth, Math.max(60, second));
                heartbeats.incrementAndGet();
                return new LinkedHashMap<String, Object>();
            }
            case "/v2/bugly":
                buglyLogs.add(body);
                return new LinkedHashMap<String, Object>();
            case "/v2/strategy":
                strategyEvents.add(form);
                return map("is_report", strategyIsReport);
            default:
                if (path.startsWith("/v3/pay/check_order/")) {
                    return checkOrder(auth, query.get("trade_no"));
                }
                return null;
        }
    }

    // ---- billing: orders are made, never paid here ----

    private Map<String, Object> precharge(String channel, String auth, Map<String, Object> form) {
        Accounts.User user = accounts.user(auth);
        String tradeNo = str(form, "trade_no");
        String price = str(form, "price");
        if (tradeNo == null || tradeNo.isEmpty() || str(form, "sku_id") == null) {
            throw new Accounts.Reply(400, "订单参数错误");
        }
        BigDecimal yuan;
        try {
            yuan = new BigDecimal(price).setScale(2, RoundingMode.DOWN);
        } catch (RuntimeException e) {
            yuan = BigDecimal.ZERO;
        }
        if (yuan.signum() <= 0) {
            throw new Accounts.Reply(400, "订单金额不正确");
        }
        Order order;
        synchronized (orders) {
            order = orders.get(tradeNo);
            if (order != null && (order.paid || order.user != user)) {
                throw new Accounts.Reply(400, order.paid ? "该订单已支付" : "订单号已存在");
            }
            if (order == null) {
                order = new Order();
                order.orderId = "QC" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + Accounts.randomDigits(6);
                order.tradeNo = tradeNo;
                order.user = user;
                orders.put(tradeNo, order);
            }
            order.channel = channel;
            order.price = yuan.toPlainString();
        }
        String payMethod = str(form, "pay_method");
        if (payMethod != null && !payMethod.isEmpty()) {
            Map<String, Object> data = map("qrcode", "qcstandin://pay/" + channel + "/" + order.orderId);
            data.put("effective_time", Accounts.now() + qrValiditySeconds);
            return data;
        }
        if ("wechat".equals(channel)) {
            Map<String, Object> req = new TreeMap<>();
            req.put("appid", wechatAppId);
            req.put("partnerid", wechatPartnerId);
            req.put("prepayid", "wx" + order.orderId.substring(2) + Accounts.randomHex(4));
            req.put("noncestr", Accounts.randomHex(16));
            req.put("timestamp", String.valueOf(Accounts.now()));
            req.put("package", "Sign=WXPay");
            req.put("sign", md5Hex(join(req, false) + "&key=" + wechatApiKey).toUpperCase());
            return req;
        }
        Map<String, Object> biz = new LinkedHashMap<>();
        biz.put("out_trade_no", order.orderId);
        biz.put("total_amount", order.price);
        biz.put("subject", String.valueOf(str(form, "sku_desc")));
        biz.put("product_code", "QUICK_MSECURITY_PAY");
        String alipayMethod = str(form, "alipay_method");
        if (alipayMethod != null && !alipayMethod.isEmpty()) {
            biz.put("enable_pay_channels", alipayMethod);
        }
        Map<String, Object> params = new TreeMap<>();
        params.put("app_id", alipayAppId);
        params.put("biz_content", Json.write(biz));
        params.put("charset", "utf-8");
        params.put("method", "alipay.trade.app.pay");
        params.put("sign_type", "RSA2");
        params.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        params.put("version", "1.0");
        String sign = rsaSign(join(params, false));
        return map("order", join(params, true) + "&sign=" + encode(sign));
    }

    private Map<String, Object> checkOrder(String auth, String tradeNo) {
        Accounts.User user = accounts.user(auth);
        synchronized (orders) {
            Order order = tradeNo == null ? null : orders.get(tradeNo);
            if (order == null || order.user != user) {
                throw new Accounts.Reply(404, "订单不存在");
            }
            Map<String, Object> info = map("trade_no", order.tradeNo);
            // out_trade_no stays empty until the order is paid.
            info.put("out_trade_no", order.paid ? order.orderId : "");
            info.put("price", order.price);
            info.put("pay_channel", order.channel);
            info.put("status", order.paid ? 1 : 0);
            if (!order.paid) {
                throw new Accounts.Reply(200, "订单未支付", map("order", info));
            }
            return map("order", info);
        }
    }

    private synchronized String rsaSign(String content) {
        try {
            if (alipayKey == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                alipayKey = generator.generateKeyPair();
            }
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(alipayKey.getPrivate());
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5Hex(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** k=v pairs joined with '&', in the map's order, values URL-encoded or not. */
    private static String join(Map<String, Object> params, boolean encoded) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            String value = String.valueOf(e.getValue());
            sb.append(e.getKey()).append('=').append(encoded ? encode(value) : value);
        }
        return sb.toString();
    }

    // ---- small helpers ----

    private Map<String, Object> defaultAgreement() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("service_url", baseUrl() + "/standin/page/service_agreement");
        data.put("privacy_url", baseUrl() + "/standin/page/privacy_policy");
        data.put("children_url", baseUrl() + "/standin/page/child_privacy_policy");
        data.put("loading_url", "");
        data.put("image_bg_land_url", "");
        data.put("image_bg_port_url", "");
        data.put("is_config_image_bg", false);
        data.put("privacy_version", 1);
        data.put("service_version", 1);
        data.put("children_version", 1);
        data.put("share_version", 1);
        return data;
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }

    /** A body field as text: numbers without a fraction lose the ".0"; absent gives null. */
    private static String str(Map<String, Object> form, String key) {
        Object v = form.get(key);
        if (v instanceof Double && (Double) v == Math.rint((Double) v)) {
            return String.valueOf(((Double) v).longValue());
        }
        return v == null ? null : v.toString();
    }

    private static long num(Object v, long fallback) {
        return v instanceof Number ? ((Number) v).longValue() : fallback;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                q.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (Exception e) {
                q.put(key, value);
            }
        }
        return q;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
