/*
 * Checks that the auto-configuration provides a DevServicesEndpoint that lists each registered Dev
 * Service with its origin and resolved links, and that no endpoint bean exists when the endpoint
 * isn't exposed or actuator's Endpoint annotation is absent from the classpath. A nested registrar
 * declares a PostgreSQL service through DevServicesRegistry as an application would, and the
 * Testcontainers lifecycle initializer starts the container so the test can read the host port it
 * was given.
 */
package io.rensafen.dev.services.core.autoconfigure;

import io.rensafen.dev.services.api.registration.DevServiceLink;
import io.rensafen.dev.services.api.registration.DevServiceRegistration;
import io.rensafen.dev.services.core.actuate.endpoint.DevServicesEndpoint;
import io.rensafen.dev.services.core.registration.DevServicesRegistry;
import io.rensafen.dev.services.core.registration.TestDevServicesProperties;
import io.rensafen.stubs.LocalPostgreSQLContainer;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.FilteredClassLoader;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.testcontainers.lifecycle.TestcontainersLifecycleApplicationContextInitializer;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.core.type.AnnotationMetadata;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Tests for {@link DevServicesEndpointAutoConfiguration} and the {@link DevServicesEndpoint}.
 */
class DevServicesEndpointAutoConfigurationTests {

    /**
     * ApplicationContextRunner is immutable: each with* call below returns a new runner, so tests
     * never change this shared base.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(DevServicesEndpointAutoConfiguration.class));

    @Test
    void endpointListsTheDevServicesWithTheirOriginAndLinks() {
        // The lifecycle initializer starts the container bean, which the test needs before it can
        // ask for the mapped port.
        this.runner.withInitializer(new TestcontainersLifecycleApplicationContextInitializer())
                .withUserConfiguration(PostgresDevService.class)
                .withPropertyValues("management.endpoints.web.exposure.include=devservices").run(context -> {
                    int port = context.getBean(LocalPostgreSQLContainer.class).getMappedPort(5432);
                    // containsExactly also proves nothing else is listed, and MANAGED is expected
                    // because the registry started the container itself rather than finding a
                    // running one.
                    assertThat(context.getBean(DevServicesEndpoint.class).devServices()).containsExactly(new DevServiceRegistration(
                            "postgres", "PostgreSQL database", "database", DevServiceRegistration.Origin.MANAGED,
                            List.of(new DevServiceLink("Console", "http://localhost:" + port + "/ui"))));
                });
    }

    @Test
    void noEndpointWithoutActuatorOrWhenTheEndpointIsNotAvailable() {
        // First case: the endpoint is not exposed at all. Second case: it is exposed, but the
        // Endpoint annotation cannot be loaded, so the endpoint must still be absent.
        this.runner.run(context -> assertThat(context).doesNotHaveBean(DevServicesEndpoint.class));
        this.runner.withPropertyValues("management.endpoints.web.exposure.include=devservices")
                .withClassLoader(new FilteredClassLoader(Endpoint.class))
                .run(context -> assertThat(context).doesNotHaveBean(DevServicesEndpoint.class));
    }

    /**
     * Importing itself means that passing this class as user configuration makes Spring treat it
     * as an ImportBeanDefinitionRegistrar and call registerBeanDefinitions during configuration
     * parsing.
     */
    @Import(PostgresDevService.class)
    static class PostgresDevService implements ImportBeanDefinitionRegistrar {

        @Override
        public void registerBeanDefinitions(AnnotationMetadata metadata, BeanDefinitionRegistry registry) {
            // One properties instance feeds both the spec and the container supplier, so the image
            // name the container is built with is the one the spec validated.
            TestDevServicesProperties properties = new TestDevServicesProperties();
            // A fresh StandardEnvironment is used rather than the context's environment, so
            // property values given to the runner do not reach this registration.
            new DevServicesRegistry(registry, new StandardEnvironment()).register(spec -> spec.name("postgres")
                    .description("PostgreSQL database").category("database").properties(properties)
                    .container(LocalPostgreSQLContainer.class, () -> new LocalPostgreSQLContainer(properties.imageName))
                    .port(5432).link("Console", 5432, "/ui"));
        }

    }

}
