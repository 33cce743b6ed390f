// Stand-in for androidx.vectordrawable's VectorDrawableCompat, which no registry these machines
// reach serves: create hands on to the platform, which inflates the vector drawable.
package androidx.vectordrawable.graphics.drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class VectorDrawableCompat {
    public static Drawable create(Resources res, int resId, Resources.Theme theme) {
        return res.getDrawable(resId, theme);
    }
}
