package io.rensafen.dev.services.core.ssl;

import io.rensafen.core.annotations.Incubating;

/**
 * Defines whether the SSL bundle of a Dev Service needs to define a key store.
 */
@Incubating
public enum SslKeyStoreRequirement {

	/**
	 * The SSL bundle defines a key store.
	 */
	REQUIRED,

	/**
	 * The SSL bundle may not define a key store.
	 */
	OPTIONAL

}
