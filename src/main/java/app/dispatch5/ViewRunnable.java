/*
 * Packages a manager, a view and a selector as a Runnable, so one of two static calls on m_2 with
 * that view runs whenever the Runnable is executed. It returns nothing.
 */
package app.dispatch5;

import android.view.View;

import com.chartboost.sdk.impl.m_2;

public final class ViewRunnable implements Runnable {
    public final int selector;
    public final m_2 manager;
    public final View view;
    public ViewRunnable(m_2 manager, View view, int selector) {
        this.selector= selector;
        this.manager= manager;
        this.view=view;
    }

    @Override
    public void run() {
        switch (this.selector) {
            case 0:
                m_2.b(this.manager, this.view);
                return;
            default:
                // Every selector other than 0 runs m_2.a.
                m_2.a(this.manager, this.view);
                return;
        }
    }
}
