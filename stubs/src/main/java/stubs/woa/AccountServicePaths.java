/*
 * Part of the plain stand-in for the sign-in service (SignInStub), not the real service: the
 * account services. It registers user names among the accounts AccountPaths signs in
 * (/woa/username/register.shtm, name and password decrypted with the guid's key) and answers
 * the name check (/woa/username/existence.shtm); it issues device ids and remembers them
 * (/woa/device/obtain.shtm); and it keeps the other SMS that reach its service number (the
 * carrier path, /carrier/sms, is SmsPaths').
 */
package stubs.woa;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class AccountServicePaths {

    /** Code and message for a name already held (the service's own, unknown to the SDK). */
    public static final int NAME_TAKEN = -10242201;
    public static final String NAME_TAKEN_MESSAGE = "用户名已被注册";
    /** Code for a guid the stand-in never issued; the SDK drops its cached guid on it. */
    public static final int UNKNOWN_GUID = -10256123;

    /** Device ids issued, with the appId that asked. */
    public static final Map<String, String> devices = new ConcurrentHashMap<>();
    /** Texts of the SMS received at the service number that are not logins, oldest first. */
    public static final List<String> sms = new CopyOnWriteArrayList<>();

    private static final AtomicInteger deviceCount = new AtomicInteger();

    public static void register(SignInStub stub) {
        stub.on("/woa/username/register.shtm", form -> {
            String key = stub.guids.get(String.valueOf(form.get("guid")));
            if (key == null) {
                return answer(UNKNOWN_GUID, "guid无效").toString();
            }
            String name = SignInStub.decrypt(form.get("username"), key);
            String password = SignInStub.decrypt(form.get("password"), key);
            if (AccountPaths.passwords.putIfAbsent(name, password) != null) {
                return answer(NAME_TAKEN, NAME_TAKEN_MESSAGE).toString();
            }
            return answer(0, "注册成功").toString();
        });
        stub.on("/woa/username/existence.shtm", form -> answer(0, "查询成功")
                .put("existing", AccountPaths.passwords.containsKey(form.get("username"))).toString());
        stub.on("/woa/device/obtain.shtm", form -> {
            String key = stub.guids.get(String.valueOf(form.get("guid")));
            if (key == null) {
                return answer(UNKNOWN_GUID, "guid无效").toString();
            }
            String deviceId = "D" + deviceCount.incrementAndGet() + Long.toHexString(System.nanoTime());
            devices.put(deviceId, form.get("appId"));
            return answer(0, "成功").put("deviceId", SignInStub.encrypt(deviceId, key)).toString();
        });
    }

    private static JSONObject answer(int code, String message) throws Exception {
        return new JSONObject().put("resultCode", code).put("resultMsg", message);
    }
}
