/*
 * Exposes a read-only actuator endpoint, devservices, that lists every DevServiceRegistration bean
 * in the context.
 */
package io.rensafen.dev.services.core.actuate.endpoint;

import io.rensafen.dev.services.api.registration.DevServiceRegistration;

import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;

/**
 * {@link Endpoint @Endpoint} listing the Dev Services of the application.
 */
@Endpoint(id = "devservices")
public class DevServicesEndpoint {

    /**
     * Held as a provider, not a list, so registrations are looked up on each read and not when the
     * endpoint is built.
     */
    private final ObjectProvider<DevServiceRegistration> registrations;

    /**
     * Create an endpoint listing the given registrations.
     * @param registrations the Dev Service registrations
     */
    public DevServicesEndpoint(ObjectProvider<DevServiceRegistration> registrations) {
        this.registrations = registrations;
    }

    /**
     * The registered Dev Services, with their origin and their resolved console links.
     * @return the Dev Service registrations
     */
    @ReadOperation
    public List<DevServiceRegistration> devServices() {
        // orderedStream sorts by Ordered or @Order where these are present. With no registration
        // beans the list is empty.
        return this.registrations.orderedStream().toList();
    }

}
