package com.dranolio.reading;

/**
 * Reports a tap on the item already selected, and a change of selection from a previous position.
 */
public interface SelectionListener {
    void onPageReselected(final int itemPosition);

    void onPageChanged(final int newPosition, final int previousPosition);
}
