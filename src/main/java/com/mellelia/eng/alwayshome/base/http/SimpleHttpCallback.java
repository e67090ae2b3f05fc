package com.mellelia.eng.alwayshome.base.http;

/**
 * A BaseHttpCallback for callers that only handle success.
 */
public abstract class SimpleHttpCallback<T extends BaseHttpResponse> extends BaseHttpCallback<T> {
}
