/*
 * Rebuilds an AtmanContext from a carrier of type T, the counterpart of Injector.
 */
package com.zenronix.atman.core.propagation;

import com.zenronix.atman.core.AtmanContext;

public interface Extractor <T> {
    public AtmanContext extract(T carrier);
}
