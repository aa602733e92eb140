/*
 * Builds a UserJSON that carries only a two-factor authentication block with enabled set to false;
 * the given user is never read.
 */
package jetbrains.youtrack.ring.export.dto

import jetbrains.jetpass.rest.dto.TwoFactorAuthenticationJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.core.persistent.user.XdUser

class DisableTotpHubDtoBuilder : HubDtoBuilder<XdUser, UserJSON> {
  override fun build(entity: XdUser): UserJSON =
    UserJSON().apply {
      twoFactorAuthentication = TwoFactorAuthenticationJSON().apply {
        enabled = false
      }
    }
}
