package com.belritro.log;

public interface ILogProvider {

    enum Level { D, I, E }

    /**
     * Asks the client to register its messages with this provider.
     */
    void register(ILogClient client);

    void registerMessage(ILogClient client, String key, Level level, String pattern, String description);

    void emit(String key, Object[] args);

    void emit(String key, Throwable t, Object[] args);
}
