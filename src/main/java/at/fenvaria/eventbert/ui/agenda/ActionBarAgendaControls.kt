/*
 * Declares two parameterless callbacks, onAgendaLeft and onAgendaRight, that implementers must
 * supply.
 */
package at.fenvaria.eventbert.ui.agenda

interface ActionBarAgendaControls {
    fun onAgendaLeft()
    fun onAgendaRight()
}
