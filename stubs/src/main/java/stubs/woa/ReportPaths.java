/*
 * Part of the plain stand-in for the sign-in service (SignInStub): the report upload,
 * /woa/datacollect/sendBase64.shtm. It decodes the msg= field (Base64 of the gzip of UTF-8 JSON;
 * the form is already URL-decoded), keeps each upload's header and each event's label (a report
 * line), and answers with the number of events it took.
 */
package stubs.woa;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportPaths {
    /** The header of each upload, oldest first. */
    public static final List<JSONObject> headers = new CopyOnWriteArrayList<>();
    /** The label of each event received (the report line), oldest first. */
    public static final List<String> lines = new CopyOnWriteArrayList<>();

    static void register(SignInStub stub) {
        stub.on("/woa/datacollect/sendBase64.shtm", ReportPaths::receive);
    }

    private static String receive(Map<String, String> form) throws Exception {
        byte[] gzip = Base64.getDecoder().decode(form.get("msg"));
        String text;
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzip))) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONObject upload = new JSONObject(text);
        JSONArray events = upload.getJSONObject("body").optJSONArray("event");
        int count = events == null ? 0 : events.length();
        for (int i = 0; i < count; i++) {
            lines.add(events.getJSONObject(i).getString("label"));
        }
        headers.add(upload.getJSONObject("header"));
        return new JSONObject().put("resultCode", 0).put("events", count).toString();
    }
}
