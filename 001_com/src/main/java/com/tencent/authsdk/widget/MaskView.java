/*
 * Overlay for capturing an ID card. It darkens the area around a crop rectangle, can show a
 * previously captured image inside that rectangle, draws corner brackets and lays a front or back
 * sample card image on top. Nothing is drawn until setCenterRect supplies the rectangle. setType
 * chooses and decodes the sample image, and setPreBitmap decodes the earlier image from a file.
 * The recycle methods free those bitmaps and null the fields, so onDraw then skips them. The
 * ImageView's own drawable is drawn last, on top of everything.
 */
package com.tencent.authsdk.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.tencent.authsdk.util.ScreenUtil;
import com.tencent.authsdk.util.ResourceLookup;

public class MaskView extends ImageView {

    private Paint cropLinePaint;
    private Paint clearPaint;
    private Paint backgroundPaint;
    private Paint bitmapPaint;

    private Context context;
    private int screenWidth;
    private int screenHeight;
    private Rect centerRect = null;
    private int cropLineColor;
    private int cameraBgColor;

    private Bitmap cardBitmap;
    private Bitmap preBitmap;

    /**
     * Only 0 and 1 load a sample image. onDraw uses the type 0 layout for 0 and the other layout
     * for any other value.
     */
    private int type = 0; // 0：身份证正面 1：身份证反面
    private float strokeWidth;

    public MaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;


        // The dark margins in onDraw are bounded by the screen size, not the view size.
        Point screen = ScreenUtil.getScreenSize(this.context);

        screenWidth = screen.x;
        screenHeight = screen.y;


        cameraBgColor = this.getResources().getColor(ResourceLookup.getResourceId(context,"color","sdk_ocr_camera_bg"));
        cropLineColor = this.getResources().getColor(ResourceLookup.getResourceId(context,"color","sdk_blue_bg_color"));

        initPaints();
    }

    /**
     * 设置指示框类型：身份证正面、反面
     *
     * @param type type
     */
    public void setType(int type) {
        // A type other than 0 or 1 keeps the sample bitmap already decoded. No redraw is requested
        // here, so a new sample appears on the next invalidate, for example one from
        // setCenterRect.
        this.type = type;

        // 加载背景
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        if (this.type == 0) {
            cardBitmap = BitmapFactory.decodeResource(getResources(), ResourceLookup.getResourceId(context,"drawable","sdk_idcard_front"), options);
        } else if (this.type == 1) {
            cardBitmap = BitmapFactory.decodeResource(getResources(), ResourceLookup.getResourceId(context,"drawable","sdk_idcard_back"), options);
        }

    }

    public void setPreBitmap(String filePath) {
        // A null or empty path leaves any earlier preBitmap in place. decodeFile returns null for
        // an unreadable file, and onDraw then skips it.
        if (!TextUtils.isEmpty(filePath)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            preBitmap = BitmapFactory.decodeFile(filePath, options);
        }
    }

    public void recyclePreBitmap() {
        if (preBitmap != null && !preBitmap.isRecycled()) {
            // Nulling the field after recycling keeps onDraw from drawing a recycled bitmap.
            preBitmap.recycle();
            preBitmap = null;
        }
    }

    public void setCropLineColor(int color) {
        cropLineColor = color;
        // setColor also sets the alpha from the colour, so the 102 alpha set in initPaints gives
        // way to this colour's own alpha.
        cropLinePaint.setColor(cropLineColor);
    }

    public void recycleCardBitmap() {
        if (cardBitmap != null && !cardBitmap.isRecycled()) {
            cardBitmap.recycle();
            cardBitmap = null;
        }
    }

    private void initPaints() {
        cropLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cropLinePaint.setColor(cropLineColor);
        cropLinePaint.setStrokeWidth(ScreenUtil.dpToPx(context, 5.0F));
        // 102 of 255 makes the corner lines about 40 percent opaque.
        cropLinePaint.setAlpha(102);
        // This is cached so onDraw can inset the corner lines by half the stroke and keep them
        // inside centerRect.
        strokeWidth = cropLinePaint.getStrokeWidth();

        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setColor(Color.WHITE);
        clearPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(cameraBgColor);
        backgroundPaint.setStyle(Paint.Style.FILL);

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setStyle(Paint.Style.FILL);
    }

    public void setCenterRect(Rect centerRect) {
        this.centerRect = centerRect;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without a rectangle nothing is drawn, not even the ImageView content, because
        // super.onDraw is reached only at the end.
        if (centerRect == null) {
            return;
        }
        //1.绘制背景
        canvas.drawRect(0, 0, screenWidth, centerRect.top, backgroundPaint);
        // The four bands cover the areas above, below, left of and right of centerRect and leave
        // the rectangle itself uncovered.
        canvas.drawRect(0, centerRect.bottom + 1, screenWidth, screenHeight, backgroundPaint);
        canvas.drawRect(0, centerRect.top, centerRect.left - 1, centerRect.bottom + 1, backgroundPaint);
        canvas.drawRect(centerRect.right + 1, centerRect.top, screenWidth, centerRect.bottom + 1, backgroundPaint);

        //2.绘制上一个界面的bitmap
        if (preBitmap != null) {
            // save and restore confine the scale or clip below to the earlier image, so the corner
            // lines use plain coordinates.
            canvas.save();

            float sourceHByW = preBitmap.getHeight() * 1.0f / (preBitmap.getWidth() * 1.0f);
            float targetHByW = centerRect.height() * 1.0f / (centerRect.width() * 1.0f);
            // The height-to-width ratios are compared. If they differ by at most 0.2, the image is
            // stretched to fill the rectangle; for example, 1200x750 (0.625) into 800x500 (0.625)
            // scales by 2/3 on each axis. Otherwise the image is drawn unscaled from the canvas
            // origin and clipped, so only the part inside the rectangle shows.
            if (Math.abs(sourceHByW - targetHByW) <= 0.2) {
                float scaleX = centerRect.width() * 1.0f / preBitmap.getWidth();
                float scaleY = centerRect.height() * 1.0f / preBitmap.getHeight();
                // Scaling about the rectangle's top-left corner keeps that corner fixed, so a
                // bitmap drawn there ends exactly at the rectangle's bottom-right.
                canvas.scale(scaleX, scaleY, centerRect.left, centerRect.top);
                canvas.drawBitmap(preBitmap, centerRect.left, centerRect.top, bitmapPaint);
            } else {
                canvas.clipRect(centerRect);
                canvas.drawBitmap(preBitmap, 0, 0, bitmapPaint);
            }
            canvas.restore();
        }

        //3.绘制标识线
        //左上
        canvas.drawLine(centerRect.left, centerRect.top + strokeWidth / 2, centerRect.left + 80,
                centerRect.top + strokeWidth / 2, cropLinePaint);
        // Each corner is two strokes 80 px long. Both are moved half a stroke inward so the stroke
        // lies inside centerRect, and the second stroke starts a full stroke width from the corner
        // so the two do not overlap.
        canvas.drawLine(centerRect.left + strokeWidth / 2, centerRect.top + strokeWidth,
                centerRect.left + strokeWidth / 2, centerRect.top + 80, cropLinePaint);

        //右上
        canvas.drawLine(centerRect.right - 80, centerRect.top + strokeWidth / 2, centerRect.right,
                centerRect.top + strokeWidth / 2, cropLinePaint);
        canvas.drawLine(centerRect.right - strokeWidth / 2, centerRect.top + strokeWidth,
                centerRect.right - strokeWidth / 2, centerRect.top + 80, cropLinePaint);

        //左下
        canvas.drawLine(centerRect.left + strokeWidth / 2, centerRect.bottom - 80,
                centerRect.left + strokeWidth / 2, centerRect.bottom, cropLinePaint);
        canvas.drawLine(centerRect.left + strokeWidth, centerRect.bottom - strokeWidth / 2,
                centerRect.left + 80, centerRect.bottom - strokeWidth / 2, cropLinePaint);

        //右下
        canvas.drawLine(centerRect.right - 80, centerRect.bottom - strokeWidth / 2, centerRect.right,
                centerRect.bottom - strokeWidth / 2, cropLinePaint);
        canvas.drawLine(centerRect.right - strokeWidth / 2, centerRect.bottom - 80,
                centerRect.right - strokeWidth / 2, centerRect.bottom - strokeWidth, cropLinePaint);

        //4.绘制示例bitmap
        if (cardBitmap != null) {
            float width;
            float height;
            float left;
            float top;
            // The sample image box is a fraction of centerRect: type 0 is 33% wide and 60% tall,
            // the other type 20% by 33%. For example, a 900x560 rectangle with type 0 gives a
            // 297x336 box, a top offset of 67.2 and a left offset of 475.2.
            if (this.type == 0) {
                // 身份证正面
                width = (float) (centerRect.width() * 0.33);
                height = (float) (centerRect.height() * 0.60);
                top = centerRect.top + height * 0.20f;
                left = centerRect.left + width * 1.6f;
            } else {
                width = (float) (centerRect.width() * 0.20);
                height = (float) (centerRect.height() * 0.33);
                top = centerRect.top + height * 0.4f;
                left = centerRect.left + width * 0.5f;
            }

            float scaleX = width / cardBitmap.getWidth();
            float scaleY = height / cardBitmap.getHeight();
            canvas.save();

            // The scale pivots on the bitmap's unscaled centre at left/top, so the image grows or
            // shrinks about that point rather than about left/top.
            canvas.scale(scaleX, scaleY, left + cardBitmap.getWidth() / 2, top + cardBitmap.getHeight() / 2);
            canvas.drawBitmap(cardBitmap, left, top, bitmapPaint);
            canvas.restore();
        }

        // This is drawn after the overlay, so the ImageView's drawable, if any, lies on top of it.
        super.onDraw(canvas);
    }

}
