package android.majiaqi.lib.network.client

import android.majiaqi.lib.XConf
import android.majiaqi.lib.log.XLog
import io.reactivex.schedulers.Schedulers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/** App-wide handling of request errors; true means handled, so the subscriber's onFail is skipped. */
interface NetProvider {
    fun handleError(error: NetError): Boolean
}

/**
 * Builds and caches one Retrofit per base URL, sharing one OkHttp client.
 */
class XClient private constructor() {

    private val retrofits = ConcurrentHashMap<String, Retrofit>()

    val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
            .addInterceptor(logInterceptor)
            .build()
    }

    /**
     * @param useRx adds the RxJava2 call adapter (calls run on the io scheduler) so API methods may
     * return Flowable/Observable.
     */
    fun getRetrofit(baseUrl: String, useRx: Boolean): Retrofit {
        val key = "$useRx|$baseUrl"
        return retrofits.getOrPut(key) {
            val builder = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
            if (useRx) {
                builder.addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
            }
            builder.build()
        }
    }

    // Logs each exchange through XLog (which is silent unless XConf.DEV)
    private val logInterceptor = Interceptor { chain ->
        val request = chain.request()
        if (!XConf.DEV) return@Interceptor chain.proceed(request)
        val start = System.nanoTime()
        XLog.d("--> ${request.method()} ${request.url()}")
        try {
            val response = chain.proceed(request)
            val ms = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
            XLog.d("<-- ${response.code()} ${request.url()} (${ms}ms)")
            response
        } catch (e: Exception) {
            XLog.e("<-- FAILED ${request.url()}: $e")
            throw e
        }
    }

    companion object {
        private const val CONNECT_TIMEOUT = 15L
        private const val READ_TIMEOUT = 30L

        private val client by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { XClient() }

        @JvmStatic
        fun getInstance(): XClient = client

        @JvmStatic
        var commonProvider: NetProvider? = null
    }
}
