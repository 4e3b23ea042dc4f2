/*
 * Renders one genre tile of a lazy list. invoke takes the genre name at the given index, picks a
 * Spanish subtitle and a drawable for it, and stacks the card art, the name and the subtitle in
 * one column. A tap anywhere in the column passes the name to onGenreClick. The class holds only
 * the list and the callback, so the same instance can serve every index.
 */
package com.melnemex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melnemex.app.R

internal class ZunoGenreItemContent(
    private val items: List<String>,
    private val onGenreClick: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or the list lookup throws.
        val item = items[index]
        // Matching is exact, so case and accents must agree with these labels: "Reggaeton" without
        // the accent, or "Jazz", gets the generic subtitle.
        val subtitle = when (item) {
            "Pop" -> "Grandes éxitos y tendencias"
            "Vallenato" -> "Clásicos, nuevos éxitos y grandes artistas"
            "Popular" -> "Despecho, clásicos y tendencias"
            "Regional Mexicano" -> "Corridos, banda y música mexicana"
            "Salsa" -> "Clásicos, romántica y salsa actual"
            "Merengue" -> "Ritmo, fiesta y clásicos"
            "Rock" -> "Clásicos, alternativo y nuevos sonidos"
            "Cristiana" -> "Alabanza, adoración y música inspiradora"
            "Reggaetón" -> "Éxitos urbanos y lanzamientos"
            "Bachata" -> "Romántica, moderna y grandes éxitos"
            "Hip Hop / Rap" -> "Rap, hip hop y sonidos urbanos"
            "Electrónica" -> "Dance, house y música electrónica"
            else -> "Explora música de este género"
        }

        // Unknown names fall back to the vallenato art, so "Jazz" shows vallenato artwork with
        // "Jazz" as its title.
        val imageRes = when (item) {
            "Pop" -> R.drawable.zuno_genre_pop
            "Vallenato" -> R.drawable.zuno_genre_vallenato
            "Popular" -> R.drawable.zuno_genre_popular
            "Regional Mexicano" -> R.drawable.zuno_genre_regional_mexicano
            "Salsa" -> R.drawable.zuno_genre_salsa
            "Merengue" -> R.drawable.zuno_genre_merengue
            "Rock" -> R.drawable.zuno_genre_rock
            "Cristiana" -> R.drawable.zuno_genre_cristiana
            "Reggaetón" -> R.drawable.zuno_genre_reggaeton
            "Bachata" -> R.drawable.zuno_genre_bachata
            "Hip Hop / Rap" -> R.drawable.zuno_genre_hip_hop_rap
            "Electrónica" -> R.drawable.zuno_genre_electronica
            else -> R.drawable.zuno_genre_vallenato
        }

        // The click handler sits on the whole column, so a tap on the art or on either text
        // reports the same genre name.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onGenreClick(item) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A fixed 170dp height keeps the tiles the same size whatever art is loaded.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(170.dp),
                shape = RoundedCornerShape(16.dp),
                tonalElevation = 2.dp,
                shadowElevation = 2.dp
            ) {
                ZunoGenreCardArt(
                    imageRes = imageRes,
                    title = item
                )
            }

            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = item,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyLarge
            )
            Spacer(modifier = Modifier.height(4.dp))
            // The subtitle is capped at two lines and ends with an ellipsis, so longer text cannot
            // push the tile taller.
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // Bottom spacing separates this tile from the next item.
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}
