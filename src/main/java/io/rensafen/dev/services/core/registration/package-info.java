@NullMarked
package io.rensafen.dev.services.core.registration;

import org.jspecify.annotations.NullMarked;
