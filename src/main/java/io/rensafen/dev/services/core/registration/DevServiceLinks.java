package io.rensafen.dev.services.core.registration;

import io.rensafen.dev.services.api.registration.DevServiceLink;
import io.rensafen.dev.services.api.registration.DevServiceRegistration;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves the service web console links of a Dev Service.
 */
final class DevServiceLinks {

    private static final Logger logger = LoggerFactory.getLogger(DevServiceLinks.class);

    private DevServiceLinks() {
    }

    /**
     * Resolve the declared links against a known endpoint. Each link binds its container port to
     * the host port reported by the provided mapper.
     * @param service the Dev Service
     * @param host the host serving the console
     * @param portMapper maps a container port to its current host port
     * @param origin the container origin, controlling how a failure is reported
     * @return the resolved links. Never {@code null}.
     */
    static List<DevServiceLink> resolve(DevServiceDefinition service, String host, IntUnaryOperator portMapper, DevServiceRegistration.Origin origin) {
        // A link whose port cannot be mapped is skipped rather than failing. The other links still
        // resolve.
        List<DevServiceLink> links = new ArrayList<>();
        for (DevServiceDefinition.LinkDefinition link : service.links()) {
            try {
                links.add(link.resolve(host, portMapper.applyAsInt(link.port())));
            }
            catch (Exception ex) {
                // Only the log level depends on the origin. The link is skipped in both cases.
                if (origin == DevServiceRegistration.Origin.MANAGED) {
                    // A managed container is expected to expose the port.
                    logger.warn("Dev Service '{}': skipping the '{}' link, port {} could not be resolved. Make sure the container exposes it.", service.name(), link.label(), link.port(), ex);
                }
                else {
                    // A discovered container may not publish the port.
                    logger.debug("Dev Service '{}': skipping the '{}' link, port {} is not published by the discovered container", service.name(), link.label(), link.port(), ex);
                }
            }
        }
        // Unmodifiable. It is empty when no links are declared or none could be resolved.
        return List.copyOf(links);
    }

}
