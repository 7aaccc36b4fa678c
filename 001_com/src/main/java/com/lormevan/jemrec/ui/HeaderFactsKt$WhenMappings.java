/*
 * Builds tables in a static initializer that turn enum ordinals into small consecutive case
 * numbers, so a switch can branch on the table entry; only the Instruction table is kept, in the
 * public field.
 */
package com.lormevan.jemrec.ui;

public abstract class HeaderFactsKt$WhenMappings {
    /**
     * Indexed by Instruction ordinal. Ordinals without an entry hold 0, which matches no case:
     * ordinal 4 gives 2, while ordinal 0 gives 0.
     */
    public static final int[] $EnumSwitchMapping$2;

    static {
        int[] markedMap = new int[Marked.values().length];
        // Each entry sits in its own try block, so a NoSuchFieldError there skips only that entry.
        try {
            markedMap[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            markedMap[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            markedMap[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            markedMap[3] = 4;
        } catch (NoSuchFieldError e) {}
        int[] statusMap = new int[RecorderStatus.values().length];
        try {
            statusMap[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // Case numbers follow the listed order, not ordinal order: ordinal 3 becomes 2 and
            // ordinal 1 becomes 3.
            statusMap[3] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            statusMap[1] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            statusMap[2] = 4;
        } catch (NoSuchFieldError e) {}
        int[] instructionMap = new int[Instruction.values().length];
        try {
            instructionMap[2] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            instructionMap[4] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            instructionMap[5] = 3;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$2 = instructionMap;
    }
}
