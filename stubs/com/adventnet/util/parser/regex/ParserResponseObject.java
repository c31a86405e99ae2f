// Stands in for the maker's regex output parser: the parsed output of a command, its columns by name.
package com.adventnet.util.parser.regex;

import java.util.LinkedHashMap;

public class ParserResponseObject extends LinkedHashMap<String, ColumnObject> {
}
