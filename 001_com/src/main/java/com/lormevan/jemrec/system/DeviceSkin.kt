package com.lormevan.jemrec.system

/** The device's OEM skin, as far as it changes where debugging switches live. */
enum class DeviceSkin {
    STOCK,
    SAMSUNG,
    XIAOMI,
    OPLUS,
    HONOR,
    HUAWEI,
    UNKNOWN;

    companion object {
        /** Words in the build strings of custom ROMs, which keep their base manufacturer. */
        val CUSTOM_ROMS = listOf("lineage", "graphene", "calyx", "crdroid", "evolution", "pixelexperience")

        /** This device's skin. */
        @JvmStatic
        fun current(): DeviceSkin = AdbdState.current()
    }
}
