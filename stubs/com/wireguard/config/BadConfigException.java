/* Stand-in for com.wireguard.android:tunnel: a config value that cannot be read. */
package com.wireguard.config;

public final class BadConfigException extends Exception {
    public BadConfigException(String message) {
        super(message);
    }
}
