package com.norvoza.msgsync;

import android.app.Activity;
import android.os.Bundle;

/** One settings page, chosen by the extra "page". */
public class DetailActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtil.apply(this);
        super.onCreate(savedInstanceState);
    }
}
