package com.lormevan.jemrec.ui

/** The settings the header marks, in the order it shows them. */
enum class Marked { AUTO, ANSWERING, MESSENGERS, AUTO_DELETE }
