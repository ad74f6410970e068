/*
 * Five plain states for the VPN flow, with no codes or transition rules attached.
 */
package com.fenrivel.haloswan.vpn;

public enum VpnFlowState {
    IDLE,
    CONNECTING,
    CONNECTED,
    WAITING_AD,
    DISCONNECTING
}
