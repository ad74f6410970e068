/*
 * Provides AssetFileDescriptor resources to a loader framework and builds a Component object graph
 * from a stored Context. The loader passes itself to each FileFetcher as the closer, so
 * descriptors opened by loadResource through Resources.openRawResourceFd are released by
 * closeResource. createComponent needs the context, set through the one-argument constructor or
 * the public field. It first wires shared singleton providers into the component and then builds
 * the dependent objects from them.
 */
package app.billing;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;

import java.io.IOException;

import app.acquisition.AcquisitionHelper;
import app.adapter.TaggedAdapter;
import components.Component;
import components.ComponentSettings;
import app.config.LegacyFileSet;
import app.config.ProviderSupplier;
import app.core2.TaggedHolder;
import download.ProviderHolder;
import files.FileOperations;
import inject.ContextModule;
import inject.ProviderUtils;
import language.LanguageItem;
import loader.FetchRequest;
import loader.FileFetcher;
import loader.ResourceCloser;
import loader.ResourceFetcher;
import loader.ResourceLoaderFactory;
import app.network.MediaDecoderAdapter;
import app.billing2.OfferHelper;
import provider.Provider;
import app.wrapper.TaggedWrapper;

/** Opens raw resources as AssetFileDescriptors and builds the component graph for a context. */
public final class AssetFileDescriptorLoader implements ResourceLoaderFactory, ResourceCloser {

    /**
     * Public and mutable. createComponent and createFetcher read it at call time, so it must be
     * assigned before either is used.
     */
    public Context context;

    public AssetFileDescriptorLoader(final Context context) {
        this.context = context;
    }

    /**
     * Leaves context null. createComponent then throws IllegalStateException until the field is
     * assigned.
     */
    public AssetFileDescriptorLoader() {
    }

    public Component createComponent() {
        final Context context = this.context;
        if (context == null) throw new IllegalStateException(Context.class.getCanonicalName() + " must be set");
        final Component component = new Component();
        component.settingsProvider = ProviderUtils.singleton(ComponentSettings.INSTANCE);
        final ContextModule contextModule = new ContextModule(context);
        component.contextModule = contextModule;
        final TaggedAdapter adapter = new TaggedAdapter(contextModule, 1);
        component.holderProvider = ProviderUtils.singleton(new TaggedHolder(1, contextModule, adapter));
        // Reads the module back from the component, so every later object shares the one
        // ContextModule stored there.
        final ContextModule offerModule = component.contextModule;
        component.offerHelper = new OfferHelper(offerModule, 14);
        final Provider wrapperProvider = ProviderUtils.singleton(new TaggedWrapper(offerModule, 12));
        final OfferHelper offerHelper = component.offerHelper;
        // This single file-set singleton is passed to FileOperations, AcquisitionHelper,
        // LanguageItem and ProviderHolder, to several of them in more than one argument position.
        final Provider fileSetProvider = ProviderUtils.singleton(new LegacyFileSet(offerHelper, wrapperProvider, false));
        component.fileSetProvider = fileSetProvider;
        final ProviderSupplier supplier = new ProviderSupplier(25);
        final ContextModule fileModule = component.contextModule;
        final FileOperations fileOperations = new FileOperations(fileModule, fileSetProvider, supplier, 11);
        final Provider settingsProvider = component.settingsProvider;
        final Provider holderProvider = component.holderProvider;
        final AcquisitionHelper acquisitionHelper = new AcquisitionHelper(settingsProvider, holderProvider,
                fileOperations, fileSetProvider, fileSetProvider, 1);
        final LanguageItem languageItem = new LanguageItem(fileModule, holderProvider, fileSetProvider,
                fileOperations, settingsProvider, fileSetProvider, fileSetProvider, 1);
        final ProviderHolder providerHolder = new ProviderHolder(settingsProvider, fileSetProvider, fileOperations,
                fileSetProvider);
        // Only the decoder is kept on the component. acquisitionHelper, languageItem and
        // providerHolder are reachable only through it.
        component.decoderProvider = ProviderUtils.singleton(
                new MediaDecoderAdapter(acquisitionHelper, languageItem, providerHolder, 9));
        return component;
    }

    @Override
    public Class getResourceClass() { return AssetFileDescriptor.class; }

    @Override
    public ResourceFetcher createFetcher(final FetchRequest request) {
        // Each call makes a new fetcher and ignores the request. Passing this lets the fetcher
        // reach loadResource and closeResource here.
        return new FileFetcher(this.context, this);
    }

    @Override
    public Object loadResource(final int resId, final Resources.Theme theme, final Resources resources) { return resources.openRawResourceFd(resId); }

    /**
     * The data must be the AssetFileDescriptor returned by loadResource. Any other type fails the
     * cast with ClassCastException.
     */
    @Override
    public void closeResource(final Object data) throws IOException { ((AssetFileDescriptor) data).close(); }
}
