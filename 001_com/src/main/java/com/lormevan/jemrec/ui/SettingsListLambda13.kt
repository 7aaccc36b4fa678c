/*
 * Re-runs SettingsGroup with the captured title, subtitle, action and flags each time the composer
 * restarts this group. Both `$id` branches make the identical call.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater

/** Restart block that calls [SettingsGroup] again with the captured arguments. */
public class SettingsListLambda13(
  private val title: String,
  private val subtitle: String?,
  private val action: Function1<Any?, Unit>,
  changed: Int,
  defaults: Int,
  private val `$id`: Byte,
) : Function2<Any?, Any?, Any?> {
  /**
   * Only the low 8 bits of the flags are kept. For example, 0x1F0 is stored as 0xF0.
   */
  private val `$changed`: Byte = changed.toByte()

  private val `$default`: Byte = defaults.toByte()

  public override fun invoke(p0: Any?, p1: Any?): Any? {
    when (`$id`.toInt()) {
      0 -> {
        val composer = p0 as GapComposer
        // The `and 0xFF` undoes sign extension and `or 0x1` sets bit 0, so a stored 0xF0 becomes
        // 0xF1 before updateChangedFlags.
        val updatedFlags = Updater.updateChangedFlags((`$changed`.toInt() and 0xFF) or 0x1)
        SettingsGroup(title, subtitle, action, composer, updatedFlags, `$default`.toInt())
        return Unit
      }
      else -> {
        val composer = p0 as GapComposer
        val updatedFlags = Updater.updateChangedFlags((`$changed`.toInt() and 0xFF) or 0x1)
        SettingsGroup(title, subtitle, action, composer, updatedFlags, `$default`.toInt())
        return Unit
      }
    }
  }
}
