package io.rensafen.dev.services.api.registration;

/**
 * A link to the web console of a Dev Service.
 *
 * @param label the user friendly link label
 * @param url the resolved URL of the console
 */
public record DevServiceLink(String label, String url) {
}
