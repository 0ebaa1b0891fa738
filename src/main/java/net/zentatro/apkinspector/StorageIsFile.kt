package net.zentatro.apkinspector

import java.io.File

/**
 * Returns false both for directories and for paths that do not exist.
 */
private val storageIsFile = { file: File -> file.isFile }
