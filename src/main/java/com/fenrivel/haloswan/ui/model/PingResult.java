/*
 * Splits servers into those whose ping succeeded and those whose ping failed.
 */
package com.fenrivel.haloswan.ui.model;

import java.io.Serializable;
import java.util.List;

public class PingResult implements Serializable {
    public List<HaloServer> pingSuccessList;
    public List<HaloServer> pingFailList;
}
