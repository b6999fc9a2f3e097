/*
 * Checks how ReuseDecision.decide turns the configured reuse strategy into the strategy actually
 * used, with a reason whenever it downgrades. Its inputs are the definition, a supplier whose
 * false result yields the testcontainers.reuse.enable=true reason, and a flag that yields the
 * shared-network reason when true.
 */
package io.rensafen.dev.services.core.registration;

import io.rensafen.dev.services.api.config.ReuseStrategy;
import io.rensafen.stubs.LocalPostgreSQLContainer;

import org.junit.jupiter.api.Test;
import org.springframework.boot.jdbc.autoconfigure.JdbcConnectionDetails;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Tests for {@link ReuseDecision}.
 */
class ReuseDecisionTests {

    private final TestDevServicesProperties properties = new TestDevServicesProperties();

    @Test
    void reuseIsDowngradedWithItsReason() {
        this.properties.reuseStrategy = ReuseStrategy.TESTCONTAINERS;
        // Outside the "dev" bootstrap mode, TESTCONTAINERS becomes NONE with a null reason, so
        // nothing is logged.
        assertThat(ReuseDecision.decide(service(false), () -> true, false)).isEqualTo(new ReuseDecision(ReuseStrategy.NONE, null));
        System.setProperty("rensafen.bootstrap.mode", "dev");
        try {
            assertThat(ReuseDecision.decide(service(false), () -> true, false)).isEqualTo(new ReuseDecision(ReuseStrategy.TESTCONTAINERS, null));
            // Each case changes one input from the accepted call above, so each reason comes from
            // that single difference.
            assertThat(ReuseDecision.decide(service(false), () -> true, true).reason()).contains("shared network");
            assertThat(ReuseDecision.decide(service(false), () -> false, false).reason()).contains("testcontainers.reuse.enable=true");
            this.properties.reuseStrategy = ReuseStrategy.FRAMEWORK;
            // FRAMEWORK needs a discovery function; without one the service falls back to NONE
            // with this exact reason.
            assertThat(ReuseDecision.decide(service(false), () -> true, false))
                    .isEqualTo(new ReuseDecision(ReuseStrategy.NONE, "'framework' is not supported by this dev service"));
            assertThat(ReuseDecision.decide(service(true), () -> true, false)).isEqualTo(new ReuseDecision(ReuseStrategy.FRAMEWORK, null));
        }
        finally {
            // Cleared in finally so a failed assertion does not leave the JVM-wide mode set for
            // later tests.
            System.clearProperty("rensafen.bootstrap.mode");
        }
    }

    private DevServiceDefinition service(boolean discovery) {
        DevServiceSpec spec = new DevServiceSpec().name("postgres").description("PostgreSQL database").properties(this.properties)
                .container(LocalPostgreSQLContainer.class, () -> new LocalPostgreSQLContainer("postgres:17"));
        // A discovery function that returns null is enough here, since only whether one is
        // declared affects the decision.
        return (discovery ? spec.discovery(JdbcConnectionDetails.class, container -> null) : spec).build();
    }

}
