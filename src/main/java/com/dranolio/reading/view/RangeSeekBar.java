/*
 * A seek bar with four stops for picking a text size option: releasing a drag snaps the progress
 * to the nearest stop and reports the new stop index. Progress runs from 0 to 1000, and the stops
 * sit at 0, 333, 666 and 1000. selectedIndex is the shared state that the touch handler, setSelect
 * and onDraw all use, and onDraw uses it to highlight the matching label. onDraw does not call the
 * base drawing; it draws a track, four ticks, the labels above them and the thumb itself.
 */
package com.dranolio.reading.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.dranolio.reading.R;

@SuppressLint("AppCompatCustomView")
public class RangeSeekBar extends SeekBar {

    private int lineColor;
    private int selectedTextColor;
    private int textColor;
    private int textMargin;
    private Paint linePaint;
    private TextPaint textPaint;
    private String[] textSizeOptions;
    private int firstTextWidth;

    /**
     * The chosen stop, 0 to 3, starting at the second stop.
     */
    private int selectedIndex = 1;
    private OnFontSizeListener fontSizeListener;

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initView() {
        textMargin = getContext().getResources().getDimensionPixelSize(R.dimen.dialog_seek_bar_text_margin);
        textColor = getContext().getResources().getColor(R.color.dialog_seek_bar_text_color);
        selectedTextColor = getContext().getResources().getColor(R.color.dialog_seek_bar_text_selected_color);
        lineColor = getContext().getResources().getColor(R.color.dialog_seek_bar_background_color);
        // onDraw steps one third of the track per label, so four entries line up with the four
        // ticks.
        textSizeOptions = getContext().getResources().getStringArray(R.array.seek_bar_text_size);
        setMax(1000);
        // 1 * 1000 / 3 = 333, the second stop.
        setProgress(selectedIndex * getMax() / 3);
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(2f);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.dialog_seek_bar_text_size));

        // If either side is under 45px, both become 45px, even a larger one, leaving room for the
        // end labels centred on the outer ticks.
        if (getPaddingLeft() < 45 || getPaddingRight() < 45) {
            setPadding(45, getPaddingTop(), 45, getPaddingBottom());
        }

        setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = getProgress();
                int previousIndex = selectedIndex;
                // The thresholds are the midpoints between stops: 1000/6=166, 500, and 166*5=830,
                // because the division happens first. Example: release at 600 is under 830, so it
                // snaps to 333*2=666 with index 2.
                if (progress < getMax() / 6) {
                    applyProgress(0);
                    selectedIndex = 0;
                } else if (progress < getMax() / 2) {
                    applyProgress(getMax() / 3);
                    selectedIndex = 1;
                } else if (progress < getMax() / 6 * 5) {
                    applyProgress(getMax() / 3 * 2);
                    selectedIndex = 2;
                } else {
                    applyProgress(getMax());
                    selectedIndex = 3;
                }
                // Reports only real changes, so snapping back to the same stop stays silent.
                if (fontSizeListener != null && previousIndex != selectedIndex) {
                    fontSizeListener.onFontSizeChanged(selectedIndex);
                }
            }
        });
    }

    /**
     * Does not notify the listener or range-check the index; index 3 gives 333*3=999, while a drag
     * to the end snaps to 1000.
     */
    public void setSelect(int index) {
        selectedIndex = index;
        applyProgress(getMax() / 3 * selectedIndex);
    }

    private void applyProgress(int progress) {
        // The animated overload exists from API 24; older versions jump straight to the value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setProgress(progress, true);
        } else {
            setProgress(progress);
        }
    }

    public int getSelected() {
        return selectedIndex;
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);
        if (textSizeOptions != null && textSizeOptions.length > 0) {
            // The first label's width is kept so onDraw can centre the labels on the ticks.
            firstTextWidth = (int) textPaint.measureText(textSizeOptions[0]);
        }
        setMeasuredDimension(width, height);
    }

    private int measureWidth(int measureSpec) {
        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);
        int result = specSize;
        // Without an exact spec the width defaults to 600px, capped by an AT_MOST size.
        if (specMode != View.MeasureSpec.EXACTLY) {
            if (specMode == View.MeasureSpec.AT_MOST) {
                result = Math.min(600, specSize);
            } else {
                result = 600;
            }
        }
        return result;
    }

    private int measureHeight(int measureSpec) {
        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);
        int result = specSize;
        if (specMode != View.MeasureSpec.EXACTLY) {
            int minHeight = computeMinHeight();
            if (specMode == View.MeasureSpec.AT_MOST) {
                result = Math.min(minHeight, specSize);
            } else {
                result = minHeight;
            }
        }
        return result;
    }

    private int computeMinHeight() {
        // Thumb height, plus the label margin, plus the text height from ascent to descent.
        return (int) (getThumb().getIntrinsicHeight() + textMargin + textPaint.getFontMetrics().descent - textPaint.getFontMetrics().ascent);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Half the thumb width, used both to raise the track above the bottom and to shift the
        // thumb left.
        int half = getThumb().getIntrinsicWidth() >> 1;
        int lineY = getHeight() - half;
        // The label baseline sits one thumb height plus the margin above the bottom edge.
        int indexTextBaseLine = getHeight() - getThumb().getIntrinsicHeight() - textMargin;
        int width = getMeasuredWidth();
        int areaWidth = width - getPaddingLeft() - getPaddingRight();

        //绘制基线
        canvas.drawLine(getPaddingLeft(), lineY, width - getPaddingRight(), lineY, linePaint);
        //绘制刻度
        canvas.drawLine(getPaddingLeft(), lineY, getPaddingLeft(), lineY - 15, linePaint);
        // The middle ticks sit at one third and two thirds of the area between the paddings.
        canvas.drawLine(getPaddingLeft() + areaWidth / 3, lineY, getPaddingLeft() + areaWidth / 3, lineY - 15, linePaint);
        canvas.drawLine(getPaddingLeft() + areaWidth / 3 * 2, lineY, getPaddingLeft() + areaWidth / 3 * 2, lineY - 15, linePaint);
        canvas.drawLine(width - getPaddingRight(), lineY, width - getPaddingRight(), lineY - 15, linePaint);
        //绘制刻度文字
        int posX = getPaddingLeft() - firstTextWidth / 2;
        int size = textSizeOptions.length;
        for (int i = 0; i < size; i++) {
            textPaint.setColor(i == selectedIndex ? selectedTextColor : textColor);
            canvas.drawText(textSizeOptions[i], posX, indexTextBaseLine, textPaint);
            posX += areaWidth / 3;
        }

        int thumbSaveCount = canvas.save();
        // Shifts the canvas by paddingLeft minus half the thumb width, and vertically by lineY
        // minus half the view height, before drawing the thumb in its own bounds. Restoring
        // afterwards keeps the shift out of later drawing.
        canvas.translate(getPaddingLeft() - half, -getHeight() / 2 + lineY);
        getThumb().draw(canvas);
        canvas.restoreToCount(thumbSaveCount);
    }

    public interface OnFontSizeListener {
        void onFontSizeChanged(int index);
    }

    public void setOnFontSizeListener(OnFontSizeListener listener) {
        fontSizeListener = listener;
    }
}
