package com.cyronix.app.Downloads

object DirectoryHelper {
    /**
     * Folder under the app's external files directory that holds the downloaded episodes; it must
     * match the folder Downloads.setFileDownloadPath reads.
     */
    const val ROOT_DIRECTORY_NAME = "Downloads"
}
