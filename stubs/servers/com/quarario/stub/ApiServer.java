/*
 * Runs one loopback port whose accept loop reads each connection's first line and relays the bytes
 * to an internal plain or TLS HttpServer, both routing every path to serve. serve handles APK
 * downloads, queued one-off answers from answerNext and generated PNG images itself, then passes
 * other calls to answer, which runs under the object's lock and first calls tick so running orders
 * are charged before anything is read. A login answer registers a token that the calls listed in
 * WITH_USER need; begin_order, tick and charge share the order map and user balances, while today
 * and task create daily task records on demand.
 */
package com.quarario.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the account and order server behind com.quarario.api.Api, which cannot be had here.
 * It keeps real state while it runs: users by phone, SMS codes (printed with the phone number
 * instead of being sent), passwords, tokens (request header "token"), products, orders that charge
 * the balance per started unit of time on a pool of cloud PCs, recharge records, daily tasks and
 * rewards, invite codes, the latest client version with its APK download, and the game list.
 * It listens on 127.0.0.1; the app's host names reach it through the JVM's HTTP and HTTPS proxy
 * settings, so only the request path matters. A CONNECT is tunnelled to its TLS side, whose certificate
 * (made once per run) the JVM is set to trust; the API answers only there. Answers are
 * {"code":0,"msg":...,"data":...}; non-zero codes carry a message. Operator call: topUp (also
 * GET /stub/topup?mobile=&amount=).
 */
public class ApiServer {

    static final String API = "/gpfe/api/";
    static final List<String> WITH_USER = Arrays.asList("auth/logout", "customer/get_my_info",
            "customer/get_register_invite_code", "order/begin_order", "order/finish_order", "order/get_order_status",
            "order/get_my_orderlist", "recharge/list", "taskrecord/get_today_task_record", "taskrecord/receive_reward");

    static class User {
        int id;
        String mobile, password, nickname, inviteCode, authCode, resetAuthCode;
        double balance;
        List<JsonObject> recharges = new ArrayList<>();
        List<Order> orders = new ArrayList<>();
    }

    static class Product {
        int id;
        String name, description;
        double unitPrice;

        Product(int id, String name, double unitPrice, String description) {
            this.id = id;
            this.name = name;
            this.unitPrice = unitPrice;
            this.description = description;
        }
    }

    static class Order {
        int id, units;
        User user;
        Product product;
        long start, end;
        double total;
        Long lastChargeTime;
        boolean running = true;
    }

    static class TaskRecord {
        int id, taskId, reward, status;
        User user;
        String day, created;
    }

    private static final char[] PASSWORD = "stand-in".toCharArray();
    private static KeyStore keys;
    private final ServerSocket front;
    private final HttpServer server;
    private final HttpsServer secure;
    private final ExecutorService pool;
    private final SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final List<Product> products = new ArrayList<>();
    private final Map<Integer, Order> orders = new LinkedHashMap<>();
    private final List<TaskRecord> taskRecords = new ArrayList<>();
    private final List<String> games = new ArrayList<>();
    private final int[] taskRewards = {2, 5};
    private final String[] taskNames = {"每日签到", "每日使用"};
    private String oip = "127.0.0.1", tcpPorts = "47984,47989", udpPorts = "47998,47999,48000";
    private int machines = 1;
    private long unitMillis = 60000;
    private String latestVersion, latestDescription;
    private File latestApk;
    private final Map<String, String> nextAnswers = new HashMap<>();
    private int nextUserId = 10001, nextOrderId = 1, nextRecordId = 1, nextRechargeId = 1;

    public ApiServer(int port) throws Exception {
        products.add(new Product(1, "新手体验", 0, "新用户免费体验"));
        products.add(new Product(2, "云电脑", 1, "高配云电脑，1元/分钟起"));
        products.add(new Product(4, "Xbox", 2, "Xbox 云游戏，敬请期待"));
        products.add(new Product(3, "PS4", 2, "PS4 云游戏，敬请期待"));
        products.add(new Product(11, "云电脑 30帧", 1, "30帧 1元/分钟"));
        products.add(new Product(12, "云电脑 60帧", 2, "60帧 2元/分钟"));
        products.add(new Product(13, "云电脑 120帧", 3, "120帧 3元/分钟"));
        games.add("英雄联盟");
        games.add("绝地求生");
        games.add("刺客信条：奥德赛");
        games.add("古墓丽影：暗影");
        games.add("极限竞速：地平线4");
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ApiServer");
            t.setDaemon(true);
            return t;
        });
        front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        secure = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
        for (HttpServer s : new HttpServer[]{server, secure}) {
            s.createContext("/", this::serve);
            s.setExecutor(pool);
            s.start();
        }
        pool.execute(this::accept);
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
        }
        server.stop(0);
        secure.stop(0);
        pool.shutdownNow();
    }

    /** The key for both host names, made once per run; the JVM's trust store becomes one holding its certificate. */
    private static synchronized SSLContext tls() throws Exception {
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            X500Name name = new X500Name("CN=gameservice.example");
            long now = System.currentTimeMillis();
            X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                    BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 365 * 86400000L), name, pair.getPublic())
                    .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                            new GeneralName(GeneralName.dNSName, "test.gameservice.example"),
                            new GeneralName(GeneralName.dNSName, "gameservice.example")}))
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("api", cert);
            File file = File.createTempFile("apiserver-trust", ".p12");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                trust.store(out, PASSWORD);
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            keys = KeyStore.getInstance("PKCS12");
            keys.load(null, null);
            keys.setKeyEntry("api", pair.getPrivate(), PASSWORD, new Certificate[]{cert});
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** Takes the connections on the port: a CONNECT is answered and tunnelled to the TLS side, the rest go to the plain side. */
    private void accept() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                pool.execute(() -> tunnel(client));
            } catch (IOException ignored) {
            }
        }
    }

    private void tunnel(Socket client) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0 && b != '\n'; ) head.write(b);
            boolean connect = head.toString("ISO-8859-1").startsWith("CONNECT ");
            if (connect) {
                for (int b, lines = 1; lines < 2 && (b = in.read()) >= 0; ) lines = b == '\n' ? lines + 1 : b == '\r' ? lines : 0;
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                head.reset();
            } else {
                head.write('\n');
            }
            Socket inner = new Socket(InetAddress.getLoopbackAddress(), (connect ? secure : server).getAddress().getPort());
            inner.getOutputStream().write(head.toByteArray());
            pool.execute(() -> relay(inner, client));
            relay(client, inner);
        } catch (IOException e) {
            close(client);
        }
    }

    private static void relay(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } catch (IOException ignored) {
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    public synchronized void setCloudPc(String oip, String tcpPorts, String udpPorts, int machines) {
        this.oip = oip;
        this.tcpPorts = tcpPorts;
        this.udpPorts = udpPorts;
        this.machines = machines;
    }

    public synchronized void setUnitMillis(long unitMillis) {
        this.unitMillis = unitMillis;
    }

    public synchronized void setLatestVersion(String versionNo, String description, File apk) {
        latestVersion = versionNo;
        latestDescription = description;
        latestApk = apk;
    }

    /** The next call of this API (e.g. "task/get_tasks") gets this body as it is, or HTTP 500 when null. */
    public synchronized void answerNext(String api, String body) {
        nextAnswers.put(API + api, body);
    }

    /** The last code sent to this number, or null. */
    public synchronized String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    /** The operator tops a user up (made when unknown); the record is type 0, "后台充值". */
    public synchronized void topUp(String mobile, double amount) {
        tick();
        User u = user(mobile, true);
        u.balance += amount;
        JsonObject r = new JsonObject();
        r.addProperty("id", nextRechargeId++);
        r.addProperty("customerId", u.id);
        r.addProperty("amount", amount);
        r.addProperty("freeAmount", "0");
        r.addProperty("rechargeType", 0);
        r.addProperty("status", 1);
        r.addProperty("rechargePromotionName", "后台充值");
        r.addProperty("createTime", time.format(new Date()));
        u.recharges.add(0, r);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/download/")) {
                download(ex);
                return;
            }
            synchronized (this) {
                if (nextAnswers.containsKey(path)) {
                    String next = nextAnswers.remove(path);
                    send(ex, next == null ? 500 : 200, "application/json;charset=UTF-8", String.valueOf(next).getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            if (path.startsWith("/images/")) {
                BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
                for (int i = 0; i < 48 * 48; i++) img.setRGB(i % 48, i / 48, 0x3366CC);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(img, "png", png);
                send(ex, 200, "image/png", png.toByteArray());
                return;
            }
            JsonObject body = null;
            if ("POST".equals(ex.getRequestMethod())) {
                String text = read(ex.getRequestBody());
                body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            JsonObject answer = !(ex instanceof HttpsExchange) && path.startsWith(API) ? null : answer(path, q, body,
                    ex.getRequestHeaders().getFirst("token"), "http://" + (host != null ? host : "127.0.0.1:" + front.getLocalPort()));
            if (answer == null) {
                send(ex, 404, "text/plain", "404".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json;charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private synchronized JsonObject answer(String path, Map<String, String> q, JsonObject b, String token, String base) {
        tick();
        if (!path.startsWith(API)) {
            if (path.equals("/stub/topup")) {
                if (q.get("mobile") == null || q.get("amount") == null) return err(1, "参数错误");
                topUp(q.get("mobile"), Double.parseDouble(q.get("amount")));
                return ok("充值成功", null);
            }
            return null;
        }
        String p = path.substring(API.length());
        User me = token == null ? null : tokens.get(token);
        switch (p) {
            case "auth/login_send_sms":
                if (q.get("mobile") == null || !q.get("mobile").matches("^1\\d{10}$")) return err(1, "手机号格式不正确");
                return sendCode(q.get("mobile"));
            case "auth/rest_password_send_sms":
                if (users.get(q.get("mobile")) == null || users.get(q.get("mobile")).password == null) return err(1, "该手机号未注册");
                return sendCode(q.get("mobile"));
            case "auth/reset_password_confirm_sms": {
                User u = users.get(str(b, "mobile"));
                if (u == null || !useCode(u.mobile, str(b, "mobileAuthCode"))) return err(1, "验证码错误");
                u.resetAuthCode = UUID.randomUUID().toString();
                JsonObject d = new JsonObject();
                d.addProperty("acccessAuthCode", u.resetAuthCode);
                return ok("验证成功", d);
            }
            case "auth/reset_password": {
                User u = users.get(str(b, "mobile"));
                if (u == null || u.resetAuthCode == null || !u.resetAuthCode.equals(str(b, "acccessAuthCode"))) return err(101, "重置密码失败");
                u.password = str(b, "password");
                u.resetAuthCode = null;
                return ok("重置成功", null);
            }
            case "auth/complex_login": {
                String mobile = str(b, "mobile");
                int type = b.has("loginType") ? b.get("loginType").getAsInt() : 0;
                if (type == 2) {
                    if (!useCode(mobile, str(b, "mobileAuthCode"))) return err(1, "验证码错误");
                    User u = user(mobile, true);
                    if (u.password == null) {
                        u.authCode = UUID.randomUUID().toString();
                        JsonObject d = new JsonObject();
                        d.addProperty("hasPassword", false);
                        d.addProperty("acccessAuthCode", u.authCode);
                        return ok("请设置登录密码", d);
                    }
                    return login(u, base);
                }
                if (type == 1) {
                    User u = users.get(mobile);
                    if (u == null) return err(1, "该手机号未注册");
                    if (u.password == null) return err(1, "请先用验证码登录并设置密码");
                    if (!u.password.equals(str(b, "password"))) return err(1, "密码错误");
                    return login(u, base);
                }
                return err(1, "登录方式错误");
            }
            case "auth/set_password": {
                User u = users.get(str(b, "mobile"));
                if (u == null || u.authCode == null || !u.authCode.equals(str(b, "acccessAuthCode"))) return err(1, "授权码无效，请重新获取验证码");
                u.password = str(b, "password");
                u.authCode = null;
                return login(u, base);
            }
            case "auth/get_products": {
                JsonArray a = new JsonArray();
                for (Product pr : products) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", pr.id);
                    o.addProperty("name", pr.name);
                    o.addProperty("unitPrice", pr.unitPrice);
                    o.addProperty("description", pr.description);
                    a.add(o);
                }
                return ok("成功", a);
            }
            case "task/get_tasks": {
                JsonArray a = new JsonArray();
                for (int i = 0; i < 2; i++) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", i + 1);
                    o.addProperty("name", taskNames[i]);
                    o.addProperty("reward", taskRewards[i]);
                    o.addProperty("validityperiod", 1);
                    o.addProperty("isvalid", 1);
                    a.add(o);
                }
                return ok("成功", a);
            }
            case "game/get_game_list": {
                JsonArray a = new JsonArray();
                for (String g : games) a.add(g);
                JsonObject list = new JsonObject();
                list.add("list", a);
                JsonObject d = new JsonObject();
                d.add("gameList", list);
                return ok("成功", d);
            }
            case "clientversion/get_latest_version": {
                String v = q.get("versionNo");
                if (latestVersion == null || v != null && compare(v, latestVersion) >= 0) return ok("当前已是最新版本", null);
                JsonObject d = new JsonObject();
                d.addProperty("versionNo", latestVersion);
                d.addProperty("description", latestDescription);
                d.addProperty("downloadUrl", base + "/download/quarario-" + latestVersion + ".apk");
                return ok("有新版本", d);
            }
        }
        if (!WITH_USER.contains(p)) return null;
        if (me == null) return err(100, "登录已失效，请重新登录");
        switch (p) {
            case "auth/logout":
                tokens.remove(token);
                return ok("退出成功", null);
            case "customer/get_my_info": {
                JsonObject d = new JsonObject();
                d.add("customer", customer(me, base));
                return ok("成功", d);
            }
            case "customer/get_register_invite_code": {
                if (me.inviteCode == null) me.inviteCode = Integer.toString(0x100000 + random.nextInt(0xEFFFFF), 36).toUpperCase();
                JsonObject code = new JsonObject();
                code.addProperty("inviteCode", me.inviteCode);
                JsonObject d = new JsonObject();
                d.add("inviteCode", code);
                return ok("成功", d);
            }
            case "order/begin_order":
                return beginOrder(me, b.has("productId") ? b.get("productId").getAsInt() : 0);
            case "order/finish_order": {
                Order o = orders.get(b.has("id") ? b.get("id").getAsInt() : 0);
                if (o == null || o.user != me || !o.running) return err(1, "订单不存在或已结束");
                o.running = false;
                o.end = System.currentTimeMillis();
                return ok("订单已结束", null);
            }
            case "order/get_order_status": {
                Order o = running(me);
                if (o != null) return ok("成功", order(o, false));
                JsonObject d = new JsonObject();
                d.addProperty("orderId", 0);
                d.addProperty("orderStatus", 0);
                d.addProperty("customerId", me.id);
                d.addProperty("balance", me.balance);
                return ok("成功", d);
            }
            case "order/get_my_orderlist": {
                List<JsonObject> list = new ArrayList<>();
                for (int i = me.orders.size() - 1; i >= 0; i--) {
                    Order o = me.orders.get(i);
                    JsonObject r = new JsonObject();
                    r.addProperty("id", o.id);
                    r.addProperty("productName", o.product.name);
                    r.addProperty("startTime", time.format(new Date(o.start)));
                    r.addProperty("endTime", o.running ? "" : time.format(new Date(o.end)));
                    r.addProperty("totalTime", ((o.running ? System.currentTimeMillis() : o.end) - o.start) / 60000);
                    r.addProperty("totalAmount", o.total);
                    list.add(r);
                }
                return page(list, q);
            }
            case "recharge/list":
                return page(me.recharges, q);
            case "taskrecord/get_today_task_record": {
                JsonArray a = new JsonArray();
                for (TaskRecord r : today(me)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", r.id);
                    o.addProperty("taskid", r.taskId);
                    o.addProperty("taskname", taskNames[r.taskId - 1]);
                    o.addProperty("reward", r.reward);
                    o.addProperty("receiveStatus", r.status);
                    o.addProperty("customerid", me.id);
                    o.addProperty("createtime", r.created);
                    a.add(o);
                }
                JsonObject d = new JsonObject();
                d.add("taskRecordList", a);
                return ok("成功", d);
            }
            case "taskrecord/receive_reward": {
                int id = b.has("id") ? b.get("id").getAsInt() : 0;
                for (TaskRecord r : today(me)) {
                    if (r.id != id) continue;
                    JsonObject d = new JsonObject();
                    d.addProperty("receiveResult", r.status == 0 ? 1 : 0);
                    if (r.status != 0) return ok("奖励已领取", d);
                    r.status = 1;
                    me.balance += r.reward;
                    return ok("领取成功", d);
                }
                return err(1, "任务记录不存在");
            }
        }
        return null;
    }

    private JsonObject sendCode(String mobile) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(mobile, code);
        System.out.println("[ApiServer] 短信验证码 " + mobile + ": " + code);
        return ok("发送成功", null);
    }

    private boolean useCode(String mobile, String code) {
        if (code == null || !code.equals(smsCodes.get(mobile))) return false;
        smsCodes.remove(mobile);
        return true;
    }

    private User user(String mobile, boolean make) {
        User u = users.get(mobile);
        if (u == null && make) {
            u = new User();
            u.id = nextUserId++;
            u.mobile = mobile;
            u.nickname = "玩家" + mobile.substring(Math.max(0, mobile.length() - 4));
            users.put(mobile, u);
        }
        return u;
    }

    private JsonObject login(User u, String base) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        JsonObject d = new JsonObject();
        d.addProperty("token", token);
        d.add("customer", customer(u, base));
        return ok("登录成功", d);
    }

    private JsonObject customer(User u, String base) {
        JsonObject c = new JsonObject();
        c.addProperty("id", u.id);
        c.addProperty("nickname", u.nickname);
        c.addProperty("avatar", base + "/images/avatar/" + u.id + ".png");
        c.addProperty("balance", u.balance);
        c.addProperty("mobile", u.mobile);
        c.addProperty("qqOpenid", "");
        c.addProperty("wxOpenid", "");
        c.addProperty("email", "");
        return c;
    }

    private JsonObject beginOrder(User me, int productId) {
        Product product = null;
        for (Product pr : products) if (pr.id == productId) product = pr;
        if (product == null) return err(1, "产品不存在");
        Order o = running(me);
        if (o != null) return o.product == product ? ok("订单进行中", order(o, true)) : err(110, "已经有其他产品进行中订单，请先结束订单");
        int busy = 0;
        for (Order x : orders.values()) if (x.running) busy++;
        if (busy >= machines) return err(101, "暂无可用机器");
        o = new Order();
        o.id = nextOrderId++;
        o.user = me;
        o.product = product;
        o.start = System.currentTimeMillis();
        orders.put(o.id, o);
        me.orders.add(o);
        charge(o, o.start);
        if (!o.running) o.lastChargeTime = o.start;
        return ok("订单已开始", order(o, true));
    }

    /** Charges every running order up to now: one unit price per started unit; ends those the balance cannot pay. */
    private void tick() {
        long now = System.currentTimeMillis();
        for (Order o : orders.values()) if (o.running) charge(o, now);
    }

    private void charge(Order o, long now) {
        while (o.running && o.units <= (now - o.start) / unitMillis) {
            long at = o.start + o.units * unitMillis;
            if (o.user.balance < o.product.unitPrice) {
                o.running = false;
                o.end = at;
                return;
            }
            o.user.balance -= o.product.unitPrice;
            o.total += o.product.unitPrice;
            o.units++;
            o.lastChargeTime = o.user.balance < o.product.unitPrice ? Long.valueOf(at) : null;
            if (o.units == 1) task(o.user, 2);
        }
    }

    private Order running(User u) {
        for (Order o : u.orders) if (o.running) return o;
        return null;
    }

    /** OrderData for begin_order (whole numbers, as its int fields need), TimeOrderDataBean otherwise. */
    private JsonObject order(Order o, boolean ints) {
        long now = o.running ? System.currentTimeMillis() : o.end;
        JsonObject d = new JsonObject();
        d.addProperty("orderId", o.id);
        d.addProperty("productId", o.product.id);
        d.addProperty("customerId", o.user.id);
        d.addProperty("orderStatus", o.running ? 1 : 2);
        d.addProperty("startTime", time.format(new Date(o.start)));
        d.addProperty("useTime", now - o.start);
        d.addProperty("theLastChargeTime", o.lastChargeTime == null ? null : time.format(new Date(o.lastChargeTime)));
        if (ints) {
            d.addProperty("unitPrice", (int) o.product.unitPrice);
            d.addProperty("totalAmount", (int) o.total);
            d.addProperty("balance", (int) o.user.balance);
        } else {
            d.addProperty("unitPrice", o.product.unitPrice);
            d.addProperty("totalAmount", o.total);
            d.addProperty("balance", o.user.balance);
        }
        JsonObject c = new JsonObject();
        c.addProperty("id", o.id);
        c.addProperty("orderId", o.id);
        c.addProperty("customerId", o.user.id);
        c.addProperty("oip", oip);
        c.addProperty("tcpPorts", tcpPorts);
        c.addProperty("udpPorts", udpPorts);
        d.add("orderComputer", c);
        return d;
    }

    /** Today's task records of the user: the sign-in is made by the first look of the day. */
    private List<TaskRecord> today(User u) {
        task(u, 1);
        List<TaskRecord> list = new ArrayList<>();
        String today = day.format(new Date());
        for (TaskRecord r : taskRecords) if (r.user == u && r.day.equals(today)) list.add(r);
        list.sort((x, y) -> x.taskId - y.taskId);
        return list;
    }

    private void task(User u, int taskId) {
        String today = day.format(new Date());
        for (TaskRecord r : taskRecords) if (r.user == u && r.day.equals(today) && r.taskId == taskId) return;
        TaskRecord r = new TaskRecord();
        r.id = nextRecordId++;
        r.taskId = taskId;
        r.reward = taskRewards[taskId - 1];
        r.user = u;
        r.day = today;
        r.created = time.format(new Date());
        taskRecords.add(r);
    }

    private JsonObject page(List<JsonObject> all, Map<String, String> q) {
        int num = Math.max(1, q.containsKey("pageNum") ? Integer.parseInt(q.get("pageNum")) : 1);
        int size = Math.max(1, q.containsKey("pageSize") ? Integer.parseInt(q.get("pageSize")) : 10);
        JsonArray a = new JsonArray();
        for (int i = (num - 1) * size; i < Math.min(all.size(), num * size); i++) a.add(all.get(i));
        JsonObject d = new JsonObject();
        d.add("list", a);
        d.addProperty("pageNum", num);
        d.addProperty("total", all.size());
        d.addProperty("hasNextPage", num * size < all.size());
        return ok("成功", d);
    }

    private void download(HttpExchange ex) throws IOException {
        File apk;
        String name;
        synchronized (this) {
            apk = latestApk;
            name = "/download/quarario-" + latestVersion + ".apk";
        }
        if (apk == null || !apk.isFile() || !ex.getRequestURI().getPath().equals(name)) {
            send(ex, 404, "text/plain", "404".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long length = apk.length(), from = 0, to = length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        int status = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", -1);
            from = r[0].isEmpty() ? Math.max(0, length - Long.parseLong(r[1])) : Long.parseLong(r[0]);
            if (!r[0].isEmpty() && !r[1].isEmpty()) to = Math.min(to, Long.parseLong(r[1]));
            if (from >= length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        ex.sendResponseHeaders(status, to - from + 1);
        try (RandomAccessFile f = new RandomAccessFile(apk, "r"); OutputStream out = ex.getResponseBody()) {
            f.seek(from);
            byte[] buf = new byte[8192];
            for (long left = to - from + 1; left > 0; ) {
                int n = f.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) break;
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(num(x, i), num(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static long num(String[] parts, int i) {
        try {
            return i < parts.length ? Long.parseLong(parts[i].replaceAll("\\D", "")) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JsonObject ok(String msg, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 0);
        o.addProperty("msg", msg);
        o.add("data", data == null ? JsonNull.INSTANCE : data);
        return o;
    }

    private static JsonObject err(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.add("data", JsonNull.INSTANCE);
        return o;
    }

    private static String str(JsonObject b, String key) {
        return b != null && b.has(key) && !b.get(key).isJsonNull() ? b.get(key).getAsString() : null;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs alone: [port (18080)] [apk file] [its version]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        ApiServer s = new ApiServer(port);
        if (args.length > 2) s.setLatestVersion(args[2], "新版本 " + args[2], new File(args[1]));
        System.out.println("[ApiServer] listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
