/*
 * Checks SDPSupportBankActivity against the PaymentStub server. While the list request runs, a
 * LoadingDialog shows. The returned banks then fill supportBankList, with an icon plus a debit
 * mark and a credit mark on each row. Other tests cover leaving before the reply, a refused
 * merchant and an unreachable server.
 */
package com.zaltedex.sdpmerchantpaysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.zaltedex.sdpmerchantpaysdk.ui.SDPSupportBankActivity;
import com.zaltedex.sdpmerchantpaysdk.widget.LoadingDialog;

import stubs.pay.PaymentStub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SupportBankActivityTest extends PayTestBase {

    private SDPSupportBankActivity open() {
        SDPSupportBankActivity activity = Robolectric.buildActivity(SDPSupportBankActivity.class).setup().get();
        settle();
        return activity;
    }

    /**
     * Gives the resource a row's mark image was created from, for comparison with the support and
     * unsupport drawables.
     */
    private static int mark(View row, String name) {
        return shadowOf(((ImageView) view(row, name)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsTheServersBanksWhileTheLoadingDialogShowsThenBackCloses() {
        SDPSupportBankActivity activity = Robolectric.buildActivity(SDPSupportBankActivity.class).setup().get();
        // Before settle the request is still queued, so the loading dialog is the latest dialog
        // and is still showing.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog && loading.isShowing());
        settle();
        assertFalse(loading.isShowing());

        // The server's reply yields three rows; row 1 has a supported debit mark and an
        // unsupported credit mark, and row 0 supports credit.
        assertEquals(3, ((ListView) view(activity, "supportBankList")).getChildCount());
        int support = resId("support", "drawable"), unsupport = resId("unsupport", "drawable");
        View abc = row(activity, "supportBankList", 1);
        assertEquals("农业银行", text(abc, "bankNameTextView"));
        assertEquals(resId("bank_abc", "drawable"), drawableOf(view(abc, "bankIconImageView")));
        assertEquals(support, mark(abc, "drCardImageView"));
        assertEquals(unsupport, mark(abc, "crCardImageView"));
        View icbc = row(activity, "supportBankList", 0);
        assertEquals("工商银行", text(icbc, "bankNameTextView"));
        assertEquals(support, mark(icbc, "crCardImageView"));

        view(activity, "backButton").performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingWhileTheListLoadsDropsTheTaskAndItsDialog() {
        ActivityController<SDPSupportBankActivity> screen = Robolectric.buildActivity(SDPSupportBankActivity.class).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        ListView list = view(screen.get(), "supportBankList");
        // The screen is destroyed before the queued request runs. The loading dialog is already
        // gone, and after settle the list still has no adapter, so the late reply is not applied.
        screen.pause().stop().destroy();
        assertFalse(loading.isShowing());
        settle();
        assertNull(list.getAdapter());
    }

    @Test
    public void showsTheServersMessageWhenItRefuses() {
        // Reopening the session with merchant number 000000000 makes the server refuse, and its
        // message is toasted.
        MerchantSession.getInstance().open("000000000", PaymentStub.SESSION_TOKEN, "ICBC");
        open();
        assertEquals("商户不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerAsksToRetry() {
        serverUnreachable();
        open();
        assertEquals("支持银行列表获取失败，请重试。", ShadowToast.getTextOfLatestToast());
    }
}
