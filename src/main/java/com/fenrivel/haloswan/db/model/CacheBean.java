/*
 * Serializable row model for a cache entry: key, value, type and expiry time, with an id that can
 * be null.
 */
package com.fenrivel.haloswan.db.model;

import java.io.Serializable;

public class CacheBean implements Serializable {
    public Long cacheId;
    private static final long serialVersionUID = -8834359168885826693L;

    public String cacheKey;
    public String cacheValue;
    public String cacheType;
    public long expireTime;

}
