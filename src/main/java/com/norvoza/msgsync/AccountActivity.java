package com.norvoza.msgsync;

import android.app.Activity;
import android.os.Bundle;

/** The signed-in account and this device. */
public class AccountActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtil.apply(this);
        super.onCreate(savedInstanceState);
    }
}
