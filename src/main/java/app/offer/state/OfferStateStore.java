package app.offer.state;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.appcompat.widget.z_2;

import com.fenrivel.haloswan.pay.homeoffer.HomeOfferFailureDiagnostics;
import com.fenrivel.haloswan.ui.MainActivity;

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
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.callbacks.ProbeResult;

import p2.m_2;

import app.teltetor.ServerSwitcher;

import app.billing2.HomeOfferSpec;

import vpn.CrashlyticsWrapper;
import vpn.VpnDefault;

import xn.b0_2;

public final class OfferStateStore implements n_2, p2.k_2 {
    // Selects which of the merged roles this instance plays.
    public final int kind;
    public final Object first;
    public Object third;
    public boolean flag;
    public Object second;
    public Object fourth;

    /**
     * Only t == 1 and t == 4 agree with the other methods. They treat kind 1 as the cb.t0_2 layout
     * and every other kind as l2.a_2, so any other t leads to a failed cast.
     */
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
                // The backup path is always the base path plus ".bak".
                files.c = new File(file.getPath() + ".bak");
                this.third = files;
                return;
        }
    }

    public OfferStateStore(hn.g cache, aa.n_2 editor) {
        this.kind = 2;
        this.fourth = cache;
        this.first = editor;
        // The sink is taken before the helper in third is built, since the helper receives it.
        b0_2 sink = editor.o(1);
        this.second = sink;
        this.third = new hn.f_2(cache, this, sink);
    }

    public OfferStateStore(MainActivity mainActivity, d.b_2 launcher, CrashlyticsWrapper crashlyticsWrapper) {
        this.kind = 0;
        this.flag = false;
        this.first = mainActivity;
        this.second = launcher;
        this.third = crashlyticsWrapper;
    }

    public OfferStateStore(Context context) {
        this.kind = 5;
        this.first = context;
        this.third = VpnDefault.DEFAULT;
    }

    /**
     * The map is insertion-ordered, so keys keep this order in every params map built from it.
     * Each instance gets a fresh random operation_id.
     */
    public OfferStateStore(HomeOfferSpec homeOfferSpec) {
        super();
        this.kind = 3;
        this.second = HomeOfferFailureDiagnostics.Stage.PREFLIGHT;
        LinkedHashMap params = new LinkedHashMap();
        this.first = params;
        params.put("source_surface", "HOME_OFFER");
        params.put("storefront", "google_play");
        params.put("operation_id", UUID.randomUUID().toString());
        if(homeOfferSpec != null) {
            params.put("episode_key", OfferStateStore.sanitize(homeOfferSpec.episodeId));
            params.put("play_product_id", OfferStateStore.sanitize(homeOfferSpec.planId));
            params.put("play_base_plan_id", OfferStateStore.sanitize(homeOfferSpec.productId));
            params.put("play_offer_id", OfferStateStore.sanitize(homeOfferSpec.priceText));
            params.put("offer_tag", OfferStateStore.sanitize(homeOfferSpec.currencyCode));
            params.put("promotion_id", OfferStateStore.sanitize(homeOfferSpec.billingPeriod));
            params.put("recommendation_type", OfferStateStore.sanitize(homeOfferSpec.replacementKind));
            params.put("user_type", OfferStateStore.sanitize(homeOfferSpec.subtitle));
            params.put("subscription_kind", OfferStateStore.sanitize(homeOfferSpec.footer));
        }
    }

    public OfferStateStore(String s, ProbeResult firstResult, ProbeResult secondResult, String s1) {
        this.kind = 6;
        this.first = s;
        this.second = firstResult;
        this.third = secondResult;
        this.fourth = s1;
        // True when at least one of the two probes succeeded.
        this.flag = firstResult.success || secondResult.success;
    }

    /**
     * Codes not listed here, such as 9 or 13, map to "unknown".
     */
    public static String billingCodeName(int v) {
        switch(v) {
            case -3: {
                return "service_timeout";
            }
            case -2: {
                return "feature_not_supported";
            }
            case -1: {
                return "service_disconnected";
            }
            case 0: {
                return "ok";
            }
            case 1: {
                return "user_cancelled";
            }
            case 2: {
                return "service_unavailable";
            }
            case 3: {
                return "billing_unavailable";
            }
            case 4: {
                return "item_unavailable";
            }
            case 5: {
                return "developer_error";
            }
            case 6: {
                return "error";
            }
            case 7: {
                return "item_already_owned";
            }
            case 8: {
                return "item_not_owned";
            }
            case 12: {
                return "network_error";
            }
            default: {
                return "unknown";
            }
        }
    }

    public static int hashEntry(da.l_2 entry, int version) {
        // Version decides which fields enter the hash: before 2 only the stored length, from 2 on
        // the whole metadata. The int sum may overflow; reader and writer wrap the same way.
        // Example: length 0x100000005 folds to (int)(0x100000005 ^ 0x1) = 4.
        int result = entry.a * 31 + entry.b.hashCode();
        if (version < 2) {
            long length = o_2.a(entry.e);
            return result * 31 + (int) (length ^ length >>> 32);
        }
        return result * 31 + entry.e.hashCode();
    }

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
     * Reads fields in the writer's order: id, key, metadata. Files before version 2 hold a bare
     * length, which is turned into metadata under "exo_len".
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

    // Keeps only short identifier-like values; anything else becomes empty.
    public static String sanitize(String s) {
        if (s != null && s.matches("[A-Za-z0-9_.:-]{1,80}")) {
            return s;
        }
        return "";
    }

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

    @Override
    public void b(HashMap map) throws IOException {
        if(this.flag) {
            this.d(map);
        }
    }

    @Override
    public void c(long v) {
    }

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
                        // The buffered stream is created once and pointed at each new file stream
                        // on later writes. The second constructor argument is 0 here and 1 in the
                        // other layout.
                        this.fourth = new q_2(fileStream, 0);
                    }
                    else {
                        bufferedStream.a(fileStream);
                    }
                    output = new DataOutputStream((q_2) this.fourth);
                    // The layout must match the reader in e(): version 2, flags 0 (never encrypted
                    // on write), count, the entries, then the int hash sum. Changing any step here
                    // breaks loading of existing files.
                    output.writeInt(2);
                    output.writeInt(0);
                    output.writeInt(map.size());
                    int hashSum = 0;
                    for(Object value: map.values()) {
                        da.l_2 entry = (da.l_2) value;
                        output.writeInt(entry.a);
                        output.writeUTF(entry.b);
                        z_2.k(entry.e, output);
                        hashSum += OfferStateStore.hashEntry(entry, 2);
                    }
                    output.writeInt(hashSum);
                    output.close();
                    ((File) files.c).delete();
                }
                catch(Throwable throwable) {
                    c0_2.g(output);
                    throw throwable;
                }
                // Reached only on success, so a failed write is retried by the next b().
                this.flag = false;
                return;
            }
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

    @Override
    public void e(HashMap map, SparseArray array) {
        switch(this.kind) {
            case 1: {
                ea.b_2.j(!this.flag);
                Cipher cipher = (Cipher) this.first;
                cb.t0_2 files = (cb.t0_2) this.third;
                File baseFile = (File) files.b;
                File backupFile = (File) files.c;
                if(!baseFile.exists() && !backupFile.exists()) {
                    return;
                }
                DataInputStream input = null;
                boolean loaded = false;
                try {
                    // A leftover backup is treated as the good copy and replaces the base file
                    // before reading. If the rename fails, the base file has already been deleted,
                    // the open throws FileNotFoundException, and the store is cleared.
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
                                    // Cipher mode 2 is Cipher.DECRYPT_MODE. A bad key or IV
                                    // becomes an IllegalStateException, which the IOException
                                    // handler below does not catch, so it escapes the load and the
                                    // files are not wiped.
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
                                da.l_2 entry = OfferStateStore.readEntry(version, input);
                                String key = entry.b;
                                map.put(key, entry);
                                array.put(entry.a, key);
                                hashSum += OfferStateStore.hashEntry(entry, version);
                            }
                            int storedHash = input.readInt();
                            boolean atEnd = input.read() == -1;
                            // The load counts only if the sum over the entries matches the stored
                            // sum and no byte follows it. A truncated file fails with EOFException
                            // instead; both cases fall through to the wipe below.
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
                // Any failure leaves both maps empty and both files deleted, so a half-read file
                // is never kept. This includes an unknown version, meaning anything outside 0..2.
                map.clear();
                array.clear();
                baseFile.delete();
                backupFile.delete();
                return;
            }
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
     * The check and the set happen under the cache lock, so only one caller goes on to abort. The
     * rest runs outside the lock.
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
        // IOException from the editor is swallowed, but any other exception is rethrown.
        try {
            ((aa.n_2) this.first).a();
        }
        catch(Exception exception) {
            // I/O failures while aborting are ignored.
            if(!(exception instanceof IOException)) {
                throw exception;
            }
        }
    }

    /**
     * Code 0 is ignored, so third only ever holds a failure code or null. Nothing changes once the
     * params have been built.
     */
    public synchronized void setBillingCode(int v) {
        if(!this.flag && v != 0) {
            this.third = v;
        }
    }

    /**
     * Runs only once per instance. Every later call, and the LAUNCHED and HANDED_OFF states,
     * return an empty map; those two still use up the single call.
     */
    public synchronized Map buildFailureParams(String s) {
        if(this.flag) {
            return Collections.EMPTY_MAP;
        }
        this.flag = true;
        if("LAUNCHED".equals(s) || "HANDED_OFF".equals(s)) {
            return Collections.EMPTY_MAP;
        }
        // The base params are copied so the shared map from the constructor stays unchanged.
        Map params = new LinkedHashMap<>((LinkedHashMap) this.first);
        boolean userCancelled;
        if("CANCELLED".equals(s) || "ABANDONED".equals(s)) {
            userCancelled = true;
        }
        else {
            Integer code = (Integer) this.third;
            userCancelled = code != null && code.intValue() == 1;
        }
        // ABANDONED wins over everything else. CANCELLED, or billing code 1, counts as a user
        // cancel.
        params.put("reason", ("ABANDONED".equals(s) ? "operation_cancelled" : (userCancelled ? "user_cancelled" : "prelaunch_failed")));
        params.put("stage", ((HomeOfferFailureDiagnostics.Stage) this.second).name().toLowerCase(Locale.ROOT));
        params.put("error_domain", ((Integer) this.third != null ? "google_play" : "home_offer"));
        Integer billingCode = (Integer) this.third;
        String errorCode;
        // Precedence for error_code: billing code name, then the reason from setFailureReason,
        // then a name derived from the state. Example: code 7 gives "item_already_owned",
        // error_domain "google_play" and billing_code 7L.
        if(billingCode != null) {
            errorCode = OfferStateStore.billingCodeName(billingCode);
        }
        else {
            errorCode = (String) this.fourth;
            if(errorCode == null) {
                if(s == null) {
                    errorCode = "unknown";
                }
                else {
                    switch(s) {
                        case "REVALIDATION_FAILED":
                            errorCode = "revalidation_failed";
                            break;
                        case "STALE_IDENTITY":
                            errorCode = "identity_or_eligibility_changed";
                            break;
                        case "INVALID_SPEC":
                            errorCode = "invalid_spec";
                            break;
                        case "PRICE_UNAVAILABLE":
                            errorCode = "price_unavailable";
                            break;
                        case "OFFER_MISSING":
                            errorCode = "offer_missing";
                            break;
                        case "CANCELLED":
                            errorCode = "cancelled";
                            break;
                        case "PREFLIGHT_FAILED":
                            errorCode = "preflight_failed";
                            break;
                        case "OFFER_AMBIGUOUS":
                            errorCode = "offer_ambiguous";
                            break;
                        case "ABANDONED":
                            errorCode = "operation_cancelled";
                            break;
                        case "PRODUCT_UNAVAILABLE":
                            errorCode = "product_unavailable";
                            break;
                        case "TERMS_CHANGED":
                            errorCode = "terms_changed";
                            break;
                        default:
                            errorCode = "operation_failed";
                            break;
                    }
                }
            }
        }
        params.put("error_code", errorCode);
        Integer code = (Integer) this.third;
        if(code != null) {
            params.put("billing_code", code.longValue());
        }
        return Collections.unmodifiableMap(params);
    }

    public synchronized void setStage(HomeOfferFailureDiagnostics.Stage stage) {
        if(this.flag) {
            return;
        }
        // Clears the billing code and reason, so a failure is reported only against the stage it
        // happened in.
        this.second = stage;
        this.third = null;
        this.fourth = null;
    }

    public synchronized void setFailureReason(String s) {
        if(this.flag) {
            return;
        }
        // Reasons outside this list are stored as "unknown". A null s throws NullPointerException
        // from the string switch.
        switch(s) {
            case "preflight_expired":
            case "superseded":
            case "timeout":
            case "presentation_ended":
            case "internal_exception":
            case "product_unavailable":
            case "eligibility_changed":
            case "activity_unavailable":
            case "cancelled":
            case "identity_changed":
            case "product_ambiguous":
            case "replacement_unavailable":
                break;
            default:
                s = "unknown";
                break;
        }
        this.fourth = s;
    }

    public void showVpnError(int v) {
        CrashlyticsWrapper crashlyticsWrapper = (CrashlyticsWrapper) this.third;
        MainActivity mainActivity = (MainActivity) this.first;
        // No dialog is shown once the activity is finishing or destroyed. The server switcher is
        // told about the error on both paths.
        if(mainActivity.isFinishing() || mainActivity.isDestroyed() || mainActivity.getSupportFragmentManager().M()) {
            ServerSwitcher serverSwitcher1 = ((MainActivity) crashlyticsWrapper.activity).serverSwitcher;
            if(serverSwitcher1 != null) {
                serverSwitcher1.onVpnError();
            }
        }
        else {
            Bundle bundle = new Bundle();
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
}
