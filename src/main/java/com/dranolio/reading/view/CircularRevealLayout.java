/*
 * Provides a plain FrameLayout plus a nested builder for reveal animators. Callers chain on(view)
 * with a center and radii, and build() returns an Animator that has not been started; the caller
 * starts it. Values never set stay 0, so without endRadius the reveal circle never grows.
 */
package com.dranolio.reading.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.FrameLayout;

/**
 * A FrameLayout holding the builder of circular reveal animators. The builder works on any view.
 */
public class CircularRevealLayout extends FrameLayout {

    public CircularRevealLayout(Context context) {
        super(context);
    }

    public CircularRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds ViewAnimationUtils.createCircularReveal on API 21+; below that, a fade-in of the view.
     */
    public static class CircularRevealAnimatorBuilder {
        private final View view;
        /**
         * The center is in pixels, in the view's own coordinates.
         */
        private int centerX;
        private int centerY;
        private float startRadius;
        private float endRadius;

        private CircularRevealAnimatorBuilder(View view) {
            this.view = view;
        }

        public static CircularRevealAnimatorBuilder on(View view) {
            return new CircularRevealAnimatorBuilder(view);
        }

        public CircularRevealAnimatorBuilder centerX(int centerX) {
            this.centerX = centerX;
            return this;
        }

        public CircularRevealAnimatorBuilder centerY(int centerY) {
            this.centerY = centerY;
            return this;
        }

        public CircularRevealAnimatorBuilder startRadius(float startRadius) {
            this.startRadius = startRadius;
            return this;
        }

        public CircularRevealAnimatorBuilder endRadius(float endRadius) {
            this.endRadius = endRadius;
            return this;
        }

        /**
         * Each call creates a new Animator from the current values, so one builder can produce
         * several.
         */
        public Animator build() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius);
            }
            // The fallback ignores the center and radii and animates alpha from 0 to 1, which
            // leaves the view fully opaque at the end.
            return ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        }
    }
}
