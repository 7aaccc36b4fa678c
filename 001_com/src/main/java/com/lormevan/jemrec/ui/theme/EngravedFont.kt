/*
 * A Compose Font defined only by its weight, with normal style and optional local loading.
 * Equality and hashing use the weight alone, so two instances of the same weight are
 * interchangeable.
 */
package com.lormevan.jemrec.ui.theme

import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontLoadingStrategy
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight

class EngravedFont(override val weight: FontWeight) : Font {
    @OptIn(ExperimentalTextApi::class)
    val variationSettings: FontVariation.Settings = FontVariation.Settings()
    override val style: FontStyle get() = FontStyle.Normal
    override val loadingStrategy: FontLoadingStrategy get() = FontLoadingStrategy.OptionalLocal
    override fun equals(other: Any?): Boolean = other is EngravedFont && other.weight == weight
    /**
     * The hash is the numeric weight, for example 400 for FontWeight.Normal, which matches equals.
     */
    override fun hashCode(): Int = weight.weight
}
