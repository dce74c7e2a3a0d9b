/*
 * Prints text typed into an EditText. The button handler rejects blank input, doWebViewPrint loads
 * the text into a WebView that is never shown, and onPageFinished passes the WebView's print
 * adapter to the system PrintManager. The button stays disabled from the click until the print
 * call returns or fails, which blocks repeated taps in between. Text longer than
 * PrintPDFActivity.MAX_TXT_SIZE is cut to that length.
 */
package com.dordaria.deli.printapp;

import android.content.Context;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dordaria.deli.printapp.util.Const;
import com.dordaria.deli.printapp.util.Log;

public class PrintTextActivity extends AppCompatActivity {

    private Button btn;
    private EditText editText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_text);
        setTitle(R.string.title_activity_print_txt);

        editText=findViewById(R.id.editText);
        btn=findViewById(R.id.btn);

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

    /**
     * Disables the button first so taps during loading are ignored. Whitespace-only input is
     * rejected here and the button is enabled again.
     */
    public void OnClick(View view){
        btn.setEnabled(false);
        String text=editText.getText().toString();
        if (text.trim().length()==0){
            Toast.makeText(this, R.string.msg_print_empty, Toast.LENGTH_SHORT).show();
            btn.setEnabled(true);
            return;
        }
        doWebViewPrint();
    }

    /**
     * Keeps the WebView reachable until onPageFinished has handed its adapter to the print
     * manager.
     */
    private WebView mWebView;
    private void doWebViewPrint() {

        try {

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
                    createWebPrintJob(view);
                    mWebView = null;
                }
            });

            // Load the entered text as plain text
            String text=editText.getText().toString();
            // Only an empty string is caught here, since OnClick already refused blank text.
            // Longer text is cut to its first 460800 characters.
            if (text==null || text.length()==0){
                Toast.makeText(this, R.string.msg_print_empty, Toast.LENGTH_SHORT).show();
                btn.setEnabled(true);
                return;
            }else if(text.length()> PrintPDFActivity.MAX_TXT_SIZE){
                text=text.substring(0,PrintPDFActivity.MAX_TXT_SIZE);
            }

            webView.loadDataWithBaseURL(null, text, "text/plain", "UTF-8", null);

            // Keep a reference to WebView object until you pass the PrintDocumentAdapter
            // to the PrintManager
            mWebView = webView;

        } catch (Exception e) {
            Log.w("DELI", e.getMessage(), e);
            // A failure before loading starts means onPageFinished will not re-enable the button,
            // so it is re-enabled here.
            btn.setEnabled(true);
        }
    }

    /**
     * The finally block enables the button again whether the job was created or creation threw,
     * ending the disabled period started in OnClick.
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
        }finally {
            btn.setEnabled(true);
        }
    }

}
