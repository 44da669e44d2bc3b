/*
 * Reads block size, total blocks and available blocks from a StatFs as Long values. On API 18 and
 * newer the Long getters are used. Older releases only offer Int getters, whose results are
 * widened to Long.
 */
package com.cyvazo.sdk.smartlook.util

import android.os.Build
import android.os.StatFs

object StatFsUtils {

    fun getBlockSize(fs: StatFs): Long {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            fs.blockSizeLong
        } else {
            fs.blockSize.toLong()
        }
    }

    fun getBlockCount(fs: StatFs): Long {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            fs.blockCountLong
        } else {
            fs.blockCount.toLong()
        }
    }

    fun getAvailableBlocks(fs: StatFs): Long {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            fs.availableBlocksLong
        } else {
            fs.availableBlocks.toLong()
        }
    }
}
