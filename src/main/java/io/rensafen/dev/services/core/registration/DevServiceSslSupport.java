package io.rensafen.dev.services.core.registration;

import io.rensafen.dev.services.api.config.DevServicesProperties;
import io.rensafen.dev.services.api.config.SslConfig;
import io.rensafen.dev.services.api.config.SslDevServicesProperties;
import io.rensafen.dev.services.core.ssl.DevServiceSslConfigurer;
import io.rensafen.dev.services.core.ssl.SslBundleFiles;
import io.rensafen.dev.services.core.ssl.SslKeyStoreRequirement;

import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.autoconfigure.ssl.JksSslBundleProperties;
import org.springframework.boot.autoconfigure.ssl.PemSslBundleProperties;
import org.springframework.boot.autoconfigure.ssl.PropertiesSslBundle;
import org.springframework.boot.autoconfigure.ssl.SslBundleProperties;
import org.springframework.boot.io.ApplicationResourceLoader;
import org.springframework.boot.ssl.SslBundle;
import org.springframework.boot.ssl.SslBundleKey;
import org.springframework.boot.ssl.SslOptions;
import org.springframework.boot.ssl.pem.PemSslStoreBundle;
import org.springframework.boot.ssl.pem.PemSslStoreDetails;
import org.springframework.boot.testcontainers.service.connection.PemTrustStore;
import org.springframework.boot.testcontainers.service.connection.Ssl;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.io.ResourceLoader;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.testcontainers.containers.GenericContainer;

/**
 * SSL support for the {@link DevServicesRegistry registry}.
 *
 * <p>Validates the {@code ssl} block of the service properties, translates it into a
 * {@link DevServiceSslBundle}, names the managed bundle {@code dev-services-<name>},
 * builds the per-service {@link Ssl} and {@link PemTrustStore} annotations describing the
 * service to connection details, and configures the container with the bundle.
 */
final class DevServiceSslSupport {

	/**
	 * Prefix for managed bundle names.
	 */
	static final String BUNDLE_NAME_PREFIX = "dev-services-";

	/**
	 * Holds static helpers only and is never instantiated.
	 */
	private DevServiceSslSupport() {
	}

	/**
	 * Returns the name of the managed bundle for the dev service with the given name.
	 * @param serviceName the dev service name
	 * @return the managed bundle name
	 */
	static String bundleName(String serviceName) {
		// For example, a service named "postgres" gets the bundle "dev-services-postgres".
		return BUNDLE_NAME_PREFIX + serviceName;
	}

	/**
	 * Validates the {@code ssl} block of the service properties, failing fast when the
	 * block is invalid or can't be honoured by the service, and checks that SSL support
	 * is only declared for properties implementing {@link SslDevServicesProperties}.
	 * @param prefix the service-identifying prefix for error messages
	 * @param properties the service properties
	 * @param sslSupport the service's SSL support, or {@code null} if the service
	 * doesn't declare it
	 */
	static void validate(String prefix, DevServicesProperties properties,
			DevServiceDefinition.@Nullable SslSupport sslSupport) {
		if (properties instanceof SslDevServicesProperties sslProperties) {
			SslConfig ssl = sslProperties.getSsl();
			Assert.notNull(ssl, () -> prefix + "the 'ssl' property cannot be null");
			// A disabled block passes even when the service declares no SSL support, so the
			// support check comes only after this.
			if (!ssl.isEnabled()) {
				return;
			}
			Assert.notNull(sslSupport, () -> prefix + "the 'ssl.enabled' property is true, but the dev service "
					+ "declares no SSL support");

			// Presence means non-blank text, so a whitespace-only value counts as unset.
			boolean certificate = StringUtils.hasText(ssl.getPem().getKeystore().getCertificate());
			boolean privateKey = StringUtils.hasText(ssl.getPem().getKeystore().getPrivateKey());
			boolean jks = hasJksKeyStore(ssl);

			// Either PEM half, even a lone private key, counts as PEM here and excludes any JKS
			// key store.
			Assert.state(!(certificate || privateKey) || !jks, () -> prefix + "the 'ssl.pem' and 'ssl.jks' "
					+ "properties cannot be used together: configure one of them");
			// Both PEM halves must be set or neither, which lets createBundle test only the
			// certificate.
			Assert.state(certificate == privateKey, () -> prefix + (certificate
					? "the 'ssl.pem.keystore.private-key' property is required with 'ssl.pem.keystore.certificate'"
					: "the 'ssl.pem.keystore.certificate' property is required with 'ssl.pem.keystore.private-key'"));
			// A missing key store is accepted only when the service marks it OPTIONAL;
			// createBundle then returns null instead of failing.
			Assert.state(certificate || jks || sslSupport.keyStoreRequirement() == SslKeyStoreRequirement.OPTIONAL,
					() -> prefix + "the 'ssl.enabled' property is true, but no key store is configured: set "
							+ "'ssl.pem.keystore.certificate' and 'ssl.pem.keystore.private-key', or "
							+ "'ssl.jks.keystore.location'");
		}
		else {
			// Properties without an 'ssl' block must not declare SSL support, so a declaration
			// that could never be used fails at startup.
			Assert.isNull(sslSupport, () -> prefix + "SSL support is declared, but the properties don't implement "
					+ "SslDevServicesProperties: implement it, or remove the ssl(...) declaration");
		}
	}

	/**
	 * Builds the {@link DevServiceSslBundle} for the given service, or {@code null} when
	 * the service has no (or disabled) SSL, or when neither a PEM nor a JKS key store is
	 * configured.
	 * @param service the dev service
	 * @param resourceLoader the resource loader used to resolve bundle resources
	 * @return the built bundle, or {@code null}
	 * @throws IllegalStateException if the SSL bundle can't be loaded
	 */
	static @Nullable DevServiceSslBundle createBundle(DevServiceDefinition service, ResourceLoader resourceLoader) {
		if (!service.isSslEnabled()) {
			return null;
		}
		SslConfig ssl = ((SslDevServicesProperties) service.properties()).getSsl();
		// When both are configured, PEM wins, although validate rejects that combination.
		boolean pem = hasPemKeyStore(ssl);
		// Reached only when the service accepts a missing key store; the caller gets null and
		// builds no bundle.
		if (!pem && !hasJksKeyStore(ssl)) {
			return null;
		}
		try {
			// Bundle resource locations are resolved through an ApplicationResourceLoader built
			// from the given loader.
			ResourceLoader applicationResourceLoader = ApplicationResourceLoader.get(resourceLoader);
			SslBundle bundle = pem ? PropertiesSslBundle.get(pemProperties(ssl.getPem()), applicationResourceLoader)
					: PropertiesSslBundle.get(jksProperties(ssl.getJks()), applicationResourceLoader);
			// PEM text is ASCII, so decoding the chain bytes as US-ASCII loses nothing.
			String certificateChain = new String(SslBundleFiles.certificateChain(bundle).getBytes(),
					StandardCharsets.US_ASCII);
			return new DevServiceSslBundle(bundle, createTrustBundle(bundle, certificateChain), certificateChain);
		}
		catch (RuntimeException ex) {
			throw new IllegalStateException(
					"Dev Service '%s': failed to load the SSL bundle from the 'ssl' properties"
							.formatted(service.name()),
					ex);
		}
	}

	private static boolean hasPemKeyStore(SslConfig ssl) {
		return StringUtils.hasText(ssl.getPem().getKeystore().getCertificate());
	}

	private static boolean hasJksKeyStore(SslConfig ssl) {
		return StringUtils.hasText(ssl.getJks().getKeystore().getLocation());
	}

	private static PemSslBundleProperties pemProperties(SslConfig.Pem pem) {
		PemSslBundleProperties properties = new PemSslBundleProperties();
		properties.getKeystore().setCertificate(pem.getKeystore().getCertificate());
		properties.getKeystore().setPrivateKey(pem.getKeystore().getPrivateKey());
		properties.getKeystore().setPrivateKeyPassword(pem.getKeystore().getPrivateKeyPassword());
		copyBundleProperties(pem, properties);
		return properties;
	}

	private static JksSslBundleProperties jksProperties(SslConfig.Jks jks) {
		JksSslBundleProperties properties = new JksSslBundleProperties();
		properties.getKeystore().setType(jks.getKeystore().getType());
		properties.getKeystore().setProvider(jks.getKeystore().getProvider());
		properties.getKeystore().setLocation(jks.getKeystore().getLocation());
		properties.getKeystore().setPassword(jks.getKeystore().getPassword());
		copyBundleProperties(jks, properties);
		return properties;
	}

	private static void copyBundleProperties(SslConfig.Bundle bundle, SslBundleProperties properties) {
		properties.getKey().setAlias(bundle.getKey().getAlias());
		properties.getKey().setPassword(bundle.getKey().getPassword());
		properties.getOptions().setCiphers(bundle.getOptions().getCiphers());
		properties.getOptions().setEnabledProtocols(bundle.getOptions().getEnabledProtocols());
		properties.setProtocol(bundle.getProtocol());
	}

	/**
	 * Builds the client-trust variant of the given service bundle: a trust-only PEM trust
	 * store holding the given certificate chain, carrying the bundle options and protocol
	 * and no key material.
	 */
	private static SslBundle createTrustBundle(SslBundle bundle, String certificateChain) {
		// Without a key store, the bundle trusts the chain but can't present a key.
		PemSslStoreBundle stores = new PemSslStoreBundle(null, PemSslStoreDetails.forCertificate(certificateChain));
		// Options and protocol are copied from the server bundle so the client negotiates the same
		// ciphers and protocols.
		return SslBundle.of(stores, SslBundleKey.NONE, bundle.getOptions(), bundle.getProtocol());
	}

	/**
	 * Builds the {@link Ssl} and {@link PemTrustStore} annotations describing the service
	 * to connection details. When no bundle is given, only an {@link Ssl} annotation with
	 * default attributes is returned.
	 * @param sslBundle the service SSL bundle, or {@code null}
	 * @return the connection details annotations
	 */
	static List<Annotation> createAnnotations(@Nullable DevServiceSslBundle sslBundle) {
		List<Annotation> annotations = new ArrayList<>();
		// With no bundle this map stays empty, so Ssl is synthesized with all default attributes.
		Map<String, Object> sslAttributes = new HashMap<>();
		if (sslBundle != null) {
			SslBundle bundle = sslBundle.bundle();
			sslAttributes.put("protocol", bundle.getProtocol());
			SslOptions options = bundle.getOptions();
			// Null ciphers or protocols are left out so the annotation defaults apply instead.
			if (options.getCiphers() != null) {
				sslAttributes.put("ciphers", options.getCiphers());
			}
			if (options.getEnabledProtocols() != null) {
				sslAttributes.put("enabledProtocols", options.getEnabledProtocols());
			}
			// When a bundle exists, the PemTrustStore annotation comes before the Ssl annotation
			// in the returned list.
			annotations.add(AnnotationUtils.synthesizeAnnotation(Map.of("certificate", sslBundle.certificateChain()),
					PemTrustStore.class, null));
		}
		annotations.add(AnnotationUtils.synthesizeAnnotation(sslAttributes, Ssl.class, null));
		return annotations;
	}

	/**
	 * Configures the given container with the given SSL bundle, delegating to the
	 * service's {@link DevServiceDefinition.SslSupport#configurer() SSL configurer}.
	 * @param container the container to configure
	 * @param service the dev service
	 * @param bundle the SSL bundle
	 */
	static void configure(GenericContainer<?> container, DevServiceDefinition service, SslBundle bundle) {
		DevServiceDefinition.SslSupport sslSupport = service.sslSupport();
		// Fails fast for a service that declares no SSL support.
		Assert.notNull(sslSupport, "sslSupport cannot be null");
		((DevServiceSslConfigurer) sslSupport.configurer()).configure(container, bundle);
	}

	/**
	 * The service SSL bundles: the server/key bundle presented by the container and its
	 * client-trust variant carrying only the certificate chain.
	 *
	 * @param bundle the server/key bundle presented by the container
	 * @param trustBundle the trust-only bundle carrying the certificate chain
	 * @param certificateChain the PEM-encoded certificate chain of the bundle
	 */
	record DevServiceSslBundle(SslBundle bundle, SslBundle trustBundle, String certificateChain) {

		/**
		 * A bundle without a certificate chain is rejected here, so createAnnotations always has a
		 * chain for PemTrustStore.
		 */
		DevServiceSslBundle {
			Assert.notNull(bundle, "bundle cannot be null");
			Assert.notNull(trustBundle, "trustBundle cannot be null");
			Assert.hasText(certificateChain, "certificateChain cannot be null or empty");
		}

	}

}
