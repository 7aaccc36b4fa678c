/*
 * Pairs a time-reading Function1 with a reference time. Case 0 tests whether the read time is more
 * than 3000 past the reference, and any other id returns the distance from the reference.
 */
package com.lormevan.jemrec.calls;

import kotlin.jvm.functions.Function1;

public final /* synthetic */ class CallMatch$$ExternalSyntheticLambda2 implements Function1 {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ Function1 f$0;
    public final /* synthetic */ long f$1;

    public /* synthetic */ CallMatch$$ExternalSyntheticLambda2(Function1 function, long reference, byte classId) {
        this.$r8$classId = classId;
        this.f$0 = function;
        this.f$1 = reference;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        Object target = this.f$0;
        switch (this.$r8$classId) {
            case 0:
                Function1 timeOf = (Function1) target;
                long reference = this.f$1;
                // With reference 10000, a time of 13001 gives true and 13000 gives false; earlier
                // times are always false.
                return Boolean.valueOf(((Number) timeOf.invoke(obj)).longValue() > reference + 3000);
            default:
                Function1 function = (Function1) target;
                long reference2 = this.f$1;
                // Distance ignores direction: 9500 and 10500 against 10000 both give 500, so the
                // smallest result marks the closest time.
                return Long.valueOf(Math.abs(((Number) function.invoke(obj)).longValue() - reference2));
        }
    }
}
