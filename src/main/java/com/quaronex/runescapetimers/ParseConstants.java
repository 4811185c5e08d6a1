package com.quaronex.runescapetimers;

public class ParseConstants {
    /**
     * Application and client keys the Parse SDK uses to reach the backend.
     */
    public static final String APPLICATION_KEY = "YOUR_PARSE_APPLICATION_KEY";
    public static final String CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";
    /**
     * The backend's address: the stand-in in stubs/backend on this machine.
     */
    public static final String SERVER_URL = "http://localhost:1337/parse/";
}
