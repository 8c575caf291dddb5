/*
 * MyBatis mapper whose single method flushes the session's pending batched statements.
 */
package de.braretix.justimport.transaction.impl;

import org.apache.ibatis.annotations.Flush;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface FlushMapper {

	@Flush
	void flush();
}
