/*
 * Runs a table command or raw command code in a session and returns its text output, and lets
 * callers subscribe to session events.
 */
package com.intellij.scientific.tables.api

interface DSTableCommandExecutor {
    fun executeCommand(tableCommand: TableCommand, tableCommandCodeProvider: TableCommandCodeProvider): String

    fun executeCommand(commandCode: String): String

    fun notifyAsyncOutputLoaded()

    fun addSessionListener(listener: DSSessionListener)
    fun removeSessionListener(listener: DSSessionListener)

    fun getDataAccessorClass(): Class<*>

    fun restoreOutputWithoutStaticTableData()
}
