/*
 * Reads and checks SCIM filters for endpoints that support only a single comparison or presence
 * test. validateFilter rejects other filter kinds, then uses needsComparisonValue and
 * getFilterComparisonValue to demand a non-empty value from every filter except a presence test.
 */
package de.braretix.justimport.util;

import com.unboundid.scim2.common.Path;
import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.exceptions.NotImplementedException;
import com.unboundid.scim2.common.filters.Filter;
import com.unboundid.scim2.common.filters.PresentFilter;
import com.unboundid.scim2.common.messages.SearchRequest;

import org.jspecify.annotations.Nullable;

public class FilterUtils {

  /**
   * Extract comparison value from a SCIM {@link SearchRequest}.
   */
  public static @Nullable String getFilterComparisonValue(final SearchRequest searchRequest)
      throws NotImplementedException, BadRequestException {

    final var stringFilter = searchRequest.getFilter();
    // A missing or blank filter means no filtering, so parsing is skipped; malformed syntax makes
    // Filter.fromString throw BadRequestException.
    if (stringFilter == null || stringFilter.isBlank()) {
      return null;
    }

    final var filter = Filter.fromString(stringFilter);
    return getFilterComparisonValue(filter);
  }

  /**
   * Extract comparison value from a SCIM {@link Filter}.
   */
  public static @Nullable String getFilterComparisonValue(final @Nullable Filter filter)
      throws NotImplementedException {

    if (filter == null) {
      return null;
    }

    final var comparisonValue = filter.getComparisonValue();
    // JSON null and empty text both yield null, so callers cannot tell them apart from a missing
    // value.
    if (comparisonValue != null) {
      final var value = comparisonValue.asText(null);
      if (value != null && !value.isEmpty()) {
        return value;
      }
    }

    return null;
  }

  /**
   * Whether a {@link Filter} needs a comparison value.
   */
  public static boolean needsComparisonValue(final Filter filter) {
    // Only a presence test such as title pr goes without a value; any other filter reports true.
    return !(filter instanceof PresentFilter);
  }

  public static Path requireAttributePath(final @Nullable Path attributePath)
      throws BadRequestException {

    if (attributePath == null) {
      throw new BadRequestException("Filter requires a non-empty attribute path");
    }

    return attributePath;
  }

  /**
   * Validate a simple SCIM filter.
   */
  public static void validateFilter(final Filter filter)
      throws NotImplementedException, BadRequestException {

    if (!filter.isComparisonFilter() && !filter.isPresentFilter()) {
      throw new NotImplementedException("Only comparison and present filters are supported.");
    }

    final var comparisonValue = getFilterComparisonValue(filter);
    // For example, userName eq with an empty string passes the type check but fails here.
    if (needsComparisonValue(filter) && comparisonValue == null) {
      throw new BadRequestException("Filter " + filter.getFilterType()
          + " requires a non-empty comparison value");
    }
  }

}
