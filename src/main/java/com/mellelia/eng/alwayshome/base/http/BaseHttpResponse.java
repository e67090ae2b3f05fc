package com.mellelia.eng.alwayshome.base.http;

/**
 * Envelope of every backend answer: code 0 means success, error holds the server's message.
 */
public class BaseHttpResponse<T> {
    /**
     * 0 means success; read data only then.
     */
    public int code;
    public String error;
    public T data;
}
