package com.lormevan.jemrec.ui

import androidx.compose.ui.layout.Placeable

/** Placement block that places the child shifted back by the given offset. */
public class SettingsListLambda10(
  private val placeable: Placeable,
  private val offset: Int,
  private val `$id`: Byte,
) : Function1<Placeable.PlacementScope, Unit> {
  /**
   * Id 0 and any unlisted id shift left by offset; id 1 shifts up instead.
   */
  public override fun invoke(p0: Placeable.PlacementScope) {
    when (`$id`.toInt()) {
      0 -> p0.place(placeable, -offset, 0)
      1 -> p0.place(placeable, 0, -offset)
      else -> p0.place(placeable, -offset, 0)
    }
  }
}
