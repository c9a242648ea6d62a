package android.majiaqi.lib.common.event

import io.reactivex.Flowable
import io.reactivex.FlowableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

object RxUtils {

    /** Work on the io scheduler, results on the main thread. */
    @JvmStatic
    fun <T> applySchedulers(): FlowableTransformer<T, T> = FlowableTransformer { upstream ->
        upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /** Emits items one by one, one every [period] seconds (the first after one period), then completes; on the main thread. */
    @JvmStatic
    fun <T> interval(period: Long, items: List<T>): Flowable<T> {
        val snapshot = ArrayList(items)
        if (snapshot.isEmpty()) return Flowable.empty()
        return Flowable.intervalRange(0, snapshot.size.toLong(), period, period, TimeUnit.SECONDS)
            .onBackpressureBuffer()
            .map { snapshot[it.toInt()] }
            .observeOn(AndroidSchedulers.mainThread())
    }
}
