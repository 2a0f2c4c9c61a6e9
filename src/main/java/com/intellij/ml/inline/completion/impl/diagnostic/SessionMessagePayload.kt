/*
 * Declares an empty sealed base class; its subclasses must share this module and package.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
sealed class SessionMessagePayload
