/*
 * Lets the user pick one PDF or TXT file and prints it through the Android print framework.
 * onResume reacts to the "FromMain" flag in the "DELISP" preferences, and the permission check
 * leads to a file selector activity. onActivityResult routes the chosen path by extension. A .txt
 * file is read with readFile, loaded into a WebView that is never shown, and printed from its
 * print adapter. Any other file goes to saveAndPrint, which hands the path to MyPrintPDFAdapter in
 * a monochrome job. Storing "2" before each step that leaves the activity keeps the next resume
 * from closing it.
 */
package com.dordaria.deli.printapp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.android.king.fileselector.FileSelectorActivity;
import com.dordaria.deli.printapp.adapter.MyPrintPDFAdapter;
import com.dordaria.deli.printapp.util.Const;
import com.dordaria.deli.printapp.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.MalformedInputException;
import java.util.ArrayList;
import java.util.List;

public class PrintPDFActivity extends AppCompatActivity {

    private static final int PERMISSION_REQUEST = 1;  //申请权限请求码
    String[] permissions = new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE};

    List<String> mPermissionList = new ArrayList<>();  //申请的权限

    private int mTag=1;
    /**
     * Cap of 460800 characters on text sent to printing. readFile stops reading once its content
     * passes the cap, and PrintTextActivity cuts its input to this length.
     */
    public static final int MAX_TXT_SIZE=512*900;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_pdfactivity);
        setTitle(R.string.title_activity_print_pdf);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();

        // "Y" starts the permission check and file picker. "2" is stored on a grant and just before
        // printing, so the resume after the permission dialog or the picker keeps the activity
        // open. Anything else closes it. Removing the key lets only one resume act on a flag.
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

    public void OnClick(View view){
        checkPermission();
    }


    /**
     * Launches the file selector for a single file, with file_root empty and only pdf and txt
     * extensions in either case shown. Request code 100 is matched in onActivityResult.
     */
    public void showSelectFile(){
        Intent intent = new Intent(this, FileSelectorActivity.class);
        intent.putExtra("multi_select", false);
        intent.putExtra("max_select_count", 1);
        intent.putExtra("file_root", "");
        intent.putExtra("file_type", "[\"pdf\",\"PDF\",\"txt\",\"TXT\"]");
        startActivityForResult(intent, 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == 100 && data != null) {
                if(resultCode==Activity.RESULT_OK) {
                    // Stored as soon as a selection comes back so the resume that follows keeps
                    // the activity open while printing starts.
                    getSharedPreferences("DELISP",Context.MODE_PRIVATE).edit().putString("FromMain","2").commit();

                    ArrayList<String> list = data.getStringArrayListExtra("file_path_list");
                    if (list != null && list.size() != 0) {
                        String prtFile = list.get(0);
                        // An empty first path shows a toast and returns without finishing, leaving
                        // the activity open.
                        if (prtFile == null || prtFile.length() == 0) {
                            Toast.makeText(this, "No file selected.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Log.d("DELI", "prtFile:" + prtFile);

                        //.txt按文本打印，其余按pdf打印
                        if (prtFile.toLowerCase().endsWith(".txt")) {
                            doWebViewPrint(prtFile);
                        } else
                            saveAndPrint(prtFile);

                    } else {
                        finish();
                    }
                }else {
                    finish();
                }
            } else {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("DELI", e.getMessage(), e);
            finish();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

    }

    /**
     * Creates the print job on an AsyncTask worker. doInBackground returns null on success or an
     * error message on failure, and onPostExecute shows that message on the main thread and closes
     * the activity. On success the activity stays open until the next resume without a flag closes
     * it.
     */
    private void saveAndPrint(final String pdf ) {
        try {
            new AsyncTask<Void, String, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    try {
                        PrintManager printManager = (PrintManager) PrintPDFActivity.this.getSystemService(Context.PRINT_SERVICE);
                        PrintAttributes.Builder attributes = new PrintAttributes.Builder();
                        attributes.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME);

                        Log.d("DELI","invoke PDF print");
                        PrintJob printJob = printManager.print(Const.JOB_NAME_PDF, new MyPrintPDFAdapter(PrintPDFActivity.this, pdf), attributes.build());
                        // print returning null means no job was created; this is turned into the
                        // failure message rather than an exception.
                        if (printJob == null) {
                            Log.w("DELI", "create pdf print job failed");
                            return getString(R.string.msg_print_fail);
                        }
                        Log.d("DELI","invoke PDF print done");
                        return null;
                    } catch (Exception e) {
                        Log.w("DELI", e.getMessage(), e);
                        return getString(R.string.msg_print_fail) + ":" + e.getMessage();
                    }
                }

                @Override
                protected void onPostExecute(String error) {
                    super.onPostExecute(error);
                    Log.d("DELI","printPost");
                    // A null or empty result means the job was queued, so nothing is shown.
                    if (error != null && error.length()>0) {
                        Toast.makeText(PrintPDFActivity.this, error, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            }.execute();
        } catch (Exception e) {
            Log.w("DELI", e.getMessage(), e);
        }
    }

    /**
     * 权限申请
     */
    private void checkPermission() {

        // Same flow as in the image activity but it ends at the file selector. Missing permissions
        // are requested and the banner is shown, and onRequestPermissionsResult picks up from
        // there.
        mPermissionList.clear();        //清空申请的没有通过的权限
        int i;
        //逐个判断你要的权限是否已经通过
        for (i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {//表示没通过，添加到mPermissionList
                mPermissionList.add(permissions[i]);
            }
        }

        if (mPermissionList.isEmpty()) {           //全部权限通过
            showSelectFile();
        } else {                //存在未通过权限
            ActivityCompat.requestPermissions(this, mPermissionList.toArray(new String[mPermissionList.size()]), PERMISSION_REQUEST);    //请求权限方法
            notifyUser();
        }
    }

    /**
     * Every result must be granted, and a null or empty array counts as denial. A grant stores "2"
     * so the resume after the dialog keeps the activity open. A denial only shows a toast, so that
     * resume closes the activity.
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
                    getSharedPreferences("DELISP",Context.MODE_PRIVATE).edit().putString("FromMain","2").commit();
                    showSelectFile();
                }else{
                    Toast.makeText(getApplicationContext(),getString(R.string.msg_NoPermission ),Toast.LENGTH_LONG).show();
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }
    }



    /**
     * Holds the WebView between loading and onPageFinished; cleared once the print job is created
     * or the text turns out empty.
     */
    private WebView mWebView;
    /**
     * The print adapter is created in onPageFinished because the WebView's content is only ready
     * once loading completes.
     */
    private void doWebViewPrint(String txtFile) {

        try {
            Log.d("DELI", "print txtFile");

            // Create a WebView object specifically for printing
            WebView webView = new WebView(this);
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.i("DELI", "page finished loading " + url);
                    // Runs on the main thread after the text has loaded; the WebView only has to
                    // stay referenced until its adapter is passed to the print manager.
                    createWebPrintJob(view);
                    mWebView = null;
                }
            });

            // Load the file content as plain text
            String text=readFile(txtFile);
            // A missing, unreadable or whitespace-only file gives nothing to print: a toast is
            // shown and the activity stays open.
            if (text==null || text.trim().length()==0){
                Toast.makeText(this, R.string.msg_print_empty, Toast.LENGTH_SHORT).show();
                mWebView = null;
                return;
            }
            // Loaded as text/plain so characters such as < and & print as written instead of being
            // read as HTML.
            webView.loadDataWithBaseURL(null, text, "text/plain", "UTF-8", null);

            // Keep a reference to WebView object until you pass the PrintDocumentAdapter
            // to the PrintManager
            mWebView = webView;

        } catch (Exception e) {
            Log.w("DELI", e.getMessage(), e);
            Toast.makeText(this, R.string.msg_print_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses default print attributes, unlike the monochrome PDF job. Any failure is only logged, so
     * no toast appears and the activity stays open.
     */
    private void createWebPrintJob(WebView webView) {
        try {
            // Get a PrintManager instance
            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);

            // Get a print adapter instance
            PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(Const.JOB_NAME_TXT);

            // Create a print job with name and adapter instance
            printManager.print(Const.JOB_NAME_TXT, printAdapter, new PrintAttributes.Builder().build());
        } catch (Exception e) {
            Log.w("DELI", e.getMessage(), e);
        }
    }


    // Tries each charset in turn until the file decodes without error
    private String readFile(String fileName) {
        // The picker gives a plain path, or a file:// URI as MyPrintPDFAdapter also accepts.
        File file=new File(fileName.toLowerCase().startsWith("file://")? fileName.substring(7) : fileName);
        // The order matters because each charset is tried with a strict decoder. US-ASCII succeeds
        // only on pure 7-bit files; any byte of 0x80 or above raises MalformedInputException and
        // moves on to UTF-8, then the Chinese and UTF-16 encodings.
        String[] encodings={"US-ASCII","UTF-8","GB2312","BIG5","GBK","GB18030","UTF-16BE","UTF-16LE","UTF-16","UNICODE"};

        String content = "";
        for(int i=0;i<encodings.length;i++) {
            CharsetDecoder decoder= Charset.forName(encodings[i]).newDecoder();
            // Reset for each charset so a partial decode from a rejected charset is thrown away.
            content = "";
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file),decoder))) {
                String line = br.readLine();
                while (line != null) {
                    // Every line, the last included, gets a CRLF ending, so a file with lines a
                    // and b becomes a, CRLF, b, CRLF.
                    content += line + "\r\n";
                    line = br.readLine();
                    // The text is returned as soon as it passes MAX_TXT_SIZE, so the result can
                    // exceed the cap by up to one line.
                    if (content.length()>MAX_TXT_SIZE){
                        return content;
                    }
                }
                return content;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return content;
            }catch (MalformedInputException e){
                Log.d("DELI", "getTextFileCharset: not "+encodings[i]+",continue");
            } catch (IOException e) {
                e.printStackTrace();
                return content;
            }
        }
        // Reached only when every charset failed to decode; it returns whatever the last charset
        // read before failing.
        return content;
    }


    /**
     * Explains the storage request in a banner below the action bar while the system permission
     * dialog is showing.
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
        view.setBackgroundColor(Color.parseColor("#88000000"));
        view.setTextColor(Color.WHITE);
        return view;
    }

    /**
     * Converts the theme's action bar height to pixels, or 48dp if the theme does not define it.
     */
    private int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelOffset(tv.data, getResources().getDisplayMetrics());
        }
        return dip2px(this, 48);
    }

    /**
     * Rounds to the nearest pixel: 48dp at density 1.5 is 72, plus 0.5 gives 72.5, which the cast
     * cuts to 72.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
