package io.rensafen.dev.services.core.registration;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.util.Assert;
import org.testcontainers.containers.GenericContainer;
import org.testcontainers.containers.Network;

/**
 * Optional Docker network support for the developer services. When enabled, the supporting
 * services join a shared Docker network so they can reach each other across the container
 * boundary. Each service is reachable from other containers on that network through its
 * network alias: its name.
 */
final class DevServiceNetworkSupport {

    static final String NETWORK_ENABLED_PROPERTY = "rensafen.dev.services.network.enabled";

    private final Environment environment;

    DevServiceNetworkSupport(Environment environment) {
        Assert.notNull(environment, "environment cannot be null");
        this.environment = environment;
    }

    /**
     * Whether the Docker network support is enabled. Disabled by default.
     * @return whether the Docker network support is enabled
     */
    boolean isEnabled() {
        // Read on every call, not cached. A missing property means disabled.
        return Binder.get(this.environment)
                .bind(NETWORK_ENABLED_PROPERTY, Boolean.class)
                .orElse(false);
    }

    /**
     * Join the container to the shared Docker network under the given service name. The service
     * name is registered as a network alias, so a supporting service reaches another one on
     * {@code <name>:<internal-port>}.
     * <p>
     * A no-op unless the Docker network support is enabled. When no {@link Network} bean is
     * provided by the user, a shared network managed by Testcontainers is used.
     * @param container the container to connect to the network
     * @param serviceName the name of the supporting service, used as the network alias
     * @param beanFactory the bean factory used to lookup a user-provided {@link Network} bean
     */
    void join(GenericContainer<?> container, String serviceName, BeanFactory beanFactory) {
        Assert.notNull(container, "container cannot be null");
        Assert.hasText(serviceName, "serviceName cannot be null or empty");
        Assert.notNull(beanFactory, "beanFactory cannot be null");
        if (!isEnabled()) {
            return;
        }
        // A user-provided Network bean wins over Network.SHARED. With several Network beans and no
        // primary, getIfAvailable throws.
        Network network = beanFactory.getBeanProvider(Network.class).getIfAvailable(() -> Network.SHARED);
        // A network already set on the container is kept. The chosen network applies only when
        // none is set.
        if (container.getNetwork() == null) {
            container.withNetwork(network);
        }
        // The alias is added even when the container kept its own network.
        container.withNetworkAliases(serviceName);
    }

}
