package me.lorvivia.look;

import android.graphics.Rect;
import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stands in for the platform's JPEG encoder, which Robolectric lacks: turns the NV21 data of a
 * YuvImage into a real JPEG with javax.imageio, at the requested quality and rectangle.
 */
@Implements(YuvImage.class)
public class ShadowJpegYuvImage {
    @RealObject private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] data = image.getYuvData();
        int width = image.getWidth(), height = image.getHeight();
        BufferedImage rgb = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                // NV21: a full Y plane, then interleaved V and U for each 2×2 block.
                int chroma = width * height + (y / 2) * width + (x / 2) * 2;
                int luma = (data[y * width + x] & 0xff) - 16, v = (data[chroma] & 0xff) - 128, u = (data[chroma + 1] & 0xff) - 128;
                int r = clamp(1.164f * luma + 1.596f * v), g = clamp(1.164f * luma - 0.813f * v - 0.391f * u), b = clamp(1.164f * luma + 2.018f * u);
                rgb.setRGB(x - rectangle.left, y - rectangle.top, (r << 16) | (g << 8) | b);
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ImageOutputStream output = ImageIO.createImageOutputStream(stream)) {
            ImageWriteParam parameters = writer.getDefaultWriteParam();
            parameters.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            parameters.setCompressionQuality(quality / 100f);
            writer.setOutput(output);
            writer.write(null, new IIOImage(rgb, null, null), parameters);
            return true;
        } catch (Exception failed) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
