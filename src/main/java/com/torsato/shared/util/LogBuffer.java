/*
 * Bounded, thread-safe history of log lines: adding past the limit drops the oldest, and toString
 * joins what remains with newlines.
 */
package com.torsato.shared.util;

import java.util.ArrayDeque;

/** Keeps the last lines written to the log */
public class LogBuffer {
	private final int mMaxLines;
	private final ArrayDeque<String> mLines = new ArrayDeque<String>();

	public LogBuffer(int maxLines) {
		mMaxLines = maxLines;
	}

	public synchronized void add(String line) {
		mLines.addLast(line);
		// A maxLines of zero or less keeps nothing, since every added line is removed again at
		// once.
		while (mLines.size() > mMaxLines) {
			mLines.removeFirst();
		}
	}

	@Override
	public synchronized String toString() {
		StringBuilder text = new StringBuilder();
		for (String line : mLines) {
			text.append(line).append('\n');
		}
		return text.toString();
	}
}
