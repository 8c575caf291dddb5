/*
 * Spring Data page request addressed by a raw row offset instead of a page number, so an offset
 * need not be a multiple of the limit. Instances come only from the paged and unpaged factories,
 * which keep the limit within 1 to MAX_PAGE_SIZE. next, previousOrFirst, first and withPage build
 * new instances that keep the same limit and sort.
 */
package de.braretix.justimport.persistence.model;

import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

public final class OffsetBasedPageRequest
    implements Pageable, Serializable {

  /**
   * Upper bound for the page size; also used as the limit for unpaged requests.
   */
  public static final int MAX_PAGE_SIZE = 1000;

  private static final long serialVersionUID = -25822477129613575L;

  private final int _limit;
  private final long _offset;
  private final Sort _sort;

  private OffsetBasedPageRequest(final long offset, final int limit, final Sort sort) {
    _limit = limit;
    _offset = offset;
    _sort = sort;
  }

  private OffsetBasedPageRequest(final long offset, final int limit) {
    this(offset, limit, Sort.unsorted());
  }

  @Override
  public boolean isPaged() {
    return true;
  }

  @Override
  public boolean isUnpaged() {
    return !isPaged();
  }

  @Override
  public int getPageNumber() {
    return Math.toIntExact(_offset / _limit);
  }

  @Override
  public int getPageSize() {
    return _limit;
  }

  @Override
  public long getOffset() {
    return _offset;
  }

  @Override
  public Sort getSort() {
    return _sort;
  }

  @Override
  public Pageable next() {
    return new OffsetBasedPageRequest(_offset + _limit, _limit, _sort);
  }

  @Override
  public Pageable previousOrFirst() {
    return hasPrevious() ? new OffsetBasedPageRequest(_offset - _limit, _limit, _sort) : first();
  }

  @Override
  public Pageable first() {
    return new OffsetBasedPageRequest(0, _limit, _sort);
  }

  /**
   * The long cast keeps page times limit from overflowing int; page 3 with limit 10 starts at
   * offset 30.
   */
  @Override
  public Pageable withPage(int pageNumber) {
    // This assumes that the current object does not represent any special case (e.g., unpaged) and
    // therefore can be safely copied and keep _limit and _sort intact.
    return new OffsetBasedPageRequest((long) pageNumber * _limit, _limit, _sort);
  }

  @Override
  public boolean hasPrevious() {
    return _offset >= _limit;
  }

  /**
   * A null sort means unsorted; the request always starts at 0 and covers at most MAX_PAGE_SIZE
   * rows.
   */
  public static OffsetBasedPageRequest unpaged(final @Nullable Sort sort) {
    return sort == null ? new OffsetBasedPageRequest(0, MAX_PAGE_SIZE)
        : new OffsetBasedPageRequest(0, MAX_PAGE_SIZE, sort);
  }

  /**
   * Negative offsets and limits outside 1 to MAX_PAGE_SIZE throw IllegalArgumentException; a null
   * sort means unsorted.
   */
  public static OffsetBasedPageRequest paged(final int offset, final int limit,
      final @Nullable Sort sort) {

    if (offset < 0) {
      throw new IllegalArgumentException("Offset index must not be less than zero!");
    }

    if (limit < 1) {
      throw new IllegalArgumentException("Limit must not be less than one!");
    }

    if (limit > MAX_PAGE_SIZE) {
      throw new IllegalArgumentException("Limit must not be greater than " + MAX_PAGE_SIZE + "!");
    }

    return sort == null ? new OffsetBasedPageRequest(offset, limit)
        : new OffsetBasedPageRequest(offset, limit, sort);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OffsetBasedPageRequest that = (OffsetBasedPageRequest) o;
    return Objects.equals(_limit, that._limit) && Objects.equals(_offset, that._offset)
        && Objects.equals(_sort, that._sort);
  }

  @Override
  public int hashCode() {
    return Objects.hash(_limit, _offset, _sort);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(getClass()).add("limit", _limit).add("offset", _offset)
        .add("sort", _sort).toString();
  }
}
