/*
 * Orders files so that every directory comes before every non-directory, and otherwise compares
 * absolute paths ignoring case.
 */
package cn.solrelin.application.mouse;

import java.io.File;
import java.util.Comparator;

final class FileComparator implements Comparator<File> {
	final FolderViewController controller;

	FileComparator(FolderViewController controller) {
		this.controller = controller;
	}
	public final int compare(File first, File second) {
		boolean firstIsDir = first.isDirectory();
		boolean secondIsDir = second.isDirectory();
		// A directory against a plain file fails this test and returns -1. A plain file against a
		// directory fails the inner test and returns 1.
		if (!firstIsDir || secondIsDir) {
			if (firstIsDir || !secondIsDir) {
				return first.getAbsolutePath().compareToIgnoreCase(second.getAbsolutePath());
			} else {
				return 1;
			}
		} else {
			return -1;
		}		
	}
}
