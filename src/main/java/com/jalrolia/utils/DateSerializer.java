package com.jalrolia.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Gson adapter for Date. Reads "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" and
 * epoch milliseconds; writes "yyyy-MM-dd'T'HH:mm:ss". Being a deserializer, it also takes
 * precedence over a GsonBuilder.setDateFormat pattern when parsing.
 */
public class DateSerializer implements JsonSerializer<Date>, JsonDeserializer<Date> {

    private static final String[] FORMATOS = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(new SimpleDateFormat(FORMATOS[0], Locale.US).format(src));
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String valor = json.getAsString().trim();
        if (valor.matches("-?\\d+")) {
            return new Date(Long.parseLong(valor));
        }
        // The longest format is tried first, so a date-time never stops at its date part.
        for (String formato : FORMATOS) {
            SimpleDateFormat sdf = new SimpleDateFormat(formato, Locale.US);
            sdf.setLenient(false);
            ParsePosition posicao = new ParsePosition(0);
            Date data = sdf.parse(valor, posicao);
            if (data != null) {
                return data;
            }
        }
        throw new JsonParseException("Data em formato desconhecido: " + valor);
    }
}
