/*
 * Holds one cache entry's display fields, flags, a count and two timestamps; isExpired compares
 * the entry's expiresAt with the current generation reported by the AuthManager singleton.
 */
package app.cache;

import app.auth.AuthManager;

import app.billing2.Identity;

import app.teltetor.TimeUtils;

public final class CacheRecord {

    public String name;
    public String tag;
    public String summary;
    public Identity config;
    public boolean enabled;
    public boolean pinned;
    public boolean hidden;
    public int count;
    public long updatedAt;

    public long expiresAt;

    public boolean isExpired() {
        // The result is whatever TimeUtils.isSameGeneration reports for the stored expiresAt and
        // the live generation, so it can change between calls without the record changing.
        return TimeUtils.isSameGeneration(expiresAt, AuthManager.getInstance().currentGeneration());
    }
}
