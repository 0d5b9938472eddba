package com.evdavan.sdk.floatwindow;

import android.content.Context;

import com.evdavan.sdk.CorePlatform;

/**
 * Float icon of menu type 1. The tree holds no horizontal menu windows, so it shows the vertical
 * menu. Also holds the forum switch and the role/server info that customer service pages use.
 */
public class FloatView extends VerticalFloatView {

    /** Forum switch from the server config (bbsSwitch). */
    public static boolean ISENABLECOMMUNITY = false;

    public static final KefuInfo KEFUINFO = new KefuInfo();

    public FloatView(Context context, Direction direction, float ratio, boolean canAdsorbMove,
                     FloatViewListener listener) {
        super(context, direction, ratio, canAdsorbMove, listener);
    }

    public static boolean isShowCommunityMenu() {
        return ISENABLECOMMUNITY;
    }

    /**
     * Menu rows: the account entry, and the forum entry when the forum is on.
     */
    public static int getFloatViewMenuNum() {
        return 1 + (isShowCommunityMenu() ? 1 : 0);
    }

    /**
     * Role and server set by the game (setRoleAndServer); app id and channel come from the
     * stored app info.
     */
    public static class KefuInfo {
        private String roleId;
        private String roleName;
        private int serverId;
        private String serverName;

        public String getRoleId() {
            return roleId;
        }

        public void setRoleId(String roleId) {
            this.roleId = roleId;
        }

        public String getRoleName() {
            return roleName;
        }

        public void setRoleName(String roleName) {
            this.roleName = roleName;
        }

        public int getServerId() {
            return serverId;
        }

        public void setServerId(int serverId) {
            this.serverId = serverId;
        }

        public String getServerName() {
            return serverName;
        }

        public void setServerName(String serverName) {
            this.serverName = serverName;
        }

        public int getAppId() {
            Context context = CorePlatform.getInstance().getContext();
            return context == null ? 0 : CorePlatform.getInstance().getAppId(context);
        }

        public int getChannelId() {
            Context context = CorePlatform.getInstance().getContext();
            return context == null ? 0 : CorePlatform.getInstance().getAppType(context);
        }
    }
}
