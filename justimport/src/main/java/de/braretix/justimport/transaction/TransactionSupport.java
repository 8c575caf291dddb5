package de.braretix.justimport.transaction;

import java.util.function.Supplier;

import javax.annotation.CheckForNull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Supports current transaction.
 *
 */
@ParametersAreNonnullByDefault
@FunctionalInterface
public interface TransactionSupport {

	/**
	 * Calls a callback inside a new transaction. Safe to call even if there is already
	 * an open transaction.
	 *
	 * @param callback callback to call
	 * @param <T> callback return type
	 * @return callback result, maybe null
	 */
	@CheckForNull
	<T> T doInTransaction(Supplier<T> callback);

	/**
	 * Calls an runnable inside a new transaction. Safe to call even if there is already
	 * an open transaction.
	 *
	 * @param action runnable to call
	 */
	default void doInTransaction(final Runnable action) {
		// The lambda must return a value. A void lambda would also fit Runnable, pick this
		// overload again and recurse forever. The returned value is discarded.
		doInTransaction(() -> {
			action.run();
			return this;
		});
	}

	/**
	 * Flushes all batch statements since the last flush (or start of the transaction) inside the
	 * current transaction.
	 */
	default void flushBatchStatements() {
		// default does nothing
	}
}
