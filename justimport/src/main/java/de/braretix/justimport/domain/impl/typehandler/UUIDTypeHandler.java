/*
 * Generic MyBatis handler for IDs built on AbstractUUIDBasedId, registered for TenantId. The
 * constructor takes the concrete ID class and hands the UUID-based base handler AbstractId::getId
 * as the value to store.
 */
package de.braretix.justimport.domain.impl.typehandler;

import de.braretix.justimport.domain.model.common.AbstractId;
import de.braretix.justimport.domain.model.common.AbstractUUIDBasedId;
import de.braretix.justimport.domain.model.common.TenantId;
import de.braretix.toolbox.mybatis.type.UUIDBasedTypeHandler;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.type.MappedTypes;

@ParametersAreNonnullByDefault
@MappedTypes(TenantId.class)
public class UUIDTypeHandler<ID extends AbstractUUIDBasedId> extends UUIDBasedTypeHandler<ID> {

	public UUIDTypeHandler(final Class<ID> clz) {
		super(clz, AbstractId::getId);
	}

}
