/*
 * Encodes a text as a 360-pixel QR code with a solid red 48-pixel logo, then reads the bitmap's
 * pixels back to check that the logo sits at the centre and that QrCodeReader still decodes the
 * original text despite the modules the logo covers.
 */
package qrcode;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrEncoderTest {

    @Test
    public void zoneQrWithLogoDecodesBackToItsText() throws Exception {
        String text = "0&%@3&%@Qm7RtX2pLk9WvB4nZ";
        Bitmap logo = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.RED);

        Bitmap qr = QrEncoder.createQrCode(text, 360, Color.BLACK, Color.WHITE, logo);

        int width = qr.getWidth();
        int height = qr.getHeight();
        int[] pixels = new int[width * height];
        qr.getPixels(pixels, 0, width, 0, 0, width, height);
        // Row-major centre pixel: for a 360 by 360 bitmap this is index 180 * 360 + 180 = 64980.
        assertEquals(Color.RED, pixels[(height / 2) * width + width / 2]);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        assertEquals(text, new QrCodeReader().decode(image).getText());
    }
}
