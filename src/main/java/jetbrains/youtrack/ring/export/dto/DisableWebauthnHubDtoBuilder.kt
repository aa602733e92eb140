/*
 * Builds a UserJSON holding only a WebAuthn device block marked disabled; nothing is read from the
 * given user.
 */
package jetbrains.youtrack.ring.export.dto

import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.jetpass.rest.dto.WebauthnDeviceJSON
import jetbrains.youtrack.core.persistent.user.XdUser

class DisableWebauthnHubDtoBuilder : HubDtoBuilder<XdUser, UserJSON> {
  override fun build(entity: XdUser): UserJSON =
    UserJSON().apply {
      webauthnDevice = WebauthnDeviceJSON().apply {
        enabled = false
      }
    }
}
