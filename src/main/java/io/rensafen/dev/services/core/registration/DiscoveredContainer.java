/*
 * Holds one running container reported by a container discovery, with its image, the host its
 * ports are reached on and its published port pairs, and resolves a container port to its host
 * port, failing instead of guessing when the port is not published.
 */
package io.rensafen.dev.services.core.registration;

import java.util.Map;

/**
 * A running container found by the container discovery.
 *
 * @param id the container id
 * @param imageName the image name of the container
 * @param host the host the published ports are reached on
 * @param ports the published container ports, mapped to their host port
 */
public record DiscoveredContainer(String id, String imageName, String host, Map<Integer, Integer> ports) {

    public DiscoveredContainer {
        // Map.copyOf gives an unmodifiable copy, so later changes to the caller's map never reach
        // the record; it rejects a null map, key or value with a NullPointerException, so ports
        // must be non-null.
        ports = Map.copyOf(ports);
    }

    /**
     * The host port a container port is published on.
     * @param containerPort the container port
     * @return the host port
     * @throws IllegalArgumentException if the container port is not published
     */
    public int getMappedPort(int containerPort) {
        Integer hostPort = this.ports.get(containerPort);
        // With ports {5432=15432}, getMappedPort(5432) returns 15432, while getMappedPort(8080)
        // finds no entry and throws here, naming both the port and the container id.
        if (hostPort == null) {
            throw new IllegalArgumentException("Container port " + containerPort + " is not published by container " + this.id);
        }
        return hostPort;
    }

}
