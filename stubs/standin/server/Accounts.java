/*
 * Part of the stand-in for the SDK's own server (see StandInServer): the account store of its
 * sign-in service, in memory. It keeps the users, the SMS codes it sent, the access tokens it
 * issued with their expiry, the one-click (carrier) tokens and the real-name data.
 */
package standin.server;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Accounts {

    /**
     * A reply other than plain success: answered with HTTP 200 and this code, message and data
     * (business errors, and the few successes that carry their own message).
     */
    static final class Reply extends RuntimeException {
        final int code;
        final Object data;

        Reply(int code, String message) {
            this(code, message, null);
        }

        Reply(int code, String message, Object data) {
            super(message);
            this.code = code;
            this.data = data;
        }
    }

    static final class User {
        final String uid = randomHex(16);
        final long createdAt = now();
        String account;
        /** null for accounts made by SMS or one-click login until a password is set. */
        String password;
        boolean guest;
        String deviceId;
        String realName;
        String cardNo;
        boolean isNew = true;
        long playSeconds;
        Map<String, Object> idCardApply;
    }

    private static final class Token {
        final User user;
        final long expireAt;

        Token(User user, long expireAt) {
            this.user = user;
            this.expireAt = expireAt;
        }
    }

    /** One-click tokens handed out by the JVerification stand-in: token to phone number. */
    static final Map<String, String> carrierTokens = new ConcurrentHashMap<>();

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Long> smsExpiry = new HashMap<>();

    volatile long tokenTtlSeconds = 7 * 24 * 3600;
    volatile long smsTtlSeconds = 300;

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static String randomDigits(int n) {
        StringBuilder sb = new StringBuilder();
        sb.append(1 + RANDOM.nextInt(9));
        while (sb.length() < n) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    private static boolean isPhone(String s) {
        return s != null && s.matches("1\\d{10}");
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    // ---- SMS codes ----

    synchronized String sendSms(String phone, String channel) {
        if (!isPhone(phone)) {
            throw new Reply(400, "手机号格式不正确");
        }
        if ("register".equals(channel) && users.containsKey(phone)) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("is_register", 1);
            throw new Reply(400, "该手机号已注册，请直接登录", data);
        }
        String code = randomDigits(6);
        smsCodes.put(phone, code);
        smsExpiry.put(phone, now() + smsTtlSeconds);
        return code;
    }

    synchronized String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** Checks the code sent to this number and uses it up. */
    private void useSms(String phone, String code) {
        String sent = smsCodes.get(phone);
        if (sent == null || !sent.equals(code)) {
            throw new Reply(400, "验证码错误");
        }
        smsCodes.remove(phone);
        if (smsExpiry.remove(phone) < now()) {
            throw new Reply(400, "验证码已过期，请重新获取");
        }
    }

    // ---- accounts and logins ----

    synchronized User register(String account, String password, String code) {
        if (!isPhone(account)) {
            throw new Reply(400, "手机号格式不正确");
        }
        if (blank(password)) {
            throw new Reply(400, "密码不能为空");
        }
        if (users.containsKey(account)) {
            throw new Reply(400, "该手机号已注册，请直接登录");
        }
        useSms(account, code);
        User user = new User();
        user.account = account;
        user.password = password;
        users.put(account, user);
        return user;
    }

    synchronized User passwordLogin(String account, String password) {
        User user = account == null ? null : users.get(account);
        if (user == null || user.password == null || !user.password.equals(password)) {
            throw new Reply(400, "账号或密码错误");
        }
        return user;
    }

    /** A guest for this device: the one made before if it is still a guest, else a new one. */
    synchronized User guest(String deviceId) {
        if (!blank(deviceId)) {
            for (User user : users.values()) {
                if (user.guest && deviceId.equals(user.deviceId)) {
                    return user;
                }
            }
        }
        User user = new User();
        do {
            user.account = "qc" + randomDigits(8);
        } while (users.containsKey(user.account));
        user.password = randomHex(6);
        user.guest = true;
        user.deviceId = deviceId;
        users.put(user.account, user);
        return user;
    }

    /** SMS login; an unknown number gets an account of its own. */
    synchronized User smsLogin(String phone, String code) {
        if (!isPhone(phone)) {
            throw new Reply(400, "手机号格式不正确");
        }
        useSms(phone, code);
        return userForPhone(phone);
    }

    /** One-click login with a token that the JVerification stand-in had issued; single use. */
    synchronized User carrierLogin(String token) {
        String phone = token == null ? null : carrierTokens.remove(token);
        if (phone == null) {
            throw new Reply(400, "一键登录校验失败，请使用其他方式登录");
        }
        return userForPhone(phone);
    }

    private User userForPhone(String phone) {
        User user = users.get(phone);
        if (user == null) {
            user = new User();
            user.account = phone;
            users.put(phone, user);
        }
        return user;
    }

    // ---- tokens ----

    synchronized Map<String, Object> issueToken(User user) {
        String token = randomHex(16);
        long expireAt = now() + tokenTtlSeconds;
        tokens.put(token, new Token(user, expireAt));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("access_token", token);
        data.put("expire_at", expireAt);
        return data;
    }

    static String bearer(String authorization) {
        if (authorization == null) {
            return null;
        }
        String s = authorization.trim();
        return s.regionMatches(true, 0, "Bearer ", 0, 7) ? s.substring(7).trim() : s;
    }

    /** The user of a Bearer header; unknown or expired tokens get 401. */
    synchronized User user(String authorization) {
        Token token = tokens.get(bearer(authorization));
        if (token == null || token.expireAt < now()) {
            throw new Reply(401, "登录已失效，请重新登录");
        }
        return token.user;
    }

    /** Ends the session of this token; a later call with it gets 401. */
    synchronized void logout(String authorization) {
        user(authorization);
        tokens.remove(bearer(authorization));
    }

    /** Swaps a token, expired or not, for a new one; unknown tokens get 401. */
    synchronized Map<String, Object> refresh(String authorization) {
        Token token = tokens.remove(bearer(authorization));
        if (token == null) {
            throw new Reply(401, "登录已失效，请重新登录");
        }
        return issueToken(token.user);
    }

    // ---- account changes ----

    /**
     * Makes the guest of this token a formal account. An account that was just registered for
     * this (and never logged in) is taken over by the guest, who keeps its own user id.
     */
    synchronized Map<String, Object> bind(String authorization, String account, String password) {
        User user = user(authorization);
        if (!user.guest) {
            throw new Reply(400, "当前账号已绑定，无需重复绑定");
        }
        if (blank(account) || blank(password)) {
            throw new Reply(400, "账号和密码不能为空");
        }
        User existing = users.get(account);
        if (existing != null) {
            if (!password.equals(existing.password)) {
                throw new Reply(400, "账号或密码错误");
            }
            if (!existing.isNew) {
                throw new Reply(400, "该账号已被使用，无法绑定");
            }
            if (user.realName == null) {
                user.realName = existing.realName;
                user.cardNo = existing.cardNo;
            }
        }
        users.remove(user.account);
        user.account = account;
        user.password = password;
        user.guest = false;
        users.put(account, user);
        tokens.remove(bearer(authorization));
        return issueToken(user);
    }

    synchronized void changePassword(String account, String password, String code) {
        User user = account == null ? null : users.get(account);
        if (user == null) {
            throw new Reply(400, "账号不存在");
        }
        if (blank(password)) {
            throw new Reply(400, "密码不能为空");
        }
        useSms(account, code);
        user.password = password;
    }

    synchronized void realName(String authorization, String name, String cardNo) {
        User user = user(authorization);
        if (user.cardNo != null) {
            throw new Reply(400, "当前账号已实名认证");
        }
        if (blank(name)) {
            throw new Reply(400, "请输入真实姓名");
        }
        if (birthDate(cardNo) == null) {
            throw new Reply(400, "身份证号码不正确");
        }
        user.realName = name.trim();
        user.cardNo = cardNo.toUpperCase();
    }

    /** A manual-certification application; it stays pending, nobody here reviews it. */
    synchronized void idCardApply(String authorization, Map<String, Object> form) {
        User user = user(authorization);
        Object name = form.get("id_card_name");
        Object card = form.get("id_card");
        if (name == null || blank(name.toString())) {
            throw new Reply(400, "请输入真实姓名");
        }
        if (card == null || birthDate(card.toString()) == null) {
            throw new Reply(400, "身份证号码不正确");
        }
        user.idCardApply = new LinkedHashMap<>(form);
    }

    synchronized void heartbeat(String authorization, long seconds) {
        user(authorization).playSeconds += seconds;
    }

    /** Birth date of an 18-digit resident ID number with a valid check digit, else null. */
    static LocalDate birthDate(String id) {
        if (id == null || !id.matches("\\d{17}[\\dXx]")) {
            return null;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        if ("10X98765432".charAt(sum % 11) != Character.toUpperCase(id.charAt(17))) {
            return null;
        }
        try {
            LocalDate birth = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
            return birth.isAfter(LocalDate.now()) ? null : birth;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The data of /v3/account/userinfo; the first answer for a user says is_new. */
    synchronized Map<String, Object> userInfo(User user) {
        Map<String, Object> data = describe(user);
        user.isNew = false;
        return data;
    }

    private Map<String, Object> describe(User user) {
        LocalDate birth = birthDate(user.cardNo);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("name", user.account);
        data.put("type", user.guest ? "guest" : "account");
        data.put("age", birth == null ? 0 : Period.between(birth, LocalDate.now()).getYears());
        data.put("level", 0);
        data.put("play_duration", user.playSeconds);
        data.put("token", user.uid);
        data.put("single_pay", 0);
        data.put("month_pay", 0);
        data.put("remainder_pay", 0);
        if (user.guest) {
            data.put("guest_create_time", user.createdAt);
        }
        data.put("is_new", user.isNew);
        return data;
    }

    /** For tests: what is stored for an account, or null. */
    synchronized Map<String, Object> snapshot(String account) {
        User user = users.get(account);
        if (user == null) {
            return null;
        }
        Map<String, Object> data = describe(user);
        data.put("password", user.password);
        data.put("real_name", user.realName);
        data.put("card_no", user.cardNo);
        data.put("id_card_apply", user.idCardApply);
        return data;
    }

    synchronized void add(String account, String password) {
        User user = userForPhone(account);
        user.password = password;
    }
}
