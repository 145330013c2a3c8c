/**
 * Stand-in for pl.droidsonroids.gif:android-gif-drawable GifImageView: its native GIF decoder
 * can't load on the JVM, so this is a plain ImageView. A GIF set on it shows as the still image
 * the platform decodes, and other drawables show as usual.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
