/*
 * Part of the plain stand-in for the sign-in service (see SignInStub): the phone-number logins.
 * It is not the real service. A carrier path of its own, /carrier/sms (from, to, body), takes the
 * SMS a device sends up to the service number, "WOAL<guid>-<0|1>-<appId>-1", and marks the sender
 * as that guid's phone; other SMS to that number go to AccountServicePaths.sms.
 * /woa/autologin/receiveVerificationSms.shtm (guid, phone encrypted, msg) sends a code down to
 * the phone given, as the SMS "WOAL[code]LAOW" that it keeps per number.
 * /woa/autologin/verifyClient.shtm answers from what it holds: -10801011 while the guid waits for
 * its SMS; for a guid that was sent a code, -10801102 until the code comes (needVerifyCode=1,
 * smsCode) and -10801026 for a wrong one; else 0 with phoneNo, token, sessionId and sndaId
 * encrypted with the guid's key. /woa/autologin/autoLogin.shtm (guid, phoneNo and token encrypted)
 * trades the phone's current token for a fresh one and a new session; any other token gives
 * -10801027.
 */
package stubs.woa;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class SmsPaths {

    private static final Pattern UPLINK = Pattern.compile("(?:TEST)?WOAL([^-]+)-([01])-(.*)-1");

    private static SignInStub stub;
    /** Phone of each guid: the sender of its SMS, or the number a code was sent to. */
    private static final Map<String, String> phones = new ConcurrentHashMap<>();
    /** Code sent down for each guid that must send it back. */
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    /** SMS sent down, per number, oldest first. */
    private static final Map<String, List<String>> sentDown = new ConcurrentHashMap<>();
    /** The one valid token of each phone. */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Account id of each phone, given at its first login. */
    private static final Map<String, String> accounts = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    private SmsPaths() {
    }

    public static void register(SignInStub signIn) {
        stub = signIn;
        signIn.on("/carrier/sms", SmsPaths::uplink);
        signIn.on("/woa/autologin/receiveVerificationSms.shtm", SmsPaths::sendCode);
        signIn.on("/woa/autologin/verifyClient.shtm", SmsPaths::verifyClient);
        signIn.on("/woa/autologin/autoLogin.shtm", SmsPaths::autoLogin);
    }

    /** The SMS bodies sent down to number, oldest first (what its phone received). */
    public static List<String> sentTo(String number) {
        return sentDown.computeIfAbsent(number, n -> new CopyOnWriteArrayList<>());
    }

    private static String uplink(Map<String, String> form) throws Exception {
        Matcher body = UPLINK.matcher(form.get("body"));
        if (stub.ssn.equals(form.get("to")) && !form.get("body").contains("WOAL")) {
            AccountServicePaths.sms.add(form.get("body"));
            return result(0, "成功").toString();
        }
        if (!stub.ssn.equals(form.get("to")) || !body.matches() || !stub.guids.containsKey(body.group(1))) {
            throw new IllegalArgumentException("not an SMS for the service: " + form);
        }
        if ("1".equals(body.group(2))) {
            sendCode(body.group(1), form.get("from"));
        }
        phones.put(body.group(1), form.get("from"));
        return result(0, "成功").toString();
    }

    private static String sendCode(Map<String, String> form) throws Exception {
        String guid = form.get("guid");
        sendCode(guid, SignInStub.decrypt(form.get("phone"), key(guid)));
        return result(0, "成功").toString();
    }

    private static void sendCode(String guid, String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(guid, code);
        phones.put(guid, phone);
        sentTo(phone).add("WOAL[" + code + "]LAOW");
    }

    private static String verifyClient(Map<String, String> form) throws Exception {
        String guid = form.get("guid");
        String key = key(guid);
        String code = codes.get(guid);
        String phone = phones.get(guid);
        int needCode = code == null ? 0 : 1;
        if (code != null && !"1".equals(form.get("needVerifyCode"))) {
            return result(-10801102, "需要输入验证码").put("needVerifyCode", needCode).toString();
        }
        if (code != null && !code.equals(SignInStub.decrypt(form.get("smsCode"), key))) {
            return result(-10801026, "验证码错误").put("needVerifyCode", needCode).toString();
        }
        if (phone == null) {
            return result(-10801011, "等待安全校验").put("needVerifyCode", needCode).toString();
        }
        codes.remove(guid);
        phones.remove(guid);
        return login(phone, key).put("needVerifyCode", needCode)
                .put("phoneNo", SignInStub.encrypt(phone, key)).toString();
    }

    private static String autoLogin(Map<String, String> form) throws Exception {
        String key = key(form.get("guid"));
        String phone = SignInStub.decrypt(form.get("phoneNo"), key);
        String token = SignInStub.decrypt(form.get("token"), key);
        if (!token.equals(tokens.get(phone))) {
            return result(-10801027, "自动登录标识无效").toString();
        }
        return login(phone, key).toString();
    }

    /** A new session and a new token for phone (the old token no longer valid), encrypted. */
    private static JSONObject login(String phone, String key) throws Exception {
        String token = Long.toHexString(random.nextLong());
        tokens.put(phone, token);
        String account = accounts.computeIfAbsent(phone, p -> "S" + (100000 + accounts.size()));
        return result(0, "成功").put("token", SignInStub.encrypt(token, key))
                .put("sessionId", SignInStub.encrypt("SID" + Long.toHexString(random.nextLong()), key))
                .put("sndaId", SignInStub.encrypt(account, key));
    }

    private static String key(String guid) {
        String key = guid == null ? null : stub.guids.get(guid);
        if (key == null) {
            throw new IllegalArgumentException("unknown guid " + guid);
        }
        return key;
    }

    private static JSONObject result(int code, String message) throws Exception {
        return new JSONObject().put("resultCode", code).put("resultMsg", message);
    }
}
