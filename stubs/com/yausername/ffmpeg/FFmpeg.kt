/*
 * Stand-in for youtubedl-android's FFmpeg (Android-native binaries that cannot run here). init
 * succeeds when the stand-in engine has its media folder (see YoutubeDL).
 */
package com.yausername.ffmpeg

import android.content.Context
import com.yausername.youtubedl_android.YoutubeDL

object FFmpeg {
    @JvmStatic fun getInstance() = this

    @Synchronized fun init(c: Context) { YoutubeDL.medios() }
}
