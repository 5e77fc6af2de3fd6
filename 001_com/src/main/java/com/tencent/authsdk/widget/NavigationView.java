/*
 * Step indicator bar. It lays itemCount arrow-shaped segments side by side, makes the current step
 * wider and places a header of label text and an animated icon over it. Callers set the count with
 * setItemCount and advance with next, which moves selectedIndex forward and stores the item shown.
 * setItem refreshes the current step's label or icon, and reset returns to no selection. onMeasure
 * derives the two segment widths from the measured width, and getItemX turns an index into an x
 * offset. onLayout and positionHeader place the header at that offset, and onDraw colours each
 * segment by whether it lies before, at or after the selection.
 */
package com.tencent.authsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.authsdk.util.ResourceLookup;

/**
 * 导航视图
 */
public class NavigationView extends ViewGroup {

    /**
     * ACTIVE fills finished steps and an enabled current step, ERROR fills a disabled current step
     * and INACTIVE fills steps ahead. PASSED colours the dividers. DIM_TEXT colours step numbers
     * behind the selection and TEXT those ahead of it.
     */
    private static final int ACTIVE_COLOR = Color.parseColor("#3AA3F9");
    private static final int ERROR_COLOR = Color.parseColor("#F76260");
    private static final int INACTIVE_COLOR = Color.parseColor("#F4F4F4");
    private static final int PASSED_COLOR = Color.parseColor("#CCFAFAFA");
    private static final int TEXT_COLOR = Color.parseColor("#8061b0ff");
    private static final int DIM_TEXT_COLOR = Color.parseColor("#80ffffff");

    /**
     * -1 means no selection. setupPaints sets -1 during construction, so the initial 0 never takes
     * effect.
     */
    private int selectedIndex = 0; // 选中的索引
    private int itemCount; // 选项数量

    private int selectedWidth; // 选中项宽度
    private int normalWidth; // 未选中项宽度

    private Paint linePaint; // 画线的paint
    private Paint textPaint; // 配置text的paint
    private Paint fillPaint; // 配置选中、未选中背景的paint

    private Rect textBounds = new Rect();
    private int textSize;
    private ItemInfo selectedItem;
    private Path arrowPath = new Path();
    private LinearLayout container; // 存放gif、文字的容器
    private GifImageView gifView;
    private TextView textView;

    /**
     * enabled picks ACTIVE or ERROR for the current segment; iconResId is passed to the header's
     * GifImageView.
     */
    public static class ItemInfo {
        public final String label;
        public final int iconResId;
        public final boolean enabled;

        public ItemInfo(String label, int iconResId, boolean enabled) {
            this.label = label;
            this.iconResId = iconResId;
            this.enabled = enabled;
        }
    }

    public NavigationView(Context context) {
        this(context, null);
    }

    public NavigationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray a = context.obtainStyledAttributes(attrs, ResourceLookup.getResourceIds(getContext(), "styleable", "NavigationView"), defStyleAttr, 0);

        float iconWidth = a.getDimensionPixelSize(ResourceLookup.getResourceId(getContext(), "styleable", "NavigationView_iconWidth"), 50);
        float iconHeight = a.getDimensionPixelSize(ResourceLookup.getResourceId(getContext(), "styleable", "NavigationView_iconHeight"), 50);
        // 获取字体尺寸
        textSize = a.getDimensionPixelSize(ResourceLookup.getResourceId(getContext(), "styleable", "NavigationView_sdk_textSize"), 50);
        // 设置TextView 文字大小时，单位不一样
        float textSizeScale = getContext().getResources().getDisplayMetrics().scaledDensity;
        // TypedArray returns pixels while TextView.setTextSize takes sp, so dividing by
        // scaledDensity makes the label match textPaint; for example, 42 px at a scaledDensity of
        // 3 becomes 14 sp.
        float textSize_tv = textSize / textSizeScale;
        a.recycle();

        // 初始化背景色、画笔
        setupPaints();

        container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);

        textView = new TextView(getContext());
        textView.setTextSize(textSize_tv);
        container.addView(textView);

        // 添加一个GifImageView 控件，在播放gif
        ViewGroup.LayoutParams gifViewLayoutParam = new ViewGroup.LayoutParams((int) iconWidth, (int) iconHeight);
        // The icon gets a fixed iconWidth by iconHeight box, 50 px each by default, and CENTER
        // shows the image unscaled inside it.
        gifView = new GifImageView(getContext());
        gifView.setLayoutParams(gifViewLayoutParam);
        gifView.setScaleType(ImageView.ScaleType.CENTER);
        container.addView(gifView);

        addView(container);
    }

    private void setupPaints() {
        // A ViewGroup skips onDraw by default; clearing this flag lets the segments be painted.
        setWillNotDraw(false);
        selectedIndex = -1; // 选中初始化
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(ACTIVE_COLOR);
        fillPaint.setStyle(Paint.Style.FILL); // 设置填充模式

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.LEFT); // 对齐方式：左对齐
        textPaint.setColor(TEXT_COLOR);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStrokeWidth(10);
        linePaint.setColor(PASSED_COLOR);
        linePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * 设置选项个数
     *
     * @param itemCount 个数
     */
    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
        selectedIndex = -1;
        selectedItem = null;
        // requestLayout reruns onMeasure, so the segment widths follow the new count.
        requestLayout();
    }

    /**
     * 选中下一项并重新布局更新
     *
     * @param item 选项
     */
    public void next(ItemInfo item) {
        if (item == null) {
            return;
        }

        // next advances only while steps remain: with 4 items it moves from -1 to 0, 1, 2 and 3,
        // then ignores further calls. It repaints the segments, moves the header to the new
        // segment and refreshes the text and icon.
        if (itemCount > 0 && selectedIndex < itemCount - 1) {
            selectedItem = item;
            ++selectedIndex;
            invalidate();
            positionHeader();
            updateLabel();
        }
    }

    /**
     * 更新当前选项 并更新ui
     *
     * @param item 选项
     */
    public void setItem(ItemInfo item) {
        // This applies only after next has selected a step. The redraw is limited to the current
        // segment's horizontal span.
        if (itemCount > 0 && selectedItem != null && selectedIndex >= 0 && item != null) {
            selectedItem = item;
            int left = getItemX(selectedIndex);
            int right = left + selectedWidth;
            invalidate(left, 0, right, getHeight());
            updateLabel();
        }
    }

    /**
     * 复位
     */
    public void reset() {
        // reset neither invalidates nor lays out. onDraw paints nothing while selectedItem is
        // null, but that shows only on the next redraw.
        container.setTranslationX(0);
        selectedIndex = -1;
        selectedItem = null;
    }

    private void positionHeader() {
        int left = getItemX(selectedIndex);
        // setLeft changes the header's left edge before the next onLayout, which computes the same
        // index-based position plus 40.
        container.setLeft(left + 40);
    }

    private void updateLabel() {
        if (selectedItem != null) {
            textView.setTextColor(selectedItem.enabled ? Color.WHITE : Color.WHITE);
            // The step number is one-based, so selectedIndex 1 shows "2 label ".
            String text = (selectedIndex + 1) + " " + selectedItem.label + " ";
            textView.setText(text);

            // setGifResId is called only when the icon id differs from the one already shown.
            if (gifView.getGifResId() != selectedItem.iconResId) {
                gifView.setGifResId(selectedItem.iconResId);
            }
        }
    }

    // 给container(gif 文字) 重新布局
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (itemCount > 0) {
            // 刷新容器位置
            int left = getItemX(selectedIndex) + 40;
            int right = left + container.getMeasuredWidth();
            // paddingV centres the header vertically: a 120 px tall bar with a 60 px header gives
            // 30 px above and below.
            int paddingV = (b - t - container.getMeasuredHeight()) / 2;
            container.layout(left, paddingV, right, b - t - paddingV);
        }
    }

    // 计算选项起始坐标
    private int getItemX(int index) {
        // This sums the widths of the segments before index, using selectedWidth for the selected
        // one. For example, with normalWidth 100, selectedWidth 400 and selectedIndex 1, index 3
        // starts at 100+400+100 = 600. Index 0 or -1 gives 0.
        int left = 0;
        if (index == 0) {
            return left;
        }
        for (int i = 0; i < index; i++) {
            if (i == selectedIndex) {
                left += selectedWidth;
            } else {
                left += normalWidth;
            }
        }

        return left;
    }

    // 绘制选项view背景
    @Override
    protected void onDraw(Canvas canvas) {
        // Segments are drawn left to right, each advancing by the selected or normal width, so
        // their positions agree with getItemX. Only unselected segments get a number, because the
        // header labels the selected one.
        if (itemCount > 0 && selectedItem != null) {
            int left = 0, right;
            for (int i = 0; i < itemCount; i++) {
                if (selectedIndex == i) {
                    fillPaint.setColor(selectedItem.enabled ? ACTIVE_COLOR : ERROR_COLOR);
                    right = left + selectedWidth;
                    drawItemBackground(i, left, 0, right, getHeight(), canvas);
                    drawDivider(i, left, 0, right, getHeight(), canvas);
                    left += selectedWidth;
                } else {
                    fillPaint.setColor(i < selectedIndex ? ACTIVE_COLOR : INACTIVE_COLOR);
                    right = left + normalWidth;
                    drawItemBackground(i, left, 0, right, getHeight(), canvas);
                    drawDivider(i, left, 0, right, getHeight(), canvas);
                    drawItemNumber(i, canvas);
                    left += normalWidth;
                }
            }
        }
    }

    // 绘制选项view背景
    private void drawItemBackground(int index, int left, int top, int right, int bottom, Canvas canvas) {
        // Builds one closed polygon. The first segment has a straight left edge; later ones have a
        // notch whose tip is at left and whose ends reach 40 px back. The last segment has a
        // straight right edge; the others end in a point at right whose base is 40 px inside,
        // which fits exactly into the next segment's notch.
        arrowPath.reset();

        // 绘制左侧 箭头
        if (index == 0) { // 左边
            arrowPath.moveTo(left, top);
            arrowPath.lineTo(left, bottom);
        } else {
            arrowPath.moveTo(left - 40, top);
            arrowPath.lineTo(left, top + (bottom - top) / 2);
            arrowPath.lineTo(left - 40, bottom);
        }

        //下边
        // 绘制右侧 箭头
        if (index == itemCount - 1) { // 右边
            arrowPath.lineTo(right, bottom);
            arrowPath.lineTo(right, top);
        } else {
            arrowPath.lineTo(right - 40, bottom);
            arrowPath.lineTo(right, top + (bottom - top) / 2);
            arrowPath.lineTo(right - 40, top);
        }
        arrowPath.close();

        canvas.drawPath(arrowPath, fillPaint);
    }

    // 绘制选项view背景的右侧分割线
    private void drawDivider(int index, int left, int top, int right, int bottom, Canvas canvas) {
        // The selected segment and the last segment get no divider; the others get a chevron along
        // their pointed right end.
        if (index == selectedIndex || index >= itemCount - 1) {
            return;
        }
        // 选项左侧、右侧需要显示箭头， 绘制倾斜线
        canvas.drawLine(right - 40, top, right, top + (bottom - top) / 2, linePaint);
        canvas.drawLine(right, top + (bottom - top) / 2, right - 40, bottom, linePaint);
    }

    // 绘制选项序号
    private void drawItemNumber(int index, Canvas canvas) {
        if (index < selectedIndex) {
            textPaint.setColor(DIM_TEXT_COLOR);
        } else {
            textPaint.setColor(TEXT_COLOR);
        }

        int left = getItemX(index);
        String text = String.valueOf(index + 1);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        // The number is centred in a normalWidth span that starts at getItemX. Half the text
        // height is added to the vertical centre because drawText takes a baseline.
        int x = left + normalWidth / 2 - textBounds.width() / 2;
        int y = getHeight() / 2 + textBounds.height() / 2;
        canvas.drawText(text, x, y, textPaint);
    }

    // 测量布局
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The header is measured with the bar's own specs, so onLayout can use its measured size.
        measureChild(container, widthMeasureSpec, heightMeasureSpec);

        if (itemCount > 0) {
            // 计算当前选择项尺寸、未选择项尺寸
            int width = getMeasuredWidth();
            // With n items the width is split into 3n-3 units: the selected segment gets 2n-2
            // units and every other segment gets 1. For n=4 and width 900 a unit is 100, so the
            // selected segment is 600 and the others 100, for 600+3*100 = 900 in total. Integer
            // division drops any remainder, and n=1 divides by zero here.
            selectedWidth = width / (itemCount * 2 + itemCount - 3) * (itemCount * 2 - 2);
            normalWidth = width / (itemCount * 2 + itemCount - 3);
        }
    }

}
