/*
 * Serializable row model for a server measurement: host, ping, record time and protocol, with a
 * nullable id.
 */
package com.fenrivel.haloswan.db.model;

import java.io.Serializable;

public class ServerRecordBean implements Serializable {
    public Long recordId;
    public String host;
    public long pingMillis;
    public long recordTime;
    public String protocol;

    public ServerRecordBean() {
        // The no-argument form starts with an empty protocol rather than null.
        protocol = "";
    }

    // Leaves protocol unset.
    public ServerRecordBean(int i) {}

}
