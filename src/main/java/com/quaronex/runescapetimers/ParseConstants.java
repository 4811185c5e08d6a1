package com.quaronex.runescapetimers;

public class ParseConstants {
    /**
     * Application and client keys the Parse SDK uses to reach the backend.
     */
    public static final String APPLICATION_KEY = "YOUR_PARSE_APPLICATION_KEY";
    public static final String CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";
}
