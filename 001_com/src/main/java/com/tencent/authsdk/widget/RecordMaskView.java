/*
 * Draws a bitmap chosen by state, stretched over the view and anchored to its bottom edge.
 * setState stores the state and redraws only when it changes. onDraw maps states 0 and 1 to the
 * initial image, 3 to success and any other value to failure. In state 0 it draws into an
 * offscreen layer, composites a full-view rect with DST_ATOP and then restores the layer.
 */
package com.tencent.authsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.tencent.authsdk.util.ResourceLookup;

public class RecordMaskView extends View {

    private Paint paint;
    private  static String TAG = "RecordMaskView";
    private Bitmap successBitmap, failBitmap;
    // 录制状态，原始状态
    private Bitmap initBitmap;
    private Xfermode xfermode;
    /**
     * The state starts at 0, so calling setState(0) before any other state causes no redraw.
     */
    private int state = 0; // 0、1：初始 ；3：成功 ；其他：失败
    private int windowHeight;

    public RecordMaskView(Context context) {
        this(context, null);
    }

    public RecordMaskView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecordMaskView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // 获取配置
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceLookup.getResourceIds(getContext(), "styleable", "MaskView"));
        int success = a.getResourceId(ResourceLookup.getResourceId(getContext(), "styleable", "MaskView_mask_succ"), -1);
        int fail = a.getResourceId(ResourceLookup.getResourceId(getContext(), "styleable", "MaskView_mask_fail"), -1);
        int init = a.getResourceId(ResourceLookup.getResourceId(getContext(), "styleable", "MaskView_mask_init"), -1);
        a.recycle();

        // 加载背景
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        successBitmap = BitmapFactory.decodeResource(getContext().getResources(), success, options);
        failBitmap = BitmapFactory.decodeResource(getContext().getResources(), fail, options);
        initBitmap = BitmapFactory.decodeResource(getContext().getResources(), init, options);

        // 绘制
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        // Filtering smooths the bitmap when it is scaled to the view size.
        paint.setFilterBitmap(true);
        paint.setColor(Color.BLACK);
        // With the opaque black paint over the whole view, DST_ATOP keeps the bitmap's pixels and
        // fills every pixel the bitmap left transparent with black.
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP);

        windowHeight = context.getResources().getDisplayMetrics().heightPixels;
        Log.d(TAG, "RecordMaskView: windowHeight:" + windowHeight);
    }

    public void setState(int state) {
        // Equal states return early, so repeated calls with the same state cause no redraw.
        if (state == this.state) {
            return;
        }
        this.state = state;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        Bitmap background = null;
        if (this.state == 0 || this.state == 1) {
            // 初始化
            background = initBitmap;
        } else if (this.state == 3) {
            // 成功
            background = successBitmap;
        } else {
            // 失败
            background = failBitmap;
        }

        int bgWidth = background.getWidth();
        int bgHeight = background.getHeight();

        // 缩放 X 宽 Y 高
        float sx = (float) (1.0 * width / bgWidth);
        float sy = (float) (1.0 * height / bgHeight);

        int saveCount = 0;

        // 状态 0 时，先做一个图层
        if (this.state == 0) {
            // saveLayer provides an offscreen buffer, so the DST_ATOP pass composites only against
            // this bitmap and not the view's background; restoreToCount merges the buffer back.
            saveCount = canvas.saveLayer(0, 0, width, height, paint, Canvas.ALL_SAVE_FLAG);
        }

        // 缩放
        canvas.scale(sx, sy, width / 2, height);

        // With a view height of 1600 and a bitmap height of 1000, moveLen is 600, so the bitmap's
        // bottom meets the view's bottom before the bottom-centre scale stretches it. On displays
        // taller than 2010 px the bitmap drops another 150 px.
        int moveLen = height - bgHeight;

        if (windowHeight > 2010) {
            moveLen += 150;
        }

        // 居中绘制图片
        canvas.drawBitmap(background, (width - bgWidth) / 2, moveLen, paint);

        if (this.state == 0) {
            // 设置透明显示
            paint.setXfermode(xfermode);
            // The scale is undone first, so the rect covers the whole view.
            canvas.scale(1 / sx, 1 / sy, width / 2, height);
            canvas.drawRect(0, 0, width, height, paint);
            // Resetting the transfer mode keeps the next onDraw, which reuses this paint for
            // drawBitmap, in normal source-over mode.
            paint.setXfermode(null);

            //结束保存，显示在 Canvas 上
            canvas.restoreToCount(saveCount);
        }
    }

}
