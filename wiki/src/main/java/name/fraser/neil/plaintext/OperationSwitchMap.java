/*
 * Builds a table, indexed by Operation ordinal, that gives INSERT, DELETE and EQUAL the fixed case
 * numbers 1, 2 and 3.
 */
package name.fraser.neil.plaintext;

/**
 * Maps each Operation ordinal to its case number for switch statements.
 */
  class OperationSwitchMap {
    /**
     * Any slot not set below keeps the default 0.
     */
    static final int[] OPERATION_CASES = new int[diff_match_patch.Operation.values().length];

    static {
        // Each constant has its own try, so a NoSuchFieldError leaves only that slot at 0 and the
        // others are still filled.
        try {
            OPERATION_CASES[diff_match_patch.Operation.INSERT.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            OPERATION_CASES[diff_match_patch.Operation.DELETE.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            OPERATION_CASES[diff_match_patch.Operation.EQUAL.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
    }
  }
