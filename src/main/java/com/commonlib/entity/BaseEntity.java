package com.commonlib.entity;

// what every server reply carries: code 0 means done, any other code comes with the message to show
public class BaseEntity {

    /**
     * Zero means success; RequestManager sends any other value to error().
     */
    private int code;

    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
