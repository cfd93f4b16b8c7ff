package ru.e2.flags.model;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Счетчик завершения задач. Когда счетчик доходит до нуля,
 * вызывается {@link ParserTaskLatch#onLatchBroken()}.
 */
public abstract class ParserTaskLatch {
	private AtomicInteger count = new AtomicInteger(0);

	public ParserTaskLatch(int initial) {
		count.set(initial);
	}

	/**
	 * закрытие счетчика
	 */
	public int countDown() {
		// Fires only on the exact step to zero, on the calling thread. Later calls go negative
		// without firing again, and a start of 0 or less never fires.
		int newCount = count.decrementAndGet();
		if (newCount == 0)
			onLatchBroken();
		return newCount;
	}

	public abstract void onLatchBroken();
}
