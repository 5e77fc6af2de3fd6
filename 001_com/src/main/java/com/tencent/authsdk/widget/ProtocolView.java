/*
 * Single-button notice panel: the constructors inflate a layout into this view and find its title,
 * scrollable message and positive button, and the public methods then fill those in. Empty texts
 * are never written, so a view keeps whatever text it last had or the layout's default.
 */
package com.tencent.authsdk.widget;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.authsdk.util.ResourceLookup;

public class ProtocolView extends RelativeLayout {

    private Context context;
    private TextView title, msg;
    private TextView positive;
    private View titleLayout;
    private RelativeLayout extraLayout;
    private LinearLayout msgLayout;
    private LayoutInflater inflater;

    public ProtocolView(Context context) {
        this(context, null);
    }

    public ProtocolView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        inflater = LayoutInflater.from(context);
        initViews();
    }

    private void initViews() {
        inflater.inflate(ResourceLookup.getResourceId(context,"layout","sdk_view_common_dialog"), this);
        titleLayout = findViewById(ResourceLookup.getResourceId(context, "id", "titleLayout"));
        title = findViewById(ResourceLookup.getResourceId(context, "id", "title"));
        msg = findViewById(ResourceLookup.getResourceId(context, "id", "msg"));
        msg.setMovementMethod(ScrollingMovementMethod.getInstance());

        positive = findViewById(ResourceLookup.getResourceId(context, "id", "positive"));
        extraLayout = findViewById(ResourceLookup.getResourceId(context, "id", "extraLayout"));
        msgLayout = findViewById(ResourceLookup.getResourceId(context, "id", "msgLayout"));
    }

    /**
     * isProtocol decides whether the message is shown at all; when false the message is set to
     * GONE and msgText is ignored, while the title is updated either way.
     */
    public void updateContent(boolean isProtocol, CharSequence titleText, CharSequence msgText) {
        if (isProtocol) {
            msg.setVisibility(VISIBLE);
            if (!TextUtils.isEmpty(msgText)) {
                msg.setText(msgText);
            }
        } else {
            msg.setVisibility(GONE);
        }
        if (!TextUtils.isEmpty(titleText)) {
            title.setText(titleText);
        }
    }

    /**
     * Unlike updateContent, always makes the message visible before applying the text.
     */
    public void setMsg(CharSequence msgText) {
        msg.setVisibility(VISIBLE);
        if (!TextUtils.isEmpty(msgText)) {
            msg.setText(msgText);
        }
    }

    /**
     * Caps the message view's height in pixels; text beyond it can be scrolled because of the
     * movement method set in initViews.
     */
    public void setMaxHeight(int maxHeightToTitle){
        msg.setMaxHeight(maxHeightToTitle);
    }

    public void setButton(OnClickListener listener) {
        // A null listener is skipped, so any listener set earlier stays attached.
        if (null != listener) {
            positive.setOnClickListener(listener);
        }
    }

}
