/*
 * Writes cache data one file at a time and commits each file into a file-backed cache. The
 * constructor picks the target: the exoplayer store (mode 0) or the media3 store (mode 1). A
 * caller opens a file with the open method for its mode, writes through stream, sets bytesWritten,
 * then calls commitFile. commitFile closes the stream and registers the file as a span under the
 * store's lock. The file, stream and bytesWritten fields carry state between those calls. One
 * buffered stream is reused for every file by resetting it onto each new FileOutputStream.
 */
package app.cachewriter;

import com.google.android.exoplayer2.upstream.cache.Cache;

import app.adapters.CacheGuard;
import app.adapters.CacheIo;
import app.datasource.DataRequestSpec;
import app.media3cache.ExoCacheEntry;
import app.media3cache.ExoContentUtil;
import app.media3cache.FileMediaCacheStore;
import app.media3cache.MediaCacheEvictor;
import app.media3cache.MediaCacheStore;
import app.media3cache.MediaCachedSegment;
import app.media3source.MediaRequestSpec;
import app.support.AssertUtil;
import app.support.DeviceInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class SegmentWriter {
	/**
	 * Holds a CacheStore in mode 0 and a FileMediaCacheStore in mode 1; each path casts it again
	 * to the file-backed store class it needs.
	 */
	public final Object cache;
	/**
	 * Both constructors set this to 5242880 bytes, which is 5 × 1024 × 1024.
	 */
	public final long fileSizeLimit;
	/**
	 * Both constructors set 20480 bytes; a value of zero or less would make writes go straight to
	 * the FileOutputStream.
	 */
	public final int bufferSize;
	public File file;
	public OutputStream stream;
	public BufferedOutputStream bufferedStream;
	/**
	 * Caps each file's reserved length in the open methods, together with startOffset.
	 */
	public long segmentLength;
	public long startOffset;
	public long bytesWritten;
	// 0 writes into the exoplayer cache, 1 into the media3 cache.
	public final int mode;
	public Object cacheIndex;

	/**
	 * Does nothing while no stream is open, so a second call after a commit returns at once. If
	 * flush throws, the partial file is closed and deleted and the error is rethrown. Otherwise
	 * stream and file are cleared first, so the next open starts clean even if registering the
	 * span fails.
	 */
	public final void commitFile() throws IOException {
		switch (this.mode) {
			case 0:
				OutputStream outputStream = this.stream;
				if (outputStream != null) {
					try {
						outputStream.flush();
					} catch (Throwable th) {
						DeviceInfo.closeQuietly(this.stream);
						this.stream = null;
						File discarded = this.file;
						this.file = null;
						discarded.delete();
						throw th;
					}
					DeviceInfo.closeQuietly(this.stream);
					this.stream = null;
					File committed = this.file;
					this.file = null;
					CacheStore store = (CacheStore) this.cache;
					long length = this.bytesWritten;
					FileCacheStore fileStore = (FileCacheStore) store;
					synchronized (fileStore) {
						// A file that no longer exists on disk is skipped and nothing is
						// registered.
						if (committed.exists()) {
							// An empty file is deleted rather than added as a zero-length span.
							if (length == 0) {
								committed.delete();
							} else {
								CachedSegment segment = CachedSegment.fromFile(committed, length, -9223372036854775807L, fileStore.contentIndex);
								// getClass throws NullPointerException if fromFile returned null
								// for this file.
								segment.getClass();
								CacheEntry entry = fileStore.contentIndex.get(segment.key);
								entry.getClass();
								// The span's range must still be locked by the key's entry and
								// must fit in the known content length. For example, a span at
								// position 1000 of length 500 needs a content length of at least
								// 1500; a length of -1 skips that bound.
								AssertUtil.checkState(entry.isLocked(segment.position, segment.length));
								long contentLength = ContentUtil.getContentLength(entry.metadata);
								if (contentLength != -1) {
									AssertUtil.checkState(segment.position + segment.length <= contentLength);
								}
								// When a file index exists, it records the span's length and
								// last-touch time under the file name; an IOException is rethrown
								// as Cache.CacheException.
								if (fileStore.fileIndex != null) {
									String name = committed.getName();
									try {
										fileStore.fileIndex.set(segment.length, segment.lastTouchTimestamp, name);
									} catch (IOException e2) {
										throw new Cache.CacheException(e2);
									}
								}
								// The span is added before the content index is stored. Threads
								// waiting on the store are woken only if that store succeeds.
								fileStore.addSpan(segment);
								try {
									fileStore.contentIndex.store();
									fileStore.notifyAll();
								} catch (IOException e3) {
									throw new Cache.CacheException(e3);
								}
							}
						}
					}
					return;
				}
				return;
			// Mode 1 runs the same sequence against the media3 store, using CacheIo and CacheGuard
			// and throwing media3's CacheException.
			default:
				OutputStream outputStream2 = this.stream;
				if (outputStream2 != null) {
					try {
						outputStream2.flush();
					} catch (Throwable th2) {
						CacheIo.closeQuietly(this.stream);
						this.stream = null;
						File discarded2 = this.file;
						this.file = null;
						discarded2.delete();
						throw th2;
					}
					CacheIo.closeQuietly(this.stream);
					this.stream = null;
					File committed2 = this.file;
					this.file = null;
					MediaCacheStore mediaStore = (MediaCacheStore) this.cache;
					long length2 = this.bytesWritten;
					FileMediaCacheStore fileMediaStore = (FileMediaCacheStore) mediaStore;
					synchronized (fileMediaStore) {
						if (committed2.exists()) {
							if (length2 == 0) {
								committed2.delete();
							} else {
								MediaCachedSegment segment2 = MediaCachedSegment.fromFile(committed2, length2, -9223372036854775807L, fileMediaStore.contentIndex);
								segment2.getClass();
								ExoCacheEntry entry2 = fileMediaStore.contentIndex.get(segment2.key);
								entry2.getClass();
								CacheGuard.checkState(entry2.isLocked(segment2.position, segment2.length));
								long contentLength2 = ExoContentUtil.getContentLength(entry2.metadata);
								if (contentLength2 != -1) {
									CacheGuard.checkState(segment2.position + segment2.length <= contentLength2);
								}
								if (fileMediaStore.fileIndex != null) {
									String name2 = committed2.getName();
									try {
										fileMediaStore.fileIndex.set(segment2.length, segment2.lastTouchTimestamp, name2);
									} catch (IOException e6) {
										throw new androidx.media3.datasource.cache.Cache.CacheException(e6);
									}
								}
								fileMediaStore.addSpan(segment2);
								try {
									fileMediaStore.contentIndex.store();
									fileMediaStore.notifyAll();
								} catch (IOException e7) {
									throw new androidx.media3.datasource.cache.Cache.CacheException(e7);
								}
							}
						}
					}
					return;
				}
				return;
		}
	}

	/**
	 * Creates a new exoplayer cache file at dataSpec.position + startOffset, points stream at it
	 * and resets bytesWritten to zero.
	 */
	public void openNewFile(DataRequestSpec dataSpec) throws Cache.CacheException, FileNotFoundException {
		long length = -1;
		long requestLength = dataSpec.length;
		// An unknown request length leaves -1, meaning unbounded. Otherwise the length is what
		// remains after startOffset, capped at segmentLength: length 8 MB, offset 5 MB and segment
		// length 5 MB give 3 MB.
		if (requestLength != -1) {
			length = Math.min(requestLength - this.startOffset, this.segmentLength);
		}
		CacheStore store = (CacheStore) this.cache;
		String key = dataSpec.key;
		int type = DeviceInfo.apiLevel;
		long position = dataSpec.position + this.startOffset;
		FileCacheStore fileStore = (FileCacheStore) store;
		synchronized (fileStore) {
			// The key must already have a content entry whose range the caller has locked;
			// otherwise getClass or checkState throws.
			fileStore.assertValid();
			CacheEntry entry = fileStore.contentIndex.get(key);
			entry.getClass();
			AssertUtil.checkState(entry.isLocked(position, length));
			// If the cache directory was removed, it is recreated and the store reinitialized
			// before any file goes in it.
			if (!fileStore.cacheDir.exists()) {
				FileCacheStore.createDirectory(fileStore.cacheDir);
				fileStore.initialize();
			}
			// The evictor is told about the new file before it is created, with the length
			// possibly -1.
			fileStore.evictor.onStartFile(fileStore, key, position, length);
			// Spread cache files over ten sub-directories.
			File directory = new File(fileStore.cacheDir, Integer.toString(fileStore.random.nextInt(10)));
			if (!directory.exists()) {
				FileCacheStore.createDirectory(directory);
			}
			long currentTimeMillis = System.currentTimeMillis();
			// The file's name is built from the entry id, the position and the current time.
			this.file = CachedSegment.getCacheFile(directory, entry.id, position, currentTimeMillis);
		}
		// The file is opened after the store lock is released.
		FileOutputStream fileOutputStream = new FileOutputStream(this.file);
		// The AtomicFileOutputStream is created once and re-pointed at each later file with reset;
		// its third argument is 0 here and 1 in the media3 path.
		if (this.bufferSize > 0) {
			AtomicFileOutputStream atomicFileOutputStream = (AtomicFileOutputStream) this.bufferedStream;
			if (atomicFileOutputStream == null) {
				this.bufferedStream = new AtomicFileOutputStream(fileOutputStream, this.bufferSize, 0);
			} else {
				atomicFileOutputStream.reset(fileOutputStream);
			}
			this.stream = this.bufferedStream;
		} else {
			this.stream = fileOutputStream;
		}
		this.bytesWritten = 0L;
	}

	/**
	 * The media3 version of openNewFile. The length, position and file-naming rules are the same;
	 * only the eviction step differs.
	 */
	public void openNewMedia3File(MediaRequestSpec spec) throws androidx.media3.datasource.cache.Cache.CacheException, FileNotFoundException {
		long min;
		long requestLength = spec.length;
		if (requestLength == -1) {
			min = -1;
		} else {
			min = Math.min(requestLength - this.startOffset, this.segmentLength);
		}
		MediaCacheStore mediaStore = (MediaCacheStore) this.cache;
		String key = spec.key;
		int type = CacheIo.apiLevel;
		long position = spec.position + this.startOffset;
		FileMediaCacheStore fileMediaStore = (FileMediaCacheStore) mediaStore;
		synchronized (fileMediaStore) {
			fileMediaStore.assertValid();
			ExoCacheEntry entry = fileMediaStore.contentIndex.get(key);
			entry.getClass();
			CacheGuard.checkState(entry.isLocked(position, min));
			if (!fileMediaStore.cacheDir.exists()) {
				FileMediaCacheStore.createDirectory(fileMediaStore.cacheDir);
				fileMediaStore.initialize();
			}
			MediaCacheEvictor evictor = fileMediaStore.evictor;
			// Room is made only for a known length; with length -1 no eviction happens before the
			// write.
			if (min != -1) {
				evictor.makeRoom(fileMediaStore, min);
			} else {
				evictor.getClass();
			}
			// Spread cache files over ten sub-directories.
			File directory = new File(fileMediaStore.cacheDir, Integer.toString(fileMediaStore.random.nextInt(10)));
			if (!directory.exists()) {
				FileMediaCacheStore.createDirectory(directory);
			}
			long currentTimeMillis = System.currentTimeMillis();
			this.file = MediaCachedSegment.getCacheFile(directory, entry.id, position, currentTimeMillis);
		}
		FileOutputStream fileOutputStream = new FileOutputStream(this.file);
		if (this.bufferSize > 0) {
			AtomicFileOutputStream atomicFileOutputStream = (AtomicFileOutputStream) this.bufferedStream;
			if (atomicFileOutputStream == null) {
				this.bufferedStream = new AtomicFileOutputStream(fileOutputStream, this.bufferSize, 1);
			} else {
				atomicFileOutputStream.reset(fileOutputStream);
			}
			this.stream = this.bufferedStream;
		} else {
			this.stream = fileOutputStream;
		}
		this.bytesWritten = 0L;
	}

	/**
	 * Builds a mode 1 writer; getClass makes a null store fail at once with NullPointerException.
	 */
	public SegmentWriter(FileMediaCacheStore mediaCache) {
		this.mode = 1;
		mediaCache.getClass();
		this.cache = mediaCache;
		this.fileSizeLimit = 5242880L;
		this.bufferSize = 20480;
	}

	/**
	 * Builds a mode 0 writer; a null store fails at once with NullPointerException.
	 */
	public SegmentWriter(CacheStore cacheStore) {
		this.mode = 0;
		cacheStore.getClass();
		this.cache = cacheStore;
		this.fileSizeLimit = 5242880L;
		this.bufferSize = 20480;
	}
}
