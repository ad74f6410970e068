/*
 * Creates SubscriptionViewModel2 for a ViewModelProvider, built with the stored Application and
 * false as its second argument. Any other requested class throws IllegalArgumentException.
 */
package app.ui.handlers;

import android.app.Application;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public final class ViewModelFactory implements ViewModelProvider.Factory {

    public final Application application;

    public ViewModelFactory(Application application) {
        this.application = application;
    }

    @Override
    public final ViewModel create(Class modelClass) {
        if (modelClass == SubscriptionViewModel2.class) {
            return (ViewModel) modelClass.cast(new SubscriptionViewModel2(this.application, false));
        }
        throw new IllegalArgumentException("Unsupported restore model");
    }
}
