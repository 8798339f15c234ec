/*
 * Holds a recognized student ID, which starts as an empty string, with a status code and message.
 */
package com.milera.iasnative.entity;

public class StudentIDResult {
    public String studentID = "";
    public int status = 0;
    public String msg;
}
