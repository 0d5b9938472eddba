/*
 * Holds the float button settings as final fields, built once through the nested Builder. The
 * Builder's type is fixed by its constructor, while the other values start at defaults. Several
 * getters and builder methods are second names for the same field, so callers using either naming
 * reach the same value.
 */
package com.evdavan.sdk.floatwindow;

/**
 * Float button settings: menu type (1 horizontal, 2 vertical, 3 small), side, vertical position
 * as a ratio of the screen height, and whether the icon glides to the nearest edge after a drag.
 */
public final class FloatConfig {

    private final short type;
    private final AbstractFloatView.Direction direction;
    private final float ratio;
    private final boolean adsorb;

    /**
     * Values are copied out of the builder, so changing the builder after build() leaves this
     * config as it was.
     */
    private FloatConfig(Builder builder) {
        this.type = builder.type;
        this.direction = builder.direction;
        this.ratio = builder.ratio;
        this.adsorb = builder.adsorb;
    }

    public short getType() {
        return type;
    }

    /**
     * FloatWindowManager's name for the menu type.
     */
    public short getGravity() {
        return type;
    }

    public AbstractFloatView.Direction getDirection() {
        return direction;
    }

    public float getRatio() {
        return ratio;
    }

    public boolean isAdsorb() {
        return adsorb;
    }

    /**
     * Same flag as isAdsorb.
     */
    public boolean isCanAdsorbMove() {
        return adsorb;
    }

    public static class Builder {
        private final short type;
        /**
         * Left unless set; the ratio defaults to 0, which initScreenInfo treats as "start at the
         * top".
         */
        private AbstractFloatView.Direction direction = AbstractFloatView.Direction.LEFT;
        private float ratio;
        private boolean adsorb;

        public Builder(short type) {
            this.type = type;
        }

        public Builder setDirection(AbstractFloatView.Direction direction) {
            this.direction = direction;
            return this;
        }

        /**
         * Alias of setDirection, like ratio and adsorb below.
         */
        public Builder direction(AbstractFloatView.Direction direction) {
            return setDirection(direction);
        }

        public Builder setDirectionY(float ratio) {
            this.ratio = ratio;
            return this;
        }

        public Builder ratio(float ratio) {
            return setDirectionY(ratio);
        }

        public Builder setCanAdsorbMove(boolean adsorb) {
            this.adsorb = adsorb;
            return this;
        }

        public Builder adsorb(boolean adsorb) {
            return setCanAdsorbMove(adsorb);
        }

        /**
         * Each call returns a new config from the builder's current values.
         */
        public FloatConfig build() {
            return new FloatConfig(this);
        }
    }
}
