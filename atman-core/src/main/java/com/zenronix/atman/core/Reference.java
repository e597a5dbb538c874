package com.zenronix.atman.core;

/**
 * A reference of a span under construction to another span's context, with its OpenTracing
 * reference type (CHILD_OF or FOLLOWS_FROM).
 */
public class Reference {
    private final AtmanContext context;
    private final String referenceType;

    public Reference(AtmanContext context, String referenceType) {
        this.context = context;
        this.referenceType = referenceType;
    }

    public AtmanContext getContext() {
        return context;
    }

    public String getReferenceType() {
        return referenceType;
    }
}
