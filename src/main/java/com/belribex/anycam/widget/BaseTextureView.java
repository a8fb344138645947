/*
 * Provides a TextureView whose detach step tolerates a runtime exception whose message mentions
 * detachFromGLContext; the constructors only forward to TextureView.
 */
package com.belribex.anycam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class BaseTextureView extends TextureView {
    public BaseTextureView(Context context) {
        super(context);
    }

    public BaseTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BaseTextureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // Swallows the known "detachFromGLContext" failure; any other error is rethrown.
    @Override
    protected void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
            return;
        } catch (RuntimeException exception) {
            // A null localized message cannot match, so such an exception is rethrown.
            String localizedMessage = exception.getLocalizedMessage();
            if (localizedMessage != null && localizedMessage.contains("detachFromGLContext")) {
                return;
            }
            // Rethrowing keeps unrelated failures visible instead of hiding every RuntimeException
            // raised during detach.
            throw exception;
        }

    }
}
