/*
 * Gson adapter that writes a Date as its epoch-millisecond number and reads such a number back
 * into a Date.
 */
package chat.anti.helpers

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.util.Date

class IsoDateSerializer : JsonSerializer<Date>, JsonDeserializer<Date> {
    override fun serialize(src: Date?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        return JsonPrimitive(src?.time) // epoch milliseconds
    }

    override fun deserialize(element: JsonElement?, type: Type?, context: JsonDeserializationContext?): Date {
        // A null element gives Date(0), the epoch. A non-numeric element makes asLong throw.
        return Date(element?.asLong ?: 0L)
    }
}
