// Lines moved out of src/main/java/app/offer/state/OfferStateStore.java: the cache index storage
// roles (kinds 1 and 4, a File) and the disk cache editor role (kind 2), which no app code
// constructs, with the interfaces n_2 and p2.k_2 they implement and their imports. Not compiled.

import android.util.SparseArray;
import androidx.appcompat.widget.z_2;
import app.cachewriter.n_2;
import app.cachewriter.o_2;
import app.cachewriter.p_2;
import app.cachewriter.q_2;
import ea.c0_2;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.HashMap;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import p2.m_2;
import xn.b0_2;

// implements n_2, p2.k_2

    public OfferStateStore(File file, int t) {
        this.kind = t;
        switch (t) {
            case 4:
                this.first = null;
                this.second = null;
                this.third = new l2.a_2(file);
                return;
            default:
                this.first = null;
                this.second = null;
                cb.t0_2 files = new cb.t0_2();
                files.b = file;
                files.c = new File(file.getPath() + ".bak");
                this.third = files;
                return;
        }
    }

    public OfferStateStore(hn.g cache, aa.n_2 editor) {
        this.kind = 2;
        this.fourth = cache;
        this.first = editor;
        b0_2 sink = editor.o(1);
        this.second = sink;
        this.third = new hn.f_2(cache, this, sink);
    }


    /**
     * Builds one int term of the index checksum from the id (entry.a), the key hash (entry.b) and
     * the metadata (entry.e). The term depends on the version, so d() and e() must pass the
     * version the entry was written with. Example: a=3 with a key hash of 100 gives 3*31+100=193,
     * then 193*31 plus the metadata term. Overflow wraps silently; the stored sum wraps the same
     * way, so the two still compare equal.
     */
    public static int hashEntry(da.l_2 entry, int version) {
        int result = entry.a * 31 + entry.b.hashCode();
        if (version < 2) {
            long length = o_2.a(entry.e);
            // Below version 2 only the long from o_2.a counts, folded to an int as Long.hashCode
            // does. A length of 5 gives 5; a length of 2^32 gives 1, because the high word 1 is
            // XORed into the low bits.
            return result * 31 + (int) (length ^ length >>> 32);
        }
        return result * 31 + entry.e.hashCode();
    }

    /**
     * Same checksum term as hashEntry but for p2.i_2 entries, using p2.l_2.a for old versions; the
     * two must stay in step because each branch of d() and e() uses one of them.
     */
    public static int hashMediaEntry(p2.i_2 entry, int version) {
        int result = entry.a * 31 + entry.b.hashCode();
        if (version < 2) {
            long length = p2.l_2.a(entry.e);
            return result * 31 + (int) (length ^ length >>> 32);
        }
        return result * 31 + entry.e.hashCode();
    }

    private void discard(long v) {
    }

    private void ignore(long v) {
    }

    /**
     * Reads one entry in the order d() writes it: int id, UTF key, then metadata. Files below
     * version 2 hold only a long here, so it is wrapped into metadata under the name "exo_len"
     * through a da.g object and p_2.c.b.
     */
    public static da.l_2 readEntry(int version, DataInputStream input) throws IOException {
        int id = input.readInt();
        String key = input.readUTF();
        p_2 metadata;
        if (version < 2) {
            long length = input.readLong();
            da.g mutations = new da.g();
            mutations.a(length, "exo_len");
            metadata = p_2.c.b(mutations);
        } else {
            metadata = z_2.i(input);
        }
        return new da.l_2(id, key, metadata);
    }

    /**
     * Counterpart of readEntry for the second branch of e(), building p2.i_2 entries and m_2
     * metadata; version 2 metadata comes from z_2.h instead of z_2.i.
     */
    public static p2.i_2 readExoEntry(int version, DataInputStream input) throws IOException {
        int id = input.readInt();
        String key = input.readUTF();
        m_2 metadata;
        if (version < 2) {
            long length = input.readLong();
            p2.e_2 mutations = new p2.e_2();
            mutations.a(length, "exo_len");
            metadata = m_2.c.b(mutations);
        } else {
            metadata = z_2.h(input);
        }
        return new p2.i_2(id, key, metadata);
    }


    /**
     * Counts either file of the pair as stored data, so a lone backup left by an interrupted write
     * still reports true.
     */
    @Override
    public boolean a() {
        switch (this.kind) {
            case 1: {
                cb.t0_2 files = (cb.t0_2) this.third;
                return ((File) files.b).exists() || ((File) files.c).exists();
            }
            default: {
                l2.a_2 files = (l2.a_2) this.third;
                return ((File) files.c).exists() || ((File) files.d).exists();
            }
        }
    }

    /**
     * Writes only when a change was recorded since the last good write: g, h, i and j set flag,
     * and d() clears it after the trailer is written and the stream closed.
     */
    @Override
    public void b(HashMap map) throws IOException {
        if(this.flag) {
            this.d(map);
        }
    }

    @Override
    public void c(long v) {
    }

    /**
     * Rewrites the whole index from map, never just the changed entries. Layout: int version 2,
     * int flags 0, int count, then per entry int id, UTF key and metadata, then the int sum of all
     * checksum terms. The q_2 wrapper is made on the first call, kept in fourth and handed each
     * new stream from files.O() on later calls.
     */
    @Override
    public void d(HashMap map) throws IOException {
        DataOutputStream output = null;
        switch(this.kind) {
            case 1: {
                cb.t0_2 files = (cb.t0_2) this.third;
                try {
                    ea.a_2 fileStream = files.O();
                    q_2 bufferedStream = (q_2) this.fourth;
                    if(bufferedStream == null) {
                        this.fourth = new q_2(fileStream, 0);
                    }
                    else {
                        bufferedStream.a(fileStream);
                    }
                    output = new DataOutputStream((q_2) this.fourth);
                    output.writeInt(2);
                    // A flags word of 0 leaves bit 0 clear, so e() reads what follows as plain
                    // data with no IV and needs no cipher.
                    output.writeInt(0);
                    output.writeInt(map.size());
                    int hashSum = 0;
                    for(Object value: map.values()) {
                        da.l_2 entry = (da.l_2) value;
                        output.writeInt(entry.a);
                        output.writeUTF(entry.b);
                        z_2.k(entry.e, output);
                        // Version 2 here matches the header just written; e() recomputes with the
                        // version it reads from the header, so the sums agree.
                        hashSum += OfferStateStore.hashEntry(entry, 2);
                    }
                    output.writeInt(hashSum);
                    // The file at files.c is deleted only after close returns; a throw anywhere
                    // earlier skips that delete, and e() then reads that file in place of the base
                    // file.
                    output.close();
                    ((File) files.c).delete();
                }
                catch(Throwable throwable) {
                    // output is still null if files.O() or the q_2 step threw. flag stays set
                    // after the rethrow, so the next b() attempts the write again.
                    c0_2.g(output);
                    throw throwable;
                }
                this.flag = false;
                return;
            }
            // Same layout and order as the case 1 branch, but for p2.i_2 entries and the l2.a_2
            // file pair; the q_2 wrapper is made with 1 instead of 0.
            default: {
                l2.a_2 files = (l2.a_2) this.third;
                try {
                    ea.a_2 fileStream = files.E();
                    q_2 bufferedStream = (q_2) this.fourth;
                    if(bufferedStream == null) {
                        this.fourth = new q_2(fileStream, 1);
                    }
                    else {
                        bufferedStream.a(fileStream);
                    }
                    output = new DataOutputStream((q_2) this.fourth);
                    output.writeInt(2);
                    output.writeInt(0);
                    output.writeInt(map.size());
                    int hashSum = 0;
                    for(Object value: map.values()) {
                        p2.i_2 entry = (p2.i_2) value;
                        output.writeInt(entry.a);
                        output.writeUTF(entry.b);
                        z_2.j(entry.e, output);
                        hashSum += OfferStateStore.hashMediaEntry(entry, 2);
                    }
                    output.writeInt(hashSum);
                    output.close();
                    ((File) files.d).delete();
                }
                catch(Throwable throwable) {
                    l2.q_2.f(output);
                    throw throwable;
                }
                this.flag = false;
                return;
            }
        }
    }

    /**
     * Fills map (key to entry) and array (id to key) from the stored index, keeping both in step.
     * !flag goes to ea.b_2.j before anything else is read. On any rejected file, both collections
     * are emptied and both files deleted.
     */
    @Override
    public void e(HashMap map, SparseArray array) {
        switch(this.kind) {
            case 1: {
                ea.b_2.j(!this.flag);
                Cipher cipher = (Cipher) this.first;
                cb.t0_2 files = (cb.t0_2) this.third;
                File baseFile = (File) files.b;
                File backupFile = (File) files.c;
                // With neither file present this returns at once and leaves map and array exactly
                // as the caller passed them.
                if(!baseFile.exists() && !backupFile.exists()) {
                    return;
                }
                DataInputStream input = null;
                boolean loaded = false;
                try {
                    // A present .bak file replaces the base file, so the backup's contents are
                    // what get read.
                    if(backupFile.exists()) {
                        baseFile.delete();
                        backupFile.renameTo(baseFile);
                    }
                    BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(baseFile));
                    input = new DataInputStream(inputStream);
                    int version = input.readInt();
                    // Only versions 0 to 2 are accepted. Any other value leaves loaded false,
                    // which clears the collections and deletes both files below.
                    if(version >= 0 && version <= 2) {
                        boolean encrypted = (input.readInt() & 1) != 0;
                        // An encrypted file cannot be read without a cipher.
                        if(!encrypted || cipher != null) {
                            // Bit 0 of the flags word marks encryption; with a null cipher, as in
                            // both file constructors, such a file is rejected rather than read.
                            if(encrypted) {
                                // An encrypted file has a 16-byte IV right after the flags word.
                                // Mode 2 is Cipher.DECRYPT_MODE, using the key held in second. All
                                // later reads go through a CipherInputStream over the same
                                // buffered stream, so only bytes after the IV are decrypted.
                                byte[] iv = new byte[16];
                                input.readFully(iv);
                                IvParameterSpec ivSpec = new IvParameterSpec(iv);
                                try {
                                    cipher.init(2, (SecretKeySpec) this.second, ivSpec);
                                }
                                catch(InvalidKeyException | InvalidAlgorithmParameterException exception) {
                                    // Key or IV errors become an unchecked IllegalStateException,
                                    // which the IOException handler does not catch. It leaves e()
                                    // before any entry is read, and the files stay on disk.
                                    throw new IllegalStateException(exception);
                                }
                                input = new DataInputStream(new CipherInputStream(inputStream, cipher));
                            }
                            // A repeated key overwrites the earlier map entry, while its id stays
                            // in array; the checksum still includes every entry read.
                            int count = input.readInt();
                            int hashSum = 0;
                            for(int i = 0; i < count; i++) {
                                da.l_2 entry = OfferStateStore.readEntry(version, input);
                                String key = entry.b;
                                map.put(key, entry);
                                array.put(entry.a, key);
                                hashSum += OfferStateStore.hashEntry(entry, version);
                            }
                            int storedHash = input.readInt();
                            boolean atEnd = input.read() == -1;
                            // The load counts only when the stored sum matches the recomputed one
                            // and no byte follows it. Example: terms 10 and 20 need a stored 30,
                            // and a single trailing byte fails the load. An EOFException from a
                            // short file is swallowed and leaves loaded false.
                            loaded = storedHash == hashSum && atEnd;
                        }
                    }
                }
                catch(IOException ignored) {
                }
                finally {
                    if(input != null) {
                        c0_2.g(input);
                    }
                }
                if(loaded) {
                    return;
                }
                // A failed load drops any entries already added and deletes both files, so later
                // loads start empty instead of retrying bad data.
                map.clear();
                array.clear();
                baseFile.delete();
                backupFile.delete();
                return;
            }
            // Same recovery, decryption and checksum steps as case 1, for the l2.a_2 pair and
            // p2.i_2 entries; the precondition goes to l2.b_2.j.
            default: {
                l2.b_2.j(!this.flag);
                Cipher cipher = (Cipher) this.first;
                l2.a_2 files = (l2.a_2) this.third;
                File baseFile = (File) files.c;
                File backupFile = (File) files.d;
                if(!baseFile.exists() && !backupFile.exists()) {
                    return;
                }
                DataInputStream input = null;
                boolean loaded = false;
                try {
                    if(backupFile.exists()) {
                        baseFile.delete();
                        backupFile.renameTo(baseFile);
                    }
                    BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(baseFile));
                    input = new DataInputStream(inputStream);
                    int version = input.readInt();
                    if(version >= 0 && version <= 2) {
                        boolean encrypted = (input.readInt() & 1) != 0;
                        // An encrypted file cannot be read without a cipher.
                        if(!encrypted || cipher != null) {
                            if(encrypted) {
                                byte[] iv = new byte[16];
                                input.readFully(iv);
                                IvParameterSpec ivSpec = new IvParameterSpec(iv);
                                try {
                                    cipher.init(2, (SecretKeySpec) this.second, ivSpec);
                                }
                                catch(InvalidKeyException | InvalidAlgorithmParameterException exception) {
                                    throw new IllegalStateException(exception);
                                }
                                input = new DataInputStream(new CipherInputStream(inputStream, cipher));
                            }
                            int count = input.readInt();
                            int hashSum = 0;
                            for(int i = 0; i < count; i++) {
                                p2.i_2 entry = OfferStateStore.readExoEntry(version, input);
                                String key = entry.b;
                                map.put(key, entry);
                                array.put(entry.a, key);
                                hashSum += OfferStateStore.hashMediaEntry(entry, version);
                            }
                            int storedHash = input.readInt();
                            boolean atEnd = input.read() == -1;
                            loaded = storedHash == hashSum && atEnd;
                        }
                    }
                }
                catch(IOException ignored) {
                }
                finally {
                    if(input != null) {
                        l2.q_2.f(input);
                    }
                }
                if(loaded) {
                    return;
                }
                map.clear();
                array.clear();
                baseFile.delete();
                backupFile.delete();
                return;
            }
        }
    }

    /**
     * Deletes both the base and backup files, so a() reports false afterwards.
     */
    @Override
    public void f() {
        switch(this.kind) {
            case 1: {
                cb.t0_2 files = (cb.t0_2) this.third;
                ((File) files.b).delete();
                ((File) files.c).delete();
                return;
            }
            default: {
                l2.a_2 files = (l2.a_2) this.third;
                ((File) files.c).delete();
                ((File) files.d).delete();
            }
        }
    }

    /**
     * g, h, i and j ignore their arguments and only mark the index dirty; the next b() rewrites
     * every entry.
     */
    @Override
    public void g(p2.i_2 entry) {
        this.flag = true;
    }

    @Override
    public void h(da.l_2 entry) {
        this.flag = true;
    }

    @Override
    public void i(p2.i_2 entry, boolean z) {
        this.flag = true;
    }

    @Override
    public void j(da.l_2 entry, boolean z) {
        this.flag = true;
    }

    /**
     * The check and set of flag happen while holding the cache lock in fourth, so only the first
     * call goes on and later calls return at once. The sink from second is passed to in.e_2.b and
     * the editor's a() is called outside the lock.
     */
    public void abort() {
        synchronized((hn.g) this.fourth) {
            if(this.flag) {
                return;
            }
            else {
                this.flag = true;
            }
        }
        in.e_2.b((b0_2) this.second);
        try {
            ((aa.n_2) this.first).a();
        }
        catch(Exception exception) {
            // I/O failures while aborting are ignored.
            if(!(exception instanceof IOException)) {
                // Non-IOException failures from the editor's a() are rethrown unchanged.
                throw exception;
            }
        }
    }


// Moved out as well: kind 0 (a VPN error dialog on the main screen, over an obfuscated launcher d.b_2,
// a CrashlyticsWrapper and a dialog ExpiryCheck with shortened members Q/W, FragmentManager.M()) and
// kind 5 (a Context with VpnDefault.DEFAULT); no app code constructs them. Their imports:

import android.content.Context;
import android.os.Bundle;
import com.fenrivel.haloswan.ui.MainActivity;
import app.teltetor.ServerSwitcher;

import vpn.CrashlyticsWrapper;
import vpn.VpnDefault;

    /**
     * Stores the activity, launcher and CrashlyticsWrapper in first, second and third;
     * showVpnError casts first and third back to these types.
     */
    public OfferStateStore(MainActivity mainActivity, d.b_2 launcher, CrashlyticsWrapper crashlyticsWrapper) {
        this.kind = 0;
        this.flag = false;
        this.first = mainActivity;
        this.second = launcher;
        this.third = crashlyticsWrapper;
    }

    /**
     * Keeps the context in first and VpnDefault.DEFAULT in third; second and fourth are not set.
     */
    public OfferStateStore(Context context) {
        this.kind = 5;
        this.first = context;
        this.third = VpnDefault.DEFAULT;
    }

    /**
     * On either path, onVpnError is called on the ServerSwitcher read from
     * crashlyticsWrapper.activity, cast to MainActivity, not from first. The dialog is shown only
     * while the activity is neither finishing nor destroyed and its fragment manager's M() returns
     * false.
     */
    public void showVpnError(int v) {
        CrashlyticsWrapper crashlyticsWrapper = (CrashlyticsWrapper) this.third;
        MainActivity mainActivity = (MainActivity) this.first;
        if(mainActivity.isFinishing() || mainActivity.isDestroyed() || mainActivity.getSupportFragmentManager().M()) {
            ServerSwitcher serverSwitcher1 = ((MainActivity) crashlyticsWrapper.activity).serverSwitcher;
            if(serverSwitcher1 != null) {
                serverSwitcher1.onVpnError();
            }
        }
        else {
            Bundle bundle = new Bundle();
            // The message id v travels in the bundle under "vpn_error_message_id". The bundle goes
            // to expiryCheck.Q before W is called with the fragment manager and the tag
            // "VpnNotSupportedErrorDialog".
            bundle.putInt("vpn_error_message_id", v);
            ExpiryCheck expiryCheck = new ExpiryCheck();
            expiryCheck.Q(bundle);
            expiryCheck.W(mainActivity.getSupportFragmentManager(), "VpnNotSupportedErrorDialog");
            ServerSwitcher serverSwitcher0 = ((MainActivity) crashlyticsWrapper.activity).serverSwitcher;
            if(serverSwitcher0 != null) {
                serverSwitcher0.onVpnError();
            }
        }
    }
