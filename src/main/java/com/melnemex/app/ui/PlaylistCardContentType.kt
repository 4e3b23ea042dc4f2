/*
 * Turns a playlist index into a content type by applying contentType to that playlist.
 */
package com.melnemex.app.ui

import com.melnemex.app.data.ZunoUserPlaylist

internal class PlaylistCardContentType(
    private val contentType: (ZunoUserPlaylist) -> Any?,
    private val items: List<ZunoUserPlaylist>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
