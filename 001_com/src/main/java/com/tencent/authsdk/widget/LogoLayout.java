/*
 * A horizontal LinearLayout that, when built from code or XML, adds a single ImageView showing the
 * sdk_logo drawable. The image gets the id sdk_logo_image so it can be found by id, and FIT_END
 * scales it to fit while aligning it to the right and bottom.
 */
package com.tencent.authsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tencent.authsdk.util.ResourceLookup;

public class LogoLayout extends LinearLayout {
    public LogoLayout(Context context) {
        this(context, null);
    }

    public LogoLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LogoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupLogo();
    }

    private void setupLogo() {
        setOrientation(HORIZONTAL);

        ImageView logo = new ImageView(getContext());
        logo.setId(ResourceLookup.getResourceId(getContext(),"id","sdk_logo_image"));

        logo.setImageResource(ResourceLookup.getResourceId(getContext(), "drawable", "sdk_logo"));
        logo.setScaleType(ImageView.ScaleType.FIT_END);
        addView(logo);
    }
}
