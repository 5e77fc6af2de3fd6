/*
 * Draws one of two bitmaps taken from styled attributes, a success image or a fail image,
 * stretched to fill the view and anchored to its bottom edge. The constructor decodes both images
 * once and records the display height. setShowSuccess picks which image the next onDraw paints and
 * requests that redraw.
 */
package com.tencent.authsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.tencent.authsdk.util.ResourceLookup;

public class ActionMaskView extends View {

    private Paint maskPaint;
    private Bitmap successBitmap, failBitmap;
    private boolean showSuccess = true;
    private final String TAG = "ActionMaskView";
    private int windowHeight;

    public ActionMaskView(Context context) {
        this(context, null);
    }

    public ActionMaskView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActionMaskView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The styleable array and its entry indexes are looked up by name through ResourceLookup;
        // an attribute left out of the XML yields -1.
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceLookup.getResourceIds(context,"styleable","MaskView"));
        int success = a.getResourceId(ResourceLookup.getResourceId(context,"styleable","MaskView_mask_succ"), -1);
        int fail = a.getResourceId(ResourceLookup.getResourceId(context,"styleable","MaskView_mask_fail"), -1);
        a.recycle();

        // 加载背景
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 stores two bytes per pixel and no alpha, which halves the memory of these
        // view-sized images compared with ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        successBitmap = BitmapFactory.decodeResource(getContext().getResources(), success, options);
        failBitmap = BitmapFactory.decodeResource(getContext().getResources(), fail, options);

        // 绘制
        maskPaint = new Paint();
        maskPaint.setStyle(Paint.Style.STROKE);
        maskPaint.setStrokeWidth(10);
        maskPaint.setColor(Color.BLACK);

        // This is the display height in pixels, not the view height; onDraw compares it with 2010
        // to decide on an extra downward shift.
        windowHeight = context.getResources().getDisplayMetrics().heightPixels;
        Log.d(TAG, "ActionMaskView: windowHeight:" + windowHeight);
    }

    public void setShowSuccess(boolean showSuccess) {
        this.showSuccess = showSuccess;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int width = getWidth();
        int height = getHeight();

        Bitmap background = showSuccess ? successBitmap : failBitmap;

        int bgWidth = background.getWidth();
        int bgHeight = background.getHeight();

        // moveLen puts the bitmap's bottom edge on the view's bottom edge before scaling; for
        // example, a view height of 1800 and a bitmap height of 1200 give 600. On displays taller
        // than 2010 px the bitmap moves another 150 px down.
        int moveLen = height - bgHeight;
        if (windowHeight > 2010) {
            moveLen += 150;
        }

        // The scale pivots on the bottom-centre point, so a horizontally centred, bottom-aligned
        // bitmap stretched by view size over bitmap size covers the view exactly; for example,
        // width 1080 over a bitmap width of 720 scales by 1.5.
        canvas.scale((float) (1.0 * width / bgWidth), (float) (1.0 * height / bgHeight), width / 2, height);
        canvas.drawBitmap(background, (width - bgWidth) / 2, moveLen, maskPaint);

    }



}
