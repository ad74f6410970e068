package com.fenrivel.haloswan.views.pulltorefresh;

/**
 * What the list shows after a load: the loading indicator, the rows, the empty view, or the empty
 * view with a failure message.
 */
public enum PullToRefreshResultType {
    LOADING,
    LOAD_SUCCESS,
    EMPTY,
    LOAD_FAILURE
}
