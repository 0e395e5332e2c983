/*
 * Decides which registered module shows the VAST ad. Each module registers with a priority and a
 * flag saying whether it can show the current VAST. update marks the highest-priority suitable
 * module TRUE and every module ranked below it FALSE. States start as NONE and change only when
 * update runs, so update must follow add before getState gives a decision.
 */
package com.pelrorio.adman.variable;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Выбирает модуль VAST
 */
public class SwitchingAdmanView {
    public enum StateSuitableVAST {
        NONE,
        TRUE,
        FALSE
    }

    private static class ModuleView {
        public int priority;
        public final boolean suitableVAST;
        public StateSuitableVAST state;

        public ModuleView(int priority, boolean suitableVAST, StateSuitableVAST state) {
            this.priority = priority;
            this.suitableVAST = suitableVAST;
            this.state = state;
        }

        public ModuleView(int priority, boolean suitableVAST) {
            this(priority, suitableVAST, StateSuitableVAST.NONE);
        }

        public int compareTo(ModuleView value) {
            return Integer.compare(priority, value.priority);
        }
    }

    protected Map<String, ModuleView> modules = new HashMap<>();

    /**
     * Re-adding an id replaces its entry, which resets that module's state to NONE.
     */
    public void add(final String id, final int priority, final boolean suitableVAST) {
        if (modules.containsKey(id)) remove(id);
        modules.put(id, new ModuleView(priority, suitableVAST));
    }

    public void remove(final String id) {
        modules.remove(id);
    }

    /**
     * Returns null for an unknown id, which callers can tell apart from NONE.
     */
    public StateSuitableVAST getState(final String id) {
        return modules.containsKey(id) ? modules.get(id).state : null;
    }

    public void clear() {
        modules.clear();
    }

    /**
     * Example: A (priority 10, unsuitable), B (5, suitable), C (1, suitable) sort as A, B, C; A
     * keeps NONE, B becomes TRUE, C becomes FALSE.
     */
    public void update() {
        final Map<String, ModuleView> sortMap = sortByValues(modules);

        boolean foundSuitableModule = false;
        for (final String key : sortMap.keySet()) {
            final ModuleView moduleView = modules.get(key);
            // Unsuitable modules ranked above the first suitable one keep whatever state they
            // already had.
            if (foundSuitableModule) {
                moduleView.state = StateSuitableVAST.FALSE;
            } else if (moduleView.suitableVAST) {
                moduleView.state = StateSuitableVAST.TRUE;
                foundSuitableModule = true;
            }
        }
    }

    private static Map<String, ModuleView> sortByValues(final Map<String, ModuleView> map) {
        Comparator<String> valueComparator = new Comparator<String>() {
            @Override
            public int compare(String k1, String k2) {
                // Comparing k2 against k1 puts higher priorities first; returning 1 on ties means
                // no two keys ever compare equal, so modules with the same priority all stay in
                // the map.
                int compare = map.get(k2).compareTo(map.get(k1));
                if (compare == 0) return 1;
                else return compare;
            }
        };

        Map<String, ModuleView> sortedByValues = new TreeMap<String, ModuleView>(valueComparator);
        sortedByValues.putAll(map);
        return sortedByValues;
    }
}
