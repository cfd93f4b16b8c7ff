/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package ru.e2.db;

public class ContactDetails {
}
