package text;

import functions.Mapper;

final class AppendHelpers {
    private AppendHelpers() {
    }

    /**
     * A null transform appends the element itself: a CharSequence or Character as is, anything
     * else through toString.
     */
    static void appendElement(Appendable appendable, Object element, Mapper transform) {
        kotlin.text.StringsKt.appendElement(appendable, element, transform);
    }
}
