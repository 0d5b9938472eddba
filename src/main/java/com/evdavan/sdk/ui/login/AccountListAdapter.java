/*
 * Supplies the rows of a ListView of saved accounts. Each row is inflated from layout resources
 * looked up by name, and its views are cached in an AccountViewHolder stored as the row's tag. An
 * entry whose isCreateNew is true shows only the add-account text. Other entries show name,
 * nickname, login time and a platform icon, plus a delete button that hands the account to
 * OnAccountDeleteListener. updateAccounts swaps the whole list and makes the ListView redraw.
 */
package com.evdavan.sdk.ui.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.util.AccountIconResolver;
import com.evdavan.sdk.util.ResourceUtil;

import java.util.List;

public class AccountListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    //账号列表
    private List<Account> accounts;
    /**
     * Must be set through setDeleteListener before any delete button is tapped, because the click
     * handler calls it directly.
     */
    private OnAccountDeleteListener deleteListener;

    /**
     * Called with the account found at the row's position at click time. The adapter does not
     * remove the account itself; the listener decides what happens.
     */
    public interface OnAccountDeleteListener {
        /**
         * 删除账号
         *
         * @param account 要删除的账号
         */
        void onAccountDelete(Account account);
    }

    /**
     * 构造函数
     *
     * @param context  上下文
     * @param accounts 账号列表
     */
    public AccountListAdapter(Context context, List<Account> accounts) {
        this.context = context;
        this.accounts = accounts;
        // Built once from the constructor's context and reused for every row.
        inflater = LayoutInflater.from(this.context);
    }

    /**
     * 更新Adapter中的ListView显示
     *
     * @param accounts 账号信息列表
     */
    public void updateAccounts(List<Account> accounts) {
        // Keeps the given list reference rather than a copy. notifyDataSetChanged makes the
        // ListView call getCount and getView again.
        this.accounts = accounts;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null or empty list gives 0; otherwise the size, e.g. three accounts give three rows.
        return (accounts == null) ? 0 : (accounts.size() == 0 ? 0 : accounts.size());
    }

    @Override
    public Object getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final AccountViewHolder holder;
        // Inflates and looks up child views only when the ListView has no recycled row; a recycled
        // row already carries its holder in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "lib_item_myaccount"), null);
            holder = new AccountViewHolder();
            holder.accountArea = (RelativeLayout) convertView.findViewById(ResourceUtil.getViewId(context,
                    "lib_account_item_area"));
            holder.nameText = (TextView) convertView.findViewById(ResourceUtil.getViewId(context,
                    "lib_name"));
            holder.loginTimeText = (TextView) convertView.findViewById(ResourceUtil.getViewId(context,
                    "lib_login_time"));
            holder.nicknameText = (TextView) convertView.findViewById(ResourceUtil.getViewId(context,
                    "lib_login_nickname"));
            holder.deleteButton = (FrameLayout) convertView.findViewById(ResourceUtil.getViewId(context,
                    "lib_delete"));
            holder.platformTip = (ImageView) convertView.findViewById(ResourceUtil.getViewId(context,
                    "lib_platform_tip"));
            holder.addAccountText = (TextView) convertView.findViewById(ResourceUtil.getViewId(context, "lib_account_add"));
            convertView.setTag(holder);
        } else {
            holder = (AccountViewHolder) convertView.getTag();
        }

        // A null entry is not treated as create-new; it goes through the normal branch and is
        // passed on to the CommonParams helpers as is.
        Account account = accounts.get(position);

        // Both visibilities are set in each branch because a recycled row may have shown the other
        // kind of entry before. The early return skips the data binding and the delete listener.
        if (account != null && account.isCreateNew()) {
            holder.accountArea.setVisibility(View.GONE);
            holder.addAccountText.setVisibility(View.VISIBLE);
            return convertView;
        } else {
            holder.accountArea.setVisibility(View.VISIBLE);
            holder.addAccountText.setVisibility(View.GONE);
        }

        CommonParams.showAccountName(holder.nameText, holder.nicknameText, account);

        CommonParams.showLoginTime(holder.loginTimeText, account);

        holder.platformTip.setImageResource(AccountIconResolver.getAccountIconRes(context, account));

        // A new listener replaces the one left from the recycled row's earlier position. It reads
        // accounts.get(position) only when tapped. If updateAccounts swapped the list after
        // binding, the account at that index in the new list is reported.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tracking event is sent before the listener runs.
                EventTracker.getInstance().trackEvent(context, 1, "clickDeleteTokenButton", CommonParams.getEventParams());
                Account deleteAccount = accounts.get(position);
                deleteListener.onAccountDelete(deleteAccount);
            }
        });
        return convertView;
    }

    public void setDeleteListener(OnAccountDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * 账号的ViewHolder类
     */
    static class AccountViewHolder {
        /**
         * accountArea and addAccountText are switched against each other in getView; the other
         * fields are filled only for ordinary accounts.
         */
        RelativeLayout accountArea;
        TextView nameText;
        TextView loginTimeText;
        TextView nicknameText;
        FrameLayout deleteButton;
        ImageView platformTip;
        TextView addAccountText;
    }
}
