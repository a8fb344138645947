/*
 * Builds a GradientDrawable from settings gathered on a mutable Builder. Colours given as strings
 * go through parseColor. Sizes are kept in dp until build converts them with the context's
 * density, and build also chooses between gradient and solid fill. apply builds a new drawable and
 * sets it as the view's background.
 */
package com.belribex.anycam;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * Builds shape backgrounds (GradientDrawable) in code: corner radius, solid fill or gradient, and
 * stroke. A colour that does not parse, such as an empty string, is left unset, so the shape
 * simply has no fill, gradient or stroke of that colour.
 */
public final class ShapeBuilder {

    /**
     * Static use only; no instances are made.
     */
    private ShapeBuilder() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Thin wrapper around View.setBackground, used by Builder.apply.
     */
    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * Parses "#RRGGBB" / "#AARRGGBB" or a colour name; null when the text is no colour.
     */
    private static Integer parseColor(String color) {
        if (color == null) {
            return null;
        }
        try {
            // Accepts only what Color.parseColor knows; any other text throws
            // IllegalArgumentException, which maps to null.
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return null;
        } catch (IndexOutOfBoundsException e) {
            // Color.parseColor reads the first character before any check, so "" ends here.
            return null;
        }
    }

    /**
     * Each setter overwrites earlier values and returns the same builder, so calls chain; build
     * can be called repeatedly.
     */
    public static final class Builder {

        /** GradientDrawable.RECTANGLE, OVAL, LINE or RING. */
        public int shape = GradientDrawable.RECTANGLE;

        /** Converts the dp sizes when the drawable is built; without one, 1dp = 1px. */
        private Context context;

        /**
         * A radius of 0 or less leaves the corners square.
         */
        private float radiusDp;

        /**
         * Null means no solid fill.
         */
        private Integer fillColor;

        /**
         * Read only together with gradientColors.
         */
        private GradientDrawable.Orientation orientation;

        /**
         * Non-null only after a gradient whose two colours resolved; it then takes precedence over
         * fillColor.
         */
        private int[] gradientColors;

        /**
         * Drawn only when positive and when strokeColor is set.
         */
        private float strokeDp;

        private Integer strokeColor;

        /**
         * Not public; instances come from ShapeBuilder.builder().
         */
        Builder() {
        }

        public Builder withContext(Context context) {
            this.context = context;
            return this;
        }

        /**
         * Also replaces the context, as stroke does, so the last context given converts all sizes.
         */
        public Builder cornerRadius(Context context, float dp) {
            this.context = context;
            this.radiusDp = dp;
            return this;
        }

        public Builder fillColor(String color) {
            // Text that does not parse resets the fill to none instead of keeping a previous
            // colour.
            this.fillColor = parseColor(color);
            return this;
        }

        public Builder fillColor(int color) {
            this.fillColor = color;
            return this;
        }

        public Builder gradient(GradientDrawable.Orientation orientation, int startColor, int endColor) {
            this.orientation = orientation;
            this.gradientColors = new int[] { startColor, endColor };
            return this;
        }

        /**
         * The gradient is set only when both colours parse.
         */
        public Builder gradient(GradientDrawable.Orientation orientation, String startColor, String endColor) {
            Integer start = parseColor(startColor);
            Integer end = parseColor(endColor);
            // A colour that fails clears any gradient set before and leaves the orientation as it
            // was.
            if (start == null || end == null) {
                this.gradientColors = null;
                return this;
            }
            return gradient(orientation, start, end);
        }

        public Builder stroke(Context context, float dp, String color) {
            this.context = context;
            this.strokeDp = dp;
            // A colour that does not parse turns the stroke off, even when its width is positive.
            this.strokeColor = parseColor(color);
            return this;
        }

        /**
         * A gradient, when set, takes the place of the solid fill.
         */
        public Drawable build() {
            // With density 2.0 a 6dp radius becomes 12px; without a context the same radius stays
            // 6px.
            float density = this.context == null ? 1.0f
                    : this.context.getResources().getDisplayMetrics().density;
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(this.shape);
            if (this.radiusDp > 0) {
                drawable.setCornerRadius(this.radiusDp * density);
            }
            // With a gradient, the fill colour is ignored.
            if (this.gradientColors != null) {
                drawable.setOrientation(this.orientation);
                drawable.setColors(this.gradientColors);
            } else if (this.fillColor != null) {
                drawable.setColor(this.fillColor);
            }
            if (this.strokeColor != null && this.strokeDp > 0) {
                // Rounded to the nearest pixel: 1.5dp at density 2.0 gives 3.0 + 0.5, cast to 3px;
                // 1dp at density 1.5 gives 2px.
                drawable.setStroke((int) (this.strokeDp * density + 0.5f), this.strokeColor);
            }
            return drawable;
        }

        /**
         * Sets the built drawable as the view's background.
         */
        public void apply(View view) {
            // Builds a fresh drawable on each call, so views never share one instance.
            setBackground(view, build());
        }
    }
}
