/*
 * Exercises the SDK's dialogs, adapter and countdown button on a plain host Activity, without the
 * SDK's own screens. The unbind tests go through the PaymentStub server and need settle after each
 * click. The other tests run only on the main looper, except the countdown, whose timer needs real
 * time to pass before the looper runs.
 */
package com.zaltedex.sdpmerchantpaysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltedex.sdpmerchantpaysdk.vo.OrderInfo;
import com.zaltedex.sdpmerchantpaysdk.vo.SDPPayAgreement;
import com.zaltedex.sdpmerchantpaysdk.widget.BankCardAdapter;
import com.zaltedex.sdpmerchantpaysdk.widget.CardUnbindDialog;
import com.zaltedex.sdpmerchantpaysdk.widget.ConfirmDialog;
import com.zaltedex.sdpmerchantpaysdk.widget.LoadingDialog;
import com.zaltedex.sdpmerchantpaysdk.widget.MmsVerifyButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The public widgets other screens and the merchant app build, on a plain host Activity. */
public class WidgetsTest extends PayTestBase {
    /**
     * A new host is built for every test, since JUnit creates one instance per test method.
     */
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    /** Opens the unbind dialog over the given agreements, as the merchant app does. */
    private CardUnbindDialog unbindDialog(SDPPayAgreement... agreements) {
        // A mutable copy is needed because a successful unbind removes rows. The same list goes to
        // both the dialog and OrderInfo, so a removal through OrderInfo changes the list the
        // dialog shows.
        ArrayList<SDPPayAgreement> list = new ArrayList<>(List.of(agreements));
        CardUnbindDialog dialog = new CardUnbindDialog(host, list, new OrderInfo(list));
        dialog.show();
        settle();
        return dialog;
    }

    private void unbindRow(CardUnbindDialog dialog, int position) {
        // Clicks the unbind text in a shown row; row reads ListView children, so position counts
        // only rows on screen.
        view(row(dialog, "cardList", position), "unbing_tv").performClick();
        settle();
    }

    @Test
    public void cardUnbindDialogUnbindsOnTheServerUntilNoCardIsLeft() {
        CardUnbindDialog dialog = unbindDialog(new SDPPayAgreement("AG0001", "ICBC", "DR", "1234", "工商银行"),
                new SDPPayAgreement("AG0002", "CMB", "CR", "9012", "招商银行"));
        View first = row(dialog, "cardList", 0);
        // Row text is the bank name, then the card-type word for DR or CR, then the last four
        // digits in parentheses.
        assertEquals("工商银行借记卡(1234)", text(first, "bankInfoTextView"));
        assertEquals("解绑", text(first, "unbing_tv"));
        assertEquals(resId("bank_icbc", "drawable"), drawableOf(view(first, "bankIconImageView")));
        assertEquals("招商银行信用卡(9012)", text(row(dialog, "cardList", 1), "bankInfoTextView"));

        // After the server unbinds it, the first agreement leaves the list and the second moves up
        // to row 0.
        unbindRow(dialog, 0);
        assertFalse(stub.holdsAgreement("AG0001"));
        assertEquals(1, ((ListView) view(dialog, "cardList")).getChildCount());
        assertEquals("招商银行信用卡(9012)", text(row(dialog, "cardList", 0), "bankInfoTextView"));

        unbindRow(dialog, 0);
        assertFalse(stub.holdsAgreement("AG0002"));
        // With no cards left, the dialog swaps the list for the no-data text.
        assertEquals(View.VISIBLE, view(dialog, "no_data_tv").getVisibility());
        assertEquals(View.GONE, view(dialog, "cardList").getVisibility());

        view(dialog, "closeButton").performClick();
        assertFalse(dialog.isShowing());

        // A dialog opened with no cards shows the list again once updateAgreements gives it a
        // card.
        CardUnbindDialog empty = unbindDialog();
        empty.updateAgreements(new ArrayList<>(List.of(new SDPPayAgreement("AG0003", "ABC", "DR", "5678", "农业银行"))));
        settle();
        assertEquals(View.VISIBLE, view(empty, "cardList").getVisibility());
        assertEquals("农业银行借记卡(5678)", text(row(empty, "cardList", 0), "bankInfoTextView"));
    }

    @Test
    public void refusedUnbindShowsTheServersMessageAndKeepsTheRow() {
        CardUnbindDialog dialog = unbindDialog(new SDPPayAgreement("AG0009", "ABC", "DR", "5678", "农业银行"));
        unbindRow(dialog, 0);
        // The server does not know AG0009, so its errMsg is toasted and the row stays.
        assertEquals("签约协议不存在", ShadowToast.getTextOfLatestToast());
        assertEquals("农业银行借记卡(5678)", text(row(dialog, "cardList", 0), "bankInfoTextView"));
    }

    @Test
    public void confirmDialogButtonsRunTheirOwnListenerThenClose() {
        // Slot 0 keeps the negative listener's which value and slot 1 the positive's; 0 means that
        // listener was never called.
        int[] clicked = new int[2];
        ConfirmDialog dialog = new ConfirmDialog(host).setTitleText("解绑银行卡").setMessage("确定解绑这张卡吗？")
                .setNegativeButton("不解绑", (d, which) -> clicked[0] = which)
                .setPositiveButton("解绑", (d, which) -> clicked[1] = which);
        dialog.show();
        assertEquals("解绑银行卡 确定解绑这张卡吗？ 不解绑 解绑", String.join(" ", text(dialog, "normal_title_tv"),
                text(dialog, "normal_content_tv"), text(dialog, "normal_negative_btn"), text(dialog, "normal_positive_btn")));
        view(dialog, "normal_positive_btn").performClick();
        // The positive click runs only its own listener and dismisses the dialog.
        assertTrue(clicked[0] == 0 && clicked[1] == DialogInterface.BUTTON_POSITIVE && !dialog.isShowing());
        dialog.show();
        view(dialog, "normal_negative_btn").performClick();
        assertTrue(clicked[0] == DialogInterface.BUTTON_NEGATIVE && !dialog.isShowing());

        // Without setters, the dialog falls back to its default title and button texts.
        ConfirmDialog plain = new ConfirmDialog(host);
        plain.show();
        assertEquals("温馨提示 取消 确定", String.join(" ", text(plain, "normal_title_tv"),
                text(plain, "normal_negative_btn"), text(plain, "normal_positive_btn")));
        view(plain, "normal_positive_btn").performClick();
        assertFalse(plain.isShowing());
    }

    @Test
    public void loadingDialogSpinsWhileItShows() {
        LoadingDialog dialog = new LoadingDialog(host).build();
        dialog.show();
        View image = view(dialog, "zaltedex_dialog_loading_progressbar");
        Animation spin = image.getAnimation();
        assertTrue(dialog.isShowing() && spin instanceof RotateAnimation && spin.getRepeatCount() == Animation.INFINITE);
        dialog.dismiss();
        // Dismissing also clears the spin animation from the image.
        assertFalse(dialog.isShowing() || image.getAnimation() != null);
    }

    @Test
    public void bankCardAdapterGreysCardsUnderMaintenanceAlsoInRecycledRows() {
        // Rows are maps keyed bankIcon, bankInfo and mainTain; a mainTain of true greys the row's
        // text.
        BankCardAdapter adapter = new BankCardAdapter(host, List.of(
                Map.of("bankIcon", resId("bank_abc", "drawable"), "bankInfo", "农业银行借记卡(5678)", "mainTain", true),
                Map.of("bankIcon", resId("bank_icbc", "drawable"), "bankInfo", "工商银行借记卡(1234)", "mainTain", false)));
        FrameLayout parent = new FrameLayout(host);
        View row = adapter.getView(0, null, parent);
        TextView info = view(row, "bankInfoTextView");
        assertEquals("农业银行借记卡(5678)", info.getText().toString());
        assertEquals(host.getColor(resId("sdp_text_gray_color", "color")), info.getCurrentTextColor());
        assertEquals(resId("bank_abc", "drawable"), drawableOf(view(row, "bankIconImageView")));

        // Passing the first row as convertView returns that same row, so the second bind must
        // reset the grey text to black and swap the icon.
        assertSame(row, adapter.getView(1, row, parent));
        assertEquals("工商银行借记卡(1234)", info.getText().toString());
        assertEquals(Color.BLACK, info.getCurrentTextColor());
        assertEquals(resId("bank_icbc", "drawable"), drawableOf(view(row, "bankIconImageView")));
    }

    /** Waits for the button's timer, then runs what it posted to the main thread. */
    private static String after(MmsVerifyButton button, long millis) throws InterruptedException {
        // The countdown runs on real time, so the sleep lets a tick come due and idle then runs
        // what it posted.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
        return button.getText().toString();
    }

    @Test
    public void mmsVerifyButtonCountsDownThenEnablesAgain() throws InterruptedException {
        MmsVerifyButton button = new MmsVerifyButton(host);
        button.startCountdown();
        // Half a second after start the label reads 59(s) and the button is disabled; one more
        // second brings 58(s).
        assertEquals("59(s)", after(button, 500));
        assertFalse(button.isEnabled());
        assertEquals("58(s)", after(button, 1000));
        ReflectionHelpers.setField(button, "remainingSeconds", 1); // 跳到最后一秒
        // From one second left, the next tick ends the countdown, restores the send text and
        // enables the button.
        assertEquals("发送验证码", after(button, 1000));
        assertTrue(button.isEnabled());

        button.startCountdown();
        assertEquals("59(s)", after(button, 500));
        // resetCountdown stops the count midway; 1.2 seconds later the send text is back and the
        // button is enabled.
        button.resetCountdown();
        assertEquals("发送验证码", after(button, 1200));
        assertTrue(button.isEnabled());
    }
}
