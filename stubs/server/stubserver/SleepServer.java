package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the app's server, which these machines lack: a small working replacement, JDK only.
 * It keeps one user's sleep state in memory, seeded from a properties data file (settings and the
 * starting state, see sleep.properties beside this file), and answers the six sleep paths with
 * JSON: code 0 when done, another code with the message the app shows when refused.
 *
 * Alone: java stubs/server/stubserver/SleepServer.java [port] [data file]
 */
public class SleepServer {

    private static final int REFUSED = 1;

    private final HttpServer http;
    private final Properties settings;
    private final List<String> friends = new ArrayList<>();

    private int score;
    private int rewardScore;
    private int sleepStatus;
    private long lastSleepTime;
    private LocalDate today = LocalDate.now();
    private int adViewsUsed;
    private long adCooldownEnd;
    // wake-ups whose extra video reward is not paid yet
    private int extrasOwed;

    private SleepServer(int port, Properties data) throws IOException {
        settings = data;
        score = number("score");
        rewardScore = number("reward_score");
        sleepStatus = number("sleep_status");
        lastSleepTime = Long.parseLong(data.getProperty("last_sleep_time").trim());
        for (String name : data.getProperty("friends", "").split(",")) {
            if (!name.trim().isEmpty()) {
                friends.add(name.trim());
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/sleep/", this::handle);
        http.start();
    }

    public static SleepServer start(int port, String dataFile) throws IOException {
        Properties data = new Properties();
        try (InputStream in = new FileInputStream(dataFile)) {
            data.load(in);
        }
        return new SleepServer(port, data);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String dataFile = args.length > 1 ? args[1] : "stubs/server/sleep.properties";
        System.out.println("sleep stub server on port " + start(port, dataFile).port());
    }

    private int number(String key) {
        return Integer.parseInt(settings.getProperty(key).trim());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> reply;
        synchronized (this) {
            reply = answer(exchange.getRequestURI().getPath());
        }
        byte[] body = json(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, Object> answer(String path) {
        long now = System.currentTimeMillis();
        if (!LocalDate.now().equals(today)) {
            today = LocalDate.now();
            rewardScore = 0;
            adViewsUsed = 0;
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", 0);
        reply.put("msg", "ok");
        switch (path) {
            case "/sleep/setting":
                for (String key : new String[]{"custom_name", "reward_name", "act_rule"}) {
                    reply.put(key, settings.getProperty(key));
                }
                reply.put("ad_open", Boolean.parseBoolean(settings.getProperty("ad_open").trim()));
                for (String key : new String[]{"start_hour", "end_hour", "latest_hour", "ad_tick_sec",
                        "ad_tick_max_nums", "tick_nums", "max_nums", "min_nums", "receive_ad_nums"}) {
                    reply.put(key, number(key));
                }
                reply.put("ad_tick_remain_nums", number("ad_tick_max_nums") - adViewsUsed);
                return reply;
            case "/sleep/user_info":
                reply.put("score", score);
                reply.put("reward_score", rewardScore);
                reply.put("sleep_status", sleepStatus);
                reply.put("last_sleep_time", lastSleepTime);
                reply.put("sleep_score", sleepScore(now));
                reply.put("ad_reward_time", cooldownLeft(now));
                List<Object> users = new ArrayList<>();
                for (int i = 0; i < friends.size(); i++) {
                    Map<String, Object> user = new LinkedHashMap<>();
                    user.put("id", String.valueOf(i + 1));
                    user.put("nickname", friends.get(i));
                    user.put("avatar", "");
                    users.add(user);
                }
                reply.put("users", users);
                return reply;
            case "/sleep/start":
                if (sleepStatus == 1) {
                    return refuse("\u5df2\u7ecf\u5728\u7761\u89c9\u4e86");
                }
                sleepStatus = 1;
                lastSleepTime = now / 1000;
                return reply;
            case "/sleep/wakeup":
                if (sleepStatus != 1) {
                    return refuse("\u8fd8\u6ca1\u5f00\u59cb\u7761\u89c9");
                }
                int paid = sleepScore(now);
                sleepStatus = 0;
                extrasOwed++;
                return pay(reply, paid);
            case "/sleep/ad_reward":
                if (adViewsUsed >= number("ad_tick_max_nums")) {
                    return refuse("\u4eca\u65e5\u89c2\u770b\u6b21\u6570\u5df2\u8fbe\u4e0a\u9650~");
                }
                if (cooldownLeft(now) > 0) {
                    return refuse(String.format("\u8bf7%d\u79d2\u540e\u518d\u8bd5~", cooldownLeft(now)));
                }
                adViewsUsed++;
                adCooldownEnd = now + number("ad_tick_sec") * 1000L;
                return pay(reply, number("receive_ad_nums"));
            case "/sleep/ad":
                if (extrasOwed <= 0) {
                    return refuse("\u6ca1\u6709\u53ef\u9886\u53d6\u7684\u5956\u52b1");
                }
                extrasOwed--;
                return pay(reply, number("receive_ad_nums"));
            default:
                return refuse("unknown path " + path);
        }
    }

    // the ad cooldown's seconds left, rounded up
    private int cooldownLeft(long now) {
        return (int) Math.max(0, (adCooldownEnd - now + 999) / 1000);
    }

    // tick_nums for each full 10 s asleep, for the user and each friend, capped at max_nums
    private int sleepScore(long now) {
        if (sleepStatus != 1) {
            return 0;
        }
        long ticks = Math.max(0, now / 1000 - lastSleepTime) / 10;
        return (int) Math.min(ticks * number("tick_nums") * (friends.size() + 1), number("max_nums"));
    }

    private Map<String, Object> pay(Map<String, Object> reply, int amount) {
        score += amount;
        rewardScore += amount;
        reply.put("reward_score", amount);
        reply.put("score", rewardScore);
        return reply;
    }

    private static Map<String, Object> refuse(String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", REFUSED);
        reply.put("msg", message);
        return reply;
    }

    private static String json(Object value) {
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(json(entry.getKey())).append(':').append(json(entry.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                out.append(out.length() > 1 ? "," : "").append(json(item));
            }
            return out.append(']').toString();
        }
        if (value instanceof String) {
            StringBuilder out = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            return out.append('"').toString();
        }
        return String.valueOf(value);
    }
}
