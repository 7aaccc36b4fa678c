/*
 * Nine constants, one for each kind of answer dialog; the enum has no fields or methods.
 */
package com.lormevan.jemrec.ui;

public enum AnswerDialog { DELAY, DND, LONGEST, NO_LIMIT, SIM, TEST, CARRIER, RESUME, RECORD }
