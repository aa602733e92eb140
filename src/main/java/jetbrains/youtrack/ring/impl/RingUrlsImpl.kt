/*
 * Builds Hub links from the configured Hub URL through base(), which throws IllegalStateException
 * when no URL is set. With an embedded Hub, an absolute configured URL is cut down to its path and
 * query so that links stay site-relative. getAbsoluteHubUserAvatarUrl then puts back the scheme,
 * host and port from the notifications base URL. Avatar links fall back to the default avatar for
 * users without a Hub id, and otherwise carry the Hub user's etag when it has one.
 */
package jetbrains.youtrack.ring.impl

import java.net.URL

import javax.ws.rs.core.UriBuilder

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.User
import jetbrains.youtrack.api.ring.RingUrls
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.persistence.ringSettings

import org.springframework.stereotype.Service

import webr.framework.url.UrlUtil

@Service("ringUrls")
class RingUrlsImpl : RingUrls {

    override fun getHubUrl(): String {
        return base().build().toString()
    }

    fun getHubUserAvatarUrl(user: Entity): String {
        val id = user.hubUuid

        // A user with no Hub id gets the default 48-pixel avatar without any Hub lookup.
        if (id == null) {
            return base().path("api").path("rest").path("avatar").path("default").queryParam("s", "48").build().toString()
        }

        // If Hub has no such user, avatarUrl is null and the link is built without an etag.
        val hubUser: User? = ringApi.userDAO.get(id)
        val avatarUrl = hubUser?.profile?.avatar?.url

        // The {id} template segment is filled in by build(id), which encodes the id into the path.
        val uri =
            base().path("api").path("rest").path("avatar").path("{id}")
                .queryParam("s", "48")
                .let {
                    // Only an avatar URL containing "etag" gets an etag parameter; its value is
                    // everything after the last "etag=", so "...?etag=abc" gives "abc".
                    if (avatarUrl != null && avatarUrl.contains("etag"))
                        it.queryParam("etag", avatarUrl.split("etag=").last())
                    else
                        it
                }
                .build(id)

        return uri.toString()
    }

    fun getAbsoluteHubUserAvatarUrl(user: Entity): String {
        return if (!ringConfig.hasEmbeddedHub()) {
            getHubUserAvatarUrl(user)
        } else {
            val config = XdNotificationsConfig.get()
            // The !! throws NullPointerException when no base URL is set, and URL throws for a
            // malformed one.
            val url = URL(config.baseUrl!!)
            "${url.protocol}://${url.host}" +
                    (if (url.port == -1) "" else ":${url.port}") +
                    getHubUserAvatarUrl(user)
        }
    }

    fun getRingSetupPageUrl(): String {
        return UrlUtil.Url().apply {
            setIsLocal()
            addPathElements("admin", "ring")
        }.toString()
    }

    fun getCreateHubProjectUrl(): String {
        return base().path("projects").path("new").build().toString()
    }

    private fun base(): UriBuilder {
        val url = ringSettings.url

        if (url != null) {
            return UriBuilder.fromPath(getRelativeHubUrl(url))
        }

        throw IllegalStateException("No Hub URL configured yet")
    }

    private fun getRelativeHubUrl(absoluteUrl: String): String {
        if (ringConfig.hasEmbeddedHub() && !absoluteUrl.startsWith("/")) {
            val hubUrl = URL(absoluteUrl)
            val query = hubUrl.query

            if (query != null && query.isNotEmpty()) {
                return hubUrl.path + "?" + query
            }

            return hubUrl.path
        }

        return absoluteUrl
    }
}
