/*
 * Holds the bound configuration of the PostgreSQL Dev Service as plain getters and setters, which
 * Binder fills and the registry reads while building the container. Collections start empty and
 * the reuse strategy starts as NONE. An unbound service therefore gets no extra environment,
 * aliases, copied resources or volumes, a 60 second startup timeout and port 0, which the registry
 * reads as no fixed host binding.
 */
package io.rensafen.example;

import io.rensafen.dev.services.api.config.ReuseStrategy;
import io.rensafen.dev.services.api.config.SslConfig;
import io.rensafen.dev.services.api.config.SslDevServicesProperties;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The {@code example.dev-services.postgres} properties of the PostgreSQL Dev Service.
 */
public class PostgresDevServiceProperties implements SslDevServicesProperties {

    /**
     * Has no default: when it is unset, null goes straight to the LocalPostgreSQLContainer
     * constructor in the registrar.
     */
    private String imageName;

    private Map<String, String> environment = new HashMap<>();

    private List<String> networkAliases = new ArrayList<>();

    private Map<String, String> resources = new HashMap<>();

    private Map<String, String> volumes = new HashMap<>();

    private ReuseStrategy reuseStrategy = ReuseStrategy.NONE;

    private Duration startupTimeout = Duration.ofSeconds(60);

    /**
     * 0 means no fixed host port. The registry then adds no binding, and Docker maps the primary
     * port at random.
     */
    private int port;

    /**
     * Final with only a getter, so SSL settings are bound into this nested instance and never
     * replace it.
     */
    private final SslConfig ssl = new SslConfig();

    @Override
    public String getImageName() {
        return this.imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    @Override
    public Map<String, String> getEnvironment() {
        return this.environment;
    }

    public void setEnvironment(Map<String, String> environment) {
        this.environment = environment;
    }

    @Override
    public List<String> getNetworkAliases() {
        return this.networkAliases;
    }

    public void setNetworkAliases(List<String> networkAliases) {
        this.networkAliases = networkAliases;
    }

    @Override
    public Map<String, String> getResources() {
        return this.resources;
    }

    public void setResources(Map<String, String> resources) {
        this.resources = resources;
    }

    @Override
    public Map<String, String> getVolumes() {
        return this.volumes;
    }

    public void setVolumes(Map<String, String> volumes) {
        this.volumes = volumes;
    }

    @Override
    public ReuseStrategy getReuseStrategy() {
        return this.reuseStrategy;
    }

    public void setReuseStrategy(ReuseStrategy reuseStrategy) {
        this.reuseStrategy = reuseStrategy;
    }

    @Override
    public Duration getStartupTimeout() {
        return this.startupTimeout;
    }

    public void setStartupTimeout(Duration startupTimeout) {
        this.startupTimeout = startupTimeout;
    }

    @Override
    public int getPort() {
        return this.port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public SslConfig getSsl() {
        return this.ssl;
    }

}
