/*
 * Lets the user pick one image and sends it to the system print framework as a monochrome,
 * fit-to-page bitmap. Control is driven by the "FromMain" entry in the "DELISP" shared
 * preferences: onResume reads it and runs the storage-permission check and then the image picker.
 * onActivityResult downsamples and decodes the picked image and passes it to saveAndPrint. Storing
 * "2" before each step that leaves the activity makes the next resume keep it open. A resume with
 * no flag, such as the one after the print dialog, closes it.
 */
package com.dordaria.deli.printapp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.print.PrintHelper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dordaria.deli.printapp.util.Const;
import com.dordaria.deli.printapp.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PrintImageActivity extends AppCompatActivity  {
    /**
     * Pixel sizes that the image's short and long sides are divided by to get the downsampling
     * factor.
     */
    private final int A4Width=4961;
    private final int A4Height=7016;

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST = 1;  //申请权限请求码
    String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Rebuilt on each checkPermission call to hold only the permissions not yet granted.
     */
    List<String> mPermissionList = new ArrayList<>();  //申请的权限

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_image);
        setTitle(R.string.title_activity_print_img);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // FromMain drives the flow. "Y" starts the permission check and the picker. "2" marks a
        // return from the permission dialog or the picker and keeps the activity open. Any other
        // value, including a missing key, closes it. The key is removed each time, so only one
        // resume acts on it.
        String fromMain=getSharedPreferences("DELISP",Context.MODE_PRIVATE).getString("FromMain","");
        if (fromMain.equals("2")) {
            Log.d("DELI","2");
            getSharedPreferences("DELISP",Context.MODE_PRIVATE).edit().remove("FromMain").commit();
        }else if (fromMain.equals("Y")){
            getSharedPreferences("DELISP",Context.MODE_PRIVATE).edit().remove("FromMain").commit();
            checkPermission();
        }else
            finish();

    }

    /**
     * Opens the system content picker filtered to images. Request code 101 is matched in
     * onActivityResult.
     */
    private void openAlbum() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");

        startActivityForResult(intent, 101);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // A picker that was cancelled or returned no data closes the activity.
            if (requestCode == 101 && data != null) {
                if(resultCode==Activity.RESULT_OK) {
                    //通过图片
                    if (resultCode == RESULT_OK) {
                        // Stored before printing so the resume right after this result keeps the
                        // activity open; once the print dialog returns, the flag is gone and that
                        // resume closes the activity.
                        getSharedPreferences("DELISP", Context.MODE_PRIVATE).edit().putString("FromMain", "2").commit();
                        Uri uri = data.getData();
                        Log.d("DELI", "onSelectPhoth:" + uri.getPath());

                        // This first pass only reads the image size into opts without allocating
                        // pixels, so the returned bitmap is null. It consumes the stream, so a
                        // second stream is opened for the real decode.
                        InputStream ins = getContentResolver().openInputStream(uri);
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        Bitmap bitmap=BitmapFactory.decodeStream(ins,null,opts);
                        ins.close();
                        int width=opts.outWidth;
                        int height=opts.outHeight;
                        Log.d("DELI","BMP(W,H)="+width+","+height);
                        // Ordering the sides compares a landscape image with the page in portrait
                        // form: short side against A4Width, long side against A4Height.
                        int longSide,shortSide;
                        if (width>height){
                            longSide=width;
                            shortSide=height;
                        }else{
                            longSide=height;
                            shortSide=width;
                        }
                        int widthRatio=shortSide/A4Width;
                        int heightRatio=longSide/A4Height;
                        // The smaller integer ratio becomes the sample size. For example, 10000 x
                        // 15000 gives 10000/4961 = 2 and 15000/7016 = 2, so the image decodes at
                        // half size, 5000 x 7500. A 3000 x 4000 photo gives 0 and 0, so it decodes
                        // at full size.
                        int sampleSize=widthRatio>heightRatio? heightRatio:widthRatio;
                        opts.inJustDecodeBounds=false;
                        // RGB_565 uses 2 bytes per pixel instead of 4, halving the bitmap's memory
                        // at the cost of alpha and some color depth.
                        opts.inPreferredConfig= Bitmap.Config.RGB_565;
                        // Only values above 1 are set; BitmapFactory treats 0 and 1 alike as no
                        // subsampling.
                        if(sampleSize>1)
                            opts.inSampleSize=sampleSize;

                        Log.d("DELI", "start decode BMP:"+sampleSize);
                        ins = getContentResolver().openInputStream(uri);
                        bitmap = BitmapFactory.decodeStream(ins, null, opts);
                        ins.close();
                        Log.d("DELI", "decode BMP done.");

                        saveAndPrint(bitmap);
                    } else {
                        finish();
                    }
                }else{
                    finish();
                }
            } else {
                finish();
            }
        } catch (Exception e) {
            // Failures are logged, shown and close the activity.
            e.printStackTrace();
            Log.w("DELI", e.getMessage(), e);
            Toast.makeText(getApplicationContext(),R.string.msg_print_fail,Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    /**
     * Opens the picker directly, skipping the permission check that the flag-driven path in
     * onResume runs.
     */
    public void OnClick(View view){
        openAlbum();
    }


    /*打印*/
    private void saveAndPrint(Bitmap bmp) {



            // PrintHelper opens the system print dialog; fit scaling places the whole image on the
            // page with its aspect ratio kept, without cropping.
            PrintHelper helper=new PrintHelper(this);
            helper.setColorMode(PrintHelper.COLOR_MODE_MONOCHROME);
            helper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
            Log.d("DELI","begin print bitmap");
            helper.printBitmap(Const.JOB_NAME_IMG,bmp);
            Log.d("DELI","print bitmap done");

    }

    /**
     * 权限申请
     */
    private void checkPermission() {

        // Collects each entry of permissions that is not yet granted. With none missing it goes
        // straight to the picker. Otherwise it asks the system for the missing ones, shows the
        // storage banner while the dialog is up, and onRequestPermissionsResult continues the
        // flow.
        mPermissionList.clear();        //清空申请的没有通过的权限
        int i;
        //逐个判断你要的权限是否已经通过
        for (i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {//表示没通过，添加到mPermissionList
                mPermissionList.add(permissions[i]);
            }
        }

        if (mPermissionList.isEmpty()) {           //全部权限通过
            openAlbum();
        } else {                //存在未通过权限
            ActivityCompat.requestPermissions(this, mPermissionList.toArray(new String[mPermissionList.size()]), PERMISSION_REQUEST);    //请求权限方法
            notifyUser();
        }
    }

    /**
     * The request counts as granted only if every result is PERMISSION_GRANTED; a null or empty
     * array counts as denied. On denial no flag is stored, so the resume after the dialog closes
     * the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[],int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST:
                boolean granted = true;
                if (grantResults!=null && grantResults.length > 0){
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                        }
                    }
                }else{
                    granted=false;
                }

                if (granted){
                    // The resume that follows the dialog keeps the activity open for the picker.
                    getSharedPreferences("DELISP",Context.MODE_PRIVATE).edit().putString("FromMain","2").commit();
                    openAlbum();
                }else{
                    Toast.makeText(getApplicationContext(),getString(R.string.msg_NoPermission ),Toast.LENGTH_LONG).show();
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }
    }


    /**
     * Shows the storage-permission message as a full-width banner below the action bar, using a
     * custom toast view instead of the default bubble.
     */
    public void notifyUser() {
        Toast toast = new Toast(this);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL,0,getActionBarHeight());
        toast.setView(createContentView(getText(R.string.msg_apply_storage)));
        toast.show();
    }

    private TextView createContentView(CharSequence message) {
        TextView view = new TextView(this);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setText(message);
        view.setGravity(Gravity.CENTER);
        int padding = dip2px(this, 12);
        view.setPadding(padding, padding, padding, padding);
        // Black at alpha 0x88, 136 of 255 or about 53% opaque, so the screen behind stays partly
        // visible.
        view.setBackgroundColor(Color.parseColor("#88000000"));
        view.setTextColor(Color.WHITE);
        return view;
    }

    /**
     * Resolves the theme's actionBarSize to pixels; a theme without that attribute falls back to
     * 48dp.
     */
    private int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelOffset(tv.data, getResources().getDisplayMetrics());
        }
        return dip2px(this, 48);
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel: 12dp at density 2.625 is 31.5,
     * plus 0.5 gives 32.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


}
