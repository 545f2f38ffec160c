/*
 * Stores an install ID and an optional install token as text files in the app's no-backup
 * directory. Every read and write holds one lock that all instances in the process share. Reading
 * the ID replaces a missing or non-UUID value with a fresh random UUID and deletes the token, and
 * regenerateInstallId does the same.
 */
package com.garriria.clipper.identity

import android.content.Context
import java.io.File
import java.util.UUID

class InstallIdentityStore(
    private val context: Context,
) {
    fun installCredentials(): InstallCredentials =
        synchronized(lock) {
            // The ID is read first, so a token deleted when a new ID was made is already gone by
            // the time the token is read.
            InstallCredentials(installId = installIdLocked(), installToken = installTokenLocked())
        }

    fun installId(): String =
        synchronized(lock) {
            installIdLocked()
        }

    fun saveLinkedInstall(
        installId: String,
        installToken: String,
    ) {
        // Both checks run before the lock, so bad input throws IllegalArgumentException and leaves
        // the files untouched.
        require(isValidInstallId(installId)) { "installId must be a UUID" }
        require(installToken.isNotBlank()) { "installToken must not be blank" }
        synchronized(lock) {
            writePrivateText(idFile(), installId)
            writePrivateText(tokenFile(), installToken)
        }
    }

    fun regenerateInstallId(): String =
        synchronized(lock) {
            val newId = UUID.randomUUID().toString()
            writePrivateText(idFile(), newId)
            tokenFile().delete()
            newId
        }

    private fun installIdLocked(): String {
        val file = idFile()
        // Trimming accepts an ID file that has surrounding whitespace or a trailing newline.
        val existing = file.takeIf { it.exists() }?.readText()?.trim()
        if (existing != null && isValidInstallId(existing)) return existing

        val newId = UUID.randomUUID().toString()
        writePrivateText(file, newId)
        // A token left by an earlier ID is not paired with the new one.
        tokenFile().delete()
        return newId
    }

    /**
     * A missing, empty or whitespace-only token file yields null.
     */
    private fun installTokenLocked(): String? =
        tokenFile()
            .takeIf { it.exists() }
            ?.readText()
            ?.trim()
            ?.takeIf { it.isNotBlank() }

    private fun idFile(): File = File(context.noBackupFilesDir, INSTALL_ID_FILE_NAME)

    private fun tokenFile(): File = File(context.noBackupFilesDir, INSTALL_TOKEN_FILE_NAME)

    private fun writePrivateText(
        file: File,
        value: String,
    ) {
        file.parentFile?.mkdirs()
        file.writeText(value, Charsets.UTF_8)
    }

    /**
     * UUID.fromString throws on malformed text, and runCatching turns that into false.
     */
    private fun isValidInstallId(value: String): Boolean = runCatching { UUID.fromString(value) }.isSuccess

    companion object {
        private const val INSTALL_ID_FILE_NAME = "install_id"
        private const val INSTALL_TOKEN_FILE_NAME = "install_token"
        private val lock = Any() // Process-wide lock guarding both identity files.
    }
}
