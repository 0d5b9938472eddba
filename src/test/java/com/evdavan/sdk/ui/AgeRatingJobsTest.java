/*
 * Checks the age-rating badge of the login screen, which comes from the asset wm_age_rating.json.
 * The LaidAsset shadow intercepts AssetUtil.readAsset: when laid is set, it answers that asset
 * name with content (null for no asset); any other name, or laid unset, goes through a reflector
 * to the real method. badge() starts the game's login once, keeps the recorded intent, and builds
 * a new ActivityLogin from it for each content, returning its badge view. The shipped asset gives
 * the rating-12 drawable and a click that opens the rating page; supplied JSON chooses
 * lib_age_rating_<rating>; no asset hides the badge.
 */
package com.evdavan.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.evdavan.sdk.JobTestBase;
import com.evdavan.sdk.ui.login.ActivityLogin;
import com.evdavan.sdk.util.AssetUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/** The age-rating badge of the login screens, from the asset wm_age_rating.json. */
@Config(shadows = AgeRatingJobsTest.LaidAsset.class)
public class AgeRatingJobsTest extends JobTestBase {

    /** Lets a test lay other content for the rating asset (null: none); the shipped asset otherwise. */
    @Implements(AssetUtil.class)
    public static class LaidAsset {
        static boolean laid;
        static String content;

        @Implementation
        protected static String readAsset(Context context, String name) {
            // Only the rating asset is replaced, so other assets the screen reads still come from
            // the real AssetUtil.
            return laid && "wm_age_rating.json".equals(name) ? content
                    : reflector(Shipped.class).readAsset(context, name);
        }

        @ForType(AssetUtil.class)
        interface Shipped {
            @Static
            @Direct
            String readAsset(Context context, String name);
        }
    }

    /**
     * getNextStartedActivity hands out each intent once, so the login intent is kept to rebuild
     * the screen for every content.
     */
    private Intent loginScreen;

    @After
    public void shippedAssetAgain() {
        LaidAsset.laid = false;
    }

    private int id(String name, String type) {
        // Looks a resource up by name and type; a name that does not exist gives 0.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** The game's first login screen (the terms page) with this asset content, and its badge. */
    private ImageView badge(boolean laid, String content) throws Exception {
        LaidAsset.laid = laid;
        LaidAsset.content = content;
        // Only the first call starts the login flow; later calls reuse the kept intent.
        if (loginScreen == null) {
            platform.loginForGame(game, code -> { }, false);
            waitForStart();
            loginScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // A fresh activity each time, so the screen reads the asset again with the current
        // content.
        Activity screen = Robolectric.buildActivity(ActivityLogin.class, loginScreen).setup().get();
        idle();
        return screen.findViewById(id("lib_iv_age_rating", "id"));
    }

    @Test
    public void loginScreenShowsTheRatingBadgeThatOpensItsPage() throws Exception {
        ImageView shipped = badge(false, null);
        assertEquals(View.VISIBLE, shipped.getVisibility());
        assertEquals(id("lib_age_rating_12", "drawable"), shadowOf(shipped.getDrawable()).getCreatedFromResId());

        shipped.performClick();
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityContainer.class.getName(), page.getComponent().getClassName());
        assertEquals("https://user.gamesdk.example/ageRating", page.getStringExtra("extra_url_to_load"));

        for (int rating : new int[]{8, 16}) {
            // pageUrl is given so the JSON is complete; only the drawable is checked for these
            // ratings.
            ImageView badge = badge(true, "{\"rating\": " + rating + ", \"pageUrl\": \"https://x.example/r\"}");
            assertEquals(id("lib_age_rating_" + rating, "drawable"), shadowOf(badge.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void noAssetNoBadge() throws Exception {
        ImageView badge = badge(true, null);
        assertEquals(View.GONE, badge.getVisibility());
        // With no asset the badge is hidden and has no click listener.
        assertFalse(badge.hasOnClickListeners());
    }
}
