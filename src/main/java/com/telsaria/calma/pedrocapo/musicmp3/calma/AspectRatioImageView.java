/*
 * Image view that resizes itself during measure so its drawable keeps its intrinsic aspect ratio.
 * The constructor reads the fit flags, an optional reference-view ID and two ratios from XML
 * attributes. onMeasure subtracts padding from the offered size and may cap it at a fraction of a
 * named ancestor. It then fixes one or both sides from the drawable's proportions and hands the
 * resulting specs to ImageView. Without a drawable, without a fit flag, or with a drawable that
 * has no intrinsic size, the specs pass through unchanged.
 */
package com.telsaria.calma.pedrocapo.musicmp3.calma;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

  /**
   * Set from bit 1 of the fit attribute; fitHeight uses bit 2, so a value of 3 enables both and
   * selects the scale-to-fit branch.
   */
  private final boolean fitWidth;
  private final boolean fitHeight;
  private final int referenceViewId;
  private final double heightRatio;
  private final double widthRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    this.fitWidth = ((a.getInt(R.styleable.AspectRatioImageView_fit, 0)&1) == 1);
    this.fitHeight = ((a.getInt(R.styleable.AspectRatioImageView_fit, 0)&2) == 2);
    // With no reference view the ancestor cap is skipped.
    this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
    this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
    this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
    // The TypedArray must be recycled after the last read, which is why every value is copied into
    // a final field first.
    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    int pW = getPaddingLeft() + getPaddingRight();
    int pH = getPaddingTop() + getPaddingBottom();
    double w = width - pW;
    double h = height - pH;
    double newW, newH;
    // The cap applies only when a ratio differs from 1, so the default 1 by 1 ignores the
    // reference view.
    if (referenceViewId != View.NO_ID && (widthRatio != 1f || heightRatio != 1f)) {
      // limit the available size to a fraction of the referenced ancestor's size
      View ancestor = getParent() instanceof View ? (View)getParent() : null;
      while (ancestor != null && ancestor.getId() != referenceViewId)
        ancestor = ancestor.getParent() instanceof View ? (View)ancestor.getParent() : null;
      if (ancestor != null) {
        ViewGroup.LayoutParams lp = ancestor.getLayoutParams();
        if (lp != null) {
          // A positive layout width is a fixed pixel size, while MATCH_PARENT and WRAP_CONTENT are
          // negative, so the ancestor's last measured width is used instead. Example: width 400,
          // widthRatio 0.5 and padding 20 give rW = 180, so an offered 300 shrinks to 180.
          int ancW = lp.width > 0 ? lp.width : ancestor.getMeasuredWidth();
          double rW = ancW * widthRatio - pW;
          int ancH = lp.height > 0 ? lp.height : ancestor.getMeasuredHeight();
          double rH = ancH * heightRatio - pH;
          // A non-positive limit, as when the ancestor has not been measured yet and reports 0,
          // leaves the offered size alone.
          if (rW > 0.0 && w > rW)
            w = rW;
          if (rH > 0.0 && h > rH)
            h = rH;
        }
      }
    }

    Drawable drawable = getDrawable();
    if (drawable != null) {
      if (fitWidth && fitHeight) {
        double oW = drawable.getIntrinsicWidth(), oH = drawable.getIntrinsicHeight();
        // Drawables without an intrinsic size report -1 and fall through to ImageView's own
        // measuring, as does a spec with both axes UNSPECIFIED, since then nothing bounds the
        // scale.
        if (oW > 0 && oH > 0 && (widthMode != MeasureSpec.UNSPECIFIED || heightMode != MeasureSpec.UNSPECIFIED)) {
          // Taking the smaller ratio keeps both sides within w by h. Example: 300x300 space and a
          // 100x50 drawable give min(3, 6) = 3, so the result is 300x150. An unspecified axis, as
          // in a scroller, bounds nothing.
          double ratio = Math.min(widthMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(w / oW),
              heightMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(h / oH));
          newW = ratio * oW;
          newH = ratio * oH;
          int finalWidth = (int)(newW + 0.5);
          finalWidth += pW;
          int finalHeight = (int)(newH + 0.5);
          finalHeight += pH;
          // Both sides become EXACTLY, replacing even an EXACTLY spec from the parent; adding 0.5
          // before the int cast rounds to the nearest pixel.
          super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
        } else
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      } else if (fitWidth) {
        double rW = drawable.getIntrinsicWidth();
        if (rW > 0) {
          newW = w;
          // The offered width is kept and height follows the drawable's proportions. Example: w
          // 200 and a 100x50 drawable give newH 100, plus vertical padding.
          newH = newW * drawable.getIntrinsicHeight() / rW;
          int finalHeight = (int)(newH + 0.5) + pH;
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
        } else
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      } else if (fitHeight) {
        double rH = drawable.getIntrinsicHeight();
        if (rH > 0) {
          newH = h;
          // Mirror of fitWidth: the height spec passes through and width is derived. Example: h
          // 120 and a 60x90 drawable give newW 80.
          newW = newH * drawable.getIntrinsicWidth() / rH;
          int finalWidth = (int)(newW + 0.5) + pW;
          super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
        } else
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      } else
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } else
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

}
