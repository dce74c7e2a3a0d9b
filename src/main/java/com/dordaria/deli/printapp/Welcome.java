/*
 * Shows a first-run agreement prompt or, once agreement is stored, a brief splash screen. onCreate
 * shows the app version and reads a boolean "Agreement" flag from a private shared-preferences
 * file. When the flag is false or absent, it builds a non-cancelable dialog whose body is an HTML
 * page in a WebView, and the dialog is shown only after that page finishes loading. Accepting
 * stores true, opens MainActivity and finishes, while declining removes the flag and finishes.
 * When the flag is already true, the consent widgets are hidden and the activity finishes after
 * two seconds. The public View handlers read, write or reset the same flag, or open the agreement
 * page.
 */
package com.dordaria.deli.printapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.dordaria.deli.printapp.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class Welcome extends AppCompatActivity {
    public Welcome() {
    }

    private TextView link;
    private Button btn;
    private TextView version;
    private CheckBox cbAgree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        link = findViewById(R.id.welcome_link);
        link.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        btn = findViewById(R.id.imageButton);
        version = findViewById(R.id.txtVersion);
        cbAgree = findViewById(R.id.checkBox);

        // getAppVersionName returns "" rather than null when no name is available, so the else
        // branch blanks the label in that case.
        String versionName = Welcome.getAppVersionName(getApplicationContext());
        if (null != versionName && versionName.length() > 0) {
            version.setText("Version: " + versionName);
        } else {
            version.setText("");
        }

        // A missing key reads as false, so a first launch takes the dialog branch, and so does a
        // launch after the negative button removed the key.
        boolean isAgree = getSharedPreferences("DELISP", MODE_PRIVATE)
                .getBoolean("Agreement", false);
        if (!isAgree) {
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            final View dialogView = this.getLayoutInflater().inflate(R.layout.user_guide, null);
            final WebView webView = dialogView.findViewById(R.id.webView);
            // Every navigation inside the dialog's WebView is intercepted and returns true, so the
            // link target is never loaded. The URL text only picks a local page for WebActivity:
            // "ToAgreement" opens agreement.html, "ToPolicy" opens policy.html, and anything else
            // does nothing.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();
                    Intent intent;
                    if (url.contains("ToAgreement")) {
                        intent = new Intent(Welcome.this, WebActivity.class);
                        intent.putExtra("URL", "agreement.html");
                        startActivity(intent);
                    }
                    if (url.contains("ToPolicy")) {
                        intent = new Intent(Welcome.this, WebActivity.class);
                        intent.putExtra("URL", "policy.html");
                        startActivity(intent);
                    }
                    return true;
                }

                // The dialog is shown from here so it appears only after its content has rendered.
                // The builder is fully configured below before loadData starts the load.
                @Override
                public void onPageFinished(WebView web, String url) {
                    dialogBuilder.show();
                }
            });

            dialogBuilder.setView(dialogView);
            dialogBuilder.setTitle("用户协议和隐私政策")
                    .setPositiveButton("同意并接受", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // commit() writes synchronously, so the flag is stored before
                            // MainActivity starts and this activity finishes.
                            getSharedPreferences("DELISP", MODE_PRIVATE).edit()
                                    .putBoolean("Agreement", true).commit();
                            Log.d("DELI", "Agree?:" + getSharedPreferences("DELISP", MODE_PRIVATE).getBoolean("Agreement", false));
                            Intent intent = new Intent(Welcome.this, MainActivity.class);
                            startActivity(intent);
                            Welcome.this.finish();
                        }
                    })
                    .setNegativeButton("暂不同意", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removing the key, rather than storing true, means the next launch
                            // reads the default false and shows the dialog again.
                            getSharedPreferences("DELISP", MODE_PRIVATE).edit()
                                    .remove("Agreement").commit();
                            Welcome.this.finish();
                        }
                    })
                    .setCancelable(false);

            String info = "<!DOCTYPE html>"
                    + "<html><body>"
                    + "&nbsp;&nbsp;&nbsp;&nbsp;请您务必审慎阅读《用户协议》和《隐私政策》的各条款,包括但不限于：为了更好的向你提供服务，我们需要收集您的操作日志等信息，用于分析和优化应用。"
                    + "<br>"
                    + "&nbsp;&nbsp;&nbsp;&nbsp;您可以阅读<a href='dazhou://ToAgreement'>《用户协议》</a>、<a href='dazhou://ToPolicy'>《隐私政策》</a>了解详细信息。如果同意，请点击下面按钮开始接受我们的服务。"
                    + "</body></html>";
            webView.loadData(info, "text/html", "utf-8");

        } else {
            // Agreement is already recorded, so the consent controls are hidden and only the
            // version text remains during the delay.
            link.setVisibility(View.INVISIBLE);
            btn.setVisibility(View.INVISIBLE);
            cbAgree.setVisibility(View.INVISIBLE);
            // The TimerTask runs on the timer's own thread, not the main thread, and calls
            // finish() after 2000 ms, then ends the timer's thread.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    finish();
                    timer.cancel();
                }
            }, 2000);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Stores false rather than removing the key. Both have the same effect on the next launch,
     * which shows the dialog again.
     */
    public void OnClear(View view) {
        getSharedPreferences("DELISP", MODE_PRIVATE).edit()
                .putBoolean("Agreement", false).commit();
        Toast.makeText(this, "Cleared", Toast.LENGTH_SHORT).show();
    }

    /**
     * Agreement is stored only when the checkbox is ticked; otherwise a toast asks for it and
     * nothing is written. On success it finishes without starting another activity.
     */
    public void OnBtnClick(View view) {
        boolean isChecked = cbAgree.isChecked();
        if (!isChecked) {
            Toast.makeText(this, R.string.msg_agree, Toast.LENGTH_LONG).show();
            return;
        }
        getSharedPreferences("DELISP", MODE_PRIVATE).edit()
                .putBoolean("Agreement", true).commit();
        finish();
    }

    public void OnLinkClick(View view) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("URL", "agreement.html");
        startActivity(intent);
    }

    /**
     * Returns the package's versionName, or "" when that name is null or empty or the package
     * lookup throws, so callers never receive null.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            if (!TextUtils.isEmpty(versionName)) {
                if (versionName.length() > 0) return versionName;
            }
            return "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
