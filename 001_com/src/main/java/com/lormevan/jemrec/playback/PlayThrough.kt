package com.lormevan.jemrec.playback

/**
 * Where playback goes when the phone is held to the ear; the settings texts follow this order.
 */
enum class PlayThrough {
    /** Always the loudspeaker; holding the phone to the ear changes nothing. */
    LOUDSPEAKER,

    /** The loudspeaker, moving to the earpiece while the phone is held to the ear. */
    LOUDSPEAKER_AND_EAR,

    /** Always the earpiece; never moves to the loudspeaker by itself. */
    EARPIECE,
}
