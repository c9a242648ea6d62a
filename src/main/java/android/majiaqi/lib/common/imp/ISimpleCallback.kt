/*
 * Single-method callback that hands one result of type T back.
 */
package android.majiaqi.lib.common.imp

interface ISimpleCallback<T> {
    fun result(data: T)
}
