package pap.irrigation.guild.network

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the one Retrofit client of the app: JSON through Gson and RxJava 1 Observables. Every
 * route in CreateService is relative ("api/v1/..."), so the base URL ends in "/". The backend's
 * address is a setting, the system property "backend.url", read on every getClient() call so a
 * changed value is picked up; unset, it is this machine.
 */
object ServiceGenerator {

    const val BACKEND_URL_PROPERTY = "backend.url"
    const val DEFAULT_BASE_URL = "http://127.0.0.1:8080/"

    /**
     * One OkHttpClient serves every rebuilt Retrofit, so a URL change does not duplicate its
     * connection pool or threads.
     */
    private val httpClient = OkHttpClient.Builder().build()
    private var retrofit: Retrofit? = null
    private var baseUrl: String? = null

    /**
     * Synchronized so a caller never sees retrofit and baseUrl taken from two different builds.
     */
    @Synchronized
    fun getClient(): Retrofit {
        var url = System.getProperty(BACKEND_URL_PROPERTY)
        // A blank value counts as unset.
        if (url.isNullOrBlank()) {
            url = DEFAULT_BASE_URL
        }
        // Retrofit needs the base URL to end in "/" for relative routes to resolve under it.
        if (!url.endsWith("/")) {
            url += "/"
        }
        val current = retrofit
        if (current != null && url == baseUrl) {
            return current
        }
        val built = Retrofit.Builder()
                .baseUrl(url)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
        retrofit = built
        baseUrl = url
        return built
    }
}
