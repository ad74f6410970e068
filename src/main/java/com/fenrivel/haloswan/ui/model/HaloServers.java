/*
 * Wraps a server list in a Serializable holder; the list is stored as passed, not copied.
 */
package com.fenrivel.haloswan.ui.model;

import java.io.Serializable;
import java.util.List;

public class HaloServers implements Serializable {
    public List<HaloServer> list;
    public HaloServers(List<HaloServer> list) {
        this.list = list;
    }
}
