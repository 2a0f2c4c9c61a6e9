/*
 * Keys for finding a DSTable: DS_TABLE_KEY in content user data, DS_TABLE_DATA_KEY in data
 * contexts.
 */
@file:JvmName("DSTableKt")

package com.intellij.scientific.tables.panel

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.util.Key

val DS_TABLE_KEY: Key<DSTable> = Key.create("DS_TABLE_KEY")

val DS_TABLE_DATA_KEY: DataKey<DSTable> = DataKey.create("DS_TABLE_DATA_KEY")
