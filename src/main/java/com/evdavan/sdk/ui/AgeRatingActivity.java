/*
 * Shows an age-rating badge on activities built on BaseActivity. When views are set up it reads
 * the JSON asset, parses it into a RatingInfo, and picks a drawable from the numeric rating.
 * Tapping the badge opens the rating's page URL in a web activity. The badge is visible only while
 * the activity is resumed. Subclasses can turn the badge off through shouldShowAgeRating, which
 * also gates the navigation-bar margin adjustment.
 */
package com.evdavan.sdk.ui;

import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdavan.sdk.EvdavanConfig;
import com.evdavan.sdk.bean.RatingInfo;
import com.evdavan.sdk.net.GsonHelper;
import com.evdavan.sdk.util.AssetUtil;
import com.evdavan.sdk.util.DensityUtil;
import com.evdavan.sdk.util.ResourceUtil;

/**
 * 年龄分级图标
 */
public abstract class AgeRatingActivity extends BaseActivity {
    /**
     * Stays null when the badge is disabled, the asset content is empty or parsing fails, which is
     * why onResume, onPause and adjustMarginForNavBar check it for null.
     */
    protected ImageView ageRatingImage;

    @Override
    protected int getLayoutId() {
        return ResourceUtil.getLayout(this, "lib_activity_base_age_rating");
    }

    @Override
    protected void onInitViews() {
        if (shouldShowAgeRating()) {
            check();
        }
    }

    /**
     * Empty asset content and a parse failure both return without touching any view, so no badge
     * is bound.
     */
    private void check() {
        String content = AssetUtil.readAsset(mContext, "wm_age_rating.json");
        if (!TextUtils.isEmpty(content)) {
            RatingInfo info = null;
            try {
                info = GsonHelper.fromJson(content, RatingInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (info == null) {
                return;
            }
            showAgeRating(info);
        }
    }

    private void showAgeRating(final RatingInfo rating) {
        ageRatingImage = (ImageView) findViewById(ResourceUtil.getId(this, "lib_iv_age_rating"));
        // Ratings other than 8, 12 or 16 leave id at 0.
        int id = 0;
        switch (rating.getRating()) {
            case 8:
                id = ResourceUtil.getDrawableId(this, "lib_age_rating_8");
                break;
            case 12:
                id = ResourceUtil.getDrawableId(this, "lib_age_rating_12");
                break;
            case 16:
                id = ResourceUtil.getDrawableId(this, "lib_age_rating_16");
                break;
            default:
                break;
        }
        ageRatingImage.setImageResource(id);
        ageRatingImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The final rating parameter is captured, so the page URL comes from the info
                // parsed in check.
                mActivity.startActivity(ActivityContainer.getWebIntent(mContext, rating.getPageUrl()));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ageRatingImage != null) {
            ageRatingImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (ageRatingImage != null) {
            ageRatingImage.setVisibility(View.GONE);
        }
    }

    /**
     * Only runs on API 30 (R) and later. The margin is incremented rather than set, so each call
     * adds the navigation bar height again.
     */
    protected void adjustMarginForNavBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && shouldShowAgeRating() && ageRatingImage != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ageRatingImage.getLayoutParams();
            // In landscape the navigation bar sits at the side, so the right margin grows; in
            // portrait it sits at the bottom, so the bottom margin grows.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                params.rightMargin += DensityUtil.getNavBarHeight(mContext);
            } else {
                params.bottomMargin += DensityUtil.getNavBarHeight(mContext);
            }
            ageRatingImage.setLayoutParams(params);
        }
    }

    protected void applyWindowFlags() {
        // Window flags are applied only when the SDK config allows them for this activity.
        if (EvdavanConfig.getInstance().shouldApplyWindowFlags(this)) {
            DensityUtil.applyWindowFlags(getWindow());
        }
    }

    protected boolean shouldShowAgeRating() {
        return true;
    }
}
