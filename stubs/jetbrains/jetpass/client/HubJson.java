// Stand-in part of the Hub client library: the one JSON mapping of the DTOs (private fields, nulls left out).
package jetbrains.jetpass.client;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public final class HubJson {
    public static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private HubJson() {}

    /** Converts a DTO, pojo or JSON tree to another DTO class (e.g. a ServiceImpl to a ServiceJSON). */
    public static <T> T convert(Object value, Class<T> type) {
        return value == null ? null : MAPPER.convertValue(value, type);
    }

    public static <T> List<T> list(JsonNode array, Class<T> type) {
        List<T> list = new ArrayList<>();
        if (array != null) array.forEach(it -> list.add(convert(it, type)));
        return list;
    }
}
