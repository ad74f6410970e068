// Lines moved out of src/main/java/com/unity3d/ads/core/data/repository/d_2.java: indexes 0, 1, 2, 5
// and 6 (Unity Ads diagnostic events, a file store, a Vungle executor and commons-lang3 Memoizer
// internals under shortened names), which no app code constructs, with their imports. Not compiled.

import com.vungle.ads.internal.executor.g;
import storage.FileStore;
import storage.FileWriteHolder;
import storage.JsonMapper;

import java.io.FileOutputStream;
import java.util.function.Function;
import functions.OwnerAction;

import org.apache.commons.lang3.concurrent.Computable;
import org.apache.commons.lang3.concurrent.Memoizer;

            case 0:
                return AndroidDiagnosticEventRepository.a((AndroidDiagnosticEventRepository) c, (List) d);
            case 1:
                FileWriteHolder fileWriteHolder = (FileWriteHolder) c;
                final JsonMapper data = (JsonMapper) d;
                FileStore fileStore = fileWriteHolder.store;
                // Locking fileStore keeps two writes to the same file from interleaving, provided
                // every writer locks the same object.
                synchronized (fileStore) {
                    // Mode 0 opens the file without appending, so each write replaces the whole
                    // previous content.
                    FileOutputStream outputStream = fileStore.context.openFileOutput(fileStore.fileName, 0);
                    try {
                        // The JSON text is stored as UTF-8 bytes, and an encoding or I/O failure
                        // propagates out of call().
                        outputStream.write(data.json.toString().getBytes("UTF-8"));
                    } finally {
                        outputStream.close();
                    }
                }
                return null;
            case 2:
                return g.a((Callable) this.c, (OwnerAction) this.d);
            case 5:
                return Memoizer.c((Computable) c, d);
            case 6:
                return Memoizer.a((Function) c, d);
