package com.example.client.config;

/**
 * Compile-time constants are inlined into callers, so changing them needs a full rebuild. The
 * build fills them from the Maven properties client.baseUrl and client.secretKey.
 */
public class AppConfig {

    public static final String BASE_URL =

            "${client.baseUrl}";

    public static final String SECRET_KEY = "${client.secretKey}";
}
