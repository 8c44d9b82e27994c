package at.fenvaria.eventbert.apiclient

import at.fenvaria.eventbert.data.agendaitem.AgendaItemDto
import retrofit2.Call
import retrofit2.Response

/**
 * Told about agenda syncs that are not part of a full sync. On success SyncManager.agendaItemList
 * already holds the stored items.
 */
interface AgendaItemSyncCallback {
    fun onAgendaSyncSuccess(call: Call<List<AgendaItemDto>?>, response: Response<List<AgendaItemDto>?>)
    fun onAgendaSyncFailure(call: Call<List<AgendaItemDto>?>?, t: Throwable)
}
