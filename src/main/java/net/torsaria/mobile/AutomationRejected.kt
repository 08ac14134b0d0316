package net.torsaria.mobile

/** Rejection of an automation request, carrying its category. */
class AutomationRejected(val category: String) : Exception(category)
