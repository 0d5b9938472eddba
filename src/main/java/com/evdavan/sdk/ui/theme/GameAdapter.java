/*
 * Supplies one row per Game, showing its name and its icon through ImageLoader's head-image call.
 * Rows come from a layout and child ids that ResourceUtil resolves by name at run time. A recycled
 * convertView is reused as it is and only refilled. A null list reports zero rows, so the widget
 * never asks for an item from it.
 */
package com.evdavan.sdk.ui.theme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.sdk.bean.Game;
import com.evdavan.sdk.net.ImageLoader;
import com.evdavan.sdk.util.ResourceUtil;

import java.util.List;

/**
 * Recently played games of a forum profile: icon and name per game.
 */
public class GameAdapter extends BaseAdapter {

    private final Context context;
    private final List<Game> games;

    public GameAdapter(Context context, List<Game> games) {
        this.context = context;
        this.games = games;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the widget draws no rows instead of failing in getItem.
        return games == null ? 0 : games.size();
    }

    @Override
    public Game getItem(int position) {
        return games.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflate only when no recycled row is offered; a recycled row already has both child
        // views, so the lookups below work either way.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    ResourceUtil.getLayoutId(context, "lib_item_recent_game"), parent, false);
        }
        Game game = getItem(position);
        ImageView icon = (ImageView) convertView.findViewById(ResourceUtil.getId(context, "lib_game_icon"));
        TextView name = (TextView) convertView.findViewById(ResourceUtil.getId(context, "lib_game_name"));
        name.setText(game.getName());
        ImageLoader.getInstance(context).showHeadImage(icon, game.getIcon());
        return convertView;
    }
}
