package io.lorrerel.common;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;

/**
 * Base of the SDK's dialogs. The subclass builds its content in customView, which runs inside
 * this constructor, so its views can be found right after super(...). m_activity is set before
 * customView runs. The window has no title and a clear background, inset by getMargin pixels.
 */
public abstract class LorreRelCommonBaseDialog extends Dialog implements View.OnClickListener {
    protected Activity m_activity;

    public LorreRelCommonBaseDialog(Activity activity, boolean cancelable) {
        super(activity);
        m_activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(cancelable);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(customView(activity));
        int margin = getMargin();
        getWindow().getDecorView().setPadding(margin, margin, margin, margin);
    }

    /**
     * The dialog's content.
     */
    public abstract View customView(Activity activity);

    /**
     * The space in pixels between the window's edge and the content.
     */
    public abstract int getMargin();

    /**
     * dp to pixels on this screen, for example 50 dp is 100 px at density 2.
     */
    public int getConvertDensity(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, m_activity.getResources().getDisplayMetrics()));
    }
}
