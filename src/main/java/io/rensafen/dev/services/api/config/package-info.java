/**
 * Makes everything in this package non-null unless marked Nullable.
 */
@NullMarked
package io.rensafen.dev.services.api.config;

import org.jspecify.annotations.NullMarked;
