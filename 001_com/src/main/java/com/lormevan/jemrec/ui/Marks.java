/*
 * Holds three yes/no marks and an auto-delete day count, and gives them value equality, hashing
 * and a readable toString over all four fields.
 */
package com.lormevan.jemrec.ui;

public final class Marks {

    public final boolean automatic;

    public final boolean answering;

    public final boolean messengers;

    public final int autoDeleteDays;


    /**
     * The parameter order differs from the field order: the day count comes first and the three
     * flags follow.
     */
    public Marks(int autoDeleteDays, boolean automatic, boolean answering, boolean messengers) {
        this.automatic = automatic;
        this.answering = answering;
        this.messengers = messengers;
        this.autoDeleteDays = autoDeleteDays;
    }


    @Override
    public boolean equals(Object other) {
        if (other  != this)
        {
            if (other  instanceof Marks)
            {
                // it cannot be null here, because the instanceof check just above has already
                // passed.
                Marks it = (other  instanceof Marks)?
                        (Marks) other : null;
                if (
                        automatic == it.automatic
                        && answering == it.answering
                        && messengers == it.messengers
                        && autoDeleteDays == it.autoDeleteDays
                ) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }


    @Override
    public int hashCode() {
        // Folds the four field hashes in field order with a multiplier of 31. Boolean.hashCode
        // gives 1231 for true and 1237 for false, so Marks that are equal by equals always hash
        // alike.
        return 31 * (31 * (31 * Boolean.hashCode(automatic) + Boolean.hashCode(answering)) + Boolean.hashCode(messengers)) + Integer.hashCode(autoDeleteDays);
    }


    @Override
    public String toString() {
        return "Marks(automatic=" + automatic + ", answering=" + answering + ", messengers=" + messengers + ", autoDeleteDays=" + autoDeleteDays + ')';
    }
}
