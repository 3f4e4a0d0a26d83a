/*
 * Sizes an ImageView so its drawable keeps its own aspect ratio, scaled to the width, the height
 * or both of the space offered, as chosen by a bit-flag attribute. The constructor reads the
 * flags, an optional ancestor id and two ratios once into final fields. onMeasure builds a content
 * box from the spec sizes minus padding, may shrink it to a fraction of the named ancestor's size,
 * then scales the drawable's intrinsic size into it and passes exact specs to ImageView. With no
 * drawable or no usable intrinsic size, the specs pass through unchanged.
 */
package com.dordevo.urdutafsir;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);
        
        // Bit 0x1 turns on width matching and bit 0x2 height matching, so 3 sets both and the
        // default 0 sets neither, leaving ImageView's own measuring.
        final int modeFlags = attributes.getInt(R.styleable.AspectRatioImageView_aspectMode, 0);
        
        matchWidth = (modeFlags & 0x00000001) == 0x00000001;
        matchHeight = (modeFlags & 0x00000002) == 0x00000002;
        // Searched for in onMeasure among this view's ancestors only; NO_ID skips the search.
        referenceViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int wMode = MeasureSpec.getMode(widthMeasureSpec);
        final int hMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        
        final int padding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();
        
        // Box in content pixels; it goes negative when padding exceeds the spec size.
        double refWidth = widthSpecSize - padding;
        double refHeight = heightSpecSize - vPadding;

        ViewParent ancestor = getParent();
        View referenceView = null;
        
        // Climbs the parent chain until it meets a View with the wanted id or reaches a parent
        // that is not a View.
        if (referenceViewId != View.NO_ID) {
            while (ancestor != null && ancestor instanceof View) {
                if (((View)ancestor).getId() == referenceViewId) {
                    referenceView = (View)ancestor;
                    break;
                }
                ancestor = ancestor.getParent();
            }
        }
        
        // With both ratios at their default of 1.0 the ancestor is ignored, even if found.
        if (widthRatio != 1.0 || heightRatio != 1.0) {
            if (referenceView != null) {
                ViewGroup.LayoutParams referenceParams = referenceView.getLayoutParams();
                if (referenceParams != null) {
                    // A positive layout width is a fixed size; MATCH_PARENT, WRAP_CONTENT or zero
                    // fall back to the ancestor's last measured width. Example: ancestor 400 px,
                    // widthRatio 0.5, padding 20 gives 180.
                    double width = referenceParams.width > 0 ? referenceParams.width : referenceView.getMeasuredWidth();
                    width *= widthRatio;
                    width -= padding;
                    
                    double height = referenceParams.height > 0 ? referenceParams.height : referenceView.getMeasuredHeight();
                    height *= heightRatio;
                    height -= vPadding;
                    
                    // The ancestor can only shrink the box: a spec width of 300 less 20 padding
                    // gives 280, which a cap of 180 lowers to 180, while a cap of 500, zero or
                    // less is ignored.
                    if (width > 0 && refWidth > width) {
                        refWidth = width;
                    }
                    if (height > 0 && refHeight > height) {
                        refHeight = height;
                    }
                }
            }
        }
        
        Drawable drawable = getDrawable();
        
        if (drawable != null) {
            
            if (matchWidth && matchHeight) {
                
                final double w = drawable.getIntrinsicWidth();
                final double h = drawable.getIntrinsicHeight();
                
                // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables with no natural
                // size, which falls back to ImageView's measuring.
                if (w > 0 && h > 0) {
                    // A dimension with no bound (an unspecified spec) leaves the ratio to the other one
                    double ratio = hMode == MeasureSpec.UNSPECIFIED ? Math.abs(refWidth / w)
                            : wMode == MeasureSpec.UNSPECIFIED ? Math.abs(refHeight / h)
                            : Math.min(Math.abs(refWidth / w), Math.abs(refHeight / h));
                    // Example: a 300 x 200 box and a 100 x 50 drawable give scales 3 and 4; the
                    // smaller, 3, yields 300 x 150 plus padding. Adding 0.5 before the int cast
                    // rounds to nearest.
                    int outW = (int)(w * ratio + 0.5) + padding;
                    int outH = (int)(h * ratio + 0.5) + vPadding;
                    
                    super.onMeasure(MeasureSpec.makeMeasureSpec(outW, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(outH, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                
            } else if (matchWidth) {
                
                final double w = drawable.getIntrinsicWidth();
                final double h = drawable.getIntrinsicHeight();
                
                if (w > 0) {
                    // Width spec is kept and height follows from it: a 300 px content width and a
                    // 200 x 100 drawable give 150 plus vertical padding.
                    int outH = (int)(h * refWidth / w + 0.5) + vPadding;
                    
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(outH, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                
            } else if (matchHeight) {
                
                final double w = drawable.getIntrinsicWidth();
                final double h = drawable.getIntrinsicHeight();
                
                if (h > 0) {
                    // Height spec is kept and width follows from it: a 100 px content height and a
                    // 200 x 100 drawable give 200 plus horizontal padding.
                    int outW = (int)(w * refHeight / h + 0.5) + padding;
                    
                    super.onMeasure(MeasureSpec.makeMeasureSpec(outW, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            
            
        } else {
            
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        
    }

}
