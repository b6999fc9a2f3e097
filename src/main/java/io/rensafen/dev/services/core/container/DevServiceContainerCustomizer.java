package io.rensafen.dev.services.core.container;

import io.rensafen.core.annotations.Incubating;

import org.testcontainers.containers.Container;

/**
 * Hook for customizing the underlying Testcontainers {@link Container} of a Dev Service.
 *
 * @param <T> the type of container
 */
@Incubating
@FunctionalInterface
public interface DevServiceContainerCustomizer<T extends Container<?>> {

    /**
     * Customize the given container.
     * @param container the container
     */
    void customize(T container);

}
