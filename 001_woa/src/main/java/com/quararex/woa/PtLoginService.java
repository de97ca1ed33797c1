/*
 * Performs an account login and its follow-up checks against one endpoint. The constructor chosen
 * decides what loginWithPassword sends: an account and password, the saved login, security-card
 * answers or a dynamic password, each encrypted with the guid's key. The first two fetch a new
 * guid; the follow-ups reuse the cached guid of the login that asked for them. request posts the
 * query, parses the JSON and writes resultCode and resultMsg to AppState. loginWithPassword then
 * copies the decrypted answer into AppState and the stored preferences. Every outcome reaches the
 * caller through AppState.resultCode.
 */
package com.quararex.woa;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.quararex.woa.android.OpenAPI;

import org.json.JSONObject;

/**
 * 账号登录：密码登录、已保存的登录、安全卡和密宝的后续验证
 * <p/>
 * 地址: /woa/autologin/ptLogin.shtm
 * <p/>
 * 参数: guid, 再加以下之一（均用guid的key经CipherUtil加密）:
 * account + password（密码登录，guid由optype 205新取）| loginStat（已保存的登录，guid同上）|
 * eCard（安全卡三个位置的数字，以","连接）| otp（密宝动态密码）;
 * eCard和otp沿用要求验证的那次登录的guid（GuidService中缓存的），服务器据此找到该账号。
 * 之后: appId, areaId=1, clientVersion[, extParamIn]
 * <p/>
 * 返回格式: JSON { resultCode | resultMsg | sessionId | sndaId | account | loginStat | extParamOut }
 * sessionId, sndaId, account(账号, 存为"pt"), loginStat(已保存的登录, AppState.autoLogin时存为"loginstat")
 * 用guid的key加密; -10801030 时 eCardPos: 三个位置以","分隔;
 * -10801010 / -10801020 时 challenge(挑战码) 和 eKeyPos(每个字符一个位置), 两者可为空
 */
public class PtLoginService {

    // 最近一次账号登录的guid, 上报数据的一列
    public static String lastGuid = null;

    private Context context;
    private String account;
    private String password;
    private String[] eCardAnswers;
    private String otp;

    /**
     * account和password都为null时, 用保存的登录(loginstat)登录
     */
    public PtLoginService(Context context, String account, String password) {
        this.context = context;
        this.account = account;
        this.password = password;
    }

    public PtLoginService(Context context, String[] eCardAnswers) {
        this.context = context;
        this.eCardAnswers = eCardAnswers;
    }

    public PtLoginService(Context context, String otp) {
        this.context = context;
        this.otp = otp;
    }

    /**
     * 结果保存在AppState.resultCode中
     */
    public void loginWithPassword() {
        TimedPair guidPair;
        String fields;
        // Both follow-up fields null means a first login; no constructor sets both of them.
        if (eCardAnswers == null && otp == null) {
            // 1. 取得GUID
            guidPair = fetchGuid((Activity) context, "205");
            if (guidPair == null) {
                return;
            }
            // Only first logins update lastGuid, so follow-ups keep the guid of the login they
            // continue.
            lastGuid = guidPair.getKey();
            // Only the two-argument constructor called with both values null reaches the
            // saved-login branch.
            if (account == null && password == null) {
                // 已保存的登录
                fields = "&loginStat=" + CipherUtil.encrypt(
                        PrefsStore.getString(context, "loginstat"), guidPair.getValue());
            } else {
                fields = "&account=" + CipherUtil.encrypt(account, guidPair.getValue())
                        + "&password=" + CipherUtil.encrypt(password, guidPair.getValue());
            }
        } else {
            // 1. 安全卡/密宝验证沿用上次登录的GUID
            guidPair = GuidService.getGuid(context);
            if (guidPair == null) {
                // Without a cached guid the server cannot tie the answer to an account, so this
                // fails with -10801003 before any request is sent.
                AppState.resultCode = -10801003;
                return;
            }
            if (eCardAnswers != null) {
                // Answers are joined in array order; for example, {"12","34","56"} becomes
                // "12,34,56" before encryption.
                fields = "&eCard=" + CipherUtil.encrypt(TextUtils.join(",", eCardAnswers),
                        guidPair.getValue());
            } else {
                fields = "&otp=" + CipherUtil.encrypt(otp, guidPair.getValue());
            }
        }

        // 2. 登录接口
        StringBuffer query = new StringBuffer("guid=");
        query.append(guidPair.getKey());
        query.append(fields);
        query.append("&appId=");
        query.append(AppState.appId);
        query.append("&areaId=1");
        query.append("&clientVersion=");
        query.append(OpenAPI.getVersion());
        if (AppState.extParamIn != null) {
            query.append("&extParamIn=");
            query.append(AppState.extParamIn);
        }
        JSONObject jo = request(context, "/woa/autologin/ptLogin.shtm", query.toString());
        // request has already set the failure code, so it is left as it is.
        if (jo == null) {
            return;
        }

        // 3. 解析应答
        try {
            String key = guidPair.getValue();
            // The branch follows the code request stored: -10801030 asks for security-card
            // positions, -10801010 and -10801020 ask for a dynamic password, and 0 means logged
            // in. Any other code keeps only resultCode and resultMsg.
            if (AppState.resultCode == -10801030) {
                // 需要安全卡验证: 要输入的位置
                AppState.eCardPositions = jo.getString("eCardPos").split(",");
            } else if (AppState.resultCode == -10801010 || AppState.resultCode == -10801020) {
                // 需要密宝验证: 挑战码或位置
                AppState.eKeyChallenge = jo.optString("challenge");
                // optString gives an empty string for a missing field, so both values may be
                // empty, as the server allows.
                AppState.eKeyPositions = jo.optString("eKeyPos");
            } else if (AppState.resultCode == 0) {
                // A missing field or failed decryption anywhere in this block turns success into
                // -10801306 and keeps the raw answer. Values already stored before the failure are
                // not undone.
                AppState.sessionId = CipherUtil.decrypt(jo.getString("sessionId"), key);
                AppState.sndaId = CipherUtil.decrypt(jo.getString("sndaId"), key);
                AppState.extParamOut = jo.optString("extParamOut", null);
                PrefsStore.putString(context, "pt",
                        CipherUtil.decrypt(jo.getString("account"), key), true);
                // 保存登录状态, 下次自动登录时使用
                if (AppState.autoLogin) {
                    // The saved login is stored only when auto-login is on, and refresh then
                    // recomputes clientFlag from it.
                    PrefsStore.putString(context, "loginstat",
                            CipherUtil.decrypt(jo.getString("loginStat"), key), true);
                    PrefsStore.refresh(context);
                }
            }
        } catch (Exception e) {
            Logger.logWarnWithError("PtLoginService", "出现异常: ", e);
            AppState.resultCode = -10801306;
            AppState.errorResponse = jo.toString();
        }
    }

    /**
     * 取得GUID。失败时保留网络错误码, 否则为 -10801003
     */
    static TimedPair fetchGuid(Activity activity, String optype) {
        TimedPair guidPair = GuidService.fetchGuid(activity, optype);
        // A network failure code from the guid request is kept, so callers see the real cause; any
        // other failure becomes -10801003.
        if (guidPair == null && !AppState.isNetworkFailure()) {
            AppState.resultCode = -10801003;
        }
        return guidPair;
    }

    /**
     * 发送请求并解析JSON应答, resultCode和resultMsg写入AppState。
     * 失败时返回null: -10801307 无应答, 传输错误码, -10801306 应答数据异常
     */
    static JSONObject request(Context context, String path, String query) {
        // Requests always go to the first default host.
        HttpResponse response = RequestSender.sendRequest(context, WoaConstants.defaultHosts[0],
                path, query, Encodings.DEFAULT_CHARSET);
        // Null from sendRequest means the request could not even be started.
        if (response == null) {
            AppState.resultCode = -10801307;
            return null;
        }
        // Non-zero transport codes such as -10801303 are passed through, with the error body kept.
        if (response.getCode() != 0) {
            AppState.resultCode = response.getCode();
            AppState.errorResponse = response.getBody();
            return null;
        }
        String result = response.getBody();
        Logger.logInfo("PtLoginService", "访问Url: [" + path + "], 返回: [" + result + "]");
        try {
            // The body is trimmed before parsing. A missing or non-numeric resultCode counts as a
            // parse failure.
            JSONObject jo = new JSONObject(result.trim());
            AppState.resultCode = jo.getInt("resultCode");
            AppState.resultMsg = jo.optString("resultMsg");
            return jo;
        } catch (Exception e) {
            Logger.logWarnWithError("PtLoginService", "出现异常: ", e);
            AppState.resultCode = -10801306;
            AppState.errorResponse = result;
            return null;
        }
    }
}
