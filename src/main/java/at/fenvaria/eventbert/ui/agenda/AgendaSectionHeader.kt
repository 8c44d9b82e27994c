/*
 * Holds a section's list position, its day, and its expanded state.
 */
package at.fenvaria.eventbert.ui.agenda

import java.util.Calendar

class AgendaSectionHeader(var position: Int, var date: Calendar, var expanded: Boolean)
