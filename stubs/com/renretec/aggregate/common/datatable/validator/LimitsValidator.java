// Stand-in for the server's limits validator: refuses numbers outside [min, max].
package com.renretec.aggregate.common.datatable.validator;

import com.renretec.aggregate.common.datatable.FieldFormat;

public class LimitsValidator {
    private final long min;
    private final long max;

    public LimitsValidator(long min, long max) {
        this.min = min;
        this.max = max;
    }

    public void validate(FieldFormat field, Object value) {
        if (value instanceof Number) {
            long number = ((Number) value).longValue();
            if (number < min || number > max) {
                throw new IllegalArgumentException(field.getName() + ": " + value + " is outside " + min + ".." + max);
            }
        }
    }
}
