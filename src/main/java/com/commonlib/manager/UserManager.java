package com.commonlib.manager;

import com.commonlib.entity.UserEntity;

/**
 * One instance per process, made when the class loads; every caller gets the same user object.
 */
public class UserManager {

    private static final UserManager INSTANCE = new UserManager();

    // sign-in is not part of this project: the user stays the empty one
    private final UserEntity userInfo = new UserEntity();

    public static UserManager getInstance() {
        return INSTANCE;
    }

    public UserEntity getUserInfo() {
        return userInfo;
    }
}
