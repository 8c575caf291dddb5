/*
 * Maps string columns to InternalId for MyBatis and is also registered for UserGroupId and
 * ProfileId. Reading picks the subtype parser from the stored string's prefix, and writing uses
 * InternalId::asString.
 */
package de.braretix.justimport.domain.impl.typehandler;

import de.braretix.justimport.domain.model.common.ItemType;
import de.braretix.justimport.domain.model.externalid.InternalId;
import de.braretix.justimport.domain.model.profile.ProfileId;
import de.braretix.justimport.domain.model.usergroup.UserGroupId;
import de.braretix.toolbox.mybatis.type.StringBasedTypeHandler;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.type.MappedTypes;

@MappedTypes({ InternalId.class, UserGroupId.class, ProfileId.class })
@ParametersAreNonnullByDefault
public class InternalIdTypeHandler extends StringBasedTypeHandler<InternalId> {

	public InternalIdTypeHandler() {
		super(InternalIdTypeHandler::valueOf, InternalId::asString);
	}

	@Nonnull
	static InternalId valueOf(final String s) {
		if (s.startsWith(ItemType.USER_GROUP.name())) {
			return UserGroupId.parse(s);
		} else if (s.startsWith(ItemType.PROFILE.name())) {
			return ProfileId.parse(s);
		} else {
			throw new IllegalArgumentException(s);
		}
	}
}
