/*
 * Launches a second Java process that listens on the port named by DOCKER_HOST, passing it two
 * image=containerPort:hostPort entries. The test then checks that discovery returns only the
 * container of the requested image, with its host and its published ports.
 */
package io.rensafen.dev.services.core.registration;

import java.io.File;
import java.net.URI;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Tests for {@link DockerContainerDiscovery} against the stand-in Docker engine that the build's
 * {@code DOCKER_HOST} points at.
 */
class DockerContainerDiscoveryTests {

    @Test
    void discoversTheRunningContainersOfTheImage() throws Exception {
        String port = String.valueOf(URI.create(System.getenv("DOCKER_HOST")).getPort());
        // Uses the running JDK's java launcher to run a single source file directly, so no
        // separate compile step is needed.
        Process engine = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/DockerEngineStandIn.java", port, "postgres:17=5432:15432", "redis:8=6379:16379").start();
        try {
            // Blocks until the process writes its first byte, which serves as the readiness signal
            // before the client connects.
            engine.getInputStream().read();
            assertThat(new DockerContainerDiscovery().discover("postgres:17")).singleElement().satisfies(container -> {
                assertThat(container.imageName()).isEqualTo("postgres:17");
                // The host comes from the Docker host address that Testcontainers derives from
                // DOCKER_HOST.
                assertThat(container.host()).isEqualTo("127.0.0.1");
                assertThat(container.ports()).isEqualTo(Map.of(5432, 15432));
            });
            // An image that no container uses gives an empty list, not an error.
            assertThat(new DockerContainerDiscovery().discover("mysql:9")).isEmpty();
        }
        finally {
            // Runs in finally so the process never outlives a failed assertion.
            engine.destroy();
        }
    }

}
