/*
 * Draws one line of text that fills with a progress color from left to right over time. start
 * posts progressRunnable on the view's queue; each tick lowers the remaining time, turns it into a
 * 0 to 1 progress, and setProgress converts that into clipWidth and asks for a redraw. onDraw
 * paints the text into an offscreen bitmap and recolors its first clipWidth pixels. With letter
 * spacing set, characters are measured and drawn one by one from the charBounds filled by
 * measureChars; otherwise the text is handled as a whole.
 */
package com.tencent.authsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.tencent.authsdk.util.ResourceLookup;

public class SongTextView extends View {
    private Paint paint;
    private PorterDuffXfermode xfermode;
    private Paint.FontMetrics fontMetrics;
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    /**
     * Rebuilt on each draw from clipWidth; marks the part of the text that takes the progress
     * color.
     */
    private RectF clipRect;

    // 总流逝时间
    private int totalDuration;

    private int delay;

    // 每次间隔时间
    private int interval;

    private OnFinishListener finishListener;

    // 剩余时间
    private int remainingTime;

    private int backgroundColor = Color.WHITE;

    private int progressColor = Color.RED;

    private int textSize = 16;
    private int letterSpacing = 0;

    private String text = "";
    private String displayText = "";

    // 进度字体颜色变化的字的索引
    private int charIndex = 0;

    // 进度字体的宽度
    private float clipWidth = 0f;
    // 字体一共的宽度
    private float textWidth;
    // 字体的高度
    private float textHeight;

    /**
     * True when the letter_spacing attribute is non-zero; selects per-character measuring and
     * drawing.
     */
    private boolean letterSpaced = false;
    // 各个字符的起始位置和高度
    private int[][] charBounds;
    // 字符个数
    private int charCount;

    /**
     * Example: total 3000 ms, interval 100 ms: the first tick leaves 2900 ms and sets progress
     * 100/3000, about 0.033; the thirtieth reaches 0, sets progress 1, calls the listener and
     * stops reposting. A total of zero goes straight to full progress, so the division is never
     * reached.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            remainingTime -= interval;// 剩余时间
            float progress;
            if (remainingTime <= 0) {
                progress = 1f;
            } else {
                progress = (float) (totalDuration - remainingTime) / (float) totalDuration;// 进度
            }
            setProgress(progress);

            if (remainingTime <= 0) {
                // 当剩余时间用完时 调用结束动画的回调
                if (null != finishListener) {
                    finishListener.onFinish();
                }
            } else {
                // 循环调用
                postDelayed(progressRunnable, interval);
            }
        }
    };

    public SongTextView(Context context) {
        this(context, null);
    }

    public SongTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SongTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);// 为了让ondraw被执行

        // The styleable array and each attribute index are resolved by name through
        // ResourceLookup; the defaults are 16 px text, white base color, red progress color and no
        // spacing.
        TypedArray ty = context.obtainStyledAttributes(attrs, ResourceLookup.getResourceIds(context, "styleable", "SongTextView"), defStyleAttr, 0);

        textSize = ty.getDimensionPixelSize(ResourceLookup.getResourceId(context, "styleable", "SongTextView_sdk_text_size"), 16);
        backgroundColor = ty.getColor(ResourceLookup.getResourceId(context, "styleable", "SongTextView_background_color"), Color.WHITE);
        progressColor = ty.getColor(ResourceLookup.getResourceId(context, "styleable", "SongTextView_progress_color"), Color.RED);
        letterSpacing = ty.getDimensionPixelSize(ResourceLookup.getResourceId(context, "styleable", "SongTextView_letter_spacing"), 0);

        if (letterSpacing == 0) {
            letterSpaced = false;
        } else {
            letterSpaced = true;
        }

        ty.recycle();

        initPaint();
    }

    /**
     * Resets the paint to plain text in the base color; textHeight is the distance from the font's
     * ascent line to its descent line.
     */
    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        paint.setColor(backgroundColor);
        paint.setTextSize(textSize);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setXfermode(null);
        paint.setTextAlign(Paint.Align.LEFT);
        fontMetrics = paint.getFontMetrics();
        textHeight = fontMetrics.descent + Math.abs(fontMetrics.ascent);
    }

    /**
     * 初始化离屏位图、画布和进度区域
     */
    private void initBitmap() {
        bitmap = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(bitmap);
        clipRect = new RectF(0f, 0f, clipWidth, getMeasuredHeight());
    }

    public void setText(String text) {
        this.text = text;
        charIndex = 0;
        displayText = text;
        if (letterSpaced) {
            measureChars(text);
        } else {
            textWidth = paint.measureText(this.text);
        }
        // Sets the size at once for a draw before the next layout pass, and asks for that pass,
        // in which onMeasure adds the padding to the text size.
        setMeasuredDimension((int) Math.ceil(textWidth), (int) Math.ceil(textHeight));
        requestLayout();
        invalidate();
    }

    /**
     * The first tick runs after delaimillis and later ones every intervalMillis; the listener is
     * called once, on the tick where the remaining time reaches zero or below.
     */
    public void start(int delaimillis, int intervalMillis, int totalDuration, OnFinishListener finishListener) {
        this.remainingTime = totalDuration;
        this.delay = delaimillis;
        this.interval = intervalMillis;
        this.totalDuration = totalDuration;
        this.finishListener = finishListener;
        postDelayed(progressRunnable, delay);
    }


    public void stop() {
        if (null != progressRunnable) {
            // getHandler is null while the view is detached, and then no callback is removed.
            Handler handler = getHandler();
            if (null != handler) {
                handler.removeCallbacks(progressRunnable);
            }
        }
    }

    public interface OnFinishListener {
        void onFinish();
    }

    private void setProgress(float progress) {
        clipWidth = progress * textWidth;
        if (clipWidth > textWidth) {
            clipWidth = textWidth;
        } else if (clipWidth < 0) {
            clipWidth = 0f;
        }

        // 根据当前颜色变化的距离对应的字符
        for (int i = charCount - 1; i > 0; i--) {
            int offset = charBounds[i][0] - charBounds[0][0];
            if (clipWidth >= offset) {
                charIndex = i;
                break;
            }
        }

        // 用原文中的字符替换当前索引处的字符
        if (charIndex >= 0 && displayText.length() > 0) {
            String before = displayText.substring(0, charIndex);
            String after = displayText.substring(charIndex + 1, displayText.length());
            char ch = text.charAt(charIndex);
            displayText = before + ch + after;
        }
        // 如果控件在主线程则用view.invalidate()来做重绘界面，
        // 如果控件在非主线程则需要用postInvalidate()立即强制刷新
        if (Looper.myLooper() == Looper.getMainLooper()) {
            //主线程
            invalidate();
        } else {
            postInvalidate();
        }
    }

    /**
     * 获取各个字符的起始位置和总宽度
     */
    public void measureChars(String text) {
        // Each start is the sum of the earlier glyph box widths plus one letterSpacing per
        // character, and textWidth includes a spacing after the last one. Example: widths 10 and
        // 12 with spacing 4 give starts 0 and 14 and a textWidth of 30.
        charCount = text.length();
        charBounds = new int[charCount][2];
        int left = 0;
        for (int i = 0; i < charCount; i++) {
            String ch = String.valueOf(text.charAt(i));
            Rect rect = new Rect();
            paint.getTextBounds(ch, 0, 1, rect);
            float width = rect.width();
            charBounds[i][0] = left;
            charBounds[i][1] = (int) Math.ceil(textHeight);
            left += width + letterSpacing;
        }

        textWidth = left;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureDimension((int) Math.ceil(textWidth), getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = measureDimension((int) Math.ceil(textHeight), getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * EXACTLY takes the parent's size; otherwise content plus padding, capped by the parent's size
     * under AT_MOST. Example: content 100 and padding 8 give 108 when unspecified and 90 under
     * AT_MOST 90.
     */
    private int measureDimension(int defalutSize, int padding, int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = padding + defalutSize;
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        initBitmap();
        // 计算文字垂直居中时的基线
        int baseline = (int) ((getHeight() - (getHeight() - textHeight) / 2 - fontMetrics.bottom));
        if (letterSpaced) {   // 间隔绘制
            for (int i = 0; i < charCount; i++) {
                String ch = String.valueOf(displayText.charAt(i));
                //  绘制文字
                bitmapCanvas.drawText(ch, charBounds[i][0], baseline, paint);
            }
        } else {                // 连续绘制
            bitmapCanvas.drawText(displayText, 0, baseline, paint);
        }

        // SRC_IN keeps only the bitmap pixels already covered by glyphs, so the rectangle recolors
        // the text inside clipRect and leaves the background clear.
        paint.setXfermode(xfermode);
        paint.setColor(progressColor);
        //  绘制文字跟随进度变化的颜色
        bitmapCanvas.drawRect(clipRect, paint);
        canvas.drawBitmap(bitmap, 0f, 0f, null);
        // Restores the base color and clears the xfermode; without this the next draw would paint
        // its text with SRC_IN onto an empty bitmap and show nothing.
        initPaint();
    }

    /**
     * when gone or invisible reset the progress and stop progressRunnable
     */
    @Override
    public void setVisibility(int visibility) {

        // Hiding the view clears the progress color and cancels pending ticks; the finish listener
        // is not called.
        switch (visibility) {
            case View.GONE:
            case View.INVISIBLE:
                setProgress(0);
                stop();
                break;
        }
        super.setVisibility(visibility);
    }

}
