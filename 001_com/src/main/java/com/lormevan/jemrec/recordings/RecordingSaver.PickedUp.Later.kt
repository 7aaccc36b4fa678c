/*
 * A memberless PickedUp case; unlike Done, it carries no recording.
 */
package com.lormevan.jemrec.recordings

data object Later : RecordingSaver.PickedUp
