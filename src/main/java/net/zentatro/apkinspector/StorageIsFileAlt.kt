package net.zentatro.apkinspector

import java.io.File

/**
 * This is the same test as storageIsFile, so directories and missing paths give false.
 */
private val storageIsFileAlt = { file: File -> file.isFile }
