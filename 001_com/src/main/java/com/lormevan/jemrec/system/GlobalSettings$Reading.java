package com.lormevan.jemrec.system;

/**
 What a global switch read as. UNKNOWN is for a switch the system may hide
 from apps, where a 0 does not mean off. */
public enum GlobalSettings$Reading { ON, OFF, UNKNOWN }
