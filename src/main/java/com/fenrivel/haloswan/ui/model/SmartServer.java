/*
 * Empty Serializable type with no fields or methods.
 */
package com.fenrivel.haloswan.ui.model;

import java.io.Serializable;

public class SmartServer implements Serializable {
}
