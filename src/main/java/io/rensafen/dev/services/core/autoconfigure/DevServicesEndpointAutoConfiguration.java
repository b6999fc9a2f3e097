/*
 * Adds the devservices endpoint bean only when Actuator's Endpoint annotation class is present and
 * the endpoint is available. It is skipped if the application already declares such a bean.
 */
package io.rensafen.dev.services.core.autoconfigure;

import io.rensafen.dev.services.api.registration.DevServiceRegistration;
import io.rensafen.dev.services.core.actuate.endpoint.DevServicesEndpoint;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.actuate.autoconfigure.endpoint.condition.ConditionalOnAvailableEndpoint;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;

/**
 * Auto-configuration of the {@link DevServicesEndpoint}, when Actuator is on the class path.
 */
@AutoConfiguration
@ConditionalOnClass(name = "org.springframework.boot.actuate.endpoint.annotation.Endpoint")
@ConditionalOnAvailableEndpoint(DevServicesEndpoint.class)
public final class DevServicesEndpointAutoConfiguration {

    /**
     * The provider is passed on unresolved, so registrations defined after this bean still appear
     * in the endpoint.
     */
    @Bean
    @ConditionalOnMissingBean
    DevServicesEndpoint devServicesEndpoint(ObjectProvider<DevServiceRegistration> registrations) {
        return new DevServicesEndpoint(registrations);
    }

}
