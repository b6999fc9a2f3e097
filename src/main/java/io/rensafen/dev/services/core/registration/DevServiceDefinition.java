package io.rensafen.dev.services.core.registration;

import io.rensafen.dev.services.api.config.DevServicesProperties;
import io.rensafen.dev.services.api.config.SslDevServicesProperties;
import io.rensafen.dev.services.api.registration.DevServiceLink;
import io.rensafen.dev.services.core.ssl.DevServiceSslConfigurer;
import io.rensafen.dev.services.core.ssl.SslKeyStoreRequirement;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.autoconfigure.service.connection.ConnectionDetails;
import org.springframework.util.Assert;
import org.testcontainers.containers.Container;
import org.testcontainers.containers.GenericContainer;

/**
 * The internal, validated description of a single Dev Service, built from a {@link DevServiceSpec}.
 */
record DevServiceDefinition(
        String name,
        String description,
        @Nullable String category,
        DevServicesProperties properties,
        Class<? extends GenericContainer<?>> containerType,
        Supplier<? extends GenericContainer<?>> containerSupplier,
        boolean serviceConnection,
        @Nullable String serviceConnectionName,
        @Nullable Discovery discovery,
        @Nullable Integer port,
        List<PortBinding> additionalPorts,
        List<LinkDefinition> links,
        @Nullable SslSupport sslSupport) {

    /**
     * The spec's pattern and range checks are not repeated here. The record only rejects missing
     * or blank values. Category, serviceConnectionName, discovery, port and sslSupport may stay
     * null.
     */
    DevServiceDefinition {
        Assert.hasText(name, "name cannot be null or empty");
        Assert.hasText(description, "description cannot be null or empty");
        Assert.notNull(properties, "properties cannot be null");
        Assert.notNull(containerType, "containerType cannot be null");
        Assert.notNull(containerSupplier, "containerSupplier cannot be null");
        Assert.notNull(additionalPorts, "additionalPorts cannot be null");
        Assert.notNull(links, "links cannot be null");
        // List.copyOf makes an unmodifiable copy and rejects null elements. Later changes to the
        // spec's lists do not reach this record.
        additionalPorts = List.copyOf(additionalPorts);
        links = List.copyOf(links);
    }

    /**
     * Whether the Dev Service is configured to provide SSL artifacts. SSL support is opt-in
     * per Dev Service and additionally gated by the 'ssl.enabled' property.
     */
    boolean isSslEnabled() {
        // Returns false when no SSL support was declared. It also returns false when the
        // properties type carries no SSL settings, whatever the 'ssl.enabled' value would be.
        return this.sslSupport != null
                && this.properties instanceof SslDevServicesProperties sslProperties
                && sslProperties.getSsl().isEnabled();
    }

    /**
     * How a Dev Service integrates with the SSL/TLS support: the {@link DevServiceSslConfigurer}
     * and whether an SSL keystore is required.
     *
     * @param configurer the SSL configurer
     * @param keyStoreRequirement whether an SSL keystore is required
     */
    record SslSupport(
            DevServiceSslConfigurer<? extends Container<?>> configurer,
            SslKeyStoreRequirement keyStoreRequirement) {

        SslSupport {
            Assert.notNull(configurer, "configurer cannot be null");
            Assert.notNull(keyStoreRequirement, "keyStoreRequirement cannot be null");
        }

    }

    static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for {@link DevServiceDefinition}.
     */
    static final class Builder {

        private @Nullable String name;

        private @Nullable String description;

        private @Nullable String category;

        private @Nullable DevServicesProperties properties;

        private @Nullable Class<? extends GenericContainer<?>> containerType;

        private @Nullable Supplier<? extends GenericContainer<?>> containerSupplier;

        /**
         * Defaults to true, the same default DevServiceSpec uses.
         */
        private boolean serviceConnection = true;

        private @Nullable String serviceConnectionName;

        private @Nullable Discovery discovery;

        private @Nullable Integer port;

        /**
         * Defaults to empty lists, so build never passes null lists to the record.
         */
        private List<PortBinding> additionalPorts = List.of();

        private List<LinkDefinition> links = List.of();

        private @Nullable SslSupport sslSupport;

        private Builder() {
        }

        Builder name(String name) {
            this.name = name;
            return this;
        }

        Builder description(String description) {
            this.description = description;
            return this;
        }

        Builder category(@Nullable String category) {
            this.category = category;
            return this;
        }

        Builder properties(DevServicesProperties properties) {
            this.properties = properties;
            return this;
        }

        Builder container(Class<? extends GenericContainer<?>> type, Supplier<? extends GenericContainer<?>> supplier) {
            this.containerType = type;
            this.containerSupplier = supplier;
            return this;
        }

        Builder serviceConnection(boolean serviceConnection) {
            this.serviceConnection = serviceConnection;
            return this;
        }

        Builder serviceConnectionName(@Nullable String serviceConnectionName) {
            this.serviceConnectionName = serviceConnectionName;
            return this;
        }

        Builder discovery(@Nullable Discovery discovery) {
            this.discovery = discovery;
            return this;
        }

        Builder port(@Nullable Integer port) {
            this.port = port;
            return this;
        }

        Builder additionalPorts(List<PortBinding> additionalPorts) {
            this.additionalPorts = additionalPorts;
            return this;
        }

        Builder links(List<LinkDefinition> links) {
            this.links = links;
            return this;
        }

        Builder sslSupport(@Nullable SslSupport sslSupport) {
            this.sslSupport = sslSupport;
            return this;
        }

        /**
         * Checks only that the required values are present. The record constructor then rejects a
         * blank name or description.
         */
        DevServiceDefinition build() {
            Assert.notNull(this.name, "name cannot be null");
            Assert.notNull(this.description, "description cannot be null");
            Assert.notNull(this.properties, "properties cannot be null");
            Assert.notNull(this.containerType, "containerType cannot be null");
            Assert.notNull(this.containerSupplier, "containerSupplier cannot be null");
            // The lists are passed as they are and copied by the record constructor, so reusing
            // this builder cannot alter a built definition.
            return new DevServiceDefinition(this.name, this.description, this.category, this.properties,
                    this.containerType, this.containerSupplier, this.serviceConnection, this.serviceConnectionName,
                    this.discovery, this.port, this.additionalPorts, this.links, this.sslSupport);
        }

    }

    /**
     * A container port bound to a fixed host port.
     *
     * @param containerPort the exposed container port
     * @param hostPort the host port the container port is bound to
     */
    record PortBinding(int containerPort, int hostPort) {
    }

    /**
     * The {@link ConnectionDetails} created for a discovered container.
     *
     * @param type the connection details type
     * @param factory the factory creating the connection details from the discovered container
     */
    record Discovery(
            Class<? extends ConnectionDetails> type,
            Function<DiscoveredContainer, ? extends ConnectionDetails> factory) {

        Discovery {
            Assert.notNull(type, "type cannot be null");
            Assert.notNull(factory, "factory cannot be null");
        }

    }

    /**
     * A service web console link: a labeled, HTTP URL of the supporting service's web console
     * served from an exposed container port.
     *
     * @param label the user friendly link label
     * @param port the container port serving the console
     * @param path the console path, empty when the console is served from the root
     */
    record LinkDefinition(String label, int port, String path) {

        /**
         * A blank label and the leading '/' of the path are checked only by
         * DevServiceSpec.validateLink, not here.
         */
        LinkDefinition {
            Assert.notNull(label, "label cannot be null");
            Assert.notNull(path, "path cannot be null");
        }

        /**
         * Resolve the link against a known endpoint, binding the container port to its host port.
         * @param host the host serving the console
         * @param mappedPort the host port the container port is bound to
         * @return the resolved link
         */
        DevServiceLink resolve(String host, int mappedPort) {
            return new DevServiceLink(this.label, "http://%s:%d%s".formatted(host, mappedPort, this.path));
        }

    }

}
