/*
 * Holds one banner's definition as read from JSON and decides whether its display conditions pass.
 * Jackson builds it through the annotated constructor, which hands the display fields to a
 * BannerData.Builder, wraps the optional expression and maps the integer scope to Scope; the other
 * fields are filled by field injection, with dates parsed by the nested deserializer. A caller
 * works out one Boolean per condition and passes the array to evaluateConditionalExpression, which
 * reads the expression right to left onto a stack and folds it with the private helpers.
 */
package com.me.ems.onpremise.productbanner.api.v2.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.me.ems.framework.common.api.utils.APIException;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class BannerMeta {
    private static final Logger logger = Logger.getLogger(BannerMeta.class.getName());
    private final BannerData.Builder bannerBuilder;
    private final Optional<String> conditionalExpression;
    private final Scope scope;

    @JsonProperty("startDate")
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private LocalDateTime startDate;

    @JsonProperty("endDate")
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private LocalDateTime endDate;

    @JsonProperty("conditions")
    private List<Condition> conditions;

    @JsonProperty("reviewNotificationMsg")
    private String reviewNotificationMsg;

    @JsonProperty("reviewAssistanceMsg")
    private String reviewAssistanceMsg;

    @JsonProperty("intermediatePageUrl")
    private String intermediatePageUrl;

    @JsonProperty("reviewPlatformUrl")
    private String reviewPlatformUrl;

    /**
     * Assigned only on the expression path of evaluateConditionalExpression, so it stays null
     * after an all-true check.
     */
    private Boolean[] conditionsResult;

    /**
     * A scope other than 1 or 2 makes Scope.fromValue throw, so the whole deserialization of this
     * banner fails; a missing expression becomes an empty Optional.
     */
    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public BannerMeta(@JsonProperty("bannerID") String id, @JsonProperty("reviewUserPanelMsg") String reviewUserPanelMsg,
            @JsonProperty("message") String message, @JsonProperty("url") String url,
            @JsonProperty("backgroundImage") String backgroundImage, @JsonProperty("platformImage") String platformImage,
            @JsonProperty("conditionOperators") String conditionalExpression, @JsonProperty("scope") int scope,
            @JsonProperty("backgroundColor") String backgroundColor) throws APIException {
        bannerBuilder = new BannerData.Builder(id, reviewUserPanelMsg, message, url, backgroundImage, platformImage,
                backgroundColor);
        this.conditionalExpression = Optional.ofNullable(conditionalExpression);
        this.scope = Scope.fromValue(scope);
    }

    public BannerData.Builder getBannerBuilder() {
        return bannerBuilder;
    }

    public LocalDateTime getStartDate() {
        return startDate;
    }

    public LocalDateTime getEndDate() {
        return endDate;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    public String getReviewNotificationMsg() {
        return reviewNotificationMsg;
    }

    public String getReviewAssistanceMsg() {
        return reviewAssistanceMsg;
    }

    public String getIntermediatePageUrl() {
        return intermediatePageUrl;
    }

    public String getReviewPlatformUrl() {
        return reviewPlatformUrl;
    }

    public Optional<String> getConditionalExpression() {
        return conditionalExpression;
    }

    public Scope getScope() {
        return scope;
    }

    public Boolean[] getConditionsResult() {
        return conditionsResult;
    }

    /**
     * Scanning from the end leaves the leftmost token on top of the stack, so the fold runs left
     * to right with no precedence between AND and OR. With results [true,false,false], "1 OR 2 AND
     * 3" stacks true,'|',false,'&',false and gives (true OR false) AND false = false.
     */
    public boolean evaluateConditionalExpression(Boolean[] conditionsResult) throws APIException {
        if(!conditionalExpression.isPresent()) {
            // 1. Without a conditional expression, every condition has to be true
            return evaluateAllTrue(conditionsResult);
        }

        // Stored before scanning because getOperandValue reads the field rather than the
        // parameter.
        this.conditionsResult = conditionsResult;
        Deque<Object> stack = new ArrayDeque<>();

        String tempConditionalExpression = conditionalExpression.get().trim(); // This is to not change the original String
        try {
            while (!tempConditionalExpression.isEmpty()) {

                // Only one space goes per pass; the loop removes a run of spaces over several
                // passes, and tokens need no spaces between them, so "1AND2" also parses.
                if(tempConditionalExpression.endsWith(" ")) {
                    tempConditionalExpression = tempConditionalExpression.substring(0, tempConditionalExpression.length() - 1 );
                }

                // 2. A trailing number is a 1-based index into the condition results
                if (Character.isDigit(tempConditionalExpression.charAt(tempConditionalExpression.length() - 1))) {
                    // For "2 AND 12" the last non-digit is the space at index 5, so digits start
                    // at 6 and "12" selects array index 11.
                    int digitStartIndex = findLastNonDigitIndex(tempConditionalExpression) + 1;
                    int arrayIndex = Integer.parseInt(tempConditionalExpression.substring(digitStartIndex)) - 1;
                    stack.push(getOperandValue(arrayIndex));
                    tempConditionalExpression = tempConditionalExpression.substring(0, digitStartIndex);
                }
                // 3. If the last token is an "AND"
                else if (tempConditionalExpression.endsWith("AND")) {
                    stack.push('&');
                    tempConditionalExpression = tempConditionalExpression.substring(0, tempConditionalExpression.length() - 3);
                }
                // 4. If the last token is an "OR"
                else if (tempConditionalExpression.endsWith("OR")) {
                    stack.push('|');
                    tempConditionalExpression = tempConditionalExpression.substring(0, tempConditionalExpression.length() - 2);
                }
                // 5. If the last token is an "NOT"
                else if (tempConditionalExpression.endsWith("NOT")) {
                    stack.push('!');
                    tempConditionalExpression = tempConditionalExpression.substring(0, tempConditionalExpression.length() - 3);
                }
                // 6. If the last token is an ")"
                else if (tempConditionalExpression.endsWith(")")) {
                    stack.push(')');
                    tempConditionalExpression = tempConditionalExpression.substring(0, tempConditionalExpression.length() - 1);
                }
                // 7. If the last token is an "(", do the expression evaluation
                else if (tempConditionalExpression.endsWith("(")) {
                    // Inner groups were already collapsed to booleans, so the nearest ')' below
                    // the top is the one matching this '('; its index equals the count of items
                    // above it.
                    int closeBracketIndex = findLastIndexOfCloseBracket(stack);

                    // Evaluate to boolean till close bracket
                    boolean resultBool = evaluatePartialExpression(stack, closeBracketIndex);

                    // Drop the matching close bracket from the stack
                    stack = stack.stream().skip(1) // Skip first
                            .collect(Collectors.toCollection(ArrayDeque::new));
                    // The group now acts as one operand, so a NOT written before '(' is pushed
                    // next and applies to it.
                    stack.push(resultBool); // Push only boolean value

                    tempConditionalExpression = tempConditionalExpression.substring(0, tempConditionalExpression.length() - 1);
                }
                // 8. Throw exception if token is unknown
                else {
                    throw new APIException(String.format("Unknown token found: %s", tempConditionalExpression));
                }
            }
        } catch (APIException ex) {
            // Only APIExceptions raised while reading tokens are logged and wrapped here; the
            // final fold below throws without this logging.
            logger.log(Level.SEVERE, "Exception occurred while evaluating conditions ", ex);
            throw new APIException(ex);
        }
        // Passing the full size makes the target size zero, so the fold consumes every remaining
        // item.
        return evaluatePartialExpression(stack, stack.size());

    }

    private int findLastNonDigitIndex(String s) {
        int i;
        // Returns -1 when the whole string is digits, which makes the caller's start index 0.
        for (i = s.length() - 1; i >= 0 && Character.isDigit(s.charAt(i)); i--);
        return i;
    }

    private boolean evaluateAllTrue(Boolean[] conditionsResult) {
        // Check if all values are true
        return Arrays.stream(conditionsResult).allMatch(Boolean::booleanValue);
    }

    /**
     * Find the position of the nearest ')' from the top of the stack.
     * @param stack
     * @return the index of ')' in the stack
     */
    private int findLastIndexOfCloseBracket(Deque<Object> stack) throws APIException {
        // Copying the ArrayDeque lists it from the head, where push adds items, so index 0 is the
        // top of the stack.
        int index = Collections.indexOfSubList(new ArrayList<>(stack), Collections.singletonList(')'));

        if(index == -1) {
            throw new APIException(String.format("The character ')' is not available in the stack. Kindly check the given Conditional Expression %s", conditionalExpression.get()));
        }

        return index;
    }

    private boolean evaluatePartialExpression(Deque<Object> stack, int evaluateTill) throws APIException {
        // Pops until the size falls to this target; with true,'&',false,')' on the stack and
        // evaluateTill 3, it folds three items and leaves ')' on top for the caller to drop.
        int finalStackSizeAfterEvaluation = stack.size() - evaluateTill;
        boolean result = handleNotOperatorIfPresentAndGetValue(stack);
        // The size check stops the loop before it could treat the ')' as an operator.
        while (!stack.isEmpty() && stack.peek() instanceof Character && stack.size() > finalStackSizeAfterEvaluation ) {
            char operator = (char) stack.pop();
            boolean operand2 = handleNotOperatorIfPresentAndGetValue(stack);
            result = evaluateBoolean(result, operand2, operator);
        }
        return result;
    }

    /**
     * Pop the operand value and check if there is an operator before this operand.
     * If there is a NOT operator, invert the result and then return.
     * Eg: !(false)
     */
    private boolean handleNotOperatorIfPresentAndGetValue(Deque<Object> stack) throws APIException {
        // NOT binds to the single operand after it, which for a bracketed group is already the
        // collapsed boolean.
        if(stack.peek() instanceof Character && (char) stack.peek() == '!') {
            stack.pop();
            return !(boolean) stack.pop();
        } else if (stack.peek() instanceof Boolean) {
            return (boolean) stack.pop();
        }
        // Reached when an operand is expected but the top is empty or an operator, as in "1 AND"
        // (nothing after '&') or "AND 1" ('&' on top).
        throw new APIException(String.format("Invalid conditionalexpression... Please validate the conditionalexpression %s of banner %s",
                conditionalExpression.get(), bannerBuilder.getBannerID()));
    }

    private boolean evaluateBoolean(boolean operand1, boolean operand2, char operator) throws APIException {
        switch (operator) {
            case '&':
                return operand1 && operand2;
            case '|':
                return operand1 || operand2;
            default:
                // '!' can arrive here as a binary operator, as in "1 NOT 2", where it sits between
                // two operands.
                throw new APIException(String.format("Unknown or unsupported Operator %c found. Known supported operators are AND, OR, NOT only...", operator) );
        }
    }

    private boolean getOperandValue(int arrayIndex) throws APIException {
        // Indices in the expression are 1-based, so "0" becomes -1 and is rejected, as is any
        // number above the result count.
        if (arrayIndex >= 0 && arrayIndex < conditionsResult.length) {
            return conditionsResult[arrayIndex];
        } else {
            throw new APIException(String.format("Array index out of bounds: %d", arrayIndex));
        }
    }

    @Override
    public String toString() {
        return String.format(
                "BannerMeta{bannerBuilder=%s\n, startDate=%s, endDate=%s, conditions=%s, conditionalExpression=%s, scope=%s, conditionsResult=%s}",
                bannerBuilder.toString(), startDate, endDate, conditions, conditionalExpression, scope,
                Arrays.toString(conditionsResult));
    }

    // Add new scope codes here
    public enum Scope {

        DEFAULT(1),
        TECHNICIAN(2);

        private final int value;

        Scope(int value) {
            this.value = value;
        }

        /**
         * Linear search over the constants; any unmatched value is logged before the exception.
         */
        public static Scope fromValue(int value) throws APIException {
            for (Scope scope : Scope.values()) {
                if (scope.value == value) {
                    return scope;
                }
            }
            logger.log(Level.SEVERE, String.format("Invalid value for Scope: %d", value));
            throw new APIException("GENERIC0005");
        }
    }

    private static class LocalDateTimeDeserializer extends JsonDeserializer<LocalDateTime> {

        @Override
        public LocalDateTime deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
                throws IOException, JsonProcessingException {
            String dateString = jsonParser.getText();
            // Expects month/day/year with a 24-hour time and seconds; any other layout throws from
            // parse and fails deserialization.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss");
            return LocalDateTime.parse(dateString, formatter);
        }
    }
}
