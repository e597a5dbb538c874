/*
 * Reporter that discards every span and holds nothing to close.
 */
package com.zenronix.atman.core.reporter;

import io.opentracing.Span;

public class NoopReporter implements Reporter {

  @Override
  public void report(Span span) {
  }

  @Override
  public void close() {

  }
}
