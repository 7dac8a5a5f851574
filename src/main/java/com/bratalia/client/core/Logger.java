/*
 * Both logging methods have empty bodies, so every message is discarded.
 */
package com.bratalia.client.core;

class Logger {

    static void log(String message) {
    }

    static void logVerbose(String message) {
    }

}
