/*
 * Turns a DevServiceSpec declaration into bean definitions at registration time. register builds
 * the definition and decides the effective reuse strategy. It then either connects to a running
 * container found by image name, registering connection details and a DISCOVERED registration, or
 * registers a lazily built container bean plus an optional SSL trust bundle registrar and a
 * MANAGED registration. Container creation applies properties, ports, reuse, network and SSL, then
 * every matching customizer, in that order. Every definition is marked as excluded from AOT
 * processing.
 */
package io.rensafen.dev.services.core.registration;

import io.rensafen.dev.services.api.config.DevServicesProperties;
import io.rensafen.dev.services.api.config.ReuseStrategy;
import io.rensafen.dev.services.api.registration.DevServiceLink;
import io.rensafen.dev.services.api.registration.DevServiceRegistration;
import io.rensafen.dev.services.core.container.DevServiceContainerCustomizer;
import io.rensafen.dev.services.core.registration.DevServiceSslSupport.DevServiceSslBundle;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import com.github.dockerjava.api.model.Bind;
import com.github.dockerjava.api.model.Volume;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.InstanceSupplier;
import org.springframework.beans.factory.support.RegisteredBean;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.boot.autoconfigure.ssl.SslBundleRegistrar;
import org.springframework.boot.testcontainers.service.connection.ServiceConnection;
import org.springframework.core.ResolvableType;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.annotation.MergedAnnotations;
import org.springframework.core.env.Environment;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.util.Assert;
import org.testcontainers.containers.GenericContainer;
import org.testcontainers.utility.MountableFile;
import org.testcontainers.utility.TestcontainersConfiguration;

/**
 * Registers the Dev Services declared with a {@link DevServiceSpec} as beans: the container, its
 * service connection, its SSL bundle and its {@link DevServiceRegistration}. Spring Boot's
 * Testcontainers support starts and stops the container.
 */
public final class DevServicesRegistry {

    private static final Logger logger = LoggerFactory.getLogger(DevServicesRegistry.class);

    private final BeanDefinitionRegistry registry;

    private final DevServiceNetworkSupport networkSupport;

    /**
     * Finds running containers by image. The public constructor uses the Docker-based discovery;
     * the package-private one lets another be passed in.
     */
    private final ContainerDiscovery containerDiscovery;

    /**
     * Create a registry registering the Dev Services in the given bean definition registry.
     * @param registry the bean definition registry
     * @param environment the environment
     */
    public DevServicesRegistry(BeanDefinitionRegistry registry, Environment environment) {
        this(registry, environment, new DockerContainerDiscovery());
    }

    /**
     * environment is not null-checked here; it goes straight to DevServiceNetworkSupport.
     */
    DevServicesRegistry(BeanDefinitionRegistry registry, Environment environment, ContainerDiscovery containerDiscovery) {
        Assert.notNull(registry, "registry cannot be null");
        Assert.notNull(containerDiscovery, "containerDiscovery cannot be null");
        this.registry = registry;
        this.networkSupport = new DevServiceNetworkSupport(environment);
        this.containerDiscovery = containerDiscovery;
    }

    /**
     * Declare a Dev Service and register its beans.
     * @param declaration the declaration of the Dev Service. Cannot be {@code null}.
     * @throws IllegalArgumentException or {@link IllegalStateException} if the declaration is invalid
     */
    public void register(Consumer<DevServiceSpec> declaration) {
        Assert.notNull(declaration, "declaration cannot be null");
        DevServiceSpec spec = new DevServiceSpec();
        // The consumer fills the spec before build, which throws on an invalid declaration.
        // Nothing is registered in that case.
        declaration.accept(spec);
        DevServiceDefinition service = spec.build();
        // Reuse support is passed as a supplier and network support as a flag. A non-null reason
        // means the configured strategy could not be kept, and the warning logs the fallback to
        // none.
        ReuseDecision decision = ReuseDecision.decide(service,
                () -> TestcontainersConfiguration.getInstance().environmentSupportsReuse(),
                this.networkSupport.isEnabled());
        if (decision.reason() != null) {
            logger.warn("Dev Service '{}': the '{}' reuse strategy falls back to 'none': {}", service.name(),
                    name(service.properties().getReuseStrategy()), decision.reason());
        }
        logger.info("Dev Service '{}': reuse strategy '{}'", service.name(), name(decision.effective()));
        // FRAMEWORK tries discovery first. If no container is found, it falls through to a managed
        // container still marked FRAMEWORK, which withReuse treats as no reuse.
        if (decision.effective() == ReuseStrategy.FRAMEWORK && registerDiscovered(service)) {
            return;
        }
        registerManaged(service, decision.effective());
    }

    private boolean registerDiscovered(DevServiceDefinition service) {
        String imageName = service.properties().getImageName();
        List<DiscoveredContainer> containers = this.containerDiscovery.discover(imageName);
        if (containers.isEmpty()) {
            logger.info("Dev Service '{}': no running '{}' container discovered, starting one", service.name(), imageName);
            return false;
        }
        // With several matches, the first in the returned list is used and the rest are ignored.
        DiscoveredContainer container = containers.get(0);
        // Throws NullPointerException here if the spec declared no discovery factory.
        DevServiceDefinition.Discovery discovery = Objects.requireNonNull(service.discovery());
        logger.info("Dev Service '{}': connecting to the running container {}", service.name(), container.id());
        // The bean is typed by the discovery's declared type, such as JdbcConnectionDetails. Its
        // instance is built from the discovered container when it is first requested.
        RootBeanDefinition connectionDetails = new RootBeanDefinition(discovery.type());
        connectionDetails.setInstanceSupplier(() -> discovery.factory().apply(container));
        register(service.name() + "DevServiceConnectionDetails", connectionDetails);
        // Links use the discovered container's host and mapped ports, because no container bean
        // exists on this path.
        registerRegistration(service, DevServiceRegistration.Origin.DISCOVERED, registeredBean -> DevServiceLinks
                .resolve(service, container.host(), container::getMappedPort, DevServiceRegistration.Origin.DISCOVERED));
        return true;
    }

    private void registerManaged(DevServiceDefinition service, ReuseStrategy reuseStrategy) {
        // Built once at registration, with null meaning no SSL. The same bundle feeds the
        // container, its connection annotations and the trust bundle registrar.
        DevServiceSslBundle sslBundle = DevServiceSslSupport.createBundle(service, new DefaultResourceLoader());
        String containerBeanName = service.name() + "DevServiceContainer";
        // The bean class is the declared container type, so type-based lookups match before any
        // instance exists. The supplier builds the container only when the bean is resolved.
        DevServiceContainerBeanDefinition container = new DevServiceContainerBeanDefinition();
        container.setBeanClass(service.containerType());
        container.setInstanceSupplier(InstanceSupplier.of(registeredBean ->
                createContainer(service, reuseStrategy, sslBundle, registeredBean.getBeanFactory())));
        // Only then does the bean carry a synthesized @ServiceConnection, from which Spring Boot's
        // Testcontainers support derives connection details.
        if (service.serviceConnection()) {
            container.setAnnotations(MergedAnnotations.from(serviceConnectionAnnotations(service, sslBundle)));
        }
        register(containerBeanName, container);
        if (sslBundle != null) {
            // Registers only the trust side of the bundle, under a name derived from the service
            // name.
            register(service.name() + "DevServiceSslBundleRegistrar", new RootBeanDefinition(SslBundleRegistrar.class,
                    () -> bundles -> bundles.registerBundle(DevServiceSslSupport.bundleName(service.name()), sslBundle.trustBundle())));
        }
        registerRegistration(service, DevServiceRegistration.Origin.MANAGED, registeredBean -> {
            // Mapped ports can only be read from a started container, so the registration resolves
            // the container bean by name instead of holding a reference.
            GenericContainer<?> started = registeredBean.getBeanFactory().getBean(containerBeanName, GenericContainer.class);
            return DevServiceLinks.resolve(service, started.getHost(), started::getMappedPort, DevServiceRegistration.Origin.MANAGED);
        });
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private GenericContainer<?> createContainer(DevServiceDefinition service, ReuseStrategy reuseStrategy,
            @Nullable DevServiceSslBundle sslBundle, ConfigurableListableBeanFactory beanFactory) {
        // Each call creates a fresh instance from the spec's supplier, which the steps below
        // change before Spring gets it.
        GenericContainer<?> container = service.containerSupplier().get();
        DevServicesProperties properties = service.properties();
        container.withEnv(properties.getEnvironment());
        container.withNetworkAliases(properties.getNetworkAliases().toArray(String[]::new));
        properties.getResources().forEach((resource, path) ->
                container.withCopyFileToContainer(MountableFile.forClasspathResource(resource), path));
        // Binds are copied, extended and set back, keeping any binds the container type already
        // had. For example, volumes {pgdata: /data} add Bind(pgdata, Volume(/data)).
        List<Bind> binds = new ArrayList<>(container.getBinds());
        properties.getVolumes().forEach((source, path) -> binds.add(new Bind(source, new Volume(path))));
        container.setBinds(binds);
        container.withStartupTimeout(properties.getStartupTimeout());
        // Port bindings use Docker's host:container form. For example, port 15432 with service
        // port 5432 adds 15432:5432, while 0 only exposes 5432 and Docker picks the host port.
        List<String> portBindings = new ArrayList<>(container.getPortBindings());
        if (service.port() != null) {
            container.addExposedPort(service.port());
            if (properties.getPort() != 0) {
                portBindings.add(properties.getPort() + ":" + service.port());
            }
        }
        // Additional ports follow the same rule: hostPort 0 means only exposed, with a random host
        // port.
        for (DevServiceDefinition.PortBinding port : service.additionalPorts()) {
            container.addExposedPort(port.containerPort());
            if (port.hostPort() != 0) {
                portBindings.add(port.hostPort() + ":" + port.containerPort());
            }
        }
        container.setPortBindings(portBindings);
        // Only TESTCONTAINERS turns on Testcontainers reuse; NONE and a FRAMEWORK fallback get a
        // fresh container.
        container.withReuse(reuseStrategy == ReuseStrategy.TESTCONTAINERS);
        this.networkSupport.join(container, service.name(), beanFactory);
        if (sslBundle != null) {
            DevServiceSslSupport.configure(container, service, sslBundle.bundle());
        }
        // Customizers are looked up by DevServiceContainerCustomizer of the service's container
        // type, such as the example's LocalPostgreSQLContainer customizer. They run last and in
        // order, so they can override anything set above. The raw cast lets the wildcard-typed
        // container be passed to them.
        beanFactory.getBeanProvider(ResolvableType.forClassWithGenerics(DevServiceContainerCustomizer.class, service.containerType()))
                .orderedStream()
                .forEach(customizer -> ((DevServiceContainerCustomizer) customizer).customize(container));
        return container;
    }

    private static Annotation[] serviceConnectionAnnotations(DevServiceDefinition service, @Nullable DevServiceSslBundle sslBundle) {
        List<Annotation> annotations = new ArrayList<>();
        // A null connection name gives an annotation with default attributes, not an empty name.
        String name = service.serviceConnectionName();
        annotations.add(AnnotationUtils.synthesizeAnnotation((name != null) ? Map.of("name", name) : Map.of(),
                ServiceConnection.class, null));
        // SSL annotations are added when the definition reports SSL enabled, built from the bundle
        // the container was configured with.
        if (service.isSslEnabled()) {
            annotations.addAll(DevServiceSslSupport.createAnnotations(sslBundle));
        }
        return annotations.toArray(Annotation[]::new);
    }

    private void registerRegistration(DevServiceDefinition service, DevServiceRegistration.Origin origin,
            Function<RegisteredBean, List<DevServiceLink>> links) {
        RootBeanDefinition registration = new RootBeanDefinition(DevServiceRegistration.class);
        // Links are resolved when the registration bean is created, through the function for the
        // discovered or managed path.
        registration.setInstanceSupplier(InstanceSupplier.of(registeredBean -> new DevServiceRegistration(service.name(),
                service.description(), service.category(), origin, links.apply(registeredBean))));
        register(service.name() + "DevServiceRegistration", registration);
    }

    private void register(String beanName, AbstractBeanDefinition definition) {
        // Every definition passes through here, so this is the one place the AOT exclusion is
        // applied.
        BeanAttribute.AOT_EXCLUDED.set(definition);
        this.registry.registerBeanDefinition(beanName, definition);
    }

    private static String name(ReuseStrategy strategy) {
        // Used for log messages; for example, FRAMEWORK logs as framework.
        return strategy.name().toLowerCase(Locale.ROOT);
    }

    /**
     * The attributes set on the bean definitions registered by the registry.
     */
    enum BeanAttribute {

        /**
         * Excludes the bean from AOT processing.
         */
        AOT_EXCLUDED;

        /**
         * Qualified by the registry's class name, giving, for example, the class name followed by
         * .AOT_EXCLUDED, which keeps it apart from unrelated attributes.
         */
        private final String attributeName = DevServicesRegistry.class.getName() + "." + name();

        void set(BeanDefinition definition) {
            definition.setAttribute(this.attributeName, true);
        }

        boolean isPresent(BeanDefinition definition) {
            // True only for the Boolean TRUE that set stores; a missing attribute or any other
            // value gives false.
            return Boolean.TRUE.equals(definition.getAttribute(this.attributeName));
        }

    }

}
