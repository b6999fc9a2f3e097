package io.rensafen.dev.services.api.config;

/**
 * How a Dev Service reuses its container across application runs.
 */
public enum ReuseStrategy {

    /**
     * A new container is started on each run and stopped with the application.
     */
    NONE,

    /**
     * A running container of the same image is discovered and connected to, else a new one is started.
     */
    FRAMEWORK,

    /**
     * The container is kept running and reused through Testcontainers' own reuse support.
     */
    TESTCONTAINERS

}
