package net.zentatro.apkinspector

import java.io.File

/**
 * This is the same as storageFileLength, so a missing path reports length 0.
 */
private val storageFileLengthAlt = { file: File -> file.length() }
