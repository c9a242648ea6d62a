/*
 * Holds one content category, a type name and an id. It serves as a tab entry, an action-sheet
 * item and a Parcelable that can travel in a Bundle.
 */
package com.selretro.wisdom.ui.three

import android.os.Parcel
import android.os.Parcelable

import com.flyco.tablayout.listener.CustomTabEntity
import com.selretro.wisdom.widget.ios.LabelData

class OriginalLabel() : LabelData(), CustomTabEntity, Parcelable {
    var type = ""
    var id = ""

    /**
     * All three roles show type as the title, and the item id is id.
     */
    override fun getTabTitle() = type

    override val itemName: String
        get() = type
    override val itemId: String
        get() = id

    /**
     * No icon is supplied, so this and both tab icon getters return 0.
     */
    override val resId get() = 0

    override fun getTabSelectedIcon() = 0

    override fun getTabUnselectedIcon() = 0
    /**
     * Fields are read in the order writeToParcel writes them, type then id. A null string becomes
     * empty.
     */
    constructor(parcel: Parcel) : this() {
        type = parcel.readString() ?: ""
        id = parcel.readString() ?: ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(id)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcelable requires this companion to be named CREATOR so labels can be rebuilt from a
     * Parcel.
     */
    companion object CREATOR : Parcelable.Creator<OriginalLabel> {
        override fun createFromParcel(parcel: Parcel): OriginalLabel {
            return OriginalLabel(parcel)
        }

        override fun newArray(size: Int): Array<OriginalLabel?> {
            return arrayOfNulls(size)
        }
    }
}
