/*
 * Records a tracing span for each HTTP request that passes through the servlet filter chain. A
 * request that is not HTTP, or whose URI matches a configured exclusion, goes straight down the
 * chain. Otherwise the span is named after the request URI and built from the trace header, or
 * from a random string when that header is empty. It is tagged as an HTTP server span, and the
 * headers, request parameters and JSON body are logged on it. Setup failures are only logged, so
 * the request still proceeds, and the span is finished once the chain returns or throws.
 */
package com.zenronix.atman.plugin.web.filter;

import com.zenronix.atman.core.Atman;
import com.zenronix.atman.core.AtmanConfig;
import com.zenronix.atman.core.propagation.TextMapCodec;
import com.zenronix.atman.core.utils.ServletParamUtil;
import com.zenronix.atman.core.utils.StringUtils;
import com.zenronix.atman.core.utils.UUIDUtils;
import com.zenronix.atman.plugin.web.servlet.http.TraceLogServletRequestWrapper;

import io.opentracing.Span;
import io.opentracing.tag.Tags;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Servlet过滤器，记录接口调用数据；
 * 
 *
 */
public class AtmanServletFilter implements Filter {
    
    private final static Logger LOGGER = LoggerFactory.getLogger(AtmanServletFilter.class);
    
    private final static String SERVICE_LABEL = "SERVLET";
    /**
     * Stays null when the "exclusions" init parameter is missing or blank; each entry is trimmed
     * later and matched as a URI prefix or suffix.
     */
    private String[] exclusions;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        String exclusion = filterConfig.getInitParameter("exclusions");
        if (null == exclusion || 0 == exclusion.trim().length()) {
            return;
        }
        
        // Entries are split on commas only, so "/health, .js" keeps the leading space in " .js"
        // until isExclusions trims it.
        this.exclusions = exclusion.split(",");
    }
    
    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
            throws IOException, ServletException {
        if (!(req instanceof HttpServletRequest)) {
            chain.doFilter(req, resp);
            return;
        }
        
        HttpServletRequest request = (HttpServletRequest) req;
        
        
        if (isExclusions(request.getRequestURI())) {
            chain.doFilter(req, resp);
            return;
        }
        
        //在方法之前生成span
        Span span = null;
        // Throwable is caught so a tracing failure cannot block the request; span may then be null
        // or only partly tagged.
        try {
            //服务端从header中获取trace
            String traceValue = getTraceValue(request);
            //创建span
            span = Atman.newSpan(request.getRequestURI(), Atman.extract(traceValue));
            //服务类型
            span.setTag(AtmanConfig.SERVICE_TYPE_KEY, AtmanConfig.ServiceType.HTTP.getCode());
            //打标识
            span.setTag(AtmanConfig.SERVICE_LABEL_KEY, SERVICE_LABEL);
            //span种类
            Tags.SPAN_KIND.set(span, Tags.SPAN_KIND_SERVER);
            //本地主机名
            Tags.PEER_HOSTNAME.set(span, request.getLocalName());
            
            //打印头部header
            handlerHeader(span, request);
            
            //处理参数
            handlerParameter(span, request);
        } catch(Throwable t) {
            LOGGER.warn("SERVLETBefore", t);
        }
        
        // Downstream sees the wrapper when handlerPayload built one, and the original request only
        // if building the wrapper threw.
        try {
            //处理payload
            ServletRequest wrapper = handlerPayload(span, request);
            if (null != wrapper) {
                chain.doFilter(wrapper, resp);
            } else {
                chain.doFilter(req, resp);
            }
        } catch(Throwable t) {
            // The error is rethrown after logging so callers still see it, and the finally block
            // finishes the span on both paths.
            LOGGER.warn("SERVLETParameter", t);
            throw t;
        } finally {
            if (null != span) {
                span.finish();
            }
        }
    }

    @Override
    public void destroy() {
    }
    
    /**
     * Header values are passed to Atman.extract as they are; only an empty header is replaced by a
     * random string.
     */
    private String getTraceValue(HttpServletRequest request) {
        String traceValue = request.getHeader(TextMapCodec.SPAN_CONTEXT_KEY);
        if (StringUtils.isEmpty(traceValue)) {
            return UUIDUtils.randomString();
        }
        return traceValue;
    }
    
    private void handlerHeader(Span span, HttpServletRequest request) {
        Enumeration<String> names =  request.getHeaderNames();
        if (null == names) {
            return;
        }
        String name = null;
        while(names.hasMoreElements()) {
            name = names.nextElement();
            //过滤header
            if (ServletParamUtil.excludeHeaderName(name)) {
                continue;
            }
            // getHeader gives only the first value of a repeated header, and the name is
            // normalised through ServletParamUtil before it is logged.
            span.log("header." + ServletParamUtil.getParameterName(name), request.getHeader(name));
        }
    }
    
    private void handlerParameter(Span span, HttpServletRequest request) {
        Map<String, String[]> parameter = request.getParameterMap();
        if (null == parameter || 0 == parameter.size()) {
            return;
        }
        
        for (Entry<String, String[]> entry : parameter.entrySet()) {
            // Each parameter's value array is reduced to one logged value by
            // ServletParamUtil.getParameterValue.
            span.log("parameter." + ServletParamUtil.getParameterName(entry.getKey()), ServletParamUtil.getParameterValue(entry.getValue()));
        }
    }
    
    /**
     * Returns null only when the wrapper constructor fails. A body that is not a JSON object makes
     * Gson throw, which is logged while the wrapper is still returned. If span is null, the first
     * span.log throws and is caught the same way.
     */
    private ServletRequest handlerPayload(Span span, HttpServletRequest request) {
        TraceLogServletRequestWrapper wrapper = null;
        try {
            wrapper = new TraceLogServletRequestWrapper(request);
            
            @SuppressWarnings("unchecked")
            Map<String, Object> payloadMap = AtmanConfig.GSON.fromJson(wrapper.getBody(), Map.class);
            if (null != payloadMap && 0 != payloadMap.size()) {
                for (Entry<String, Object> entry : payloadMap.entrySet()) {
                    // Body keys are logged without normalisation under the same "parameter."
                    // prefix as query parameters, so a shared key logs twice.
                    span.log("parameter." + entry.getKey(), entry.getValue());
                }
            }
        } catch (Exception e) {
            LOGGER.warn("SERVLETPayload", e);
        } catch(Throwable t) {
            //其他错误忽略，照常返回wrapper
        }
        return wrapper;
    }
    
    /**
     * For example, with exclusions "/static,.css", the URI "/app/site.css" is excluded by its
     * suffix and "/static/a.js" by its prefix.
     */
    private boolean isExclusions(String uri) {
        if (null == exclusions || 0 == exclusions.length) {
            return false;
        }
        
        if (null == uri) {
            return false;
        }
        uri = uri.trim();
        if (0 == uri.length()) {
            return false;
        }
        
        for (String ex : exclusions) {
            ex = ex.trim();
            if (uri.startsWith(ex) 
                    || uri.endsWith(ex)) {
                return true;
            }
        }
        return false;
    }
    
}
