/*
 * Carries a fetched server list together with its source code, update time, client key and local
 * save time.
 */
package com.fenrivel.haloswan.ui.model;

import java.util.List;

public class FirebaseServerResult {
    public int serverListSource;
    public String updateTime;
    public String clientKey;
    /** API 响应写入本地的时间（毫秒） */
    public long apiSavedAtMs;
    public List<HaloServer> haloServers;
}
