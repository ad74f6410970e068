package com.fenrivel.haloswan.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.a_2;
import androidx.fragment.app.f0_2;
import androidx.fragment.app.o0;
import androidx.fragment.app.t_2;

import app.base2.ExceptionLogger;

import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.base.BaseActivity;

import java.util.List;

import app.ui.handlers.WebViewFragment;

public class WebViewActivity extends BaseActivity {

    public WebViewFragment webFragment;

    /**
     * Both values go in as extras, and initData hands all extras to the fragment.
     */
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
        // An empty bundle stands in for missing extras, so the fragment always gets arguments.
        webFragment.Q(args != null ? args : new Bundle());

        o0 fm = getSupportFragmentManager();
        a_2 ft = new a_2(fm);
        ft.g(R.id.layoutContent, webFragment, "WebViewFragment");
        // commit the transaction immediately
        if (ft.g) {
            throw new IllegalStateException("This transaction is already being added to the back stack");
        }
        ft.p.z(ft, false);

        getOnBackPressedDispatcher().addCallback(this, new f0_2(this, 3));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to every t_2 in the list. A null or empty list is skipped.
        if (getSupportFragmentManager().c.w() != null && getSupportFragmentManager().c.w().size() > 0) {
            for (t_2 fragment : (List<t_2>) getSupportFragmentManager().c.w()) {
                fragment.v(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // A throwaway WebView is built and destroyed before super.onCreate. Any exception is
        // swallowed so the screen still opens.
        try {
            android.webkit.WebView webView = new android.webkit.WebView(this);
            webView.destroy();
        } catch (Exception e) {
            e.toString();
            int level = ExceptionLogger.DEFAULT_LEVEL;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Calls E on every t_2 in the list on each resume.
        if (getSupportFragmentManager().c.w() != null && getSupportFragmentManager().c.w().size() > 0) {
            for (t_2 fragment : (List<t_2>) getSupportFragmentManager().c.w()) {
                fragment.E();
            }
        }
    }
}
