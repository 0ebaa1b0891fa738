package net.zentatro.apkinspector

import java.io.File

/**
 * A missing path also reports 0, so 0 does not prove an empty file.
 */
private val storageFileLength = { file: File -> file.length() }
