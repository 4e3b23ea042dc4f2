/*
 * Turns a playlist index into a key by applying key to that playlist.
 */
package com.melnemex.app.ui

import com.melnemex.app.data.ZunoUserPlaylist

internal class PlaylistCardKey(
    private val key: (ZunoUserPlaylist) -> Any,
    private val items: List<ZunoUserPlaylist>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
