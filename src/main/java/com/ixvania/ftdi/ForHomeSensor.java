/*
 * Parses an identification reply by splitting it on tab characters.
 */
package com.ixvania.ftdi;

public class ForHomeSensor implements ISensorAssignment{
@Override
    public String[] IDRespondParse(String IDRespond){
        return IDRespond.split("\t");
    }
}
