/*
 * Carries an AtmanContext between processes as one entry, keyed atman-trace, in an OpenTracing
 * TextMap. inject joins six context fields with colons and optionally URL-encodes the result;
 * extract finds the matching entry, decodes it and splits it back into a context. Both directions
 * share the urlEncoding flag, so sender and receiver must be built with the same setting.
 */
package com.zenronix.atman.core.propagation;

import com.zenronix.atman.core.AtmanConfig;
import com.zenronix.atman.core.AtmanContext;
import com.zenronix.atman.core.InstanceFactory;
import com.zenronix.atman.core.utils.StringUtils;

import io.opentracing.propagation.TextMap;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextMapCodec implements Injector<TextMap>,Extractor<TextMap> {

    private final static Logger logger = LoggerFactory.getLogger(TextMapCodec.class);
    
    private final static String SPAN_CONTEXT_SEPARATE = ":";
    
    public final static String SPAN_CONTEXT_KEY = "atman-trace";
    

    private final boolean urlEncoding;

    public TextMapCodec(boolean urlEncoding) {
        this.urlEncoding = urlEncoding;
    }

    @Override
    public void inject(AtmanContext context, TextMap carrier) {
      carrier.put(SPAN_CONTEXT_KEY, encodedValue(contextToString(context))); 
    }

    @Override
    public AtmanContext extract(TextMap carrier) {
      AtmanContext context = null;
      // Keys are lower-cased before comparing, so the header name matches in any case; if it
      // appears more than once the last entry wins, and null is returned when none matches.
      for (Map.Entry<String,String> entry : carrier) {
        String key = entry.getKey().toLowerCase();
        if ( key.equals(SPAN_CONTEXT_KEY) ) {
            context = stringToContext(decodedValue(entry.getValue()));
        }
      }
      return context;
    }
    
  private String contextToString(AtmanContext spanContext) {
      // traceid:spanid:parentid:parentname:servicename:sampled
      return StringUtils.join(SPAN_CONTEXT_SEPARATE,
              spanContext.getTraceId(),spanContext.getSpanId(),spanContext.getParentId(),
              spanContext.getParentName(),spanContext.getServiceName(),spanContext.getSampled()
              );
}

private AtmanContext stringToContext(String value) {
      if (StringUtils.isEmpty(value)) {
            logger.warn("String does not match tracer state format:{}", value);
            return null;
        }
      
      AtmanContext context = null;
      
      // One non-empty part, e.g. a bare trace id abc, is taken as a trace started by another
      // service: the context keeps that id, takes this service's name and asks the sampler for the
      // sampled flag. Six parts rebuild the full context; any other count logs an error and yields
      // null.
      String[] parts = value.split(SPAN_CONTEXT_SEPARATE);
      if (parts.length == 1 && !StringUtils.isEmpty(parts[0])) {
          //other service trace id(parts.length==1) ,use the same traceid, and the sign of sample
          String servicename = AtmanConfig.SERVICE_NAME_VAL;
          Boolean sampled = InstanceFactory.getSampler().isSampled(parts[0]);
          context = new AtmanContext(parts[0], "", "", "", servicename, sampled);
      }else if ( parts.length == 6 ) {
          context = new AtmanContext(parts[0], parts[1],parts[2],parts[3],parts[4], Boolean.valueOf(parts[5]));
      }else {
          logger.error("String does not match tracer state format:{}" , value);
      }
      
      return context;
  }

private String encodedValue(String value) {
    if (!urlEncoding) {
      return value;
    }
    // If UTF-8 is reported unsupported, the value passes through unchanged rather than failing the
    // call.
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      return value;
    }
  }

  private String decodedValue(final String value) {
    if (!urlEncoding) {
      return value;
    }
    try {
      return URLDecoder.decode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      return value;
    }
  }
}
