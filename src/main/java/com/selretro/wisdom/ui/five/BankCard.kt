/*
 * Holds one bank card record as six string fields that default to empty. It is Parcelable so a
 * picked card can be put in a Bundle and passed from the card list back to the withdrawal screen.
 */
package com.selretro.wisdom.ui.five

import android.os.Parcel
import android.os.Parcelable

class BankCard():Parcelable {
    var bankName: String=""
    var bankCard: String=""
    var bankPhone: String=""
    var cardId: String=""
    var id: String=""
    var name: String=""

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Reordering either side
     * would shift each value into the wrong field. A null string read from the parcel becomes an
     * empty string.
     */
    constructor(parcel: Parcel) : this() {
        bankName = parcel.readString() ?: ""
        bankCard = parcel.readString() ?: ""
        bankPhone = parcel.readString() ?: ""
        cardId = parcel.readString() ?: ""
        id = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(bankName)
        parcel.writeString(bankCard)
        parcel.writeString(bankPhone)
        parcel.writeString(cardId)
        parcel.writeString(id)
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BankCard> {
        override fun createFromParcel(parcel: Parcel): BankCard {
            return BankCard(parcel)
        }

        override fun newArray(size: Int): Array<BankCard?> {
            return arrayOfNulls(size)
        }
    }
}
