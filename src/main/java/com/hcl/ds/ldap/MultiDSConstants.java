/*
 * Declares an empty class with no fields or methods.
 */
package com.hcl.ds.ldap;

public class MultiDSConstants {
}
