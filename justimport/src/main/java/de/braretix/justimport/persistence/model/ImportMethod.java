/*
 * How a group or membership got imported; member rows store its name.
 */
package de.braretix.justimport.persistence.model;

public enum ImportMethod {
  SCIM, LDAP, UNKNOWN
}
