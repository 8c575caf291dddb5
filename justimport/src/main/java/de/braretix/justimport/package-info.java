/**
 * Makes non-null the default for types in this package, though not in its subpackages.
 */
@NullMarked
package de.braretix.justimport;

import org.jspecify.annotations.NullMarked;
