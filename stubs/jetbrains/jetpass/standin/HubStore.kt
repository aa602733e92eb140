// Stand-in Hub server, data part: entities kept as JSON documents, their relations, the query language and the event log.
package jetbrains.jetpass.standin

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

class HubError(val status: Int, message: String, val error: String = "error") : RuntimeException(message)

/** Not thread-safe: the server calls it under one lock. [author] is who makes the current request's changes. */
class HubStore(adminPassword: String) {
    val mapper = ObjectMapper()
    /**
     * Every collection lives only in this object's memory, so a new store always begins from the
     * seed built in init. Hub itself keeps these entities in its database.
     */
    private val docs = COLLECTIONS.associateWith { LinkedHashMap<String, ObjectNode>() }
    private val events = ArrayList<ObjectNode>()
    var author: String? = null
    val rootGroupId: String

    init {
        GLOBAL_PERMISSIONS.forEach { (key, name) -> save("permissions", obj("id" to uuid(), "key" to key, "name" to name, "global" to true, "service" to ref(HUB_SERVICE))) }
        val adminRole = save("roles", obj("id" to uuid(), "key" to "hub-admin", "name" to "Hub Admin", "description" to "All Hub permissions",
                "permissions" to arr(col("permissions").keys.map { ref(it) })))["id"].asText()
        save("services", obj("id" to HUB_SERVICE, "key" to "hub", "name" to "Hub", "applicationName" to "Hub", "secret" to uuid(), "trusted" to true))
        rootGroupId = save("usergroups", obj("id" to uuid(), "name" to "All Users", "description" to "Every registered user"))["id"].asText()
        create("projects", obj("id" to GLOBAL_PROJECT, "key" to "GLOBAL", "name" to "Global", "global" to true))
        val core = save("authmodules", obj("id" to uuid(), "\$type" to "coreauthmodule", "type" to "Build-in Authorization", "name" to "Hub", "disabled" to false))
        create("users", obj("login" to "guest", "name" to "Guest", "guest" to true))
        create("users", obj("login" to "admin", "name" to "Administrator", "projectRoles" to arr(listOf(obj("project" to ref(GLOBAL_PROJECT), "role" to ref(adminRole)))),
                "details" to arr(listOf(obj("\$type" to "loginuserdetails", "login" to "admin", "authModule" to ref(core["id"].asText()), "password" to obj("value" to adminPassword))))))
        save("settings", obj("id" to uuid(), "\$type" to "LicenseSettings", "service" to ref(HUB_SERVICE), "licenseName" to "", "licenseKey" to ""))
        save("settings", obj("id" to uuid(), "\$type" to "SmtpSettings", "enabled" to false, "protocol" to "SMTP"))
        save("settings", obj("id" to uuid(), "\$type" to "JabberSettings", "enabled" to false))
        save("settings", obj("id" to uuid(), "\$type" to "PublicSettings", "emailVerificationRequired" to false, "hubMottoHidden" to false,
                "locale" to obj("name" to "en_US", "language" to "en", "region" to "US")))
        save("settings", obj("id" to uuid(), "\$type" to "BackupSettings", "databaseReadonly" to false))
        events.clear()
    }

    // ---- documents and events

    fun obj(vararg fields: Pair<String, Any?>): ObjectNode = mapper.valueToTree(fields.filter { it.second != null }.toMap())
    fun arr(items: Iterable<JsonNode>): ArrayNode = mapper.createArrayNode().apply { items.forEach { add(it) } }
    private fun ref(id: String) = obj("id" to id)
    private fun ids(node: JsonNode?): List<String> = node?.mapNotNull { it["id"]?.asText() } ?: emptyList()
    private fun col(c: String) = docs[c] ?: throw HubError(404, "Unknown collection $c")
    fun find(c: String, id: String?): ObjectNode? = id?.let { docs[c]?.get(it) }
    private fun doc(c: String, id: String) = find(c, id) ?: throw HubError(404, "There is no $c with id $id")
    private fun targetType(c: String, d: JsonNode) = if (c == "settings") d.path("\$type").asText() else TYPES.getValue(c)
    val position get() = events.size.toLong()

    private fun event(type: String, c: String, d: JsonNode, changes: Collection<String> = emptyList()) {
        events += obj("position" to events.size + 1L, "timestamp" to System.currentTimeMillis(), "type" to type, "targetType" to targetType(c, d),
                "targetId" to d["id"].asText(), "author" to author, "changes" to changes.map { obj("fieldName" to it) })
    }

    /** Stores the document; an event tells what was added or which fields changed. */
    private fun save(c: String, d: ObjectNode): ObjectNode {
        val old = col(c).put(d["id"].asText(), d)
        if (old == null) event("ADDED", c, d)
        else (old.fieldNames().asSequence() + d.fieldNames().asSequence()).toSet().filter { old[it] != d[it] }.let { if (it.isNotEmpty()) event("UPDATED", c, d, it) }
        if (c == "resources") resourceMoved(old, d)
        return d
    }

    /** The projects a resource leaves or joins get an update event on `resources` (rendered from the resources' project). */
    private fun resourceMoved(old: JsonNode?, d: JsonNode?) {
        val from = old?.path("project")?.path("id")?.asText(null)
        val to = d?.path("project")?.path("id")?.asText(null)
        if (from != to) listOfNotNull(from, to).mapNotNull { find("projects", it) }.forEach { event("UPDATED", "projects", it, listOf("resources")) }
    }

    /** Events with a position greater than `after`, oldest first. */
    fun events(params: Map<String, String>): ObjectNode {
        val after = params["after"]?.toLong() ?: 0
        val top = params["\$top"]?.toLong() ?: Long.MAX_VALUE
        return obj("position" to position, "items" to arr(events.drop(after.coerceIn(0, position).toInt()).take(top.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())))
    }

    // ---- REST collections: GET page / POST create on /c, GET / POST update / DELETE on /c/id, sub-resources below /c/id

    fun rest(method: String, p: List<String>, params: Map<String, String>, body: ObjectNode): JsonNode {
        val c = p[0]
        col(c)
        return when {
            p.size == 1 && method == "GET" -> page(c, col(c).values, params)
            p.size == 1 && method == "POST" -> render(c, create(c, body))
            p.size == 2 && method == "GET" -> render(c, doc(c, p[1]))
            p.size == 2 && method == "POST" -> render(c, update(c, p[1], body))
            p.size == 2 && method == "DELETE" -> obj().also { delete(c, p[1]) }
            p.size in 3..4 -> sub(method, c, doc(c, p[1]), p[2], p.getOrNull(3), params, body)
            else -> throw HubError(405, "$method is not supported on ${p.joinToString("/")}")
        }
    }

    private fun page(c: String, items: Collection<ObjectNode>, params: Map<String, String>): ObjectNode {
        val query = params["query"]?.takeIf { it.isNotBlank() }?.let { Query(it) }
        val skip = params["\$skip"]?.toInt() ?: 0
        val top = (params["\$top"]?.toLong() ?: Long.MAX_VALUE).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        var list: List<ObjectNode> = items.toList()
        if (c == "projects" && params["archived"] != "true") list = list.filter { !it.path("archived").asBoolean() }
        if (query != null) list = list.map { render(c, it) }.filter { query.matches(it) }
        val pageItems = list.drop(skip).take(top).map { if (query == null) render(c, it) else it }
        return obj("skip" to skip, "total" to list.size, "items" to arr(pageItems))
    }

    private fun sub(method: String, c: String, owner: ObjectNode, s: String, subId: String?, params: Map<String, String>, body: ObjectNode): JsonNode {
        val id = owner["id"].asText()
        val bodyId = body["id"]?.asText()
        val add = method == "POST" && subId == null
        val remove = method == "DELETE" && subId != null
        return when {
            c == "users" && s == "favoriteProjects" && add -> render("projects", doc("projects", bodyId ?: "")).also { addRef(c, owner, s, bodyId!!) }
            c == "users" && s == "favoriteProjects" && remove -> obj().also { removeRef(c, owner, s, subId!!) }
            c == "users" && s == "userdetails" && method == "GET" -> page("userdetails", detailsOf(id), params)
            c == "usergroups" && s == "users" && add -> render("users", addRef("users", doc("users", bodyId ?: ""), "groups", id))
            c == "usergroups" && s == "users" && remove -> obj().also { removeRef("users", doc("users", subId!!), "groups", id) }
            c == "projectteams" && s == "users" && add -> render("users", doc("users", bodyId ?: "")).also { saveTeam(addRefCopy(owner, "ownUsers", bodyId!!)) }
            c == "projectteams" && s == "users" && remove -> obj().also { saveTeam(removeRefCopy(owner, "ownUsers", subId!!)) }
            c == "roles" && s == "permissions" && add -> render("permissions", doc("permissions", bodyId ?: "")).also { addRef(c, owner, s, bodyId!!) }
            c == "roles" && s == "permissions" && remove -> obj().also { removeRef(c, owner, s, subId!!) }
            c == "services" && s == "defaultRoles" && method == "GET" -> page("roles", ids(owner[s]).mapNotNull { find("roles", it) }, params)
            c == "services" && s == "defaultRoles" && add -> render("roles", upsertDefaultRole(owner, body))
            c == "services" && s == "permissions" && method == "GET" -> page("permissions", col("permissions").values.filter { it.path("service").path("id").asText() == id }, params)
            c == "services" && s == "permissions" && add -> render("permissions", create("permissions", body.deepCopy().set<ObjectNode>("service", ref(id))))
            c == "services" && s == "resources" && method == "GET" -> col("resources").values.filter { it.path("service").path("id").asText() == id }.let { resources ->
                if (subId == null) page("resources", resources, params) else render("resources", resources.find { it["id"].asText() == subId } ?: throw HubError(404, "No resource $subId"))
            }
            s == "projectRoles" && c in GRANTEES && (add || remove) -> {
                val grant = if (add) normalize(c, obj("projectRoles" to arr(listOf(body))))["projectRoles"][0] else null
                val grants = owner.path("projectRoles").filter { it["id"]?.asText() != subId }
                if (remove && grants.size == owner.path("projectRoles").size()) throw HubError(404, "No project role $subId")
                if (grants.any { it["project"] == grant?.get("project") && it["role"] == grant?.get("role") }) return render(c, owner)
                val copy = owner.deepCopy().set<ObjectNode>("projectRoles", arr(grants + listOfNotNull(grant)))
                render(c, if (c == "projectteams") saveTeam(copy) else save(c, copy))
            }
            c == "projectteams" && s == "groups" && add -> render("usergroups", doc("usergroups", bodyId ?: "")).also { saveTeam(addRefCopy(owner, s, bodyId!!)) }
            c == "projectteams" && s == "groups" && remove -> obj().also { saveTeam(removeRefCopy(owner, s, subId!!)) }
            c == "services" && s == "viewers" && add -> render("usergroups", doc("usergroups", bodyId ?: "")).also { addRef(c, owner, s, bodyId!!) }
            else -> throw HubError(404, "Not found: $method $c/$id/$s" + (subId?.let { "/$it" } ?: ""))
        }
    }

    // ---- writes

    fun create(c: String, input: ObjectNode): ObjectNode {
        val id = input["id"]?.asText()?.takeIf { it.isNotEmpty() } ?: uuid()
        if (find(c, id) != null) throw HubError(409, "$c $id already exists")
        if (c == "projectteams") throw HubError(405, "A team is created with its project")
        val d = normalize(c, input)
        d.put("id", id)
        d.remove(COMPUTED[c].orEmpty() + listOf("details", "users", "defaultRoles"))
        when (c) {
            "users" -> {
                d.withArray("groups").also { if (rootGroupId !in ids(it) && !d.path("guest").asBoolean()) it.add(ref(rootGroupId)) }
                if (!d.has("banned")) d.put("banned", false)
                if (!d.hasNonNull("name")) d.set<JsonNode>("name", d["login"])
            }
            "usergroups" -> if (!d.has("parent")) d.set<JsonNode>("parent", ref(rootGroupId))
            "projects" -> {
                d.put("archived", d.path("archived").asBoolean())
                d.put("global", id == GLOBAL_PROJECT)
                d.set<JsonNode>("team", ref(uuid()))
            }
            "services" -> {
                if (!d.hasNonNull("secret")) d.put("secret", uuid())
                if (!d.has("trusted")) d.put("trusted", true)
            }
        }
        checkUnique(c, d)
        save(c, d)
        when (c) {
            "users" -> input["details"]?.forEach { createDetails(id, it) }
            "usergroups" -> ids(input["users"]).forEach { addRef("users", doc("users", it), "groups", id) }
            "projects" -> save("projectteams", obj("id" to d["team"]["id"].asText(), "name" to "${d.path("name").asText()} Team", "project" to ref(id),
                    "ownUsers" to arr(emptyList()), "groups" to arr(emptyList())))
            "services" -> input["defaultRoles"]?.forEach { upsertDefaultRole(d, it) }
        }
        return d
    }

    /** Applies the given fields; lists given replace the stored ones, objects are merged. */
    fun update(c: String, id: String, input: ObjectNode): ObjectNode {
        val old = doc(c, id)
        if (c == "users") listOf("twoFactorAuthentication", "webauthnDevice").forEach {
            if (input[it]?.get("enabled")?.asBoolean(true) == false && !old.path(it).path("enabled").asBoolean())
                throw HubError(400, "The user has no $it to disable", "bad_request")
        }
        if (c == "usergroups" && input.has("users")) {
            val wanted = ids(input["users"]).toSet()
            col("users").values.toList().forEach { u ->
                val member = id in ids(u["groups"])
                if (member && u["id"].asText() !in wanted) removeRef("users", u, "groups", id)
                if (!member && u["id"].asText() in wanted) addRef("users", u, "groups", id)
            }
        }
        if (c == "services") input["defaultRoles"]?.forEach { upsertDefaultRole(doc(c, id), it) }
        if (c == "users") input["details"]?.forEach { updateDetails(id, it) }
        val d = doc(c, id).deepCopy()
        merge(d, normalize(c, input).apply { remove(COMPUTED[c].orEmpty() + listOf("id", "\$type", "details", "users", "defaultRoles", "team", "global")) })
        if (c == "users" && !d.path("guest").asBoolean()) d.withArray("groups").also { if (rootGroupId !in ids(it)) it.add(ref(rootGroupId)) }
        checkUnique(c, d)
        return if (c == "projectteams") saveTeam(d) else save(c, d)
    }

    fun delete(c: String, id: String) {
        if (c == "usergroups" && id == rootGroupId || c == "projects" && id == GLOBAL_PROJECT) throw HubError(403, "$id can not be deleted")
        val d = col(c).remove(id) ?: throw HubError(404, "There is no $c with id $id")
        event("REMOVED", c, d)
        when (c) {
            "users" -> detailsOf(id).forEach { delete("userdetails", it["id"].asText()) }
            "resources" -> resourceMoved(d, null)
            "projects" -> find("projectteams", d.path("team").path("id").asText())?.let { delete("projectteams", it["id"].asText()) }
        }
        purge(id)
    }

    /** Drops references to a removed entity, and the grants in a removed project or of a removed role. */
    private fun purge(id: String) {
        for ((c, m) in docs) for (d in m.values.toList()) {
            val copy = d.deepCopy()
            for (f in copy.fieldNames().asSequence().toList()) {
                val v = copy[f]
                if (f == "projectRoles" && v is ArrayNode) {
                    copy.set<JsonNode>(f, arr(v.filter { it.path("project").path("id").asText() != id && it.path("role").path("id").asText() != id }))
                } else if (f in REFS && v is ArrayNode) {
                    copy.set<JsonNode>(f, arr(v.filter { it.path("id").asText() != id }))
                } else if (f in REFS && v.path("id").asText() == id) copy.remove(f)
            }
            if (copy != d) if (c == "projectteams") saveTeam(copy) else save(c, copy)
        }
    }

    /** Saves a team; users and groups that join or leave it get an update event on `teams`. */
    private fun saveTeam(team: ObjectNode): ObjectNode {
        val old = find("projectteams", team["id"].asText())
        save("projectteams", team)
        for ((field, c) in listOf("ownUsers" to "users", "groups" to "usergroups")) {
            val before = ids(old?.get(field)).toSet()
            val after = ids(team[field]).toSet()
            ((before - after) + (after - before)).mapNotNull { find(c, it) }.forEach { event("UPDATED", c, it, listOf("teams")) }
        }
        return team
    }

    private fun addRefCopy(d: ObjectNode, field: String, id: String) = d.deepCopy().also { copy ->
        copy.withArray(field).let { if (id !in ids(it)) it.add(ref(id)) }
    }

    private fun removeRefCopy(d: ObjectNode, field: String, id: String) = d.deepCopy().also { copy ->
        if (id !in ids(d[field])) throw HubError(404, "$id is not in $field of ${d["id"].asText()}")
        copy.set<JsonNode>(field, arr(copy[field].filter { it["id"]?.asText() != id }))
    }

    private fun addRef(c: String, d: ObjectNode, field: String, id: String) = save(c, addRefCopy(d, field, id))
    private fun removeRef(c: String, d: ObjectNode, field: String, id: String) = save(c, removeRefCopy(d, field, id))

    /** A default role of a service: the role with the given id, else the service's default role with the given key, else a new role. */
    private fun upsertDefaultRole(service: ObjectNode, input: JsonNode): ObjectNode {
        val serviceId = service["id"].asText()
        val fields = (input.deepCopy<JsonNode>() as ObjectNode).apply { remove("id") }
        val existing = find("roles", input["id"]?.asText())
                ?: ids(service["defaultRoles"]).mapNotNull { find("roles", it) }.find { input.hasNonNull("key") && it["key"]?.asText() == input["key"].asText() }
        val role = if (existing != null) update("roles", existing["id"].asText(), fields) else create("roles", fields.set<ObjectNode>("service", ref(serviceId)))
        addRef("services", doc("services", serviceId), "defaultRoles", role["id"].asText())
        return role
    }

    private fun createDetails(userId: String, input: JsonNode) {
        val d = (input.deepCopy<JsonNode>() as ObjectNode).apply { remove("id") }
        if (!d.has("\$type")) d.put("\$type", "loginuserdetails")
        d.set<JsonNode>("user", ref(userId))
        // details a service made remember it as their origin
        if (!d.hasNonNull("originService")) find("services", author)?.let { d.set<JsonNode>("originService", ref(it["id"].asText())) }
        if (!d.has("authModule")) col("authmodules").values.find { it["\$type"].asText() == "coreauthmodule" }?.let { d.set<JsonNode>("authModule", ref(it["id"].asText())) }
        create("userdetails", d)
    }

    /** The user's details of the same auth module (core by default) get the given fields; created when the user has none. */
    private fun updateDetails(userId: String, input: JsonNode) {
        val module = input.path("authModule")["id"]?.asText() ?: col("authmodules").values.find { it["\$type"].asText() == "coreauthmodule" }?.get("id")?.asText()
        val same = detailsOf(userId).find { it.path("authModule").path("id").asText() == module }
        if (same == null) createDetails(userId, input)
        else update("userdetails", same["id"].asText(), (input.deepCopy<JsonNode>() as ObjectNode).apply { remove(listOf("user", "authModule")) })
    }

    /** Nested DTOs of reference fields become {id} references; grants become {id, project, role}; plain passwords are hashed. */
    private fun normalize(c: String, input: ObjectNode): ObjectNode {
        val d = input.deepCopy()
        for (f in d.fieldNames().asSequence().toList()) {
            val v = d[f]
            when {
                f == "projectRoles" && v is ArrayNode -> d.set<JsonNode>(f, arr(v.map {
                    obj("id" to (it["id"]?.asText() ?: uuid()), "project" to ref(it.path("project")["id"]?.asText() ?: GLOBAL_PROJECT),
                            "role" to ref(it.path("role")["id"]?.asText() ?: throw HubError(400, "A project role needs a role id", "bad_request")))
                }))
                f in REFS && v is ArrayNode -> d.set<JsonNode>(f, arr(v.mapNotNull { it["id"]?.asText()?.let(::ref) }.distinct()))
                f in REFS && v is ObjectNode -> if (v.hasNonNull("id")) d.set<JsonNode>(f, ref(v["id"].asText())) else d.remove(f)
            }
        }
        (d["password"] as? ObjectNode)?.let { if (it.hasNonNull("value")) d.set<JsonNode>("password", obj("hashedValue" to hash("SHA-256", it["value"].asText()))) }
        return d
    }

    private fun child(o: ObjectNode, name: String) = o[name] as? ObjectNode ?: o.putObject(name)

    private fun merge(target: ObjectNode, source: ObjectNode) {
        source.fields().forEach { (k, v) ->
            val t = target[k]
            if (t is ObjectNode && v is ObjectNode && k !in REFS) merge(t, v) else target.set<JsonNode>(k, v)
        }
    }

    private fun checkUnique(c: String, d: ObjectNode) {
        for (f in UNIQUE[c].orEmpty()) {
            val value = d[f]?.takeIf { it.isTextual }?.asText() ?: continue
            if (col(c).values.any { it["id"] != d["id"] && it[f]?.asText().equals(value, ignoreCase = true) })
                throw HubError(409, "The $f '$value' is already used", "not_unique")
        }
    }

    // ---- special operations

    /** Creates every user of the bundle: one item per user, in order, with the new id or an error message. */
    fun importUsers(bundle: ObjectNode): ObjectNode = obj("items" to arr(bundle.path("users").map {
        try {
            obj("id" to create("users", it as ObjectNode)["id"].asText())
        } catch (e: HubError) {
            obj("message" to e.message)
        }
    }))

    /** Merges users into the first one: the others are removed, their ids become its aliases; login, name, email and jabber are set. */
    fun mergeUsers(body: ObjectNode): JsonNode {
        val users = body.path("users").map { doc("users", it.asText()) }
        val target = users.firstOrNull()?.deepCopy() ?: throw HubError(400, "No users to merge", "bad_request")
        val targetId = target["id"].asText()
        for (other in users.drop(1).distinctBy { it["id"] }.filter { it["id"].asText() != targetId }) {
            val otherId = other["id"].asText()
            for (f in listOf("groups", "projectRoles", "favoriteProjects", "vcsUserNames")) {
                val merged = (target[f]?.toList().orEmpty() + other[f]?.toList().orEmpty()).distinctBy { if (f == "projectRoles") "${it["project"]}${it["role"]}" else it.toString() }
                if (merged.isNotEmpty()) target.set<JsonNode>(f, arr(merged))
            }
            target.withArray("aliases").add(obj("id" to otherId, "action" to "MERGE"))
            other["aliases"]?.forEach { target.withArray("aliases").add(it) }
            detailsOf(otherId).forEach { save("userdetails", it.deepCopy().set<ObjectNode>("user", ref(targetId))) }
            col("projectteams").values.filter { otherId in ids(it["ownUsers"]) }.forEach { saveTeam(addRefCopy(it, "ownUsers", targetId)) }
            delete("users", otherId)
        }
        body["login"]?.let { target.set<JsonNode>("login", it) }
        body["name"]?.let { target.set<JsonNode>("name", it) }
        body["email"]?.let { child(child(target, "profile"), "email").set<JsonNode>("email", it) }
        body["jabber"]?.let { child(child(target, "profile"), "jabber").set<JsonNode>("jabber", it) }
        checkUnique("users", target)
        return render("users", save("users", target))
    }

    /** The id of the user with this login and password (the password matches a hashed value of one of the user's details). */
    fun checkPassword(login: String?, password: String?): String? {
        val user = col("users").values.find { it["login"]?.asText().equals(login, ignoreCase = true) } ?: return null
        if (user.path("banned").asBoolean() || user.path("guest").asBoolean() || password == null) return null
        val hashes = detailsOf(user["id"].asText()).mapNotNull { it.path("password")["hashedValue"]?.asText() }
        return user["id"].asText().takeIf { hashes.any { h -> HASHES.any { h.equals(hash(it, password), ignoreCase = true) || h == base64(it, password) } || h == password } }
    }

    // ---- rendering: stored document + computed relations, references expanded one level

    private fun detailsOf(userId: String) = col("userdetails").values.filter { it.path("user").path("id").asText() == userId }

    private fun groupsWithAncestors(groupIds: List<String>): Set<String> {
        val result = LinkedHashSet<String>()
        var next = groupIds
        while (next.isNotEmpty()) next = next.filter { result.add(it) }.mapNotNull { find("usergroups", it)?.path("parent")?.get("id")?.asText() }
        return result
    }

    private fun membersOf(team: JsonNode): List<String> {
        val groups = ids(team["groups"]).toSet()
        return (ids(team["ownUsers"]) + col("users").values.filter { u -> groupsWithAncestors(ids(u["groups"])).any { it in groups } }.map { it["id"].asText() }).distinct()
    }

    fun render(c: String, d: ObjectNode): ObjectNode {
        val r = d.deepCopy()
        val id = d["id"].asText()
        if (!r.has("aliases")) r.putArray("aliases")
        fun refs(items: Collection<JsonNode>) = arr(items.map { ref(it["id"].asText()) })
        when (c) {
            "users" -> {
                val groups = groupsWithAncestors(ids(d["groups"]))
                val teams = col("projectteams").values
                r.set<JsonNode>("teams", refs(teams.filter { id in ids(it["ownUsers"]) }))
                r.set<JsonNode>("transitiveTeams", refs(teams.filter { t -> id in ids(t["ownUsers"]) || ids(t["groups"]).any { it in groups } }))
                r.set<JsonNode>("details", refs(detailsOf(id)))
            }
            "usergroups" -> {
                r.set<JsonNode>("users", refs(col("users").values.filter { id in ids(it["groups"]) }))
                r.set<JsonNode>("teams", refs(col("projectteams").values.filter { id in ids(it["groups"]) }))
            }
            "projectteams" -> r.set<JsonNode>("users", arr(membersOf(d).map(::ref)))
            "projects" -> {
                r.set<JsonNode>("resources", refs(col("resources").values.filter { it.path("project").path("id").asText() == id }))
                r.set<JsonNode>("projectRoles", arr(OWNERS.flatMap { (oc, type) ->
                    col(oc).values.flatMap { owner ->
                        owner.path("projectRoles").filter { it.path("project").path("id").asText() == id }
                                .map { (it.deepCopy<JsonNode>() as ObjectNode).set<ObjectNode>("owner", obj("\$type" to type, "id" to owner["id"].asText())) }
                    }
                }))
            }
            "services" -> r.set<JsonNode>("permissions", refs(col("permissions").values.filter { it.path("service").path("id").asText() == id }))
        }
        expand(r)
        return r
    }

    private fun expand(node: ObjectNode) {
        for (f in node.fieldNames().asSequence().toList()) {
            val v = node[f]
            val c = REFS[f]
            when {
                f == "projectRoles" && v is ArrayNode -> v.forEach { if (it is ObjectNode) expand(it) }
                c != null && v is ArrayNode -> node.set<JsonNode>(f, arr(v.map { find(c, it["id"]?.asText()) ?: it }))
                c != null && v is ObjectNode -> node.set<JsonNode>(f, find(c, v["id"]?.asText()) ?: v)
            }
        }
    }

    /** Hub's query forms: `field: value`, `field: {value with spaces}`, a bare value, `not`, `and` (or juxtaposition), `or`, parentheses. */
    private class Query(text: String) {
        private val tokens = Regex("""\{[^}]*}|[():]|[^\s():{]+""").findAll(text).map { it.value }.toList()
        private var pos = 0
        private val root = or()

        fun matches(d: JsonNode) = root(d)

        private fun peek() = tokens.getOrNull(pos)
        private fun word(w: String) = peek().equals(w, ignoreCase = true) && tokens.getOrNull(pos + 1) != ":"
        private fun or(): (JsonNode) -> Boolean {
            val parts = mutableListOf(and())
            while (word("or")) { pos++; parts += and() }
            return { d -> parts.any { it(d) } }
        }
        private fun and(): (JsonNode) -> Boolean {
            val parts = mutableListOf(term())
            while (peek() != null && peek() != ")" && !word("or")) { if (word("and")) pos++; parts += term() }
            return { d -> parts.all { it(d) } }
        }
        private fun term(): (JsonNode) -> Boolean {
            if (word("not")) { pos++; val t = term(); return { !t(it) } }
            if (peek() == "(") { pos++; val e = or(); if (peek() == ")") pos++; return e }
            val first = value(tokens.getOrElse(pos++) { throw HubError(400, "Unexpected end of query", "bad_request") })
            if (peek() != ":") return { d -> FREE_TEXT.any { matchesValue(d[it], first) } }
            pos++
            val v = value(tokens.getOrElse(pos++) { throw HubError(400, "No value for $first", "bad_request") })
            return { d -> fieldValues(d, first).any { matchesValue(it, v) } }
        }
        private fun value(t: String) = if (t.startsWith("{")) t.substring(1, t.length - 1).trim() else t

        private fun fieldValues(d: JsonNode, f: String): List<JsonNode> = when {
            f.equals("type", true) -> listOfNotNull(d["type"], d["\$type"]?.asText()?.removeSuffix("Settings")?.let { TextNode(it) })
            else -> listOfNotNull(d[f] ?: d[f + "s"])
        }
        private fun matchesValue(x: JsonNode?, v: String): Boolean = when {
            x == null || x.isNull -> false
            x.isArray -> x.any { matchesValue(it, v) }
            x.isObject -> listOf("id", "name", "key", "login").any { x[it]?.asText().equals(v, ignoreCase = true) }
            else -> x.asText().equals(v, ignoreCase = true)
        }
    }

    companion object {
        const val GLOBAL_PROJECT = "0"
        const val HUB_SERVICE = "0-0-0-0-0"
        val COLLECTIONS = listOf("users", "usergroups", "projectteams", "projects", "resources", "roles", "permissions", "services", "settings",
                "organizations", "authmodules", "userdetails", "keystores", "certificates")
        val TYPES = mapOf("users" to "User", "usergroups" to "UserGroup", "projectteams" to "ProjectTeam", "projects" to "Project", "resources" to "Resource",
                "roles" to "Role", "permissions" to "Permission", "services" to "Service", "organizations" to "Organization", "authmodules" to "AuthModule",
                "userdetails" to "UserDetails", "keystores" to "KeyStore", "certificates" to "Certificate")
        /** Fields that hold references ({id}) to documents of a collection. */
        val REFS = mapOf("groups" to "usergroups", "parent" to "usergroups", "viewers" to "usergroups", "users" to "users", "ownUsers" to "users",
                "user" to "users", "project" to "projects", "projects" to "projects", "favoriteProjects" to "projects", "team" to "projectteams",
                "teams" to "projectteams", "transitiveTeams" to "projectteams", "resources" to "resources", "role" to "roles", "defaultRoles" to "roles",
                "permissions" to "permissions", "impliedPermissions" to "permissions", "service" to "services", "originService" to "services",
                "authModule" to "authmodules", "details" to "userdetails", "keyStore" to "keystores")
        /** Fields computed on reading, ignored on writing. */
        val COMPUTED = mapOf("users" to listOf("teams", "transitiveTeams"), "usergroups" to listOf("teams"), "projectteams" to listOf("users"),
                "projects" to listOf("resources", "projectRoles"), "services" to listOf("permissions"))
        val UNIQUE = mapOf("users" to listOf("login"), "usergroups" to listOf("name"), "projects" to listOf("key", "name"), "resources" to listOf("key", "name"),
                "roles" to listOf("name", "key"), "keystores" to listOf("name"), "certificates" to listOf("name"))
        val OWNERS = listOf("users" to "user", "usergroups" to "usergroup", "projectteams" to "projectteam")
        val GRANTEES = OWNERS.map { it.first }
        val FREE_TEXT = listOf("login", "name", "key", "id")
        val HASHES = listOf("SHA-256", "SHA-1", "SHA-512", "MD5")
        val GLOBAL_PERMISSIONS = listOf("hub-read-user" to "Read User", "hub-update-user" to "Update User", "hub-read-group" to "Read Group",
                "hub-update-group" to "Update Group", "hub-read-project" to "Read Project", "hub-update-project" to "Update Project",
                "hub-read-service" to "Read Service", "hub-update-service" to "Update Service", "hub-low-level-admin" to "Low-level Admin")

        fun uuid() = UUID.randomUUID().toString()
        private fun digest(alg: String, s: String) = MessageDigest.getInstance(alg).digest(s.toByteArray())
        fun hash(alg: String, s: String) = digest(alg, s).joinToString("") { "%02x".format(it) }
        private fun base64(alg: String, s: String) = Base64.getEncoder().encodeToString(digest(alg, s))
    }
}
