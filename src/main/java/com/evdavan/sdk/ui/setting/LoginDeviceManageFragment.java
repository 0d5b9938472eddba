/*
 * Lists the devices currently signed in to the current account. onInitData takes an initial list
 * from the "onLineDevice" argument, and onInitView shows it at once through a DeviceListAdapter
 * and a count text. loadDevices then fetches the list from the server and, on success, replaces
 * both the count and the adapter data.
 */
package com.evdavan.sdk.ui.setting;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.OnlineDevice;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.net.NetworkRequest;
import com.evdavan.sdk.net.RequestManager;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.util.ViewInjector;

import java.util.ArrayList;
import java.util.List;

public class LoginDeviceManageFragment extends BaseFragment {

    /**
     * Starts as the argument list and is replaced by the server result; both places that build the
     * count text read its size.
     */
    private List<OnlineDevice> devices;

    @ViewMapping(str_ID = "lib_login_device_manage_list_view")
    private ListView deviceListView;
    @ViewMapping(str_ID = "lib_login_device_account_textview")
    private TextView accountText;

    /**
     * Created once in setupDeviceList; loadDevices pushes new data into it rather than creating
     * another adapter.
     */
    private DeviceListAdapter adapter;

    private Account account;

    @Override
    protected void onInitData() {
        super.onInitData();
        account = mCorePlatform.getCurrentAccount(mContext);
        if (getArguments() != null) {
            devices = getArguments().getParcelableArrayList("onLineDevice");
        }
    }

    @Override
    protected View onInitView(View view) {
        view = mActivity.getLayoutInflater().inflate(
                getResId("lib_fragment_login_device_manage", "layout"), null);
        ViewInjector.injectViews(this, view);
        // The adapter must exist before loadDevices, whose callback calls adapter.setDevices.
        setupDeviceList();
        loadDevices(account);
        return view;
    }


    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("SettingFragment_Login_Device_Manage"));
        // Closing from the title finishes the whole activity instead of stepping back.
        mTitleLayout.setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishActivity();
            }
        });
    }

    /**
     * setup登录list
     */
    private void setupDeviceList() {

        // Calls devices.size(), so the "onLineDevice" argument must be present. The text is the
        // number between two localized parts: 3 devices gives part one, then "3", then part two.
        accountText.setText(
                CommonParams.getLocalizedString(mContext, "lib_device_online_1")
                        + devices.size()
                        + CommonParams.getLocalizedString(mContext, "lib_device_online_2")
        );

        adapter = new DeviceListAdapter(mContext, account, devices);
        deviceListView.setAdapter(adapter);
    }

    private void loadDevices(final Account account) {
        NetworkRequest request = new NetworkRequest.Builder()
                .setResultCallback(new RequestManager.SimpleResponseCallback() {
                    @Override
                    public void onSuccess(StandardBaseResult result) {
                        super.onSuccess(result);
                        // The server result replaces the argument list, and the count text and the
                        // adapter are then refreshed from that same list.
                        devices = (ArrayList<OnlineDevice>) result.getResult();
                        accountText.setText(
                                CommonParams.getLocalizedString(mContext, "lib_device_online_1")
                                        + devices.size()
                                        + CommonParams.getLocalizedString(mContext, "lib_device_online_2")
                        );
                        adapter.setDevices(devices);
                    }
                })
                .setExecuteCallback(new RequestManager.ExecuteCallback() {
                    @Override
                    public StandardBaseResult onExecuteEvdavanNetworkInterface() {
                        // Requests the devices for the account that was passed into loadDevices.
                        return new ApiClient(mContext)
                                .getOnlineDevices(account);
                    }
                })
                .build();
        RequestManager.getInstance().request(mContext, request);
    }
}
