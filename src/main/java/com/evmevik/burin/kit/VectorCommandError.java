/*
 * An exception for vector commands that passes its message to BurinException.
 */
package com.evmevik.burin.kit;

import com.evmevik.burin.core.BurinException;

public final class VectorCommandError extends BurinException {
    public VectorCommandError(String message) { super(message); }
}
