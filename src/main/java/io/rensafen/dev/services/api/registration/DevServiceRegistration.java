package io.rensafen.dev.services.api.registration;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A Dev Service registered in the application, as reported to its users.
 *
 * @param name the name of the Dev Service
 * @param description the description of the Dev Service
 * @param category the category of the Dev Service, if any
 * @param origin where the container of the Dev Service comes from
 * @param links the resolved web console links
 */
public record DevServiceRegistration(String name, String description, @Nullable String category, Origin origin,
        List<DevServiceLink> links) {

    /**
     * Where the container of a Dev Service comes from.
     */
    public enum Origin {

        /**
         * The container is started and stopped with the application.
         */
        MANAGED,

        /**
         * A running container was discovered and is connected to.
         */
        DISCOVERED

    }

}
