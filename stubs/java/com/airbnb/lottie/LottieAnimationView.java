// Stand-in for Lottie's LottieAnimationView (an animation renderer, AAR only): a plain ImageView
// that shows the placeholder drawable the layout gives it.
package com.airbnb.lottie;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LottieAnimationView extends ImageView {
    public LottieAnimationView(Context context) {
        super(context);
    }

    public LottieAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
