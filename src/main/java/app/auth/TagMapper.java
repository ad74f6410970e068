package app.auth;

import com.unity3d.ads.core.data.repository.d_2;

import io.reactivex.functions.Consumer;

/**
 * Kind 1 stores a fetched server list (its JSON) in the local cache with the key it came with, as
 * the silent fetch does.
 */
public final class TagMapper implements Consumer {
    public final String tag;
    public final int kind;

    public TagMapper(String tag, int kind) {
        this.tag = tag;
        this.kind = kind;
    }

    @Override
    public void accept(Object json) throws Exception {
        new d_2(3, json, tag).call();
    }
}
