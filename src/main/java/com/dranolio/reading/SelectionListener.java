package com.dranolio.reading;

/**
 * Reports the selected item position and a left to right position range.
 */
public interface SelectionListener {
    void onPageSelected(final int itemPosition);

    void onPageRangeChanged(final int leftPosition, final int rightPosition);
}
