/*
 * Models a user account as mostly string fields, with a verification label derived from okStatus,
 * and makes it Parcelable so it can be written to and read back from an Android Parcel. Writing
 * and reading walk the same 21 fields in the same order. The parcel constructor and writeToParcel
 * must therefore change together. CREATOR rebuilds instances through the parcel constructor.
 */
package com.selretro.wisdom.empty

import android.os.Parcel
import android.os.Parcelable

class User : Parcelable{
    var id: String = ""
    var name: String? = ""
    var promoCode: String = ""
    var phone: String = ""
    /**
     * Defaults to "2", both here and in the full constructor.
     */
    var sex: String = "2"
    var birthday: String = ""
    var address: String = ""
    var headUrl: String? = ""
    var status: String = ""
    var okStatus: String = ""
    var teamSize: String = ""
    var totalPice: String = ""
    var residuePrice: String = ""
    var cashPrice: String = ""
    var residueNum: String = ""
    var salesNum: String = ""
    var createDate: String = ""
    var openId: String = ""
    var days: String = ""
    var types: Int = 0
    var imId: String = ""


    /**
     * Leaves every field at its initializer default.
     */
    constructor() {

    }

    /**
     * Each parameter defaults to its field's initializer, so named arguments can set any subset;
     * only name and headUrl accept null.
     */
    constructor(id:String = "",name:String? = "",promoCode:String = "",phone:String = "",sex:String = "2",birthday:String = "",address:String = "",headUrl:String? = "",
                status:String = "",okStatus:String = "",teamSize:String = "",totalPice:String = "",residuePrice:String = "",cashPrice:String = "",residueNum:String = "",
                salesNum:String = "",createDate:String = "",openId:String = "",days:String = "" ,types:Int = 0 ,imId:String = ""){
        this.id= id
        this.name = name
        this.promoCode= promoCode
        this.phone = phone
        this.sex= sex
        this.birthday= birthday
        this.address= address
        this.headUrl = headUrl
        this.status= status
        this.okStatus= okStatus
        this.teamSize= teamSize
        this.totalPice= totalPice
        this.residuePrice = residuePrice
        this.cashPrice= cashPrice
        this.residueNum= residueNum
        this.salesNum= salesNum
        this.createDate= createDate
        this.openId= openId
        this.days= days
        this.types= types
        this.imId= imId
    }

    /**
     * Maps okStatus "0" to an unverified label and "1" to a pending-review label; any other value,
     * including the empty default, yields the verified label.
     */
    val realName: String
        get() {
            return when (okStatus) {
                "0" -> "未认证"
                "1" -> "待审核"
                else -> "已认证"
            }
        }

    /**
     * Reads values in exactly writeToParcel's order, with the 20th value read as an Int; a null
     * string becomes "" except for name and headUrl, which keep null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readString() ?: ""
    ) {
    }

    /**
     * The field order here is the format the parcel constructor depends on; reordering one side
     * alone shifts every later value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(promoCode)
        parcel.writeString(phone)
        parcel.writeString(sex)
        parcel.writeString(birthday)
        parcel.writeString(address)
        parcel.writeString(headUrl)
        parcel.writeString(status)
        parcel.writeString(okStatus)
        parcel.writeString(teamSize)
        parcel.writeString(totalPice)
        parcel.writeString(residuePrice)
        parcel.writeString(cashPrice)
        parcel.writeString(residueNum)
        parcel.writeString(salesNum)
        parcel.writeString(createDate)
        parcel.writeString(openId)
        parcel.writeString(days)
        parcel.writeInt(types)
        parcel.writeString(imId)
    }

    /**
     * 0 says the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so Android can find the static creator field when unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<User> {
        override fun createFromParcel(parcel: Parcel): User {
            return User(parcel)
        }

        override fun newArray(size: Int): Array<User?> {
            return arrayOfNulls(size)
        }
    }
}
