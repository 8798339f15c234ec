/*
 * Serializable value object holding six counters, one per thread state: new, runnable, blocked,
 * waiting, timed waiting and terminated. Each counter has a plain getter and setter with no range
 * check, and equals(), hashCode() and toString() all use the six together.
 */
package com.hw.hanvonpentech;

import java.io.Serializable;

public class ThreadStateInfo implements Serializable {

	private static final long serialVersionUID = 5759858852685030129L;

	int newCount;
	
	public int getBlockedCount() {
		return blockedCount;
	}

	public int getNewCount() {
		return newCount;
	}

	public int getRunnableCount() {
		return runnableCount;
	}

	public int getTerminatedCount() {
		return terminatedCount;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// instanceof also admits subclasses, and all six counters must match for two objects to be
		// equal.
		if (!(obj instanceof ThreadStateInfo))
			return false;
		ThreadStateInfo other = (ThreadStateInfo) obj;
		if (blockedCount != other.blockedCount)
			return false;
		if (newCount != other.newCount)
			return false;
		if (runnableCount != other.runnableCount)
			return false;
		if (terminatedCount != other.terminatedCount)
			return false;
		if (timedWaitingCount != other.timedWaitingCount)
			return false;
		if (waitingCount != other.waitingCount)
			return false;
		return true;
	}

	public int getTimedWaitingCount() {
		return timedWaitingCount;
	}

	@Override
	public int hashCode() {
		// Folds the counters in a fixed order with multiplier 31; with newCount 1 and the rest 0,
		// result is 31 after blockedCount, 962 after newCount, then four more multiplications by
		// 31 give 888427202.
		final int prime = 31;
		int result = 1;
		result = prime * result + blockedCount;
		result = prime * result + newCount;
		result = prime * result + runnableCount;
		result = prime * result + terminatedCount;
		result = prime * result + timedWaitingCount;
		result = prime * result + waitingCount;
		return result;
	}

	public int getWaitingCount() {
		return waitingCount;
	}

	public void setBlockedCount(int blockedCount) {
		this.blockedCount = blockedCount;
	}

	public void setNewCount(int newCount) {
		this.newCount = newCount;
	}

	public void setRunnableCount(int runnableCount) {
		this.runnableCount = runnableCount;
	}

	public void setTerminatedCount(int terminatedCount) {
		this.terminatedCount = terminatedCount;
	}

	public void setTimedWaitingCount(int timedWaitingCount) {
		this.timedWaitingCount = timedWaitingCount;
	}

	public void setWaitingCount(int waitingCount) {
		this.waitingCount = waitingCount;
	}

	/**
	 * These fields are package-private, so code in the same package can change them without the
	 * setters.
	 */
	int runnableCount;
	int blockedCount;
	int waitingCount;
	int timedWaitingCount;
	int terminatedCount;

	@Override
	public String toString() {
		// The text lists newCount first and terminatedCount last, an order that differs from the
		// one in equals() and hashCode().
		StringBuilder builder = new StringBuilder(256);
		builder.append("ThreadStateInfo [newCount=").append(newCount)
				.append(", runnableCount=").append(runnableCount)
				.append(", blockedCount=").append(blockedCount)
				.append(", waitingCount=").append(waitingCount)
				.append(", timedWaitingCount=").append(timedWaitingCount)
				.append(", terminatedCount=").append(terminatedCount)
				.append("]");

		return builder.toString();
	}
}
