/**
 * Types in this package are non-null unless marked Nullable.
 */
@NullMarked
package io.rensafen.dev.services.api.registration;

import org.jspecify.annotations.NullMarked;
