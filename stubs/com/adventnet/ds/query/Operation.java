// Stand-in for the maker's persistence framework (arithmetic column); no registry serves it.
package com.adventnet.ds.query;

import java.util.Objects;

/** An arithmetic operation of two operands, each a Column or a plain value. */
public class Operation extends Column {
    public enum operationType {
        ADD("+"), SUBTRACT("-"), MULTIPLY("*"), DIVIDE("/"), BITWISE_AND("&");

        private final String sign;

        operationType(String sign) {
            this.sign = sign;
        }

        public String getSign() {
            return sign;
        }
    }

    private final operationType operation;
    private final Object leftOperand;
    private final Object rightOperand;

    public Operation(operationType operation, Object leftOperand, Object rightOperand) {
        super();
        this.operation = operation;
        this.leftOperand = leftOperand;
        this.rightOperand = rightOperand;
        setColumnName(operation.name());
        setColumnAlias(operation.name());
    }

    public operationType getOperation() {
        return operation;
    }

    public Object getLeftOperand() {
        return leftOperand;
    }

    public Object getRightOperand() {
        return rightOperand;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Operation && super.equals(o) && operation == ((Operation) o).operation
                && Objects.equals(leftOperand, ((Operation) o).leftOperand) && Objects.equals(rightOperand, ((Operation) o).rightOperand);
    }

    @Override
    public int hashCode() {
        return Objects.hash(operation, leftOperand, rightOperand);
    }

    @Override
    public String toString() {
        return getFunction() != NONE ? super.toString() : "(" + leftOperand + " " + operation.getSign() + " " + rightOperand + ")";
    }
}
