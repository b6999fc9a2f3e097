package io.rensafen.dev.services.core.registration;

import java.util.List;

/**
 * Discovers running Testcontainers {@link org.testcontainers.containers.Container containers}.
 */
interface ContainerDiscovery {

    /**
     * Discovers all observed running containers based on the given image name.
     * @param imageName the image name of the containers. Cannot be {@code null}.
     * @return the list of containers. Never {@code null}.
     */
    List<DiscoveredContainer> discover(String imageName);

}
