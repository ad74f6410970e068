/*
 * Hosts WebViewFragment. start puts webTitle and webUrl extras on the intent, and initData passes
 * all intent extras to the fragment as arguments. Back navigates the page's history before
 * closing, and activity results and resumes are forwarded to every attached fragment.
 */
package com.fenrivel.haloswan.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;


import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.base.BaseActivity;

import java.util.List;

import app.ui.handlers.WebViewFragment;

public class WebViewActivity extends BaseActivity {

    public WebViewFragment webFragment;

    public static void start(Context context, String title, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("webTitle", title);
        intent.putExtra("webUrl", url);
        context.startActivity(intent);
    }

    @Override
    public final void setLayout() {
        setContentView(R.layout.activity_common_webview);
    }

    @Override
    public final void initViews() {

    }

    @Override
    public final void initData() {
        Bundle args = getIntent().getExtras();
        webFragment = new WebViewFragment();
        // Null extras become an empty bundle, so the fragment always receives arguments.
        webFragment.setArguments(args != null ? args : new Bundle());

        FragmentManager fm = getSupportFragmentManager();
        // commit the transaction immediately
        fm.beginTransaction().replace(R.id.layoutContent, webFragment, "WebViewFragment").commitNow();

        // Back goes back in the page's history while it has one, else the screen closes.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webFragment.webView != null && webFragment.webView.canGoBack()) {
                    webFragment.webView.goBack();
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to every fragment in the list. A null or empty list is skipped.
        if (getSupportFragmentManager().getFragments() != null && getSupportFragmentManager().getFragments().size() > 0) {
            for (Fragment fragment : (List<Fragment>) getSupportFragmentManager().getFragments()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // A WebView is created and destroyed before super.onCreate; any exception this throws is
        // caught and ignored, so onCreate continues.
        try {
            android.webkit.WebView webView = new android.webkit.WebView(this);
            webView.destroy();
        } catch (Exception e) {
            e.toString();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Calls onResume on every fragment in the list on each resume.
        if (getSupportFragmentManager().getFragments() != null && getSupportFragmentManager().getFragments().size() > 0) {
            for (Fragment fragment : (List<Fragment>) getSupportFragmentManager().getFragments()) {
                fragment.onResume();
            }
        }
    }
}
