/*
 * Maps ExternalId values to and from a string column for MyBatis. The base handler gets
 * ExternalId::parse to read a column value and AbstractId::asString to produce the stored text.
 */
package de.braretix.justimport.domain.impl.typehandler;

import de.braretix.justimport.domain.model.common.AbstractId;
import de.braretix.justimport.domain.model.externalid.ExternalId;
import de.braretix.toolbox.mybatis.type.StringBasedTypeHandler;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.type.MappedTypes;

@MappedTypes(ExternalId.class)
@ParametersAreNonnullByDefault
public class ExternalIdTypeHandler extends StringBasedTypeHandler<ExternalId> {

	public ExternalIdTypeHandler() {
		super(ExternalId::parse, AbstractId::asString);
	}
}
