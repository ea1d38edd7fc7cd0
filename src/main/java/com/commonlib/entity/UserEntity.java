/*
 * Holds the signed-in user's avatar and user id, with getters but no setters.
 */
package com.commonlib.entity;

// the signed-in user
public class UserEntity {

    private String avatar;

    private String user_id;

    public String getAvatar() {
        return avatar;
    }

    public String getUser_id() {
        return user_id;
    }
}
