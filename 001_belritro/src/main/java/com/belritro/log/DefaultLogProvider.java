/*
 * Holds each registered message under its key as a client, a level and a MessageFormat pattern,
 * and on emit formats the arguments into the pattern and writes the text to a commons-logging log
 * named after the registering client. A key must be registered, through register or
 * registerMessage, before it is emitted.
 */
package com.belritro.log;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps the registered messages by key and logs them through commons-logging at their level.
 */
public class DefaultLogProvider implements ILogProvider {

    /**
     * Each value is {client, level, pattern}, and the description is not kept; registering the
     * same key again replaces the earlier entry.
     */
    private final Map<String, Object[]> messages = new HashMap<String, Object[]>();

    public void register(ILogClient client) {
        client.registerMessages(this);
    }

    public void registerMessage(ILogClient client, String key, Level level, String pattern, String description) {
        messages.put(key, new Object[] { client, level, pattern });
    }

    public void emit(String key, Object[] args) {
        emit(key, null, args);
    }

    /**
     * A key that no client registered is refused with an IllegalArgumentException.
     */
    public void emit(String key, Throwable t, Object[] args) {
        Object[] message = messages.get(key);
        if (message == null) {
            throw new IllegalArgumentException("No log message registered under " + key);
        }
        Log log = LogFactory.getLog(((ILogClient) message[0]).getName());
        String text = key + ": " + MessageFormat.format((String) message[2], args);
        switch ((Level) message[1]) {
        case D:
            log.debug(text, t);
            break;
        case I:
            log.info(text, t);
            break;
        default:
            log.error(text, t);
        }
    }
}
