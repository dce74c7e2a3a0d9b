/*
 * Bitmap filters applied before encoding. Each filter reads every pixel into an int array, reduces
 * it to a weighted luminance, rewrites the array and stores it in a new ARGB_8888 bitmap, so the
 * input bitmap is only read. singleThreshold and halfTone produce pure black or white pixels,
 * while gray keeps 256 levels. rotate instead draws the bitmap through a matrix onto a canvas
 * whose width and height are swapped.
 */
package com.dordaria.deli.printapp.pcl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.dordaria.deli.printapp.util.Log;

public class ImgUtil {

    /**
     * Threshold table for halfTone, indexed by row y mod 6 and column x mod 6.
     */
    private static final int[][] HalfTone_Matrix = {};

    /**
     * 单阈值黑白过滤
     *
     * @param bmp
     * @return 返回处理成黑白色的Bitmap
     */
    public static Bitmap singleThreshold(final Bitmap bmp, int threshold) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] pixelArr = new int[width * height];
        int pixel, r, g, b, gray;

        bmp.getPixels(pixelArr, 0, width, 0, 0, width, height);

        for (int i = 0; i < pixelArr.length; i++) {
            pixel = pixelArr[i];
            r = (pixel >> 16) & 0xff;
            g = (pixel >> 8) & 0xff;
            b = pixel & 0xff;
            gray = (int) (r * 0.3 + g * 0.59 + b * 0.11);    // 处理Luminance(线性光过滤器)

            // Alpha is ignored. Example: pure red (255,0,0) gives gray 76, which becomes opaque
            // black at threshold 128; a gray equal to the threshold turns white.
            if (gray < threshold)
                pixelArr[i] = 0xFF000000;
            else
                pixelArr[i] = 0xFFFFFFFF;
        }

        result.setPixels(pixelArr, 0, width, 0, 0, width, height);
        return result;
    }

    public static Bitmap gray(Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] pixelArr = new int[width * height];
        int pixel, r, g, b, gray;

        bmp.getPixels(pixelArr, 0, width, 0, 0, width, height);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                pixel = pixelArr[index];
                r = (pixel >> 16) & 0xff;
                g = (pixel >> 8) & 0xff;
                b = pixel & 0xff;
                gray = (int) (r * 0.3 + g * 0.59 + b * 0.11);    // 处理Luminance(线性光过滤器)
                // The luminance goes into all three channels with full alpha, so gray 76 becomes
                // 0xFF4C4C4C.
                pixelArr[index] = 0xFF000000 | (gray << 16) | (gray << 8) | gray;
            }
        }

        result.setPixels(pixelArr, 0, width, 0, 0, width, height);
        return result;
    }

    public static Bitmap halfTone(Bitmap bmp) {
        Log.d("EXAMPLECO", "halfTone start");
        int width = bmp.getWidth();
        int height = bmp.getHeight();

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Log.d("EXAMPLECO", "create empty bmp");
        int[] pixelArr = new int[width * height];
        int pixel, r, g, b, gray;
Log.d("EXAMPLECO", "1");
        bmp.getPixels(pixelArr, 0, width, 0, 0, width, height);
Log.d("EXAMPLECO", "2");
        for (int y = 0; y < height; y++) {
            // Each pixel is compared with the table entry for its place in a repeating 6-by-6
            // tile, so equal grays at different places can fall on different sides of their
            // thresholds and form a dot pattern instead of a flat area.
            int row = y % 6;
            for (int x = 0; x < width; x++) {
                int col = x % 6;
                int index = y * width + x;
                pixel = pixelArr[index];
                r = (pixel >> 16) & 0xff;
                g = (pixel >> 8) & 0xff;
                b = pixel & 0xff;
                gray = (int) (r * 0.3 + g * 0.59 + b * 0.11);    // 处理Luminance(线性光过滤器)
                pixelArr[index] = gray < HalfTone_Matrix[row][col] ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        Log.d("EXAMPLECO", "halfTone processed");
        result.setPixels(pixelArr, 0, width, 0, 0, width, height);
Log.d("EXAMPLECO", "halfTone done");
        return result;
    }

    /**
     * The output is height x width, so only quarter turns fill it exactly.
     */
    public static Bitmap rotate(Bitmap bmp, final int degrees) {
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees, (float) bmp.getWidth() / 2, (float) bmp.getHeight() / 2);
        float translateX = 0;
        float translateY = 0;
        // Rotating about the centre leaves the image off the origin; for 90 the target shift is
        // right by the old height, and for any other value it is down by the old width.
        if (degrees == 90) {
            translateX = bmp.getHeight();
        } else {
            translateX = 0;
            translateY = bmp.getWidth();
        }
        float[] values = new float[9];
        matrix.getValues(values); // 获取数值
        // Subtracting the translation the centred rotation already holds and post-translating by
        // the rest makes the total shift exactly the chosen one.
        translateX -= values[Matrix.MTRANS_X]; // 调整图片的位置
        translateY -= values[Matrix.MTRANS_Y];
        matrix.postTranslate(translateX, translateY);

        Bitmap rotated = Bitmap.createBitmap(bmp.getHeight(), bmp.getWidth(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        Canvas canvas = new Canvas(rotated);
		//  canvas按matrix绘制bitmap
        canvas.drawBitmap(bmp, matrix, paint);
        return rotated;
    }

}
