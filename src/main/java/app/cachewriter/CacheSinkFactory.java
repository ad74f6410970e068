/*
 * Builds CachingDataSource instances over one shared CacheStore and allocator. Each source can be
 * paired with a SegmentWriter that stores fetched data into that cache. createDataSource gets an
 * upstream source from the optional upstream factory and passes it on with sink type 0.
 * cacheHandle must be set before either method is called.
 */
package app.cachewriter;

import app.datasource.Allocator;
import app.datasource.DataSourceFactory;
import app.datasource.UpstreamSource;

public final class CacheSinkFactory implements DataSourceFactory {
	public final Allocator allocator = new Allocator();
	public CacheStore cacheHandle;
	public boolean bypassWrites;
	public DataSourceFactory upstream;

	public final CachingDataSource createSink(UpstreamSource cacheSpec, int sinkType) {
		CacheStore cache = this.cacheHandle;
		// getClass throws NullPointerException here when cacheHandle was never set.
		cache.getClass();
		// There is no writer when writes are bypassed or there is no upstream source, so the
		// source can still read from the cache but stores nothing new.
		SegmentWriter writer = !this.bypassWrites && cacheSpec != null ? new SegmentWriter(cache) : null;
		return new CachingDataSource(cache, cacheSpec, this.allocator.obtain(), writer, sinkType);
	}

	@Override
	public final UpstreamSource createDataSource() {
		DataSourceFactory factory = this.upstream;
		return createSink(factory != null ? factory.createDataSource() : null, 0);
	}
}
