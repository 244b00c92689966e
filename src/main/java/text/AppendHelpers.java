package text;

import kotlin.jvm.functions.Function1;

/**
 * Holds static forwarders only; the private constructor keeps it from being instantiated.
 */
final class AppendHelpers {
    private AppendHelpers() {
    }

    /**
     * A null transform appends the element itself: a CharSequence or Character as is, anything
     * else through toString.
     */
    static void appendElement(Appendable appendable, Object element, Function1 transform) {
        kotlin.text.StringsKt.appendElement(appendable, element, transform);
    }
}
