/*
 * Lists the user's bound card agreements in a themed dialog so each one can be unbound. show
 * inflates the layout and either attaches a BankCardUnbindAdapter or shows a no-data text when the
 * list is null or empty. It then registers the dialog as the session's cardListDialog.
 * updateAgreements later swaps the list in place through the same adapter.
 */
package com.zaltedex.sdpmerchantpaysdk.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltedex.sdpmerchantpaysdk.MerchantSession;
import com.zaltedex.sdpmerchantpaysdk.vo.OrderInfo;
import com.zaltedex.sdpmerchantpaysdk.vo.SDPPayAgreement;

import java.util.ArrayList;

public final class CardUnbindDialog extends Dialog {

	private Context context ;
	private ListView cardList;
	private BankCardUnbindAdapter adapter;
	private Resources resources ;
	private ArrayList<SDPPayAgreement> agreements;
	private TextView noDataText;
	private OrderInfo orderInfo;
	/**
	 * The theme "SDPDialogTheme" is looked up by name. The fields are set after the private
	 * constructor runs, and show relies on them.
	 */
	public CardUnbindDialog(@NonNull Context context,ArrayList<SDPPayAgreement> agreements,OrderInfo orderInfo) {
		this(context, context.getResources().getIdentifier("SDPDialogTheme",
				"style", context.getPackageName()));
		this.agreements = agreements;
		this.context = context;
		this.resources = context.getResources();
		this.orderInfo = orderInfo;
	}
	private CardUnbindDialog(@NonNull Context context, int themeResId) {
		super(context, themeResId);
	}

	@Override
	public final void show() {
		// Inflates the layout and finds the views on every call, so each show rebuilds the
		// content.
		LayoutInflater inflater = LayoutInflater.from(context);
		int listLayoutId = resources.getIdentifier(
				"sdp_dialog_card_unbind_list", "layout", context.getPackageName());
		View dialogView = inflater.inflate(listLayoutId, null);
		setContentView(dialogView);

		// 关闭按钮监听
		ImageButton close = (ImageButton) dialogView.findViewById(resources
				.getIdentifier("closeButton", "id", context.getPackageName()));
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		cardList = (ListView) dialogView.findViewById(resources.getIdentifier(
				"cardList", "id", context.getPackageName()));
		
		noDataText = (TextView) dialogView.findViewById(resources.getIdentifier(
				"no_data_tv", "id", context.getPackageName()));
		
		// A null list and an empty list are treated alike: the list is hidden and the no-data text
		// is shown.
		if(agreements != null && agreements.size()>0){
			cardList.setVisibility(View.VISIBLE);
			noDataText.setVisibility(View.GONE);
			adapter = new BankCardUnbindAdapter(context, agreements, orderInfo);
			cardList.setAdapter(adapter);
		}else{
			noDataText.setVisibility(View.VISIBLE);
			cardList.setVisibility(View.GONE);
		}
		// Registered before showing, so other session code can find and check this dialog while it
		// is up.
		MerchantSession.getInstance().cardListDialog = this;
		super.show();
	}
	
	/**
	 * Call only after show(), which sets cardList and noDataText. The adapter is made here if
	 * show() had an empty list.
	 */
	public final void updateAgreements(ArrayList<SDPPayAgreement> agreements){
		// With no agreements the existing adapter keeps its old list but is hidden behind the
		// no-data text.
		if(agreements != null && agreements.size()>0){
			cardList.setVisibility(View.VISIBLE);
			noDataText.setVisibility(View.GONE);
			if(adapter == null){
				adapter = new BankCardUnbindAdapter(context, agreements, orderInfo);
				cardList.setAdapter(adapter);
			}
			// This also runs right after the adapter is created, and it makes the list redraw with
			// the new agreements.
			adapter.setAgreements(agreements);
		}else{
			noDataText.setVisibility(View.VISIBLE);
			cardList.setVisibility(View.GONE);
		}
	}

}
