package io.rensafen.dev.services.core.ssl;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.boot.ssl.SslBundle;
import org.springframework.boot.ssl.pem.PemContent;
import org.springframework.boot.ssl.pem.PemSslStoreBundle;
import org.springframework.boot.ssl.pem.PemSslStoreDetails;
import org.springframework.core.io.ClassPathResource;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Tests for {@link SslBundleFiles}.
 */
class SslBundleFilesTests {

    @Test
    void filesOfAPemBundle() throws Exception {
        SslBundle bundle = SslBundle.of(new PemSslStoreBundle(PemSslStoreDetails.forCertificate("classpath:ssl/server.crt")
                .withPrivateKey("classpath:ssl/server.key"), null));
        String chain = text(SslBundleFiles.certificateChain(bundle).getBytes());
        String key = text(SslBundleFiles.privateKey(bundle).getBytes());
        assertThat(chain).isEqualTo(new ClassPathResource("ssl/server.crt").getContentAsString(StandardCharsets.US_ASCII));
        assertThat(key).startsWith("-----BEGIN PRIVATE KEY-----\n").endsWith("-----END PRIVATE KEY-----\n");
        assertThat(PemContent.of(key).getPrivateKey().getEncoded())
                .isEqualTo(PemContent.load(new ClassPathResource("ssl/server.key").getInputStream()).getPrivateKey().getEncoded());
        assertThat(text(SslBundleFiles.certificateChainWithPrivateKey(bundle).getBytes())).isEqualTo(chain + key);
        assertThat(text(SslBundleFiles.certificateAuthorities(bundle).getBytes())).isEqualTo(chain);
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.US_ASCII);
    }

}
