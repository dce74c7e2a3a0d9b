/*
 * Shows the installed version name, runs an update check through UpdateUtil from one click
 * handler, and toggles Const.debug after ten clicks on another. UpdateUtil reports back through
 * notify, and its Version messages appear as toasts.
 */
package com.dordaria.deli.printapp;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dordaria.deli.printapp.util.Const;
import com.dordaria.deli.printapp.util.IAction;
import com.dordaria.deli.printapp.util.Log;
import com.dordaria.deli.printapp.util.UpdateUtil;

public class VersionActivity extends AppCompatActivity implements IAction{
    private TextView version;
    private int clickCount = 0;
    private UpdateUtil util;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);
        version =findViewById(R.id.txt_version);
        // This placeholder stays on screen if the package lookup in showVersion fails.
        version.setText("1.0");
        showVersion();
        util = new UpdateUtil(this);
        util.setCallback(this);
    }
    private void showVersion(){
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version.setText(packageInfo.versionName);
        } catch (Exception e) {
            Log.w("DELI",e.getMessage(),e);
            Toast.makeText(this, R.string.msg_err_version,Toast.LENGTH_LONG).show();
        }
    }
    public void OnClick(View v){
        util.checkAndUpdate();
    }
    public void OnClickVersion(View v){
        // Every tenth click flips Const.debug and restarts the count; while debug is on,
        // PrintingService also writes each job's bytes to job.prn.
        clickCount++;
        if (clickCount>=10){
            Const.debug  = !Const.debug;
            Toast.makeText(this, Const.debug ? "On debug mode" : "Off debug mode" , Toast.LENGTH_SHORT).show();
            clickCount = 0;
        }
    }

    @Override
    public void notify(String action, Object data) {
        // Only Version notifications are shown, and their data must be a String or the cast fails.
        if (action!=null && action.equals("Version")){
            Toast.makeText(this,(String)data,Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public String getName() {
        return "Version";
    }
}
