/*
 * Parses an identification reply by splitting it on commas.
 */
package com.ixvania.ftdi;

public class ForSchoolSensor implements ISensorAssignment{
    @Override
    public String[] IDRespondParse(String IDRespond){
        return IDRespond.split(",");
    }
}
