/*
 * Runs DevServicesRegistry end to end. A Registrar imported by DevServicesConfiguration registers
 * whatever the static declaration holds, and the runner, with the Testcontainers lifecycle
 * initializer plus service-connection and SSL auto-configuration, starts real containers. Each
 * test sets fields on the shared TestDevServicesProperties and assigns declaration before running,
 * then checks the container, the connection details, the logged reuse decisions, discovery or AOT
 * exclusion. Some tests skip the context and drive the registry directly against a
 * DefaultListableBeanFactory with a MockEnvironment.
 */
package io.rensafen.dev.services.core.registration;

import io.rensafen.dev.services.api.config.ReuseStrategy;
import io.rensafen.dev.services.api.registration.DevServiceLink;
import io.rensafen.dev.services.api.registration.DevServiceRegistration;
import io.rensafen.dev.services.core.container.DevServiceContainerCustomizer;
import io.rensafen.dev.services.core.ssl.SslBundleFiles;
import io.rensafen.stubs.LocalPostgreSQLContainer;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.aot.AotServices;
import org.springframework.beans.factory.aot.BeanRegistrationExcludeFilter;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RegisteredBean;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.service.connection.ConnectionDetails;
import org.springframework.boot.autoconfigure.ssl.SslAutoConfiguration;
import org.springframework.boot.jdbc.autoconfigure.JdbcConnectionDetails;
import org.springframework.boot.ssl.SslBundles;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.testcontainers.beans.TestcontainerBeanDefinition;
import org.springframework.boot.testcontainers.lifecycle.TestcontainersLifecycleApplicationContextInitializer;
import org.springframework.boot.testcontainers.service.connection.PemTrustStore;
import org.springframework.boot.testcontainers.service.connection.ServiceConnection;
import org.springframework.boot.testcontainers.service.connection.ServiceConnectionAutoConfiguration;
import org.springframework.boot.testcontainers.service.connection.Ssl;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.annotation.MergedAnnotations;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.mock.env.MockEnvironment;
import org.testcontainers.containers.GenericContainer;
import org.testcontainers.containers.Network;
import org.testcontainers.images.builder.Transferable;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Tests for {@link DevServicesRegistry}, declaring a PostgreSQL Dev Service from an
 * {@link ImportBeanDefinitionRegistrar} as an application does.
 */
@ExtendWith(OutputCaptureExtension.class)
class DevServicesRegistryTests {

    /**
     * Static because Spring creates the Registrar and it cannot reach the test instance. It keeps
     * its last assignment across tests, so every test that runs the context sets it first.
     */
    private static Consumer<DevServiceSpec> declaration = spec -> { };

    /**
     * JUnit creates a new test instance for each test, so each test starts from the defaults. The
     * suppliers in postgres read this object when the container is created, so changes made before
     * run() take effect.
     */
    private final TestDevServicesProperties properties = new TestDevServicesProperties();

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withInitializer(new TestcontainersLifecycleApplicationContextInitializer())
            .withConfiguration(AutoConfigurations.of(ServiceConnectionAutoConfiguration.class, SslAutoConfiguration.class))
            .withUserConfiguration(DevServicesConfiguration.class);

    @AfterEach
    void clearBootstrapMode() {
        // System properties are JVM-wide, so a "dev" bootstrap mode set by one test would
        // otherwise change the reuse decisions of later tests.
        System.clearProperty("rensafen.bootstrap.mode");
    }

    @Test
    void badDeclarationFailsTheStartWithTheSpecMessage() {
        this.properties.imageName = "";
        declaration = this::postgres;
        // The spec's validation error is the context's failure itself, so its message is matched
        // exactly.
        this.runner.run(context -> assertThat(context).getFailure()
                .hasMessage("Dev Service 'postgres': the 'image-name' property cannot be null or empty"));
    }

    @Test
    void managedContainerIsConfiguredStartedAndStopped() throws Exception {
        this.properties.environment.put("TZ", "UTC");
        this.properties.networkAliases = List.of("db");
        this.properties.resources.put("ssl/server.crt", "/etc/ssl/dev.crt");
        this.properties.volumes.put("dev-data", "/data");
        // Binding port 0 lets the OS choose a free port. The socket is closed before the run so
        // Docker can bind that port as the fixed host port for 5432.
        try (ServerSocket socket = new ServerSocket(0)) {
            this.properties.port = socket.getLocalPort();
        }
        // A host port of 0 exposes 8080 without a fixed binding, while 9090 is bound to 19090; the
        // binding check below shows only 19090:9090 next to the main port.
        declaration = spec -> postgres(spec).additionalPort(8080, 0).additionalPort(9090, 19090);
        // Carries the container out of the lambda so the test can check, after the context closes,
        // that it was stopped.
        AtomicReference<LocalPostgreSQLContainer> started = new AtomicReference<>();
        this.runner.run(context -> {
            LocalPostgreSQLContainer container = context.getBean(LocalPostgreSQLContainer.class);
            started.set(container);
            assertThat(container.isRunning()).isTrue();
            assertThat(container.getMappedPort(5432)).isEqualTo(this.properties.port);
            assertThat(container.getEnvMap()).containsEntry("TZ", "UTC");
            assertThat(container.getNetworkAliases()).contains("db");
            assertThat(container.getCopyToFileContainerPathMap()).containsValue("/etc/ssl/dev.crt");
            assertThat(container.getBinds()).singleElement()
                    .satisfies(bind -> assertThat(bind.getPath() + ">" + bind.getVolume().getPath()).isEqualTo("dev-data>/data"));
            assertThat(container.getExposedPorts()).contains(5432, 8080, 9090);
            // The main binding comes from the port property, e.g. 40123 gives "40123:5432/tcp",
            // and 8080 is absent because its host port is 0.
            assertThat(container.getPortBindings()).containsExactlyInAnyOrder(this.properties.port + ":5432/tcp", "19090:9090/tcp");
            // With the default NONE reuse strategy the container is not marked for reuse.
            assertThat(container.isShouldBeReused()).isFalse();
        });
        // Closing the context at the end of run() stops the container through the lifecycle
        // initializer.
        assertThat(started.get().isRunning()).isFalse();
    }

    @Test
    void serviceConnectionPointsAtTheContainer() {
        declaration = this::postgres;
        this.runner.run(context -> {
            JdbcConnectionDetails details = context.getBean(JdbcConnectionDetails.class);
            // A real JDBC connection proves the connection details reach the running container,
            // not just that a bean exists.
            try (Connection connection = DriverManager.getConnection(details.getJdbcUrl(), details.getUsername(), details.getPassword());
                    ResultSet result = connection.createStatement().executeQuery("select current_database(), inet_server_port()")) {
                result.next();
                assertThat(result.getString(1)).isEqualTo("test");
                assertThat(result.getInt(2)).isEqualTo(context.getBean(LocalPostgreSQLContainer.class).getMappedPort(5432));
            }
        });
    }

    @Test
    void customizersOfTheContainerTypeAreApplied() {
        declaration = this::postgres;
        // Only the customizer whose type argument matches the container class runs: the PostgreSQL
        // container gets CUSTOMIZED, and the OtherContainer customizer adds nothing.
        this.runner.withUserConfiguration(CustomizersConfiguration.class).run(context -> assertThat(context
                .getBean(LocalPostgreSQLContainer.class).getEnvMap()).containsEntry("CUSTOMIZED", "postgres").doesNotContainKey("OTHER"));
    }

    @Test
    void sharedNetworkIsJoinedWithTheNameAsAlias() {
        declaration = this::postgres;
        // With the shared network enabled, the container joins Network.SHARED and is reachable
        // there under its Dev Service name.
        this.runner.withPropertyValues("rensafen.dev.services.network.enabled=true").run(context -> {
            LocalPostgreSQLContainer container = context.getBean(LocalPostgreSQLContainer.class);
            assertThat(container.getNetwork()).isSameAs(Network.SHARED);
            assertThat(container.getNetworkAliases()).contains("postgres");
        });
    }

    @Test
    void testcontainersReuseIsAppliedOrDowngradedWithItsReason(CapturedOutput output) {
        // Reuse is honoured only in the "dev" bootstrap mode; ReuseDecisionTests show it falls
        // back to NONE without it.
        System.setProperty("rensafen.bootstrap.mode", "dev");
        this.properties.reuseStrategy = ReuseStrategy.TESTCONTAINERS;
        declaration = this::postgres;
        this.runner.run(context -> {
            LocalPostgreSQLContainer container = context.getBean(LocalPostgreSQLContainer.class);
            assertThat(container.isShouldBeReused()).isTrue();
            // Stops the reused container inside the test so it does not keep running after the
            // test.
            container.stop();
        });
        assertThat(output).contains("Dev Service 'postgres': reuse strategy 'testcontainers'");
        // The same declaration on the shared network is downgraded to none, and the reason is
        // logged.
        this.runner.withPropertyValues("rensafen.dev.services.network.enabled=true").run(context ->
                assertThat(context.getBean(LocalPostgreSQLContainer.class).isShouldBeReused()).isFalse());
        assertThat(output).contains("Dev Service 'postgres': the 'testcontainers' reuse strategy falls back to 'none': "
                + "'testcontainers' doesn't combine with the shared network");
    }

    @Test
    void sslBundleConfiguresTheContainerAndTheServiceConnection() {
        // A PEM certificate and key from the classpath give the service an SSL bundle.
        this.properties.ssl.setEnabled(true);
        this.properties.ssl.getPem().getKeystore().setCertificate("classpath:ssl/server.crt");
        this.properties.ssl.getPem().getKeystore().setPrivateKey("classpath:ssl/server.key");
        declaration = spec -> postgres(spec).ssl((LocalPostgreSQLContainer container, org.springframework.boot.ssl.SslBundle bundle) -> container
                .withCopyToContainer(SslBundleFiles.certificateChain(bundle), "/etc/ssl/server.crt")
                .withCopyToContainer(Transferable.of(SslBundleFiles.privateKey(bundle).getBytes(), 0600), "/etc/ssl/server.key")
                .withCommand("postgres", "-c", "ssl=on", "-c", "ssl_cert_file=/etc/ssl/server.crt", "-c", "ssl_key_file=/etc/ssl/server.key"));
        this.runner.run(context -> {
            // The registry names the container bean "<name>DevServiceContainer" and gives it the
            // ServiceConnection, Ssl and PemTrustStore annotations, and the bundle is registered
            // as "dev-services-<name>", so Spring Boot's service connection picks up the trust
            // store.
            MergedAnnotations annotations = ((TestcontainerBeanDefinition) context.getBeanFactory()
                    .getBeanDefinition("postgresDevServiceContainer")).getAnnotations();
            assertThat(List.of(ServiceConnection.class, Ssl.class, PemTrustStore.class)).allMatch(annotations::isPresent);
            assertThat(context.getBean(SslBundles.class).getBundle("dev-services-postgres").getStores().getTrustStore()).isNotNull();
            JdbcConnectionDetails details = context.getBean(JdbcConnectionDetails.class);
            try (Connection connection = DriverManager.getConnection(details.getJdbcUrl(), details.getUsername(), details.getPassword());
                    ResultSet result = connection.createStatement().executeQuery("select ssl from pg_stat_ssl where pid = pg_backend_pid()")) {
                result.next();
                assertThat(result.getBoolean(1)).isTrue();
            }
        });
    }

    @Test
    void frameworkReuseConnectsToADiscoveredContainerOrStartsOne() {
        System.setProperty("rensafen.bootstrap.mode", "dev");
        this.properties.reuseStrategy = ReuseStrategy.FRAMEWORK;
        // The discovery function turns a found container into connection details. "Admin" links to
        // 8080, which the found container below does not publish.
        Consumer<DevServiceSpec> discoverable = spec -> postgres(spec).link("Console", 5432, "/ui").link("Admin", 8080)
                .discovery(UrlConnectionDetails.class, container -> () -> container.host() + ":" + container.getMappedPort(5432));
        DefaultListableBeanFactory beanFactory = new DefaultListableBeanFactory();
        // The third argument replaces Docker discovery with a fixed result: container "abc" on
        // db.local with 5432→15432. That yields the url "db.local:15432", no container bean, a
        // DISCOVERED registration, and only the Console link, because 8080 has no host port.
        new DevServicesRegistry(beanFactory, new MockEnvironment(),
                imageName -> List.of(new DiscoveredContainer("abc", imageName, "db.local", Map.of(5432, 15432)))).register(discoverable);
        assertThat(beanFactory.getBean(UrlConnectionDetails.class).url()).isEqualTo("db.local:15432");
        assertThat(beanFactory.getBeanNamesForType(GenericContainer.class)).isEmpty();
        assertThat(beanFactory.getBean(DevServiceRegistration.class)).satisfies(registration -> {
            assertThat(registration.origin()).isEqualTo(DevServiceRegistration.Origin.DISCOVERED);
            assertThat(registration.links()).containsExactly(new DevServiceLink("Console", "http://db.local:15432/ui"));
        });
        DefaultListableBeanFactory nothingDiscovered = new DefaultListableBeanFactory();
        // With nothing found, the registry falls back to declaring the managed container and
        // registers no discovered connection details.
        new DevServicesRegistry(nothingDiscovered, new MockEnvironment(), imageName -> List.of()).register(discoverable);
        assertThat(nothingDiscovered.getBeanNamesForType(LocalPostgreSQLContainer.class)).hasSize(1);
        assertThat(nothingDiscovered.getBeanNamesForType(UrlConnectionDetails.class)).isEmpty();
    }

    @Test
    void registeredBeansAreExcludedFromAotProcessing() {
        DefaultListableBeanFactory beanFactory = new DefaultListableBeanFactory();
        beanFactory.registerBeanDefinition("other", new RootBeanDefinition(String.class));
        // The registry's two bean definitions must be excluded by the filter that AotServices
        // loads from the AOT factories, while the unrelated "other" definition is not.
        new DevServicesRegistry(beanFactory, new MockEnvironment()).register(this::postgres);
        BeanRegistrationExcludeFilter filter = AotServices.factories().load(BeanRegistrationExcludeFilter.class).stream()
                .filter(DevServicesBeanRegistrationExcludeFilter.class::isInstance).findFirst().orElseThrow();
        assertThat(beanFactory.getBeanDefinitionNames()).filteredOn(name -> !name.equals("other")).hasSize(2)
                .allMatch(name -> filter.isExcludedFromAotProcessing(RegisteredBean.of(beanFactory, name)));
        assertThat(filter.isExcludedFromAotProcessing(RegisteredBean.of(beanFactory, "other"))).isFalse();
    }

    /**
     * The base declaration shared by most tests. The image name is read from the properties only
     * when the supplier builds the container, so tests may change it after the declaration.
     */
    private DevServiceSpec postgres(DevServiceSpec spec) {
        return spec.name("postgres").description("PostgreSQL database").properties(this.properties)
                .container(LocalPostgreSQLContainer.class, () -> new LocalPostgreSQLContainer(this.properties.imageName))
                .port(5432);
    }

    /**
     * A minimal ConnectionDetails type, so a discovered connection can be checked by type and by
     * its url.
     */
    interface UrlConnectionDetails extends ConnectionDetails {

        String url();

    }

    /**
     * Only the type argument of a customizer that must not be applied; this class is never
     * instantiated here.
     */
    static class OtherContainer extends GenericContainer<OtherContainer> {

        OtherContainer() {
            super("other:1");
        }

    }

    @Configuration(proxyBeanMethods = false)
    static class CustomizersConfiguration {

        @Bean
        DevServiceContainerCustomizer<LocalPostgreSQLContainer> postgresCustomizer() {
            return container -> container.withEnv("CUSTOMIZED", "postgres");
        }

        @Bean
        DevServiceContainerCustomizer<OtherContainer> otherCustomizer() {
            return container -> container.withEnv("OTHER", "other");
        }

    }

    @Configuration(proxyBeanMethods = false)
    @Import(Registrar.class)
    static class DevServicesConfiguration {

    }

    /**
     * EnvironmentAware so the registry sees the runner's property values, such as the
     * shared-network flag; Spring calls setEnvironment before registerBeanDefinitions.
     */
    static class Registrar implements ImportBeanDefinitionRegistrar, EnvironmentAware {

        private Environment environment;

        @Override
        public void setEnvironment(Environment environment) {
            this.environment = environment;
        }

        @Override
        public void registerBeanDefinitions(AnnotationMetadata metadata, BeanDefinitionRegistry registry) {
            // Reads the static declaration when registration happens, so the value assigned just
            // before run() is the one used.
            new DevServicesRegistry(registry, this.environment).register(declaration);
        }

    }

}
