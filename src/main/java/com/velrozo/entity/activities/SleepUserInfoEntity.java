/*
 * Holds the user-info reply, filled by Gson from JSON keys that match the field names. A reply
 * without a users key leaves users null, and missing numbers read as 0.
 */
package com.velrozo.entity.activities;

import com.commonlib.entity.BaseEntity;

import java.util.List;

// the user's sleep state: balance, today's total, the sleep status and the invited friends
public class SleepUserInfoEntity extends BaseEntity {

    private int score;
    private int reward_score;
    /**
     * The tests set 1 for asleep and 0 for awake.
     */
    private int sleep_status;
    private int ad_reward_time;
    private int sleep_score;
    /**
     * Epoch seconds, as the tests set it from the current millis divided by 1000.
     */
    private long last_sleep_time;
    private List<SleepInviteEntity> users;

    public int getScore() {
        return score;
    }

    public int getReward_score() {
        return reward_score;
    }

    public int getSleep_status() {
        return sleep_status;
    }

    public int getAd_reward_time() {
        return ad_reward_time;
    }

    public int getSleep_score() {
        return sleep_score;
    }

    public long getLast_sleep_time() {
        return last_sleep_time;
    }

    public List<SleepInviteEntity> getUsers() {
        return users;
    }
}
