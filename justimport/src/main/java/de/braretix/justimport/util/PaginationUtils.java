package de.braretix.justimport.util;

import com.google.common.base.MoreObjects;
import com.unboundid.scim2.common.messages.SearchRequest;
import com.unboundid.scim2.common.messages.SortOrder;

import de.braretix.justimport.persistence.model.OffsetBasedPageRequest;

import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.JpaSort;

public final class PaginationUtils {
  /**
   * Matches SCIM attribute paths like {@code otherAttribute} and {@code urn:attributeValue} while excluding
   * other special characters and patterns.
   */
  private static final Pattern SAFE_SORT_BY = Pattern.compile("^[a-zA-Z0-9.:_-]+$");

  private static final String SCIM_GROUP_NAME_ATTRIBUTE = "displayName";
  private static final String JUST_GROUP_NAME_ATTRIBUTE = "name";

  private PaginationUtils() {}

  public static Pageable getUserPageRequest(final SearchRequest searchRequest) {
    return getPageRequest(searchRequest, true);
  }

  public static Pageable getGroupPageRequest(final SearchRequest searchRequest) {
    return getPageRequest(searchRequest, false);
  }

  /**
   * The SCIM start index is one-based. If no value is provided, start at the beginning of the set of
   * returned resources (i.e. {@code 1}); a value below {@code 1} counts as {@code 1}. A missing count
   * or one outside {@code 1..MAX_PAGE_SIZE} is clamped to that range.
   */
  private static Pageable getPageRequest(final SearchRequest searchRequest, final boolean forUsers) {
    // SCIM startIndex is one-based. startIndex 21 with count 10 gives offset 20 and limit 10. A
    // count of 5000 becomes 1000, and 0 becomes 1.
    final int startIndex = Math.max(MoreObjects.firstNonNull(searchRequest.getStartIndex(), 1), 1);
    final int count = Math.clamp(
        MoreObjects.firstNonNull(searchRequest.getCount(), OffsetBasedPageRequest.MAX_PAGE_SIZE),
        1, OffsetBasedPageRequest.MAX_PAGE_SIZE);
    // Users are sorted on an expression over their JSON data, groups on a plain column.
    final var sort = forUsers ? getUsersSort(searchRequest) : getGroupSort(searchRequest);

    return OffsetBasedPageRequest.paged(startIndex - 1, count, sort);
  }

  private static @Nullable Sort getUsersSort(final SearchRequest searchRequest) {

    final var sortBy = searchRequest.getSortBy();
    final var sortOrder = searchRequest.getSortOrder();

    if (sortBy == null) {
      return null;
    }

    // Sort directly in the database, but prevent users from crafting malicious SCIM expressions.
    if (!SAFE_SORT_BY.matcher(sortBy).matches()) {
      throw new IllegalArgumentException("Invalid sortBy parameter: " + sortBy);
    }

    // JpaSort.unsafe puts the expression into the query as written. The SAFE_SORT_BY check above
    // is the only limit on what sortBy may contain.
    return JpaSort.unsafe(
        sortOrder == SortOrder.DESCENDING ? Sort.Direction.DESC : Sort.Direction.ASC,
        toJsonPathExpression(sortBy)
    );
  }

  private static @Nullable Sort getGroupSort(final SearchRequest searchRequest) {
    final var sortBy = searchRequest.getSortBy();
    final var sortOrder = searchRequest.getSortOrder();
    if (sortBy == null) {
      return null;
    }

    // Currently, we only support sorting by name for groups.
    if (!SCIM_GROUP_NAME_ATTRIBUTE.equals(sortBy)) {
      throw new IllegalArgumentException("Invalid sortBy parameter: \"" + sortBy + "\". " +
          "Groups can only be sorted by \"" + SCIM_GROUP_NAME_ATTRIBUTE + "\"");
    }

    // We create a simple JpaSort object for a preset jpaAttribute and don't use a complex expression/parser.
    return JpaSort.by(
        sortOrder == SortOrder.DESCENDING ? Sort.Direction.DESC : Sort.Direction.ASC,
        JUST_GROUP_NAME_ATTRIBUTE
    );
  }

  /**
   * Builds a PostgreSQL #>> text lookup on the data column. "name.givenName" becomes data #>>
   * '{name,givenName}'. The extension path
   * "urn:ietf:params:scim:schemas:extension:acme:2.0:User:costCenter" splits at the last colon,
   * giving '{urn:...:acme:2.0:User,costCenter}', so the "2.0" inside the URN keeps its dot.
   */
  private static String toJsonPathExpression(final String sortBy) {
    final String pathArray;
    if (sortBy.startsWith("urn:ietf:params:scim:schemas:extension:")) {
      final int splitIndex = sortBy.lastIndexOf(':');
      final String schemaUrn = sortBy.substring(0, splitIndex);
      final String attribute = sortBy.substring(splitIndex + 1);

      // A sortBy ending in a colon leaves an empty attribute, so the lookup addresses the whole
      // extension object.
      if (attribute.isEmpty()) {
        pathArray = schemaUrn;
      } else {
        pathArray = schemaUrn + "," + attribute.replace('.', ',');
      }
    } else {
      pathArray = sortBy.replace('.', ',');
    }
    // SAFE_SORT_BY admits no quote or brace, so a sortBy cannot close the '{...}' literal.
    return "data #>> '{" + pathArray + "}'";
  }
}
