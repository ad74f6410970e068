package com.fenrivel.haloswan.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.callbacks.LanguageUtils;

import java.lang.reflect.Method;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Base of the app's screens. onCreate runs the steps in a fixed order: setLayout or inflateLayout
 * (a subclass overrides one of them), initViews, bindListeners, setupRecyclerView, then initData.
 * A subclass with @Subscribe methods is registered with the event bus until onDestroy.
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    public BaseActivity context;

    /** The saved language (settings_language_country) applies to every screen. */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageUtils.applySavedLocale(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setLayout();
        inflateLayout();
        initViews();
        bindListeners();
        setupRecyclerView();
        initData();
        if (hasSubscribers() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    // The event bus refuses a subscriber without @Subscribe methods.
    private boolean hasSubscribers() {
        for (Method method : getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class)) return true;
        }
        return false;
    }

    public void setLayout() {
    }

    public void inflateLayout() {
    }

    public void initViews() {
    }

    public void bindListeners() {
    }

    public void setupRecyclerView() {
    }

    public void initData() {
    }

    @Override
    public void onClick(View v) {
    }
}
