/*
 * Builds a centred loading block: a spinning image above a black loading message.
 * LoginLayoutBuilder.showLoading puts it into the content area and then calls startAnimation.
 * createView must follow construction, because it uses the context the constructor stored.
 */
package cn.sharesdk.cmcc.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.utils.j;

import com.mob.tools.utils.ResHelper;

public class LoadingView {

    /**
     * All four fields are static and shared by every instance, so the most recent constructor and
     * createView call win.
     */
    private static TextView loadingText;
    private static Activity activity;
    private static Context context;
    private static LinearLayout container;
    public LoadingView(Activity activity) {
        this.activity = activity;
        context = activity.getBaseContext();
    }


    public LinearLayout createView() {

        j.a(context);

        final int xx10 = j.b(10);
        final int xx20 = j.b(20);
        final int xx50 = j.b(50);

        container = new LinearLayout(context);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        containerParams.gravity = Gravity.CENTER;
        container.setLayoutParams(containerParams);
        container.setGravity(Gravity.CENTER);
        container.setOrientation(LinearLayout.VERTICAL);
        // The parent background shows through.
        container.setBackgroundColor(Color.TRANSPARENT);


        ImageView loadImage = new ImageView(context);
        loadImage.setBackgroundResource(ResHelper.getBitmapRes(context, "ssdk_loading"));
        loadImage.setVisibility(View.VISIBLE);
        loadImage.setAnimation(createRotateAnimation());

        loadingText = new TextView(context);
        // The text sits below the image with both this top padding and the top margin set below,
        // so the gap is twice j.b(10).
        loadingText.setPadding(0, xx10, 0, 0);
        // The size is given in raw pixels, so the value is used exactly as j.b returns it.
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, xx20);
        loadingText.setTextColor(Color.BLACK);
        loadingText.setText(ResHelper.getStringRes(context, "ssdk_cmcc_loading_text"));
        loadingText.setVisibility(View.VISIBLE);

        // The spinner is a j.b(50) square, centred horizontally.
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(xx50, xx50);
        imageParams.gravity = Gravity.CENTER;
        container.addView(loadImage, imageParams);

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER;
        textParams.topMargin = xx10;
        container.addView(loadingText, textParams);

        return container;
    }


    public void startAnimation() {
        createRotateAnimation().startNow();
    }


    /**
     * Spins from 0 to 360 degrees around the centre, taking 1000 ms per turn with a linear
     * interpolator, and repeats forever. fillAfter keeps the final transform.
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
