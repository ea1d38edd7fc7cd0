package com.velrozo.entity.activities;

import com.commonlib.entity.BaseEntity;

// a payment: reward_score is what was paid, score today's total after it
public class SleepAwardResultEntity extends BaseEntity {

    private int score;
    /**
     * For example, a payment of 15 on a total of 40 comes back as score 55.
     */
    private int reward_score;

    public int getScore() {
        return score;
    }

    public int getReward_score() {
        return reward_score;
    }
}
