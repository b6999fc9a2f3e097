package io.rensafen.dev.services.core.ssl;

import io.rensafen.core.annotations.Incubating;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.List;

import org.springframework.boot.ssl.SslBundle;
import org.springframework.util.Assert;
import org.testcontainers.images.builder.Transferable;

/**
 * Static factories producing the {@link Transferable} files of an SSL bundle.
 * <p>
 * The files are ready to copy into a container, in the PEM format:
 * <ul>
 * <li>the certificate chain,</li>
 * <li>the private key alone,</li>
 * <li>the certificate chain followed by the private key, for the formats that expect a single file,</li>
 * <li>the trusted certificate authorities, that coincide with the certificate chain.</li>
 * </ul>
 * <p>
 * These factories are the reusable building blocks needed to write a {@link DevServiceSslConfigurer}.
 */
@Incubating
public final class SslBundleFiles {

	/**
	 * Wraps the Base64 text at 64 characters with "\n", as PEM expects. The encoder adds no
	 * trailing separator, so encode supplies the newline before the END line.
	 */
	private static final Base64.Encoder PEM_ENCODER = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII));

	private SslBundleFiles() {
	}

	/**
	 * The certificate chain of the bundle, as PEM.
	 * @param bundle the SSL bundle
	 * @return the certificate chain
	 */
	public static Transferable certificateChain(SslBundle bundle) {
		return pem(certificates(SslBundleKeyEntry.resolve(bundle).certificateChain()));
	}

	/**
	 * The private key of the bundle, as PEM.
	 * @param bundle the SSL bundle
	 * @return the private key
	 */
	public static Transferable privateKey(SslBundle bundle) {
		return pem(privateKey(SslBundleKeyEntry.resolve(bundle).privateKey()));
	}

	/**
	 * The certificate chain of the bundle followed by its private key, as a single PEM.
	 * <p>
	 * Needed by the servers expecting a single file holding both the certificate chain and the private key.
	 * @param bundle the SSL bundle
	 * @return the combined certificate chain and private key
	 */
	public static Transferable certificateChainWithPrivateKey(SslBundle bundle) {
		SslBundleKeyEntry keyEntry = SslBundleKeyEntry.resolve(bundle);
		// Resolves the entry once so the key and the chain come from the same entry. The
		// certificates come before the key.
		return pem(certificates(keyEntry.certificateChain()) + privateKey(keyEntry.privateKey()));
	}

	/**
	 * The trusted certificate authorities, as PEM.
	 * <p>
	 * This coincides with the certificate chain of the bundle.
	 * @param bundle the SSL bundle
	 * @return the trusted certificate authorities
	 */
	public static Transferable certificateAuthorities(SslBundle bundle) {
		// The trusted authorities file is the whole chain, leaf included.
		return certificateChain(bundle);
	}

	private static String certificates(List<? extends Certificate> certificates) {
		StringBuilder pem = new StringBuilder();
		for (Certificate certificate : certificates) {
			try {
				// Keeps the key store order of the chain. Each certificate becomes its own
				// CERTIFICATE block.
				pem.append(encode("CERTIFICATE", certificate.getEncoded()));
			}
			catch (GeneralSecurityException ex) {
				throw new IllegalStateException("Failed to encode a certificate of the SSL bundle", ex);
			}
		}
		return pem.toString();
	}

	private static String privateKey(PrivateKey key) {
		byte[] encoded = key.getEncoded();
		// Key.getEncoded returns null when the key does not support encoding. That case fails here
		// instead of producing an empty block.
		Assert.state(encoded != null, "The private key of the SSL bundle cannot be encoded");
		return encode("PRIVATE KEY", encoded);
	}

	private static String encode(String type, byte[] der) {
		// Every block ends with a newline, so blocks can be joined directly, such as a chain
		// followed by a key in one file.
		return "-----BEGIN " + type + "-----\n" + PEM_ENCODER.encodeToString(der) + "\n-----END " + type + "-----\n";
	}

	private static Transferable pem(String content) {
		// US-ASCII is enough because the content is only headers and Base64 text.
		return Transferable.of(content.getBytes(StandardCharsets.US_ASCII));
	}

}
