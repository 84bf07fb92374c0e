package com.belritro.log;

/**
 * A source of log messages, which it registers with a provider.
 */
public interface ILogClient {

    /**
     * Called back from ILogProvider.register, to call registerMessage for each of the client's
     * messages.
     */
    void registerMessages(ILogProvider provider);

    /**
     * DefaultLogProvider names its logger after this.
     */
    String getName();
}
