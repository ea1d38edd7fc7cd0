package com.commonlib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import butterknife.ButterKnife;

/**
 * Base screen: onCreate sets the layout, binds the views, then calls initView and then initData,
 * in that order.
 */
public abstract class BaseActivity extends Activity {

    protected Context mContext;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(getLayoutId());
        // Binding must follow setContentView, or the bound views are not found; initView can then
        // use them.
        ButterKnife.bind(this);
        initView();
        initData();
    }

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    /**
     * Lets the page draw under a transparent status bar; the page's own status-bar views take its
     * height. The transparent bar is the only style this module has, whatever the style number.
     */
    protected void setStatusBar(int style) {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    protected void showProgressDialog() {
        // One progress dialog per screen, made on first use and reused after that.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("\u8bf7\u7a0d\u5019...");
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    protected void dismissProgressDialog() {
        // Only a showing dialog is dismissed, so a call without a prior show does nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
