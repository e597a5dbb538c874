/*
 * Reports each span by serializing it and writing the text as one info-level log line, so the
 * logging setup decides where spans end up.
 */
package com.zenronix.atman.core.reporter;

import io.opentracing.Span;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFileReporter implements Reporter {

  private static final Logger LOGGER = LoggerFactory.getLogger(LogFileReporter.class);

  private final Serializer serializer;

  public LogFileReporter(final Serializer serializer) {
      this.serializer = serializer;
  }

  @Override
  public void report(Span span) {
      LOGGER.info(this.serializer.serialize(span));
  }

  @Override
  public void close() {
      
  }
}
