/**
 * Makes every type in this package non-null by default, unless marked nullable.
 */
@NullMarked
package io.rensafen.dev.services.core.actuate.endpoint;

import org.jspecify.annotations.NullMarked;
