package de.braretix.justimport.transaction.impl;

import de.braretix.justimport.transaction.TransactionSupport;

import java.util.function.Supplier;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionOperations;

/**
 * Implementation for {@link TransactionSupport}
 *
 */
@Service
@ParametersAreNonnullByDefault
public class TransactionSupportImpl implements TransactionSupport {

	private final TransactionOperations _transactionOperations;

	private final FlushMapper _flushMapper;

	/**
	 * Returns a new instance of {@link TransactionSupportImpl}.
	 *
	 * @param transactionOperations operations used to run callbacks in a transaction
	 * @param flushMapper mapper used to flush batch statements
	 */
	@Autowired
	public TransactionSupportImpl(final TransactionOperations transactionOperations, final FlushMapper flushMapper) {
		_transactionOperations = transactionOperations;
		_flushMapper = flushMapper;
	}

	@Override
	public <T> T doInTransaction(final Supplier<T> callback) {
		// The transaction status is unused, and the callback's result, null included, is passed
		// through unchanged.
		return _transactionOperations.execute((TransactionStatus status) -> callback.get());
	}

	@Override
	public void doInTransaction(final Runnable action) {
		// Overrides the default to skip the extra Supplier wrapper. It returns null because the
		// result is discarded.
		_transactionOperations.execute((TransactionStatus status) -> {
			action.run();
			return null;
		});
	}

	@Override
	public void flushBatchStatements() {
		// Sends pending batch statements without committing, so the surrounding transaction can
		// still roll them back.
		_flushMapper.flush();
	}
}
