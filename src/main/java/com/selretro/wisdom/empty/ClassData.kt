/*
 * Serializable course model holding a media catalogue and a list of evaluations. MediaData
 * compares a clip's length with its time limit and converts that limit to milliseconds.
 */
package com.selretro.wisdom.empty

import android.majiaqi.lib.tools.Kits
import android.text.TextUtils
import java.io.Serializable

/**
 * Every nested type is Serializable too, so a ClassData can be serialized. catalogues and evaluate
 * have no defaults, so callers must supply both.
 */
class ClassData(var id:String = "",
                var title:String = "",
                var describes:String? = "",
                var introductionUrl:String = "",
                var image:String? = "",
                var playCount:Int = 0,
                var label :String = "",
                var length:Int = 0,
                var feeStatus:String? = "",
                var price:Double = 0.0,
                var catalogues :MutableList<MediaData>,
                var learner: Int = 0,
                var evaluate: MutableList<Evaluate>,
                var payType:Int = 0,
                var commentNum:Int = 0,
                var collectFlag:Int = 0,
                var fabulousFlag:Int = 0):Serializable{

    class MediaData:Serializable
    {
        var type :String  = ""

        //视听地址
        var videoUrl : String  = ""
        //缩略图
        var thumbImage : String  = ""
        //音频地址
        var audioUrl : String  = ""
        var title : String  = ""
        var uploadTime : String  = ""
        var  fileLength: String  = ""
        var  limitTime: String = ""
        // True only when fileLength and limitTime are the same text, e.g. both "05:00"; two empty
        // strings also match.
        fun fee() :Boolean = TextUtils.equals(fileLength, limitTime)
        // limitTime is "mm:ss" or "hh:mm:ss"; result in milliseconds
        fun limitCount():Long = limitTime.split(":").filter {    TextUtils.isEmpty(it).not()}.let{
            if(Kits.XEmpty.check(it)) return 0
            return try {
                // Two pieces are read as minutes and seconds, so "01:30" gives 90000. Any other
                // count is read as hours, minutes and seconds, so "01:00:05" gives 3605000, and
                // pieces after the third are ignored.
                if (it.size == 2) {
                    it[0].toLong() * 60 * 1000 + it[1].toLong() * 1000
                } else {
                    it[0].toLong() * 60 * 60 * 1000 + it[1].toLong() * 60 * 1000 + it[2].toLong() * 1000
                }
            }catch (e : Exception){
                0
            }
        }

    }

    /**
     * One evaluation entry; only userImage may be null.
     */
    class Evaluate :Serializable{

        var dateTime :Long = 0
        var fabulous: Int =  0
        var fabulousEnable: Int =  0
        var id: String = ""
        var userImage: String? = ""
        var nickName: String =  ""
        var content: String = ""
    }

}
