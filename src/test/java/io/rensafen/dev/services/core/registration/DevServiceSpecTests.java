/*
 * Verifies that DevServiceSpec.build turns a complete declaration into a DevServiceDefinition, and
 * that it rejects bad declarations with their exact messages. The spec helper supplies the name,
 * description, properties and container, so each case adds only the part it checks.
 */
package io.rensafen.dev.services.core.registration;

import io.rensafen.dev.services.api.config.DevServicesProperties;
import io.rensafen.stubs.LocalPostgreSQLContainer;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalArgumentException;
import static org.assertj.core.api.Assertions.assertThatIllegalStateException;

/**
 * Tests for {@link DevServiceSpec}.
 */
class DevServiceSpecTests {

    @Test
    void validDeclarationBuildsIntoADefinition() {
        // 8080 is published on the fixed host port 18080, while the main port 5432 keeps no host
        // port in the definition.
        DevServiceDefinition service = spec(new TestDevServicesProperties()).category("database").port(5432)
                .additionalPort(8080, 18080).link("Console", 8080, "/ui").build();
        assertThat(service.name()).isEqualTo("postgres");
        assertThat(service.category()).isEqualTo("database");
        assertThat(service.port()).isEqualTo(5432);
        assertThat(service.additionalPorts()).containsExactly(new DevServiceDefinition.PortBinding(8080, 18080));
        assertThat(service.links()).containsExactly(new DevServiceDefinition.LinkDefinition("Console", 8080, "/ui"));
        // Without explicit calls, a definition has a service connection and no discovery function.
        assertThat(service.serviceConnection()).isTrue();
        assertThat(service.discovery()).isNull();
    }

    @Test
    void invalidDeclarationsFailWithTheirMessage() {
        TestDevServicesProperties properties = new TestDevServicesProperties();
        // Names allow only lowercase letters, digits and dashes, so the capitals in "My-DB" are
        // enough to reject it.
        assertThatIllegalArgumentException().isThrownBy(() -> spec(properties).name("My-DB").build())
                .withMessage("Dev Service name must contain only lowercase letters, digits, and dashes: My-DB");
        // The main port and the additional ports are checked together, so 5432 given once as each
        // counts as a duplicate.
        assertThatIllegalArgumentException().isThrownBy(() -> spec(properties).port(5432).additionalPort(5432, 15432).build())
                .withMessage("Dev Service 'postgres': container port 5432 is declared more than once");
        assertThatIllegalArgumentException().isThrownBy(() -> spec(properties).link("Console", 8080, "ui").build())
                .withMessage("Dev Service 'postgres': link path must be empty or start with '/': ui");
        // Set only after the other cases have run, because the properties object is shared and the
        // earlier declarations must keep a zero port. A non-zero port with no port() declared is a
        // conflict with configuration, so it fails with IllegalStateException rather than
        // IllegalArgumentException.
        properties.port = 15432;
        assertThatIllegalStateException().isThrownBy(() -> spec(properties).build())
                .withMessage("Dev Service 'postgres': the 'port' property is set to 15432, but the dev service declares no container port to bind it to");
    }

    private static DevServiceSpec spec(DevServicesProperties properties) {
        return new DevServiceSpec().name("postgres").description("PostgreSQL database").properties(properties)
                .container(LocalPostgreSQLContainer.class, () -> new LocalPostgreSQLContainer("postgres:17"));
    }

}
