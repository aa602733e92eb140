/*
 * Builds a user DTO whose only set field is a two-factor authentication block with enabled set to
 * false. The passed user entity is never read, so every call yields the same payload.
 */
package jetbrains.youtrack.ring.export.dto

import jetbrains.jetpass.rest.dto.TwoFactorAuthenticationJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.persistent.XdUser

class Disable2faHubDtoBuilder : HubDtoBuilder<XdUser, UserJSON> {

    override fun build(entity: XdUser): UserJSON {
        val userJSON = UserJSON()
        userJSON.twoFactorAuthentication = get2faDisabledJSON()
        return userJSON
    }

    private fun get2faDisabledJSON(): TwoFactorAuthenticationJSON {
        // A new block is created on each call, so no instance is shared between the returned DTOs.
        return TwoFactorAuthenticationJSON().also {
            it.enabled = false
        }
    }

}
