package com.inuker.bluetooth.NEWBLE;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.inuker.bluetooth.view.LoadingDialog;

/**
 * Every screen extends this. Values are kept in the same preferences file that
 * ConnectTypeActivity reads ("XlinkOfficiaDemo").
 */
public class BaseActivity extends Activity {
    private static final String PREFS = "XlinkOfficiaDemo";
    public Context mContext;
    public LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        loadingDialog = new LoadingDialog(this);
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns "" when the key was never saved.
     */
    public String getValueBySharedPreferences(String key) {
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
    }

    public void saveValueBySharedPreferences(String key, String value) {
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
