/*
 * Callback contract that receives either a result of type T or an error message string.
 */
package com.qualavex.jydoctor.base

interface ICallback <T> {
    fun onSuccess(icData: T)
    fun onError(msg: String)
}
