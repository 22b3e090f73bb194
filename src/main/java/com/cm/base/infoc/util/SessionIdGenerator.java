/*
 * Each call returns a new random UUID string, used here as a session id.
 */
package com.cm.base.infoc.util;

import java.util.UUID;

public final class SessionIdGenerator {

    public static String generate() {
        return UUID.randomUUID().toString();
    }
}
