/*
 * Describes a poster layout: canvas width and height, background colours, a watermark, and lists
 * of shape, text and image layers, each placed by its own list of x and y points. Every class here
 * is a plain holder. Setters store values as given and getters return the stored objects, so lists
 * and arrays are shared with the caller rather than copied. Only PosterImageBean and its
 * PointsBean implement Parcelable. The image layer writes its image string, id, points, an
 * AnimationBean and a two-dimensional byte array to a Parcel and reads them back in the same
 * order. The four PointsBean classes have identical fields but are separate types and cannot stand
 * in for one another.
 */
package com.belribex.anycam.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Poster itself does not implement Parcelable, unlike PosterImageBean below.
 */
public class Poster {

    private int color_style;
    private int lock;
    /**
     * Canvas height and the width below are floats stored with no range checks. lock and
     * color_style above are ints whose values this class does not interpret.
     */
    private float canvas_height;
    private PosterWatermarkBean poster_watermark;
    private float canvas_width;
    /**
     * Stored as given by setBackground_color, and getBackground_color returns this same list, so
     * edits made through it change the poster.
     */
    private List<String> background_color;
    private List<PosterShapesBean> poster_shapes;
    private List<PosterTextBean> poster_text;
    private List<PosterImageBean> poster_image;

    public PosterWatermarkBean getPoster_watermark() {
        return poster_watermark;
    }

    public void setPoster_watermark(PosterWatermarkBean poster_watermark) {
        this.poster_watermark = poster_watermark;
    }

    public float getCanvas_width() {
        return canvas_width;
    }

    public void setCanvas_width(float canvas_width) {
        this.canvas_width = canvas_width;
    }

    public float getCanvas_height() {
        return canvas_height;
    }

    public void setCanvas_height(float canvas_height) {
        this.canvas_height = canvas_height;
    }

    public int getLock() {
        return lock;
    }

    public void setLock(int lock) {
        this.lock = lock;
    }

    public int getColor_style() {
        return color_style;
    }

    public void setColor_style(int color_style) {
        this.color_style = color_style;
    }

    public List<String> getBackground_color() {
        return background_color;
    }

    public void setBackground_color(List<String> background_color) {
        this.background_color = background_color;
    }

    public List<PosterShapesBean> getPoster_shapes() {
        return poster_shapes;
    }

    public void setPoster_shapes(List<PosterShapesBean> poster_shapes) {
        this.poster_shapes = poster_shapes;
    }

    public List<PosterTextBean> getPoster_text() {
        return poster_text;
    }

    public void setPoster_text(List<PosterTextBean> poster_text) {
        this.poster_text = poster_text;
    }

    public List<PosterImageBean> getPoster_image() {
        return poster_image;
    }

    public void setPoster_image(List<PosterImageBean> poster_image) {
        this.poster_image = poster_image;
    }


    /**
     * Holds the watermark as an image string, a data id and the points that place it. Unlike the
     * image layer, it has no Parcel support and no AnimationBean.
     */
    public static class PosterWatermarkBean {

        private String image;
        private int data_id;
        private List<PointsBean> points;

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public int getData_id() {
            return data_id;
        }

        public void setData_id(int data_id) {
            this.data_id = data_id;
        }

        public List<PointsBean> getPoints() {
            return points;
        }

        public void setPoints(List<PointsBean> points) {
            this.points = points;
        }

        /**
         * This PointsBean belongs to the watermark alone. The shape, text and image classes each
         * declare their own, and the image layer's version is the only Parcelable one.
         */
        public static class PointsBean {

            private float x;
            private float y;

            public float getX() {
                return x;
            }

            public void setX(float x) {
                this.x = x;
            }

            public float getY() {
                return y;
            }

            public void setY(float y) {
                this.y = y;
            }
        }
    }

    /**
     * One vector shape layer: an svg string, a colour string and alpha, a blur flag with an int
     * radius, and editable and perspective flags, positioned by its own points.
     */
    public static class PosterShapesBean {

        private String color;
        private boolean blur;
        private boolean editable;
        private float alpha;
        /**
         * Stored separately from the blur flag, so a radius can be set while blur is false; this
         * class does not link the two.
         */
        private int blur_radius;
        private boolean perspective;
        private String svg;
        private List<PointsBean> points;

        public String getSvg() {
            return svg;
        }

        public void setSvg(String svg) {
            this.svg = svg;
        }

        public List<PointsBean> getPoints() {
            return points;
        }

        public void setPoints(List<PointsBean> points) {
            this.points = points;
        }

        public boolean isBlur() {
            return blur;
        }

        public void setBlur(boolean blur) {
            this.blur = blur;
        }

        public int getBlur_radius() {
            return blur_radius;
        }

        public void setBlur_radius(int blur_radius) {
            this.blur_radius = blur_radius;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public float getAlpha() {
            return alpha;
        }

        public void setAlpha(float alpha) {
            this.alpha = alpha;
        }

        public boolean isEditable() {
            return editable;
        }

        public void setEditable(boolean editable) {
            this.editable = editable;
        }

        public boolean isPerspective() {
            return perspective;
        }

        public void setPerspective(boolean perspective) {
            this.perspective = perspective;
        }

        /**
         * Same x and y floats as the other point classes, but a distinct type, so a list of
         * PosterShapesBean.PointsBean cannot hold another layer's points.
         */
        public static class PointsBean {

            private float x;
            private float y;

            public float getX() {
                return x;
            }

            public void setX(float x) {
                this.x = x;
            }

            public float getY() {
                return y;
            }

            public void setY(float y) {
                this.y = y;
            }
        }
    }

    /**
     * One text layer with content, font, size bounds, spacing, alignment, colours, stroke and
     * shadow settings. Each field is a plain value or list, stored and returned without validation
     * or clamping.
     */
    public static class PosterTextBean {

        private String text_name;
        private String shadow_color;
        private float shadow_radius;
        private float shadow_dx;
        /**
         * Stored as an int, not a boolean; this class gives no meaning to its values.
         */
        private int shadow_enabled;
        private String text;
        private float shadow_opacity;
        private float shadow_dy;
        /**
         * max_font_size here and min_font_size further down are independent fields. Nothing keeps
         * min at or below max, or font_size between them.
         */
        private float max_font_size;
        private float line_space;
        private String alignment;
        private int text_type;
        private int color_style;
        private String stroke_color;
        private float font_size;
        /**
         * Returned as given by getMax_length; no check against the length of text is made here.
         */
        private int max_length;
        private float label_space;
        private int background_color_style;
        private String font_name;
        private float stroke_size;
        /**
         * A list of strings, unlike stroke_color and shadow_color, which are single strings.
         */
        private List<String> color;
        private List<PointsBean> points;
        private List<String> background_color;

        public int getBackground_color_style() {
            return background_color_style;
        }

        public void setBackground_color_style(int background_color_style) {
            this.background_color_style = background_color_style;
        }

        public int getText_type() {
            return text_type;
        }

        public void setText_type(int text_type) {
            this.text_type = text_type;
        }

        public String getFont_name() {
            return font_name;
        }

        public void setFont_name(String font_name) {
            this.font_name = font_name;
        }

        public float getFont_size() {
            return font_size;
        }

        public void setFont_size(float font_size) {
            this.font_size = font_size;
        }



        public float getMax_font_size() {
            return max_font_size;
        }

        public void setMax_font_size(float max_font_size) {
            this.max_font_size = max_font_size;
        }

        public float getMin_font_size() {
            return min_font_size;
        }

        public void setMin_font_size(float min_font_size) {
            this.min_font_size = min_font_size;
        }

        /**
         * Declared after its accessors. A Java field is visible to the whole class wherever it
         * appears, so the getter and setter above work unchanged.
         */
        private float min_font_size;

        public String getStroke_color() {
            return stroke_color;
        }

        public void setStroke_color(String stroke_color) {
            this.stroke_color = stroke_color;
        }

        public float getStroke_size() {
            return stroke_size;
        }

        public void setStroke_size(float stroke_size) {
            this.stroke_size = stroke_size;
        }

        public int getColor_style() {
            return color_style;
        }

        public void setColor_style(int color_style) {
            this.color_style = color_style;
        }

        public float getLine_space() {
            return line_space;
        }

        public void setLine_space(float line_space) {
            this.line_space = line_space;
        }

        public float getLabel_space() {
            return label_space;
        }

        public void setLabel_space(float label_space) {
            this.label_space = label_space;
        }

        public String getAlignment() {
            return alignment;
        }

        public void setAlignment(String alignment) {
            this.alignment = alignment;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getMax_length() {
            return max_length;
        }

        public void setMax_length(int max_length) {
            this.max_length = max_length;
        }

        public int getShadow_enabled() {
            return shadow_enabled;
        }

        public void setShadow_enabled(int shadow_enabled) {
            this.shadow_enabled = shadow_enabled;
        }

        public float getShadow_radius() {
            return shadow_radius;
        }

        public void setShadow_radius(float shadow_radius) {
            this.shadow_radius = shadow_radius;
        }

        public String getShadow_color() {
            return shadow_color;
        }

        public void setShadow_color(String shadow_color) {
            this.shadow_color = shadow_color;
        }

        public float getShadow_opacity() {
            return shadow_opacity;
        }

        public void setShadow_opacity(float shadow_opacity) {
            this.shadow_opacity = shadow_opacity;
        }

        public float getShadow_dx() {
            return shadow_dx;
        }

        public void setShadow_dx(float shadow_dx) {
            this.shadow_dx = shadow_dx;
        }

        public float getShadow_dy() {
            return shadow_dy;
        }

        public void setShadow_dy(float shadow_dy) {
            this.shadow_dy = shadow_dy;
        }

        public String getText_name() {
            return text_name;
        }

        public void setText_name(String text_name) {
            this.text_name = text_name;
        }

        public List<String> getBackground_color() {
            return background_color;
        }

        public void setBackground_color(List<String> background_color) {
            this.background_color = background_color;
        }

        public List<String> getColor() {
            return color;
        }

        public void setColor(List<String> color) {
            this.color = color;
        }

        public List<PointsBean> getPoints() {
            return points;
        }

        public void setPoints(List<PointsBean> points) {
            this.points = points;
        }

        /**
         * Text-layer points, with the same float x and y as the other point classes but not
         * interchangeable with them.
         */
        public static class PointsBean {

            private float x;
            private float y;

            public float getX() {
                return x;
            }

            public void setX(float x) {
                this.x = x;
            }

            public float getY() {
                return y;
            }

            public void setY(float y) {
                this.y = y;
            }
        }
    }

    /**
     * The only layer type that can go through an Android Parcel. It carries an image string, a
     * data id, points, an optional AnimationBean and rows of raw bytes.
     */
    public static  class PosterImageBean implements Parcelable {

        private String image;
        private AnimationBean animation;
        private int data_id;
        private List<PointsBean> points;
        /**
         * Jagged byte rows, each of its own length. getByteArray returns this same array, not a
         * copy, so changes made through it show here and in the next parcel write.
         */
        private byte[][] byteArray;

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public int getData_id() {
            return data_id;
        }

        public void setData_id(int data_id) {
            this.data_id = data_id;
        }

        public List<PointsBean> getPoints() {
            return points;
        }

        public void setPoints(List<PointsBean> points) {
            this.points = points;
        }

        public AnimationBean getAnimation() {
            return animation;
        }

        public void setAnimation(AnimationBean animation) {
            this.animation = animation;
        }

        public byte[][] getByteArray() {
            return byteArray;
        }

        public void setByteArray(byte[][] byteArray) {
            this.byteArray = byteArray;
        }

        /**
         * Zero again: none of the written values is a file descriptor.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Write order is image, data_id, points, animation, byteArray. The Parcel constructor
            // reads them in that order, so a change to one side must be made on the other.
            dest.writeString(this.image);
            dest.writeInt(this.data_id);
            // Inside this class, PointsBean names the nested Parcelable one, so writeTypedList can
            // call each point's own writeToParcel.
            dest.writeTypedList(this.points);
            // writeParcelable stores the class name before the contents and passes the flags on; a
            // null animation is allowed and reads back as null.
            dest.writeParcelable(this.animation, flags);
            // A null byteArray (never set, or its frames failed to read) is written as -1.
            write2DimArray(byteArray, dest);
        }

        public PosterImageBean() {
        }

        /**
         * Each read must line up with the matching write; one missing or extra read shifts every
         * value after it.
         */
        protected PosterImageBean(Parcel in) {
            this.image = in.readString();
            this.data_id = in.readInt();
            // Uses the nested PointsBean.CREATOR to build each point, giving a new ArrayList of
            // PosterImageBean.PointsBean.
            this.points = in.createTypedArrayList(PointsBean.CREATOR);
            // The class loader of AnimationBean lets the Parcel find that class by the name stored
            // at write time.
            this.animation = in.readParcelable(AnimationBean.class.getClassLoader());
            this.byteArray = read2DimArray(in);
        }

        /**
         * Used by Android to rebuild image layers, and arrays of them, from a Parcel.
         */
        public static final Creator<PosterImageBean> CREATOR = new Creator<PosterImageBean>() {
            @Override
            public PosterImageBean createFromParcel(Parcel source) {
                return new PosterImageBean(source);
            }

            @Override
            public PosterImageBean[] newArray(int size) {
                return new PosterImageBean[size];
            }
        };

        // Each row is written as its length followed by its bytes
        private void write2DimArray(byte[][] arr, Parcel dest) {
            // Null gets the marker -1 so read2DimArray can tell it apart from an empty array,
            // which writes 0 and no rows.
            if (arr == null) {
                dest.writeInt(-1);
                return;
            }
            // Example: {{7, 8}, {9}} goes out as 2, then 2 and the row {7, 8}, then 1 and the row
            // {9}.
            dest.writeInt(arr.length);
            for (byte[] row : arr) {
                // writeByteArray adds its own length before the bytes, so each row's length
                // appears twice: read2DimArray uses the first int to size the row, and
                // readByteArray consumes the second. Rows are expected non-null, since row.length
                // is read first.
                dest.writeInt(row.length);
                dest.writeByteArray(row);
            }
        }

        private byte[][] read2DimArray(Parcel in) {
            // The outer size comes from the first int. An empty array written as 0 reads back as
            // an empty array, and -1 as null.
            int size = in.readInt();
            if (size < 0) {
                return null;
            }
            // Rows start unallocated; each is sized from the next int before its bytes are read.
            byte[][] arr = new byte[size][];
            for (int i = 0; i < arr.length; ++i) {
                arr[i] = new byte[in.readInt()];
                // readByteArray fills the row in place and expects the stored length to match the
                // row's size. The preceding int ensures this for data written by write2DimArray.
                in.readByteArray(arr[i]);
            }
            return arr;
        }

        /**
         * Points for the image layer, and the only point class here that can be parcelled; each
         * point is written as x then y.
         */
        public static class PointsBean implements Parcelable {

            private float x;
            private float y;

            public float getX() {
                return x;
            }

            public void setX(float x) {
                this.x = x;
            }

            public float getY() {
                return y;
            }

            public void setY(float y) {
                this.y = y;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // Two floats in a fixed order; the Parcel constructor below reads x before y to
                // match.
                dest.writeFloat(this.x);
                dest.writeFloat(this.y);
            }

            public PointsBean() {
            }

            protected PointsBean(Parcel in) {
                this.x = in.readFloat();
                this.y = in.readFloat();
            }

            /**
             * createTypedArrayList in PosterImageBean uses this CREATOR to rebuild each point.
             */
            public static final Creator<PointsBean> CREATOR = new Creator<PointsBean>() {
                @Override
                public PointsBean createFromParcel(Parcel source) {
                    return new PointsBean(source);
                }

                @Override
                public PointsBean[] newArray(int size) {
                    return new PointsBean[size];
                }
            };
        }
    }
}
