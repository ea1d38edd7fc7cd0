/*
 * Runs a sleep-reward screen: it loads server settings, then the user's sleep state, and from them
 * decides whether the user is too early, may start sleeping or is already asleep. That phase
 * drives the main button, the bear animation, the rotating tip bubble and the title line. The load
 * order is fixed: initData calls loadSleepSetting, whose success calls loadSleepUserInfo, so
 * hours, counts and reward names are set before the state is applied. Starting sleep, waking up
 * and watching reward videos each call the server and then either reload the user info or update
 * totalScore. While asleep, a repeating animator chain flies a coin into a bubble and adds to
 * bubbleScore each cycle until maxScore. A one-second ticker thread, a minute-tick receiver and
 * several animators share the activity's fields, and onDestroy stops them.
 */
package com.velrozo.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.AppConstants;
import com.commonlib.BaseActivity;
import com.commonlib.entity.BaseEntity;
import com.commonlib.manager.DialogManager;
import com.commonlib.manager.UserManager;
import com.commonlib.model.net.callback.SimpleHttpCallback;
import com.commonlib.util.DateUtils;
import com.commonlib.util.ScreenUtils;
import com.commonlib.util.StringUtils;
import com.commonlib.util.ToastUtils;
import com.commonlib.widget.CommonLoadingView;
import com.lsh.moduletencentad.TencentAdManager;
import com.velrozo.R;
import com.velrozo.entity.activities.SleepAwardResultEntity;
import com.velrozo.entity.activities.SleepInviteEntity;
import com.velrozo.entity.activities.SleepSettingEntity;
import com.velrozo.entity.activities.SleepUserInfoEntity;
import com.velrozo.manager.PageManager;
import com.velrozo.manager.RequestManager;
import com.velrozo.ui.activities.adapter.SleepInviteAdapter;
import com.velrozo.widget.ScrollingDigitalAnimation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SleepMakeMoneyActivity extends BaseActivity {

    /**
     * Sized to the status bar height in initView, so the content starts below the status bar.
     */
    @BindView(R.id.statusbar_bg)
    View statusbarBg;

    /**
     * A full-screen overlay used for both the loading state and the error state. hideLoading
     * removes it once user info arrives.
     */
    @BindView(R.id.loading_page)
    View loading_page;

    @BindView(R.id.loading_statusbar_bg)
    View loading_statusbarBg;

    @BindView(R.id.sleep_root_bg)
    ImageView sleep_root_bg;

    @BindView(R.id.sleep_root_layout)
    View sleep_root_layout;

    @BindView(R.id.iv_sleep_bear)
    ImageView sleep_bear;

    /**
     * The spinner is visible only while loading. showError hides it and shows the refresh button
     * in its place.
     */
    @BindView(R.id.iv_empty_loading)
    CommonLoadingView iv_empty_loading;
    @BindView(R.id.loading_error_msg)
    TextView loading_error_msg;
    @BindView(R.id.loading_refresh_bt)
    TextView loading_refresh_bt;


    /**
     * Visible only when the settings response sets adOpen.
     */
    @BindView(R.id.bt_ad_video)
    View bt_ad_video;

    @BindView(R.id.sleep_goto_bt)
    TextView sleep_goto_bt;

    @BindView(R.id.tv_bear_talk_msg)
    TextView tv_bear_talk_msg;

    @BindView(R.id.view_bear_talk_msg)
    View view_bear_talk_msg;


    /**
     * Shows today's total from totalScore and AppConstants.rewardName; refreshMoneyText is the
     * only place that writes it.
     */
    @BindView(R.id.tv_sleep_money)
    TextView tv_sleep_money;


    @BindView(R.id.score_number_des)
    TextView score_number_des;

    /**
     * The first load sets the score directly. Later loads scroll the digits from the old text to
     * the new value.
     */
    @BindView(R.id.score_number)
    ScrollingDigitalAnimation score_number;

    @BindView(R.id.sleep_invite_recyclerView)
    RecyclerView sleep_invite_recyclerView;
    /**
     * Starts with the user's own tile plus four empty ones; the user info response replaces its
     * data.
     */
    SleepInviteAdapter inviteAdapter;

    @BindView(R.id.tv_welcome_title)
    TextView tv_welcome_title;

    /**
     * Built in the instance initializer below and posted once a second by titleThread.
     */
    Runnable titleUpdater;

    @BindView(R.id.tv_title_info)
    TextView tv_title_info;

    /**
     * Created inside startTitleTimer on the thread that first calls it; titleUpdater runs on that
     * thread's looper.
     */
    private Handler handler;

    /**
     * Non-null while the ticker runs. onDestroy interrupts it and sets it back to null.
     */
    private Thread titleThread;

    /**
     * Shows bubbleScore, capped at maxScore by the coin animation's end listener.
     */
    @BindView(R.id.tv_sleep_bubble)
    TextView tv_sleep_bubble;

    /**
     * The coin view that startGoldAnimation fades in and moves along a curve to the bubble.
     */
    @BindView(R.id.tv_sleep_gold)
    View tv_sleep_gold;


    /**
     * Passed to PageManager.openWebPage when the rule button is clicked; an empty value makes the
     * click do nothing.
     */
    String activityRule;

    // 0: too early to sleep, 1: may start sleeping, 2: sleeping
    int sleepPhase;

    /**
     * Raw value from the server. A value of 1 means asleep (phase 2, sleeping bear); any other
     * value means awake.
     */
    int sleepStatus;

    /**
     * Bounds of the sleep window used by isNightTime. When startHour is greater than endHour, the
     * window crosses midnight.
     */
    int startHour;
    int endHour;
    /**
     * Only shown in texts: the start-sleep dialog and the first tip.
     */
    int latestHour;

    /**
     * Cooldown in seconds that requestAdReward restarts after each rewarded video.
     */
    int adTickSeconds;

    /**
     * Decremented locally after each reward; the ad button refuses clicks once it reaches 0.
     */
    int adRemainCount;

    /**
     * Only used in the fourth tip's text.
     */
    int adMaxCount;

    // seconds left before the next reward video may be watched
    int adCooldown;

    /**
     * Controls the ad button's visibility and is passed to the invite adapter and the award
     * dialog.
     */
    boolean adOpen;
    /**
     * Base amount added to the bubble on each coin cycle, before the multiplier.
     */
    int scorePerTick;

    /**
     * The bubble's display cap, and the point at which the coin chain stops restarting.
     */
    int maxScore;

    /**
     * Only used in the third tip's text.
     */
    int minScore;
    /**
     * True shows the current date and time in the title line; false shows the time slept since
     * sleepTime.
     */
    boolean showClock;

    /**
     * Set from the user info's reward_score and later from each ad response's score.
     */
    int totalScore;

    /**
     * Starts from the server's sleep_score on every reload and then grows locally with each coin
     * cycle.
     */
    int bubbleScore;

    // the user plus every invited friend
    int rewardMultiplier = 1;

    /**
     * Shown in the fourth tip and passed to the award dialog.
     */
    int receiveAdNums;
    /**
     * Measured once by initGoldPositions. X values are screen coordinates, while Y values are
     * relative to the top of sleep_root_layout.
     */
    int goldStartX;
    int goldStartY;
    int bubbleEndX;
    int bubbleEndY;
    /**
     * The current coin cycle. It is replaced each time startGoldAnimation runs and checked in
     * applyUserInfo so that only one chain runs.
     */
    AnimatorSet animatorSet;
    ValueAnimator pathAnimator;
    ObjectAnimator goldFadeIn;
    ObjectAnimator goldFadeOut;
    ObjectAnimator bubbleScaleX;
    ObjectAnimator bubbleScaleY;
    ObjectAnimator floatAnimator;
    /**
     * Latches after the first measurement, so later cycles reuse the same coordinates.
     */
    boolean posReady;
    /**
     * Control point of the quadratic curve, as {x, y}.
     */
    int[] controlPoint;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sleep_make_money;
    }

    /**
     * Time the user last started sleeping, in epoch seconds. 0 makes titleUpdater show an empty
     * line.
     */
    long sleepTime = 0;

    @Override
    protected void initView() {
        setStatusBar(4);
        // Both status bar placeholders get the same height, so the loading overlay and the page
        // line up.
        statusbarBg.getLayoutParams().height = ScreenUtils.getStatusBarHeight(mContext);
        loading_statusbarBg.getLayoutParams().height = ScreenUtils.getStatusBarHeight(mContext);
        // The overlay stays until applyUserInfo hides it or an error replaces its contents.
        showLoading();
    }

    @Override
    protected void initData() {
        // Unregistered in onDestroy.
        registerTimeReceiver();
        // Five tiles fill the five-column grid: the user's own first, then four empty entities, so
        // the row is complete before the server list arrives.
        List<SleepInviteEntity> dataList = new ArrayList<>();
        SleepInviteEntity myEntity = new SleepInviteEntity();
        myEntity.setAvatar(UserManager.getInstance().getUserInfo().getAvatar());
        myEntity.setNickname("\u6211");
        myEntity.setId(UserManager.getInstance().getUserInfo().getUser_id());
        myEntity.setMine(true);
        dataList.add(myEntity);
        dataList.add(new SleepInviteEntity());
        dataList.add(new SleepInviteEntity());
        dataList.add(new SleepInviteEntity());
        dataList.add(new SleepInviteEntity());
        sleep_invite_recyclerView.setLayoutManager(new GridLayoutManager(mContext, 5));
        inviteAdapter = new SleepInviteAdapter(mContext, dataList);
        sleep_invite_recyclerView.setAdapter(inviteAdapter);
        // Settings load first; their success handler then loads the user info.
        loadSleepSetting();
        // The bubble floats from the start even though it stays hidden until the user is asleep.
        animateFloat(tv_sleep_bubble);
    }


    /**
     * Reloads only the user info; the settings already loaded are kept.
     */
    public void refresh() {
        loadSleepUserInfo();
    }


    /**
     * On failure, the error overlay's refresh button restarts from here, so settings and user info
     * are both fetched again.
     */
    private void loadSleepSetting() {
        RequestManager.sleepSetting(new SimpleHttpCallback(mContext) {
            @Override
            public void success(BaseEntity entity) {
                applySetting((SleepSettingEntity) entity);
            }

            // Casts the response and passes it to the base success handler before applying it. The
            // handler ends by chaining loadSleepUserInfo.
            public void applySetting(SleepSettingEntity entity) {
                super.success(entity);
                // These are static fields, so the button, tips, money line and dialogs read the
                // names set here.
                AppConstants.customName = entity.getCustom_name();
                AppConstants.rewardName = entity.getReward_name();
                score_number_des.setText(String.format("\u6211\u7684%s\uff1a" , AppConstants.customName));
                adOpen = entity.isAd_open();
                activityRule = entity.getAct_rule();
                startHour = entity.getStart_hour();
                endHour = entity.getEnd_hour();
                latestHour = entity.getLatest_hour();
                adTickSeconds = entity.getAd_tick_sec();
                adRemainCount = entity.getAd_tick_remain_nums();
                adMaxCount = entity.getAd_tick_max_nums();
                scorePerTick = entity.getTick_nums();
                maxScore = entity.getMax_nums();
                minScore = entity.getMin_nums();
                receiveAdNums = entity.getReceive_ad_nums();

                bt_ad_video.setVisibility(adOpen ? View.VISIBLE : View.GONE);
                loadSleepUserInfo();
            }

            @Override
            public void error(int code, String message) {
                super.error(code, message);
                showError(message);
            }

        });
    }

    int talkIndex = 0;

    // true from the start of the tip chain until it stops
    boolean talkRunning;

    /**
     * The background is updated from the clock before the request, using whatever startHour and
     * endHour are loaded at that moment.
     */
    private void loadSleepUserInfo() {
        updateBackground();
        RequestManager.sleepUserInfo(new SimpleHttpCallback(mContext) {
            @Override
            public void success(BaseEntity entity) {
                applyUserInfo((SleepUserInfoEntity) entity);
            }

            // Applies the sleep state in a fixed order: score, today's total and cooldown first,
            // then the phase, the bear image and the invite list.
            public void applyUserInfo(SleepUserInfoEntity entity) {
                super.success(entity);
                hideLoading();
                int coins = entity.getScore();
                String nums = score_number.getText().toString();
                // A text of "0" is treated as nothing shown yet, so the value is set without the
                // scroll animation.
                if (nums.equals("0")) {
                    score_number.setText("" + coins);
                } else {
                    score_number.scrollNumber(nums , "" + coins);
                }
                totalScore = entity.getReward_score();
                refreshMoneyText();

                sleepStatus = entity.getSleep_status();
                adCooldown = entity.getAd_reward_time();
                // For example, a value of 30 starts a 30000 ms timer that ticks each second and
                // updates adCooldown.
                if (adCooldown > 0) {
                    new CountTimer(adCooldown, 1000).start();
                }
                // Any amount the animation added locally is replaced here by the server's value.
                bubbleScore = entity.getSleep_score();
                sleepTime = entity.getLast_sleep_time();

                if(sleepStatus == 1){
                    sleepPhase = 2;
                    updateSleepButton();
                    tv_sleep_gold.setVisibility(View.VISIBLE);
                    tv_sleep_bubble.setVisibility(View.VISIBLE);
                    // A score of 0 leaves the bubble's current text unchanged.
                    if (bubbleScore > 0) {
                        tv_sleep_bubble.setText(bubbleScore + "");
                    }
                    // positions can only be measured after layout
                    tv_sleep_gold.post(new Runnable() {
                        @Override
                        public void run() {
                            initGoldPositions();
                            // a chain that still runs goes on, so the score is not added twice
                            if (animatorSet == null || !animatorSet.isRunning()) {
                                startGoldAnimation();
                            }
                        }
                    });
                }else{
                    tv_sleep_gold.setVisibility(View.GONE);
                    tv_sleep_bubble.setVisibility(View.GONE);
                    // When awake, the phase depends only on whether the clock falls inside the
                    // sleep window.
                    if(isNightTime()){
                        sleepPhase = 1;
                    }else{
                        sleepPhase = 0;
                    }
                    updateSleepButton();
                }
                updateBearImage();

                List<SleepInviteEntity> netData = entity.getUsers();
                if (netData == null) {
                    netData = new ArrayList<>();
                }

                // A null list from the server becomes an empty list, so the adapter and the
                // multiplier below still work.
                inviteAdapter.setData(netData, adOpen);

                // For example, two invited friends give a multiplier of 3, so each coin cycle adds
                // 3 × scorePerTick.
                rewardMultiplier = netData.size() + 1;

            }

            @Override
            public void error(int code, String message) {
                super.error(code, message);
                showError(message);
            }

        });
    }

    /**
     * Shows the spinner and the loading text and hides the refresh button. The empty click
     * listener is set again on every call.
     */
    private void showLoading() {
        loading_page.setVisibility(View.VISIBLE);
        iv_empty_loading.setVisibility(View.VISIBLE);
        iv_empty_loading.startLoading();
        loading_error_msg.setVisibility(View.VISIBLE);
        loading_error_msg.setText("\u52a0\u8f7d\u4e2d..");
        loading_refresh_bt.setVisibility(View.GONE);
        loading_page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // swallows clicks so they do not reach the page below
            }
        });
    }

    /**
     * safeString guards the message; the refresh button brings back the loading state and restarts
     * from the settings request.
     */
    private void showError(String message) {
        loading_page.setVisibility(View.VISIBLE);
        iv_empty_loading.setVisibility(View.GONE);

        loading_error_msg.setVisibility(View.VISIBLE);
        loading_refresh_bt.setVisibility(View.VISIBLE);
        loading_error_msg.setText(StringUtils.safeString(message));
        loading_refresh_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                loadSleepSetting();
            }
        });
    }

    /**
     * Stops the spinner as well as hiding the overlay, so it does not keep animating while hidden.
     */
    private void hideLoading() {
        loading_page.setVisibility(View.GONE);
        iv_empty_loading.stopLoading();
    }

    /**
     * ButterKnife routes clicks on these five ids to this method.
     */
    @OnClick({R.id.loading_iv_back, R.id.bt_ad_video, R.id.iv_back, R.id.bt_rule, R.id.sleep_goto_bt})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.loading_iv_back:
            case R.id.iv_back:
                finish();
                break;
            case R.id.bt_rule:
                if (!TextUtils.isEmpty(activityRule)) {
                    PageManager.openWebPage(mContext, "\u6d3b\u52a8\u89c4\u5219", activityRule,0);
                }
                break;
            case R.id.bt_ad_video:
                // Checks run in order (daily limit first, then cooldown), and the video plays only
                // when both pass.
                if(adRemainCount <= 0){
                    ToastUtils.show(mContext , "\u4eca\u65e5\u89c2\u770b\u6b21\u6570\u5df2\u8fbe\u4e0a\u9650~");
                    return;
                }
                // CountTimer keeps this value updated, so the toast shows the seconds still left.
                if(adCooldown != 0){
                    ToastUtils.show(mContext , String.format("\u8bf7%s\u79d2\u540e\u518d\u8bd5~" , adCooldown));
                    return;
                }
                TencentAdManager.playRewardVideo(mContext, new TencentAdManager.OnAdPlayListener() {
                    @Override
                    public void onAdPlaySuccess() {
                        // The reward is requested only after the video reports a successful play.
                        requestAdReward();
                    }

                    @Override
                    public void onAdPlayFailed() {
                        ToastUtils.show(mContext, "\u64ad\u653e\u5931\u8d25,\u8bf7\u7a0d\u540e\u518d\u8bd5~");
                    }
                });
                break;

            case R.id.sleep_goto_bt:
                // The phase was set in applyUserInfo: 0 shows a toast with startHour, 1 starts
                // sleeping and 2 wakes up.
                switch (sleepPhase){
                    case 0:
                        ToastUtils.show(mContext, String.format("%s\u70b9\u540e\u624d\u80fd\u7761\u89c9\u54e6~", startHour));
                        break;
                    case 1:
                        startSleep();
                        break;
                    case 2:
                        wakeUp();
                        break;
                    default:
                        break;
                }
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the money line each time the screen returns, using the current totalScore and
        // rewardName.
        refreshMoneyText();
    }

    private void refreshMoneyText(){
        tv_sleep_money.setText(String.format("\u4eca\u65e5\u7d2f\u8ba1%s %s", AppConstants.rewardName , "" + totalScore));
    }


    /**
     * The progress dialog stays up until the response. Success reloads the user info, which moves
     * the screen to phase 2, and the dialog mentions latestHour.
     */
    private void startSleep() {
        showProgressDialog();
        RequestManager.sleepStart(new SimpleHttpCallback<BaseEntity>(mContext) {
            @Override
            public void success(BaseEntity entity) {
                super.success(entity);
                dismissProgressDialog();
                refresh();
                DialogManager.getInstance(mContext).showSleepStartDialog("\u505a\u4e2a\u597d\u68a6\uff0c\u665a\u5b89~",
                        String.format("%s\u70b9\u524d\u8981\u6765\u9886%s\u54e6~ \u5426\u5219\u5c31\u4f5c\u5e9f\u5566\uff01", latestHour, AppConstants.rewardName));
            }

            @Override
            public void error(int code, String message) {
                super.error(code, message);
                dismissProgressDialog();
                ToastUtils.show(mContext, message);
            }
        });
    }

    /**
     * Success reloads the state and shows the award dialog with the reward score. Watching the
     * extra video calls requestAd; skipping or a failed play just redraws the money line.
     */
    private void wakeUp() {
        showProgressDialog();
        RequestManager.sleepWakeup(new SimpleHttpCallback(mContext) {
            @Override
            public void success(BaseEntity entity) {
                applyWakeupResult((SleepAwardResultEntity) entity);
            }

            public void applyWakeupResult(SleepAwardResultEntity entity) {
                super.success(entity);
                dismissProgressDialog();
                refresh();
                DialogManager.getInstance(mContext).showSleepAwardDialog(AppConstants.rewardName, "" + receiveAdNums, "" + entity.getReward_score(), "\u606d\u559c\u5c0f\u4e3b~\n\u6210\u529f\u83b7\u5f97\u7761\u89c9\u5956\u52b1\uff01", adOpen, new DialogManager.OnSleepAwardDialogListener() {
                    @Override
                    public void onWatchAd() {
                        TencentAdManager.playRewardVideo(mContext, new TencentAdManager.OnAdPlayListener() {
                            @Override
                            public void onAdPlaySuccess() {
                                // Unlike requestAdReward, this path changes neither the cooldown
                                // nor adRemainCount.
                                requestAd();
                            }

                            @Override
                            public void onAdPlayFailed() {
                                ToastUtils.show(mContext, "\u64ad\u653e\u5931\u8d25,\u8bf7\u7a0d\u540e\u518d\u8bd5~");
                                refreshMoneyText();
                            }
                        });
                    }

                    @Override
                    public void onSkipAd() {
                        refreshMoneyText();
                    }
                });
            }

            @Override
            public void error(int code, String message) {
                super.error(code, message);
                dismissProgressDialog();
                ToastUtils.show(mContext, message);
            }
        });
    }

    /**
     * Sets the button's background and text and the welcome title for each phase. The clock runs
     * only in phases 0 and 1, phase 2 shows the time slept, and the tip bubble is hidden while
     * asleep.
     */
    private void updateSleepButton() {
        switch (sleepPhase) {
            case 0:
                sleep_goto_bt.setBackgroundResource(R.mipmap.sleep_bt_bg_gary);
                sleep_goto_bt.setText(String.format("%s\u70b9\u540e\uff0c\u53ef\u70b9\u51fb\u5f00\u59cb\u7761\u89c9" , startHour));
                tv_welcome_title.setText("\u89c1\u5230\u4f60\uff0c\u771f\u597d\uff01");
                startTitleTimer(true);
                break;
            case 1:
                sleep_goto_bt.setBackgroundResource(R.mipmap.sleep_bt_bg_yellow);
                sleep_goto_bt.setText(String.format("\u5f00\u59cb\u7761\u89c9\uff0c\u8d5a%s" , AppConstants.rewardName));
                tv_welcome_title.setText("\u65e9\u7761\u65e9\u8d77\u8eab\u4f53\u597d\uff01");
                startTitleTimer(true);
                break;
            case 2:
                sleep_goto_bt.setBackgroundResource(R.mipmap.sleep_bt_bg_yellow);
                sleep_goto_bt.setText(String.format("\u7761\u9192\u4e86\uff0c\u9886%s" , AppConstants.rewardName));
                tv_welcome_title.setText("\u505a\u4e2a\u597d\u68a6\uff0c\u665a\u5b89\uff01");
                startTitleTimer(false);
                break;
            default:
                break;
        }
        if(sleepPhase == 2){
            view_bear_talk_msg.setVisibility(View.GONE);
        }else{
            view_bear_talk_msg.setVisibility(View.VISIBLE);
            // Every reload calls this method, so the flag keeps a second tip chain from starting
            // alongside the first.
            if (!talkRunning) {
                talkRunning = true;
                showTalkMessage();
            }
        }
    }

    /**
     * showClock is updated on every call, but the ticker thread is created only once.
     */
    private void startTitleTimer(boolean needTimer) {
        showClock = needTimer;
        // a single ticker is enough, it reads showClock on every tick
        if (titleThread != null) {
            return;
        }
        handler = new Handler();
        titleThread = new Thread() {
            @Override
            public void run() {
                // The loop ends on the interrupt flag or on an InterruptedException during sleep;
                // onDestroy's interrupt causes either one.
                while (!isInterrupted()) {
                    // The view is updated through the handler, so this background thread only
                    // schedules work and sleeps.
                    handler.post(titleUpdater);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        };
        titleThread.start();
    }

    {
        // Runs as an instance initializer, so titleUpdater exists before any ticker can post it.
        titleUpdater = new Runnable() {
            @Override
            public void run() {
                if (showClock) {
                    String sysTimeStr = DateUtils.formatDate(Calendar.getInstance().getTime(), "MM\u6708dd\u65e5" + " " + "HH:mm:ss");
                    tv_title_info.setText(String.format("\u73b0\u5728\u662f%s", sysTimeStr));
                }else{
                    if(sleepTime > 0){
                        // For example, a current time of 1000 s and a sleepTime of 400 s give 600
                        // seconds, which DateUtils.formatDuration turns into the shown text.
                        long sleptSeconds = System.currentTimeMillis() / 1000 - sleepTime;
                        tv_title_info.setText(String.format("\u5df2\u7ecf\u7761\u4e86%s", DateUtils.formatDuration(sleptSeconds)));
                    }else{
                        tv_title_info.setText("");
                    }
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // timeReceiver is assigned at its declaration, so it was registered in initData and is
        // unregistered here.
        if (timeReceiver != null) {
            unregisterReceiver(timeReceiver);
        }
        if (titleThread != null) {
            titleThread.interrupt();
            titleThread = null;
        }
        // bubbleScaleY's listener, which starts the next cycle, is removed before the set is
        // cancelled, so the cancel cannot start one on a destroyed activity.
        if (animatorSet != null) {
            bubbleScaleY.removeAllListeners();
            animatorSet.cancel();
            animatorSet.removeAllListeners();
            animatorSet = null;
        }
        // Each animator is also cancelled and cleared on its own, after the set.
        if (pathAnimator != null) {
            pathAnimator.cancel();
            pathAnimator = null;
        }
        if (goldFadeIn != null) {
            goldFadeIn.cancel();
            goldFadeIn = null;
        }
        if (goldFadeOut != null) {
            goldFadeOut.cancel();
            goldFadeOut = null;
        }
        if (bubbleScaleX != null) {
            bubbleScaleX.cancel();
            bubbleScaleX = null;
        }
        if (bubbleScaleY != null) {
            bubbleScaleY.cancel();
            bubbleScaleY = null;
        }
        // Stops the endless float started in initData.
        if (floatAnimator != null) {
            floatAnimator.cancel();
        }
    }

    /**
     * The background that was last applied. Because it starts as false, a daytime first call keeps
     * the image sleep_root_bg already had.
     */
    boolean isNightMode = false;

    private void updateBackground() {
        boolean currentIsNight = isNightTime();

        // The image changes only when the night state flips, not on every reload.
        if (currentIsNight == isNightMode) {
            return;
        }
        if (currentIsNight) {
            sleep_root_bg.setImageResource(R.mipmap.sleep_bg_night);
            isNightMode = true;
        } else {
            sleep_root_bg.setImageResource(R.mipmap.sleep_bg_day);
            isNightMode = false;
        }
    }

    /**
     * All comparisons are strict, so exactly startHour:00 and endHour:00 count as outside the
     * window; equal hours never count as night. For example, with start 21 and end 6, 23:00 falls
     * between 21:00 today and 06:00 tomorrow, and 02:00 falls between 21:00 yesterday and 06:00
     * today.
     */
    private boolean isNightTime() {
        long currentTime = System.currentTimeMillis();
        boolean isNight = false;
        if (startHour > endHour) {
            // the sleep window spans midnight
            long startTimeToday = getTimeMillis(0, startHour);
            long endTimeTomorrow = getTimeMillis(1, endHour);

            long startTimeYesterday = getTimeMillis(-1, startHour);
            long endTimeToday = getTimeMillis(0, endHour);

            if ((currentTime > startTimeToday && currentTime < endTimeTomorrow) || (currentTime > startTimeYesterday && currentTime < endTimeToday)) {
                isNight = true;
            }
        } else {
            long startTime = getTimeMillis(0, startHour);
            long endTime = getTimeMillis(0, endHour);
            if (currentTime > startTime && currentTime < endTime) {
                isNight = true;
            }
        }
        return isNight;
    }

    // the given hour on the day dayOffset days from today, in millis
    private long getTimeMillis(int dayOffset, int hour) {
        Calendar calendar = Calendar.getInstance();
        // The day offset is added before the time fields are set, so Calendar handles month and
        // year rollover.
        calendar.add(Calendar.DATE, dayOffset);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime().getTime();
    }

    /**
     * Picks the sleeping or eating animation from sleepStatus and starts it when the drawable is
     * an AnimationDrawable.
     */
    private void updateBearImage() {
        if (sleepStatus == 1) {
            sleep_bear.setImageDrawable(getResources().getDrawable(R.drawable.sleep_anim_sleep));
        }else {
            sleep_bear.setImageDrawable(getResources().getDrawable(R.drawable.sleep_anim_eat));
        }
        Drawable drawable = sleep_bear.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }
    }

    private void animateFloat(View view) {
        // The view floats from -7 to 2 and back to -7 px every 1.8 s, until onDestroy cancels it.
        floatAnimator = ObjectAnimator.ofFloat(view, "translationY", -7,2,-7);
        floatAnimator.setDuration(1800);
        floatAnimator.setRepeatCount(ValueAnimator.INFINITE);
        floatAnimator.start();
    }

    /**
     * The four tips are rebuilt on each call, so they always show the current settings. talkIndex
     * % 4 rotates through them; for example, a talkIndex of 5 shows the second tip.
     */
    private void showTalkMessage() {
        List<String> dataList = new ArrayList<>();
        dataList.add(String.format("\u6bcf\u5929%s\u70b9\u5f00\u59cb\u7761\u89c9\uff0c\u8bb0\u5f97%s\u70b9\u4e4b\u524d\u6765\u9886\u53d6%s\u54e6~" , startHour,
                latestHour,
                AppConstants.rewardName));
        dataList.add(
                "\u6210\u529f\u9080\u8bf7\u597d\u53cb\u6216\u770b\u89c6\u9891\uff0c\u53ef\u5728\u6709\u6548\u65f6\u95f4\u5185\u83b7\u5f97\u7ffb\u500d\u5956\u52b1\uff0c" +
                        "\u6bcf\u4e2a\u9080\u8bf7\u6709\u6548\u65f6\u95f4\u4e3a3\u5c0f\u65f6");
        dataList.add( String.format("\u7761\u89c9\u671f\u95f4\u6bcf10\u79d2\u83b7\u5f97%s\u4e2a%s\uff0c" +
                "\u7761\u6ee1\u65f6\u95f4\u6700\u5c11\u8d5a%s\u4e2a%s" , scorePerTick ,
                AppConstants.rewardName ,
                minScore ,
                AppConstants.rewardName));
        dataList.add(String.format("\u770b\u89c6\u9891\u53ef\u989d\u5916\u83b7\u5f97%s\u4e2a%s\uff0c\u6bcf\u5929\u6700\u591a%s\u6b21\u673a\u4f1a\u54e6~" ,
                receiveAdNums ,
                AppConstants.rewardName ,
                adMaxCount));
        tv_bear_talk_msg.setText(dataList.get(talkIndex % 4));
        talkIndex++;

        // The next tip is scheduled from this animation's end listener.
        shakeAnimation(view_bear_talk_msg);

    }

    /**
     * Fades and scales the tip in over 2 s; when scaleY ends, the next tip follows 4 s later,
     * giving about one tip every 6 s. The local animatorSet is separate from the coin-cycle field
     * of the same name.
     */
    public void shakeAnimation(View view) {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 0, 0.7f, 1).setDuration(2000);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 0, 1.1f, 1).setDuration(2000);
        animatorSet.play(alpha).with(scaleY);
        animatorSet.start();
        scaleY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The tip chain keeps going only while the user is not sleeping and the screen is not
                // destroyed.
                if(sleepPhase != 2 && !isDestroyed()) {
                    // show the next tip a little later
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showTalkMessage();
                        }
                    }, 4000);
                } else {
                    talkRunning = false;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * On success, the remaining count drops by one, the cooldown restarts from adTickSeconds and
     * the total is replaced by the server's score.
     */
    private void requestAdReward() {
        RequestManager.sleepAdReward(new SimpleHttpCallback(mContext) {
            @Override
            public void success(BaseEntity entity) {
                applyAwardResult((SleepAwardResultEntity) entity);
            }

            public void applyAwardResult(SleepAwardResultEntity entity) {
                super.success(entity);
                adRemainCount--;
                adCooldown = adTickSeconds;
                // For example, an adTickSeconds of 60 blocks the ad button for 60 seconds while
                // the timer counts down.
                new CountTimer(adCooldown, 1000).start();
                totalScore = entity.getScore();
                refreshMoneyText();
            }

            @Override
            public void error(int code, String message) {
                super.error(code, message);
                ToastUtils.show(mContext , message);
            }
        });
    }

    /**
     * Used by the award dialog's extra video; only the total and the money line are updated.
     */
    private void requestAd() {
        RequestManager.sleepAd(new SimpleHttpCallback(mContext) {
            @Override
            public void success(BaseEntity entity) {
                applyAdResult((SleepAwardResultEntity) entity);
            }

            public void applyAdResult(SleepAwardResultEntity entity) {
                super.success(entity);
                totalScore = entity.getScore();
                refreshMoneyText();
            }

            @Override
            public void error(int code, String message) {
                super.error(code, message);
                ToastUtils.show(mContext , message);
            }
        });
    }

    // counts the ad cooldown down; the first argument is in seconds
    private class CountTimer extends CountDownTimer {

        /**
         * The first argument is multiplied by 1000; for example, 45 becomes a 45000 ms countdown.
         */
        public CountTimer(long secondsInFuture, long countDownInterval) {
            super(secondsInFuture * 1000, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Stores the remaining whole seconds, which the ad button's toast shows.
            adCooldown = (int) millisUntilFinished / 1000;
        }

        @Override
        public void onFinish() {
            // Zero is the value the ad button's cooldown check waits for.
            adCooldown = 0;
        }
    }



    /**
     * ACTION_TIME_TICK is sent once a minute, and only to receivers registered at runtime like
     * this one.
     */
    private void registerTimeReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        registerReceiver(timeReceiver, filter);
    }

    float[] pathPoint = new float[2];
    /**
     * Runs once, after layout. X is kept in screen coordinates while Y subtracts the root's top,
     * and the margin moves the target into the bubble. For example, a bubble at screen (600, 400),
     * a root top of 80 and a 40 px margin give an end point of (640, 360).
     */
    private void initGoldPositions() {
        if (posReady) {
            return;
        }

        int[] rootLocation = new int[2];
        sleep_root_layout.getLocationOnScreen(rootLocation);
        int[] goldLocation = new int[2];
        tv_sleep_gold.getLocationOnScreen(goldLocation);
        int[] bubbleLocation = new int[2];
        tv_sleep_bubble.getLocationOnScreen(bubbleLocation);

        int margin = ScreenUtils.dp2px(mContext, 20);
        goldStartX = goldLocation[0];
        goldStartY = goldLocation[1] - rootLocation[1];
        bubbleEndX = bubbleLocation[0] + margin;
        bubbleEndY = bubbleLocation[1] - rootLocation[1] + margin;
        // control point of the curve from the coin to the bubble
        controlPoint = new int[2];
        // The control point sits 50 px left of the coin and 80 px below the end point, so the coin
        // arcs down before it rises into the bubble.
        controlPoint[0] = goldStartX - 50;
        controlPoint[1] = bubbleEndY + 80;
        posReady = true;
    }

    /**
     * One cycle lasts about 10 s: the coin fades in over 0–7 s, moves along the curve over 7–9.5
     * s, then fades out while the bubble pulses over 9.5–10 s. The end of the bubble pulse adds
     * the score and starts the next cycle.
     */
    private void startGoldAnimation() {
        Path path = new Path();
        path.moveTo(goldStartX, goldStartY);
        path.quadTo(controlPoint[0], controlPoint[1], bubbleEndX, bubbleEndY);

        PathMeasure pathMeasure = new PathMeasure();
        pathMeasure.setPath(path, false);
        // Animates the distance along the path, and the linear interpolator keeps the speed
        // constant.
        pathAnimator = ValueAnimator.ofFloat(0, pathMeasure.getLength());
        pathAnimator.setInterpolator(new LinearInterpolator());
        pathAnimator.setDuration(2500);
        pathAnimator.addUpdateListener(animation -> {
            onPathUpdate(pathMeasure, animation);
        });

        goldFadeIn = ObjectAnimator.ofFloat(tv_sleep_gold, "alpha", 0, 0.5f, 1f).setDuration(7000);
        goldFadeOut = ObjectAnimator.ofFloat(tv_sleep_gold, "alpha", 1, 0.5f, 0f).setDuration(500);

        bubbleScaleX = ObjectAnimator.ofFloat(tv_sleep_bubble, "scaleX", 1f, 1.2f, 1f);
        bubbleScaleY = ObjectAnimator.ofFloat(tv_sleep_bubble, "scaleY", 1f, 1.2f, 1f);
        bubbleScaleX.setInterpolator(new AccelerateInterpolator());
        bubbleScaleY.setInterpolator(new AccelerateInterpolator());
        bubbleScaleX.setDuration(500);
        bubbleScaleY.setDuration(500);

        animatorSet = new AnimatorSet();
        animatorSet.play(goldFadeIn);
        // The 7000 ms delay makes the path start when the fade-in ends.
        animatorSet.play(pathAnimator).after(7000);

        // 9500 ms is the 7000 ms fade-in plus the 2500 ms path.
        animatorSet.play(goldFadeOut).with(bubbleScaleX).with(bubbleScaleY).after(9500);
        animatorSet.start();

        bubbleScaleY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // For example, a scorePerTick of 5, a multiplier of 3 and a bubbleScore of 100
                // give 115.
                bubbleScore += scorePerTick * rewardMultiplier;
                // Only the shown text is capped; the stored value can go past maxScore.
                if(bubbleScore > maxScore){
                    tv_sleep_bubble.setText(maxScore + "");
                }else{
                    tv_sleep_bubble.setText(bubbleScore + "");
                }
                // The coin goes back to its start point, so the next cycle fades it in there.
                tv_sleep_gold.setX(goldStartX);
                tv_sleep_gold.setY(goldStartY);

                // For example, with a maxScore of 120, a score of 115 starts one more cycle, which
                // reaches 130, shows 120 and stops.
                if (bubbleScore < maxScore) {
                    startGoldAnimation();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    /**
     * Converts the animated distance into x and y on the curve; the tangent is not needed, so null
     * is passed.
     */
    private void onPathUpdate(PathMeasure pathMeasure, ValueAnimator animation) {
        float value = (Float) animation.getAnimatedValue();
        // pathPoint is one shared array that is refilled on every frame, so no allocation happens per
        // frame.
        pathMeasure.getPosTan(value, pathPoint, null);
        tv_sleep_gold.setX(pathPoint[0]);
        tv_sleep_gold.setY(pathPoint[1]);
    }

    // reloads the user info on every full hour
    private BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        // The tick arrives every minute, but only the one at minute 0 reloads, for example at
        // 22:00. The reload also re-checks the background and the sleep phase.
        @Override
        public void onReceive(Context context, Intent intent) {
            Calendar calendar = Calendar.getInstance();
            if (calendar.get(Calendar.MINUTE) == 0) {
                loadSleepUserInfo();
            }
        }
    };

}
