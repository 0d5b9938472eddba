/*
 * ListView adapter that shows each CountryCode as one row with its country name and dialing code.
 * Rows are reused through a CountryCodeViewHolder kept as the view's tag, and layout and view ids
 * are resolved by name at runtime through CommonParams.getResourceId. updateCountries swaps the
 * list and triggers a redraw.
 */
package com.evdavan.sdk.ui.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavan.sdk.bean.CountryCode;
import com.evdavan.sdk.common.CommonParams;

import java.util.ArrayList;

public class CountryCodeAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<CountryCode> countries;

    public CountryCodeAdapter(Context context, ArrayList<CountryCode> countries) {
        this.context = context;
        this.countries = countries;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        // There is no null check, unlike AccountListAdapter, so the list passed to the constructor
        // or to updateCountries must not be null.
        return countries.size();
    }

    @Override
    public Object getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable across updateCountries.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CountryCodeViewHolder holder;
        // Inflation and id lookups happen only for a new row; recycled rows reuse the holder from
        // their tag.
        if (convertView == null) {
            convertView = inflater.inflate(CommonParams.getResourceId(context, "lib_item_country_code", "layout"), null);
            holder = new CountryCodeViewHolder();
            holder.nameArea = (RelativeLayout) convertView.findViewById(CommonParams.getResourceId(context, "lib_country_code_item", "id"));
            holder.countryName = (TextView) convertView.findViewById(CommonParams.getResourceId(context, "lib_country", "id"));
            holder.countryCode = (TextView) convertView.findViewById(CommonParams.getResourceId(context, "lib_country_code", "id"));
            convertView.setTag(holder);
        } else {
            holder = (CountryCodeViewHolder) convertView.getTag();
        }

        // Both texts are rewritten on every bind, so a recycled row never keeps the previous
        // country.
        String country = countries.get(position).getCountry();
        String code = countries.get(position).getCode();
        holder.countryName.setText(country);
        holder.countryCode.setText(code);

        return convertView;
    }

    /**
     * 更新Adapter中的ListView显示
     *
     * @param countries 列表内容
     */
    public void updateCountries(ArrayList<CountryCode> countries) {
        // Keeps the given reference, not a copy, and asks the ListView to rebuild its rows.
        this.countries = countries;
        this.notifyDataSetChanged();
    }

    /**
     * 国家列表项的ViewHolder类
     */
    static class CountryCodeViewHolder {
        RelativeLayout nameArea;
        TextView countryName;
        TextView countryCode;
    }
}
