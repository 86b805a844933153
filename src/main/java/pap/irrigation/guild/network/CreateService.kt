/*
 * Declares the backend's HTTP API as a Retrofit service. Every method sends a POST to a path
 * relative to the configured base URL, with the headers the caller supplies, and returns an RxJava
 * 1 Observable of the shared DefaultResponse type. Most calls send a DefaultObject as the request
 * body, so one request class serves every endpoint and callers fill only the fields a given
 * endpoint reads. The news and article add and update calls instead send multipart forms made of a
 * body part and an optional file part.
 */
package pap.irrigation.guild.network

import java.util.HashMap

import okhttp3.MultipartBody
import okhttp3.RequestBody

import pap.irrigation.guild.pojo.DefaultResponse

import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

import rx.Observable

/**
 * Retrofit builds the implementation of this interface at runtime from the annotations. The
 * interface holds no state, so one created instance can be shared. Headers are passed per call and
 * apply only to that request, so every caller must put any headers the server expects into the map
 * it hands in.
 */
interface CreateService {
    /**
     * Retrofit rejects a null header map, or a null key or value inside it, with an
     * IllegalArgumentException when the call is built. The DefaultObject body is turned into the
     * request entity by whatever converter the Retrofit instance was configured with.
     */
    @POST("api/v1/register")
    fun register(@HeaderMap headers:HashMap<String,String>, @Body body: DefaultObject): Observable<DefaultResponse>

    @POST("api/v1/otp")
    fun otp(@HeaderMap headers:HashMap<String,String>, @Body body: DefaultObject): Observable<DefaultResponse>

    @POST("api/v1/main")
    fun main(@HeaderMap headers:HashMap<String,String>, @Body body: DefaultObject): Observable<DefaultResponse>

    @POST("api/v1/profile")
    fun getProfile(@HeaderMap headers:HashMap<String,String>, @Body body: DefaultObject): Observable<DefaultResponse>

    @POST("api/v1/save_profile")
    fun saveProfile(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>

    @POST("api/v1/login")
    fun login(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>


    /**
     * Each DefaultObject fills its private regid field in its constructor. With a converter that
     * serializes fields, the body sent here therefore carries the current stored token without the
     * caller setting it.
     */
    @POST("api/v1/update_regid")
    fun updateRegid(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>


    /**
     * Search and view are separate endpoints that take the same body type. DefaultObject's q and
     * page fields are the only query and paging slots available to callers of either one.
     */
    @POST("api/v1/search_farmers")
    fun searchFarmers(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>
    @POST("api/v1/view_farmers")
    fun getFarmers(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>

    @POST("api/v1/get_association")
    fun getAssociation(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>
    @POST("api/v1/get_my_association")
    fun getMyAssociation(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>

    @POST("api/v1/add_association_member")
    fun addAssociationMember(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>
    @POST("api/v1/update_association_member")
    fun updateAssociationMember(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>



    /**
     * The irrigation info group follows the same pattern for reading, adding, updating and
     * deleting. Which DefaultObject fields each call needs is decided by the server, not enforced
     * here.
     */
    @POST("api/v1/irrigation_info")
    fun getIrrigationInfo(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>
    @POST("api/v1/add_irrigation_info")
    fun addIrrigationInfo(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>
    @POST("api/v1/update_irrigation_info")
    fun updateIrrigationInfo(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>
    @POST("api/v1/delete_irrigation_info")
    fun deleteIrrigationInfo(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>

    @POST("api/v1/pap_administrators")
    fun getPapAdministrators(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>
    @POST("api/v1/add_pap_administrator")
    fun addPapAdministrator(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>
    @POST("api/v1/update_pap_administrator")
    fun updatePapAdministrator(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>
    @POST("api/v1/delete_pap_administrator")
    fun deletePapAdministrator(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>


    @POST("api/v1/villages")
    fun villages(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>
    @POST("api/v1/drains")
    fun drains(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>
    @POST("api/v1/drains_all")
    fun drainsAll(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>
    @POST("api/v1/sluices")
    fun getSluices(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>


    @POST("api/v1/get_news")
    fun getNews(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>
    @Multipart
    @POST("api/v1/add_news")
    fun addNews(@HeaderMap headers:HashMap<String,String>, @Part("body") body: RequestBody, @Part file: MultipartBody.Part?): Observable<DefaultResponse>
    /**
     * Takes the same form as addNews. Passing null for file sends only the body part, so an update
     * can go out without a new file.
     */
    @Multipart
    @POST("api/v1/update_news")
    fun updateNews(@HeaderMap headers:HashMap<String,String>, @Part("body") body: RequestBody, @Part file: MultipartBody.Part?): Observable<DefaultResponse>
    /**
     * Deletion sends a plain DefaultObject body rather than a multipart form.
     */
    @POST("api/v1/delete_news")
    fun deleteNews(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>


    /* Dams*/
    @POST("api/v2/dams")
    fun dams(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>

    /**
     * The dam read endpoints live under api/v2, while adding, updating and deleting dam levels
     * stay on api/v1. A change of API version therefore has to be made method by method.
     */
    @POST("api/v2/dams_list")
    fun damsList(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>

    @POST("api/v2/dam_level")
    fun damLevel(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>

    @POST("api/v1/add_dam_level")
    fun addDamLevel(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>

    @POST("api/v1/update_dam_level")
    fun updateDamLevel(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>

    @POST("api/v1/delete_dam_level")
    fun deleteDamLevel(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>

    /**
     * The path string is matched by the server exactly as written. Renaming the method does not
     * change the request, but editing the string does.
     */
    @POST("api/v1/send_dams_psh_notification")
    fun sendDamsNotification(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>



    /* Article */
    @Multipart
    @POST("api/v1/update_article")
    fun updateArticle(@HeaderMap headers:HashMap<String,String>, @Part("body") body: RequestBody, @Part file: MultipartBody.Part?): Observable<DefaultResponse>
    /**
     * Mirrors updateArticle: a multipart form with a named body part and a file part that may be
     * null.
     */
    @Multipart
    @POST("api/v1/add_article")
    fun addArticle(@HeaderMap headers:HashMap<String,String>, @Part("body") body: RequestBody, @Part file: MultipartBody.Part?): Observable<DefaultResponse>
    @POST("api/v1/delete_article")
    fun deleteArticle(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>
    @POST("api/v1/send_article_push_notification")
    fun sendArticleNotification(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>
    /**
     * This news notification trigger is declared beside the article trigger rather than with the
     * news group. Both take a plain DefaultObject body.
     */
    @POST("api/v1/send_news_push_notification")
    fun sendNewsNotification(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>


    /**
     * All four rainfall level calls use api/v2, unlike the dam level write calls, which use
     * api/v1.
     */
    @POST("api/v2/rainfall_level")
    fun rainfallLevel(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>
    @POST("api/v2/add_rainfall_level")
    fun addRainfallLevel(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>
    @POST("api/v2/update_rainfall_level")
    fun updateRainfallLevel(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>
    @POST("api/v2/delete_rainfall_level")
    fun deleteRainfallLevel(@HeaderMap headers:HashMap<String,String>, @Body defaultObject: DefaultObject): Observable<DefaultResponse>

}
