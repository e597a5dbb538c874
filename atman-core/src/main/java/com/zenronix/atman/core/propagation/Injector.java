/*
 * Writes an AtmanContext into a carrier of type T, the counterpart of Extractor.
 */
package com.zenronix.atman.core.propagation;

import com.zenronix.atman.core.AtmanContext;

public interface Injector <T> {
    public void inject(AtmanContext context, T carrier);
}
