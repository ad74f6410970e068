/*
 * Implements many callback and factory interfaces in one class, with the integer kind fixed at
 * construction choosing the branch taken in openConnection, createInstance, invoke and fromBundle;
 * the remaining overrides ignore kind. Most of the code is in fromBundle, which rebuilds player,
 * media-item and rating objects from a Bundle by reading each key with a fallback default and
 * passing the values to the matching constructor or builder. Several branches read nested Bundles
 * and hand them to other CREATOR objects, so one call can descend through several levels of stored
 * objects. An instance keeps no state besides kind, so one instance can serve repeated calls in
 * any order.
 */
package app.media.bundle

import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.appcompat.widget.z_2
import app.acquisition.AdCallback2
import app.ads.AdScheduleState
import app.analytics.PlaybackAnalyticsListener
import app.auth.JalsaNoUiState
import app.base2.ExceptionLogger
import app.components.InstanceFactory
import app.container.ContainerReader
import app.extractor.StatsReporter
import app.extractor.StreamReader
import app.functions.ValueConsumer
import app.json.JsonCallback
import app.network.ConnectionFactory
import app.player.ApprovalRating
import app.player.BillingError
import app.player.BillingResults
import app.player.BillingResultsValue
import app.player.BundleStorable
import app.player.BundleStorableCreator
import app.player.FavoriteRating
import app.player.Format2
import app.player.FormatBuilder
import app.player.ListenerV1
import app.player.MediaEntry
import app.player.MediaRating
import app.player.PercentRating
import app.player.PlaybackWindow
import app.player.RequestInfo
import app.player.StarsRating
import app.player.SubscriptionTier
import app.player.TaskExecutor
import app.player.TimedCache
import app.player.TimedCacheBuilder
import app.player.TrackSelectionGroup
import app.query.QueryCallback
import app.query.QueryCallbackFactory
import app.sessions.SessionEvent
import app.sessions.SessionEvents
import app.sessions.SessionsContext
import app.settings.Settings2
import app.settings.Settings2Listener
import app.source.TrackCollection
import app.strings.Strings
import app.transport.PayloadTransformer
import app.util.AssertUtil
import app.util.Callback
import app.util.DeviceInfo
import app.video.VideoColorInfo
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoTimeoutException
import com.google.android.exoplayer2.drm.DrmInitData
import com.google.android.exoplayer2.metadata.Metadata
import com.google.firebase.installations.FirebaseInstallationsRegistrar
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.google.firebase.sessions.EventType
import com.google.firebase.sessions.FirebaseSessionsRegistrar
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Shared implementation of several callbacks; [kind] selects the behaviour of each one. */
class BundleDispatcher(val kind: Int) :
    QueryCallbackFactory, PayloadTransformer, InstanceFactory, Callback, BundleStorableCreator, Settings2Listener, JsonCallback, ConnectionFactory, ValueConsumer, StatsReporter {

    /**
     * Builds a kind-1 instance and does not keep the SessionsContext, so kind 1 reaches only the
     * else branches of the kind-switched methods.
     */
    constructor(context: SessionsContext) : this(1)

    /**
     * Both branches wrap the connection with FirebasePerfUrlConnection.instrument before casting;
     * a URI whose scheme does not produce an HttpURLConnection fails that cast with a
     * ClassCastException instead of returning.
     */
    @Throws(IOException::class)
    override fun openConnection(uri: Uri): HttpURLConnection = when (kind) {
        // Kind 24 allows 30000 ms for both connecting and reading, six times the 5000 ms that
        // every other kind gets.
        24 -> (FirebasePerfUrlConnection.instrument(URL(uri.toString()).openConnection()) as HttpURLConnection).apply {
            connectTimeout = 30000; readTimeout = 30000
        }
        else -> (FirebasePerfUrlConnection.instrument(URL(uri.toString()).openConnection()) as HttpURLConnection).apply {
            connectTimeout = 5000; readTimeout = 5000
        }
    }

    override fun accept(v: Any?) {
        (v as Throwable).toString()
        ExceptionLogger.DEFAULT_LEVEL
    }

    /**
     * Encodes the incoming SessionEvent with SessionEvents.ENCODER and returns the encoded string
     * as bytes; the argument must be a SessionEvent or the cast throws.
     */
    override fun apply(t: Any?): Any {
        val event = t as SessionEvent
        val encoded = SessionEvents.ENCODER.encode(event)
        val sessionType = EventType.SESSION_START
        Log.d("FirebaseSessions", "Session Event Type: ${sessionType.name}")
        return encoded.toByteArray(gm.a_2.a)
    }

    /**
     * Returns the same shared QueryCallback.DEFAULT whatever state is passed in.
     */
    override fun createCallback(data: JalsaNoUiState): QueryCallback = QueryCallback.DEFAULT

    /**
     * Builds a new one-element array on each call, so callers never share the array or its
     * ContainerReader.
     */
    override fun createReaders(): Array<StreamReader> = arrayOf<StreamReader>(ContainerReader())

    override fun onSettingsChanged(settings: Settings2?) {}

    override fun onJson(dict: JSONObject?) {}

    /**
     * Kinds 3 and 4 delegate to two different FirebaseSessionsRegistrar members, and every other
     * kind falls through to FirebaseInstallationsRegistrar.
     */
    override fun createInstance(container: z_2?): Any = when (kind) {
        3 -> FirebaseSessionsRegistrar.b(container)
        4 -> FirebaseSessionsRegistrar.a(container)
        else -> FirebaseInstallationsRegistrar.a(container)
    }

    override fun invoke(target: Any?) {
        when (kind) {
            // Reports to the listener a player error whose cause is an ExoTimeoutException with a
            // fixed release-timeout message.
            5 -> {
                (target as ListenerV1).onPlayerError(
                    ExoPlaybackException(2, ExoTimeoutException("Player release timed out."), 1003)
                )
            }
            6 -> { (target as ListenerV1).onRenderedFirstFrame() }
            28 -> {
                target as PlaybackAnalyticsListener
            }
            else -> {
                target as PlaybackAnalyticsListener
            }
        }
    }

    /**
     * Each branch expects the Bundle layout written for its own type; calling it with a Bundle
     * stored for another kind yields defaults or a failed argument check rather than the intended
     * object.
     */
    override fun fromBundle(bundle: Bundle): BundleStorable = when (kind) {
        7 -> {
            val status = Format2.DEFAULT
            val builder = FormatBuilder()
            // The class loader must be set on the Bundle before the getParcelable calls below, so
            // Metadata and DrmInitData can be found when they are unparcelled.
            val classLoader = AssertUtil::class.java.classLoader
            DeviceInfo.SDK_LEVEL
            bundle.classLoader = classLoader
            // Every value read below falls back to the matching field of Format2.DEFAULT when its
            // key is absent, so a nearly empty Bundle still yields a complete format.
            builder.id = bundle.getString(Format2.KEY_ID) ?: status.id
            builder.label = bundle.getString(Format2.KEY_LABEL) ?: status.label
            builder.language = bundle.getString(Format2.KEY_LANGUAGE) ?: status.language
            builder.selectionFlags = bundle.getInt(Format2.KEY_SELECTION_FLAGS, status.selectionFlags)
            builder.roleFlags = bundle.getInt(Format2.KEY_ROLE_FLAGS, status.roleFlags)
            builder.averageBitrate = bundle.getInt(Format2.KEY_AVERAGE_BITRATE, status.averageBitrate)
            builder.peakBitrate = bundle.getInt(Format2.KEY_PEAK_BITRATE, status.peakBitrate)
            builder.codecs = bundle.getString(Format2.KEY_CODECS) ?: status.codecs
            builder.metadata = bundle.getParcelable<Metadata>(Format2.KEY_METADATA) ?: status.metadata
            builder.containerMimeType = bundle.getString(Format2.KEY_CONTAINER_MIME_TYPE) ?: status.containerMimeType
            builder.sampleMimeType = bundle.getString(Format2.KEY_SAMPLE_MIME_TYPE) ?: status.sampleMimeType
            builder.maxInputSize = bundle.getInt(Format2.KEY_MAX_INPUT_SIZE, status.maxInputSize)
            val list = mutableListOf<ByteArray>()
            var i = 0
            // entries are stored under the key suffixed with a base-36 index, up to the first missing one
            while (true) {
                // Integer.toString(i, 36) gives suffixes 0 to 9, then a to z, then 10; index 10 is
                // read from the key ending in "_a". A gap, such as a missing index 1, drops every
                // later entry as well.
                val field = bundle.getByteArray("${Format2.KEY_INITIALIZATION_DATA}_${Integer.toString(i, 36)}") ?: break
                list.add(field)
                i++
            }
            builder.initializationData = list
            // Unlike most fields, this one and projectionData have no default from
            // Format2.DEFAULT, so they are null when their keys are absent.
            builder.drmInitData = bundle.getParcelable<DrmInitData>(Format2.KEY_DRM_INIT_DATA)
            builder.subsampleOffsetUs = bundle.getLong(Format2.KEY_SUBSAMPLE_OFFSET_US, status.subsampleOffsetUs)
            builder.width = bundle.getInt(Format2.KEY_WIDTH, status.width)
            builder.height = bundle.getInt(Format2.KEY_HEIGHT, status.height)
            builder.frameRate = bundle.getFloat(Format2.KEY_FRAME_RATE, status.frameRate)
            builder.rotationDegrees = bundle.getInt(Format2.KEY_ROTATION_DEGREES, status.rotationDegrees)
            builder.pixelWidthHeightRatio = bundle.getFloat(Format2.KEY_PIXEL_WIDTH_HEIGHT_RATIO, status.pixelWidthHeightRatio)
            builder.projectionData = bundle.getByteArray(Format2.KEY_PROJECTION_DATA)
            builder.stereoMode = bundle.getInt(Format2.KEY_STEREO_MODE, status.stereoMode)
            // The color info is set only when its nested Bundle exists; otherwise the builder
            // keeps whatever value it already holds.
            bundle.getBundle(Format2.KEY_COLOR_INFO)?.let { builder.colorInfo = VideoColorInfo.CREATOR.fromBundle(it) as VideoColorInfo }
            builder.channelCount = bundle.getInt(Format2.KEY_CHANNEL_COUNT, status.channelCount)
            builder.sampleRate = bundle.getInt(Format2.KEY_SAMPLE_RATE, status.sampleRate)
            builder.pcmEncoding = bundle.getInt(Format2.KEY_PCM_ENCODING, status.pcmEncoding)
            builder.encoderDelay = bundle.getInt(Format2.KEY_ENCODER_DELAY, status.encoderDelay)
            builder.encoderPadding = bundle.getInt(Format2.KEY_ENCODER_PADDING, status.encoderPadding)
            builder.accessibilityChannel = bundle.getInt(Format2.KEY_ACCESSIBILITY_CHANNEL, status.accessibilityChannel)
            builder.tileCountHorizontal = bundle.getInt(Format2.KEY_TILE_COUNT_HORIZONTAL, status.tileCountHorizontal)
            builder.tileCountVertical = bundle.getInt(Format2.KEY_TILE_COUNT_VERTICAL, status.tileCountVertical)
            builder.cryptoType = bundle.getInt(Format2.KEY_CRYPTO_TYPE, status.cryptoType)
            Format2(builder)
        }
        8 -> {
            // The stored rating type must be 0 for this branch; any other value, or a missing key
            // read as -1, fails checkArgument.
            AssertUtil.checkArgument(bundle.getInt(MediaRating.KEY_TYPE, -1) == 0)
            val rv = bundle.getBoolean(FavoriteRating.KEY_RATED, false)
            // The rated flag chooses the constructor: false gives the unrated FavoriteRating() and
            // ignores the favorite key, true passes the stored favorite flag.
            if (rv) FavoriteRating(bundle.getBoolean(FavoriteRating.KEY_FAVORITE, false)) else FavoriteRating()
        }
        9 -> {
            // The non-null default means a missing key returns that default, so the !! does not
            // throw.
            val mediaId = bundle.getString(MediaEntry.KEY_MEDIA_ID, "")!!
            // Each nested Bundle that is present is decoded by its own CREATOR; an absent one is
            // replaced by the type's UNSET or EMPTY constant, so none of these four values is
            // null.
            val liveConfig = (bundle.getBundle(MediaEntry.KEY_LIVE_CONFIG))?.let { TaskExecutor.CREATOR.fromBundle(it) } ?: TaskExecutor.UNSET
            val metadata = (bundle.getBundle(MediaEntry.KEY_METADATA))?.let { TimedCache.CREATOR.fromBundle(it) } ?: TimedCache.EMPTY
            val clipping = (bundle.getBundle(MediaEntry.KEY_CLIPPING))?.let { BillingResults.CREATOR.fromBundle(it) } ?: BillingResultsValue.UNSET
            val requestInfo = (bundle.getBundle(MediaEntry.KEY_REQUEST_INFO))?.let { RequestInfo.CREATOR.fromBundle(it) } ?: RequestInfo.EMPTY
            MediaEntry(mediaId, clipping, null, liveConfig, metadata, requestInfo)
        }
        10 -> {
            val builder = BillingError()
            // Both bounds default to the fields of BillingResults.DEFAULT, and the checks below
            // apply to those defaults as well as to stored values.
            val start = bundle.getLong(BillingResults.KEY_START, BillingResults.DEFAULT.start)
            AssertUtil.checkArgument(start >= 0L)
            builder.start = start
            val end = bundle.getLong(BillingResults.KEY_END, BillingResults.DEFAULT.end)
            // The end must be Long.MIN_VALUE or non-negative; for example an end of -5 fails this
            // check, while start may never be negative.
            AssertUtil.checkArgument(end == Long.MIN_VALUE || end >= 0L)
            builder.end = end
            builder.relativeToLiveWindow = bundle.getBoolean(BillingResults.KEY_RELATIVE_TO_LIVE_WINDOW, BillingResults.DEFAULT.relativeToLiveWindow)
            builder.relativeToDefaultPosition = bundle.getBoolean(BillingResults.KEY_RELATIVE_TO_DEFAULT_POSITION, BillingResults.DEFAULT.relativeToDefaultPosition)
            builder.startsAtKeyFrame = bundle.getBoolean(BillingResults.KEY_STARTS_AT_KEY_FRAME, BillingResults.DEFAULT.startsAtKeyFrame)
            BillingResultsValue(builder)
        }
        11 -> {
            // Any missing key takes the fixed default written beside it, so a Bundle without these
            // keys builds an object holding only those defaults.
            TaskExecutor(
                bundle.getLong(TaskExecutor.KEY_TARGET, -9223372036854775807L),
                bundle.getLong(TaskExecutor.KEY_MIN, -9223372036854775807L),
                bundle.getLong(TaskExecutor.KEY_MAX, -9223372036854775807L),
                bundle.getFloat(TaskExecutor.KEY_MIN_RATE, -3.4028235E38f),
                bundle.getFloat(TaskExecutor.KEY_MAX_RATE, -3.4028235E38f)
            )
        }
        12 -> {
            val builder = AdCallback2(16)
            // The three request fields have no defaults and stay null when their keys are absent.
            builder.uri = bundle.getParcelable<Uri>(RequestInfo.KEY_URI)
            builder.query = bundle.getString(RequestInfo.KEY_QUERY)
            builder.extras = bundle.getBundle(RequestInfo.KEY_EXTRAS)
            RequestInfo(builder)
        }
        13 -> {
            val builder = TimedCacheBuilder()
            // CharSequence fields are copied as read and remain null when missing.
            builder.title = bundle.getCharSequence(TimedCache.KEY_TITLE)
            builder.artist = bundle.getCharSequence(TimedCache.KEY_ARTIST)
            builder.albumTitle = bundle.getCharSequence(TimedCache.KEY_ALBUM_TITLE)
            builder.albumArtist = bundle.getCharSequence(TimedCache.KEY_ALBUM_ARTIST)
            builder.displayTitle = bundle.getCharSequence(TimedCache.KEY_DISPLAY_TITLE)
            builder.subtitle = bundle.getCharSequence(TimedCache.KEY_SUBTITLE)
            builder.description = bundle.getCharSequence(TimedCache.KEY_DESCRIPTION)
            val byteArray = bundle.getByteArray(TimedCache.KEY_ARTWORK_DATA)
            // containsKey is needed because getInt returns 0 for an absent key; without it an
            // absent type could not be told apart from a stored 0, so absence is kept as null.
            val wholeNumber = if (bundle.containsKey(TimedCache.KEY_ARTWORK_DATA_TYPE)) bundle.getInt(TimedCache.KEY_ARTWORK_DATA_TYPE) else null
            // The artwork bytes are cloned so the built object does not share the array still held
            // by the Bundle.
            builder.artworkData = byteArray?.clone()
            builder.artworkDataType = wholeNumber
            builder.artworkUri = bundle.getParcelable<Uri>(TimedCache.KEY_ARTWORK_URI)
            builder.writer = bundle.getCharSequence(TimedCache.KEY_WRITER)
            builder.composer = bundle.getCharSequence(TimedCache.KEY_COMPOSER)
            builder.conductor = bundle.getCharSequence(TimedCache.KEY_CONDUCTOR)
            builder.genre = bundle.getCharSequence(TimedCache.KEY_GENRE)
            builder.compilation = bundle.getCharSequence(TimedCache.KEY_COMPILATION)
            builder.station = bundle.getCharSequence(TimedCache.KEY_STATION)
            builder.extras = bundle.getBundle(TimedCache.KEY_EXTRAS)
            if (bundle.containsKey(TimedCache.KEY_USER_RATING)) {
                // A rating is decoded from its nested Bundle only when the key exists and maps to
                // a Bundle; otherwise the builder field is left unset.
                bundle.getBundle(TimedCache.KEY_USER_RATING)?.let { builder.userRating = MediaRating.CREATOR.fromBundle(it) }
            }
            if (bundle.containsKey(TimedCache.KEY_OVERALL_RATING)) {
                bundle.getBundle(TimedCache.KEY_OVERALL_RATING)?.let { builder.overallRating = MediaRating.CREATOR.fromBundle(it) }
            }
            // The numeric and boolean fields from here on are guarded by containsKey for the same
            // reason as the artwork type: a missing key leaves the builder field unset rather than
            // writing 0 or false.
            if (bundle.containsKey(TimedCache.KEY_TRACK_NUMBER)) builder.trackNumber = bundle.getInt(TimedCache.KEY_TRACK_NUMBER)
            if (bundle.containsKey(TimedCache.KEY_TOTAL_TRACK_COUNT)) builder.totalTrackCount = bundle.getInt(TimedCache.KEY_TOTAL_TRACK_COUNT)
            if (bundle.containsKey(TimedCache.KEY_FOLDER_TYPE)) builder.folderType = bundle.getInt(TimedCache.KEY_FOLDER_TYPE)
            if (bundle.containsKey(TimedCache.KEY_IS_BROWSABLE)) builder.isBrowsable = bundle.getBoolean(TimedCache.KEY_IS_BROWSABLE)
            if (bundle.containsKey(TimedCache.KEY_IS_PLAYABLE)) builder.isPlayable = bundle.getBoolean(TimedCache.KEY_IS_PLAYABLE)
            if (bundle.containsKey(TimedCache.KEY_RECORDING_YEAR)) builder.recordingYear = bundle.getInt(TimedCache.KEY_RECORDING_YEAR)
            if (bundle.containsKey(TimedCache.KEY_RECORDING_MONTH)) builder.recordingMonth = bundle.getInt(TimedCache.KEY_RECORDING_MONTH)
            if (bundle.containsKey(TimedCache.KEY_RECORDING_DAY)) builder.recordingDay = bundle.getInt(TimedCache.KEY_RECORDING_DAY)
            if (bundle.containsKey(TimedCache.KEY_RELEASE_YEAR)) builder.releaseYear = bundle.getInt(TimedCache.KEY_RELEASE_YEAR)
            if (bundle.containsKey(TimedCache.KEY_RELEASE_MONTH)) builder.releaseMonth = bundle.getInt(TimedCache.KEY_RELEASE_MONTH)
            if (bundle.containsKey(TimedCache.KEY_RELEASE_DAY)) builder.releaseDay = bundle.getInt(TimedCache.KEY_RELEASE_DAY)
            if (bundle.containsKey(TimedCache.KEY_DISC_NUMBER)) builder.discNumber = bundle.getInt(TimedCache.KEY_DISC_NUMBER)
            if (bundle.containsKey(TimedCache.KEY_TOTAL_DISC_COUNT)) builder.totalDiscCount = bundle.getInt(TimedCache.KEY_TOTAL_DISC_COUNT)
            if (bundle.containsKey(TimedCache.KEY_MEDIA_TYPE)) builder.mediaType = bundle.getInt(TimedCache.KEY_MEDIA_TYPE)
            TimedCache(builder)
        }
        14 -> {
            // The stored rating type must be 1 here, and a missing type read as -1 fails the
            // check.
            AssertUtil.checkArgument(bundle.getInt(MediaRating.KEY_TYPE, -1) == 1)
            val percent = bundle.getFloat(PercentRating.KEY_PERCENT, -1.0f)
            // -1.0f marks an unrated value, whether it was stored or supplied as the default for a
            // missing key; a stored 42.5f instead gives PercentRating(42.5f).
            if (percent == -1.0f) PercentRating()
            else PercentRating(percent)
        }
        15 -> {
            // Reads only the type tag and passes the same Bundle on to the concrete rating
            // creator, which reads the remaining keys.
            val type = bundle.getInt(MediaRating.KEY_TYPE, -1)
            when (type) {
                0 -> FavoriteRating.CREATOR.fromBundle(bundle)
                1 -> PercentRating.CREATOR.fromBundle(bundle)
                2 -> StarsRating.CREATOR.fromBundle(bundle)
                3 -> ApprovalRating.CREATOR.fromBundle(bundle)
                else -> throw IllegalArgumentException(Strings.withPrefix(type, "Unknown RatingType: "))
            }
        }
        16 -> {
            AssertUtil.checkArgument(bundle.getInt(MediaRating.KEY_TYPE, -1) == 2)
            // A missing maximum defaults to 5 stars; a rating of -1.0f, stored or defaulted,
            // selects the unrated constructor for that maximum.
            val maxStars = bundle.getInt(StarsRating.KEY_MAX_STARS, 5)
            val rating = bundle.getFloat(StarsRating.KEY_STAR_RATING, -1.0f)
            if (rating == -1.0f) StarsRating(maxStars) else StarsRating(maxStars, rating)
        }
        17 -> {
            // The stored rating type must be 3, and the rated flag then chooses between the
            // unrated constructor and one holding the stored approved flag.
            AssertUtil.checkArgument(bundle.getInt(MediaRating.KEY_TYPE, -1) == 3)
            val thumbsUp = bundle.getBoolean(ApprovalRating.KEY_RATED, false)
            if (thumbsUp) ApprovalRating(bundle.getBoolean(ApprovalRating.KEY_APPROVED, false)) else ApprovalRating()
        }
        18 -> {
            // These local names do not match the keys they read: status holds the window index,
            // position the duration, bufferedPosition the position in the window and isPlayingAd
            // the placeholder flag, and set receives them in that order.
            val status = bundle.getInt(SubscriptionTier.KEY_WINDOW_INDEX, 0)
            val position = bundle.getLong(SubscriptionTier.KEY_DURATION, -9223372036854775807L)
            val bufferedPosition = bundle.getLong(SubscriptionTier.KEY_POSITION_IN_WINDOW, 0L)
            val isPlayingAd = bundle.getBoolean(SubscriptionTier.KEY_IS_PLACEHOLDER, false)
            val adPlaybackState = (bundle.getBundle(SubscriptionTier.KEY_AD_STATE))?.let { AdScheduleState.CREATOR.fromBundle(it) }
            val period = SubscriptionTier()
            // The first two arguments are null, and a missing ad state is replaced by
            // AdScheduleState.NONE so set always receives a non-null state.
            period.set(null, null, status, position, bufferedPosition, adPlaybackState ?: AdScheduleState.NONE, isPlayingAd)
            period
        }
        19 -> {
            // A missing media item becomes MediaEntry.EMPTY, while the live configuration read
            // further down stays null when its nested Bundle is absent.
            val mediaItem = (bundle.getBundle(PlaybackWindow.KEY_MEDIA_ITEM))?.let { MediaEntry.CREATOR.fromBundle(it) } ?: MediaEntry.EMPTY
            val presentationStartTimeMs = bundle.getLong(PlaybackWindow.KEY_PRESENTATION_START_TIME, -9223372036854775807L)
            val windowStartTimeMs = bundle.getLong(PlaybackWindow.KEY_WINDOW_START_TIME, -9223372036854775807L)
            val elapsedRealtimeEpochOffsetMs = bundle.getLong(PlaybackWindow.KEY_ELAPSED_REALTIME_EPOCH_OFFSET, -9223372036854775807L)
            val isSeekable = bundle.getBoolean(PlaybackWindow.KEY_IS_SEEKABLE, false)
            val isDynamic = bundle.getBoolean(PlaybackWindow.KEY_IS_DYNAMIC, false)
            val liveConfiguration = (bundle.getBundle(PlaybackWindow.KEY_LIVE_CONFIGURATION))?.let { TaskExecutor.CREATOR.fromBundle(it) }
            val isPlaceholder = bundle.getBoolean(PlaybackWindow.KEY_IS_PLACEHOLDER, false)
            val defaultPositionUs = bundle.getLong(PlaybackWindow.KEY_DEFAULT_POSITION, 0L)
            val durationUs = bundle.getLong(PlaybackWindow.KEY_DURATION, -9223372036854775807L)
            val firstPeriodIndex = bundle.getInt(PlaybackWindow.KEY_FIRST_PERIOD_INDEX, 0)
            val lastPeriodIndex = bundle.getInt(PlaybackWindow.KEY_LAST_PERIOD_INDEX, 0)
            val positionInFirstPeriodUs = bundle.getLong(PlaybackWindow.KEY_POSITION_IN_FIRST_PERIOD, 0L)
            val window = PlaybackWindow()
            // The window always gets PlaybackWindow.SINGLE_UID as its identifier, whatever was
            // stored.
            window.set(PlaybackWindow.SINGLE_UID, mediaItem, presentationStartTimeMs, windowStartTimeMs, elapsedRealtimeEpochOffsetMs, isSeekable, isDynamic, liveConfiguration, defaultPositionUs, durationUs, firstPeriodIndex, lastPeriodIndex, positionInFirstPeriodUs)
            // set takes no placeholder argument, so the flag read above is assigned separately
            // after set has run.
            window.isPlaceholder = isPlaceholder
            window
        }
        else -> {
            val creator = TrackCollection.CREATOR
            // The track group Bundle is required: if it is missing the !! throws a
            // NullPointerException before anything else is read.
            val groupBundle = bundle.getBundle(TrackSelectionGroup.KEY_TRACK_GROUP)!!
            val group = creator.fromBundle(groupBundle) as TrackCollection
            // Missing support and selection arrays are replaced with zero-filled arrays sized to
            // the group; a group of length 3 gets [0, 0, 0] and [false, false, false].
            val support = bundle.getIntArray(TrackSelectionGroup.KEY_TRACK_SUPPORT) ?: IntArray(group.length)
            val selected = bundle.getBooleanArray(TrackSelectionGroup.KEY_TRACK_SELECTED) ?: BooleanArray(group.length)
            val adaptiveSupported = bundle.getBoolean(TrackSelectionGroup.KEY_ADAPTIVE_SUPPORTED, false)
            TrackSelectionGroup(group, adaptiveSupported, support, selected)
        }
    }
}
