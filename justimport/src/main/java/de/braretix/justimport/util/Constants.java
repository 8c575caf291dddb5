package de.braretix.justimport.util;

/**
 * Fields in these interfaces are implicitly public static final.
 */
public interface Constants {

  interface Scim {

    String DELETE_ATTRIBUTE_VALUE_MARKER = "JUST_SOCIAL_DELETE_ATTRIBUTE";

    String MEDIA_TYPE_SCIM_JSON = "application/scim+json";

    /**
     * Maximum number of results returned for a filtered SCIM request.
     */
    int FILTER_MAX_RESULTS = 1000;

    /**
     * Maximum number of operations that can be processed in a single PATCH request.
     */
    int PATCH_MAX_OPERATIONS = 100;
  }
}
