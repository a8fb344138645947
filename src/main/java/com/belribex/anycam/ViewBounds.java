/*
 * Computes a descendant view's bounds in an ancestor's coordinates, applying each intermediate
 * offset, scroll and view transform, and rounds the result to whole pixels. A Matrix and a RectF
 * are reused per thread, so repeated calls on a thread allocate nothing after the first.
 */
package com.belribex.anycam;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public final class ViewBounds {
  private static final ThreadLocal<Matrix> matrixCache = new ThreadLocal<>();
  private static final ThreadLocal<RectF> rectFCache = new ThreadLocal<>();

  private static void mapRectToGroup(ViewGroup ancestor, View view, Rect rect) {
    Matrix matrix = matrixCache.get();
    if (matrix == null) {
      matrix = new Matrix();
      matrixCache.set(matrix);
    } else {
      matrix.reset();
    }
    accumulateMatrix(ancestor, view, matrix);
    RectF rectF = rectFCache.get();
    if (rectF == null) {
      rectF = new RectF();
      rectFCache.set(rectF);
    }
    rectF.set(rect);
    matrix.mapRect(rectF);
    // Adding 0.5 before truncating rounds each edge, so 10.6 becomes 11.
    rect.set((int) (rectF.left + 0.5F), (int) (rectF.top + 0.5F), (int) (rectF.right + 0.5F), (int) (rectF.bottom + 0.5F));
  }

  public static void getDescendantRect(ViewGroup parent, View descendant, Rect out) {
    out.set(0, 0, descendant.getWidth(), descendant.getHeight());
    mapRectToGroup(parent, descendant, out);
  }

  /**
   * Recurses up to the ancestor first, so the matrix is built from the outside in: each
   * intermediate parent's position and transform, minus its scroll, then the child's own. The
   * ancestor's own scroll is not subtracted.
   */
  private static void accumulateMatrix(ViewParent parent, View child, Matrix matrix) {
    ViewParent p = child.getParent();
    if ((p instanceof View)) {
      if (p != parent) {
        View vp = (View) p;
        accumulateMatrix(parent, vp, matrix);
        matrix.preTranslate(-vp.getScrollX(), -vp.getScrollY());
      }
    }
    matrix.preTranslate(child.getLeft(), child.getTop());
    if (!child.getMatrix().isIdentity()) {
      matrix.preConcat(child.getMatrix());
    }
  }
}
