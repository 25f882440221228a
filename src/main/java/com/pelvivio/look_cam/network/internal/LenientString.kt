package com.pelvivio.look_cam.network.internal

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonQualifier
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

/** Marks a String field that the server may send as a string, number or boolean. */
@JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class LenientString

/** Reads any scalar JSON value of a [LenientString] field as its text; null stays null. */
internal object LenientStringAdapter {
    @FromJson
    @LenientString
    fun fromJson(reader: JsonReader): String? {
        return when (reader.peek()) {
            JsonReader.Token.NULL -> reader.nextNull<String>()
            JsonReader.Token.BOOLEAN -> reader.nextBoolean().toString()
            JsonReader.Token.NUMBER -> reader.nextString()
            JsonReader.Token.STRING -> reader.nextString()
            else -> reader.readJsonValue()?.toString()
        }
    }

    @ToJson
    fun toJson(writer: JsonWriter, @LenientString value: String?) {
        writer.value(value)
    }
}
