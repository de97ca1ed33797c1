/*
 * Binds a list of card agreements to rows with a bank icon, a card title and an unbind label. The
 * icon is found by bank code and the title is built by buildCardTitle. Each row's label starts an
 * UnbindAgreementTask for that row's position, with the order info given at construction.
 * setAgreements swaps the list and asks the list view to redraw.
 */
package com.zaltedex.sdpmerchantpaysdk.widget;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltedex.sdpmerchantpaysdk.vo.OrderInfo;
import com.zaltedex.sdpmerchantpaysdk.vo.SDPPayAgreement;

import java.util.ArrayList;

/**
 * 解绑银行卡列表
 */
public final class BankCardUnbindAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	Context context;
	/**
	 * May be replaced whole through setAgreements; getCount and getView always read the current
	 * list.
	 */
	ArrayList<SDPPayAgreement> agreements;
	OrderInfo orderInfo;
	public final class UnbindViewHolder {
		public ImageView bankIcon;
		public TextView bankInfo;
		public TextView unbindText;
	}

	public BankCardUnbindAdapter(Context context, ArrayList<SDPPayAgreement> agreementList,
			OrderInfo orderInfo) {

		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.agreements = agreementList;
		this.orderInfo = orderInfo;
	}

	/**
	 * notifyDataSetChanged makes the attached list call getCount and getView again with the new
	 * list.
	 */
	public final void setAgreements(ArrayList<SDPPayAgreement> agreements) {
		this.agreements = agreements;
		notifyDataSetChanged();
	}

	@Override
	public final int getCount() {
		return agreements.size();
	}

	@Override
	public final Object getItem(int position) {

		return null;
	}

	@Override
	public final long getItemId(int position) {
		return 0;
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {
		UnbindViewHolder holder = null;
		Resources resource = context.getResources();
		// Row layout and view ids are resolved only for a new row; a recycled row takes its holder
		// from the view tag.
		if (convertView == null) {
			holder = new UnbindViewHolder();
			int layoutId = resource.getIdentifier(
					"sdp_card_unbind_list_item", "layout", context.getPackageName());
			convertView = inflater.inflate(layoutId, null);

			int bankIconImageView = resource.getIdentifier("bankIconImageView",
					"id", context.getPackageName());

			int bankInfoTextView = resource.getIdentifier("bankInfoTextView",
					"id", context.getPackageName());
			int unbingTv = resource.getIdentifier("unbing_tv",
					"id", context.getPackageName());
			holder.bankIcon = (ImageView) convertView
					.findViewById(bankIconImageView);
			holder.bankInfo = (TextView) convertView
					.findViewById(bankInfoTextView);
			holder.unbindText = (TextView) convertView.findViewById(unbingTv);
			convertView.setTag(holder);
		} else {
			holder = (UnbindViewHolder) convertView.getTag();
		}

		// The drawable name is "bank_" plus the lower-cased bank code, so code "ABC" looks for
		// "bank_abc"; if no such drawable exists, getIdentifier gives 0 and the row gets no icon.
		String bankCode = agreements.get(position).getBankCode().toLowerCase();
		String iconName = String.format("bank_%s", bankCode);
		int bankIcon = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
		
		String cardTitle = buildCardTitle(agreements.get(position));
		holder.bankIcon.setBackgroundResource(bankIcon);
		holder.bankInfo.setText(cardTitle);
		holder.unbindText.setText("解绑");
		// The listener is set again on every bind, so a recycled row's label unbinds the position
		// it now shows, not the one it showed before.
		holder.unbindText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UnbindAgreementTask unbindTask = new UnbindAgreementTask(context,
						orderInfo);
				unbindTask.execute(position);
			}
		});
		return convertView;
	}

	/**
	 * Joins bank name, a card-type word and the masked number. "DR" gives the debit-card word and
	 * "CR" the credit-card word; any other type adds nothing. For example, name "B", type "DR" and
	 * mark "1234" give "B借记卡(1234)".
	 */
	static String buildCardTitle(SDPPayAgreement agreement)
	{
        String bankCardType = agreement.getBankCardType();
        String cardNoMark = agreement.getBankCardNoMark();
        String bankName = agreement.getBankName();
        
        String text = "";
        
        if(bankCardType.equals("DR"))
        {
            text = "借记卡";
        }
        else if(bankCardType.equals("CR"))
        {
            text = "信用卡";
        }
        
        text = bankName + text + "(" + cardNoMark + ")";
        return text;
	}
}
