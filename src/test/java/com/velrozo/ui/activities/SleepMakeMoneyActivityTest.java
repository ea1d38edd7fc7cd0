/*
 * Drives SleepMakeMoneyActivity under Robolectric against a local SleepServer that serves the
 * values in data, written to a file each time a server starts. Each test first edits data and then
 * opens the page. step advances real time and the paused main looper together, waitFor polls a
 * condition through step, and dialogs and toasts are read through Robolectric shadows. setUp fills
 * default settings and user state and puts the current hour inside the sleep window. tearDown
 * restores the time zone and stops every server a test started.
 */
package com.velrozo.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.AppConstants;
import com.velrozo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import stubserver.SleepServer;

@RunWith(RobolectricTestRunner.class)
public class SleepMakeMoneyActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * What the next started server serves, in Properties key-value form.
     */
    private final Properties data = new Properties();
    /**
     * Every server started, so tearDown stops those a test replaced too.
     */
    private final List<SleepServer> servers = new ArrayList<>();
    /**
     * The default zone, saved before clockAtMinute changes it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * The hour is read when the test instance is built, which JUnit does for each test.
     */
    private final int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    /**
     * Set only by open; the back test uses it to destroy the page.
     */
    private ActivityController<SleepMakeMoneyActivity> controller;

    @Before
    public void setUp() {
        // the clock moves only when a test lets it, not with every animation frame
        ShadowChoreographer.setPaused(true);
        // With these values, 2 friends and tick_nums 5 give 15 per coin, and one paid video adds
        // 100 to the score of 100 and today's 40.
        String[][] values = {{"custom_name", "Coins"}, {"reward_name", "Beans"}, {"ad_open", "true"},
                {"act_rule", "http://localhost/rule.html"}, {"latest_hour", "9"}, {"ad_tick_sec", "30"},
                {"ad_tick_max_nums", "2"}, {"tick_nums", "5"}, {"max_nums", "40"}, {"min_nums", "20"},
                {"receive_ad_nums", "100"}, {"score", "100"}, {"reward_score", "40"}, {"sleep_status", "0"},
                {"last_sleep_time", "0"}, {"friends", "Ann,Bob"}};
        for (String[] value : values) {
            data.setProperty(value[0], value[1]);
        }
        // the window holds this hour and the next, so a test that runs across the hour still holds
        hours((hour + 22) % 24, (hour + 2) % 24);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        for (SleepServer server : servers) {
            server.stop();
        }
    }

    /**
     * setUp's call puts an hour of 10 in a window of 8 to 12, and an hour of 1 in 23 to 3, across
     * midnight.
     */
    private void hours(int start, int end) {
        data.setProperty("start_hour", "" + start);
        data.setProperty("end_hour", "" + end);
    }

    /**
     * The sleep start is set secondsAgo seconds before now in epoch seconds, so 10 puts it ten
     * seconds back.
     */
    private void asleepSince(long secondsAgo) {
        data.setProperty("sleep_status", "1");
        data.setProperty("last_sleep_time", "" + (System.currentTimeMillis() / 1000 - secondsAgo));
    }

    private void startServer() throws IOException {
        // The TemporaryFolder rule deletes this file after the test.
        File file = folder.newFile();
        try (OutputStream out = new FileOutputStream(file)) {
            data.store(out, null);
        }
        SleepServer server = SleepServer.start(0, file.getPath());
        servers.add(server);
        // Every later request reads this static, including requests from pages opened earlier.
        AppConstants.serverUrl = "http://localhost:" + server.port();
    }

    private SleepMakeMoneyActivity open() throws Exception {
        startServer();
        // setup() takes the activity through create, start, resume and visible, so the first load
        // starts here.
        controller = Robolectric.buildActivity(SleepMakeMoneyActivity.class).setup();
        SleepMakeMoneyActivity activity = controller.get();
        // The page counts as loaded once its loading overlay is hidden.
        waitFor(() -> activity.findViewById(R.id.loading_page).getVisibility() == View.GONE);
        return activity;
    }

    // lets replies arrive and the main looper run, the clock keeping pace with real time
    private static void step() throws InterruptedException {
        Thread.sleep(20);
        idleFor(20);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 250 steps, about 5 seconds of sleeping plus the same on the looper clock,
        // and then the assertion below fails.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            step();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(SleepMakeMoneyActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    // ButterKnife takes no click until its re-enabling post has run, so the looper runs it
    private static void click(SleepMakeMoneyActivity activity, int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        step();
    }

    private static Dialog waitForDialog() throws InterruptedException {
        // the wait dialog around the request comes first
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    private static void idleFor(long millis) {
        // Moves the paused main looper's clock forward and runs every task that falls due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void opensWithTheServersNamesAndTheUsersState() throws Exception {
        SleepMakeMoneyActivity activity = open();
        // The label joins fixed text with custom_name from the settings.
        assertEquals("\u6211\u7684Coins\uff1a", text(activity, R.id.score_number_des));
        assertEquals("100", text(activity, R.id.score_number));
        assertEquals("\u4eca\u65e5\u7d2f\u8ba1Beans 40", text(activity, R.id.tv_sleep_money));
        assertEquals("\u5f00\u59cb\u7761\u89c9\uff0c\u8d5aBeans", text(activity, R.id.sleep_goto_bt));
        assertEquals("\u65e9\u7761\u65e9\u8d77\u8eab\u4f53\u597d\uff01", text(activity, R.id.tv_welcome_title));
        // The tip starts with fixed text and the start hour of setUp's window.
        assertTrue(text(activity, R.id.tv_bear_talk_msg).startsWith("\u6bcf\u5929" + data.getProperty("start_hour")));
        assertEquals(R.mipmap.sleep_bg_night,
                shadowOf(((android.widget.ImageView) activity.findViewById(R.id.sleep_root_bg)).getDrawable()).getCreatedFromResId());
        // This title text is written by a later update, so the test waits for it.
        waitFor(() -> text(activity, R.id.tv_title_info).startsWith("\u73b0\u5728\u662f"));
    }

    @Test
    public void loadFailureShowsTheErrorAndRefreshStartsAgain() throws Exception {
        // The server is stopped before the page opens, so the first load is refused and shows the
        // exception text.
        startServer();
        servers.get(0).stop();
        SleepMakeMoneyActivity activity = Robolectric.buildActivity(SleepMakeMoneyActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.loading_refresh_bt).getVisibility() == View.VISIBLE);
        assertTrue(text(activity, R.id.loading_error_msg).contains("Connection refused"));

        // A new server and a new serverUrl let the refresh load the page.
        startServer();
        click(activity, R.id.loading_refresh_bt);
        waitFor(() -> activity.findViewById(R.id.loading_page).getVisibility() == View.GONE);
        assertEquals("100", text(activity, R.id.score_number));
    }

    @Test
    public void sleepButtonStartsSleepingAndSaysGoodNight() throws Exception {
        SleepMakeMoneyActivity activity = open();
        // Starting sleep shows the start dialog, then the button switches to its wake-up label and
        // the coin bubble appears.
        click(activity, R.id.sleep_goto_bt);
        assertEquals("\u505a\u4e2a\u597d\u68a6\uff0c\u665a\u5b89~", text(waitForDialog().getWindow().getDecorView(), com.commonlib.R.id.dialog_title));
        waitFor(() -> text(activity, R.id.sleep_goto_bt).equals("\u7761\u9192\u4e86\uff0c\u9886Beans"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_sleep_bubble).getVisibility());
    }

    @Test
    public void asleepEachCoinAddsTickTimesFriendsPlusOneUpToMax() throws Exception {
        asleepSince(10);
        SleepMakeMoneyActivity activity = open();
        // The first coin is 5 × (2 + 1) = 15.
        assertEquals("15", text(activity, R.id.tv_sleep_bubble));
        // a reload while asleep starts no second coin chain
        activity.refresh();
        // Ten steps let the reload's replies arrive before the clock jumps.
        for (int i = 0; i < 10; i++) {
            step();
        }
        // Each jump lets one more coin land: 15 + 15 = 30, then 45 is capped at max_nums 40.
        idleFor(11500);
        assertEquals("30", text(activity, R.id.tv_sleep_bubble));
        idleFor(11500);
        assertEquals("40", text(activity, R.id.tv_sleep_bubble));
        // Well under a minute of sleep has passed, so the title's slept time starts with 00:00:.
        waitFor(() -> text(activity, R.id.tv_title_info).startsWith("\u5df2\u7ecf\u7761\u4e8600:00:"));
    }

    /**
     * Wakes the page, returns the award dialog, and waits for today's total to reach 40 + 15 = 55.
     */
    private Dialog wakeUp(SleepMakeMoneyActivity activity) throws Exception {
        click(activity, R.id.sleep_goto_bt);
        Dialog dialog = waitForDialog();
        waitFor(() -> text(activity, R.id.tv_sleep_money).equals("\u4eca\u65e5\u7d2f\u8ba1Beans 55"));
        return dialog;
    }

    @Test
    public void wakingUpPaysAndTheVideoAddsTheExtra() throws Exception {
        asleepSince(10);
        SleepMakeMoneyActivity activity = open();
        Dialog dialog = wakeUp(activity);
        // The award line is "+", the reward score and the reward name, as showSleepAwardDialog
        // formats it.
        assertEquals("+15 Beans", text(dialog.getWindow().getDecorView(), com.commonlib.R.id.dialog_reward));
        dialog.findViewById(com.commonlib.R.id.dialog_watch_bt).performClick();
        // The watch button dismisses the dialog before the listener runs, so it is closed at once.
        assertFalse(dialog.isShowing());
        // 55 plus the 100 of receive_ad_nums gives 155.
        waitFor(() -> text(activity, R.id.tv_sleep_money).equals("\u4eca\u65e5\u7d2f\u8ba1Beans 155"));
    }

    @Test
    public void skippingTheVideoClosesTheAwardWithoutExtra() throws Exception {
        // With videos off, the award dialog hides its watch button and leaves only skip.
        data.setProperty("ad_open", "false");
        asleepSince(10);
        SleepMakeMoneyActivity activity = open();
        Dialog dialog = wakeUp(activity);
        assertEquals(View.GONE, dialog.findViewById(com.commonlib.R.id.dialog_watch_bt).getVisibility());
        dialog.findViewById(com.commonlib.R.id.dialog_skip_bt).performClick();
        assertFalse(dialog.isShowing());
        // Skipping adds nothing, so the total stays 55.
        assertEquals("\u4eca\u65e5\u7d2f\u8ba1Beans 55", text(activity, R.id.tv_sleep_money));
    }

    @Test
    public void rewardVideoPaysThenTheCooldownAndTheDailyLimitBlock() throws Exception {
        // A one-second cooldown keeps the wait short.
        data.setProperty("ad_tick_sec", "1");
        SleepMakeMoneyActivity activity = open();
        click(activity, R.id.bt_ad_video);
        // 40 + 100 = 140 after the first paid view.
        waitFor(() -> text(activity, R.id.tv_sleep_money).equals("\u4eca\u65e5\u7d2f\u8ba1Beans 140"));
        click(activity, R.id.bt_ad_video);
        // A second press inside the cooldown gives a toast with the seconds left.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("\u8bf7\\d+\u79d2\u540e\u518d\u8bd5~"));
        // a page opened during the cooldown counts down the seconds the server has left
        SleepMakeMoneyActivity reopened = Robolectric.buildActivity(SleepMakeMoneyActivity.class).setup().get();
        waitFor(() -> reopened.findViewById(R.id.loading_page).getVisibility() == View.GONE);

        // after the cooldown the day's last view pays; then the limit is told before the new cooldown
        Thread.sleep(1000);
        // Real sleep lets the server's cooldown pass, and idleFor lets the page's own countdown
        // catch up.
        idleFor(1000);
        click(activity, R.id.bt_ad_video);
        // 140 + 100 = 240 is the second of the day's two allowed views.
        waitFor(() -> text(activity, R.id.tv_sleep_money).equals("\u4eca\u65e5\u7d2f\u8ba1Beans 240"));
        click(activity, R.id.bt_ad_video);
        // A third press reaches the daily limit of ad_tick_max_nums 2.
        assertEquals("\u4eca\u65e5\u89c2\u770b\u6b21\u6570\u5df2\u8fbe\u4e0a\u9650~", ShadowToast.getTextOfLatestToast());
        // its cooldown is over too, so the server is asked and tells the limit
        ShadowToast.reset();
        // The toasts were reset just before, so the wait below can only be met by this press's
        // reply.
        click(reopened, R.id.bt_ad_video);
        waitFor(() -> "\u4eca\u65e5\u89c2\u770b\u6b21\u6570\u5df2\u8fbe\u4e0a\u9650~".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void rulesOpenTheWebPageWithTheRuleUrl() throws Exception {
        SleepMakeMoneyActivity activity = open();
        // The rule button must start WebPageActivity with act_rule as its url.
        click(activity, R.id.bt_rule);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebPageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://localhost/rule.html", intent.getStringExtra(WebPageActivity.EXTRA_URL));
        // Building the page from the captured intent checks that the title extra reaches setTitle.
        WebPageActivity page = Robolectric.buildActivity(WebPageActivity.class, intent).setup().get();
        assertEquals("\u6d3b\u52a8\u89c4\u5219", page.getTitle().toString());
    }

    @Test
    public void backClosesTheScreenFromTheLoadingPageAndFromThePage() throws Exception {
        startServer();
        SleepMakeMoneyActivity loading = Robolectric.buildActivity(SleepMakeMoneyActivity.class).setup().get();
        // Back is pressed right after setup, while the loading page is still showing.
        click(loading, R.id.loading_iv_back);
        assertTrue(loading.isFinishing());
        SleepMakeMoneyActivity activity = open();
        click(activity, R.id.iv_back);
        assertTrue(activity.isFinishing());
        // once destroyed, the bubble's float and the tip chain stop
        controller.pause().stop().destroy();
        View bubble = activity.findViewById(R.id.tv_sleep_bubble);
        float y = bubble.getTranslationY();
        String tip = text(activity, R.id.tv_bear_talk_msg);
        // About 7.5 seconds of looper time in 300 ms steps, during which neither the bubble nor
        // the tip may change.
        for (int i = 0; i < 25; i++) {
            idleFor(300);
            assertEquals(y, bubble.getTranslationY(), 0);
        }
        assertEquals(tip, text(activity, R.id.tv_bear_talk_msg));
    }

    @Test
    public void inviteGridShowsMeThenTheFriendsThenInvites() throws Exception {
        SleepMakeMoneyActivity activity = open();
        RecyclerView grid = activity.findViewById(R.id.sleep_invite_recyclerView);
        // Lets the grid lay out its children before they are counted.
        idleFor(100);
        // Mine, Ann and Bob, padded with two blanks to five; with ad_open true, the blanks carry
        // the invite-or-video label.
        String[] names = {"\u6211", "Ann", "Bob", "\u9080\u8bf7/\u770b\u89c6\u9891", "\u9080\u8bf7/\u770b\u89c6\u9891"};
        assertEquals(names.length, grid.getChildCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(grid.getChildAt(i), R.id.invite_nickname));
        }
    }

    // a zone in which the receiver's clock now shows the given minute
    private static void clockAtMinute(int minute) {
        long now = Calendar.getInstance().getTimeInMillis();
        // The offset makes local time land 30 seconds into the given minute. If now is 12:47:10,
        // then now % hour is 2,830,000 ms, so minute 0 gives an offset of 30,000 − 2,830,000 =
        // −2,800,000 ms and local time 12:00:30. The 30 seconds keep a margin from the minute's
        // edge.
        TimeZone.setDefault(new SimpleTimeZone((int) (minute * 60_000L + 30_000L - now % 3_600_000L), "GMT"));
    }

    @Test
    public void timeTickReloadsAtMinuteZeroOnlyAndScrollsTheBalance() throws Exception {
        SleepMakeMoneyActivity activity = open();
        // the paid video raises the balance on the server; the page learns it on the next reload
        click(activity, R.id.bt_ad_video);
        waitFor(() -> text(activity, R.id.tv_sleep_money).equals("\u4eca\u65e5\u7d2f\u8ba1Beans 140"));
        clockAtMinute(30);
        // At minute 30 the tick starts no reload, so the page still shows 100 though the server
        // now holds 200.
        activity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        for (int i = 0; i < 10; i++) {
            step();
        }
        assertEquals("100", text(activity, R.id.score_number));

        clockAtMinute(0);
        activity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        waitFor(() -> !text(activity, R.id.score_number).equals("100"));
        // The balance scrolls up from 100, so a value caught mid-scroll is below 200; after the
        // one-second scroll plus a margin it reads 200.
        assertTrue(Integer.parseInt(text(activity, R.id.score_number)) < 200);
        idleFor(1100);
        assertEquals("200", text(activity, R.id.score_number));
    }

    @Test
    public void theHourWindowDecidesThePhase() throws Exception {
        // a window across midnight that holds the current hour: sleeping may start
        if (hour <= 20) {
            // At hour 10 this gives 23 to 12, and at hour 22 it gives 20 to 1; both cross midnight
            // and hold the current hour.
            hours(23, hour + 2);
        } else {
            hours(hour - 2, 1);
        }
        assertEquals("\u5f00\u59cb\u7761\u89c9\uff0c\u8d5aBeans", text(open(), R.id.sleep_goto_bt));

        // a window within one day that does not hold it: too early, the button names the start hour
        int start = hour <= 20 ? hour + 2 : 1;
        // At hour 10 the window is 12 to 13, and at hour 22 it is 1 to 2; neither holds the
        // current hour.
        hours(start, start + 1);
        SleepMakeMoneyActivity early = open();
        click(early, R.id.sleep_goto_bt);
        // The toast joins the window's start hour with fixed text.
        assertEquals(start + "\u70b9\u540e\u624d\u80fd\u7761\u89c9\u54e6~", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aServerRefusalIsShownAsAToast() throws Exception {
        asleepSince(10);
        SleepMakeMoneyActivity activity = open();
        // the user wakes elsewhere, so the page's wake-up is refused
        HttpURLConnection connection = (HttpURLConnection) new URL(AppConstants.serverUrl + "/sleep/wakeup").openConnection();
        connection.setRequestMethod("POST");
        // Reading the reply is what sends the request; closing the stream releases it.
        connection.getInputStream().close();
        click(activity, R.id.sleep_goto_bt);
        // The server's refusal reaches error with its code and message, and the page shows that
        // message as a toast.
        waitFor(() -> "\u8fd8\u6ca1\u5f00\u59cb\u7761\u89c9".equals(ShadowToast.getTextOfLatestToast()));
    }
}
