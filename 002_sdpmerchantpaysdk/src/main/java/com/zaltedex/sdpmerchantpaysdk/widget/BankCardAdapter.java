/*
 * Fills each row of a bank card list from a list of maps, one map per row. getView inflates the
 * row layout by name only when no recycled view is given, and keeps the found views in a
 * ViewHolder stored as the view's tag. Recycled rows then skip the lookups. Each map must carry
 * "bankIcon" as an Integer drawable id, "bankInfo" as a String and "mainTain" as a Boolean.
 */
package com.zaltedex.sdpmerchantpaysdk.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * 绑定银行卡列表
 */
public final class BankCardAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	/**
	 * Held by reference, so getCount reflects any later change to this list.
	 */
	private List<Map<String, Object>> data;

	public final class ViewHolder {
		public ImageView bankIcon;
		public TextView bankInfo;
	}

	public BankCardAdapter(Context context, List<Map<String, Object>> data) {

		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.data = data;
	}

	@Override
	public final int getCount() {
		// The row count is the map count; an empty list shows no rows.
		return this.data.size();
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
	public final View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		Resources resource = context.getResources();
		// Views and ids are looked up only for a new row; a recycled row reuses the holder set as
		// its tag here.
		if (convertView == null) {
			holder = new ViewHolder();
			int layoutId = resource.getIdentifier(
					"sdp_card_list_item", "layout", context.getPackageName());
			convertView = inflater.inflate(layoutId, null);

			int bankIconImageView = resource.getIdentifier("bankIconImageView",
					"id", context.getPackageName());

			int bankInfoTextView = resource.getIdentifier("bankInfoTextView",
					"id", context.getPackageName());

			holder.bankIcon = (ImageView) convertView
					.findViewById(bankIconImageView);
			holder.bankInfo = (TextView) convertView
					.findViewById(bankInfoTextView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The icon, text and colour are set on every call, because a recycled row still shows the
		// values of the row it was last bound to.
		holder.bankIcon.setBackgroundResource((Integer) data.get(position)
				.get("bankIcon"));
		holder.bankInfo.setText((String) data.get(position).get("bankInfo"));

		// A true "mainTain" greys the text with the package colour "sdp_text_gray_color"; any
		// other row is set back to black so a recycled grey row does not stay grey.
		if ((Boolean) data.get(position).get("mainTain")) {
			int color = resource
					.getColor(resource.getIdentifier("sdp_text_gray_color",
							"color", context.getPackageName()));
			holder.bankInfo.setTextColor(color);
		} else {
			holder.bankInfo.setTextColor(Color.BLACK);
		}

		return convertView;
	}

}
