package io.rensafen.dev.services.core.ssl;

import io.rensafen.core.annotations.Incubating;

import org.springframework.boot.ssl.SslBundle;
import org.testcontainers.containers.Container;

/**
 * A callback used to configure an SSL capable container so it uses an SSL bundle.
 * <p>
 * Implementations can be written as a lambda, typically relying on {@link SslBundleFiles} to produce the files
 * to copy into the container.
 * @param <C> the type of the container
 * @see SslBundleFiles
 */
@FunctionalInterface
@Incubating
public interface DevServiceSslConfigurer<C extends Container<?>> {

	/**
	 * Configure the container so it uses the given SSL bundle.
	 * @param container the container to configure
	 * @param bundle the SSL bundle to use
	 */
	void configure(C container, SslBundle bundle);

}
