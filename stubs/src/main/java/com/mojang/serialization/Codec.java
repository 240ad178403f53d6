// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/** Reads and writes one kind of value through any {@link DynamicOps} format. */
public interface Codec<A> extends Encoder<A>, Decoder<A> {
    Codec<Integer> INT = primitive(DynamicOps::createNumeric, (ops, in) -> ops.getNumberValue(in).map(Number::intValue));
    Codec<Long> LONG = primitive(DynamicOps::createNumeric, (ops, in) -> ops.getNumberValue(in).map(Number::longValue));
    Codec<Float> FLOAT = primitive(DynamicOps::createNumeric, (ops, in) -> ops.getNumberValue(in).map(Number::floatValue));
    Codec<Double> DOUBLE = primitive(DynamicOps::createNumeric, (ops, in) -> ops.getNumberValue(in).map(Number::doubleValue));
    Codec<Boolean> BOOL = primitive(DynamicOps::createBoolean, DynamicOps::getBooleanValue);
    Codec<String> STRING = primitive(DynamicOps::createString, DynamicOps::getStringValue);

    /** A codec of a plain value, written and read the same way in every format. */
    @SuppressWarnings("unchecked")
    private static <A> Codec<A> primitive(BiFunction<DynamicOps<Object>, A, Object> write, BiFunction<DynamicOps<Object>, Object, DataResult<A>> read) {
        return new Codec<>() {
            // The prefix is ignored here; DFU's primitive codecs merge the value into the prefix
            // and fail when it is not empty.
            @Override public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return DataResult.success((T) write.apply((DynamicOps<Object>) ops, input)); }

            @Override public <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return read.apply((DynamicOps<Object>) ops, input); }
        };
    }

    default MapCodec<A> fieldOf(String name) { return MapCodec.field(name, this, null, false); }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) { return MapCodec.field(name, this, defaultValue, true); }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return comapFlatMap(a -> DataResult.success(to.apply(a)), from);
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) { return self.encode(from.apply(input), ops, prefix); }

            @SuppressWarnings("unchecked")
            @Override public <T> DataResult<S> parse(DynamicOps<T> ops, T input) { return self.parse(ops, input).flatMap(a -> (DataResult<S>) to.apply(a)); }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            @Override public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                List<T> out = new java.util.ArrayList<>();
                for (A a : input) {
                    DataResult<T> one = self.encodeStart(ops, a);
                    if (one.result().isEmpty()) return DataResult.error(() -> one.error().get().message());
                    out.add(one.result().get());
                }
                return DataResult.success(ops.createList(out.stream()));
            }

            @Override public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> out = new java.util.ArrayList<>();
                    for (T element : (Iterable<T>) stream::iterator) {
                        DataResult<A> one = self.parse(ops, element);
                        // The first unreadable element ends parsing with a plain error; DFU reads
                        // on and returns the error together with the partial list of elements that
                        // did parse.
                        if (one.result().isEmpty()) return DataResult.error(() -> one.error().get().message());
                        out.add(one.result().get());
                    }
                    return DataResult.success(List.copyOf(out));
                });
            }
        };
    }

    /** Values whose codec depends on a type value stored under {@code typeKey} in the same map. */
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type, Function<? super A, ? extends Codec<? extends E>> codec) {
        Codec<A> self = this;
        return new Codec<>() {
            @SuppressWarnings("unchecked")
            @Override public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) {
                A kind = type.apply(input);
                // A body must encode to a map here or encoding fails; DFU's key dispatch puts the
                // body of a codec not built from a map codec under a "value" key instead.
                return ((Codec<E>) codec.apply(kind)).encodeStart(ops, input).flatMap(body -> ops.getMap(body).flatMap(fields ->
                    self.encodeStart(ops, kind).map(k -> {
                        Map<String, T> out = new java.util.LinkedHashMap<>();
                        out.put(typeKey, k);
                        out.putAll(fields);
                        return ops.createMap(out);
                    })));
            }

            @Override public <T> DataResult<E> parse(DynamicOps<T> ops, T input) {
                return ops.get(input, typeKey).flatMap(k -> self.parse(ops, k)).flatMap(kind -> codec.apply(kind).parse(ops, input).map(e -> (E) e));
            }
        };
    }
}
