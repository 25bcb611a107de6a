/*
 * Declares an empty class with no fields or methods.
 */
package com.jalrerio.autologPro.commands.control;

public class TroubleCodesObdCommand01 {

}
