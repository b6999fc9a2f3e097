/*
 * Mutable SslDevServicesProperties with PostgreSQL defaults for the tests. Tests assign the public
 * fields directly, and each getter returns the same field, so changes made after a spec is
 * declared are seen when the registry reads them later. The maps are HashMaps that tests fill in
 * place, while networkAliases starts as an immutable List.of() and is replaced rather than added
 * to.
 */
package io.rensafen.dev.services.core.registration;

import io.rensafen.dev.services.api.config.ReuseStrategy;
import io.rensafen.dev.services.api.config.SslConfig;
import io.rensafen.dev.services.api.config.SslDevServicesProperties;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dev Service properties for the tests, with the defaults of a PostgreSQL Dev Service.
 */
public class TestDevServicesProperties implements SslDevServicesProperties {

    /**
     * Also read by the tests' container suppliers, so the validated image and the started image
     * stay the same.
     */
    public String imageName = "postgres:17";

    public Map<String, String> environment = new HashMap<>();

    public List<String> networkAliases = List.of();

    public Map<String, String> resources = new HashMap<>();

    public Map<String, String> volumes = new HashMap<>();

    /**
     * NONE by default, so containers are not reused unless a test sets another strategy.
     */
    public ReuseStrategy reuseStrategy = ReuseStrategy.NONE;

    public Duration startupTimeout = Duration.ofSeconds(60);

    /**
     * Zero leaves the main container port without a fixed host port; DevServiceSpecTests show that
     * a non-zero value with no declared container port fails the build.
     */
    public int port;

    /**
     * Final because tests change it through its setters and nested objects rather than replacing
     * it.
     */
    public final SslConfig ssl = new SslConfig();

    @Override
    public String getImageName() {
        return this.imageName;
    }

    @Override
    public Map<String, String> getEnvironment() {
        return this.environment;
    }

    @Override
    public List<String> getNetworkAliases() {
        return this.networkAliases;
    }

    @Override
    public Map<String, String> getResources() {
        return this.resources;
    }

    @Override
    public Map<String, String> getVolumes() {
        return this.volumes;
    }

    @Override
    public ReuseStrategy getReuseStrategy() {
        return this.reuseStrategy;
    }

    @Override
    public Duration getStartupTimeout() {
        return this.startupTimeout;
    }

    @Override
    public int getPort() {
        return this.port;
    }

    @Override
    public SslConfig getSsl() {
        return this.ssl;
    }

}
