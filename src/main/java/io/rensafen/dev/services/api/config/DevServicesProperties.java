package io.rensafen.dev.services.api.config;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * The declarative configuration of a Dev Service.
 */
public interface DevServicesProperties {

    /**
     * The container image name.
     * @return the image name
     */
    String getImageName();

    /**
     * The environment variables of the container.
     * @return the environment variables
     */
    Map<String, String> getEnvironment();

    /**
     * The network aliases of the container.
     * @return the network aliases
     */
    List<String> getNetworkAliases();

    /**
     * The class path resources copied into the container, mapped to their container path.
     * @return the resources
     */
    Map<String, String> getResources();

    /**
     * The host paths or volume names bound into the container, mapped to their container path.
     * @return the volumes
     */
    Map<String, String> getVolumes();

    /**
     * How the container is reused.
     * @return the reuse strategy
     */
    ReuseStrategy getReuseStrategy();

    /**
     * The maximum time the container may take to start.
     * @return the startup timeout
     */
    Duration getStartupTimeout();

    /**
     * The fixed host port of the primary container port, 0 for a random one.
     * @return the host port
     */
    int getPort();

}
