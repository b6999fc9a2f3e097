/*
 * Works out the reuse strategy a dev service will really use from its configured one, falling back
 * to NONE with a reason when that setting can't be honoured. Checks run in a fixed order and the
 * first one that fails decides.
 */
package io.rensafen.dev.services.core.registration;

import io.rensafen.core.bootstrap.BootstrapMode;
import io.rensafen.dev.services.api.config.ReuseStrategy;

import java.util.function.BooleanSupplier;

import org.jspecify.annotations.Nullable;

/**
 * The effective {@link ReuseStrategy} for a dev service, with the reason it was downgraded
 * to {@link ReuseStrategy#NONE} when that's the case.
 */
record ReuseDecision(ReuseStrategy effective, @Nullable String reason) {

	/**
	 * Order matters: TESTCONTAINERS with the shared network on reports the network reason, and the
	 * supplier is then never called.
	 */
	static ReuseDecision decide(DevServiceDefinition service, BooleanSupplier testcontainersReuseSupport,
			boolean networkEnabled) {
		ReuseStrategy configured = service.properties().getReuseStrategy();
		// A NONE setting or a non-dev bootstrap mode gives a null reason, so no downgrade is
		// reported.
		if (configured == ReuseStrategy.NONE || !BootstrapMode.isDev()) {
			return new ReuseDecision(ReuseStrategy.NONE, null);
		}
		if (configured == ReuseStrategy.FRAMEWORK && service.discovery() == null) {
			return new ReuseDecision(ReuseStrategy.NONE, "'framework' is not supported by this dev service");
		}
		if (configured == ReuseStrategy.TESTCONTAINERS && networkEnabled) {
			return new ReuseDecision(ReuseStrategy.NONE,
					"'testcontainers' doesn't combine with the shared network ("
							+ DevServiceNetworkSupport.NETWORK_ENABLED_PROPERTY + "=true)");
		}
		if (configured == ReuseStrategy.TESTCONTAINERS && !testcontainersReuseSupport.getAsBoolean()) {
			return new ReuseDecision(ReuseStrategy.NONE,
					"'testcontainers' requires reuse to be enabled in the Testcontainers configuration "
							+ "(testcontainers.reuse.enable=true in ~/.testcontainers.properties or TESTCONTAINERS_REUSE_ENABLE=true)");
		}
		return new ReuseDecision(configured, null);
	}

}
