/*
 * Implements java.util.function.Function by switching on a kind fixed at construction. Kinds 0 to
 * 6 pass the argument and the stored owner to a static helper, v5_2 for kind 0 and Apache Commons
 * Lang for the others. Every other kind treats the owner as a ModelBuilder and the argument as a
 * Payload: the builder's section goes back to a SectionBuilder, a new ValueSet is made with the
 * payload and the five carried-over fields, and that section is set on the draft from toDraft
 * before the draft is built.
 */
package app.dispatch5;

import com.chartboost.sdk.impl.v5_2;

import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.Functions;
import org.apache.commons.lang3.Streams;
import org.apache.commons.lang3.concurrent.Computable;
import org.apache.commons.lang3.concurrent.Memoizer;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.function.Failable;
import org.apache.commons.lang3.function.FailableFunction;

import model.BasicSection;
import model.Detail;
import model.ModelBuilder;
import model.ModelDraft;
import model.Payload;
import model.Section;
import model.SectionBuilder;
import model.Status;
import model.Tag;
import model.ValueSet;

public final class MapFunction implements Function {
    public final int kind;
    public final Object owner;

    public MapFunction(Object owner, int i) {
        this.kind = i;
        this.owner = owner;
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.kind) {
            case 0:
                return v5_2.a((androidx.room.q_2) this.owner, obj);
            case 1:
                return Functions.e((Functions.FailableFunction) this.owner, obj);
            // Kinds 2 and 6 both expect a List but go to two different ArrayCollector classes, one
            // in lang3 and one in lang3.stream.
            case 2:
                return Streams.ArrayCollector.a((Streams.ArrayCollector) this.owner, (List) obj);
            case 3:
                return Memoizer.b((Computable) this.owner, obj);
            case 4:
                // The argument order is reversed here: the incoming object is the String and the
                // stored owner is the Throwable.
                return ExceptionUtils.a((String) obj, (Throwable) this.owner);
            case 5:
                return Failable.t((FailableFunction) this.owner, obj);
            case 6:
                return org.apache.commons.lang3.stream.Streams.ArrayCollector.a(
                        (org.apache.commons.lang3.stream.Streams.ArrayCollector) this.owner, (List) obj);
            default:
                {
                    // Rebuilds the section's value set with the given payload swapped in
                    ModelBuilder model = (ModelBuilder) this.owner;
                    Payload payload = (Payload) obj;
                    // The draft is taken from the builder first so the rebuilt section can be set
                    // on it at the end; the section itself is read from the builder.
                    ModelDraft draft = model.toDraft();
                    Section section = model.section;
                    SectionBuilder sectionBuilder = section.toBuilder();
                    // Assumes a BasicSection holding a ValueSet; any other section or value type
                    // throws ClassCastException.
                    ValueSet values = (ValueSet) ((BasicSection) section).values;
                    List items = values.items;
                    Detail detail = values.detail;
                    Status status = values.status;
                    Tag tag = values.tag;
                    List binaries = values.binaries;
                    // Only binaries is checked, so a null items, detail, status, tag or payload is
                    // carried into the new ValueSet unchanged.
                    if (binaries == null) {
                        StringBuilder builder = new StringBuilder();
                        if (binaries == null) {
                            builder.append(" binaries");
                        }
                        // The message names the missing binaries property after the prefix, and
                        // nothing is built or returned on this path.
                        throw new IllegalStateException(Texts.withPrefix(builder, "Missing required properties:"));
                    }
                    // Constructor order is items, detail, status, payload, tag, binaries, so the
                    // payload goes fourth; keep this call in step with ValueSet's parameters.
                    sectionBuilder.values = new ValueSet(items, detail, status, payload, tag, binaries);
                    draft.section = sectionBuilder.build();
                    return draft.build();
                }
        }
    }
}
