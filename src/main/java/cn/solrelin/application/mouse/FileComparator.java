package cn.solrelin.application.mouse;

import java.io.File;
import java.util.Comparator;

final class FileComparator implements Comparator<File> {
	final FolderViewController controller;

	FileComparator(FolderViewController controller) {
		this.controller = controller;
	}
	/**
	 * Directories sort before files. Two of the same kind compare by absolute path, ignoring case,
	 * so "/a.txt" comes before "/B.txt".
	 */
	public final int compare(File paramFile1, File paramFile2) {
		boolean bool1 = paramFile1.isDirectory();
		boolean bool2 = paramFile2.isDirectory();
		if ((!bool1) || (bool2)) {
			if ((bool1) || (!bool2)) {
				String str1 = paramFile1.getAbsolutePath();
				String str2 = paramFile2.getAbsolutePath();
				return str1.compareToIgnoreCase(str2);
			} else {
				return 1;
			}
		} else {
			return -1;
		}		
	}
}
