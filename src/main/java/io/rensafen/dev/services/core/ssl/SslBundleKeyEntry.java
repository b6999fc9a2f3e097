package io.rensafen.dev.services.core.ssl;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.ssl.SslBundle;
import org.springframework.boot.ssl.SslStoreBundle;
import org.springframework.util.Assert;

/**
 * The material of the primary key entry of an {@link SslBundle}: its private key and certificate chain.
 * @param alias the alias of the key entry
 * @param privateKey the private key
 * @param certificateChain the certificate chain
 */
record SslBundleKeyEntry(String alias, PrivateKey privateKey, List<X509Certificate> certificateChain) {

	SslBundleKeyEntry {
		Assert.hasText(alias, "alias cannot be null or empty");
		Assert.notNull(privateKey, "privateKey cannot be null");
		Assert.notEmpty(certificateChain, "certificateChain cannot be null or empty");
		// Copies the chain so the record stays unmodifiable. List.copyOf also rejects null
		// elements.
		certificateChain = List.copyOf(certificateChain);
	}

	/**
	 * Resolve the primary key entry of an {@link SslBundle}.
	 * <p>
	 * The bundle key alias selects the key entry to use; without an alias, the key store must hold exactly one key
	 * entry, which is then used. The password used to decrypt the private key falls back to the key store password
	 * when the bundle does not define one.
	 * @param bundle the bundle to inspect
	 * @return the key entry material
	 */
	static SslBundleKeyEntry resolve(SslBundle bundle) {
		Assert.notNull(bundle, "bundle cannot be null");
		SslStoreBundle stores = bundle.getStores();
		KeyStore keyStore = stores.getKeyStore();
		Assert.notNull(keyStore, "The SSL bundle has no key store");
		// The alias is resolved before the try block and never reassigned, so the lambdas and
		// catch messages can name it.
		String alias = resolveAlias(keyStore, bundle.getKey().getAlias());
		try {
			// An explicit alias may be missing, or it may name a trusted certificate entry instead
			// of a key entry.
			Assert.state(keyStore.isKeyEntry(alias),
					() -> "The SSL bundle key store has no key entry named '" + alias + "'");
			String password = bundle.getKey().getPassword();
			if (password == null) {
				password = stores.getKeyStorePassword();
			}
			// When neither the key nor the store defines a password, null is passed. An encrypted
			// key then fails with UnrecoverableKeyException.
			Key key = keyStore.getKey(alias, (password != null) ? password.toCharArray() : null);
			Assert.state(key instanceof PrivateKey,
					() -> "The SSL bundle key store entry '" + alias + "' is not a private key");
			Certificate[] chain = keyStore.getCertificateChain(alias);
			Assert.state(chain != null && chain.length > 0,
					() -> "The SSL bundle key store entry '" + alias + "' has no certificate chain");
			return new SslBundleKeyEntry(alias, (PrivateKey) key, x509(chain, alias));
		}
		catch (UnrecoverableKeyException ex) {
			throw new IllegalStateException(("The key '%s' of the SSL bundle cannot be read: set the key store password,"
					+ " or the key password when it differs from the one of the key store").formatted(alias), ex);
		}
		catch (GeneralSecurityException ex) {
			throw new IllegalStateException(
					"Failed to read the key entry '%s' of the SSL bundle".formatted(alias), ex);
		}
	}

	private static String resolveAlias(KeyStore keyStore, @Nullable String alias) {
		if (alias != null) {
			return alias;
		}
		List<String> keyAliases = new ArrayList<>();
		try {
			for (String candidate : Collections.list(keyStore.aliases())) {
				// Trusted certificate entries are skipped; only key entries count.
				if (keyStore.isKeyEntry(candidate)) {
					keyAliases.add(candidate);
				}
			}
		}
		catch (GeneralSecurityException ex) {
			throw new IllegalStateException("Failed to read the entries of the SSL bundle key store", ex);
		}
		Assert.state(!keyAliases.isEmpty(), "The SSL bundle key store has no key entry");
		// Several key entries fail instead of picking one, since the alias order gives no basis
		// for choosing.
		Assert.state(keyAliases.size() == 1, () -> "The SSL bundle key store has several key entries " + keyAliases
				+ ": set the key alias to select one");
		return keyAliases.get(0);
	}

	private static List<X509Certificate> x509(Certificate[] chain, String alias) {
		List<X509Certificate> certificates = new ArrayList<>(chain.length);
		for (Certificate certificate : chain) {
			// Every certificate in the chain must be X.509.
			Assert.state(certificate instanceof X509Certificate,
					() -> "The SSL bundle key store entry '" + alias + "' holds a certificate that is not an X.509 one");
			certificates.add((X509Certificate) certificate);
		}
		return certificates;
	}

}
