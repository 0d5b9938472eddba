package com.evdavan.sdk.floatwindow;

import android.content.Context;

/**
 * Float button settings the game may change before the float button is shown.
 */
public interface FloatViewController {

    void setCanAdsorbMove(boolean canMove);

    boolean getCanAdsorbMove();

    void setDirection(AbstractFloatView.Direction direction);

    void setDirectionY(float directionY);

    void setUseSmallFloatView(boolean isUse);

    void setFloatViewMenuHorizontal(Context context, boolean horizontal);
}
