/*
 * Works out the bootstrap mode afresh on each call. It reads a system property, falls back to an
 * environment variable, and otherwise checks whether the JUnit Platform launcher class can be
 * loaded.
 */
package io.rensafen.core.bootstrap;

import java.util.Locale;

import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * The mode the application is bootstrapped in.
 * <p>
 * It is read from the {@code rensafen.bootstrap.mode} system property or the
 * {@code RENSAFEN_BOOTSTRAP_MODE} environment variable ({@code dev}, {@code test} or {@code prod}). When
 * neither is set, it is {@link #TEST} when the JUnit Platform launcher is on the class path, else {@link #DEV}.
 */
public enum BootstrapMode {

    /**
     * The application runs on a developer's machine.
     */
    DEV,

    /**
     * The application runs within tests.
     */
    TEST,

    /**
     * The application runs in production.
     */
    PROD;

    private static final String LAUNCHER_CLASS = "org.junit.platform.launcher.core.LauncherFactory";

    /**
     * Whether the application is bootstrapped in {@link #DEV} mode.
     * @return whether the current mode is {@link #DEV}
     */
    public static boolean isDev() {
        return current() == DEV;
    }

    private static BootstrapMode current() {
        // The system property wins; the environment variable is only its default, so both unset
        // gives null.
        String mode = System.getProperty("rensafen.bootstrap.mode", System.getenv("RENSAFEN_BOOTSTRAP_MODE"));
        if (StringUtils.hasText(mode)) {
            // Trimmed and upper-cased, so " dev " gives DEV. Any other text makes valueOf throw
            // IllegalArgumentException.
            return valueOf(mode.trim().toUpperCase(Locale.ROOT));
        }
        return ClassUtils.isPresent(LAUNCHER_CLASS, BootstrapMode.class.getClassLoader()) ? TEST : DEV;
    }

}
