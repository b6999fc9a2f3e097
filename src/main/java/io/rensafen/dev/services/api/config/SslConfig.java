/*
 * Holds a Dev Service's SSL settings as a bindable tree: an enabled flag and two bundles, one for
 * PEM text or locations and one for a Java key store. Each bundle carries a key, cipher and
 * protocol options, and a protocol name. The nested objects are created once and exposed only
 * through getters, so a binder fills them in place, and only leaf values have setters. Every leaf
 * except the flag and the protocol starts null, meaning not set.
 */
package io.rensafen.dev.services.api.config;

import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The SSL configuration of a Dev Service: a PEM or a JKS key store presented by the service.
 */
public class SslConfig {

    /**
     * Whether SSL is enabled.
     */
    private boolean enabled;

    /**
     * The PEM key store.
     */
    private final Pem pem = new Pem();

    /**
     * The JKS key store.
     */
    private final Jks jks = new Jks();

    /**
     * Defaults to false. Nothing in this class derives it from the bundles' contents.
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Always the same instance, created with this config; callers change it only through its
     * setters.
     */
    public Pem getPem() {
        return this.pem;
    }

    /**
     * Both bundles always exist, so a null check on getPem or getJks says nothing about what is
     * configured; only their leaf values do.
     */
    public Jks getJks() {
        return this.jks;
    }

    /**
     * The key, options and protocol shared by the PEM and JKS bundles.
     */
    public abstract static class Bundle {

        /**
         * The key of the bundle.
         */
        private final Key key = new Key();

        /**
         * The SSL options of the bundle.
         */
        private final Options options = new Options();

        /**
         * The SSL protocol to use.
         */
        private String protocol = "TLS";

        /**
         * Key and options live in this base class, so PEM and JKS bundles bind the same key and
         * options properties.
         */
        public Key getKey() {
            return this.key;
        }

        public Options getOptions() {
            return this.options;
        }

        /**
         * TLS unless set. The setter stores any text, including null, without checking it.
         */
        public String getProtocol() {
            return this.protocol;
        }

        public void setProtocol(String protocol) {
            this.protocol = protocol;
        }

    }

    /**
     * The key of a bundle.
     */
    public static class Key {

        /**
         * The alias of the key entry.
         */
        private @Nullable String alias;

        /**
         * The password of the key.
         */
        private @Nullable String password;

        /**
         * Null until set; no default alias is chosen here.
         */
        public @Nullable String getAlias() {
            return this.alias;
        }

        public void setAlias(@Nullable String alias) {
            this.alias = alias;
        }

        public @Nullable String getPassword() {
            return this.password;
        }

        public void setPassword(@Nullable String password) {
            this.password = password;
        }

    }

    /**
     * The SSL options of a bundle.
     */
    public static class Options {

        /**
         * The supported SSL ciphers.
         */
        private @Nullable Set<String> ciphers;

        /**
         * The enabled SSL protocols.
         */
        private @Nullable Set<String> enabledProtocols;

        /**
         * Null when unset, which differs from an empty set. The setter keeps the given set
         * reference as it is.
         */
        public @Nullable Set<String> getCiphers() {
            return this.ciphers;
        }

        public void setCiphers(@Nullable Set<String> ciphers) {
            this.ciphers = ciphers;
        }

        public @Nullable Set<String> getEnabledProtocols() {
            return this.enabledProtocols;
        }

        public void setEnabledProtocols(@Nullable Set<String> enabledProtocols) {
            this.enabledProtocols = enabledProtocols;
        }

    }

    /**
     * A bundle backed by PEM-encoded certificates and keys.
     */
    public static class Pem extends Bundle {

        /**
         * The key store.
         */
        private final Store keystore = new Store();

        /**
         * Final nested store, so PEM values are bound into it in place.
         */
        public Store getKeystore() {
            return this.keystore;
        }

        /**
         * A PEM key store.
         */
        public static class Store {

            /**
             * The location or content of the certificate or certificate chain.
             */
            private @Nullable String certificate;

            /**
             * The location or content of the private key.
             */
            private @Nullable String privateKey;

            /**
             * The password used to decrypt an encrypted private key.
             */
            private @Nullable String privateKeyPassword;

            /**
             * May hold either a location or the PEM text itself; this class does not tell them
             * apart.
             */
            public @Nullable String getCertificate() {
                return this.certificate;
            }

            public void setCertificate(@Nullable String certificate) {
                this.certificate = certificate;
            }

            public @Nullable String getPrivateKey() {
                return this.privateKey;
            }

            public void setPrivateKey(@Nullable String privateKey) {
                this.privateKey = privateKey;
            }

            /**
             * Used only for an encrypted private key; null when unset.
             */
            public @Nullable String getPrivateKeyPassword() {
                return this.privateKeyPassword;
            }

            public void setPrivateKeyPassword(@Nullable String privateKeyPassword) {
                this.privateKeyPassword = privateKeyPassword;
            }

        }

    }

    /**
     * A bundle backed by a Java key store.
     */
    public static class Jks extends Bundle {

        /**
         * The key store.
         */
        private final Store keystore = new Store();

        public Store getKeystore() {
            return this.keystore;
        }

        /**
         * A Java key store.
         */
        public static class Store {

            /**
             * The type of the key store, such as JKS or PKCS12.
             */
            private @Nullable String type;

            /**
             * The provider of the key store.
             */
            private @Nullable String provider;

            /**
             * The location of the key store file.
             */
            private @Nullable String location;

            /**
             * The password of the key store.
             */
            private @Nullable String password;

            /**
             * Type and provider stay null until set; no default such as JKS is applied here.
             */
            public @Nullable String getType() {
                return this.type;
            }

            public void setType(@Nullable String type) {
                this.type = type;
            }

            public @Nullable String getProvider() {
                return this.provider;
            }

            public void setProvider(@Nullable String provider) {
                this.provider = provider;
            }

            public @Nullable String getLocation() {
                return this.location;
            }

            public void setLocation(@Nullable String location) {
                this.location = location;
            }

            /**
             * The store password, kept separate from the key password held in the bundle's Key.
             */
            public @Nullable String getPassword() {
                return this.password;
            }

            public void setPassword(@Nullable String password) {
                this.password = password;
            }

        }

    }

}
