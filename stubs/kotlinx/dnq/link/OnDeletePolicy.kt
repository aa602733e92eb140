// Stand-in for the persistence library's delete policies of links.
package kotlinx.dnq.link

/**
 * Only three plain policies here; the library also has failure policies per type and per entity,
 * which carry messages.
 */
enum class OnDeletePolicy { FAIL, CASCADE, CLEAR }
