/*
 * Contract for splitting a decoded identification reply into fields.
 */
package com.ixvania.ftdi;

public interface ISensorAssignment {
    public String[] IDRespondParse(String IDRespond);
}
