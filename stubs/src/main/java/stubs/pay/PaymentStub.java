/*
 * A plain stand-in for the payment service of the merchant pay SDK (002_sdpmerchantpaysdk): a JDK
 * HttpServer on 127.0.0.1, port 0, holding merchants, order sessions, banks, cards and pay
 * agreements in memory. It reads the SDK's form posts and answers from what it holds and was sent.
 */
package stubs.pay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentStub {
    public static final String MERCHANT_NO = "888000001";
    public static final String SESSION_TOKEN = "SDPTOKEN0001";
    /** 工商银行借记卡, usable; 农业银行 is under maintenance; the 招商银行 credit card is disabled. */
    public static final String CARD_USABLE = "6222020200001234";
    public static final String CARD_MAINTAIN = "6228480000005678";
    public static final String CARD_DISABLED = "6225880000009012";

    private static final class Bank {
        final String code, name, minAmount, maxAmount;
        final boolean debit, credit, maintain;

        Bank(String code, String name, boolean debit, boolean credit, boolean maintain, String minAmount, String maxAmount) {
            this.code = code; this.name = name; this.debit = debit; this.credit = credit;
            this.maintain = maintain; this.minAmount = minAmount; this.maxAmount = maxAmount;
        }
    }

    private static final class Card {
        final Bank bank;
        final String type;
        final int enable;

        Card(Bank bank, String type, int enable) {
            this.bank = bank; this.type = type; this.enable = enable;
        }
    }

    /** An order a merchant opened: its amount, and whether it has been paid. */
    private static final class Session {
        final String merchantNo;
        final double amount;
        boolean paid;

        Session(String merchantNo, double amount) {
            this.merchantNo = merchantNo; this.amount = amount;
        }
    }

    private final HttpServer server;
    private final Map<String, Bank> banks = new LinkedHashMap<>();
    private final Map<String, Card> cards = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** agreementNo -> {session token, card number}. */
    private final Map<String, String[]> agreements = new LinkedHashMap<>();
    private int agreementCount;

    private PaymentStub() throws IOException {
        Bank icbc = bank(new Bank("ICBC", "工商银行", true, true, false, "0.01", "50000.00"));
        Bank abc = bank(new Bank("ABC", "农业银行", true, false, true, "0.01", "20000.00"));
        Bank cmb = bank(new Bank("CMB", "招商银行", true, true, false, "1.00", "10000.00"));
        cards.put(CARD_USABLE, new Card(icbc, "DR", 1));
        cards.put(CARD_MAINTAIN, new Card(abc, "DR", 1));
        cards.put(CARD_DISABLED, new Card(cmb, "CR", 0));
        sessions.put(SESSION_TOKEN, new Session(MERCHANT_NO, 100.00));
        sign(SESSION_TOKEN, CARD_USABLE);
        sign(SESSION_TOKEN, CARD_DISABLED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static PaymentStub start() throws IOException {
        return new PaymentStub();
    }

    /** The base URL the SDK's ConfigUtil is pointed at, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized boolean holdsAgreement(String agreementNo) {
        return agreements.containsKey(agreementNo);
    }

    private Bank bank(Bank bank) {
        banks.put(bank.code, bank);
        return bank;
    }

    private String sign(String token, String cardNo) {
        for (Map.Entry<String, String[]> e : agreements.entrySet()) {
            if (e.getValue()[0].equals(token) && e.getValue()[1].equals(cardNo)) {
                return e.getKey();
            }
        }
        String agreementNo = String.format("AG%04d", ++agreementCount);
        agreements.put(agreementNo, new String[] {token, cardNo});
        return agreementNo;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        JSONObject answer;
        try {
            switch (path.substring(path.lastIndexOf('/') + 1)) {
                case "nsdkGetInstList.htm": answer = bankList(form); break;
                case "authCardNo.htm": answer = authCardNo(form); break;
                case "signPay.htm": answer = signPay(form); break;
                case "unbindAgreement.htm": answer = unbind(form); break;
                default: answer = null;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] out = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    /** The session the token names, or null when there is none. */
    private Session session(Map<String, String> form) {
        return sessions.get(String.valueOf(form.get("sessionToken")));
    }

    /** Why the merchant may not use the session it names, or null when the session is its own. */
    private String refusal(Session session, String merchantNo) {
        if (session != null && session.merchantNo.equals(merchantNo)) {
            return null;
        }
        boolean known = sessions.values().stream().anyMatch(s -> s.merchantNo.equals(merchantNo));
        return known ? "会话已失效，请重新下单" : "商户不存在";
    }

    private JSONObject bankList(Map<String, String> form) throws JSONException {
        String refusal = refusal(session(form), form.get("merchantNo"));
        JSONObject answer = new JSONObject();
        if (refusal != null) {
            return answer.put("returnCode", "FAIL").put("returnMessage", refusal);
        }
        JSONArray list = new JSONArray();
        for (Bank bank : banks.values()) {
            list.put(new JSONObject().put("bankCode", bank.code).put("bankName", bank.name)
                    .put("isSupportCR", bank.credit).put("isSupportDR", bank.debit));
        }
        return answer.put("returnCode", "SUCCESS").put("returnMessage", "")
                .put("data", new JSONObject().put("bankList", list));
    }

    private static JSONObject failure(String errMsg) throws JSONException {
        return new JSONObject().put("success", false).put("errMsg", errMsg);
    }

    private static JSONObject success(JSONObject result) throws JSONException {
        return new JSONObject().put("success", true).put("errMsg", "").put("result", result);
    }

    private JSONObject authCardNo(Map<String, String> form) throws JSONException {
        String cardNo = form.get("cardNo");
        Card card = cards.get(cardNo);
        if (session(form) == null) {
            return failure("会话已失效，请重新下单");
        } else if (card == null) {
            return failure("暂不支持该银行卡");
        }
        return success(new JSONObject().put("cardNo", cardNo).put("bankCardType", card.type)
                .put("bankCode", card.bank.code).put("bankName", card.bank.name)
                .put("maintain", card.bank.maintain).put("payChannel", "QUICKPAY")
                .put("minAmount", card.bank.minAmount).put("maxAmount", card.bank.maxAmount)
                .put("enable", card.enable));
    }

    /** Signs the card to the session's payer (once per card) and pays the session's order with it. */
    private JSONObject signPay(Map<String, String> form) throws JSONException {
        Session session = session(form);
        Card card = cards.get(form.get("cardNo"));
        String refusal = refusal(session, form.get("merchantNo"));
        if (refusal != null) {
            return failure(refusal);
        } else if (session.paid) {
            return failure("订单已支付");
        } else if (card == null || card.enable == 0 || card.bank.maintain) {
            return failure("该银行卡当前不可支付");
        } else if (session.amount < Double.parseDouble(card.bank.minAmount)
                || session.amount > Double.parseDouble(card.bank.maxAmount)) {
            return failure("订单金额超出银行限额");
        }
        session.paid = true;
        return success(new JSONObject().put("agreementNo", sign(form.get("sessionToken"), form.get("cardNo")))
                .put("amount", String.format("%.2f", session.amount)));
    }

    private JSONObject unbind(Map<String, String> form) throws JSONException {
        String[] agreement = agreements.get(form.get("agreementNo"));
        if (agreement == null || !agreement[0].equals(form.get("sessionToken"))) {
            return failure("签约协议不存在");
        }
        agreements.remove(form.get("agreementNo"));
        return new JSONObject().put("success", true).put("errMsg", "");
    }
}
