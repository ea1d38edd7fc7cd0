package com.velrozo.entity.activities;

import com.commonlib.entity.BaseEntity;

// one cell of the invite grid: the user (mine), an invited friend, or an empty slot
public class SleepInviteEntity extends BaseEntity {

    /**
     * Empty slots carry no avatar or nickname, so the adapter shows its placeholder and the invite
     * label.
     */
    private String avatar;
    private String nickname;
    private String id;
    /**
     * Set only on the client for the user's own cell; setData keeps cells that have it.
     */
    private boolean mine;

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isMine() {
        return mine;
    }

    public void setMine(boolean mine) {
        this.mine = mine;
    }
}
