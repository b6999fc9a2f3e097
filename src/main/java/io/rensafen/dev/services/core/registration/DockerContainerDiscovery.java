/*
 * Asks the Docker daemon that Testcontainers talks to for its containers, keeps those whose image
 * string equals the requested name exactly, and turns each into a DiscoveredContainer carrying the
 * Docker host address and its published port pairs. When Docker is not reachable it returns an
 * empty list instead of failing, so callers treat "no Docker" the same as "nothing found".
 */
package io.rensafen.dev.services.core.registration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.api.model.ContainerPort;
import org.testcontainers.DockerClientFactory;

/**
 * Discovers the running containers through Testcontainers' Docker client.
 */
final class DockerContainerDiscovery implements ContainerDiscovery {

    @Override
    public List<DiscoveredContainer> discover(String imageName) {
        DockerClientFactory factory = DockerClientFactory.instance();
        // Checked first so that a missing daemon gives an empty result here rather than an
        // exception from client().
        if (!factory.isDockerAvailable()) {
            return List.of();
        }
        // Read once and shared by every result, since published ports are reached through the
        // Docker host rather than through a container's own address.
        String host = factory.dockerHostIpAddress();
        return factory.client().listContainersCmd().exec().stream()
                .filter(container -> imageName.equals(container.getImage()))
                .map(container -> new DiscoveredContainer(container.getId(), imageName, host, publishedPorts(container)))
                .toList();
    }

    private static Map<Integer, Integer> publishedPorts(Container container) {
        Map<Integer, Integer> ports = new HashMap<>();
        for (ContainerPort port : container.getPorts()) {
            // Ports that are exposed but not published have no public port and are skipped, so
            // getMappedPort later rejects them instead of returning null.
            if (port.getPrivatePort() != null && port.getPublicPort() != null) {
                // putIfAbsent keeps the first pair when a container port is published more than
                // once, so 5432→15432 followed by 5432→15433 yields 15432.
                ports.putIfAbsent(port.getPrivatePort(), port.getPublicPort());
            }
        }
        return ports;
    }

}
