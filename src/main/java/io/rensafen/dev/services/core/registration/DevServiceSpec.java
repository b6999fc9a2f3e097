package io.rensafen.dev.services.core.registration;

import io.rensafen.core.annotations.Incubating;
import io.rensafen.dev.services.api.config.DevServicesProperties;
import io.rensafen.dev.services.core.ssl.DevServiceSslConfigurer;
import io.rensafen.dev.services.core.ssl.SslKeyStoreRequirement;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.autoconfigure.service.connection.ConnectionDetails;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.testcontainers.containers.Container;
import org.testcontainers.containers.GenericContainer;

/**
 * Declaration of a Dev Service. It is validated and translated into a
 * {@link DevServiceDefinition} by {@link #build()}.
 */
@Incubating
public final class DevServiceSpec {

    /**
     * Lowercase letters and digits, with dashes only in the middle. "a", "db2" and "my-db" match.
     * "", "-db", "db-" and "My" do not.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("[a-z0-9]([a-z0-9-]*[a-z0-9])?");

    private @Nullable String name;

    private @Nullable String description;

    private @Nullable String category;

    private @Nullable DevServicesProperties properties;

    private @Nullable Class<? extends GenericContainer<?>> containerType;

    private @Nullable Supplier<? extends GenericContainer<?>> containerSupplier;

    private boolean serviceConnection = true;

    private @Nullable String serviceConnectionName;

    private @Nullable Class<? extends ConnectionDetails> connectionDetailsType;

    private @Nullable Function<DiscoveredContainer, ? extends ConnectionDetails> connectionDetailsFactory;

    private @Nullable Integer port;

    private final List<DevServiceDefinition.PortBinding> additionalPorts = new ArrayList<>();

    private final List<DevServiceDefinition.LinkDefinition> links = new ArrayList<>();

    private DevServiceDefinition.@Nullable SslSupport sslSupport;

    /**
     * Package-private, so specs are created only within this package.
     */
    DevServiceSpec() {
    }

    /**
     * The name of the Dev Service. It may contain only lowercase letters, digits, and dashes.
     * @param name the name of the Dev Service. Cannot be {@code null}.
     * @return this
     */
    public DevServiceSpec name(String name) {
        // Not validated here. The name is checked only in build.
        this.name = name;
        return this;
    }

    /**
     * A short description of the Dev Service.
     * @param description the description of the Dev Service. Cannot be {@code null}.
     * @return this
     */
    public DevServiceSpec description(String description) {
        this.description = description;
        return this;
    }

    /**
     * The category of the Dev Service.
     * @param category the category of the Dev Service. Cannot be {@code null}.
     * @return this
     */
    public DevServiceSpec category(String category) {
        this.category = category;
        return this;
    }

    /**
     * The declarative configuration of the Dev Service.
     * @param properties the Dev Service properties. Cannot be {@code null}.
     * @return this
     */
    public DevServiceSpec properties(DevServicesProperties properties) {
        this.properties = properties;
        return this;
    }

    /**
     * The container that backs the Dev Service, as a statically typed container type paired
     * with a supplier creating it.
     *
     * @param type the container type. Cannot be {@code null}.
     * @param supplier the supplier creating the container instance. Cannot be {@code null}.
     * @param <C> the container type
     * @return this
     */
    public <C extends GenericContainer<?>> DevServiceSpec container(Class<C> type, Supplier<? extends C> supplier) {
        this.containerType = type;
        this.containerSupplier = supplier;
        return this;
    }

    /**
     * Whether the Dev Service registers a Spring Boot service connection.
     * @param serviceConnection whether to register a service connection
     * @return this
     */
    public DevServiceSpec serviceConnection(boolean serviceConnection) {
        this.serviceConnection = serviceConnection;
        return this;
    }

    /**
     * The explicit name of the service connection source.
     * @param serviceConnectionName the name of the service connection source. Cannot be {@code null}.
     * @return this
     */
    public DevServiceSpec serviceConnectionName(String serviceConnectionName) {
        this.serviceConnectionName = serviceConnectionName;
        return this;
    }

    /**
     * Allow the Dev Service to use a discovered container, creating its connection details
     * with the given factory.
     *
     * @param connectionDetailsType the {@link ConnectionDetails} type to contribute. Cannot be {@code null}.
     * @param connectionDetailsFactory the factory creating the connection details from the discovered container. Cannot be {@code null}.
     * @param <D> the connection details type
     * @return this
     * @throws IllegalStateException if a discovery has already been declared
     */
    public <D extends ConnectionDetails> DevServiceSpec discovery(
            Class<D> connectionDetailsType,
            Function<DiscoveredContainer, ? extends D> connectionDetailsFactory) {
        // Guards against a second declaration once either field is set. A first call with two
        // nulls leaves both unset, so a later call is still accepted.
        Assert.state(this.connectionDetailsType == null && this.connectionDetailsFactory == null,
                "discovery can be declared only once");
        this.connectionDetailsType = connectionDetailsType;
        this.connectionDetailsFactory = connectionDetailsFactory;
        return this;
    }

    /**
     * The primary container port. Any other port is declared with
     * {@link #additionalPort(int, int)}.
     * @param containerPort the exposed container port
     * @return this
     */
    public DevServiceSpec port(int containerPort) {
        // Only the last value is kept. Its range is checked in build.
        this.port = containerPort;
        return this;
    }

    /**
     * An additional container port bound to a fixed host port.
     * @param containerPort the additional exposed container port
     * @param hostPort the host port the container port is bound to
     * @return this
     */
    public DevServiceSpec additionalPort(int containerPort, int hostPort) {
        // Duplicates and ranges are detected only in build, by validatePort.
        this.additionalPorts.add(new DevServiceDefinition.PortBinding(containerPort, hostPort));
        return this;
    }

    /**
     * A link to the service web console.
     * @param label the user friendly link label
     * @param port the container port serving the console
     * @return this
     */
    public DevServiceSpec link(String label, int port) {
        return link(label, port, "");
    }

    /**
     * A link to the service web console.
     * @param label the user friendly link label
     * @param port the container port serving the console
     * @param path the console path, empty when the console is served from the root
     * @return this
     */
    public DevServiceSpec link(String label, int port, String path) {
        this.links.add(new DevServiceDefinition.LinkDefinition(label, port, path));
        return this;
    }

    /**
     * Integrate the Dev Service with the SSL/TLS support, requiring an SSL keystore.
     * <p>
     * The SSL support is opt-in and additionally gated by the 'ssl.enabled' property. This feature
     * requires Spring Boot's service connection.
     *
     * @param configurer the SSL configurer. Cannot be {@code null}.
     * @param <C> the container type
     * @return this
     */
    public <C extends Container<?>> DevServiceSpec ssl(DevServiceSslConfigurer<C> configurer) {
        return ssl(configurer, SslKeyStoreRequirement.REQUIRED);
    }

    /**
     * Integrate the Dev Service with the SSL/TLS support.
     * <p>
     * The SSL support is opt-in and additionally gated by the 'ssl.enabled' property. This feature
     * requires Spring Boot's service connection.
     *
     * @param configurer the SSL configurer. Cannot be {@code null}.
     * @param keyStoreRequirement whether an SSL keystore is required. Cannot be {@code null}.
     * @param <C> the container type
     * @return this
     */
    public <C extends Container<?>> DevServiceSpec ssl(DevServiceSslConfigurer<C> configurer, SslKeyStoreRequirement keyStoreRequirement) {
        Assert.notNull(configurer, "configurer cannot be null");
        Assert.notNull(keyStoreRequirement, "keyStoreRequirement cannot be null");
        // Replaces any SSL support declared earlier.
        this.sslSupport = new DevServiceDefinition.SslSupport(configurer, keyStoreRequirement);
        return this;
    }

    /**
     * Validate the declaration and translate it into the internal {@link DevServiceDefinition}.
     * @return the created {@link DevServiceDefinition}. Never {@code null}.
     */
    DevServiceDefinition build() {
        // The name is validated first because the prefix used by every later message embeds it.
        Assert.hasText(this.name, "Dev Service name cannot be null or empty");
        Assert.isTrue(NAME_PATTERN.matcher(this.name).matches(),
                () -> "Dev Service name must contain only lowercase letters, digits, and dashes: " + this.name);
        // For example "Dev Service 'postgres': ".
        String prefix = "Dev Service '%s': ".formatted(this.name);
        Assert.hasText(this.description, () -> prefix + "description cannot be null or empty");
        Assert.isTrue(this.category == null || StringUtils.hasText(this.category),
                () -> prefix + "category cannot be empty");
        Assert.notNull(this.properties, () -> prefix + "properties cannot be null");
        Assert.notNull(this.containerType, () -> prefix + "container type cannot be null");
        Assert.notNull(this.containerSupplier, () -> prefix + "container supplier cannot be null");
        // Contradictory settings throw IllegalStateException through Assert.state. Invalid single
        // values throw IllegalArgumentException through Assert.isTrue.
        Assert.state(this.serviceConnection || this.serviceConnectionName == null,
                () -> prefix + "a service connection name has no effect when the service connection is disabled");
        Assert.isTrue(this.serviceConnectionName == null || StringUtils.hasText(this.serviceConnectionName),
                () -> prefix + "service connection name cannot be empty");
        // SSL support is rejected when the service connection is disabled, even if 'ssl.enabled'
        // is false.
        Assert.state(this.sslSupport == null || this.serviceConnection,
                () -> prefix + "SSL support requires the service connection");
        // Runs after the null checks, since validateProperties and validatePort dereference
        // properties.
        validateProperties(prefix, this.properties);
        validatePort(prefix, this.properties);
        // Checks every link before building, so a bad path fails here rather than producing a
        // malformed URL later.
        this.links.forEach(link -> validateLink(prefix, link));
        DevServiceSslSupport.validate(prefix, this.properties, this.sslSupport);
        // Built only after every check has passed. buildDiscovery may still throw when only half
        // of a discovery is set.
        return DevServiceDefinition.builder()
                .name(this.name)
                .description(this.description)
                .category(this.category)
                .properties(this.properties)
                .container(this.containerType, this.containerSupplier)
                .serviceConnection(this.serviceConnection)
                .serviceConnectionName(this.serviceConnectionName)
                .discovery(buildDiscovery(prefix))
                .port(this.port)
                .additionalPorts(this.additionalPorts)
                .links(this.links)
                .sslSupport(this.sslSupport)
                .build();
    }

    private void validatePort(String prefix, DevServicesProperties properties) {
        // Seeded with the primary port, so an additional port equal to it counts as a duplicate.
        Set<Integer> containerPorts = new HashSet<>();
        if (this.port != null) {
            requirePort(prefix, this.port, "container port");
            containerPorts.add(this.port);
        }
        // A value of 0 means no fixed host port. Any other value needs a primary container port to
        // bind to. For example, a 'port' of 5432 with no port(...) call fails.
        int fixedPort = properties.getPort();
        Assert.isTrue(fixedPort >= 0 && fixedPort <= 65535,
                () -> prefix + "the 'port' property must be between 0 and 65535, but was: " + fixedPort);
        Assert.state(this.port != null || fixedPort == 0,
                () -> prefix + "the 'port' property is set to " + fixedPort
                        + ", but the dev service declares no container port to bind it to");
        for (DevServiceDefinition.PortBinding additionalPort : this.additionalPorts) {
            requirePort(prefix, additionalPort.containerPort(), "additional container port");
            // Host port 0 is allowed here, while container ports must be 1 to 65535.
            Assert.isTrue(additionalPort.hostPort() >= 0 && additionalPort.hostPort() <= 65535,
                    () -> prefix + "the host port for container port " + additionalPort.containerPort()
                            + " must be between 0 and 65535, but was: " + additionalPort.hostPort());
            // Set.add returns false on a repeat. For example, port(5432) followed by
            // additionalPort(5432, 15432) fails. Host ports are never checked for duplicates.
            Assert.isTrue(containerPorts.add(additionalPort.containerPort()),
                    () -> prefix + "container port " + additionalPort.containerPort() + " is declared more than once");
        }
    }

    private DevServiceDefinition.@Nullable Discovery buildDiscovery(String prefix) {
        // Neither value set means no discovery was declared. A half-set pair can only come from
        // null arguments to discovery.
        if (this.connectionDetailsType == null && this.connectionDetailsFactory == null) {
            return null;
        }
        Assert.notNull(this.connectionDetailsType, () -> prefix + "discovery connection details type cannot be null");
        Assert.notNull(this.connectionDetailsFactory, () -> prefix + "discovery connection details factory cannot be null");
        return new DevServiceDefinition.Discovery(this.connectionDetailsType, this.connectionDetailsFactory);
    }

    private static void validateProperties(String prefix, DevServicesProperties properties) {
        Assert.hasText(properties.getImageName(), () -> prefix + "the 'image-name' property cannot be null or empty");
        Assert.notNull(properties.getEnvironment(), () -> prefix + "the 'environment' property cannot be null");
        Assert.notNull(properties.getNetworkAliases(), () -> prefix + "the 'network-aliases' property cannot be null");
        Assert.notNull(properties.getResources(), () -> prefix + "the 'resources' property cannot be null");
        Assert.notNull(properties.getReuseStrategy(), () -> prefix + "the 'reuse-strategy' property cannot be null");
        Assert.notNull(properties.getVolumes(), () -> prefix + "the 'volumes' property cannot be null");
        Duration startupTimeout = properties.getStartupTimeout();
        Assert.notNull(startupTimeout, () -> prefix + "the 'startup-timeout' property cannot be null");
        // Rejects both zero and negative durations.
        Assert.isTrue(!startupTimeout.isNegative() && !startupTimeout.isZero(),
                () -> prefix + "the 'startup-timeout' property must be positive, but was: " + startupTimeout);
    }

    private static void validateLink(String prefix, DevServiceDefinition.LinkDefinition link) {
        Assert.hasText(link.label(), () -> prefix + "link label cannot be null or empty");
        requirePort(prefix, link.port(), "link port");
        Assert.isTrue(link.path().isEmpty() || link.path().startsWith("/"),
                () -> prefix + "link path must be empty or start with '/': " + link.path());
    }

    private static void requirePort(String prefix, int port, String what) {
        // Port 0 is rejected for container and link ports. Only fixed host ports may be 0.
        Assert.isTrue(port > 0 && port <= 65535,
                () -> prefix + what + " must be between 1 and 65535, but was: " + port);
    }

}
