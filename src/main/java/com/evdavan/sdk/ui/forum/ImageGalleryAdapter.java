/*
 * Supplies the rows of an image gallery, reusing row views through a holder stored in each view's
 * tag. Items of type 0 show a thumbnail decoded to about 150x150 and a delete button that reports
 * the row position to the registered listener. Any other item clears both the image and the click
 * listener. Decoded thumbnails are kept in a map keyed by file path for the adapter's lifetime, so
 * a file is decoded once however often its row is rebound.
 */
package com.evdavan.sdk.ui.forum;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.GalleryItem;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.util.BitmapUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.ArrayList;
import java.util.HashMap;

public class ImageGalleryAdapter extends BaseAdapter {
  private Context context;
  private ArrayList<GalleryItem> items;
  /**
   * Holder of whichever row is being bound. It is reassigned on every getView call.
   */
  private GalleryViewHolder holder;

  private OnItemDeleteListener listener;

  /**
   * Because entries are keyed by path, the same file at two positions shares one decoded bitmap.
   */
  private HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

  public ImageGalleryAdapter(Context context, ArrayList<GalleryItem> items) {
    this.context = context;
    this.items = items;
  }

  @Override public int getCount() {
    return items.size();
  }

  @Override public Object getItem(int position) {
    return items.get(position);
  }

  @Override public long getItemId(int position) {
    // The position doubles as the ID, so IDs shift when an item is removed.
    return position;
  }

  @Override public View getView(final int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      int layoutResId = CommonParams.getResId(context, "lib_item_gallery", "layout");
      convertView = LayoutInflater.from(context).inflate(layoutResId, null);
      holder = new GalleryViewHolder();
      ViewInjector.injectViews(holder, convertView);
      convertView.setTag(holder);
    } else {
      holder = (GalleryViewHolder) convertView.getTag();
    }
    String deleteText = CommonParams.getResString(context, "lib_delete");
    holder.deleteButton.setText(deleteText);

    if (items != null) {
      GalleryItem item = items.get(position);
      // Non-type-0 items and null items clear the listener and image, so a recycled view cannot
      // show a stale thumbnail or fire a stale delete.
      if (item != null && item.getType() == 0) {
        // The final position is captured, so a click reports the position the row had when it was
        // bound.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            if (listener != null) {
              listener.onItemDelete(position);
            }
          }
        });

        String filePath = items.get(position).getFilePath();
        if (!bitmapCache.containsKey(filePath)) {
          Bitmap bitmap = BitmapUtil.decodeSampledBitmap(filePath, 150, 150);
          holder.imageView.setImageBitmap(bitmap);
          // A null decode result is stored too, and containsKey then stays true, so a failing path
          // is not decoded again.
          bitmapCache.put(filePath, bitmap);
        } else {
          holder.imageView.setImageBitmap(bitmapCache.get(filePath));
        }
      } else {
        holder.deleteButton.setOnClickListener(null);
        holder.imageView.setImageBitmap(null);
      }
    }

    return convertView;
  }

  public void setOnItemDeleteListener(OnItemDeleteListener listener) {
    this.listener = listener;
  }

  private class GalleryViewHolder {
    @ViewMapping(str_ID = "lib_image", type = "id")
    private ImageView imageView;

    @ViewMapping(str_ID = "lib_delete", type = "id")
    private TextView deleteButton;
  }

  public interface OnItemDeleteListener {
    public void onItemDelete(int position);
  }
}
