/*
 * Adapter that turns the bank row maps from the server's list into rows showing a bank icon, the
 * bank name, and support marks for the DR and CR flags. getView inflates the row layout by
 * resource name and keeps its four views in a ViewHolder stored as the row's tag. When the list
 * recycles a row, those views are reused. The rows are for display only: isEnabled returns false
 * for every position, getItem returns null and getItemId returns 0.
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

import java.util.List;
import java.util.Map;

public final class SupportBankAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Each map is expected to hold bankCode, bankName, isSupportCR and isSupportDR as strings; the
     * list is kept as given, not copied.
     */
    private List<Map<String, String>> items;
    private Context context;

    public SupportBankAdapter(Context context, List<Map<String, String>> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        Resources resources = this.context.getResources();
        ViewHolder holder;

        // A null convertView means no row to reuse, so the views are found once and cached;
        // recycled rows skip the findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            int layoutId = resources.getIdentifier("sdp_support_bank_list_item", "layout", this.context.getPackageName());
            convertView = inflater.inflate(layoutId, null);

            int bankIconId = resources.getIdentifier("bankIconImageView", "id", this.context.getPackageName());
            int bankNameId = resources.getIdentifier("bankNameTextView", "id", this.context.getPackageName());
            int drId = resources.getIdentifier("drCardImageView", "id", this.context.getPackageName());
            int crId = resources.getIdentifier("crCardImageView", "id", this.context.getPackageName());

            holder.bankIconView = (ImageView) convertView.findViewById(bankIconId);
            holder.bankNameView = (TextView) convertView.findViewById(bankNameId);
            holder.drCardView = (ImageView) convertView.findViewById(drId);
            holder.crCardView = (ImageView) convertView.findViewById(crId);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Map<String, String> item = this.items.get(position);
        String bankCode = item.get("bankCode");
        String bankName = item.get("bankName");
        // Boolean.valueOf is true only for "true" in any letter case; any other text, and a
        // missing key, read as false.
        boolean isSupportCR = Boolean.valueOf(item.get("isSupportCR"));
        boolean isSupportDR = Boolean.valueOf(item.get("isSupportDR"));

        // The icon's drawable name comes from the bank code, e.g. code "XYZ" gives bank_xyz;
        // bankCode must be non-null, and a code with no matching drawable yields id 0.
        int resId = resources.getIdentifier(String.format("bank_%s", bankCode.toLowerCase()), "drawable", this.context.getPackageName());
        holder.bankIconView.setBackgroundResource(resId);
        holder.bankNameView.setText(bankName);

        int supportResId = resources.getIdentifier("support", "drawable", this.context.getPackageName());
        int unsupportResId = resources.getIdentifier("unsupport", "drawable", this.context.getPackageName());

        // Each flag sets its own view in both branches, so a recycled row never keeps a mark from
        // the bank it showed before.
        if (isSupportDR) {
            holder.drCardView.setImageResource(supportResId);
        } else {
            holder.drCardView.setImageResource(unsupportResId);
        }

        if (isSupportCR) {
            holder.crCardView.setImageResource(supportResId);
        } else {
            holder.crCardView.setImageResource(unsupportResId);
        }

        return convertView;
    }

    /**
     * Every row reports itself disabled, so the list treats none as clickable or selectable.
     */
    public final boolean isEnabled(int position) {
        return false;
    }

    /**
     * Caches one row's views so that getView finds them only when the row is first inflated.
     */
    public final class ViewHolder {
        public ImageView bankIconView;
        public TextView bankNameView;
        public ImageView drCardView;
        public ImageView crCardView;
    }
}
