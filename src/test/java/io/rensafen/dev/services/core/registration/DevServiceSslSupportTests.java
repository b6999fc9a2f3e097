/*
 * Drives DevServiceSslSupport.validate through a sequence of ssl property states on one mutable
 * SslConfig. Each step adds one setting and expects the next error, so the order of the steps
 * matters. REQUIRED stands for a service that needs a key store; its customizer does nothing
 * because only validation runs here.
 */
package io.rensafen.dev.services.core.registration;

import io.rensafen.dev.services.api.config.SslConfig;
import io.rensafen.dev.services.core.ssl.SslKeyStoreRequirement;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThatIllegalStateException;
import static org.assertj.core.api.Assertions.assertThatNoException;

/**
 * Tests for {@link DevServiceSslSupport}.
 */
class DevServiceSslSupportTests {

    private static final DevServiceDefinition.SslSupport REQUIRED = new DevServiceDefinition.SslSupport(
            (container, bundle) -> { }, SslKeyStoreRequirement.REQUIRED);

    @Test
    void validateRejectsAnSslBlockThatCannotBeHonoured() {
        TestDevServicesProperties properties = new TestDevServicesProperties();
        SslConfig ssl = properties.getSsl();
        ssl.setEnabled(true);
        // SSL is enabled with nothing configured: a service that requires a key store fails, while
        // an OPTIONAL one accepts the same state.
        assertThatIllegalStateException().isThrownBy(() -> DevServiceSslSupport.validate("", properties, REQUIRED))
                .withMessageContaining("no key store is configured");
        assertThatNoException().isThrownBy(() -> DevServiceSslSupport.validate("", properties,
                new DevServiceDefinition.SslSupport((container, bundle) -> { }, SslKeyStoreRequirement.OPTIONAL)));
        // A PEM certificate without its private key is incomplete and is reported by the property
        // names involved.
        ssl.getPem().getKeystore().setCertificate("classpath:ssl/server.crt");
        assertThatIllegalStateException().isThrownBy(() -> DevServiceSslSupport.validate("", properties, REQUIRED))
                .withMessage("the 'ssl.pem.keystore.private-key' property is required with 'ssl.pem.keystore.certificate'");
        // The PEM block is still missing its key, yet the expected message is about mixing PEM
        // with JKS, so that conflict is reported ahead of the incomplete PEM block.
        ssl.getJks().getKeystore().setLocation("classpath:ssl/server.p12");
        assertThatIllegalStateException().isThrownBy(() -> DevServiceSslSupport.validate("", properties, REQUIRED))
                .withMessage("the 'ssl.pem' and 'ssl.jks' properties cannot be used together: configure one of them");
    }

}
