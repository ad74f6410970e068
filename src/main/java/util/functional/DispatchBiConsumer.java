/*
 * Adapts several two-argument callbacks to one java.util.function.BiConsumer, so a single class
 * can stand in for many lambdas. The integer fixed at construction decides which cast and call
 * accept performs.
 */
package util.functional;

import app.listener.ClickListener;
import app.offer.state.StringPairListener;

import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.apache.commons.lang3.Functions;
import org.apache.commons.lang3.function.Failable;
import org.apache.commons.lang3.function.FailableBiConsumer;
import org.apache.commons.lang3.stream.LangCollectors;

/**
 * BiConsumer that forwards both arguments to a target chosen by {@code kind}:
 * 0=StringPairListener.onPair, 1=ClickListener.onClick, 2=Functions.accept,
 * 3=Failable.accept, anything else=LangCollectors.a.
 */
public final class DispatchBiConsumer implements BiConsumer {
    public final int kind;
    public final Object target;

    public DispatchBiConsumer(Object target, int kind) {
        this.kind = kind; this.target = target;
    }

    @Override
    public final void accept(Object first, Object second) {
        // Both target and arguments are cast on each call, so a mismatched kind, target or
        // argument type fails with a ClassCastException at accept time, not at construction.
        switch (kind) {
            case 0: ((StringPairListener) target).onPair((String) first, (String) second); break;
            case 1: ((ClickListener) target).onClick((String) first, (String) second); break;
            case 2: Functions.accept((Functions.FailableBiConsumer) target, first, second); break;
            // Failable.accept runs the failable consumer and rethrows any checked exception it
            // throws as an unchecked one.
            case 3: Failable.accept((FailableBiConsumer) target, first, second); break;
            // This branch requires first to be a StringJoiner and target to be a Function.
            default: LangCollectors.a((Function) target, (StringJoiner) first, second); break;
        }
    }
}
