/*
 * Collects predicates through chained append calls and tests a value against all of them; with
 * none appended, allMatch returns true.
 */
package kd.hrmp.hric.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * 判断条件容器，全部条件满足才算匹配
 */
public class PredicateContainer<T> {

    private final List<Predicate<T>> predicateList = new ArrayList<>();

    public static <T> PredicateContainer<T> getInstance() {
        return new PredicateContainer<>();
    }

    public PredicateContainer<T> append(Predicate<T> predicate) {
        predicateList.add(predicate);
        return this;
    }

    public boolean allMatch(T t) {
        // Stops at the first predicate that fails.
        return predicateList.stream().allMatch(predicate -> predicate.test(t));
    }
}
