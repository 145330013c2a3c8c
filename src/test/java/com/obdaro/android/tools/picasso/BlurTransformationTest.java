/*
 * Checks that the transformation shrinks a bitmap by its 0.1 scale, so 400×200 becomes 40×20, and
 * that a tiny bitmap never shrinks below one pixel per side.
 */
package com.obdaro.android.tools.picasso;

import android.app.Application;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BlurTransformationTest {

    @Test
    public void scalesByItsScaleAndKeepsAtLeastOnePixel() {
        BlurTransformation blur = new BlurTransformation(RuntimeEnvironment.getApplication(), 4f, 0.1f);
        Bitmap scaled = blur.transform(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        assertEquals(40, scaled.getWidth());
        assertEquals(20, scaled.getHeight());

        // At 0.1 a 5×5 bitmap would come to half a pixel per side; the result is kept at 1×1
        // rather than an empty size.
        Bitmap small = blur.transform(Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888));
        assertEquals(1, small.getWidth());
        assertEquals(1, small.getHeight());
    }
}
