/*
 * Collects counts for one import run: successful members, inserted and updated groups, and
 * per-reason tallies of errors and skipped entries. Import code calls the increase methods as it
 * goes, and toString turns the totals into a summary text.
 */
package de.braretix.justimport.util;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableMultiset;
import com.google.common.collect.Multiset;

public class ImportResult {

  /**
   * One line per reason with the count first, such as 3x GROUP_ERROR_ON_PUBLISH, ended by the
   * platform line separator.
   */
  private static final String STATISTICS_TEMPLATE = "%sx %s%n";

  public enum ErrorReasons {
    GROUP_ERROR_ON_PUBLISH,
    MEMBER_ERROR_ON_PUBLISH,
    GROUP_RUNTIME_EXCEPTION
  }

  public enum ReasonsForSkip {
    MEMBER_MAPPING_NOT_FOUND
  }

  /**
   * Multisets count repeated adds of the same reason; each is sized for the number of constants in
   * its enum.
   */
  private final Multiset<ErrorReasons> _errorReasonStatistics = HashMultiset.create(ErrorReasons.values().length);
  private final Multiset<ReasonsForSkip> _reasonForSkipStatistics = HashMultiset
      .create(ReasonsForSkip.values().length);

  private int _members;
  private int _groupsInserted;
  private int _groupsUpdated;

  public int getSuccessfulMembers() {
    return _members;
  }

  public void increaseInsertedGroups() {
    _groupsInserted++;
  }

  public void increaseUpdatedGroups() {
    _groupsUpdated++;
  }

  /**
   * Sum of inserts and updates: 4 inserted and 2 updated give 6.
   */
  public int getSuccessfulGroups() {
    return _groupsInserted + _groupsUpdated;
  }

  public int getInsertedGroups() {
    return _groupsInserted;
  }

  public int getUpdatedGroups() {
    return _groupsUpdated;
  }

  /**
   * Iterating a multiset yields each occurrence, so the immutable copy keeps every count and is
   * not changed by later increases.
   */
  public ImmutableMultiset<ErrorReasons> getErrors() {
    return ImmutableMultiset.copyOf(_errorReasonStatistics.iterator());
  }

  public ImmutableMultiset<ReasonsForSkip> getReasonsForSkipping() {
    return ImmutableMultiset.copyOf(_reasonForSkipStatistics.iterator());
  }

  public void increaseMembers() {
    _members++;
  }

  public void increaseFailed(final ErrorReasons reason) {
    _errorReasonStatistics.add(reason);
  }

  public void increaseSkipped(final ReasonsForSkip reason) {
    _reasonForSkipStatistics.add(reason);
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();

    final String summary = String.format(
        "Import statistics: Groups (%s successful, %s inserted, %s updated), Members (%s successful).%n",
        getSuccessfulGroups(),
        getInsertedGroups(),
        getUpdatedGroups(),
        getSuccessfulMembers()
    );
    builder.append(summary);

    // Each section is either a fixed sentence when empty or a heading followed by one line per
    // reason, in the multiset's iteration order rather than sorted.
    if (getReasonsForSkipping().isEmpty()) {
      builder.append("No entries skipped.");
    } else {
      builder.append(String.format("Statistics for skipped:%n"));
      getReasonsForSkipping()
          .forEachEntry((reason, occurrences) -> builder
              .append(String.format(STATISTICS_TEMPLATE, occurrences, reason.name()))
          );
    }

    if (getErrors().isEmpty()) {
      builder.append("No errors.");
    } else {
      builder.append(String.format("Statistics for errors:%n"));
      getErrors().forEachEntry(
          (reason, occurrences) -> builder
              .append(String.format(STATISTICS_TEMPLATE, occurrences, reason.name()))
      );
    }

    return builder.toString();
  }
}
