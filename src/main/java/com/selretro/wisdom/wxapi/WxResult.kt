/*
 * Order fields from the server; WxPayHelper copies appId, mchId, prepayId, nonceStr, timeStamp and
 * sign into a PayReq.
 */
package com.selretro.wisdom.wxapi

data class WxResult (
 var appId:String ,
 var mchId:String ,

 var deviceInfo:String ,

var nonceStr:String ,

var sign:String ,

var resultCode:String ,

var errCode:String ,
var errCodeDes:String ,

 var tradeType:String ,

var prepayId:String ,

var orderCode:String ,

var errorCode:String ,


var message:String ,
 var timeStamp:String
)
