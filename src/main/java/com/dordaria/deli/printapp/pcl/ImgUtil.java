package com.dordaria.deli.printapp.pcl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.dordaria.deli.printapp.util.Log;

public class ImgUtil {

    private static final int[][] HalfTone_Matrix = {};

    /**
     * 单阈值黑白过滤
     *
     * @param bm1
     * @return 返回处理成黑白色的Bitmap
     */
    public static Bitmap singleThreshold(final Bitmap bm1, int threshold) {
        int width = bm1.getWidth();
        int height = bm1.getHeight();

        Bitmap modi = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] pixelArr = new int[width * height];
        int pixel, r, g, b, gray;

        bm1.getPixels(pixelArr, 0, width, 0, 0, width, height);

        for (int i = 0; i < pixelArr.length; i++) {
            pixel = pixelArr[i];
            r = (pixel >> 16) & 0xff;
            g = (pixel >> 8) & 0xff;
            b = pixel & 0xff;
            gray = (int) (r * 0.3 + g * 0.59 + b * 0.11);    // 处理Luminance(线性光过滤器)

            if (gray < threshold)
                pixelArr[i] = 0xFF000000;
            else
                pixelArr[i] = 0xFFFFFFFF;
        }

        modi.setPixels(pixelArr, 0, width, 0, 0, width, height);
        return modi;
    }

    public static Bitmap gray(Bitmap bm1) {
        int width = bm1.getWidth();
        int height = bm1.getHeight();

        Bitmap modi = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] pixelArr = new int[width * height];
        int pixel, r, g, b, gray;

        bm1.getPixels(pixelArr, 0, width, 0, 0, width, height);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                pixel = pixelArr[index];
                r = (pixel >> 16) & 0xff;
                g = (pixel >> 8) & 0xff;
                b = pixel & 0xff;
                gray = (int) (r * 0.3 + g * 0.59 + b * 0.11);    // 处理Luminance(线性光过滤器)
                pixelArr[index] = 0xFF000000 | (gray << 16) | (gray << 8) | gray;
            }
        }

        modi.setPixels(pixelArr, 0, width, 0, 0, width, height);
        return modi;
    }

    public static Bitmap halfTone(Bitmap bm1) {
        Log.d("EXAMPLECO", "halfTone start");
        int width = bm1.getWidth();
        int height = bm1.getHeight();

        Bitmap modi = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Log.d("EXAMPLECO", "create empty bmp");
        int[] pixelArr = new int[width * height];
        int pixel, r, g, b, gray;
Log.d("EXAMPLECO", "1");
        bm1.getPixels(pixelArr, 0, width, 0, 0, width, height);
Log.d("EXAMPLECO", "2");
        for (int y = 0; y < height; y++) {
            int tx = y % 6;
            for (int x = 0; x < width; x++) {
                int ty = x % 6;
                int index = y * width + x;
                pixel = pixelArr[index];
                r = (pixel >> 16) & 0xff;
                g = (pixel >> 8) & 0xff;
                b = pixel & 0xff;
                gray = (int) (r * 0.3 + g * 0.59 + b * 0.11);    // 处理Luminance(线性光过滤器)
                pixelArr[index] = gray < HalfTone_Matrix[tx][ty] ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        Log.d("EXAMPLECO", "halfTone processed");
        modi.setPixels(pixelArr, 0, width, 0, 0, width, height);
Log.d("EXAMPLECO", "halfTone done");
        return modi;
    }

    public static Bitmap rotate(Bitmap bm1, final int degrees) {
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees, (float) bm1.getWidth() / 2, (float) bm1.getHeight() / 2);
        float translateX = 0;
        float translateY = 0;
        if (degrees == 90) {
            translateX = bm1.getHeight();
        } else {
            translateX = 0;
            translateY = bm1.getWidth();
        }
        float[] values = new float[9];
        matrix.getValues(values); // 获取数值
        translateX -= values[Matrix.MTRANS_X]; // 调整图片的位置
        translateY -= values[Matrix.MTRANS_Y];
        matrix.postTranslate(translateX, translateY);

        Bitmap tbm = Bitmap.createBitmap(bm1.getHeight(), bm1.getWidth(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        Canvas canvas = new Canvas(tbm);
		//  canvas按matrix绘制bitmap
        canvas.drawBitmap(bm1, matrix, paint);
        return tbm;
    }

}
