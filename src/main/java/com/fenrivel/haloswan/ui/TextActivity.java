/*
 * Shows a plain text screen. The toolbar's up arrow closes the activity, and initData puts the
 * string extra tag_content into the content TextView.
 */
package com.fenrivel.haloswan.ui;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.greenrobot.eventbus.Subscribe;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.base.BaseActivity;

import org.greenrobot.eventbus.ThreadMode;

public class TextActivity extends BaseActivity {

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object object) {
    }

    @Override
    public final void setLayout() {
        setContentView(R.layout.activity_text);
    }

    @Override
    public final void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> finish());

        contentView = findViewById(R.id.tvContent);
    }

    @Override
    public final void bindListeners() {
    }

    @Override
    public final void initData() {
        // A missing extra yields null, which TextView shows as empty text.
        String content = getIntent().getStringExtra("tag_content");
        contentView.setText(content);
    }

    @Override
    public void onClick(View v) {
    }

    //=====================================
    public TextView contentView;
}
