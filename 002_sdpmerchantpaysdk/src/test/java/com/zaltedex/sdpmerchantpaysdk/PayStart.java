/*
 * Walks the whole pay start once and reports on it rather than asserting. SDPMainActivity opens
 * with merchant and session extras, and the card number dialog is shown empty, then filled. The
 * supported-bank list opens from its button, next leads to the sign-pay screen whose confirm
 * result is fed back, and the success dialog follows. At each step, show prints the visible texts
 * and writes a PNG under target/.
 */
package com.zaltedex.sdpmerchantpaysdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltedex.sdpmerchantpaysdk.ui.SDPMainActivity;
import com.zaltedex.sdpmerchantpaysdk.ui.SDPSignPayActivity;
import com.zaltedex.sdpmerchantpaysdk.ui.SDPSupportBankActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import stubs.pay.PaymentStub;

/**
 * The start of the pay SDK: the merchant app opens SDPMainActivity against the payment stand-in;
 * prints what each screen shows and draws them to target/pay-*.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PayStart extends PayTestBase {

    /**
     * Depth-first walk that stops at any view not VISIBLE, so the children of a hidden parent are
     * skipped too; empty TextViews are left out, and line breaks become spaces so each screen
     * prints on one line.
     */
    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            out.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static void show(String screen, View root, String picture) throws IOException {
        List<String> out = new ArrayList<>();
        texts(root, out);
        System.out.println(screen + ": " + String.join(" | ", out));
        // The bitmap takes the root's laid-out size, so the root must already be laid out;
        // Bitmap.createBitmap rejects a width or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or opening the file throws.
        try (FileOutputStream file = new FileOutputStream("target/" + picture)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("  drawn to target/" + picture);
    }

    @Test
    public void start() throws Exception {
        System.out.println("Payment stand-in at " + stub.url() + ": merchant " + PaymentStub.MERCHANT_NO
                + ", session " + PaymentStub.SESSION_TOKEN + ", card " + PaymentStub.CARD_USABLE);
        Intent intent = new Intent().putExtra("merchantNo", PaymentStub.MERCHANT_NO)
                .putExtra("sessionToken", PaymentStub.SESSION_TOKEN).putExtra("bankCode", "ICBC");
        SDPMainActivity main = Robolectric.buildActivity(SDPMainActivity.class, intent).setup().get();
        View input = MerchantSession.getInstance().cardInputDialog.getWindow().getDecorView();
        show("Card number dialog", input, "pay-card-input-empty.png");
        ((EditText) view(input, "bankCardNumEdittext")).setText(PaymentStub.CARD_USABLE);
        // Lets the grouped number and the enabled next button settle into the layout before
        // drawing.
        settle();
        show("Card number typed", input, "pay-card-input.png");

        view(input, "supportBankButton").performClick();
        // The support-bank screen is built by hand from the intent the main screen recorded,
        // because Robolectric only records started activities.
        Activity banks = Robolectric.buildActivity(SDPSupportBankActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settle();
        show("Support banks (marks: debit, credit)", banks.getWindow().getDecorView(), "pay-support-banks.png");
        banks.finish();

        view(input, "nextButton").performClick();
        settle();
        // The server check behind next must finish in settle before the sign-pay start is
        // recorded.
        IntentForResult signPayIntent = shadowOf(main).getNextStartedActivityForResult();
        Activity signPay = Robolectric.buildActivity(SDPSignPayActivity.class, signPayIntent.intent).setup().get();
        show("Sign and pay", signPay.getWindow().getDecorView(), "pay-sign-pay.png");
        view(signPay, "confirmButton").performClick();
        settle();
        System.out.println("Sign and pay returned " + (shadowOf(signPay).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "no result"));

        // Hands back the result code sign-pay actually set rather than assuming RESULT_OK.
        shadowOf(main).receiveResult(signPayIntent.intent, shadowOf(signPay).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        show("Success dialog", ShadowDialog.getLatestDialog().getWindow().getDecorView(), "pay-success.png");
        // The success dialog closes only after real time passes, so the sleep comes before the
        // looper run that finishes the pay screen.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Pay screen finished: " + main.isFinishing() + ", result "
                + (shadowOf(main).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "none"));
    }
}
