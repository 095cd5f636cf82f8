/*
 * Empty public class with no fields, constructors or methods.
 */
package com.bravotix.nmp3000quicktracker;

public class DataBindingTriggerClass {
}
