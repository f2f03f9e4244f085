package backend;

import static backend.Catalog.map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * A plain stand-in of the app's payment backend (the host behind ApiEndpoints), for runs and tests
 * on this machine. It listens on 127.0.0.1 only and keeps everything in memory: users registered
 * by mobile number with an activation code "sent" by SMS (written to its log), the tokens it
 * issues and checks, cards with balances, payments, history, scores, levels and rewards. Each
 * answer is computed from the request and what it holds.
 */
@SuppressWarnings("unchecked")
public class Backend {
    /** The amount in rial from which a payment goes through an internet terminal (CVV2 and expiry). */
    static final long INTERNET_AMOUNT = 2000000;
    static final long START_BALANCE = 50000000;
    static final int PAGE = 10;
    static final String PORTED = "این شماره به اپراتور دیگری ترابرد شده است؛ اپراتور فعلی آن را انتخاب کنید";

    private final HttpServer server;
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private final Catalog catalog = new Catalog();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> bearerTokens = new HashMap<>();
    private final Map<String, Long> balances = new HashMap<>();
    private final Map<String, Map<String, Object>> features = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> rootedDevices = new HashMap<>();
    private final Map<String, long[]> phoneBills = new HashMap<>();
    private final Set<String> paidBills = new HashSet<>();
    private final Map<String, Integer> portedNumbers = new HashMap<>();
    private final List<String> smsLog = new ArrayList<>();
    private String latestVersion = "1.2.0";
    private String minimumVersion = "1.0.0";
    private int sequence = 1;

    static class User {
        String mobile, token, activationCode, recommender;
        int id, score = 50, earned = 50, invitations;
        long levelId = 1, version;
        boolean validated, levelUp;
        Map<String, Object> profile;
        final List<String> messages = new ArrayList<>();
        final List<Card> cards = new ArrayList<>();
        final List<Map<String, Object>> history = new ArrayList<>();
        final List<Map<String, Object>> rewards = new ArrayList<>();
        final List<Map<String, Object>> notifications = new ArrayList<>();
        final List<Map<String, Object>> supportMessages = new ArrayList<>();
        final Map<Long, Integer> levelUse = new HashMap<>();
        final Map<String, int[]> enquiries = new HashMap<>();
        final Map<Integer, Map<String, Object>> insuranceOffers = new HashMap<>();
        final Set<String> usedCodes = new HashSet<>();
    }

    static class Card {
        int id;
        String number, holder, month, year;
        boolean destination, hidden;

        Map<String, Object> json() {
            return map("id", id, "number", number, "holder", holder, "expiration_date", month != null,
                    "destination", destination ? 1 : 0);
        }
    }

    /** An answer other than 200: 401 for a bad token, 422 with field errors, 404 and 400. */
    static class Reply extends RuntimeException {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            super(String.valueOf(body));
            this.status = status;
            this.body = body;
        }
    }

    /** One request as the routes see it: the path without its leading slashes and "api/". */
    static class Call {
        String method, path, base;
        Map<String, String> query = new HashMap<>();
        JsonObject body;
        String authorization;
        String[] args;
    }

    private Backend(int port) throws IOException {
        for (String feature : new String[]{"top_up", "pin_charge", "bolt_on", "quick_transaction", "card_balance",
                "card_transfer", "bill", "charity", "insurance", "antivirus"}) {
            features.put(feature, map("disabled", false, "message", ""));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a backend on 127.0.0.1 at the given port; 0 takes a free port. */
    public static Backend start(int port) throws IOException {
        return new Backend(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The activation code last "sent" by SMS to this mobile number, or null. */
    public synchronized String lastSms(String mobile) {
        for (int i = smsLog.size() - 1; i >= 0; i--) {
            if (smsLog.get(i).startsWith("SMS to " + mobile + ": ")) return smsLog.get(i).substring(mobile.length() + 9);
        }
        return null;
    }

    /** Disables a feature of featuresStatusPath (top_up, bill, charity …) with its message; null enables it. */
    public synchronized void setFeatureDisabled(String feature, String message) {
        features.put(feature, map("disabled", message != null, "message", message == null ? "" : message));
    }

    /** The versions update checks answer against: older than latest → update, older than minimum → forced. */
    public synchronized void setVersions(String latest, String minimum) {
        latestVersion = latest;
        minimumVersion = minimum;
    }

    /** The balance in rial of a card number, or null when the backend has never seen it. */
    public synchronized Long balance(String cardNumber) {
        return balances.get(cardNumber);
    }

    /** Ports a mobile number to another operator (1 Irancell, 2 MCI, 3 Rightel): a top-up for any other answers "27". */
    public synchronized void port(String mobile, int operator) {
        portedNumbers.put(mobile, operator);
    }

    public static void main(String[] args) throws IOException {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in at http://127.0.0.1:" + backend.port() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] bytes;
        String type = "application/json; charset=utf-8";
        synchronized (this) {
            Object answer;
            try {
                Call call = new Call();
                call.method = exchange.getRequestMethod();
                call.path = exchange.getRequestURI().getRawPath().replaceFirst("^/+", "").replaceFirst("^api/", "");
                call.base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
                call.authorization = exchange.getRequestHeaders().getFirst("Authorization");
                String query = exchange.getRequestURI().getRawQuery();
                if (query != null) {
                    for (String pair : query.split("&")) {
                        String[] parts = pair.split("=", 2);
                        call.query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
                    }
                }
                call.body = new JsonObject();
                try {
                    JsonElement body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    if (body.isJsonObject()) call.body = body.getAsJsonObject();
                } catch (RuntimeException notJson) {
                    // A form post (the crash reports) keeps the empty body.
                }
                answer = route(call);
            } catch (Reply reply) {
                status = reply.status;
                answer = reply.body;
            } catch (RuntimeException e) {
                status = 400;
                answer = map("message", String.valueOf(e.getMessage()));
            }
            if (answer instanceof byte[]) {
                bytes = (byte[]) answer;
                type = "image/png";
            } else if (answer instanceof String) {
                bytes = ((String) answer).getBytes(StandardCharsets.UTF_8);
                type = ((String) answer).startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
            } else {
                bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
            }
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " → " + status);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean at(Call call, String method, String pattern) {
        String[] parts = pattern.split("/"), given = call.path.split("/");
        if (!call.method.equals(method) || parts.length != given.length) return false;
        List<String> args = new ArrayList<>();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals("*")) args.add(given[i]);
            else if (!parts[i].equals(given[i])) return false;
        }
        call.args = args.toArray(new String[0]);
        return true;
    }

    private Object route(Call call) {
        JsonObject body = call.body;
        // Sign-up, public lists and checks: no token.
        if (at(call, "POST", "v0/user/existence")) {
            String mobile = mobile(body, "userName");
            return map("newRegistration", !users.containsKey(mobile) || users.get(mobile).token == null);
        }
        if (at(call, "POST", "v3/user/register")) return register(body);
        if (at(call, "POST", "v0/user/validate")) return activate(body);
        if (at(call, "GET", "v3/public/province/list")) return map("provinces", catalog.provinces);
        if (at(call, "GET", "v3/public/operator")) {
            List<Object> list = new ArrayList<>();
            for (String[] operator : Catalog.OPERATORS) list.add(map("title", operator[0], "title_farsi", operator[1]));
            return map("operator", list);
        }
        if (at(call, "GET", "v4/public/prefix/list")) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                for (String prefix : Catalog.PREFIXES[i].split(" ")) list.add(map("operator", Catalog.OPERATORS[i][0], "prefix", prefix));
            }
            return map("list", list);
        }
        if (at(call, "GET", "v3/public/bank/list")) return map("list", catalog.banks);
        if (at(call, "GET", "v3/public/features/status")) return map("features", features);
        // A device that never accepted the risk gets an empty object, which the app reads as no record.
        if (at(call, "GET", "v3/public/device/android-rooted")) {
            Map<String, Object> device = rootedDevices.get(call.query.get("unique_id"));
            return device == null ? map() : map("data", device);
        }
        if (at(call, "POST", "v3/public/device/android-rooted")) {
            String id = text(body, "unique_id");
            if (id == null || id.isEmpty()) throw fieldError("unique_id", "شناسه دستگاه لازم است");
            rootedDevices.put(id, map("unique_id", id, "user_name", text(body, "user_name"), "created_at", now("yyyy-MM-dd HH:mm:ss")));
            return map("data", rootedDevices.get(id));
        }
        if (at(call, "POST", "v3/public/check/android")) {
            String version = text(body, "version");
            return map("update", compareVersions(version, latestVersion) < 0, "force", compareVersions(version, minimumVersion) < 0,
                    "url", call.base + "download/" + latestVersion, "latest", latestVersion);
        }
        if (call.method.equals("GET") && call.path.startsWith("v3/public/detect-terminal/")) {
            String[] parts = call.path.split("/");
            if (parts.length < 6) throw fieldError("amount", "مبلغ لازم است");
            return map("terminal", Long.parseLong(parts[4]) >= INTERNET_AMOUNT ? "internet" : "mobile");
        }
        if (at(call, "GET", "v3/public/image/*")) return image(call.args[0]);
        if (at(call, "POST", "v0/log/error")) {
            System.out.println("Error report: " + body.size() + " fields");
            return map("message", "received");
        }
        if (at(call, "GET", "help/index")) {
            StringBuilder page = new StringBuilder("<html><body dir=\"rtl\">");
            for (Object[] item : catalog.help) page.append("<h3>").append(item[0]).append("</h3><p>").append(item[1]).append("</p>");
            return page.append("</body></html>").toString();
        }
        // Calls signed with Basic base64(mobile:token).
        if (at(call, "GET", "v3/user/token")) {
            User user = basic(call);
            String token = hex(32);
            bearerTokens.put(token, user);
            return map("token", token);
        }
        if (at(call, "GET", "v0/user/profile/data")) {
            User user = basic(call);
            return wrap(user, profile(user, call));
        }
        if (at(call, "POST", "v0/user/firebase/userid")) {
            User user = basic(call);
            user.profile.put("firebase_uid", text(body, "uid"));
            return "ok";
        }
        if (at(call, "POST", "v0/cheatcode/use")) return useManaCode(basic(call), text(body, "cheatCode"));
        if (at(call, "GET", "v0/slot-machine/draw/*")) return draw(basic(call), Long.parseLong(call.args[0]));
        // Everything else is signed with Bearer <token of userTokenPath>.
        if (!call.path.matches("v\\d/.*")) throw new Reply(404, map("message", "not found: " + call.path));
        User user = bearer(call);
        if (at(call, "GET", "v4/user/profile")) return map("profile", profile(user, call));
        if (at(call, "PUT", "v3/user/profile")) return wrap(user, updateProfile(user, body, call));
        if (at(call, "GET", "v3/my/invitation-msg")) {
            String body1 = "با ثبت شماره " + user.mobile + " به عنوان معرف، شما و دوستتان امتیاز می‌گیرید.";
            return wrap(user, map("message", body1 + " کد معرف: M" + user.id, "body", body1));
        }
        if (at(call, "GET", "v4/my/notification-list")) {
            Map<String, Object> page = page(user.notifications, call, "v4/my/notification-list");
            page.put("current_page", call.query.getOrDefault("page", "1"));
            return wrap(user, page);
        }
        if (at(call, "GET", "v3/my/messages")) {
            return wrap(user, map("output", page(user.supportMessages, call, "v3/my/messages"), "is_success", true));
        }
        if (at(call, "POST", "v3/my/messages")) {
            String message = text(body, "message");
            if (message == null || message.trim().isEmpty()) throw fieldError("message", "متن پیام خالی است");
            user.supportMessages.add(0, map("content", message.trim(), "sent_by", String.valueOf(user.id), "created_at", now("yyyy-MM-dd HH:mm:ss")));
            return wrap(user, map("is_success", true));
        }
        if (at(call, "GET", "v3/my/favorite-contacts")) {
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (Map<String, Object> row : user.history) {
                Object number = row.get("mobileNumber");
                if (number != null && !number.equals(user.mobile) && "0".equals(row.get("resultCode"))) counts.merge((String) number, 1, Integer::sum);
            }
            List<String> favourites = new ArrayList<>(counts.keySet());
            favourites.sort((a, b) -> counts.get(b) - counts.get(a));
            return wrap(user, map("favorite_contacts", favourites.subList(0, Math.min(4, favourites.size()))));
        }
        if (at(call, "GET", "v3/my/bill")) {
            List<String> ids = new ArrayList<>();
            for (Map<String, Object> row : user.history) {
                if (row.get("billID") != null && !ids.contains(row.get("billID"))) ids.add((String) row.get("billID"));
            }
            return wrap(user, map("bill_id", ids));
        }
        if (at(call, "POST", "v3/enquire/bill")) return wrap(user, phoneBill(mobile(body, "mobileNumber")));
        if (at(call, "GET", "v3/product/list")) return wrap(user, map("list", catalog.products));
        if (at(call, "GET", "v4/charity/list")) return wrap(user, map("charities", catalog.charities));
        if (at(call, "GET", "v3/insurance/country/list")) return wrap(user, map("countries", catalog.countries));
        if (at(call, "GET", "v3/insurance/travel/duration")) return wrap(user, map("durations", catalog.durations));
        if (at(call, "GET", "v3/insurance/travel/commitment")) return wrap(user, map("commitments", catalog.commitments));
        if (at(call, "POST", "v3/insurance/travel/enquiry")) return wrap(user, insuranceOffers(user, body, call));
        if (at(call, "POST", "v3/insurance/travel/add")) {
            Map<String, Object> offer = user.insuranceOffers.get(integer(body, "manapay_insurance_package_id"));
            if (offer == null) throw fieldError("manapay_insurance_package_id", "بسته بیمه انتخاب نشده است");
            int orderId = sequence++;
            user.insuranceOffers.put(orderId, map("price", offer.get("price"), "name", offer.get("name"), "order", true));
            return wrap(user, map("detail", map("manapay_insurance_package_id", orderId)));
        }
        if (at(call, "GET", "v3/anti-virus/license/list")) return wrap(user, map("info", catalog.licences));
        if (at(call, "GET", "v3/level/list")) return wrap(user, map("levelList", levels(user)));
        if (at(call, "GET", "v3/help/items")) {
            List<Object> items = new ArrayList<>();
            for (Object[] item : catalog.help) items.add(map("title", item[0], "description", item[1], "hidden", user.levelId < (int) item[2]));
            return wrap(user, map("helpItemList", items));
        }
        if (at(call, "GET", "v3/winners/list")) return wrap(user, map("winners", winners()));
        if (at(call, "GET", "v4/my/reward/list")) {
            return wrap(user, map("rewards", page(user.rewards, call, "v4/my/reward/list")));
        }
        if (at(call, "POST", "v4/reward/claim-charge")) return claimCharge(user, body);
        if (at(call, "GET", "v3/cheat-code/reward/list")) {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> reward : catalog.rewards) if ((int) reward.get("levelId") == -1) list.add(reward);
            return wrap(user, map("rewardList", list));
        }
        if (at(call, "GET", "v3/my/card/source") || at(call, "GET", "v3/my/card/destination")) {
            boolean destination = call.path.endsWith("destination");
            List<Object> list = new ArrayList<>();
            for (Card card : user.cards) if (card.destination == destination && !card.hidden) list.add(card.json());
            return wrap(user, map("card", list));
        }
        if (at(call, "POST", "v3/my/card")) return wrap(user, map("card", addCard(user, body).json()));
        if (at(call, "PUT", "v3/my/card/*")) return wrap(user, map("card", editCard(user, call.args[0], body).json()));
        if (at(call, "DELETE", "v3/my/card/*")) {
            Card card = card(user, call.args[0]);
            if (card == null) throw new Reply(404, map("message", "کارت یافت نشد"));
            user.cards.remove(card);
            return wrap(user, map("message", "کارت " + mask(card.number) + " حذف شد"));
        }
        if (at(call, "POST", "v4/pay/validate-voucher")) {
            voucher(user, text(body, "voucher"), null);
            return wrap(user, map("valid", "true"));
        }
        if (at(call, "POST", "v4/pay/charge")) return wrap(user, pay(user, body, "CHARGE"));
        if (at(call, "POST", "v3/pay/bolton")) return wrap(user, pay(user, body, "BOLT_ON"));
        if (at(call, "POST", "v4/pay/bill")) return wrap(user, pay(user, body, "BILL"));
        if (at(call, "POST", "v5/charity/donate")) return pay(user, body, "CHARITY");
        if (at(call, "POST", "v3/pay/insurance")) return wrap(user, pay(user, body, "INSURANCE"));
        if (at(call, "POST", "v4/pay/anti-virus")) return pay(user, body, "ANTI_VIRUS");
        if (at(call, "POST", "v3/bank/card/balance")) return wrap(user, cardBalance(user, body));
        if (at(call, "POST", "v3/bank/card/enquiry")) return wrap(user, enquireCard(user, body));
        if (at(call, "POST", "v3/bank/card/transfer")) return wrap(user, transfer(user, body));
        if (at(call, "GET", "v7/my/all/activity/*/*")) {
            int size = Integer.parseInt(call.args[0]), offset = Integer.parseInt(call.args[1]);
            int from = Math.min(offset, user.history.size());
            // The pinned transaction leads the list (the app compares its id with the first row's).
            List<Map<String, Object>> rows = new ArrayList<>(user.history);
            if (rows.remove(pinned(user))) rows.add(0, pinned(user));
            return map("activities", rows.subList(from, Math.min(from + size, rows.size())));
        }
        if (at(call, "GET", "v3/my/pinned-transaction")) return wrap(user, pinned(user));
        if (at(call, "PUT", "v3/my/pinned-transaction")) {
            Map<String, Object> row = null;
            for (Map<String, Object> each : user.history) if (each.get("_id").equals(text(body, "mongo_id"))) row = each;
            if (row == null || !(boolean) row.get("pinnable")) throw fieldError("mongo_id", "این تراکنش قابل سنجاق کردن نیست");
            for (Map<String, Object> each : user.history) each.put("pinned_to_top", false);
            row.put("pinned_to_top", true);
            return wrap(user, row);
        }
        if (at(call, "DELETE", "v3/my/pinned-transaction")) {
            // Volley sends no body with DELETE, so the user's one pinned transaction is unpinned.
            Map<String, Object> row = pinned(user);
            if (row == null) throw fieldError("mongo_id", "تراکنش سنجاق‌شده‌ای وجود ندارد");
            row.put("pinned_to_top", false);
            return wrap(user, row);
        }
        throw new Reply(404, map("message", "not found: " + call.method + " " + call.path));
    }

    // ---- users, tokens and state

    private Object register(JsonObject body) {
        String mobile = text(body, "userName");
        if (mobile == null || !mobile.matches("09\\d{9}")) return map("userState", null, "mainResponse",
                map("resultCode", "1", "metadata", "شماره موبایل نامعتبر است", "scoreDescription", null));
        User user = users.computeIfAbsent(mobile, key -> {
            User created = new User();
            created.mobile = key;
            created.id = sequence++;
            created.profile = map("firstName", "", "lastName", "", "email", "", "address", "", "birthYear", 0, "birthMonth", 0,
                    "birthDay", 0, "genderStr", "", "city_id", 0, "operator_title", "");
            return created;
        });
        String recommender = text(body, "recommenderNumber");
        if (user.token == null && recommender != null && users.containsKey(recommender) && !recommender.equals(mobile)) {
            user.recommender = recommender;
        }
        user.activationCode = String.valueOf(10000 + random.nextInt(90000));
        String sms = "SMS to " + mobile + ": " + user.activationCode;
        smsLog.add(sms);
        System.out.println(sms);
        return wrap(user, map("resultCode", "0", "metadata", "کد فعال‌سازی پیامک شد", "scoreDescription", null));
    }

    /** A right code issues the long-lived token, which travels in metadata. */
    private Object activate(JsonObject body) {
        User user = users.get(text(body, "userName"));
        if (user == null || user.activationCode == null || !user.activationCode.equals(text(body, "activationCode"))) {
            return map("userState", null, "mainResponse", map("resultCode", "1", "metadata", "کد فعال‌سازی نادرست است", "scoreDescription", null));
        }
        user.activationCode = null;
        if (user.token == null) {
            notify(user, "به برنامه خوش آمدید؛ ۵۰ امتیاز هدیه گرفتید.");
            User recommender = users.get(user.recommender);
            if (recommender != null) {
                recommender.invitations++;
                addScore(recommender, 20, "۲۰ امتیاز برای دعوت از " + user.mobile);
            }
        }
        user.token = hex(32);
        user.validated = true;
        user.version++;
        return wrap(user, map("resultCode", "0", "metadata", user.token, "scoreDescription", null));
    }

    private User basic(Call call) {
        try {
            String[] pair = new String(Base64.getMimeDecoder().decode(call.authorization.trim().substring(6)), StandardCharsets.UTF_8).split(":", 2);
            User user = users.get(pair[0]);
            if (call.authorization.startsWith("Basic ") && user != null && user.token != null && user.token.equals(pair[1])) return user;
        } catch (RuntimeException ignored) {
        }
        throw new Reply(401, map("message", "Unauthorized"));
    }

    private User bearer(Call call) {
        User user = call.authorization == null ? null : bearerTokens.get(call.authorization.trim().replaceFirst("^Bearer ", ""));
        if (user == null || user.token == null) throw new Reply(401, map("message", "Unauthorized"));
        return user;
    }

    /** Wraps a main response with the user state; score messages and level-up go out once. */
    private Map<String, Object> wrap(User user, Object main) {
        Map<String, Object> level = level(user.levelId);
        Map<String, Object> state = map("validated", user.validated, "invitationCount", user.invitations, "currentScore", user.score,
                "currentLevelId", user.levelId, "currentLevelName", level.get("name"), "levelUp", user.levelUp,
                "levelMaxScore", level.get("max_score"), "messageList", new ArrayList<>(user.messages), "version", user.version);
        user.messages.clear();
        user.levelUp = false;
        return map("userState", state, "mainResponse", main);
    }

    private void addScore(User user, int score, String message) {
        user.score += score;
        user.earned += score;
        user.version++;
        if (message != null) user.messages.add(message);
        while (user.earned >= (int) level(user.levelId).get("max_score") && user.levelId < catalog.levels.size()) {
            user.levelId++;
            user.levelUp = true;
            notify(user, "به سطح " + level(user.levelId).get("name") + " رسیدید.");
        }
    }

    private Map<String, Object> level(long id) {
        for (Map<String, Object> level : catalog.levels) if ((int) level.get("id") == id) return level;
        return null;
    }

    private void notify(User user, String text) {
        user.notifications.add(0, map("data", map("text", text), "created_at", now("yyyy-MM-dd HH:mm:ss")));
    }

    private Map<String, Object> profile(User user, Call call) {
        Map<String, Object> profile = new LinkedHashMap<>(user.profile);
        String title = (String) profile.get("operator_title");
        int operator = title.isEmpty() ? operatorOf(user.mobile) : List.of("MTN", "MCI", "RIGHTEL").indexOf(title) + 1;
        profile.put("id", user.id);
        profile.put("operator", operator == 0 ? null : map("title", Catalog.OPERATORS[operator - 1][0], "title_farsi", Catalog.OPERATORS[operator - 1][1]));
        profile.put("affiliate_id", "M" + user.id);
        profile.put("campaigns", List.of(call.base + "api/v3/public/image/campaign" + user.levelId));
        profile.put("counter_badge", map("profile", ((String) profile.get("firstName")).isEmpty() ? 1 : 0, "messages", 0,
                "announcements", user.notifications.size()));
        return profile;
    }

    private Map<String, Object> updateProfile(User user, JsonObject body, Call call) {
        Map<String, List<String>> errors = new LinkedHashMap<>();
        for (String name : new String[]{"firstName", "lastName"}) {
            String value = text(body, name);
            if (value != null && (value.length() > 50 || value.matches(".*\\d.*"))) errors.put(name, List.of("نام نامعتبر است"));
        }
        String email = text(body, "email");
        if (email != null && !email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.put("email", List.of("ایمیل نامعتبر است"));
        String gender = text(body, "genderStr");
        if (gender != null && !gender.matches("m|f|")) errors.put("genderStr", List.of("جنسیت نامعتبر است"));
        int city = integer(body, "city_id");
        boolean cityKnown = city == 0;
        for (Map<String, Object> province : catalog.provinces) {
            for (Object each : (List<?>) province.get("cities")) cityKnown |= (int) ((Map<?, ?>) each).get("id") == city;
        }
        if (!cityKnown) errors.put("city_id", List.of("شهر نامعتبر است"));
        int year = integer(body, "birthYear");
        if (year != 0 && (year < 1300 || year > 1400)) errors.put("birthYear", List.of("سال تولد نامعتبر است"));
        if (integer(body, "birthMonth") > 12 || integer(body, "birthMonth") < 0) errors.put("birthMonth", List.of("ماه تولد نامعتبر است"));
        if (integer(body, "birthDay") > 31 || integer(body, "birthDay") < 0) errors.put("birthDay", List.of("روز تولد نامعتبر است"));
        String operator = text(body, "operator_title");
        if (operator != null && !operator.matches("MTN|MCI|RIGHTEL|")) errors.put("operator_title", List.of("اپراتور نامعتبر است"));
        if (!errors.isEmpty()) throw new Reply(422, map("error", errors));
        for (String name : user.profile.keySet()) {
            if (body.has(name) && !body.get(name).isJsonNull()) {
                user.profile.put(name, user.profile.get(name) instanceof Integer ? integer(body, name) : text(body, name));
            }
        }
        user.version++;
        return profile(user, call);
    }

    // ---- cards

    private Card card(User user, Object id) {
        for (Card card : user.cards) if (String.valueOf(card.id).equals(String.valueOf(id))) return card;
        return null;
    }

    private Card addCard(User user, JsonObject body) {
        String number = text(body, "cardNumber");
        boolean destination = integer(body, "destination") == 1;
        if (number == null || !number.matches("\\d{16}|\\d{19}")) throw fieldError("cardNumber", "شماره کارت نامعتبر است");
        for (Card card : user.cards) {
            if (card.number.equals(number) && card.destination == destination) {
                if (!card.hidden) throw fieldError("cardNumber", "این کارت قبلا ثبت شده است");
                card.hidden = body.has("hidden") && body.get("hidden").getAsBoolean();
                return card;
            }
        }
        Card card = new Card();
        card.id = sequence++;
        card.number = number;
        card.destination = destination;
        card.hidden = body.has("hidden") && body.get("hidden").getAsBoolean();
        card.holder = text(body, "holder") == null ? "--" : text(body, "holder");
        balances.putIfAbsent(number, START_BALANCE);
        user.cards.add(card);
        return card;
    }

    private Card editCard(User user, String id, JsonObject body) {
        Card card = card(user, id);
        if (card == null) throw new Reply(404, map("message", "کارت یافت نشد"));
        String holder = text(body, "holder"), year = text(body, "year"), month = text(body, "month");
        if (holder == null || holder.trim().isEmpty()) throw fieldError("holder", "نام دارنده کارت لازم است");
        if (year != null || month != null) expiry(card, month, year, true, "expiration_");
        card.holder = holder.trim();
        return card;
    }

    /** Checks and, when asked, saves an expiry (month 1–12, year of two digits); errors name prefix+month/year. */
    private void expiry(Card card, String month, String year, boolean save, String prefix) {
        Map<String, List<String>> errors = new LinkedHashMap<>();
        if (month == null || !month.matches("\\d{1,2}") || Integer.parseInt(month) < 1 || Integer.parseInt(month) > 12) {
            errors.put(prefix + "month", List.of("ماه انقضا نامعتبر است"));
        }
        if (year == null || !year.matches("\\d{1,2}")) errors.put(prefix + "year", List.of("سال انقضا نامعتبر است"));
        if (!errors.isEmpty()) throw new Reply(422, errors);
        if (save) {
            card.month = String.format("%02d", Integer.parseInt(month));
            card.year = String.format("%02d", Integer.parseInt(year));
        }
    }

    /** The holder's name: the profile name of a user who owns the card, else the name saved on a card. */
    private String holderOf(String number) {
        String holder = null;
        for (User other : users.values()) {
            for (Card card : other.cards) {
                String name = (other.profile.get("firstName") + " " + other.profile.get("lastName")).trim();
                if (card.number.equals(number) && !card.destination && !name.isEmpty()) return name;
                if (card.number.equals(number) && !"--".equals(card.holder)) holder = card.holder;
            }
        }
        return holder == null ? "دارنده کارت " + number.substring(number.length() - 4) : holder;
    }

    // ---- payments

    private void voucher(User user, String code, long[] discount) {
        if (code == null || code.isEmpty()) return;
        Long value = catalog.vouchers.get(code.toUpperCase());
        if (value == null) throw fieldError("voucher", "کد تخفیف نامعتبر است");
        if (user.usedCodes.contains("voucher:" + code.toUpperCase())) throw fieldError("voucher", "این کد تخفیف قبلا استفاده شده است");
        if (discount != null) discount[0] = value;
    }

    /** Checks the card part of a payment: the card, PIN and, on an internet terminal, CVV2 and expiry. */
    private Card payingCard(User user, JsonObject body, String pinField, long amount, boolean internet, Map<String, List<String>> errors) {
        String pin = text(body, pinField), cvv2 = text(body, "cvv2");
        if (pin == null || !pin.matches("\\d{4,12}")) errors.put(pinField, List.of("رمز دوم را درست وارد کنید"));
        if (amount <= 0) errors.put("amount", List.of("مبلغ نامعتبر است"));
        String cardField = pinField.equals("pin") ? "cardId" : "sourceCardId", cardId = text(body, cardField);
        if (cardId == null || cardId.equals("0")) errors.put(cardField, List.of("کارت انتخاب نشده است"));
        Card card = card(user, cardId);
        if (card != null && card.destination) card = null;
        if (internet) {
            if (cvv2 == null || !cvv2.matches("\\d{3,4}")) errors.put("cvv2", List.of("CVV2 را درست وارد کنید"));
            if (card != null && card.month == null) {
                try {
                    expiry(card, text(body, "month"), text(body, "year"), bool(body, "save_expiration_date"), "");
                } catch (Reply reply) {
                    errors.putAll((Map<String, List<String>>) reply.body);
                }
            }
        }
        if (!errors.isEmpty()) throw new Reply(422, errors);
        return card;
    }

    private Map<String, Object> pay(User user, JsonObject body, String kind) {
        Map<String, List<String>> errors = new LinkedHashMap<>();
        Map<String, Object> row = map("_id", null, "eventType", kind.equals("BOLT_ON") ? "CHARGE" : kind);
        long amount = number(body, "amount");
        String failure = null;
        switch (kind) {
            case "CHARGE", "BOLT_ON" -> {
                String mobile = text(body, "mobileNumber"), operator = text(body, "chargeOperator");
                boolean topUp = kind.equals("BOLT_ON") || bool(body, "topUp");
                // A charge's credit: its amount before the 9% tax of Irancell top-ups (quick charge sends it again).
                if (kind.equals("CHARGE")) row.put("credit", topUp && "1".equals(operator) ? Math.round(amount / 1.09) : amount);
                if (topUp && (mobile == null || !mobile.matches("09\\d{9}"))) errors.put("mobileNumber", List.of("شماره موبایل نامعتبر است"));
                if (kind.equals("CHARGE") && topUp && portedNumbers.containsKey(mobile) && !String.valueOf(portedNumbers.get(mobile)).equals(operator)) failure = PORTED;
                if (kind.equals("BOLT_ON")) {
                    Map<String, Object> product = find(catalog.products, "id", text(body, "boltOnId"));
                    if (product == null) failure = "بسته اینترنت یافت نشد";
                    else {
                        amount = Long.parseLong((String) product.get("bolt_on_cost"));
                        operator = String.valueOf(List.of("MTN", "MCI", "RIGHTEL").indexOf(((Map<?, ?>) product.get("operator")).get("title")) + 1);
                        row.put("boltOnDetails", product);
                    }
                } else if (operator == null || !operator.matches("[123]")) errors.put("chargeOperator", List.of("اپراتور نامعتبر است"));
                // A direct top-up sent with no type is the typical one, "4"; the history rows need one.
                row.putAll(map("mobileNumber", mobile, "operator", operator, "topUp", topUp, "topUpType",
                        topUp && kind.equals("CHARGE") && text(body, "topUpType") == null ? "4" : text(body, "topUpType")));
            }
            case "BILL" -> {
                String billId = text(body, "billId"), payId = text(body, "payId");
                if (!validBillId(billId)) errors.put("billId", List.of("شناسه قبض نامعتبر است"));
                else if (!validPayId(billId, payId)) errors.put("payId", List.of("شناسه پرداخت نامعتبر است"));
                else if (amount != Long.parseLong(payId.substring(0, payId.length() - 5) + "000")) errors.put("amount", List.of("مبلغ با شناسه پرداخت نمی‌خواند"));
                else if (paidBills.contains(billId + "/" + payId)) failure = "این قبض قبلا پرداخت شده است";
                row.putAll(map("billID", billId, "payID", payId));
            }
            case "CHARITY" -> {
                Map<String, Object> charity = find(catalog.charities, "id", text(body, "charity_id"));
                for (Map<String, Object> each : catalog.charities) {
                    if (charity == null) charity = find((List<Map<String, Object>>) each.get("options"), "id", text(body, "charity_id"));
                }
                if (charity == null) failure = "موسسه خیریه یافت نشد";
                else row.putAll(map("companyId", charity.get("id"), "companyTitle", charity.get("title")));
            }
            case "INSURANCE" -> {
                Map<String, Object> order = user.insuranceOffers.get(integer(body, "manapay_insurance_package_id"));
                if (order == null || !order.containsKey("order")) errors.put("manapay_insurance_package_id", List.of("بیمه‌نامه یافت نشد"));
                else if (order.containsKey("paid")) failure = "این بیمه‌نامه قبلا پرداخت شده است";
                else {
                    amount = ((Number) order.get("price")).longValue();
                    row.putAll(map("insurance_package", map("package_name", order.get("name")), "webimeReferenceCode", digits(10),
                            "reversed", false, "reverse_message", null));
                }
            }
            case "ANTI_VIRUS" -> {
                Map<String, Object> licence = find(catalog.licences, "code", text(body, "bitdefender_anti_virus_code"));
                if (licence == null) errors.put("bitdefender_anti_virus_code", List.of("محصول یافت نشد"));
                else if (number(body, "price") != (int) licence.get("price")) errors.put("amount", List.of("قیمت محصول تغییر کرده است"));
                else amount = (int) licence.get("price");
            }
        }
        long[] discount = {0};
        try {
            voucher(user, text(body, "voucher"), discount);
        } catch (Reply reply) {
            errors.putAll((Map<String, List<String>>) reply.body);
        }
        // A charge's terminal is judged by its credit, the amount its terminal lookup was given.
        boolean internet = (kind.equals("CHARGE") ? (long) row.get("credit") : amount) >= INTERNET_AMOUNT;
        Card card = payingCard(user, body, "pin", amount, internet, errors);
        long drawn = Math.max(0, amount - discount[0]);
        String code = "0";
        if (failure != null) code = failure.equals(PORTED) ? "27" : "12";
        else if (card == null) {
            code = "32";
            failure = "کارت یافت نشد";
        } else if (balances.get(card.number) < drawn) {
            code = "51";
            failure = "موجودی کارت کافی نیست";
        }
        row.putAll(map("resultCode", code, "metadata", failure == null ? "تراکنش موفق" : failure, "amount", String.valueOf(amount),
                "pan", card == null ? text(body, "pan") : mask(card.number), "cardId", card == null ? 0 : card.id,
                "referenceNumber", digits(12), "stan", digits(6), "terminalCode", internet ? "21000001" : "21000002",
                "merchantCode", "1100001", "transDate", now("yyyy/MM/dd-HH:mm:ss"), "voucher", discount[0] > 0 ? text(body, "voucher") : null,
                "pinnable", code.equals("0") && List.of("CHARGE", "BILL", "CHARITY").contains(row.get("eventType")), "pinned_to_top", false));
        if (code.equals("0")) {
            balances.put(card.number, balances.get(card.number) - drawn);
            if (discount[0] > 0) user.usedCodes.add("voucher:" + text(body, "voucher").toUpperCase());
            if (kind.equals("BILL")) paidBills.add(row.get("billID") + "/" + row.get("payID"));
            if (kind.equals("INSURANCE")) user.insuranceOffers.get(integer(body, "manapay_insurance_package_id")).put("paid", true);
            if (Boolean.FALSE.equals(row.get("topUp"))) row.putAll(map("cardPin", digits(16), "cardSerial", digits(12)));
            if (kind.equals("ANTI_VIRUS")) row.putAll(map("license", hex(5) + "-" + hex(5) + "-" + hex(5), "purchaseTransactionId", digits(10)));
            addScore(user, 10, "۱۰ امتیاز برای پرداخت موفق");
            row.put("scoreDescription", "۱۰ امتیاز");
        }
        return record(user, row);
    }

    /** Keeps a transaction in the user's history and answers with a copy plus the user's count of successes. */
    private Map<String, Object> record(User user, Map<String, Object> row) {
        row.put("_id", Long.toHexString(System.currentTimeMillis() / 1000) + String.format("%016x", sequence++));
        user.history.add(0, row);
        int count = 0;
        for (Map<String, Object> each : user.history) if (each.containsKey("scoreDescription")) count++;
        Map<String, Object> answer = new LinkedHashMap<>(row);
        answer.put("transactionCount", count);
        return answer;
    }

    private Map<String, Object> cardBalance(User user, JsonObject body) {
        Card card = payingCard(user, body, "pin", 1, true, new LinkedHashMap<>());
        String balance = card == null ? null : String.valueOf(balances.get(card.number));
        return record(user, map("eventType", "CARD_BALANCE_REQUEST", "resultCode", card == null ? "32" : "0",
                "metadata", card == null ? "کارت یافت نشد" : "تراکنش موفق", "success", card != null, "availableAmount", balance,
                "ledgerAmount", balance, "surcharge", 0, "pan", card == null ? null : mask(card.number), "cardId", card == null ? 0 : card.id,
                "referenceNumber", digits(12), "stan", digits(6), "terminalCode", "21000001", "merchantCode", "1100001",
                "transDate", now("yyyy/MM/dd-HH:mm:ss"), "pinnable", false, "pinned_to_top", false));
    }

    private Map<String, Object> enquireCard(User user, JsonObject body) {
        Card source = card(user, text(body, "sourceCardId")), destination = card(user, text(body, "destinationCardId"));
        String error = source == null || source.destination ? "کارت مبدا یافت نشد" : destination == null ? "کارت مقصد یافت نشد"
                : source.number.equals(destination.number) ? "کارت مبدا و مقصد یکسان است" : null;
        if (error != null) return map("success", false, "errorMessage", error, "cardholder", null, "referenceNumber", null);
        String reference = digits(12);
        user.enquiries.put(reference, new int[]{source.id, destination.id});
        return map("success", true, "errorMessage", null, "cardholder", holderOf(destination.number), "referenceNumber", reference);
    }

    private Map<String, Object> transfer(User user, JsonObject body) {
        Map<String, List<String>> errors = new LinkedHashMap<>();
        long amount = number(body, "amount");
        if (amount < 1000) errors.put("amount", List.of("مبلغ باید دست‌کم ۱۰۰۰ ریال باشد"));
        int[] enquiry = user.enquiries.get(text(body, "referenceNumber"));
        if (enquiry == null || enquiry[0] != integer(body, "sourceCardId") || enquiry[1] != integer(body, "destinationCardId")) {
            errors.put("destinationCardId", List.of("ابتدا کارت مقصد را استعلام کنید"));
        }
        Card source = payingCard(user, body, "password", amount, true, errors);
        Card destination = card(user, text(body, "destinationCardId"));
        String error = source == null ? "کارت مبدا یافت نشد" : balances.get(source.number) < amount ? "موجودی کارت کافی نیست" : null;
        if (error == null) {
            user.enquiries.remove(text(body, "referenceNumber"));
            balances.put(source.number, balances.get(source.number) - amount);
            balances.merge(destination.number, amount, Long::sum);
            addScore(user, 10, "۱۰ امتیاز برای انتقال وجه");
            for (User other : users.values()) {
                for (Card card : other.cards) {
                    if (card.number.equals(destination.number) && !card.destination && other != user) {
                        notify(other, amount + " ریال به کارت " + mask(card.number) + " واریز شد.");
                    }
                }
            }
        }
        long time = System.currentTimeMillis() / 1000;
        Map<String, Object> result = map("success", error == null, "message", error == null ? "انتقال وجه انجام شد" : null,
                "errorMessage", error, "referenceId", digits(12), "traceId", digits(6), "time", time);
        Map<String, Object> row = record(user, map("eventType", "CARD_TRANSFER_REQUEST", "result", result, "amount", String.valueOf(amount),
                "sourceCardNumber", source == null ? null : mask(source.number), "destinationCardNumber", mask(destination.number),
                "cardholder", holderOf(destination.number), "transDate", now("yyyy/MM/dd-HH:mm:ss"), "pinnable", false, "pinned_to_top", false));
        Map<String, Object> answer = new LinkedHashMap<>(result);
        answer.putAll(map("amount", row.get("amount"), "sourceCardNumber", row.get("sourceCardNumber"),
                "destinationCardNumber", row.get("destinationCardNumber"), "cardHolder", row.get("cardholder"), "pinnable", false,
                "pinned_to_top", false, "_id", row.get("_id")));
        return answer;
    }

    private Map<String, Object> pinned(User user) {
        for (Map<String, Object> row : user.history) if ((boolean) row.get("pinned_to_top")) return row;
        return null;
    }

    // ---- bills: ids with the mod-11 check digits the app verifies

    static int checkDigit(String digits) {
        int total = 0;
        for (int i = digits.length() - 1, weight = 0; i >= 0; i--, weight++) total += (digits.charAt(i) - '0') * (2 + weight % 6);
        int remainder = total % 11;
        return remainder < 2 ? 0 : 11 - remainder;
    }

    static boolean validBillId(String billId) {
        return billId != null && billId.matches("\\d{6,13}") && Long.parseLong(billId) != 0
                && checkDigit(billId.substring(0, billId.length() - 1)) == billId.charAt(billId.length() - 1) - '0';
    }

    static boolean validPayId(String billId, String payId) {
        if (payId == null || !payId.matches("\\d{6,13}") || Long.parseLong(payId) == 0) return false;
        String withoutLast = payId.substring(0, payId.length() - 1);
        return checkDigit(withoutLast.substring(0, withoutLast.length() - 1)) == withoutLast.charAt(withoutLast.length() - 1) - '0'
                && checkDigit(Long.parseLong(billId) + withoutLast.replaceFirst("^0+", "")) == payId.charAt(payId.length() - 1) - '0';
    }

    /** A payment id for an amount in rial (a multiple of 1000), a year digit and a two-digit period. */
    static String payId(String billId, long amount, int year, int period) {
        String payId = amount / 1000 + "" + year + String.format("%02d", period);
        payId += checkDigit(payId);
        return payId + checkDigit(Long.parseLong(billId) + payId);
    }

    /** Mid-term (current) and end-term (recent) bills of a mobile number, made when first asked and kept. */
    private Map<String, Object> phoneBill(String mobile) {
        long[] amounts = phoneBills.computeIfAbsent(mobile, key -> new long[]{(20 + random.nextInt(200)) * 1000L, (40 + random.nextInt(400)) * 1000L});
        String billId = mobile.substring(3) + "1025";
        billId += checkDigit(billId);
        int year = (Integer.parseInt(now("yyyy")) - 621) % 10;
        Map<String, Object> cycles = new LinkedHashMap<>();
        boolean allPaid = true;
        for (int i = 0; i < 2; i++) {
            String payId = payId(billId, amounts[i], year, Integer.parseInt(now("MM")) * 2 - 1 + i);
            boolean paid = paidBills.contains(billId + "/" + payId);
            allPaid &= paid;
            cycles.put(i == 0 ? "recent" : "current", map("billId", billId, "payId", payId, "amount", String.valueOf(amounts[i]),
                    "disabled", paid, "errorMessage", ""));
        }
        if (allPaid) for (Object cycle : cycles.values()) ((Map<String, Object>) cycle).put("errorMessage", "قبض پرداخت‌نشده‌ای برای این شماره نیست");
        return map("cycles", cycles);
    }

    // ---- insurance

    private Map<String, Object> insuranceOffers(User user, JsonObject body, Call call) {
        Map<String, List<String>> errors = new LinkedHashMap<>();
        Map<String, Object> country = find(catalog.countries, "id", text(body, "country_id"));
        Map<String, Object> duration = find(catalog.durations, "id", text(body, "duration_id"));
        Map<String, Object> commitment = find(catalog.commitments, "value", text(body, "commitment_value"));
        String birthday = text(body, "birthday");
        if (country == null) errors.put("country_id", List.of("کشور مقصد را انتخاب کنید"));
        if (duration == null) errors.put("duration_id", List.of("مدت سفر را انتخاب کنید"));
        if (commitment == null) errors.put("commitment_value", List.of("سقف تعهد را انتخاب کنید"));
        if (birthday == null || !birthday.matches("1[34]\\d\\d/\\d\\d?/\\d\\d?")) errors.put("birthday", List.of("تاریخ تولد را وارد کنید"));
        for (String name : new String[]{"first_name", "last_name", "national_code", "cellphone"}) {
            if (text(body, name) == null || text(body, name).trim().isEmpty()) errors.put(name, List.of("این فیلد لازم است"));
        }
        if (!errors.isEmpty()) throw new Reply(422, errors);
        int age = Integer.parseInt(now("yyyy")) - 621 - Integer.parseInt(birthday.substring(0, 4));
        int zone = (int) country.get("zone"), days = (int) duration.get("days"), value = (int) commitment.get("value");
        List<Object> offers = new ArrayList<>();
        for (Object[] insurer : catalog.insurers) {
            long price = (long) ((int) insurer[2] * days * zone * (value / 10000.0) * (age > 65 ? 2 : age < 12 ? 0.5 : 1)) / 1000 * 1000;
            int id = sequence++;
            user.insuranceOffers.put(id, map("price", price, "name", insurer[1] + " - " + days + " روز"));
            offers.add(map("name", insurer[1], "logo", call.base + "api/v3/public/image/insurer" + insurer[0],
                    "list", List.of(map("price", String.valueOf(price), "zone", String.valueOf(zone), "manapay_insurance_package_id", id))));
        }
        return map("insurances", offers);
    }

    // ---- levels, slot machine, rewards, mana codes, winners

    private List<Object> levels(User user) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> level : catalog.levels) {
            long id = ((Integer) level.get("id")).longValue();
            List<Object> rewards = new ArrayList<>();
            boolean finished = true;
            for (Map<String, Object> reward : catalog.rewards) {
                if ((int) reward.get("levelId") == id) {
                    rewards.add(reward);
                    finished &= (int) reward.get("remaining_count") == 0;
                }
            }
            Map<String, Object> entry = new LinkedHashMap<>(level);
            entry.putAll(map("locked", id > user.levelId, "used_count", user.levelUse.getOrDefault(id, 0), "rewards_finished", finished, "rewards", rewards));
            list.add(entry);
        }
        return list;
    }

    private List<Long> nextDraw;

    /** The reward ids the next slot draw lands on, in place of three random ones of the stock. */
    public synchronized void setNextDraw(Long... rewardIds) {
        nextDraw = List.of(rewardIds);
    }

    /** Takes the level's exit score and draws three of its rewards in stock; three alike win that reward. */
    private Object draw(User user, long levelId) {
        Map<String, Object> level = level(levelId);
        if (level == null) throw new Reply(404, map("message", "سطح یافت نشد"));
        int price = (int) level.get("exit_score");
        List<Long> stock = new ArrayList<>();
        for (Map<String, Object> reward : catalog.rewards) {
            if ((int) reward.get("levelId") == levelId && (int) reward.get("remaining_count") > 0) stock.add((Long) reward.get("id"));
        }
        String refusal = !user.validated ? "حساب کاربری تایید نشده است" : levelId > user.levelId ? "این سطح قفل است"
                : user.levelUse.getOrDefault(levelId, 0) >= (int) level.get("allowed_usage_count") ? "دفعات مجاز این سطح تمام شده است"
                : user.score < price ? "امتیاز کافی نیست" : stock.isEmpty() ? "جوایز این سطح تمام شده است" : null;
        if (refusal != null) throw new Reply(400, map("message", refusal));
        user.score -= price;
        user.version++;
        user.levelUse.merge(levelId, 1, Integer::sum);
        List<Long> drawn = new ArrayList<>();
        for (int i = 0; i < 3; i++) drawn.add(nextDraw != null ? nextDraw.get(i) : stock.get(random.nextInt(stock.size())));
        nextDraw = null;
        boolean won = drawn.get(0).equals(drawn.get(1)) && drawn.get(1).equals(drawn.get(2));
        boolean twoEqual = !won && (drawn.get(0).equals(drawn.get(1)) || drawn.get(1).equals(drawn.get(2)) || drawn.get(0).equals(drawn.get(2)));
        long rewardId = drawn.get(1).equals(drawn.get(2)) ? drawn.get(2) : drawn.get(0);
        Map<String, Object> reward = find(catalog.rewards, "id", String.valueOf(rewardId));
        if (won) give(user, reward, levelId);
        return wrap(user, map("drawResult", drawn, "isWon", won, "twoEqual", twoEqual, "rewardType", reward.get("reward_type"),
                "rewardId", rewardId, "scoreDescription", price + " امتیاز کسر شد"));
    }

    /** Records a won reward in the user's rewards; a SCORE reward is paid out at once. */
    private void give(User user, Map<String, Object> reward, long levelId) {
        reward.put("remaining_count", (int) reward.get("remaining_count") - 1);
        String type = (String) reward.get("reward_type");
        user.rewards.add(0, map("_id", hex(12), "eventDate", now("yyyy-MM-dd HH:mm:ss"), "rewardType", type,
                "rewardStatus", type.equals("SCORE") ? "USED" : "NEW", "rewardId", reward.get("id"), "levelId", levelId, "reward", reward));
        if (type.equals("SCORE")) addScore(user, (int) (long) reward.get("value"), null);
        notify(user, "جایزه «" + reward.get("name") + "» را بردید.");
    }

    private Object useManaCode(User user, String code) {
        Long rewardId = code == null ? null : catalog.manaCodes.get(code.trim().toUpperCase());
        String refusal = rewardId == null ? "کد نامعتبر است" : user.usedCodes.contains("code:" + rewardId) ? "این کد قبلا استفاده شده است" : null;
        Map<String, Object> reward = rewardId == null ? null : find(catalog.rewards, "id", String.valueOf(rewardId));
        if (refusal == null && (int) reward.get("remaining_count") == 0) refusal = "جوایز این کد تمام شده است";
        if (refusal == null) {
            user.usedCodes.add("code:" + rewardId);
            give(user, reward, -1);
        }
        return wrap(user, map("isWon", refusal == null, "rewardId", refusal == null ? rewardId : 0, "resultCode", refusal == null ? "0" : "1",
                "scoreDescription", null, "metadata", refusal == null ? reward.get("name") : refusal,
                "rewardType", refusal == null ? reward.get("reward_type") : null));
    }

    private Object claimCharge(User user, JsonObject body) {
        String mobile = text(body, "chargeNumber");
        Map<String, Object> won = find(user.rewards, "_id", text(body, "userRewardId"));
        String error = mobile == null || !mobile.matches("09\\d{9}") ? "شماره موبایل نامعتبر است"
                : won == null || !"CHARGE".equals(won.get("rewardType")) ? "جایزه یافت نشد"
                : !"NEW".equals(won.get("rewardStatus")) ? "این شارژ قبلا ارسال شده است" : null;
        if (error != null) return map("success", false, "message", error);
        won.put("rewardStatus", "USED");
        long amount = (long) ((Map<?, ?>) won.get("reward")).get("value") * 10000;
        record(user, map("eventType", "CHARGE", "resultCode", "0", "metadata", "شارژ جایزه", "amount", String.valueOf(amount),
                "mobileNumber", mobile, "operator", String.valueOf(operatorOf(mobile)), "topUp", true, "topUpType", null,
                "referenceNumber", digits(12), "stan", digits(6), "transDate", now("yyyy/MM/dd-HH:mm:ss"), "pinnable", false, "pinned_to_top", false));
        return map("success", true, "message", "شارژ " + amount / 10 + " تومانی برای " + mobile + " ارسال شد");
    }

    private List<Object> winners() {
        Map<String, List<Object>> groups = new LinkedHashMap<>();
        for (User user : users.values()) {
            String name = (user.profile.get("firstName") + " " + user.profile.get("lastName")).trim();
            for (Map<String, Object> won : user.rewards) {
                groups.computeIfAbsent((String) ((Map<?, ?>) won.get("reward")).get("name"), key -> new ArrayList<>())
                        .add(map("name", name.isEmpty() ? "کاربر" : name, "mobile", user.mobile.substring(0, 4) + "***" + user.mobile.substring(7)));
            }
        }
        List<Object> list = new ArrayList<>();
        groups.forEach((name, winners) -> list.add(map("name", name, "winner", winners)));
        return list;
    }

    // ---- helpers

    /** A page (?page=N, from 1) of a newest-first list, with the full URL of the next page or null. */
    private Map<String, Object> page(List<Map<String, Object>> list, Call call, String path) {
        int page = Math.max(1, Integer.parseInt(call.query.getOrDefault("page", "1")));
        int from = Math.min((page - 1) * PAGE, list.size()), to = Math.min(from + PAGE, list.size());
        return map("data", new ArrayList<>(list.subList(from, to)),
                "next_page_url", to < list.size() ? call.base + "api/" + path + "?page=" + (page + 1) : null);
    }

    private byte[] image(String id) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((id.hashCode() & 0xff) / 255f, 0.6f, 0.85f);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static Map<String, Object> find(List<Map<String, Object>> list, String key, String value) {
        for (Map<String, Object> item : list) if (String.valueOf(item.get(key)).equals(value)) return item;
        return null;
    }

    private static int operatorOf(String mobile) {
        for (int i = 0; i < 3; i++) if (mobile.length() == 11 && Catalog.PREFIXES[i].contains(mobile.substring(0, 4))) return i + 1;
        return 0;
    }

    private static int compareVersions(String a, String b) {
        String[] x = (a == null ? "0" : a).split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int left = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0, right = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (left != right) return Integer.compare(left, right);
        }
        return 0;
    }

    private static Reply fieldError(String field, String message) {
        return new Reply(422, map(field, List.of(message)));
    }

    private String mobile(JsonObject body, String field) {
        String mobile = text(body, field);
        if (mobile == null || !mobile.matches("09\\d{9}")) throw fieldError(field, "شماره موبایل نامعتبر است");
        return mobile;
    }

    private static String text(JsonObject body, String field) {
        JsonElement value = body.get(field);
        return value == null || value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    private static long number(JsonObject body, String field) {
        String value = text(body, field);
        return value == null || !value.matches("\\d{1,15}(\\.0)?") ? 0 : (long) Double.parseDouble(value);
    }

    private static int integer(JsonObject body, String field) {
        return (int) number(body, field);
    }

    private static boolean bool(JsonObject body, String field) {
        return "true".equals(text(body, field));
    }

    private static String mask(String number) {
        return number.substring(0, 6) + "*".repeat(number.length() - 10) + number.substring(number.length() - 4);
    }

    private String digits(int count) {
        StringBuilder digits = new StringBuilder().append(1 + random.nextInt(9));
        while (digits.length() < count) digits.append(random.nextInt(10));
        return digits.toString();
    }

    private String hex(int count) {
        StringBuilder hex = new StringBuilder();
        while (hex.length() < count) hex.append(Integer.toHexString(random.nextInt(16)));
        return hex.toString().toUpperCase();
    }

    private static String now(String format) {
        return new SimpleDateFormat(format).format(new Date());
    }

    /** Adds a notice to the inbox of the user of this mobile number. */
    public synchronized void addNotice(String mobile, String text) {
        notify(users.get(mobile), text);
    }

    /** Support's operator of the given id writes to the user of this mobile number in the support chat. */
    public synchronized void answerSupport(String mobile, int operator, String text) {
        users.get(mobile).supportMessages.add(0, map("content", text, "sent_by", String.valueOf(operator), "created_at", now("yyyy-MM-dd HH:mm:ss")));
    }

    /** The push token last stored for this mobile number through firebaseUserIdPath, or null. */
    public synchronized String pushToken(String mobile) {
        return users.containsKey(mobile) ? (String) users.get(mobile).profile.get("firebase_uid") : null;
    }
}
