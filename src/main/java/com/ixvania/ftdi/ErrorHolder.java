/*
 * Maps integer error codes from -7 to 0 onto fixed message strings and keeps the message of the
 * last code set, which the reader reports through GetErrorMessage.
 */
package com.ixvania.ftdi;

public class ErrorHolder {

    public static final String NO_ERROR = "NoError";
    public static final String DEVICE_STOPPED_RESPONDING = "Device stopped responding";
    public static final String DEVICE_NULL_OR_NOT_OPEN = "Device is null or NOT OPEN";
    public static final String CANNOT_CREATE_DEV_MAN = "Cannot create device manager";
    public static final String NO_ACCESS_TO_DEV = "No access to USB devices";
    public static final String ERROR_WHILE_WRITING = "Error while writing";
    public static final String ERROR_WHILE_READING = "Error while reading";
    public static final String CANNOT_OPEN_DEVICE = "Cannot Open device";
    /**
     * Starts as NO_ERROR and changes only when setError receives a code between -7 and 0.
     */
    private String ErrorMessage = NO_ERROR;
    private int errorInd= 0;

    public String GetErrorMessage(){
        return ErrorMessage;
    }

    public void setError(int errorInd){
        // The code is stored before the switch, so an unrecognised code is still recorded here
        // even though the message is left alone.
        this.errorInd = errorInd;

        String message;
        switch (errorInd) {
            case -7:
                message = DEVICE_STOPPED_RESPONDING;
                break;
            case -6:
                message = DEVICE_NULL_OR_NOT_OPEN;
                break;
            case -5:
                message = CANNOT_CREATE_DEV_MAN;
                break;
            case -4:
                message = NO_ACCESS_TO_DEV;
                break;
            case -3:
                message = ERROR_WHILE_WRITING;
                break;
            case -2:
                message = ERROR_WHILE_READING;
                break;
            case -1:
                message = CANNOT_OPEN_DEVICE;
                break;
            case 0:
                message = NO_ERROR;
                break;
            // Codes outside -7..0 leave the message unchanged: after setError(-3) then
            // setError(5), GetErrorMessage still returns ERROR_WHILE_WRITING.
            default:
                return; //Don't change ErrorMessage
        }

        ErrorMessage = message;
    }
}
