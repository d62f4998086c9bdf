/*
 * Image view that sizes itself from its drawable's intrinsic aspect ratio. It reads XML attributes
 * for which dimension to derive, an optional ancestor id, and width and height ratios. During
 * measurement it starts from the space the parent offers minus padding. It then may shrink that
 * space to a fraction of a matching ancestor's size. Finally it derives the exact width, height or
 * both from the drawable's proportions.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,
                ViewAttrs.styleable.AspectRatioImageView, defStyle, 0);
        // Attribute indices: 0 adjust flags, 1 parent id, 2 width ratio, 3 height ratio
        adjustWidth = (a.getInt(0, 0) & 1) == 1;
        // The flags are bits, so a value of 3 sets both adjustWidth and adjustHeight, and 0 sets
        // neither.
        adjustHeight = (a.getInt(0, 0) & 2) == 2;
        // -1 means no ancestor is named, and onMeasure then skips the ancestor search.
        parentId = a.getResourceId(1, -1);
        // Both ratios default to 1, and with both at 1 the ancestor cap is skipped.
        widthRatio = a.getFloat(2,
                1f);
        heightRatio = a.getFloat(3,
                1f);
        // Recycling must come after the last read, because the TypedArray cannot be used
        // afterwards.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // The space available for content. In UNSPECIFIED mode the size may be 0, and padding can
        // make this value negative.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = (View)getParent();
            // Walks up the ancestors and stops at the first one whose id matches; if none matches,
            // the limits stay unchanged.
            while (parent != null) {
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        double parentMaxWidth = 0;
                        double parentMaxHeight = 0;
                        // A fixed layout width is used when positive; otherwise the last measured
                        // width is used. For example, a width of 400 with widthRatio 0.5 and
                        // padding 20 gives 180.
                        if (layoutParams.width > 0) {
                            parentMaxWidth = layoutParams.width * widthRatio - paddingWidth;
                        } else {
                            parentMaxWidth = parent.getMeasuredWidth() * widthRatio - paddingWidth;
                        }
                        if (layoutParams.height > 0) {
                            parentMaxHeight = layoutParams.height * heightRatio - paddingHeight;
                        } else {
                            parentMaxHeight = parent.getMeasuredHeight() * heightRatio - paddingHeight;
                        }
                        // Caps only ever lower the limits, and only a positive cap applies.
                        if (parentMaxHeight > 0 && maxHeight > parentMaxHeight) {
                            maxHeight = parentMaxHeight;
                        }
                        if (parentMaxWidth > 0 && maxWidth > parentMaxWidth) {
                            maxWidth = parentMaxWidth;
                        }
                    }
                    break;
                }
                parent = (View) parent.getParent();
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            // Fits the drawable inside maxWidth by maxHeight, keeping its proportions. For
            // example, with limits of 300x200 and a 100x100 drawable, xScale is 3 and yScale is 2,
            // so scale is 2 and the content is 200x200 plus padding.
            if (adjustWidth && adjustHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // abs turns a negative limit, caused by padding larger than the offered size,
                    // into a positive scale.
                    double xScale = Math.abs(maxWidth / intrinsicWidth);
                    double yScale = Math.abs(maxHeight / intrinsicHeight);
                    double scale = Math.min(xScale, yScale);
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    widthSize = (int) (scale * intrinsicWidth + 0.5) + paddingWidth;
                    heightSize = (int) (scale * intrinsicHeight + 0.5) + paddingHeight;
                    widthMode = MeasureSpec.EXACTLY;
                    heightMode = MeasureSpec.EXACTLY;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, widthMode),
                            MeasureSpec.makeMeasureSpec(heightSize, heightMode));
                    return;
                }
            } else if (adjustWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicWidth > 0) {
                    // Bit 1 keeps the offered width and derives the height. For example, a 300
                    // limit and a 200x100 drawable give a height of 150 plus padding.
                    heightSize = (int) ((maxWidth * intrinsicHeight / intrinsicWidth) + 0.5) + paddingHeight;
                    heightMode = MeasureSpec.EXACTLY;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, heightMode));
                    return;
                }
            } else if (adjustHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // Bit 2 keeps the offered height and derives the width from the drawable's
                    // proportions.
                    widthSize = (int) ((maxHeight * intrinsicWidth / intrinsicHeight) + 0.5) + paddingWidth;
                    widthMode = MeasureSpec.EXACTLY;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, widthMode), heightMeasureSpec);
                    return;
                }
            }
        }
        // Reached when there is no drawable, no flag is set, or the needed intrinsic size is not
        // positive (for example, a drawable reporting -1).
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
