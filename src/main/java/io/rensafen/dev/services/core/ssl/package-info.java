@NullMarked
package io.rensafen.dev.services.core.ssl;

import org.jspecify.annotations.NullMarked;
