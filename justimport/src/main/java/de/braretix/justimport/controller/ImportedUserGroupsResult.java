/*
 * Flattens an import result into six integer counts for the HTTP response, read through getters.
 */
package de.braretix.justimport.controller;

import de.braretix.justimport.util.ImportResult;

public class ImportedUserGroupsResult {
    private final int _errors;
    private final int _skipped;
    private final int _insertedGroups;
    private final int _successfulGroups;
    private final int _successfulMembers;
    private final int _updatedGroups;

    /**
     * Errors and skip reasons arrive as collections and are stored only as their sizes, so a
     * result with two errors and no skips reports errors 2 and skipped 0. The group and member
     * counts are copied as given.
     */
    public ImportedUserGroupsResult(final ImportResult importResult) {
        _errors = importResult.getErrors().size();
        _skipped = importResult.getReasonsForSkipping().size();
        _insertedGroups = importResult.getInsertedGroups();
        _successfulGroups = importResult.getSuccessfulGroups();
        _successfulMembers = importResult.getSuccessfulMembers();
        _updatedGroups = importResult.getUpdatedGroups();
    }

    public int getErrors() {
        return _errors;
    }

    public int getInsertedGroups() {
        return _insertedGroups;
    }

    public int getSuccessfulGroups() {
        return _successfulGroups;
    }

    public int getSuccessfulMembers() {
        return _successfulMembers;
    }

    public int getUpdatedGroups() {
        return _updatedGroups;
    }

    public int getSkipped() {
        return _skipped;
    }
}
