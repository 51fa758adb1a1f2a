/*
 * Declares a checked exception that adds nothing beyond what Exception itself provides.
 */
package com.netcompss.ffwizard;

public class InputFileNotFoundException extends Exception {

}
