/*
 * Same row layout and recycling scheme as CountryCodeAdapter, but each bind sets only the country
 * name. The code TextView in lib_item_country_code is never touched by this adapter, so it keeps
 * whatever the layout defines. Resources are looked up by name through CommonParams.getResourceId.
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

/**
 * 只显示国家名称的列表适配器
 */
public class CountryNameAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<CountryCode> countries;

    public CountryNameAdapter(Context context, ArrayList<CountryCode> countries) {
        this.context = context;
        this.countries = countries;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        // The list must be non-null; an empty list simply yields no rows.
        return countries.size();
    }

    @Override
    public Object getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CountryNameViewHolder holder;
        if (convertView == null) {
            // Inflates the same layout as CountryCodeAdapter, so the country-code view is present
            // but unused by this adapter.
            convertView = inflater.inflate(CommonParams.getResourceId(context, "lib_item_country_code", "layout"), null);
            holder = new CountryNameViewHolder();
            holder.nameArea = (RelativeLayout) convertView.findViewById(CommonParams.getResourceId(context, "lib_country_code_item", "id"));
            holder.countryName = (TextView) convertView.findViewById(CommonParams.getResourceId(context, "lib_country", "id"));
            convertView.setTag(holder);
        } else {
            holder = (CountryNameViewHolder) convertView.getTag();
        }

        String country = countries.get(position).getCountry();
        String code = countries.get(position).getCode();
        // Only the name is set on each bind.
        holder.countryName.setText(country);

        return convertView;
    }

    /**
     * 更新Adapter中的ListView显示
     *
     * @param countries 列表内容
     */
    public void updateCountries(ArrayList<CountryCode> countries) {
        // Replaces the list reference and asks the ListView to redraw.
        this.countries = countries;
        this.notifyDataSetChanged();
    }

    /**
     * 国家列表项的ViewHolder类
     */
    static class CountryNameViewHolder {
        RelativeLayout nameArea;
        TextView countryName;
    }
}
