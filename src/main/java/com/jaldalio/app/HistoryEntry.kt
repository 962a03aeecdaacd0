/*
 * One finished download, as the history tab shows and reopens it.
 */
package com.jaldalio.app

data class HistoryEntry(
    val title: String,
    val platform: String,
    val quality: String,
    val date: String,
    val thumbnail: String,
    val uri: String
)
