package com.belribex.anycam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.view.View;

import com.belribex.anycam.entity.Poster;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a template's texts; their points and sizes are in template units, times the scale.
 */
public class TextLayer extends View {

    private final List<Poster.PosterTextBean> texts = new ArrayList<>();
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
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
        // TODO(area D): font, colour style, stroke, shadow, alignment, line and label space and font size limits inside points[0..1].
        for (Poster.PosterTextBean bean : this.texts) {
            Poster.PosterTextBean.PointsBean point0 = bean.getPoints().get(0);
            int color = Color.BLACK;
            try {
                if (bean.getColor() != null && !bean.getColor().isEmpty()) {
                    color = Color.parseColor(bean.getColor().get(0));
                }
            } catch (IllegalArgumentException ignored) {
            }
            this.paint.setColor(color);
            this.paint.setTextSize(bean.getFont_size() * this.scale);
            canvas.drawText(bean.getText(), point0.getX() * this.scale,
                    point0.getY() * this.scale - this.paint.ascent(), this.paint);
        }
    }
}
