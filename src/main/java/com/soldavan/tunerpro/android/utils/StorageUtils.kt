/*
 * Checks whether the app's external files directory has at least 200 MiB free, and reports true
 * when that directory is unavailable.
 */
package com.soldavan.tunerpro.android.utils

import android.content.Context
import android.os.StatFs

object StorageUtils {

    private const val MIN_SPACE_REQUIRED = 200 * 1024 * 1024

    fun checkStorageSpace(context: Context): Boolean {
        val path = context.getExternalFilesDir(null)?.path
        return if (path != null) {
            val stat = StatFs(path)
            // Free bytes are available blocks times block size, multiplied as Long values.
            val availableBytes = stat.availableBlocksLong * stat.blockSizeLong
            availableBytes >= MIN_SPACE_REQUIRED
        } else {
            true
        }
    }
}
