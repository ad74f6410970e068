// Lines moved out of src/main/java/app/glue/SwitchCallbacks.java: the roles that no app code constructs
// (frame predicate, Media3 extractor factories, Firebase component factories, window insets listeners, the
// password toggle, activity result and Tasks continuation, the datatransport context query, the bundle
// creator, and accept's kind 0), with their imports. Not compiled.

import com.google.android.gms.tasks.SuccessContinuation;
import viewcompat.OnApplyWindowInsetsListener;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import androidx.activity.result.ActivityResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.abt.component.AbtRegistrar;
import com.google.firebase.datatransport.TransportRegistrar;
import com.unity3d.ads.adplayer.FullScreenWebViewDisplay;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Set;
import viewcompat.WindowInsetsCompat;

public final class SwitchCallbacks implements mediautil.FramePredicate, extractor.ExtractorsFactory, components.ComponentFactory, OnApplyWindowInsetsListener, com.google.android.material.textfield.w_2, activityresult.ActivityResultCallback, SuccessContinuation, handlers.ValueConsumer, playercore.BundleableCreator, transforms.Transform, persistence.DatabaseFunction {
	@Override
	public final boolean evaluate(int i, int i1, int i2, int i3, int i4) {
		// Always false, whatever the arguments.
		return false;
	}

			case 0: {
				final var reporter = (PurchaseReporter) t;
				reporter.delegate.getClass();
			} break;
	@Override
	public final Object apply(Object o) {
		// The join with events returns only contexts that have at least one event; distinct
		// removes the repeats the join makes. Columns 0 to 3 match the getters below.
		Cursor cursor = ((SQLiteDatabase) o).rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id", new String[0]);
		ArrayList list;
		try {
			list = new ArrayList<>();
			while (cursor.moveToNext()) {
				contexts.ContextBuilder builder = runtime.TransportContext.builder();
				builder.setBackendName(cursor.getString(1));
				builder.priority = scheduling.PriorityMapping.valueOf(cursor.getInt(2));
				String extras = cursor.getString(3);
				// Extras are stored as Base64 text; a null column stays null rather than an empty
				// array.
				builder.extras = extras == null ? null : Base64.decode(extras, 0);
				list.add(builder.build());
			}
		} finally {
			// Closes the cursor even when a row fails to build.
			cursor.close();
		}
		return list;
	}

	/**
	 * Classes are loaded by name, so a missing module surfaces as ClassNotFoundException to the
	 * caller.
	 */
	public final Constructor loadExtractorConstructor() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		switch (kind) {
			case 25: {
				final Constructor<?> constructor = null;
				// Kind 25 returns the one-int FLAC constructor only when the library reports it is
				// available, otherwise null.
				return (Boolean.TRUE.equals(Class.forName("androidx.media3.decoder.flac.FlacLibrary").getMethod("isAvailable").invoke(null)))
					? Class.forName("androidx.media3.decoder.flac.FlacExtractor").asSubclass(extractor.Extractor.class).getConstructor(Integer.TYPE)
					: constructor;
			}
			default:
				return Class.forName("androidx.media3.decoder.midi.MidiExtractor").asSubclass(extractor.Extractor.class).getConstructor();
		}
	}

	@Override
	public final extractor.Extractor[] createExtractors() {
		switch (kind) {
			// Kind 1 gives a single Mp4Extractor; every other kind gives a ContainerExtractor.
			case 1:
				return new extractor.Extractor[]{
					new app.media.mp4.Mp4Extractor(subtitles.SubtitleParsers.DEFAULT, 16)
				};
			default:
				return new extractor.Extractor[]{
					new containers.ContainerExtractor()
				};
		}
	}


	@Override
	public final Object create(androidx.appcompat.widget.z_2 z2) {
		switch (kind) {
			case 4:
				return TransportRegistrar.c(z2);
			case 5:
				return TransportRegistrar.b(z2);
			case 6:
				return TransportRegistrar.a(z2);
			case 7: {
				// Kind 7 gathers every VersionEntry component into one set.
				Set set = z2.b(components.QualifiedKey.of(useragent.VersionEntry.class));
				// Lazily created shared registrar (double-checked locking).
				app.adapter.TaggedAdapter registrar = app.adapter.TaggedAdapter.instance;
				if (registrar == null) {
					synchronized (app.adapter.TaggedAdapter.class) {
						registrar = app.adapter.TaggedAdapter.instance;
						if (registrar == null) {
							registrar = new app.adapter.TaggedAdapter(0);
							app.adapter.TaggedAdapter.instance = registrar;
						}
					}
				}
				return new useragent.InterstitialAdapter(set, registrar);
			}
			default:
				return AbtRegistrar.a(z2);
		}
	}

	@Override
	public final playercore.Bundleable fromBundle(Bundle bundle) {
		Object firstKey = payload.EncodedRecord.KEY_FIRST;
		// Missing int keys read as -1; a missing byte array reads as null.
		return new payload.EncodedRecord(
			bundle.getInt(payload.EncodedRecord.KEY_FIRST, -1),
			bundle.getByteArray(payload.EncodedRecord.KEY_DATA),
			bundle.getInt(payload.EncodedRecord.KEY_SECOND, -1),
			bundle.getInt(payload.EncodedRecord.KEY_THIRD, -1)
		);
	}

	@Override
	public final void onActivityResult(Object o) {
		FullScreenWebViewDisplay.g((ActivityResult) o);
		
	}

	@Override
	public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
		switch (kind) {
			case 8: {
				final var barInsets = insets.impl.getInsets(647);
				final var imeInsets = insets.impl.getInsets(8);
				// Bottom padding takes the larger of the two bottom insets; the other sides come
				// from barInsets alone.
				view.setPadding(barInsets.left, barInsets.top, barInsets.right, Math.max(barInsets.bottom, imeInsets.bottom));
			} break;
			default: {
				final var systemInsets = insets.impl.getInsets(519);
				view.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
			}
		}

		// Returned as consumed, so these insets are not passed on to children.
		return WindowInsetsCompat.CONSUMED;
	}

	@Override
	public final Task then(Object o) {
		fetch.FetchResult result = (fetch.FetchResult) o;
		// The fetch result is ignored; the task always completes with null.
		return Tasks.forResult(null);
	}
