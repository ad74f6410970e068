/*
 * Carries a short-form server list together with its client key and update time.
 */
package com.fenrivel.haloswan.ui.model;

import java.util.List;

public class FirebaseShortServerResult {
    public String clientKey;
    public String updateTime;
    public List<HaloServerShort> shortHaloServer;
}
