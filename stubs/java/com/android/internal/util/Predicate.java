// Stand-in for the hidden platform interface com.android.internal.util.Predicate (not in android-all 35):
// Fresco 0.14.1 still refers to it.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
