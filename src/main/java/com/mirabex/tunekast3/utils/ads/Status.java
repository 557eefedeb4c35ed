package com.mirabex.tunekast3.utils.ads;

/**
 * The statuses an ad request goes through, and the listener's answers.
 */
public class Status {
    public static final int RECEIVED = 1;
    public static final int FAILED_TO_RECEIVE = 2;
    public static final int FAILED_TO_SHOW = 4;
    public static final int SHOWN = 5;
    public static final int CLOSED = 6;
    public static final int NO_MORE_PROVIDERS = 9;

    /** The listener's answer to RECEIVED: show the ad now. */
    public static final int SHOW = 101;

    public static String print(int status) {
        switch (status) {
            case RECEIVED:
                return "RECEIVED";
            case FAILED_TO_RECEIVE:
                return "FAILED_TO_RECEIVE";
            case FAILED_TO_SHOW:
                return "FAILED_TO_SHOW";
            case SHOWN:
                return "SHOWN";
            case CLOSED:
                return "CLOSED";
            case NO_MORE_PROVIDERS:
                return "NO_MORE_PROVIDERS";
            default:
                return "STATUS_" + status;
        }
    }
}
