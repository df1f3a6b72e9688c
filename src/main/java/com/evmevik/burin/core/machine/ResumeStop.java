package com.evmevik.burin.core.machine;

/**
 * Where a stream stopped.
 *
 * @param line            the 0-based line to resume from
 * @param matchedPosition whether the reported position matched a move; when
 *                        not, {@code line} is 15 lines before the last
 *                        acknowledged one, for the moves the controller had
 *                        queued
 */
public record ResumeStop(int line, boolean matchedPosition) {
}
