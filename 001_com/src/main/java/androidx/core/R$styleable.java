/*
 * Public constant int arrays, one per named group, which callers read by index; the abstract class
 * has only these static fields.
 */
package androidx.core;

public abstract class R$styleable {
    /**
     * Values run in ascending order, and each position is an index, so reordering entries shifts
     * every index.
     */
    public static final int[] ColorStateListItem = new int[]{16843173, 16843551, 16844359, 2130771970, 2130771995};
    public static final int[] FontFamily = new int[]{2130771983, 2130771984, 2130771985, 2130771986, 2130771987, 2130771988, 2130771989, 2130771990};
    public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130771982, 2130771991, 2130771992, 2130771993, 2130772015};
    /**
     * Its values also appear in FontFamily and FontFamilyFont, but each array has its own index
     * positions.
     */
    public static final int[] FontFamilyProviderFallback = new int[]{2130771989, 2130771990, 2130771992};
    public static final int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    /**
     * Final fixes only the array reference; the elements can still be assigned.
     */
    public static final int[] GradientColorItem = new int[]{16843173, 16844052};
}
