package kiv.gui

/** The file functions under the name kiv.gui.file: the same object as kiv.fileio.file, so that
  * importing both packages is not ambiguous. */
val file: kiv.fileio.file.type = kiv.fileio.file
