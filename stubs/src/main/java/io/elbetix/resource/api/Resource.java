package io.elbetix.resource.api;

/**
 * Stand-in for the gateway's resource lifecycle: the host hands the configuration in, then calls
 * start and stop.
 */
public abstract class Resource<C extends ResourceConfiguration> {

    private C configuration;

    public C configuration() {
        return configuration;
    }

    public void setConfiguration(C configuration) {
        this.configuration = configuration;
    }

    public void start() throws Exception {
        doStart();
    }

    public void stop() throws Exception {
        doStop();
    }

    protected void doStart() throws Exception {}

    protected void doStop() throws Exception {}
}
