/*
 * Generic MyBatis handler for StringId subtypes, registered for ExternalSystemId. The caller
 * supplies the concrete ID class, and the base handler gets AbstractId::getId to obtain the string
 * written to the column.
 */
package de.braretix.justimport.domain.impl.typehandler;

import de.braretix.justimport.domain.model.common.AbstractId;
import de.braretix.justimport.domain.model.common.StringId;
import de.braretix.justimport.domain.model.externalid.ExternalSystemId;
import de.braretix.toolbox.mybatis.type.StringBasedTypeHandler;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.type.MappedTypes;

@ParametersAreNonnullByDefault
@MappedTypes(ExternalSystemId.class)
public class StringIdTypeHandler<ID extends StringId> extends StringBasedTypeHandler<ID> {

	public StringIdTypeHandler(final Class<ID> clz) {
		super(clz, AbstractId::getId);
	}

}
