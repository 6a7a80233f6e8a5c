// Stand-in for the billing side of recharge: the app server's price list, payment config and orders (api/app.vendor.example) and the JFT payment gateway (gateway/sandbox.jft.example). Every order stays unpaid; only a test's markPaid may pay one.
package com.obnovan.host.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obnovan.host.engine.EngineWorld;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class PayRoutes {

    public static final String GATEWAY = "https://gateway.jft.example";
    public static final String SANDBOX = "https://sandbox.jft.example";
    // The merchant account the app server hands out in /payment/config.
    public static final String APP_ID = "20180601", APP_KEY = "jft4mouse2018key", APP_VECTOR = "jft0102030405060";
    public static final String COMPANY_CODE = "100861", COMPANY_KEY = "c1d4a6b09e7f42d8", VIRTUAL_MONEY = "钻石";
    static final String RETURN_URL = "https://app.vendor.example/pay/return", NOTIFY_URL = "https://app.vendor.example/pay/api/notify";
    private static final int RATE = 10;
    private static final int[] PRICES = {6, 30, 68, 128, 328, 648};

    /** An order made by payPre; token is set once the gateway opened a payment page for it. */
    public static final class Order {
        public final String sn;
        public final long userId, timestamp;
        public final int money, amount;
        public volatile int payMode;
        public volatile String token;
        public volatile boolean paid;

        Order(String sn, long userId, int money, int amount, long timestamp) {
            this.sn = sn;
            this.userId = userId;
            this.money = money;
            this.amount = amount;
            this.timestamp = timestamp;
        }
    }

    private static final Map<String, Order> orders = new LinkedHashMap<>();
    private static final List<String> logs = new ArrayList<>();
    private static int seq;

    private PayRoutes() {
    }

    static void register() {
        BackendServer.route("GET", null, "/recharge/android", PayRoutes::prices);
        BackendServer.route("GET", null, "/payment/config", PayRoutes::config);
        BackendServer.route("POST", null, "/pay/api/user/order/payPre", PayRoutes::payPre);
        BackendServer.route("GET", null, "/pay/api/user/order/checkOrderStatus", PayRoutes::status);
        for (String base : new String[]{GATEWAY, SANDBOX}) {
            String host = base.substring("https://".length());
            BackendServer.route("GET", host, "/api/token", PayRoutes::token);
            BackendServer.route("GET", host, "/pay/page", PayRoutes::page);
            BackendServer.route("GET", host, "/api/log", PayRoutes::log);
        }
    }

    public static synchronized void reset() {
        orders.clear();
        logs.clear();
        seq = 0;
    }

    // ---- for tests ----

    /** The last order made, or null. */
    public static synchronized Order lastOrder() {
        Order last = null;
        for (Order o : orders.values()) {
            last = o;
        }
        return last;
    }

    /**
     * The only way an order gets paid: a test's own call, as the gateway would after the user paid
     * on its page. Credits the diamonds; false when the order is unknown, has no payment page yet,
     * or was paid already.
     */
    public static boolean markPaid(String orderSn) {
        Order o;
        synchronized (PayRoutes.class) {
            o = orders.get(orderSn);
            if (o == null || o.token == null || o.paid) {
                return false;
            }
            o.paid = true;
        }
        EngineWorld.addDiamond(o.userId, o.amount);
        return true;
    }

    /** The gateway's stats and error reports, "type source text" each. */
    public static synchronized List<String> logs() {
        return new ArrayList<>(logs);
    }

    // ---- app server ----

    /** → {"promotion","sale":[{"price","diamond"}]}. */
    private static void prices(Req req) throws IOException {
        JsonArray sale = new JsonArray();
        for (int price : PRICES) {
            JsonObject item = new JsonObject();
            item.addProperty("price", price);
            item.addProperty("diamond", price * RATE);
            sale.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("promotion", EngineWorld.IMG + "recharge/promotion.png");
        reply.add("sale", sale);
        req.json(200, reply);
    }

    /** Signed by getRealUrl → the merchant parameters (bean PayParams). */
    private static void config(Req req) throws IOException {
        if (BackendServer.signedIn(req) == null) {
            return;
        }
        JsonObject c = new JsonObject();
        c.addProperty("AppId", APP_ID);
        c.addProperty("AppKey", APP_KEY);
        c.addProperty("AppVector", APP_VECTOR);
        c.addProperty("CompanyCode", COMPANY_CODE);
        c.addProperty("CompanyName", "小花鼠");
        c.addProperty("CompanyKey", COMPANY_KEY);
        c.addProperty("ReturnUrl", RETURN_URL);
        c.addProperty("NotifyUrl", NOTIFY_URL);
        c.addProperty("VirtualMoney", VIRTUAL_MONEY);
        c.addProperty("ExchangeRate", RATE);
        req.json(200, c);
    }

    /** Form userId, money, amount, fromType → {"orderSn","timestamp"}; 400 when the user or the price is unknown. */
    private static void payPre(Req req) throws IOException {
        long userId = req.longParam("userId", -1);
        int money = (int) req.longParam("money", -1), amount = (int) req.longParam("amount", -1);
        boolean listed = false;
        for (int price : PRICES) {
            listed |= price == money && price * RATE == amount;
        }
        if (EngineWorld.account(userId) == null || !listed || !"4".equals(req.param("fromType"))) {
            req.json(400, BackendServer.result(0, "订单参数错误"));
            return;
        }
        Order o;
        synchronized (PayRoutes.class) {
            long now = System.currentTimeMillis();
            o = new Order(String.format("%d%04d", now, ++seq), userId, money, amount, now);
            orders.put(o.sn, o);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("orderSn", o.sn);
        reply.addProperty("timestamp", o.timestamp);
        req.json(200, reply);
    }

    /** orderSn → "1" paid, "0" not paid, "-1" no such order. */
    private static void status(Req req) throws IOException {
        Order o;
        synchronized (PayRoutes.class) {
            o = orders.get(req.param("orderSn"));
        }
        String answer = o == null ? "-1" : o.paid ? "1" : "0";
        req.send(200, "text/plain; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    // ---- gateway ----

    /**
     * appid, system, code and params (the order p1..p18 + p9_paymethod, AES encrypted as the SDK
     * does) → encrypted {"code":0,"url","channel"} opening a payment page for the order, or
     * encrypted {"code","msg"}; an unknown appid gets a plain 403.
     */
    private static void token(Req req) throws IOException {
        if (!APP_ID.equals(req.param("appid"))) {
            req.send(403, "text/plain; charset=utf-8", "应用不存在".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String plain = crypt(Cipher.DECRYPT_MODE, req.param("params"));
        if (plain == null) {
            req.send(400, "text/plain; charset=utf-8", "参数解密失败".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> p = new HashMap<>();
        for (String pair : plain.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JsonObject reply = new JsonObject();
        synchronized (PayRoutes.class) {
            Order o = orders.get(p.get("p2_order"));
            String sign = md5(p.get("p1_usercode") + "&" + p.get("p2_order") + "&" + p.get("p3_money") + "&"
                    + p.get("p4_returnurl") + "&" + p.get("p5_notifyurl") + "&" + p.get("p6_ordertime") + COMPANY_KEY);
            String mode = p.get("p9_paymethod");
            if (!COMPANY_CODE.equals(req.param("code")) || !COMPANY_CODE.equals(p.get("p1_usercode"))) {
                error(reply, 1002, "商户代码错误");
            } else if (!sign.equals(p.get("p7_sign"))) {
                error(reply, 1001, "签名错误");
            } else if (o == null) {
                error(reply, 1004, "订单不存在");
            } else if (!String.valueOf(o.money).equals(p.get("p3_money"))) {
                error(reply, 1005, "金额与订单不符");
            } else if (o.paid) {
                error(reply, 1003, "订单已支付");
            } else if (!"3".equals(mode) && !"4".equals(mode)) {
                error(reply, 1006, "不支持的支付方式");
            } else {
                byte[] random = new byte[12];
                new SecureRandom().nextBytes(random);
                o.token = md5(o.sn + Base64.getEncoder().encodeToString(random));
                o.payMode = Integer.parseInt(mode);
                reply.addProperty("code", 0);
                reply.addProperty("url", "https://" + req.host + "/pay/page?token=" + o.token);
                reply.addProperty("channel", o.payMode == 3 ? "微信支付" : "支付宝");
            }
        }
        req.send(200, "text/plain; charset=utf-8", crypt(Cipher.ENCRYPT_MODE, reply.toString()).getBytes(StandardCharsets.UTF_8));
    }

    private static void error(JsonObject reply, int code, String msg) {
        reply.addProperty("code", code);
        reply.addProperty("msg", msg);
    }

    /** token → the order's payment page, which says 待支付 until markPaid. */
    private static void page(Req req) throws IOException {
        Order found = null;
        synchronized (PayRoutes.class) {
            for (Order o : orders.values()) {
                if (o.token != null && o.token.equals(req.param("token"))) {
                    found = o;
                }
            }
        }
        if (found == null) {
            req.send(404, "text/html; charset=utf-8", "<html><body>支付单不存在</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String html = "<html><body><h3>" + (found.payMode == 3 ? "微信支付" : "支付宝") + "</h3><p>订单 " + found.sn
                + "</p><p>金额 ¥" + found.money + "</p><p>" + (found.paid ? "已支付" : "待支付") + "</p></body></html>";
        req.send(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void log(Req req) throws IOException {
        synchronized (PayRoutes.class) {
            logs.add(req.param("type") + " " + req.param("source") + " " + req.param("text"));
        }
        req.send(200, "text/plain; charset=utf-8", "ok".getBytes(StandardCharsets.UTF_8));
    }

    /** AES/CBC/PKCS5 with the merchant key; text in the SDK's Base64 form (+/= written -_~). null on failure. */
    static String crypt(int mode, String text) {
        if (text == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(APP_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(APP_VECTOR.getBytes(StandardCharsets.UTF_8)));
            if (mode == Cipher.ENCRYPT_MODE) {
                byte[] out = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
                return Base64.getEncoder().encodeToString(out).replace("+", "-").replace("/", "_").replace("=", "~");
            }
            byte[] in = Base64.getDecoder().decode(text.replace("-", "+").replace("_", "/").replace("~", "="));
            return new String(cipher.doFinal(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
