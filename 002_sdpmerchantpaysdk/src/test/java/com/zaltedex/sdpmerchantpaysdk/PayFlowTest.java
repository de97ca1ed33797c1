/*
 * Drives SDPMainActivity as a merchant app would, with the PaymentStub server from PayTestBase
 * answering its requests. Each test opens the activity with merchant, session and bank extras and
 * works the card number dialog kept on MerchantSession. It then checks toasts, started activities
 * and result codes. Every click that reaches the server must be followed by settle, because
 * background tasks stay queued until it runs them.
 */
package com.zaltedex.sdpmerchantpaysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.zaltedex.sdpmerchantpaysdk.ui.SDPMainActivity;
import com.zaltedex.sdpmerchantpaysdk.ui.SDPSignPayActivity;
import com.zaltedex.sdpmerchantpaysdk.ui.SDPSupportBankActivity;
import com.zaltedex.sdpmerchantpaysdk.widget.SuccessDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.pay.PaymentStub;

/** The pay start as the merchant app opens it: SDPMainActivity and its card number dialog. */
public class PayFlowTest extends PayTestBase {
    private SDPMainActivity main;
    private Dialog cardInput;

    /**
     * A null cardNo reaches the activity as a null extra, so the number starts empty; a given
     * number locks the field, as the last test checks.
     */
    private void start(String cardNo) {
        Intent intent = new Intent().putExtra("merchantNo", PaymentStub.MERCHANT_NO)
                .putExtra("sessionToken", PaymentStub.SESSION_TOKEN).putExtra("bankCode", "ICBC").putExtra("cardNo", cardNo);
        main = Robolectric.buildActivity(SDPMainActivity.class, intent).setup().get();
        cardInput = MerchantSession.getInstance().cardInputDialog;
        assertTrue(cardInput.isShowing());
    }

    /** Types the card number, taps next and lets the check finish; the toast it left, if any. */
    private String next(String cardNo) {
        ((EditText) view(cardInput, "bankCardNumEdittext")).setText(cardNo);
        view(cardInput, "nextButton").performClick();
        settle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void typedNumberShowsGroupedAndEnablesNext() {
        start(null);
        EditText edit = view(cardInput, "bankCardNumEdittext");
        View next = view(cardInput, "nextButton"), large = view(cardInput, "cardNumberLargeTextView");
        assertFalse(next.isEnabled());
        edit.setText(PaymentStub.CARD_USABLE);
        // The usable card's sixteen digits appear in four groups of four, and the large view plus
        // next button turn on only while text is present.
        assertEquals("6222 0202 0000 1234", text(cardInput, "cardNumberLargeTextView"));
        assertTrue(next.isEnabled() && large.getVisibility() == View.VISIBLE);
        edit.setText("");
        assertFalse(next.isEnabled() || large.getVisibility() == View.VISIBLE);
        // A number made only of spaces draws the empty-number toast.
        assertEquals("卡号不能为空!", next("   "));
    }

    @Test
    public void nextChecksTheCardWithTheServer() {
        start(null);
        // Maintenance, a disabled card and an unknown number each produce their own toast, and
        // none of them starts the sign-pay screen.
        assertEquals("当前银行维护中...", next(PaymentStub.CARD_MAINTAIN));
        assertEquals("当前银行卡不可用...", next(PaymentStub.CARD_DISABLED));
        assertEquals("暂不支持该银行卡", next("6200000000000000"));
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        next(PaymentStub.CARD_USABLE);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // A usable card starts SDPSignPayActivity for result with request code 10, passing the
        // card number and its details as string extras; maintain and enable arrive as text such as
        // "false" and "1".
        assertEquals(10, started.requestCode);
        assertEquals(SDPSignPayActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(PaymentStub.CARD_USABLE, started.intent.getStringExtra("cardNo"));
        assertEquals("DR ICBC 工商银行 false 1", String.join(" ", started.intent.getStringExtra("bankCardType"),
                started.intent.getStringExtra("bankCode"), started.intent.getStringExtra("bankName"),
                started.intent.getStringExtra("maintain"), started.intent.getStringExtra("enable")));

        // With the base URL pointed at port 1 the request cannot connect, and the dialog asks to
        // retry.
        serverUnreachable();
        assertEquals("银行卡认证失败，请重试。", next(PaymentStub.CARD_USABLE));
    }

    @Test
    public void supportBankButtonOpensTheBankListAndBackClosesThePayScreen() {
        start(null);
        view(cardInput, "supportBankButton").performClick();
        assertEquals(SDPSupportBankActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        view(cardInput, "backButton").performClick();
        // Back finishes the pay screen and also closes its dialog.
        assertTrue(main.isFinishing() && !cardInput.isShowing());
    }

    @Test
    public void confirmedSignPayShowsSuccessThenFinishesOk() throws InterruptedException {
        start(PaymentStub.CARD_USABLE);
        // A card number supplied by the merchant app disables editing of the field.
        assertFalse(view(cardInput, "bankCardNumEdittext").isEnabled());
        next(PaymentStub.CARD_USABLE);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The sign-pay screen is built from the very intent the main screen started, so it sees
        // the same extras.
        SDPSignPayActivity signPay = Robolectric.buildActivity(SDPSignPayActivity.class, started.intent).setup().get();
        assertEquals("工商银行借记卡\n" + PaymentStub.CARD_USABLE, text(signPay, "cardInfoTextView"));
        view(signPay, "confirmButton").performClick();
        settle();
        assertTrue(signPay.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signPay).getResultCode());

        // Delivering RESULT_OK back to the main screen shows the SuccessDialog.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        Dialog success = ShadowDialog.getLatestDialog();
        assertTrue(success instanceof SuccessDialog && success.isShowing());
        // The dialog closes after a real-time delay, so the test sleeps and then runs the main
        // looper; only after that has the pay screen finished with RESULT_OK.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(success.isShowing());
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());

        // 服务器记得订单已支付：再确认一次被拒，提示服务器的原因
        SDPSignPayActivity again = Robolectric.buildActivity(SDPSignPayActivity.class, started.intent).setup().get();
        view(again, "confirmButton").performClick();
        settle();
        assertEquals("订单已支付", ShadowToast.getTextOfLatestToast());
        // A refused confirmation does not finish the sign-pay screen.
        assertFalse(again.isFinishing());
    }
}
