/*
 * Holds the title, media URL, thumbnail and platform of one media item.
 */
package com.jaldalio.app

data class ResolvedMedia(
    val title: String,
    val mediaUrl: String,
    val thumbnail: String,
    val platform: String
)
