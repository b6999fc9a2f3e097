/**
 * Treats every type reference in this package as non-null unless annotated nullable.
 */
@NullMarked
package io.rensafen.dev.services.core.autoconfigure;

import org.jspecify.annotations.NullMarked;
