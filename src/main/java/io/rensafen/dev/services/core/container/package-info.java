/**
 * Applies non-null defaults to all types declared in this container package.
 */
@NullMarked
package io.rensafen.dev.services.core.container;

import org.jspecify.annotations.NullMarked;
