package com.hw.hanvonpentech;

import java.io.IOException;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * JSON to and from objects over Jackson; unknown properties are ignored and a single value is
 * read as a one-element array.
 */
public class JsonUtils {

    /**
     * One mapper shared by all threads; the static block configures it before any use.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        // E.g. a single 5 is read into an array or list field as [5].
        mapper.configure(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public static String toJson(Object object) throws IOException {
        return mapper.writeValueAsString(object);
    }

    public static <T> T fromJson(String json, Class<T> type) throws IOException {
        return mapper.readValue(json, type);
    }
}
