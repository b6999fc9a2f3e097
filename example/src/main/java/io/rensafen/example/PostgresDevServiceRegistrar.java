/*
 * Binds the example.dev-services.postgres properties and declares one PostgreSQL Dev Service with
 * them, before any bean is created. Spring must call setEnvironment before
 * registerBeanDefinitions, because binding and the registry both read the stored environment. The
 * declaration says how to build the container, which port to expose and link, how to connect to an
 * already running container and how to install an SSL bundle into it.
 */
package io.rensafen.example;

import io.rensafen.dev.services.core.registration.DevServicesRegistry;
import io.rensafen.dev.services.core.ssl.SslBundleFiles;
import io.rensafen.stubs.LocalPostgreSQLContainer;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.jdbc.autoconfigure.JdbcConnectionDetails;
import org.springframework.boot.ssl.SslBundle;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotationMetadata;
import org.testcontainers.images.builder.Transferable;

/**
 * Declares the PostgreSQL Dev Service of the application, configured by the
 * {@code example.dev-services.postgres} properties.
 */
class PostgresDevServiceRegistrar implements ImportBeanDefinitionRegistrar, EnvironmentAware {

    private Environment environment;

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    @Override
    public void registerBeanDefinitions(AnnotationMetadata metadata, BeanDefinitionRegistry registry) {
        // bindOrCreate returns a defaulted instance when nothing under the prefix is set, so
        // properties is never null here.
        PostgresDevServiceProperties properties = Binder.get(this.environment)
                .bindOrCreate("example.dev-services.postgres", PostgresDevServiceProperties.class);
        // Port 5432 is both the primary exposed port and the console link target. The ssl step
        // copies the bundle's certificate chain and its private key, with file mode 0600, into the
        // container. It then replaces the start command so postgres runs with ssl on and reads
        // those two files.
        new DevServicesRegistry(registry, this.environment).register(spec -> spec.name("postgres")
                .description("PostgreSQL database")
                .category("database")
                .properties(properties)
                .container(LocalPostgreSQLContainer.class, () -> new LocalPostgreSQLContainer(properties.getImageName()))
                .port(5432)
                .link("PostgreSQL server", 5432)
                .discovery(JdbcConnectionDetails.class, container -> new JdbcConnectionDetails() {

                    @Override
                    public String getJdbcUrl() {
                        // Used only when a running container is connected to. Host and mapped port
                        // come from that container, the database name is the constant the
                        // customizer sets, and user and password are fixed to test.
                        return "jdbc:postgresql://%s:%d/%s".formatted(container.host(), container.getMappedPort(5432),
                                ExampleApplication.DATABASE);
                    }

                    @Override
                    public String getUsername() {
                        return "test";
                    }

                    @Override
                    public String getPassword() {
                        return "test";
                    }

                })
                .ssl((LocalPostgreSQLContainer container, SslBundle bundle) -> container
                        .withCopyToContainer(SslBundleFiles.certificateChain(bundle), "/var/lib/postgresql/server.crt")
                        .withCopyToContainer(Transferable.of(SslBundleFiles.privateKey(bundle).getBytes(), 0600),
                                "/var/lib/postgresql/server.key")
                        .withCommand("postgres", "-c", "ssl=on", "-c", "ssl_cert_file=/var/lib/postgresql/server.crt",
                                "-c", "ssl_key_file=/var/lib/postgresql/server.key")));
    }

}
