package net.zentatro.apkinspector.details

import android.os.Parcel
import android.os.Parcelable

data class PermissionDetail(
        @JvmField val permission: String,
        @JvmField val granted: Boolean,
        var permissionPackageName: String = "",
        var permissionName: String = ""
) : Parcelable {
    init {
        // Package part ends at the last dot before the first capital letter, the rest is the
        // permission name
        permissionPackageName = permission
        for (i in permission.indices) {
            if (permission[i].isLetter() && !permission[i].isLowerCase()) {
                permissionPackageName = permission.substring(0, i)
                break
            }
        }
        // The package ends at the last dot before the capital (or the last dot, with no capital),
        // so "android.permission." becomes "android.permission" and "com.example.myPermission"
        // gives "com.example". With no such dot the package part is set to permission, which the
        // catch below handles.
        permissionPackageName = permissionPackageName.substringBeforeLast(".", permission)
        // With no dot at all, the package part equals permission, so substring runs past the end.
        // The whole string then becomes the name and the package becomes "n/a".
        try {
            permissionName = permission.substring(permissionPackageName.length + 1)
        } catch (err: StringIndexOutOfBoundsException) {
            permissionName = permission
            permissionPackageName = "n/a"
        }

    }

    /**
     * Read order must match writeToParcel. The package and name read here are recomputed by init
     * from permission anyway.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readByte() != 0.toByte(),
            parcel.readString()!!,
            parcel.readString()!!)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(permission)
        parcel.writeByte(if (granted) 1 else 0)
        parcel.writeString(permissionPackageName)
        parcel.writeString(permissionName)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PermissionDetail> {
        override fun createFromParcel(parcel: Parcel): PermissionDetail {
            return PermissionDetail(parcel)
        }

        override fun newArray(size: Int): Array<PermissionDetail?> {
            return arrayOfNulls(size)
        }
    }

}
