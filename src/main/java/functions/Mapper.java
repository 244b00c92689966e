package functions;

import kotlin.jvm.functions.Function1;

/**
 * Kotlin's one-argument function type, such as the (T) -> CharSequence transform of
 * appendElement.
 */
public interface Mapper<T, R> extends Function1<T, R> {
}
