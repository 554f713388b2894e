/*
 * Keeps CheckPwdDialog's password check and listener unchanged. It only replaces the title text
 * once the parent constructor has loaded the layout.
 */
package com.inuker.bluetooth.view;

import android.content.Context;
import android.widget.TextView;

import com.inuker.bluetooth.R;

/**
 * The password dialog that guards developer mode.
 */
public class CheckDeveloperDialog extends CheckPwdDialog {
    public CheckDeveloperDialog(Context context, int style) {
        super(context, style);
        ((TextView) findViewById(R.id.tvTitle)).setText("请输入开发者密码");
    }
}
