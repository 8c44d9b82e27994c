package at.fenvaria.eventbert.apiclient

import at.fenvaria.eventbert.data.Collection
import at.fenvaria.eventbert.data.EventCode
import at.fenvaria.eventbert.data.FCMRegistration
import at.fenvaria.eventbert.data.Styling
import at.fenvaria.eventbert.data.agendaitem.AgendaItemDto
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoom
import at.fenvaria.eventbert.data.beacon.LoggedBeaconDto
import at.fenvaria.eventbert.data.blog.Blog
import at.fenvaria.eventbert.data.calendar.EventbertCalendar
import at.fenvaria.eventbert.data.mapviewitem.MapViewItem
import at.fenvaria.eventbert.data.marketplace.MarketPlace
import at.fenvaria.eventbert.data.menuitem.MenuItemDto
import at.fenvaria.eventbert.data.timeline.Author
import at.fenvaria.eventbert.data.timeline.Timeline
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The event backend. Relative paths are below the current event's URL (host + flavor URL + "/"),
 * paths starting with "/" are below the host.
 */
interface MyJsonService {
    /**
     * OAuth client-credentials grant; authorization carries the client id and secret (HTTP basic).
     */
    @FormUrlEncoded
    @POST
    fun getToken(
        @Url url: String,
        @Header("Authorization") authorization: String,
        @Field("grant_type") grantType: String
    ): Call<AccessTokenResponse>

    @GET("/api/event_apps/")
    fun getEventApps(@Query("language") language: String?): Call<List<EventCode>>

    @GET("api/license/")
    fun checkLicense(): Call<EventCode>

    @GET("api/styling/")
    fun getStyling(): Call<List<Styling>>

    @GET("api/menu/")
    fun getMenuItems(): Call<List<MenuItemDto>>

    @GET("api/agenda/")
    fun getAgendaItems(): Call<List<AgendaItemDto>?>

    @GET
    fun getAlternateAgendaItems(@Url url: String, @Header("Authorization") credentials: String?): Call<List<AgendaItemDto>?>

    @GET("api/rooms/")
    fun getRooms(): Call<List<AgendaItemRoom>>

    @GET("api/collections/")
    fun getCollections(): Call<List<Collection>>

    @GET("api/map_view_items/")
    fun getMapViewItems(): Call<List<MapViewItem>>

    @GET("api/market_place/")
    fun getMarketPlaces(): Call<List<MarketPlace>>

    @GET("api/blog/{id}/")
    fun getBlog(@Path("id") id: Long): Call<Blog>

    @GET("api/calendar/{id}/")
    fun getCalendar(@Path("id") id: Long): Call<EventbertCalendar>

    @retrofit2.http.DELETE("api/timeline/posting/{id}/")
    fun deleteTimelinePosting(@Path("id") id: Long): Call<Void>

    @GET("api/timeline/{id}/")
    fun getTimeline(@Path("id") id: Long): Call<Timeline>

    /** The user signed in to the event; 404 when nobody is. */
    @GET("api/user/")
    fun getCurrentUser(): Call<Author>

    @POST("/api/fcm_devices/")
    fun postFcmDevice(@Body registration: FCMRegistration): Call<FCMRegistration>

    @PUT("/api/fcm_devices/{id}/")
    fun putFcmDevice(@Path("id") id: Long, @Body registration: FCMRegistration): Call<FCMRegistration>

    @POST("api/logged_beacons/")
    fun postLoggedBeacons(@Body loggedBeacons: List<LoggedBeaconDto>): Call<Void>
}
