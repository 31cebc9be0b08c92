package com.rennoria.sdk.agent;

/** Stand-in for the app-side SDK's entry class, the one the agent marks in a library jar. */
public class Agent {
    public static String version() {
        return "example";
    }
}
