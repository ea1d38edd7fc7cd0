package com.commonlib.model.net.callback;

import android.content.Context;

import com.commonlib.entity.BaseEntity;

/**
 * Receives one request's reply on the main thread: success with the parsed entity when the server
 * says done, error with the code and message otherwise. Subclasses override what they need.
 */
public class SimpleHttpCallback<T extends BaseEntity> {

    // the screen the request was made for
    protected final Context context;

    public SimpleHttpCallback(Context context) {
        this.context = context;
    }

    /**
     * Does nothing by default; override it to use the parsed reply.
     */
    public void success(T entity) {
    }

    /**
     * code is -1 with the exception text when no reply could be read.
     */
    public void error(int code, String message) {
    }
}
