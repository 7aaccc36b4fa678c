package com.lormevan.jemrec.capture

class CallTracking {
    /** One tracked call. */
    data class Tracked(
        val id: Long,
        val incoming: Boolean,
        val number: String?,
        /** Times the call became active, in order. */
        val activations: List<Long>,
        val endedAt: Long,
        val clockOffset: Long?,
    ) {
        /** When the call first became active. `0` when it never did. */
        val answeredAt
            get() = activations.firstOrNull() ?: 0L

        /**
         * Whole seconds from first activation to end, rounded down, and 0 unless the end is after
         * it. Answered at 1000 and ended at 62500 gives 61.
         */
        val seconds
            get() =
                if (activations.isEmpty() || endedAt <= answeredAt) {
                    0
                } else {
                    ((endedAt - answeredAt) / 1000).toInt()
                }
    }
}
