package com.fenrivel.haloswan.http.core;

/**
 * The HTTP methods a RequestCall sends.
 */
public enum HttpMethods {
    GET,
    POST
}
