package com.dradavio.peer.manifest

import java.io.File

object ManifestResolver {
    fun resolve(filesDir: File, versionCode: Int, versionName: String, bootstrap: String): HubResolve = TODO()
}
