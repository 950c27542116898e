package jp.co.calnetro.aigala

import android.content.Context

import java.io.File

/*
 * Stores small string data locally in the app's private files
 * Data will be persist over updates but wiped clean when uninstalling app
 * Files can be viewed through Android Studio's Device File Explorer:
 *
 * App path: data/data/jp.co.calnetro.aigala
 */
class LocalStorage {
    /**
     * Every method except the Context overload of readFiles gets its context from AppContext. If
     * it is missing, saveFile writes nothing.
     */
    companion object {

        fun saveFile(file: String, str: String) {
            val ctx: Context? = AppContext.instance.applicationContext
            // MODE_PRIVATE replaces the whole file. use() closes the stream even if write throws.
            ctx?.openFileOutput(file, Context.MODE_PRIVATE)?.use {
                it.write(str.toByteArray())
            }
        }

        fun readFiles(file: String): String? {
            val ctx: Context? = AppContext.instance.applicationContext
            val localFile = File(ctx?.filesDir, file)
            // Returns null when the file does not exist.
            return if (localFile.exists()) localFile.readText() else null
        }

        fun readFiles(file: String, applicationContext: Context): String? {
            val localFile = File(applicationContext.filesDir, file)
            return if (localFile.exists()) localFile.readText() else null
        }

        fun deleteFile(file: String): Boolean? {
            val ctx: Context? = AppContext.instance.applicationContext
            val localFile = File(ctx?.filesDir, file)
            // null means no such file, false means the delete failed.
            return if (localFile.exists()) localFile.delete() else null
        }

        fun deleteAllFiles() {
            val ctx: Context? = AppContext.instance.applicationContext
            // Only files named by LocalStorageKeys are removed. Other files in filesDir are kept.
            val allFiles = LocalStorageKeys.values().map { it.key }

            ctx?.filesDir?.listFiles()?.forEach { file ->
                if (allFiles.contains(file.name))
                    file.delete()
            }
        }
    }
}
