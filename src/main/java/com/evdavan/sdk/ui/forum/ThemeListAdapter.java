/*
 * Adapts a list of ChatSessionInfo items to theme rows that show icons, a title, the author's
 * avatar and name, a relative time and two counters. Items are held in an internal copy,
 * optionally preceded by a separate header list when headerEnabled is set, and getCount and
 * getTheme treat the two lists as one sequence. getView inflates a row once per recycled view,
 * caches its child views in a ViewHolder, then binds the item at the mapped position. Times are
 * rendered by formatTime relative to the current clock.
 */
package com.evdavan.sdk.ui.forum;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.sdk.bean.ChatSessionInfo;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.net.ImageLoader;
import com.evdavan.sdk.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ThemeListAdapter<T extends ChatSessionInfo> extends BaseAdapter {
    private Context context;
    /**
     * Header items, kept by reference as passed. They are used only when headerEnabled is true and
     * the list is non-null.
     */
    private List<T> headerThemes;
    /**
     * Owned copy of the items, filled by the constructors and setThemes. Later changes to a
     * caller's list are not seen until setThemes is called again.
     */
    private List<T> themes = new ArrayList<T>();
    private boolean headerEnabled = false;

    public ThemeListAdapter(Context context, List<T> themes) {
        this.context = context;
        this.themes.addAll(themes);
    }

    public ThemeListAdapter(Context context, List<T> themes, List<T> topThemes, boolean flag) {
        this.context = context;
        this.headerEnabled = flag;
        this.headerThemes = topThemes;
        this.themes.addAll(themes);
    }

    public void setThemes(List<T> themes) {
        this.themes.clear();
        this.themes.addAll(themes);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (headerThemes != null && headerEnabled) {
            // Header items count only when enabled; for example, 2 headers and 5 themes give 7
            // rows.
            return headerThemes.size() + themes.size();
        } else {
            return themes.size();
        }
    }

    @Override
    public Object getItem(int position) {
        return getTheme(position);
    }

    public ChatSessionInfo getTheme(int position) {
        if (headerThemes != null && headerEnabled) {
            // With 2 headers, positions 0 and 1 return headers and position 3 returns
            // themes.get(1).
            if (position < headerThemes.size()) {
                return headerThemes.get(position);
            } else {
                return themes.get(position - headerThemes.size());
            }
        }
        return themes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Resolves a resource by name in the app's package; getIdentifier returns 0 when the name is
     * not found.
     */
    private int resIdOf(String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    private int resColorOf(String name, String type) {
        // Looks the colour resource up by name on every call, which getView does once per bound
        // row.
        return context.getResources().getColor(context.getResources().getIdentifier(name, type, context.getPackageName()));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated without a parent and its child views are looked up once. A
        // recycled row reuses the ViewHolder from its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(resIdOf("lib_theme_list_item", "layout"), null);
            holder = new ViewHolder();

            holder.topIcon = (ImageView) convertView.findViewById(resIdOf("topedIcon", "id"));
            holder.essenceIcon = (ImageView) convertView.findViewById(resIdOf("essenceIcon", "id"));;
            holder.hotIcon = (ImageView) convertView.findViewById(resIdOf("hotedIcon", "id"));;
            holder.closedIcon = (ImageView) convertView.findViewById(resIdOf("closedIcon", "id"));;
            holder.titleView = (TextView) convertView.findViewById(resIdOf("lib_theme_title", "id"));
            holder.avatarView = (ImageView) convertView.findViewById(resIdOf("lib_avatarImageView", "id"));
            holder.authorView = (TextView)convertView.findViewById(resIdOf("lib_publishname", "id"));
            holder.timeView = (TextView)convertView.findViewById(resIdOf("lib_publish_time", "id"));
            holder.viewCountView = (TextView) convertView.findViewById(resIdOf("lib_saw_num", "id"));
            holder.commentCountView = (TextView) convertView.findViewById(resIdOf("lib_comment_num", "id"));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ChatSessionInfo theme = getTheme(position);

        // Each flag shows or hides one icon, and the else branch resets it, so a recycled row
        // never keeps an icon from a previous item. isMuted drives topIcon, isBlocked drives
        // hotIcon, isFriend drives essenceIcon and isTop drives closedIcon.
        if (theme.isMuted()) {
            holder.topIcon.setVisibility(View.VISIBLE);;
        } else {
            holder.topIcon.setVisibility(View.GONE);
        }
        if (theme.isBlocked()) {
            holder.hotIcon.setVisibility(View.VISIBLE);
        } else {
            holder.hotIcon.setVisibility(View.GONE);
        }
        if (theme.isFriend()) {
            holder.essenceIcon.setVisibility(View.VISIBLE);
        } else {
            holder.essenceIcon.setVisibility(View.GONE);
        }
        if (theme.isTop()) {
            holder.closedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.closedIcon.setVisibility(View.GONE);
        }
        // Stores the bound item on the row under the lib_tag_key id, separate from the ViewHolder
        // tag.
        convertView.setTag(CommonParams.getResourceId(context, "lib_tag_key", "id"), theme);
        // The two counters show getUnreadCount and getLevel as plain numbers.
        holder.viewCountView.setText(theme.getUnreadCount() + "");
        holder.commentCountView.setText(theme.getLevel() + "");
        // With no avatar URL the image view is hidden, so a recycled row does not keep another
        // item's picture.
        if (!StringUtils.isEmptyValue(theme.getAvatarUrl())){
            // 复用的item可能之前被隐藏了头像
            holder.avatarView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance(context).showHeadImage(holder.avatarView, theme.getAvatarUrl());
        }else {
            holder.avatarView.setVisibility(View.GONE);
        }

        holder.authorView.setText(theme.getTitle());
        holder.timeView.setText(formatTime(theme.getTimestamp()));
        holder.titleView.setText(theme.getLastText());

        // Only priority 1 uses the highlight colour. Every other value gets the normal colour,
        // which also resets recycled rows.
        if (theme.getPriority() == 1) {
            int color = resColorOf("lib_title_highlight", "color");
            holder.titleView.setTextColor(color);
        } else {
            int color = resColorOf("lib_title_not_highlight", "color");
            holder.titleView.setTextColor(color);
        }
        return convertView;
    }

    private static String formatTime(long timeStamp) {
        // Delta from now in milliseconds. A future timestamp gives a negative delta and falls into
        // the first branch. Units are truncated, so 90 minutes gives 1 hour and 47 hours gives 1
        // day.
        long delta = System.currentTimeMillis() - timeStamp;
        if (delta < TimeUnit.MINUTES.toMillis(1)) {
            return "刚刚";
        } else if (delta < TimeUnit.HOURS.toMillis(1)) {
            return TimeUnit.MILLISECONDS.toMinutes(delta) + "分钟前";
        } else if (delta < TimeUnit.DAYS.toMillis(1)) {
            return TimeUnit.MILLISECONDS.toHours(delta) + "小时前";
        } else if (delta < TimeUnit.DAYS.toMillis(30)) {
            return TimeUnit.MILLISECONDS.toDays(delta) + "天前";
        } else {
            // From 30 days on, the absolute date is shown as yyyy-MM-dd in the device's default
            // time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            return formatter.format(new Date(timeStamp));
        }
    }

    /**
     * Caches a row's child views so getView skips findViewById on recycled rows.
     */
    static class ViewHolder {
        private ImageView topIcon;
        private ImageView essenceIcon;
        private ImageView hotIcon;
        private ImageView closedIcon;
        private TextView titleView;
        private ImageView avatarView;
        private TextView authorView;
        private TextView timeView;
        private TextView viewCountView;
        private TextView commentCountView;
    }

    /**
     * Changes what getCount and getTheme return, but does not call notifyDataSetChanged itself.
     */
    public void setHeaderEnabled(boolean flag) {
        this.headerEnabled = flag;
    }

    public boolean isHeaderEnabled() {
        return this.headerEnabled;
    }

}
