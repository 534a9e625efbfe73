/*
 * Expects ErrorHolder to keep the message set by code -3 when the later codes 1 and -8 fall
 * outside its range.
 */
package com.ixvania.ftdi;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ErrorHolderTest {

    @Test
    public void codeOutsideRangeKeepsMessage() {
        ErrorHolder errors = new ErrorHolder();
        errors.setError(-3);
        errors.setError(1);
        errors.setError(-8);
        assertEquals(ErrorHolder.ERROR_WHILE_WRITING, errors.GetErrorMessage());
    }
}
