// Stand-in for Geetest's OneLogin SDK: the look of its auth page. The stand-in shows no page, so the
// settings are taken and not used.
package com.geetest.onelogin.config;

import android.graphics.Typeface;

/**
 * Each Builder setter drops its arguments and returns the same builder, and build returns an empty
 * config, so requestToken gets none of the layout, text or privacy-checkbox settings, including
 * the checkbox's starting checked state, that the SDK applies to its auth page.
 */
public class OneLoginThemeConfig {

    public static class Builder {

        public Builder setDialogTheme(boolean isDialog, int width, int height, int x, int y, boolean isBottom,
                                      boolean isWebViewDialogTheme) {
            return this;
        }

        public Builder setAuthBGImgPath(String imgPath) {
            return this;
        }

        public Builder setAuthNavReturnImgView(String imgPath, int width, int height, boolean hidden, int offsetX,
                                               int offsetY) {
            return this;
        }

        public Builder setLogoImgView(String imgPath, int width, int height, boolean hidden, int offsetY,
                                      int offsetYBottom, int offsetX) {
            return this;
        }

        public Builder setSlogan(boolean hidden) {
            return this;
        }

        public Builder setNumberView(int color, int size, int offsetY, int offsetYBottom, int offsetX) {
            return this;
        }

        public Builder setSwitchView(String text, int color, int size, boolean hidden, int offsetY, int offsetYBottom,
                                     int offsetX) {
            return this;
        }

        public Builder setLogBtnLayout(String imgPath, String uncheckedImgPath, int width, int height, int offsetY,
                                       int offsetYBottom, int offsetX) {
            return this;
        }

        public Builder setLogBtnTextView(String text, int color, int size) {
            return this;
        }

        public Builder setLogBtnLoadingView(String imgPath, int width, int height, int offsetRight) {
            return this;
        }

        public Builder setPrivacyLayout(int width, int offsetY, int offsetYBottom, int offsetX, boolean isUseNormal) {
            return this;
        }

        public Builder setPrivacyUnCheckedToastText(String text) {
            return this;
        }

        public Builder setPrivacyClauseView(int baseColor, int clauseColor, int size) {
            return this;
        }

        public Builder setPrivacyClauseViewTypeface(Typeface baseTypeface, Typeface clauseTypeface) {
            return this;
        }

        public Builder setPrivacyClauseTextStrings(String... texts) {
            return this;
        }

        public Builder setPrivacyAddFrenchQuotes(boolean add) {
            return this;
        }

        public Builder setPrivacyTextGravity(int gravity) {
            return this;
        }

        public Builder setPrivacyLineSpacing(float add, float multiplier) {
            return this;
        }

        public Builder setPrivacyCheckBox(String uncheckedImgPath, String checkedImgPath, boolean checked, int width,
                                          int height) {
            return this;
        }

        public OneLoginThemeConfig build() {
            return new OneLoginThemeConfig();
        }
    }
}
