/*
 * Builds a small transparent container that holds one white dot image spinning around its centre,
 * used as the inline progress marker in login areas. createView must run after construction,
 * because it reads the context the constructor stored.
 */
package cn.sharesdk.cmcc.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.sharesdk.framework.utils.j;

import com.mob.tools.utils.ResHelper;

public class DotLoadingView {

    /**
     * These fields are static, so each construction and each createView call replaces the values
     * seen by all instances.
     */
    private static Activity activity;
    private static Context context;
    private static LinearLayout container;
    public DotLoadingView(Activity activity) {
        this.activity = activity;
        context = activity.getBaseContext();
    }


    public LinearLayout createView() {

        j.a(context);

        final int xx30 = j.b(30);

        container = new LinearLayout(context);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        containerParams.gravity = Gravity.CENTER;
        container.setLayoutParams(containerParams);
        container.setGravity(Gravity.CENTER);
        container.setOrientation(LinearLayout.VERTICAL);
        // Only the dot is visible.
        container.setBackgroundColor(Color.TRANSPARENT);


        ImageView loadImage = new ImageView(context);
        loadImage.setBackgroundResource(ResHelper.getBitmapRes(context, "ssdk_load_dot_white"));
        loadImage.setVisibility(View.VISIBLE);
        loadImage.setAnimation(createRotateAnimation());


        // The image is a square of j.b(30) on each side, centred in the container.
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(xx30, xx30);
        imageParams.gravity = Gravity.CENTER;
        container.addView(loadImage, imageParams);



        return container;
    }


    public void startAnimation() {
        createRotateAnimation().startNow();
    }


    /**
     * Makes one full turn (0 to 360 degrees) about the view's centre, with pivots at half its
     * width and half its height. Each turn takes 1000 ms at constant speed and repeats without
     * end. fillAfter keeps the last frame if the animation stops.
     */
    private static RotateAnimation createRotateAnimation() {
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setFillAfter(true);
        return rotateAnimation;
    }

}
