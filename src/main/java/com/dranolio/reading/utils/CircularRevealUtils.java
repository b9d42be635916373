/*
 * Plays a centered circular reveal on a view, growing from a point to a circle sized by the view's
 * diagonal over 800 ms with ease-in-out timing, and makes the view visible as the animation
 * begins.
 */
package com.dranolio.reading.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.dranolio.reading.view.CircularRevealLayout;

public class CircularRevealUtils {

    /**
     * 圆形渐变动画
     */
    public static void revealView(final View view) {
        // 计算圆的半径
        float radius = (float) Math.hypot(view.getWidth(), view.getHeight());
        // 获取圆心坐标
        int cx = view.getWidth() / 2;
        // With the diagonal as radius, a 300x400 view gets radius 500 while its farthest corner
        // lies only 250 from this center, so the view is fully covered before the animation ends.
        int cy = view.getHeight() / 2;
        // 创建圆形扩散动画并设置时长
        Animator anim = CircularRevealLayout.CircularRevealAnimatorBuilder.on(view)
                .centerX(cx)
                .centerY(cy)
                .startRadius(0f)
                .endRadius(radius)
                .build();
        anim.setDuration(800);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());

        // 为动画设置监听器
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // Visibility is set here rather than before start(), so a hidden view appears only
                // as the circle begins to grow.
                view.setVisibility(View.VISIBLE);
                super.onAnimationStart(animation);
            }
        });
        anim.start();
    }
}
