package io.rensafen.dev.services.api.config;

/**
 * The configuration of a Dev Service that supports SSL.
 */
public interface SslDevServicesProperties extends DevServicesProperties {

    /**
     * The SSL configuration.
     * @return the SSL configuration
     */
    SslConfig getSsl();

}
