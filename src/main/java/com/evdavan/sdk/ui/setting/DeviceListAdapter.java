/*
 * Backs a ListView of devices logged in to an account, showing an icon by OS type, the device name
 * and either a force-offline button or an offline label. Row 0 is treated as the viewing device:
 * its name gets a "your device" suffix and it shows neither button nor label. Tapping the button
 * on another row tracks an event and sends a force-offline request through RequestManager. On
 * success, OfflineDeviceCallback marks the matching device offline in the same list and redraws.
 */
package com.evdavan.sdk.ui.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.OnlineDevice;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.net.NetworkRequest;
import com.evdavan.sdk.net.RequestManager;
import com.evdavan.sdk.util.ResourceUtil;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter {

    // 登录设备列表
    private List<OnlineDevice> devices;
    private Context context;

    /**
     * The account sent with every force-offline request; it is fixed at construction.
     */
    private Account account;

    public DeviceListAdapter(Context context, Account account, List<OnlineDevice> devices) {
        this.context = context;
        this.account = account;
        this.devices = devices;
    }

    /**
     * Keeps the given list reference rather than a copy (null gives zero rows) and redraws;
     * OfflineDeviceCallback later sets flags on this same list.
     */
    public void setDevices(List<OnlineDevice> devices) {
        this.devices = devices;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return devices == null ? 0 : devices.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position; getView reads devices directly.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when the list is replaced.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final OnlineDevice device = devices.get(position);
        ViewHolder viewHolder;
        // Rows are recycled: the layout is inflated and its ViewHolder bound by ViewInjector only
        // for a new row, and later rows reuse the holder from the tag, so every field shown must
        // be reset below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    ResourceUtil.getLayoutId(context, "lib_item_login_device_list"), null);
            viewHolder = new ViewHolder();
            ViewInjector.injectViews(viewHolder, convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.offlineButton.setText(ResourceUtil.getString(context, "lib_force_offline"));
        // OS type 2 shows the Android drawable, 1 the iOS one, 4 the PC one, and any other value a
        // generic icon.
        if (device.getOsType() == 2) {
            viewHolder.deviceImage.setBackgroundResource(ResourceUtil.getDrawableId(context,
                    "lib_manage_login_device_android"));
        } else if (device.getOsType() == 1) {
            viewHolder.deviceImage.setBackgroundResource(ResourceUtil.getDrawableId(context,
                    "lib_manage_login_device_ios"));
        } else if (device.getOsType() == 4) {
            viewHolder.deviceImage.setBackgroundResource(ResourceUtil.getDrawableId(context,
                    "lib_manage_login_device_pc"));
        } else {
            viewHolder.deviceImage.setBackgroundResource(ResourceUtil.getDrawableId(context,
                    "lib_other_device"));
        }
        // Position 0 never gets an active offline button, whatever its offline flag says.
        if (position > 0) {
            viewHolder.descriptionText.setText(device.getDeviceName());
             // The listener is set on every bind, replacing one left by a recycled row, so a tap
             // acts on this row's device.
             viewHolder.offlineButton.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     EventTracker.getInstance().trackTypedEvent(context, 1, "clickDeleteDeviceButton",
                             CommonParams.getBaseEventParams(context));
                     offlineDevice(context, device);
                 }
             });
            // INVISIBLE rather than GONE keeps the hidden view's space, so rows keep the same
            // layout in either state.
            if (device.isOffline()) {
                viewHolder.offlineText.setVisibility(View.VISIBLE);
                viewHolder.offlineButton.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.offlineText.setVisibility(View.INVISIBLE);
                viewHolder.offlineButton.setVisibility(View.VISIBLE);
            }
        } else {
            viewHolder.descriptionText.setText(device.getDeviceName()
                    + " " + ResourceUtil.getString(context, "lib_device_your_device"));
            viewHolder.offlineText.setVisibility(View.INVISIBLE);
            // Both views are hidden explicitly because a recycled row may still show them.
            viewHolder.offlineButton.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    private class ViewHolder {
        /**
         * ViewInjector fills these fields from the layout ids named in ViewMapping.
         */
        @ViewMapping(str_ID = "lib_login_device_image_view")
        private ImageView deviceImage;
        @ViewMapping(str_ID = "lib_login_device_description_text_view")
        private TextView descriptionText;
        @ViewMapping(str_ID = "lib_device_off_line_text_view")
        private TextView offlineText;
        @ViewMapping(str_ID = "lib_force_device_to_off_line")
        private Button offlineButton;
    }

    /**
     * The URL comes from a string resource, the request runs forceDeviceOffline with the adapter's
     * account and this device id, and the result goes to OfflineDeviceCallback.
     */
    private void offlineDevice(final Context context, final OnlineDevice device) {
        NetworkRequest request = new NetworkRequest.Builder()
                .setUrl(CommonParams.getResString(this.context, "lib_device_offlining_device"))
                .setResultCallback(new OfflineDeviceCallback(context, device))
                .setExecuteCallback(new RequestManager.ExecuteCallback() {
                    @Override
                    public StandardBaseResult onExecuteEvdavanNetworkInterface() {
                        return new ApiClient(DeviceListAdapter.this.context).forceDeviceOffline(
                                account, device.getDeviceId());
                    }
                }).build();
        RequestManager.getInstance().request(context, request);
    }

    private class OfflineDeviceCallback extends RequestManager.SimpleResponseCallback {

        private final Context context;
        private final OnlineDevice device;

        private OfflineDeviceCallback(Context context, OnlineDevice device) {
            this.context = context;
            this.device = device;
        }

        @Override
        public void onSuccess(StandardBaseResult result) {
            // After the inherited handling, only local state changes: a toast and the offline
            // flag; the list is not reloaded from the server.
            super.onSuccess(result);
            ToastUtil.showToast(context, CommonParams.getResString(context, "lib_device_offline_device_success"));
            // Matches by device id, so it still works if setDevices has replaced the objects; it
            // stops at the first match and does not redraw when none matches.
            for (OnlineDevice dv : devices) {
                if (dv.getDeviceId().equals(device.getDeviceId())) {
                    dv.setOffline(true);
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }
}
