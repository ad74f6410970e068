// Lines moved out of src/main/java/app/billing/DispatchSupplier.java: kinds 1 and 2 (commons-lang3
// internals under shortened names, ArrayUtils.l and LangCollectors.b), which no app code constructs,
// with their imports. Not compiled.

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.stream.LangCollectors;

        // Kind 1 expects a Class and two arrays. Any other non-zero kind expects three
        // CharSequences. Wrong argument types fail with ClassCastException.
        if (kind != 0) return kind != 1 ? LangCollectors.b((CharSequence) arg0, (CharSequence) arg1, (CharSequence) arg2)
                : ArrayUtils.l((Class) arg0, (Object[]) arg1, (Object[]) arg2);
