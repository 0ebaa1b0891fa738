package net.zentatro.apkinspector.details

data class PermissionCountDetail(
        val permission: String,
        val count: Int,
        var permissionName: String = "",
        var permissionPackageName: String = ""
) {
    init {
        // Package part ends at the last dot before the first capital letter, the rest is the
        // permission name
        permissionPackageName = permission
        // Digits and dots never end the package part; only a letter that is not lowercase does.
        for (i in permission.indices) {
            if (permission[i].isLetter() && !permission[i].isLowerCase()) {
                permissionPackageName = permission.substring(0, i)
                break
            }
        }
        // For "android.permission.CAMERA" the split is at index 19, giving "android.permission"
        // and "CAMERA"; "com.example.myPermission" splits at the dot before "my". With no capital
        // letter, the split is at the last dot instead.
        permissionPackageName = permissionPackageName.substringBeforeLast(".", permission)
        try {
            permissionName = permission.substring(permissionPackageName.length + 1)
        } catch (err: StringIndexOutOfBoundsException) {
            permissionName = permission
            permissionPackageName = "n/a"
        }
    }
}
