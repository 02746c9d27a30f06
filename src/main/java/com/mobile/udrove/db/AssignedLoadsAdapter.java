package com.mobile.udrove.db;

/**
 * Adapter of the assigned loads list. The load management screen only declares a field of this
 * type; nothing builds or calls it.
 */
public class AssignedLoadsAdapter {
}
