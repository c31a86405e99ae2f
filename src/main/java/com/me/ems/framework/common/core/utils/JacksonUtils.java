package com.me.ems.framework.common.core.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.databind.type.CollectionType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Static helpers that all share one ObjectMapper, so any configuration or module registered here
 * affects every caller in the process.
 */
public final class JacksonUtils {

    private static final Logger LOGGER = Logger.getLogger(JacksonUtils.class.getName());
    /**
     * ObjectMapper is thread-safe for reads and writes once configured. The registerCustom methods
     * below still change it for all later calls.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    static {
        SimpleModule module = new SimpleModule();
        OBJECT_MAPPER.registerModule(module);
        // JSON fields with no matching property are ignored instead of failing the read. A
        // misspelled field name therefore leaves the property at its default without any error.
        OBJECT_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    private JacksonUtils() {}

    /**
     * @param object Java object which is needed to convert into JSON string
     * @return JSON string of the respective Java object
     * @throws JsonProcessingException exception occurred, while processing the JSON string
     */
    public static String toJsonString(Object object) throws JsonProcessingException {
        return OBJECT_MAPPER.writeValueAsString(object);
    }

    /**
     * @param json Json string of class which is needed to be converted into Java object
     * @param clazz class used for converting JSON String to Java object
     * @param <T> Type paramater
     * @return Java object of the class type parameter
     * @throws IOException exception occurred while parsing the JSON string
     */
    public static <T> T fromJsonString(String json, Class<T> clazz) throws IOException {
        return OBJECT_MAPPER.readValue(json, clazz);
    }

    /**
     * @param json Json string of class which is needed to be converted into Java object
     * @param typeReference Type reference used for converting JSOn String to Java object
     * @param <T> type paramater
     * @return Java object of the class type parameter
     * @throws IOException exception occurred while parsing the JSON string
     */
    public static <T> T fromJsonString(String json, TypeReference<T> typeReference) throws IOException {
        return OBJECT_MAPPER.readValue(json, typeReference);
    }

    /**
     * @param file Java resource object pointing to a file write
     * @param object Java object which is needed to convert into JSON string and write to a file resource object pointing to a given file
     * @throws IOException exception occurred while performing File operations
     */
    public static void writeIntoJsonFile(File file, Object object) throws IOException {
        OBJECT_MAPPER.writeValue(file, object);
    }

    /**
     * @param file Java resource object pointing to a file write
     * @param object Java object which is needed to convert into JSON string and write to a file resource object pointing to a given file
     * @throws IOException exception occurred while performing File operations
     */
    public static void prettyPrintIntoJsonFile(File file, Object object) throws IOException {
        OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValue(file, object);
    }

    /**
     * @param file Java file resource object to be read from
     * @param typeReference JSON String is deserialized to Java object based on the type reference
     * @param <T> type parameter
     * @return Java object based on the type reference
     * @throws IOException exception occurred while performing file operations
     */
    public static <T> T readFromJsonFile(File file, TypeReference<T> typeReference) throws IOException {

        // Checked first so a missing file raises FileNotFoundException naming the absolute path.
        if (file.exists()) {
            return OBJECT_MAPPER.readValue(file, typeReference);
        }
        throw new FileNotFoundException(String.format("The file %s does not exist", file.getAbsolutePath()));
    }

    /**
     * @param file Java file resource object to be read from
     * @param clazz JSON String is deserialized to Java object of the given class
     * @param <T> Type parameter
     * @return Java object of the given class
     * @throws IOException exception occurred while performing file operations
     */
    public static <T> T readFromJsonFile(File file, Class<T> clazz) throws IOException {

        if (file.exists()) {
            return OBJECT_MAPPER.reader().readValue(file, clazz);
        }
        throw new FileNotFoundException(String.format("The file %s does not exist", file.getAbsolutePath()));
    }

    /**
     * @param file Java file resource object to be read from
     * @param collectionType The JSON String is deserialized to a collection of the given collection type
     * @param <T> Type parameter
     * @return Collection of Java objects of the given collection type
     * @throws IOException exception occurred while performing file operations
     */
    public static <T> T readFromJsonFile(File file, CollectionType collectionType) throws IOException {

        if (file.exists()) {
            return OBJECT_MAPPER.reader().forType(collectionType).readValue(file);
        }
        throw new FileNotFoundException(String.format("The file %s does not exist", file.getAbsolutePath()));
    }

    /**
     * @param object Java object to be converted into JsonNode
     * @return JsonNode corresponding to the Java poho object
     */
    public static JsonNode toJsonNode(Object object) {
        // valueToTree does not declare IOException; a conversion failure surfaces as an unchecked
        // IllegalArgumentException.
        return OBJECT_MAPPER.valueToTree(object);
    }

    /**
     * @param jsonNode JsonNode used to convert to Java POHO object
     * @param clazz class used to convert Json Node to Java POHO object
     * @param <T> type parameter
     * @return Java POHO object corresponding to the JsonNode
     * @throws IOException exception occurred while converting the JsonNode
     */
    public static <T> T fromJsonNode(JsonNode jsonNode, Class<T> clazz) throws IOException {
        return OBJECT_MAPPER.treeToValue(jsonNode, clazz);
    }

    /**
     * @param objects objects to be converted into List<JsonNode>
     * @return List of JsonNodes corresponding to the List of Java POHO Objects
     */
    public static List<JsonNode> toNodeList(List<?> objects) {
        return objects.stream().map(JacksonUtils::toJsonNode).collect(Collectors.toList());
    }

    /**
     * Nodes that cannot be converted are logged and left out of the result.
     *
     * @param nodes list of JsonNodes to be converted into a list of POHO Objects
     * @param clazz class used to convert the JsonNodes
     * @param <T> type parameter
     * @return List of Java POHO objects corresponding to the JsonNodes
     */
    public static <T> List<T> fromNodeList(List<JsonNode> nodes, Class<T> clazz) {
        // The result may be shorter than nodes, so positions in the two lists need not line up.
        // Any node whose conversion yields null is removed by the filter too, not only the failing
        // ones.
        return nodes.stream()
                .map(node -> {
                    try {
                        return OBJECT_MAPPER.treeToValue(node, clazz);
                    } catch (JsonProcessingException e) {
                        LOGGER.log(Level.SEVERE, "Exception occurred while parsing JsonNode: ", e);
                    }

                    // Reached only after a logged failure; null marks the entry for the filter
                    // below.
                    return null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * @param json Json string that is to be converted into JsonNode
     * @return JsonNode stored in Json string
     * @throws IOException exception occurred while parsing the JSON string
     */
    public static JsonNode jsonNodeFrom(String json) throws IOException {
        return OBJECT_MAPPER.readTree(json);
    }

    /**
     * @param objectNode the main node that has to be updated
     * @param key Key in the node which is to be replaced
     * @param value Updated value for key in JsonNode
     */
    public static void updateJsonNode(ObjectNode objectNode, String key, Object value) {
        // replace adds the key when it is absent and overwrites it otherwise. The value goes
        // through the shared mapper, so registered custom serializers apply.
        objectNode.replace(key, OBJECT_MAPPER.valueToTree(value));
    }

    /**
     * @param object java object to be converted into pretty printed Json String
     * @return Json string of the given java object as a pretty printed string
     * @throws JsonProcessingException exception occurred, while processing the JSON string
     */
    public static String prettyPrint(Object object) throws JsonProcessingException {

        ObjectWriter writer = OBJECT_MAPPER.writerWithDefaultPrettyPrinter();
        return writer.writeValueAsString(object);
    }

    /**
     * @param obj Object to be converted into pojo object
     * @param clazz class to be used for object conversion
     * @param <T> type parameter
     * @return Java POHO object based on the class
     */
    public static <T> T fromObject(Object obj, Class<T> clazz) {
        // convertValue uses the same deserialization settings, so unknown properties are ignored
        // here as well.
        return OBJECT_MAPPER.convertValue(obj, clazz);
    }

    /**
     * @param map Map of Objects to be converted into Java POHO object
     * @param clazz class to be used to convert map of objects to POHO object
     * @param <T> type parameter
     * @return Java POHO object of the given class
     */
    public static <T> T fromMap(Map<String, ?> map, Class<T> clazz) {
        return OBJECT_MAPPER.convertValue(map, clazz);
    }

    /**
     * @param object Java object to be converted into Map of objects
     * @return Map containing String key and Object values corresponding to the Java object
     */
    public static Map<String, Object> toMap(Object object) {
        // Uses the raw Map.class. The object must serialize to a JSON object, otherwise
        // convertValue throws IllegalArgumentException.
        return OBJECT_MAPPER.convertValue(object, Map.class);
    }

    /**
     * @param maps List of maps to be converted into List of Objects
     * @param clazz class to be used for parsing maps to Java objects
     * @param <T> type parameter
     * @return List of Java Objects
     */
    public static <T> List<T> fromListOfMaps(List<Map<String, ?>> maps, Class<T> clazz) {

        // Each map is converted independently; one map that cannot be converted aborts the whole
        // list with an exception.
        return maps.stream().map(map -> OBJECT_MAPPER.convertValue(map, clazz)).collect(Collectors.toList());
    }

    /**
     * @param objects Objects to be converted into ListOfMaps
     * @return List of Maps where the key is string and value is an object
     */
    public static List<Map<String, Object>> toListOfMaps(List<?> objects) {

        return objects.stream().map(JacksonUtils::toMap).collect(Collectors.toList());
    }

    /**
     * @return ArrayNode from the Object Mapper
     */
    public static ArrayNode createArrayNode() {
        return OBJECT_MAPPER.createArrayNode();
    }

    /**
     * @param iterable JsonNodes to be converted into array of JsonNodes
     * @return ArrayNode containing JsonNodes
     */
    public static ArrayNode toArrayOfJsonNodes(Iterable<JsonNode> iterable) {

        ArrayNode arrayNode = createArrayNode();
        // Nodes keep the iteration order of the source.
        iterable.forEach(arrayNode::add);

        return arrayNode;
    }

    /**
     * @param objects Java objects to be converted into array of JsonNodes
     * @param <T> type parameter
     * @return ArrayNode of Java Object corresponding JsonNodes
     */
    public static <T> ArrayNode toArrayNode(List<T> objects) {
        return toArrayOfJsonNodes(objects.stream()
                .map(JacksonUtils::toJsonNode)
                .collect(Collectors.toList()));
    }

    /**
     * Both the main node and the update node should be of the same type. Example: Both of them should be an ArrayNode
     * or both should be ObjectNode or any other JsonNode of same value.
     *
     * @param mainNode   Main node is the default node to be used
     * @param updateNode Update node is used to override the values of the mainNode
     * @return The updated JsonNode where the fields of the updateNode overrides the fields of the mainNode
     */
    public static JsonNode mergeJsonNodes(JsonNode mainNode, JsonNode updateNode) {
        if (mainNode != null && mainNode.isArray() && updateNode != null && updateNode.isArray()) {
            // An update array replaces the main array as a whole rather than being appended to it.
            return updateNode.deepCopy();
        }
        try {
            // updateNode is written to a string and read back with mainNode as the update target.
            // Fields in updateNode win, and fields only in mainNode stay. Example: main
            // {"a":1,"b":2} merged with update {"b":3} gives {"a":1,"b":3}. Callers should not
            // assume mainNode is left untouched.
            return OBJECT_MAPPER.readerForUpdating(mainNode).readValue(toJsonString(updateNode));
        } catch (IOException e) {
            // Wrapped unchecked so callers need no throws clause for a merge failure.
            throw new RuntimeException(e);
        }
    }

    /**
     * Registers a module with the given serializer on the shared mapper, so that values of the given class
     * are written with that serializer.
     *
     * @param clazz      Class that need to be used for registering custom serializers
     * @param serializer Specific serializer for the given class
     */
    public static <T> void registerCustomSerializer(Class<T> clazz, StdSerializer<T> serializer) {
        // A fresh module per call. The serializer then applies to every later write through the
        // shared mapper, from any caller.
        SimpleModule module = new SimpleModule();
        module.addSerializer(clazz, serializer);
        OBJECT_MAPPER.registerModule(module);
    }

    /**
     * Registers a module with the given deserializer on the shared mapper, so that values of the given class
     * are read with that deserializer.
     *
     * @param clazz        Class that need to be used for registering custom deserializers
     * @param deserializer Specific deserializer for the given class
     */
    public static <T> void registerCustomDeserializer(Class<T> clazz, StdDeserializer<T> deserializer) {
        // As with serializers, this changes how every later read of clazz behaves across the
        // process.
        SimpleModule module = new SimpleModule();
        module.addDeserializer(clazz, deserializer);
        OBJECT_MAPPER.registerModule(module);
    }
}
