/*
 * Plain ImageView subclass with the constructors for code and for layout inflation; it adds no
 * behavior.
 */
package com.selneno.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image view of the PDF preview, which shows the current page.
 */
public class TouchImageView extends ImageView {

    public TouchImageView(Context context) {
        super(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
