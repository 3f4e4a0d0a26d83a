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
        
        final TypedArray top = context.obtainStyledAttributes(attrs, AttrResources.Styleable.AspectRatioImageView,
                defStyle, 0);
        
        final int modeFlags = top.getInt(0, 0x00000000);
        
        matchWidth = (modeFlags & 0x00000001) == 0x00000001;
        matchHeight = (modeFlags & 0x00000002) == 0x00000002;
        referenceViewId = top.getResourceId(2, -1);
        widthRatio = top.getFloat(3, 1.0f);
        heightRatio = top.getFloat(1, 1.0f);
        
        top.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int wMode = MeasureSpec.getMode(widthMeasureSpec);
        final int hMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        
        final int padding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();
        
        double refWidth = (MeasureSpec.getSize(widthMeasureSpec) - padding);
        double refHeight = (MeasureSpec.getSize(heightMeasureSpec) - vPadding);

        ViewParent vp = getParent();
        View parent = null;
        
        if (referenceViewId != -1) {
            while (vp != null && vp instanceof View) {
                if (((View)vp).getId() == referenceViewId) {
                    parent = (View)vp;
                    break;
                }
                vp = vp.getParent();
            }
        }
        
        if (widthRatio != 1.0 || heightRatio != 1.0) {
            if (parent != null) {
                ViewGroup.LayoutParams pLp = parent.getLayoutParams();
                if (pLp != null) {
                    double width = pLp.width > 0 ? pLp.width : parent.getMeasuredWidth();
                    width *= widthRatio;
                    width -= padding;
                    
                    double height = pLp.height > 0 ? pLp.height : parent.getMeasuredHeight();
                    height *= heightRatio;
                    height -= vPadding;
                    
                    if (width > 0 && refWidth > width) {
                        refWidth = width;
                    }
                    if (height > 0 && refHeight > height) {
                        refHeight = height;
                    }
                }
            }
        }
        
        Drawable d = getDrawable();
        
        if (d != null) {
            
            if (matchWidth && matchHeight) {
                
                final double w = d.getIntrinsicWidth();
                final double h = d.getIntrinsicHeight();
                
                if (w > 0 && h > 0) {
                    // A dimension with no bound (an unspecified spec) leaves the ratio to the other one
                    double ratio = hMode == MeasureSpec.UNSPECIFIED ? Math.abs(refWidth / w)
                            : wMode == MeasureSpec.UNSPECIFIED ? Math.abs(refHeight / h)
                            : Math.min(Math.abs(refWidth / w), Math.abs(refHeight / h));
                    int outW = (int)(w * ratio + 0.5) + padding;
                    int outH = (int)(h * ratio + 0.5) + vPadding;
                    
                    super.onMeasure(MeasureSpec.makeMeasureSpec(outW, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(outH, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                
            } else if (matchWidth) {
                
                final double w = d.getIntrinsicWidth();
                final double h = d.getIntrinsicHeight();
                
                if (w > 0) {
                    int outH = (int)(h * refWidth / w + 0.5) + vPadding;
                    
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(outH, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                
            } else if (matchHeight) {
                
                final double w = d.getIntrinsicWidth();
                final double h = d.getIntrinsicHeight();
                
                if (h > 0) {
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
