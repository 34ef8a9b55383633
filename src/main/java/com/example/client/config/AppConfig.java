package com.example.client.config;

/**
 * Compile-time constants are inlined into callers, so changing them needs a full rebuild.
 */
public class AppConfig {

    public static final String BASE_URL =

            "https://client-api.example/api";

    public static final String SECRET_KEY = "YOUR_SECRET_KEY";
}
