package app.network;

import app.ixsatec.SessionInfo;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.WeakHashMap;

/**
 * Several unrelated roles shared this class, selected by kind; the app constructs three of them:
 * kind 0 a plain triple (connection stats: session, server IP, node JSON), 3 truncated strings,
 * 10 a lock with an identity map and a weak set. The other roles (1 a named linked list, 4 a
 * MediaCodec wrapper, 6 and 7 image header reads, 8 layout measurement, 9 a service bundle) stand
 * in leftout/app/network/MediaDecoderAdapter.java. Each user casts the untyped fields for its own
 * kind.
 */
public final class MediaDecoderAdapter {

    public final int kind;
    public Object primary;
    public Object secondary;
    public Object tertiary;

    public MediaDecoderAdapter(Object primary, Object secondary, Object tertiary, int kind){
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
    }

    /**
     * Only second, third and fourth are stored, cut to 32, 16 and 32; first, fifth and sixth are
     * truncated and dropped.
     */
    public MediaDecoderAdapter(String first, String second, String third, String fourth, String fifth, String sixth) {
        this.kind = 3;
        SessionInfo.truncate(32, first);
        this.secondary = SessionInfo.truncate(32, second);
        this.tertiary = SessionInfo.truncate(16, third);
        this.primary = SessionInfo.truncate(32, fourth);
        SessionInfo.truncate(32, fifth);
        SessionInfo.truncate(24, sixth);
    }

    /**
     * Kind 10 gets a lock object, an identity map and a weak-keyed set; any other kind shares the
     * immutable empty list in primary and secondary.
     */
    public MediaDecoderAdapter(int kind) {
        this.kind = kind;
        switch(kind) {
            case 10: {
                this.primary = new Object();
                this.secondary = new IdentityHashMap();
                this.tertiary = Collections.newSetFromMap(new WeakHashMap());
                break;
            }
            default: {
                this.secondary = Collections.EMPTY_LIST;
                this.primary = this.secondary;
                break;
            }
        }
    }
}

