/*
 * Keeps a list of text beans and repaints all of them on every draw, using one shared TextPaint.
 * Each text resets that paint and sets it up again before measuring. For each text, drawText first
 * settles the font size, then computes the first line's baseline, then draws every line in one or
 * two passes (optional stroke, then fill), moving down one line height per line. setScale and
 * addText both call invalidate, so the view redraws after either.
 */
package com.belribex.anycam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.View;

import com.belribex.anycam.entity.Poster;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a template's texts; their points and sizes are in template units, times the scale. Each
 * text sits in the box from points[0] to points[1], its lines centred vertically and aligned
 * left, centre or right; a line too wide for the box shrinks the font, down to min_font_size.
 * Colour styles are those of the poster background: 1 left to right, 2 top to bottom, 3 radial,
 * else the first colour.
 */
public class TextLayer extends View {

    private final List<Poster.PosterTextBean> texts = new ArrayList<>();
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Template units are multiplied by this value; 1 draws them as pixels.
     */
    private float scale = 1.0f;

    public TextLayer(Context context) {
        super(context);
    }

    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }

    public void addText(Poster.PosterTextBean bean) {
        this.texts.add(bean);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Poster.PosterTextBean bean : this.texts) {
            drawText(canvas, bean);
        }
    }

    private void drawText(Canvas canvas, Poster.PosterTextBean bean) {
        float left = bean.getPoints().get(0).getX() * this.scale;
        float top = bean.getPoints().get(0).getY() * this.scale;
        float right = bean.getPoints().get(1).getX() * this.scale;
        float bottom = bean.getPoints().get(1).getY() * this.scale;
        String[] lines = bean.getText().split("\n");
        // The paint is shared by all texts, so reset drops the previous text's alignment, shader,
        // stroke and shadow before anything is measured.
        this.paint.reset();
        this.paint.setAntiAlias(true);
        this.paint.setTypeface(Typeface.create(bean.getFont_name(), Typeface.NORMAL));
        // Letter spacing is in ems, so label_space is divided by the font size. For example,
        // label_space 4 at font_size 40 gives 0.1. A zero font size gives no spacing instead of
        // dividing by zero.
        this.paint.setLetterSpacing(bean.getFont_size() > 0 ? bean.getLabel_space() / bean.getFont_size() : 0);
        float size = bean.getFont_size() * this.scale;
        if (bean.getMax_font_size() > 0) {
            size = Math.min(size, bean.getMax_font_size() * this.scale);
        }
        this.paint.setTextSize(size);
        float widest = 0;
        for (String line : lines) {
            widest = Math.max(widest, this.paint.measureText(line));
        }
        if (widest > right - left) {
            this.paint.setTextSize(Math.max(size * (right - left) / widest, bean.getMin_font_size() * this.scale));
        }

        Paint.FontMetrics metrics = this.paint.getFontMetrics();
        float lineSpace = bean.getLine_space() * this.scale;
        float lineHeight = metrics.descent - metrics.ascent + lineSpace;
        // Centres the whole block, which is n line heights minus the last line space. ascent is
        // negative, so subtracting it moves from the block top down to the first baseline.
        // Example: box 0 to 100, 2 lines, ascent -30, descent 10, space 5: line height 45, block
        // 85, top 7.5, baseline 37.5.
        float baseline = (top + bottom - lines.length * lineHeight + lineSpace) / 2.0f - metrics.ascent;
        float x = left;
        if ("center".equals(bean.getAlignment())) {
            this.paint.setTextAlign(Paint.Align.CENTER);
            x = (left + right) / 2.0f;
        } else if ("right".equals(bean.getAlignment())) {
            this.paint.setTextAlign(Paint.Align.RIGHT);
            x = right;
        }
        Shader shader = createShader(bean.getColor(), bean.getColor_style(), left, top, right, bottom);
        // The fill colour is the first listed colour, or black; it also serves as the stroke
        // fallback.
        int color = parseColor(bean.getColor() != null && !bean.getColor().isEmpty() ? bean.getColor().get(0) : null, Color.BLACK);
        // A stroke is drawn only when it has both a width and a colour.
        boolean stroke = bean.getStroke_size() > 0 && bean.getStroke_color() != null;
        for (String line : lines) {
            // The shadow goes with the first pass only: the stroke when there is one, else the fill.
            setShadow(bean);
            if (stroke) {
                this.paint.setStyle(Paint.Style.STROKE);
                this.paint.setStrokeWidth(bean.getStroke_size() * this.scale);
                this.paint.setShader(null);
                this.paint.setColor(parseColor(bean.getStroke_color(), color));
                canvas.drawText(line, x, baseline, this.paint);
                // The shadow is cleared so that the fill drawn on top of the stroke does not cast
                // a second shadow.
                this.paint.clearShadowLayer();
            }
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(color);
            this.paint.setShader(shader);
            canvas.drawText(line, x, baseline, this.paint);
            // The shader is cleared so that the next line's stroke pass starts without it.
            this.paint.setShader(null);
            baseline += lineHeight;
        }
    }

    private void setShadow(Poster.PosterTextBean bean) {
        if (bean.getShadow_enabled() != 1) {
            this.paint.clearShadowLayer();
            return;
        }
        // A missing or zero opacity means fully opaque, and values above 1 are capped. Example:
        // 0.5 with an opaque colour gives alpha 127.
        float opacity = bean.getShadow_opacity() > 0 ? Math.min(bean.getShadow_opacity(), 1.0f) : 1.0f;
        int shadow = parseColor(bean.getShadow_color(), Color.BLACK);
        // The radius is kept at 0.5 or more, because a radius of 0 removes the shadow layer
        // instead of drawing a sharp shadow.
        this.paint.setShadowLayer(Math.max(bean.getShadow_radius() * this.scale, 0.5f),
                bean.getShadow_dx() * this.scale, bean.getShadow_dy() * this.scale,
                Color.argb((int) (opacity * Color.alpha(shadow)), Color.red(shadow), Color.green(shadow), Color.blue(shadow)));
    }

    private static Shader createShader(List<String> colors, int style, float left, float top, float right, float bottom) {
        // A gradient needs at least two colours; otherwise the fill uses the plain colour.
        if (colors == null || colors.size() < 2 || style < 1 || style > 3) {
            return null;
        }
        int[] values = new int[colors.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = parseColor(colors.get(i), Color.BLACK);
        }
        if (style == 1) {
            return new LinearGradient(left, top, right, top, values, null, Shader.TileMode.CLAMP);
        }
        if (style == 2) {
            return new LinearGradient(left, top, left, bottom, values, null, Shader.TileMode.CLAMP);
        }
        // The radius is half the larger side and at least 1, because RadialGradient rejects a
        // radius that is not positive.
        return new RadialGradient((left + right) / 2.0f, (top + bottom) / 2.0f,
                Math.max(Math.max(right - left, bottom - top) / 2.0f, 1.0f), values, null, Shader.TileMode.CLAMP);
    }

    private static int parseColor(String color, int fallback) {
        try {
            // Colors the parser does not know, and null, fall back to the given colour instead of
            // throwing.
            return color != null ? Color.parseColor(color) : fallback;
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
