// Stand-in for the app's backend server: in-memory state seeded from /backend/data.json, served over HTTP.
package backend;

import com.google.gson.*;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final String API = "/zhihui/app/";
    private static final long CODE_TTL = 5 * 60 * 1000L;
    private static final Collector<JsonElement, JsonArray, JsonArray> TO_ARRAY =
            Collector.of(JsonArray::new, JsonArray::add, (a, b) -> { a.addAll(b); return a; });

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend-server");
        t.setDaemon(true);
        return t;
    });
    private final String baseUrl;
    private final Map<String, Function<JsonObject, JsonObject>> routes = new HashMap<>();
    private final Map<String, JsonObject> pages = new HashMap<>();
    private final Map<String, byte[]> storage = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private long seq = 5000;

    private final JsonObject data;
    private final List<Member> members;
    private final List<Course> courses;
    private final List<Comment> comments;
    private final List<Test> tests;
    private final List<Original> originals;
    private final List<Order> orders = new CopyOnWriteArrayList<>();
    private final Map<String, String[]> codes = new HashMap<>(); // phone -> {code, expiry millis}
    private final List<String[]> feedbacks = new ArrayList<>();

    // ---- state classes ----

    static class Member {
        String id = "", name = "", phone = "", password = "", promoCode = "", inviterId = "", sex = "2", birthday = "",
                address = "", headUrl = "", status = "0", okStatus = "0", totalPice = "0.00", residuePrice = "0.00",
                cashPrice = "0.00", residueNum = "0", salesNum = "0", createDate = "", openId = "", days = "0", imId = "",
                idcardFront = "", idcardBack = "";
        int types;
        List<Income> incomes = new ArrayList<>();
        List<Bank> banks = new ArrayList<>();
        List<CashOut> cashouts = new ArrayList<>();
        Set<String> collects = new LinkedHashSet<>(), learns = new LinkedHashSet<>(), likes = new HashSet<>(),
                testCollects = new HashSet<>();
    }

    static class Income { String price = "", name = "", payDate = ""; }

    static class Bank { String bankName = "", bankCard = "", bankPhone = "", cardId = "", id = "", name = ""; }

    static class CashOut { String id = "", cashPrice = "", status = "0", bankCard = "", bankName = "", createDate = ""; }

    static class Course {
        String id = "", typeId = "", title = "", describes = "", label = "", feeStatus = "", image = "", introductionUrl = "";
        double price;
        int payType, playCount, learner;
        boolean free;
        List<Lesson> lessons = new ArrayList<>();
    }

    static class Lesson {
        String type = "", title = "", videoUrl = "", audioUrl = "", thumbImage = "", uploadTime = "", fileLength = "00:00";
    }

    static class Comment {
        String id = "", courseId = "", memberId = "", content = "";
        long dateTime;
        int fabulous;
        Set<String> likes = new HashSet<>();
    }

    static class Test {
        String id = "", typeId = "", image = "", bannerImage = "", name = "", problem = "", presentation = "", describes = "",
                price = "0.00", costPrice = "0.00", payType = "0", testNum = "0", recommend = "", introductionUrl = "", createDate = "";
    }

    /** A creator's work; only approved ones show in the public list. Tests may flip {@code approved}. */
    public static class Original {
        public String id = "", typeId = "", memberId = "", title = "";
        public int mode = 1, fabulous;
        public long createDate;
        public JsonArray imageList = new JsonArray();
        public volatile boolean approved;
        final Set<String> likes = new HashSet<>();
    }

    /** A VIP ("vip"), course ("course") or test ("test") order. No endpoint pays it; only tests set {@code paid}. */
    public static class Order {
        public final String orderCode, kind, memberId, itemId, title, createDate;
        public final BigDecimal price;
        public volatile boolean paid;

        Order(String orderCode, String kind, String memberId, String itemId, String title, BigDecimal price, String createDate) {
            this.orderCode = orderCode;
            this.kind = kind;
            this.memberId = memberId;
            this.itemId = itemId;
            this.title = title;
            this.price = price;
            this.createDate = createDate;
        }
    }

    // ---- lifecycle ----

    private BackendServer(int port) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend/data.json")) {
            data = JsonParser.parseReader(new InputStreamReader(Objects.requireNonNull(in, "/backend/data.json"), UTF_8)).getAsJsonObject();
        }
        members = list("members", Member.class);
        courses = list("courses", Course.class);
        comments = list("comments", Comment.class);
        tests = list("tests", Test.class);
        originals = new CopyOnWriteArrayList<>(list("originals", Original.class));
        for (JsonElement e : data.getAsJsonArray("sitePages")) {
            for (JsonElement p : e.getAsJsonObject().getAsJsonArray("paths")) pages.put(p.getAsString(), e.getAsJsonObject());
        }
        collectPages(data);
        registerRoutes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return baseUrl; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last verification code sent to this phone, or null. */
    public synchronized String lastCode(String phone) {
        String[] c = codes.get(phone);
        return c == null ? null : c[0];
    }

    /** Live list of all orders. */
    public List<Order> orders() { return orders; }

    /** Live list of all originals. */
    public List<Original> originals() { return originals; }

    /** Requests whose path contains one of these answer HTTP 500, as a failing server would; tests fill it. */
    public final Set<String> failing = ConcurrentHashMap.newKeySet();

    /** Live version data served by checkApkVersion; tests may change it. */
    public JsonObject version() { return data.getAsJsonObject("version"); }

    public static void main(String[] args) throws InterruptedException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
        Thread.currentThread().join();
    }

    private <T> List<T> list(String key, Class<T> type) {
        List<T> l = GSON.fromJson(data.get(key), TypeToken.getParameterized(ArrayList.class, type).getType());
        return l == null ? new ArrayList<>() : l;
    }

    // Every object in the data with an introductionUrl under /page/ gets a page of its own.
    private void collectPages(JsonElement e) {
        if (e.isJsonArray()) {
            e.getAsJsonArray().forEach(this::collectPages);
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            String url = str(o, "introductionUrl");
            if (url.startsWith("{base}/page/")) {
                JsonObject p = new JsonObject();
                put(p, "title", first(o, "title", "name", "problems"), "text", first(o, "text", "describes", "presentation", "address", "author", "startDate"));
                pages.put(url.substring("{base}".length()), p);
            }
            o.entrySet().forEach(en -> collectPages(en.getValue()));
        }
    }

    private void registerRoutes() {
        routes.put("verificationCode", this::verificationCode);
        routes.put("memberLogin", this::memberLogin);
        routes.put("memberRegisterPhone", this::memberRegisterPhone);
        routes.put("updatePassword", this::updatePassword);
        routes.put("queryMemberNews", this::queryMemberNews);
        routes.put("updateMemberNews", this::updateMemberNews);
        routes.put("getStartImage", q -> {
            JsonObject r = ok(), s = data.getAsJsonObject("start");
            r.add("posterImage", s.get("posterImage"));
            r.add("startImage", s.get("startImage"));
            r.addProperty("days", data.get("trialDays").getAsInt());
            r.add("startPoster", s.get("startPoster"));
            return r;
        });
        routes.put("getCourseTypeList", q -> with(ok(), "list", tops().stream().map(this::label).collect(TO_ARRAY)));
        routes.put("getGradeCourseType", this::getGradeCourseType);
        routes.put("getCourseList", this::getCourseList);
        routes.put("getCourseListAll", this::getCourseListAll);
        routes.put("quertSerchCourseList", this::quertSerchCourseList);
        routes.put("queryCourseNewById", this::queryCourseNewById);
        routes.put("quertCommentList", this::quertCommentList);
        routes.put("insertFabulous", this::insertFabulous);
        routes.put("insertComment", this::insertComment);
        routes.put("insertCourseFabulous", q -> toggleCourse(q, true));
        routes.put("insertCourseCollection", q -> toggleCourse(q, false));
        routes.put("myCollectionType", q -> typesOf(q, m -> m.collects));
        routes.put("myCollectionCourse", q -> coursesOf(q, m -> m.collects));
        routes.put("deleteCollection", q -> deleteIds(q, m -> m.collects));
        routes.put("addCourseLearn", this::addCourseLearn);
        routes.put("getLeanType", q -> typesOf(q, m -> m.learns));
        routes.put("getLeanCourse", q -> coursesOf(q, m -> m.learns));
        routes.put("deleteLean", q -> deleteIds(q, m -> m.learns));
        routes.put("getVertuBannerList", q -> with(ok(), "list", data.get("testBanners")));
        routes.put("getVertuTypeList", q -> with(ok(), "list", data.get("testTypes")));
        routes.put("getVertuPayList", q -> vertuList(q, t -> !"0".equals(t.payType)));
        routes.put("getVertuRecommList", q -> vertuList(q, t -> true));
        routes.put("getVertuListByType", q -> vertuList(q, t -> t.typeId.equals(str(q, "typeId"))));
        routes.put("getVertuNewById", this::getVertuNewById);
        routes.put("insertVertuCollection", this::insertVertuCollection);
        routes.put("getCardNews", q -> {
            JsonObject r = ok(), card = data.getAsJsonObject("vipCard");
            card.entrySet().forEach(en -> r.add(en.getKey(), en.getValue()));
            return r;
        });
        routes.put("insertAlipayTradePage", q -> vipOrder(q, false));
        routes.put("insertWxTradePagePay", q -> vipOrder(q, true));
        routes.put("queryOrderStatus", q -> orderStatus(q, "vip"));
        routes.put("insertAlipayTradeCourse", q -> courseOrder(q, false));
        routes.put("insertWxTradePayCourse", q -> courseOrder(q, true));
        routes.put("queryCourseOrderStatus", q -> orderStatus(q, "course"));
        routes.put("insertAlipayTradeVertu", q -> testOrder(q, false));
        routes.put("insertWxTradePayVertu", q -> testOrder(q, true));
        routes.put("queryVertuOrderStatus", q -> orderStatus(q, "test"));
        routes.put("courseOrderList", this::courseOrderList);
        routes.put("checkApkVersion", q -> with(ok(), "data", data.get("version")));
        routes.put("getSchoolList", this::getSchoolList);
        routes.put("getHpleList", q -> with(ok(), "list", page(data.getAsJsonArray("helps").asList(), q).stream()
                .map(h -> pick(h, "id", "problems", "introductionUrl")).collect(TO_ARRAY)));
        routes.put("getMaterialList", q -> cards("materials"));
        routes.put("getActiveList", q -> cards("activities"));
        routes.put("getNoticeList", q -> with(ok(), "list", data.getAsJsonArray("notices").asList().stream()
                .map(n -> pick(n, "name", "headUrl", "createDate", "noticeContent")).collect(TO_ARRAY)));
        routes.put("insertfeedback", this::insertfeedback);
        routes.put("myMemberList", this::myMemberList);
        routes.put("getShouruList", this::getShouruList);
        routes.put("getMemberBank", q -> {
            Member m = member(str(q, "memberId"));
            return m == null ? fail("用户不存在") : with(ok(), "list", GSON.toJsonTree(m.banks));
        });
        routes.put("insertMemberBank", this::insertMemberBank);
        routes.put("getMemberCshPoiont", this::getMemberCshPoiont);
        routes.put("getCashPrint", q -> {
            Member m = member(str(q, "memberId"));
            return m == null ? fail("用户不存在") : with(ok(), "list", GSON.toJsonTree(reversed(m.cashouts)));
        });
        routes.put("realNameImage", this::realNameImage);
        routes.put("getMemberOriginalType", q -> with(ok(), "list", data.getAsJsonArray("originalTypes").asList().stream()
                .map(t -> pick(t, "type", "id")).collect(TO_ARRAY)));
        routes.put("getOriginalList", this::getOriginalList);
        routes.put("insertMemberOriginal", this::insertMemberOriginal);
        routes.put("uploadOriginal", this::insertMemberOriginal);
        routes.put("insertOriginalFabulous", this::insertOriginalFabulous);
    }

    // ---- members ----

    private JsonObject verificationCode(JsonObject q) {
        String phone = str(q, "phone").trim();
        if (!isPhone(phone)) return fail("请输入正确的手机号");
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(phone, new String[]{code, String.valueOf(System.currentTimeMillis() + CODE_TTL)});
        System.out.println("SMS code for " + phone + ": " + code);
        return ok("发送成功");
    }

    private boolean codeValid(String phone, String code) {
        String[] c = codes.get(phone);
        return c != null && c[0].equals(code) && System.currentTimeMillis() < Long.parseLong(c[1]);
    }

    private JsonObject memberLogin(JsonObject q) {
        String phone = str(q, "phone").trim(), password = str(q, "password"), code = str(q, "code").trim();
        Member m = byPhone(phone);
        if (!password.isEmpty()) {
            if (m == null) return fail("用户不存在");
            if (!m.password.equals(password)) return fail("密码错误");
            return with(ok("登录成功"), "member", user(m));
        }
        if (code.isEmpty()) return fail("请填写密码或验证码");
        if (!codeValid(phone, code)) return fail("验证码错误");
        if (m == null) {
            JsonObject r = ok("请先注册");
            r.addProperty("code", "2"); // the code stays valid for registering
            return r;
        }
        codes.remove(phone);
        return with(ok("登录成功"), "member", user(m));
    }

    private JsonObject memberRegisterPhone(JsonObject q) {
        String phone = str(q, "phone").trim(), password = str(q, "password"), code = str(q, "code").trim(),
                promo = str(q, "promoCode").trim();
        if (!isPhone(phone)) return fail("请输入正确的手机号");
        if (byPhone(phone) != null) return fail("该手机号已注册");
        if (!codeValid(phone, code)) return fail("验证码错误");
        if (password.length() < 6) return fail("密码不少于6位");
        Member inviter = promo.isEmpty() ? null : members.stream().filter(x -> x.promoCode.equals(promo)).findFirst().orElse(null);
        if (!promo.isEmpty() && inviter == null) return fail("邀请码不存在");
        codes.remove(phone);
        Member m = new Member();
        m.id = nextId();
        m.phone = phone;
        m.password = password;
        m.inviterId = inviter == null ? "" : inviter.id;
        m.createDate = now();
        m.days = String.valueOf(data.get("trialDays").getAsInt());
        for (int n = members.size() + 1; m.promoCode.isEmpty(); n++) {
            String c = String.format("A%04d", n);
            if (members.stream().noneMatch(x -> x.promoCode.equals(c))) m.promoCode = c;
        }
        members.add(m);
        return with(ok("注册成功"), "member", user(m));
    }

    private JsonObject updatePassword(JsonObject q) {
        String phone = str(q, "phone").trim(), password = str(q, "password"), code = str(q, "code").trim();
        Member m = byPhone(phone);
        if (m == null) return fail("用户不存在");
        if (!codeValid(phone, code)) return fail("验证码错误");
        if (password.length() < 6) return fail("密码不少于6位");
        codes.remove(phone);
        m.password = password;
        return ok("密码修改成功");
    }

    private JsonObject queryMemberNews(JsonObject q) {
        Member m = member(str(q, "memberId"));
        return m == null ? fail("用户不存在") : with(ok(), "member", user(m));
    }

    // Body is the whole User; only the profile fields are taken from it.
    private JsonObject updateMemberNews(JsonObject q) {
        Member m = member(str(q, "id"));
        if (m == null) return fail("用户不存在");
        String phone = edit(q, "phone", m.phone).trim(), sex = edit(q, "sex", m.sex);
        if (!phone.equals(m.phone)) {
            if (!isPhone(phone)) return fail("请检查手机号");
            if (byPhone(phone) != null) return fail("该手机号已被使用");
        }
        if (!sex.matches("[012]")) return fail("性别无效");
        m.phone = phone;
        m.sex = sex;
        m.name = edit(q, "name", m.name).trim();
        m.birthday = edit(q, "birthday", m.birthday);
        m.address = edit(q, "address", m.address);
        m.headUrl = edit(q, "headUrl", m.headUrl);
        return ok("保存成功");
    }

    private JsonObject user(Member m) {
        BigDecimal commission = commissions(m).stream().map(o -> commission(o)).reduce(BigDecimal.ZERO, BigDecimal::add);
        JsonObject o = new JsonObject();
        put(o, "id", m.id, "name", m.name, "promoCode", m.promoCode, "phone", m.phone, "sex", m.sex, "birthday", m.birthday,
                "address", m.address, "headUrl", m.headUrl, "status", status(m), "okStatus", m.okStatus,
                "teamSize", String.valueOf(team(m).size()), "totalPice", money(dec(m.totalPice).add(commission)),
                "residuePrice", money(dec(m.residuePrice).add(commission)), "cashPrice", m.cashPrice, "residueNum", m.residueNum,
                "salesNum", m.salesNum, "createDate", m.createDate, "openId", m.openId, "days", m.days, "imId", m.imId);
        o.addProperty("types", vip(m) ? 1 : 0);
        if (m.name.isEmpty()) o.add("name", JsonNull.INSTANCE); // no name yet: the app shows the phone
        return o;
    }

    private String status(Member m) { return vip(m) && !"2".equals(m.status) ? "1" : m.status; }

    private List<Member> team(Member m) {
        return members.stream().filter(x -> x.inviterId.equals(m.id)).collect(Collectors.toList());
    }

    private JsonObject myMemberList(JsonObject q) {
        Member m = member(str(q, "memberId"));
        if (m == null) return fail("用户不存在");
        String status = str(q, "status").trim(), key = str(q, "searchKey").trim();
        return with(ok(), "list", team(m).stream()
                .filter(x -> status.isEmpty() || status.equals(status(x)))
                .filter(x -> key.isEmpty() || x.name.contains(key) || x.phone.contains(key))
                .map(x -> {
                    JsonObject o = new JsonObject();
                    put(o, "phone", x.phone, "teamSize", String.valueOf(team(x).size()), "name", x.name, "status", status(x), "image", x.headUrl);
                    return o;
                }).collect(TO_ARRAY));
    }

    // ---- money ----

    // Paid orders of the member's invitees; each earns the member a commission.
    private List<Order> commissions(Member m) {
        Set<String> ids = team(m).stream().map(x -> x.id).collect(Collectors.toSet());
        return orders.stream().filter(o -> o.paid && ids.contains(o.memberId)).collect(Collectors.toList());
    }

    private BigDecimal commission(Order o) {
        return o.price.multiply(data.get("commissionRate").getAsBigDecimal()).setScale(2, RoundingMode.HALF_UP);
    }

    private JsonObject getShouruList(JsonObject q) {
        Member m = member(str(q, "memberId"));
        if (m == null) return fail("用户不存在");
        List<Income> list = new ArrayList<>(m.incomes);
        for (Order o : commissions(m)) {
            Income i = new Income();
            Member buyer = member(o.memberId);
            i.price = money(commission(o));
            i.name = nick(buyer) + "购买" + o.title;
            i.payDate = o.createDate;
            list.add(i);
        }
        list.sort(Comparator.comparing((Income i) -> i.payDate).reversed());
        return with(ok(), "list", GSON.toJsonTree(list));
    }

    private JsonObject insertMemberBank(JsonObject q) {
        Member m = member(str(q, "memberId"));
        String card = str(q, "bankCard").trim(), bank = str(q, "bankName").trim();
        if (m == null) return fail("用户不存在");
        if (card.isEmpty()) return fail("请填写银行卡号");
        if (bank.isEmpty()) return fail("请填写开户行");
        if (m.banks.stream().anyMatch(b -> b.bankCard.equals(card))) return fail("该银行卡已添加");
        Bank b = new Bank();
        b.id = nextId();
        b.bankCard = card;
        b.bankName = bank;
        b.bankPhone = m.phone;
        b.name = m.name;
        m.banks.add(b);
        return ok("添加成功");
    }

    private JsonObject getMemberCshPoiont(JsonObject q) {
        Member m = member(str(q, "memberId"));
        if (m == null) return fail("用户不存在");
        if (str(q, "bankCard").trim().isEmpty()) return fail("请选择银行卡");
        BigDecimal amount = dec(str(q, "cashPrice")).setScale(2, RoundingMode.HALF_UP);
        if (amount.signum() <= 0) return fail("请填写有效金额");
        BigDecimal balance = dec(m.residuePrice).add(commissions(m).stream().map(this::commission).reduce(BigDecimal.ZERO, BigDecimal::add));
        if (amount.compareTo(balance) > 0) return fail("余额不足");
        m.residuePrice = money(dec(m.residuePrice).subtract(amount));
        m.cashPrice = money(dec(m.cashPrice).add(amount));
        CashOut c = new CashOut();
        c.id = nextId();
        c.cashPrice = money(amount);
        c.bankCard = str(q, "bankCard").trim();
        c.bankName = str(q, "bankName").trim();
        c.createDate = now();
        m.cashouts.add(c);
        return ok("提现申请已提交");
    }

    private JsonObject realNameImage(JsonObject q) {
        Member m = member(str(q, "memberId"));
        if (m == null) return fail("用户不存在");
        String front = str(q, "idcardImagez").trim(), back = str(q, "idcardImagef").trim();
        if (front.isEmpty() || back.isEmpty()) return fail("请上传身份证正反面照片");
        m.idcardFront = front;
        m.idcardBack = back;
        m.okStatus = "1";
        return ok("提交成功，等待审核");
    }

    private JsonObject insertfeedback(JsonObject q) {
        Member m = member(str(q, "memberId"));
        String opinion = str(q, "opinion").trim();
        if (m == null) return fail("用户不存在");
        if (opinion.isEmpty()) return fail("请填写反馈内容");
        feedbacks.add(new String[]{m.id, opinion, now()});
        return ok("提交成功");
    }

    // ---- categories and courses ----

    private JsonObject label(JsonObject cat) {
        JsonObject o = new JsonObject();
        put(o, "id", str(cat, "id"), "typeId", str(cat, "id"), "name", str(cat, "name"));
        o.addProperty("payType", cat.has("payType") ? cat.get("payType").getAsInt() : 1);
        o.add("list", children(cat).stream().map(this::label).collect(TO_ARRAY));
        return o;
    }

    private static List<JsonObject> children(JsonObject cat) {
        List<JsonObject> l = new ArrayList<>();
        if (cat.has("list")) cat.getAsJsonArray("list").forEach(e -> l.add(e.getAsJsonObject()));
        return l;
    }

    private List<JsonObject> tops() {
        List<JsonObject> l = new ArrayList<>();
        data.getAsJsonArray("categories").forEach(e -> l.add(e.getAsJsonObject()));
        return l;
    }

    private JsonObject category(List<JsonObject> cats, String id) {
        for (JsonObject c : cats) {
            if (str(c, "id").equals(id)) return c;
            JsonObject sub = category(children(c), id);
            if (sub != null) return sub;
        }
        return null;
    }

    private Set<String> subtree(JsonObject cat) {
        Set<String> ids = new HashSet<>();
        ids.add(str(cat, "id"));
        children(cat).forEach(c -> ids.addAll(subtree(c)));
        return ids;
    }

    // The set of labels the given one belongs to (top level or its parent's children).
    private JsonObject getGradeCourseType(JsonObject q) {
        String id = str(q, "typeId");
        List<JsonObject> set = new ArrayList<>();
        if (tops().stream().anyMatch(c -> str(c, "id").equals(id))) set = tops();
        else for (JsonObject top : tops()) {
            JsonObject parent = parentOf(top, id);
            if (parent != null) set = children(parent);
        }
        return with(ok(), "list", set.stream().map(this::label).collect(TO_ARRAY));
    }

    private JsonObject parentOf(JsonObject cat, String id) {
        for (JsonObject c : children(cat)) {
            if (str(c, "id").equals(id)) return cat;
            JsonObject p = parentOf(c, id);
            if (p != null) return p;
        }
        return null;
    }

    private List<Course> coursesIn(String typeId) {
        JsonObject cat = category(tops(), typeId);
        if (cat == null) return new ArrayList<>();
        Set<String> ids = subtree(cat);
        return courses.stream().filter(c -> ids.contains(c.typeId)).collect(Collectors.toList());
    }

    private JsonObject getCourseList(JsonObject q) {
        String typeId = str(q, "typeId");
        JsonObject cat = category(tops(), typeId);
        if (cat == null) return fail("分类不存在");
        Member m = member(str(q, "memberId"));
        List<Course> all = coursesIn(typeId);
        List<Course> hot = all.stream().sorted(Comparator.comparingInt((Course c) -> c.playCount).reversed()).limit(4)
                .collect(Collectors.toList());
        JsonArray groups = new JsonArray();
        groups.add(group(typeId, "热门推荐", "horizontal", hot, m));
        groups.add(group(typeId, "全部" + str(cat, "name") + "课程", "vertical", all, m));
        JsonObject r = with(ok(), "bannerData", data.get("banners"));
        return with(r, "group", groups);
    }

    private JsonObject group(String id, String name, String orientation, List<Course> list, Member m) {
        JsonObject g = new JsonObject();
        put(g, "groupId", id, "groupName", name, "orientation", orientation);
        return with(g, "data", classList(list, m));
    }

    private JsonArray classList(List<Course> list, Member m) {
        return list.stream().map(c -> classData(c, m)).collect(TO_ARRAY);
    }

    private JsonObject getCourseListAll(JsonObject q) {
        if (category(tops(), str(q, "typeId")) == null) return fail("分类不存在");
        return with(ok(), "data", classList(page(coursesIn(str(q, "typeId")), q), member(str(q, "memberId"))));
    }

    private JsonObject quertSerchCourseList(JsonObject q) {
        String key = str(q, "searchKey").trim();
        List<Course> found = courses.stream()
                .filter(c -> c.title.contains(key) || c.describes.contains(key) || c.label.contains(key))
                .collect(Collectors.toList());
        return with(ok(), "data", classList(page(found, q), member(str(q, "memberId"))));
    }

    private boolean open(Course c, Member m) { return c.free || vip(m) || paid(m, "course", c.id); }

    private JsonObject classData(Course c, Member m) {
        boolean open = open(c, m);
        JsonArray catalogues = new JsonArray();
        for (Lesson l : c.lessons) {
            JsonObject o = GSON.toJsonTree(l).getAsJsonObject();
            o.addProperty("limitTime", open ? l.fileLength : trial(l.fileLength));
            catalogues.add(o);
        }
        List<Comment> cs = commentsOf(c.id);
        JsonObject o = new JsonObject();
        put(o, "id", c.id, "title", c.title, "describes", c.describes, "introductionUrl", c.introductionUrl, "image", c.image,
                "label", c.label, "feeStatus", paid(m, "course", c.id) ? "已购买" : c.feeStatus);
        o.addProperty("playCount", c.playCount);
        o.addProperty("length", c.lessons.size());
        o.addProperty("price", c.price);
        o.add("catalogues", catalogues);
        o.addProperty("learner", c.learner);
        o.add("evaluate", cs.stream().map(x -> evaluate(x, m)).collect(TO_ARRAY));
        o.addProperty("payType", c.payType);
        o.addProperty("commentNum", cs.size());
        o.addProperty("collectFlag", m != null && m.collects.contains(c.id) ? 1 : 0);
        o.addProperty("fabulousFlag", m != null && m.likes.contains(c.id) ? 1 : 0);
        return o;
    }

    // Trial length: the first trialSeconds of a lesson, in the lesson's own "mm:ss" or "hh:mm:ss" form.
    private String trial(String fileLength) {
        String[] p = fileLength.split(":");
        int secs = 0;
        try {
            for (String x : p) secs = secs * 60 + Integer.parseInt(x.trim());
        } catch (NumberFormatException e) {
            return "00:00";
        }
        int t = Math.min(secs, data.get("trialSeconds").getAsInt());
        return p.length == 3 ? String.format("%02d:%02d:%02d", t / 3600, t / 60 % 60, t % 60)
                : String.format("%02d:%02d", t / 60, t % 60);
    }

    private JsonObject queryCourseNewById(JsonObject q) {
        Course c = course(str(q, "courseId"));
        return c == null ? fail("课程不存在") : with(ok(), "data", classData(c, member(str(q, "memberId"))));
    }

    private List<Comment> commentsOf(String courseId) {
        return comments.stream().filter(x -> x.courseId.equals(courseId))
                .sorted(Comparator.comparingLong((Comment x) -> x.dateTime).reversed()).collect(Collectors.toList());
    }

    private JsonObject evaluate(Comment x, Member viewer) {
        Member a = member(x.memberId);
        JsonObject o = new JsonObject();
        o.addProperty("dateTime", x.dateTime);
        o.addProperty("fabulous", x.fabulous + x.likes.size());
        o.addProperty("fabulousEnable", viewer != null && x.likes.contains(viewer.id) ? 1 : 0);
        put(o, "id", x.id, "userImage", a == null ? "" : a.headUrl, "nickName", nick(a), "content", x.content);
        return o;
    }

    private JsonObject quertCommentList(JsonObject q) {
        Course c = course(str(q, "courseId"));
        if (c == null) return fail("课程不存在");
        Member m = member(str(q, "memberId"));
        return with(ok(), "evaluate", commentsOf(c.id).stream().map(x -> evaluate(x, m)).collect(TO_ARRAY));
    }

    private JsonObject insertFabulous(JsonObject q) {
        Member m = member(str(q, "memberId"));
        if (m == null) return fail("用户不存在");
        Comment x = comments.stream().filter(c -> c.id.equals(str(q, "commentId"))).findFirst().orElse(null);
        if (x == null) return fail("评论不存在");
        return ok(x.likes.add(m.id) ? "点赞成功" : "已点赞");
    }

    private JsonObject insertComment(JsonObject q) {
        Member m = member(str(q, "memberId"));
        Course c = course(str(q, "courseId"));
        String content = str(q, "content").trim();
        if (m == null) return fail("用户不存在");
        if (c == null) return fail("课程不存在");
        if (content.isEmpty()) return fail("请留下你的感想！");
        Comment x = new Comment();
        x.id = nextId();
        x.courseId = c.id;
        x.memberId = m.id;
        x.content = content;
        x.dateTime = System.currentTimeMillis();
        comments.add(x);
        return ok("评论成功");
    }

    // Toggles the member's like (like=true) or collection of a course; a new like also collects it.
    private JsonObject toggleCourse(JsonObject q, boolean like) {
        Member m = member(str(q, "memberId"));
        Course c = course(str(q, "courseId"));
        if (m == null) return fail("用户不存在");
        if (c == null) return fail("课程不存在");
        Set<String> set = like ? m.likes : m.collects;
        if (set.remove(c.id)) return ok(like ? "已取消点赞" : "已取消收藏");
        set.add(c.id);
        if (like) m.collects.add(c.id);
        return ok(like ? "点赞成功" : "收藏成功");
    }

    private JsonObject addCourseLearn(JsonObject q) {
        Member m = member(str(q, "memberId"));
        Course c = course(str(q, "courseId"));
        if (m == null) return fail("用户不存在");
        if (c == null) return fail("课程不存在");
        if (!m.learns.remove(c.id)) c.learner++;
        m.learns.add(c.id); // most recent last
        c.playCount++;
        return ok();
    }

    // Category labels of the member's collected / learnt courses, most recent first.
    private JsonObject typesOf(JsonObject q, Function<Member, Set<String>> ids) {
        Member m = member(str(q, "memberId"));
        if (m == null) return fail("用户不存在");
        Map<String, JsonObject> labels = new LinkedHashMap<>();
        for (String id : reversed(ids.apply(m))) {
            Course c = course(id);
            JsonObject cat = c == null ? null : category(tops(), c.typeId);
            if (cat != null) labels.putIfAbsent(c.typeId, label(cat));
        }
        return with(ok(), "list", labels.values().stream().collect(TO_ARRAY));
    }

    private JsonObject coursesOf(JsonObject q, Function<Member, Set<String>> ids) {
        Member m = member(str(q, "memberId"));
        if (m == null) return fail("用户不存在");
        String typeId = str(q, "typeId");
        Set<String> types = typeId.isEmpty() ? null : coursesIn(typeId).stream().map(c -> c.id).collect(Collectors.toSet());
        List<Course> list = reversed(ids.apply(m)).stream().map(this::course)
                .filter(c -> c != null && (types == null || types.contains(c.id))).collect(Collectors.toList());
        return with(ok(), "data", classList(list, m));
    }

    private JsonObject deleteIds(JsonObject q, Function<Member, Set<String>> ids) {
        Member m = member(str(q, "memberId"));
        if (m == null) return fail("用户不存在");
        ids.apply(m).removeAll(Arrays.asList(str(q, "ids").split("\\s*,\\s*")));
        return ok("删除成功");
    }

    // ---- tests ----

    private JsonObject vertu(Test t, Member m) {
        JsonObject o = GSON.toJsonTree(t).getAsJsonObject();
        o.remove("createDate");
        o.addProperty("collectFlag", m != null && m.testCollects.contains(t.id) ? 1 : 0);
        if (paid(m, "test", t.id)) o.addProperty("payType", "0"); // bought: free for this member
        return o;
    }

    // pages is the index of the last page: the test hub's "more" button wraps after it.
    private JsonObject vertuList(JsonObject q, Predicate<Test> filter) {
        Member m = member(str(q, "memberId"));
        List<Test> l = tests.stream().filter(filter).collect(Collectors.toList());
        if ("1".equals(str(q, "testFlag"))) l.sort(Comparator.comparingLong((Test t) -> dec(t.testNum).longValue()).reversed());
        else if ("1".equals(str(q, "dateFlag"))) l.sort(Comparator.comparing((Test t) -> t.createDate).reversed());
        int limit = Math.max(1, num(q, "limit", 10));
        JsonObject r = ok();
        r.addProperty("pages", Math.max(0, (l.size() + limit - 1) / limit - 1));
        return with(r, "list", page(l, q).stream().map(t -> vertu(t, m)).collect(TO_ARRAY));
    }

    private Test test(String id) { return tests.stream().filter(t -> t.id.equals(id)).findFirst().orElse(null); }

    private JsonObject getVertuNewById(JsonObject q) {
        Test t = test(str(q, "id"));
        return t == null ? fail("测评不存在") : with(ok(), "vertu", vertu(t, member(str(q, "memberId"))));
    }

    private JsonObject insertVertuCollection(JsonObject q) {
        Member m = member(str(q, "memberId"));
        Test t = test(str(q, "vertuId"));
        if (m == null) return fail("用户不存在");
        if (t == null) return fail("测评不存在");
        if (m.testCollects.remove(t.id)) return ok("已取消收藏");
        m.testCollects.add(t.id);
        return ok("收藏成功");
    }

    // ---- orders ----

    private boolean vip(Member m) { return m != null && (m.types == 1 || paid(m, "vip", null)); }

    private boolean paid(Member m, String kind, String itemId) {
        return m != null && orders.stream().anyMatch(o -> o.paid && o.kind.equals(kind) && o.memberId.equals(m.id)
                && (itemId == null || o.itemId.equals(itemId)));
    }

    private JsonObject newOrder(String kind, Member m, String itemId, String title, BigDecimal price, boolean wx) {
        String code = kind.substring(0, 1).toUpperCase() + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + nextId();
        Order o = new Order(code, kind, m.id, itemId, title, price.setScale(2, RoundingMode.HALF_UP), now());
        orders.add(o);
        if (!wx) {
            JsonObject r = ok("下单成功");
            // orderInfo is a plain orderCode and amount pair, not the signed parameter string that
            // Alipay's app SDK needs to start a payment.
            put(r, "orderInfo", "orderCode=" + code + "&amount=" + money(o.price), "orderCode", code);
            return r;
        }
        JsonObject d = new JsonObject();
        // sign here is the hex hash of the order code and appId is empty, whereas WeChat Pay
        // checks a signature made over the parameters with the merchant key.
        put(d, "appId", "", "mchId", "1900000000", "deviceInfo", "WEB", "nonceStr", Long.toHexString(random.nextLong()),
                "sign", Integer.toHexString(code.hashCode()).toUpperCase(), "resultCode", "SUCCESS", "errCode", "", "errCodeDes", "",
                "tradeType", "APP", "prepayId", "wx" + code, "orderCode", code, "errorCode", "", "message", "",
                "timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
        return with(ok("下单成功"), "data", d);
    }

    private JsonObject vipOrder(JsonObject q, boolean wx) {
        Member m = member(str(q, "memberId"));
        if (m == null) return fail("用户不存在");
        JsonObject card = data.getAsJsonObject("vipCard");
        return newOrder("vip", m, "vip", str(card, "vipCard"), card.get("price").getAsBigDecimal(), wx);
    }

    private JsonObject courseOrder(JsonObject q, boolean wx) {
        Member m = member(str(q, "memberId"));
        Course c = course(str(q, "courseId"));
        if (m == null) return fail("用户不存在");
        if (c == null) return fail("课程不存在");
        if (c.free) return fail("该课程免费");
        if (c.payType != 1) return fail("该课程需开通VIP");
        if (paid(m, "course", c.id)) return fail("已购买该课程");
        return newOrder("course", m, c.id, c.title, BigDecimal.valueOf(c.price), wx);
    }

    private JsonObject testOrder(JsonObject q, boolean wx) {
        Member m = member(str(q, "memberId"));
        Test t = test(str(q, "vertuId"));
        if (m == null) return fail("用户不存在");
        if (t == null) return fail("测评不存在");
        if ("0".equals(t.payType)) return fail("该测评免费");
        if (paid(m, "test", t.id)) return fail("已购买该测评");
        return newOrder("test", m, t.id, t.name, dec(t.price), wx);
    }

    private JsonObject orderStatus(JsonObject q, String kind) {
        String code = str(q, "orderCode");
        Order o = orders.stream().filter(x -> x.orderCode.equals(code) && x.kind.equals(kind)).findFirst().orElse(null);
        if (o == null) return fail("订单不存在");
        return o.paid ? ok("支付成功") : fail("未支付");
    }

    private JsonObject courseOrderList(JsonObject q) {
        Member m = member(str(q, "memberId"));
        if (m == null) return fail("用户不存在");
        JsonArray list = new JsonArray();
        for (Order o : reversed(orders)) {
            Course c = course(o.itemId);
            if (!o.paid || !o.kind.equals("course") || !o.memberId.equals(m.id) || c == null) continue;
            JsonObject x = new JsonObject();
            put(x, "courseId", c.id, "orderCode", o.orderCode, "describes", c.describes, "image", c.image, "price", money(o.price),
                    "title", c.title, "payDate", o.createDate);
            list.add(x);
        }
        return with(ok(), "list", list);
    }

    // ---- schools, cards, originals ----

    private JsonObject getSchoolList(JsonObject q) {
        String region = place(str(q, "region")), key = str(q, "searchKey").trim();
        JsonObject r = ok();
        for (String kind : new String[]{"recruit", "district"}) {
            List<JsonElement> l = data.getAsJsonArray("schools").asList().stream().map(JsonElement::getAsJsonObject)
                    .filter(s -> str(s, "kind").equals(kind) && (region.isEmpty() || region.equals(place(str(s, "region")))))
                    .filter(s -> key.isEmpty() || str(s, "name").contains(key) || str(s, "address").contains(key) || str(s, "region").contains(key))
                    .collect(Collectors.toList());
            r.add(kind, page(l, q).stream().map(s -> pick(s, "id", "name", "region", "address", "image", "introductionUrl")).collect(TO_ARRAY));
        }
        return r;
    }

    /** A region without 省/市: a picked "广东广州" and a located "广东省广州市" are one place. */
    private static String place(String region) {
        return region.trim().replace("省", "").replace("市", "");
    }

    private JsonObject cards(String key) {
        return with(ok(), "list", data.getAsJsonArray(key).asList().stream()
                .map(c -> pick(c, "id", "title", "author", "createDate", "introductionUrl", "startDate", "endDate")).collect(TO_ARRAY));
    }

    private JsonObject getOriginalList(JsonObject q) {
        Member viewer = member(str(q, "memberId"));
        String mine = str(q, "myMemberId").trim(), type = str(q, "typeId").trim(), key = str(q, "searchKey").trim();
        List<Original> l = originals.stream()
                .filter(o -> mine.isEmpty() ? o.approved : o.memberId.equals(mine))
                .filter(o -> type.isEmpty() || o.typeId.equals(type))
                .filter(o -> key.isEmpty() || o.title.contains(key) || nick(member(o.memberId)).contains(key))
                .sorted(Comparator.comparingLong((Original o) -> o.createDate).reversed()).collect(Collectors.toList());
        return with(ok(), "data", page(l, q).stream().map(o -> {
            Member a = member(o.memberId);
            JsonObject x = new JsonObject();
            x.addProperty("mode", o.mode);
            put(x, "headUrl", a == null ? "" : a.headUrl, "id", o.id, "name", nick(a), "title", o.title);
            x.addProperty("createDate", o.createDate);
            x.add("imageList", o.imageList.asList().stream().map(i -> pick(i, "image", "urls")).collect(TO_ARRAY));
            x.addProperty("fabulous", o.fabulous + o.likes.size());
            x.addProperty("fabulousFalg", viewer != null && o.likes.contains(viewer.id) ? 1 : 0);
            return x;
        }).collect(TO_ARRAY));
    }

    private JsonObject insertMemberOriginal(JsonObject q) {
        Member m = member(str(q, "memberId"));
        String type = str(q, "typeId"), title = str(q, "title").trim();
        int mode = num(q, "mode", 1);
        if (m == null) return fail("用户不存在");
        if (data.getAsJsonArray("originalTypes").asList().stream().noneMatch(t -> str(t.getAsJsonObject(), "id").equals(type))) return fail("请选择栏目");
        if (title.isEmpty()) return fail("请留下你想说的内容");
        if (mode != 1 && mode != 2) return fail("作品类型无效");
        Original o = new Original();
        o.id = nextId();
        o.typeId = type;
        o.memberId = m.id;
        o.title = title;
        o.mode = mode;
        o.createDate = System.currentTimeMillis();
        if (q.has("imageList") && q.get("imageList").isJsonArray()) {
            for (JsonElement e : q.getAsJsonArray("imageList")) if (e.isJsonObject()) o.imageList.add(pick(e, "image", "urls"));
        }
        originals.add(o);
        return with(ok("发布成功，审核中"), "data", new JsonArray());
    }

    private JsonObject insertOriginalFabulous(JsonObject q) {
        Member m = member(str(q, "memberId"));
        Original o = originals.stream().filter(x -> x.id.equals(str(q, "originalId"))).findFirst().orElse(null);
        if (m == null) return fail("用户不存在");
        if (o == null) return fail("作品不存在");
        // A repeat is refused: the app adds one to the count on every success.
        return o.likes.add(m.id) ? ok("点赞成功") : fail("已点赞");
    }

    // ---- lookups and helpers ----

    private Member member(String id) {
        return id.isEmpty() ? null : members.stream().filter(m -> m.id.equals(id)).findFirst().orElse(null);
    }

    private Member byPhone(String phone) {
        return members.stream().filter(m -> m.phone.equals(phone)).findFirst().orElse(null);
    }

    private Course course(String id) { return courses.stream().filter(c -> c.id.equals(id)).findFirst().orElse(null); }

    private static String nick(Member m) {
        if (m == null) return "用户";
        if (!m.name.isEmpty()) return m.name;
        return m.phone.length() == 11 ? m.phone.substring(0, 3) + "****" + m.phone.substring(7) : m.phone;
    }

    private String nextId() { return String.valueOf(++seq); }

    private static boolean isPhone(String s) { return s.matches("1\\d{10}"); }

    private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    private static BigDecimal dec(String s) {
        try {
            return new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private static String money(BigDecimal d) { return d.setScale(2, RoundingMode.HALF_UP).toPlainString(); }

    private static <T> List<T> reversed(Collection<T> c) {
        List<T> l = new ArrayList<>(c);
        Collections.reverse(l);
        return l;
    }

    private static <T> List<T> page(List<T> all, JsonObject q) {
        int limit = Math.max(1, num(q, "limit", 10)), from = Math.max(0, num(q, "page", 0)) * limit;
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + limit)));
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String edit(JsonObject q, String key, String current) {
        return q.has(key) && !q.get(key).isJsonNull() ? str(q, key) : current;
    }

    private static int num(JsonObject o, String key, int def) {
        try {
            String s = str(o, key).trim();
            return s.isEmpty() ? def : (int) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String first(JsonObject o, String... keys) {
        for (String k : keys) if (!str(o, k).isEmpty()) return str(o, k);
        return "";
    }

    private static void put(JsonObject o, String... kv) {
        for (int i = 0; i < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
    }

    // Copies the keys from src, "" where missing.
    private static JsonObject pick(JsonElement src, String... keys) {
        JsonObject o = new JsonObject(), s = src.getAsJsonObject();
        for (String k : keys) o.add(k, s.has(k) && !s.get(k).isJsonNull() ? s.get(k) : new JsonPrimitive(""));
        return o;
    }

    private static JsonObject with(JsonObject o, String key, JsonElement value) {
        o.add(key, value);
        return o;
    }

    private static JsonObject ok() { return ok("成功"); }

    private static JsonObject ok(String msg) {
        JsonObject o = new JsonObject();
        put(o, "code", "0", "msg", msg);
        return o;
    }

    private static JsonObject fail(String msg) {
        JsonObject o = new JsonObject();
        put(o, "code", "1", "msg", msg);
        return o;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) {
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (failing.stream().anyMatch(path::contains)) {
                send(ex, 500, "text/plain; charset=utf-8", "Failing".getBytes(UTF_8));
                return;
            }
            Function<JsonObject, JsonObject> route = path.startsWith(API) ? routes.get(path.substring(API.length())) : null;
            if (route != null) {
                String text = new String(body, UTF_8).trim();
                JsonElement in = text.isEmpty() ? null : JsonParser.parseString(text);
                JsonObject q = in != null && in.isJsonObject() ? in.getAsJsonObject() : new JsonObject(), r;
                synchronized (this) {
                    r = route.apply(q);
                }
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(r).replace("{base}", baseUrl).getBytes(UTF_8));
            } else if (pages.containsKey(path)) {
                send(ex, 200, "text/html; charset=utf-8", html(pages.get(path), query(ex, "code")).getBytes(UTF_8));
            } else if (path.startsWith("/files/") && path.length() > 7) {
                String name = path.substring(7);
                sendBytes(ex, files.computeIfAbsent(name, BackendServer::generate), image(name) ? "image/png" : type(name));
            } else if ("PUT".equals(method) && path.indexOf('/', 1) > 0) {
                storage.put(path, body); // object storage: PUT /<bucket>/<key>
                ex.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
                ex.getResponseHeaders().set("x-oss-request-id", Long.toHexString(random.nextLong()));
                send(ex, 200, null, new byte[0]);
            } else if (storage.containsKey(path) && ("GET".equals(method) || "HEAD".equals(method))) {
                sendBytes(ex, storage.get(path), type(path));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(UTF_8));
            }
        } catch (JsonParseException e) {
            try {
                send(ex, 400, "text/plain; charset=utf-8", "Bad JSON".getBytes(UTF_8));
            } catch (IOException ignored) {
                // client gone
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF_8));
            } catch (IOException | RuntimeException ignored) {
                // headers already sent
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
        ex.sendResponseHeaders(code, head || bytes.length == 0 ? -1 : bytes.length);
        if (!head && bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    // Serves bytes, honouring a single "Range: bytes=a-b" (media players and the video cache ask for ranges).
    private static void sendBytes(HttpExchange ex, byte[] b, String type) throws IOException {
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0, to = b.length - 1, code = 200;
        if (range != null && range.startsWith("bytes=") && b.length > 0) {
            String[] p = range.substring(6).split("-", 2);
            try {
                if (p[0].isEmpty()) from = Math.max(0, b.length - Integer.parseInt(p[1]));
                else {
                    from = Integer.parseInt(p[0]);
                    if (p.length > 1 && !p[1].isEmpty()) to = Math.min(to, Integer.parseInt(p[1]));
                }
                if (from > to) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
                    send(ex, 416, null, new byte[0]);
                    return;
                }
                code = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
            } catch (NumberFormatException ignored) {
                from = 0;
                to = b.length - 1;
            }
        }
        send(ex, code, type, Arrays.copyOfRange(b, from, to + 1));
    }

    private static String md5(byte[] b) throws NoSuchAlgorithmException {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    private static String query(HttpExchange ex, String key) {
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            String[] p = kv.split("=", 2);
            if (p[0].equals(key)) return URLDecoder.decode(p.length > 1 ? p[1] : "", UTF_8);
        }
        return "";
    }

    private String html(JsonObject page, String code) {
        String title = esc(str(page, "title")), text = esc(str(page, "text")).replace("{code}", esc(code)), link = str(page, "link");
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title></head><body><h2>" + title + "</h2><p>" + text + "</p>"
                + (link.isEmpty() ? "" : "<p><a href=\"" + esc(link) + "\">下载</a></p>") + "</body></html>").replace("{base}", baseUrl);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String ext(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    private static boolean image(String name) { return Arrays.asList("png", "jpg", "jpeg", "gif", "webp").contains(ext(name)); }

    private static String type(String name) {
        switch (ext(name)) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "mp4": return "video/mp4";
            case "mp3": return "audio/mpeg";
            case "m4a": return "audio/mp4";
            case "wav": return "audio/wav";
            case "apk": return "application/vnd.android.package-archive";
            case "json": return "application/json";
            case "txt": return "text/plain; charset=utf-8";
            case "html": return "text/html; charset=utf-8";
            default: return "application/octet-stream";
        }
    }

    // Static media: a small solid-colour PNG for images, filler bytes for anything else.
    private static byte[] generate(String name) {
        if (image(name)) return png(160, 90, (name.hashCode() & 0x7f7f7f) | 0x808080);
        byte[] b = new byte[16 * 1024];
        new Random(name.hashCode()).nextBytes(b);
        return b;
    }

    private static byte[] png(int w, int h, int rgb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0); // no filter
            for (int x = 0; x < w; x++) {
                raw.write(rgb >> 16 & 255);
                raw.write(rgb >> 8 & 255);
                raw.write(rgb & 255);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
