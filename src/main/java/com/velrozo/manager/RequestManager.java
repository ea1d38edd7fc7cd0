/*
 * Each public method names one server path and a reply type and hands both to post. post sends a
 * POST with no body on a new thread, parses the reply with one shared Gson, and then reports on
 * the main looper. The callback hears exactly one outcome: success when the parsed code is 0, or
 * error with the server's code and message for any other code. When no entity was read, it gets
 * error with NETWORK_ERROR and the failure text. Nothing limits how many requests run at once or
 * keeps their replies in order.
 */
package com.velrozo.manager;

import android.os.Handler;
import android.os.Looper;

import com.AppConstants;
import com.commonlib.entity.BaseEntity;
import com.commonlib.model.net.callback.SimpleHttpCallback;
import com.google.gson.Gson;
import com.velrozo.entity.activities.SleepAwardResultEntity;
import com.velrozo.entity.activities.SleepSettingEntity;
import com.velrozo.entity.activities.SleepUserInfoEntity;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// the sleep requests: one POST each to the server at AppConstants.serverUrl
public class RequestManager {

    // the code of a request that got no readable reply
    private static final int NETWORK_ERROR = -1;

    /**
     * Gson instances are thread-safe, so the request threads can share this one.
     */
    private static final Gson GSON = new Gson();

    public static void sleepSetting(SimpleHttpCallback<SleepSettingEntity> callback) {
        post("/sleep/setting", SleepSettingEntity.class, callback);
    }

    public static void sleepUserInfo(SimpleHttpCallback<SleepUserInfoEntity> callback) {
        post("/sleep/user_info", SleepUserInfoEntity.class, callback);
    }

    /**
     * The reply to start is read only for its code and message, so plain BaseEntity is enough.
     */
    public static void sleepStart(SimpleHttpCallback<BaseEntity> callback) {
        post("/sleep/start", BaseEntity.class, callback);
    }

    public static void sleepWakeup(SimpleHttpCallback<SleepAwardResultEntity> callback) {
        post("/sleep/wakeup", SleepAwardResultEntity.class, callback);
    }

    public static void sleepAdReward(SimpleHttpCallback<SleepAwardResultEntity> callback) {
        post("/sleep/ad_reward", SleepAwardResultEntity.class, callback);
    }

    public static void sleepAd(SimpleHttpCallback<SleepAwardResultEntity> callback) {
        post("/sleep/ad", SleepAwardResultEntity.class, callback);
    }

    // sends the request on a background thread and answers the callback on the main thread
    private static <T extends BaseEntity> void post(final String path, final Class<T> type,
                                                    final SimpleHttpCallback<T> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                T entity = null;
                // If the stream parses to null, as with an empty body, no exception is thrown and
                // this text is what error receives.
                String failure = "empty reply";
                try {
                    // serverUrl is read on the request thread when the request is sent, so a
                    // changed value applies to requests sent after the change.
                    HttpURLConnection connection = (HttpURLConnection) new URL(AppConstants.serverUrl + path).openConnection();
                    connection.setRequestMethod("POST");
                    // Connecting and reading each give up after 10 seconds, which throws and so
                    // ends in NETWORK_ERROR.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // getInputStream throws for HTTP statuses of 400 and up, so those replies
                    // become network errors instead of being parsed. try-with-resources closes the
                    // stream.
                    try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                        entity = GSON.fromJson(reader, type);
                    }
                } catch (Exception e) {
                    // Any exception lands here, Gson parse errors included. Its toString becomes
                    // the message; a refused connection, for example, gives text containing
                    // "Connection refused".
                    failure = e.toString();
                }
                // Copied into finals so the main-thread runnable can capture them.
                final T reply = entity;
                final String message = failure;
                // Answering on the main looper lets callbacks update views directly.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Null means nothing was parsed, whether from an exception or an empty
                        // body.
                        if (reply == null) {
                            callback.error(NETWORK_ERROR, message);
                        } else if (reply.getCode() == 0) {
                            callback.success(reply);
                        } else {
                            callback.error(reply.getCode(), reply.getMsg());
                        }
                    }
                });
            }
        }).start();
    }
}
