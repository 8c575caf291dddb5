/*
 * Describes a profile picture change as either a deletion without a picture or a replacement
 * carrying one; deletion() always returns the same shared instance.
 */
package de.braretix.justimport.business.model;

import org.jspecify.annotations.Nullable;

public record ProfilePictureUpdate(boolean delete, @Nullable ProfilePicture picture) {

    private static final ProfilePictureUpdate DELETION = new ProfilePictureUpdate(true, null);

    /**
     * Rejects both contradictory combinations, so delete is true exactly when picture is null.
     */
    public ProfilePictureUpdate {
        if (delete && picture != null) {
            throw new IllegalArgumentException("A profile picture deletion must not contain a picture");
        }
        if (!delete && picture == null) {
            throw new IllegalArgumentException("A profile picture update must contain a picture");
        }
    }

    public static ProfilePictureUpdate of(final ProfilePicture picture) {
        return new ProfilePictureUpdate(false, picture);
    }

    public static ProfilePictureUpdate deletion() {
        return DELETION;
    }
}
