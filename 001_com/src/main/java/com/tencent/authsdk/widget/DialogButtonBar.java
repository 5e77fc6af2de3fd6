/*
 * Builds a two-button dialog body by inflating a layout into this RelativeLayout and keeping
 * handles to its title, message and left and right button text views. Both constructors reach
 * initViews, so the setters can be called right after construction; they only pass texts and click
 * listeners through to those views.
 */
package com.tencent.authsdk.widget;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.authsdk.util.ResourceLookup;

public class DialogButtonBar extends RelativeLayout {

    private Context context;
    private TextView title, msg;
    private TextView left, right;
    private LayoutInflater inflater;

    public DialogButtonBar(Context context) {
        this(context, null);
    }

    public DialogButtonBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        inflater = LayoutInflater.from(context);
        initViews();
    }

    private void initViews() {
        // Views are resolved by type and name through ResourceLookup, and the inflated layout is
        // attached to this view as its root.
        inflater.inflate(ResourceLookup.getResourceId(context,"layout","sdk_view_permission_dialog"), this);
        title = findViewById(ResourceLookup.getResourceId(context, "id", "title"));
        msg = findViewById(ResourceLookup.getResourceId(context, "id", "msg"));
        // Lets a message longer than its view be scrolled by touch instead of being cut off.
        msg.setMovementMethod(ScrollingMovementMethod.getInstance());

        left = findViewById(ResourceLookup.getResourceId(context, "id", "left"));
        right = findViewById(ResourceLookup.getResourceId(context, "id", "right"));
    }

    public void setTitleAndMsg(CharSequence titleText, CharSequence msgText) {
        title.setText(titleText);
        msg.setText(msgText);
    }

    public void setButtonTexts(CharSequence leftText, CharSequence rightText) {
        left.setText(leftText);
        right.setText(rightText);
    }

    public void setButtonListeners(OnClickListener leftListener, OnClickListener rightListener) {
        left.setOnClickListener(leftListener);
        right.setOnClickListener(rightListener);
    }

}
