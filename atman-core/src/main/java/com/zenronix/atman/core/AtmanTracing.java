/*
 * Implements an OpenTracing tracer as a lazily created, process-wide singleton that builds spans,
 * links them to parents and moves their contexts across process boundaries. Callers get the
 * instance from getInstance and call buildSpan, which fixes a trace id up front and returns an
 * AtmanSpanBuilder. The builder collects references and tags; on startManual or startActive it
 * derives a new root or child AtmanContext and wraps it in an AtmanSpan that reports through the
 * shared Reporter. inject and extract look up a codec by Format in a private registry that the
 * constructor fills for the text-map and HTTP-header formats. Each thread's active span lives in a
 * ThreadLocalActiveSpanSource, which the builder consults when no parent was given.
 */
package com.zenronix.atman.core;

import com.zenronix.atman.core.clock.Clock;
import com.zenronix.atman.core.propagation.Extractor;
import com.zenronix.atman.core.propagation.Injector;
import com.zenronix.atman.core.propagation.TextMapCodec;
import com.zenronix.atman.core.reporter.Reporter;
import com.zenronix.atman.core.sampler.Sampler;
import com.zenronix.atman.core.utils.StringUtils;
import com.zenronix.atman.core.utils.UUIDUtils;

import io.opentracing.ActiveSpan;
import io.opentracing.ActiveSpanSource;
import io.opentracing.BaseSpan;
import io.opentracing.References;
import io.opentracing.Span;
import io.opentracing.SpanContext;
import io.opentracing.Tracer;
import io.opentracing.propagation.Format;
import io.opentracing.util.ThreadLocalActiveSpanSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see io.opentracing.Tracer
 */
final public class AtmanTracing implements AtmanTrace {
    private static final Logger LOGGER = LoggerFactory.getLogger(AtmanTracing.class);
    /**
     * Holds the single instance; it is volatile so that a thread skipping the lock in getInstance
     * sees a fully built tracer once the reference is non-null.
     */
    private static volatile AtmanTracing atmanTracing;

    /**
     * Sampler and reporter come from InstanceFactory's holder, so the tracer and every builder it
     * creates share the same objects.
     */
    private final Sampler sampler = InstanceFactory.getSampler();
    private final Reporter reporter = InstanceFactory.getReporter();
    private final PropagationRegistry propagationRegistry = new PropagationRegistry();
    /**
     * Per-thread store of the current active span: startActive pushes into it, and startManual
     * reads it to find an implicit parent.
     */
    private final ActiveSpanSource activeSpanSource = new ThreadLocalActiveSpanSource();

    private AtmanTracing() {
        // One codec object serves both injection and extraction of a format, so both directions
        // use the same encoding; the two formats differ only in the boolean passed to the codec.
        TextMapCodec textMapCodec = new TextMapCodec(false);
        this.registerInjector(Format.Builtin.TEXT_MAP, textMapCodec);
        this.registerExtractor(Format.Builtin.TEXT_MAP, textMapCodec);

        TextMapCodec httpCodec = new TextMapCodec(true);
        this.registerInjector(Format.Builtin.HTTP_HEADERS, httpCodec);
        this.registerExtractor(Format.Builtin.HTTP_HEADERS, httpCodec);
    }

    /**
     * Double-checked locking: the unlocked null check avoids synchronizing on every call, and the
     * second check inside the lock stops two threads that both saw null from each building a
     * tracer.
     */
    public static AtmanTracing getInstance() {
        if (null == atmanTracing) {
            synchronized (AtmanTracing.class) {
                if (null == atmanTracing) {
                    atmanTracing = new AtmanTracing();
                }
            }
        }
        return atmanTracing;
    }

    /**
     * Returns a new SpanBuilder for a Span with {@code operationName}
     * 每一次trace的upstream，我们都应该放置一个独特的traceId进来
     * 为了简单方便，我们默认生成traceId
     * @param operationName the operation name for the Span
     */
    @Override
    public Tracer.SpanBuilder buildSpan(String operationName) {
        // Each call draws a new random trace id, so spans built this way start separate traces
        // unless a parent reference is added later.
        return buildSpan(operationName, UUIDUtils.randomString());
    }

    @Override
    public Tracer.SpanBuilder buildSpan(String operationName, String traceId) {
        // The trace id given here is used only when the span ends up without a parent;
        // createChildContext takes the parent's trace id instead.
        return new AtmanSpanBuilder(operationName, traceId);
    }

    /* Returns a new SpanBuilder for a Span with {@code operationName}
     * 每一次trace的upstream，我们都应该放置一个独特的traceId进来
     */
    @Override
    public Tracer.SpanBuilder buildSpan(String operationName, SpanContext context) {
        // Only an AtmanContext can supply a trace id; a null or foreign context, or an
        // AtmanContext with an empty trace id, falls back to a fresh random trace with no parent
        // reference.
        if (null != context && context instanceof AtmanContext) {
            String traceId = ((AtmanContext) context).getTraceId();
            if (StringUtils.isEmpty(traceId)) {
                // context中根本没有traceId，生成一个吧
                return buildSpan(operationName);
            }
            // context表明了有traceId，那么就用context的traceId当作这次trace的traceId吧
            return buildSpan(operationName, traceId).asChildOf(context);
        }
        // 其他context无法使用，生成新的traceId
        return buildSpan(operationName);
    }

    @Override
    public <C> void inject(SpanContext spanContext, Format<C> format, C carrier) {
        // An unknown format or a non-Atman context is logged and the call returns without touching
        // the carrier, rather than throwing.
        Injector<C> injector = propagationRegistry.getInjector(format);
        if (injector == null) {
            LOGGER.error("Unsupported format:{}", format);
            return;
        }
        if (!(spanContext instanceof AtmanContext)) {
            LOGGER.error("Unsupported spanContext:{}", spanContext.getClass().getName());
            return;
        }
        injector.inject((AtmanContext) spanContext, carrier);
    }

    @Override
    public <C> SpanContext extract(Format<C> format, C carrier) {
        // An unregistered format gives null; otherwise the codec's result is returned, which can
        // be passed to buildSpan(String, SpanContext) to continue the trace.
        Extractor<C> extractor = propagationRegistry.getExtractor(format);
        if (extractor == null) {
            LOGGER.error("Unsupported format:{}", format);
            return null;
        }
        return extractor.extract(carrier);
    }

    @Override
    public void close() {
        // The reporter is the one InstanceFactory holds for the process, not a copy owned by this
        // tracer.
        this.reporter.close();
    }

    @Override
    public ActiveSpan activeSpan() {
        // Both methods delegate to the thread-local source, so the active span is per thread;
        // startActive reaches makeActive to push a newly started span.
        return activeSpanSource.activeSpan();
    }

    @Override
    public ActiveSpan makeActive(io.opentracing.Span span) {
        return activeSpanSource.makeActive(span);
    }

    class NoopSpanBuilder implements Tracer.SpanBuilder {

        @Override
        public Tracer.SpanBuilder asChildOf(SpanContext parent) {
            return null;
        }

        @Override
        public Tracer.SpanBuilder asChildOf(BaseSpan<?> parent) {
            return null;
        }

        @Override
        public Tracer.SpanBuilder addReference(String referenceType, SpanContext referencedContext) {
            return null;
        }

        @Override
        public Tracer.SpanBuilder ignoreActiveSpan() {
            return null;
        }

        @Override
        public Tracer.SpanBuilder withTag(String key, String value) {
            return null;
        }

        @Override
        public Tracer.SpanBuilder withTag(String key, boolean value) {
            return null;
        }

        @Override
        public Tracer.SpanBuilder withTag(String key, Number value) {
            return null;
        }

        @Override
        public Tracer.SpanBuilder withStartTimestamp(long microseconds) {
            return null;
        }

        @Override
        public ActiveSpan startActive() {
            return null;
        }

        @Override
        public io.opentracing.Span startManual() {
            return null;
        }

        @Override
        public io.opentracing.Span start() {
            return null;
        }
    }

    /**
     * Mutable, unsynchronized builder: tags and references are only held here until startManual
     * applies them to a new span, and the trace id is fixed at construction.
     */
    class AtmanSpanBuilder implements Tracer.SpanBuilder {
        private final String traceId;
        private final String operationName;

        /**
         * Holds CHILD_OF and FOLLOWS_FROM references to AtmanContexts in call order;
         * getParentContext picks the parent from this list.
         */
        private final List<Reference> references = new ArrayList<>();
        /**
         * Tags are kept in three maps by value type so each can be replayed through the matching
         * setTag overload; a repeated key keeps its last value within its type.
         */
        private final Map<String, String> stringTags = new HashMap<>();
        private final Map<String, Boolean> booleanTags = new HashMap<>();
        private final Map<String, Number> numberTags = new HashMap<>();
        private boolean ignoreActiveSpan;

        public AtmanSpanBuilder(String operationName, String traceId) {
            this.operationName = operationName;
            // 为了保持有父子关系的span有相同的traceId，把traceId放在buildSpan阶段，而不是startActive/startManual阶段
            this.traceId = traceId;
        }

        @Override
        public AtmanSpanBuilder asChildOf(SpanContext parent) {
            return addReference(References.CHILD_OF, parent);
        }

        @Override
        public AtmanSpanBuilder asChildOf(BaseSpan<?> parent) {
            // parent must be non-null, because context() is called on it directly before
            // addReference can check anything.
            return addReference(References.CHILD_OF, parent.context());
        }

        @Override
        public AtmanSpanBuilder addReference(String referenceType, SpanContext referencedContext) {
            // Null and non-Atman contexts are dropped without error, so the references list stays
            // empty and startManual falls back to the active span or a root context.
            if (null != referencedContext && referencedContext instanceof AtmanContext) {
                // 只有 child_of 和 follows_from 两种类型是有实际意义的
                if (References.CHILD_OF.equals(referenceType) || References.FOLLOWS_FROM.equals(referenceType)) {
                    references.add(new Reference((AtmanContext) referencedContext, referenceType));
                }
            }
            return this;
        }

        @Override
        public AtmanSpanBuilder ignoreActiveSpan() {
            // Stops startManual from adopting the thread's active span as an implicit parent;
            // explicit references still apply.
            ignoreActiveSpan = true;
            return this;
        }

        @Override
        public AtmanSpanBuilder withTag(String key, String value) {
            stringTags.put(key, value);
            return this;
        }

        @Override
        public AtmanSpanBuilder withTag(String key, boolean value) {
            booleanTags.put(key, value);
            return this;
        }

        @Override
        public AtmanSpanBuilder withTag(String key, Number value) {
            numberTags.put(key, value);
            return this;
        }

        // 不支持自定义开始时间
        @Deprecated
        @Override
        public Tracer.SpanBuilder withStartTimestamp(long microseconds) {
            // The caller cannot choose a start time; the span gets its time from the Clock passed
            // in startManual, and this method always throws.
            throw new UnsupportedOperationException("withStartTimestamp(long microseconds)");
        }

        @Override
        public ActiveSpan startActive() {
            // Starts the span and immediately makes it the thread's active span through the
            // tracer's thread-local source.
            return makeActive(startManual());
        }

        @Override
        public Span startManual() {
            // InstanceFactory returns a new clock on each call, so every span gets its own.
            Clock clock = InstanceFactory.getClock();

            final SpanContext activeSpanContext = activeSpanContext();

            // If there are no references and ignoreActiveSpan is false, make the activeSpan the "CHILD_OF"
            if (references.isEmpty() && !ignoreActiveSpan && null != activeSpanContext) {
                // The active span's context goes through addReference, so if it is not an
                // AtmanContext it is dropped and the span becomes a root.
                addReference(References.CHILD_OF, activeSpan().context());
            }

            // Example: references [FOLLOWS_FROM a, CHILD_OF b] give b as parent, [FOLLOWS_FROM a]
            // gives a, and no references give null and so a root context.
            AtmanContext parentContext = getParentContext();
            AtmanContext spanContext;
            if (parentContext == null) {
                // no parent, create new
                spanContext = createNewContext();
            } else {
                spanContext = createChildContext(parentContext);
            }

            // Create the Span itself
            Span span = new AtmanSpan(operationName, spanContext, clock, reporter);

            // Add default tags (include version and ipv4)
            span.setTag(AtmanConfig.VERSION_KEY, AtmanConfig.VERSION_VAL);
            span.setTag(AtmanConfig.HOST_IP_KEY, AtmanConfig.HOST_IP_VAL);
            span.setTag(AtmanConfig.HOST_NAME_KEY, AtmanConfig.HOST_NAME_VAL);
            span.setTag(AtmanConfig.STATUS_KEY, AtmanConfig.STATUS_VAL);
            // Apply all of the tags added before the Span was constructed
            stringTags.entrySet().forEach(entry -> span.setTag(entry.getKey(), entry.getValue()));
            // Builder tags are applied after the default tags, in string, boolean, then number
            // order; order within each HashMap is unspecified.
            booleanTags.entrySet().forEach(entry -> span.setTag(entry.getKey(), entry.getValue()));
            numberTags.entrySet().forEach(entry -> span.setTag(entry.getKey(), entry.getValue()));

            return span;
        }

        private SpanContext activeSpanContext() {
            // Null when the thread has no active span, which startManual treats as having no
            // implicit parent.
            final ActiveSpan handle = activeSpanSource.activeSpan();
            if (null == handle) {
                return null;
            }
            return handle.context();
        }

        private AtmanContext getParentContext() {
            // 如果references是空的（没有显式调用过addReference方法），返回null
            if (references.isEmpty()) {
                return null;
            }
            // 如果references非空，那么必须先找CHILD_OF关系，没有CHILD_OF再找FOLLOWS_FROM
            // Search all of the references for first parent reference, using default priority ordering
            for (Reference reference : references) {
                if (References.CHILD_OF.equals(reference.getReferenceType())) {
                    return reference.getContext();
                }
            }
            // No references identified as CHILD_OF, simply take first reference(only support CHILD_OF and FOLLOWS_FROM)
            return references.get(0).getContext();
        }

        private AtmanContext createNewContext() {
            // For a root span the trace id is the builder's and sampling is decided here once from
            // it; children copy that decision in createChildContext instead of asking the sampler
            // again.
            String spanId = UUIDUtils.randomString();
            // 没有parent，parentId为""
            String parentId = "";
            // 没有parent，parentName为""
            String parentName = "";
            String serviceName = AtmanConfig.SERVICE_NAME_VAL;
            // 根据traceId、sampler决定是否要sample
            Boolean sampled = sampler.isSampled(traceId);
            return new AtmanContext(traceId, spanId, parentId, parentName, serviceName, sampled);
        }

        private AtmanContext createChildContext(AtmanContext parentContext) {
            // The trace id and sampled flag come from the parent, not from the builder, so a child
            // stays in its parent's trace and sampling decision; the parent's service name, not
            // its operation name, becomes parentName.
            String tid = parentContext.getTraceId();
            String spanId = UUIDUtils.randomString();
            String parentId = parentContext.getSpanId();
            String parentName = parentContext.getServiceName();
            String serviceName = AtmanConfig.SERVICE_NAME_VAL;

            Boolean sampled = parentContext.getSampled();
            return new AtmanContext(tid, spanId, parentId, parentName, serviceName, sampled);
        }

        /**
         * @see #startManual()
         * @deprecated replaced by {@link #startManual()}
         */
        @Deprecated
        @Override
        public Span start() {
            // Same as startManual: the span is not made active.
            return startManual();
        }
    }

    private <T> void registerInjector(Format<T> format, Injector<T> injector) {
        // Registering a second codec for the same format replaces the first, since the registry is
        // a plain map.
        this.propagationRegistry.register(format, injector);
    }

    private <T> void registerExtractor(Format<T> format, Extractor<T> extractor) {
        this.propagationRegistry.register(format, extractor);
    }

    /**
     * Not synchronized; it is written only from the tracer constructor and only read afterwards.
     */
    private static class PropagationRegistry {
        private final Map<Format<?>, Injector<?>> injectors = new HashMap<>();
        private final Map<Format<?>, Extractor<?>> extractors = new HashMap<>();

        <T> Injector<T> getInjector(Format<T> format) {
            // The unchecked cast holds because register ties each codec's type parameter to that
            // of its format key.
            return (Injector<T>) this.injectors.get(format);
        }

        <T> Extractor<T> getExtractor(Format<T> format) {
            return (Extractor<T>) this.extractors.get(format);
        }

        public <T> void register(Format<T> format, Injector<T> injector) {
            this.injectors.put(format, injector);
        }

        public <T> void register(Format<T> format, Extractor<T> extractor) {
            this.extractors.put(format, extractor);
        }
    }
}
