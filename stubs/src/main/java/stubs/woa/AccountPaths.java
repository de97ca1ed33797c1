/*
 * Part of the plain stand-in for the sign-in service (SignInStub): the account login,
 * /woa/autologin/ptLogin.shtm. It holds accounts with passwords; one of them has a security card
 * and asks for three of its cells (-10801030), one has a challenge e-key (-10801010) and one an
 * e-key whose current code is asked digit by digit (-10801020). It remembers which account each
 * guid's login waits on, checks the answers it is sent, and issues session ids and saved-login
 * tokens (loginStat), which it accepts in place of a password later.
 */
package stubs.woa;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class AccountPaths {

    public static final int WRONG_PASSWORD = -10801040;
    public static final int WRONG_ANSWER = -10801041;
    public static final int UNKNOWN_LOGIN = -10801042;

    /** account -> password; the names AccountServicePaths registers are held here too. */
    public static final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** account -> its sndaId, issued at its first sign-in */
    public static final Map<String, String> sndaIds = new ConcurrentHashMap<>();
    /** The security card of "cardholder": cell ("A1".."H8") -> two digits. */
    public static final Map<String, String> card = new LinkedHashMap<>();
    /** e-key secrets of "keyholder" (challenge) and "a8holder" (positions). */
    private static final Map<String, byte[]> eKeys = new LinkedHashMap<>();
    /** Session ids and saved-login tokens issued -> account. */
    public static final Map<String, String> sessions = new ConcurrentHashMap<>();
    public static final Map<String, String> loginStats = new ConcurrentHashMap<>();

    /** A login that waits for its second factor, under its guid. */
    private static class Pending {
        final String account;
        final Predicate<String> check;

        Pending(String account, Predicate<String> check) {
            this.account = account;
            this.check = check;
        }
    }

    private static final Map<String, Pending> pending = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static void register(SignInStub stub) {
        String[][] accounts = { { "reader01", "pass1234" }, { "cardholder", "card5678" },
                { "keyholder", "key9012" }, { "a8holder", "a8pass34" } };
        for (String[] account : accounts) {
            passwords.put(account[0], account[1]);
        }
        for (char row = 'A'; row <= 'H'; row++) {
            for (int column = 1; column <= 8; column++) {
                card.put("" + row + column, String.format("%02d", random.nextInt(100)));
            }
        }
        for (String account : new String[] { "keyholder", "a8holder" }) {
            byte[] secret = new byte[20];
            random.nextBytes(secret);
            eKeys.put(account, secret);
        }
        stub.on("/woa/autologin/ptLogin.shtm", form -> ptLogin(stub, form));
    }

    /** What the "keyholder" e-key shows for a challenge. */
    public static String eKeyCode(String account, String challenge) throws Exception {
        return token(eKeys.get(account), challenge, 6);
    }

    /** The digits of the "a8holder" e-key's current code at positions (one char "1".."8" each). */
    public static String eKeyDigits(String account, String positions) throws Exception {
        return digitsAt(account, positions, System.currentTimeMillis() / 60000);
    }

    private static String digitsAt(String account, String positions, long step) throws Exception {
        String code = token(eKeys.get(account), String.valueOf(step), 8);
        StringBuilder digits = new StringBuilder();
        for (char position : positions.toCharArray()) {
            digits.append(code.charAt(position - '1'));
        }
        return digits.toString();
    }

    /** HMAC-SHA1 of input, truncated to a number of digits as one-time-password tokens do. */
    private static String token(byte[] secret, String input, int digits) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret, "HmacSHA1"));
        byte[] hash = mac.doFinal(input.getBytes(StandardCharsets.UTF_8));
        int offset = hash[hash.length - 1] & 0x0f;
        long value = ((hash[offset] & 0x7fL) << 24) | ((hash[offset + 1] & 0xffL) << 16)
                | ((hash[offset + 2] & 0xffL) << 8) | (hash[offset + 3] & 0xffL);
        return String.format("%0" + digits + "d", value % (long) Math.pow(10, digits));
    }

    private static String ptLogin(SignInStub stub, Map<String, String> form) throws Exception {
        String guid = form.get("guid");
        String key = stub.guids.get(guid);
        if (key == null) {
            return result(UNKNOWN_LOGIN, "guid无效").toString();
        }
        if (form.containsKey("eCard") || form.containsKey("otp")) {
            Pending waiting = pending.remove(guid);
            String answer = SignInStub.decrypt(form.containsKey("eCard") ? form.get("eCard") : form.get("otp"), key);
            if (waiting == null) {
                return result(UNKNOWN_LOGIN, "请重新登录").toString();
            }
            if (!waiting.check.test(answer)) {
                return result(WRONG_ANSWER, form.containsKey("eCard") ? "安全卡数字错误" : "动态密码错误").toString();
            }
            return success(waiting.account, key, form);
        }
        if (form.containsKey("loginStat")) {
            String account = loginStats.get(SignInStub.decrypt(form.get("loginStat"), key));
            return account == null ? result(UNKNOWN_LOGIN, "登录标识无效").toString() : success(account, key, form);
        }
        String account = SignInStub.decrypt(form.get("account"), key);
        String password = SignInStub.decrypt(form.get("password"), key);
        if (!password.equals(passwords.get(account))) {
            return result(WRONG_PASSWORD, "账号或密码错误").toString();
        }
        if (account.equals("cardholder")) {
            List<String> cells = new ArrayList<>(card.keySet());
            Collections.shuffle(cells, random);
            List<String> asked = cells.subList(0, 3);
            StringBuilder expected = new StringBuilder();
            for (String cell : asked) {
                expected.append(expected.length() == 0 ? "" : ",").append(card.get(cell));
            }
            pending.put(guid, new Pending(account, expected.toString()::equals));
            return result(-10801030, "需要安全卡验证").put("eCardPos", String.join(",", asked)).toString();
        }
        if (account.equals("keyholder")) {
            String challenge = String.format("%06d", random.nextInt(1000000));
            String expected = eKeyCode(account, challenge);
            pending.put(guid, new Pending(account, expected::equals));
            return result(-10801010, "需要密宝验证").put("challenge", challenge).put("eKeyPos", "").toString();
        }
        if (account.equals("a8holder")) {
            StringBuilder positions = new StringBuilder();
            while (positions.length() < 3) {
                char position = (char) ('1' + random.nextInt(8));
                if (positions.indexOf(String.valueOf(position)) < 0) {
                    positions.append(position);
                }
            }
            // the code of this minute or of the last one, as the token's clock may just have moved on
            pending.put(guid, new Pending(account, answer -> {
                long step = System.currentTimeMillis() / 60000;
                try {
                    return answer.equals(digitsAt(account, positions.toString(), step))
                            || answer.equals(digitsAt(account, positions.toString(), step - 1));
                } catch (Exception e) {
                    return false;
                }
            }));
            return result(-10801020, "需要A8密宝验证").put("challenge", "").put("eKeyPos", positions.toString()).toString();
        }
        return success(account, key, form);
    }

    private static JSONObject result(int code, String message) throws Exception {
        return new JSONObject().put("resultCode", code).put("resultMsg", message);
    }

    private static String success(String account, String key, Map<String, String> form) throws Exception {
        String sessionId = "S" + Long.toHexString(random.nextLong());
        String loginStat = "L" + Long.toHexString(random.nextLong());
        sessions.put(sessionId, account);
        loginStats.put(loginStat, account);
        JSONObject answer = result(0, "成功").put("sessionId", SignInStub.encrypt(sessionId, key))
                .put("sndaId", SignInStub.encrypt(
                        sndaIds.computeIfAbsent(account, a -> String.valueOf(100000000 + random.nextInt(900000000))), key))
                .put("account", SignInStub.encrypt(account, key))
                .put("loginStat", SignInStub.encrypt(loginStat, key));
        if (form.containsKey("extParamIn")) {
            answer.put("extParamOut", form.get("extParamIn"));
        }
        return answer.toString();
    }
}
