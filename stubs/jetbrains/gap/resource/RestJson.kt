// Stand-in for the REST framework's JSON mapping: entity fields are the properties with the framework's delegates.
package jetbrains.gap.resource

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.gap.resource.metadata.Field
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.ValueField
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import javax.ws.rs.core.Response
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.full.createInstance
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

object RestJson {
    val mapper = ObjectMapper()

    // Entities become objects of their fields (a bound DatabaseEntity also gets its store id), sequences arrays.
    fun tree(value: Any?): JsonNode = when (value) {
        is Response -> tree(value.entity)
        is Sequence<*> -> tree(value.toList())
        is Iterable<*> -> mapper.createArrayNode().apply { value.forEach { add(tree(it)) } }
        is Entity -> mapper.createObjectNode().apply {
            (value as? DatabaseEntity)?.boundEntity?.let { put("id", it.toIdString()) }
            fields(value).forEach { (name, f) -> set<JsonNode>(name, mapper.valueToTree(f.first.get(value))) }
        }
        else -> mapper.valueToTree(value)
    }

    fun write(value: Any?): String = mapper.writeValueAsString(tree(value))

    // A new instance of the class holding the writable fields of the body; nothing is written elsewhere.
    fun <T : Any> parse(body: String, type: KClass<out T>): T {
        val node = mapper.readTree(body)
        return type.createInstance().also { entity ->
            fields(entity).forEach { (name, f) ->
                val (p, d) = f
                if (d.isWritable && node.has(name)) {
                    val cls = (d as? PropertyDelegate<*>)?.meta?.type ?: p.returnType.classifier as KClass<*>
                    d.parsed = mapper.convertValue(node[name], cls.javaObjectType)
                    d.isParsed = true
                }
            }
        }
    }

    // Writes the fields set by the parser in `from` into `to` through the delegates of `to`.
    @Suppress("UNCHECKED_CAST")
    fun copy(from: Any, to: Any) {
        val target = fields(to)
        fields(from).forEach { (name, f) ->
            val (p, d) = target[name] ?: return@forEach
            if (f.second.isParsed && d.isWritable) when (d) {
                is ValueField<*> -> (d as ValueField<Any?>).setValue(to, p, f.second.parsed)
                is PropertyDelegate<*> -> (d as PropertyDelegate<Any?>).setValue(to as DatabaseEntity, p, f.second.parsed)
            }
        }
    }

    fun idOf(entity: Any?): String? =
            (entity as? DatabaseEntity)?.boundEntity?.toIdString() ?: entity?.let { fields(it)["id"]?.first?.get(it) as String? }

    @Suppress("UNCHECKED_CAST")
    private fun fields(entity: Any): Map<String, Pair<KProperty1<Any, *>, Field>> =
            (entity::class.memberProperties as Collection<KProperty1<Any, *>>).mapNotNull { p ->
                p.isAccessible = true
                (p.getDelegate(entity) as? Field)?.let { d -> ((d as? PropertyDelegate<*>)?.meta?.name ?: p.name) to (p to d) }
            }.toMap()
}
