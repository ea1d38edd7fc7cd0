package com;

/**
 * Static and writable, so the tests repoint serverUrl at each stub server they start.
 */
public class AppConstants {

    // the names of the balance and of the sleep reward, set from the sleep settings
    public static String customName;
    public static String rewardName;

    // the app's server; by default the stub server on this machine (stubs/server)
    public static String serverUrl = "http://localhost:8765";
}
