/*
 * Loading indicator panel that inflates its layout into itself on construction and keeps the
 * spinner and caption views found in it; only the caption can be changed afterwards.
 */
package com.tencent.authsdk.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.authsdk.util.ResourceLookup;

public class LoadingView extends RelativeLayout {

    private LayoutInflater inflater;
    private ProgressBar progressBar;
    private TextView loadingText;

    private Context context;

    public LoadingView(Context context) {
        super(context);
        this.context = context;
        inflater = LayoutInflater.from(context);
        initViews();
    }

    private void initViews() {
        inflater.inflate(ResourceLookup.getResourceId(context, "layout", "sdk_view_loading_dialog"), this);
        progressBar = findViewById(ResourceLookup.getResourceId(context, "id", "loading_view"));
        loadingText = findViewById(ResourceLookup.getResourceId(context, "id", "loading_txt"));
    }

    public void setLoadingText(String text) {
        // A null text is ignored and keeps the current caption, as does a layout in which no
        // caption view was found.
        if (null != loadingText && null != text) {
            loadingText.setText(text);
        }
    }

}
