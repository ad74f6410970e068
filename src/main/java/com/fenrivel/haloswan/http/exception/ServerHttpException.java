package com.fenrivel.haloswan.http.exception;

/**
 * The backend answered with an envelope whose code is not "200"; the message is the envelope's.
 */
public class ServerHttpException extends RuntimeException {
    public ServerHttpException(String message) {
        super(message);
    }
}
