package com.lorrabex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Fills the placeholders of a template file in place: each @KEY@ becomes the key's value. A value is a
 * regular-expression replacement, so a literal dollar sign in it is written \$.
 */
public class KeyValueReplacer {

    private static final Logger LOGGER = Logger.getLogger(KeyValueReplacer.class.getName());

    public static void findAndReplaceInFile(String filePath, Map<String, String> keyValuePair) throws IOException {
        Path path = Paths.get(filePath);
        String content = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        for (Map.Entry<String, String> entry : keyValuePair.entrySet()) {
            content = content.replaceAll(Pattern.quote("@" + entry.getKey() + "@"), entry.getValue());
        }
        Files.write(path, content.getBytes(StandardCharsets.UTF_8));
        LOGGER.log(Level.INFO, "Replaced {0} keys in {1}", new Object[]{keyValuePair.size(), filePath});
    }
}
